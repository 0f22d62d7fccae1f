package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.ReportStartup;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Filters request parameters that are disabled via configuration.
 *
 */
public class ParameterFilter
{

    /**
     * Remove all Properties that are disabled via configuration
     *
     * @param props the properties to check
     */
    public static void removeDisabledProperties( Properties props )
    {
        // Each key is checked against the rules in order and the first matching rule stops the
        // chain; "sql" is only tried when none matched.
        Enumeration<?> keys = props.keys();
        while( keys.hasMoreElements() )
        {
            String key = (String)keys.nextElement();
            // Prefix rules match any key starting with the type, case-insensitively, e.g.
            // "Password2" matches password; the defaults decide which parameters are allowed when
            // nothing is configured.
            if( !( removeIfDisabled( props, key, CCConstants.FunctionType.datasource.name(), "false", false )
                    || removeIfDisabled( props, key, CCConstants.FunctionType.password.name(), "false", false )
                    || removeIfDisabled( props, key, CCConstants.FunctionType.prompt.name(), "true", false )
                    || removeIfDisabled( props, key, "init", "true", true )
                    || removeIfDisabled( props, key, CCConstants.FunctionType.sproc.name(), "false", false )
                    || removeIfDisabled( props, key, "sf", "false", true )
                    || removeIfDisabled( props, key, "gf", "false", true )
                    || removeIfDisabled( props, key, "queryfile", "false", true )
                    || removeIfDisabled( props, key, "stopAfterPage", "true", true ) ) )
            {
                removeIfDisabled( props, key, "sql", "false", true );
            }
        }
    }

    /**
     * Remove a property from the properties if it is disabled via configuration ("allow.param.<type>" = false)
     *
     * @param props the properties to check
     * @param key the current property key
     * @param type the type to test
     * @param defaultValue the default value if configuration is not set
     * @param exactMatch <code>true</code> if the key must equal the type, <code>false</code> if it must start with it
     * @return <code>true</code> if the key matches the type. <code>false</code> otherwise
     */
    private static boolean removeIfDisabled( Properties props, String key, String type, String defaultValue,
            boolean exactMatch )
    {
        // Keys are compared lower-cased but the configuration is read with the type in its given
        // case.
        String lowerType = type.toLowerCase();
        if( exactMatch && key.toLowerCase().equals( lowerType ) || !exactMatch && key.toLowerCase().startsWith( lowerType ) )
        {
            // A configured value other than "true" (ignoring case) disables the parameter.
            boolean allow = Boolean.valueOf( ReportStartup.configuration.get( "allow.param." + type, defaultValue ) );
            if( !allow )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Removing disabled property: " + key );
                }
                props.remove( key );
                // This check ignores case, so a key like "INIT" also removes export_fmt.
                if( exactMatch && "init".equalsIgnoreCase( key ) && !props.containsKey( "viewer" ) )
                {
                    // without a viewer the export format is removed too
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "Removing disabled property: " + "export_fmt" );
                    }
                    props.remove( "export_fmt" );
                }
            }
            // Returns true on a match even when the parameter is allowed, so no later rule is
            // tried for that key.
            return true;
        }
        return false;
    }
}
