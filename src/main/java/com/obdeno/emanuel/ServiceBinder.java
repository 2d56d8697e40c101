package com.obdeno.emanuel;

import android.os.Binder;

/**
 * Hands the bound service itself to a client in the same process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
