package com.inet.report.config.datasource;

import com.inet.lib.util.PreferencesUtils;
import com.inet.report.BaseUtils;
import com.inet.report.ErrorFactory;
import com.inet.report.ReportException;
import com.inet.report.config.datasource.swing.DataSourceConfigurationDialog;
import com.inet.report.config.datasource.swing.DataSourceManagerDialog;
import com.inet.report.config.datasource.swing.StoreChoiceDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Central interface to the data source configuration capabilities.
 */
public class DataSourceConfigurationManager
{

  /**
   * Changelisteners.
   */
  private static ArrayList<DataSourceConfigurationChangeListener> changeListeners;

  /**
   * reference to system preferences.
   */
  public static final int SYSTEM_PREFERENCES = 1;

  /**
   * reference to user preferences.
   */
  public static final int USER_PREFERENCES = 2;

  /**
   * aggregated direct view on all available datasources.
   */
  public static final int ALL_PREFERENCES = 3;

  /**
   * reference to memory preferences.
   */
  public static final int TEMPORARY_PREFERENCES = 4;

  /**
   * Null until the first refresh. Afterwards each refresh replaces the whole map rather than
   * editing it.
   */
  private static HashMap systemConfigurations;
  private static HashMap userConfigurations;
  /**
   * Rebuilt from the three scope maps by mergeAllConfigurations and never edited directly, so any
   * change made here is lost at the next merge.
   */
  private static volatile HashMap allConfigurations = new HashMap();
  /**
   * Held only in memory. It is never loaded from or written to the Preferences store.
   */
  private static HashMap temporaryConfigurations = new HashMap();

  /**
   * Every scope-level and per-configuration node path in this class is built on this relative
   * path.
   */
  private final static String PREF_NODE_PATH = PreferencesUtils.getRelativePrefPath( DataSourceConfigurationManager.class );

  /*
   * array for the last Timestamp when a (un-)succesful check was perfomed, and
   * last date of preference time stamp when datasource list was loaded
   */
  private static long[] lastTimestamps = new long[2]; // by default all values
                                                      // 0
  private static long[] lastCheckTimes = new long[2]; // by default all values
                                                      // 0

  // instance of this object
  private static DataSourceConfigurationManager instance = new DataSourceConfigurationManager();

  /**
   * Static initializers run in textual order, so PREF_NODE_PATH, both timestamp arrays and the
   * instance already exist when this first load runs. Without this load, systemConfigurations and
   * userConfigurations would stay null until the first lookup.
   */
  static
  {
    // initial load of the system and user configurations
    refreshIfStale( ALL_PREFERENCES );
  }

  private DataSourceConfigurationManager()
  {
    // Prevents creation of a instance of this manager from outside
    // manager is a Singleton
  }

  /**
   * Refreshes before choosing the map, so callers see the store at most about 30 seconds old. An
   * unknown scope fails inside refreshIfStale before the default branch is reached.
   */
  private static HashMap getConfigurationMap( int preferenceScope )
  {
    refreshIfStale( preferenceScope );

    switch( preferenceScope )
    {
      case ALL_PREFERENCES:
        return allConfigurations;
      case SYSTEM_PREFERENCES:
        return systemConfigurations;
      case USER_PREFERENCES:
        return userConfigurations;
      case TEMPORARY_PREFERENCES:
        return temporaryConfigurations;
      default:
        throw new IllegalArgumentException( String.valueOf( preferenceScope ) );
    }
  }

  /**
   * Returns a Name for a datasource configuration which is not used in the
   * specified preference scope. If the specified scope contains a
   * configuration which config name equals the given initial name a new name
   * will be generated.
   * <p>
   * Example: If only one configuration with the name 'foo' exists this methods
   * will returns 'foo (1)'. if 'foo (1)' exists too this method will return
   * 'foo (2)'
   *
   * @param initialName Name used to create an unique name.
   * @param preferenceScope the preference scope. Must be one of the values
   *          defined in the {@link DataSourceConfigurationManager} interface.
   * @return a unique name for a datasource configuration
   */
  public static String getUniqueName( String initialName, int preferenceScope )
  {
    // A null initialName fails on the length call below.
    String currName = initialName;

    // Names are capped at 80 characters. Trimming after the cut also drops any spaces the cut
    // leaves at the end.
    if( currName.length() > 80 )
    {
      currName = currName.substring( 0, 80 );
    }

    currName = currName.trim();
    String newName = currName;
    int counter = 1;

    // Each iteration looks the name up again, which may trigger a refresh. The loop ends at the
    // first free name, so "foo" with "foo" and "foo (1)" taken gives "foo (2)".
    while( DataSourceConfigurationManager.getDataSourceConfiguration( newName, preferenceScope ) != null )
    {
      String suffix = " (" + counter + ")";

      // Only the base is shortened, and the shortened base is kept for later rounds. A 78
      // character base with " (1)" (4 characters) is cut to 76. Once the counter reaches 10, "
      // (10)" cuts it to 75.
      if( currName.length() + suffix.length() > 80 )
      {
        currName = currName.substring( 0, 80 - suffix.length() );
      }
      newName = currName + suffix;
      counter++;
    }
    return newName;
  }

