package com.inet.report.renderer;

import com.inet.report.Element;
import com.inet.report.FormulaEvaluator;
import com.inet.report.ValueProperties;

/**
 * Evaluates the currency properties of value elements.
 *
 */
public class ValueRenderer extends FormulaEvaluator
{

  /**
   * Get the text for the currency symbol.
   *
   * @return the symbol for the currency.
   */
  public static String getCurrencySymbol( ValueProperties props)
  {
    return evaluateString( props.getCurrencySymbolFormula(), props.getCurrencySymbol(), ((Element)props).getField() );
  }
  
  /**
   * Returns the current currency position.
   *
   * @return the currency position
   */
  public static int getCurrencyPosition( ValueProperties props )
  {
    return evaluateInt( props.getCurrencyPositionFormula(), props.getCurrencyPosition(), ((Element)props).getField() );
  }
  
}
