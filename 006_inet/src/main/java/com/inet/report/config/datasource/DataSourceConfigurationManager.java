package com.inet.report.config.datasource;

import com.inet.annotations.PluginApi;
import com.inet.annotations.PublicApi;
import com.inet.classloader.LoaderUtils;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.PreferencesUtils;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.ArgumentErrors;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpSession;

/**
 * This class is a manager for storing and restoring of datasource configurations.
 * The stored configurations are split into scopes, among them:
 *  {@link #ALL_PREFERENCES} is a constant for all data source which you can call all data source that are used.
 *  {@link #SYSTEM_PREFERENCES} is a constant for the operating system preferences and describes all data source
 *  that are usable for all users of the operating system.
 *  {@link #USER_PREFERENCES} is a constant for the user's private preferences and describes all data source
 *  for one and only one user.
 *  You can not use the scope {@link #ALL_PREFERENCES} for any write operations.
 *
 */
@PluginApi
@PublicApi
public class DataSourceConfigurationManager
{
    /**
     * Stays null until the first listener is added; every notifying loop checks for null.
     */
    private static ArrayList<DataSourceConfigurationChangeListener> changeListeners =
                                                                                   null;

    /**
     * No preferences are written
     */
    public static final int NO_STORE = 0;

    /**
     * The paramater System Preferences will be used
     */
    public static final int SYSTEM_PREFERENCES = 1;

    /**
     * The parmeter User Preferences will be used
     */
    public static final int USER_PREFERENCES = 2;

    /**
     * The parmeter All preferences will be used
     * @deprecated Do NOT Use ALL_PREFERENCES.
     * Use USER_PREFERENCES, SYSTEM_PREFERENCES, USER_SESSION or TEMPORARY_PREFERENCES instead.
     */
    @Deprecated
    public static final int ALL_PREFERENCES = 3;

    /**
     * The datasource is only kept in memory and is not stored.
     */
    public static final int TEMPORARY_PREFERENCES = 4;

    /**
     * The preference scope is for a user session.
     * A {@link DataSourceConfiguration} stored into this scope is only available while a user session is currently active.
     */
    public static final int USER_SESSION = 6;

    /**
     * The preference scope application is used for server datasources, that are stored in the persistence
     */
    public static final int APPLICATION = 7;

    /** The storage for all "System" scope configurations */
    private static Map<String, DataSourceConfiguration> systemConfigurations;

    /** The storage for all "User" scope configurations */
    private static Map<String, DataSourceConfiguration> userConfigurations;

    /** The storage for all "Temporary" scope configurations */
    private static Map<String, DataSourceConfiguration> temporaryConfigurations = new ConcurrentHashMap<>();

    /** The storage for all "Application" scope configurations (server datasource)*/
    private static Map<String, DataSourceConfiguration[]> applicationConfigurations;

    /** The timestamps of the configurations for an update, only necessary for user and system preferences */
    private static long[] lastTimestamps = new long[2];

    /** The load times of the configurations for an update, only necessary for user and system preferences */
    private static long[] lastLoadTimes = new long[2];

    /**
     * Order matters here. lastLoadTimes, lastTimestamps and temporaryConfigurations are
     * initialized above this block, so ensureScopeLoaded can use them. The APPLICATION scope is
     * only created and loaded after the Engine has been constructed. Fields declared below this
     * block, such as instance, are not yet set while it runs.
     */
    static
    {
        ensureScopeLoaded( SYSTEM_PREFERENCES );
        ensureScopeLoaded( USER_PREFERENCES );
        try
        {
            // instantiate the Engine via reflection
            LoaderUtils.classForName( "com.inet.report.Engine", DataSourceConfigurationManager.class )
                .getConstructor( String.class )
                .newInstance( (String)null );

        }
        catch( Throwable ignore )
        {
            // A failure to construct the Engine is only logged. Class initialization continues,
            // and the APPLICATION scope is still loaded.
            BaseUtils.error( ignore );
        }
        ensureScopeLoaded( APPLICATION );
        Persistence.getRecoveryEnabledInstance().registerListener( new DataSourceSynchronizer() );
    }

    private static DataSourceConfigurationManager instance = new DataSourceConfigurationManager();

    private DataSourceConfigurationManager()
    {
    }

