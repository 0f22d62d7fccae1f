package com.inet.report.remoteprinting.handler;

import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.remoteprinting.PrintJob;
import com.inet.report.remoteprinting.PrintJobManager;
import com.inet.report.remoteprinting.RemotePrintingPermissions;
import com.inet.report.remoteprinting.model.CancelPrintJobRequestData;
import com.inet.report.remoteprinting.model.PrinterServiceInfo;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

/**
 * Handler class to cancel a print job for current server
 */
public class CancelPrintJobHandler extends ServiceMethod<CancelPrintJobRequestData, Void> {

  private PrintJobManager manager;

  /**
   * Constructor
   *
   * @param manager the print job manager to execute the job cancels
   */
  public CancelPrintJobHandler( PrintJobManager manager )
  {
    this.manager = manager;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName() {
    return "remoteprinting_cancelprint";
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
   * @param request the http request
   * @param response the http response (unused)
   * @param rqData the parameter object with information about the print job
   * @return null, there is no feedback.
   * @throws IOException if an exception occurs during writing the result to the client
   */
  public Void cancel( HttpServletRequest request, HttpServletResponse response, CancelPrintJobRequestData rqData )
      throws IOException
  {
    // Callers without the remote printing permission are rejected before any job is looked at.
    if (!SystemPermissionChecker.checkAccess(RemotePrintingPermissions.PERMISSION)) {
      throw new AccessDeniedException(RemotePrintingPermissions.PERMISSION);
    }

    // The accessible printers are resolved before taking the job lock, which keeps the time spent
    // under the lock short.
    List<PrinterServiceInfo> printers = manager.getAccessiblePrinters();
    manager.withJobs((jobs) -> {
      for (int i = 0; i < jobs.size(); i++) {
        PrintJob job = jobs.get(i);

        // Jobs on printers the user cannot access are skipped, so they cannot be cancelled through
        // this request.
        boolean accepted = printers.stream().filter(p -> p.getService().getName().equals(job.getPrinter())).findFirst().isPresent();
        if (!accepted) {
          continue;
        }

        // A job matches when report, printer and start time are all equal. Every unfinished job
        // that matches is cancelled, not only the first one.
        if (!rqData.getReport().equals(job.getReport())
            || !rqData.getPrinter().equals(job.getPrinter())
            || rqData.getStartTime() != job.getStartTime()
            || job.isFinished()) {
          continue;
        }
        job.cancel();
      }
    });
    // Nothing is reported back, including when no job matched.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Void invoke( HttpServletRequest request, HttpServletResponse response, CancelPrintJobRequestData o ) throws IOException {
    return cancel(request, response, o);
  }
}
