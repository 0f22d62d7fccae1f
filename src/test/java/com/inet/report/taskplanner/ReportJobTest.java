package com.inet.report.taskplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;

/**
 * A report job defined for a stored report loads the report, and its rendering stops at the engine's licence check
 * when no licence key is installed.
 */
public class ReportJobTest
{
    /**
     * Preferences and home in temporary folders.
     * @throws Exception if a folder can't be made
     */
    @BeforeAll
    public static void temporaryFolders() throws Exception
    {
        System.setProperty( "user.home", Files.createTempDirectory( "reportjob-test" ).toString() );
        // the JDK takes a preferences root only if its folder already exists
        Path prefs = Files.createTempDirectory( "reportjob-prefs" );
        Files.createDirectories( prefs.resolve( ".systemPrefs" ) );
        Files.createDirectories( prefs.resolve( ".userPrefs" ) );
        System.setProperty( "java.util.prefs.systemRoot", prefs.toString() );
        System.setProperty( "java.util.prefs.userRoot", prefs.toString() );
    }

    /**
     * Runs a pdf report job on an empty report.
     * @throws Exception if the report can't be written
     */
    @Test
    public void reportJobLoadsTheReportAndRendersBehindTheLicenceCheck() throws Exception
    {
        Engine report = RDC.createEmptyEngine();
        report.getSummaryInfo().setReportTitle( "Monthly sales" );
        File file = Files.createTempFile( "reportjob", ".rpt" ).toFile();
        RDC.saveEngine( file, report );

        Map<String, String> properties = new HashMap<>();
        properties.put( "reports", file.toURI().toString() );
        properties.put( "export_fmt", "pdf" );
        // the factory that the plugin taskplanner.reporting registers (the engine started the plugins)
        ServerPluginManager spm = ServerPluginManager.getInstance();
        ReportJobFactory factory = (ReportJobFactory)spm.get( JobFactory.class ).stream().filter( f -> f instanceof ReportJobFactory ).findFirst()
                        .orElseThrow( () -> new AssertionError( spm.getPluginLoadError( "taskplanner.reporting" ) ) );
        ReportJob job = factory.createInstanceFrom( new JobDefinition( ReportJobFactory.EXTENSION, properties ), null );

        assertEquals( "Monthly sales", job.getTitle() );
        TaskExecutionException refused = assertThrows( TaskExecutionException.class, job::run );
        Throwable cause = refused.getCause();
        assertTrue( cause instanceof ReportException, String.valueOf( cause ) );
        assertTrue( cause.getMessage().toLowerCase().contains( "licen" ), cause.getMessage() );
    }
}
