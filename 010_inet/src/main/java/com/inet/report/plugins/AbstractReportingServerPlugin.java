/*
 * Registers the reporting plugin's extensions with the server plugin manager: a config structure
 * provider, the default decoders, the report servlets, theme resources, an error handler provider
 * and a help provider. Servlet registration is behind a Class.forName probe for HttpServlet, so
 * the plugin still loads where the servlet API is missing. Any other failure during servlet
 * registration is logged, and the remaining extensions are still registered. The permission to
 * execute all reports is added to SystemPermissionManager when the class is initialized. init,
 * reset and restart do nothing here.
 */
package com.inet.report.plugins;

import com.inet.annotations.InternalApi;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.http.PluginServlet;
import com.inet.http.error.ServletErrorHandlerProvider;
import com.inet.logging.LogManager;
import com.inet.permissions.AnonymousServlet;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.report.BaseUtils;
import com.inet.report.database.beans.TransferServlet;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.jsonrpc.JsonRpcServlet;
import com.inet.report.permissions.FormLoginServlet;
import com.inet.report.permissions.LoginServlet;
import com.inet.report.plugins.structure.ReportStructureProvider;
import com.inet.report.servlets.ReportPathServlet;
import com.inet.report.servlets.ReportPluginServlet;
import com.inet.report.tutorials.TutorialServlet2;
import com.inet.report.util.StartPageHandler;
import com.inet.report.util.theme.HtmlViewerTheme;
import com.inet.report.util.theme.ThemeServer;

/**
 * Plugin class for servlet applications.
 *
 */
@PluginInfo( id = "reporting", packages = {
    "com.inet.report;com.inet.viewer;com.sun.java.help;com.inet.font"}, group = "reporting", version = "15.1" )
@InternalApi
public abstract class AbstractReportingServerPlugin implements ServerPlugin {

    /**
     * For Execution of all Reports.(also for Reports not listed in the Reportaccess)-Permission
     */
    public static final Permission PERMISSION_EXECUTE_ALL_REPORTS = SystemPermissionManager.add( "reporting",
            false, AbstractReportingServerPlugin.class );

    // There is nothing to prepare here; every registration happens in registerExtension.
    @Override
    public void init( ServerPluginManager per ) {
    }

    @Override
    public void registerExtension( ServerPluginManager per ) {

        per.register(ConfigStructureProvider.class, new ReportStructureProvider() );
        DecoderFactory.registerDefaultDecoders( per );

        try {
            // This only probes for the servlet API. A ClassNotFoundException skips all servlet
            // registration without logging.
            Class.forName( "javax.servlet.http.HttpServlet" );
            registerServlets( per );
        } catch( ClassNotFoundException classNotFound ) {
            // no servlet api
        } catch( Throwable th ) {
            // Servlets registered before the failure stay registered, and execution goes on with
            // the theme and error handler registrations below.
            BaseUtils.error( th );
        }
        // Theme resources are registered only when the theme plugin is loaded. Each of the two
        // calls has its own try block, so a failure in one is logged as a warning and does not
        // stop the other.
        if( per.isPluginLoaded( "theme" ) ) {
            try {
                ThemeServer.registerResources( per );
            } catch( Throwable th ) {
                LogManager.getConfigLogger().warn( "Theme resources not registered for startpage." );
                LogManager.getConfigLogger().warn( th );
            }
            try {
                HtmlViewerTheme.registerResources( per );
            } catch( Throwable th ) {
                LogManager.getConfigLogger().warn( "Theme resources not registered for htmlviewer." );
                LogManager.getConfigLogger().warn( th );
            }
        }
        per.register( ServletErrorHandlerProvider.class, new ReportErrorHandlerProvider());
        per.register( HelpProvider.class, new HelpProviderImpl( "javaviewer", 100, null ) {
        } );
    }

    private static void registerServlets(ServerPluginManager per) {
        per.register( PluginServlet.class, new ReportPluginServlet() );
        per.register( PluginServlet.class, new JsonRpcServlet() );
        per.register( PluginServlet.class, new AnonymousServlet() );
        per.register( PluginServlet.class, new LoginServlet() );
        per.register( PluginServlet.class, new FormLoginServlet() );
        per.register( PluginServlet.class, new TutorialServlet2() );

        // Each start page resource prefix gets its own ReportPathServlet. The last character is
        // dropped and a slash is put in front, for example a prefix reports/ gives the path spec
        // /reports.
        for(String pathSpec : StartPageHandler.resourcePrefixes) {
            per.register( PluginServlet.class, new ReportPathServlet("/" + pathSpec.substring( 0, pathSpec.length() - 1 )));
        }

        per.register( PluginServlet.class, new TransferServlet() );
    }

    // The plugin keeps no state of its own to reset or restart.
    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }

}