    /**
     * This Method returns the Data Source Configuration Object for the requested preferences scope.
     *
     * @param scope the scope the requested configuration are read from. is must be one of the constants
     * {@link #SYSTEM_PREFERENCES}, {@link #USER_PREFERENCES}, {@link #ALL_PREFERENCES},
     * {@link #TEMPORARY_PREFERENCES}, {@link #USER_SESSION}, or {@link #APPLICATION}
     * @return the config map with the configuration for the requested scope
     * @throws IllegalStateException if the scope is USER_SESSION and called outside a http request
     */
    private static Map<String, DataSourceConfiguration> getConfigurationMap( int scope )
    {
        // Unknown scopes, including NO_STORE, are rejected by ensureScopeLoaded before the switch
        // is reached.
        ensureScopeLoaded( scope );

        switch( scope )
        {
            case SYSTEM_PREFERENCES:
                return systemConfigurations;
            case USER_PREFERENCES:
                return userConfigurations;
            case ALL_PREFERENCES:
            {
                // Each putAll overwrites earlier entries with the same name. The combined view
                // therefore prefers session over application over temporary over user over system.
                // This differs from getDataSource, where temporary wins over application. The
                // result is a new map, and changes to it are not stored anywhere.
                Map<String, DataSourceConfiguration> allConfigurations = new HashMap<>();
                allConfigurations.putAll( systemConfigurations );
                allConfigurations.putAll( userConfigurations );
                allConfigurations.putAll( temporaryConfigurations );
                // APPLICATION entries are filtered for the current user here, exactly as in the
                // APPLICATION case below.
                allConfigurations.putAll( getConfigurationMap( APPLICATION ) );

                try
                {
                    // Without the servlet classes, a NoClassDefFoundError is caught below and the
                    // session is skipped. An invalidated session throws IllegalStateException,
                    // which is also skipped.
                    HttpSession session = SessionStore.getHttpSession();
                    if( session != null )
                    {
                        Map<String, DataSourceConfiguration> sessionConfigurations;
                        try
                        {
                            // This attribute is the map the USER_SESSION case creates and stores.
                            // Its key is the same string as the preferences path.
                            sessionConfigurations = (Map<String, DataSourceConfiguration>)session.getAttribute( "/com/inet/report/config/datasource" );
                        }
                        catch( IllegalStateException e )
                        {
                            if( BaseUtils.isDebug() )
                            {
                                BaseUtils.debug( "Can't use session datasources: " + e.getMessage() );
                            }
                            sessionConfigurations = null;
                        }
                        if( sessionConfigurations != null && sessionConfigurations.size() > 0 )
                        {
                            allConfigurations.putAll( sessionConfigurations );
                        }
                    }
                }
                catch( NoClassDefFoundError e )
                {
                    // ignore the http session not found
                }
                return allConfigurations;
            }
            case TEMPORARY_PREFERENCES:
                return temporaryConfigurations;
            case USER_SESSION:
            {
                try
                {
                    HttpSession session = SessionStore.getHttpSession();
                    if( session == null )
                    {
                        throw new IllegalStateException(
                            "No HttpSession avialable. You use the scope USER_SESSION outside of a servlet call." );
                    }
                    @SuppressWarnings( "unchecked" )
                    Map<String, DataSourceConfiguration> configMap = (Map<String, DataSourceConfiguration>)session.getAttribute( "/com/inet/report/config/datasource" );
                    // The session map is created on first use and kept in the session, so later
                    // calls in the same session get the same ConcurrentHashMap.
                    if( configMap == null )
                    {
                        configMap = new ConcurrentHashMap<>();
                        session.setAttribute( "/com/inet/report/config/datasource", configMap );
                    }
                    return configMap;
                }
                catch( NoClassDefFoundError e )
                {
                    throw new IllegalStateException(
                        "No HttpSession avialable. You use the scope USER_SESSION outside of a servlet call." );
                }

            }
            case APPLICATION:
            {
                // Builds a new view per call with at most one configuration per name. It takes the
                // first one, in array order, that the current user may see. A configuration is
                // visible when one of its allowed groups is the all-users group, or is an existing
                // active group with the current user as a member. Without a current user, only
                // all-users configurations are visible.
                Map<String, DataSourceConfiguration> configurations = new HashMap<>();
                UserGroupManager userGroupManager = UserGroupManager.getRecoveryEnabledInstance();
                UserAccount userAccount = UserManager.getRecoveryEnabledInstance().getCurrentUserAccount();

                for( Map.Entry<String, DataSourceConfiguration[]> entry : applicationConfigurations.entrySet() )
                {
                    allloop: for( DataSourceConfiguration cfg : entry.getValue() )
                    {
                        for( GUID groupUID : cfg.getAllowedUserGroups() )
                        {
                            if( UsersAndGroups.GROUPID_ALLUSERS.equals( groupUID )
                                || ( userAccount != null && userGroupManager.getGroup( groupUID ) != null
                                    && userGroupManager.getGroup( groupUID ).isActive()
                                    && userGroupManager.getGroup( groupUID ).hasMember( userAccount.getID() ) ) )
                            {
                                configurations.put( entry.getKey(), cfg );
                                // The labelled break ends the search for this name at the first
                                // match, so later configurations with the same name are not
                                // considered.
                                break allloop;
                            }
                        }
                    }
                }
                return configurations;
            }
        }

        throw new IllegalArgumentException( "Invalid value for scope: " + String.valueOf( scope ) );
    }

    /**
     * Create a new unique configuration name based on a configurationName.
     * A number will be appended to the name, if it is not unique.
     * E.g.: oldName (1)
     *
     * @param configurationName the (used) name, that should be extended by a number
     * @param preferenceScope the scope the configuration is requested for
     * @return the new unused and unique name
     */
    public static String getUniqueName( String configurationName, int preferenceScope )
    {
        // Example: with "Sales" and "Sales (1)" taken, the loop returns "Sales (2)". Names are
        // capped at 80 characters. An 80-character base is cut to 76 so that " (1)" fits, and to
        // 75 once the suffix reaches " (10)". The cut is kept across iterations, so the base only
        // shrinks. A null name throws NullPointerException.
        int counter = 1;
        final int maxLength = 80;

        if( configurationName.length() > maxLength )
        {
            configurationName = configurationName.substring( 0, 80 );
        }
        // Cutting happens before trimming, so the result can be shorter than 80 characters.
        configurationName = configurationName.trim();
        String uniqueName = configurationName;

        while( getDataSourceConfiguration( uniqueName, preferenceScope ) != null )
        {
            uniqueName = " (" + counter + ")";
            if( configurationName.length() + uniqueName.length() > maxLength )
            {
                configurationName = configurationName.substring( 0, 80 - uniqueName.length() );
            }
            uniqueName = configurationName + uniqueName;
            counter++;
        }

        return uniqueName;
    }

    /**
     * Returns the names of all available DataSourceConfigurations of all preferences.
     * @return An array of all available DataSourceProfiles for system and user preferences.
     */
    public static String[] getDataSourceConfigurationNames()
    {
        // Uses the combined view, which includes the current session's configurations when a
        // session exists.
        return getConfigurationNamesForScope( ALL_PREFERENCES );
    }

    /**
     * Returns a list of all available DataSourceConfigurations for a specified scope.
     * @param preferenceScope the scope of which the configurations are returned. The scope must be one of the following values:
     * {@link #TEMPORARY_PREFERENCES}, {@link #SYSTEM_PREFERENCES}, {@link #USER_PREFERENCES}, {@link #USER_SESSION}, or {@link #APPLICATION}
     * @throws IllegalStateException if the scope is USER_SESSION and called outside a http request
     * @return String[] the names of all available DataSourceConfigurations
     */
    public static String[] getDataSourceConfigurationNames( int preferenceScope )
    {
        return getConfigurationNamesForScope( preferenceScope );
    }

    /**
     * Returns a list of all available DataSourceConfigurations for a preference scope.
     * @param scope the scope of which the configurations are returned
     * @return String[] the names of all available DataSourceConfigurations
     */
    private static String[] getConfigurationNamesForScope( int scope )
    {
        Map<String, DataSourceConfiguration> cfgMap = getConfigurationMap( scope );
        String[] result = new String[cfgMap.size()];
        cfgMap.keySet().toArray( result );
        return result;
    }

    /**
     * Return all DataSourceConfigurations managed by this manager instance.
     * @param scope the scope of which the configurations are returned. The scope must be one of the following values:
     * {@link #TEMPORARY_PREFERENCES}, {@link #SYSTEM_PREFERENCES}, {@link #USER_PREFERENCES}, {@link #USER_SESSION}, or {@link #APPLICATION}
     * @return DataSourceConfiguration[] the available DataSourceConfigurations
     */
    public static DataSourceConfiguration[] getDataSourceConfigurations( int scope )
    {
        Collection<DataSourceConfiguration> configurations;
        // For APPLICATION every stored configuration is returned. That includes several with the
        // same name and those the current user cannot see; getConfigurationMap would return only
        // the visible ones.
        if( scope == APPLICATION )
        {
            configurations = new ArrayList<>();
            for( DataSourceConfiguration[] configs : applicationConfigurations.values() )
            {
                for( DataSourceConfiguration cfg : configs )
                {
                    configurations.add( cfg );
                }
            }
        }
        else
        {
            configurations = getConfigurationMap( scope ).values();
        }
        DataSourceConfiguration[] result = new DataSourceConfiguration[configurations.size()];
        configurations.toArray( result );
        return result;
    }

