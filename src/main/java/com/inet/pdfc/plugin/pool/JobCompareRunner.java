/*
 * Runs PDF comparisons as jobs on the shared job manager and keeps each queued or running future
 * in a concurrent map, so that cancel can reach all of them. A single compare submits one job and
 * returns its future. A batch compare pairs the documents of two directory sources by name and
 * reports documents that exist on only one side. It keeps a bounded number of jobs in flight, and
 * each completion callback submits the next pair. Pairs whose failure has an OutOfMemoryError as
 * root cause are collected and, when the retryOnLowMemory property is true, run again one at a
 * time before every presenter is finished.
 */
package com.inet.pdfc.plugin.pool;

import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.ArrayPdfSource;
import com.inet.pdfc.config.DirectoryPdfSource;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.error.ExceptionDataFactory;
import com.inet.pdfc.generator.ComparatorProperty;
import com.inet.pdfc.generator.DataGeneratorListener;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.plugin.defaultrunner.BaseCompareRunner;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.presenter.PresenterManager;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.Pair;
import com.inet.thread.job.manager.JobManager;
import com.inet.thread.job.manager.JobManager.JobSubmitData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Run comparison jobs in the job manager
 */
public class JobCompareRunner extends BaseCompareRunner {

  /** List of jobs, which are queued, submitted or active. */
  private Map<ComparisonJob, CompletableFuture<ResultModel>> activeFutures = new ConcurrentHashMap<>();

  private JobManager jobManager = JobManager.instance();

  /** Set by cancel, so the running batch submits no further pending pairs. */
  private volatile boolean canceled;

  /**
   * With an override listener the job data carries only that listener, so neither the presenters
   * nor the settings are applied. Otherwise the presenters receive the result and the runner
   * settings are set on it.
   */
  @Override
  public CompletableFuture<ResultModel> compare(PdfSource pdf1, PdfSource pdf2) {
    List<BasePresenter> presenters = getPresenters();
    ComparisonJobData jobData;
    DataGeneratorListener overrideListener = getOverrideListener();
    if (overrideListener != null) {
      jobData = new ComparisonJobData(pdf1, pdf2, getProfile(), overrideListener);
    } else {
      jobData = new ComparisonJobData(pdf1, pdf2, getProfile(), false,
                                      presenters.toArray(new BasePresenter[presenters.size()]));
      jobData.getResult().setSetting(settings);
    }
    jobData.setProperties(getProperties());

    try {
      ComparisonJob comparisonJob = new ComparisonJob(jobData);
      CompletableFuture<ResultModel> future = jobManager.submitJob(comparisonJob);
      // Putting the entry before registering the callback matters: if the job has already
      // completed, whenComplete runs at once and the remove still finds the entry.
      activeFutures.put(comparisonJob, future);
      future.whenComplete((r, ex) -> activeFutures.remove(comparisonJob));
      return future;

    } catch (Throwable se) {
      PDFCCore.LOGGER_CORE.error(se);
      CompletableFuture<ResultModel> future = new CompletableFuture<>();
      future.completeExceptionally(se);
      return future;
    }
  }

