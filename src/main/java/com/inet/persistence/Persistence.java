package com.inet.persistence;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.lib.io.URLProtocolManager;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.persistence.file.FilePersistence;
import com.inet.persistence.file.FilePersistenceFactory;
import com.inet.persistence.spi.PersistenceFactory;
import com.inet.persistence.spi.PersistencePreferences;
import com.inet.persistence.spi.PersistenceURI;
import com.inet.persistence.spi.PersistenceURLHandler;
import com.inet.persistence.spi.WrappedPeferences;
import com.inet.thread.ServerLock;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ServiceLoader;
import java.util.concurrent.ForkJoinPool;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * An abstract access to get persistence entries.
 */
@InternalApi
public interface Persistence {

    /**
     * @return the plugin instance for this persistence. This instance is a singleton.
     */
    static Persistence getInstance() {
        // Double-checked lazy creation under the Singleton class lock. reset() clears the
        // instances under the same lock.
        return Singleton.getInstance2();
    }

    /**
     * @return the plugin instance for this persistence. This instance is a singleton. If the recovery config exists,
     *         the file persistence with the recovery config file path is returned.
     */
    static Persistence getRecoveryEnabledInstance() {
        return Singleton.getRecoveryEnabledInstance2();
    }

    /**
     * Reset the persistence instances.
     *
     * @throws IllegalStateException if reset outside the maintenance mode.
     */
    static void reset() {
        synchronized( Singleton.class ) {
            // Reset is allowed only during IN_PROGRESS, so no regular work runs while a new
            // instance replaces the old one.
            if( MaintenanceMode.getState() != MaintenanceMode.IN_PROGRESS ) {
                throw new IllegalStateException( "Reset outside the maintenance mode." );
            }
            Singleton.instance = null;
            Singleton.recoveryInstance = null;
        }
    }

    /**
     * Holds the lazily created persistence instances.
     */
    abstract class Singleton {

        private static volatile Persistence instance;

        private static volatile Persistence recoveryInstance;

        static {
            URLProtocolManager.register( "persistence", new PersistenceURLHandler() );
        }

        static Persistence getInstance2() {
            Persistence result = instance;
            if( result == null ) {
                synchronized( Singleton.class ) {
                    if( instance == null ) {
                        // The recovery flag is false here, yet when a recovery file exists the
                        // file persistence for that recovery file is returned anyway, see
                        // createInstance2.
                        instance = createInstance2( false );
                    }
                    result = instance;
                }
            }
            return result;
        }

        static Persistence getRecoveryEnabledInstance2() {
            Persistence result = recoveryInstance;
            if( result == null ) {
                synchronized( Singleton.class ) {
                    if( recoveryInstance == null ) {
                        // When no recovery file exists, this delegates to getInstance2 so both
                        // fields end up holding the same instance. Re-entering the lock is safe
                        // because Java monitors are reentrant.
                        recoveryInstance = createInstance2( true );
                    }
                    result = recoveryInstance;
                }
            }
            return result;
        }

        @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input is used")
        @Nonnull
        private static Persistence createInstance2( boolean withRecovery ) {
            String persistenceURI = PersistenceURI.getPersistenceURI();
            String recoveryFile = ConfigurationManager.getRecoveryConfiguration();

            if( withRecovery && recoveryFile == null ) {
                return getInstance2();
            } else if( !withRecovery && recoveryFile != null ) {
                // always use the recovery file persistence.
                persistenceURI = null;
            }

            try {
                // An empty URI, or a recovery file with withRecovery false, selects the file
                // persistence.
                if( StringFunctions.isEmpty( persistenceURI ) ) {// e.g. persistenceURI == "file:"
                    Persistence persistence =
                        FilePersistenceFactory.createFilePersistenceFactory( withRecovery ? recoveryFile : null )
                            .createInstance();

                    logAsync( "Persistence: " + ((FilePersistence)persistence).getPersistenceFolder() );

                    return persistence;
                }

                // searching in the lib dir of persistence URI to load persistence factories

                ClassLoader loader = Singleton.class.getClassLoader();
                if( loader == null ) {
                    loader = ClassLoader.getSystemClassLoader();
                }

                ArrayList<URL> urls = new ArrayList<>();
                // listFiles returns null when the lib dir is missing or unreadable, which leaves
                // only the parent loader to search.
                File[] files = new File( PersistenceURI.getPersistenceLibDir() ).listFiles();
                if( files != null ) {
                    for( File file : files ) {
                        if( file.getName().toLowerCase().endsWith( ".jar" ) ) {
                            try {
                                urls.add( file.toURI().toURL() );
                            } catch( MalformedURLException e ) {
                                // ignore
                            }
                        }
                    }
                }
                URLClassLoader cl = new URLClassLoader( urls.toArray( new URL[urls.size()] ), loader );

                // searching persistence factory instances
                ServiceLoader<PersistenceFactory> factories = ServiceLoader.load( PersistenceFactory.class, cl );
                ArrayList<String> factoryNames = new ArrayList<>();
                Persistence result = null;
                Throwable exception = null;
                Iterator<PersistenceFactory> iterator = factories.iterator();
                // Tries each factory in ServiceLoader order until one returns a non-null instance.
                // A throwing factory is skipped, and only the last exception is kept as suppressed
                // on the final error.
                do {
                    try {
                        if( !iterator.hasNext() ) {
                            break;
                        }
                        PersistenceFactory persistenceFactory = iterator.next();
                        factoryNames.add( persistenceFactory.getClass().getName() );
                        result = persistenceFactory.createPersistence( persistenceURI );
                    } catch( Throwable e ) {
                        exception = e;
                        e.printStackTrace( System.err );
                    }
                } while( result == null );
                if( result == null ) {
                    Error e = new Error(
                        "No Persistence loaded for config: " + persistenceURI + "\n\tsearch in libraries: " + urls
                            + "\n\tfound factories: " + factoryNames );
                    if( exception != null ) {
                        e.addSuppressed( exception );
                    }
                    throw e;
                }

                logAsync( "Persistence: " + persistenceURI );

                return result;
            } catch( Throwable t ) {
                t.printStackTrace( System.err );
                // Rethrows the original throwable unchanged, so the return below is only needed to
                // satisfy the compiler.
                ErrorCode.throwAny( t );
                return null;
            }
        }

