/*
 * Wires ad-hoc reporting into the server plugin manager in three phases: registerHelp adds help
 * pages with their required permissions, registerExtension registers services, the user settings
 * field and the renderer and data view factories, and init reads those factories back from the
 * manager and hands them to the data view manager and the render executor. init therefore depends
 * on registerExtension having run first on the same instance. Optional integrations run only when
 * the named plugin is loaded. The drive extension is carried from registration to init in an
 * instance field and then dropped.
 */
package com.inet.report.adhoc;

import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.report.adhoc.designer.layouter.DesignerLayouterFactory;
import com.inet.report.adhoc.server.api.AdHocRenderService;
import com.inet.report.adhoc.server.AdHocExecutor;
import com.inet.report.adhoc.server.api.datasource.UserDataSourceConfiguration;
import com.inet.report.adhoc.server.api.dataview.DataViewFactory;
import com.inet.report.adhoc.server.api.dataview.DataViewManager;
import com.inet.report.adhoc.server.api.dataview.DefaultDataViewManager;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.dataview.user.DataView_GroupMembers;
import com.inet.report.adhoc.server.api.dataview.user.DataView_Users;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.dataview.datasource.DataSourceDataView;
import com.inet.report.adhoc.server.dataview.file.UploadedFileDataView;
import com.inet.report.adhoc.server.dataview.file.UploadedFileWithTablesDataView;
import com.inet.report.adhoc.server.dataview.template.TemplateDataView;
import com.inet.report.adhoc.server.drive.AdHocDriveExtension;
import com.inet.report.adhoc.server.renderer.chart.ChartRendererFactory;
import com.inet.report.adhoc.server.renderer.crosstab.CrosstabRendererFactory;
import com.inet.report.adhoc.server.renderer.crosstab.layouter.CrosstabLayouterFactory;
import com.inet.report.adhoc.server.renderer.pageheader.PageHeaderRendererFactory;
import com.inet.report.adhoc.server.renderer.table.TableRendererFactory;
import com.inet.report.adhoc.server.taskplanner.AdHocJobFactory;
import com.inet.report.adhoc.server.theming.ThemeManager;
import com.inet.report.adhoc.webgui.AdHocModule;
import com.inet.report.adhoc.webgui.AdHocUserSettings;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.usersandgroups.api.UserField;

import java.util.List;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

/**
 * Plugin-info for the ad-hoc reporting
 *
 *
 */
@PluginInfo(id = AdHocServerPlugin.PLUGIN_ID, dependencies = "reporting;htmlengine;remotegui", optionalDependencies = "drive;taskplanner;theme;configuration;maintenance;statistics;ai;dashboard", internal = "", version = "26.10.216", group = "applications;reporting", packages = "com.inet.report.adhoc.server.api", flags = "helpdesk", icon = "com/inet/report/adhoc/server/images/adhoc_48.png")
public class AdHocServerPlugin implements ServerPlugin {

    /**
     * The id of this plugin
     */
    public static final String PLUGIN_ID = "adhoc";

    /**
     * The message provider for the client
     */
    @Nonnull
    public static final I18nMessages CLIENT_MSG =
        new I18nMessages("com.inet.report.adhoc.webgui.i18n.LanguageResources", AdHocServerPlugin.class);

    /**
     * The message provider for the server
     */
    @Nonnull
    public static final I18nMessages SERVER_MSG =
        new I18nMessages("com.inet.report.adhoc.server.i18n.LanguageResources", AdHocServerPlugin.class);

    /**
     * The message provider for the task planner
     */
    @Nonnull
    public static final I18nMessages TASKPLANNER_MSG =
        new I18nMessages("com.inet.report.adhoc.server.taskplanner.i18n.Taskplanner", AdHocServerPlugin.class);

    /**
     * Because this constant is true, isFreedesignerDisabled returns true and registerExtension
     * skips the DesignerLayouterFactory registration.
     */
    public static final boolean DISABLE_FREEDESIGNER = true;

    /**
     * Static accessor consulted by registerExtension before registering the designer layouter
     * factory.
     */
    public static boolean isFreedesignerDisabled() {
        return DISABLE_FREEDESIGNER;
    }

