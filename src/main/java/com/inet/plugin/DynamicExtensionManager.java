package com.inet.plugin;

import com.inet.annotations.InternalApi;
import com.inet.logging.LogManager;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manager for extensions which accepts and returns extensions for given interfaces on runtime.
 */
@InternalApi
public class DynamicExtensionManager
{

    /**
     * Created eagerly, so every caller of getInstance() shares the same registrations and
     * listeners.
     */
    private static final DynamicExtensionManager sharedInstance = new DynamicExtensionManager();

    /**
     * Per-interface lists of runtime-registered instances. Writes hold the map's monitor. The
     * lists are CopyOnWriteArrayList, so readers can iterate them without the lock.
     */
    private final ConcurrentHashMap<Class<?>, List<?>> registeredInstances = new ConcurrentHashMap<>();

    private final ConcurrentHashMap<Class<?>, CopyOnWriteArrayList<DynamicExtensionListener>> listenersByInterface =
                                                                                                                   new ConcurrentHashMap<>();

    public static DynamicExtensionManager getInstance()
    {
        return sharedInstance;
    }

    /**
     * Register an instance for a given interface.
     *
     * @param <T> Type of the interface
     * @param interfacz Class of the interface
     * @param instance The instance to register
     */
    public <T> void register( Class<T> interfacz, T instance )
    {
        if( instance == null )
        {
            return;
        }
        // Holding the lock makes the get-then-put atomic. Without it, two concurrent registers for
        // a new interface could each create a list, and one instance would be lost.
        synchronized( registeredInstances )
        {
            List<T> list = (List<T>)registeredInstances.get( interfacz );
            if( list == null )
            {
                list = new CopyOnWriteArrayList<>();
                registeredInstances.put( interfacz, list );
            }
            list.add( instance );
        }

        String key = interfacz.getName();
        String value = instance.getClass().getName();
        LogManager.getConfigLogger().debug( "  - " + key + ": " + value );
        // Runs outside the lock, because listeners receive the result of get(), which reads the
        // map again.
        notifyListeners( interfacz );
    }


    /**
     * Unregister an instance for a given interface.
     *
     * @param <T> the interface type
     * @param interfacz the class
     * @param instance the instance
     */
    public <T> void unregister( Class<T> interfacz, T instance )
    {
        if( instance == null )
        {
            return;
        }
        boolean removed = false;
        synchronized( registeredInstances )
        {
            List<T> list = ( List<T> )registeredInstances.get( interfacz );
            if( list != null )
            {
                removed = list.remove( instance );
            }
        }
        String key = interfacz.getName();
        String value = instance.getClass().getName();
        LogManager.getConfigLogger().debug( "  - remove " + key + ": " + value + ( removed ? "" : " failed" ));
        // Listeners hear only about real changes. Removing an instance that was never registered
        // just logs "failed".
        if( removed)
        {
            notifyListeners( interfacz );
        }
    }

    /**
     * @param <T> the interface
     * @param interfacz interface class
     * @return a list of extensions
     */
    @Nonnull
    public <T> List<T> get( @Nonnull Class<T> interfacz )
    {
        // addAll below writes into this list. The result is the static extensions first, then the
        // dynamic ones in registration order.
        List<T> list = ServerPluginManager.getInstance().getStaticExtensions( interfacz );
        // Read without the lock. A register running at the same time may or may not be visible
        // yet.
        List<T> dynamicRegistered = (List<T>)registeredInstances.get( interfacz );
        if( dynamicRegistered != null )
        {
            list.addAll( dynamicRegistered );
        }
        if( LogManager.getConfigLogger().isDebug() )
        {
            LogManager.getConfigLogger().debug( "get dynamic extensions for: " + interfacz.getName() + " ("
                + list.size() + ")" );
        }
        return list;
    }

