package com.inet.report.remoteprinting.handler;

import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.remoteprinting.PrintJob;
import com.inet.report.remoteprinting.PrintJobManager;
import com.inet.report.remoteprinting.RemotePrintingPermissions;
import com.inet.report.remoteprinting.model.JobDescription;
import com.inet.report.remoteprinting.model.JobListResponseData;
import com.inet.report.remoteprinting.model.PrinterServiceInfo;
import com.inet.viewer.Progress;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Returns a list of active print jobs. For completed print jobs do not return a list entry
 */
public class JobListHandler extends ServiceMethod<Void, JobListResponseData> {

  private PrintJobManager manager;

  /**
   * Constructor
   * @param manager the manager from which the list will be created.
   */
  public JobListHandler( PrintJobManager manager )
  {
    this.manager = manager;
  }

  /**
   * Return the service id
   *
   * {@inheritDoc}
   */
  @Override
  public String getMethodName() {
    return "remoteprinting_joblist";
  }

  /**
   * Return the request type
   *
   * {@inheritDoc}
   */
  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * Create an instance that contains job information. A job information include among other things details of
   * the report, start time and print status (complete/error/progress).
   *
   * @param request the request with session holding the print jobs
   * @param response unused
   * @param unused unused
   * @return instance of  the print job information
   * @throws IOException if an exception occurs during writing the result to the client
   */
  public JobListResponseData getJobList(HttpServletRequest request, HttpServletResponse response, Void unused)
      throws IOException
  {
    // Callers without the remote printing permission are rejected before any job data is read.
    if (!SystemPermissionChecker.checkAccess(RemotePrintingPermissions.PERMISSION)) {
      throw new AccessDeniedException(RemotePrintingPermissions.PERMISSION);
    }

    // Resolved before taking the job lock so the lock stays short.
    List<PrinterServiceInfo> printers = manager.getAccessiblePrinters();

    // Pruning first means finished jobs are not listed. The remaining jobs come back unfinished
    // and newest first.
    manager.removeFinishedJobs();

    ArrayList<JobDescription> jobs = new ArrayList<>();

    manager.withJobs((list) -> {
      for (PrintJob j : list) {

        // Only jobs on printers the current user can access are returned. Other users' jobs on
        // those printers are included.
        boolean accepted = printers.stream().filter(p -> p.getService().getName().equals(j.getPrinter())).findFirst()
                                   .isPresent();
        if (!accepted) {
          continue;
        }

        jobs.add(toJobDescription(j));
      }
    });

    return new JobListResponseData(jobs);
  }

  /**
   * Copies the job and progress values into a plain description, so the response does not keep a
   * reference to the live job.
   */
  private JobDescription toJobDescription( PrintJob j ) {

    JobDescription jd = new JobDescription();
    Progress progress = j.getProgress();

    jd.setCanceled(progress.isCanceled());
    jd.setTotalProgress(progress.getTotalProgress());
    jd.setReport(j.getReport());
    jd.setPrinter(j.getPrinter());
    jd.setUsername(j.getUsername());
    jd.setError(j.getError());
    jd.setFinished(progress.isFinished());
    jd.setProgress(progress.getProgress());
    jd.setStartTime(j.getStartTime());

    return jd;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public JobListResponseData invoke( HttpServletRequest request, HttpServletResponse response, Void o ) throws IOException {

    return getJobList(request, response, o);
  }
}
