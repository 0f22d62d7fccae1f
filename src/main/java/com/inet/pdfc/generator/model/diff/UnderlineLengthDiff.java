package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;

/**
 * Model for {@link AttributeDifference}&lt;Double&gt;. Extends {@link AttributeDifference}
 * with the old and new length of the underline of this line.
 */
@JsonData
public class UnderlineLengthDiff extends AttributeDifference<Double>
{

  /**
   * New instance.
   * 
   * @param value1 old length of underline of this line
   * @param value2 new length of underline of this line
   */
  public UnderlineLengthDiff( double value1, double value2 )
  {
    // Lengths are stored as boxed Double values without any tolerance.
    super( TYPE.UNDERLINE_LENGTH, value1, value2, "module.lines.diff.underlineLength" );
  }
}
