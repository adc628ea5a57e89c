package com.lannotra.suara.anjing.mp3.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the local service instance without keeping the service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
