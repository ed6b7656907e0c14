package com.E.L.I.lab.dev3939.andapps079;

import android.content.Context;

/** The app's name, which a screen shares when it has no track to name. */
public class AppStrings {

    /** The resource id of the app's title. */
    public static int getDefaultTitleId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's title for an id that getDefaultTitleId gave. */
    public static String getAppTitle(Context context, int titleId) {
        return titleId != 0 ? context.getString(titleId) : context.getPackageName();
    }
}
