package com.inet.pdfc.generator.message;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;

import java.text.DecimalFormat;

import javax.annotation.Nonnull;

/**
 * Communication object for current state and progress of PDF Comparison generation.
 */
@JsonData
@InternalApi
public final class ProgressState implements Chunk {

  private State id = State.IDLE;

  private float value;

  private long startTime = -1;

  /**
   * For JSON deserialisation
   */
  private ProgressState() { //NOSONAR
    super();
  }

  /**
   * Create a new progress state for a comparison
   *
   * @param state the state of the process
   */
  public ProgressState( State state ) {
    this( state, 0 );
  }

  /**
   * Create a new progress state for a comparison
   *
   * @param state the state of the process
   * @param value the progress value for {@link State#START}, {@link State#COMPARING}, {@link State#FINISHED} and
   *          values > 0 for {@link State#ERROR}
   */
  public ProgressState( State state, float value ) {
    // Negative values are clamped to 0, but values above 100 are kept.
    value = Math.max( value, 0 );
    this.id = state;
    this.value = value;
  }

  /**
   * Create a new progress state for a comparison
   *
   * @param state the state of the process
   * @param value the progress value for {@link State#START}, {@link State#COMPARING}, {@link State#FINISHED} and
   *          values > 0 for {@link State#ERROR}
   * @param startTime the time when the processing was started
   */
  public ProgressState( State state, float value, long startTime ) {
    value = Math.max( value, 0 );
    this.id = state;
    this.value = value;
    this.startTime = startTime;
  }

  /**
   * Get the status of the comparison process
   *
   * @return the id
   */
  public State getId() {
    return id;
  }

  /**
   * Get percentage for {@link #getId()}) of
   * {@link State#START}, {@link State#COMPARING}, {@link State#FINISHED}, {@link State#UPDATE_DOCUMENT}.
   *
   * @return 0 to 100
   */
  public float getValue() {
    return value;
  }

  /**
   * Set the progress percentage
   *
   * @param value 0 to 100
   */
  public void setValue( float value ) {
    // Unlike the constructors, this setter does not clamp the value.
    this.value = value;
  }

  /**
   * Calculate the overall progress from the current state and value.
   *
   * @return 0 to 100
   */
  public float calculateProgressValue() {
    switch( id ) {
      case IDLE:
        return 0;
      case START:
        // START always reports 3%, which reserves that share for startup.
        return 3;
      case COMPARING:
        if( value > 100 ) {
          return 100;
        }
        // COMPARING maps 0..100 onto 3..100. For example, 50 gives 3 + 48.5 = 51.5.
        return 3 + ( 97 * value / 100 );
      case FINISHED:
        return 100;
      default:
        if( value > 100 ) {
          return 100;
        }
        // Other states report the raw value capped at 100. A negative value from setValue passes
        // through.
        return 100 * value / 100;
    }
  }

  /**
   * Get the starting time of the current process status.
   *
   * @return the start time of the status in milliseconds or -1
   */
  public long getStartTime() {
    return startTime;
  }

  @Override
  public ChunkType getType() {
    return ChunkType.progress;
  }

  @Override
  public boolean equals( Object obj ) { //NOSONAR
    if( obj instanceof ProgressState ) {
      ProgressState progress = (ProgressState)obj;
      // Only the state and the value are compared, not the start time. hashCode is not overridden
      // to match.
      return progress.id == this.id && progress.value == this.value;
    }
    return false;
  }

  @Override
  public @Nonnull String toString() {
    return "Progress " + id + ", " + new DecimalFormat( "0.##" ).format( value ) + "%, start time " + startTime;
  }
}
