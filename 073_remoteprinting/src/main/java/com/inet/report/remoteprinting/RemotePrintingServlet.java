/*
 * Serves the standalone remote printing application under MODULE_PATH and exposes four named
 * service methods: list printers, list jobs, start a print and cancel a print. Printer lists come
 * from the shared PrinterLookup, so a user can start jobs only on printers their groups allow.
 * Started jobs are held in one list shared by all requests, and every access to it synchronizes on
 * the list. Finished jobs are pruned whenever jobs are listed or a new job starts. handleGet
 * returns the application page for the root path and static resources for any other path.
 */
package com.inet.report.remoteprinting;

import com.inet.http.ClientMessageException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ModuleMetaData;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.EngineRenderData;
import com.inet.report.remoteprinting.model.CancelPrintJobRequestData;
import com.inet.report.remoteprinting.model.JobDescription;
import com.inet.report.remoteprinting.model.JobListResponseData;
import com.inet.report.remoteprinting.model.PrinterInfo;
import com.inet.report.remoteprinting.model.PrinterListResponseData;
import com.inet.report.remoteprinting.model.RemotePrinterDescription;
import com.inet.report.remoteprinting.model.StartPrintJobRequestData;
import com.inet.shared.servlet.ServletUtils;
import com.inet.viewer.Progress;

import java.awt.print.PrinterException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.print.PrintService;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to handle remote printing.
 */
public class RemotePrintingServlet extends AngularApplicationServlet
{
    /**
     * The permission which is needed to print.
     */
    public static Permission PRINT_PERMISSION = SystemPermissionManager.add( "remote_printing",
                                                                            "reports",
                                                                             null,
                                                                             5800,
                                                                             false,
                                                                             RemotePrintingPlugin.class);

    /**
     * Holds the jobs of every user together. The job list method returns every entry regardless of
     * which user started it.
     */
    private ArrayList<PrintJob> jobs = new ArrayList<>();

