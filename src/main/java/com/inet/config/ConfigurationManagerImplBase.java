/*
 * Stores configurations in three scopes: user and system ones as child nodes under Preferences
 * roots taken from the PreferencesProvider, temporary ones in an in-memory map. Creating,
 * importing, copying and deleting all go through createConfiguration and put, then notify
 * registered listeners, except while suppressEvents is set during multi-step operations. The
 * current configuration is cached in currentConfig and resolved lazily by getCurrent, from system
 * properties, the default configuration, or a temporary fallback. Writable, non-empty
 * configurations are passed through every migrator and remembered weakly, so that a migrator added
 * later can be run on them too.
 */
package com.inet.config;

import com.inet.config.migrator.SchedulerConfigurationMigrator;
import com.inet.error.ErrorCode;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.logging.SystemEventLog;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

public abstract class ConfigurationManagerImplBase extends ConfigurationManager {

    /**
     * Constant for the maximal length of a trimmed configuration name.
     */
    public static final int MAX_LENGTH_OF_TRIMMED_CONFIGURATION_NAME = 500;

    // configurations for TEMP scope, name -> config
    private Map<String, Configuration> temporaryConfigs = new ConcurrentHashMap<>();

    // when set, this is always identical to either a user, system or temp config
    protected Configuration            currentConfig;
    /**
     * Mirrors the "timestamp" property of the current configuration. put writes this value into
     * every non-null source it stores, and getCurrent and put read it back from the stored
     * configuration.
     */
    protected long                     timestamp                      = 0;

    /**
     * Copy-on-write, so listeners can be added or removed while notifyListeners is iterating.
     */
    private final List<ConfigurationChangeListener> listeners         = new CopyOnWriteArrayList<>();

    /**
     * Set by copy and importFromStream while they build a configuration. Any event raised through
     * fireConfigurationChangeEvent or fireConfigurationModified during that time is dropped.
     */
    private boolean                    suppressEvents;


    private final PreferencesProvider  preferencesProvider;

    /**
     * Run in insertion order by migrateConfiguration.
     */
    private List<ConfigurationMigrator>migrators                      = new CopyOnWriteArrayList<>();

    /**
     * Used as a set, since each key maps to itself. Weak keys let configurations that nothing else
     * references drop out; put also removes deleted ones explicitly.
     */
    private Map<Configuration, Configuration> migratedConfigs         = Collections.synchronizedMap( new WeakHashMap<>() );

    private final String               preferencesPath;

    public ConfigurationManagerImplBase( PreferencesProvider prefProvider, String prefPath )
    {
        this.preferencesProvider = prefProvider;
        this.preferencesPath = prefPath;
        // Registered in the constructor, so every manager has this migrator before any
        // configuration is created or migrated.
        addConfigurationMigrator( new SchedulerConfigurationMigrator() );
    }

    private static boolean isUserScope( int scope )
    {
        // Scopes are tested as bit flags, so a combined value passed to getAll can select several
        // scopes at once.
        return ( scope & SCOPE_USER ) != 0;
    }

    @Override
    public void copy( int srcScope, String srcName, int destScope, String destName ) throws SecurityException
    {
        Configuration src = get( srcScope, srcName );
        // Both the source and destination are checked before anything is written. A failed check
        // leaves the store unchanged.
        if( src == null )
        {
            throw new IllegalArgumentException( "trying to copy non-existent configuration" );
        }
        if( get( destScope, destName ) != null )
        {
            throw new IllegalArgumentException( "trying to copy to already existing configuration" );
        }
        Configuration dest = null;
        // Events are suppressed so the TYPE_ADD from create is not sent. Listeners instead receive
        // a single TYPE_COPY for the new configuration.
        suppressEvents = true;
        try
        {
            dest = create( destScope, destName );
            dest.putAll( src.getProperties() );
        }
        finally
        {
            // Reset in finally so that an exception from create or putAll cannot leave events
            // switched off. In that case the exception propagates and no copy event fires.
            suppressEvents = false;
        }
        fireConfigurationChangeEvent( dest, ConfigurationChangeEvent.TYPE_COPY );
    }

