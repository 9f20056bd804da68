package com.prirolio.kpop.kpopringtonesoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's local services: it hands the bound client a weak reference to the
 * service itself.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
