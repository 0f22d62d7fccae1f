/*
 * Registers this plugin's database authentication pieces with the server: an
 * AuthenticationProvider, a DataFactory and a ConfigStructureProvider, plus a help page for the
 * configuration area. It also makes the package holding com.inet.tds.NtlmHandshake resolvable
 * through the plugin's DependencyClassLoader by delegating it to the loader that actually loaded
 * that class. init, restart and reset do nothing, so all setup happens once in registerExtension.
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

/**
 * {@link ServerPlugin} to give authentication data for a database system to have reports access their report data.
 */
@PluginInfo(id = "authentication.database", //
            description = "Provide authentcation data for a database system to have reports access their report data.", //
            description_de = "Bereitstellen von Authentifizierungsdaten für ein Datenbanksystem, damit Berichte auf ihre Berichtsdaten zugreifen können.", //
            dependencies = "reporting", //
            version = "5.0", //
            group = "authentication", //
            flags = "optional", //
            icon = "com/inet/report/authentication/database/structure/login_database_48.png") //
public class DatabaseAuthenticationServerPlugin implements ServerPlugin
{

    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // The help provider is registered under the "configuration" key with the number 9550 and
        // is shown only to users holding the CONFIGURATION permission.
        container.add( new ConfigHelpProvider( "configuration", 9550, Permission.CONFIGURATION )
        {
        }, "configuration" );
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        spm.register( AuthenticationProvider.class, new a() );
        spm.register( DataFactory.class, new c() );
        spm.register( ConfigStructureProvider.class, new com.inet.report.authentication.database.structure.a() );
        // Extra loaders can be attached only to a DependencyClassLoader; under any other loader
        // the delegation is skipped and only an error is logged, while the three registrations
        // above are already done.
        ClassLoader classLoader = getClass().getClassLoader();
        if( classLoader instanceof DependencyClassLoader )
        {
            DependencyClassLoader dp = (DependencyClassLoader)classLoader;
            try
            {
                // The lookup goes through LoaderUtils with a null second argument; if the class
                // cannot be found anywhere, the ClassNotFoundException is swallowed and the plugin
                // stays registered without the extra delegation.
                Class<?> handshakeClass = LoaderUtils.classForName( "com.inet.tds.NtlmHandshake", null );
                // The package name is cut from the fully qualified name:
                // "com.inet.tds.NtlmHandshake" has 26 characters, minus 13 for "NtlmHandshake" and
                // 1 for the dot, leaving "com.inet.tds", which is then served by the handshake
                // class's own loader.
                dp.addClassLoader( handshakeClass.getName().substring( 0,
                                                                       handshakeClass.getName().length() - handshakeClass.getSimpleName().length() - 1 ),
                                   handshakeClass.getClassLoader() );
            }
            catch( ClassNotFoundException e )
            {
                // ignore
            }
        }
        else
        {
            BasicLoginProcessor.LOGGER.error( "Classloader is not a DependencyClassLoader" );
        }
    }

    @Override
    public void init( ServerPluginManager spm )
    {

    }

    @Override
    public void restart()
    {

    }

    @Override
    public void reset()
    {

    }
}
