package com.inet.report;

/**
 * This interface defines the basic functionality of vertical lines (including any available attributes) when used by
 * the AbstractLineElement class (i.e. Lines and Boxes). Since the box and line objects share a lot of functionality,
 * this interface was created to enable to write the code that is common to all this elements in an un-duplicated way.
 */
public interface LineProperties
{

    /**
     * Sets the foreground color of the output. This attribute works in combination with the color attribute <code>
     * setForeColor(int)</code>.
     * 
     * @param fontColor
     *            the color of the subreported text or picture
     */
    public void setForeColor( int fontColor );

    /**
     * Returns the currently set foreground colors of the element's text or picture as an RGB-value. See also <code>
     * setForeColor(int)</code>.
     * 
     * @return the currently set foreground colors of the subreported element as an RGB-value
     */
    public int getForeColor();

    /**
     * Determines whether an element is suppressed (does not affect prefetching, but influences display) or not. If
     * <code>true</code>, the element does not appear in the output and any existing errors are hidden. If <code>
     * false</code>, the element is always visible. Using the element's <code>setSuppressFormula(FormulaField)</code> of
     * the element's method, you can make sure that an element is suppressed depending on a defined Formula.
     * 
     * @param suppress
     *            <code>true</code>, if the element is to be suppressed; otherwise <code>false</code>.
     */
    public void setSuppress( boolean suppress );

    /**
     * Returns <code>true</code> if the element is suppressed (does not affect prefetching, but influences display),
     * <code>false</code> otherwise. If true, then the element does not appear in the output and any existing errors are
     * hidden. If false, the element is always visible.
     * 
     * @return <code>true</code>, if the element is suppressed; otherwise <code>false</code>.
     * @see #setSuppress(boolean)
     */
    public boolean isSuppress();

    /**
     * Sets a formula field which returns <code>true</code> if the element is suppressed. Thus the element can be
     * suppressed in dependence on the combination of the element's properties or (data) fields.
     * 
     * @param suppressFormula
     *            the formula field containing a boolean formula
     */
    public void setSuppressFormula( FormulaField suppressFormula );

    /**
     * Returns the formula field which returns <code>true</code> if the element is suppressed. Thus the element can be
     * suppressed in dependence on the combination of the element's properties or (data) fields.
     * 
     * @return the formula field containing a boolean formula
     */
    public FormulaField getSuppressFormula();

    /**
     * Returns the section until which a vertical line in a separated column is to be extended or <code>null</code> if
     * the property is not set.
     * 
     * @return the property EndSection
     */
    public Section getEndSection();

    /**
     * Sets the section until which a vertical line in a separated column is to be extended. If you set the property to
     * <code>null</code> the line is extended over the complete column region.
     * 
     * @param endSection
     *            the property EndSection
     */
    public void setEndSection( Section endSection );

    /**
     * Sets the value which determines whether a custom column line is to be drawn until the bottom of its section
     * extends. The section is extended if it exceeds the original height to shift other elements. Note that with the
     * property set to <code>true</code> the property <code>EndSection</code> is ignored.
     * 
     * @param extend
     *            the property ExtendToBottomOfSectionWhenPrinting
     */
    public void setExtendToBottomOfSectionWhenPrinting( boolean extend );

    /**
     * Determines whether a custom column line is to be drawn until the bottom of its section extends. The section is
     * extended if it exceeds the original height to shift other elements. Note that with the property set to <code>
     * true</code> the property <code>EndSection</code> is ignored.
     * 
     * @return the property ExtendToBottomOfSectionWhenPrinting
     */
    public boolean isExtendToBottomOfSectionWhenPrinting();

    /**
     * Sets the line width in 1/20 of a point. This attribute works in combination with the border attributes <code>
     * setBorderFit(boolean)</code>, <code>setBorderFitOffset(int)</code> and <code>setBorderShrinkLevel(int)</code> .
     * 
     * @param width
     *            the wight of the box's border
     */
    public void setLineWidth( int width );

