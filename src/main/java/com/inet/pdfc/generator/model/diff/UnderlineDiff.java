package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;

/**
 * {@link AttributeDifference} Model to represent that diff information has an underline
 */
@JsonData
public class UnderlineDiff extends AttributeDifference<Boolean>
{

  /**
   * New instance.
   * 
   * @param leftHasUnderline whether the left text is underlined
   * @param rightHasUnderline whether the right text is underlined
   */
  public UnderlineDiff( boolean leftHasUnderline, boolean rightHasUnderline )
  {
    // The message key depends only on the left flag: true reads as removed, false as new.
    super( TYPE.UNDERLINE, leftHasUnderline, rightHasUnderline,
           leftHasUnderline ? "PostDiff.UnderlineRemoved" : "PostDiff.UnderlineNew" );
  }
}
