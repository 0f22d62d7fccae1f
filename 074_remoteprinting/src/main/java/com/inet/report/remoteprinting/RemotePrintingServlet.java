/*
 * Serves the remote printing web page and four service methods: one lists printers, one lists
 * jobs, one starts a job and one cancels jobs. Print jobs live in one list owned by the servlet
 * instance and shared across request threads, and every read or write of that list locks on it.
 * Starting a job resolves the printer from the printers the current user may use, trims the report
 * path down to one relative to the application context, records the job and only then starts it.
 * removeFinishedJobs drops expired jobs and reorders the rest; the job list request and the start
 * request call it.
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
 * Provides a web application for printing reports remotely from the server.
 *
 */
public class RemotePrintingServlet extends AngularApplicationServlet
{

    /**
     * Holds jobs until isExpired reports true and a later list or start request purges them; lock
     * on this list before touching it.
     */
    private ArrayList<PrintJob> jobs = new ArrayList<>();

    /**
     * Permission to print remotely
     */
    public static Permission PRINT_PERMISSION = SystemPermissionManager.add("remote_printing", "reports", null, 5800, false, RemotePrintingPlugin.class);

    /**
     * Creates a new {@link RemotePrintingServlet} with the given {@link PrinterService}
     * @param printerService the printer service for the printer lookup
     */
    public RemotePrintingServlet( PrinterService printerService )
    {
        super(RemotePrintingPlugin.MODULE_PATH);
        
        // add service method that returns a printer list
        addServiceMethod(new ServiceMethod<Void, PrinterListResponseData>()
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

            @Override
            public PrinterListResponseData invoke( HttpServletRequest request, HttpServletResponse response, Void reqData ) throws IOException
            {
                // Already filtered for the current user, so the client is only offered printers it
                // may use.
                List<PrinterInfo> printers = printerService.getPrinters();
                List<RemotePrinterDescription> descriptions = new ArrayList<>();
                // Only the descriptions go to the client; the PrintService objects stay on the
                // server.
                printers.stream().forEach( printer -> descriptions.add(printer.getDescription()));
                return new PrinterListResponseData(descriptions);
            }

        });
        
