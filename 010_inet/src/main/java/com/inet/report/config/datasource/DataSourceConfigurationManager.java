package com.inet.report.config.datasource;

import com.inet.annotations.PluginApi;
import com.inet.annotations.PublicApi;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.PreferencesUtils;
import com.inet.report.ArgumentErrors;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.config.datasource.swing.DataSourceManagerDialog;
import com.inet.report.config.datasource.swing.DataSourceStoreDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.servlet.http.HttpSession;

/**
 * Manages all saved {@link DataSourceConfiguration}s. Offers methods to create new and remove 
 * already saved DSC's. The user can choose between {@link #USER_PREFERENCES} and
 * {@link #TEMPORARY_PREFERENCES}.
 * The configurations are saved to the user path for the respective user.
 */
@PluginApi
@PublicApi
public class DataSourceConfigurationManager {

    /**
     * Null until the first listener is added, so every notification loop checks for null first.
     * Duplicate registrations are kept, and such a listener is notified once per registration.
     */
    private static ArrayList<DataSourceConfigurationChangeListener> changeListeners;

    /**
     * indicates that the user wants to use the system path.
     */
    public static final int SYSTEM_PREFERENCES = 1;

    /**
     * indicates that the user wants to use the user path.
     */
    public static final int USER_PREFERENCES = 2;

    /**
     * indicates that the user wants to use the system and user datasources.
     */
    public static final int ALL_PREFERENCES = 3;

    /**
     * indicates that the user wants to use temporary datasources, which exists
     * only in memory and not in preferences path. It can be used to create datasources
     * on server with client permissions
     */
    public static final int TEMPORARY_PREFERENCES = 4;

    /**
     * indicates that the user wants to use datasources in user http session and
     * no datasources are defined at system and user level. If no http session is
     * available then IllegalStateException is thrown.
     */
    public static final int USER_SESSION = 6;

    // all saved or created configurations may be read or created by temparary datasource
    private static volatile HashMap<String, DataSourceConfiguration> allConfigurations = new HashMap<String, DataSourceConfiguration>();

    // systemConfigurations is the Java preferences clone configurations for system scope
    private static HashMap<String, DataSourceConfiguration> systemConfigurations;

    // userConfigurations is the Java preferences clone configurations for user scope
    private static HashMap<String, DataSourceConfiguration> userConfigurations;

    // temporaryConfigurations is a none persisted list with datasources
    private static HashMap<String, DataSourceConfiguration> temporaryConfigurations = new HashMap<String, DataSourceConfiguration>();

    /**
     * Relative node path used under both preference roots, and also as the session attribute key.
     */
    private static final String preferencesPath = PreferencesUtils.getRelativePrefPath( DataSourceConfigurationManager.class );

    /**
     * lastTimestamps holds the last stored timestamp seen per scope, and lastLoadTimes the clock
     * time of the last check. Index 0 is the system scope, 1 the user scope.
     */
    private static long[] lastTimestamps = new long[2];

    private static long[] lastLoadTimes = new long[2];
    /**
     * The static block below runs after the field initialisers above it. preferencesPath, the two
     * timestamp arrays and the maps it uses must therefore stay declared before it.
     */
    private static DataSourceConfigurationManager instance = new DataSourceConfigurationManager();

    static {
        // initial load of the system and user configurations
        refreshConfigurations( ALL_PREFERENCES );
    }

    /**
     * This class has only static members so it is private.
     */
    private DataSourceConfigurationManager() {
    }

