package com.inet.report.config.datasource;

import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.lib.util.PreferencesUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ExceptionFactory;
import com.inet.report.ReportException;
import com.inet.report.config.datasource.swing.DataSourceConfigurationDialog;
import com.inet.report.config.datasource.swing.DataSourceManagerDialog;
import com.inet.report.config.datasource.swing.ReportDataSourceDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.servlet.http.HttpSession;

/**
 * This Class tasks with the managing of database connections.
 * 
 * It gives you the ability to manage {@link DataSourceConfiguration} objects,
 * that specify how to establish a database connection. Use
 * {@link DataSourceConfigurationManager} to save, remove or change connections
 * that you can use while (or before) creating reports.
 */
public class DataSourceConfigurationManager {

    private static ArrayList<DataSourceConfigurationChangeListener> listener;

    /**
     * The scope of a configuration that is not stored, e.g. a temporary copy for a check.
     * {@link #createDataSourceConfiguration(String, int)} only creates it.
     */
    public final static int NO_STORE = 0;

    /**
     * A Scope for Preferences , which refers to the shared storage.
     */
    public final static int SYSTEM_PREFERENCES = 1;

    /**
     * A Scope for Preferences , which refers to the private storage.
     */
    public final static int USER_PREFERENCES = 2;

    /**
     * A Scope for Preferences , which refers to both, the private and the
     * shared storage. This scope can not be used as a write scope.
     */
    public final static int ALL_PREFERENCES = 3;

    /**
     * A Scope for Preferences , which refers to the temporary storage. The
     * temporary Preferences will lost on application end.
     */
    public final static int TEMPORARY_PREFERENCES = 4;

    /**
     * A Scope for Preferences , which refers to the user session. This scope can
     * only be used for web applications.
     */
    public final static int USER_SESSION = 6;

    /**
     * A Scope for the configurations of the server application, stored in the persistence (entry
     * "datasources/&lt;UID&gt;" with the XML of the configuration).
     */
    public final static int APPLICATION = 7;

    private static HashMap<String, DataSourceConfiguration> applicationDataSourceConfigurations;

    private static HashMap<String, DataSourceConfiguration> systemDataSourceConfigurations;

    private static HashMap<String, DataSourceConfiguration> userDataSourceConfigurations;

    private static HashMap<String, DataSourceConfiguration> temporaryDataSourceConfigurations;

    private static volatile HashMap<String, DataSourceConfiguration> allDataSourceConfigurations = new HashMap<String, DataSourceConfiguration>();

    private static final String PREF_NODE_PATH = PreferencesUtils.getRelativePrefPath(DataSourceConfigurationManager.class);

    private static long[] timestamp = new long[2];

    private static long[] lastSync = new long[2];

    private static DataSourceConfigurationManager instance = new DataSourceConfigurationManager();

    static {
        temporaryDataSourceConfigurations = new HashMap<String, DataSourceConfiguration>();
        // Runs after the field initializers above, so allDataSourceConfigurations and the
        // timestamp arrays already exist; this first load fills the system and user maps before
        // any public method is called.
        reloadIfNeeded( ALL_PREFERENCES );
    }

    private DataSourceConfigurationManager() {
        super();
    }

    /*
     * Returns a HashMap with the names and DataSourceConfigurations of the
     * given scope.
     */
    private static HashMap<String, DataSourceConfiguration> getDataSourceConfigurationMap( int preferenceScope ) {
        reloadIfNeeded( preferenceScope );
        switch( preferenceScope ) {
            case SYSTEM_PREFERENCES:
                return systemDataSourceConfigurations;
            case USER_PREFERENCES:
                return userDataSourceConfigurations;
            // For ALL_PREFERENCES the cached merged map is returned directly unless the session
            // holds its own entries; then a fresh copy is made in which session entries override
            // names from every other scope.
            case ALL_PREFERENCES:
                try {
                    HttpSession session = SessionStore.getHttpSession();
                    if( session != null ) {
                        HashMap<String, DataSourceConfiguration> pref = null;
                        try {
                            // Reads the same attribute that USER_SESSION writes, so configurations
                            // saved with USER_SESSION are visible through ALL_PREFERENCES within
                            // that session.
                            pref = (HashMap<String, DataSourceConfiguration>)session.getAttribute( PREF_NODE_PATH );
                        } catch( IllegalStateException ise ){
                            // the HttpSession can not be used for the current request
                            if( BaseUtils.isDebug() ){
                                BaseUtils.debug( "Can't use session datasources: "+ise.getMessage() );
                            }
                        }
                        // An empty session map is treated like no session map, so the shared
                        // merged map is returned without copying.
                        if( pref != null && pref.size() > 0 ) {
                            HashMap<String, DataSourceConfiguration> result = new HashMap<String, DataSourceConfiguration>(
                                    allDataSourceConfigurations );
                            result.putAll( pref );
                            return result;
                        }
                    }
                } catch( NoClassDefFoundError error ) {
                    // no servlet api is available
                }
                return allDataSourceConfigurations;
            case TEMPORARY_PREFERENCES:
                return temporaryDataSourceConfigurations;
            case APPLICATION:
                return getApplicationConfigurations();
            case USER_SESSION:
                try {
                    HttpSession session = SessionStore.getHttpSession();
                    if( session == null ) {
                        throw new IllegalStateException( "No HttpSession avialable. You use the scope USER_SESSION outside of a servlet call." ); //$NON-NLS-1$
                    }
                    @SuppressWarnings("unchecked")
                    HashMap<String, DataSourceConfiguration> sessionDS = (HashMap<String, DataSourceConfiguration>)session.getAttribute( PREF_NODE_PATH );
                    // The session map is created lazily on first access and stored in the session,
                    // so later calls in the same session return the same object and changes to it
                    // persist for the session.
                    if( sessionDS == null ) {
                        sessionDS = new HashMap<String, DataSourceConfiguration>();
                        session.setAttribute( PREF_NODE_PATH, sessionDS );
                    }
                    return sessionDS;
                } catch( NoClassDefFoundError error ) {
                    // no servlet api is available
                    throw new IllegalStateException( "No HttpSession avialable. You use the scope USER_SESSION outside of a servlet call." ); //$NON-NLS-1$
                }
        }
        throw new IllegalArgumentException( "Invalid value for scope: "+String.valueOf( preferenceScope ) );
    }

