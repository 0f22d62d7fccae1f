package com.inet.report;

/**
 * This interface declares properties for border attributes.
 * 
 * 
 */
public interface BorderProperties
{

    /**
     * Default value for line styles of borders.
     */
    public static final int NO_LINE = 0;

    /**
     * Constant for a single line for line styles of borders.
     */
    public static final int LINE_STYLE_SINGLE = 1;

    /**
     * Constant for a double line for line styles of borders.
     */
    public static final int LINE_STYLE_DOUBLE = 2;

    /**
     * Constant for a dashed line for line styles of borders.
     */
    public static final int LINE_STYLE_DASHED = 3;

    /**
     * Constant for a dotted line for line styles of borders.
     */
    public static final int LINE_STYLE_DOTTED = 4;

    /**
     * Sets the close of borders on page break of this element. <br>
     * "false" means, the borders are treated like spanable text fields. "true" means, the borders are always drawn as they
     * are.
     * 
     * @param closeBorderOnPageBreak true/false
     */
    void setCloseBorderOnPageBreak( boolean closeBorderOnPageBreak );

    /**
     * @return Returns the close of the borders on page break of this element.<br>
     *         "false" means, the borders are treated like spanable text fields. "true" means, the borders are always drawn as
     *         they are.
     */
    boolean isCloseBorderOnPageBreak();

    /**
     * Sets a formula field for property closeBorderOnPageBreak of this element.
     * 
     * @param closeBorderOnPageBreakFormula the formula field
     */
    void setCloseBorderOnPageBreakFormula( FormulaField closeBorderOnPageBreakFormula );

    /**
     * @return Returns the formula field for the property closeBorderOnPageBreak of this element.
     */
    FormulaField getCloseBorderOnPageBreakFormula();

    /**
     * Sets the display of a drop shadow.
     * 
     * @param dropShadow true/false
     */
    void setDropShadow( boolean dropShadow );

    /**
     * @return Returns whether a drop shadow is displayed.
     */
    boolean isDropShadow();

    /**
     * Sets a formula field to determine the display of a drop shadow.
     * 
     * @param dropShadowFormula the formula field
     */
    void setDropShadowFormula( FormulaField dropShadowFormula );

    /**
     * @return Returns the formula field for the property dropShadow.
     */
    FormulaField getDropShadowFormula();

    /**
     * Sets the background color of this element (RGB color).
     * 
     * @param backColor the color
     */
    void setBackColor( int backColor );

    /**
     * @return Returns the background color of this element (RGB color).
     */
    int getBackColor();

    /**
     * Sets a formula field for property backColor of this element.
     * 
     * @param backColorFormula the formula field
     */
    void setBackColorFormula( FormulaField backColorFormula );

    /**
     * @return Returns the formula field for the property backColor of this element.
     */
    FormulaField getBackColorFormula();

    /**
     * Sets the foreground color of the lines (RGB color).
     * 
     * @param foreColor the color
     */
    void setForeColor( int foreColor );

    /**
     * @return Returns the foreground color of the lines (RGB color).
     */
    int getForeColor();

    /**
     * Sets a formula field for property foreColor of this element.
     * 
     * @param foreColorFormula the formula field
     */
    void setForeColorFormula( FormulaField foreColorFormula );

    /**
     * @return Returns the formula field for the property foreColor of this element.
     */
    FormulaField getForeColorFormula();

    /**
     * @return Returns the line style of the bottom line of this element.
     */
    int getBottomLineStyle();

    /**
     * Sets the line style of the bottom line of this element.
     * 
     * @param bottomLineStyle the line style
     */
    void setBottomLineStyle( int bottomLineStyle );

    /**
     * @return Returns the formula field for the property bottomLineStyle of this element.
     */
    FormulaField getBottomLineStyleFormula();

    /**
     * Sets a formula field for property bottomLineStyle of this element.
     * 
     * @param bottomLineStyleFormula the formula field
     */
    void setBottomLineStyleFormula( FormulaField bottomLineStyleFormula );

    /**
     * @return Returns the line style of the top line of this element.
     */
    int getTopLineStyle();

    /**
     * Sets the line style of the top line of this element.
     * 
     * @param topLineStyle the line style
     */
    void setTopLineStyle( int topLineStyle );

    /**
     * @return Returns the formula field for the property topLineStyle of this element.
     */
    FormulaField getTopLineStyleFormula();

    /**
     * Sets a formula field for property topLineStyle of this element.
     * 
     * @param topLineStyleFormula the formula field
     */
    void setTopLineStyleFormula( FormulaField topLineStyleFormula );

    /**
     * Sets the line style of the left line of this element.
     * 
     * @param leftLineStyle the line style
     */
    void setLeftLineStyle( int leftLineStyle );

    /**
     * @return Returns the line style of the left line of this element.
     */
    int getLeftLineStyle();

    /**
     * Sets a formula field for property leftLineStyle of this element.
     * 
     * @param leftLineStyleFormula the formula field
     */
    void setLeftLineStyleFormula( FormulaField leftLineStyleFormula );

    /**
     * @return Returns the formula field for the property leftLineStyle of this element.
     */
    FormulaField getLeftLineStyleFormula();

    /**
     * Sets the line style of the right line of this element.
     * 
     * @param rightLineStyle the line style
     */
    void setRightLineStyle( int rightLineStyle );

    /**
     * @return Returns the line style of the right line of this element.
     */
    int getRightLineStyle();

    /**
     * Sets a formula field for property rightLineStyle of this element.
     * 
     * @param rightLineStyleFormula the formula field
     */
    void setRightLineStyleFormula( FormulaField rightLineStyleFormula );

    /**
     * @return Returns the formula field for the property rightLineStyle of this element.
     */
    FormulaField getRightLineStyleFormula();

    /**
     * Determines whether or not the borders on the left and right should be displayed if this element is displayed on several
     * pages.
     * 
     * @param tightHorizontal true/false
     */
    void setTightHorizontal( boolean tightHorizontal );

    /**
     * Sets a formula field for property tightHorizontal of this element.
     * 
     * @param tightHorizontalFormula the formula field
     */
    void setTightHorizontalFormula( FormulaField tightHorizontalFormula );

    /**
     * @return Returns whether or not the borders on the left and right should be displayed.
     */
    boolean isTightHorizontal();

    /**
     * @return Returns the formula field for the property tightHorizontal of this element.
     */
    FormulaField getTightHorizontalFormula();
}