    @Override
    @Nonnull
    public Configuration create( final int scope, final String name ) throws SecurityException
    {
        // Names are validated before any store access. For example, "a/b" or "   " is rejected
        // here.
        if( !isLegalName( name ) )
        {
            throw new IllegalArgumentException( "illegal name: " + name );
        }
        if( get( scope, name ) != null )
        {
            throw new IllegalArgumentException( "configuration already exists for scope " + scope + " and name " + name );
        }

        PreferencesConfiguration config = createConfiguration( scope, name );
        // The event-log entry is written on the common pool, so creation does not wait for it.
        ForkJoinPool.commonPool().execute( () -> SystemEventLog.ConfigurationCreated.log( ConfigurationUtils.getScopedName( scope, name ) ) );
        // The hook runs before migration and before the configuration is registered, so it cannot
        // yet be found through get.
        afterCreate( config );
        migrateConfiguration( config );

        // Temporary configurations go straight into the map and skip put, so they get no
        // "timestamp" entry. Other scopes go through put, which stamps and persists them.
        if( scope == ConfigurationManager.SCOPE_TEMP )
        {
            temporaryConfigs.put( name, config );
        }
        else
        {
            put( scope, name, config );
        }

        fireConfigurationChangeEvent( config, ConfigurationChangeEvent.TYPE_ADD );
        return config;
    }

    /**
     * Allows to do actions after creation of an configuration.
     * <p>
     * The configuration is not in the system and therefore can not be used for a binding.
     *
     * @param configuration a configuration
     */
    protected void afterCreate( Configuration configuration )
    {
    }

    /**
     * Returns true if name is valid for use in a configuration. The name must be not
     * null, not blank, at most 500 characters long after trimming and must not contain
     * any slash character.
     *
     * @param name
     *            a String with the name to check.
     * @return true if the name is a legal configuration name.
     */
    public static boolean isLegalName( String name )
    {
        // a name can not contain any slash.
        return name != null && name.trim().length() > 0 && name.trim().length() <= MAX_LENGTH_OF_TRIMMED_CONFIGURATION_NAME
                && name.indexOf( '/' ) == -1;
    }

    @Override
    public void delete( Configuration config ) throws SecurityException
    {
        // Looks the configuration up by scope and name, so any instance with the same scope and
        // name is deleted, not only this one.
        delete( config.getScope(), config.getName() );
    }

    @Override
    public void delete( int scope, String name ) throws SecurityException
    {

        // put with a null source removes the stored configuration, resets currentConfig if it was
        // this one, and fires TYPE_DELETE when something existed.
        put( scope, name, null );
    }

    /**
     * Requires an existing configuration. The properties are written in Properties text format
     * with no header comment apart from the date line that store adds.
     */
    @Override
    public void exportToStream( int srcScope, String srcName, OutputStream out ) throws SecurityException, IOException
    {
        get( srcScope, srcName ).getProperties().store( out, null );
    }

    @Override
    @Nullable
    public Configuration get( int scope, String name ) throws SecurityException
    {
        // The fast path returns the cached current instance, so callers share the object that
        // getCurrent hands out. Without it, each lookup in a non-temporary scope would build a
        // fresh instance.
        if( currentConfig != null && currentConfig.getScope() == scope && currentConfig.getName().equals( name ) )
        {
            return currentConfig;
        }

        return getFromBackingStore( scope, name );
    }

    /**
     * Get a configuration from it's backing store, e.g. preferences.
     * <p>
     * The configuration might already be in use by getCurrent or setCurrent. Make sure the returned instance is the
     * same as used by getCurrent or setCurrent.
     *
     * @param scope the scope
     * @param name name of the configuration
     * @return the configuration or null if there is none
     */
    protected Configuration getFromBackingStore( int scope, String name ) throws SecurityException
    {
        // Temporary configurations exist only in memory and return the same instance each time.
        if( scope == ConfigurationManager.SCOPE_TEMP )
        {
            return temporaryConfigs.get( name );
        }

        try
        {
            Preferences root = getRootForScope( scope );

            try
            {
                // The check prevents createConfiguration from creating an empty node for a name
                // that does not exist.
                if( !root.nodeExists( name ) )
                {
                    return null;
                }
                // A new PreferencesConfiguration is built on every call, so two calls return two
                // objects over the same node.
                return createConfiguration( scope, name );
            }
            catch( BackingStoreException ex )
            {
                LogManager.getConfigLogger().error( ex );
                return null;
            }
        }
        catch( SecurityException e )
        {
            // If the provider reports the scope as readable, the SecurityException is treated as
            // "not found". Otherwise it propagates to the caller.
            if( preferencesProvider.isReadable( scope ) )
            {
                return null;
            }
            throw e;
        }
    }

    /**
     * Get the {@link Preferences} node to store configurations by scope.
     *
     * @param scope the scope
     * @return Preferences node for the scope access
     */
    protected Preferences getRootForScope( int scope )
    {
        return preferencesProvider.getRootForScope( scope );
    }

