package com.inet.processbridge.api;

import javax.annotation.Nullable;

/**
 * A set of classes that an external process may call through the process bridge. Plugins register their APIs at the
 * ServerPluginManager; no other class can be reached through the bridge.
 */
public interface ProcessBridgeApi
{
    /**
     * Returns the exposed class with the given name.
     *
     * @param name the simple or the full name of the class
     * @return the class, or null if this API does not expose it
     */
    @Nullable
    Class<?> getApiClass( String name );

    /**
     * Returns whether the calls of this API run in their own thread, so that the bridge reads the next request while
     * a call still runs. The answer is written when the call ends.
     *
     * @return true, for an asynchronous API
     */
    boolean isAsynchronous();
}
