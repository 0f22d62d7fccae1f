/*
 * Keeps the latest progress value and the time it was reported for each job, in a static map
 * weakly keyed by the job instance. add must run for a job before get, which otherwise returns
 * null.
 */
package com.inet.thread.job.manager;

import com.inet.thread.job.Job;
import com.inet.thread.job.JobProgressUpdater;

import java.util.WeakHashMap;

public class JobStore {

  private JobProgressUpdater progressUpdater = p -> {
    progress = p;
    progressTimestamp = System.currentTimeMillis();
  };

  private volatile int progress = 0;

  /**
   * Stays -1 until the first progress update; every update through the lambda above stores the
   * current time here.
   */
  private volatile long progressTimestamp = -1;

  private static WeakHashMap<Job<?>, JobStore> stores = new WeakHashMap<>();

  static public void add(Job<?> job) {
    stores.put(job, new JobStore());
  }

  static public JobStore get(Job<?> job) {
    return stores.get(job);
  }

  public int getProgress() {
    return progress;
  }

  public long getLastProgressTimestamp() {
    return progressTimestamp;
  }

  public JobProgressUpdater getJobProgressUpdater() {
    return progressUpdater;
  }

}