    /**
     * Returns the DataSourceConfiguration with passed name.
     * @param configurationName the name of the configuration
     * @param preferenceScope the scope of which the configuration are returned. The scope must be one of the following values:
     * {@link #TEMPORARY_PREFERENCES}, {@link #SYSTEM_PREFERENCES}, {@link #USER_PREFERENCES}, {@link #USER_SESSION}, or {@link #APPLICATION}
     * @throws IllegalStateException if the scope is USER_SESSION and called outside a http request
     * @return DataSourceConfiguration the matching configuration or null, if non could be found
     */
    public static DataSourceConfiguration getDataSourceConfiguration( String configurationName, int preferenceScope )
    {
        return getConfigurationMap( preferenceScope ).get( configurationName );
    }

    /**
     * Returns true, if a DataSourceConfiguration with the given name exist in any scope
     * @param configurationName name of the datasource configuration
     * @return true, if a DataSourceConfiguration with the given name exist in any scope
     */
    public static boolean exists( final String configurationName )
    {
        // Goes through getDataSource, so it includes the current session and only the application
        // configurations visible to the current user.
        return getDataSource( configurationName ) != null;
    }

    /**
     * Return true, if the given scope is writeable
     * @param preferenceScope the scope id
     * @return true, if the given scope is writeable
     */
    public static boolean isWriteable( int preferenceScope )
    {
        return isScopeWriteable( preferenceScope, "/com/inet/report/config/datasource" );
    }

    /**
     * Writeable check for a preference path without cache.
     *
     * @param preferenceScope the scope to check for write access
     * @param path the path inside the scope to check
     * @return true, if the path in the given scope is writeable
     */
    private static boolean isScopeWriteable( int preferenceScope, String path )
    {
        // APPLICATION and NO_STORE are not handled here and reach the IllegalArgumentException, so
        // isWriteable(APPLICATION) throws.
        switch( preferenceScope )
        {
            case ALL_PREFERENCES:
                return false;
            case SYSTEM_PREFERENCES:
                return PreferencesUtils.isSystemWriteable( path );
            case USER_PREFERENCES:
                return PreferencesUtils.isUserWriteable( path );
            case TEMPORARY_PREFERENCES:
                return true;
            // USER_SESSION counts as writeable exactly when an HTTP session is available. Without
            // one, getConfigurationMap throws IllegalStateException.
            case USER_SESSION:
                try
                {
                    return getConfigurationMap( preferenceScope ) != null;
                }
                catch( IllegalStateException e )
                {
                    return false;
                }
        }
        throw new IllegalArgumentException( "Invalid value for scope: " + String.valueOf( preferenceScope ) );
    }

    /**
     * Check a preference scope
     *
     * @param preferenceScope the scope to check
     * @return true, if the scope is readable
     */
    public static boolean isReadable( int preferenceScope )
    {
        // As with writing, APPLICATION and NO_STORE reach the IllegalArgumentException.
        // ALL_PREFERENCES needs both system and user preferences readable.
        switch( preferenceScope )
        {
            case SYSTEM_PREFERENCES:
                return PreferencesUtils.isSystemReadable( "/com/inet/report/config/datasource" );
            case USER_PREFERENCES:
                return PreferencesUtils.isUserReadable( "/com/inet/report/config/datasource" );
            case ALL_PREFERENCES:
                return PreferencesUtils.isSystemReadable( "/com/inet/report/config/datasource" ) && PreferencesUtils.isUserReadable( "/com/inet/report/config/datasource" );
            case TEMPORARY_PREFERENCES:
                return true;
            case USER_SESSION:
                try
                {
                    return getConfigurationMap( preferenceScope ) != null;
                }
                catch( IllegalStateException e )
                {
                    return false;
                }
        }
        throw new IllegalArgumentException( "Invalid value for scope: " + String.valueOf( preferenceScope ) );
    }

    /**
     * Check if a a configuration with a given name and scope exists
     *
     * @param configurationName name of the configuration
     * @param preferenceScope scope of the configuration
     * @return true, if a configuration with the given name and scope exists
     */
    public static boolean exists( String configurationName, int preferenceScope )
    {
        // Uses the unfiltered application map, so this is true even if no configuration of that
        // name is visible to the current user.
        if( preferenceScope == APPLICATION )
        {
            return applicationConfigurations.containsKey( configurationName );
        }
        else
        {
            return getDataSourceConfiguration( configurationName, preferenceScope ) != null;
        }
    }

    /**
     * Add configuration objects to the list of known data source configurations.
     * @param configurations the new data source configurations
     * @param scope the scope of which the configurations should be added. The scope must be one of the following values:
     * {@link #TEMPORARY_PREFERENCES}, {@link #SYSTEM_PREFERENCES}, {@link #USER_PREFERENCES}, {@link #APPLICATION}
     * @param replaceIfExist if true a configuration whose name already exists in the scope is skipped, else it is
     * added with a unique name
     * @throws SecurityException if a data source is not writeable
     */
    private static void addConfigurations( DataSourceConfiguration[] configurations, int scope, boolean replaceIfExist )
        throws SecurityException
    {
        for( int i = 0; i < configurations.length; i++ )
        {
            // APPLICATION allows several configurations per name, so it skips the name check. For
            // other scopes, if the name is taken and replaceIfExist is true, the entry is skipped:
            // not stored, no listener notified. Otherwise a copy with a unique name and the same
            // properties replaces it in the caller's array. That is why
            // importDataSourceConfigurations returns the renamed objects.
            if( scope != APPLICATION && exists( configurations[i].getConfigurationName(), scope ) )
            {
                if( replaceIfExist )
                {
                    continue; //do not replace...
                }
                DataSourceConfiguration dsc = new DataSourceConfiguration(
                    getUniqueName( configurations[i].getConfigurationName(), scope ), scope );
                dsc.addProperties( configurations[i].getProperties() );
                configurations[i] = dsc;
            }
            storeConfiguration( configurations[i], scope );
            // Listeners only hear about configurations that were stored. A SecurityException from
            // storeConfiguration ends the loop, and the earlier entries stay stored.
            if( changeListeners != null )
            {
                for( int j = 0; j < changeListeners.size(); j++ )
                {
                    changeListeners.get( j ).addedDataSourceConfiguration( configurations[i] );
                }
            }
        }

    }

