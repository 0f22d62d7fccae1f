/*
 * Registers the reporting plug-in's parts with the server plug-in manager and the help system, and
 * which parts it registers depends on the core plug-in id. A permission category and the
 * execute-all-reports permission are created once, when the class initializes. The constructor
 * adds a configuration migrator. registerHelp adds help entries and registerExtension adds
 * loggers, application and structure providers, decoders, servlets, theme and viewer resources and
 * an error page handler. The two private id checks are not opposites: a core id other than both
 * literals passes isNotPdfcCore but fails isReportingCore, so those cores get the shared parts but
 * not the reporting-only ones.
 */
package com.inet.report.plugins;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.PluginServlet;
import com.inet.http.error.ServletErrorHandlerProvider;
import com.inet.logging.CoreLoggers;
import com.inet.logging.LogManager;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.report.BaseUtils;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.jsonrpc.JsonRpcPluginServlet;
import com.inet.report.plugins.structure.ClearReportsStructureProvider;
import com.inet.report.plugins.structure.ReportingStructureProvider;
import com.inet.report.servlets.ReportPluginServlet;
import com.inet.report.util.ErrorPageHandler;
import com.inet.report.util.ViewerResources;
import com.inet.report.util.theme.CustomTheme;
import com.inet.usersandgroups.UsersAndGroups;

/**
 * Initializes the Reporting Plug-In.
 */
@PluginInfo(id = "reporting", packages = "com.inet.report;com.inet.viewer;com.sun.java.help;com.inet.font",
        group = "reporting", flags = "core", version = "19.2")
@InternalApi
public class ReportingServerPlugin implements ServerPlugin
{

    /**
     * Permission category for report setup
     */
    private static final String REPORT_CATEGORY = "reports";

    /**
     * Static initializers run in source order, so the category exists before the permission field
     * below is added to it by name.
     */
    static
    {
        Permission.createCategory(REPORT_CATEGORY, 5000, "com.inet.report.plugins.structure.i18n.ConfigStructure",
                                  ReportingServerPlugin.class);
    }

    /**
     * Permission to execute all reports.
     */
    public static final Permission PERMISSION_EXECUTE_ALL_REPORTS = SystemPermissionManager.add("reporting",
                                                                                                    REPORT_CATEGORY,
                                                                                                    null, 5200, false,
                                                                                                    ReportingServerPlugin.class);

    /**
     * Create a new instance of this plug-in.
     */
    public ReportingServerPlugin()
    {
        // Delegates to the flag constructor with true.
        this( true );
    }

    public ReportingServerPlugin( boolean initReportingPlugin )
    {
        // The migrator is added for every core except the one rejected by isNotPdfcCore, including
        // a core whose id is neither literal.
        if( isNotPdfcCore() )
        {
            ConfigurationManager.getInstance().addConfigurationMigrator( new ReportingConfigurationMigrator() );
        }
    }

    private static boolean isNotPdfcCore()
    {
        // Also true when the core plug-in id is null, because the literal is the receiver of
        // equals.
        return !"pdfc".equals( ServerPluginManager.getInstance().getCorePluginId() );
    }

    private static boolean isReportingCore()
    {
        // Stricter than isNotPdfcCore: only an exact id match enables the reporting-only
        // registrations.
        return "reporting".equals( ServerPluginManager.getInstance().getCorePluginId() );
    }

