package com.inet.plugin;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * This class is a {@link DynamicExtensionListener} that stores the values in an internal cache. The {@link #get()} method
 * always returns the values from that cache. This value is automatically updated by the {@link DynamicExtensionManager}
 * if the plugin state has changed.
 *
 * @param <T> the type of the service.
 */
public class DynamicExtension<T> implements DynamicExtensionListener<T> {

    @Nonnull
    private List<T> values;

    private Class<T> interfaceClass;

    /**
     * Create a new instance that always contains the current state of the values.
     *
     * @param interfaceClass extension interface
     */
    public DynamicExtension(@Nonnull Class<T> interfaceClass) {
        this.interfaceClass = interfaceClass;
        // Registering in the constructor publishes this object before values is set, so get() must
        // handle a null values field.
        DynamicExtensionManager.getInstance().registerListener(interfaceClass, this);
    }

    /**
     * @see com.inet.plugin.DynamicExtensionListener#valuesChanged(java.util.List)
     */
    @Override
    public void valuesChanged(@Nonnull List<T> values) {
        // The listener replaces the cached list with the new one; the list is not copied.
        this.values = values;
    }

    /**
     * Get the values. The internal cache is used if it is available.
     *
     * @return valid list with implementation of type {@link #interfaceClass}
     */
    @Nonnull
    public List<T> get() {
        // Until the first change notification arrives, get() loads the list from the manager once
        // and caches it; concurrent first calls may each load it.
        List<T> list = values;
        if (list == null) {
            values = list = DynamicExtensionManager.getInstance().get(interfaceClass);
        }
        return list;
    }

}
