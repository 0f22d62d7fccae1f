package com.inet.report.permissions;

import com.inet.config.ConfigValue;
import com.inet.config.ConfigKey;

import javax.annotation.Nonnull;

/**
 * This class handles system permissions which are set under system administration.
 */
public class SystemPermissionManager {

    /**
     * The current set of permissions. Is updated whenever the configuration value changes.
     */
    public static SystemPermissions SYSTEMPERMISSIONS;
    /**
     * Holds the last raw XML from the configuration so that convertPermissions can reparse it, for
     * example after add registers a new permission.
     */
    private static String lastSystemPermissionsXmlString;

    static {
        // The instance is not kept; its convert callback is only used to refresh SYSTEMPERMISSIONS
        // each time the configuration value is converted.
        new ConfigValue<SystemPermissions>(ConfigKey.SYSTEMPERMISSIONS) {

            /**
             * {@inheritDoc}
             */
            @Override
            protected SystemPermissions convert(@Nonnull String xmlString) throws IllegalArgumentException {
                // the parsed result is stored in SYSTEMPERMISSIONS, not in this config value
                lastSystemPermissionsXmlString = xmlString;
                convertPermissions();
                // The parsed result lives in SYSTEMPERMISSIONS, so the config value itself always
                // holds null.
                return null;
            }
        };
    }

    private SystemPermissionManager() {
        // this is a util class
    }

    /**
     * readPermissions never returns null; unparsable or empty XML yields an empty
     * SystemPermissions instead of keeping the previous one.
     */
    private static void convertPermissions() {
        SYSTEMPERMISSIONS = SystemPermissionParser.readPermissions(lastSystemPermissionsXmlString);
    }

    /**
     * Add a new Permission and reparse the stored permissions.
     *
     * @param title the title of the permission
     * @param key the key of the permission
     * @param defaultState the default state
     * @param installDefault the install default
     * @return the new permission
     */
    public static Permission add(String title, String key, Boolean defaultState, boolean installDefault) {
        Permission p = new Permission(title, key, defaultState, installDefault);
        // Reparses the stored XML so that entries for the newly created permission key are read
        // into SYSTEMPERMISSIONS.
        convertPermissions();
        return p;
    }
}
