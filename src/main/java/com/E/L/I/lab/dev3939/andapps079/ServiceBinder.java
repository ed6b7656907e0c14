package com.E.L.I.lab.dev3939.andapps079;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its local service, without keeping the service alive. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
