package com.alronor.app.bird.sounds;

import android.os.Binder;

/**
 * The binder that a bound client gets, handing it the service itself.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Hands over the object itself, so this works only for a client in the same process.
     */
    public T getService() {
        return service;
    }
}
