/*
 * Generic Binder holding only a weak reference; clients read serviceReference.get() and must
 * handle null once the service has been collected.
 */
package com.mivorio.dev542811.app500881;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the weak reference lets the service be collected
 * while a client still holds the binder.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
