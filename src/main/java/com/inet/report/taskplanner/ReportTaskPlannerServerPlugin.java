/*
 * Plugs report jobs into the task planner: it registers the report job factory and a data source
 * provider, and adds the browser-side script, messages and styles for the remote GUI. The script
 * bundle and theme stylesheets are registered only when their plugins are loaded. The CSS bundle,
 * the factory and the data source provider are registered in every case. The lifecycle hooks do
 * nothing, so all the work happens in registerExtension.
 */
package com.inet.report.taskplanner;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.series.db.DataSourceProvider;
import com.inet.theme.server.ThemeResource;

/**
 * ServerPlugin for crTaskPlanner
 */
@PluginInfo(id = "taskplanner.reporting", dependencies = "reporting;taskplanner",
            optionalDependencies = "remotegui;theme;setupwizard",
            packages = "com.inet.report.taskplanner", group = "taskplanner;reporting",
            version = "26.10.216", icon = "com/inet/report/taskplanner/structure/taskplanner_cr_48.png",
            flags = "optional;helpdesk")
public class ReportTaskPlannerServerPlugin implements ServerPlugin {

    /**
     * The logger for the ServerPlugin of crTaskPlanner
     */
    public static final Logger LOGGER = LogManager.getLogger("Task Planner");

    /**
     * The key for the SetupWizard migration step for migration of "Scheduler" tasks to Task Planner.
     */
    public static final String SCHEDULER_MIGRATION_STEP_KEY = "SchedulerMigration";

    /**
     * The name of the owner of migrated tasks.
     */
    public static final String MIGRATED_SCHEDULER_TASKS_OWNER_NAME = "Scheduler";

    @Override
    public void registerHelp(HelpProviderContainer container) {
        // Adds the help provider under the "taskplanner" key, guarded by the existing or newly
        // created "taskplanner" permission.
        container.add(new HelpProviderImpl("taskplanner", 9120, Permission.valueOfExistingOrCreate("taskplanner")) {
        });
    }

    @Override
    public void registerExtension(ServerPluginManager spm) {
        // This factory instance is the one the task planner uses for all report jobs.
        spm.register(JobFactory.class, new ReportJobFactory());

        if (spm.isPluginLoaded("remotegui")) {
            // Combines the client script with the plugin's i18n messages into one JavaScript
            // resource, registered under the remote GUI.
            FileCombiner.CombinedFile file = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
            file.add(ReportTaskPlannerServerPlugin.class, "client/crtaskplanner.js");
            file.addMessages(new I18nMessages("com.inet.report.taskplanner.i18n.taskplanner", this));
            spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "taskplanner.extras.js", file));
        }

        if (spm.isPluginLoaded("theme")) {
            // The two theme stylesheets are registered with the orders 100 and 101.
            spm.register(ThemeResource.class, new ThemeResource(100, "remotegui", getClass().getResource("client/css/crtaskplanner.less")));
            spm.register(ThemeResource.class, new ThemeResource(101, "remotegui", getClass().getResource("client/css/crtaskplannersprites.less")));
        }

        // The plain CSS is bundled into the default theme stylesheet, whether or not the theme
        // plugin is loaded.
        FileCombiner.CombinedFile file = new FileCombiner.CombinedFile("text/css; charset=utf-8");
        file.add(ReportTaskPlannerServerPlugin.class, "client/css/crtaskplanner.css");

        spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 100, "defaulttheme.css", file));
        // Registers the data source provider so that data source names can be listed.
        spm.register(DataSourceProvider.class, new RemoteDataSourceProvider());
    }

    @Override
    public void init(ServerPluginManager spm) {
        // not used
    }

    @Override
    public void reset() {
        // not used
    }

    @Override
    public void restart() {
        // not used
    }

}
