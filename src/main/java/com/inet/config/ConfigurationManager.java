package com.inet.config;

import com.inet.annotations.PublicApi;
import com.inet.lib.util.PreferencesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * manager to store and modify all configurations of the logged in user. Configurations are stored in 3 scopes: a user
 * specific scope, a system wide scope and a temporary scope.
 *
 */
@PublicApi
public abstract class ConfigurationManager
{

    /**
     * scope name for temporary configurations, they are lost on exit of the java VM.
     */
    static final String NAME_TEMP = "Temp";

    /**
     * scope name for user relates configurations.
     */
    static final String NAME_USER = "User";

    /**
     * scope name for system wide configurations.
     */
    static final String NAME_SYSTEM = "System";

    // The only one instance of this class
    private static ConfigurationManager instance;

    /**
     * Static flags are shared by the whole JVM, not kept per instance.
     */
    private static boolean recoveryMode = false;

    private static boolean helpCenterMode = false;

    private static String recoveryConfiguration = null;

    /**
     * Name of the default configuration
     */
    public static String NAME_DEFAULT = "Default";

    /**
     * Name of the temporary configuration that holds the original
     */
    public static final String NAME_TEMP_DEFAULT = "<temporary default>";

    /** The scopes of {@link Configuration}, also read through this class. */
    public static final int SCOPE_SYSTEM = Configuration.SCOPE_SYSTEM, SCOPE_USER = Configuration.SCOPE_USER, SCOPE_TEMP = Configuration.SCOPE_TEMP;

    /**
     * A property that can be set via command line to change the current configuration of the system.
     */
    public final static String COMMAND_LINE_CONFIG_PROPERTY = "clearreports.config";

    /**
     * Must be false on intial. True, if init been called.
     */
    public static boolean ISINIT = false;