    /**
     * Stores (and will overwrite) the configuration depended from the configuration's scope.
     * @param configuration the configuration to store
     * @param scope the scope to store the configuration in
     * @throws SecurityException if a data source is not writeable
     */
    static void storeConfiguration( @Nonnull DataSourceConfiguration configuration, int scope ) throws SecurityException
    {
        // For SYSTEM and USER the preferences are written first, so a SecurityException leaves the
        // in-memory map unchanged. TEMPORARY and USER_SESSION exist only in memory.
        switch( scope )
        {
            case SYSTEM_PREFERENCES:
            case USER_PREFERENCES:
                savePreferencesConfiguration( configuration, scope );
                break;
            case TEMPORARY_PREFERENCES:
            case USER_SESSION:
                break;
            case APPLICATION:
            {
                // An APPLICATION configuration is persisted as XML under datasources/<UID> before
                // the in-memory array changes. A reload event is then sent through
                // DataSourceSynchronizer.
                StringBuilder sb = new StringBuilder();
                DataSourceConfigurationXMLFileStore.saveToReportXMLFile( configuration, sb, 0 );
                Persistence.getRecoveryEnabledInstance().resolve( "datasources" )
                    .resolve( configuration.getUID().toString() )
                    .setString( sb.toString() );
                DataSourceSynchronizer.sendReloadEvent();

                // save datainto the internal structure
                DataSourceConfiguration[] configs = applicationConfigurations.getOrDefault(
                    configuration.getConfigurationName(), new DataSourceConfiguration[0] );
                boolean replace = false;
                // An entry with the same UID is replaced inside the array already held in the map,
                // so no put is needed. Otherwise a copy one element longer is stored under the
                // name.
                for( int i = 0; i < configs.length; i++ )
                {
                    DataSourceConfiguration cfg = configs[i];
                    if( configuration.getUID().equals( cfg.getUID() ) )
                    {
                        configs[i] = configuration;
                        replace = true;
                        break;
                    }
                }
                if( !replace )
                {
                    configs = Arrays.copyOf( configs, configs.length + 1 );
                    configs[configs.length - 1] = configuration;
                    applicationConfigurations.put( configuration.getConfigurationName(), configs );
                }
                return;
            }
            default:
                throw new IllegalArgumentException( "Invalid value for parameter 'scope': " + scope );
        }
        // save datainto the internal structure
        Map<String, DataSourceConfiguration> configMap = getConfigurationMap( scope );
        // An instance already held in the map, under any key, is not put again. A different
        // instance with the same name replaces the stored one.
        if( !configMap.containsValue( configuration ) )
        {
            configMap.put( configuration.getConfigurationName(), configuration );
        }
    }

    /**
     * Saves the DatasourceConfiguration object in the system or user Preferences.
     * Do not use ALL_PREFERENCES as the preference node for saving preferences.
     * Use USER_PREFERENCES or SYSTEM_PREFERENCES instead.
     *
     * @param dsc A DatasourceConfiguration that should be saved in the Preferences.
     * @param preferenceScope The preference node to be used for saving preferences.
     * @throws SecurityException if the preferences are not writable.
     */
    private static void savePreferencesConfiguration( @Nonnull DataSourceConfiguration dsc, int preferenceScope )
    {
        // Both the datasource root node and the node for this name must be writeable.
        if( !isWriteable( preferenceScope )
            || !isScopeWriteable(
                preferenceScope, "/com/inet/report/config/datasource/" + dsc.getConfigurationName() ) )
        {
            throw new SecurityException(
                "Preferences node for data source '" + dsc.getConfigurationName() + "' was write protected!" );
        }

        Preferences parent = getPreferencesNode( preferenceScope, true );
        if( parent != null )
        {
            Preferences node2save = parent.node( dsc.getConfigurationName() );
            Properties props = dsc.getProperties();
            Enumeration<Object> keys = props.keys();

            String key;
            String value;
            boolean isSavePassw = dsc.isSavePassword();

            while( keys.hasMoreElements() )
            {
                key = (String)keys.nextElement();
                value = props.getProperty( key );

                // The password is written only when the configuration saves passwords, and then
                // encrypted. Otherwise any password stored earlier is removed from the node.
                // loadPreferencesConfigurations decrypts it again.
                if( key.equals( "password" ) )
                {
                    if( !isSavePassw )
                    {
                        node2save.remove( key );
                        continue;
                    }
                    value = Encryption.encrypt( value );
                }
                // Properties with an empty key are not written.
                if( key.length() > 0 )
                {
                    node2save.put( key, value );
                }
            }
            // ensureScopeLoaded compares this timestamp on the parent node to decide whether to
            // reload, within 30 seconds. A failed flush is only logged, and the caller still
            // updates the in-memory map.
            parent.put( "timestamp", String.valueOf( System.currentTimeMillis() ) );
            try
            {
                parent.flush();
            }
            catch( BackingStoreException bse )
            {
                if( BaseUtils.isError() )
                {
                    BaseUtils.error( "[DataSourceConfigurationManager] save configuration failed" );
                }
            }
        }
    }

    /**
     * Creates a new DataSourceConfiguration object. Do not use ALL_PREFERENCES as the preference node for storing
     * preferences. Use USER_PREFERENCES or SYSTEM_PREFERENCES instead.
     *
     * @param configurationName name of the configuration
     * @param scope the scope to store the configuration in
     * @return a DatasourceConfiguration Object holding the new datasource profile.
     * @throws SecurityException if a data source is not writeable
     */
    public static DataSourceConfiguration createDataSourceConfiguration( String configurationName, int scope )
        throws SecurityException
    {
        // NO_STORE returns a configuration that is neither stored nor announced to listeners. It
        // skips the name checks, so a null or blank name is accepted here.
        if( scope == NO_STORE )
        {
            return new DataSourceConfiguration( configurationName, scope );
        }
        if( configurationName == null )
        {
            throw new NullPointerException( "[DataSourceConfigurationManager - "
                + "createDataSourceConfiguration(String, int)] The parameter 'configurationName' must not be "
                + " null." );
        }
        configurationName = configurationName.trim();
        if( configurationName.length() == 0 )
        {
            throw new IllegalArgumentException( "[DataSourceConfigurationManager - "
                + "createDataSourceConfiguration(String, int)] The parameter 'configurationName' must not be"
                + " empty." );
        }
        if( scope == ALL_PREFERENCES )
        {
            throw new IllegalArgumentException( "[DataSourceConfigurationManager - "
                + "createDataSourceConfiguration(String, int)]"
                + " Invalid value for parameter 'preferenceScope'" );
        }

        DataSourceConfiguration dsc;
        // A name already used in the scope is replaced by a unique one, e.g. "Sales" becomes
        // "Sales (1)". APPLICATION keeps the name because it allows duplicates. Unsupported scopes
        // are rejected by storeConfiguration, after the object has been built.
        if( scope != APPLICATION && getDataSourceConfiguration( configurationName, scope ) != null )
        {
            configurationName = getUniqueName( configurationName, scope );
            dsc = new DataSourceConfiguration( configurationName, scope );
        }
        else
        {
            dsc = new DataSourceConfiguration( configurationName, scope );
        }

        storeConfiguration( dsc, scope );

        if( changeListeners != null )
        {
            for( int i = 0; i < changeListeners.size(); i++ )
            {
                changeListeners.get( i ).addedDataSourceConfiguration( dsc );
            }
        }
        return dsc;
    }

