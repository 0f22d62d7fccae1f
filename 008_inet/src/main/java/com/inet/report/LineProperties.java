package com.inet.report;

/**
 * Isolates all property setting methods to lines from the report itself
 */
public interface LineProperties {

    /**
     * Defines the line settings: color, suppression, end section, line style and geometry.
     */
    public void setForeColor( int color );

    public int getForeColor();

    public void setSuppress( boolean bool );

    public boolean isSuppress();

    public void setSuppressFormula( FormulaField formula );

    /**
     * Getter method for the FormulaField containing the formula which
     * determines if this line shall be suppressed or not.
     * 
     * @return the FormulaField containing the formula which determines if this
     * line shall be suppressed or not.
     */
    public FormulaField getSuppressFormula();

    /**
     * A null end section means the line ends inside its own section.
     */
    public Section getEndSection();

    /*
     * Accepts a section. The current line will extend its lower boundary to the bottom of the given section.
     */
    public void setEndSection( Section sec );

    /**
     * Mark line to be extended to the end of section when printing
     * 
     * @param extendToBottomOfSectionWhenPrinting if true, the line will be
     * extended to the end of section
     */
    public void setExtendToBottomOfSectionWhenPrinting( boolean extendToBottomOfSectionWhenPrinting );

    /**
     * Determines, whether the line should be extended to the end of the section
     * 
     * @return true, if the line's height should be extended to the end of the section
     */
    public boolean isExtendToBottomOfSectionWhenPrinting();

    /**
     * Determines, whether the line should be extended to the end of the section
     * 
     * @return true, if the line's height should be extended to the end of the section
     */
    public boolean getExtendToBottomOfSectionWhenPrinting();

    /**
     * Thickness value is passed through unchanged.
     */
    public void setLineWidth( int thickness );

    public int getLineWidth();

    public void setLineStyle( int lineStyle );

    public int getLineStyle();

    // Geometry methods

    public void setX2( int x2 );

    /**
     * With an end section set, the end point is measured against that section.
     */
    public int getX2();

    public void setY2( int y2 );

    public int getY2();

    public void setX( int x );

    public int getX();

    public void setY( int y );

    public int getY();

    public void setWidth( int width );

    public int getWidth();

    public void setHeight( int height );

    public int getHeight();
}
