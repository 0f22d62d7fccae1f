package com.inet.processbridge.api;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A set of classes that a plugin makes callable through the process bridge. Plugins register instances with
 * {@code ServerPluginManager.register( ProcessBridgeApi.class, api )}; a class not in any registered API can not be
 * used by a remote caller.
 */
public interface ProcessBridgeApi
{
    /**
     * Returns the classes that a remote caller can use through this API.
     *
     * @return the classes, never null
     */
    @Nonnull
    Set<Class<?>> getApiClasses();

    /**
     * Returns whether the methods of this API are called asynchronously, apart from the synchronous calls.
     *
     * @return true for an asynchronous API
     */
    boolean isAsynchrony();
}
