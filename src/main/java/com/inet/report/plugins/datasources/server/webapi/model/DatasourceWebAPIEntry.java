/*
 * Turns a stored datasource configuration into the detailed JSON model served by the web API.
 * fromDatasource copies the configuration name, id and driver display name, keeps the non-blank
 * driver-specific properties left after internal keys are removed, and marks the entry read-only
 * for restricted datasources. Permission group ids are attached only when several access
 * conditions all hold, so callers can see a null permissions field.
 */
package com.inet.report.plugins.datasources.server.webapi.model;

import com.inet.annotations.JsonData;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;
import com.inet.report.plugins.datasources.DatasourcesServerPlugin;
import com.inet.report.plugins.datasources.server.data.DatasourceListEntry;
import com.inet.report.plugins.datasources.server.utils.DatasourceStyleSheetUtils;
import com.inet.usersandgroups.UsersAndGroups;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A datasource.
 */
@JsonData
@Schema( description = "Detailed information about a datasource" )
public class DatasourceWebAPIEntry {

  @Schema( description = "The title of the datasource" )
  private String title;

  @Schema( description = "The alias name of the datasource" )
  private String alias;

  @Schema( description = "The unique identifier of the datasource" )
  private GUID uuid;

  @Schema( description = "The set of permission GUIDs associated with this datasource" )
  private Set<GUID> permissions;

  @Schema( description = "The type of the datasource" )
  private String type;

  @Schema( description = "Whether the datasource is read-only" )
  private Boolean readonly = Boolean.FALSE;

  @Schema( description = "Additional configuration information for the datasource" )
  private Map<String, String> additionalInformation;

  public static DatasourceWebAPIEntry fromDatasource(DataSourceConfiguration dsConf) {
    Map<String, String> propertyAttributes = new HashMap<>();
    // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList that
    // removeInternalKeys can change.
    List<String> driverSpecificProperties = new ArrayList<>(Arrays.asList(dsConf.getDriverSpecificProperties()));
    DatasourceStyleSheetUtils.removeInternalKeys(driverSpecificProperties);

    for (String key : driverSpecificProperties) {
      String property = dsConf.getProperty(key);
      // Null, empty and whitespace-only values are left out, so a property set to "   " never
      // appears in additionalInformation.
      if (property != null && property.trim().length() != 0) {
        propertyAttributes.put(key, property);
      }
    }

    DatasourceWebAPIEntry entry = new DatasourceWebAPIEntry();
    entry.title = dsConf.getConfigurationName();
    // Alias and title always hold the same configuration name in this model.
    entry.alias = entry.title;
    entry.uuid = dsConf.getUID();
    // The display name comes from a stylesheet factory for the current thread's client locale, so
    // the type text can differ between requests.
    entry.type = DatasourceListEntry.getDriverDisplayName(dsConf,
                                                          DriverStyleSheetFactory.getInstance(ClientLocale.getThreadLocale()));
    entry.additionalInformation = propertyAttributes;
    entry.readonly = DatasourcesServerPlugin.isRestricted(dsConf);
    // Permissions are filled only if the users-and-groups plugin is loaded, the caller has the
    // manager permission, the datasource is not restricted and its scope is 7 or 0; in every other
    // case the field stays null.
    if (ServerPluginManager.getInstance().isPluginLoaded("usersandgroupsmanager")) {
      if (SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER)) {
        if (!DatasourcesServerPlugin.isRestricted(dsConf)) {
          if (dsConf.getScope() == 7 || dsConf.getScope() == 0) {
            entry.permissions = dsConf.getAllowedUserGroups();
          }
        }
      }
    }
    return entry;
  }
}
