package com.inet.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.remoteprinting.PrintJob;
import com.inet.report.remoteprinting.PrintJobManager;
import com.inet.report.remoteprinting.handler.JobListHandler;
import com.inet.report.remoteprinting.model.PrinterServiceInfo;
import com.inet.report.remoteprinting.taskplanner.RemotePrinterProvider;
import com.inet.shared.servlet.PortChecker;
import com.inet.taskplanner.server.api.action.print.PrinterProvider;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.webserver.WebServerPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Prints on the server through the service methods of the module "/serverprint". The printer is a PostScript print
 * service of the JDK that writes into a stream; it is offered to the print service lookup as the OS print service would
 * offer a printer. The server runs for an administrator, who may use all printers. The stream holds the first write until the test lets it go, so a job stays running while it is listed
 * and cancelled.
 */
public class RemotePrintingTest
{
    @TempDir
    static Path folder;

    private static final CountDownLatch RELEASE = new CountDownLatch( 1 );

    private static final CountDownLatch WRITING = new CountDownLatch( 1 );

    private static StreamPrintService printer;

    private static String base;

    private static GUID admin;

    /**
     * Offers the stream printer and starts the server on a temporary configuration.
     *
     * @throws Exception if the start fails
     */
    @BeforeAll
    static void start() throws Exception
    {
        OutputStream out = new ByteArrayOutputStream()
        {
            @Override
            public synchronized void write( byte[] b, int off, int len )
            {
                WRITING.countDown();
                try
                {
                    RELEASE.await( 30, TimeUnit.SECONDS );
                }
                catch( InterruptedException e )
                {
                    Thread.currentThread().interrupt();
                }
                super.write( b, off, len );
            }
        };
        printer = StreamPrintServiceFactory.lookupStreamPrintServiceFactories( DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript" )[0].getPrintService( out );
        PrintServiceLookup.registerServiceProvider( new PrintServiceLookup()
        {
            @Override
            public PrintService[] getPrintServices( DocFlavor flavor, javax.print.attribute.AttributeSet attributes )
            {
                return new PrintService[] { printer };
            }

            @Override
            public PrintService[] getPrintServices()
            {
                return new PrintService[] { printer };
            }

            @Override
            public MultiDocPrintService[] getMultiDocPrintServices( DocFlavor[] flavors, javax.print.attribute.AttributeSet attributes )
            {
                return new MultiDocPrintService[0];
            }

            @Override
            public PrintService getDefaultPrintService()
            {
                return printer;
            }
        } );

        System.setProperty( "java.util.prefs.userRoot", folder.resolve( "prefs" ).toString() );
        Properties config = new Properties();
        config.setProperty( "AppDataPath", folder.toString() );
        Path configFile = folder.resolve( "config.properties" );
        try( Writer writer = Files.newBufferedWriter( configFile ) )
        {
            config.store( writer, null );
        }
        System.setProperty( "clearreports.configfile", configFile.toUri().toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_PORT, "0" );
        spm.getStartProperties().setProperty( WebServerPlugin.PROP_BIND_ADDRESS, "127.0.0.1" );
        spm.init( spm.loadCoreServerPluginDescriptionForServerStart( null ) );
        assertTrue( spm.isPluginLoaded( "remoteprinting" ), spm.getPluginLoadError( "remoteprinting" ) );
        UserManager users = UserManager.getInstance();
        admin = users.createUserAccount( UserAccountType.Administrator, new MutableUserData() ).getID();
        users.setCurrentUserAccountIDForAllThreads( admin );
        base = "http://127.0.0.1:" + spm.getStartProperties().getProperty( PortChecker.SERVER_PORTS ) + "/serverprint?method=";
    }

    /**
     * Lets a held job go and stops the server.
     */
    @AfterAll
    static void stop()
    {
        RELEASE.countDown();
        UserManager.getInstance().setCurrentUserAccountIDForAllThreads( null );
        ServerPluginManager.getInstance().reset();
        System.clearProperty( "clearreports.configfile" );
    }

    /**
     * Calls a service method with a POST request and returns the answer.
     */
    private static String call( String method, Object data, int status ) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection)URI.create( base + method ).toURL().openConnection();
        try
        {
            connection.setRequestMethod( "POST" );
            connection.setDoOutput( true );
            connection.setRequestProperty( "Content-Type", "application/json; charset=utf-8" );
            try( OutputStream out = connection.getOutputStream() )
            {
                out.write( (data == null ? "" : new Json().toJson( data )).getBytes( StandardCharsets.UTF_8 ) );
            }
            int code = connection.getResponseCode();
            try( InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream() )
            {
                String answer = in == null ? "" : new String( in.readAllBytes(), StandardCharsets.UTF_8 );
                assertEquals( status, code, method + ": " + answer );
                return answer;
            }
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * The printer list names the offered printer (the lookup runs in the background, so the first answers can be empty),
     * and so does the printer provider of the task planner;
     * a print job of a stored report is started and refused at the engine's licence check, as no licence key exists.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void printerListAndStartBehindTheLicenceCheck() throws Exception
    {
        String printers = "";
        for( int i = 0; i < 100 && !printers.contains( printer.getName() ); i++ )
        {
            printers = call( "remoteprinting_printerlist", null, 200 );
            Thread.sleep( 50 );
        }
        assertTrue( printers.contains( printer.getName() ), printers );
        // the task planner prints on the same printers
        assertTrue( ServerPluginManager.getInstance().get( PrinterProvider.class ).stream().anyMatch( provider -> provider instanceof RemotePrinterProvider
            && provider.availablePrinters().stream().anyMatch( p -> p.getService() == printer ) ) );

        Engine engine = RDC.createEmptyEngine( Engine.NO_EXPORT );
        engine.getArea( "RH" ).getSection( 0 ).addText( 0, 0, 4000, 400 ).addParagraph().addTextPart( "Printed on the server" );
        Path report = folder.resolve( "print.rpt" );
        RDC.saveEngine( report.toFile(), engine );
        Map<String, String> start = new HashMap<>();
        start.put( "printer", printer.getName() );
        start.put( "parameters", "report=" + report.toUri() );
        String answer = call( "remoteprinting_startprint", start, 500 );
        assertTrue( answer.toLowerCase().contains( "licen" ), answer );
    }

    /**
     * A job of a rendered report (rendered with the steps after the licence check) is put into the job list of the
     * module as remoteprinting_startprint does and started; remoteprinting_joblist lists it running,
     * remoteprinting_cancelprint cancels it and the list then shows it cancelled.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void jobListedAndCancelled() throws Exception
    {
        Engine engine = RDC.createEmptyEngine( Engine.NO_EXPORT );
        engine.getArea( "RH" ).getSection( 0 ).addText( 0, 0, 4000, 400 ).addParagraph().addTextPart( "Printed on the server" );
        engine.setPrintDate( new java.util.Date() );
        engine.checkReport();
        engine.renderer.render();
        for( int i = 0; !engine.isFinish() && i < 1000; i++ )
        {
            Thread.sleep( 20 );
        }
        EngineRenderData data = new EngineRenderData( "" )
        {
            @Override
            protected Engine checkEngine( Properties props )
            {
                return engine;
            }
        };
        java.lang.reflect.Field field = JobListHandler.class.getDeclaredField( "manager" );
        field.setAccessible( true );
        PrintJobManager manager = null;
        for( ServiceMethod<?, ?> method : ServerPluginManager.getInstance().get( ServiceMethod.class ) )
        {
            if( method instanceof JobListHandler )
            {
                manager = (PrintJobManager)field.get( method );
            }
        }
        PrintJob job = new PrintJob( "print.rpt", printer.getName(), new PrinterServiceInfo( printer, null, null ), null, data, e -> {} );
        manager.withJobs( jobs -> jobs.add( job ) );
        job.start();
        assertTrue( WRITING.await( 30, TimeUnit.SECONDS ), "the job does not print" );

        List<?> jobs = (List<?>)new Json().fromJson( call( "remoteprinting_joblist", null, 200 ), HashMap.class ).get( "jobs" );
        assertEquals( 1, jobs.size(), jobs.toString() );
        Map<?, ?> listed = (Map<?, ?>)jobs.get( 0 );
        assertEquals( "print.rpt", listed.get( "report" ) );
        assertEquals( Boolean.FALSE, listed.get( "finished" ), listed.toString() );

        Map<String, Object> cancel = new HashMap<>();
        cancel.put( "report", "print.rpt" );
        cancel.put( "printer", printer.getName() );
        cancel.put( "startTime", job.getStartTime() );
        // the printer job gives up only when its output goes on, so the stream lets it go while the cancel waits
        new Thread( () -> {
            try
            {
                Thread.sleep( 300 );
            }
            catch( InterruptedException e )
            {
                // release at once
            }
            RELEASE.countDown();
        } ).start();
        call( "remoteprinting_cancelprint", cancel, 200 );
        job.getProgress().waitUntilFinished();

        jobs = (List<?>)new Json().fromJson( call( "remoteprinting_joblist", null, 200 ), HashMap.class ).get( "jobs" );
        listed = (Map<?, ?>)jobs.get( 0 );
        assertEquals( Boolean.TRUE, listed.get( "canceled" ), listed.toString() );
    }

    /**
     * Without a user account the module asks for a login (401) before it lists printers or starts a print job.
     *
     * @throws Exception if the test fails
     */
    @Test
    public void noPrinterWithoutUserAccount() throws Exception
    {
        UserManager.getInstance().setCurrentUserAccountIDForAllThreads( null );
        try
        {
            call( "remoteprinting_printerlist", null, 401 );
            Map<String, String> start = new HashMap<>();
            start.put( "printer", printer.getName() );
            start.put( "parameters", "report=file:none.rpt" );
            call( "remoteprinting_startprint", start, 401 );
        }
        finally
        {
            UserManager.getInstance().setCurrentUserAccountIDForAllThreads( admin );
        }
    }
}
