package com.inet.report.error;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginEvent;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.report.error.structure.ErrorHandlerConfigProvider;

import javax.annotation.Nullable;

@PluginInfo(id = "errorhandler", //
        dependencies = "", //
        optionalDependencies = "", //
        description = "Sends errors that occure on the server side using email notifications.", //
        description_de = "Versendet bei Fehlern, die auf Serverseite auftreten, Benachrichtigungen per E-Mail.", //
        version = "5.0", //
        group = "system", //
        flags = "optional", //
        initAfter = "configuration", //
        icon = "com/inet/report/error/structure/error_48.png")
public class ErrorHandlerServerPlugin implements ServerPlugin
{
    /**
     * This configuration key determines whether the error handler is enabled
     */
    public static final ConfigKey KEY_ACTIVATED = new ConfigKey("errorhandler.activated", "false", Boolean.class);

    /**
     * This configuration key determines the highest log level value that is still handled.
     */
    public static final ConfigKey KEY_LOGLEVEL = new ConfigKey("errorhandler.loglevel", Integer.toString(1),
                                                               Integer.class);

    /**
     * This configuration key holds a list of error codes that should not be reported.
     */
    public static final ConfigKey KEY_EXCLUDED = new ConfigKey("errorhandler.excludederrors", "", ExcludeList.class);
    /**
     * When an error is recorded again but an email was sent for the same error less than this many seconds ago,
     * then do not send a new one.
     */
    public static final ConfigKey KEY_REPEAT_TIME = new ConfigKey("errorhandler.repeattime", "3600", Integer.class);
    /**
     * The recipients of error reports.
     */
    public static final ConfigKey KEY_TO = new ConfigKey("errorhandler.to", "", String.class);

    /**
     * This logger is excluded from handling.
     */
    static final Logger LOGGER = LogManager.getLogger("ErrHdl");

    /**
     * Cache for logLevel
     */
    static final ConfigValue<Integer> logLevel = new ConfigValue<Integer>(KEY_LOGLEVEL);

    /**
     * A single shared appender, so throttling state is kept across activation changes.
     */
    private static final ErrorLogAppender logAppender = new ErrorLogAppender();


    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // The anonymous subclass body is empty, so the provider is a plain config help provider
        // registered under the "configuration" key with priority 9940.
        container.add( new ConfigHelpProvider( "configuration", 9940, Permission.valueOfExistingOrCreate("configuration") )
        {
        }, new String[0] );
    }

    /**
     * {@inheritDoc}
     */

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // Registers the structure that exposes the errorhandler settings in the configuration UI.
        spm.register( ConfigStructureProvider.class, new ErrorHandlerConfigProvider() );

        spm.register( ServerPluginManagerListener.class, new ServerPluginManagerListener()
        {
            // The activation listener is created when plugin initialization starts, so the
            // appender can be attached before later plugins begin logging.
            @Override
            public void initStarted( PluginEvent event )
            {
                // a ConfigValue listens for the enablement of the errorhandler and adds or removes the logAppender
                new ConfigValue<Boolean>( KEY_ACTIVATED )
                {
                    // Called for the initial value and for every later change of
                    // errorhandler.activated, so the appender follows the setting at runtime
                    // without a restart.
                    @Override
                    protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
                    {
                        // The base class must store the new value first, because get() below reads
                        // the stored value.
                        super.setValue( strValue );

                        // The same static logAppender instance is added and removed each time, so
                        // its throttles and source map survive toggling the setting off and on.
                        if( get().booleanValue() )
                        {
                            LogManager.addLoggingPreparer( logAppender );
                        }
                        else
                        {
                            LogManager.removeLoggingPreparer( logAppender );
                        }
                    }
                };
            }
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        // nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
        // nothing
    }

}
