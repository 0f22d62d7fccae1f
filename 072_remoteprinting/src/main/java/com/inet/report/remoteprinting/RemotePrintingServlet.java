/*
 * Serves the remote printing page and four JSON service methods: list the server's print services,
 * list jobs, start a job and cancel a job. Started jobs are kept in one in-memory list shared by
 * all requests; each access synchronizes on that list, and both listing and starting prune expired
 * jobs and re-sort the list. Cancel finds a job by report, printer and start time, the same values
 * the job list returns through toDescription. handleGet serves the index template for the root
 * path and static resources for any other path.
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
import java.util.Properties;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for Remote printing
 */
public class RemotePrintingServlet extends AngularApplicationServlet {

    /**
     * permission for remote printing
     */
    public static Permission printingPermission = SystemPermissionManager.add( "remote_printing", "reports", null, 5800, false, RemotePrintingPlugin.class );

    /**
     * Shared by every request to this servlet instance; all code in this class that reads or
     * changes it synchronizes on the list itself.
     */
    private ArrayList<PrintJob> jobs;

    public RemotePrintingServlet()
    {
        // Mounts the servlet at the same module path the GUI module reports, so the module link
        // and the served page agree.
        super( RemotePrintingPlugin.MODULE_PATH );
        jobs = new ArrayList<>();

        // "remoteprinting_printerlist"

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
                return 1;
            }

            /**
             * @param request request
             * @param response response
             * @param requestData no input expected
             * @return the list of printers
             * @throws IOException if something went wrong writing response content
             */
            public PrinterListResponseData listPrinters( HttpServletRequest request, HttpServletResponse response, Void requestData ) throws IOException
            {
                // Passing a null flavor and null attributes means no filtering, so every print
                // service the JVM lookup knows is listed.
                PrintService[] printServices = PrintServiceLookup.lookupPrintServices( null, null );
                ArrayList<PrinterDescription> printers = new ArrayList<>();
                for( PrintService printService : printServices )
                {
                    PrintServiceAttributeSet attributes = printService.getAttributes();
                    // A printer counts as accepting only if it reports ACCEPTING_JOBS. A missing
                    // attribute (null) or NOT_ACCEPTING_JOBS both give false.
                    boolean acceptingJobs = PrinterIsAcceptingJobs.ACCEPTING_JOBS.equals( attributes.get( PrinterIsAcceptingJobs.class ) );
                    String name = printService.getName();
                    printers.add( new PrinterDescription( name, acceptingJobs ) );
                }
                return new PrinterListResponseData( printers );
            }