    /**
     * Indicates if the DSC is existing in the user, existing in the system, or existing in the temporary DSC store
     *
     * @param preferencesType the scope of the Preferences
     * @return the HashMap related to the correct preferencesType
     */
    private static HashMap<String, DataSourceConfiguration> getConfigurationMap( int preferencesType ) {
        // check if we must renew the preferences 
        refreshConfigurations( preferencesType );

        // The SYSTEM, USER and TEMPORARY cases return the live internal maps, which save and
        // remove modify directly. Unknown scopes are already rejected by refreshConfigurations
        // above, before the default case is reached.
        switch( preferencesType ) {
            case SYSTEM_PREFERENCES:
                return systemConfigurations;
            case USER_PREFERENCES:
                return userConfigurations;
            case ALL_PREFERENCES:
                try {
                    // test if we temporary datasources in http user session
                    HttpSession httpSession = SessionStore.getHttpSession();
                    if( httpSession != null ) {
                        @SuppressWarnings( "unchecked" )
                        HashMap<String, DataSourceConfiguration> sessionConfig;
                        try {
                            // The session map is stored under the preferences path, the same key
                            // the USER_SESSION case uses when it creates the map.
                            sessionConfig = ( HashMap<String, DataSourceConfiguration> )httpSession.getAttribute( preferencesPath );
                        } catch( IllegalStateException ex ) {
                            // can be thrown when the session is invalide e.g by using timer from server -> we ignore that
                            if( BaseUtils.isDebug() ) {
                                BaseUtils.debug( "Can't use session datasources: " + ex.getMessage() );
                            }
                            sessionConfig = null;
                        }

                        // Session entries replace same-named entries in a copy, so
                        // allConfigurations itself never holds per-session data. Without session
                        // entries the shared map itself is returned.
                        if( sessionConfig != null && sessionConfig.size() > 0 ) {
                            // there are datasources in http session -> overwrite map
                            HashMap<String, DataSourceConfiguration> combined = new HashMap<String, DataSourceConfiguration>( allConfigurations );
                            combined.putAll( sessionConfig );
                            return combined;
                        }
                    }
                } catch( NoClassDefFoundError err ) {
                    // no httpservlet plugin is available -> session is not possible
                    return allConfigurations;
                }
                return allConfigurations;
            case TEMPORARY_PREFERENCES:
                return temporaryConfigurations;
            case USER_SESSION:
                try {
                    HttpSession httpSession = SessionStore.getHttpSession();
                    if( httpSession == null ) {
                        throw new IllegalStateException(
                                "No HttpSession avialable. You use the scope USER_SESSION outside of a servlet call." );
                    }
                    @SuppressWarnings( "unchecked" )
                    HashMap<String, DataSourceConfiguration> sessionConfig = ( HashMap<String, DataSourceConfiguration> )httpSession.getAttribute( preferencesPath );
                    // Created on first use and kept in the session, so later lookups and saves in
                    // the same session work on this same map.
                    if( sessionConfig == null ) {
                        sessionConfig = new HashMap<String, DataSourceConfiguration>();
                        httpSession.setAttribute( preferencesPath, sessionConfig );
                    }
                    return sessionConfig;
                } catch( NoClassDefFoundError err ) {
                    // no httpservlet plugin is available -> session is not possible
                    throw new IllegalStateException( "No HttpSession avialable. You use the scope USER_SESSION outside of a servlet call." );
                }
            default :
                throw new IllegalArgumentException( "Invalid value for scope: " + preferencesType );
        }
    }

    /**
     * This method creates a unique name based on the given name. If the given name, with an " (%i)"
     * appended to it doesn't match the name of an existing data source configuration, the new name
     * will be returned. To shorten the creation time of a unique name, the string length of the
     * given configurationName will be stripped to a const of 80 (this doesn't mean that the returned
     * string can't exceed the length of 80!). This method works iterative with %i being a value from
     * 1 to <code>ShrinkedName</code> and <code>InputName</code> being the input parameter.
     * 
     * <pre>
     * InputName                      |  ShrinkedName                   |  FinalName
     * -----------------------------------------------------------------------------
     * 
     *  test                          |  test                           |  test (1)
     *  test (1)                      |  test (1)                       |  test (2)
     *  a - test (v2) with version 1  |  a - test (v2) with versio      |  a - test (v2) with ver (1)
     *  a - test (v2) with version 23 |  a - test (v2) with versio      |  a - test (v2) with ver (24)
     * </pre>
     * 
     * @param configurationName the desired name
     * @param preferenceScope the scope of the datasource. The name may clash in different scopes
     * @return a new name, which isn't matched by an existing DataSourceConfiguration instance.
     */
    public static String getUniqueName( String configurationName, int preferenceScope ) {
        int iterator = 1;
        // Truncated to 80 before trimming, so the result may be shorter than 80 even when the
        // input was longer. A null name throws NullPointerException here.
        if( configurationName.length() > 80 ) {
            configurationName = configurationName.substring( 0, 80 );
        }
        configurationName = configurationName.trim();
        String curStr = configurationName;

        // The unsuffixed trimmed name is tried first. Clashes are looked up only in the given
        // scope, so the same name may still exist in another scope.
        while( getDataSourceConfiguration( curStr, preferenceScope ) != null ) {
            String suffixStr = " (" + ( iterator++ ) + ")";
            // The base name only ever gets shorter, so that base plus suffix stays within 80
            // characters. A 78-character base with " (1)" makes 82, so the base is cut to 76 and
            // the candidate has 80 characters. With " (10)" it is cut again, to 75.
            if( configurationName.length() + suffixStr.length() > 80 ) {
                configurationName = configurationName.substring( 0, 80 - suffixStr.length() );
            }
            curStr = configurationName + suffixStr;
        }

        return curStr;
    }

    /**
     * gets the names of all defined saved datasources for system and user scope.
     * 
     * @return names.
     */
    public static String[] getDataSourceConfigurationNames() {
        return getInstance().getScopeNames( ALL_PREFERENCES );
    }

    /**
     * gets the names of all defined saved datasources for given preferenceScope.
     * 
     * @param preferenceScope to read datasources from.
     * @return names.
     */
    public static String[] getDataSourceConfigurationNames( int preferenceScope ) {
        return getInstance().getScopeNames( preferenceScope );
    }

