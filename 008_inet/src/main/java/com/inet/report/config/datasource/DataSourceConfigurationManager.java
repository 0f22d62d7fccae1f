package com.inet.report.config.datasource;

import com.inet.lib.util.PreferencesUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;

import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Managing class for data source configurations. If a new data source
 * configuration is added the DataSourceConfigurationManager
 * is notifying added listeners. Also removing a data source configuration is
 * only done by the DataSourceConfigurationManager to notify also all
 * registered listeners about this change.
 * <p>
 * If you only want to change the properties of an existing
 * DataSourceConfiguration the normal way with directly using
 * {@link DataSourceConfiguration#addProperty(String, String)} is enough.
 * If you add a new configuration or remove an existing configuration you must use the
 * DataSourceConfigurationManager class.
 * </p>
 * <p>
 * The DataSourceConfigurationManager offers a method to execute an example
 * dialog to open an existing or creating a new datasource configuration.
 * </p>
 */
public class DataSourceConfigurationManager
{

    // registered listeners
    private static ArrayList<DataSourceConfigurationChangeListener> listeners;

    /**
     * Id for the operating system preferences. If you want to store the
     * configuration under Windows this is the configuration data added e.g. to
     * the Windows Registry.
     */
    public static final int SYSTEM_PREFERENCES = 1;

    /**
     * Id for the user preferences. If you want to store the configuration
     * under Windows this is user specific configuration data added e.g. to the
     * Windows Registry.
     */
    public static final int USER_PREFERENCES = 2;

    /**
     * Id for both, the system and user preferences.
     *
     * @see #SYSTEM_PREFERENCES
     * @see #USER_PREFERENCES
     */
    public static final int ALL_PREFERENCES = 3;

    /**
     * Id for temporary preferences. If you want to store configurations
     * temporary only for the current VM.
     *
     */
    public static final int TEMPORARY_PREFERENCES = 4;

    /**
     * All data source configurations that are stored in the system
     * preferences.
     */
    private static HashMap<String, DataSourceConfiguration> systemConfigurations;

    /**
     * All data source configurations that are stored in the user
     * preferences.
     */
    private static HashMap<String, DataSourceConfiguration> userConfigurations;

    /**
     * All data source configurations that are stored in the temporary preferences.
     * If you want to store configurations temporary only for the current VM such
     * configurations will be stored here.
     */
    private static HashMap<String, DataSourceConfiguration> temporaryConfigurations;

    /**
     * All data source configurations that are stored in the system and user
     * preferences or are only created but not yet stored in the Preferences
     */
    private static volatile HashMap<String, DataSourceConfiguration> allConfigurations = new HashMap<String, DataSourceConfiguration>();

    /**
     * Relative preference path derived from this class; every system and user node used here lives
     * below it, one child node per configuration name.
     */
    private final static String preferencePath = PreferencesUtils.getRelativePrefPath( DataSourceConfigurationManager.class );

    /**
     * Loads both persistent scopes once per VM. A failure in one scope is logged and leaves that
     * scope empty, so the class still initializes and the other scope stays usable.
     */
    static
    {
        // load system configurations
        try
        {
            systemConfigurations = loadConfigurations( SYSTEM_PREFERENCES );
        }
        catch ( Throwable e )
        {
            if( BaseUtils.isErrorEnabled() )
            {
                BaseUtils.error( e );
            }
            // Fallback to an empty map so later lookups never see a null map for this scope.
            systemConfigurations = new HashMap<String, DataSourceConfiguration>();
        }
        // load user configurations
        try
        {
            userConfigurations = loadConfigurations( USER_PREFERENCES );
        }
        catch ( Throwable e )
        {
            if( BaseUtils.isErrorEnabled() )
            {
                BaseUtils.error( e );
            }
            userConfigurations = new HashMap<String, DataSourceConfiguration>();
        }

        // initializes the temporary configurations but do NOT load them from Preferences
        temporaryConfigurations = new HashMap<String, DataSourceConfiguration>();

        // merge system and user configurations together
        refreshAllConfigurations();
    }

    // overwrite constructor for hiding
    private DataSourceConfigurationManager()
    {
    }

    /**
     * Maps a scope constant to its in-memory map. ALL_PREFERENCES returns the merged view, which
     * is rebuilt on every save and remove, so writing into it directly is lost on the next
     * refresh. Unknown scopes throw IllegalArgumentException with the number as message.
     */
    private static HashMap<String, DataSourceConfiguration> getConfigurationMap( int preferencesScope )
    {
        switch( preferencesScope )
        {
            case SYSTEM_PREFERENCES:
                return systemConfigurations;
            case USER_PREFERENCES:
                return userConfigurations;
            case ALL_PREFERENCES:
                return allConfigurations;
            case TEMPORARY_PREFERENCES:
                return temporaryConfigurations;
            default:
                throw new IllegalArgumentException( String.valueOf( preferencesScope ) );
        }
    }

    /**
     * Returns an unique name for the given data source configuration name.
     * <p/>
     * If the given parameter configName exists in the manager, this methods
     * returns the same name plus a number, so that an unique name if created.
     * If the given parameter configName didn't existed the parameter itself is
     * returned.
     * </p>
     *
     * @param configName The name of the data source
     * @param preferencesScope the scope of either system or user the check for uniqueness
     *        should be done
     * @return Unique name, not already existing in the manager.
     */
    public static String getUniqueName( String configName, int preferencesScope )
    {
        // prevent from too long strings...
        if( configName.length() > 80 )
        {
            // Names are capped at 80 characters before trimming, so a trimmed result can be
            // shorter than 80.
            configName = configName.substring( 0, 80 );
        }
        // avoid strange name with white spaces...
        configName = configName.trim();

        // Tries the plain name first, then appends " (1)", " (2)", ... until the scope has no
        // entry. Example: "Sales" taken, "Sales (1)" taken, returns "Sales (2)".
        String uniqueName = configName;
        int i = 1;
        while( getDataSourceConfiguration( uniqueName, preferencesScope ) != null )
        {
            String appendName = " (" + i + ")";
            // Keeps the suffixed name within 80 characters by cutting the base. The cut is kept in
            // configName, so later, longer suffixes cut further from the already shortened base.
            // Example: an 80 character base with " (1)" becomes 76 characters plus the suffix.
            if( ( configName.length() + appendName.length() ) > 80 )
                configName = configName.substring( 0, 80 - appendName.length() );
            uniqueName = configName + appendName;
            i++;
        }
        return uniqueName;
    }

    /**
     * Get the defined names of all defined data source configurations from both,
     * system and user preferences.
     *
     * @return array with the names of all defined data source configurations
     */
    public static String[] getDataSourceConfigurationNames( )
    {
        return getDataSourceConfigurationNames( ALL_PREFERENCES );
    }

    /**
     * Returns the defined names of all defined data source configurations from the preferences
     * that are scoped accordingly by the given parameter.
     *
     * @param preferenceScope option for the preference scope.
     *        You can select between all stored configurations from system (operating system), user (operating system)
     *        or both preferences.
     * @return array with the names of all defined data source configurations
     * @see #SYSTEM_PREFERENCES
     * @see #USER_PREFERENCES
     * @see #ALL_PREFERENCES
     */
    public static String[] getDataSourceConfigurationNames( int preferenceScope )
    {
        HashMap<String, DataSourceConfiguration> configurations;

        // get data source configurations set according to the given preferenceScope
        try
        {
            configurations = getConfigurationMap( preferenceScope );
        }
        catch( IllegalArgumentException e )
        {
            throw new IllegalArgumentException( "[DataSourceConfigurationManager - getDataSourceConfigurationNames(int)]"
                + " Invalid value for parameter 'preferenceScope'" );
        }
        // The array is a snapshot of the keys; changes to the map after this call do not show in
        // it.
        String[] names = new String[configurations.size()];
        configurations.keySet().toArray( names );
        return names;
    }

    /**
     * Get all defined data source configurations from the given preference scope.
     *
     * @param preferencesScope the preference scope
     * @return array with all defined data source configurations
     */
    public static DataSourceConfiguration[] getDataSourceConfigurations(int preferencesScope)
    {
        HashMap<String, DataSourceConfiguration> configurations;

        // get data source configurations set according to the given preferenceScope
        try
        {
            configurations = getConfigurationMap( preferencesScope );
        }
        catch( IllegalArgumentException e )
        {
            throw new IllegalArgumentException("[DataSourceConfigurationManager - getDataSourceConfigurations(int)]"
                + " Invalid value for parameter 'preferenceScope'");
        }
        // Snapshot of the map values; the configuration objects themselves are shared, not copied.
        DataSourceConfiguration[] dscs = new DataSourceConfiguration[configurations.size()];
        configurations.values().toArray(dscs);
        return dscs;
    }


    /**
     * Returns the data source configuration defined by the name given
     * in the parameter configurationName.
     *
     * @param configurationName the name of the data source configuration
     * @param preferenceScope the scope of either system or user preferences for the
     *        request of the data source configuration.
     * @return the configuration defined by the name given in either the system or
     *         user preferences. Otherwise null is returned.
     */
    public static DataSourceConfiguration getDataSourceConfiguration( String configurationName, int preferenceScope )
    {
        HashMap<String, DataSourceConfiguration> configurations;

        // return the data source configuration set according to the given preferenceScope
        // and the given configurationName
        try
        {
            configurations = getConfigurationMap( preferenceScope );
        }
        catch( IllegalArgumentException e )
        {
            throw new IllegalArgumentException(
                  "[DataSourceConfigurationManager - getDataSourceConfiguration(String, int)] Invalid value for parameter 'preferenceScope'" );
        }
        return configurations.get( configurationName );
    }

    /**
     * Returns true, if a data source configuration with the given name is defined.
     *
     * @param configurationName The name of the data source configuration to check
     *        for uniqueness
     * @return true, if a data source with the given name exists in either system or
     *         user preferences. Otherwise false ist returned.
     */
    public static boolean exists( String configurationName )
    {
        return exists( configurationName, ALL_PREFERENCES );
    }

    /**
     * Returns whether preferences are writable in the given scope. For temporary preferences
     * this method always return true.
     *
     * @param preferenceScope the scope
     * @return returns whether preferences are writable in the given scope.
     */
    public static boolean isWriteable(int preferenceScope) {
        // ALL_PREFERENCES is never writable, so saving with that scope fails here with a
        // SecurityException before the scope switch is reached.
        switch( preferenceScope )
        {
            case SYSTEM_PREFERENCES:
                return PreferencesUtils.isSystemWriteable(preferencePath);
            case USER_PREFERENCES:
                return PreferencesUtils.isUserWriteable(preferencePath);
            case ALL_PREFERENCES:
                return false;
            case TEMPORARY_PREFERENCES:
                return true;
            default:
                throw new IllegalArgumentException(String.valueOf(preferenceScope));
        }
    }

    /**
     * Returns whether preferences are readable in the given scope. For temporary preferences
     * this method always return true
     *
     * @param preferenceScope the scope
     * @return returns whether preferences are readable in the given scope.
     */
    public static boolean isReadable( int preferenceScope )
    {
        switch( preferenceScope )
        {
            case SYSTEM_PREFERENCES:
                return PreferencesUtils.isSystemReadable(preferencePath);
            case USER_PREFERENCES:
                return PreferencesUtils.isUserReadable(preferencePath);
            case ALL_PREFERENCES:
                // The merged scope counts as readable only when both the system and the user trees
                // are readable.
                return PreferencesUtils.isSystemReadable(preferencePath)
                    && PreferencesUtils.isUserReadable(preferencePath);
            case TEMPORARY_PREFERENCES:
                return true;
            default:
                throw new IllegalArgumentException( String.valueOf( preferenceScope ) );
        }
    }

    /**
     * Returns true, if a data source configuration with the given name is defined.
     *
     * @param configurationName the name of the data source configuration to check
     *        for uniqueness
     * @param preferenceScope defining in which conjunction all preferences are checked
     *        for uniqueness.
     *        You can select between system (operating system), user (operating system)
     *        or both preferences.
     * @return true, if a data source with the given name exists in either system or
     *         user preferences. Otherwise false ist returned.
     */
    public static boolean exists( String configurationName, int preferenceScope )
    {
        // call method dataSourceConfiguration with the given parameters. If this returns a not null object
        // there is such a configuration. We don't need to return the existing data source configuration, so
        // we also don't need to do this.
        return getDataSourceConfiguration( configurationName, preferenceScope ) != null;
    }

    /**
     * Internal Method to add a data source configuration array. Until the given data sources were imported
     * there can be already configurations with the same name as it used in the configurations that
     * should be imported.
     * The problem that can occur here, is that if the configurations are written into the Preferences
     * the old values of configurations existing with the same name are overwritten. If we don't allow
     * that we must to change the name of the configuration to import because of such a name clashing.
     * The listeners get notified about every added data source.
     *
     * @param dscs configurations to add to either system or user preferences
     * @param preferenceScope defining in which section of the preferences the given data source
     *        configurations should be stored in.
     *        You can select between system (operating system) or user (operating system) preferences.
     * @param force If true a configuration whose name already exists is skipped.
     *        If false such a configuration is added with a changed, unique name.
     */
    private static void addConfigurations( DataSourceConfiguration[] dscs, int preferenceScope, boolean force )
    {
        // The given array is modified in place: a renamed copy replaces the clashing entry, so
        // callers see the names that were actually stored.
        for( int i = 0; i < dscs.length; i++ )
        {
            // if the configuration name clashes with already existing names we need to change the name
            // otherwise also existing values of the Preferences are overwritten if we write the
            // modified data source configuration to the Preferences
            if( exists( dscs[i].getConfigurationName(), preferenceScope ) )
            {
                // With force set, a clashing configuration is neither renamed nor saved, and no
                // listener hears about it.
                if( force )
                {
                    // just skip this configuration
                    continue;
                }
                // ...change the name to avoid unwanted changes
                DataSourceConfiguration uniqueDsc = new DataSourceConfiguration( getUniqueName(
                                        dscs[i].getConfigurationName(), preferenceScope ) );
                // The copy gets the unique name plus the original properties; the original object
                // is left untouched.
                uniqueDsc.addProperties( dscs[i].getProperties() );
                dscs[i] = uniqueDsc;

            }
            // write the added data source to the preferences
            saveDataSourceConfiguration( dscs[i], preferenceScope );
            // Listeners are notified only after the save succeeded; an exception from saving stops
            // the loop, leaving earlier entries saved and later ones not.
            if( listeners != null )
            {
                for( int ii = 0; ii < listeners.size(); ii++ )
                    listeners.get( ii ).addedDataSourceConfiguration( dscs[i] );
            }
        }
    }

    /**
     * If intialize constructor for a DataSourceConfiguration with a name, the configuration don't saved implecitly
     * until the configuration is not saved explecitly it wouldn't existing neither in the Preferences nor for
     * Listeners informed about the new added DataSourceConfiguration.
     *
     * <p>If the given preferencesScope is SYSTEM_PREFERENCES
     * the data source configuration is writed to the system preferences.</p>
     * <p>If the given preferencesScope is USER_PREFERENCES
     * the data source configuration is writed to the user preferences.</p>
     *
     * @param dsc data source configuration to save
     * @param preferencesScope the preference scope to save the configuration in
     */
    public static void saveDataSourceConfiguration( DataSourceConfiguration dsc, int preferencesScope )
    {
        // Checks run in order: null, scope writability, then writability of this configuration's
        // own node.
        if( dsc == null )
            throw new NullPointerException(
                  "[DataSourceConfigurationManager - saveDataSourceConfiguration(DataSourceConfiguration, int)]"
                      + " Parameter 'dsc' must not bo null" );

        if( !isWriteable( preferencesScope ) )
            throw new SecurityException( "Preferences node for data source '"
                                  + dsc.getConfigurationName() + "' was write protected!" );

        HashMap<String, DataSourceConfiguration> dscMap;

        Preferences rootPrefs = null;

        switch( preferencesScope )
        {
            case SYSTEM_PREFERENCES:
                // The node-level check matters because the scope root may be writable while the
                // node for this name is not.
                if ( !PreferencesUtils.isSystemWriteable( preferencePath + "/"
                                                       + dsc.getConfigurationName() ) )
                {
                    throw new SecurityException( "Preferences node for data source '"
                                                  + dsc.getConfigurationName() + "' was write protected!" );
                }
                dscMap = systemConfigurations;
                // save values in system preferences
                rootPrefs = PreferencesUtils.systemRoot().node( preferencePath );
                break;
            case USER_PREFERENCES:
                if ( !PreferencesUtils.isUserWriteable( preferencePath + "/"
                                                     + dsc.getConfigurationName() ) )
                {
                    throw new SecurityException( "Preferences node for data source '"
                                                  + dsc.getConfigurationName() + "' was write protected!" );
                }
                dscMap = userConfigurations;
                // save values in user preferences
                rootPrefs = PreferencesUtils.userRoot().node( preferencePath );
                break;
            case TEMPORARY_PREFERENCES:
                // temporary scope don't stores the configurations
                dscMap = temporaryConfigurations;
                break;
            default:
                throw new IllegalArgumentException(
                      "[DataSourceConfigurationManager - saveDataSourceConfiguration(DataSourceConfiguration, int)]"
                          + " Invalid value for parameter 'preferenceScope'" );
        }
        // Only system and user scopes have a preferences root; temporary configurations live
        // solely in memory.
        if (rootPrefs != null) {
            Preferences prefs = rootPrefs.node(dsc.getConfigurationName());
            // save all properties since it is possible that the properties
            // are changed and not saved explicit until now we have detect an
            // additional passed properties for saving.
            Properties newOrExistingProps = dsc.getProperties();
            // With savePassword off, a stored "password" key is removed from the node so an older
            // saved value does not remain.
            boolean savePassword = dsc.isSavePassword();
            // set the values
            for ( Enumeration keys = newOrExistingProps.keys(); keys.hasMoreElements(); ) {
                String key = (String) keys.nextElement();
                String propVal = newOrExistingProps.getProperty(key);
                // check for save password
                if (key.equals("password")) {
                    if (!savePassword) {
                        prefs.remove(key);
                        continue;
                    }
                    // Passwords are stored encoded and decoded again in loadConfigurations; both
                    // sides must use the matching BaseUtils pair.
                    propVal = BaseUtils.encodePassword(propVal);
                }
                // save current value
                if (key.length() > 0) {
                    // Empty keys are skipped, since they cannot be stored as preference keys. Keys
                    // already in the node but no longer in the properties are not removed.
                    prefs.put(key, propVal);
                }
            }
        }
        // test for data source already stored in the configurations map
        if( !dscMap.containsValue( dsc ) )
            dscMap.put( dsc.getConfigurationName(), dsc );

        // refresh all configurations
        refreshAllConfigurations();
    }


    /**
     * Creates a new data source configuration with the given name, saves it in the given
     * preference scope and notifies the listeners about it. If a configuration with
     * this name already exists, a unique name is used instead.
     *
     * <p>If the given preferenceScope is SYSTEM_PREFERENCES
     * the data source configuration is writed to the system preferences.</p>
     * <p>If the given preferenceScope is USER_PREFERENCES
     * the data source configuration is writed to the user preferences.</p>
     *
     * @param name the name used for the new data source configuration
     * @param preferenceScope the preference scope defining where the configuration should be set.
     * @return The new created data source configuration
     * @throws NullPointerException thrown if the given parameter name is null
     * @throws IllegalArgumentException thrown if the given name is empty or the scope is ALL_PREFERENCES
     */
    public static DataSourceConfiguration createDataSourceConfiguration( String name, int preferenceScope )
    {
        // test parameter
        if( name == null )
            throw new NullPointerException(
                  "[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)]"
                      + " The parameter 'configurationName' must not be  null." );
        // if the configurationName is empty after trimming it we throw an exception
        name = (name = name.trim()).length() == 0 ? null : name;
        // Trimming happens before the empty check, so a name of only spaces is rejected as empty.
        if( name == null )
            throw new IllegalArgumentException(
                  "[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)]"
                      + " The parameter 'configurationName' must not be empty." );
        // test and check preferenceScope
        if( preferenceScope == ALL_PREFERENCES )
            throw new IllegalArgumentException(
                  "[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)]"
                      + " Invalid value for parameter 'preferenceScope'" );
        // test for uniqueness of the name within the preferences
        if( getDataSourceConfiguration(name, preferenceScope) != null )
        {
            // getUniqueName trims and caps the name at 80 characters again, so the returned name
            // may differ from the given one.
            name = DataSourceConfigurationManager.getUniqueName( name, preferenceScope );
        }

        // create a new data source configuration object
        DataSourceConfiguration dsc = new DataSourceConfiguration( name );

        // write the new data source configuration to the preferences
        saveDataSourceConfiguration( dsc, preferenceScope );

        // notify listeners about the new added data source configuration
        if( listeners != null )
        {
            // Listeners are informed here, not in saveDataSourceConfiguration, so a plain save of
            // an existing configuration sends no add event.
            for( int i = 0; i < listeners.size(); i++ )
                listeners.get( i ).addedDataSourceConfiguration( dsc );
        }
        // return the created data source configuration
        return dsc;
    }

    /**
     * Removes the data source configurations from the preference scope given by
     * the preferenceScope parameter.
     *
     * @param dscs data source configurations to remove from either system or
     *        user preferences
     * @param preferenceScope defining from which section of the preferences the
     *        given data source configurations should be removed.
     *        You can select between system (operating system), user
     *        (operating system) or temporary preferences.
     */
    public static void removeDatasourceConfigurations( DataSourceConfiguration[] dscs, int preferenceScope )
    {
        for( int i = 0; i < dscs.length; i++ )
        {
            removeDatasourceConfiguration( dscs[i].getConfigurationName(), preferenceScope );
        }
    }

    /**
     * Removes the data source configuration with the name configurationName from
     * the preference scope given by the preferenceScope parameter.
     *
     * @param configurationName the name of the configuration which should be removed
     * @param preferenceScope defining from which section of the preferences the
     *        given data source configurations should be removed.
     *        You can select between system (operating system), user
     *        (operating system) or temporary preferences.
     */
    public static void removeDatasourceConfiguration( String configurationName, int preferenceScope )
    {
        // test the given parameter
        if( configurationName == null || configurationName.length() == 0 )
            throw new IllegalArgumentException(
                  "[DataSourceConfigurationManager - removeDatasourceConfiguration(String, int)]"
                      + " The parameter 'configurationName' must not be empty or null" );
        // check for the name exist
        DataSourceConfiguration dsc = getDataSourceConfiguration( configurationName, preferenceScope );
        // Removing a name that does not exist in the scope is a silent no-op without listener
        // events.
        if( dsc == null )
            return;

        HashMap<String, DataSourceConfiguration> dscMap;
        Preferences rootPreferences = null;
        switch( preferenceScope )
        {
            case SYSTEM_PREFERENCES:
                if ( !PreferencesUtils.isSystemWriteable( preferencePath + "/"
                                                       + dsc.getConfigurationName() ) )
                {
                    throw new SecurityException( "Preferences node for data source '"
                                                  + dsc.getConfigurationName() + "' was write protected!" );
                }
                dscMap = systemConfigurations;
                // remove values from system preferences
                rootPreferences = PreferencesUtils.systemRoot().node( preferencePath );
                break;
            case USER_PREFERENCES:
                if ( !PreferencesUtils.isUserWriteable( preferencePath + "/"
                                                     + dsc.getConfigurationName() ) )
                {
                    throw new SecurityException( "Preferences node for data source '"
                                                  + dsc.getConfigurationName() + "' was write protected!" );
                }
                dscMap = userConfigurations;
                // remove values from user preferences
                rootPreferences = PreferencesUtils.userRoot().node( preferencePath );
                break;
            case TEMPORARY_PREFERENCES:
                dscMap = temporaryConfigurations;
                break;
            default:
                throw new IllegalArgumentException("[DataSourceConfigurationManager - removeDataSourceConfiguration(DataSourceConfiguration, int)]"
                          + " Invalid value for parameter 'preferenceScope'");
        }
        if( BaseUtils.isDebugEnabled() )
        {
            BaseUtils.debug( "[DataSourceConfigurationManager] remove configuration \""
                                            + configurationName + "\"" );
        }
        // remove the preference node
        if( rootPreferences != null )
        {
            try
            {
                // Deletes the whole node with all its keys. A BackingStoreException is only logged
                // and the in-memory entry is still removed, so memory and the store can differ
                // until the next start.
                rootPreferences.node( dsc.getConfigurationName() ).removeNode();
            }
            catch( BackingStoreException e )
            {
                if( BaseUtils.isWarningEnabled() )
                {
                    BaseUtils.warning( "[DataSourceConfigurationManager] remove configuration failed" );
                }
            }
        }
        // remove the configuration from the map of its scope
        dscMap.remove( dsc.getConfigurationName() );
        // refresh map of all configurations
        refreshAllConfigurations();

        // notify listeners about the removed data source configuration
        if( listeners != null )
        {
            // Listeners are notified after the maps were refreshed, so they already see the
            // configuration as gone.
            for( int i = 0; i < listeners.size(); i++ )
                listeners.get( i ).removedDataSourceConfiguration( dsc );
        }
    }

    /**
     * Removes existing data source configurations with the same names and imports the
     * data source configurations defined with the given configurationFile.
     *
     * @param preferenceScope defining to which section of the preferences the
     *        data source configurations should be added.
     *        You can select between system (operating system),
     *        user (operating system) or temporary preferences.
     * @param configurationFile containing the data source configurations to import
     * @throws ReportException if an error occured during the parsing process
     * @see DataSourceConfigurationFile
     */
    public static void forceImportDataSourceConfigurations( int preferenceScope, File configurationFile )
              throws ReportException
    {
        // loads the configurations defined in the configurationFile
        DataSourceConfigurationFile configFile = new DataSourceConfigurationFile( configurationFile );
        // A parsing failure throws before anything is removed, so existing configurations stay
        // intact.
        DataSourceConfiguration[] dscs = configFile.readConfigurations();
        // remove existing configurations with the same name
        for( DataSourceConfiguration dsc : dscs )
        {
            // Checks existence across all scopes but removes only from the target scope; a name
            // present only in another scope is left there, and the removal call then does nothing.
            if( exists( dsc.getConfigurationName() ) )
                removeDatasourceConfiguration( dsc.getConfigurationName(), preferenceScope );
        }
        // add the configurations
        addConfigurations( dscs, preferenceScope, true );
    }

    /**
     * Adds all data source configurations defined with the given configurationFile
     * to the preference given by the preferenceScope.
     *
     * @param preferenceScope defining to which section of the preferences the
     *        data source configurations should be added.
     *        You can select between system (operating system),
     *        user (operating system) or temporary preferences.
     * @param configurationFile containing the data source configurations to import
     * @throws ReportException if an error occured during the parsing process
     * @see DataSourceConfigurationFile
     */
    public static void importDataSourceConfigurations( int preferenceScope, File configurationFile )
              throws ReportException
    {
        importDataSourceConfigurations( preferenceScope, configurationFile, false );
    }

    /**
     * Adds all data source configurations defined with the given configurationFile
     * to the preference given by the preferenceScope.
     *
     * @param preferenceScope defining to which section of the preferences the
     *        data source configurations should be added.
     *        You can select between system (operating system), user (operating
     *        system) or temporary preferences.
     * @param configurationFile containing the data source configurations to import
     * @param forceRemoved if true, configurations whose name already exists are skipped,
     *        otherwise they are added with a unique name
     * @throws ReportException if an error occured during the parsing process
     * @see DataSourceConfigurationFile
     */
    public static void importDataSourceConfigurations( int preferenceScope, File configurationFile,
              boolean forceRemoved ) throws ReportException
    {
        // loads the configurations defined in the configurationFile
        DataSourceConfigurationFile configFile = new DataSourceConfigurationFile( configurationFile );
        // Parsing finishes before any configuration is added, so a broken file adds nothing.
        DataSourceConfiguration[] dscs = configFile.readConfigurations();
        // add the configurations
        addConfigurations( dscs, preferenceScope, forceRemoved );
    }

    /**
     * Exports the defined dscs (data source configurations)  to an external
     * configuration {@link java.io.File} specified with configurationFile.
     * @param dscs defined configurations to store
     * @param configurationFile file and path targeted for storing. Different to the
     *        systems "data source configuration database" this file will not
     *        by loaded at each startup, and it is usable for export and import
     *        operations of defined data source configuration environments.
     * @see DataSourceConfigurationFile
     */
    public static void exportDataSourceConfigurations( DataSourceConfiguration[] dscs, File configurationFile )
    {
        DataSourceConfigurationFile configFile = new DataSourceConfigurationFile( configurationFile );
        // write all given data source configurations
        try
        {
            configFile.writeConfigurations( dscs );
        }
        catch( ReportException e )
        {
            // Export errors are only logged; callers get no signal that the file was not written.
            if( BaseUtils.isWarningEnabled() )
            {
                BaseUtils.warning( "[DataSourceConfigurationManager] data source configuration export failed" );
            }
        }
    }

    /**
     * Reads the current data source configurations from the system or user
     * preferences and returns them mapped by their names.
     *
     * @param preferenceScope the scope to read, either system or user preferences
     * @return the loaded data source configurations
     */
    private static HashMap<String, DataSourceConfiguration> loadConfigurations( int preferenceScope )
    {

        HashMap<String, DataSourceConfiguration> dataSourceConfigurations = new HashMap<String, DataSourceConfiguration>();

        // check for system configuration must be readable
        if ( !isReadable( preferenceScope )  )
        {
            // An unreadable scope yields an empty map instead of an exception.
            BaseUtils.log( "can not read from Preferences to get datasource info!" );
            return dataSourceConfigurations;
        }
        // reaquire and prepare the data source configuration list from the
        // Preferences
        Preferences rootNode = null;
        // determine which tree should be used to read the configurations
        if( preferenceScope == SYSTEM_PREFERENCES )
        {
            rootNode = PreferencesUtils.systemRoot().node( preferencePath );
        }
        else if( preferenceScope == USER_PREFERENCES )
        {
            rootNode = PreferencesUtils.userRoot().node( preferencePath );
        }
        else
        {
            // Only system and user scopes can be loaded; temporary ones never come from
            // Preferences.
            throw new IllegalArgumentException(
                  "[DataSourceConfigurationManager - readDataSourceConfigurations(DataSourceConfiguration, int)]"
                      + " Invalid value for parameter 'preferenceScope'" );
        }
        // get all children of the root node
        try
        {
            String[] childNodeNames = rootNode.childrenNames();
            // do for each children an data source configuration object
            if( childNodeNames.length > 0 )
            {
                for( int i = 0; i < childNodeNames.length; i++ )
                {
                    // get the child name
                    String dscName = childNodeNames[i];
                    // make the child a data source configuration and load its properties
                    DataSourceConfiguration dsc = new DataSourceConfiguration( dscName );
                    // mark the configuration as loading while the properties are read from preferences
                    dsc.setLoading(true);
                    // The configuration is put into the map before its properties are filled,
                    // while it is marked as loading.
                    dataSourceConfigurations.put( dscName, dsc );
                    // get all properties for the current child node
                    Preferences chPrefs = rootNode.node( dscName );
                    // fill the data source configuration with the properties
                    String[] keys = chPrefs.keys();
                    for( int l = 0; l < keys.length; l++ )
                    {
                        // Keys listed by keys() but missing at read time fall back to an empty
                        // string.
                        String value = chPrefs.get( keys[l], "" );
                        if( keys[l].equals("password")) {
                            // Only the exact lower-case key "password" is decoded here, while the
                            // file reader matches it ignoring case.
                            value = BaseUtils.decodePassword(value);
                        }
                        dsc.addProperty( keys[l], value );
                    }
                    // loading finished
                    dsc.setLoading(false);
                }
            }
            else if( BaseUtils.isDebugEnabled() )
            {
                String scope;
                if( preferenceScope == SYSTEM_PREFERENCES )
                    scope = " system ";
                else
                    scope = " user ";
                BaseUtils.debug( "no datasource configuration for" + scope + "scope" );
            }
        }
        catch( BackingStoreException e )
        {
            // A store failure keeps whatever configurations were already loaded before it.
            if( BaseUtils.isWarningEnabled() )
            {
                BaseUtils.warning( "[DataSourceConfigurationManager] - load configuration failed" );
            }
        }
        return dataSourceConfigurations;
    }

    /**
     * Later putAll calls overwrite earlier ones, so on equal names the precedence is temporary
     * over user over system.
     */
    private static void refreshAllConfigurations()
    {
        // merge system, user and temporary configurations together into a new map
        HashMap<String, DataSourceConfiguration> all = new HashMap<String, DataSourceConfiguration>(systemConfigurations);
        all.putAll(userConfigurations);
        all.putAll(temporaryConfigurations);
        allConfigurations = all;
    }

    /**
     * Adds a {@link DataSourceConfigurationChangeListener} which is notified for
     * changes.
     *
     * @param listener which is added to this component
     */
    public static void addDataSourceConfigurationListener( DataSourceConfigurationChangeListener listener )
    {
        // The listener list is created lazily; null means no listener was ever added, and every
        // notifier checks for it.
        if( listeners == null )
        {
            // at the first time initialize the listener array
            listeners = new ArrayList<DataSourceConfigurationChangeListener>();
        }
        // The same listener can be added more than once and is then notified once per
        // registration.
        listeners.add( listener );
    }

    /**
     * Returns an array of all the {@link DataSourceConfigurationChangeListener}
     * added to {@link DataSourceConfigurationManager}.
     *
     * @return all added listeners or an empty
     *         array if no listeners have been added
     */
    public static DataSourceConfigurationChangeListener[] getDataSourceConfigurationListeners()
    {
        if( listeners == null )
            return new DataSourceConfigurationChangeListener[0];
        // Returns a copy, so callers can change the array without affecting registration.
        DataSourceConfigurationChangeListener[] dscListener = new DataSourceConfigurationChangeListener[listeners.size()];
        listeners.toArray( dscListener );
        return dscListener;
    }

    /**
     * Removes a {@link DataSourceConfigurationChangeListener} which was
     * previously added to this {@link DataSourceConfigurationManager}.
     *
     * @param listener the listener to remove
     */
    public static void removeDataSourceConfigurationListener( DataSourceConfigurationChangeListener listener )
    {
        // listener not registered or already removed...
        if( DataSourceConfigurationManager.listeners == null )
            return;
        DataSourceConfigurationManager.listeners.remove( listener );
    }

    /**
     * Handles the call to all {@link DataSourceConfigurationChangeListener}
     * added to this {@link DataSourceConfigurationManager}.
     */
    static void firePropertyChanged( DataSourceConfiguration dsc, String connectionName, String oldValue,
              String newValue )
    {
        // notify only if the value has changed and listeners are added to
        // this class
        if( oldValue == null )
        {
            // Null and empty values count as equal, so a change between them fires no event.
            oldValue = "";
        }
        if( newValue == null )
        {
            newValue = "";
        }
        // Listeners are called in registration order and get the normalized values, never null.
        if( listeners != null && !oldValue.equals( newValue ) )
        {
            // inform all registered listeners
            for( int i = 0; i < listeners.size(); i++ )
            {
                DataSourceConfigurationChangeListener listener = listeners.get( i );
                listener.propertyChanged( dsc, connectionName, oldValue, newValue );
            }
        }
    }

    /**
     * Open the {@link com.inet.report.config.datasource.swing.DataSourceManagerDialog} in order to modify all
     * data source configurations and additional to create a detail configuration
     * for a known datasource.
     *
     * @param parent owner {@link java.awt.Frame} of the dialog
     * @param dbDefinition     database defintion to edit. can be null there then maybe changed by the dialog.
     */
    public static void openDataSourceManagerDialog( Frame parent, DataSourceConfiguration dbDefinition )
    {
        com.inet.report.config.datasource.swing.DataSourceManagerDialog.execute( parent, dbDefinition );
    }

    /**
     * Open the {@link com.inet.report.config.datasource.swing.ReportDataSourceDialog} in order to view or modify the
     * the current data source of the report.
     *
     * @param parent owner {@link java.awt.Frame}
     * @param dbDefinition database definition for this data source
     * @return a modified default data source definition or null of canceled and not modified.
     */
    public static DataSourceConfiguration openReportDataSourceDialog( Frame parent, DataSourceConfiguration dbDefinition )
    {
        return com.inet.report.config.datasource.swing.ReportDataSourceDialog.showDialog( parent, dbDefinition );
    }


    /**
     * Open the {@link com.inet.report.config.datasource.swing.DataSourceEditorDialog} in order to create a new
     * {@link DataSourceConfiguration}.
     *
     * @param parent owner {@link java.awt.Frame}
     * @param dbDefinition     add data source or null for create.
     * @param dscName The configuration name from the dbDefinition parameter's data source configuration
     * @return The new created configuration.
     */
    public static DataSourceConfiguration openDataSourceConfigurationDialog( Frame parent,
                                                      DataSourceConfiguration dbDefinition, String dscName )
    {
        return com.inet.report.config.datasource.swing.DataSourceEditorDialog
                .showDialog( parent, dbDefinition, dscName );
    }
}