    /**
     * Get single instance for NamedExtension
     * 
     * @param interfacz interface class
     * @param instanceName instance name
     * @param emptyInstanceMapsToDefault specify behavior of a null or empty {@code instanceName}
     * @param <T> the interface
     * @return instance for NamedExtension
     * @throws IllegalStateException if no single matching instance can be determined
     */
    @Nonnull
    public <T extends NamedExtension> T getSingleInstanceByName( @Nonnull Class<T> interfacz, @Nullable String instanceName, boolean emptyInstanceMapsToDefault) throws IllegalStateException
    {
        List<T> instances = get( interfacz );
        return ServerPluginManager.selectSingleInstanceByName( instances, interfacz, instanceName, emptyInstanceMapsToDefault);
    }

    /**
     * Register a listener which is notified every time if the value of an interface is changed.
     *
     * @param interfacz the interface class
     * @param listener the listener for the changes
     * @param <T> the interface type
     */
    public <T> void registerListener( @Nonnull Class<T> interfacz, @Nonnull DynamicExtensionListener<T> listener )
    {
        CopyOnWriteArrayList<DynamicExtensionListener> list = listenersByInterface.get( interfacz );
        if( list == null )
        {
            list = new CopyOnWriteArrayList<>();
            @SuppressWarnings( { "rawtypes", "unchecked" } )
            CopyOnWriteArrayList<DynamicExtensionListener> list2 = (CopyOnWriteArrayList) list;
            listenersByInterface.put( interfacz, list2 );
        }
        list.add( (DynamicExtensionListener)listener );
    }

    /**
     * Unregister a listener.
     *
     * @param interfacz the interface class
     * @param listener the listener for the changes
     * @param <T> the interface type
     */
    public <T> void unregisterListener( @Nonnull Class<T> interfacz, @Nonnull DynamicExtensionListener listener )
    {
        List<DynamicExtensionListener> list = listenersByInterface.get( interfacz );
        if( list != null )
        {
            list.remove( listener );
        }
    }

    /**
     * Notifies the listeners of all interfaces which have registered listeners.
     */
    void notifyAllListeners()
    {
        // Covers every interface that ever got a listener list, including lists that are now
        // empty.
        for( Class<?> key : listenersByInterface.keySet() )
        {
            notifyListeners( key );
        }
    }

    /**
     * Notify all listeners for a changed interface.
     *
     * @param <T> the interface type
     * @param interfacz the interface class
     */
    private <T> void notifyListeners( @Nonnull Class<T> interfacz )
    {
        // Listeners are called only while the plugin manager is in state INIT. In any other state,
        // changes are not passed on from here.
        if( ServerPluginManager.getInstance().getState() == ServerPluginManager.ServerPluginManagerState.INIT )
        {
            List<DynamicExtensionListener> list = listenersByInterface.get( interfacz );
            if( list != null && !list.isEmpty() )
            {
                // Computed once and shared by all listeners of this interface. It contains both
                // static and dynamic extensions.
                List<T> values = get( interfacz );
                for( @SuppressWarnings( "unchecked" )
                DynamicExtensionListener<T> listener : list )
                {
                    listener.valuesChanged( values );
                }
            }
        }
    }

    /**
     * Get all dynamic registered extensions. Never use this method except you really know what you are doing.
     *
     * @param interfacz interface class
     * @param <T> the interface
     * @return a list of extensions. Might be null
     */
    @Nullable
    <T> List<T> getDynamicRegistered( @Nonnull Class<T> interfacz )
    {
        // Returns the internal list itself, or null if nothing was ever registered for this
        // interface.
        return (List<T>)registeredInstances.get( interfacz );
    }

    /**
     * Get all static registered extensions. Never use this method except you really know what you are doing.
     *
     * @param interfacz interface class
     * @param <T> the interface
     * @return a list of extensions
     */
    @Nonnull
    public <T> List<T> getStaticRegistered( @Nonnull Class<T> interfacz )
    {
        return ServerPluginManager.getInstance().getStaticExtensions( interfacz );
    }
}
