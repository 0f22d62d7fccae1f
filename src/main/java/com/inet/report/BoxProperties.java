package com.inet.report;

/**
 * This interface declares properties for an Altair element of type "box".
 * 
 */
public interface BoxProperties {

    /**
     * Sets the close Of Borders on page break of this element.<br>
     * "false" means the borders are treated like spanable text fields. "true" means the borders are always drawn as they
     * are.
     * 
     * @param closeBorderOnPageBreak true/false
     */
    void setCloseBorderOnPageBreak( boolean closeBorderOnPageBreak );

    /**
     * Returns the closeBorderOnPageBreak property of this element.<br>
     * "false" means the borders are treated like spanable text fields. "true" means the borders are always drawn as they
     * are.
     * 
     * @return whether the borders can be closed on a page break of this element
     */
    boolean isCloseBorderOnPageBreak();

    /**
     * Sets a formula field for the property closeBorderOnPageBreak of this element.
     * 
     * @param closeBorderOnPageBreakFormula the formula field
     */
    void setCloseBorderOnPageBreakFormula( FormulaField closeBorderOnPageBreakFormula );

    /**
     * Returns the formula field for the property closeBorderOnPageBreak of this element.
     * 
     * @return the formula field
     */
    FormulaField getCloseBorderOnPageBreakFormula();

    /**
     * Sets whether to display a drop shadow.
     * 
     * @param dropShadow true/false
     */
    void setDropShadow( boolean dropShadow );

    /**
     * Returns whether a drop shadow is displayed.
     * 
     * @return whether a drop shadow is displayed
     */
    boolean isDropShadow();

    /**
     * Sets a formula field to determine the display of a drop shadow.
     * 
     * @param dropShadowFormula the formula field
     */
    void setDropShadowFormula( FormulaField dropShadowFormula );

    /**
     * Returns the formula field for the property dropShadow.
     * 
     * @return the formula field
     */
    FormulaField getDropShadowFormula();

    /**
     * Sets the background color of this element (RGB value).
     * 
     * @param backColor the color
     */
    void setBackColor( int backColor );

    /**
     * Returns the background color of this element as an RGB value.
     * 
     * @return the background color
     */
    int getBackColor();

    /**
     * Sets a formula field for the property backColor of this element.
     * 
     * @param backColorFormula the formula field
     */
    void setBackColorFormula( FormulaField backColorFormula );

    /**
     * Returns the formula field for the property backColor of this element.
     * 
     * @return the formula field
     */
    FormulaField getBackColorFormula();

    /**
     * Returns the height of the ellipse arcs for the corner rounding in 1/1440 inch.
     * 
     * @return the height [twips]
     */
    int getCornerEllipseHeight();

    /**
     * Sets the height of the ellipse arcs for the corner rounding in 1/1440 inch.
     * 
     * @param newValue the height [twips]
     */
    void setCornerEllipseHeight( int newValue );

    /**
     * Returns the width of the ellipse arcs for the corner rounding in 1/1440 inch.
     * 
     * @return the width [twips]
     */
    int getCornerEllipseWidth();

    /**
     * Sets the width of the ellipse arcs for the corner rounding in 1/1440 inch.
     * 
     * @param newValue the width [twips]
     */
    void setCornerEllipseWidth( int newValue );
}
