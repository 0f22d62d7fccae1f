/*
 * Plugs the database login into the server. registerExtension registers the authentication
 * provider, the LoginDatabase data factory and the configuration structure provider, then lets
 * this plugin's class loader reach the package of the driver's NTLM handshake interface through
 * the driver's own loader. registerHelp adds a configuration help entry; init, reset and restart
 * do nothing.
 */
package com.inet.report.authentication.database;

import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.base.BasicLoginProcessor;
import com.inet.classloader.LoaderUtils;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.permissions.Permission;
import com.inet.plugin.DependencyClassLoader;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.report.database.DataFactory;

@PluginInfo(id = "authentication.database", version = "26.4.321", dependencies = "reporting", group = "authentication;datasource", flags = "optional", icon = "com/inet/report/authentication/database/structure/login_database_48.png")
public class DatabaseAuthenticationServerPlugin implements ServerPlugin
{

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        container.add( new ConfigHelpProvider( "configuration", 9550, new Permission[] { Permission.CONFIGURATION } )
        {
            // nothing to add
        }, "configuration" );
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        spm.register( AuthenticationProvider.class, new DatabaseAuthenticationProvider() );
        spm.register( DataFactory.class, new LoginDatabase() );
        spm.register( ConfigStructureProvider.class, new com.inet.report.authentication.database.structure.DatabaseLoginStructureProvider() );
        ClassLoader classLoader = getClass().getClassLoader();
        if( classLoader instanceof DependencyClassLoader )
        {
            // add the classloader of the driver for the package of the driver
            try
            {
                // The package name is the full class name minus "." and the simple name:
                // "com.inet.tds.NtlmHandshake" has 26 characters, 26 - 13 - 1 = 12, giving
                // "com.inet.tds". If the class cannot be loaded, the exception is ignored and
                // registration of the other extensions stands.
                Class<?> driverClass = LoaderUtils.classForName( "com.inet.tds.NtlmHandshake", null );
                ( (DependencyClassLoader)classLoader ).addClassLoader( driverClass.getName().substring( 0, driverClass.getName().length() - driverClass.getSimpleName().length() - 1 ),
                        driverClass.getClassLoader() );
            }
            catch( ClassNotFoundException e )
            {
                // ignore
            }
        }
        else
        {
            // Without a DependencyClassLoader no package can be added, so only an error is logged;
            // the three registrations above have already happened.
            BasicLoginProcessor.LOGGER.error( "Classloader is not a DependencyClassLoader" );
        }
    }

    @Override
    public void init( ServerPluginManager spm )
    {
        // no init needed
    }

    @Override
    public void reset()
    {
        // no reset needed
    }

    @Override
    public void restart()
    {
        // no restart needed
    }

}