    @Override
    public void registerHelp( HelpProviderContainer manager )
    {
        // Documentation, release information, users-and-groups, designer and Java viewer entries
        // are only added when reporting itself is the core.
        if( isReportingCore() )
        {
            manager.add( new HelpProviderImpl( "documentation", 4001, null ) {
                // just add the documentation entry
            } );
            manager.add( new HelpProviderImpl( "release-information", 4002, null ) {
                // just add the release information entry
            } );
            // The users-and-groups entry depends on that plug-in being loaded and is tied to its
            // manager permission instead of null.
            if( ServerPluginManager.getInstance().isPluginLoaded( "usersandgroupsmanager" ) )
            {
                manager.add( new HelpProviderImpl( "usersandgroups", 9210, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER )
                {
                    // just add the documentation entry
                } );
            }
            // The designer help entry is added only if the help set resource can be found through
            // this plug-in's loader.
            if( LoaderUtils.getResource( "help/designer.hs", this ) != null )
            {
                manager.add( new HelpProviderImpl( "help", "designer.hs", 4000, null )
                {
                    // just add the documentation entry
                } );
            }
            manager.add( new HelpProviderImpl( "javaviewer", 4100, null )
            {
                // just add the documentation entry
            } );
        }
        // Configuration help is shared with any non-excluded core, so it sits outside the
        // reporting-only block.
        if( isNotPdfcCore() )
        {
            manager.add( new ConfigHelpProvider( "com/inet/report/plugins/help", "configuration.hs", 4050, null )
            {
                @Override
                public boolean isVisible( HelpPage page )
                {
                    // In designer mode the security page is always hidden, whatever the superclass
                    // would decide; every other page falls through to super.
                    if( AbstractStructureProvider.isDesigner() && page.getKey().equalsIgnoreCase( "security" ) )
                    {
                        return false;
                    }
                    return super.isVisible( page );
                }
            } );
        }
    }

    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
        // not needed for this Plug-in
    }

    @Override
    public void registerExtension( ServerPluginManager serverPluginManager )
    {
        // Loggers, the application description, the structure provider and the remote GUI messages
        // are registered only for the reporting core.
        if( isReportingCore() )
        {
            CoreLoggers.addLoggers( "Reporting", "Config", "Designer", "Task Planner", "Statistics", "Remotegui", "Cache" );

            serverPluginManager.register( ApplicationDescription.class, new ClearReportsApplicationDescription() );
            serverPluginManager.register( ConfigStructureProvider.class, new ClearReportsStructureProvider() );

            // Bundles this plug-in's language resources into the remote GUI's combined library
            // script, so that script is only extended when the remote GUI plug-in is present.
            if( serverPluginManager.isPluginLoaded( "remotegui" ) )
            {
                FileCombiner.CombinedFile file = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
                file.addMessages( new I18nMessages( "com/inet/report/plugins/i18n/LanguageResources", this ) );
                serverPluginManager.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "remotegui.lib.js", file ) );
            }
        }

        DecoderFactory.registerDefaultDecoders( serverPluginManager );

        try
        {
            // Probes for the servlet API before registerPluginServlets runs, so the servlet
            // classes are not touched in a runtime without it.
            Class.forName( "javax.servlet.http.HttpServlet" );
            registerPluginServlets( serverPluginManager );
        }
        catch( ClassNotFoundException e )
        {
            // servlet API is not available
        }
        catch( Throwable e )
        {
            // Any other failure while registering servlets is logged and does not stop the
            // remaining registrations below.
            BaseUtils.error( e );
        }

        if( isNotPdfcCore() )
        {
            serverPluginManager.register( ConfigStructureProvider.class, new ReportingStructureProvider() );
            // Theme resources are optional: a failure is only logged as a warning, and viewer
            // resources are still registered afterwards.
            if( serverPluginManager.isPluginLoaded( "theme" ) )
            {
                // add theme support of the themes plugin
                try
                {
                    CustomTheme.registerThemeResources( serverPluginManager );
                }
                catch( Throwable e )
                {
                    LogManager.getConfigLogger().warn( "Theme resources not registered for htmlviewer." );
                    LogManager.getConfigLogger().warn( e );
                }
            }
            ViewerResources.registerResources( serverPluginManager );
        }

        // register ErrorHandler
        serverPluginManager.register( ServletErrorHandlerProvider.class, new ErrorPageHandler() );
    }

    /**
     * Called only after the servlet API probe has succeeded; the JSON-RPC servlet is registered
     * for every core, the report servlet only for non-excluded ones.
     */
    private void registerPluginServlets( ServerPluginManager serverPluginManager )
    {
        if( isNotPdfcCore() )
        {
            serverPluginManager.register( PluginServlet.class, new ReportPluginServlet() );
        }

        serverPluginManager.register( PluginServlet.class, new JsonRpcPluginServlet() );
    }

    @Override
    public void reset()
    {
        // not needed for this Plug-in
    }

    @Override
    public void restart()
    {
        // not needed for this Plug-in
    }

}