        private static void logAsync( Object persistenceStorage ) {
            // Logging is deferred so the configuration and loggers can initialize without
            // recursing back into the persistence during its own creation.
            ForkJoinPool.commonPool().execute( () -> {
                // request the current configuration before logging
                ConfigurationManager.getInstance().getCurrent();
                try {
                    Thread.sleep( 10 );
                } catch( Exception ignore ) {
                    // ignore
                }
                LogManager.getLogger( "Persistence" ).info( persistenceStorage );
                LogManager.getConfigLogger().info( persistenceStorage );
            } );
        }
    }

    /**
     * Resolve an entry of the persistence by its path.
     *
     * @return the resolved entry
     */
    @Nonnull
    PersistenceEntry resolve( String name ) throws NullPointerException, IllegalArgumentException;

    @Nullable
    default String getUID() {
        return null;
    }

    /**
     * @return the folder in which a file persistence stores its entries
     * @throws UnsupportedOperationException if this persistence is not stored in a folder of the file system
     */
    default Path getPersistenceFolder() {
        throw new UnsupportedOperationException( "The persistence is not stored in a folder: " + getClass().getName() );
    }

    /**
     * @return true if the file persistence is used for tree based storage.
     */
    static boolean isFilePersistence() {
        // Decides by the URI alone and ignores the recovery configuration that createInstance2
        // also checks.
        return StringFunctions.isEmpty( PersistenceURI.getPersistenceURI() );
    }

    /**
     * Get a {@link Preferences} that based on the persistence. If the file persistence is used for tree based storage,
     * a {@link WrappedPeferences} is returned that wraps the standard java preferences {@link Preferences#userRoot()}
     * or {@link Preferences#systemRoot()}.
     *
     * @param isUser true if the user root should be used, otherwise the system root is used.
     * @return a preferences that based on the persistence.
     */
    @Nonnull
    static Preferences getPreferences( boolean isUser ) {
        if( isFilePersistence() ) {
            return new WrappedPeferences( isUser ? Preferences.userRoot() : Preferences.systemRoot() );
        }
        return new PersistencePreferences( getInstance(), isUser );
    }

    /**
     * Get an {@link EventLogPersistence}.
     *
     * @param subKey the sub key to separate instances.
     * @return a valid persistence for the event log usage.
     */
    @Nonnull
    EventLogPersistence getEventLogPersistence( String subKey );

    /**
     * Register a listener for a specified event type. Then this listener will be add to all instance that are created by
     * this persistence instance.
     *
     * @param listener a valid listener that should be add to instances.
     */
    <T> void registerListener( @Nonnull PersistenceListener<T> listener );

    /**
     * Send an event through the persistence layer to all other persistence instances. If a class use a
     * {@link #registerListener(PersistenceListener)} then the eventReceived will be called if the event is valid for
     * these instance.
     *
     * @param event a valid implementation of the event object.
     */
    <T> void sendEvent( @Nonnull T event );

    /**
     * Get the number of nodes in the current cluster
     *
     * @return the number of nodes
     */
    int getNodeCount();

    <ID> SearchIndexPersistence<ID> getSearchIndexPersistence( @Nonnull String name );

    /**
     * Get a server lock with the current key.
     *
     * @param key a valid key, all instances with this key are thread safe for write and read.
     * @return a server lock or null if the lock already used.
     */
    @Nullable
    ServerLock tryLock( @Nonnull String key );

    /**
     * Get a server lock with the current GUID.
     *
     * @param uid a valid GUID, all instances with this key are thread safe for write and read.
     * @return a server lock or null if the lock already used.
     */
    @Nullable
    default ServerLock tryLock( @Nonnull GUID uid ) {
        return tryLock( uid.toString() );
    }

    /**
     * Get a server lock with the current key.
     *
     * @param key a valid key, all instances with this key are thread safe for write and read.
     * @return a server lock or null if the lock already used.
     */
    @Nullable
    default ServerLock tryLock( @Nonnull Class key ) {
        return tryLock( key.getName() );
    }

    /**
     * Get a server read lock with the current key.
     *
     * @param key a valid key, all instances with the same key are thread safe for write and read.
     * @return a server lock or null if the lock already used.
     */
    @Nullable
    ServerLock tryReadLock( @Nonnull String key );

    /**
     * Get a server write lock with the current key.
     *
     * @param key a valid key, all instances with the same key are thread safe for write and read.
     * @return a server lock or null if the lock already used.
     */
    @Nullable
    ServerLock tryWriteLock( @Nonnull String key );

}
