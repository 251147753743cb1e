package com.quatavia.ad3iyasoudais.douaasoudaissi;

import android.os.Binder;

/**
 * The binder a bound client gets from onBind. It hands out the service itself.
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