    /**
     * Creates a unique name from the given name. This can be used in front of
     * {@link #saveDataSourceConfiguration(DataSourceConfiguration, int)} to
     * avoid exceptions of existing configurations.
     * 
     * @param name the name to unify
     * @param preferenceScope the scope
     * @return the unified name
     */
    public static String getUniqueName( String name, int preferenceScope ) {
        // Names are limited to 80 characters, cut before trimming; a suffix like " (12)" shortens
        // the base so the result stays within 80, e.g. an 80 character base becomes 75 characters
        // plus " (12)".
        if( name.length() > 80 ) {
            name = name.substring( 0, 80 );
        }
        name = name.trim();
        String newName = name;
        int counter = 1;
        // Tries " (1)", " (2)" and so on until no configuration of that name exists in the scope;
        // the base name is shortened in place, so later suffixes keep the shortened base.
        while( getDataSourceConfiguration( newName, preferenceScope ) != null ) {
            String str = " ("+counter+")";
            if( name.length()+str.length() > 80 ) {
                name = name.substring( 0, 80-str.length() );
            }
            newName = name+str;
            counter++;
        }
        return newName;
    }

    /**
     * Get the names of all managed DataSourceConfigurations.
     * 
     * @see #getDataSourceConfigurationNames(int)
     * @see #isReadable(int)
     * @see #isWriteable(int)
     * @see #getDataSourceConfigurations
     * @return Returns the names of all managed DataSourceConfigurations as a
     *         {@link String String} Array.
     */
    public static String[] getDataSourceConfigurationNames() {
        return getInstance().getDataSourceConfigurationNamesImpl( ALL_PREFERENCES );
    }

    /**
     * Get the names of all DataSourceConfigurations in a specified Preferences
     * scope.
     * 
     * @see #getDataSourceConfigurationNames()
     * @see #isReadable(int)
     * @see #isWriteable(int)
     * @see #getDataSourceConfigurations
     * @param preferenceScope the scope
     * @return Returns the names of these DataSourceConfigurations as a
     *         {@link String String} Array.
     */
    public static String[] getDataSourceConfigurationNames( int preferenceScope ) {
        return getInstance().getDataSourceConfigurationNamesImpl( preferenceScope );
    }

    String[] getDataSourceConfigurationNamesImpl( int preferenceScope ) {
        HashMap<String, DataSourceConfiguration> dataSourceConfigurations = getDataSourceConfigurationMap( preferenceScope );
        String[] result = new String[dataSourceConfigurations.size()];
        dataSourceConfigurations.keySet().toArray( result );
        return result;
    }

    /**
     * Get all DataSourceConfigurations of a specified Preferences scope.
     * 
     * @see #getDataSourceConfigurationNames()
     * @see #isReadable(int)
     * @see #isWriteable(int)
     * @see #getDataSourceConfiguration(String, int)
     * @param preferenceScope the scope
     * @return Returns all DataSourceConfigurations of a specified Preferences
     *         scope.
     */
    public static DataSourceConfiguration[] getDataSourceConfigurations( int preferenceScope ) {
        HashMap<String, DataSourceConfiguration> dataSourceConfigurations = getDataSourceConfigurationMap( preferenceScope );
        DataSourceConfiguration[] result = new DataSourceConfiguration[dataSourceConfigurations.size()];
        dataSourceConfigurations.values().toArray( result );
        return result;
    }

    /**
     * Get if a DataSourceConfiguration exists in any scope that {@link #getDataSource(String)} reads.
     * 
     * @param dataSourceConfigurationName the name
     * @return Return true, if a configuration with this name exists.
     */
    public static boolean exists( String dataSourceConfigurationName ) {
        return getDataSource( dataSourceConfigurationName ) != null;
    }

    /**
     * Returns a specified DataSourceConfiguration by its name.
     * 
     * @see #getDataSourceConfigurations(int)
     * @see #getDataSourceConfigurationNames(int)
     * @see #isWriteable(int)
     * @param preferenceScope the scope
     * @param configurationName the name of the data source configuration
     * @return Returns a specified DataSourceConfiguration or null if not
     *         exists.
     */
    public static DataSourceConfiguration getDataSourceConfiguration( String configurationName, int preferenceScope ) {
        return getDataSourceConfigurationMap( preferenceScope ).get( configurationName );
    }

    /**
     * Returns the configured data source with the highest priority: USER_SESSION (within a session), TEMPORARY,
     * APPLICATION, USER, SYSTEM.
     * @param name the name of the data source configuration
     * @return the first found configuration or null
     */
    public static DataSourceConfiguration getDataSource( String name ) {
        for( int scope : new int[] { USER_SESSION, TEMPORARY_PREFERENCES, APPLICATION, USER_PREFERENCES, SYSTEM_PREFERENCES } ) {
            DataSourceConfiguration dsc = isReadable( scope ) ? getDataSourceConfiguration( name, scope ) : null;
            if( dsc != null ) {
                return dsc;
            }
        }
        return null;
    }

