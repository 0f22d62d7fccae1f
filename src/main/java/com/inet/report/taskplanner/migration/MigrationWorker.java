package com.inet.report.taskplanner.migration;

import com.inet.setupwizard.api.SetupLogger;

/**
 * Moves the tasks of the old scheduler into the task planner, with the {@link SchedulerTaskMigrator}, for the
 * migration setup step.
 */
public class MigrationWorker
{
    private final SchedulerTaskMigrator migrator = new SchedulerTaskMigrator();

    /**
     * @return true as long as the old scheduler holds tasks that are not migrated
     */
    public boolean hasUnfinishedWork()
    {
        return migrator.hasSchedulerTasks();
    }

    /**
     * Migrate the tasks of the old scheduler into the task planner.
     */
    public void runMigration()
    {
        migrator.migrate();
    }

    /**
     * End the migration without migrating: the migrated tasks can no longer be shown as incomplete.
     */
    public void finishMigration()
    {
        SetupLogger.LOGGER.info( "[TaskPlanner] Nothing to migrate into the task planner" );
        MigrationSeriesFactory.deactivate();
    }
}
