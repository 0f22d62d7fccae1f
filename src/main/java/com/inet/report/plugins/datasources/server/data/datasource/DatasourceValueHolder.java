/*
 * Builds view models that each describe one datasource setting as a key, a value, a type, a
 * tooltip and an optional list of choices. Static factories create a holder from a configuration
 * plus a driver property, or create the special holders for the title, a custom key, the DBMS
 * selection and the permissions. The internal key constants are shared with DatasourceData, which
 * reads title, DBMS and permissions back under the same keys and skips them when copying
 * properties into a configuration. Choice lists are sorted with a comparator that pushes the
 * localized default-driver name toward the end.
 */
package com.inet.report.plugins.datasources.server.data.datasource;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.oauth.connection.api.provider.OauthConnectionProvider;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DriverFinder;
import com.inet.report.config.datasource.widget.DriverProperty;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.data.permissions.PermissionMembers;
import com.inet.report.plugins.datasources.server.utils.DatasourceStyleSheetUtils;
import com.inet.usersandgroups.api.ui.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Holder model for a single value and all its details
 */
@JsonData
public class DatasourceValueHolder
{
  public static final String DATASOURCE_INTERNAL_TITLE = "datasourceInternalTitle";
  public static final String DATASOURCE_INTERNAL_DBMS = "datasourceInternalDbms";

  protected static final String DATASOURCE_INTERNAL_PERMISSIONS = "datasourceInternalPermissions";

  /**
   * Keys of internal information which are not added as datasource properties
   */
  public static final List<String> DATASOURCE_INTERNAL_KEYS = Arrays.asList( DATASOURCE_INTERNAL_TITLE, DATASOURCE_INTERNAL_DBMS, DATASOURCE_INTERNAL_PERMISSIONS );

  /**
   * Evaluated once at class load, so OAuth provider choices for URL_AUTH fields appear only if the
   * oauth.connection plugin was loaded by then.
   */
  private static final boolean OAUTH = ServerPluginManager.getInstance().isPluginLoaded( "oauth.connection" );
  private String value;

  private DatasourceValueType type;

  private String key;

  private String tooltip;

  private List<LocalizedKey> valueChoice;

  @Nullable
  public static DatasourceValueHolder from( DataSourceConfiguration res, DriverProperty property )
  {
    DatasourceValueHolder holder = new DatasourceValueHolder();
    holder.type = DatasourceValueType.fromCode( property.getType() );
    holder.key = trim( property.getName() );
    // fromCode returns null for a code that no enum constant carries, and such a property gets no
    // holder.
    if( holder.type == null )
    {
      return null;
    }

    // Hidden properties are never exposed, so callers must handle the null result.
    if( holder.type == DatasourceValueType.HIDDEN )
    {
      return null;
    }

    if( holder.type == DatasourceValueType.PASSWORD )
    {
      // The stored password is never sent and is masked to the same length, so a stored "secret"
      // becomes "******" and a missing value becomes an empty string.
      char[] chars = new char[res.getProperty( holder.key ) == null ? 0 : res.getProperty( holder.key ).length()];
      Arrays.fill( chars, '*' );
      holder.value = new String( chars );
    }
    else
    {
      // Trimmed here, and a missing property stays null.
      holder.value = trim( res.getProperty( holder.key ) );
    }
    holder.tooltip = trim( property.getHelp() );

    Map<String, String> valueChoiceJSON = property.getValueChoice();
    // Any non-empty value choice map overrides the property's own type with CHOICE, so a
    // SEARCH_CATALOG or URL_AUTH field that has choices is shown as a plain choice.
    if( valueChoiceJSON != null && valueChoiceJSON.size() > 0 )
    {
      holder.valueChoice = new ArrayList<>();
      valueChoiceJSON.forEach( ( k, v ) -> holder.valueChoice.add( new LocalizedKey( k, v ) ) );
      holder.valueChoice.sort( sortLocalizedKeys() );
      holder.type = DatasourceValueType.CHOICE;
    }
    else if( holder.type == DatasourceValueType.SEARCH_CATALOG )
    {
      holder.valueChoice = new ArrayList<>();
      // Only the configuration's current catalog is offered, using the same text as key and
      // display name.
      if( res.getCatalog() != null )
      {
        holder.valueChoice.add( new LocalizedKey( res.getCatalog(), res.getCatalog() ) );
      }
    }
    else if( OAUTH && holder.type == DatasourceValueType.URL_AUTH )
    {
      List<LocalizedKey> choices = new ArrayList<>();
      // Each configured provider becomes a choice keyed by its id with its display name, and ids
      // whose provider lookup returns null are skipped.
      for( String providerID : OauthAccessTokenManager.getConfiguredProviderIDs() )
      {
        OauthConnectionProvider provider = OauthAccessTokenManager.getProvider( providerID );
        if( provider != null )
        {
          choices.add( new LocalizedKey( providerID, provider.getDisplayName() ) );
        }
      }
      holder.valueChoice = choices;
    }
    return holder;
  }

