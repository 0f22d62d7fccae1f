package com.inet.report.plugins.datasources.server.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Data of an datasource for the {@link GetDatasourceListResponseData}
 */
@JsonData
public class DatasourceListEntry
{

  private String title;

  private String alias;

  private GUID uuid;

  private String permissions;

  private String type;

  private Boolean readonly = Boolean.FALSE;

  private List<LocalizedKey> additionalInformation;

  private int scope;

  /**
   * Keys are lower case, and lookups lowercase the property key first, so "Host" and "HOST" both
   * match "host".
   */
  private static Map<String, Integer> previewDisplayKeysToPrio = new HashMap<String, Integer>()
  {

    // The Integer values here define priorities. Their absolute values don't matter, meaning this could be
    // [500, 400, 300, 200, 100] just as well. What is important is how they relate to one another. So, the Integer to
    // key host is greater than the Integer to key dbpath, which means that host comes before dbpath in the preview.
    {
      put( "host", 1000 ); // General indicator of what machine the database is on (could also be a folder on a drive)
      put( "database", 900 ); // What database do we go the data from (could also be a combination of folder and
                              // database)
      put( "datasource", 800 ); // Alternative to database
      put( "server", 700 ); // Alternative to host (could also be a client hub, which is why it isn't just called
                            // client)
      put( "f", 606 ); // Path to .mdb file (Access). Can be seen as a combination of database and path.
      put( "ldapurl", 605 ); // Path to LDAP server (path on a machine)
      put( "file", 604 ); // Path to another DBMS specific file...
      put( "path", 603 ); // Path to where the data is stored
      put( "dbpath", 602 ); // Alternative to just path, for example Access

      // Settings which might be less interesting
      put( "catalog", 500 );
      put( "schema", 400 );
      put( "sid", 300 ); // For example Oracle

      // Hopefully in most cases (if user is read from a datasource config), we could skip these 2 and still have all
      // needed info
      put( "user", 200 ); // With host and port, since we should never find only 1 of those 3
      put( "port", 100 );
    }
  };

  // Maximum number of properties shown in the preview
  private static long MAX_NUMBER_OF_ADDITIONAL_ENTRIES = 4;


  /**
   * @param postgresQLDatasourcesScope the scope of the Datasource
   * @param configuration a datasource
   * @param driverStylesheetFactory Used to check DBMS type
   * @param permissions the permissions of the current user in String form
   * @return a DatasourceListEntry filled with the data from the datasource
   */
  public static DatasourceListEntry fromDatasource( final int postgresQLDatasourcesScope,
                                                    final DataSourceConfiguration configuration,
                                                    final DriverStyleSheetFactory driverStylesheetFactory,
                                                    final String permissions )
  {
    HashMap<String, String> settingsMap = new HashMap<>();
    configuration.getProperties().forEach( ( key, value ) -> {
      // Properties may carry a null key; such entries are dropped rather than failing on
      // toString().
      if( key != null ) // Apparently the key sometimes is null?
        settingsMap.put( key.toString(), value != null ? value.toString() : null );
    } ); // Convert to strings here already, since the given data is inseparably entangled with key: String later
    // Only keys listed in the priority map are ever shown in the preview.
    Set<String> keysToDisplayInPreview = previewDisplayKeysToPrio.keySet();

    Comparator<Map.Entry<String, String>> entryComparator = ( entry1,
                                                         entry2 ) -> {
      // Higher priority = more important
      // so, if host has a higher priority than path, host is displayed before path
      Integer priority1 = previewDisplayKeysToPrio.get( entry1.getKey().toLowerCase() );
      Integer priority2 = previewDisplayKeysToPrio.get( entry2.getKey().toLowerCase() );
      // Descending order by priority; keys missing from the map count as 0. Example: host (1000)
      // against path (603) gives 603 - 1000 < 0, so host comes first.
      return ( priority2 == null ? 0 : priority2 ) - ( priority1 == null ? 0 : priority1 );
    };

    DriverStyleSheet mostMatchingStylesheet = driverStylesheetFactory
        .getDriverStylesheetByDataSourceConfiguration( configuration );
    // Falls back to the default stylesheet, so the alias lookup below never runs against null.
    if( mostMatchingStylesheet == null )
    {
      mostMatchingStylesheet = driverStylesheetFactory.getDefaultDriverStyleSheet();
    }
    final DriverStyleSheet fMostMatchingStylesheet = mostMatchingStylesheet;

    // For all datasource properties: filter the important ones, sort them by importance, limit the number of entries and
    // map the keys to their displayed names, localized or default
    List<LocalizedKey> additionalInformation = settingsMap.entrySet().stream()
        .filter( entry -> ( keysToDisplayInPreview.contains( entry.getKey().toLowerCase() )
                            && entry.getValue() != null && entry.getValue().trim().length() > 0 ) )
        .sorted( entryComparator ).limit( MAX_NUMBER_OF_ADDITIONAL_ENTRIES ).map( entry -> {
          // Get the key and the value from the entry. Map the key to the displayed name
          // If no alias is found, fall back to the plain key
          String key = entry.getKey();
          // Starts as the raw key; a stylesheet display name or a localized message may replace
          // it.
          String alias = key;
          for( int i = 0; i < fMostMatchingStylesheet.getPropertyCount(); ++i )
          {
            if( key.equalsIgnoreCase( fMostMatchingStylesheet.getDriverProperty( i ).getName() ) )
            {
              // We have a DriverStylesheet for this datasource with one of this DriverProperty
              String displayName = fMostMatchingStylesheet.getDriverProperty( i ).getDisplayName();
              // A blank display name is skipped, so a later property with the same name can still
              // supply one.
              if( displayName.trim().length() > 0 ) // For example host -> Host, but also user -> CONFIG_MSG.Username
              {
                alias = displayName;
                break; // The break is only here to skip the next if statement if we find a matching driver
                       // property
              }
            }
          }
          // Still equal to the key means no stylesheet alias was found, so localization is tried
          // next.
          if( alias.equals( key ) )
          {
            // if we have an ini-Property for the datasource property key ( f=.../file1.mdb could be a
            // Datasource.Path),
            // this might give us aliases that could be helpful, but if the resulting localization is "$key$", we
            // can't really do anything with that (it is unintended technical info and could also be long). So, no
            // alias
            alias = DatasourcesServerPlugin.CONFIG_MSG.getMsg( key );
            // A failed localization returns the key wrapped in "$", which would only show
            // technical text, so the raw key is kept.
            if( alias.equals( "$" + key + "$" ) ) // In case the localization failed
            {
              alias = key;
            }
          }
          return new LocalizedKey( alias, entry.getValue() );
        } ).collect( Collectors.toList() );

    DatasourceListEntry returnEntry = new DatasourceListEntry();
    returnEntry.title = configuration.getConfigurationName();
    // Alias and title are both set to the configuration name, so compare() ends up ordering by
    // scope whenever the titles match.
    returnEntry.alias = configuration.getConfigurationName();
    returnEntry.uuid = configuration.getUID();
    returnEntry.permissions = permissions;
    returnEntry.type = getDriverDisplayName( configuration, driverStylesheetFactory );
    returnEntry.additionalInformation = additionalInformation;
    returnEntry.readonly = DatasourcesServerPlugin.isRestricted( configuration );
    returnEntry.scope = postgresQLDatasourcesScope;
    return returnEntry;
  }