    /**
     * Removes DataSourceConfigurations from the system or user Preferences.
     * Do not use ALL_PREFERENCES as the Stores for removing preferences. Use USER_PREFERENCES or SYSTEM_PREFERENCES
     * instead.
     * @param configs the configuration to removes
     * @param preferenceScope the preference scope to remove the configuration from
     * @throws SecurityException if a data source is not writeable
     */
    public static void removeDatasourceConfigurations( DataSourceConfiguration[] configs, int preferenceScope )
    {
        for( int i = 0; i < configs.length; i++ )
        {
            removeDatasourceConfiguration( configs[i].getConfigurationName(), preferenceScope );
        }
    }

    /**
     * Removes a DataSourceConfiguration from the system or user Preferences.
     * @param configurationName the name of the configuration to removes
     * @param preferenceScope the preference scope to remove the configuration from
     * @throws IllegalArgumentException if the name is empty or the scope is invalid.
     * @throws SecurityException if a data source is not writeable
     * @deprecated call {{@link #removeDatasourceConfiguration(DataSourceConfiguration)} for best results
     */
    @Deprecated
    public static void removeDatasourceConfiguration( String configurationName, int preferenceScope )
        throws IllegalArgumentException, SecurityException
    {
        removeConfiguration( configurationName, preferenceScope );
    }

    /**
     * Removes a DataSourceConfiguration from the system or user Preferences.
     * @param dsc the DataSourceConfiguration to removes
     * @throws IllegalArgumentException if the configuration is null or its scope is invalid.
     * @throws SecurityException if a data source is not writeable
     */
    public static void removeDatasourceConfiguration( DataSourceConfiguration dsc )
        throws IllegalArgumentException, SecurityException
    {
        if( dsc == null )
        {
            throw new IllegalArgumentException( "[DataSourceConfigurationManager - "
                + "removeDatasourceConfiguration(DatasourceConfiguration)] The parameter "
                + "'dsc' must not be null" );
        }
        if( dsc.getScope() == APPLICATION )
        {
            removeApplicationConfiguration( dsc );
        }
        else
        {
            removeConfiguration( dsc.getConfigurationName(), dsc.getScope() );
        }
    }

    /**
     * Removes the given configuration.
     * @param configuration the configuration, that should be removed
     */
    private static void removeApplicationConfiguration( DataSourceConfiguration configuration )
    {
        String name = configuration.getConfigurationName();
        if( name != null )
        {
            DataSourceConfiguration[] configs = applicationConfigurations.getOrDefault( name, new DataSourceConfiguration[0] );
            // Only the configuration with the same UID is removed; others sharing the name stay.
            // The persisted entry is deleted by UID even when the name is null.
            configs = Arrays.asList( configs ).stream()
                .filter( cfg -> !cfg.getUID().equals( configuration.getUID() ) )
                .toArray( DataSourceConfiguration[]::new );
            applicationConfigurations.put( name, configs );
        }
        Persistence.getRecoveryEnabledInstance().resolve( "datasources" )
            .resolve( configuration.getUID().toString() )
            .deleteValue();
        DataSourceSynchronizer.sendReloadEvent();
    }