  /**
   * Uses the internal title key so the edited name comes back through DatasourceData.getTitle
   * instead of being stored as a property.
   */
  public static DatasourceValueHolder titleHolder( DataSourceConfiguration res )
  {
    DatasourceValueHolder holder = new DatasourceValueHolder();
    holder.key = DATASOURCE_INTERNAL_TITLE;
    holder.value = res.getConfigurationName();
    holder.type = DatasourceValueType.STRING;

    return holder;
  }

  /**
   * The value is taken raw, not trimmed, and is null when the configuration lacks the key.
   */
  public static DatasourceValueHolder customHolder( DataSourceConfiguration res, String key )
  {
    DatasourceValueHolder holder = new DatasourceValueHolder();
    holder.key = key;
    holder.value = res.getProperty( key );
    holder.type = DatasourceValueType.CUSTOM;

    return holder;
  }

  public static DatasourceValueHolder dbmsTypeHolder( DriverStyleSheet res, DriverStyleSheetFactory styleSheetFactory )
  {
    DatasourceValueHolder holder = new DatasourceValueHolder();
    holder.key = DATASOURCE_INTERNAL_DBMS;
    // The value is the GUID of the given stylesheet, which DatasourceData reads back under the
    // DBMS key to find the stylesheet to switch to.
    holder.value = DatasourceStyleSheetUtils.getStyleSheetGuid( res ).toString();
    holder.type = DatasourceValueType.DBMS_SELECT;
    holder.valueChoice = new ArrayList<LocalizedKey>();

    Map<String, String> installedDrivers = new HashMap<String, String>();
    // installedDrivers receives the drivers that were found, and only its values, the driver class
    // names, are checked below.
    DriverFinder.getInstance( ClientLocale.getThreadLocale() ).loadAllDrivers( new ArrayList<Object[]>(), installedDrivers );
    Collection<String> installedDriverClassNames = installedDrivers.values();

    for( DriverStyleSheet styleSheet : styleSheetFactory.getDriverStyleSheets() )
    {
      String className = styleSheet.getDriverClassName();
      String displayName = styleSheet.getDisplayName();
      // A stylesheet is offered if its driver is installed, if it is the default driver, or if its
      // driver class matches the given stylesheet, so the current selection stays listed even when
      // its driver is missing.
      if( installedDriverClassNames.contains( className )
          || "DefaultDriver".equals( displayName )
          || res.getDriverClassName().equals( className ) )
      {
        if( "DefaultDriver".equals( displayName ) )
        {
          // Swapped for the localized text because the comparator matches the default driver by
          // this localized name.
          displayName = DatasourcesServerPlugin.CONFIG_MSG.getMsg( "defaultDriver.displayName" );
        }
        holder.valueChoice.add( new LocalizedKey( DatasourceStyleSheetUtils.getStyleSheetGuid( styleSheet ).toString(), displayName ) );
      }
    }
    holder.valueChoice.sort( sortLocalizedKeys() );
    return holder;
  }

  private static Comparator<LocalizedKey> sortLocalizedKeys()
  {
    String defaultDriver = DatasourcesServerPlugin.CONFIG_MSG.getMsg( "defaultDriver.displayName" );
    // When o1 is the localized default-driver name it reports greater than o2 so that entry moves
    // toward the end, and otherwise display names are compared as plain strings.
    return ( LocalizedKey o1, LocalizedKey o2 ) -> {
      if( o1.getDisplayName().equals( defaultDriver ) )
      {
        return 1;
      }
      return o1.getDisplayName().compareTo( o2.getDisplayName() );
    };
  }

  /**
   * Null-safe trim, returning null for null input.
   */
  private static String trim( String value )
  {
    if( value != null )
    {
      return value.trim();
    }
    return null;
  }

  public static DatasourceValueHolder permissionsHolder( DataSourceConfiguration res )
  {
    // Only the allowed user groups are included, under Type.group, and
    // DatasourceData.getPermissions turns the resulting JSON back into member GUIDs.
    Map<Type, java.util.Set<com.inet.id.GUID>> members = new HashMap<>();
    members.put( Type.group, res.getAllowedUserGroups() );

    DatasourceValueHolder holder = new DatasourceValueHolder();
    holder.key = DATASOURCE_INTERNAL_PERMISSIONS;
    holder.value = new Json().toJson( PermissionMembers.buildMemberEntries( members ) );
    holder.type = DatasourceValueType.PERMISSIONS;
    return holder;
  }

  public String getKey()
  {
    return key;
  }

  public List<LocalizedKey> getValueChoice()
  {
    return valueChoice;
  }

  public DatasourceValueType getType()
  {
    return type;
  }

  public String getValue()
  {
    return value;
  }

  public String getTooltip()
  {
    return tooltip;
  }

  public void setValue( String value )
  {
    this.value = value;
  }
}
