package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;

/**
 * Model to represent a Rotation Change between Page 1 and 2.
 */
@JsonData
public class PageRotationDiff extends AttributeDifference<Integer>
{
  /**
   * The constructor.
   * 
   * @param value1 the old rotation
   * @param value2 the new rotation
   */
  public PageRotationDiff( int value1, int value2 )
  {
    // The rotations are autoboxed to Integer; the string is a message key for the description of
    // this change.
    super( TYPE.PAGE_ROTATION, value1, value2, "module.pageproperties.diff.rotation" );
  }
}
