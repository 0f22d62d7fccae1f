package com.inet.pdfc.comparisonapi.model;

import com.inet.annotations.JsonData;
import com.inet.lib.util.StringFunctions;
import com.inet.pdfc.comparisonapi.ComparisonAPIPlugin;

/**
 * Represents the deletion state of a comparison
 *
 */
@JsonData
public class Delete extends DefaultOutputElement
{

  private boolean isDeleted = false;

  /**
   * Creates a Delete instance with the specified deletion state
   *
   * @param isDeleted indicates whether the comparison is deleted
   */
  public Delete( boolean isDeleted )
  {
    this.isDeleted = isDeleted;
  }

  /**
   * Serialization constructor
   */
  public Delete()
  {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toHTML()
  {
    // The flag is passed as encodeHTML's second argument. So the message text is fixed and
    // isDeleted only changes how it is encoded.
    return StringFunctions.encodeHTML( ComparisonAPIPlugin.MSG.getMsg( "state.delete" ), this.isDeleted );
  }

}
