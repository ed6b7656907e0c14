/*
 * Abstract ContentProvider base that keeps a per-thread Boolean flag in a ThreadLocal.
 */
package com.E.L.I.lab.dev3939.andapps079;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
