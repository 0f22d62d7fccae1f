/*
 * Plugs report jobs into the task planner. registerExtension always registers the
 * ReportJobFactory, a default-theme CSS file and a ReportDataSourceProvider. Other registrations
 * depend on which optional plugins are loaded: the migration series factory and setup step need
 * setupwizard, a combined client script with its messages needs remotegui, and two less
 * stylesheets need theme. init, reset and restart do nothing.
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
import com.inet.report.taskplanner.migration.MigrationSeriesFactory;
import com.inet.report.taskplanner.migration.SchedulerMigrationStep;
import com.inet.setupwizard.api.SetupStep;
import com.inet.shared.plugins.theme.server.ThemeResource;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.db.DataSourceProvider;

import java.net.URL;

/**
 * Server plugin to handle reports with the task planner.
 */
@PluginInfo(id = "taskplanner.reporting",
            packages = "com.inet.report.taskplanner",
            optionalDependencies = "remotegui;theme;setupwizard",
            dependencies = "reporting;taskplanner",
            flags = "optional;helpdesk",
            version = "22.4.316",
            group = "taskplanner;reporting",
            icon = "com/inet/report/taskplanner/structure/taskplanner_cr_48.png")
public class ReportTaskPlannerServerPlugin implements ServerPlugin {

    /** The LOGGER. */
    public static final Logger LOGGER = LogManager.getLogger("Task Planner");

    /**
     * The key for the scheduler migration step.
     */
    public static final String SCHEDULER_MIGRATION_STEP_KEY = "SchedulerMigration";

    /**
     * @see #SCHEDULER_MIGRATION_STEP_KEY
     */
    public static final String MIGRATED_SCHEDULER_TASKS_OWNER_NAME = "Scheduler";

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp(HelpProviderContainer helpProviderContainer) {
        // The help provider is bound to the taskplanner permission obtained through
        // Permission.valueOfExistingOrCreate.
        helpProviderContainer.add(new HelpProviderImpl("taskplanner", 9120, Permission.valueOfExistingOrCreate("taskplanner")) {
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension(ServerPluginManager manager) {
        manager.register(JobFactory.class, new ReportJobFactory());

        // The migration series factory and the scheduler migration setup step are registered
        // together, and only when setupwizard, an optional dependency, is loaded.
        if (manager.isPluginLoaded("setupwizard")) {
            manager.register(SeriesFactory.class, new MigrationSeriesFactory());
            manager.register(SetupStep.class, new SchedulerMigrationStep());
        }

        if (manager.isPluginLoaded("remotegui")) {
            // Starts with no URLs; the task planner client script and this package's i18n messages
            // are appended, and the result is served to remotegui as taskplanner.extras.js.
            FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
            combinedFile.add(ReportTaskPlannerServerPlugin.class, "client/crtaskplanner.js");
            combinedFile.addMessages(new I18nMessages("com.inet.report.taskplanner.i18n.taskplanner", this));
            manager.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "taskplanner.extras.js", combinedFile));
        }

        if (manager.isPluginLoaded("theme")) {
            // Both stylesheets are registered for remotegui, numbered 100 and 101.
            manager.register(ThemeResource.class, new ThemeResource(100, "remotegui", getClass().getResource("client/css/crtaskplanner.less")));
            manager.register(ThemeResource.class, new ThemeResource(101, "remotegui", getClass().getResource("client/css/crtaskplannersprites.less")));
        }

        // Registered regardless of which plugins are loaded, unlike the script above: a CSS file
        // served to remotegui as defaulttheme.css.
        FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile("text/css; charset=utf-8", new URL[0]);
        combinedFile.add(ReportTaskPlannerServerPlugin.class, "client/css/crtaskplanner.css");
        manager.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 100, "defaulttheme.css", combinedFile));

        // The data source provider is registered unconditionally, as the last step.
        manager.register(DataSourceProvider.class, new ReportDataSourceProvider());
    }

    /**
     * Lifecycle hooks with empty bodies; all registration happens in registerExtension.
     */
    public void init(ServerPluginManager manager) {
    }

    public void reset() {
    }

    public void restart() {
    }

}
