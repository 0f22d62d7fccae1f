package com.inet.plugin;

import com.inet.annotations.InternalApi;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Listener interface that is used to get notification about updates at the plugin system.
 *
 * @param <T> the type of the service.
 */
@InternalApi
public interface DynamicExtensionListener<T> {

    /**
     * Called if the plugin state has changed.
     *
     * @param values the current implementations of the interface
     */
    void valuesChanged(@Nonnull List<T> values);
}