    /**
     * Returns the configuration with the given UID from the temporary, application, user or system scope.
     * @param uid the UID, can be null
     * @return the configuration or null
     */
    public static DataSourceConfiguration getDataSource( GUID uid ) {
        if( uid == null ) {
            return null;
        }
        for( int scope : new int[] { TEMPORARY_PREFERENCES, APPLICATION, USER_PREFERENCES, SYSTEM_PREFERENCES } ) {
            for( DataSourceConfiguration dsc : getDataSourceConfigurationMap( scope ).values() ) {
                if( uid.equals( dsc.getUID() ) ) {
                    return dsc;
                }
            }
        }
        return null;
    }

    /**
     * Reads the application scope from the persistence on first use.
     * @return the configurations of the application scope by name
     */
    private static synchronized HashMap<String, DataSourceConfiguration> getApplicationConfigurations() {
        if( applicationDataSourceConfigurations == null ) {
            HashMap<String, DataSourceConfiguration> configs = new HashMap<String, DataSourceConfiguration>();
            for( PersistenceEntry entry : Persistence.getRecoveryEnabledInstance().resolve( "datasources" ).getChildren() ) {
                try {
                    InputStream in = entry.getInputStream();
                    if( in == null ) {
                        continue;
                    }
                    for( DataSourceConfiguration dsc : new DataSourceConfigurationXMLFileStore( in ).readDataSourceConfigurationFromXML() ) {
                        dsc.setUID( GUID.valueOf( entry.getName() ) );
                        dsc.setScope( APPLICATION );
                        configs.put( dsc.getConfigurationName(), dsc );
                    }
                } catch( Exception e ) {
                    BaseUtils.warning( e );
                }
            }
            applicationDataSourceConfigurations = configs;
        }
        return applicationDataSourceConfigurations;
    }

    /**
     * Returns TRUE, if the given Preferences scope is write enabled.
     * 
     * @param preferenceScope the scope
     * @return Returns a preference store is write enabled.
     */
    public static boolean isWriteable( int preferenceScope ) {
        return isWriteable( preferenceScope, PREF_NODE_PATH );
    }

    private static boolean isWriteable( int preferenceScope, String InternalNodeName ) {
        switch( preferenceScope ) {
            case SYSTEM_PREFERENCES:
                return PreferencesUtils.isSystemWriteable( InternalNodeName );
            case USER_PREFERENCES:
                return PreferencesUtils.isUserWriteable( InternalNodeName );
            case ALL_PREFERENCES:
                // ALL_PREFERENCES is a combined read view and is never writable.
                return false;
            case TEMPORARY_PREFERENCES:
            case APPLICATION:
                return true;
            case USER_SESSION:
                try {
                    // For USER_SESSION the check creates the session map as a side effect and
                    // returns false outside a servlet call.
                    return getDataSourceConfigurationMap( preferenceScope ) != null;
                } catch( IllegalStateException ise ) {
                    return false;
                }
        }
        throw new IllegalArgumentException( "Invalid value for scope: "+String.valueOf( preferenceScope ) );
    }

    /**
     * Returns TRUE, if the given Preferences scope is read enabled.<br>
     * 
     * @param preferenceScope the scope
     * @return Returns TRUE, if the given Preferences scope is read enabled.
     */
    public static boolean isReadable( int preferenceScope ) {
        switch( preferenceScope ) {
            case SYSTEM_PREFERENCES:
                return PreferencesUtils.isSystemReadable( PREF_NODE_PATH );
            case USER_PREFERENCES:
                return PreferencesUtils.isUserReadable( PREF_NODE_PATH );
            case ALL_PREFERENCES:
                // Readable only if both the system and the user store can be read.
                return PreferencesUtils.isSystemReadable( PREF_NODE_PATH ) && PreferencesUtils.isUserReadable( PREF_NODE_PATH );
            case TEMPORARY_PREFERENCES:
            case APPLICATION:
                return true;
            case USER_SESSION:
                try {
                    return getDataSourceConfigurationMap( preferenceScope ) != null;
                } catch( IllegalStateException ise ) {
                    return false;
                }
        }
        throw new IllegalArgumentException( "Invalid value for scope: "+String.valueOf( preferenceScope ) );
    }

    /**
     * Returns TRUE if a configurations exists in the specified Preferences scope.
     * 
     * @param dataSourceConfigurationName the name of a configuration
     * @param preferenceScope the scope
     * @return Returns TRUE if a configurations exists in the specified
     *         Preferences scope
     */
    public static boolean exists( String dataSourceConfigurationName, int preferenceScope ) {
        return getDataSourceConfiguration( dataSourceConfigurationName, preferenceScope ) != null;
    }

