package com.inet.report.renderer;

import com.inet.report.Element;
import com.inet.report.FormulaEvaluator;
import com.inet.report.GeneralProperties;
import com.inet.report.TextProperties;
import com.inet.report.TextPropertyUtils;

/**
 * Evaluates the alignment and growth properties of elements.
 */
public class ScalingAttributes extends FormulaEvaluator
{

  /**
   * Get the horizontal rendering alignment.
   * @return the horizontal alignment.
   */
  public static int getHorizontalAlignment( GeneralProperties generalProps )
  {
    return evaluateInt( generalProps.getHorAlignFormula(), generalProps.getHorAlign(), ((Element)generalProps).getField() );
  }

  /**
   * Return true if the element can grow or false if not.
   * Rotated text can not grow.
   * @return true if and only if the element can grow
   */
  public static boolean canGrowElement( GeneralProperties generalProps )
  {
    if( generalProps instanceof TextProperties )
      if( TextPropertyUtils.textRotationOf( (TextProperties)generalProps ) != 0 )
        return false;
    return evaluateBoolean( generalProps.getCanGrowFormula(), generalProps.isCanGrow(), ((Element)generalProps).getField() );
  }
}
