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
import com.inet.report.error.structure.ErrorConfigStructureProvider;

import javax.annotation.Nullable;

/**
 * Register the error handler and create the required resources like configurations.
 */
@SuppressWarnings("nls")
@PluginInfo( id = "errorhandler", //
dependencies = "mail", // require that the email configuration is active
optionalDependencies = "", //
version = "22.10.584", group = "system", flags = "optional", //
initAfter = "configuration", //
icon = "com/inet/report/error/structure/error_48.png")
public class ErrorHandlerServerPlugin implements ServerPlugin
{
	/** switch the error handling on */
	public static final ConfigKey KEY_ACTIVATED = new ConfigKey( "errorhandler.activated", "false", Boolean.class );

	/**
	 * The log level of the error handler. All log messages whose level value is not greater than
	 * this will be forwarded.
	 */
	public static final ConfigKey KEY_LOGLEVEL = new ConfigKey( "errorhandler.loglevel", Integer.toString( 1 ), Integer.class );

	/**
	 * Config key for a list of error codes that should not trigger an email.
	 */
	public static final ConfigKey KEY_EXCLUDED = new ConfigKey( "errorhandler.excludederrors", "", ExcludeList.class );

	/**
	 * Time in seconds for repeating an error email in case the same error occurs again.
	 */
	public static final ConfigKey KEY_REPEAT_TIME = new ConfigKey( "errorhandler.repeattime", "3600", Integer.class );

	/**
	 * Email destination address(es).
	 */
	public static final ConfigKey KEY_TO = new ConfigKey( "errorhandler.to", "", String.class );

	static final Logger logger = LogManager.getLogger( "ErrHdl" );

	/**
	 * Cached wrapper so the appender reads the current threshold on each event; levels with a
	 * value above it are dropped.
	 */
	static final ConfigValue<Integer> logLevelValue = new ConfigValue<>( KEY_LOGLEVEL );

	/**
	 * One shared instance, so adding and removing it as a logging preparer always refers to the
	 * same object.
	 */
	private final static ErrorLogAppender errorLogAppender = new ErrorLogAppender();

	/**
	 * Register help links from this plugin.
	 *
	 * @see com.inet.plugin.ServerPlugin#registerHelp(com.inet.plugin.HelpProviderContainer)
	 */
	public void registerHelp( HelpProviderContainer container )
	{
		// The empty braces create an anonymous subclass; it registers under the "configuration"
		// help key with id 9940, gated by the "configuration" permission.
		container.add( new ConfigHelpProvider( "configuration", 9940, new Permission[] { Permission.valueOfExistingOrCreate( "configuration" ) } ) //
		{
		}, new String[0] );
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see com.inet.plugin.ServerPlugin#registerExtension(com.inet.plugin.ServerPluginManager)
	 */
	@Override
	public void registerExtension( ServerPluginManager spm )
	{
		spm.register( ConfigStructureProvider.class, new ErrorConfigStructureProvider() );
		spm.register( ServerPluginManagerListener.class, new ServerPluginManagerListener()
		{
			@Override
			public void initStarted()
			{
				// Created when plugin initialization starts; the overridden setValue runs on every
				// change of the activated key, so toggling the setting attaches or detaches the
				// appender at runtime.
				new ConfigValue<Boolean>( KEY_ACTIVATED )
				{
					@Override
					protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
					{
						// The superclass must store the new value first, because get() below reads
						// it.
						super.setValue( strValue );
						if( get().booleanValue() )
						{
							// Only done while activated is true; with the default "false" no log
							// event reaches the appender.
							LogManager.addLoggingPreparer( errorLogAppender );
						}
						else
						{
							LogManager.removeLoggingPreparer( errorLogAppender );
						}
					}
				};
			}
		} );
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.inet.plugin.ServerPlugin#init(com.inet.plugin.ServerPluginManager)
	 */
	@Override
	public void init( ServerPluginManager spm )
	{
		// nothing to do
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.inet.plugin.ServerPlugin#reset()
	 */
	@Override
	public void reset()
	{
		// nothing to do
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.inet.plugin.ServerPlugin#restart()
	 */
	@Override
	public void restart()
	{
		// nothing to do
	}
}
