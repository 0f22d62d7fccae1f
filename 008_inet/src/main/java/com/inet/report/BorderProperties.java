package com.inet.report;

/**
 * This Interface represents the Border Properties of all type of fields
 */

public interface BorderProperties {

  /**
   * Constant for no line
   */
  public static final int NO_LINE = 0;
  /**
   * Constant for a single line (not double or something else)
   */
  public static final int LINE_STYLE_SINGLE = 1;
  /**
   * Constant for a double line (two lines next to each other)
   */
  public static final int LINE_STYLE_DOUBLE = 2;
  /**
   * Constant for a dashed line
   */
  public static final int LINE_STYLE_DASHED = 3;
  /**
   * Constant for a dotted line
   */
  public static final int LINE_STYLE_DOTTED = 4;

  /**
   * Sets whether a drop shadow should be displayed
   *
   * @param shadow the new flag
   */
  public void setDropShadow( boolean shadow );

  /**
   * Returns whether a drop shadow should be displayed
   *
   * @return a drop shadow should be displayed
   */
  public boolean isDropShadow();

  /**
   * Sets the {@link FormulaField} if a drop shadow should be displayed
   *
   * @param formula the {@link FormulaField}
   */
  public void setDropShadowFormula( FormulaField formula );

  /**
   * Returns the {@link FormulaField} if a drop shadow should be displayed
   *
   * @return the {@link FormulaField}
   */
  public FormulaField getDropShadowFormula();

  /**
   * Returns the color of the background
   *
   * @return the color
   */
  public int getBackColor();

  /**
   * Sets the color of the background
   *
   * @param newColor the new color
   */
  public void setBackColor( int newColor );

  /**
   * Sets the {@link FormulaField} for the background color
   *
   * @param function the {@link FormulaField}
   */
  public void setBackColorFormula( FormulaField function );

  /**
   * Returns the {@link FormulaField} for the background color
   *
   * @return the {@link FormulaField}
   */
  public FormulaField getBackColorFormula();

  /**
   * Sets the color of the foreground (font color)
   *
   * @param newColor the new color
   */
  public void setForeColor( int newColor );

  /**
   * Returns the color of the foreground (font color)
   *
   * @return the color
   */
  public int getForeColor();

  /**
   * Sets the {@link FormulaField} for the foreground color
   *
   * @param function the {@link FormulaField}
   */
  public void setForeColorFormula( FormulaField function );

  /**
   * Returns the {@link FormulaField} for the foreground color
   *
   * @return the {@link FormulaField}
   */
  public FormulaField getForeColorFormula();

  /**
   * Returns the line style of the bottom border
   *
   * @return the line style
   */
  public int getBottomLineStyle();

  /**
   * Sets the line style of the bottom border
   *
   * @param newBottom new value
   */
  public void setBottomLineStyle( int newBottom );

  /**
   * Returns the {@link FormulaField} for the bottom border style
   *
   * @return the {@link FormulaField}
   */
  public FormulaField getBottomLineStyleFormula();

  /**
   * Sets the {@link FormulaField} for the bottom border style
   *
   * @param formula the {@link FormulaField}
   */
  public void setBottomLineStyleFormula( FormulaField formula );

  /**
   * Returns the line style of the top border
   *
   * @return the line style
   */
  public int getTopLineStyle();

  /**
   * Sets the line style of the top border
   *
   * @param newTop new value
   */
  public void setTopLineStyle( int newTop );

  /**
   * Returns the {@link FormulaField} for the top border style
   *
   * @return the {@link FormulaField}
   */
  public FormulaField getTopLineStyleFormula();

  /**
   * Sets the {@link FormulaField} for the top border style
   *
   * @param formula the {@link FormulaField}
   */
  public void setTopLineStyleFormula( FormulaField formula );

  /**
   * Sets the line style of the left border
   *
   * @param newBorder the line style
   */
  public void setLeftLineStyle( int newBorder );

  /**
   * Returns the line style of the left border
   *
   * @return the line style
   */
  public int getLeftLineStyle();

  /**
   * Sets the {@link FormulaField} for the left border style
   *
   * @param formula the {@link FormulaField}
   */
  public void setLeftLineStyleFormula( FormulaField formula );

  /**
   * Returns the {@link FormulaField} for the left border style
   *
   * @return the {@link FormulaField}
   */
  public FormulaField getLeftLineStyleFormula();

  /**
   * Sets the line style of the right border
   *
   * @param newBorder the line style
   */
  public void setRightLineStyle( int newBorder );

  /**
   * Returns the line style of the right border
   *
   * @return the line style
   */
  public int getRightLineStyle();

  /**
   * Sets the {@link FormulaField} for the right border style
   *
   * @param formula the {@link FormulaField}
   */
  public void setRightLineStyleFormula( FormulaField formula );

  /**
   * Returns the {@link FormulaField} for the Right border style
   *
   * @return the {@link FormulaField}
   */
  public FormulaField getRightLineStyleFormula();

  /**
   * Sets true, if every repetition of an Object should cut the border (only on top and bottom side)
   * <p/>
   *
   * @param tighthorizontal The tighthorizontal to set.
   */
  public void setTightHorizontal( boolean tighthorizontal );

  /**
   * Sets true, if every repetition of an Object should cut the border (only on top and bottom side)
   * <p/>
   *
   * @param formulaField The tighthorizontal to set.
   */
  public void setTightHorizontal( FormulaField formulaField );

  /**
   * Sets the formula that determines if every repetition of an Object should cut the border (only on top and bottom
   * side)
   * <p/>
   *
   * @param tighthorizontalFormula The tighthorizontal formula to set.
   */
  public void setTightHorizontalFormula( FormulaField tighthorizontalFormula );

  /**
   * Determines if the Object is set to Cut Borders
   * <p/>
   *
   * @return Returns the tighthorizontal.
   */
  public boolean isTightHorizontal();

  /**
   * Determines if the Object is set to Cut Borders
   * <p/>
   *
   * @return Returns the tighthorizontal.
   */
  public boolean getTightHorizontal();

  /**
   * Returns the formula for tighthorizontal
   * <p/>
   *
   * @return Returns the tighthorizontalFormula.
   */
  public FormulaField getTightHorizontalFormula();
}
