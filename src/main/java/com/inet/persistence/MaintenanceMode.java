package com.inet.persistence;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

/**
 * The maintenance mode.
 */
@JsonData
@InternalApi
public enum MaintenanceMode {

    /**
     * No maintenance mode.
     */
    NONE,

    /**
     * Prepare for the maintenance mode.
     */
    PREPARE,

    /**
     * Shutdown the server.
     */
    SHUTDOWN,

    /**
     * Maintenance is in progress.
     */
    IN_PROGRESS;

    /**
     * Written by applyState from both the local caller and the cluster event thread without
     * synchronization, so other threads may see a new state with a delay.
     */
    private static MaintenanceMode state = NONE;

    private static List<MaintenanceModeListener> listeners = new CopyOnWriteArrayList<>();

    private static StateNotifier NOTIFY = new StateNotifier();

    static {
        // Registration runs in the background so that loading the enum does not block while the
        // persistence and core plugin start. It polls 100 times at 100 ms, about 10 seconds, then
        // registers even if the core plugin is still missing. Events sent before registration are
        // not received here.
        ForkJoinPool.commonPool().execute( () -> {
            try {
                // wait max 10 sec. for the core plugin
                for( int i = 0; i < 100; i++ ) {
                    if( ServerPluginManager.getInstance().getCorePluginId() != null ) {
                        break;
                    }
                    Thread.sleep( 100 );
                }
                Persistence.getInstance().registerListener( NOTIFY );
            } catch( Throwable t ) {
                LogManager.getConfigLogger().error( t );
            }
        } );
    }

    /**
     * Add a listener on the maintenance mode
     *
     * @param listener the listener
     */
    public static void addListener( @Nonnull MaintenanceModeListener listener ) {
        listeners.add( listener );
    }

    @Nonnull
    private static MaintenanceModeListener[] getListener() {
        MaintenanceModeListener[] listener = listeners.toArray( new MaintenanceModeListener[0] );
        // Sorted by order(), lower values first. Equal orders keep no guaranteed relative order.
        Arrays.sort( listener );
        return listener;
    }

    /**
     * Start the maintenance and shutdown the server. This could a longer time.
     */
    public static void start() {
        // Each state is sent to the other nodes and then applied locally, in this order. Local
        // listeners for PREPARE finish before SHUTDOWN is sent.
        sendAndNotify( PREPARE );
        sendAndNotify( SHUTDOWN );
        sendAndNotify( IN_PROGRESS );
    }

    /**
     * {@link #NONE}
     */
    public static void finish() {
        sendAndNotify( NONE );
    }

    /**
     * @return the state of the maintenance mode. If a new maintenance state is set, this could not reach every server at
     *         the same moment.
     */
    @Nonnull
    public static MaintenanceMode getState() {
        return state;
    }

    private static void sendAndNotify( @Nonnull MaintenanceMode state ) {
        Persistence.getInstance().sendEvent( state );
        NOTIFY.applyState( state );
    }

    private static class StateNotifier implements PersistenceListener<MaintenanceMode> {

        public void applyState( MaintenanceMode state ) {
            MaintenanceMode.state = state;
            MaintenanceModeListener[] listener = getListener();
            // IN_PROGRESS only updates the state and calls no listener method.
            switch( state ) {
                case PREPARE:
                    for( MaintenanceModeListener l : listener ) {
                        l.prepare();
                    }
                    break;
                case SHUTDOWN:
                    for( MaintenanceModeListener l : listener ) {
                        l.shutdown();
                    }
                    break;
                case NONE:
                    for( MaintenanceModeListener l : listener ) {
                        l.finish();
                    }
                    break;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void eventReceived( MaintenanceMode data ) {
            applyState( data );
        }

    }
}
