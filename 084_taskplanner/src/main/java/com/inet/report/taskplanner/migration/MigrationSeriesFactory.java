/*
 * Provides a placeholder series for migrated tasks: running such a task rewrites the task's own
 * series and then aborts that run. When a task using this series runs, its iterator loads the
 * stored task, sets its series to nothing or to a database series, saves the task and throws. The
 * static migrationEnabled flag, together with an administrator check on the current user, decides
 * isAvailable. disableMigration clears the flag at once. disableAfterTasksFinish clears it from a
 * background thread once no task execution reports running.
 */
package com.inet.report.taskplanner.migration;

import com.inet.id.GUID;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.series.DbSeriesBuilder;
import com.inet.taskplanner.server.api.series.Series;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.series.SeriesInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.report.taskplanner.ReportJob;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @see com.inet.report.taskplanner.migration.MigrationWorker
 */
public class MigrationSeriesFactory extends SeriesFactory<Series> {

    /**
     * Shared by all instances and starts true; nothing in this class sets it back to true once it
     * is cleared.
     */
    private static boolean migrationEnabled = true;

    public MigrationSeriesFactory() {
        // The same key is returned by getInformation, so the two must stay in step.
        super("unusableDummyToMakeTheTaskRed");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SeriesInfo getInformation(GUID taskID) {
        // The result is fixed and ignores taskID, with an empty list as the last argument.
        return new SeriesInfo("unusableDummyToMakeTheTaskRed", "MigrationDummy", "MigrationDummy", null, "", Collections.emptyList());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate(SeriesDefinition definition, GUID taskID) throws ValidationException {

    }

    /**
     * Creates a series that replaces the task's series and then aborts the execution.
     * @param definition the series definition
     * @param taskID the task ID, or null to read it from the definition
     * @return the series
     */
    protected Series createSeries(SeriesDefinition definition, GUID taskID) {
        // A null ID from createInstanceFrom is read from the definition's "taskID" property.
        if (taskID == null) {
            taskID = GUID.valueOf(definition.getProperty("taskID"));
        }
        // taskID may be reassigned above, so a separate final copy is needed for the anonymous
        // class to capture.
        GUID finalTaskID = taskID;
        return new Series() {
            @Override
            public Iterator<Map<String, String>> iterator() {
                // The rewrite happens only when iteration starts, not when the series is created,
                // so creating a series leaves the stored task unchanged.
                TaskDefinition taskDefinition = TaskPlanner.getInstance().getTaskDefinition(finalTaskID);
                taskDefinition.setSeries(null);
                if (definition.getProperties().containsKey("addDBSeries")) {
                    // replace the dummy series with a database series
                    taskDefinition.setSeries(new DbSeriesBuilder().create());
                }
                // The task is saved before the exception below, so the new series persists even
                // though this run fails.
                TaskPlanner.getInstance().updateTask(finalTaskID, taskDefinition);

                // Always throws, so the iterator never yields a row and the run ends with the
                // "IncompleteTaskAfterMigration" message.
                throw new RuntimeException(ReportJob.MSG.getMsg("IncompleteTaskAfterMigration"));
            }

            @Override
            public void cleanUp(boolean aborted) {
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable() {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        // With no current user the factory is unavailable, whatever the flag says.
        if (currentUserAccount == null) {
            return false;
        }
        return migrationEnabled && currentUserAccount.getAccountType().equals(UserAccountType.Administrator);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryInfo getSummary(SeriesDefinition definition) {
        // No summary entries are produced for any definition.
        return new SummaryInfo(Collections.emptyList());
    }

    /**
     * Marks this series factory as no longer available.
     */
    public static void disableMigration() {
        migrationEnabled = false;
    }

    /**
     * Asynchronously waits for the running tasks to finish and then marks this series factory as no longer available.
     */
    public static void disableAfterTasksFinish() {
        // The caller returns at once; the flag changes later on this thread.
        new Thread(() -> {
            SetupLogger.LOGGER.info("[Taskplanner] wait until custom migrated tasks are executed");
            while (hasRunningTasks()) {
                try {
                    // Polls every 100 ms; an interrupt is logged and the loop keeps waiting.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    SetupLogger.LOGGER.error(e);
                }
            }
            // Cleared only after one full pass of hasRunningTasks finds nothing running.
            migrationEnabled = false;
            SetupLogger.LOGGER.info("[Taskplanner] Execution of all custom migated tasks DONE.");
        }).start();
    }

    /**
     * Checks if there's a currently running task.
     * @return true if there's a currently running task.
     */
    private static boolean hasRunningTasks() {
        // Returns on the first running execution; a task with no execution counts as idle.
        for (GUID guid : TaskPlanner.getInstance().getAllTaskIDs()) {
            TaskExecution taskExecution = TaskPlanner.getInstance().getTaskExecution(guid);
            if (taskExecution != null && taskExecution.isRunning()) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Series createInstanceFrom(SeriesDefinition definition, GUID guid) {
        return createSeries((SeriesDefinition)definition, guid);
    }
}