    /**
     * Returns the currently set line width of a box's border in 1/20 of a point. This attribute works in combination
     * with the border attributes <code>setBorderFit(boolean)</code>, <code>setBorderFitOffset(int)</code> and <code>
     * setBorderShrinkLevel(int)</code> .
     * 
     * @return the currently set line width of a box's border in 1/20 of a point
     */
    public int getLineWidth();

    /**
     * Sets the line style for the border which refers to one of the constants <code>DOTTED</code>, <code>DOUBLE</code>,
     * <code>SOLID</code>, or <code>null</code>. This attribute works in combination with the border attributes <code>
     * setBorderFit(boolean)</code>, <code>setBorderFitOffset(int)</code> and <code>setBorderShrinkLevel(int)</code> .
     * 
     * @param style
     *            the line style
     */
    public void setLineStyle( int style );

    /**
     * Returns the line style for the border which can be one of the constants <code>DOTTED</code>, <code>DOUBLE</code>,
     * <code>SOLID</code>, or <code>null</code>.
     * 
     * @return the line style
     */
    public int getLineStyle();

    /**
     * Specifies the x-coordinate of the element's end point. This attribute works in combination with all border
     * attributes.
     * 
     * @param x
     *            the x-coordinate of the element's end point
     */
    public void setX2( int x );

    /**
     * Returns the element end point's x-coordinate.
     * 
     * @return the element end point's x-coordinate
     */
    public int getX2();

    /**
     * Specifies the y-coordinate of the element's end point. This attribute works in combination with all border
     * attributes.
     * 
     * @param y
     *            the y-coordinate of the element's end point
     */
    public void setY2( int y );

    /**
     * Returns the element end point's y-coordinate.
     * 
     * @return the element end point's y-coordinate
     */
    public int getY2();

    /**
     * Specifies the x position of the element on the horizontal axis of a <Element subreport> XML section. Positions are
     * specified in 1/20 point. This attribute works in combination with the <code>setY(int)</code> attribute, which
     * specifies the vertical position of the element.
     * 
     * @param xPos
     *            the x position of the element
     */
    public void setX( int xPos );

    /**
     * Gets the x position of the element on the horizontal axis of a <Element subreport> XML section. Positions are
     * specified in 1/20 point. This attribute works in combination with the <code>setY(int)</code> attribute, which
     * specifies the vertical position of the element.
     * 
     * @return the x position of the element
     */
    public int getX();

    /**
     * Specifies the y position of the element on the vertical axis of an <Element subreport> XML section. Positions are
     * specified in 1/20 point. This attribute works in combination with the <code>setX(int)</code> attribute, which
     * specifies the horizontal position of the element.
     * 
     * @param yPos
     *            the y position of the element
     */
    public void setY( int yPos );

    /**
     * Gets the y position of the element on the vertical axis of a <Element subreport> XML section. Positions are
     * specified in 1/20 point. This attribute works in combination with the <code>setX(int)</code> attribute, which
     * specifies the horizontal position of the element.
     * 
     * @return the y position of the element
     */
    public int getY();

    /**
     * Sets the element length. This attribute works in combination with the size attributes <code>setX(int)</code> and
     * <code>setY(int)</code>.
     * 
     * @param length
     *            the width of the element
     */
    public void setWidth( int length );

    /**
     * Returns the element length. This attribute works in combination with the size attributes <code>setX(int)</code>
     * and <code>setY(int)</code>.
     * 
     * @return the element length
     */
    public int getWidth();

    /**
     * Specifies the element height. This attribute works in combination with the size attributes <code>setX(int)</code>
     * and <code>setY(int)</code>.
     * 
     * @param height
     *            the height of the element
     */
    public void setHeight( int height );

    /**
     * Returns the specified element height. This attribute works in combination with the size attributes <code>
     * setX(int)</code> and <code>setY(int)</code>.
     * 
     * @return the height of the element
     */
    public int getHeight();

}
