/*
 * Registers the report extensions for the task planner with the server plugin manager. The job
 * factory, the default CSS bundle and the report data source provider are registered every time.
 * The migration series factory and setup step, the client script bundle and the theme stylesheets
 * are registered only when the setupwizard, remotegui or theme plugin is loaded. All registration
 * happens in registerExtension, apart from help, which registerHelp adds. init, reset and restart
 * do nothing.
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
import com.inet.report.taskplanner.migration.MigrationSetupStep;
import com.inet.setupwizard.api.SetupStep;
import com.inet.theme.server.ThemeResource;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.db.DataSourceProvider;

/**
 * The server plugin for the task planner report support.
 */
@PluginInfo( // plugin info
             id = "taskplanner.reporting", // plugin id
             dependencies = "reporting;taskplanner", // plugin dependencies separated by semicolon
             optionalDependencies = "remotegui;theme;setupwizard", // optional plugin dependencies separated by semicolon
             packages = "com.inet.report.taskplanner", // plugin packages separated by semicolon
             group = "taskplanner", // plugin group
             description_de = "Erweitert die Aufgabenplanung um das Ausführen von Berichten.", // german description
             description = "Enhances the Task Planner to render reports.", // default description
             version = "19.0", // version
             icon = "com/inet/report/taskplanner/structure/taskplanner_cr_48.png", // icon
             flags = "optional" // plugin flags
)
public class ReportTaskPlannerServerPlugin implements ServerPlugin {

    /**
     * The plugin logger
     */
    public static final Logger LOGGER = LogManager.getLogger("Task Planner");

    /** The key of the scheduler migration step */
    public static final String SCHEDULER_MIGRATION_STEP_KEY      = "SchedulerMigration";
    /** The name of the owner of migrated scheduler tasks */
    public static final String MIGRATED_SCHEDULER_TASKS_OWNER_NAME = "Scheduler";

    @Override
    public void init( ServerPluginManager spm ) {
    }

    @Override
    public void registerHelp( HelpProviderContainer container ) {
        // Adds a help provider under the "taskplanner" key with the value 9120, guarded by the
        // "taskplanner" permission. valueOfExistingOrCreate creates that permission if it does not
        // exist yet. The empty braces make an anonymous subclass of HelpProviderImpl.
        container.add( new HelpProviderImpl( "taskplanner", 9120, Permission.valueOfExistingOrCreate( "taskplanner" ) ) {
        } );
    }

    @Override
    public void reset() {
    }

    @Override
    public void restart() {
    }

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        // The report job factory needs only the mandatory dependencies, so it is registered
        // outside any plugin check.
        spm.register( JobFactory.class, new ReportJobFactory() );
        // Types from optional dependencies may only be registered after checking that the plugin
        // is loaded. The migration series factory and the setup step are registered together, or
        // neither is.
        if (spm.isPluginLoaded( "setupwizard" )) {
            // register the scheduler migration step
            spm.register( SeriesFactory.class, new MigrationSeriesFactory() );
            spm.register( SetupStep.class, new MigrationSetupStep() );
        }
        if (spm.isPluginLoaded( "remotegui" )) {
            // Puts the client script and the i18n messages of the taskplanner bundle into one
            // JavaScript resource. remotegui serves it under the name "taskplanner.extras.js".
            FileCombiner.CombinedFile js = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
            // This path starts with "/", so it is resolved from the classpath root. The stylesheet
            // paths below have no leading slash, so they are resolved relative to this class's
            // package.
            js.add( getClass().getResource( "/com/inet/report/taskplanner/client/crtaskplanner.js" ) );
            js.addMessages( new I18nMessages( "com.inet.report.taskplanner.i18n.taskplanner", this ) );
            spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "taskplanner.extras.js", js ) );
        }
        if (spm.isPluginLoaded( "theme" )) {
            // The two LESS files are attached to remotegui with the distinct values 100 and 101.
            spm.register( ThemeResource.class, new ThemeResource( 100, "remotegui", getClass().getResource( "client/css/crtaskplanner.less" )));
            spm.register( ThemeResource.class, new ThemeResource( 101, "remotegui", getClass().getResource( "client/css/crtaskplannersprites.less" )));
        }

        // The plain CSS is bundled into "defaulttheme.css" for remotegui whether or not the theme
        // plugin is loaded.
        FileCombiner.CombinedFile css = new FileCombiner.CombinedFile( "text/css; charset=utf-8" );
        css.add( getClass().getResource( "client/css/crtaskplanner.css" ) );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "defaulttheme.css", css ) );
        // register the report data source provider
        spm.register( DataSourceProvider.class, new RemoteDataSourceProvider() );
    }
}