    @Override
    public Configuration[] getAll( int scope )
    {
        ArrayList<Configuration> al = new ArrayList<>();

        // Only values 1 through 7 are accepted. The user, system and temp parts are then each
        // tested bitwise.
        if( scope <= 0 || scope > 7 )
        {
            throw new IllegalArgumentException( "illegal scope: " + scope );
        }

        // Each scope has its own try block, so a store failure or missing permission in the user
        // scope still lets the system scope be listed.
        try
        { // childrenNames() may throw BackingStoreException or SecurityException
            if( isUserScope( scope ) )
            {
                String[] names = getRootForScope( ConfigurationManager.SCOPE_USER ).childrenNames();
                for( String name : names )
                {
                    // This goes through get, so the current configuration appears as its cached
                    // instance rather than a fresh copy.
                    al.add( get( ConfigurationManager.SCOPE_USER, name ) );
                }
            }
        }
        catch( BackingStoreException ex )
        {
            LogManager.getConfigLogger().error( ex );
        }
        catch( SecurityException e )
        {
            // no user prefs allowed
        }

        try
        {
            if( isSystemScope( scope ) )
            {
                String[] names = getRootForScope( ConfigurationManager.SCOPE_SYSTEM ).childrenNames();
                for( String name : names )
                {
                    al.add( get( ConfigurationManager.SCOPE_SYSTEM, name ) );
                }
            }
        }
        catch( BackingStoreException ex )
        {
            LogManager.getConfigLogger().error( ex );
        }
        catch( SecurityException e )
        {
            // no system prefs allowed
        }

        if( isTempScope( scope ) )
        {
            // Temporary configurations are appended last, after the user and system ones.
            al.addAll( temporaryConfigs.values() );
        }

        return al.toArray( new Configuration[al.size()] );
    }

    /**
     * Result order is non-virtual-adapter, non-IPv6 addresses first, then IPv6 addresses.
     * Addresses from the virtual adapters are used only when nothing else was found. Loopback and
     * link-local IPv6 addresses are always skipped.
     */
    @Override
    public InetAddress[] getAvailableIPAddresses()
    {
        try
        {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            List<InetAddress> ipv4Addresses = new ArrayList<>();
            List<InetAddress> ipv4VMAddresses = new ArrayList<>();
            List<InetAddress> ipv6Addresses = new ArrayList<>();

            while( nis.hasMoreElements() )
            {
                NetworkInterface ni = nis.nextElement();
                Enumeration<InetAddress> ias = ni.getInetAddresses();
                while( ias.hasMoreElements() )
                {
                    InetAddress ia = ias.nextElement();
                    if( ia.isLoopbackAddress() )
                    {
                        continue;
                    }

                    // Set once an IPv6 address has been rebuilt without its scope ID. It decides
                    // which list the address goes into.
                    boolean unspecifiedIPv6 = false;
                    if( ia instanceof Inet6Address )
                    {
                        Inet6Address ipv6 = (Inet6Address)ia;
                        if( ipv6.isLinkLocalAddress() )
                        {
                            continue;
                        }
                        try
                        {
                            // remove scope ID
                            ia = InetAddress.getByAddress( ia.getAddress() );
                            // Getting here means the address was IPv6, so it is routed to
                            // ipv6Addresses below.
                            unspecifiedIPv6 = true;
                        }
                        catch( UnknownHostException e )
                        {
                            // getByAddress throws only for a byte array of illegal length. Such an
                            // address is skipped.
                            continue;
                        }
                    }

                    // This check covers IPv4 and IPv6 alike, so the fallback list can hold both
                    // kinds.
                    if( ni.getDisplayName() != null && ni.getDisplayName().startsWith( "Hyper-V Virtual Ethernet Adapter" ) )
                    {
                        // is used for vm communication, not default
                        ipv4VMAddresses.add( ia );
                        continue;
                    }

                    if( !unspecifiedIPv6 )
                    {
                        ipv4Addresses.add( ia );
                    }
                    else
                    {
                        ipv6Addresses.add( ia );
                    }
                }
            }
            // IPv6 addresses are appended after the others, so IPv4 ones come first in the result.
            ipv4Addresses.addAll( ipv6Addresses );

            if( ipv4Addresses.isEmpty() )
            {
                ipv4Addresses.addAll( ipv4VMAddresses );
            }

            // Nothing was found even after the fallback. Every interface and address is logged to
            // help diagnose the cause, and an empty array is returned.
            if( ipv4Addresses.isEmpty() )
            {
                Logger logger = LogManager.getConfigLogger();
                logger.error( "No IP address found for this system." );
                nis = NetworkInterface.getNetworkInterfaces();
                while( nis.hasMoreElements() )
                {
                    NetworkInterface ni = nis.nextElement();
                    logger.error( "\t" + ni );
                    Enumeration<InetAddress> ias = ni.getInetAddresses();
                    while( ias.hasMoreElements() )
                    {
                        InetAddress ia = ias.nextElement();
                        logger.error( "\t\t" + ia );
                    }
                }
            }

            return ipv4Addresses.toArray( new InetAddress[ipv4Addresses.size()] );
        }
        catch( SocketException ex )
        {
            LogManager.getConfigLogger().error( ex );
            // Interfaces could not be enumerated. An empty array is returned instead of throwing.
            return new InetAddress[0];
        }
    }