  /**
   * Get the names of all available {@link DataSourceConfiguration
   * DataSourceConfigurations} in all preference scopes.
   *
   * @return Names of available datasource configurations
   */
  public static String[] getDataSourceConfigurationNames()
  {
    return getDataSourceConfigurationNames( DataSourceConfigurationManager.ALL_PREFERENCES );
  }

  /**
   * Get the names of all available {@link DataSourceConfiguration
   * DataSourceConfigurations} in the specified preference scope.
   *
   * @param preferenceScope Scope used to read the preferences. Must be one of
   *          the values defined in the {@link DataSourceConfigurationManager}
   *          interface.
   * @return Array with all datasource names in the specified
   *         preference scope.
   */
  public static String[] getDataSourceConfigurationNames( int preferenceScope )
  {
    HashMap currentEntries;
    try
    {
      currentEntries = getConfigurationMap( preferenceScope );
    }
    catch( IllegalArgumentException err )
    {
      throw new IllegalArgumentException(
          "[DataSourceConfigurationManager - getDataSourceConfigurationNames(int)] Invalid value for parameter 'preferenceScope'" );
    }

    String[] names = new String[currentEntries.size()];
    currentEntries.keySet().toArray( names );
    return names;
  }

  /**
   * Get all available {@link DataSourceConfiguration}s in the specified
   * preference scope.
   *
   * @param preferenceScope Scope used to read the preferences. Must be one of
   *          the values defined in the {@link DataSourceConfigurationManager}
   *          interface.
   * @see DataSourceConfigurationManager#getDataSourceConfigurationNames(int) to
   *      retrieve the names of the available datasources.
   * @return Array with all datasource configurations in the specified
   *         preference scope.
   */
  public static DataSourceConfiguration[] getDataSourceConfigurations( int preferenceScope )
  {
    HashMap currentEntries;
    try
    {
      currentEntries = getConfigurationMap( preferenceScope );
    }
    catch( IllegalArgumentException err )
    {
      throw new IllegalArgumentException(
          "[DataSourceConfigurationManager - getDataSourceConfigurations(int)] Invalid value for parameter 'preferenceScope'" );
    }

    DataSourceConfiguration[] configs = new DataSourceConfiguration[currentEntries.size()];
    currentEntries.values().toArray( configs );
    return configs;
  }

  /**
   * Get a specific DataSourceConfiguration for the specified
   * preference scope.
   *
   * @param configurationName Name of the {@link DataSourceConfiguration} to
   *          lookup.
   * @param preferenceScope Scope used to lookup the preferences. Must be one
   *          of the values defined in the {@link DataSourceConfigurationManager}
   *          interface.
   * @return Returns the {@link DataSourceConfiguration} lookup by
   *         <code>configurationName</code>, or <code>null</code> if there is
   *         none in the specified preference scope. If the specified
   *         preference scope is {@link #ALL_PREFERENCES} and there
   *         is a more than one {@link DataSourceConfiguration} with the
   *         specified <code>configurationName</code> there was one result
   *         returned. There is no guarantee that this result matches to the
   *         expectations.
   */
  public static DataSourceConfiguration getDataSourceConfiguration( String configurationName, int preferenceScope )
  {
    HashMap currentEntries;
    try
    {
      currentEntries = getConfigurationMap( preferenceScope );
    }
    catch( IllegalArgumentException err )
    {
      throw new IllegalArgumentException(
          "[DataSourceConfigurationManager - getDataSourceConfiguration(String, int)] Invalid value for parameter 'preferenceScope'" );
    }
    return (DataSourceConfiguration)currentEntries.get( configurationName );
  }

  /**
   * Checks if a {@link DataSourceConfiguration} with the specified name exists
   * in one of the preference scope.
   *
   * @param configName The {@link DataSourceConfiguration} name to checked.
   * @return <code>true</code> is returned when a
   *         {@link DataSourceConfiguration} with the specified name exists is
   *         some scope. Otherwise <code>false</code> is been returned.
   */
  public static boolean exists( String configName )
  {
    return exists( configName, ALL_PREFERENCES );
  }

  /**
   * @return Return <code>true</code> is returned if this preference scope is
   *         writable.
   * @param preferenceScope the inviestegated preference scope.
   */
  public static boolean isWriteable( int preferenceScope )
  {
    boolean writeable = false;
    switch( preferenceScope )
    {
      case DataSourceConfigurationManager.ALL_PREFERENCES:
        // The merged view is read-only. Writes must name a concrete scope.
        writeable = false;
        break;
      case DataSourceConfigurationManager.SYSTEM_PREFERENCES:
        writeable = PreferencesUtils.isSystemWriteable( PREF_NODE_PATH );
        break;
      case DataSourceConfigurationManager.USER_PREFERENCES :
        writeable = PreferencesUtils.isUserWriteable( PREF_NODE_PATH );
        break;
      case DataSourceConfigurationManager.TEMPORARY_PREFERENCES:
        // The temporary scope lives in memory only, so it is always writable.
        writeable = true;
        break;
      default:
        throw new IllegalArgumentException( String.valueOf( preferenceScope ) );
    }
    return writeable;
  }