    /**
     * Helper-Method to access the controller singleton.
     *
     * @return The controller singleton to share method through the three scopes and the administration user.
     */
    public static ConfigurationManager getInstance()
    {
        // The field is not volatile, so this double-checked lock relies on the implementation
        // being safe to publish this way.
        if( instance == null )
        {
            synchronized( ConfigurationManager.class )
            {
                if( instance == null )
                {
                    instance = new ConfigurationManagerImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Stops the ConfigurationManager.
     */
    static void stop()
    {
        // Does not create an instance only to stop it.
        if( instance != null )
        {
            instance.stopImpl();
        }
    }

    /**
     * Stops the ConfigurationManager. This method should flush all settings.
     */
    abstract void stopImpl();

    /**
     * creates a new deep copy of of configuration <code>srcName</code> under the new name <code>destName</code>.
     *
     * @param scopeSrc
     *            original scope
     * @param srcName
     *            original name
     * @param scopeDest
     *            target scope
     * @param destName
     *            target name
     *
     * @throws SecurityException
     *             when not enough rights
     */
    public abstract void copy( int scopeSrc, String srcName, int scopeDest, String destName )
        throws SecurityException;

    /**
     * creates a new configuration with the name <code>destName</code> for the scope <code>scope</code>.
     *
     * @param scope
     *            scope one of the constants in {@link Configuration}
     * @param destName
     *            name for the new configuration
     * @return overwritten configuration if already existing or a newly created configuration
     *
     * @throws SecurityException
     *             when not enough rights
     */
    @Nonnull
    public abstract Configuration create( int scope, String destName )
        throws SecurityException;

    /**
     * deletes the configuration <code>cfg</code> identified by its scope and its name.
     *
     * @param cfg
     *            configuration to delete
     * @throws SecurityException
     *             when not enough rights
     */
    public abstract void delete( Configuration cfg )
        throws SecurityException;

    /**
     * deletes the configuration <code>cfg</code>.
     *
     * @param cfg
     *            configuration to delete
     * @param scope
     *            one of SCOPE_SYSTEM, SCOPE_USER or SCOPE_TEMP
     * @throws SecurityException
     *             when not enough rights
     */
    public abstract void delete( int scope, String cfg )
        throws SecurityException;

    /**
     * exports a configuration of the given scope and name to a stream in inet stored properties format. Can only be used
     * for the System and User scope.
     *
     * @param scope
     *            the scope
     * @param name
     *            the name of the configuration
     * @param stream
     *            the target stream
     * @throws SecurityException
     *             if no rights to read a configuration
     * @throws IOException
     *             ioexception
     */
    public abstract void exportToStream( int scope, String name, OutputStream stream )
        throws SecurityException, IOException;

    /**
     * return the configuration which has the given full name, e.g. System/Default
     *
     * @param fullName
     *            full name including the scope
     * @return a copy of a configuration or null if the configuration does not exists.
     *
     * @throws SecurityException
     *             if not allowed, exception is thrown
     */
    @Nullable
    public Configuration get( String fullName )
        throws SecurityException
    {
        // Splits at the first slash only, so "User/a/b" gives scope User and name "a/b".
        int pos = fullName.indexOf( '/' );
        if( pos < 0 )
        {
            throw new IllegalArgumentException( "The configuration name must be in the format scope/name, e.g. User/myConfig" );
        }
        String scopeName = fullName.substring( 0, pos );
        String name = fullName.substring( pos + 1 );
        // An unknown scope name stays -1 and is passed on; what happens then depends on the
        // implementation.
        int scope = -1;
        // Scope names match without regard to case, e.g. "system/Default".
        if( scopeName.equalsIgnoreCase( NAME_USER ) )
        {
            scope = Configuration.SCOPE_USER;
        }
        else if( scopeName.equalsIgnoreCase( NAME_SYSTEM ) )
        {
            scope = Configuration.SCOPE_SYSTEM;
        }
        else if( scopeName.equalsIgnoreCase( NAME_TEMP ) )
        {
            scope = Configuration.SCOPE_TEMP;
        }
        return get( scope, name );
    }

    /**
     * return the configuration which has the given <code>name</code>.
     *
     * @param scope
     *            scope of the configuration
     * @param name
     *            name of the configuration
     * @return a copy of a configuration or null if the configuration does not exists.
     *
     * @throws SecurityException
     *             if not allowed, exception is thrown
     */
    @Nullable
    public abstract Configuration get( int scope, String name )
        throws SecurityException;

    /**
     * returns all configurations of the given scope that this user can see within this context. This can filter out
     * temp configurations.
     *
     * @param scope
     *            SCOPE_SYSTEM, SCOPE_USER, SCOPE_TEMP
     * @return all visible configurationsof one scope, if none is visible an array with 0 items is returned.
     */
    public abstract Configuration[] getAll( int scope );

    /**
     * returns all available IP addresses to this machine as a Array
     * 
     * @return Array with all IP addresses available
     */
    public abstract InetAddress[] getAvailableIPAddresses();

    /**
     * reset the currently used configuration identified by a {@link com.inet.config.Configuration} object.
     *
     * @param currentConfiguration
     *            the new current configuration for this controller.
     */
    public abstract void setCurrent( Configuration currentConfiguration );

    /**
     * return the currently used configuration
     *
     * @return the currently used configuration
     */
    @Nonnull
    public abstract Configuration getCurrent();

    /**
     * imports a configuration from a stream with stored properties format.
     *
     * @param stream
     *            dta source
     * @param name
     *            name for the new configuration
     * @param scope
     *            the target scope, may not be {@link Configuration#SCOPE_TEMP}
     * @throws SecurityException
     *             if no Rights to write in the target scope
     * @throws IOException
     *             ioexception
     */
    public abstract void importFromStream( int scope, String name, InputStream stream )
        throws SecurityException, IOException;

    /**
     * Stores an existing or newly created configuration.
     *
     * @param scope
     *            destination scope in which the configuration is stored
     * @param name
     *            name of the configuration
     * @param config
     *            configuration object
     * @throws SecurityException
     *             if no Rights to write
     */
    public abstract void put( int scope, String name, Configuration config )
        throws SecurityException;

    /**
     * Rename an existing configuration.
     *
     * @param origScope
     *            original scope
     * @param origName
     *            original name
     * @param newScope
     *            the new scope
     * @param newName
     *            new name for this configuration
     * @throws SecurityException
     *             if no rights to write or read in a scope
     */
    public abstract void rename( int origScope, String origName, int newScope, String newName )
        throws SecurityException;

    /**
     * Set a temporary configuration with the given properties as the current configuration. The old current config
     * remains and can be restored by removing the temporary configuration.
     *
     * @param properties
     *            to be hold by the temporary configuration
     * @return the reference to the temporary configuraton. if the method is called more than once. The same
     *         configuration instance is reused.
     */
    public abstract Configuration setTemporaryProperties( Properties properties );

    /**
     * Set a temporary configuration defined by a properties file at URL as the current configuration. The old current
     * config remains and can be restored by removing the temporary configuration.
     *
     * @param url
     *            to be hold by the temporary configuration
     * @return the reference to the temporary configuration. if the method is called more than once. The same
     *         configuration instance is reused.
     * @throws IOException
     *             if reading properties failed.
     */
    public abstract Configuration setTemporaryPropertiesFromURL( URL url )
        throws IOException;

    /**
     * Determines whether a configuration from a given scope is readable for this user.
     *
     * @param scope
     *            one of SCOPE_SYSTEM, SCOPE_USER or SCOPE_TEMP
     * @return flag that indicates readable
     * @throws IllegalArgumentException
     *             if a scope argument is not known to system
     */
    public static boolean isReadable( int scope )
    {
        try
        {
            // Temp is always readable because it lives only in memory.
            switch( scope )
            {
                case Configuration.SCOPE_SYSTEM:
                    return PreferencesUtils.isSystemReadable( "/com/inet/report/config/cc" );
                case Configuration.SCOPE_USER:
                    return PreferencesUtils.isUserReadable( "/com/inet/report/config/cc" );
                case Configuration.SCOPE_TEMP:
                    return true;
                default:
                    throw new IllegalArgumentException( String.valueOf( scope ) );
            }
        }
        catch( SecurityException e )
        {
            // A denied preferences check reads as "not readable" instead of an error; an unknown
            // scope still throws.
            return false;
        }
    }

    /**
     * Determines whether a configuration from a given scope is writeable for this user.
     *
     * @param scope
     *            one of SCOPE_SYSTEM, SCOPE_USER or SCOPE_TEMP
     * @return flag that indicates writeable
     * @throws IllegalArgumentException
     *             if a scope argument is not known to system
     */
    public static boolean isWriteable( int scope )
    {
        try
        {
            // Same preferences node as isReadable; Temp is always writable.
            switch( scope )
            {
                case Configuration.SCOPE_SYSTEM:
                    return PreferencesUtils.isSystemWriteable( "/com/inet/report/config/cc" );
                case Configuration.SCOPE_USER:
                    return PreferencesUtils.isUserWriteable( "/com/inet/report/config/cc" );
                case Configuration.SCOPE_TEMP:
                    return true;
                default:
                    throw new IllegalArgumentException( String.valueOf( scope ) );
            }
        }
        catch( SecurityException e )
        {
            return false;
        }
    }

    /**
     * Converts a scope number to its name. this is a debugging method
     *
     * @param scope
     *            scope
     * @return the scope name e.g. System, or an empty string for an unknown scope
     */
    public static String getScopeName( int scope )
    {
        // The checks are exclusive, so at most one name is appended; an unknown scope gives "".
        StringBuffer sb = new StringBuffer();
        if( scope == Configuration.SCOPE_SYSTEM )
        {
            sb.append( NAME_SYSTEM );
        }
        if( scope == Configuration.SCOPE_USER )
        {
            sb.append( NAME_USER );
        }
        if( scope == Configuration.SCOPE_TEMP )
        {
            sb.append( NAME_TEMP );
        }
        return sb.toString();
    }

    /**
     * register an event listener to be informed when configurations change.
     *
     * @param changeEventListener
     *            additional listener
     */
    public abstract void addConfigurationChangeListener( ConfigurationChangeListener changeEventListener );

    /**
     * removes the given <code>changeEventListener</code> from the listeners.
     *
     * @param changeEventListener
     *            listener to delete.
     */
    public abstract void removeConfigurationChangeListener( ConfigurationChangeListener changeEventListener );

    /**
     * add the given migration to the list of migrations
     *
     * @param migration
     *            to add
     */
    public abstract void addConfigurationMigrator( ConfigurationMigrator migration );

    /**
     * remove the given migration from the list of migrations
     *
     * @param migration
     *            to remove
     */
    public abstract void removeConfigurationMigrator( ConfigurationMigrator migration );

    /**
     * Getter for the recovery mode. The server is started in recovery mode to change a broken configuration, e.g. a
     * wrong now unused port.
     *
     * @return true, if recovery mode is active
     */
    public static boolean isRecoveryMode()
    {
        return recoveryMode;
    }

    /**
     * Setter for the recovery mode. The server is started in recovery mode to change a broken configuration, e.g. a
     * wrong now unused port.
     *
     * @param recovery
     *            true to activate the recovery mode
     */
    public static void setRecoveryMode( boolean recovery )
    {
        ConfigurationManager.recoveryMode = recovery;
    }

    /**
     * Returns whether HelpCenter mode is enabled
     *
     * @return current mode
     */
    public static boolean isHelpCenterMode()
    {
        return helpCenterMode;
    }

    /**
     * Sets the HelpCenter mode.
     *
     * @param helpCenterModelCMDparam
     *            mode to be set
     */
    public static void setHelpCenterMode( boolean helpCenterModelCMDparam )
    {
        helpCenterMode = helpCenterModelCMDparam;
    }

    /**
     * Get the name of a alternative configuration that should be used to fix a broken configuration. If this methods
     * returns any other configuration name it will be the current configuration used.
     *
     * @return the full name of a alternative configuration
     */
    @Nullable
    public static String getRecoveryConfiguration()
    {
        return recoveryConfiguration;
    }

    /**
     * Set a alternative configuration to be used instead of the current configuration. In recovery mode the current
     * configuration is probably broken and the automatic verification prevents the start. Using this method an other
     * configuration can make a automatic start possible.
     *
     * @param fullName
     *            full name of the used recovery configuration including the scope, e.g. System/Default
     * @see #isRecoveryMode()
     */
    public static void setRecoveryConfiguration( String fullName )
    {
        // Read by ConfigValue when useRecoveryConfig is set; setting null goes back to the current
        // configuration for later reads.
        recoveryConfiguration = fullName;
    }
}