    String[] getScopeNames( int preferenceScope ) {
        HashMap<String, DataSourceConfiguration> map = getConfigurationMap( preferenceScope );
        // Names come in HashMap order, which is unspecified.
        String[] result = new String[map.size()];
        map.keySet().toArray( result );
        return result;
    }

    /**
     * Method to return and get the user preference set.
     * 
     * @return all user saved DataSourceConfigurations
     * @param preferenceScope to read datasources from.
     */
    public static DataSourceConfiguration[] getDataSourceConfigurations( int preferenceScope ) {
        HashMap<String, DataSourceConfiguration> map = getConfigurationMap( preferenceScope );
        DataSourceConfiguration[] result = new DataSourceConfiguration[map.size()];
        map.values().toArray( result );
        return result;
    }

    /**
     * Method. 
     * 
     * @param configurationName 
     * @param preferenceScope the scope to read the configuration from
     * @return the corresponding saved DataSourceConfiguration or null if it does not exist in the scope.
     */
    public static DataSourceConfiguration getDataSourceConfiguration( String configurationName, int preferenceScope ) {
        return getConfigurationMap( preferenceScope ).get( configurationName );
    }

    /**
     * Method.
     * 
     * @param configurationName 
     * @return true if a configuration with this name exists in scope ALL_PREFERNCES.
     */
    public static boolean exists( String configurationName ) {
        return exists( configurationName, ALL_PREFERENCES );
    }

    /**
     * if the scope is {@link #TEMPORARY_PREFERENCES} then true give back (the datasources are writeable by default). If
     * scope is ALL_PREFERENCES, then false is returned. but if preferenceScope is e.g. SYSTEM_PREFERENCES then the result is 
     * as expected true only if system scope is writeable. 
     * 
     * @param preferenceScope the scope to test
     * @return true if configurations for this scope can be saved.
     * @see #isReadable(int)
     */
    public static boolean isWriteable( int preferenceScope ) {
        return checkWriteAccess( preferenceScope, preferencesPath );
    }

    private static boolean checkWriteAccess( int preferenceScope, String path ) {
        switch( preferenceScope ) {
            case SYSTEM_PREFERENCES:
                return PreferencesUtils.isSystemWriteable( path );
            case USER_PREFERENCES:
                return PreferencesUtils.isUserWriteable( path );
            case ALL_PREFERENCES:
                // ALL_PREFERENCES is a merged view and is never writable.
                return false;
            case TEMPORARY_PREFERENCES:
                return true;
            case USER_SESSION:
                // ignore the exception because  getConfigurationMap() may throw an exception when session is timed out
                try {
                    // getConfigurationMap never returns null for USER_SESSION, so this is true
                    // whenever a session map can be obtained. Without a session it throws
                    // IllegalStateException, which counts as not writable.
                    return ( getConfigurationMap( preferenceScope ) != null );
                } catch( IllegalStateException exc ) {
                    return false;
                }
            default :
                throw new IllegalArgumentException( "Invalid value for scope: " + preferenceScope );
        }
    }

    /**
     * if the scope is {@link #TEMPORARY_PREFERENCES} then true give back (the datasources are readable by default). If
     * scope is ALL_PREFERENCES, then true is returned only if system and user scope are readable. but if preferenceScope
     * is e.g. SYSTEM_PREFERENCES then the result is as expected true only if system scope is readable. 
     * 
     * @param preferenceScope
     * @return true if we can read configurations for this scope.
     * @see #isWriteable(int)
     */
    public static boolean isReadable( int preferenceScope ) {
        switch( preferenceScope ) {
            case SYSTEM_PREFERENCES:
                return PreferencesUtils.isSystemReadable( preferencesPath );
            case USER_PREFERENCES:
                return PreferencesUtils.isUserReadable( preferencesPath );
            case ALL_PREFERENCES:
                // True only if both the system and the user scope are readable.
                return PreferencesUtils.isSystemReadable( preferencesPath ) && PreferencesUtils.isUserReadable( preferencesPath );
            case TEMPORARY_PREFERENCES:
                return true;
            case USER_SESSION:// ignore the exception because  getConfigurationMap() may throw an exception when session is timed out
                try {
                    return ( getConfigurationMap( preferenceScope ) != null );
                } catch( IllegalStateException exc ) {
                    return false;
                }
            default :
                throw new IllegalArgumentException( "Invalid value for scope: " + preferenceScope );
        }
    }

    /**
     * Method.
     * 
     * @param configurationName 
     * @param preferenceScope
     * @return true if a configuration with this name exists in the defined scope
     */
    public static boolean exists( String configurationName, int preferenceScope ) {
        return getDataSourceConfiguration( configurationName, preferenceScope ) != null;
    }

