/*
 * Registers the ad hoc reporting plugin's pieces with the server plugin manager and connects them
 * at startup. registerHelp adds help entries. registerExtension publishes the API objects, the
 * renderer and data view factories, and, behind plugin-presence checks, the job, backup, event
 * log, drive, web GUI, theme, AI and dashboard contributions. init then reads back the
 * DataViewExtension and AdHocRendererFactory registrations and hands them to the data view manager
 * and the API implementation, so its results depend on registerExtension having run first. The
 * drive integration is the only instance state carried from registerExtension to init, and init
 * drops it after use.
 */
package com.inet.report.adhoc;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.model.ConfigPage;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.designer.layouter.DesignerRendererFactory;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.http.PluginServlet;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.permissions.Permission;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.ai.AdHocAiConfigStructure;
import com.inet.report.adhoc.server.api.AdHocServerApi;
import com.inet.report.adhoc.server.api.datasource.UserDataSourceConfiguration;
import com.inet.report.adhoc.server.api.dataview.DataViewBuilder;
import com.inet.report.adhoc.server.api.dataview.DataViewExtension;
import com.inet.report.adhoc.server.api.dataview.DataViewManager;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.dataview.user.DataView_GroupMembers;
import com.inet.report.adhoc.server.api.dataview.user.DataView_Users;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.dataview.datasource.DataSourceDataView;
import com.inet.report.adhoc.server.dataview.file.FileDataViewProvider;
import com.inet.report.adhoc.server.dataview.file.FileSessionListener;
import com.inet.report.adhoc.server.drive.AdHocDrivePlugin;
import com.inet.report.adhoc.server.eventlog.AdHocEventLogDescription;
import com.inet.report.adhoc.server.maintenance.AdHocBackupTask;
import com.inet.report.adhoc.server.renderer.chart.ChartRendererFactory;
import com.inet.report.adhoc.server.renderer.crosstab.CrossTabConstants;
import com.inet.report.adhoc.server.renderer.pageheader.PageHeaderKeys;
import com.inet.report.adhoc.server.renderer.table.TableRendererFactory;
import com.inet.report.adhoc.server.taskplanner.AdHocJobFactory;
import com.inet.report.adhoc.server.theming.ThemeStore;
import com.inet.report.adhoc.structure.AdHocConfigPageGeneral;
import com.inet.report.adhoc.structure.AdHocConfigPageReports;
import com.inet.report.adhoc.structure.AdHocConfigPageTemplates;
import com.inet.report.adhoc.structure.AdHocConfigPageThemes;
import com.inet.report.adhoc.structure.AdHocConfigStructure;
import com.inet.report.adhoc.webgui.AdHocPluginServlet;
import com.inet.report.adhoc.webgui.AdHocUserSettings;
import com.inet.report.adhoc.webgui.AdHocWebGuiPermissions;
import com.inet.report.adhoc.webgui.handler.AdHocServiceMethod;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.theme.server.ThemeResource;
import com.inet.shared.statistics.eventlog.EventLogDescription;
import com.inet.usersandgroups.api.UserField;

import java.util.List;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

import jakarta.servlet.http.HttpSessionListener;

/**
 * The server plugin
 */
@PluginInfo(id = AdHocServerPlugin.PLUGIN_ID,
            dependencies = "reporting;htmlengine;remotegui",
            optionalDependencies = "drive;taskplanner;theme;configuration;maintenance;statistics;ai;dashboard",
            internal = "", version = "26.4.321", group = "applications;reporting", packages = {
        "com.inet.report.adhoc.server.api" }, flags = "helpdesk", icon = "com/inet/report/adhoc/server/images/adhoc_48.png")
public class AdHocServerPlugin implements ServerPlugin {

    /**
     * The plugin id
     */
    public static final String PLUGIN_ID = "adhoc";

    /**
     * Plugin instance for translation files. Contains messages for the webgui part
     */
    @Nonnull
    public static final I18nMessages CLIENT_MSG = new I18nMessages("com.inet.report.adhoc.webgui.i18n.LanguageResources",
                                                                   AdHocServerPlugin.class);

    /**
     * Plugin instance for translation files. Contains messages only for the server part
     */
    @Nonnull
    public static final I18nMessages SERVER_MSG = new I18nMessages("com.inet.report.adhoc.server.i18n.LanguageResources",
                                                                   AdHocServerPlugin.class);

