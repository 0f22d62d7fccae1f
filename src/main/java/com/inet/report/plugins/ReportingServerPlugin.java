/*
 * Registers the reporting web layer with the server plugin manager, but only when the servlet API
 * can be loaded. It registers a set of servlets, one static-content servlet per public path, an
 * error-page handler and, if the theme plugin is loaded, a viewer theme resource. init compiles
 * the full viewer theme up front, while reset and restart do nothing. The default configuration
 * follows the current configuration unless none is set or it is temporary. The plugin also
 * supplies a recovery launcher and an application description.
 */
package com.inet.report.plugins;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.recovery.RecoveryConfiguration;
import com.inet.http.PluginServlet;
import com.inet.logging.LogManager;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.CoreServerPlugin;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.SkipDotNetCapitalizing;
import com.inet.report.database.beans.TransferServlet;
import com.inet.report.jnlp.JnlpServlet;
import com.inet.report.jsonrpc.JsonRpcServlet;
import com.inet.report.permissions.FormLoginServlet;
import com.inet.report.permissions.LoginServlet;
import com.inet.report.renderer.html.HtmlDocumentWriter;
import com.inet.report.servets.AnonymousServlet;
import com.inet.report.servets.StaticServlet;
import com.inet.report.servlets.ReportPluginServlet;
import com.inet.report.tutorials.TutorialServlet;
import com.inet.report.util.RenderDataUtils;
import com.inet.report.util.StaticServletContent;

import java.net.URL;

/**
 * Plugin that registers the additional reporting servlets.
 */
@SkipDotNetCapitalizing
@PluginInfo( id = "reporting", packages = "com.inet.report;com.inet.viewer;javax.mail;com.sun.mail;javax.help;com.sun.java.help", group = "reporting", version = "14" )
public class ReportingServerPlugin implements CoreServerPlugin, ServerPlugin
{

    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // if full server, register additional servlets
        try
        {
            // Loading the class only probes the classpath. A ClassNotFoundException means there is
            // no servlet support, so nothing is registered and nothing is logged.
            Class.forName( "javax.servlet.http.HttpServlet" ); // use javax.servlet.http.HttpServlet to test it server is available on the classpath
            registerServlets( serverPluginManager );
        }
        catch( ClassNotFoundException e )
        {
            // if not available ignore servler plugin
        }
        catch( Throwable e )
        {
            // Any other failure, such as an error thrown while creating a servlet, is logged.
            // Servlets registered before the failure stay registered.
            BaseUtils.error( e );
        }
    }

    /**
     * Runs only after the servlet API check passes. Each register call adds one more instance
     * under the given extension type.
     */
    private void registerServlets( ServerPluginManager serverPluginManager )
    {
        // the report requests at the root, for every core but the PDF comparison
        if( !"pdfc".equals( serverPluginManager.getCorePluginId() ) )
        {
            serverPluginManager.register( PluginServlet.class, new ReportPluginServlet() );
        }
        serverPluginManager.register( PluginServlet.class, new JsonRpcServlet() );
        serverPluginManager.register( PluginServlet.class, new JnlpServlet() );
        serverPluginManager.register( PluginServlet.class, new AnonymousServlet() );
        serverPluginManager.register( PluginServlet.class, new LoginServlet() );
        serverPluginManager.register( PluginServlet.class, new FormLoginServlet() );
        serverPluginManager.register( PluginServlet.class, new TutorialServlet() );
        for( String path : StaticServletContent.PUBLIC_PATHES )
        {
            // Drops the last character of each public path and prefixes a slash, so an entry such
            // as "x/" is served under "/x".
            serverPluginManager.register( PluginServlet.class, new StaticServlet( "/" + path.substring( 0, path.length() - 1 ) ) );
        }
        serverPluginManager.register( PluginServlet.class, new TransferServlet() );
        serverPluginManager.register( com.inet.http.error.ServletErrorHandlerProvider.class, new com.inet.report.util.ErrorPageHandler() );

        if( serverPluginManager.isPluginLoaded( "theme" ) )
        {
            try
            {
                // The theme class is resolved through the theme plugin's own class loader and
                // built by reflection, so this plugin needs no compile-time link to it. Its
                // (String, URL) constructor gets the viewer key and the LESS rules file found next
                // to HtmlDocumentWriter.
                Class<?> themeResourceClass =
                    serverPluginManager.getPluginDescription( "theme" ).getClassLoader().loadClass( "com.inet.shared.plugins.theme.server.ThemeResource" );
                serverPluginManager.register( (Class<Object>)themeResourceClass, themeResourceClass.getConstructor( String.class, URL.class ).newInstance( "htmlviewer",
                                                                                                                                             HtmlDocumentWriter.class
                                                                                                                                                 .getResource( "viewer/less/design.rules.less" ) ) );
            }
            catch( Throwable e )
            {
                // A failed theme registration is only logged; the servlets registered above remain
                // in place.
                LogManager.getConfigLogger().error( e );
            }
        }
    }

    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        // we load the complete style here
        RenderDataUtils.getCompiledViewerTheme( true );
    }

    @Override
    public void reset()
    {
        // nothing to do
    }

    @Override
    public void restart()
    {
        // nothing to do
    }

    /**
     * The configuration of the report server is the current one (its uninstall launcher makes the chosen configuration
     * current); with a temporary one it is the default configuration.
     */
    @Override
    public String getDefaultConfig()
    {
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        if( current == null || current.getScope() == Configuration.SCOPE_TEMP )
        {
            return CoreServerPlugin.super.getDefaultConfig();
        }
        // Builds "<scope name>/<configuration name>" from the current configuration.
        return ConfigurationManager.getScopeName( current.getScope() ) + '/' + current.getName();
    }

    @Override
    public RecoveryConfiguration getRecoveryLauncher()
    {
        return new RecoveryConfiguration();
    }

    @Override
    public ApplicationDescription getApplicationDescription()
    {
        return new ClearReportsApplicationDescription();
    }

}