    /**
     * import configurations from list.
     * 
     * @param configs the configurations to import
     * @param preferenceScope the scope to save them
     * @param ignoreIfExist true if same names should be ignored instead of replace
     * @throws SecurityException when scope is not writeable
     */
    private static void addConfigurations( DataSourceConfiguration[] configs, int preferenceScope, boolean ignoreIfExist )
            throws SecurityException {
        for( int i = 0; i < configs.length; i++ ) {
            // With ignoreIfExist false, an existing name gets a renamed copy carrying the same
            // properties, and the caller's array slot is replaced by that copy. A
            // SecurityException from saving ends the loop, leaving the earlier entries saved and
            // announced.
            if( exists( configs[i].getConfigurationName(), preferenceScope ) ) {
                if( !ignoreIfExist ) {
                    DataSourceConfiguration currentConfig = new DataSourceConfiguration(
                            getUniqueName( configs[i].getConfigurationName(), preferenceScope ) );
                    currentConfig.addProperties( configs[i].getProperties() );
                    configs[i] = currentConfig;
                } else {
                    continue;
                }
            }
            saveDataSourceConfiguration( configs[i], preferenceScope );
            if( changeListeners != null ) {
                for( int j = 0; j < changeListeners.size(); j++ ) {
                    changeListeners.get( j ).addedDataSourceConfiguration( configs[i] );
                }
            }
        }
    }

    /**
     * Method.
     * 
     * @param dsc DataSourceConfiguration
     * @param preferenceScope 
     * @throws SecurityException if preferenceScope was write protected
     * @see DataSourceConfiguration#save() 
     * @deprecated use {@link DataSourceConfiguration#save()}
     */
    @Deprecated
    public static void saveDataSourceConfiguration( DataSourceConfiguration dsc, int preferenceScope ) throws SecurityException {
        if( dsc == null ) {
            throw new NullPointerException( "[DataSourceConfigurationManager - saveDataSourceConfiguration(DataSourceConfiguration, int)] "
                    + "Parameter 'dsc' must not bo null" );
        }
        if( preferenceScope == ALL_PREFERENCES ) {
            throw new IllegalArgumentException( "Invalid value for parameter 'preferenceScope'" );
        }
        // Both the scope node and the node for this configuration must be writable.
        if( !isWriteable( preferenceScope )
                || !checkWriteAccess( preferenceScope, preferencesPath + "/" + dsc.getConfigurationName() ) ) {
            throw new SecurityException( "Preferences node for data source '" + dsc.getConfigurationName() + "' was write protected!" );
        }
        HashMap<String, DataSourceConfiguration> map = getConfigurationMap( preferenceScope );
        // Null for TEMPORARY_PREFERENCES and USER_SESSION; for those only the in-memory map is
        // updated.
        final Preferences node = getPreferencesNode( preferenceScope, true );

        if( node != null ) {
            Preferences childNode;
            childNode = node.node( dsc.getConfigurationName() );

            /* persist saved properties */
            Properties save = dsc.getProperties();
            // A password is stored encrypted only when it is to be kept. Otherwise any password
            // stored earlier is deleted from the node. loadConfigurations decrypts it again.
            boolean keepPassword = dsc.isSavePassword();

            Enumeration<Object> keys = save.keys();
            while( keys.hasMoreElements() ) {
                String key = ( String )keys.nextElement();
                String value = save.getProperty( key );
                if( key.equals( "password" ) ) {
                    if( keepPassword ) {
                        value = Encryption.encrypt( value );
                    } else {
                        childNode.remove( key );
                        continue;
                    }
                }
                // Properties with an empty key are not written to the node.
                if( key.length() > 0 ) {
                    childNode.put( key, value );
                }
            }

            // Bumping the timestamp on the scope node makes refreshConfigurations reload this
            // scope at its next due check.
            node.put( "timestamp", String.valueOf( System.currentTimeMillis() ) );
            try {
                // A failed flush is only logged; the in-memory map is updated anyway.
                node.flush();
            } catch( BackingStoreException e ) {
                // show error and continue
                if( BaseUtils.isError() ) {
                    BaseUtils.error( "[DataSourceConfigurationManager] save configuration failed" );
                }
            }
        }
        // add new datasource, if it was not an save
        if( !map.containsValue( dsc ) ) {
            map.put( dsc.getConfigurationName(), dsc );
        }

        // merge all known configurations
        mergeConfigurations();
    }