    /*
     * @param dsc the DataSourceConfiguration to store
     * @param prefScope the Preferences scope to store in
     * 
     * @param skipExisting set true, if you want to keep the current settings
     * in the preference store, else existing names are saved under a unique name
     * 
     * @throws SecurityException Throws a Security exception, if a preference
     * store is write protected
     */
    private static void saveDataSourceConfigurations( DataSourceConfiguration[] dscArray, int prefScope, boolean skipExisting ) throws SecurityException {
        for( int i = 0; i<dscArray.length; i++ ) {
            // Existing names are either skipped or replaced by a copy under a unique name; the
            // copy is written back into the caller's array, so listeners and the caller see the
            // renamed object.
            if( exists( dscArray[i].getConfigurationName(), prefScope ) ) {
                if( skipExisting ) {
                    continue;
                }
                String newName = getUniqueName( dscArray[i].getConfigurationName(), prefScope );
                DataSourceConfiguration dsc = new DataSourceConfiguration( newName );
                dsc.addProperties( dscArray[i].getProperties() );
                dscArray[i] = dsc;
            }
            // Listeners are told about each configuration right after it is saved, one at a time,
            // not after the whole batch.
            saveDataSourceConfiguration( dscArray[i], prefScope );
            if( listener != null ) {
                for( int i2 = 0; i2<listener.size(); i2++ ) {
                    listener.get( i2 ).addedDataSourceConfiguration( dscArray[i] );
                }
            }
        }
    }

    /**
     * Stores a DataSourceConfiguration in the specified Preferences scope
     * 
     * @param dsc the DataSourceConfiguration to save
     * @param prefScope the Preferences scope to store in
     * @throws SecurityException Throws a Security exception, if a preference
     *             store is write protected
     */
    @Deprecated
    public static void saveDataSourceConfiguration( DataSourceConfiguration dsc, int prefScope ) throws SecurityException {
        if( dsc == null ) {
            throw new NullPointerException( "[DataSourceConfigurationManager - saveDataSourceConfiguration(DataSourceConfiguration, int)] "
                   +"Parameter 'dsc' must not bo null" );
        }
        if( prefScope == ALL_PREFERENCES ) {
            throw new IllegalArgumentException( "Invalid value for parameter 'preferenceScope'" );
        }

        // Both the scope root and the node of this configuration must be writable, otherwise
        // nothing is changed and a SecurityException is thrown.
        if( !isWriteable( prefScope ) || !isWriteable( prefScope, PREF_NODE_PATH+"/"+dsc.getConfigurationName() ) ) {
            throw new SecurityException( "Preferences node for data source '"+dsc.getConfigurationName()+"' was write protected!" );
        }

        HashMap<String, DataSourceConfiguration> databaseConfigurations = getDataSourceConfigurationMap( prefScope );

        // getNode returns null for the temporary and session scopes, so for them only the
        // in-memory map is updated and nothing is written to preferences.
        Preferences prefs = getNode( prefScope, true );
        if( prefs != null ) {
            Preferences sub = prefs.node( dsc.getConfigurationName() );
            Properties properties = dsc.getProperties();

            boolean savePassword = dsc.isSavePassword();
            Enumeration< ? > names = properties.keys();
            while( names.hasMoreElements() ) {
                String name = (String)names.nextElement();
                String value = properties.getProperty( name );

                // The password is stored encrypted, and only if the configuration says so;
                // otherwise any earlier stored password is removed from the node.
                if( name.equals( "password" ) ) { //$NON-NLS-1$
                    if( !savePassword ) {
                        sub.remove( name );
                        continue;
                    }
                    value = BaseUtils.encrypt( value );
                }

                // Empty keys are skipped because a preferences node does not accept an empty key
                // name.
                if( name.length() > 0 )
                    sub.put( name, value );
            }
            // Updating the timestamp makes other processes' reloadIfNeeded notice the change and
            // reread the scope.
            prefs.put( "timestamp", String.valueOf( System.currentTimeMillis() ) ); //$NON-NLS-1$
            try {
                prefs.flush();
            } catch( BackingStoreException e ) {
                if( BaseUtils.isError() ) {
                    BaseUtils.error( "[DataSourceConfigurationManager] save configuration failed" );
                }
            }
        }
        dsc.setScope( prefScope );
        if( prefScope == APPLICATION ) {
            // the XML of the configuration under its UID, so the id survives a restart
            StringBuilder sb = new StringBuilder( "<DataSourceConfigurations>\n" );
            DataSourceConfigurationXMLFileStore.saveToReportXMLFile( dsc, sb, 1 );
            Persistence.getRecoveryEnabledInstance().resolve( "datasources" ).resolve( dsc.getUID().toString() )
                .setString( sb.append( "</DataSourceConfigurations>" ).toString() );
            databaseConfigurations.put( dsc.getConfigurationName(), dsc );
        }
        // Compares by value so that saving the same object again under the same name does not
        // replace it; the merged map is rebuilt afterwards in any case.
        if( !databaseConfigurations.containsValue( dsc ) ) {
            databaseConfigurations.put( dsc.getConfigurationName(), dsc );
        }
        setAllDataSourceConfigurationsMap();
    }