  /**
   * Blocks until every matched pair has been processed and any low-memory retries have run. It
   * returns early, with only a log entry, when no presenter is registered.
   */
  @Override
  public void batchCompare(DirectoryPdfSource pdft1, DirectoryPdfSource pdft2) {
    if (PdfcSession.hasSession()) {
      PdfcSession.getSession().resetThreadLocal();
    }
    List<BasePresenter> presenters = getPresenters();
    if (presenters.size() == 0) {
      PDFCCore.LOGGER_CORE
              .error("There is no presenter registered for batchCompare. The operation will be interrupted.");
      return;
    }
    if (getOverrideListener() != null) {
      throw new IllegalStateException("A data listener cannot be used for a batch compare");
    }

    IProfile profile = getProfile();

    BasePresenter[] presenterArray = presenters.toArray(new BasePresenter[presenters.size()]);

    // One shared model carries only the comparison info, built from empty sources named after the
    // two directories, and every presenter is attached to it.
    ResultModel model = new ResultModel();
    InfoData infoData =
        new InfoData(new ArrayPdfSource(pdft1.getName(), 0L, new byte[0]),
                     new ArrayPdfSource(pdft2.getName(), 0L, new byte[0]), profile);
    ResultModelUpdater resultModelUpdater = new ResultModelUpdater(model);
    resultModelUpdater.addData(infoData);
    for (BasePresenter p : presenterArray) {
      p.setModel(model);
    }

    List<Pair<PdfSource>> jobs = new ArrayList<>();

    // Match the found documents and create for each match one comparison job (or notify about remove or add)
    for (PdfSource pdfSource1 : pdft1.getPdfSources()) {
      // Matching is by document name. The second loop below only reports documents missing from
      // the first directory, so no pair is queued twice.
      PdfSource pdfSource2 = pdft2.getPdfSource(pdfSource1.getName());
      if (pdfSource2 != null) {
        jobs.add(new Pair<>(pdfSource1, pdfSource2));
      } else {
        notifySecondFileMissing(pdfSource1, pdft2);
      }
    }

    for (PdfSource pdfSource2 : pdft2.getPdfSources()) {
      PdfSource pdfSource1 = pdft1.getPdfSource(pdfSource2.getName());
      if (pdfSource1 == null) {
        notifyFirstFileMissing(pdfSource2, pdft1);
      }
    }

    PDFCCore.LOGGER_CORE.info("Found " + jobs.size() + " documents to compare as batch");

    List<Pair<PdfSource>> retry = runBatchJobs(profile, presenterArray, jobs);

    // Boolean.valueOf yields false for null or any text other than "true" in any case, so retries
    // are off unless the property is set.
    if (Boolean.valueOf(getProperties().getProperty(ComparatorProperty.retryOnLowMemory))) {
      if (retry.size() > 0) {
        PDFCCore.LOGGER_CORE.info("Retry for " + retry.size() + " comparisons which failed due to low memory");
        runSequentially(profile, presenterArray, retry);
      }
    }

    for (BasePresenter presenter : presenters) {
      PresenterManager.finish(presenter);
    }
  }

  /**
   * Each pair is submitted and then joined before the next one starts, so only one retry job runs
   * at a time. On failure, a fresh model holding the info and error data is executed directly on
   * every presenter, and a presenter's own exception is logged without stopping the loop.
   */
  private void runSequentially(IProfile profile, BasePresenter[] presenterArray, List<Pair<PdfSource>> jobs) {
    for (Pair<PdfSource> job : jobs) {
      ComparisonJobData jobDataRetry =
          new ComparisonJobData(job.get(true), job.get(false), profile, true, presenterArray);
      jobDataRetry.getResult().setSetting(settings);
      jobDataRetry.setProperties(getProperties());

      ComparisonJob comparisonJobRetry = new ComparisonJob(jobDataRetry);
      jobDataRetry.getListener().addData(new ProgressState(State.QUEUED, activeFutures.size()));

      JobSubmitData<ResultModel> submit = jobManager.submitManagedJob(comparisonJobRetry);
      try {
        ResultModel model = submit.getFuture().join();
        // The result model is closed while the job's session is bound to this thread, and the
        // binding is removed afterwards.
        comparisonJobRetry.getSession().setThreadLocal();
        model.close();
        comparisonJobRetry.getSession().resetThreadLocal();
      } catch (Throwable se) {
        ResultModel model = new ResultModel();
        ResultModelUpdater updater = new ResultModelUpdater(model);
        updater.addData(new InfoData(job.get(true), job.get(false), profile));

        updater.addData(
                        new ErrorData(ExceptionDataFactory.createExceptionData(se), 3, true));
        for (BasePresenter presenter : jobDataRetry.getPresenters()) {
          try {
            presenter.executeImmediately(model);
          } catch (Exception ex) {
            PDFCCore.LOGGER_CORE.error(ex);
          }
        }
      }
    }
  }

