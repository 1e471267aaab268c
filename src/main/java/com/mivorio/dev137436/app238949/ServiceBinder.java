package com.mivorio.dev137436.app238949;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client a weak reference to the local service instance.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
