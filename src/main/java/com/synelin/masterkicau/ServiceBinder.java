/*
 * Wraps a local service in a binder for clients in the same process. Clients must check
 * serviceRef.get() for null, because the service may already have been collected.
 */
package com.synelin.masterkicau;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients take the service from serviceRef. The
 * reference is weak, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(final S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