  /**
   * @return Return <code>true</code> is returned if this preference scope is
   *         readable.
   * @param preferenceScope the investigated preference scope.
   */
  public static boolean isReadable( int preferenceScope )
  {
    boolean readable = false;

    switch( preferenceScope )
    {

      case DataSourceConfigurationManager.SYSTEM_PREFERENCES:
        readable = PreferencesUtils.isSystemReadable( PREF_NODE_PATH );
        break;
      case DataSourceConfigurationManager.USER_PREFERENCES :
        readable = PreferencesUtils.isUserReadable( PREF_NODE_PATH );
        break;
      case DataSourceConfigurationManager.ALL_PREFERENCES:
        // The merged view counts as readable only when both the system and the user node are
        // readable.
        readable = PreferencesUtils.isSystemReadable( PREF_NODE_PATH ) && PreferencesUtils.isUserReadable( PREF_NODE_PATH );
        break;
      case DataSourceConfigurationManager.TEMPORARY_PREFERENCES:
        readable = true;
        break;
      default:
        throw new IllegalArgumentException( String.valueOf( preferenceScope ) );
    }

    return readable;
  }

  /**
   * Checks if the specified config name exists in the specified
   * preference scope.
   *
   * @param configName The {@link DataSourceConfiguration} name to be checked.
   * @param prefScope The preference scope to be checked.
   * @see DataSourceConfigurationManager#exists(String)
   * @return <code>true</code> is returned when a
   *         {@link DataSourceConfiguration} with the specified name exists is
   *         some scope. Otherwise <code>false</code> is been returned.
   */
  public static boolean exists( String configName, int prefScope )
  {
    return DataSourceConfigurationManager.getDataSourceConfiguration( configName, prefScope ) != null;
  }

  /**
   * With overwrite true, a name already present in the scope is skipped and the stored entry is
   * kept. With overwrite false, a renamed copy is stored instead. Listeners are told about each
   * configuration right after it is saved.
   */
  private static void addConfigurations( DataSourceConfiguration[] dsc, int prefScope, boolean overwrite ) throws SecurityException
  {
    for( int k = 0; k < dsc.length; k++ )
    {
      if( DataSourceConfigurationManager.exists( dsc[k].getConfigurationName(), prefScope ) )
      {
        if( overwrite )
        {
          // already present in this scope, skip it
          continue;
        }
        else
        {
          // overwrite not allowed, generate new unique name
          DataSourceConfiguration tmp = new DataSourceConfiguration( getUniqueName( dsc[k].getConfigurationName(), prefScope ) );
          tmp.addProperties( dsc[k].getProperties() );
          // The renamed copy replaces the element in the caller's array, so the caller sees the
          // names that were actually stored.
          dsc[k] = tmp;
        }
      }
      DataSourceConfigurationManager.saveDataSourceConfiguration( dsc[k], prefScope );
      if( DataSourceConfigurationManager.changeListeners != null )
      {
        for( int i = 0; i < DataSourceConfigurationManager.changeListeners.size(); i++ )
        {
          DataSourceConfigurationManager.changeListeners.get( i ).addedDataSourceConfiguration( dsc[k] );
        }
      }
    }
  }

