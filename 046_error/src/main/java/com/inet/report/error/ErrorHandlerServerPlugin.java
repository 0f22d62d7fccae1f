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
import com.inet.report.error.structure.ErrorHandlerConfigStructureProvider;

import javax.annotation.Nullable;

/**
 * Emails errors that occur on the servers side to the given email addresses.
 * <ul>
 * <li>errorhandler.activated Sets if the error handler is activate or not (true | false, default false)</li>
 * <li>errorhandler.to The mail addresses of the recipients</li>
 * <li>errorhandler.loglevel Sets the loglevel for which a error is send. (default 1)</li>
 * </ul>
 */

@PluginInfo( //
             id = "errorhandler", //
             dependencies = "", //
             optionalDependencies = "", //
             description = "Sends errors that occure on the server side using email notifications.", //
             description_de = "Versendet bei Fehlern, die auf Serverseite auftreten, Benachrichtigungen per E-Mail.", //
             version = "4.1", //
             group = "system", //
             flags = "optional", //
             initAfter = "configuration", //
             icon = "com/inet/report/error/structure/error_48.png" //
)
public class ErrorHandlerServerPlugin implements ServerPlugin
{
    /**
     * boolean config key, sets if error handler is active or not.
     */
    public static final ConfigKey KEY_ACTIVATED = new ConfigKey( "errorhandler.activated", "false", Boolean.class );

    /**
     * int config key, sets the loglevel for which an error is send.
     */
    public static final ConfigKey KEY_LOGLEVEL = new ConfigKey( "errorhandler.loglevel", Integer.toString( 1 ), Integer.class );

    /**
     * config key for the list of excluded error codes.
     */
    public static final ConfigKey KEY_EXCLUDED = new ConfigKey( "errorhandler.excludederrors", "", ExcludeList.class );

    /**
     * int config key to limit the repetition of emails for the same error.
     */
    public static final ConfigKey KEY_REPEAT_TIME = new ConfigKey( "errorhandler.repeattime", "3600", Integer.class );

    /**
     * string config key with the email addresses of the recipients. Default empty.
     */
    public static final ConfigKey KEY_TO = new ConfigKey( "errorhandler.to", "", String.class );

    /**
     * Module name "ErrHdl" is matched in ErrorLogAppender.append to drop events logged by this
     * plugin, so an email failure never triggers another email; renaming it here requires changing
     * that check too.
     */
    static final Logger LOGGER = LogManager.getLogger( "ErrHdl" );

    /**
     * Shared with ErrorLogAppender: events whose level value is greater than this setting are
     * ignored, so only levels with a value at or below it are mailed.
     */
    final static ConfigValue<Integer> logLevelConfig = new ConfigValue<Integer>( KEY_LOGLEVEL );

    /**
     * One appender instance for the whole class, so the add and remove calls below always refer to
     * the same object.
     */
    private static final ErrorLogAppender errorLogAppender = new ErrorLogAppender();

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer helpProviderContainer )
    {
        // add help to configuration
        helpProviderContainer.add( new ConfigHelpProvider( "configuration", 9940, Permission.valueOfExistingOrCreate( "configuration" ) )
        {
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager manager )
    {
        // register config structure
        manager.register( ConfigStructureProvider.class, new ErrorHandlerConfigStructureProvider() );

        // The activation value is created only once plugin initialisation starts, after the
        // configuration plugin named in initAfter is ready.
        manager.register( ServerPluginManagerListener.class, new ServerPluginManagerListener()
        {
            @Override
            public void initStarted( PluginEvent event )
            {
                // register handler that activate and deactivate errorLogAppender when the config value is changed
                new ConfigValue<Boolean>( KEY_ACTIVATED )
                {
                    // Runs on every change of errorhandler.activated, so the appender follows the
                    // setting without a restart.
                    @Override
                    protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
                    {
                        // The superclass must store the value first; get() below reads the value
                        // just set.
                        super.setValue( strValue );
                        if( get() )
                        {
                            LogManager.addLoggingPreparer( errorLogAppender );
                        }
                        else
                        {
                            // Also reached for the default "false", so removing an appender that
                            // was never added must be tolerated.
                            LogManager.removeLoggingPreparer( errorLogAppender );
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
    public void init( ServerPluginManager manager )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
    }

}
