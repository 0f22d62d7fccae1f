/*
 * Registers the error-mail plugin: its configuration keys, the structure providers for the error
 * handler and fallback mail settings, and a configuration help page. It also ties the activated
 * setting to logging. When initialization starts, a ConfigValue on that key adds the one shared
 * ErrorLogAppender as a logging preparer when the stored value is true and removes it when false,
 * so mails are produced only while the feature is on.
 */
package com.inet.report.error;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.report.error.structure.ErrorHandlerStructureProvider;
import com.inet.report.error.structure.FallbackMailStructureProvider;

import javax.annotation.Nullable;

//@formatter:off
/**
 * Server Plugin for sending Reporting errors via email
 */
@PluginInfo(
    id = "errorhandler",
    dependencies = {
      "mail"
    },
    optionalDependencies = {
      "oauth.connection"
    },   
    version = "26.4.321",
    group = "system",
    flags = "optional",
    initAfter="configuration",
    icon = "com/inet/report/error/structure/error_48.png"
)
//@formatter:on
public class ErrorHandlerServerPlugin implements ServerPlugin {

    public static final ConfigKey KEY_ACTIVATED = new ConfigKey( "errorhandler.activated", "false", Boolean.class );

    // Highest log level value that is still mailed, with a default of 1; the appender drops events
    // whose level value is greater.
    public static final ConfigKey KEY_LOGLEVEL = new ConfigKey( "errorhandler.loglevel", Integer.toString( 1 ), Integer.class );

    public static final ConfigKey KEY_EXCLUDED = new ConfigKey( "errorhandler.excludederrors", "", ExcludeList.class );

    // Minimum number of seconds between two mails for the same error key, with a default of 3600;
    // ErrorThrottle multiplies it by 1000 to get milliseconds.
    public static final ConfigKey KEY_REPEAT_TIME = new ConfigKey( "errorhandler.repeattime", "3600", Integer.class );

    public static final ConfigKey KEY_TO = new ConfigKey( "errorhandler.to", "", String.class );

    // The appender skips events whose module is "ErrHdl", the name given to this logger.
    static final Logger logger = LogManager.getLogger( "ErrHdl" );

    static final ConfigValue<Integer> logLevel = new ConfigValue<>( KEY_LOGLEVEL );

    // A single instance is added and removed, so its throttles and its map of mailed sources
    // survive when the setting is toggled.
    private static final ErrorLogAppender errorAppender = new ErrorLogAppender();

    /**
     * Register the help of this plugin
     * 
     * @param container the container for the help providers
     */
    @Override
    public void registerHelp( HelpProviderContainer container ) {
        @SuppressWarnings("serial")
        ConfigHelpProvider provider = new ConfigHelpProvider(
            "configuration", 9940,
            new Permission[]{ Permission.valueOfExistingOrCreate( "configuration" ) } ) {
        };
        container.add( provider, new String[0] );
    }

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        spm.register( ConfigStructureProvider.class, new ErrorHandlerStructureProvider() );
        spm.register( ConfigStructureProvider.class, new FallbackMailStructureProvider() );

        spm.register( ServerPluginManagerListener.class, new ServerPluginManagerListener(){

            @Override
            public void initStarted() {
                // Only the overridden setValue matters: each time it stores a value, the appender
                // is added or removed to match it.
                new ConfigValue<Boolean>( KEY_ACTIVATED ) {

                    @Override
                    protected void setValue( @Nullable String strValue ) throws IllegalArgumentException {
                        super.setValue( strValue );
                        if( get() ) {
                            LogManager.addLoggingPreparer( errorAppender );
                        } else {
                            LogManager.removeLoggingPreparer( errorAppender );
                        }
                    }
                };
            }
        } );
    }

    @Override
    public void init( ServerPluginManager spm ) {
        // nothing to do
    }

    @Override
    public void reset() {
        // nothing to do
    }

    @Override
    public void restart() {
        // nothing to do

    }
}
