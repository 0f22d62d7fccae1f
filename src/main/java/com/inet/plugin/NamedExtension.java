package com.inet.plugin;

import com.inet.annotations.PublicApi;

import javax.annotation.Nonnull;

/**
 * Named extension required getting unique instance from {@link DynamicExtensionManager#getSingleInstanceByName}
 */
@PublicApi
public interface NamedExtension
{
    /**
     * @return the name of the extension
     */
    @Nonnull
    String getExtensionName();

}