  /**
   * Stores the data source configuration.
   *
   * @param dsc the data source configuration.
   * @param preferenceScope Scope used to lookup the preferences. Must be one
   *          of the values defined in the {@link DataSourceConfigurationManager}
   *          interface.
   * @throws SecurityException will be thrown if the preferences node for this
   *           <code>DataSourceConfiguration</code> is write protected.
   * @throws NullPointerException if the parameter <code>dsc</code> is
   *           <code>null</code>.
   * @throws IllegalArgumentException if <code>preferenceScope</code> is
   *           not a writeable scope
   */
  public static void saveDataSourceConfiguration( DataSourceConfiguration dsc, int preferenceScope ) throws SecurityException
  {
    if( dsc == null )
    {
      throw new NullPointerException(
          "[DataSourceConfigurationManager - saveDataSourceConfiguration(DataSourceConfiguration, int)] Parameter 'dsc' must not bo null" );
    }

    // check availability of preferences path
    if( !DataSourceConfigurationManager.isWriteable( preferenceScope ) )
    {
      throw new SecurityException( "Preferences node for data source '" + dsc.getConfigurationName() + "' was write protected!" );
    }

    HashMap currentEntries;
    switch( preferenceScope )
    {
      case SYSTEM_PREFERENCES :
        if( !PreferencesUtils.isSystemWriteable( PREF_NODE_PATH + '/' + dsc.getConfigurationName() ) )
        {
          throw new SecurityException( "Preferences node for data source '" + dsc.getConfigurationName() + "' was write protected!" );
        }
        currentEntries = systemConfigurations;
        break;
      case USER_PREFERENCES :
        if( !PreferencesUtils.isUserWriteable( PREF_NODE_PATH + '/' + dsc.getConfigurationName() ) )
        {
          throw new SecurityException( "Preferences node for data source '" + dsc.getConfigurationName() + "' was write protected!" );
        }
        currentEntries = userConfigurations;
        break;
      case TEMPORARY_PREFERENCES:
        currentEntries = temporaryConfigurations;
        break;

      default :
        throw new IllegalArgumentException(
            "[DataSourceConfigurationManager - saveDataSourceConfiguration(DataSourceConfiguration, int)] Invalid value for parameter 'preferenceScope'" );
    }

    // Returns null for the temporary scope, so temporary configurations skip the store and only go
    // into the map below.
    Preferences prefTree = getPreferences( preferenceScope, true );

    if( prefTree != null )
    {
      Preferences dsNode = prefTree.node( dsc.getConfigurationName() );
      //
      // save all available properties
      //
      Properties dsProp = dsc.getProperties();

      Enumeration keyEnum = dsProp.keys();
      String currentKey;
      String currentValue;
      boolean savePassword = dsc.isSavePassword();

      while( keyEnum.hasMoreElements() )
      {
        currentKey = (String)keyEnum.nextElement();
        currentValue = dsProp.getProperty( currentKey );

        // When saving the password is off, an earlier stored password is deleted rather than left
        // behind. Otherwise only the encrypted form reaches the store.
        if( currentKey.equals( "password" ) )
        {
          // Do not save the password if not wanted
          if( !savePassword )
          {
            dsNode.remove( currentKey );
            continue;
          }
          currentValue = BaseUtils.encrypt( currentValue );
        }
        // Keys that are empty are not written. Stored keys that are missing from the properties
        // are left in place, because nothing here clears the node.
        if( currentKey.length() > 0 )
        {
          dsNode.put( currentKey, currentValue );
        }
      }
      // The scope-level timestamp is how refreshIfStale notices changes. Because lastTimestamps is
      // not updated here, the next check after 30 seconds reloads this scope from the store and
      // replaces its cached objects.
      prefTree.put( "timestamp", String.valueOf( System.currentTimeMillis() ) );

      try
      {
        // A failed flush is only logged. The in-memory map below is still updated, so memory and
        // store can differ until the next reload.
        prefTree.flush();
      }
      catch( BackingStoreException bse )
      {
        if( BaseUtils.isError() )
        {
          BaseUtils.error( "[DataSourceConfigurationManager] save configuration failed" );
        }
      }
    }
    // Lookup is by identity of value. A different object with the same name replaces the cached
    // one.
    if( !currentEntries.containsValue( dsc ) )
    {
      currentEntries.put( dsc.getConfigurationName(), dsc );
    }
    // The merged view is rebuilt after every save, so a scope that wins in the merge order hides
    // the same name in other scopes.
    mergeAllConfigurations();
  }

  /**
   * Creates a new {@link DataSourceConfiguration} to configure a datasource
   * within a database system.
   * <p>
   * The datasource will be registered in the specified
   * preference scope.
   * </p>
   * <p>
   * The following restrictions are established:
   * </p>
   * <ol>
   * <li>configurationName must not be <code>null</code> (NullPointerException)
   * or empty (IllegalArgumentException).</li>
   * <li><code>prefScope</code> must not be {@link #ALL_PREFERENCES}.</li>
   * </ol>
   *
   * @param configName The datasource configuration name is required to identify
   *          the {@link DataSourceConfiguration}. If the given
   *          <code>configName</code> is already in use, the name is modified.
   * @param prefScope Scope used to store the preferences. Must be one of the
   *          values defined in the {@link DataSourceConfigurationManager}
   *          interface.
   * @return the new {@link DataSourceConfiguration} was returned. This
   *         configuration has had his name set with the given value.
   * @throws IllegalArgumentException if <code>preferenceScope</code> is
   *           {@link #ALL_PREFERENCES}
   * @throws SecurityException
   */
  public static DataSourceConfiguration createDataSourceConfiguration( String configName, int prefScope ) throws SecurityException
  {
    if( configName == null )
    {
      throw new NullPointerException(
          "[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)] The parameter 'configurationName' must not be  null." );
    }

    // Leading and trailing spaces are dropped before the empty check, so a name of only blanks is
    // rejected.
    String currName = configName.trim();

    if( currName.length() == 0 )
    {
      throw new IllegalArgumentException(
          "[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)] The parameter 'configurationName' must not be empty." );
    }

    if( prefScope == DataSourceConfigurationManager.ALL_PREFERENCES )
    {
      throw new IllegalArgumentException(
          "[DataSourceConfigurationManager - createDataSourceConfiguration(String, int)] Invalid value for parameter 'preferenceScope'" );
    }

    // A taken name is not an error. The configuration is created under a generated name instead,
    // so the caller must read the name from the returned object.
    if( DataSourceConfigurationManager.getDataSourceConfiguration( currName, prefScope ) != null )
    {
      // there is a DatasourceConfiguration with the same name
      currName = getUniqueName( currName, prefScope );
    }

    DataSourceConfiguration newDsc = new DataSourceConfiguration( currName );
    DataSourceConfigurationManager.saveDataSourceConfiguration( newDsc, prefScope );

    if( DataSourceConfigurationManager.changeListeners != null )
    {
      for( int i = 0; i < DataSourceConfigurationManager.changeListeners.size(); i++ )
      {
        DataSourceConfigurationManager.changeListeners.get( i ).addedDataSourceConfiguration( newDsc );
      }
    }
    return newDsc;
  }

