package com.inet.report.renderer;

import com.inet.report.DatabasePicture;
import com.inet.report.Field;
import com.inet.report.FormulaEvaluator;
import com.inet.report.PictureProperties;

/**
 * Evaluates the alignment properties of pictures.
 */
public class AlignAttributes extends FormulaEvaluator
{

  private static Field getPictureField( PictureProperties picProps )
  {
    return (picProps instanceof DatabasePicture ? ((DatabasePicture)picProps).getField() : null);
  }

  /**
   * Get the vertical rendering alignment
   * @return the vertical alignment.
   */
  public static int getVerticalAlignment( PictureProperties picProps )
  {
    return FormulaEvaluator.evaluateInt( picProps.getVerAlignFormula(), picProps.getVerAlign(), getPictureField( picProps ) );
  }

  /**
   * Return true if the picture can shrink.
   * @return true if and only if the picture can shrink.
   */
  public static boolean canShrink( PictureProperties picProps )
  {
    return FormulaEvaluator.evaluateBoolean( picProps.getCanShrinkFormula(), picProps.isCanShrink(), getPictureField( picProps ));
  }
}