    /**
     * Each anonymous ServiceMethod is registered by its method name. Its invoke casts the untyped
     * payload to the method's own request type before delegating.
     */
    public RemotePrintingServlet(PrinterLookup printerLookup)
    {
        super( RemotePrintingPlugin.MODULE_PATH );
        addServiceMethod( new ServiceMethod<Void, PrinterListResponseData>()
        {
            @Override
            public String getMethodName()
            {
                return "remoteprinting_printerlist";
            }

            @Override
            public short getMethodType()
            {
                // All four methods return the same method type, 1.
                return 1;
            }

            public PrinterListResponseData listPrinters( HttpServletRequest request, HttpServletResponse resp, Void obj )
                                                                                                                    throws IOException
            {
                // Already filtered by the caller's group permissions, so an anonymous caller gets
                // an empty list.
                List<PrinterInfo> list = printerLookup.getPrinters();
                ArrayList<RemotePrinterDescription> result = new ArrayList<>();
                // Only the name-and-accepting-jobs descriptions are sent, not the PrintService
                // objects.
                list.stream().forEach( (PrinterInfo s) -> result.add( s.getDescription() ) );
                return new PrinterListResponseData( result );
            }

            @Override
            public Object invoke( HttpServletRequest request, HttpServletResponse resp, Object obj ) throws IOException
            {
                return listPrinters( request, resp, (Void)obj );
            }
        } );
        addServiceMethod( new ServiceMethod<Void, JobListResponseData>()
        {

            @Override
            public String getMethodName()
            {
                return "remoteprinting_joblist";
            }

            @Override
            public short getMethodType()
            {
                return 1;
            }

            public JobListResponseData listJobs( HttpServletRequest request, HttpServletResponse resp, Void obj )
                                                                                                                throws IOException
            {
                // Pruning first means the list normally shows only jobs still running. A job that
                // finishes after pruning still appears, with finished set to true.
                removeFinishedJobs();
                ArrayList<JobDescription> jobs1 = new ArrayList<>();
                // Descriptions are built while holding the lock, so the list cannot change during
                // iteration. The response carries a separate copy.
                synchronized( jobs )
                {
                    for( PrintJob job : jobs )
                    {
                        jobs1.add( toJobDescription( job ) );
                    }
                }
                return new JobListResponseData( jobs1 );
            }

            @Override
            public Object invoke( HttpServletRequest request, HttpServletResponse resp, Object obj ) throws IOException
            {
                return listJobs( request, resp, (Void)obj );
            }
        } );
        addServiceMethod( new ServiceMethod<StartPrintJobRequestData, Void>()
        {

            @Override
            public String getMethodName()
            {
                return "remoteprinting_startprint";
            }

            @Override
            public short getMethodType()
            {
                return 1;
            }

            public Void startPrint( HttpServletRequest request, HttpServletResponse resp, StartPrintJobRequestData obj )
                                                                                                                        throws IOException
            {
                // Because getPrinters is permission-filtered, a printer the user may not use
                // produces the same "no print service" error as a printer that does not exist.
                Optional<PrinterInfo> findFirst = printerLookup.getPrinters().stream()
                                                               .filter( p -> p.getPrintService().getName().equals( obj.getPrinter() ) )
                                                               .findFirst();
                if( !findFirst.isPresent() )
                {
                    throw new ClientMessageException( RemotePrintingPlugin.MSG.getMsg( "remoteprinting.error.noprintservice",
                                                                                       obj.getPrinter() ) );
                }

                PrintService printService = findFirst.get().getPrintService();
                try
                {
                    String report = obj.getReport();
                    Properties allParameters = ServletUtils.getAllParameters( request );
                    com.inet.report.util.ServletUtils.setContextProperties( request, allParameters );
                    // The context path is read from the same Properties object after the context
                    // properties are set into it. When it is absent, the empty default skips the
                    // stripping step.
                    String contextPath = allParameters.getProperty( "application_context", "" );
                    if( report != null && !contextPath.isEmpty() && report.startsWith( contextPath ) )
                    {
                        // The context prefix and its separating slash are cut off. For example,
                        // with "/app" and report "/app/reports/a.rpt", 4 + 1 = 5 characters are
                        // removed, giving "reports/a.rpt"; with "/app/" the same 5 are removed.
                        report = report.substring( contextPath.length() + (contextPath.endsWith( "/" ) ? 0 : 1) );
                    }
                    if( report != null && report.startsWith( "/" ) )
                    {
                        // A leading slash is dropped so the report path is relative, for example
                        // "/a.rpt" becomes "a.rpt".
                        report = report.substring( 1 );
                    }
                    // The listener ignores every event. Job state is read by polling getProgress
                    // in toJobDescription instead.
                    PrintJob job = new PrintJob( report, obj.getPrinter(), printService,
                                                 new EngineRenderData( obj.getParameters() ), new PropertyChangeListener()
                                                 {
                                                     @Override
                                                     public void propertyChange( PropertyChangeEvent evt )
                                                     {
                                                         // nothing to do
                                                     }
                                                 } );
                    synchronized( jobs )
                    {
                        // The job's report is stored in its stripped form. This is the value the
                        // job list returns and the value that cancel requests must match.
                        jobs.add( job );
                    }
                    // Prunes other finished jobs and re-sorts the list, which places the new job
                    // according to its start time.
                    removeFinishedJobs();
                    job.start();
                }
                catch( PrinterException e )
                {
                    // A PrinterException from creating or starting the job is logged and sent to
                    // the client as a message; other exceptions propagate unchanged.
                    RemotePrintingPlugin.LOGGER.error( e );
                    throw new ClientMessageException( e.getMessage() );
                }
                // No data is returned here; job progress is exposed only through the job list
                // method.
                return null;
            }

            @Override
            public Object invoke( HttpServletRequest request, HttpServletResponse resp, Object obj ) throws IOException
            {
                return startPrint( request, resp, (StartPrintJobRequestData)obj );
            }
        } );
        addServiceMethod( new ServiceMethod<CancelPrintJobRequestData, Void>()
        {
            @Override
            public String getMethodName()
            {
                return "remoteprinting_cancelprint";
            }

            @Override
            public short getMethodType()
            {
                return 1;
            }

            public Void cancelPrint( HttpServletRequest request, HttpServletResponse resp, CancelPrintJobRequestData obj )
                                                                                                                          throws IOException
            {

                synchronized( jobs )
                {
                    for( PrintJob printJob : jobs )
                    {
                        // A job is identified by report, printer and start time together, and
                        // every matching job is cancelled. The report must be the stripped path as
                        // returned by the job list.
                        if( obj.getReport().equals( printJob.getReport() )
                            && obj.getPrinter().equals( printJob.getPrinter() )
                            && obj.getStartTime() == printJob.getStartTime() )
                        {
                            printJob.cancel();
                        }
                    }
                }
                return null;
            }

            @Override
            public Object invoke( HttpServletRequest request, HttpServletResponse resp, Object obj ) throws IOException
            {
                return cancelPrint( request, resp, (CancelPrintJobRequestData)obj );
            }
        } );
    }

