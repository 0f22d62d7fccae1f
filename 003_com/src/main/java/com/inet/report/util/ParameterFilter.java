/*
 * Strips connection and control keys that the settings do not allow from a set of properties.
 * sanitizeUserProperties walks every key and first drops an empty user name together with its
 * matching password. It then hands each key to filterProperty. filterProperty tries an ordered
 * list of rules through removeDisabledProperty, which removes the key unless an allow.param.<name>
 * setting or the rule's default permits it. The first rule whose name matches the key ends the
 * search.
 */
package com.inet.report.util;

import com.inet.report.BaseUtils;
import com.inet.report.CrossTabColorUtil;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Filter Java-Parameters.
 */
public class ParameterFilter {

    /**
     * Removes empty user entries together with their passwords and all properties that are not allowed.
     *
     * @param properties the init Properties
     */
    public static void sanitizeUserProperties( Properties properties ) {
        // check for user/password1, 2 et...
        Enumeration<Object> propertyKeys = properties.keys();
        while( propertyKeys.hasMoreElements() ) {
            String key = (String)propertyKeys.nextElement();
            // Any key beginning with the user name enters this branch, such as user, user2 or
            // username. Only the plain key and numbered keys are checked for an empty value.
            if( key.startsWith( CCConstants.CustomConnectionInfoType.user.name() ) ) {
                if( key.equals( CCConstants.CustomConnectionInfoType.user.name() ) ) {
                    // An empty plain user removes both the plain user and the plain password key,
                    // so no password is left without its user.
                    if( properties.getProperty( key ).length() == 0 ) {
                        // user name is empty, so remove user and password
                        properties.remove( CCConstants.CustomConnectionInfoType.user.name() );
                        properties.remove( CCConstants.CustomConnectionInfoType.password.name() );
                    }
                } else {
                    // The offset 4 is the length of the enum name user, so the rest is the suffix.
                    // user2 gives 2, while username gives name, which fails to parse and leaves
                    // the key alone.
                    String postfix = key.substring( 4 );
                    try {
                        Integer.parseInt( postfix );
                        if( properties.getProperty( key ).length() == 0 ) {
                            // user name is empty, so remove user and password
                            properties.remove( key );
                            // The password is paired by the same suffix, so an empty user2 removes
                            // user2 and password2.
                            properties.remove( CCConstants.CustomConnectionInfoType.password.name() + postfix );
                        }
                    } catch( NumberFormatException e ) {
                        // not a numbered user key
                    }
                }
            }
            // Runs for every key, including one just removed above; removing an absent key from
            // Properties changes nothing.
            filterProperty( properties, key );
        }
    }

    /**
     * Removes the key if it is a disabled parameter.
     *
     * @param properties all properties
     * @param key the key for validation
     */
    public static void filterProperty( Properties properties, String key ) {
        // Each call returns true as soon as its name matches the key, whether or not it removed
        // anything, so the chain stops at the first matching rule. Names passed with false match
        // by prefix, so password3 falls under password; names passed with true must equal the key.
        // By default prompt, init, sproc and stopAfterPage are kept unless disabled, while the
        // others are removed unless enabled.
        if( !(removeDisabledProperty( properties, key, CCConstants.CustomConnectionInfoType.datasource.name(), "false", false ))
            && !(removeDisabledProperty( properties, key, CCConstants.CustomConnectionInfoType.dll.name(), "false", false ))
            && !(removeDisabledProperty( properties, key, CCConstants.CustomConnectionInfoType.host.name(), "false", false ))
            && !(removeDisabledProperty( properties, key, CCConstants.CustomConnectionInfoType.catalog.name(), "false", false ))
            && !(removeDisabledProperty( properties, key, CCConstants.CustomConnectionInfoType.database.name(), "false", false ))
            && !(removeDisabledProperty( properties, key, CCConstants.CustomConnectionInfoType.schema.name(), "false", false ))
            && !(removeDisabledProperty( properties, key, CCConstants.CustomConnectionInfoType.user.name(), "false", false ))
            && !(removeDisabledProperty( properties, key, CCConstants.CustomConnectionInfoType.password.name(), "false", false ))
            && !(removeDisabledProperty( properties, key, CCConstants.CustomConnectionInfoType.prompt.name(), "true", false ))
            && !(removeDisabledProperty( properties, key, "init", "true", true ))
            && !(removeDisabledProperty( properties, key, CCConstants.CustomConnectionInfoType.sproc.name(), "true", false ))
            && !(removeDisabledProperty( properties, key, "sf", "false", true ))
            && !(removeDisabledProperty( properties, key, "gf", "false", true ))
            && !(removeDisabledProperty( properties, key, CCConstants.CustomConnectionInfoType.url.name(), "false", false ))
            && !(removeDisabledProperty( properties, key, "queryfile", "false", true ))
            && !(removeDisabledProperty( properties, key, "stopAfterPage", "true", true ))
            && !(removeDisabledProperty( properties, key, "sql", "false", true ))) {
            removeDisabledProperty( properties, key, CCConstants.CustomConnectionInfoType.url.name(), "false", false );
        }
    }

    private static boolean removeDisabledProperty( Properties properties, String key, String paramKey, String defaults,
            boolean equalCheck ) {
        if( (equalCheck && key.equals( paramKey )) || (!equalCheck && key.startsWith( paramKey )) ) {
            // Boolean.valueOf gives true only for the text true, ignoring case, so any other
            // setting value disables the parameter.
            boolean allow = Boolean.valueOf( CrossTabColorUtil.settings.get( "allow.param." + paramKey, defaults ) );
            if( !allow ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "Removing disabled property: " + key );
                }
                properties.remove( key );
                // When init is removed and the properties hold no viewer key, export_fmt is
                // removed as well.
                if( equalCheck && "init".equals( key ) && !properties.containsKey( "viewer" ) ) {
                    // without a viewer, export_fmt must be removed together with init
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "Removing disabled property: export_fmt" );
                    }
                    properties.remove( "export_fmt" );
                }
            }
            // True means a rule matched, even when the setting allowed the key and it stayed.
            return true;
        } else {
            return false;
        }
    }
}
