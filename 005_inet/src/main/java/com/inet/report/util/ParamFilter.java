/*
 * Removes request properties whose parameter is switched off in configuration.
 * removeDisabledParams hands each key to removeIfDisabled once per rule, in order, and stops at
 * the first rule that matches. The datasource, password and prompt rules match any key whose
 * lowercase form starts with the name; the other rules need the whole lowercase key to equal the
 * name. Removing an "init" key also removes "export_fmt" when no "viewer" key is present.
 */
package com.inet.report.util;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;

import java.util.Enumeration;
import java.util.Properties;

/**
 * A class to analyse and remove dangerous parameters.
 *
 */
public class ParamFilter {

    private static final ConfigValue<Boolean> allowDatasource = new ConfigValue<Boolean>( ConfigKey.ALLOW_PARAM_DATASOURCE );

    private static final ConfigValue<Boolean> allowPassword = new ConfigValue<Boolean>( ConfigKey.ALLOW_PARAM_PASSWORD );

    private static final ConfigValue<Boolean> allowPrompt = new ConfigValue<Boolean>( ConfigKey.ALLOW_PARAM_PROMPT );

    private static final ConfigValue<Boolean> allowInit = new ConfigValue<Boolean>( ConfigKey.ALLOW_PARAM_INIT );

    private static final ConfigValue<Boolean> allowSf = new ConfigValue<Boolean>( ConfigKey.ALLOW_PARAM_SF );

    private static final ConfigValue<Boolean> allowGf = new ConfigValue<Boolean>( ConfigKey.ALLOW_PARAM_GF );

    private static final ConfigValue<Boolean> allowStopAfterPage = new ConfigValue<Boolean>( ConfigKey.ALLOW_PARAM_STOPAFTERPAGE );

    /**
     * Analyze and remove all dangerous parameters in the given {@link Properties} object.
     *
     * @param props the properties to scan.
     */
    public static void removeDisabledParams( Properties props )
    {
        for( Enumeration<?> e = props.keys(); e.hasMoreElements(); )
        {
            // Every key must be a String; any other key type makes this cast throw
            // ClassCastException.
            String key = (String)e.nextElement();
            if( removeIfDisabled( props, key, RequestProperties.Key.datasource.name(), allowDatasource, false ) )
            {
                continue;
            }
            if( removeIfDisabled( props, key, RequestProperties.Key.password.name(), allowPassword, false ) )
            {
                continue;
            }
            if( removeIfDisabled( props, key, RequestProperties.Key.prompt.name(), allowPrompt, false ) )
            {
                continue;
            }
            // Exact match: "INIT" is caught by this rule, but "init2" is not.
            if( removeIfDisabled( props, key, "init", allowInit, true ) )
            {
                continue;
            }
            if( removeIfDisabled( props, key, "sf", allowSf, true ) )
            {
                continue;
            }
            if( removeIfDisabled( props, key, "gf", allowGf, true ) )
            {
                continue;
            }
            if( removeIfDisabled( props, key, "stopafterpage", allowStopAfterPage, true ) )
            {
                continue;
            }
        }
    }

    // Returns true if the key matches the parameter name (exactly or as prefix); removes it if the parameter is disabled.
    private static boolean removeIfDisabled( Properties props, String key, String paramName, ConfigValue<Boolean> config,
            boolean exactMatch )
    {
        // Matching uses the lowercased key, e.g. "Password2" becomes "password2", which starts
        // with "password" and so matches the prefix rule.
        if( ( exactMatch && key.toLowerCase().equals( paramName ) ) || ( !exactMatch && key.toLowerCase().startsWith( paramName ) ) )
        {
            // When the parameter is allowed the key is kept, but it still counts as a match below.
            if( !config.get().booleanValue() )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Removing disabled property: " + key );
                }
                props.remove( key );

                // This check ignores case on the original key, so an "INIT" key is removed
                // and also triggers the export_fmt removal below.
                if( exactMatch && "init".equalsIgnoreCase( key ) )
                {
                    // With a "viewer" key present, "export_fmt" is kept even though "init" was
                    // removed.
                    if( !props.containsKey( "viewer" ) )
                    {
                        if( BaseUtils.isDebug() )
                        {
                            BaseUtils.debug( "Removing disabled property: export_fmt" );
                        }
                        props.remove( "export_fmt" );
                    }
                }
            }
            // A match returns true whether or not the key was removed, so the loop skips the later
            // rules for this key.
            return true;
        }
        return false;
    }
}