    /**
     * Plugin instance for translation files. Contains messages for the task planner part
     */
    @Nonnull
    public static final I18nMessages TASKPLANNER_MSG = new I18nMessages("com.inet.report.adhoc.server.taskplanner.i18n.Taskplanner",
                                                                         AdHocServerPlugin.class);

    /**
     * the plugin instance for the data view extensions
     */
    @Nonnull
    private final DataViewManager dataViewManager = (DataViewManager)DataViewBuilder.getInstance();

    /**
     * Logger for the report adhoc server plugin.
     */
    public static final Logger LOGGER = LogManager.getLogger("Adhoc");

    /**
     * Logger for the report designer server.
     */
    public static final Logger DESIGNER_LOGGER = LogManager.getLogger("Designer");

    // Set only inside the drive callback of registerExtension. init passes the same manager to its
    // init and then sets the field to null, so the drive integration is initialized at most once
    // per assignment. If the drive callback never ran, the field stays null and init skips it.
    AdHocDrivePlugin driveIntegration;

    /**
     * The field to store adhoc settings
     */
    @Nonnull
    public static final UserField<AdHocUserSettings> USERFIELD_ADHOC_SETTINGS = new UserField<AdHocUserSettings>("adhoc.settings", new AdHocUserSettings()) {
        // Changes to the stored ad hoc settings report themselves as not loggable, unlike the
        // default behaviour this override replaces.
        @Override
        public boolean isValueChangeLoggable() {
            return false;
        }

        // A null settings object yields null rather than an exception. Otherwise the copy comes
        // from createCopy on the settings object itself, so the field's copy is only as deep as
        // that method makes it.
        public AdHocUserSettings copySettings(AdHocUserSettings settings) {
            if (settings != null) {
                return settings.createCopy();
            }
            return null;
        }

        @Override
        public Object copyValue(Object oldValue) {
            // A value of another type fails the cast with ClassCastException. A null value passes
            // the cast and comes back as null through copySettings.
            return copySettings((AdHocUserSettings)oldValue);
        }
    };

    @Override
    public void registerHelp(final HelpProviderContainer helpProviderContainer) {
        // The taskplanner and configuration entries are added with a second key naming those
        // plugins. The adhoc and export-formats entries use the single-argument add.
        helpProviderContainer.add(new HelpProviderImpl("taskplanner", 9243, Permission.valueOfExistingOrCreate("taskplanner")) {
        }, "taskplanner");
        helpProviderContainer.add(new HelpProviderImpl("configuration", 9244, Permission.CONFIGURATION) {
        }, "configuration");
        // This help entry is gated by the ad hoc web GUI permission, so users without it do not
        // get this entry.
        helpProviderContainer.add(new HelpProviderImpl("adhoc", 1245, AdHocWebGuiPermissions.ADHOC_PERMISSION) {
        });
        // The literal's equals tolerates a null plugin id. Only the exact id "reporting" gives the
        // export-formats entry a null permission. Any other value, null included, makes it require
        // CONFIGURATION.
        String reporting = ServerPluginManager.getInstance().getCorePluginId();
        boolean isJava = "reporting".equals(reporting);
        helpProviderContainer.add(new HelpProviderImpl("export-formats", 9371, isJava ? null : Permission.CONFIGURATION) {
        });
    }

