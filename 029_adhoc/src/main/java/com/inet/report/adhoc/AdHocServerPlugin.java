/*
 * Plugs the ad hoc reporting feature into the server's plugin manager. registerExtension registers
 * the two registries, the user settings field, and the renderer, data view and layouter factories.
 * It registers the task planner, maintenance, event log, web GUI, theme and AI extensions only
 * when the plugin each one needs is loaded. init runs afterwards: it fills the two registry fields
 * from the factories the manager now holds, adds service methods to the configuration servlet, and
 * starts theme loading in the background. It also makes sure the users data source configuration
 * exists. The static message bundles, loggers and user field are shared with the rest of the
 * plugin.
 */
package com.inet.report.adhoc;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.model.ConfigPage;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.http.PluginServlet;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.remote.gui.IModule;
import com.inet.report.adhoc.designer.layouter.DesignerLayouterRendererFactory;
import com.inet.report.adhoc.server.AdHocRendererRegistryImpl;
import com.inet.report.adhoc.server.ai.AiConfigStructureProvider;
import com.inet.report.adhoc.server.api.AdHocRendererRegistry;
import com.inet.report.adhoc.server.api.datasource.UserDataSourceConfiguration;
import com.inet.report.adhoc.server.api.dataview.DataViewFactory;
import com.inet.report.adhoc.server.api.dataview.DataViewRegistry;
import com.inet.report.adhoc.server.api.dataview.DataViewRegistryImpl;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.dataview.user.DataView_GroupMembers;
import com.inet.report.adhoc.server.api.dataview.user.DataView_Users;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.dataview.datasource.DataSourceDataViewFactory;
import com.inet.report.adhoc.server.dataview.file.FileDataViewFactory;
import com.inet.report.adhoc.server.dataview.file.SessionFileDataViewFactory;
import com.inet.report.adhoc.server.dataview.file.UploadedFileStore;
import com.inet.report.adhoc.server.dataview.template.TemplateDataViewFactory;
import com.inet.report.adhoc.server.eventlog.AdHocEventLogDescription;
import com.inet.report.adhoc.server.renderer.chart.ChartRendererFactory;
import com.inet.report.adhoc.server.renderer.crosstab.CrosstabRendererFactory;
import com.inet.report.adhoc.server.renderer.crosstab.layouter.CrosstabLayouterRendererFactory;
import com.inet.report.adhoc.server.renderer.pageheader.PageHeaderRendererFactory;
import com.inet.report.adhoc.server.renderer.table.TableRendererFactory;
import com.inet.report.adhoc.server.taskplanner.AdHocJobFactory;
import com.inet.report.adhoc.server.theming.ThemeManager;
import com.inet.report.adhoc.structure.AdHocConfigPage;
import com.inet.report.adhoc.structure.AdHocConfigStructureProvider;
import com.inet.report.adhoc.structure.AdHocSettingsConfigPage;
import com.inet.report.adhoc.structure.AdHocTemplatesConfigPage;
import com.inet.report.adhoc.structure.AdHocThemesConfigPage;
import com.inet.report.adhoc.webgui.AdHocModule;
import com.inet.report.adhoc.webgui.AdHocServlet;
import com.inet.report.adhoc.webgui.AdHocUserSettings;
import com.inet.report.adhoc.webgui.configuration.templates.DeleteTemplateServiceMethod;
import com.inet.report.adhoc.webgui.configuration.templates.LoadTemplateServiceMethod;
import com.inet.report.adhoc.webgui.configuration.templates.LoadTemplatesServiceMethod;
import com.inet.report.adhoc.webgui.configuration.templates.SaveTemplateServiceMethod;
import com.inet.report.adhoc.webgui.configuration.templates.TemplatePreviewServiceMethod;
import com.inet.report.adhoc.webgui.configuration.themes.DeleteThemeServiceMethod;
import com.inet.report.adhoc.webgui.configuration.themes.LoadThemeServiceMethod;
import com.inet.report.adhoc.webgui.configuration.themes.LoadThemesServiceMethod;
import com.inet.report.adhoc.webgui.configuration.themes.SaveThemeServiceMethod;
import com.inet.report.adhoc.webgui.configuration.themes.ThemePreviewServiceMethod;
import com.inet.report.adhoc.webgui.handler.ColorSchemesHandler;
import com.inet.report.adhoc.webgui.handler.DataSourcesHandler;
import com.inet.report.adhoc.webgui.handler.DataViewColumnsHandler;
import com.inet.report.adhoc.webgui.handler.FilterValuesHandler;
import com.inet.report.adhoc.webgui.handler.ImagesHandler;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.plugins.config.server.ConfigAngularApplicationServlet;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.shared.statistics.eventlog.EventLogDescription;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.theme.server.ThemeResource;
import com.inet.usersandgroups.api.UserField;

