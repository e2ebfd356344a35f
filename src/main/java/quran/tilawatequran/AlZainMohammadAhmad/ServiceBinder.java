/*
 * Holds a service only weakly for binding clients, so each client must call serviceRef.get() and
 * handle null.
 */
package quran.tilawatequran.AlZainMohammadAhmad;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service. The reference is weak, so a bound client never
 * keeps a destroyed service alive; it may then be empty.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
