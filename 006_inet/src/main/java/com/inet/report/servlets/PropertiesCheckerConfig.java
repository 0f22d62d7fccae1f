/*
 * Turns the configured property-checker setting into a PropertiesChecker instance for request
 * handling. A checker registered with the plugin manager takes priority. Without one, the class
 * named by the setting is instantiated. If that name is blank or fails to load, the
 * ReportServerSetup default is kept.
 */
package com.inet.report.servlets;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportServerSetup;

import javax.annotation.Nonnull;

/**
 * Properties to load the default PropertiesChecker
 */
public class PropertiesCheckerConfig
{

    /**
     * Value for a PropertyChecker Instance.
     */
    public static final ConfigValue<PropertiesChecker> propertiesChecker = new ConfigValue<PropertiesChecker>(
                                                                                                               ConfigKey.PROPERTY_CHECKER )
                                                                                                                       {
        @SuppressWarnings( "deprecation" )
        protected PropertiesChecker loadPropertiesChecker( @Nonnull String value ) throws IllegalArgumentException
        {
            PropertiesChecker propertiesChecker = ServerPluginManager.getInstance()
                    .getOptionalInstance( PropertiesChecker.class );
            if( propertiesChecker == null )
            {
                // Start from the default, so a blank name or a failed load still leaves a usable
                // value.
                propertiesChecker = ReportServerSetup.propertiesChecker;

                // Trimming makes a whitespace-only setting count as empty and skip loading.
                String pcClassName = value.trim();
                if( !pcClassName.isEmpty() )
                {
                    try
                    {
                        // Any Throwable is caught below, so a missing class or failing constructor
                        // only logs and keeps the default.
                        propertiesChecker = LoaderUtils.classForName( pcClassName, PropertiesChecker.class )
                                .newInstance();
                    }
                    catch( Throwable t )
                    {
                        if( BaseUtils.isWarning() )
                        {
                            BaseUtils.warning( "[PropertiesChecker] could not load class \"" + pcClassName
                                               + "\" reason:" + t.getClass().getName() );
                        }
                    }
                }
            }
            // The result can still be null when no plugin is registered and the default is null.
            if( propertiesChecker != null && BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[PropertiesChecker] using class \"" + propertiesChecker.getClass().getName()
                                 + "\"" );
            }
            return propertiesChecker;
        }
        
        @Override
        protected Object convert( @Nonnull String v ) throws IllegalArgumentException
        {
            // The configured string is converted by a full lookup, so the plugin check runs on
            // every conversion.
            return loadPropertiesChecker( v );
        }
    };
}
