package com.inet.pdfc.comparisonapi.model;

import com.inet.annotations.JsonData;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.generator.message.State;

/**
 * Representation for the status of a PDF compare task
 *
 */
@JsonData
public class Status extends DefaultOutputElement
{

  private float progress = 0;

  private State status = State.IDLE;

  private String error = null;

  /**
   * Serialization constructor
   */
  Status()
  {

  }

  /**
   * Creates a Status instance with the specified progress, state, and error information
   *
   * @param progress the current progress percentage
   * @param state the current state of the comparison task
   * @param error the exception data if an error occurred
   */
  public Status( float progress, State state, ExceptionData error )
  {
    this.progress = progress;
    this.status = state;
    // Only the message is kept, so the exception data's other details are not serialized.
    this.error = error == null ? null : error.getMessage();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toHTML()
  {
    // progress is printed as a float, so 50 shows as "50.0%". status must be non-null, or name()
    // throws.
    return StringFunctions.encodeHTML( ComparisonAPIPlugin.MSG.getMsg( "state.progress" ) + this.progress + "%" + '\n'
        + ComparisonAPIPlugin.MSG.getMsg( "state.state" ) + this.status.name() + (this.error == null
        ? '\n' + ComparisonAPIPlugin.MSG.getMsg( "state.error" ) + ComparisonAPIPlugin.MSG.getMsg( "state.noerror" )
        : '\n' + ComparisonAPIPlugin.MSG.getMsg( "state.error" ) + this.error),
        false );
  }
}