  /**
   * Removes all {@link DataSourceConfiguration} from preferences, which names
   * are in the array <code>dc</code>, and from the specified scope.
   *
   * @param dc The {@link DataSourceConfiguration}s which mark for deletion.
   * @param preferencScope the scope which is used to lookup the preferences.
   *          Must be one of the values defined in the
   *          {@link DataSourceConfigurationManager} interface.
   */
  public static void removeDatasourceConfigurations( DataSourceConfiguration[] dc, int preferencScope )
  {
    for( int k = 0; k < dc.length; k++ )
    {
      removeDatasourceConfiguration( dc[k].getConfigurationName(), preferencScope );
    }
  }

  /**
   * Removes the {@link DataSourceConfiguration} from preferences, which name is
   * the parameter <code>configurationName</code>, and from the specified
   * scope.
   *
   * @param configurationName The name of the datasource configuration to be
   *          removed.
   * @param preferencScope Must be one of the values defined in the
   *          {@link DataSourceConfigurationManager} interface.
   * @throws SecurityException The preferences node for this
   *           {@link DataSourceConfiguration} was write protected.
   */
  public static void removeDatasourceConfiguration( String configurationName, int preferencScope )
  {
    // Only a null or empty name is rejected here. An unknown name returns quietly below, and
    // listeners are not notified.
    if( (configurationName == null) || (configurationName.length() == 0) )
    {
      throw new IllegalArgumentException(
          "[DataSourceConfigurationManager - removeDatasourceConfiguration(String, int)] The parameter 'configurationName' must not be empty or null" );
    }

    DataSourceConfiguration dc = DataSourceConfigurationManager.getDataSourceConfiguration( configurationName, preferencScope );

    if( dc == null )
    {
      // nothing to remove
      return;
    }

    HashMap currentEntries;

    switch( preferencScope )
    {
      case SYSTEM_PREFERENCES :
        // Only the per-configuration node is checked before removing, not the scope node.
        if( !PreferencesUtils.isSystemWriteable( PREF_NODE_PATH + '/' + dc.getConfigurationName() ) )
        {
          throw new SecurityException( "Preferences node for data source '" + dc.getConfigurationName() + "' was write protected!" );
        }
        currentEntries = systemConfigurations;
        break;
      case USER_PREFERENCES :
        if( !PreferencesUtils.isUserWriteable( PREF_NODE_PATH + '/' + dc.getConfigurationName() ) )
        {
          throw new SecurityException( "Preferences node for data source '" + dc.getConfigurationName() + "' was write protected!" );
        }
        currentEntries = userConfigurations;
        break;
      case TEMPORARY_PREFERENCES:
        currentEntries = temporaryConfigurations;
        break;
      default :
        throw new IllegalArgumentException(
            "[DataSourceConfigurationManager - removeDataSourceConfiguration(DataSourceConfiguration, int)] Invalid value for parameter 'preferenceScope'" );
    }

    Preferences prefTree = getPreferences( preferencScope, true );

    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "[DataSourceConfigurationManager] remove configuration \"" + configurationName + "\"" ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    if( prefTree != null )
    {
      try
      {
        // The node is removed and the timestamp updated in a single flush. If that fails, it is
        // only logged and the entry is still dropped from memory.
        prefTree.node( dc.getConfigurationName() ).removeNode();
        prefTree.put( "timestamp", String.valueOf( System.currentTimeMillis() ) );
        prefTree.flush();
      }
      catch( BackingStoreException bse )
      {
        if( BaseUtils.isError() )
        {
          BaseUtils.error( "[DataSourceConfigurationManager] remove configuration failed" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }
    }
    currentEntries.remove( dc.getConfigurationName() );
    mergeAllConfigurations();

    if( DataSourceConfigurationManager.changeListeners != null )
    {
      for( int i = 0; i < DataSourceConfigurationManager.changeListeners.size(); i++ )
      {
        // Null entries in the listener list are skipped here only. The other notification loops
        // would fail on them.
        if( DataSourceConfigurationManager.changeListeners.get( i ) == null )
        {
          continue;
        }
        DataSourceConfigurationManager.changeListeners.get( i ).removedDataSourceConfiguration( dc );
      }
    }
  }

  /**
   * Imports only {@link DataSourceConfiguration} objects from the specified
   * {@link File} in the given scope, and overwrites all data sources with the
   * same name.
   *
   * @param preferenceScope the scope. Must be one of the values defined in the
   *          {@link DataSourceConfigurationManager} interface.
   * @param source the file.
   * @throws SecurityException The preferences node for the scope is not
   *           writeable.
   * @throws ReportException the {@link File} contains no data source
   *           configurations.
   */
  public static void forceImportDataSourceConfigurations( int preferenceScope, File source ) throws ReportException, SecurityException
  {

    // Files that fail to load throw ReportException before anything is removed.
    DataSourceConfigFile df = new DataSourceConfigFile( source );
    DataSourceConfiguration[] toAdd = df.load();
    for( DataSourceConfiguration dataSourceConfiguration : toAdd )
    {
      // The existence check covers all scopes, but removal only touches the target scope. For a
      // name that exists only in another scope, the removal returns quietly.
      if( DataSourceConfigurationManager.exists( dataSourceConfiguration.getConfigurationName() ) )
      {
        DataSourceConfigurationManager.removeDatasourceConfiguration( dataSourceConfiguration.getConfigurationName(), preferenceScope );
      }
    }
    // After the removals, the target scope no longer holds these names, so the skip-on-overwrite
    // rule adds all of them.
    addConfigurations( toAdd, preferenceScope, true );
  }

  /**
   * Imports all {@link DataSourceConfiguration} objects in the given
   * {@link File} in the given scope.
   *
   * @param preferenceScope the scope. Must be one of the values defined in the
   *          {@link DataSourceConfigurationManager} interface.
   * @param source the file
   * @throws ReportException if the {@link File} contains to data source
   *           configurations
   */
  public static void importDataSourceConfigurations( int preferenceScope, File source ) throws ReportException
  {
    importDataSourceConfigurations( preferenceScope, source, false );
  }

  /**
   * Imports all {@link DataSourceConfiguration} objects in the given
   * {@link File} in the given scope.
   *
   * @param preferenceScope the scope. Must be one of the values defined in the
   *          {@link DataSourceConfigurationManager} interface.
   * @param source the file
   * @param overwrite if <code>true</code>, configurations whose name already
   *          exists in the scope are skipped; otherwise they get a unique name
   * @throws ReportException if the {@link File} contains to data source
   *           configurations
   */
  public static void importDataSourceConfigurations( int preferenceScope, File source, boolean overwrite ) throws ReportException, SecurityException
  {

    DataSourceConfigFile df = new DataSourceConfigFile( source );
    addConfigurations( df.load(), preferenceScope, overwrite );
  }

  /**
   * Exports the given {@link DataSourceConfiguration}s to the {@link File}
   *
   * @param config The cofigurations tro store in the file.
   * @param file The file where the configurations are stored.
   */
  public static void exportDataSourceConfigurations( DataSourceConfiguration[] config, File file )
  {
    DataSourceConfigFile df = new DataSourceConfigFile( file );

    try
    {
      // Export failures are only logged. The caller gets no signal.
      df.save( config );
    }
    catch( ReportException re )
    {
      if( BaseUtils.isError() )
      {
        BaseUtils.error( "[DataSourceConfigurationManager] data source configuration export failed" );
      }
    }
  }

  /**
   * The temporary scope yields null only when quiet is true. Otherwise it, ALL_PREFERENCES and
   * unknown values fall through to the exception.
   */
  private static Preferences getPreferences( int preferenceScope, boolean quiet ) throws IllegalArgumentException
  {
    switch( preferenceScope )
    {
      case DataSourceConfigurationManager.SYSTEM_PREFERENCES:
        return PreferencesUtils.systemRoot().node( PREF_NODE_PATH );

      case DataSourceConfigurationManager.USER_PREFERENCES:
        return PreferencesUtils.userRoot().node( PREF_NODE_PATH );

      case DataSourceConfigurationManager.TEMPORARY_PREFERENCES:
        if( quiet )
        {
          return null;
        }
    }
    throw ErrorFactory.invalidIntArgumentException( preferenceScope, "preferenceScope", null );
  }

  private static HashMap loadConfigurations( int preferenceScope )
  {
    HashMap configurations = new HashMap();

    // An unreadable scope loads as empty after a warning, so lookups just find nothing.
    if( !isReadable( preferenceScope ) )
    {
      BaseUtils.warning( "can not read from Preferences to get datasource info!" ); //$NON-NLS-1$
      return configurations;
    }
    Preferences prefTree = getPreferences( preferenceScope, false );

    try
    {
      String[] configNames = prefTree.childrenNames();

      if( configNames.length > 0 )
      {
        String currentConfigName;
        Preferences currentNode;
        for( int k = 0; k < configNames.length; k++ )
        {
          currentConfigName = configNames[k];
          currentNode = prefTree.node( currentConfigName );
          // Syncs each child node so that keys written by other processes are read.
          currentNode.sync();

          String[] configProps = currentNode.keys();
          // A node without keys is removed from the store during loading and never appears in the
          // map. Failures of that removal are only printed.
          if( configProps.length == 0 )
          {
            // Remove empty (wrong) data source configuration
            try
            {
              currentNode.removeNode();
              currentNode.flush();
            }
            catch( Throwable thr ) // just log it
            {
              thr.printStackTrace();
            }
          }
          else
          {
            DataSourceConfiguration config = new DataSourceConfiguration( currentConfigName );
            // Quiet is switched on while the stored values are copied in and switched off
            // afterwards.
            config.setQuiet( true );
            configurations.put( currentConfigName, config );

            String value;
            for( int count = 0; count < configProps.length; count++ )
            {
              value = currentNode.get( configProps[count], "" );
              if( configProps[count].equals( "password" ) )
              {
                // Passwords are kept encrypted in the store and held decrypted in memory.
                value = BaseUtils.decrypt( value );
              }
              config.addProperty( configProps[count], value );
            }
            config.setQuiet( false );
          }
        }
      }
      else
      {
        if( BaseUtils.isDebug() )
        {
          String scope;
          if( preferenceScope == DataSourceConfigurationManager.SYSTEM_PREFERENCES )
          {
            scope = " system ";
          }
          else
          {
            // Any scope other than system is reported as user here.
            scope = " user ";
          }
          BaseUtils.debug( "no datasource configuration for" + scope + "scope" );
        }
      }
    }
    catch( BackingStoreException bse )
    {
      if( BaseUtils.isError() )
      {
        BaseUtils.error( "[DataSourceConfigurationManager] - load configuration failed" );
      }
    }
    return configurations;
  }

  /**
   * Later puts win: temporary beats user, which beats system. If "db" exists in system and user,
   * the merged view holds the user object. Both stored maps must be non-null before this is
   * called.
   */
  private static void mergeAllConfigurations()
  {
    HashMap all = new HashMap( systemConfigurations );
    all.putAll( userConfigurations );
    all.putAll( temporaryConfigurations );
    allConfigurations = all;
  }

  /**
   * Updates the internal cached preference settings if the time since the last
   * check exceeds a threshold. For {@link #ALL_PREFERENCES} the system and the
   * user scope are checked.
   *
   * @param preferenceScope the preference scope to check.
   * @throws IllegalArgumentException for an invalid scope
   */
  private static void refreshIfStale( int preferenceScope ) throws IllegalArgumentException
  {
    final int timestampIndex;
    switch( preferenceScope )
    {
      case SYSTEM_PREFERENCES:
        timestampIndex = 0;
        break;
      case USER_PREFERENCES:
        timestampIndex = 1;
        break;
      case ALL_PREFERENCES:
        refreshIfStale( SYSTEM_PREFERENCES );
        refreshIfStale( USER_PREFERENCES );
        return;
      case TEMPORARY_PREFERENCES:
        return; // nothing to refresh, temp preferences has no timestamp
      default:
        throw ErrorFactory.invalidIntArgumentException( preferenceScope, "preferenceScope", null );
    }

    // only check blocks after 30 sec to save some ticks
    if( (lastCheckTimes[timestampIndex] + 30000) < System.currentTimeMillis() )
    {
      try
      {
        // Set before touching the store, so a failing attempt also waits the full 30 seconds
        // before the next try.
        lastCheckTimes[timestampIndex] = System.currentTimeMillis();

        Preferences prefTree = getPreferences( preferenceScope, false );
        prefTree.sync();
        // A missing timestamp reads as -1, which differs from the initial 0, so the first check
        // always loads.
        long timeStamp = Long.parseLong( prefTree.get( "timestamp", "-1" ) );

        if( lastTimestamps[timestampIndex] != timeStamp )
        { // -------------sync Block to load
          // Configurations
          lastTimestamps[timestampIndex] = timeStamp;
          //load new configuration and use it
          HashMap configs;
          try
          {
            configs = DataSourceConfigurationManager.loadConfigurations( preferenceScope );
          }
          catch( Throwable thr )
          {
            if( BaseUtils.isWarn() )
            {
              BaseUtils.warning2( thr );
            }
            configs = new HashMap();
            // suppress further checks for this scope
            lastCheckTimes[timestampIndex] = Long.MAX_VALUE - 300000;
          }
          // A failed load still replaces the cache with an empty map, so earlier entries of this
          // scope vanish.
          setConfigurations( preferenceScope, configs );
        }
      }
      catch( BackingStoreException bse )
      {
        // Here lastTimestamps is left unchanged, so the next check after 30 seconds tries again.
        setConfigurations( preferenceScope, new HashMap() );
        bse.printStackTrace();
      }
      catch( SecurityException ex )
      {
        setConfigurations( preferenceScope, new HashMap() );
        ex.printStackTrace();
      }
    }
  }

  /**
   * Only the system and user scopes are stored. Merging waits until both are set, because during
   * the first load the user map is still null when the system map arrives.
   */
  private static void setConfigurations( int preferenceScope, HashMap configurations )
  {
    switch( preferenceScope )
    {
      case SYSTEM_PREFERENCES:
        DataSourceConfigurationManager.systemConfigurations = configurations;
        break;
      case USER_PREFERENCES:
        DataSourceConfigurationManager.userConfigurations = configurations;
        break;
    }
    if( (DataSourceConfigurationManager.systemConfigurations != null) && (DataSourceConfigurationManager.userConfigurations != null) )
    {
      mergeAllConfigurations();
    }
  }

  /**
   * Add a new DataSourceConfigurationChangeListener object to this manager.
   *
   * @param dsce the listener to be added.
   */
  public static void addDataSourceConfigurationListener( DataSourceConfigurationChangeListener dsce )
  {
    // The list is created on the first add. Duplicates are allowed, and a duplicate listener is
    // notified once per entry.
    if( DataSourceConfigurationManager.changeListeners == null )
    {
      DataSourceConfigurationManager.changeListeners = new ArrayList<DataSourceConfigurationChangeListener>();
    }
    DataSourceConfigurationManager.changeListeners.add( dsce );
  }

  /**
   * Get all available DataSourceConfigurationChangeListeners
   */
  public static DataSourceConfigurationChangeListener[] getDataSourceConfigurationListeners()
  {
    // Returns an array copy. Editing it does not change the registered listeners.
    if( DataSourceConfigurationManager.changeListeners == null )
    {
      return new DataSourceConfigurationChangeListener[0];
    }
    return DataSourceConfigurationManager.changeListeners.toArray( new DataSourceConfigurationChangeListener[DataSourceConfigurationManager.changeListeners.size()] );
  }

  /**
   * Remove a specific DataSourceConfigurationChangeListener from this manger.
   *
   * @param dsce the listener to remove.
   */
  public static void removeDataSourceConfigurationListener( DataSourceConfigurationChangeListener dsce )
  {
    if( DataSourceConfigurationManager.changeListeners == null )
    {
      return;
    }
    DataSourceConfigurationManager.changeListeners.remove( dsce );
  }

  /**
   * Fires a update event if the property value changed.
   */
  static void firePropertyChanged( DataSourceConfiguration dsc, String name, String oldValue, String newValue )
  {
    // Null and empty count as equal, so changing between them fires no event.
    if( oldValue == null )
    {
      oldValue = "";
    }
    if( newValue == null )
    {
      newValue = "";
    }

    if( (DataSourceConfigurationManager.changeListeners == null) || oldValue.equals( newValue ) )
    {
      return;
    }
    for( int i = 0; i < DataSourceConfigurationManager.changeListeners.size(); i++ )
    {
      DataSourceConfigurationManager.changeListeners.get( i ).propertyChanged( dsc, name, oldValue, newValue );
    }
  }

  /**
   * Opens the datasource manager dialog with caller references to a Frame.
   *
   * @param frame the Frame which call the DataSourceManagerDialog dialog.
   */
  public static void openDataSourceManagerDialog( Frame frame, DataSourceConfiguration config )
  {
    DataSourceManagerDialog.execute( frame, config );
  }

  /**
   * Opens the datasource manager dialog with caller references to a Dialog.
   *
   * @param dialog the Dialog which call the DataSourceManagerDialog dialog.
   */
  public static void openDataSourceManagerDialog( Dialog dialog, DataSourceConfiguration config )
  {
    DataSourceManagerDialog.execute( dialog, config );
  }

  /**
   * Opens the report datasource dialog with caller references to a Frame.
   *
   * @param frame the Frame which calls the dialog.
   */
  public static DataSourceConfiguration openReportDataSourceDialog( Frame frame, DataSourceConfiguration config )
  {
    return StoreChoiceDialog.showStoreDialog( frame, config );
  }

  /**
   * Opens a DataSourceConfigurationDialog which can be used to open and setup a
   * DataSourceConfiguration without consume a DataSourceManagerDialog.
   *
   * @param frame - the caller frame of this DataSourceConfigurationDialog
   * @param dsc - the DataSourceConfiguration which should open in the
   *          ConfigurationDialog
   * @param allDataSourceNames - passed on to the DataSourceConfigurationDialog
   * @return The modified DataSourceConfiguration object.
   */
  public static DataSourceConfiguration openDataSourceConfigurationDialog( Frame frame, DataSourceConfiguration dsc, String allDataSourceNames )
  {
    // Delegates through the replaceable instance, so setInstance decides which dialog code runs.
    return instance.showDataSourceConfigurationDialog( frame, dsc, allDataSourceNames );
  }

  // open the ConfigurationDialog with caller frame and a own implemented
  // datasource configuration
  DataSourceConfiguration showDataSourceConfigurationDialog( Frame frame, DataSourceConfiguration dsc, String allDataSourceNames )
  {
    return DataSourceConfigurationDialog.execute( frame, dsc, allDataSourceNames );
  }

  /**
   * Replaces the object used by openDataSourceConfigurationDialog. Passing null makes that call
   * fail.
   */
  static void setInstance( DataSourceConfigurationManager newInstance )
  {
    DataSourceConfigurationManager.instance = newInstance;
  }

  static DataSourceConfigurationManager getInstance()
  {
    return instance;
  }
}