    @Override
    public void setCurrent( Configuration config )
    {
        // Locks on the runtime class, the same lock that getCurrent, loadDefaultConfiguration and
        // createConfiguration use.
        synchronized( getClass() )
        {
            if( config == null )
            {
                // currentConfig is cleared before the default is loaded. Otherwise get would
                // return the old instance through its fast path while the default is looked up.
                currentConfig = null;
                LogManager.getConfigLogger().debug( "setCurrent(null) was called" );
                timestamp = 0;
                config = loadDefaultConfiguration();
            }
            currentConfig = config;
        }
        // Notification runs outside the lock, so listeners may call back into the manager.
        setCurrentNotify( config );
    }

    /**
     * Stuff that need to be done when changing the current configuration.
     *
     * @param config = config to set to current
     */
    public void setCurrentNotify( Configuration config )
    {
        // config must be non-null. It is migrated first, then a TYPE_CHANGED_CURRENT event is
        // fired.
        int scope = config.getScope();
        String name = config.getName();
        LogManager.getConfigLogger().status( "Setting current configuration to: " + getScopeName( scope ) + "/" + name );

        migrateConfiguration( config );
        fireConfigurationChangeEvent( config, ConfigurationChangeEvent.TYPE_CHANGED_CURRENT );
    }

    @Override
    @Nonnull
    public Configuration getCurrent()
    {
        // Double-checked lazy initialisation: the field is read once without the lock, then again
        // under the lock before loading.
        Configuration returnValue = currentConfig;
        boolean setCurrent = false;
        try
        {
            if( returnValue == null )
            {
                synchronized( getClass() )
                {
                    returnValue = currentConfig;
                    if( returnValue == null )
                    {
                        if( !Persistence.isFilePersistence() )
                        {
                            // Applies only to non-file persistence. It polls 100 times at 100 ms
                            // intervals, waiting at most about 10 seconds for the core plugin ID.
                            for( int i = 0; i < 100 && ServerPluginManager.getInstance().getCorePluginId() == null; i++ )
                            {
                                // wait up to 10 seconds until the core plugin is known
                                Thread.sleep( 100 );
                            }
                        }
                        LogManager.getConfigLogger().debug( "currentConfig was null" );
                        returnValue = loadDefaultConfiguration();
                        // The stored timestamp is copied into the field. A non-numeric value
                        // throws NumberFormatException, which the catch below logs. The loaded
                        // configuration is still returned, but it is neither stored nor announced.
                        final String timeStamp = returnValue.get( "timestamp" );
                        if( timeStamp != null )
                        {
                            timestamp = Long.valueOf( timeStamp );
                        }
                        currentConfig = returnValue;
                        setCurrent = true;
                    }
                }
            }
            // setCurrentNotify runs outside the lock and only for the thread that actually loaded
            // the configuration.
            if( setCurrent )
            {
                setCurrentNotify( returnValue );
            }
        }
        catch( Throwable th )
        {
            try
            {
                LogManager.getConfigLogger().error( th );
            }
            catch( Throwable th2 )
            { // logging itself may fail
                th.printStackTrace( System.err );
            }
            // The throwable goes to ErrorCode.throwAny only when there is no configuration to
            // return. Otherwise it is only logged.
            if( returnValue == null )
            {
                ErrorCode.throwAny( th );
            }
        }
        return returnValue;
    }

