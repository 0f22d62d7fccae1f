package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;

import java.awt.Paint;

/**
 * Model to represent the fill color of two shapes.
 */
@JsonData
public class ShapeFillDiff extends AbstractColorDiff
{
  /**
   * Creates a new {@link ShapeFillDiff}.
   * 
   * @param leftColorValue the {@link Paint} for PDF on the left.
   * @param rightColorValue the {@link Paint} for PDF on the right.
   */
  public ShapeFillDiff( Paint leftColorValue, Paint rightColorValue )
  {
    // The last argument is the message key used to describe a fill color change.
    super( TYPE.SHAPEFILL, leftColorValue, rightColorValue, "PostDiff.fillColor" );
  }

}