  /**
   * Submit all compare jobs to the job manager for parallel execution
   */
  private List<Pair<PdfSource>> runBatchJobs(IProfile profile, BasePresenter[] presenterArray,
                                             List<Pair<PdfSource>> jobs) {
    // Both this waiting thread and the completion callbacks synchronize on the lock: callbacks
    // notify it when a job ends and when the queue runs empty.
    Object lock = new Object();
    canceled = false;

    Queue<Pair<PdfSource>> pending = new ConcurrentLinkedQueue<>(jobs);
    Queue<Pair<PdfSource>> retry = new ConcurrentLinkedQueue<>();
    // to control the memory usage only a certain number of jobs is allowed in pending mode until one is finished
    int jobCount = JobManager.THREAD_POOL_MAX_SIZE.get() + 1;

    Map<String, JobSubmitData<ResultModel>> pendingUuids = new ConcurrentHashMap<>();

    while (!pending.isEmpty() && pendingUuids.size() < jobCount) {
      submitNextBatchJob(profile, presenterArray, lock, pending, pendingUuids, retry);
    }

    // wait up to one minute at a time, then check the whole list of pending jobs
    while (pendingUuids.size() > 0 || !pending.isEmpty()) {
      synchronized (lock) {
        try {
          lock.wait(60000);
        } catch (InterruptedException e) {
          // On interrupt, the retry pairs collected so far are returned without waiting for jobs
          // still in flight.
          return new ArrayList<>(retry);
        }
      }
      if (pendingUuids.size() > 0 || !pending.isEmpty()) {
        List<String> removeUids = new ArrayList<>();
        List<JobSubmitData<ResultModel>> copy;
        synchronized (lock) {
          copy = new ArrayList<>(pendingUuids.values());
        }
        for (JobSubmitData<ResultModel> submit : copy) {
          try {
            // A job the manager no longer knows, or whose lookup throws, is dropped from the
            // in-flight map. Otherwise the outer loop could never end.
            if (submit.getJobInfo() == null) {
              PDFCCore.LOGGER_CORE
                      .warn("Batch-Compare: Job " + submit.getUuid() + " was removed in background without notification.");
              removeUids.add(submit.getUuid());
            }
          } catch (Exception ex) {
            removeUids.add(submit.getUuid());
          }
        }
        // To prevent a concurrent modification if the job was removed from the map during us update the list.
        removeUids.forEach(uid -> pendingUuids.remove(uid));
        // Refills the free slots after stale entries have been removed.
        while (!pending.isEmpty() && pendingUuids.size() < jobCount) {
          submitNextBatchJob(profile, presenterArray, lock, pending, pendingUuids, retry);
        }
      }
    }
    return new ArrayList<>(retry);
  }

  private void submitNextBatchJob(IProfile profile, BasePresenter[] presenterArray, Object lock,
                                  Queue<Pair<PdfSource>> pending, Map<String, JobSubmitData<ResultModel>> pendingUuids,
                                  Queue<Pair<PdfSource>> retry) {
    // An empty queue wakes every waiter so the loop in runBatchJobs rechecks its exit condition.
    // Each submitted job's callback calls this method again, which keeps the in-flight count near
    // the limit.
    Pair<PdfSource> poll = pending.poll();
    if (poll == null) {
      synchronized (lock) {
        lock.notifyAll();
      }
      return;
    }
    ComparisonJobData jobDataRetry =
        new ComparisonJobData(poll.get(true), poll.get(false), profile, true, presenterArray);
    jobDataRetry.getResult().setSetting(settings);
    jobDataRetry.setProperties(getProperties());

    ComparisonJob comparisonJobRetry = new ComparisonJob(jobDataRetry);
    jobDataRetry.getListener().addData(new ProgressState(State.QUEUED, activeFutures.size()));

    JobSubmitData<ResultModel> submit = jobManager.submitManagedJob(comparisonJobRetry);
    // The entry is stored before the callback is registered, so the callback's remove always
    // follows this put.
    synchronized (lock) {
      pendingUuids.put(submit.getUuid(), submit);
    }

    // Only a failure whose root cause is OutOfMemoryError queues the pair for retry. Other
    // failures are not retried.
    submit.getFuture().whenComplete((r, ex) -> {
      if (r != null) {
        comparisonJobRetry.getSession().setThreadLocal();
        r.close();
        comparisonJobRetry.getSession().resetThreadLocal();
      }
      if (ex != null) {
        Throwable cause = getRootCause(ex);
        if (cause instanceof OutOfMemoryError) {
          retry.add(poll);
        }
      }
      synchronized (lock) {
        pendingUuids.remove(submit.getUuid());
        lock.notify();
      }
      activeFutures.remove(comparisonJobRetry);
      // After cancel the remaining pairs are dropped, so the recursive call below finds the queue
      // empty and wakes the waiter.
      if (canceled) {
        pending.clear();
      }

      submitNextBatchJob(profile, presenterArray, lock, pending,
                         pendingUuids, retry);
    });
    activeFutures.put(comparisonJobRetry, submit.getFuture());
  }

  /**
   * Follows getCause down to the deepest throwable and stops at a null or self-referencing cause.
   * For example, a CompletionException wrapping an OutOfMemoryError yields the OutOfMemoryError.
   */
  private Throwable getRootCause(Throwable t) {
    Throwable cause = t.getCause();
    Throwable original = t;
    while (cause != null && cause != original) {
      original = cause;
      cause = cause.getCause();
    }
    return original;
  }

  @Override
  public void cancel() {
    // Cancels every queued and running job, including batch jobs; their completion callbacks then
    // drop the remaining pending pairs.
    canceled = true;
    // Cancelling a CompletableFuture completes it with a CancellationException, which fires the
    // completion callbacks registered above.
    activeFutures.forEach((j, f) -> f.cancel(true));
    activeFutures.clear();
  }
}