    /**
     * Creates a new data source config with the given name. If the name already exists the new
     * name is automatically generated.
     * 
     * @param configurationName 
     * @param preferenceScope the scope if the configuration may already exist in other scopes
     * @return DataSourceConfiguration
     * @throws SecurityException thrown if the preferenceScope was write protected
     * @see DataSourceConfiguration 
     */
    public static DataSourceConfiguration createDataSourceConfiguration( String configurationName, int preferenceScope )
            throws SecurityException {
        if( configurationName == null ) {
            throw new NullPointerException( "[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)] "
                    + "The parameter 'configurationName' must not be  null." );
        }
        configurationName = configurationName.trim();
        if( configurationName.length() == 0 ) {
            throw new IllegalArgumentException( "[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)] "
                    + "The parameter 'configurationName' must not be empty." );
        }
        if( preferenceScope == ALL_PREFERENCES ) {
            throw new IllegalArgumentException( "[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)] "
                    + "Invalid value for parameter 'preferenceScope'" );
        }
        // A unique name is generated only when the trimmed name clashes in this scope; a clash
        // with another scope is allowed.
        if( getDataSourceConfiguration( configurationName, preferenceScope ) != null ) {
            configurationName = getUniqueName( configurationName, preferenceScope );
        }

        DataSourceConfiguration dsc = new DataSourceConfiguration( configurationName );
        saveDataSourceConfiguration( dsc, preferenceScope );

        // saveDataSourceConfiguration does not notify listeners, so creation notifies them here.
        if( changeListeners != null ) {
            for( int i = 0; i < changeListeners.size(); i++ ) {
                changeListeners.get( i ).addedDataSourceConfiguration( dsc );
            }
        }
        return dsc;
    }

    /**
     * Method.
     * 
     * @param configs DataSourceConfiguration[]
     * @param preferenceScope should be {@link #TEMPORARY_PREFERENCES} or {@link #USER_PREFERENCES} or {@link #SYSTEM_PREFERENCES}
     */
    public static void removeDatasourceConfigurations( final DataSourceConfiguration[] configs, int preferenceScope ) {
        for( int i = 0; i < configs.length; i++ ) {
            removeDatasourceConfiguration( configs[i].getConfigurationName(), preferenceScope );
        }
    }

