/*
 * Writes a task in the old scheduler's preferences layout and migrates it into a task planner
 * task, with home, preferences and persistence in temporary folders. It then reads the task back
 * through the task planner. Both preference roots point at one temporary folder, whose two
 * subfolders must exist beforehand. The second test calls the schedule conversion alone on a node
 * outside the scheduler tree.
 */
package com.inet.report.taskplanner.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.persistence.file.FilePersistenceFactory;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;

/**
 * A task of the old scheduler, as it stored it in the preferences, becomes a task planner task with the same
 * settings.
 */
public class SchedulerTaskMigratorTest
{
    /**
     * Preferences, persistence and home in temporary folders.
     * @throws Exception if a folder can't be made
     */
    @BeforeAll
    public static void temporaryFolders() throws Exception
    {
        System.setProperty( "user.home", Files.createTempDirectory( "migration-test" ).toString() );
        // the JDK takes a preferences root only if its folder already exists
        Path prefs = Files.createTempDirectory( "migration-prefs" );
        Files.createDirectories( prefs.resolve( ".systemPrefs" ) );
        Files.createDirectories( prefs.resolve( ".userPrefs" ) );
        System.setProperty( "java.util.prefs.systemRoot", prefs.toString() );
        System.setProperty( "java.util.prefs.userRoot", prefs.toString() );
        // The static field is written by reflection, so the target is null and setAccessible is
        // needed. File persistence then uses the app name "migrationtest" instead of the default
        // one.
        Field appName = FilePersistenceFactory.class.getDeclaredField( "defaultAppName" );
        appName.setAccessible( true );
        appName.set( null, "migrationtest" );
    }

    /**
     * Migrates a daily task with a file action and a report stored as xls.
     * @throws Exception if the preferences fail
     */
    @Test
    public void schedulerTaskBecomesPlannerTask() throws Exception
    {
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        // The configuration's scope decides which preferences root holds the scheduler tree. The
        // final assertion checks that same root.
        Preferences root = current.getScope() == 1 ? Preferences.systemRoot() : Preferences.userRoot();
        // The scheduler tree is keyed by the name of the current configuration.
        Preferences schedule = root.node( "/com/inet/report/config/cc/" + current.getName() + "/schedule" );
        Preferences task = schedule.node( "tasks/task1" );
        task.put( "description", "Nightly sales" );
        task.putBoolean( "enabled", true );
        task.putInt( "hour", 2 );
        task.putInt( "minute", 30 );
        task.putInt( "intervaltype", 1 );
        task.putInt( "stepsize", 1 );
        // An action is a node with a class name plus a "properties" child that holds its settings.
        Preferences action = task.node( "actions/a1" );
        action.put( "className", "com.inet.report.schedule.FileAction" );
        action.node( "properties" ).put( "path", "/tmp/sales" );
        action.node( "properties" ).put( "appenddate", "true" );
        Preferences report = task.node( "reports/r1/properties" );
        report.put( "report", "file:/reports/sales.rpt" );
        report.put( "export_fmt", "xls" );
        // This task node has no keys at all. Since exactly one task must come out, it yields no
        // task planner task.
        schedule.node( "tasks/empty" );
        // Flush writes the whole tree to the backing store before the migrator reads it.
        schedule.flush();

        SchedulerTaskMigrator migrator = new SchedulerTaskMigrator();
        assertTrue( migrator.hasSchedulerTasks() );
        migrator.migrate();

        List<GUID> ids = TaskPlanner.getInstance().getAllTaskIDs();
        assertEquals( 1, ids.size() );
        TaskDefinition migrated = TaskPlanner.getInstance().getTaskDefinition( ids.get( 0 ) );
        // Only the prefix is checked: the migrated description has the old text followed by a
        // space and further text.
        assertTrue( migrated.getDescription().startsWith( "Nightly sales " ), migrated.getDescription() );
        assertTrue( migrated.isActivated() );
        assertEquals( 1, migrated.getTriggers().size() );
        JobDefinition job = migrated.getJobs().get( 0 );
        assertEquals( "report", job.getExtensionName() );
        // The old key "report" becomes the job property "reports", and the value is copied
        // unchanged.
        assertEquals( "file:/reports/sales.rpt", job.getProperty( "reports" ) );
        // The stored format "xls" migrates as "xlsx".
        assertEquals( "xlsx", job.getProperty( "export_fmt" ) );
        ResultActionDefinition file = migrated.getResultActions().get( 0 );
        // The path and appenddate settings of the file action end up as the name pattern
        // "[filename] [date]" among its properties.
        assertTrue( file.getProperties().containsValue( "[filename] [date]" ), file.getProperties().toString() );
        // After migration the old schedule node no longer exists under the root it was written to.
        assertFalse( root.nodeExists( "/com/inet/report/config/cc/" + current.getName() + "/schedule" ) );
    }

    /**
     * A monthly task on day 31 whose start date lies in February gets its trigger.
     * @throws Exception if the preferences fail
     */
    @Test
    public void monthlyTaskOnDay31StartingInFebruary() throws Exception
    {
        // Any preferences node can be handed to applySchedule; this one lies below "migrationtest"
        // in the user root.
        Preferences task = Preferences.userRoot().node( "migrationtest/monthly31" );
        task.put( "startdate", "2021-02-10 00:00:00" );
        task.putInt( "intervaltype", 3 );
        task.putInt( "stepsize", 1 );
        // The start month has fewer days than 31, yet the conversion must still yield one trigger.
        task.put( "specificDays", "31" );
        TaskDefinition definition = new TaskDefinition( "monthly" );
        new SchedulerTaskMigrator().applySchedule( task, definition );
        assertEquals( 1, definition.getTriggers().size() );
    }
}