import java.util.List;
import java.util.concurrent.ForkJoinPool;

import jakarta.servlet.http.HttpSessionListener;

import javax.annotation.Nonnull;

/**
 * Ad Hoc plugin.
 * 
 */
@PluginInfo( //
             id = AdHocServerPlugin.PLUGIN_ID, //
             dependencies = "reporting;htmlengine", //
             optionalDependencies = "drive;remotegui;taskplanner;theme;configuration;maintenance;statistics;ai", //
             internal = "echarts.jar", //
             version = "25.10.587", //
             group = "applications;reporting", //
             packages = "com.inet.report.adhoc.server.api", //
             flags = "helpdesk", //
             icon = "com/inet/report/adhoc/server/images/adhoc_48.png")
public class AdHocServerPlugin implements ServerPlugin
{

    /**
     * Plugin ID
     */
    public static final String PLUGIN_ID = "adhoc";

    /**
     * Path to echarts
     */
    public static final String ECHARTS_JS = "/META-INF/resources/webjars/echarts/6.0.0/dist/echarts.min.js";

    /**
     * Client messages
     */
    @Nonnull
    public static final I18nMessages CLIENT_MSG = new I18nMessages( "com.inet.report.adhoc.webgui.i18n.LanguageResources", AdHocServerPlugin.class );

    /**
     * Server messages
     */
    @Nonnull
    public static final I18nMessages SERVER_MSG = new I18nMessages( "com.inet.report.adhoc.server.i18n.LanguageResources", AdHocServerPlugin.class );

    /**
     * Task planner messages
     */
    @Nonnull
    public static final I18nMessages TASKPLANNER_MSG = new I18nMessages( "com.inet.report.adhoc.server.taskplanner.i18n.Taskplanner", AdHocServerPlugin.class );

    /**
     * Holds the object DataViewRegistry.getInstance() returns when the plugin is built, cast to
     * the implementation type; the cast throws ClassCastException if that object is of another
     * type. registerExtension publishes this same object to the manager, and init fills it with
     * factories, so anything that looks it up through the manager sees the factories added in
     * init.
     */
    @Nonnull
    private final DataViewRegistryImpl dataSourceRegistry = (DataViewRegistryImpl)DataViewRegistry.getInstance();

    /**
     * Renderer registry owned by this plugin object: registerExtension publishes it as
     * AdHocRendererRegistry and init fills it with every AdHocRendererFactory the manager holds,
     * so it stays empty until init has run.
     */
    @Nonnull
    private final AdHocRendererRegistryImpl apiRegistry = new AdHocRendererRegistryImpl();

    /**
     * Logger for the adhoc module.
     */
    public static final Logger LOGGER = LogManager.getLogger( "Adhoc" );

    /**
     * Logger to use in the designer
     */
    public static final Logger DESIGNER_LOGGER = LogManager.getLogger( "Designer" );

    /**
     * UserField for storing AdHoc user settings.
     */
    @Nonnull
    public static final UserField<AdHocUserSettings> USERFIELD_ADHOC_SETTINGS = new UserField<AdHocUserSettings>( "adhoc.settings", new AdHocUserSettings() )
    {
        // Returning false tells the user field framework that changes to a user's ad hoc settings
        // are not to be treated as loggable value changes.
        @Override
        public boolean isValueChangeLoggable()
        {
            return false;
        }

        // Copies through createCopy, so the caller gets a separate settings object rather than a
        // shared one; a null value yields null instead of failing.
        public AdHocUserSettings copySettings( AdHocUserSettings settings )
        {
            if( settings != null )
            {
                return settings.createCopy();
            }
            return null;
        }

        // The cast throws ClassCastException for a value that is not AdHocUserSettings; null
        // passes the cast and comes back as null through copySettings.
        @Override
        public Object copyValue( Object o )
        {
            return copySettings( (AdHocUserSettings)o );
        }
    };

