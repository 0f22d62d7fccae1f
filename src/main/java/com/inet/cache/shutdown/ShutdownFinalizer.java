package com.inet.cache.shutdown;

import com.inet.annotations.InternalApi;

/**
 * Functions that will be called during the server/VM shutdown.
 */
@InternalApi
public interface ShutdownFinalizer extends Comparable<ShutdownFinalizer>
{

    /**
     * Will be called from the shutdown hook. This method executes in a separate thread and should not wait for other
     * shutdown tasks in other threads.
     */
    void onShutdown();

    /**
     * Get the relative position for this shutdown registration the list of finalizer. The default is 0, higher number
     * will shutdown later.
     *
     * @return the order
     */
    default int order()
    {
        return 0;
    }

    @Override
    default int compareTo( ShutdownFinalizer o )
    {
        // Ascending order, so a lower order runs first; equal orders have no defined order among
        // themselves.
        return Integer.compare( order(), o.order() );
    }
}
