package com.inet.persistence;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Listener of persistence received events. The implementation should also ensure that this listener is added with
 * {@link Persistence#registerListener(PersistenceListener)}.
 *
 * @param <T> of the event type this listener should be called.
 */
@InternalApi
public interface PersistenceListener<T> {

    /**
     * Receive an event that matches the registered event type. An event will not only return to the sender but to
     * anywhere even ensuring that {@link #eventReceived(Object)} will be called.
     *
     * @param data of the event.
     */
    void eventReceived( @Nonnull T data );

}