    /**
     * Obtained from the DataViewManager singleton, registered as the DataViewManager service in
     * registerExtension, and given the collected factories in init.
     */
    @Nonnull
    private final DefaultDataViewManager dataViewConfig;

    /**
     * The logger of the ad-hoc reporting
     */
    public static final Logger LOGGER = LogManager.getLogger("Adhoc");//NOSONAR

    /**
     * Separate logger under the "Designer" name, distinct from LOGGER above.
     */
    public static final Logger DESIGNER_LOGGER = LogManager.getLogger("Designer");//NOSONAR

    /**
     * Creates a new instance
     */
    public AdHocServerPlugin() {
        // The cast fails with a ClassCastException at construction if the singleton is not a
        // DefaultDataViewManager.
        this.dataViewConfig = (DefaultDataViewManager)DataViewManager.getInstance();
    }

    /**
     * Package-private field: set only when the drive plugin is loaded during registerExtension,
     * then used and reset to null in init; stays null otherwise.
     */
    AdHocDriveExtension driveExtension;

    /**
     * The UserField that holds the AdHocUserSettings
     */
    @Nonnull
    public static final UserField<AdHocUserSettings> USERFIELD_ADHOC_SETTINGS =
        new UserField<AdHocUserSettings>("adhoc.settings", new AdHocUserSettings()) {
            // Returns false, so changes to this settings field are reported as not loggable.
            @Override
            public boolean isValueChangeLoggable() {
                return false;
            }

            // Returns null for a null input, otherwise a copy made by createCopy, so callers do
            // not share the same settings object.
            public AdHocUserSettings copySettings(AdHocUserSettings obj) {
                if (obj != null) {
                    return obj.createCopy();//NOSONAR
                }
                return null;
            }

            @Override
            public AdHocUserSettings copyValue(AdHocUserSettings value) {
                // Delegates to copySettings, so copyValue shares its null handling.
                return copySettings(value);
            }
        };

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp(HelpProviderContainer container) {
        // Each help provider pairs a help id and number with the permissions it requires; the
        // string array is passed alongside, empty for the last two.
        container.add(new HelpProviderImpl("taskplanner", 9243,
            new Permission[]{ Permission.valueOfExistingOrCreate("taskplanner") }) {
        }, new String[]{ "taskplanner" });
        container.add(new HelpProviderImpl("configuration", 9244, new Permission[]{ Permission.CONFIGURATION }) {
        }, new String[]{ "configuration" });
        container.add(new HelpProviderImpl("adhoc", 1245, new Permission[]{ AdHocModule.servicePermission }) {
        }, new String[0]);
        // When the core plugin id is "reporting", the export-formats help gets a null entry in its
        // permission array instead of CONFIGURATION.
        boolean isBasic = "reporting".equals(ServerPluginManager.getInstance().getCorePluginId());
        container.add(new HelpProviderImpl("export-formats", 9384,
            new Permission[]{ isBasic ? (Permission)null : Permission.CONFIGURATION }) {
        }, new String[0]);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(final ServerPluginManager spm) {
        // Core services are registered before the factories; init later reads factories back by
        // these same interface keys.
        spm.register(DataViewManager.class, dataViewConfig);
        spm.register(AdHocRenderService.class, AdHocRenderService.instance);
        spm.register(UserField.class, USERFIELD_ADHOC_SETTINGS);

        // Four renderer factories under AdHocRendererFactory; init collects this list and passes
        // it to the AdHocExecutor.
        spm.register(AdHocRendererFactory.class, new PageHeaderRendererFactory());
        spm.register(AdHocRendererFactory.class, new ChartRendererFactory());
        spm.register(AdHocRendererFactory.class, new TableRendererFactory());
        spm.register(AdHocRendererFactory.class, new CrosstabRendererFactory());
        // Four data view factories, collected in init and handed to dataViewConfig.
        spm.register(DataViewFactory.class, new DataSourceDataView());
        spm.register(DataViewFactory.class, new TemplateDataView());
        spm.register(DataViewFactory.class, new UploadedFileDataView());
        spm.register(DataViewFactory.class, new UploadedFileWithTablesDataView());
        // Default template data views for users and group members.
        spm.register(TemplateDataViewDefaults.class, new DataView_Users());
        spm.register(TemplateDataViewDefaults.class, new DataView_GroupMembers());
        spm.register(RendererFactory.class, new CrosstabLayouterFactory());
        // With DISABLE_FREEDESIGNER true, this branch does not run.
        if (!isFreedesignerDisabled()) {
            spm.register(RendererFactory.class, new DesignerLayouterFactory());
        }
        // Register plugin extensions
        if (spm.isPluginLoaded("taskplanner")) {
            // The Runnable is run immediately, so this has the same effect as calling spm.register
            // directly inside the if.
            new Runnable() {
                @Override
                public void run() {
                    spm.register(JobFactory.class, new AdHocJobFactory());
                }
            }.run();
        }
        // Each closure receives this plugin and the manager and runs only if the named plugin is
        // loaded.
        spm.runIfPluginLoaded("maintenance", new AdHocServerPluginClosure13(this, spm));
        spm.runIfPluginLoaded("statistics", new AdHocServerPluginClosure14(this, spm));
        spm.runIfPluginLoaded("drive", new Executable() {
            @Override
            public void execute() {
                // Kept in the field so init can finish the drive extension's setup after all
                // plugins have registered.
                driveExtension = new AdHocDriveExtension();
                driveExtension.registerExtension(spm);

            }
        });
        spm.runIfPluginLoaded("remotegui", new AdHocServerPluginClosure2(this, spm));

        spm.runIfPluginLoaded("theme", new AdHocServerPluginClosure3(this, spm));
        spm.runIfPluginLoaded("ai", new AdHocServerPluginClosure4(this, spm));
        spm.runIfPluginLoaded("dashboard", new AdHocServerPluginClosure5(this, spm));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(ServerPluginManager spm) {
        // init fetches the DataViewFactory list from the manager rather than reusing the instances
        // created in registerExtension.
        List<DataViewFactory> dataViewFactories = spm.get(DataViewFactory.class);
        dataViewConfig.registerFactories(dataViewFactories);
        // The render service singleton is cast to AdHocExecutor to receive the factories; the raw
        // List cast on the next line bypasses the generic type check.
        List<AdHocRendererFactory> dataFactories = spm.get(AdHocRendererFactory.class);
        ((AdHocExecutor)AdHocRenderService.instance).registerFactories((List)dataFactories);
        spm.runIfPluginLoaded("configuration", new AdHocServerPluginClosure6(this, spm));

        // Calls ThemeManager.getInstance on the common ForkJoinPool, so theme manager creation
        // runs asynchronously without blocking init; the returned instance is discarded.
        ForkJoinPool.commonPool().execute(() -> ThemeManager.getInstance());
        spm.runIfPluginLoaded("usersandgroupsmanager", new AdHocServerPluginClosure7(this));

        // Skipped when the drive plugin was not loaded; resetting to null afterwards means a
        // repeated init does not initialise the extension twice.
        if (driveExtension != null) {
            driveExtension.init(spm);
            driveExtension = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {//NOSONAR
        // nothing to do
    }

    /**
     * Like reset, restart has no state to rebuild.
     */
    @Override
    public void restart() {
        // nothing to do
    }

    /**
     * Looks up the "Users" data source configuration with the argument 4, creating it under the
     * same name and argument if none exists, then saves it.
     */
    final void ensureUsersDataSource() {
        DataSourceConfiguration dsConfig = DataSourceConfigurationManager.getDataSourceConfiguration("Users",
            4);
        if (dsConfig == null) {
            dsConfig = DataSourceConfigurationManager.createDataSourceConfiguration("Users",
                4);
        }
        // The class name is set on found and new configurations alike, so an existing "Users"
        // configuration is switched to UserDataSourceConfiguration before saving.
        dsConfig.setDatabaseClassname(UserDataSourceConfiguration.class.getName());
        dsConfig.save(4);
    }
}