    @Override
    public void registerExtension(final ServerPluginManager spm) {
        // The manager published here is the same object that init later fills through
        // setExtensions. Code that looks up DataViewBuilder before init therefore gets a manager
        // whose extension list has not been set by this class yet.
        spm.register(DataViewBuilder.class, dataViewManager);
        spm.register(AdHocServerApi.class, AdHocServerApi.instance);

        // The settings field is registered as a UserField so the user system can store and copy
        // per-user ad hoc settings through the overrides above.
        spm.register(UserField.class, USERFIELD_ADHOC_SETTINGS);

        // Four AdHocRendererFactory implementations are registered in a row. init fetches the
        // registrations of this type through manager.get and passes that list to the API
        // implementation.
        spm.register(AdHocRendererFactory.class, new PageHeaderKeys());

        spm.register(AdHocRendererFactory.class, new ChartRendererFactory());

        spm.register(AdHocRendererFactory.class, new TableRendererFactory());

        spm.register(AdHocRendererFactory.class, new CrossTabConstants());

        // Four DataViewExtension implementations are registered: data source, template, file and
        // file provider. init hands the list returned for this type to dataViewManager.
        spm.register(DataViewExtension.class, new DataSourceDataView());
        spm.register(DataViewExtension.class, new com.inet.report.adhoc.server.dataview.template.TemplateDataView());
        spm.register(DataViewExtension.class, new com.inet.report.adhoc.server.dataview.file.FileDataView());
        spm.register(DataViewExtension.class, new FileDataViewProvider());

        // Default template data views for users and for group members are registered as
        // TemplateDataViewDefaults.
        spm.register(TemplateDataViewDefaults.class, new DataView_Users());
        spm.register(TemplateDataViewDefaults.class, new DataView_GroupMembers());

        // These two go to the general RendererFactory type, separate from the AdHocRendererFactory
        // list that init collects.
        spm.register(RendererFactory.class, new com.inet.report.adhoc.server.renderer.crosstab.layouter.CrossTabRendererFactory());
        spm.register(RendererFactory.class, new DesignerRendererFactory());

        // The anonymous Runnable runs immediately, so the job factory is registered right here,
        // but only when isPluginLoaded reports the taskplanner plugin.
        if (spm.isPluginLoaded("taskplanner")) {
            new Runnable() {

                @Override
                public void run() {
                    spm.register(JobFactory.class, new AdHocJobFactory());
                }
            }.run();
        }
        // Each runIfPluginLoaded call gets a lambda that builds an Executable keyed by a plugin
        // id. The registration inside execute happens only when that Executable is executed, not
        // when the lambda is created.
        spm.runIfPluginLoaded("maintenance", () -> new Executable() {

            @Override
            public void execute() {
                spm.register(BackupTask.class, new AdHocBackupTask());
            }
        });
        spm.runIfPluginLoaded("statistics", () -> new Executable() {

            @Override
            public void execute() {
                spm.register(EventLogDescription.class, new AdHocEventLogDescription());
            }
        });
        // This is the only callback that writes instance state. It creates the drive integration,
        // lets it register its own extensions with the same manager, and keeps it in
        // driveIntegration for init.
        spm.runIfPluginLoaded("drive", () -> new Executable() {

            @Override
            public void execute() {
                driveIntegration = new AdHocDrivePlugin();
                driveIntegration.registerExtension(spm);
            }
        });
        // remotegui is listed as a hard dependency in PluginInfo, yet this block is still guarded
        // like the optional ones. It registers the web module, servlet, session listener, service
        // method, bundled client files and configuration pages.
        spm.runIfPluginLoaded("remotegui", () -> new Executable() {

            @Override
            public void execute() {
                spm.register(IModule.class, new AdHocWebGuiPermissions());
                spm.register(PluginServlet.class, new AdHocPluginServlet());
                // The session listener is a shared static instance, not a new object, so every
                // registration points at the same FileSessionListener.
                spm.register(HttpSessionListener.class, FileSessionListener.instance);
                spm.register(ServiceMethod.class, new AdHocServiceMethod());
                { // register the client script file
                    // getClass here is the anonymous Executable's class. Because every path below
                    // starts with "/", its package does not affect resource lookup. Every Class
                    // variable in this block holds this same class.
                    Class<?> packageClass = getClass();
                    // The main script bundle collects 25 scripts plus the client messages. It is
                    // registered for remotegui under the name adhoc.js.
                    CombinedFile adhocJSCombined = new CombinedFile("application/x-javascript; charset=utf-8");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhocmodel.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhocfactory.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhoccontroller.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhoc.ai.panel.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhoc.toolbar.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportview.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhoc.pageheadertoolbar.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportcomponentview.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhoc.chartresizeobserver.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhoc.openfiledropzone.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhoc.componentresizeobserver.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportpropertiesarea.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.printconverter.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.source.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.columns.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.image.select.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.text.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.boolean.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.filter.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.select.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.color.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.colorscheme.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.logo.js");
                    adhocJSCombined.add(packageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.slider.js");
                    // Adding CLIENT_MSG puts the web GUI translations into the same bundle as the
                    // scripts.
                    adhocJSCombined.addMessages(CLIENT_MSG);
                    spm.register(CombinedFileDescription.class,
                                 new CombinedFileDescription("remotegui", 200, "adhoc.js", adhocJSCombined));
                    // adhoc css
                    CombinedFile adhocCSSCombined = new CombinedFile("text/css");
                    Class<?> cssPackageClass = getClass();
                    // The CSS bundle includes the dashboard stylesheet even though dashboard is an
                    // optional dependency. It is registered under the name defaulttheme.css.
                    adhocCSSCombined.add(cssPackageClass, "/com/inet/report/adhoc/webgui/css/adhoc.css");
                    adhocCSSCombined.add(cssPackageClass, "/com/inet/report/adhoc/webgui/css/adhoc-sprites.css");
                    adhocCSSCombined.add(cssPackageClass, "/com/inet/report/adhoc/server/dashboard/css/adhoc-dashboard.css");
                    spm.register(CombinedFileDescription.class,
                                 new CombinedFileDescription("remotegui", 108, "defaulttheme.css", adhocCSSCombined));
                    // start page
                    CombinedFile adhocHtmlCombined = new CombinedFile("text/html; charset=utf-8");
                    Class<?> htmlPackageClass = getClass();
                    // Each HTML page below gets its own single-file bundle and its own registered
                    // name: start, AI, report design, configuration, templates, template edit,
                    // themes and theme edit.
                    adhocHtmlCombined.add(htmlPackageClass, "/com/inet/report/adhoc/webgui/html/adhoc.start.html");
                    spm.register(CombinedFileDescription.class,
                                 new CombinedFileDescription("remotegui", 109, "adhoc.start.html", adhocHtmlCombined));
                    // AI page
                    CombinedFile adhocAiCombined = new CombinedFile("text/html; charset=utf-8");
                    Class<?> aiHtmlPackageClass = getClass();
                    adhocAiCombined.add(aiHtmlPackageClass, "/com/inet/report/adhoc/webgui/html/adhoc.ai.html");
                    spm.register(CombinedFileDescription.class,
                                 new CombinedFileDescription("remotegui", 116, "adhoc.ai.html", adhocAiCombined));
                    // report design page
                    CombinedFile reportdesignHtmlCombined = new CombinedFile("text/html; charset=utf-8");
                    Class<?> htmlPackageReportDesignClass = getClass();
                    reportdesignHtmlCombined.add(htmlPackageReportDesignClass, "/com/inet/report/adhoc/webgui/html/adhoc.reportdesign.html");
                    spm.register(CombinedFileDescription.class,
                                 new CombinedFileDescription("remotegui", 110, "adhoc.reportdesign.html", reportdesignHtmlCombined));
                    // configuration page
                    CombinedFile configAdHocFile = new CombinedFile("text/html; charset=utf-8");
                    Class<?> htmlPackageConfigClass = getClass();
                    configAdHocFile.add(htmlPackageConfigClass, "/com/inet/report/adhoc/webgui/configuration/configuration.adhoc.html");
                    spm.register(CombinedFileDescription.class,
                                 new CombinedFileDescription("remotegui", 111, "configuration.adhoc.html", configAdHocFile));

                    // configuration templates page
                    CombinedFile templatesAdHocTemplateFile = new CombinedFile("text/html; charset=utf-8");
                    Class<?> htmlPackageConfigAdHocTemplatesClass = getClass();
                    templatesAdHocTemplateFile.add(htmlPackageConfigAdHocTemplatesClass, "/com/inet/report/adhoc/webgui/configuration/templates/configuration.adhoc.templates.html");
                    spm.register(CombinedFileDescription.class,
                                 new CombinedFileDescription("remotegui", 112, "configuration.adhoc.templates.html", templatesAdHocTemplateFile));

                    // configuration templates  edit page
                    CombinedFile templatesAdHocTemplateEditFile = new CombinedFile("text/html; charset=utf-8");
                    Class<?> htmlPackageConfigAdHocTemplatesEditClass = getClass();
                    templatesAdHocTemplateEditFile.add(htmlPackageConfigAdHocTemplatesEditClass, "/com/inet/report/adhoc/webgui/configuration/templates/configuration.adhoc.templates.edit.html");
                    spm.register(CombinedFileDescription.class,
                                 new CombinedFileDescription("remotegui", 113, "configuration.adhoc.templates.edit.html", templatesAdHocTemplateEditFile));

                    // configuration themes page
                    CombinedFile themesAdHocThemeFile = new CombinedFile("text/html; charset=utf-8");
                    Class<?> htmlPackageConfigAdHocThemesClass = getClass();
                    themesAdHocThemeFile.add(htmlPackageConfigAdHocThemesClass, "/com/inet/report/adhoc/webgui/configuration/themes/configuration.adhoc.themes.html");
                    spm.register(CombinedFileDescription.class,
                                 new CombinedFileDescription("remotegui", 114, "configuration.adhoc.themes.html", themesAdHocThemeFile));

                    // configuration themes  edit page
                    CombinedFile themesAdHocThemeEditFile = new CombinedFile("text/html; charset=utf-8");
                    Class<?> htmlPackageConfigAdHocThemeEditClass = getClass();
                    themesAdHocThemeEditFile.add(htmlPackageConfigAdHocThemeEditClass, "/com/inet/report/adhoc/webgui/configuration/themes/configuration.adhoc.themes.edit.html");
                    spm.register(CombinedFileDescription.class,
                                 new CombinedFileDescription("remotegui", 115, "configuration.adhoc.themes.edit.html", themesAdHocThemeEditFile));

                    // config app scripts
                    CombinedFile configAppScriptCombined = new CombinedFile("application/x-javascript; charset=utf-8");
                    Class<?> configAppScriptPackageClass = getClass();
                    // The configuration bundle starts with the template and theme page scripts. It
                    // then repeats part of the main bundle's scripts and adds the templatesource
                    // and access renderers, which the main bundle lacks. It leaves out main-bundle
                    // scripts such as the toolbar, report view and source renderer.
                    configAppScriptCombined.add(configAppScriptPackageClass, "/com/inet/report/adhoc/webgui/configuration/templates/configuration.adhoc.templates.js");
                    configAppScriptCombined.add(configAppScriptPackageClass, "/com/inet/report/adhoc/webgui/configuration/templates/configuration.adhoc.templates.edit.js");
                    configAppScriptCombined.add(configAppScriptPackageClass, "/com/inet/report/adhoc/webgui/configuration/themes/configuration.adhoc.themes.js");
                    configAppScriptCombined.add(configAppScriptPackageClass, "/com/inet/report/adhoc/webgui/configuration/themes/configuration.adhoc.themes.edit.js");

                    configAppScriptCombined.add(configAppScriptPackageClass, "/com/inet/report/adhoc/webgui/js/adhocmodel.js");
                    configAppScriptCombined.add(configAppScriptPackageClass, "/com/inet/report/adhoc/webgui/js/adhocfactory.js");
                    configAppScriptCombined.add(configAppScriptPackageClass, "/com/inet/report/adhoc/webgui/js/adhoc.chartresizeobserver.js");
                    configAppScriptCombined.add(configAppScriptPackageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.js");
                    configAppScriptCombined.add(configAppScriptPackageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.templatesource.js");
                    configAppScriptCombined.add(configAppScriptPackageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.columns.js");
                    configAppScriptCombined.add(configAppScriptPackageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.image.select.js");
                    configAppScriptCombined.add(configAppScriptPackageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.text.js");
                    configAppScriptCombined.add(configAppScriptPackageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.boolean.js");
                    configAppScriptCombined.add(configAppScriptPackageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.filter.js");
                    configAppScriptCombined.add(configAppScriptPackageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.access.js");
                    configAppScriptCombined.add(configAppScriptPackageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.select.js");
                    configAppScriptCombined.add(configAppScriptPackageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.color.js");
                    configAppScriptCombined.add(configAppScriptPackageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.colorscheme.js");
                    configAppScriptCombined.add(configAppScriptPackageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.logo.js");
                    configAppScriptCombined.add(configAppScriptPackageClass, "/com/inet/report/adhoc/webgui/js/adhoc.reportproperty.renderer.slider.js");

                    configAppScriptCombined.addMessages(CLIENT_MSG);
                    // Unlike every other bundle here, this one is registered without a numeric
                    // argument.
                    spm.register(CombinedFileDescription.class,
                                 new CombinedFileDescription("remotegui", "configAppExtras.js", configAppScriptCombined));

                    // remotegui provided config pages
                    spm.register(ConfigPage.class, new AdHocConfigPageGeneral());
                    // The four ad hoc configuration pages and the configuration structure are
                    // registered only inside this remotegui callback.
                    spm.register(ConfigPage.class, new AdHocConfigPageTemplates());
                    spm.register(ConfigPage.class, new AdHocConfigPageThemes());
                    spm.register(ConfigPage.class, new AdHocConfigPageReports());
                    spm.register(ConfigStructureProvider.class, new AdHocConfigStructure());
                }
            }
        });
        spm.runIfPluginLoaded("theme", () -> new Executable() {

            @Override
            public void execute() {
                // this.getClass() is the anonymous Executable's class. getResource returns null
                // for a missing resource, and that null is passed straight into ThemeResource.
                spm.register(ThemeResource.class, new ThemeResource("remotegui", this.getClass().getResource("/com/inet/report/adhoc/webgui/css/adhoc.less")));
                spm.register(ThemeResource.class, new ThemeResource("remotegui", this.getClass().getResource("/com/inet/report/adhoc/webgui/css/adhoc-sprites.less")));
                spm.register(ThemeResource.class, new ThemeResource("remotegui", this.getClass().getResource("/com/inet/report/adhoc/server/dashboard/css/adhoc-dashboard.less")));
            }
        });
        // The AI configuration structure is registered as a second ConfigStructureProvider, in
        // addition to the one from the remotegui block.
        spm.runIfPluginLoaded("ai", () -> new Executable() {
            @Override
            public void execute() {
                spm.register(ConfigStructureProvider.class, new AdHocAiConfigStructure());
            }
        });
        // The dashboard contribution is built from this plugin and the manager by
        // AdHocServerPluginClosure5.
        spm.runIfPluginLoaded("dashboard", ()-> new AdHocServerPluginClosure5(this, spm));
    }

    @Override
    public void init(ServerPluginManager manager) {
        {
            // Whatever list manager.get returns for DataViewExtension replaces the extensions of
            // the dataViewManager published in registerExtension.
            List<DataViewExtension> extensions = manager.get(DataViewExtension.class);
            dataViewManager.setExtensions(extensions);
        }
        {
            // The renderer factory list goes to the API through a cast to AdHocServerApiImpl. If
            // AdHocServerApi.instance is any other implementation, this throws ClassCastException.
            List<AdHocRendererFactory> extensions = manager.get(AdHocRendererFactory.class);
            ((com.inet.report.adhoc.server.AdHocServerApiImpl)AdHocServerApi.instance).setRendererFactories(extensions);
        }

        // The configuration-dependent step gets both this plugin and the manager.
        manager.runIfPluginLoaded("configuration", () -> new AdHocServerPluginClosure6(this, manager));

        // Themes load on the common ForkJoinPool, so init returns without waiting. Code that runs
        // right after init can find themes not yet loaded, and a failure inside loadThemes does
        // not surface here.
        ForkJoinPool.commonPool().execute(() -> {
            ThemeStore.loadThemes();
        });
        // The users-and-groups step receives only this plugin, which can reach the package-private
        // ensureUsersDataSource.
        manager.runIfPluginLoaded("usersandgroupsmanager", () -> new AdHocServerPluginClosure7(this));
        // The null check covers the case where the drive callback never ran. Clearing the field
        // afterwards means a second init call skips the drive integration.
        if (driveIntegration != null) {
            driveIntegration.init(manager);
            driveIntegration = null;
        }
    }

    // No state is cleared on reset or restart. dataViewManager, driveIntegration and all
    // registrations stay as they are.
    @Override
    public void reset() {
        // do nothing when the server will reset
    }

    @Override
    public void restart() {
        // do nothing when the server will restart
    }

    /**
     * make sure that the 'Users' connection is present
     */
    final void ensureUsersDataSource() {
        // The lookup uses the name "Users" with the argument 4. When no entry exists, one is
        // created with the same two values.
        DataSourceConfiguration configuration = DataSourceConfigurationManager.getDataSourceConfiguration("Users", 4);
        if (configuration == null) {
            // create new entry
            configuration = DataSourceConfigurationManager.createDataSourceConfiguration("Users", 4);
        }
        // The database class name is set on both a found and a newly created entry. Any other
        // class name stored on an existing "Users" entry is overwritten on every call.
        configuration.setDatabaseClassname(UserDataSourceConfiguration.class.getName());
        // Saving runs every time, so the entry is persisted even when it already existed
        // unchanged.
        configuration.save();
    }

}
