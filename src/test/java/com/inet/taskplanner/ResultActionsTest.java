package com.inet.taskplanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.id.GUID;
import com.inet.persistence.file.FilePersistenceFactory;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.EngineRenderData;
import com.inet.report.ExportTestRun;
import com.inet.report.taskplanner.migration.SchedulerTaskMigrator;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.result.ByteArrayFileResult;
import com.inet.taskplanner.server.api.result.PrintResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.viewer.PrinterJobProgress;

/**
 * Old scheduler tasks with a file, mail or print action, migrated to the task planner and run by it, hand the result
 * of their report job to the task planner's own result actions. The report job would stop at the engine's licence
 * check, so the migrated job runs as a job that renders the report with the steps after the check (as
 * {@link ExportTestRun} does), in the migrated export format.
 */
public class ResultActionsTest
{
    @TempDir
    static Path                         folder;

    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();

    private static StreamPrintService   printer;

    /**
     * Preferences and persistence in temporary folders, the JDK's PostScript stream printer offered as a print
     * service, the plugins started and the rendering job registered.
     * @throws Exception if the start fails
     */
    @BeforeAll
    static void start() throws Exception
    {
        System.setProperty( "user.home", folder.toString() );
        Files.createDirectories( folder.resolve( "prefs/.systemPrefs" ) );
        Files.createDirectories( folder.resolve( "prefs/.userPrefs" ) );
        System.setProperty( "java.util.prefs.systemRoot", folder.resolve( "prefs" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", folder.resolve( "prefs" ).toString() );
        Field appName = FilePersistenceFactory.class.getDeclaredField( "defaultAppName" );
        appName.setAccessible( true );
        appName.set( null, "resultactionstest" );
        printer = StreamPrintServiceFactory.lookupStreamPrintServiceFactories( DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript" )[0].getPrintService( PRINTED );
        PrintServiceLookup.registerServiceProvider( new PrintServiceLookup()
        {
            @Override
            public PrintService[] getPrintServices( DocFlavor flavor, AttributeSet attributes )
            {
                return new PrintService[] { printer };
            }

            @Override
            public PrintService[] getPrintServices()
            {
                return new PrintService[] { printer };
            }

            @Override
            public MultiDocPrintService[] getMultiDocPrintServices( DocFlavor[] flavors, AttributeSet attributes )
            {
                return new MultiDocPrintService[0];
            }

            @Override
            public PrintService getDefaultPrintService()
            {
                return printer;
            }
        } );
        ExportTestRun.create( "pdf" ); // starts the plugins
        ServerPluginManager.getInstance().register( JobFactory.class, new RenderedJobFactory() );
    }

    /**
     * Renders the report of {@link ExportTestRun} in the format of the job, titled "Sales".
     */
    static class RenderedJobFactory extends JobFactory<Job>
    {
        RenderedJobFactory()
        {
            super( "job.test.rendered" );
        }

        @Override
        public JobInfo getInformation( GUID taskID )
        {
            return new JobInfo( getExtensionName(), "Rendered", "", null, null, null, null, null );
        }

        @Override
        protected void validate( JobDefinition definition, GUID taskID )
        {
            // any format
        }

        @Override
        protected void validateCondition( JobDefinition definition )
        {
            // no condition
        }

        @Override
        protected Job createInstanceFrom( JobDefinition definition, GUID taskID )
        {
            String format = definition.getProperty( "export_fmt" );
            return new Job( null )
            {
                @Override
                protected JobResultContainer run() throws TaskExecutionException
                {
                    try
                    {
                        Result result = "java".equals( format ) ? printResult( ExportTestRun.render( ExportTestRun.create( format ), null ) )
                                        : new ByteArrayFileResult( "Sales." + format, ExportTestRun.export( format, null ) );
                        return new ResultContainer( List.of( result ), Map.of( "report.title", "Sales" ) );
                    }
                    catch( Exception ex )
                    {
                        throw new TaskExecutionException( ex );
                    }
                }

                @Override
                protected boolean evaluateCondition( ConditionDefinition condition )
                {
                    return true;
                }
            };
        }

        @Override
        public JobSummaryInfo getSummary( JobDefinition definition )
        {
            return new JobSummaryInfo( null, null );
        }

        @Override
        public List<ResultFlavor> getResultFlavors( JobDefinition definition )
        {
            return List.of( ResultFlavor.FILE, ResultFlavor.PRINT );
        }
    }

    /**
     * The pages of a rendered engine as a print result, as the report job's print result gives those of the cache.
     */
    private static PrintResult printResult( Engine engine )
    {
        return new PrintResult()
        {
            private PrinterJobProgress progress;

            @Override
            public void updateAttributes( PrinterJob job, PrintRequestAttributeSet attributes )
            {
                progress = new PrinterJobProgress( null, job, attributes, new EngineRenderData( "" )
                {
                    @Override
                    protected Engine checkEngine( Properties props )
                    {
                        return engine;
                    }
                } );
                progress.initPrintRequestAttributes();
            }

            @Override
            public int print( Graphics graphics, PageFormat format, int page ) throws PrinterException
            {
                return progress.print( graphics, format, page );
            }
        };
    }

    /**
     * Stores an old scheduler task with one action and a report, migrates it and lets its report job render behind the
     * licence check.
     * @return the ID of the migrated task
     */
    private static GUID migrate( String name, String actionClass, String... properties ) throws Exception
    {
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        Preferences root = current.getScope() == 1 ? Preferences.systemRoot() : Preferences.userRoot();
        Preferences task = root.node( "/com/inet/report/config/cc/" + current.getName() + "/schedule/tasks/" + name );
        task.putInt( "intervaltype", 4 );
        task.node( "actions/a1" ).put( "className", actionClass );
        for( int i = 0; i < properties.length; i += 2 )
        {
            task.node( "actions/a1/properties" ).put( properties[i], properties[i + 1] );
        }
        task.node( "reports/r1/properties" ).put( "report", "file:/reports/sales.rpt" );
        task.node( "reports/r1/properties" ).put( "export_fmt", "pdf" );
        task.flush();
        TaskPlanner planner = TaskPlanner.getInstance();
        Set<GUID> before = new HashSet<>( planner.getAllTaskIDs() );
        new SchedulerTaskMigrator().migrate();
        GUID id = planner.getAllTaskIDs().stream().filter( t -> !before.contains( t ) ).findFirst().orElseThrow();
        TaskDefinition definition = planner.getTaskDefinition( id );
        definition.getJobs().set( 0, new JobDefinition( "job.test.rendered", definition.getJobs().get( 0 ).getProperties() ) );
        planner.updateTask( id, definition );
        return id;
    }

    /**
     * Runs a task to its end.
     * @return the error that ended the task or null
     */
    private static Throwable run( GUID id ) throws InterruptedException
    {
        TaskExecution execution = TaskPlanner.getInstance().executeTask( id );
        for( int i = 0; i < 600 && execution.isRunning(); i++ )
        {
            Thread.sleep( 50 );
        }
        assertFalse( execution.isRunning() );
        return execution.getError();
    }

    /**
     * The file action writes the PDF into the folder under the name of the pattern "[filename] [date]"; a folder that
     * can't be made (below a file) ends the task with the action's error.
     * @throws Exception if the test fails
     */
    @Test
    public void fileActionWritesIntoTheFolder() throws Exception
    {
        GUID id = migrate( "file", "com.inet.report.schedule.FileAction", "path", folder.resolve( "out" ).toString(), "appenddate", "true" );
        assertNull( run( id ) );
        byte[] written = Files.readAllBytes( folder.resolve( "out/Sales " + LocalDate.now() + ".pdf" ) );
        assertEquals( "%PDF", new String( written, 0, 4, StandardCharsets.ISO_8859_1 ) );

        TaskDefinition definition = TaskPlanner.getInstance().getTaskDefinition( id );
        definition.getResultActions().get( 0 ).setProperty( "path", Files.createFile( folder.resolve( "plain" ) ).resolve( "out" ).toString() );
        TaskPlanner.getInstance().updateTask( id, definition );
        Throwable error = run( id );
        assertTrue( error instanceof TaskExecutionException, String.valueOf( error ) );
        assertEquals( TaskPlannerCodes.FileCannotBeWritten.getErrorCodeNumber(), ( (TaskExecutionException)error ).getErrorCode() );
    }

    /**
     * The mail action sends the PDF with the migrated subject and text to the receiver through the SMTP server of the
     * configuration, here a sink on loopback.
     * @throws Exception if the test fails
     */
    @Test
    public void mailActionSendsThroughTheConfiguredServer() throws Exception
    {
        ServerSocket server = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() );
        CompletableFuture<String> received = new CompletableFuture<>();
        new Thread( () -> {
            try( ServerSocket s = server; Socket client = s.accept();
                 BufferedReader in = new BufferedReader( new InputStreamReader( client.getInputStream(), StandardCharsets.ISO_8859_1 ) );
                 Writer out = new OutputStreamWriter( client.getOutputStream(), StandardCharsets.ISO_8859_1 ) )
            {
                StringBuilder mail = new StringBuilder();
                boolean data = false;
                out.write( "220 sink\r\n" );
                out.flush();
                for( String line = in.readLine(); line != null && !line.equals( "QUIT" ); line = in.readLine() )
                {
                    mail.append( line ).append( '\n' );
                    if( data )
                    {
                        data = !line.equals( "." );
                        out.write( data ? "" : "250 ok\r\n" );
                    }
                    else
                    {
                        data = line.equals( "DATA" );
                        out.write( data ? "354 go on\r\n" : "250 ok\r\n" );
                    }
                    out.flush();
                }
                out.write( "221 bye\r\n" );
                received.complete( mail.toString() );
            }
            catch( IOException ex )
            {
                received.completeExceptionally( ex );
            }
        } ).start();
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        current.put( "mail.smtphost", "127.0.0.1" );
        current.put( "mail.smtpport", String.valueOf( server.getLocalPort() ) );
        current.put( "mail.sender", "planner@example.com" );

        GUID id = migrate( "mail", "com.inet.report.schedule.EmailAction", "to", "sales@example.com", "subject", "Monthly sales", "message", "The sales of the month" );
        assertNull( run( id ) );
        String mail = received.get( 30, TimeUnit.SECONDS );
        assertTrue( mail.contains( "RCPT TO:<sales@example.com>" ), mail );
        assertTrue( mail.contains( "Subject: Monthly sales" ), mail );
        assertTrue( mail.contains( "The sales of the month" ), mail );
        assertTrue( mail.contains( "filename=Sales.pdf" ), mail );
    }

    /**
     * The print action prints the rendered report on the printer of the migrated task (its job exports for printing);
     * an unknown printer ends the task with the action's error.
     * @throws Exception if the test fails
     */
    @Test
    public void printActionPrintsOnTheNamedPrinter() throws Exception
    {
        GUID id = migrate( "print", "com.inet.report.schedule.PrintAction", "printername", printer.getName() );
        assertNull( run( id ) );
        assertTrue( PRINTED.toString( StandardCharsets.ISO_8859_1 ).startsWith( "%!PS" ), PRINTED.toString( StandardCharsets.ISO_8859_1 ) );

        TaskDefinition definition = TaskPlanner.getInstance().getTaskDefinition( id );
        definition.getResultActions().get( 0 ).setProperty( "printer", "Nowhere" );
        TaskPlanner.getInstance().updateTask( id, definition );
        Throwable error = run( id );
        assertTrue( error instanceof TaskExecutionException && error.getCause().getMessage().equals( "Printer not found: Nowhere" ), String.valueOf( error ) );
    }
}
