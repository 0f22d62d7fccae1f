package com.inet.report.remoteprinting.handler;

import com.inet.http.ClientMessageException;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.JakartaServletBridge;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.EngineRenderData;
import com.inet.report.remoteprinting.PrintJob;
import com.inet.report.remoteprinting.PrintJobManager;
import com.inet.report.remoteprinting.RemotePrintingPermissions;
import com.inet.report.remoteprinting.RemotePrintingPlugin;
import com.inet.report.remoteprinting.model.PrinterServiceInfo;
import com.inet.report.remoteprinting.model.StartPrintJobRequestData;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.print.PrinterException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Handler to start a new print job for a report on the server. The start is done by adding another job to the list
 * in which the active jobs are participating.
 */
public class StartPrintJobHandler extends ServiceMethod<StartPrintJobRequestData, Void> {

  private PrintJobManager manager;

  /**
   * Constructor
   * @param manager the manager that holds the print jobs
   */
  public StartPrintJobHandler( PrintJobManager manager )
  {
    this.manager = manager;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName() {
    return "remoteprinting_startprint";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * Execution method.
   *
   * @param request the HttpRequest where it has stored the job list
   * @param response unused
   * @param data Instance of the class {@link StartPrintJobRequestData} It carries all important data for the print job
   * @return null, returns nothing to the client after start of the job completion.
   * @throws IOException if an exception occurs during writing the result to the client
   */
  public Void startPrint( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                          StartPrintJobRequestData data )
      throws IOException
  {
    // Callers without the remote printing permission are rejected before a job is created.
    if (!SystemPermissionChecker.checkAccess(RemotePrintingPermissions.PERMISSION)) {
      throw new AccessDeniedException(RemotePrintingPermissions.PERMISSION);
    }

    List<PrinterServiceInfo> printers = manager.getAccessiblePrinters();

    // The requested printer must be one the user can access, matched by its print service name.
    // Otherwise the client gets a message instead of a job.
    Optional<PrinterServiceInfo> optPrinter = printers.stream().filter(p -> p.getService().getName().equals(data.getPrinter())).findFirst();
    if (!optPrinter.isPresent()) {
      // send message, because we try to print on a printer on which the user has no permission at the client.
      throw new ClientMessageException(RemotePrintingPlugin.CLIENT_MSG.getMsg("remoteprinting.error.noprintservice", data.getPrinter()));
    }

    try {

      String report = data.getReport();
      final String reportPath;
      // An empty report field falls back to the "report" entry in the parameter string. That can
      // still yield null or an empty string.
      if (report == null || report.isEmpty()) {
        reportPath = extractReportParameter(data.getParameters());
      } else {
        reportPath = report;
      }

      Properties props = com.inet.report.util.ServletUtils.getAllParameters(JakartaServletBridge.unwrap(request));
      // The "method" parameter is dropped before the context properties are set from the request.
      props.remove("method");
      com.inet.report.util.ServletUtils.setContextProperties(JakartaServletBridge.unwrap(request), props);
      String context = props.getProperty("application_context", "");

      String content;
      // Strips the application context from the front of the path. With context "/app",
      // "/app/r.rpt" becomes "r.rpt", and with context "/app/" it also becomes "r.rpt".
      if (reportPath != null && !context.isEmpty() && reportPath.startsWith(context)) {
        content = reportPath.substring(context.length() + (context.endsWith("/") ? 0 : 1));
      } else {
        content = reportPath;
      }
      // A leading slash is removed, so "/r.rpt" becomes "r.rpt".
      if (content != null && content.startsWith("/")) {
        content = content.substring(1);
      }

      PrintJob job = new PrintJob(content, data.getPrinter(), optPrinter.get(), data.getTray(),
                                  new EngineRenderData(data.getParameters()), new PropertyChangeListener() {

                                    @Override
                                    public void propertyChange( PropertyChangeEvent evt ) {
                                      // events are ignored
                                    }
                                  });

      // The job is added before it starts, so the job list already shows it while it runs.
      manager.withJobs(j -> j.add(job));

      // Pruning sorts the new unfinished job to the top, since it has the latest start time.
      manager.removeFinishedJobs();

      job.start();

    } catch (PrinterException e) {
      // Printer errors are logged and also sent back to the client as a message.
      RemotePrintingPlugin.LOGGER.error(e);
      throw new ClientMessageException(e.getMessage());
    }

    return null;
  }

  /**
   * Parse the report argument from Parameters string seperated with &amp;
   *
   * @param strs seperated string in the format {@code (<key>=<value>&)*}
   * @return null if not found, else the value of {@code report} or an empty string if the value is empty
   */
  private static String extractReportParameter(String strs) {
    // "a=1&report=x%2Fy.rpt" gives "x/y.rpt". "report" with no "=" gives "". Empty entries are
    // skipped, and the first "report" key wins.
    if (strs == null || strs.isEmpty()) {
      return null;
    }
    String[] entries = strs.split("&");
    for (String entry : entries) {
      if (entry == null || entry.isEmpty()) {
        continue;
      }
      int splitIndex = entry.indexOf('=');
      String key = splitIndex >= 0 ? entry.substring(0, splitIndex) : entry;
      if ("report".equals(key)) {
        String value = splitIndex >= 0 ? entry.substring(splitIndex + 1) : "";
        if (value.isEmpty()) {
          return "";
        }
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
      }
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Void invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, StartPrintJobRequestData o )
      throws IOException
  {
    return startPrint(request, response, o);
  }
}
