package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.ReportConfig;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Removes properties that are not allowed by the configuration.
 */
public class PropertySanitizer
{
    /**
     * Removes empty credentials and filters every property with {@link #filterProperty(Properties, String)}.
     * 
     * Supported: 
     * <ul>
     *   <li>user, password
     *   <li>userN, passwordN
     * </ul>
     * 
     * @param props the properties to clean up
     */
    public static void removeEmptyCredentials( Properties props )
    {
        Enumeration en = props.keys();
        while( en.hasMoreElements() )
        {
            String key = ( String )en.nextElement();
            // The prefix also matches "userName" and similar keys. Those fail the numeric check
            // below and are kept.
            if( key.startsWith( DbPropertyKeys.KeyPrefix.user.name() ) )
            {
                if( key.equals( DbPropertyKeys.KeyPrefix.user.name() ) )
                {
                    // An empty "user" removes both "user" and "password".
                    if( props.getProperty( key ).length() == 0 )
                    {
                        props.remove( DbPropertyKeys.KeyPrefix.user.name() );
                        props.remove( DbPropertyKeys.KeyPrefix.password.name() );
                    }
                }
                else
                {
                    // 4 is the length of "user". For example, "user2" gives "2", and if it is
                    // empty, "user2" and "password2" are removed.
                    String idxStr = key.substring( 4 );
                    try
                    {
                        Integer.parseInt( idxStr );
                        if( props.getProperty( key ).length() == 0 )
                        {
                            props.remove( key );
                            props.remove( DbPropertyKeys.KeyPrefix.password.name() + idxStr );
                        }
                    }
                    catch( NumberFormatException e )
                    {
                        // no user
                    }
                }
            }
            // Every key is filtered, whether or not its credentials were removed.
            filterProperty( props, key );
        }
    }

    /**
     * Filter one parameter
     * 
     * @param props the properties 
     * @param key the key
     */
    public static void filterProperty( Properties props, String key )
    {
        /*
         * The first matching rule decides; it removes the key if the parameter is not allowed
         */
        if( applyPropertyRule( props, key, DbPropertyKeys.KeyPrefix.datasource.name(), "false", false )
                || applyPropertyRule( props, key, DbPropertyKeys.KeyPrefix.dll.name(), "false", false )
                || applyPropertyRule( props, key, DbPropertyKeys.KeyPrefix.host.name(), "false", false )
                || applyPropertyRule( props, key, DbPropertyKeys.KeyPrefix.catalog.name(), "false", false ) )
        {
        }
        else if( applyPropertyRule( props, key, DbPropertyKeys.KeyPrefix.database.name(), "false", false )
                || applyPropertyRule( props, key, DbPropertyKeys.KeyPrefix.schema.name(), "false", false ) )
        {
        }
        else if( applyPropertyRule( props, key, DbPropertyKeys.KeyPrefix.user.name(), "false", false )
                || applyPropertyRule( props, key, DbPropertyKeys.KeyPrefix.password.name(), "false", false ) )
        {
        }
        else if( applyPropertyRule( props, key, DbPropertyKeys.KeyPrefix.prompt.name(), "true", false ) )
        {
        }
        else if( applyPropertyRule( props, key, "init", "true", true ) )
        {
        }
        else if( applyPropertyRule( props, key, DbPropertyKeys.KeyPrefix.sproc.name(), "true", false ) )
        {
        }
        else if( applyPropertyRule( props, key, "sf", "false", true ) )
        {
        }
        else if( applyPropertyRule( props, key, "gf", "false", true ) )
        {
        }
        else if( applyPropertyRule( props, key, DbPropertyKeys.KeyPrefix.url.name(), "false", false ) )
        {
        }
        else if( applyPropertyRule( props, key, "queryfile", "false", true ) )
        {
        }
        else if( applyPropertyRule( props, key, "stopAfterPage", "false", true ) )
        {
        }
        else if( applyPropertyRule( props, key, "sql", "false", true ) )
        {
        }
        else
        {
            // Only the first matching rule is applied. Each rule is read from the setting
            // "allow.param." plus its check, for example "allow.param.sql", falling back to the
            // given default.
            applyPropertyRule( props, key, DbPropertyKeys.KeyPrefix.url.name(), "false", false );
        }
    }

    /**
     * Remove the key if it matches the check and the parameter is not allowed.
     * 
     * @param props the properties
     * @param key the key
     * @param check the parameter name or prefix
     * @param defaultVal the default of the allow setting
     * @param startWithCheck <code>true</code> to match the key exactly, <code>false</code> to match it as prefix
     * @return <code>true</code> if the key matches the check
     */
    private static boolean applyPropertyRule( Properties props, String key, String check, String defaultVal,
            boolean startWithCheck )
    {
        // When startWithCheck is true the key must equal check. When it is false, check is used as
        // a prefix, so "user" also matches "user3".
        if( ( startWithCheck && key.equals( check ) ) || ( !startWithCheck && key.startsWith( check ) ) )
        {
            boolean enabled = Boolean.valueOf( ReportConfig.settings.get( "allow.param." + check, defaultVal ) );
            if( !enabled )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( ( Object )( "Removing disabled property: " + key ) );
                }
                props.remove( key );
                // Removing a disabled "init" also removes "export_fmt", unless "viewer" is
                // present.
                if( startWithCheck && "init".equals( key ) && !props.containsKey( "viewer" ) )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( ( Object )"Removing disabled property: export_fmt" );
                    }
                    props.remove( "export_fmt" );
                }
            }
            // A matching key returns true even when it is allowed. This stops later rules from
            // being checked.
            return true;
        }
        return false;
    }

}