    /**
     * Creates a new DataSourceConfiguration object, which is nearly empty.
     * Save it afterwards with the
     * {@link #saveDataSourceConfiguration(DataSourceConfiguration, int)} to
     * store the properties and then you can enhance the Object without reusing
     * the save method.
     * 
     * @param configurationName the name of the DataSourceConfiguration; if it
     *            already exists in the scope a unique name is used
     * @param preferenceScope the scope
     * @throws SecurityException if creating is prohibited.
     * @return Returns the created and stored object. <b>This method saves the
     *         object automatically a the end.</b>
     * @see DataSourceConfiguration#addProperties(java.util.Properties)
     */
    public static DataSourceConfiguration createDataSourceConfiguration( String configurationName, int preferenceScope ) throws SecurityException {
        if( preferenceScope == NO_STORE ) {
            return new DataSourceConfiguration( configurationName );
        }
        if( configurationName == null )
            throw new NullPointerException( "[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)] The parameter 'configurationName' must not be  null." );
        configurationName = configurationName.trim();
        if( configurationName.length() == 0 )
            throw new IllegalArgumentException( "[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)] The parameter 'configurationName' must not be empty." );
        if( preferenceScope == ALL_PREFERENCES )
            throw new IllegalArgumentException( "[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)] Invalid value for parameter 'preferenceScope'" );
        // A clashing name is replaced by a unique one instead of failing, so the returned object
        // may carry a different name than the one passed in.
        if( getDataSourceConfiguration( configurationName, preferenceScope ) != null ) {
            // value exits create name
            configurationName = getUniqueName( configurationName, preferenceScope );
        }
        DataSourceConfiguration dsc = new DataSourceConfiguration( configurationName );
        saveDataSourceConfiguration( dsc, preferenceScope );
        if( listener != null ) {
            for( int i = 0; i<listener.size(); i++ ) {
                listener.get( i ).addedDataSourceConfiguration( dsc );
            }
        }
        return dsc;
    }

    /**
     * Remove a datasource configurations from the manager
     * 
     * @param dsConfigurations array of datasource configurations
     * @param preferenceScope the scope
     */
    public static void removeDatasourceConfigurations( DataSourceConfiguration[] dsConfigurations, int preferenceScope ) {
        for( int i = 0; i<dsConfigurations.length; i++ ) {
            removeDatasourceConfiguration( dsConfigurations[i].getConfigurationName(), preferenceScope );
        }
    }

