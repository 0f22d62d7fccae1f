package com.inet.report;

/**
 * A class for formatting the cells of a spreadsheet.
 * 
 */
public class CellFormat {

    /**
     * formatId and lineStyle use -1 for "not set". Both autoSize and visible start as true.
     */
    private int formatId = -1;
    private boolean autoSize = true;
    private int horizontalAlign;
    private int verticalAlign;
    private int fontId;
    private int fontColor;
    private int backgroundColor;
    private int lineStyle = -1;
    private boolean visible = true;

    /**
     * One style per border direction, indexed by direction, with -1 meaning not set. There are six
     * slots at first, and setBorderStyle grows the array on demand.
     */
    private int[] borderStyles = new int[] { -1, -1, -1, -1, -1, -1 };

    void copyFrom( CellFormat source ) {
        setFormatId( source.getFormatId() );

        setAutoSize( source.isAutoSize() );
        setHorizontalAlign( source.getHorizontalAlign() );
        setVerticalAlign( source.getVerticalAlign() );
        setFontId( source.getFontId() );
        setBackgroundColor( source.getBackgroundColor() );
        setFontColor( source.getFontColor() );
        setLineStyle( source.getLineStyle() );
        setVisible( source.isVisible() );
    }

    /**
     * Sets the id of the CellFormat.
     * 
     * @param formatId
     *            The id of the format.
     */
    void setFormatId( int formatId ) {
        this.formatId = formatId;
    }

    /**
     * Gets the id of the CellFormat.
     * 
     * @return The id of the format, -1 if not set.
     */
    int getFormatId() {
        return formatId;
    }

    /**
     * Switch the auto sizing for this cell on or off.
     * 
     * @param autoSize
     *            true if the cell should be auto sized.
     */
    void setAutoSize( boolean autoSize ) {
        this.autoSize = autoSize;
    }

    /**
     * Returns if this cell should be auto sized.
     * 
     * @return true if the cell should be auto sized.
     */
    boolean isAutoSize() {
        return autoSize;
    }

    /**
     * Sets the horizontal alignment for the text in this cell.
     * 
     * @param lineAlign
     *            The horizontal alignment for the text in this cell.
     */
    void setHorizontalAlign( int lineAlign ) {
        this.horizontalAlign = lineAlign;
    }

    /**
     * Gets the horizontal alignment for the text in this cell.
     * 
     * @return The horizontal alignment for the text in this cell.
     */
    int getHorizontalAlign() {
        return horizontalAlign;
    }

    /**
     * Sets the vertical alignment for the text in this cell.
     * 
     * @param verticalAlign
     *            The vertical alignment for the text in this cell.
     */
    void setVerticalAlign( int verticalAlign ) {
        this.verticalAlign = verticalAlign;
    }

    /**
     * Gets the vertical alignment for the text in this cell.
     * 
     * @return The vertical alignment for the text in this cell.
     */
    int getVerticalAlign() {
        return verticalAlign;
    }

    /**
     * Sets the font id for the cell.
     * 
     * @param fontId
     *            Sets the font id for the cell.
     */
    void setFontId( int fontId ) {
        this.fontId = fontId;
    }

    /**
     * Gets the font id for the cell.
     * 
     * @return The font id for the cell.
     */
    int getFontId() {
        return fontId;
    }

    /**
     * Sets the color for the font in this cell.
     * 
     * @param fontColor
     *            The color for the font.
     */
    void setFontColor( int fontColor ) {
        this.fontColor = fontColor;
    }

    /**
     * Gets the color for the font in this cell.
     * 
     * @return The color for the font.
     */
    int getFontColor() {
        return fontColor;
    }

    /**
     * Sets the color for the background in this cell.
     * 
     * @param backgroundColor
     *            The color for the background.
     */
    void setBackgroundColor( int backgroundColor ) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Gets the color for the background in this cell.
     * 
     * @return The color for the background.
     */
    int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Sets the line style of this cell.
     * 
     * @param lineColor
     *            The line style, -1 if not set.
     */
    void setLineStyle( int lineColor ) {
        this.lineStyle = lineColor;
    }

    /**
     * Gets the line style of this cell.
     * 
     * @return The line style, -1 if not set.
     */
    int getLineStyle() {
        return lineStyle;
    }

    /**
     * Gets the visible state of the text inside this cell.
     * 
     * @return The visible state of the text inside this cell.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Sets the visibility for the text of this cell.
     * 
     * @param visible
     *            The visibility for the text of this cell.
     */
    public void setVisible( boolean visible ) {
        this.visible = visible;
    }

    /**
     * Get CellFormat border style for a direction.
     * 
     * @param direction
     *            the index of the border
     * @return int border style of a direction, -1 not set
     */
    int getBorderStyle( int direction ) {
        // A direction past the end of the array reads as -1 instead of throwing. direction must
        // not be negative.
        int style = -1;
        if( direction < borderStyles.length ) {
            style = borderStyles[direction];
        }
        return style;
    }

    /**
     * Set CellFormat border style internal with a direction.
     * 
     * @param direction
     *            the index of the border
     * @param style
     *            border style of a direction, -1 not set
     */
    void setBorderStyle( int direction, int style ) {
        // check internal array for size
        if( direction >= borderStyles.length ) {
            // resize array
            int[] tmpBorderStyles = new int[direction + 1];
            // The array grows to exactly direction + 1 slots, and every new slot is set to -1.
            // Example: setting direction 8 on six slots gives nine, with slots 6 and 7 set to -1.
            System.arraycopy( borderStyles, 0, tmpBorderStyles, 0, borderStyles.length );
            // set missing direction to default
            for( int idx = borderStyles.length; idx < tmpBorderStyles.length; idx++ ) {
                tmpBorderStyles[idx] = -1;
            }
            borderStyles = tmpBorderStyles;
        }
        // internal set
        borderStyles[direction] = style;
    }
}
