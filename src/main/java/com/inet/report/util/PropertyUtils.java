package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.Utils;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Utilities to handle properties and parameters.
 */
public class PropertyUtils {

    /**
     * Check if the server allows certain functions
     *
     * @param properties the properties to update
     */
    public static void checkForDisabledUrlParameters( Properties properties ) {
        // An Enumeration from Hashtable.keys() is not fail-fast, so removing keys inside this loop
        // does not throw ConcurrentModificationException.
        Enumeration<Object> en = properties.keys();
        while( en.hasMoreElements() ) {
            String name = (String)en.nextElement();
            // Checks stop at the first prefix or key that matches, whether or not it was removed.
            // Without a setting, datasource, password, sf, gf, queryfile and sql are removed,
            // while prompt, init, sproc and stopAfterPage stay.
            if( removePropertyIfDisabled( properties, name, CCConstants.KeyPrefix.datasource.name(), "false", false ) ) {
                continue;
            }
            if( removePropertyIfDisabled( properties, name, CCConstants.KeyPrefix.password.name(), "false", false ) ) {
                continue;
            }
            if( removePropertyIfDisabled( properties, name, CCConstants.KeyPrefix.prompt.name(), "true", false ) ) {
                continue;
            }
            if( removePropertyIfDisabled( properties, name, "init", "true", true ) ) {
                continue;
            }
            if( removePropertyIfDisabled( properties, name, CCConstants.KeyPrefix.sproc.name(), "true", false ) ) {
                continue;
            }
            if( removePropertyIfDisabled( properties, name, "sf", "false", true ) ) {
                continue;
            }
            if( removePropertyIfDisabled( properties, name, "gf", "false", true ) ) {
                continue;
            }
            if( removePropertyIfDisabled( properties, name, "queryfile", "false", true ) ) {
                continue;
            }
            if( removePropertyIfDisabled( properties, name, "stopAfterPage", "true", true ) ) {
                continue;
            }
            if( removePropertyIfDisabled( properties, name, "sql", "false", true ) ) {
                continue;
            }
        }
    }

    /**
     * Remove a property if the property is in the list of disabled properties.
     *
     * @param properties the properties
     * @param key the key of the property
     * @param prefix the prefix (key) to check
     * @param defaultValue the default value
     * @param onlyKeyMatch if only the key shall be matched
     * @return true, if the key matched the prefix
     */
    private static boolean removePropertyIfDisabled( Properties properties, String key, String prefix,
                                                     String defaultValue, boolean onlyKeyMatch ) {
        // Case-insensitive. "Prompt0" matches the prefix "prompt", and with onlyKeyMatch "SQL"
        // matches "sql" exactly.
        String lcprefix = prefix.toLowerCase();
        if( ( !onlyKeyMatch && key.toLowerCase().startsWith( lcprefix ) )
            || ( onlyKeyMatch && key.toLowerCase().equals( lcprefix ) ) ) {
            // The setting read is "allow.param." plus the prefix as written, for example
            // "allow.param.sf". Any value other than "true" in any case counts as disabled.
            if( !Boolean.valueOf( Utils.PROPERTIES.get( "allow.param." + prefix, defaultValue ) ) ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "Removing disabled property: " + key );
                }
                properties.remove( key );
                // export_fmt goes too when the key is "init" in any case and no "viewer" key
                // exists.
                if( onlyKeyMatch && "init".equalsIgnoreCase( key ) && !properties.containsKey( "viewer" ) ) {
                    // ignore export_fmt if viewer not set
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "Removing disabled property: " + "export_fmt" );
                    }
                    properties.remove( "export_fmt" );
                }
            }
            // Returns true on any match, even when the property stays, so the caller stops
            // checking.
            return true;
        }
        return false;
    }
}
