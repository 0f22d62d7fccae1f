package com.inet.pdfc.plugin.persistence;

import com.inet.annotations.InternalApi;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.message.State;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The state of a stored comparison: its phase, its progress in percent, the start time and the error if it failed.
 */
@InternalApi
public class CompareState
{
  private final State state;

  private final float progress;

  private final long startTime;

  private final ExceptionData error;

  /**
   * Create a state.
   *
   * @param state the phase of the comparison
   * @param progress the progress in percent
   * @param startTime the start time in milliseconds, 0 if not started
   * @param error the error or null
   */
  public CompareState( @Nonnull State state, float progress, long startTime, @Nullable ExceptionData error )
  {
    this.state = state;
    this.progress = progress;
    this.startTime = startTime;
    this.error = error;
  }

  /**
   * Returns the phase of the comparison.
   *
   * @return the phase
   */
  @Nonnull
  public State getState()
  {
    return state;
  }

  /**
   * Returns the progress in percent.
   *
   * @return the progress, 0 to 100
   */
  public float getProgress()
  {
    return progress;
  }

  /**
   * Returns the start time of the comparison.
   *
   * @return the time in milliseconds, 0 if not started
   */
  public long getStartTime()
  {
    return startTime;
  }

  /**
   * Returns the error of a failed comparison.
   *
   * @return the error or null
   */
  @Nullable
  public ExceptionData getError()
  {
    return error;
  }
}