    @Nonnull
    private Configuration loadDefaultConfiguration()
    {
        // Resolution order: the system-property configuration, then NAME_DEFAULT in its default
        // scope, then an existing temporary default, then a newly created one.
        Configuration config = loadConfigurationFromProperties();
        if( config != null )
        {
            return config;
        }
        int defaultConfigScope = ConfigurationUtils.getDefaultConfigScope( NAME_DEFAULT );

        synchronized( getClass() )
        {
            config = get( defaultConfigScope, NAME_DEFAULT );
            if( config != null )
            {
                return config;
            }

            // Reuses an earlier temporary default, so repeated fallbacks do not try to create a
            // duplicate, which create would reject.
            config = get( SCOPE_TEMP, "<temporary default>" );
            if( config != null )
            {
                // if precisely this config was already created, don't create another one
                return config;
            }

            Logger logger = LogManager.getConfigLogger();
            logger.setLogLevel( 3 );// produce temporary warnings/errors output
            if( preferencesProvider.isWriteable( defaultConfigScope ) )
            {
                logger.warn( "No '" + NAME_DEFAULT + "' configuration could be found! Creating it now." );
                // create also migrates, stores and fires TYPE_ADD.
                config = create( defaultConfigScope, NAME_DEFAULT );
            }
            else
            {
                logger.warn( "No '" + NAME_DEFAULT
                        + "' configuration could be found! Creating a default, temporary(!) configuration called <temporary default>..." );
                // the default scope is not writable, so we need to revert to TEMP scope
                config = create( SCOPE_TEMP, "<temporary default>" );
            }
            return config;
        }
    }

    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "No client input is used")
    private Configuration loadConfigurationFromProperties()
    {
        String configPropertyValue;
        String fallbackProps;
        try
        {
            // in a restricted context accessing the system properties may throw
            configPropertyValue = System.getProperty( "clearreports.config" );
            fallbackProps = System.getProperty( "clearreports.configfile" );
        }
        catch( SecurityException ex )
        {
            configPropertyValue = null;
            fallbackProps = null;
        }

        Logger logger = LogManager.getConfigLogger();

        if( configPropertyValue != null )
        {
            // 0 means no scope prefix matched. Matching uses startsWith, so any text that begins
            // with "SYSTEM", "USER" or "TEMP" counts.
            int scope = 0;
            String propUpper = configPropertyValue.toUpperCase();
            if( propUpper.startsWith( "SYSTEM" ) )
            {
                scope = ConfigurationManager.SCOPE_SYSTEM;
            }
            else if( propUpper.startsWith( "USER" ) )
            {
                scope = ConfigurationManager.SCOPE_USER;
            }
            else if( propUpper.startsWith( "TEMP" ) )
            {
                scope = ConfigurationManager.SCOPE_TEMP;
            }
            if( scope != 0 )
            {
                int slashIdx = configPropertyValue.indexOf( '/' );
                if( slashIdx != -1 )
                {
                    String configPath;
                    // Everything after the first slash, trimmed. For example, "SYSTEM/ prod "
                    // gives "prod".
                    configPath = configPropertyValue.substring( slashIdx + 1 ).trim();
                    logger.status( "setting configuration from system property: " + configPropertyValue );
                    try
                    {
                        // Readability and writability are checked through the static
                        // ConfigurationManager methods, not through preferencesProvider.
                        if( ConfigurationManager.isReadable( scope ) )
                        {
                            Configuration c = get( scope, configPath );
                            if( c != null )
                            {
                                return c;
                            }
                            else
                            {
                                logger.warn( "No config could be found at '" + configPropertyValue + "'!!!" );
                                if( ConfigurationManager.isWriteable( scope ) )
                                {
                                    logger.info( "Create the configuration '" + configPropertyValue + "'!!!" );
                                    // The named configuration is created when it is missing and
                                    // the scope is writable.
                                    return create( scope, configPath );
                                }
                                else
                                {
                                    logger.warn( "The scope '" + ConfigurationManager.getScopeName( scope ) + "' is not writable!!!" );
                                }
                            }
                        }
                        else
                        {
                            logger.error( "The scope '" + ConfigurationManager.getScopeName( scope ) + "' not readable!!!" );
                        }
                    }
                    catch( SecurityException e1 )
                    {
                        // something wrong with permissions
                        logger.error( "encountered SecurityException while trying to access " + configPropertyValue + "!" );
                        logger.error( e1 );
                    }
                }
                else
                {
                    logger.error( "no slash found in '" + configPropertyValue
                            + "' - ClearReports.config should have a form such as 'USER/myconfig'" );
                }
            }
            else
            {
                logger.error( "scope could not be parsed from '" + configPropertyValue
                        + "' - ClearReports.config should start with 'SYSTEM' or 'USER', e.g. 'USER/myconfig'" );
            }
        }

        // fallback to properties file specified by system property
        if( ( fallbackProps ) != null )
        {
            URL url = IOFunctions.getURLFromString( fallbackProps );
            if( url != null )
            {
                try
                {
                    logger.status( "manually importing " + fallbackProps + " and using as configuration..." );
                    InputStream is;
                    is = url.openStream();
                    final String CONFIG_NAME = "<imported config>";
                    // Imports into a fixed temporary name, so a later import replaces the earlier
                    // one.
                    importFromStream( SCOPE_TEMP, CONFIG_NAME, is );
                    return (PreferencesConfiguration)get( SCOPE_TEMP, CONFIG_NAME );
                }
                catch( IOException ex )
                {
                    LogManager.getConfigLogger().error( ex );
                }
                catch( SecurityException ex )
                {
                    LogManager.getConfigLogger().error( ex );
                }
            }
            else
            {
                logger.error( "could not find properties file at location given: " + fallbackProps );
            }
        }
        return null;
    }

    @Override
    public void importFromStream( int destScope, String destName, InputStream in ) throws SecurityException, IOException
    {
        // Keys containing '/' are removed before storing.
        Properties props = new Properties();
        props.load( in );
        for( String s : props.stringPropertyNames() )
        {
            if( s.contains( "/" ) )
            {
                props.remove( s );
            }
        }

        // Events raised while the configuration is built and migrated are dropped. Only the single
        // TYPE_IMPORT below reaches listeners.
        suppressEvents = true;
        Configuration dest = null;
        try
        {
            dest = createConfiguration( destScope, destName );
            dest.putAll( props );
            // Migration runs before put, so migrated values are what gets persisted.
            migrateConfiguration( dest );
            put( destScope, destName, dest );
        }
        finally
        {
            suppressEvents = false;
        }
        fireConfigurationChangeEvent( dest, ConfigurationChangeEvent.TYPE_IMPORT );
    }

    @Override
    public void put( int scope, final String name, Configuration source ) throws SecurityException
    {

        // This writes into the caller's object, so the source itself carries the manager's
        // timestamp afterwards.
        if( source != null )
        {
            source.put( "timestamp", String.valueOf( timestamp ) );
        }

        Configuration config;
        if( scope == ConfigurationManager.SCOPE_TEMP )
        {
            if( source == null )
            {
                // For deletion, the removed instance is kept in config so the TYPE_DELETE event
                // below can carry it.
                config = temporaryConfigs.remove( name );
                migratedConfigs.remove( config );
            }
            else
            {
                // The map always holds a TempConfiguration whose name matches its key. For
                // example, putting a configuration named "a" under "b" copies its properties into
                // a new TempConfiguration "b".
                if( !( source instanceof TempConfiguration ) || !name.equals( source.getName() ) )
                {
                    TempConfiguration newConfig = new TempConfiguration( name );
                    newConfig.putAll( source.getProperties() );
                    source = newConfig;
                }
                config = source;
                temporaryConfigs.put( name, config );
            }
        }
        else
        {
            // Captured before the store changes, so that on deletion the event still refers to the
            // old configuration.
            config = get( scope, name );

            try
            {
                Preferences prefs = getRootForScope( scope );

                if( source != null )
                {
                    Properties props = source.getProperties();
                    if( prefs.nodeExists( name ) )
                    {
                        prefs.node( name ).clear();
                    }
                    replacePreferences( prefs.node( name ), props );
                }
                else
                {
                    // before the node is removed: equals reads the values of the configuration
                    migratedConfigs.remove( config );
                    if( prefs.nodeExists( name ) )
                    {
                        prefs.node( name ).removeNode();
                        SystemEventLog.ConfigurationDeleted.log( ConfigurationUtils.getScopedName( scope, name ) );
                    }
                }

                // Flushes the scope root so that node creation or removal is written to the
                // backing store.
                prefs.flush();
            }
            catch( BackingStoreException ex )
            {
                Logger logger = LogManager.getConfigLogger();
                logger.error( ex );
            }
        }

        // currentConfig is refreshed whenever it names the stored scope and name, so it never
        // keeps pointing at a replaced or deleted instance.
        if( currentConfig != null && currentConfig.getName().equals( name ) && currentConfig.getScope() == scope )
        {
            if( source != null )
            {
                // instead of setting it to the source,  we want to return the current 'real' version
                currentConfig = getFromBackingStore( scope, name );
                String timestampStr = currentConfig.get( "timestamp" );
                if( timestampStr != null )
                {
                    long currentConfigTimestamp = Long.valueOf( timestampStr );
                    if( timestamp != currentConfigTimestamp )
                    {
                        timestamp = currentConfigTimestamp;
                    }
                }
            }
            else
            {
                // Deleting the current configuration falls back to the default, and that raises a
                // TYPE_CHANGED_CURRENT event.
                setCurrent( null );
            }
        }

        // TYPE_DELETE fires only when something was actually stored under this name.
        if( source == null && config != null )
        {
            fireConfigurationChangeEvent( config, ConfigurationChangeEvent.TYPE_DELETE );
        }
    }

    @Override
    public void rename( int srcScope, String srcName, int destScope, String destName ) throws SecurityException
    {
        // copy fails first if the destination already exists, so the source is deleted only after
        // a successful copy. Listeners see TYPE_COPY and then TYPE_DELETE.
        copy( srcScope, srcName, destScope, destName );
        delete( srcScope, srcName );
    }

    @Override
    public Configuration setTemporaryProperties( Properties props )
    {
        // Each call replaces any previous "<temp copy>" in the map without firing TYPE_ADD. It
        // becomes current through setCurrent.
        Configuration c = createConfiguration( SCOPE_TEMP, "<temp copy>" );
        temporaryConfigs.put( "<temp copy>", c );
        c.putAll( props );
        setCurrent( c );
        return c;
    }

    @Override
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Caller must check it")
    public Configuration setTemporaryPropertiesFromURL( URL propsURL ) throws IOException
    {
        Properties props = new Properties();
        // try-with-resources closes the stream even when load throws, and the IOException then
        // reaches the caller.
        try (InputStream is = propsURL.openStream())
        {
            props.load( is );
        }
        return setTemporaryProperties( props );
    }

    /**
     * Create a configuration instance from backing store, e.g. Preferences.
     * <p>
     * Override this method to provide a configuration instance from your own backing store.
     *
     * @param scope the scope
     * @param name name of the configuration
     * @return Configuration instance, never null
     */
    @Nonnull
    protected PreferencesConfiguration createConfiguration( int scope, String name )
    {
        // Returns a new instance on every call. For other scopes, root.node(name) creates the node
        // if it is missing, which is why getFromBackingStore calls nodeExists first.
        PreferencesConfiguration config;
        if( scope == SCOPE_TEMP )
        {
            config = new TempConfiguration( name );
        }
        else
        {
            Preferences root = getRootForScope( scope );
            Preferences prefs;
            synchronized( getClass() )
            {
                // config required to be thread-safe as we lazy-create a node when calling root.node()
                prefs = root.node( name );
            }
            PreferencesAccessor accessor = createPreferencesAccessor( prefs );
            config = new PreferencesConfiguration( accessor, scope, name );
        }
        return config;
    }

    private void migrateConfiguration( Configuration config )
    {
        // Non-writable scopes and empty configurations are skipped, so they never enter
        // migratedConfigs either.
        if( !preferencesProvider.isWriteable( config.getScope() ) )
        {
            return;
        }
        if( config.isEmpty() )
        {
            return;
        }
        for( ConfigurationMigrator migrator : migrators )
        {
            migrator.migrate( config );
        }
        // Recorded so that addConfigurationMigrator can run later migrators on this configuration.
        migratedConfigs.put( config, config ); // just add it to the set of migrated configs
    }

    protected PreferencesAccessor createPreferencesAccessor( Preferences prefs )
    {
        // Also used by replacePreferences, so a subclass that overrides it changes how values are
        // written as well.
        return new PreferencesAccessorImpl( prefs );
    }

    /**
     * Replace a Preferences node properties with source.
     *
     * @param configNode Node to replace the properties for.
     * @param source     Properties holding the values
     * @throws BackingStoreException on prefs error
     */
    protected void replacePreferences( Preferences configNode, Properties source ) throws BackingStoreException
    {
        // The node is cleared first, so keys missing from source are removed rather than left
        // behind.
        configNode.clear();
        PreferencesAccessor prefs;
        prefs = createPreferencesAccessor( configNode );
        // Properties.keySet is typed Set<Object>. The raw cast treats every key as a String.
        for( String key : (Set<String>)(Set)source.keySet() )
        {
            String value = source.getProperty( key );
            prefs.put( key, value );
        }
        configNode.flush();
    }

    private static boolean isTempScope( int scope )
    {
        return ( scope & SCOPE_TEMP ) != 0;
    }

    private static boolean isSystemScope( int scope )
    {
        return ( scope & SCOPE_SYSTEM ) != 0;
    }

    @Override
    public void addConfigurationChangeListener( ConfigurationChangeListener listener )
    {
        // Null and duplicate listeners are rejected, so each listener receives every event exactly
        // once.
        if( listener == null )
        {
            throw new IllegalArgumentException( "null is not allowed as a listener" );
        }
        if( listeners.contains( listener ) )
        {
            throw new IllegalArgumentException( "listener has already been added" );
        }

        listeners.add( listener );
    }

    @Override
    public void removeConfigurationChangeListener( ConfigurationChangeListener listener )
    {
        if( listener == null )
        {
            throw new IllegalArgumentException( "null can not be removed" );
        }
        // Removing a listener that was never added does nothing.
        listeners.remove( listener );
    }

    /**
     * Create and fire a {@link ConfigurationChangeEvent} for the give config and event type.
     *
     * @param config the configuration
     * @param eventType the event type
     */
    protected void fireConfigurationChangeEvent( Configuration config, int eventType )
    {
        if( suppressEvents )
        {
            return;
        }

        // Computed when the event fires, so it reflects currentConfig at that moment.
        boolean currentConfiguration = isCurrentConfiguration( config );

        ConfigurationChangeEvent ev = new ConfigurationChangeEvent( config, currentConfiguration, eventType );

        notifyListeners( ev );
    }

    private void notifyListeners( ConfigurationChangeEvent ev )
    {
        RuntimeException runtime = null;
        // Iterates over a snapshot, so listeners added or removed during delivery do not affect
        // this round.
        for( ConfigurationChangeListener l : listeners.toArray( new ConfigurationChangeListener[0] ) )
        {
            try
            {
                l.configurationChanged( ev );
            }
            catch( RuntimeException ex )
            {
                // The first RuntimeException is kept and later ones are attached to it as
                // suppressed, so one failing listener does not stop delivery to the others. Errors
                // are not caught and propagate at once.
                if( runtime == null )
                {
                    runtime = ex;
                }
                else
                {
                    runtime.addSuppressed( ex );
                }
                LogManager.getConfigLogger().error( ex );
            }
        }
        if( runtime != null )
        {
            // every listener got the event, now rethrow the collected exceptions
            throw runtime;
        }
    }

    /**
     * Package-private entry point for key-level changes. The save is triggered only when persists
     * is true and the configuration is the current, non-temporary one.
     */
    void fireConfigurationModified( final Configuration config, final List<String> keys, final boolean persists )
    {
        if( suppressEvents )
        {
            return;
        }

        boolean currentConfiguration = isCurrentConfiguration( config );

        ConfigurationModificationEvent ev = new ConfigurationModificationEvent( config, currentConfiguration, keys );

        notifyListeners( ev );
        // fire system event and persist the configuration
        if( persists && currentConfiguration && config.getScope() != ConfigurationManager.SCOPE_TEMP )
        {
            // A single key is logged as a quoted string, for example "\"port\"". Several keys are
            // logged as the list.
            Object changed = keys.size() == 1 ? "\"" + keys.get( 0 ) + "\"" : keys;
            SystemEventLog.ConfigurationChanged.log( changed );

            // The flush runs on the common pool after a 100 ms delay, so the caller does not
            // block. Its failures are only logged.
            ForkJoinPool.commonPool().execute( () -> {
                try
                {
                    // wait a small amount of time before saving
                    Thread.sleep( 100 );
                    config.flush();
                }
                catch( Exception ex )
                {
                    LogManager.getConfigLogger().error( ex );
                }
            } );
        }
    }

    private boolean isCurrentConfiguration( Configuration config )
    {
        // A match on scope and name is enough for persistent scopes, since get may return a
        // different instance for the same node.
        boolean currentConfiguration = currentConfig != null && currentConfig.getScope() == config.getScope()
                && currentConfig.getName().equals( config.getName() );

        if( config.getScope() == ConfigurationManager.SCOPE_TEMP )
        {
            // For TEMP scope, identity is required as well, because a temporary name such as
            // "<temp copy>" can be taken by a new instance.
            currentConfiguration &= config == currentConfig;
        }
        return currentConfiguration;
    }

    @Override
    public void addConfigurationMigrator( ConfigurationMigrator migrator )
    {
        if( migrator == null )
        {
            throw new IllegalArgumentException( "null is not allowed as a migrator" );
        }
        // Added before the snapshot is taken, so configurations migrated from now on also pass
        // through this migrator.
        migrators.add( migrator );
        Configuration[] migratedConfigsSnapshot;
        // The snapshot is taken under the map's own lock, which a synchronizedMap requires when
        // iterating its views.
        synchronized( migratedConfigs )
        {
            migratedConfigsSnapshot = migratedConfigs.keySet().toArray( new Configuration[migratedConfigs.size()] );
        }
        for( Configuration configuration : migratedConfigsSnapshot )
        {
            // Weak keys can become null once their configuration is collected, so null entries are
            // skipped.
            if( configuration != null )
            {
                // run the new migrator on the already migrated configurations
                migrator.migrate( configuration );
            }
        }
    }

    @Override
    public void removeConfigurationMigrator( ConfigurationMigrator migrator )
    {
        // Configurations this migrator already changed keep those changes.
        migrators.remove( migrator );
    }

    // this is just a default method being called when stop is invoked on the configuration manager
    @Override
    public void stopImpl()
    {
        // by default there is nothing that needs to be stopped
    }
}
