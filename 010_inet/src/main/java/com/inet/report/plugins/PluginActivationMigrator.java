package com.inet.report.plugins;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.lib.json.Json;
import com.inet.permissions.PermissionHolder;
import com.inet.permissions.SystemPermissionParser;
import com.inet.permissions.SystemPermissions;
import com.inet.config.ConfigKey;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.PermissionXMLUtils;
import com.inet.report.permissions.ReportPermissions;

import java.util.Map;

/**
 *  Migrate the old configuration
 */
class PluginActivationMigrator implements ConfigurationMigrator {

    @Override
    public void migrate(Configuration configuration) {
        // Runs only if no plugin activation is stored, so an existing setting is never
        // overwritten.
        if (isKeySet(configuration, ConfigKey.PLUGINS_ACTIVATED)) {
            return;
        }

        // Starts from the default activation and overrides only the entries whose old keys are
        // set.
        Map<String, Object> pluginsActivated = (Map<String, Object>)new Json().fromJson(ConfigKey.PLUGINS_ACTIVATED.getDefault(), Map.class);
        if (isKeySet(configuration, ConfigKey.ADHOC_ENABLED)) {
            pluginsActivated.put("adhoc", Boolean.valueOf(getConfigValue(configuration, ConfigKey.ADHOC_ENABLED)));
        }
        if (isKeySet(configuration, ConfigKey.REMOTEINTERFACE_ENABLED)) {
            pluginsActivated.put("remotegui", Boolean.valueOf(getConfigValue(configuration, ConfigKey.REMOTEINTERFACE_ENABLED)));
        }
        if (isKeySet(configuration, ConfigKey.SCHEDULER_ACTIVATED)) {
            pluginsActivated.put("scheduler", Boolean.valueOf(getConfigValue(configuration, ConfigKey.SCHEDULER_ACTIVATED)));
        }
        // The login type picks the authentication plugin. "automatic" decides by the scheme of the
        // login URL, and any other URL enables none.
        switch( getConfigValue(configuration, ConfigKey.PERMISSION_LOGINTYPE) ) {
            case "ldap":
                pluginsActivated.put( "authentication.ldap", Boolean.TRUE );
                break;
            case "database":
                pluginsActivated.put( "authentication.database", Boolean.TRUE );
                break;
            case "automatic":
                String loginUrl = getConfigValue(configuration, ConfigKey.PERMISSION_LOGINURL).toLowerCase();
                if( loginUrl.startsWith( "ldap:" ) ) {
                    pluginsActivated.put( "authentication.ldap", Boolean.TRUE );
                    break;
                } else if( loginUrl.startsWith( "http:" ) ) {
                    pluginsActivated.put( "authentication.script", Boolean.TRUE );
                    break;
                }
                break;
            case "external":
            case "internal":
                pluginsActivated.put( "authentication.script", Boolean.TRUE );
                break;
        }
        // Activation is stored before the permission migration, so a failure below still keeps it.
        configuration.put(ConfigKey.PLUGINS_ACTIVATED.getKey(), new Json().toJson(pluginsActivated));

        if (Boolean.parseBoolean(getConfigValue(configuration, ConfigKey.PERMISSION_ENABLED))) {
            try {
                boolean save = false;
                String systemPermissions = getConfigValue(configuration, ConfigKey.SYSTEMPERMISSIONS);
                SystemPermissions permissionUserRole = SystemPermissionParser.readPermissions(systemPermissions);
                PermissionUrlObject permissionsOld = PermissionXMLUtils.read(getConfigValue(configuration, ConfigKey.PERMISSION));
                String[] patters = permissionsOld.getPatterns();
                // Only the catch-all patterns "*" and "*.rpt" are carried over. Each user or role
                // with the execute bit there gets the permission to execute all reports.
                for( String pattern : patters ) {
                    switch( pattern ) {
                        case "*":
                        case "*.rpt":
                            String[] users = permissionsOld.getUserNames( pattern );
                            for( String user : users ) {
                                int reportPermission = permissionsOld.getUserPermission( pattern, user );
                                if( (reportPermission & ReportPermissions.TYPE_EXECUTE)>0 ) {
                                    permissionUserRole.addPermission(new PermissionHolder(user,
                                            PermissionHolder.TYPE.USER), AbstractReportingServerPlugin.PERMISSION_EXECUTE_ALL_REPORTS);
                                    save = true;
                                }
                            }
                            String[] roles = permissionsOld.getRoleNames( pattern );
                            for( String role : roles ) {
                                int reportPermission = permissionsOld.getUserPermission( pattern, role );
                                if( (reportPermission & ReportPermissions.TYPE_EXECUTE)>0 ) {
                                    permissionUserRole.addPermission(new PermissionHolder(role,
                                            PermissionHolder.TYPE.ROLE), AbstractReportingServerPlugin.PERMISSION_EXECUTE_ALL_REPORTS);
                                    save = true;
                                }
                            }
                    }
                }
                // System permissions are rewritten only if at least one holder was added.
                if (save) {
                    String permissionsXml = SystemPermissionParser.writePermissions(permissionUserRole, systemPermissions);
                    configuration.put(ConfigKey.SYSTEMPERMISSIONS.getKey(), permissionsXml);
                }
            } catch( Exception e ) {
                // ignore
            }
        }
    }

    /**
     * Return if the value of the given key in the given configuration is set.
     *
     * @param configuration the configuration that should contain the value of the key.
     * @param key the key, the value is associated with
     * @return true if a value is associated with the key in the given configuration
     */
    private static boolean isKeySet(Configuration configuration, ConfigKey key) {
        return configuration.get(key.getKey()) != null;
    }

    /**
     * Returns the value associated with the given key or the default value defined by this key, if the value key pair
     * is not available in the given configuration.
     *
     * @param configuration the configuration that contains the value for the given key
     * @param key the key, the value is associated with
     * @return the value associated with the key in the given configuration
     */
    private static String getConfigValue(Configuration configuration, ConfigKey key) {
        // Falls back to the key's default, so the result is null only if that default is null.
        return configuration.get(key.getKey(), key.getDefault());
    }
}