    /**
     * Method.
     * 
     * @param dataSourceName
     * @param preferenceScope
     * @throws IllegalArgumentException if preferenceScope is {@link #ALL_PREFERENCES}
     * @throws SecurityException if preferenceScope was write protected
     */
    public static void removeDatasourceConfiguration( String dataSourceName, int preferenceScope )
            throws IllegalArgumentException, SecurityException {
        if( dataSourceName == null || dataSourceName.length() == 0 ) {
            throw new IllegalArgumentException( "[DataSourceConfigurationManager - removeDatasourceConfiguration(String, int)] "
                    + "The parameter 'configurationName' must not be empty or null" );
        }
        DataSourceConfiguration dsc = getDataSourceConfiguration( dataSourceName, preferenceScope );
        // A name that is not found returns quietly before the scope check, so even ALL_PREFERENCES
        // does not throw for an unknown name.
        if( dsc == null ) {
            return;
        }
        if( preferenceScope == ALL_PREFERENCES ) {
            throw new IllegalArgumentException( "Invalid value for parameter 'preferenceScope'" );
        }
        if( !isWriteable( preferenceScope )
                || !checkWriteAccess( preferenceScope, preferencesPath + "/" + dsc.getConfigurationName() ) ) {
            throw new SecurityException( "Preferences node for data source '" + dsc.getConfigurationName() + "' was write protected!" );
        }
        HashMap<String, DataSourceConfiguration> map = getConfigurationMap( preferenceScope );
        Preferences node = getPreferencesNode( preferenceScope, true );

        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[DataSourceConfigurationManager] remove configuration \"" + dataSourceName + "\"" );
        }
        if( node != null ) {
            try {
                // The child node is removed first, then the timestamp on the scope node is bumped
                // and the subtree is flushed with one call.
                node.node( dsc.getConfigurationName() ).removeNode();
                node.put( "timestamp", String.valueOf( System.currentTimeMillis() ) );
                node.flush();
            } catch( BackingStoreException e ) {
                // show error and continue
                if( BaseUtils.isError() ) {
                    BaseUtils.error( "[DataSourceConfigurationManager] remove configuration failed" );
                }
            }
        }
        map.remove( dsc.getConfigurationName() );
        mergeConfigurations();

        // Listeners are notified only after the map and the preferences were updated. Null entries
        // are skipped.
        if( changeListeners != null ) {
            for( int i = 0; i < changeListeners.size(); i++ ) {
                if( changeListeners.get( i ) != null ) {
                    changeListeners.get( i ).removedDataSourceConfiguration( dsc );
                }
            }
        }
    }

    /**
     * Will save the given xml file to the Preferences defined by the preferenceScope. If one of the ds configurations
     * in the xml file already exists in the same Preferences, all existing DataSourceConfigurations with the names
     * that are noticed in the XML file will also be removed.
     * 
     * @param preferenceScope USER_PREFERENCES, SYSTEM_PREFERENCES, TEMPORARY_PREFERENCES
     * @param importFile 
     * @throws ReportException 
     * @throws SecurityException if declared Preferences are write protected
     */
    public static void forceImportDataSourceConfigurations( int preferenceScope, File importFile )
            throws ReportException, SecurityException {
        DataSourceConfigurationXMLFileStore readStore = new DataSourceConfigurationXMLFileStore( importFile );
        // first load all configurations and remove all of them that already exist in the scope
        DataSourceConfiguration[] readConfigurations = readStore.readDataSourceConfigurationFromXML();
        for( DataSourceConfiguration configToImport : readConfigurations ) {
            // remove all that exist in any other scope
            if( exists( configToImport.getConfigurationName() ) ) {
                removeDatasourceConfiguration( configToImport.getConfigurationName(), preferenceScope );
            }
        }
        // With ignoreIfExist true, entries that still clash in the target scope are skipped, so of
        // duplicate names within the file only the first is saved.
        addConfigurations( readConfigurations, preferenceScope, true );
    }

    /**
     * Will save the given xml file to the Preferences defined by the preferenceScope. If one of the ds configurations
     * in the xml file already exists in the same Preferences, a new ds config with the name "%i" will be 
     * created, where %i stands for the number for the already existing config. 
     * 
     * @param preferenceScope USER_PREFERENCES, SYSTEM_PREFERENCES, TEMPORARY_PREFERENCES
     * @param importFile 
     * @throws ReportException 
     * @see #importDataSourceConfigurations(int, File, boolean)
     */
    public static void importDataSourceConfigurations( int preferenceScope, File importFile ) throws ReportException {
        importDataSourceConfigurations( preferenceScope, importFile, false );
    }

    /**
     * Will save the given xml file to the Preferences defined by the preferenceScope. If one of the ds configurations
     * in the xml file already exists in the same Preferences, the behavior is depending on the ignoreIfExist parameter.
     * If ignoreIfExist is true, the existing ds config with the same name won't be overwritten. If ignoreIfExist is false,
     * a new ds config with the name "%i" will be created, where %i stands for the number for the already existing config. 
     * 
     * @param preferenceScope USER_PREFERENCES, SYSTEM_PREFERENCES, TEMPORARY_PREFERENCES
     * @param importFile the import file.
     * @param ignoreIfExist true if existing datasources should be kept (because their values can be different), 
     * false if the configuration should be overwritten
     * @throws ReportException 
     */
    public static void importDataSourceConfigurations( int preferenceScope, File importFile, boolean ignoreIfExist )
            throws ReportException, SecurityException {

        DataSourceConfigurationXMLFileStore readStore = new DataSourceConfigurationXMLFileStore( importFile );
        DataSourceConfiguration[] readConfigurations = readStore.readDataSourceConfigurationFromXML();
        addConfigurations( readConfigurations, preferenceScope, ignoreIfExist );
    }

    /**
     * Method.
     * 
     * @param exportConfigurations 
     * @param xmlSaveDestination 
     */
    public static void exportDataSourceConfigurations( DataSourceConfiguration[] exportConfigurations, File xmlSaveDestination ) {
        DataSourceConfigurationXMLFileStore fileStore = new DataSourceConfigurationXMLFileStore( xmlSaveDestination );
        try {
            // A failed export is only logged; the caller gets no exception.
            fileStore.saveDataSourceConfigurationToXML( exportConfigurations );
        } catch( ReportException e ) {
            // at this point the xml store location was valid
            if( BaseUtils.isError() ) {
                BaseUtils.error( "[DataSourceConfigurationManager] data source configuration export failed" );
            }
        }
    }

    /**
     * Converts the s constants defined in this class to Preferences scopes.
     * SYSTEM_PREFERENCES corresponds to system, USER_PREFERENCES to user.
     * 
     * @param preferenceScope the scope to convert.
     * @param nullable if we do not throw exception if scope is temporary 
     * @return depending on the value of preferenceScope: <code>Preferences.userRoot()</code>
     *         or <code>Preferences.systemRoot()</code>
     * @throws IllegalArgumentException if the preferenceScope is none of SYSTEM_PREFERENCES or USER_PREFERENCES
     */
    private static Preferences getPreferencesNode( int preferenceScope, boolean nullable ) throws IllegalArgumentException {
        switch( preferenceScope ) {
            case SYSTEM_PREFERENCES:
                return PreferencesUtils.systemRoot().node( preferencesPath );
            case USER_PREFERENCES:
                return PreferencesUtils.userRoot().node( preferencesPath );
            case TEMPORARY_PREFERENCES:
            case USER_SESSION:
                // With nullable false, TEMPORARY_PREFERENCES and USER_SESSION fall through to the
                // exception, as do ALL_PREFERENCES and unknown values.
                if( nullable ) {
                    return null; // in temp store or user session no preferences for export are available
                }
        }
        throw ArgumentErrors.invalidIntArgument( preferenceScope, "preferenceScope", null );
    }

    private static HashMap<String, DataSourceConfiguration> loadConfigurations( int preferenceScope ) {
        HashMap<String, DataSourceConfiguration> newConfigurations = new HashMap<String, DataSourceConfiguration>();
        // An unreadable scope yields an empty map.
        if( !isReadable( preferenceScope ) ) {
            BaseUtils.warning( "can not read from Preferences to get datasource info!" );
            return newConfigurations;
        }
        Preferences node = getPreferencesNode( preferenceScope, false );
        try {
            String[] nodeNames = node.childrenNames();
            if( nodeNames.length > 0 ) {
                for( int i = 0; i < nodeNames.length; i++ ) {
                    String nodeName = nodeNames[i];
                    Preferences child = node.node( nodeName );
                    // Synced per child so that keys written by other processes are seen.
                    child.sync();
                    String[] keys = child.keys();
                    // Nodes without keys are deleted rather than loaded. A failure there is only
                    // printed, so the remaining nodes still load.
                    if( keys.length == 0 ) {
                        try {
                            child.removeNode();
                            child.flush();
                        } catch( Throwable e ) {
                            BaseUtils.printStackTrace( e );
                        }
                    } else {
                        DataSourceConfiguration dsc = new DataSourceConfiguration( nodeName );
                        dsc.setQuiet( true ); // we read only existing datasources
                        newConfigurations.put( nodeName, dsc );
                        for( int k = 0; k < keys.length; k++ ) {
                            String value = child.get( keys[k], "" );
                            if( keys[k].equals( "password" ) ) {
                                value = Encryption.decrypt( value );
                            }
                            dsc.addProperty( keys[k], value );
                        }
                        dsc.setQuiet( false );
                    }
                }
            } else {
                if( BaseUtils.isDebug() ) {
                    String scope = preferenceScope == SYSTEM_PREFERENCES ? " system " : " user ";
                    BaseUtils.debug( "no datasource configuration for" + scope + "scope" );
                }
            }
        } catch( BackingStoreException e ) {
            // On a backing store failure the returned map holds whatever was read before the
            // failure.
            if( BaseUtils.isError() ) {
                BaseUtils.error( "[DataSourceConfigurationManager] - load configuration failed" );
            }
        }
        return newConfigurations;
    }

    /**
     * merge all defined datasources
     */
    private static void mergeConfigurations() {
        // Later puts win, so for the same name a temporary configuration hides a user one, and a
        // user one hides a system one. USER_SESSION maps are not part of this merge.
        HashMap<String, DataSourceConfiguration> all = new HashMap<String, DataSourceConfiguration>( systemConfigurations );
        all.putAll( userConfigurations );
        all.putAll( temporaryConfigurations );
        allConfigurations = all;
    }

    /**
     * reread from perferences if last read was more then 30 seconds ago
     * 
     * @param preferenceScope Preferences scope
     */
    private static void refreshConfigurations( int preferenceScope ) throws IllegalArgumentException {
        int index = 0;
        switch( preferenceScope ) {
            case SYSTEM_PREFERENCES:
                index = 0;
                break;
            case USER_PREFERENCES:
                index = 1;
                break;
            case ALL_PREFERENCES:
                // refresh each of both scopes
                refreshConfigurations( SYSTEM_PREFERENCES );
                refreshConfigurations( USER_PREFERENCES );
                return;
            case TEMPORARY_PREFERENCES:
            case USER_SESSION:
                // refresh is useless, because the configurations were computed by user, not in preferences 
                return;
            default :
                throw ArgumentErrors.invalidIntArgument( preferenceScope, "preferenceScope", null );
        }

        // try to get the preferences only every age milliseconds (30s)
        if( lastLoadTimes[index] + 30 * 1000 < System.currentTimeMillis() ) {
            // Reaching this point means the last check is more than 30 seconds old. The load time
            // is stamped before anything can fail, so a failed attempt is retried only after
            // another 30 seconds.
            try {
                lastLoadTimes[index] = System.currentTimeMillis();
                Preferences configurationPrefs = getPreferencesNode( preferenceScope, false );
                if( isReadable( preferenceScope ) ) {
                    configurationPrefs.sync();
                }
                // A node without a stored timestamp yields -1, which differs from the initial 0 in
                // lastTimestamps, so the first check always loads.
                long timestamp = Long.parseLong( configurationPrefs.get( "timestamp", "-1" ) );
                // The scope is reread only when the stored timestamp changed; save and remove
                // write it to the scope node. This process does not record the timestamp it wrote
                // itself. Its next due check therefore reloads as well and replaces the in-memory
                // objects with new instances.
                if( lastTimestamps[index] != timestamp ) {
                    lastTimestamps[index] = timestamp;
                    HashMap<String, DataSourceConfiguration> conf;
                    try {
                        conf = loadConfigurations( preferenceScope );
                    } catch( Throwable e ) {
                        if( BaseUtils.isWarning() ) {
                            BaseUtils.warning( e );
                        }
                        conf = new HashMap<String, DataSourceConfiguration>();
                        // Pushes the next reload time out of reach, so this scope is never
                        // reloaded again after a load failure. The margin keeps the sum below the
                        // long limit: (Long.MAX_VALUE - 300000) + 30000 = Long.MAX_VALUE - 270000.
                        // That does not overflow and stays larger than any clock value.
                        lastLoadTimes[index] = Long.MAX_VALUE - 300000;
                    }
                    setConfigurations( preferenceScope, conf );
                }
            } catch( BackingStoreException e ) {
                // A scope that cannot be synced or accessed is treated as empty until the next
                // check 30 seconds later.
                setConfigurations( preferenceScope, new HashMap<String, DataSourceConfiguration>() );
                BaseUtils.printStackTrace( e );
            } catch( SecurityException e ) {
                setConfigurations( preferenceScope, new HashMap<String, DataSourceConfiguration>() );
                BaseUtils.printStackTrace( e );
            }
        }
    }

    private static void setConfigurations( int preferenceScope, HashMap<String, DataSourceConfiguration> newConfigurations ) {
        switch( preferenceScope ) {
            case SYSTEM_PREFERENCES:
                systemConfigurations = newConfigurations;
                break;
            case USER_PREFERENCES:
                userConfigurations = newConfigurations;
            default :
        }
        // During static initialisation the system scope is refreshed before the user scope, so
        // userConfigurations is still null at the first call. Merging then would hand null to
        // putAll, so the merge waits until both maps exist.
        if( DataSourceConfigurationManager.systemConfigurations != null && userConfigurations != null ) {
            mergeConfigurations();
        }
    }

    /**
     * Method. This offers a way to register listeners for saved DataSourceConfigurations. 
     * So method calls on a the saved DataSourceConfiguration created events, which can be
     * grabbed by the registered listeners.
     * 
     * @param dscl DataSourceConfigurationListener to be added
     * @see DataSourceConfigurationChangeListener
     */
    public static void addDataSourceConfigurationListener( DataSourceConfigurationChangeListener dscl ) {
        if( changeListeners == null ) {
            changeListeners = new ArrayList<>(); // only create if necessary
        }
        changeListeners.add( dscl );
    }

    /**
     * Method.
     * 
     * @return all registered listeners for saved DataSourceConfigurations
     */
    public static DataSourceConfigurationChangeListener[] getDataSourceConfigurationListeners() {
        if( changeListeners == null ) {
            return new DataSourceConfigurationChangeListener[0];
        }
        // Returns a new array, so changing it does not affect the registered listeners.
        return changeListeners.toArray( new DataSourceConfigurationChangeListener[changeListeners.size()] );
    }

    /**
     * Method.
     * 
     * @param dscl the listener to remove
     */
    public static void removeDataSourceConfigurationListener( DataSourceConfigurationChangeListener dscl ) {
        if( changeListeners == null ) {
            return;
        }
        changeListeners.remove( dscl );
    }

    /* package */static void notifyPropertyChanged( DataSourceConfiguration dsc, String key, String oldValue, String value ) {
        // Only configurations held in the temporary, user or system map are reported; session
        // configurations and unsaved ones are not. containsValue compares with equals.
        if( ( temporaryConfigurations != null && temporaryConfigurations.containsValue( dsc ) )
                || ( userConfigurations != null && userConfigurations.containsValue( dsc ) )
                || ( systemConfigurations != null && systemConfigurations.containsValue( dsc ) ) ) {
            // Null is treated as the empty string, so a change between null and "" is not
            // reported.
            if( oldValue == null ) {
                oldValue = "";
            }
            if( value == null ) {
                value = "";
            }
            if( changeListeners != null && !oldValue.equals( value ) ) {
                for( int i = 0; i < changeListeners.size(); i++ ) {
                    changeListeners.get( i ).propertyChanged( dsc, key, oldValue, value );
                }
            }
        }
    }

    /**
     * Method.
     * 
     * @param parentFrame Frame
     * @param dsc {@link DataSourceConfiguration}
     */
    public static void openDataSourceManagerDialog( Frame parentFrame, DataSourceConfiguration dsc ) {
        DataSourceManagerDialog.execute( parentFrame, dsc );
    }

    /**
     * Method.
     * @param parentFrame Frame
     * @param dsc {@link DataSourceConfiguration}
     */
    public static void openDataSourceManagerDialog( Dialog parentFrame, DataSourceConfiguration dsc ) {
        DataSourceManagerDialog.execute( parentFrame, dsc );
    }

    /**
     * Method.
     * 
     * @param parentFrame Frame
     * @param dsc {@link DataSourceConfiguration} dsc
     * @return DataSourceConfiguration
     */
    public static DataSourceConfiguration openReportDataSourceDialog( Frame parentFrame, DataSourceConfiguration dsc ) {
        return DataSourceStoreDialog.show( parentFrame, dsc );
    }

    static DataSourceConfigurationManager getInstance() {
        return instance;
    }
}