        // add service method that returns the job list
        addServiceMethod(new ServiceMethod<Void, JobListResponseData>()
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

            @Override
            public JobListResponseData invoke( HttpServletRequest request, HttpServletResponse response, Void reqData ) throws IOException
            {
                // check for and remove expired jobs
                removeFinishedJobs();
                // fill job description list
                List<JobDescription> jobDescriptions = new ArrayList<>();
                // Builds the descriptions under the lock so a job started or purged at the same
                // moment cannot disturb the iteration.
                synchronized (jobs)
                {
                    for (PrintJob job : jobs)
                    {
                        jobDescriptions.add(toJobDescription(job));
                    }
                }
                return new JobListResponseData(jobDescriptions);
            }

        });
        
        // start a new print job
        addServiceMethod(new ServiceMethod<StartPrintJobRequestData, Void>()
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

            @Override
            public Void invoke( HttpServletRequest request, HttpServletResponse response, StartPrintJobRequestData data ) throws IOException
            {
                // get selected printer
                List<PrinterInfo> printerInfoList = printerService.getPrinters();
                // Searches the user-filtered list, so naming a printer the user may not use fails
                // the same way as naming one that does not exist.
                Optional<PrinterInfo> findFirst = printerInfoList.stream().filter(p -> p.getPrintService().getName().equals(data.getPrinter())).findFirst();
                if( !findFirst.isPresent() )
                {
                    // The message gets the requested printer name as its argument.
                    throw new ClientMessageException(RemotePrintingPlugin.messages.getMsg("remoteprinting.error.noprintservice",
                                                                                          data.getPrinter()));
                }
                PrintService printerPintService = findFirst.get().getPrintService();
                
                // start job print
                try
                {
                    String report = data.getReport();
                    Properties allParameters = ServletUtils.getAllParameters(request);
                    // Context properties are set into the collected parameters before
                    // application_context is read from them on the next line.
                    com.inet.report.util.ServletUtils.setContextProperties(request, allParameters);
                    String contextPath = allParameters.getProperty("application_context", "");
                    if( report != null && !contextPath.isEmpty() && report.startsWith(contextPath) )
                    {
                        // Strips the context path and the slash after it: with context "/app" and
                        // report "/app/sales.rpt", 4 + 1 characters are cut, leaving "sales.rpt";
                        // with context "/app/" only its own 5 characters are cut.
                        report = report.substring(contextPath.length()+(contextPath.endsWith( "/" )?0:1));
                    }
                    if (report != null && report.startsWith("/"))
                    {
                        // Makes a path such as "/sales.rpt" relative by removing its leading
                        // slash.
                        report = report.substring(1);
                    }
                    PropertyChangeListener listener = new PropertyChangeListener()
                    {

                        @Override
                        public void propertyChange( PropertyChangeEvent e )
                        {
                            // dummy event, we do not rely on progress events here, just start it
                        }
                    };
                    
                    // Keeps the printer name as the client sent it; cancel requests later match
                    // against this name.
                    PrintJob job = new PrintJob(report, data.getPrinter(), printerPintService, new EngineRenderData(data.getParameters()), listener);
                    synchronized (jobs)
                    {
                        // Added before printing starts, so the job shows in the job list at once.
                        jobs.add(job);
                    }
                    // Purges expired jobs and reorders the list, including the new job, before
                    // printing starts.
                    removeFinishedJobs();
                    job.startPrint();
                }
                catch (PrinterException e)
                {
                    RemotePrintingPlugin.logger.error(e);
                    // The failure is logged, then its message goes back to the client.
                    throw new ClientMessageException(e.getMessage());
                }
                return null;
            }

        });
        
        // cancel the matching print jobs
        addServiceMethod(new ServiceMethod<CancelPrintJobRequestData, Void>()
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

            @Override
            public Void invoke( HttpServletRequest request, HttpServletResponse response, CancelPrintJobRequestData reqData ) throws IOException
            {
                synchronized (jobs)
                {
                    for (PrintJob job : jobs)
                    {
                        // A job matches on report, printer and the exact start time the job list
                        // reported; every matching job is cancelled and no match does nothing.
                        if (reqData.getReport().equals(job.getReport()) && reqData.getPrinter().equals(job.getPrinter())
                                && reqData.getStartTime() == job.getStartTime())
                        {
                            job.cancel();
                        }
                    }
                }
                return null;
            }

        });
    }

    /**
     * Checks if some of the jobs are expired and removes them if necessary
     * @return true if an element was removed false if nothing changed
     */
    private boolean removeFinishedJobs()
    {
        // Reports whether any expired job was removed; the reordering alone does not set this
        // flag.
        boolean change = false;
        synchronized (jobs)
        {
            Iterator<PrintJob> it = jobs.iterator();
            while (it.hasNext())
            {
                if (it.next().isExpired())
                {
                    it.remove();
                    change = true;
                }
            }
            // Sorts jobs that are not expired before expired ones (false sorts first), and within
            // each group newest first: with start times 1000 and 3000, o2 - o1 = 2000 puts the
            // 3000 job ahead.
            Collections.sort(jobs, new Comparator<PrintJob>()
            {

                private int compareJobs( PrintJob o1, PrintJob o2 )
                {
                    int compareTo = Boolean.compare(o1.isExpired(), o2.isExpired());
                    return compareTo != 0 ? compareTo : (int)(o2.getStartTime() - o1.getStartTime());
                }

                @Override
                public int compare( PrintJob o1, PrintJob o2 )
                {
                    return compareJobs(o1, o2);
                }
            });
        }
        return change;
    }

    /**
     * Converts a {@link PrintJob} object to a {@link JobDescription}
     * @param job the print job
     * @return a converted {@link JobDescription} object that contains all relevant information for its {@link PrintJob}
     */
    public static JobDescription toJobDescription(PrintJob job)
    {
        // Copies the progress state and the job's identity; the start time is included so the
        // client can send it back to cancel exactly this job.
        JobDescription description = new JobDescription();
        Progress progress = job.getProgress();
        description.setCanceled(progress.isCanceled());
        description.setTotalProgress(progress.getTotalProgress());
        description.setReport(job.getReport());
        description.setPrinter(job.getPrinter());
        description.setUsername(job.getUsername());
        description.setError(job.getErrorMessage());
        description.setFinished(progress.isFinished());
        description.setProgress(progress.getProgress());
        description.setStartTime(job.getStartTime());
        return description;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.inet.http.AbstractPluginServlet#handleGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse,
     * java.lang.String, java.util.HashMap)
     */
    @Override
    public void handleGet( HttpServletRequest request, HttpServletResponse response, String pathInfo, HashMap<String, String> replace ) throws IOException
    {
        // An empty, blank or "/" path gets the page itself; any other path is served as a file.
        if (pathInfo == null || pathInfo.trim().isEmpty() || pathInfo.trim().equals("/"))
        {
            // The page template is the bundled index.html, tied to this servlet's path.
            ModuleMetaData md = new ModuleMetaData(getPath(), getClass().getResource("/com/inet/report/remoteprinting/resources/index.html"));
            md.setName(RemotePrintingPlugin.messages.getMsg("remoteprinting.title"));
            // Adds the module's script to the served page.
            md.addJsPath("remoteprinting.js");
            AngularContentService.serveTemplate(request, response, null, md);
        }
        else
        {
            // Looks up the requested path under the bundled resources folder, so only files
            // bundled there can be served this way.
            AngularContentService.serveStaticContent(request, response,
                                                     getClass().getResource("/com/inet/report/remoteprinting/resources/" + pathInfo), getPath(), false);
        }
    }

}