  /**
   * @param datasourceConfiguration any valid {@link DataSourceConfiguration}
   * @param driverStylesheetFactory the {@link DriverStyleSheetFactory}
   * @return the displayed type of the {@link DriverStyleSheet} that matches this datasource
   */
  public static String getDriverDisplayName( DataSourceConfiguration datasourceConfiguration,
                                             DriverStyleSheetFactory driverStylesheetFactory )
  {
    // Tries the stylesheet name first, then the driver class, then the database class; returns ""
    // if none of them is set.
    DriverStyleSheet fromDS = driverStylesheetFactory
        .getDriverStylesheetByDataSourceConfiguration( datasourceConfiguration );
    if( fromDS != null )
    {
      return fromDS.getDisplayName();
    }
    else
    {
      String ds = datasourceConfiguration.getDriverClassname();
      if( ds != null && ds.length() > 0 )
      {
        return ds;
      }
      ds = datasourceConfiguration.getDatabaseClassname();
      if( ds != null && ds.length() > 0 )
      {
        return ds;
      }
      return "";
    }
  }

  /**
   * Sorts entries by title, then alias, then scope
   * 
   * @param one Datasource one in the collection
   * @param two Datasource two in the collection
   * @return < 0 if one should be before two, > 0 if one should be after two, 0 if they are of equal priority
   */
  public static int compare( final DatasourceListEntry one,
                             final DatasourceListEntry two )
  {
    // Equality is checked ignoring case, but ordering uses the case-sensitive compareTo; titles
    // that differ only in case are treated as equal.
    if( one.title.equalsIgnoreCase( two.title ) )
    {
      if( one.alias.equalsIgnoreCase( two.alias ) )
      {
        // Lower scope sorts first.
        return one.scope == two.scope ? 0 : one.scope > two.scope ? 1 : -1;
      }
      else
      {
        return one.alias.compareTo( two.alias );
      }
    }
    else
    {
      return one.title.compareTo( two.title );
    }
  }

  /**
   * @return the title of this entry, which is also displayed, however it might be shortened
   */
  public String getTitle()
  {
    return title;
  }

  /**
   * @return the alias used by this entry
   */
  public String getAlias()
  {
    return alias;
  }

  /**
   * @return the unique identifier of this entry
   */
  public GUID getUuid()
  {
    return uuid;
  }

  /**
   * @return the permissions of the current user to this entry in string-form - "rwd"
   */
  public String getPermissions()
  {
    return permissions;
  }

  /**
   * @return the Type determined by the Stylesheet
   */
  public String getType()
  {
    return type;
  }

  /**
   * @return true iff this data source is restricted and therefore read-only
   */
  public Boolean getReadonly()
  {
    return readonly;
  }

  /**
   * @return the information that is used to hint towards the kind of data source
   */
  public List<LocalizedKey> getAdditionalInformation()
  {
    return additionalInformation;
  }
  /**
   * @return the scope for this entry
   */
  public int getScope()
  {
    return scope;
  }
}