            /**
             * {@inheritDoc}
             * @see com.inet.remote.gui.angular.ServiceMethod#invoke(HttpServletRequest, HttpServletResponse, Object)
             */
            @Override
            public Object invoke( HttpServletRequest request, HttpServletResponse response, Object data ) throws IOException
            {
                return listPrinters( request, response, (Void)data );
            }

        } );

        // "remoteprinting_joblist"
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

            /**
             * @param request request
             * @param response response
             * @param requestData no input expected
             * @return the list of jobs
             * @throws IOException if something went wrong writing response content
             */
            public JobListResponseData listJobs( HttpServletRequest request, HttpServletResponse response, Void requestData ) throws IOException
            {
                // Pruning first keeps jobs that have been done for longer than the expiry window
                // out of the response.
                removeExpiredJobs();
                ArrayList<JobDescription> jobs = new ArrayList<>();
                // The local list shadows the field, hence the qualified name. Copying under the
                // lock gives a consistent snapshot that is then returned outside it.
                synchronized( RemotePrintingServlet.this.jobs )
                {
                    for( PrintJob printJob : RemotePrintingServlet.this.jobs )
                    {
                        jobs.add( toDescription( printJob ) );
                    }
                }
                return new JobListResponseData( jobs );
            }

            /**
             * {@inheritDoc}
             * @see com.inet.remote.gui.angular.ServiceMethod#invoke(HttpServletRequest, HttpServletResponse, Object)
             */
            @Override
            public Object invoke( HttpServletRequest request, HttpServletResponse response, Object data ) throws IOException
            {
                return listJobs( request, response, (Void)data );
            }

        } );

        // "remoteprinting_startprint"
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

            /**
             * @param request request
             * @param response response
             * @param requestData describing what kind of report to print on what printer
             * @return nothing
             * @throws IOException if something went wrong writing response content
             */
            public Void startPrint( HttpServletRequest request, HttpServletResponse response, StartPrintJobRequestData requestData ) throws IOException
            {
                PrintService printService = null;
                PrintService[] printServices = PrintServiceLookup.lookupPrintServices( null, null );
                // Takes the first service whose name equals the requested printer exactly. A null
                // printer name matches nothing and ends in the error below.
                for( PrintService printService2 : printServices )
                {
                    final String name = printService2.getName();
                    if( name.equals( requestData.getPrinter() ) )
                    {
                        printService = printService2;
                        break;
                    }
                }
                if( printService == null )
                {
                    // An unknown printer name goes back to the client as a localized message that
                    // names the printer.
                    throw new ClientMessageException( RemotePrintingPlugin.MSG.getMsg( "remoteprinting.error.noprintservice", requestData.getPrinter() ) );
                }

                try
                {
                    String report = requestData.getReport();
                    // Collects the request parameters and adds the context properties. When
                    // application_context is absent it defaults to empty, which skips the prefix
                    // strip below.
                    Properties allParameters = ServletUtils.getAllParameters( request );
                    com.inet.report.util.ServletUtils.setContextProperties( request, allParameters );
                    String application_context = allParameters.getProperty( "application_context", "" );

                    if( report != null && !application_context.isEmpty() && report.startsWith( application_context ) )
                    {
                        // Cuts the application context and its separating slash. With context
                        // "/app" and report "/app/sales.rpt", the context does not end in "/", so
                        // 4+1 = 5 characters are cut, leaving "sales.rpt". With context "/app/",
                        // its 5 characters alone are cut, giving the same result.
                        report = report.substring( application_context.length() + ( application_context.endsWith( "/" ) ? 0 : 1 ) );
                    }

                    // A leading slash that remains is also dropped, so "/sales.rpt" becomes
                    // "sales.rpt" as well.
                    if( report.startsWith( "/" ) )
                    {
                        report = report.substring( 1 );
                    }

                    // The parameters string from the request becomes the render data. The listener
                    // ignores events: an error reaches the client as the job's error message in
                    // the job list instead.
                    PrintJob job = new PrintJob( report, requestData.getPrinter(), printService,
                                                 new EngineRenderData( requestData.getParameters() ),
                                                 new PropertyChangeListener()
                                                 {
                                                     @Override
                                                     public void propertyChange( PropertyChangeEvent evt )
                                                     {
                                                         // ignore
                                                     }
                                                 } );
                    // The job is added before it starts, so it shows in the job list from the
                    // first poll.
                    synchronized( jobs )
                    {
                        jobs.add( job );
                    }
                    // Pruning here lets old jobs be dropped even when no one requests the job
                    // list.
                    removeExpiredJobs();
                    job.start();
                }
                catch( PrinterException e )
                {
                    // PrinterException comes from creating the job, for example while binding the
                    // print service. It is logged and its message is returned to the client.
                    RemotePrintingPlugin.LOGGER.error( e );
                    throw new ClientMessageException( e.getMessage() );
                }

                return null;
            }

            /**
             * {@inheritDoc}
             * @see com.inet.remote.gui.angular.ServiceMethod#invoke(HttpServletRequest, HttpServletResponse, Object)
             */
            @Override
            public Object invoke( HttpServletRequest request, HttpServletResponse response, Object data ) throws IOException
            {
                return startPrint( request, response, (StartPrintJobRequestData)data );
            }

        } );

        // "remoteprinting_cancelprint"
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

            /**
             * @param request request
             * @param response response
             * @param requestData describes which job to cancel by report, printer, start time properties
             * @return nothing
             * @throws IOException if something went wrong writing response content
             */
            public Void cancelPrint( HttpServletRequest request, HttpServletResponse response, CancelPrintJobRequestData requestData ) throws IOException
            {
                // Every job matching all three values is cancelled, and a request that matches
                // nothing has no effect. Cancelled jobs stay in the list until they expire 30
                // minutes after their start time. The start time must be the exact millisecond
                // value the job list returned.
                synchronized( jobs )
                {
                    for( PrintJob printJob : jobs )
                    {
                        if( requestData.getReport().equals( printJob.getReport() ) && //
                            requestData.getPrinter().equals( printJob.getPrinter() ) && //
                            requestData.getStartTime() == printJob.getStartTime() )
                        {
                            printJob.cancel();
                        }
                    }
                }
                return null;
            }

            /**
             * {@inheritDoc}
             * @see com.inet.remote.gui.angular.ServiceMethod#invoke(HttpServletRequest, HttpServletResponse, Object)
             */
            @Override
            public Object invoke( HttpServletRequest request, HttpServletResponse response, Object data ) throws IOException
            {
                return cancelPrint( request, response, (CancelPrintJobRequestData)data );
            }

        } );
    }

    /**
     * removes expired print jobs
     * @return true if some jobs were removed
     */
    private boolean removeExpiredJobs()
    {
        // Drops each job whose isExpired is true, then sorts what remains, all under the list
        // lock.
        boolean someRemoved = false;
        synchronized( jobs )
        {
            Iterator<PrintJob> it = jobs.iterator();
            while( it.hasNext() )
            {
                PrintJob job = it.next();
                if( job.isExpired() )
                {
                    it.remove();
                    someRemoved = true;
                }
            }
            // put non expired at the beginning and sort by startTime
            Collections.sort( jobs, new Comparator()
            {

                public int compareJobs( PrintJob o1, PrintJob o2 )
                {
                    // Boolean.compare puts non-expired jobs (false) before expired ones. Ties are
                    // ordered newest first: for start times 1000 and 2000, o2 - o1 for (1000,
                    // 2000) is 1000, which is positive, so the job started at 2000 comes first.
                    int result = Boolean.compare( o1.isExpired(), o2.isExpired() );
                    return result != 0 ? result : (int)( o2.getStartTime() - o1.getStartTime() );
                }

                /**
                 * {@inheritDoc}
                 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
                 */
                @Override
                public int compare( Object a, Object b )
                {
                    return compareJobs( (PrintJob)a, (PrintJob)b );
                }

            } );
        }
        // Both callers in this class ignore this result.
        return someRemoved;
    }

    /**
     * Build description for client
     * @param job the job to describe
     * @return the description
     */
    public static JobDescription toDescription( PrintJob job )
    {
        // Copies progress state and job fields into a snapshot for JSON. The start time it carries
        // is the key the cancel service matches on.
        JobDescription jobDescription = new JobDescription();
        {
            Progress progress = job.getProgress();
            jobDescription.setCanceled( progress.isCanceled() );
            jobDescription.setTotalProgress( progress.getTotalProgress() );
            jobDescription.setReport( job.getReport() );
            jobDescription.setPrinter( job.getPrinter() );
            jobDescription.setUsername( job.getUsername() );
            jobDescription.setError( job.getErrorMsg() );
            jobDescription.setFinished( progress.isFinished() );
            jobDescription.setProgress( progress.getProgress() );
            jobDescription.setStartTime( job.getStartTime() );
        }
        return jobDescription;
    }

    @Override
    public void handleGet( HttpServletRequest req, HttpServletResponse resp, String path, HashMap<String, String> pathVariables ) throws IOException
    {
        // A null or empty path, or "/", after trimming serves the index template with the
        // localized title and the combined script that the plugin registered.
        if( path == null || path.trim().isEmpty() || path.trim().equals( "/" ) )
        {
            ModuleMetaData metaData = new ModuleMetaData( getPath(), getClass().getResource( "/com/inet/report/remoteprinting/resources/index.html" ) );
            metaData.setName( RemotePrintingPlugin.MSG.getMsg( "remoteprinting.title" ) );
            metaData.addJsPath( "remoteprinting.js" );
            AngularContentService.serveTemplate( req, resp, null, metaData );
        }
        else
        {
            // Any other path is resolved below the resources folder. getResource returns null for
            // a missing file, and serveStaticContent decides how that case is answered.
            AngularContentService.serveStaticContent( req, resp, getClass().getResource( "/com/inet/report/remoteprinting/resources/" + path ), getPath(), false );
        }
    }

}