    /**
     * Remove a datasource configurations from the manager
     * 
     * @param configurationName the name
     * @param preferenceScope the scope
     */
    public static void removeDatasourceConfiguration( String configurationName, int preferenceScope ) {
        if( configurationName == null || configurationName.length() == 0 ) {
            throw new IllegalArgumentException( "[DataSourceConfigurationManager - removeDatasourceConfiguration(String, int)] The parameter 'configurationName' must not be "
                   +"empty or null" );
        }
        // A name not found in the scope returns quietly, before the scope and write checks, so
        // ALL_PREFERENCES with an unknown name does not throw.
        DataSourceConfiguration dsc = getDataSourceConfiguration( configurationName, preferenceScope );
        if( dsc == null ) {
            return;
        }
        if( preferenceScope == ALL_PREFERENCES ) {
            throw new IllegalArgumentException( "Invalid value for parameter 'preferenceScope'" );
        }
        if( !isWriteable( preferenceScope ) || !isWriteable( preferenceScope, PREF_NODE_PATH+"/"+dsc.getConfigurationName() ) ) {
            throw new SecurityException( "Preferences node for data source '"+dsc.getConfigurationName()+"' was write protected!" );
        }
        HashMap<String, DataSourceConfiguration> databaseConfigurations = getDataSourceConfigurationMap( preferenceScope );
        Preferences prefs = getNode( preferenceScope, true );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[DataSourceConfigurationManager] remove configuration \""+configurationName+"\"" );
        }
        if( prefs != null ) {
            try {
                // Removes the whole child node of this configuration, then updates the timestamp
                // so other processes reload.
                prefs.node( dsc.getConfigurationName() ).removeNode();
                prefs.put( "timestamp", String.valueOf( System.currentTimeMillis() ) ); //$NON-NLS-1$
                prefs.flush();
            } catch( BackingStoreException e ) {
                if( BaseUtils.isError() ) {
                    BaseUtils.error( "[DataSourceConfigurationManager] remove configuration failed" );
                }
            }
        }
        if( preferenceScope == APPLICATION ) {
            Persistence.getRecoveryEnabledInstance().resolve( "datasources" ).resolve( dsc.getUID().toString() ).deleteValue();
        }
        databaseConfigurations.remove( dsc.getConfigurationName() );
        setAllDataSourceConfigurationsMap();
        if( listener != null ) {
            for( int i = 0; i<listener.size(); i++ ) {
                // Null listener entries are skipped here, unlike the other notification loops in
                // this class.
                if( listener.get( i ) != null )
                    listener.get( i ).removedDataSourceConfiguration( dsc );
            }
        }
    }

    /**
     * Remove a datasource configuration from the scope it was saved in or read from. A configuration that is not
     * stored is left alone.
     *
     * @param dsc the configuration
     */
    public static void removeDatasourceConfiguration( DataSourceConfiguration dsc ) {
        if( dsc.getScope() != NO_STORE ) {
            removeDatasourceConfiguration( dsc.getConfigurationName(), dsc.getScope() );
        }
    }

    /**
     * Export the given DataSources as XML to a stream
     *
     * @param dscArray the DataSources to export
     * @param out the stream, closed at the end
     * @throws ReportException if writing fails
     */
    public static void exportDataSourceConfigurations( DataSourceConfiguration[] dscArray, OutputStream out ) throws ReportException {
        new DataSourceConfigurationXMLFileStore( out ).saveDataSourceConfigurationToXML( dscArray );
    }

    /**
     * Import all DataSources from a XML stream into the given scope. Existing names are not overwritten, the imported
     * ones get a unique name.
     *
     * @param preferenceScope the scope to save in
     * @param in the XML stream
     * @return the saved configurations
     * @throws ReportException if the stream is no valid data source XML
     */
    public static DataSourceConfiguration[] importDataSourceConfigurations( int preferenceScope, InputStream in ) throws ReportException {
        DataSourceConfiguration[] dscArray = new DataSourceConfigurationXMLFileStore( in ).readDataSourceConfigurationFromXML();
        saveDataSourceConfigurations( dscArray, preferenceScope, false );
        return dscArray;
    }

    /**
     * Export <b>all</b> given DataSources to a File
     * 
     * @param dscArray an Array with all DataSources, which have to export
     * @param exportFile the File to export to
     */
    public static void exportDataSourceConfigurations( DataSourceConfiguration[] dscArray, File exportFile ) {
        DataSourceConfigurationXMLFileStore dscxmlfs = new DataSourceConfigurationXMLFileStore( exportFile );
        try {
            dscxmlfs.saveDataSourceConfigurationToXML( dscArray );
        } catch( ReportException e ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( "[DataSourceConfigurationManager] data source configuration export failed" );
            }
        }
    }

    /**
     * Import all DataSources from a xml Document
     * 
     * @param sharedPreferences Preference scope to save in
     * @param importFile the file
     * @throws ReportException if can't read the file
     * 
     */
    public static void forceImportDataSourceConfigurations( int sharedPreferences, File importFile ) throws ReportException, SecurityException {
        DataSourceConfigurationXMLFileStore dscxmlfs = new DataSourceConfigurationXMLFileStore( importFile );
        DataSourceConfiguration[] dscArray = dscxmlfs.readDataSourceConfigurationFromXML();
        // overwrite existing configurations
        for( DataSourceConfiguration dsc : dscArray ) {
            if( exists( dsc.getConfigurationName(), sharedPreferences ) ) {
                removeDatasourceConfiguration( dsc.getConfigurationName(), sharedPreferences );
            }
        }
        // skipExisting is true because clashing names were just removed; a name that remains only
        // blocks saving if it is still present in the target scope.
        saveDataSourceConfigurations( dscArray, sharedPreferences, true );
    }

    /**
     * Import all {@link DataSourceConfiguration}s from a XML Document, save the
     * settings to the given Preferences scope. This method does not overwrite
     * existing settings.
     * 
     * @param sharedPreferences Preference scope to save in
     * @param importFile the file
     * @throws ReportException if can't read the file
     * 
     */
    public static void importDataSourceConfigurations( int sharedPreferences, File importFile ) throws ReportException {
        importDataSourceConfigurations( sharedPreferences, importFile, false );
    }

    /**
     * Import all {@link DataSourceConfiguration}s from a XML Document, save the
     * settings to the given Preferences scope. This method does not overwrite
     * existing settings.
     * 
     * @param sharedPreferences Preference scope to save in
     * @param importFile the file
     * @param skipExisting if set to true, existing {@link DataSourceConfiguration}s are skipped, else the imported
     *            ones are saved under a unique name
     * @throws ReportException if can't read the file
     * 
     */
    public static void importDataSourceConfigurations( int sharedPreferences, File importFile, boolean skipExisting ) throws ReportException, SecurityException {
        DataSourceConfigurationXMLFileStore dscxmlfs = new DataSourceConfigurationXMLFileStore( importFile );
        DataSourceConfiguration[] dscArray = dscxmlfs.readDataSourceConfigurationFromXML();

        saveDataSourceConfigurations( dscArray, sharedPreferences, skipExisting );
    }

    /**
     * With hardStop true the temporary and session scopes yield null, meaning they have no
     * preferences node; with false, and for any unknown scope, an invalid argument exception is
     * thrown.
     */
    private static Preferences getNode( int preferenceScope, boolean hardStop ) throws IllegalArgumentException {
        switch( preferenceScope ) {
            case SYSTEM_PREFERENCES:
                Preferences systemRoot = PreferencesUtils.systemRoot();
                return systemRoot.node( PREF_NODE_PATH );
            case USER_PREFERENCES:
                Preferences userRoot = PreferencesUtils.userRoot();
                return userRoot.node( PREF_NODE_PATH );
            case TEMPORARY_PREFERENCES:
            case USER_SESSION:
            case APPLICATION:
                if( hardStop ) {
                    return null;
                }
                break;
            default:
                break;
        }
        throw ExceptionFactory.createInvalidArgumentException( preferenceScope, "preferenceScope", null ); //$NON-NLS-1$
    }

    /**
     * Read the Preferences store for saved DataSourceConfigurations
     * 
     * @param preferenceScope the scope
     * @return the HashMap with the DataSourceConfigurations specified by the
     *         name
     */
    private static HashMap<String, DataSourceConfiguration> readDataSourceConfigurations( int preferenceScope ) {
        HashMap<String, DataSourceConfiguration> dataSourceConfigurations = new HashMap<String, DataSourceConfiguration>();
        // An unreadable scope gives an empty map and a warning instead of an exception, so the
        // scope simply appears to have no configurations.
        if( !isReadable( preferenceScope ) ) {
            BaseUtils.warning( "can not read from Preferences to get datasource info!" );
            return dataSourceConfigurations;
        }
        Preferences prefs = getNode( preferenceScope, false );
        try {
            String[] subNodes = prefs.childrenNames();
            if( subNodes.length > 0 ) {
                for( int i = 0; i<subNodes.length; i++ ) {
                    String subNode = subNodes[i];
                    Preferences dataSourceNode = prefs.node( subNode );
                    dataSourceNode.sync();
                    String[] propertyNames = dataSourceNode.keys();
                    // A child node without any keys is deleted from the store as a broken entry; a
                    // failure here is only printed and reading goes on.
                    if( propertyNames.length == 0 ) {
                        // delete broken data source setting if given
                        try {
                            dataSourceNode.removeNode();
                            dataSourceNode.flush();
                        } catch( Throwable e ) {
                            BaseUtils.printStackTrace( e );
                        }
                    } else {
                        DataSourceConfiguration dsc = new DataSourceConfiguration( subNode );
                        dsc.setScope( preferenceScope );
                        // Quiet mode while filling properties keeps the load from being reported
                        // as property changes.
                        dsc.setQuiet( true );
                        dataSourceConfigurations.put( subNode, dsc );
                        for( int j = 0; j<propertyNames.length; j++ ) {
                            String value = dataSourceNode.get( propertyNames[j], "" ); //$NON-NLS-1$
                            if( propertyNames[j].equals( "password" ) ) { //$NON-NLS-1$
                                // Stored passwords are decrypted on read, matching the encryption
                                // done when saving.
                                value = BaseUtils.decrypt( value );
                            }
                            dsc.addProperty( propertyNames[j], value );
                        }
                        dsc.setQuiet( false );
                    }
                }
                // all Properties loaded
            } else if( BaseUtils.isDebug() ) {
                // Only system and user scopes reach here, so anything other than system is
                // reported as user.
                String scope = preferenceScope == SYSTEM_PREFERENCES ? " system " : " user ";
                BaseUtils.debug( "no datasource configuration for"+scope+"scope" );
            }
        } catch( BackingStoreException e ) {
            if( BaseUtils.isError() ) {
                BaseUtils.error( "[DataSourceConfigurationManager] - load configuration failed" );
            }
        }
        return dataSourceConfigurations;
    }

    /**
     * Later putAll calls win, so a name present in several scopes resolves to the temporary entry
     * first, then user, then system.
     */
    private static void setAllDataSourceConfigurationsMap() {
        HashMap<String, DataSourceConfiguration> all = new HashMap<String, DataSourceConfiguration>( systemDataSourceConfigurations );
        all.putAll( userDataSourceConfigurations );
        all.putAll( temporaryDataSourceConfigurations );
        allDataSourceConfigurations = all;
    }

    private static void reloadIfNeeded( int preferenceScope ) throws IllegalArgumentException {
        int k;
        switch( preferenceScope ) {
            case SYSTEM_PREFERENCES:
                k = 0;
                break;
            case USER_PREFERENCES:
                k = 1;
                break;
            case ALL_PREFERENCES:
                reloadIfNeeded( SYSTEM_PREFERENCES );
                reloadIfNeeded( USER_PREFERENCES );
                return;
            case TEMPORARY_PREFERENCES:
            case USER_SESSION:
            case APPLICATION:
                return;
            default:
                throw ExceptionFactory.createInvalidArgumentException( preferenceScope, "preferenceScope", null ); //$NON-NLS-1$
        }
        // Polls each scope at most once every 30 seconds (30000 ms); calls inside that window
        // return the cached maps without touching the preferences backend.
        if( lastSync[k]+30000>=System.currentTimeMillis() ) {
            // to many requests. we do not need to check the timesamp for changes
            return;
        }
        try {
            // Set before the backend call so that a failure still counts as a sync and is not
            // retried until 30 seconds have passed.
            lastSync[k] = System.currentTimeMillis();
            Preferences prefs = getNode( preferenceScope, false );
            if( isReadable( preferenceScope ) ) {
                prefs.sync();
            }
            // The timestamp key on the scope root node is written by every save and remove; a
            // missing key gives -1, so an empty store still differs from the initial 0 once and is
            // read.
            String timestampString = prefs.get( "timestamp", "-1" ); //$NON-NLS-1$
            long newTimestamps = Long.parseLong( timestampString );
            // Only a changed timestamp triggers the full read of all child nodes; a save that does
            // not touch the timestamp key is not picked up by other processes.
            if( timestamp[k] != newTimestamps ) {
                // something has changed
                timestamp[k] = newTimestamps;
                HashMap<String, DataSourceConfiguration> dataSourceConfigurations;
                try {
                    dataSourceConfigurations = readDataSourceConfigurations( preferenceScope );
                } catch( Throwable t ) {
                    if( BaseUtils.isWarning() ) {
                        BaseUtils.warning( t );
                    }
                    dataSourceConfigurations = new HashMap<String, DataSourceConfiguration>();
                    // prevent from continues error messages
                    lastSync[k] = Long.MAX_VALUE - 300000L;
                }
                setDataSources( preferenceScope, dataSourceConfigurations );
            }
        } catch( BackingStoreException e ) {
            // something goes wrong
            setDataSources( preferenceScope, new HashMap<String, DataSourceConfiguration>() );
            BaseUtils.printStackTrace( e );
        } catch( SecurityException e ) {
            // something goes wrong
            setDataSources( preferenceScope, new HashMap<String, DataSourceConfiguration>() );
            BaseUtils.printStackTrace( e );
        }
    }

    private static void setDataSources( int preferenceScope, HashMap<String, DataSourceConfiguration> dataSources ) {
        switch( preferenceScope ) {
            case SYSTEM_PREFERENCES:
                systemDataSourceConfigurations = dataSources;
                break;
            case USER_PREFERENCES:
                userDataSourceConfigurations = dataSources;
                break;
            case TEMPORARY_PREFERENCES:
            case USER_SESSION:
            case ALL_PREFERENCES:
            default:
                // nothing to do
                break;
        }
        // The merged map is rebuilt only once both persistent maps exist; during the first
        // ALL_PREFERENCES load the system map is set before the user map, so the merge waits for
        // the second call.
        if( systemDataSourceConfigurations != null && userDataSourceConfigurations != null ) {
            setAllDataSourceConfigurationsMap();
        }
    }

    /**
     * Create a new reference to the DataSourceConfigurationChangeListener in the listener
     * ArrayList of this class
     * 
     * @param dscl a new DataSourceConfigurationChangeListener
     */
    public static void addDataSourceConfigurationListener( DataSourceConfigurationChangeListener dscl ) {
        // The listener list is created on first registration; adding the same listener twice makes
        // it receive every event twice.
        if( listener == null ) {
            listener = new ArrayList<DataSourceConfigurationChangeListener>();
        }
        listener.add( dscl );
    }

    /**
     * Creates a DataSourceConfigurationChangeListener array with all current
     * listeners of this class
     * 
     * @return all listeners as DataSourceConfigurationChangeListener array
     */
    public static DataSourceConfigurationChangeListener[] getDataSourceConfigurationListeners() {
        if( listener == null ) {
            return new DataSourceConfigurationChangeListener[0];
        }
        return listener.toArray( new DataSourceConfigurationChangeListener[listener.size()] );
    }

    /**
     * Removes all references to the delivered
     * DataSourceConfigurationChangeListener
     * 
     * @param dscl all references to this object will be deleted
     */
    public static void removeDataSourceConfigurationListener( DataSourceConfigurationChangeListener dscl ) {
        if( listener == null ) {
            return;
        }
        // ArrayList.remove drops only the first equal entry, so a listener added twice stays
        // registered once.
        listener.remove( dscl );
    }

    static void firePropertyChangedEvent( DataSourceConfiguration dsc, String key, String oldValue, String newValue ) {
        // Events are sent only for configuration objects held in one of the managed maps;
        // session-only configurations and objects not managed here produce no event.
        if( (temporaryDataSourceConfigurations != null && temporaryDataSourceConfigurations.containsValue( dsc ))
            || (userDataSourceConfigurations != null && userDataSourceConfigurations.containsValue( dsc ))
            || (systemDataSourceConfigurations != null && systemDataSourceConfigurations.containsValue( dsc )) ) {
            // Nulls count as empty strings, so a change from null to empty, or between nulls,
            // sends no event.
            if( oldValue == null ) {
                oldValue = "";
            }
            if( newValue == null ) {
                newValue = "";
            }
            if( listener != null && !oldValue.equals( newValue ) ) {
                for( int i = 0; i<listener.size(); i++ ) {
                    listener.get( i ).propertyChanged( dsc, key, oldValue, newValue );
                }
            }
        }
    }

    /**
     * opens a dialog to edit the settings of the given DataSourceConfiguration
     * 
     * @param parent the parent window, or null if no parent defined
     * @param modelDsc the DataSourceConfiguration to edit
     */
    public static void openDataSourceManagerDialog( Frame parent, DataSourceConfiguration modelDsc ) {
        DataSourceManagerDialog.execute( parent, modelDsc );
    }

    /**
     * opens a dialog to edit the settings of the given DataSourceConfiguration
     * 
     * @param parent the parent window, or null if no parent defined
     * @param modelDsc the DataSourceConfiguration to edit
     */
    public static void openDataSourceManagerDialog( Dialog parent, DataSourceConfiguration modelDsc ) {
        DataSourceManagerDialog.execute( parent, modelDsc );
    }

    /**
     * opens a dialog to edit the join info of the given DataSourceConfiguration
     * 
     * @param parent the parent frame
     * @param dsc the DataSourceConfiguration to edit
     * @return the changed configuration
     */
    public static DataSourceConfiguration openReportDataSourceDialog( Frame parent, DataSourceConfiguration dsc ) {
        return ReportDataSourceDialog.execute( parent, dsc );
    }

    /**
     * Open a dialog to set the datasource
     * 
     * @param parent the parent frame
     * @param dsc the DataSourceConfiguration to edit
     * @param shortDescription the message to inform the user
     * @return the changed configuration
     * @deprecated use either {@link #openReportDataSourceDialog(java.awt.Frame, DataSourceConfiguration)}
     *             or {@link #openDataSourceManagerDialog(java.awt.Frame, DataSourceConfiguration)}
     */
    @Deprecated
    public static DataSourceConfiguration openDataSourceConfigurationDialog( Frame parent, DataSourceConfiguration dsc, String shortDescription ) {
        // Goes through the instance so that a replacement set with setInstance can change the
        // dialog behaviour.
        return instance.openDatasourceConfigDialog( parent, dsc, shortDescription );
    }

    /**
     * Open a dialog to set the datasource
     * 
     * @param parent the parent frame
     * @param dsc the DataSourceConfiguration to edit
     * @param shortDescription the message to inform the user
     * @return the changed configuration
     */
    @Deprecated
    DataSourceConfiguration openDatasourceConfigDialog( Frame parent, DataSourceConfiguration dsc, String shortDescription ) {
        return DataSourceConfigurationDialog.execute( parent, dsc, shortDescription );
    }

    /**
     * Install a new instance.
     * 
     * @param newInstance the new intance
     */
    static void setInstance( DataSourceConfigurationManager newInstance ) {
        // Replacing the instance affects the name lookup and the deprecated dialog method; the
        // other methods are static and ignore it.
        instance = newInstance;
    }

    /**
     * Get the current instance.
     * 
     * @return current instance
     */
    static DataSourceConfigurationManager getInstance() {
        return instance;
    }
}
