package com.inet.thread.job.manager;

/**
 * Callback, which will be called when the result of a job has been completed
 *
 * @param <RT> the result type of the job
 */
public interface JobManagerCompleteCallback<RT> {

  /**
   * Called when the result of a job has been completed
   *
   * @param result the result of the job
   * @param exception the exception of the job, or null
   */
  void whenComplete( RT result, Throwable exception );
}
