package com.inet.report.renderer;

import com.inet.report.BorderProperties;
import com.inet.report.Element;
import com.inet.report.EngineUtils;
import com.inet.report.FormulaEvaluator;

/**
 * Util class for border properties
 */
public class BorderUtil extends FormulaEvaluator
{

  public static final int LINE_WIDTH = 20;

  /**
   * Returns the style of the left border line.
   *
   * @param props the border properties
   * @return the line style
   */
  public static int getLeftBorderStyle( BorderProperties props )
  {
    return evaluateInt( props.getLeftLineStyleFormula(), props.getLeftLineStyle(), ((Element)props).getField() );
  }

  /**
   * Returns the style of the right border line.
   *
   * @param props the border properties
   * @return the line style
   */
  public static int getRightBorderStyle( BorderProperties props )
  {
    return evaluateInt( props.getRightLineStyleFormula(), props.getRightLineStyle(), ((Element)props).getField() );
  }

  /**
   * Returns the style of the top border line.
   *
   * @param props the border properties
   * @return the line style
   */
  public static int getTopBorderStyle( BorderProperties props )
  {
    return evaluateInt( props.getTopLineStyleFormula(), props.getTopLineStyle(), ((Element)props).getField() );
  }

  /**
   * Returns the style of the bottom border line.
   *
   * @param props the border properties
   * @return the line style
   */
  public static int getBottomBorderStyle( BorderProperties props )
  {
    return evaluateInt( props.getBottomLineStyleFormula(), props.getBottomLineStyle(), ((Element)props).getField() );
  }

  /**
   * Returns true if there is a dropshadow behind the field.
   *
   * @param props the border properties
   * @return true if there is a dropshadow.
   */
  public static boolean hasDropShadow( BorderProperties props )
  {
    return evaluateBoolean( props.getDropShadowFormula(), props.isDropShadow(), ((Element)props).getField() );
  }

  /**
   * Returns the background color for the field.
   * -1 indicates transparent color.
   *
   * @param props the border properties
   * @return the background color
   */
  public static int getBackColor( BorderProperties props )
  {
    return FormulaEvaluator.evaluateInt( props.getBackColorFormula(), props.getBackColor(), ((Element)props).getField() );
  }

  /**
   * Returns the foreground color for the field.
   *
   * @param props the border properties
   * @return the foreground color
   */
  public static int getForeColor( BorderProperties props )
  {
    return FormulaEvaluator.evaluateInt( props.getForeColorFormula(), props.getForeColor(), ((Element)props).getField() );
  }

  /**
   * Returns true if there is any border rendered around this element. This is either any
   * visible side border or a background color or a dropshadow.
   *
   * @param props the border properties
   * @return true if there is anything to render around this element
   */
  public static boolean hasBorder( BorderProperties props )
  {
    return (getLeftBorderStyle( props )|getRightBorderStyle( props ) | getTopBorderStyle( props )
        | getBottomBorderStyle( props )) != 0
        || getBackColor( props ) != -1 || hasDropShadow( props );
  }

  /**
   * Returns the total width of the borderproperties. This contains the width of the border line,
   * the dropshadow and the distance to the field contents. This is calculated with the linestyle
   * of the bottom line.
   *
   * @param props the border properties
   * @return the border width
   */
  public static int getBorderWidth( BorderProperties props )
  {
    if( !EngineUtils.isBorderSpacingEnabled() )
      return 0;
    else
      return computeBorderWidth( getBottomBorderStyle( props ), hasDropShadow( props ) );
  }

  public static int computeBorderWidth( int BottomLine, boolean dropShadow )
  {
    int width = 0;
    if( BottomLine != 0 )
      width += 35;
    if( BottomLine == 0 && dropShadow )
      width += 15;
    width += LINE_WIDTH / 2;
    if( BottomLine == 2 )
      width += 2 * LINE_WIDTH;
    if( dropShadow )
      width += 75;
    return width;
  }
}