    /**
     * Removes a DataSourceConfiguration by name and scope from the system or user Preferences.
     * Do not use ALL_PREFERENCES as the Stores for removing preferences. Use USER_PREFERENCES or SYSTEM_PREFERENCES
     * instead.
     * @param name The name of the configuratino that should be removed.
     * @param preferenceScope The preference scope used for finding the DataSourceConfiguration that
     * should be removed by name.
     * @throws IllegalArgumentException if the name is empty or the scope is invalid.
     * @throws SecurityException if a data source is not writeable
     */
    private static void removeConfiguration( String name, int preferenceScope )
        throws IllegalArgumentException, SecurityException
    {
        if( name == null || name.length() == 0 )
        {
            throw new IllegalArgumentException( "[DataSourceConfigurationManager - "
                + "removeDatasourceConfiguration(String, int)] The parameter 'configurationName' "
                + "must not be empty or null" );
        }

        // A missing configuration returns before the scope check. So ALL_PREFERENCES only raises
        // IllegalArgumentException when the name exists in some scope.
        DataSourceConfiguration dsc = getDataSourceConfiguration( name, preferenceScope );
        if( dsc == null )
        {
            return; //configuration does not exists, return without doing anything
        }

        if( preferenceScope == ALL_PREFERENCES )
        {
            throw new IllegalArgumentException( "Invalid value for parameter 'preferenceScope'" );
        }
        // For APPLICATION with an existing name, isWriteable throws IllegalArgumentException.
        // Application configurations are removed through removeApplicationConfiguration.
        if( !isWriteable( preferenceScope )
            || !isScopeWriteable(
                preferenceScope, "/com/inet/report/config/datasource/" + dsc.getConfigurationName() ) )
        {
            throw new SecurityException(
                "Preferences node for data source '" + dsc.getConfigurationName() + "' was write protected!" );
        }
        Map<String, DataSourceConfiguration> dscMap = getConfigurationMap( preferenceScope );
        // For TEMPORARY_PREFERENCES and USER_SESSION this is null, and only the in-memory map
        // changes.
        Preferences prefs = getPreferencesNode( preferenceScope, true );
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[DataSourceConfigurationManager] remove configuration \"" + name + "\"" );
        }

        if( prefs != null )
        {
            try
            {
                Preferences node = prefs.node( dsc.getConfigurationName() );
                node.removeNode();
                // The new timestamp makes other readers reload within 30 seconds. A
                // BackingStoreException is only logged, and the entry is still removed from the
                // map below.
                prefs.put( "timestamp", String.valueOf( System.currentTimeMillis() ) );
                prefs.flush();
            }
            catch( BackingStoreException bse )
            {
                if( BaseUtils.isError() )
                {
                    BaseUtils.error( "[DataSourceConfigurationManager] remove configuration failed" );
                }
            }
        }
        dscMap.remove( dsc.getConfigurationName() );

        if( changeListeners != null )
        {
            for( int i = 0; i < changeListeners.size(); i++ )
            {
                // Null entries in the listener list are skipped here.
                if( changeListeners.get( i ) != null )
                {
                    changeListeners.get( i ).removedDataSourceConfiguration( dsc );
                }
            }
        }
    }

    /**
     * Import a data source configuration file to the manager, but overwritte all existing configurations.
     * @param preferenceScope The preference node to be used for saving preferences.
     * @param fileToImport The xml file to read the configurations from.
     * @throws ReportException if trouble reading the XML file.
     * @throws SecurityException if a data source is not writeable
     */
    public static void forceImportDataSourceConfigurations( int preferenceScope, File fileToImport )
        throws ReportException, SecurityException
    {
        try
        {
            DataSourceConfigurationXMLFileStore fileStore = new DataSourceConfigurationXMLFileStore();
            DataSourceConfiguration[] configurations = fileStore.readDataSourceConfigurationFromXML(
                new FileInputStream( fileToImport ), preferenceScope );
            // remove all configurations with the same name
            for( DataSourceConfiguration configuration : configurations )
            {
                DataSourceConfiguration wasConfig;
                // Each pass removes the configuration getDataSourceConfiguration currently returns
                // for the name, until none is left; for APPLICATION only visible ones are found.
                // addConfigurations with replaceIfExist true then skips any name that is still
                // present.
                while( ( wasConfig = getDataSourceConfiguration( configuration.getConfigurationName(), preferenceScope ) ) != null )
                {
                    removeDatasourceConfiguration( wasConfig );
                }
            }
            // now add the imported configurations
            addConfigurations( configurations, preferenceScope, true );

        }
        catch( SecurityException e )
        {
            throw e;
        }
        catch( Exception e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Import a data source configuration file to the manager.
     * @param preferenceScope the scope to import the configurations into
     * @param importFile the xml file to read the configurations from
     * @throws ReportException if trouble reading the XML file.
     */
    public static void importDataSourceConfigurations( int preferenceScope, File importFile ) throws ReportException
    {
        importDataSourceConfigurations( preferenceScope, importFile, false );
    }

    /**
     * Import a data source configuration file to the manager.
     *
     * @param preferenceScope the scope to import the configurations into
     * @param importFile the xml file to read the configurations from
     * @param ignoreIfExist if true a configuration whose name already exists is not imported,
     * else the name will be changed
     * @throws ReportException if trouble reading the XML file.
     * @throws SecurityException if a data source is not writeable
     */
    public static void importDataSourceConfigurations( int preferenceScope, File importFile, boolean ignoreIfExist )
        throws ReportException, SecurityException
    {
        try
        {
            importDataSourceConfigurations( preferenceScope, new FileInputStream( importFile ), ignoreIfExist );
        }
        catch( FileNotFoundException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Import a data source configuration file to the manager. Configurations with an existing name
     * are added with a unique name.
     * @param preferenceScope the scope to import the configuration into
     * @param importStream the inputstream to read the configurations from
     * @throws ReportException if trouble reading the XML file
     * @return the imported DataSourceConfigurations
     */
    public static DataSourceConfiguration[] importDataSourceConfigurations( int preferenceScope,
            InputStream importStream ) throws ReportException
    {
        return importDataSourceConfigurations( preferenceScope, importStream, false );
    }

    /**
     * Import a data source configuration file to the manager.
     * @param preferenceScope the scope to import the configuration into
     * @param importStream the inputstream to read the configurations from
     * @param ignoreIfExist if true a configuration whose name already exists is not imported,
     * else the name will be changed
     * @throws ReportException if trouble reading the XML file
     * @throws SecurityException if a data source is not writeable
     * @return the imported DataSourceConfigurations
     */
    public static DataSourceConfiguration[] importDataSourceConfigurations( int preferenceScope, InputStream importStream,
            boolean ignoreIfExist ) throws ReportException, SecurityException
    {
        DataSourceConfigurationXMLFileStore fileStore = new DataSourceConfigurationXMLFileStore();
        DataSourceConfiguration[] configurations =
                                                 fileStore.readDataSourceConfigurationFromXML( importStream,
                                                                                               preferenceScope );
        addConfigurations( configurations, preferenceScope, ignoreIfExist );
        return configurations;
    }

    /**
     * Export the data source configurations managed by this manager to the disk.
     * @param configs the configurations to export
     * @param exportFile the file to write to
     * @throws ReportException if trouble writing the XML file
     */
    public static void exportDataSourceConfigurations( DataSourceConfiguration[] configs, File exportFile )
        throws ReportException
    {
        try
        {
            exportDataSourceConfigurations( configs, new FileOutputStream( exportFile ) );
        }
        catch( FileNotFoundException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Export the data source configurations managed by this manager to an OutputStream.
     * @param configs the configurations to export
     * @param stream the stream to write to
     * @throws ReportException if trouble writing the XML file
     */
    public static void exportDataSourceConfigurations( DataSourceConfiguration[] configs, OutputStream stream )
        throws ReportException
    {
        DataSourceConfigurationXMLFileStore fileStore = new DataSourceConfigurationXMLFileStore();
        fileStore.saveDataSourceConfigurationToXML( configs, stream );
    }

    /**
     * Returns the preferences node for a specified preference scope.
     *
     * @param preferenceScope the scope for which the preferences node is go to be returned
     * @param forWriteAccess if true the preferences are returned for a write access
     * @throws IllegalArgumentException if the preferenceScope is not {@link #SYSTEM_PREFERENCES} or
     * {@link #USER_PREFERENCES}, except {@link #TEMPORARY_PREFERENCES} and {@link #USER_SESSION} for a write access
     * @return The Preferences object for given preferenceScope, or null for {@link #TEMPORARY_PREFERENCES} and
     * {@link #USER_SESSION} for a write access
     */
    private static Preferences getPreferencesNode( int preferenceScope, boolean forWriteAccess )
        throws IllegalArgumentException
    {
        switch( preferenceScope )
        {
            case SYSTEM_PREFERENCES:
                return PreferencesUtils.systemRoot().node( "/com/inet/report/config/datasource" );
            case USER_PREFERENCES:
                return PreferencesUtils.userRoot().node( "/com/inet/report/config/datasource" );
            case TEMPORARY_PREFERENCES:
            case USER_SESSION:
                if( forWriteAccess )
                {
                    return null;
                }
        }
        throw ArgumentErrors.invalidArgument( preferenceScope, "preferenceScope", null );
    }

    /**
     * Loads a Map of DataSourceConfiguration objects from the specified DataSourceConfiguration preferences scope.
     * @param preferenceScope The scope to read from
     * @return Map the loaded DataSourceConfiguration objects
     */
    private static Map<String, DataSourceConfiguration> loadPreferencesConfigurations( int preferenceScope )
    {
        // The result is a ConcurrentHashMap; for an unreadable scope it is returned empty.
        Map<String, DataSourceConfiguration> configApi = new ConcurrentHashMap<>();
        if( !isReadable( preferenceScope ) )
        {
            BaseUtils.warning( "can not read from Preferences to get datasource info!" );
            return configApi;
        }
        Preferences prefs = getPreferencesNode( preferenceScope, false );
        try
        {
            // Only child nodes become configurations; the "timestamp" key on this node is not one
            // of them.
            String[] nodes = prefs.childrenNames();
            if( nodes.length > 0 )
            {
                for( int i = 0; i < nodes.length; i++ )
                {
                    String nodeName = nodes[i];
                    Preferences node = prefs.node( nodeName );
                    node.sync();
                    String[] keys = node.keys();
                    // Child nodes without keys are deleted while loading and never become
                    // configurations.
                    if( keys.length == 0 )
                    {
                        try
                        {
                            node.removeNode();
                            node.flush();
                        }
                        catch( Throwable t )
                        {
                            BaseUtils.printStackTrace( t );
                        }
                    }
                    else
                    {
                        DataSourceConfiguration dsc = new DataSourceConfiguration( nodeName, preferenceScope );
                        dsc.setQuiet( true ); //temorary set the quite flag to prevent the dsc from updating
                        configApi.put( nodeName, dsc );
                        for( int j = 0; j < keys.length; j++ )
                        {
                            String value = node.get( keys[j], "" );
                            if( keys[j].equals( "password" ) )
                            {
                                // Passwords are stored encrypted by savePreferencesConfiguration.
                                value = Encryption.decrypt( value );
                            }
                            dsc.addProperty( keys[j], value );
                        }
                        dsc.setQuiet( false );

                    }
                }
            }
            else
            {
                if( BaseUtils.isDebug() )
                {
                    final String sPerfScope = preferenceScope == SYSTEM_PREFERENCES ? " system " : " user ";
                    BaseUtils.debug( "no datasource configuration for" + sPerfScope + "scope" );
                }
            }
        }
        catch( BackingStoreException e )
        {
            if( BaseUtils.isError() )
            {
                BaseUtils.error( "[DataSourceConfigurationManager] - load configuration failed" );
            }
        }
        return configApi;
    }

    /**
     * Checks if the configuration store for the requested scope is loaded before.
     * If not launch the load method. The user and system preferences are checked at most every 30 seconds
     * and reloaded if their timestamp has changed.
     * Does not affect A USER_SESSION local configuration.
     *
     * @param scope the scope to check
     * @throws IllegalArgumentException if the scope is not processable
     */
    private static void ensureScopeLoaded( int scope ) throws IllegalArgumentException
    {
        // Index 0 of lastLoadTimes and lastTimestamps belongs to SYSTEM_PREFERENCES, index 1 to
        // USER_PREFERENCES.
        int index;
        switch( scope )
        {
            case SYSTEM_PREFERENCES:
                index = 0;
                break;
            case USER_PREFERENCES:
                index = 1;
                break;
            case ALL_PREFERENCES:
                ensureScopeLoaded( SYSTEM_PREFERENCES );
                ensureScopeLoaded( USER_PREFERENCES );
                return;
            case TEMPORARY_PREFERENCES:
                // temporary is a RAM structure, so no need to care of it
                return;
            case USER_SESSION:
                return; // configuration is dynamically read from session
            case APPLICATION:
                // APPLICATION is loaded from persistence only while its map is still null, that
                // is, on the first call. The map must be assigned before
                // loadApplicationConfigurations runs, because that method reads and updates it.
                if( applicationConfigurations == null )
                {
                    applicationConfigurations = new ConcurrentHashMap<>();
                    loadApplicationConfigurations();
                }
                return;

            default:
                throw ArgumentErrors.invalidArgument( scope, "preferenceScope", null );
        }
        // update after 30 seconds
        if( lastLoadTimes[index] + 30000 < System.currentTimeMillis() )
        {
            // On first use lastLoadTimes holds 0, so the first call always loads. After that,
            // system and user preferences are checked at most every 30000 ms. The load time is set
            // before reading, so a failing read is not retried on every call.
            lastLoadTimes[index] = System.currentTimeMillis();
            if( isReadable( scope ) )
            {
                Preferences prefs = getPreferencesNode( scope, false );
                try
                {
                    // sync picks up changes written outside this JVM before the timestamp is read.
                    // A failure is only logged, and the values already cached are used.
                    prefs.sync();
                }
                catch( BackingStoreException | SecurityException e )
                {
                    BaseUtils.warning( e );
                }
                // A missing timestamp reads as -1, which differs from the initial 0 in
                // lastTimestamps. So the first check loads even if no timestamp was ever written.
                // After that the maps are only replaced when the stored timestamp changes.
                // savePreferencesConfiguration and removeConfiguration write that timestamp.
                long lastTimestamp = Long.parseLong( prefs.get( "timestamp", "-1" ) );
                if( lastTimestamps[index] != lastTimestamp )
                {
                    lastTimestamps[index] = lastTimestamp;

                    Map<String, DataSourceConfiguration> map;
                    try
                    {
                        map = loadPreferencesConfigurations( scope );
                    }
                    catch( Throwable t )
                    {
                        if( BaseUtils.isWarning() )
                        {
                            BaseUtils.warning( t );
                        }
                        // stop further reload attempts
                        map = new ConcurrentHashMap<>();
                        // Pushing the load time this far ahead stops reload attempts for the rest
                        // of the process. The next check adds 30000, which gives Long.MAX_VALUE -
                        // 270000. That does not overflow and is never below the current time.
                        lastLoadTimes[index] = Long.MAX_VALUE - 300000;
                    }
                    setScopeConfigurations( scope, map );
                }
            }
            else
            {
                // An unreadable scope gets an empty map rather than null, so getConfigurationMap
                // callers can always dereference the result.
                setScopeConfigurations( scope, new ConcurrentHashMap<>() );
            }
        }
    }

    /**
     * Load the application scope configurations from persistence
     */
    static void loadApplicationConfigurations()
    {
        // Entries are grouped by the name inside the XML, not by the persistence entry name, which
        // is the UID. An entry name that is not a valid GUID gives null, so the configuration
        // receives a new UID. Entries that fail to read are logged and skipped.
        HashMap<String, ArrayList<DataSourceConfiguration>> tmpMap = new HashMap<>();
        for( PersistenceEntry entry : Persistence.getRecoveryEnabledInstance().resolve( "datasources" ).getChildren() )
        {
            String name = entry.getName();
            GUID guid;
            try
            {
                guid = GUID.valueOf( name );
            }
            catch( Exception e )
            {
                guid = null; // datasource will get a new guid
            }
            InputStream inputStream = entry.getInputStream();
            if( inputStream != null )
            {
                try
                {
                    DataSourceConfigurationXMLFileStore fileStore = new DataSourceConfigurationXMLFileStore();
                    DataSourceConfiguration configuration = fileStore.readDataSourceConfiguration( inputStream,
                                                                                                   APPLICATION, guid );
                    String cfgName = configuration.getConfigurationName();
                    ArrayList<DataSourceConfiguration> list = tmpMap.get( cfgName );
                    if( list == null )
                    {
                        list = new ArrayList<>();
                        tmpMap.put( cfgName, list );
                    }
                    list.add( configuration );
                }
                catch( ReportException e )
                {
                    BaseUtils.printStackTrace( e ); // error in reading the configuration
                }
            }
        }
        // now remove all that are deleted
        for( String name : applicationConfigurations.keySet() )
        {
            // Removing keys while iterating a ConcurrentHashMap key set does not throw
            // ConcurrentModificationException.
            if( !tmpMap.containsKey( name ) )
            {
                applicationConfigurations.remove( name );
            }
        }
        // now put the new configurations to the original list
        for( Map.Entry<String, ArrayList<DataSourceConfiguration>> entry : tmpMap.entrySet() )
        {
            ArrayList<DataSourceConfiguration> list = entry.getValue();
            // Every name gets a new array, so arrays taken before a reload no longer match the
            // stored state.
            applicationConfigurations.put( entry.getKey(), list.toArray( new DataSourceConfiguration[list.size()] ) );
        }
    }

    /**
     * Sets the Map of DataSourceConfiguration of the specified store to the class data.
     * @param preferenceScope scope to put the configurations into
     * @param configMap to set for preference scope
     */
    private static void setScopeConfigurations( int preferenceScope, Map<String, DataSourceConfiguration> configMap )
    {
        // Other scopes are ignored; TEMPORARY, USER_SESSION and APPLICATION keep their own
        // storage.
        switch( preferenceScope )
        {
            case SYSTEM_PREFERENCES:
                systemConfigurations = configMap;
                break;
            case USER_PREFERENCES:
                userConfigurations = configMap;
                break;
        }
    }

    /**
     * Adds a DataSourceConfigurationChangeListener.
     * @param dscl The new DataSourceConfigurationChangeListener to add.
     */
    public static void addDataSourceConfigurationListener( DataSourceConfigurationChangeListener dscl )
    {
        // The list is created on first registration. The same listener can be added twice and is
        // then notified twice. Removing it takes out one occurrence.
        if( changeListeners == null )
        {
            changeListeners = new ArrayList<>();
        }
        changeListeners.add( dscl );
    }

    /**
     * Returns an Array of all DataSourceConfigurationChangeListeners.
     * @return an Array of all registered DataSourceConfigurationChangeListeners.
     */
    public static DataSourceConfigurationChangeListener[] getDataSourceConfigurationListeners()
    {
        if( changeListeners == null )
        {
            return new DataSourceConfigurationChangeListener[0];
        }
        // Returns a copy, so changing the array does not affect the registered listeners.
        return changeListeners.toArray( new DataSourceConfigurationChangeListener[changeListeners.size()] );
    }

    /**
     * Removes a DataSourceConfigurationChangeListener.
     * @param dscl The DataSourceConfigurationChangeListener doo be removed.
     */
    public static void removeDataSourceConfigurationListener( DataSourceConfigurationChangeListener dscl )
    {
        if( changeListeners == null )
        {
            return;
        }
        changeListeners.remove( dscl );
    }

    /**
     * This method is used to fire an Event when a property of a DatasourceConfiguration was changed.
     * @param dsc The DatasourceConfiguration where a property was changed.
     * @param key The key of the changed property.
     * @param oldValue The old value of the changed property.
     * @param newValue the new value of the changed property.
     */
    static void firePropertyChanged( DataSourceConfiguration dsc, String key, String oldValue, String newValue )
    {
        // Events fire only for configurations held by this manager. USER_SESSION configurations
        // are not checked and never fire. A map can still be null if its scope has not been loaded
        // yet.
        if( ( temporaryConfigurations == null || !temporaryConfigurations.containsValue( dsc ) )
            && ( userConfigurations == null || !userConfigurations.containsValue( dsc ) )
            && ( systemConfigurations == null || !systemConfigurations.containsValue( dsc ) )
            && ( applicationConfigurations == null || !applicationConfigurations.containsKey( dsc.getConfigurationName() ) ) )
        {
            return;
        }
        // A matching name is not enough for application configurations: this very instance must be
        // in that name's array.
        if( applicationConfigurations != null && applicationConfigurations.containsKey( dsc.getConfigurationName() ) )
        {
            // the configuration must be one of the application configurations with this name
            DataSourceConfiguration[] configs = applicationConfigurations.get( dsc.getConfigurationName() );
            boolean found = false;
            for( int i = 0; i < configs.length; i++ )
            {
                if( configs[i].equals( dsc ) )
                {
                    found = true;
                    break;
                }
            }
            if( !found )
            {
                return;
            }
        }
        // null and "" count as the same value, so a change between them fires no event.
        if( oldValue == null )
        {
            oldValue = "";
        }
        if( newValue == null )
        {
            newValue = "";
        }
        if( changeListeners != null && !oldValue.equals( newValue ) )
        {
            for( int i = 0; i < changeListeners.size(); i++ )
            {
                changeListeners.get( i ).propertyChanged( dsc, key, oldValue, newValue );
            }
        }
    }

    /**
     * Returns the configured datasource with highest priority. USER_SESSION > TEMPORARY > APPLICATION > USER > SYSTEM
     * @param name the name of the datasource to search
     * @return the first found datasource, or null if no datasource with an valid name and state was found
     */
    public static DataSourceConfiguration getDataSource( String name )
    {
        // Lookup order is USER_SESSION, TEMPORARY, APPLICATION (visible ones only), USER, SYSTEM;
        // the first hit wins. A null name throws NullPointerException from the ConcurrentHashMap
        // lookups.
        DataSourceConfiguration usablePreference;


        // The flag is tested first so SessionStore is not touched without the servlet API.
        // USER_SESSION is only read when a session exists, which avoids its IllegalStateException.
        if( ServerPluginManager.IS_SERVLET_API && SessionStore.getHttpSession() != null )
        {
            usablePreference = getDataSourceConfiguration( name, USER_SESSION );
            if( usablePreference != null )
            {
                return usablePreference;
            }
        }

        usablePreference = getDataSourceConfiguration( name, TEMPORARY_PREFERENCES );
        if( usablePreference != null )
        {
            return usablePreference;
        }

        usablePreference = getDataSourceConfiguration( name, APPLICATION );
        if( usablePreference != null )
        {
            return usablePreference;
        }

        usablePreference = getDataSourceConfiguration( name, USER_PREFERENCES );
        if( usablePreference != null )
        {
            return usablePreference;
        }

        usablePreference = getDataSourceConfiguration( name, SYSTEM_PREFERENCES );
        if( usablePreference != null )
        {
            return usablePreference;
        }
        return null;
    }

    /**
     * Get the first dsc with the given uid
     *
     * @param uid the guid of the datasource
     * @return the dsc or null if no dsc could be found in any scope
     */
    public static DataSourceConfiguration getDataSource( GUID uid )
    {
        if( uid == null )
        {
            return null;
        }

        // This lookup does not call ensureScopeLoaded, so it sees the maps as currently cached. It
        // skips USER_SESSION and searches APPLICATION without the user-group filter. The order
        // here is temporary, user, system, then application.
        for( Collection<DataSourceConfiguration> configs : new Collection[]{ temporaryConfigurations.values(),
                                                                             userConfigurations.values(), systemConfigurations.values() } )
        {
            for( DataSourceConfiguration dsc : configs )
            {
                if( uid.equals( dsc.getUID() ) )
                {
                    return dsc;
                }
            }
        }

        for( DataSourceConfiguration[] configs : applicationConfigurations.values() )
        {
            for( DataSourceConfiguration dsc : configs )
            {
                if( uid.equals( dsc.getUID() ) )
                {
                    return dsc;
                }
            }
        }
        return null;
    }
}
