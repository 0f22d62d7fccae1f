package com.inet.pdfc.generator.message;

import com.inet.annotations.InternalApi;

/**
 * All process states for communication to the UI
 */
@InternalApi
public enum State {

  /**
   * Normal state, just nothing happens
   */
  IDLE,

  /**
   * When documents was changed
   */
  UPDATE_DOCUMENT,

  /**
   * When the worker send updates during not active comparison.
   */
  QUEUED,

  /**
   * Start the comparison
   */
  START,

  /**
   * Is comparing
   */
  COMPARING,

  /**
   * Paused
   */
  PAUSED,

  /**
   * Finished
   */
  FINISHED,

  /**
   * Canceling comparison
   */
  CANCELING,

  /**
   * Canceled
   */
  CANCELED,

  /**
   * Error happened
   */
  ERROR,

  /**
   * Show result from cloud compare
   */
  CLOUDCOMPARE
}