    /**
     * Removes finished jobs, then sorts the remainder, all under the list lock. Returns true when
     * at least one job was removed.
     */
    private boolean removeFinishedJobs()
    {
        boolean hasFinished = false;
        synchronized( jobs )
        {
            for( Iterator<PrintJob> iterator = jobs.iterator(); iterator.hasNext(); )
            {
                PrintJob job = iterator.next();
                if( job.isFinished() )
                {
                    iterator.remove();
                    hasFinished = true;
                }
            }
            // Sort jobs: finished jobs go to the end, unfinished jobs go to the top
            Collections.sort( jobs, new Comparator()
            {
                public int compareJobs( PrintJob left, PrintJob right )
                {
                    int i = Boolean.compare( left.isFinished(), right.isFinished() );
                    if( i != 0 )
                    {
                        return i;
                    }
                    // If both have the same state, the newest job goes on top
                    return (int)(right.getStartTime() - left.getStartTime());
                }

                @Override
                public int compare( Object o1, Object o2 )
                {
                    return compareJobs( (PrintJob)o1, (PrintJob)o2 );
                }
            } );
        }
        return hasFinished;
    }

    /**
     * Convert a {@link PrintJob} to a {@link JobDescription}.
     * 
     * @param job the job to convert
     * @return the job description
     */
    public static JobDescription toJobDescription( PrintJob job )
    {
        // Takes a snapshot: cancel, finish and progress values come from the job's Progress, while
        // report, printer, user, error and start time come from the job itself.
        JobDescription description = new JobDescription();
        Progress progress = job.getProgress();
        description.setCanceled( progress.isCanceled() );
        description.setTotalProgress( progress.getTotalProgress() );
        description.setReport( job.getReport() );
        description.setPrinter( job.getPrinter() );
        description.setUsername( job.getUsername() );
        description.setError( job.getErrorMsg() );
        description.setFinished( progress.isFinished() );
        description.setProgress( progress.getProgress() );
        description.setStartTime( job.getStartTime() );
        return description;
    }

    @Override
    public void handleGet( HttpServletRequest request,
                           HttpServletResponse response,
                           String pathInfo,
                           HashMap<String, String> pathParameter ) throws IOException
    {
        // A null, blank or "/" path, surrounding whitespace ignored, serves the application page.
        if( pathInfo == null || pathInfo.trim().isEmpty() || pathInfo.trim().equals( "/" ) )
        {
            // The page gets the localized title and loads remoteprinting.js, the combined script
            // the plugin registers.
            ModuleMetaData metaData = new ModuleMetaData( getPath(), getClass().getResource( "/com/inet/report/remoteprinting/resources/index.html" ) );
            metaData.setName( RemotePrintingPlugin.MSG.getMsg( "remoteprinting.title" ) );
            metaData.addJsPath( "remoteprinting.js" );
            AngularContentService.serveTemplate( request, response, null, metaData );
        }
        else
        {
            // Any other path is appended unchanged to the plugin's resources folder and served
            // from there.
            AngularContentService.serveStaticContent( request, response, getClass().getResource( "/com/inet/report/remoteprinting/resources/" + pathInfo ), getPath(), false );
        }
    }

}
