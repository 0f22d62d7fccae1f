package com.inet.persistence;

import com.inet.annotations.InternalApi;

/**
 * Listener of the maintenance mode events. These will be notified by all cluster nodes.
 */
@InternalApi
public interface MaintenanceModeListener extends Comparable<MaintenanceModeListener> {

    /**
     * Replication work and save data writing must be terminated. Reading is still possible.
     */
    default void prepare() {
        // optional
    }

    /**
     * Server are going to shutdown automatically.
     */
    default void shutdown() {
        // optional
    }

    /**
     * Maintenance is over. Normal operation can continue.
     */
    default void finish() {
        // optional
    }

    /**
     * Default order is 0. Lower order are called earlier.
     *
     * @return the order the listener should be called
     */
    default int order() {
        return 0;
    }

    @Override
    default int compareTo( MaintenanceModeListener o ) {
        // Integer.compare avoids the overflow that subtracting two extreme orders could cause.
        return Integer.compare( order(), o.order() );
    }
}