    /**
     * Adds three help providers, each an empty anonymous subclass of HelpProviderImpl with its own
     * permission. The task planner and configuration providers are added with an extra key equal
     * to their name, and the ad hoc one without. The task planner permission is looked up by name
     * through valueOfExistingOrCreate rather than taken from a constant.
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        container.add( new HelpProviderImpl( "taskplanner", 9243, Permission.valueOfExistingOrCreate( "taskplanner" ) )
        {
        }, "taskplanner" );
        container.add( new HelpProviderImpl( "configuration", 9244, Permission.CONFIGURATION )
        {
        }, "configuration" );
        // The ad hoc help is guarded by AdHocModule.HELP_PERMISSION, so changing that constant
        // changes who can see this help.
        container.add( new HelpProviderImpl( "adhoc", 1245, AdHocModule.HELP_PERMISSION )
        {
        } );
    }

    /**
     * Registers the extensions that need no other plugin first, then uses runIfPluginLoaded to add
     * each group that depends on an optional plugin. None of these registrations fill the
     * registries; that happens only in init, which reads back what is registered here.
     */
    @Override
    public void registerExtension( final ServerPluginManager spm )
    {
        // The registry objects are registered here but still empty; init later adds the factories
        // to these same instances.
        spm.register( DataViewRegistry.class, dataSourceRegistry );
        spm.register( AdHocRendererRegistry.class, apiRegistry );

        // user profile field
        spm.register( UserField.class, USERFIELD_ADHOC_SETTINGS );

        // These four renderer factories are what init later passes to apiRegistry; a new report
        // component type needs its factory registered here to reach that registry.
        spm.register( AdHocRendererFactory.class, new PageHeaderRendererFactory() );
        spm.register( AdHocRendererFactory.class, new ChartRendererFactory() );
        spm.register( AdHocRendererFactory.class, new TableRendererFactory() );
        spm.register( AdHocRendererFactory.class, new CrosstabRendererFactory() );

        // These four factories end up in dataSourceRegistry through init, together with any other
        // DataViewFactory the manager holds by then.
        spm.register( DataViewFactory.class, new DataSourceDataViewFactory() );
        spm.register( DataViewFactory.class, new TemplateDataViewFactory() );
        spm.register( DataViewFactory.class, new FileDataViewFactory() );
        spm.register( DataViewFactory.class, new SessionFileDataViewFactory() );

        // Default template data views for users and for group members.
        spm.register( TemplateDataViewDefaults.class, new DataView_Users() );
        spm.register( TemplateDataViewDefaults.class, new DataView_GroupMembers() );

        // Layouter renderer factories are registered under the general RendererFactory type, not
        // under AdHocRendererFactory, so init does not put them into apiRegistry.
        spm.register( RendererFactory.class, new CrosstabLayouterRendererFactory() );
        spm.register( RendererFactory.class, new DesignerLayouterRendererFactory() );

        // The job factory is registered only when the task planner plugin is loaded. The anonymous
        // Runnable is run at once on the calling thread, so the registration finishes before
        // registerExtension continues.
        if( spm.isPluginLoaded( "taskplanner" ) )
        {
            new Runnable()
            {
                @Override
                public void run()
                {
                    spm.register( JobFactory.class, new AdHocJobFactory() );
                }
            }.run();
        }

        // Maintenance support is handed to a separate closure object that receives this plugin and
        // the manager, and runs only if the maintenance plugin is loaded.
        spm.runIfPluginLoaded( "maintenance", new AdHocServerPluginClosure9( this, spm ) );

        // register the event log description
        spm.runIfPluginLoaded( "statistics", new Executable()
        {
            // Registers the event log description only when the statistics plugin is loaded, so
            // events have no description without it.
            public void execute()
            {
                spm.register( EventLogDescription.class, new AdHocEventLogDescription() );
            }
        } );

        // Everything the browser interface needs is registered only when remotegui is loaded: the
        // module, the servlet, the session listener for uploaded files, the bundled scripts,
        // styles and HTML pages, the configuration pages and the configuration structure provider.
        // Without remotegui none of these exist.
        spm.runIfPluginLoaded( "remotegui", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( IModule.class, new AdHocModule() );

                // register the handler
                spm.register( PluginServlet.class, new AdHocServlet() );

                // The shared listener from UploadedFileStore is registered as a Jakarta
                // HttpSessionListener, so it is notified when HTTP sessions are created and
                // destroyed.
                spm.register( HttpSessionListener.class, UploadedFileStore.SESSION_LISTENER );

                // The anonymous Executable's class is passed with each resource path; the paths
                // start with a slash and so are absolute classpath paths, not relative to this
                // class's package.
                Class clazz = getClass();
                // Browser scripts for the ad hoc editor, bundled into one JavaScript file in the
                // order they are added here. A script needed by both the editor and the
                // configuration app has to be added to this list and to configAngularApp below.
                CombinedFile adhocFile = new CombinedFile( "application/x-javascript; charset=utf-8" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhocmodel.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhocfactory.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoccontroller.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.ai.panel.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.toolbar.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportview.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.pageheadertoolbar.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportcomponentview.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.chartresizeobserver.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.openfiledropzone.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.componentresizeobserver.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportpropertiesarea.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.printconverter.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.source.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.columns.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.image.select.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.text.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.boolean.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.filter.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.select.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.color.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.colorscheme.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.logo.js" );
                adhocFile.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.slider.js" );
                // Adds the client message bundle to the same combined script, so the scripts ship
                // together with their texts.
                adhocFile.addMessages( CLIENT_MSG );
                // Published to remotegui under the name adhoc.js; the numeric argument is passed
                // through unchanged, as with the other descriptions here.
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 200, "adhoc.js", adhocFile ) );

                // The chart library gets its own combined file, adhoc.chart.js, apart from
                // adhoc.js. ECHARTS_JS is also added to configAppExtras.js below, so changing the
                // library path in that constant affects both.
                CombinedFile echartsFile = new CombinedFile( "application/x-javascript; charset=utf-8" );
                echartsFile.add( clazz, ECHARTS_JS );
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 202, "adhoc.chart.js", echartsFile ) );

                // Plain CSS is added to remotegui's defaulttheme.css entry; the matching .less
                // sources are registered as theme resources further down, only when the theme
                // plugin is loaded.
                CombinedFile cssFile = new CombinedFile( "text/css" );
                cssFile.add( getClass(), "/com/inet/report/adhoc/webgui/css/adhoc.css" );
                cssFile.add( getClass(), "/com/inet/report/adhoc/webgui/css/adhoc-sprites.css" );
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 108, "defaulttheme.css", cssFile ) );

                // Each HTML page is served as its own combined file under remotegui with its own
                // name; every page below follows the same create, add and register pattern.
                CombinedFile htmlStart = new CombinedFile( "text/html; charset=utf-8" );
                htmlStart.add( getClass(), "/com/inet/report/adhoc/webgui/html/adhoc.start.html" );
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", 109, "adhoc.start.html", htmlStart ) );

                CombinedFile htmlAi = new CombinedFile( "text/html; charset=utf-8" );
                htmlAi.add( getClass(), "/com/inet/report/adhoc/webgui/html/adhoc.ai.html" );
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", 116, "adhoc.ai.html", htmlAi ) );

                CombinedFile htmlReportDesign = new CombinedFile( "text/html; charset=utf-8" );
                htmlReportDesign.add( getClass(), "/com/inet/report/adhoc/webgui/html/adhoc.reportdesign.html" );
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", 110, "adhoc.reportdesign.html", htmlReportDesign ) );

                // Configuration pages for templates and themes, each with a list view and an edit
                // view, are published the same way as the editor pages.
                CombinedFile configMain = new CombinedFile( "text/html; charset=utf-8" );
                configMain.add( getClass(), "/com/inet/report/adhoc/webgui/configuration/configuration.adhoc.html" );
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", 111, "configuration.adhoc.html", configMain ) );

                CombinedFile configTemplates = new CombinedFile( "text/html; charset=utf-8" );
                configTemplates.add( getClass(), "/com/inet/report/adhoc/webgui/configuration/templates/configuration.adhoc.templates.html" );
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", 112, "configuration.adhoc.templates.html",
                                                           configTemplates ) );

                CombinedFile configTemplateEdit = new CombinedFile( "text/html; charset=utf-8" );
                configTemplateEdit.add( getClass(), "/com/inet/report/adhoc/webgui/configuration/templates/configuration.adhoc.templates.edit.html" );
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", 113, "configuration.adhoc.templates.edit.html",
                                                           configTemplateEdit ) );

                CombinedFile configThemes = new CombinedFile( "text/html; charset=utf-8" );
                configThemes.add( getClass(), "/com/inet/report/adhoc/webgui/configuration/themes/configuration.adhoc.themes.html" );
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 114,
                                                                                          "configuration.adhoc.themes.html", configThemes ) );

                CombinedFile configThemeEdit = new CombinedFile( "text/html; charset=utf-8" );
                configThemeEdit.add( getClass(), "/com/inet/report/adhoc/webgui/configuration/themes/configuration.adhoc.themes.edit.html" );
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", 115, "configuration.adhoc.themes.edit.html",
                                                           configThemeEdit ) );

                // Script bundle for the configuration app. It holds the template and theme
                // scripts, the chart library and a subset of the editor scripts. Unlike adhoc.js
                // it leaves out the controller, toolbars and views, and it adds the templatesource
                // and access property renderers in place of the source renderer.
                CombinedFile configAngularApp = new CombinedFile( "application/x-javascript; charset=utf-8" );
                configAngularApp.add( clazz, "/com/inet/report/adhoc/webgui/configuration/templates/configuration.adhoc.templates.js" );
                configAngularApp.add( clazz, "/com/inet/report/adhoc/webgui/configuration/templates/configuration.adhoc.templates.edit.js" );
                configAngularApp.add( clazz, "/com/inet/report/adhoc/webgui/configuration/themes/configuration.adhoc.themes.js" );
                configAngularApp.add( clazz, "/com/inet/report/adhoc/webgui/configuration/themes/configuration.adhoc.themes.edit.js" );
                configAngularApp.add( clazz, ECHARTS_JS );
                configAngularApp.add( clazz, "/com/inet/report/adhoc/webgui/js/adhocmodel.js" );
                configAngularApp.add( clazz, "/com/inet/report/adhoc/webgui/js/adhocfactory.js" );
                configAngularApp.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.chartresizeobserver.js" );
                configAngularApp.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.js" );
                configAngularApp.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.templatesource.js" );
                configAngularApp.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.columns.js" );
                configAngularApp.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.image.select.js" );
                configAngularApp.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.text.js" );
                configAngularApp.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.boolean.js" );
                configAngularApp.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.filter.js" );
                configAngularApp.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.access.js" );
                configAngularApp.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.select.js" );
                configAngularApp.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.color.js" );
                configAngularApp.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.colorscheme.js" );
                configAngularApp.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.logo.js" );
                configAngularApp.add( clazz, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.slider.js" );
                // Client messages are bundled here as well, since this bundle is loaded apart from
                // adhoc.js.
                configAngularApp.addMessages( CLIENT_MSG );
                // Published as configAppExtras.js with the constructor that takes no number,
                // unlike every other description in this block.
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", "configAppExtras.js", configAngularApp ) );

                // The four configuration pages and the structure provider are registered only
                // inside the remotegui block, so without remotegui the ad hoc configuration has no
                // pages.
                spm.register( ConfigPage.class, new AdHocConfigPage() );
                spm.register( ConfigPage.class, new AdHocTemplatesConfigPage() );

                spm.register( ConfigPage.class, new AdHocThemesConfigPage() );
                spm.register( ConfigPage.class, new AdHocSettingsConfigPage() );

                spm.register( ConfigStructureProvider.class, new AdHocConfigStructureProvider() );
            }
        } );

        // With the theme plugin loaded, the .less versions of the two style sheets are registered
        // for remotegui; each is found through getResource on the anonymous class, using the same
        // absolute paths.
        spm.runIfPluginLoaded( "theme", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "/com/inet/report/adhoc/webgui/css/adhoc.less" ) ) );
                spm.register( ThemeResource.class,
                              new ThemeResource( "remotegui", getClass().getResource( "/com/inet/report/adhoc/webgui/css/adhoc-sprites.less" ) ) );
            }
        } );

        // The AI configuration structure provider is added only when the ai plugin is loaded, as a
        // second ConfigStructureProvider next to the one from the remotegui block.
        spm.runIfPluginLoaded( "ai", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( ConfigStructureProvider.class, new AiConfigStructureProvider() );
            }
        } );
    }

    /**
     * Expects registerExtension to have run already: it asks the manager for every DataViewFactory
     * and every AdHocRendererFactory it now holds, including the ones registered above, and hands
     * each list to the matching registry field.
     */
    @Override
    public void init( final ServerPluginManager serverPluginManager )
    {
        // All registered data view factories, from this plugin and from any other plugin that
        // registered the same type, go into the registry in one call.
        List<DataViewFactory> datasources = serverPluginManager.get( DataViewFactory.class );
        dataSourceRegistry.registerFactories( datasources );

        List<AdHocRendererFactory> adHocRendererFactories = serverPluginManager.get( AdHocRendererFactory.class );
        apiRegistry.registerFactories( adHocRendererFactories );

        // When the configuration plugin is loaded, its single ConfigAngularApplicationServlet gets
        // the service methods behind the template and theme configuration pages. These are the
        // load, save, delete and preview calls, plus handlers for columns, filter values, data
        // sources, images and color schemes.
        serverPluginManager.runIfPluginLoaded( "configuration", new Executable()
        {
            @Override
            public void execute()
            {
                // getSingleInstance returns the one servlet instance held by the manager; every
                // service method below is added to that same object.
                ConfigAngularApplicationServlet configuration = serverPluginManager.getSingleInstance( ConfigAngularApplicationServlet.class );
                configuration.addServiceMethod( new LoadTemplatesServiceMethod() );
                configuration.addServiceMethod( new SaveTemplateServiceMethod() );
                configuration.addServiceMethod( new DeleteTemplateServiceMethod() );
                configuration.addServiceMethod( new LoadTemplateServiceMethod() );
                configuration.addServiceMethod( new DataViewColumnsHandler() );
                configuration.addServiceMethod( new FilterValuesHandler() );
                configuration.addServiceMethod( new DataSourcesHandler() );

                configuration.addServiceMethod( new TemplatePreviewServiceMethod() );
                configuration.addServiceMethod( new LoadThemesServiceMethod() );
                configuration.addServiceMethod( new DeleteThemeServiceMethod() );
                configuration.addServiceMethod( new SaveThemeServiceMethod() );
                configuration.addServiceMethod( new LoadThemeServiceMethod() );
                configuration.addServiceMethod( new ThemePreviewServiceMethod() );

                // The image and color scheme handlers are added to the same servlet as the
                // template and theme methods.
                configuration.addServiceMethod( new ImagesHandler() );

                configuration.addServiceMethod( new ColorSchemesHandler() );
            }
        } );

        // initialize the themes in a separate thread
        ForkJoinPool.commonPool().execute( () -> {
            // The call is handed to the common pool, so init returns without waiting, and code
            // running right after init cannot count on the themes being loaded yet.
            ThemeManager.initializeThemes();
        } );

        // The users data source is created or updated only when the usersandgroupsmanager plugin
        // is loaded.
        serverPluginManager.runIfPluginLoaded( "usersandgroupsmanager", new Executable()
        {
            @Override
            public void execute()
            {
                // The qualified this is needed inside the anonymous Executable to call the
                // plugin's own method.
                AdHocServerPlugin.this.registerUsersDataSource();
            }
        } );
    }

    /**
     * Does nothing, so the registries and registrations made in registerExtension and init stay as
     * they are.
     */
    @Override
    public void reset()
    {
    }

    /**
     * Does nothing on restart either; theme loading and the users data source step run only from
     * init.
     */
    @Override
    public void restart()
    {
    }

    /**
     * Create the datasource if not exists.
     */
    final void registerUsersDataSource()
    {
        // Looks up the configuration by the name "Users" and the value 4, and creates one with the
        // same arguments when none is found.
        DataSourceConfiguration dataSourceConfiguration = DataSourceConfigurationManager.getDataSourceConfiguration( "Users", 4 );
        if( dataSourceConfiguration == null )
        {
            dataSourceConfiguration = DataSourceConfigurationManager.createDataSourceConfiguration( "Users", 4 );
        }
        // Runs for both a found and a newly created configuration, so on every init the database
        // class name is set again to the user data source class and saved. On a first start the
        // entry is created, set and saved. On later starts the existing entry is set and saved
        // once more.
        dataSourceConfiguration.setDatabaseClassname( UserDataSourceConfiguration.class.getName() );
        dataSourceConfiguration.save();
    }

}
