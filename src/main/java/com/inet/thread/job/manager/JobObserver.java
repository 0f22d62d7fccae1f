package com.inet.thread.job.manager;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.thread.job.ManageableJobState;
import com.inet.thread.job.TerminatedBy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * The JobObserver terminates jobs that did not make any progress for longer than the configured
 * {@link ConfigKey#JOB_TIMEOUT} seconds. The termination is requested at the {@link JobManager} with {@link TerminatedBy#byTimeout()}.
 * </p>
 * <p>
 * If a job stays in the {@link ManageableJobState#TERMINATING} state for longer than the configured
 * {@link ConfigKey#JOB_TIMEOUT_HARDKILL} seconds, the job will get forcefully killed via {@link ManageableJob#hardKill()}.
 * </p>
 * <p>
 * For observed jobs that are not in the {@link ManageableJobState#TERMINATING} state a warning is logged.
 * </p>
 *
 *
 */
public class JobObserver {

  private static int pollIntervalMillis = 60000;

  private final static ConfigValue<Integer> jobTimeoutValue = new ConfigValue<>(ConfigKey.JOB_TIMEOUT);

  private final static ConfigValue<Integer> hardKillTimeoutValue = new ConfigValue<>(ConfigKey.JOB_TIMEOUT_HARDKILL);

  private final static int KILLED = -2;

  private JobManager jobManager;

  private boolean stopped;

  /**
   * This map is only touched by the observer thread, so it needs no synchronisation.
   */
  private Map<String, TerminatingEntry> trackedJobs = new HashMap<>();

  private class TerminatingEntry {
    private long terminatingSince = System.currentTimeMillis();
  }

  private Thread observerThread;

  public JobObserver( JobManager jobManager ) {
    this.jobManager = jobManager;
    startThread();
  }

  private void startThread() {
    observerThread = new Thread(new Runnable() {
      @Override
      public void run() {
        while (true) {
          try {
            // An interrupt only cuts the sleep short. The stopped flag is what ends the loop,
            // which is why shutdown sets it before interrupting.
            Thread.sleep(pollIntervalMillis);
          } catch (InterruptedException ignore) {
            // ignore
          }

          if (stopped) {
            return;
          }

          // A timeout below 1 turns the observer off for this round, but it keeps sleeping and
          // re-reading the value, so a later configuration change takes effect without a restart.
          int timeout = jobTimeoutValue.get();
          if (timeout < 1) {
            continue;
          }

          long hardKillseconds = hardKillTimeoutValue.get();

          List<ManageableJob<?, ?>> activeJobs = jobManager.getActiveJobs();

          for (ManageableJob<?, ?> job : activeJobs) {
            TerminatingEntry entry = trackedJobs.get(job.uuid());

            if (entry == null) {
              if (job.is(ManageableJobState.TERMINATING)) {
                // The TERMINATING state is first seen here, and that moment starts the hard-kill
                // clock. No hard kill can happen in the same round.
                trackedJobs.put(job.uuid(), new TerminatingEntry());
                continue;
              }

              JobStore js = JobStore.get(job.job());
              long lastProgressTimestamp = js.getLastProgressTimestamp();
              // A timestamp of -1 means no progress has been reported yet, so such a job is never
              // timed out here. For example, with a timeout of 300 the job is terminated once its
              // last progress is more than 300000 ms old.
              if (lastProgressTimestamp > -1 && (lastProgressTimestamp + timeout * 1000L) < System.currentTimeMillis()) {
                jobManager.terminateBy(job.uuid(), TerminatedBy.byTimeout());
                JobManager.LOGGER.error(String.format("The Job \"%s\" will be terminated because it did not make any progress since %tc.",
                                                      job.job().name(),
                                                      JobStore.get(job.job()).getLastProgressTimestamp()));
              }
            } else {
              if (job.is(ManageableJobState.TERMINATING)) {
                // A hard-kill timeout of 0 or less turns hard killing off, and terminating jobs
                // then wait forever.
                if (hardKillseconds > 0
                    && (entry.terminatingSince + hardKillseconds * 1000) < System.currentTimeMillis()
                    && entry.terminatingSince != KILLED) {
                  JobManager.LOGGER.error(String.format("The Job \"%s\" will be hard-killed because it did not"
                                                        + " respond to termation since %tc.",
                                                        job.job().name(),
                                                        entry.terminatingSince));
                  entry.terminatingSince = KILLED;
                  job.hardKill();
                }
              } else {
                // A tracked job that has left TERMINATING is only logged. Its entry stays until
                // the job is no longer active, so its TERMINATING clock is not restarted if it
                // returns to that state.
                JobManager.LOGGER.warn(String.format("[Observer] Job %s is %s",
                                                     job.job().name(),
                                                     job.manageableJobState()));
              }
            }
          }

          // remove the ones that are in the trackedJobs but are no longer active
          Iterator<String> icIterator = trackedJobs.keySet().iterator();

          // Entries for jobs that have left the active list are dropped, which keeps the map from
          // growing and lets a reused uuid start fresh.
          while (icIterator.hasNext()) {
            String uuid = icIterator.next();
            if (!isJobActive(uuid, activeJobs)) {
              icIterator.remove();
            }
          }

        }
      }
    }, "JobObserver");

    // As a daemon thread, the observer never keeps the JVM alive on its own.
    observerThread.setDaemon(true);

    observerThread.start();
  }

  private boolean isJobActive( String uuid, List<ManageableJob<?, ?>> activeJobs ) {
    return activeJobs.stream().anyMatch(job -> job.uuid().equals(uuid));
  }

  public void shutdown() {
    this.stopped = true;
    observerThread.interrupt();
  }
}
