/*
 * Holds one service instance, and a bound client casts the IBinder it receives to this type and
 * calls getService to reach it.
 */
package com.draderen.aviciialbumoffline;

import android.os.Binder;

/**
 * Returned by a local service's onBind, so a client in the same process gets the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
