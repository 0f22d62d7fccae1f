package com.inet.report;

/**
 * Base class for the pieces of a crosstab layout grid. Position is given by row and column, and
 * rowSpan and colSpan are at least 1, so a plain element covers one cell.
 */
public abstract class CrossTabLayoutElement extends Element implements Cloneable {

    /** the table */
    CrossTab    table;

    /** x offset of cell */
    int         xOffset;

    /** y offset of cell */
    int         yOffset;

    /** size flags */
    int         sizeFlags;

    /** column index */
    int         column;

    /** row index */
    int         row;

    /** row span */
    int         rowSpan    = 1;

    /** column span */
    int         colSpan    = 1;

    /** top border type */
    Line        topBorder;

    /** bottom border type */
    Line        bottomBorder;

    /**
     * @param type the element type
     * @param table the crosstab
     */
    CrossTabLayoutElement( int type, CrossTab table ) {
        super( type, table );
        this.table = table;
    }

    /**
     * @see com.inet.report.Element#getTypeAsString()
     */
    @Override
    public String getTypeAsString() {
        // The type codes 201 to 206 are the crosstab layout kinds. Any other code falls back to
        // the generic name from Element.
        switch( type ) {
            case 201:
                return "crosstab layout cell";
            case 202:
                return "crosstab layout text";
            case 203:
                return "crosstab layout back";
            case 204:
                return "crosstab layout fld.";
            case 205:
                return "crosstab layout link";
            case 206:
                return "crosstab layout bdr.";
            default:
                return super.getTypeAsString();
        }
    }

    /**
     * Fills every grid slot covered by this element's span, except its own top-left slot, with a
     * placeholder cell that points back to parent. For example, row 2, column 3 with colSpan 2 and
     * rowSpan 1 fills only slot [2][4]. The span must lie inside table.layoutCells, or the store
     * throws ArrayIndexOutOfBoundsException.
     */
    void linkSpannedCells( CrossTabLayoutElement parent ) {
        if( colSpan > 1 || rowSpan > 1 ) {
            for( int c = 0; c < colSpan; c++ ) {
                for( int r = 0; r < rowSpan; r++ ) {
                    // The origin slot is skipped because the element itself occupies it.
                    if( c != 0 || r != 0 ) {
                        CrossTabCell et = new CrossTabCell( table );
                        et.row = row + r;
                        et.column = column + c;
                        et.primaryElement = parent;
                        table.layoutCells[row + r][column + c] = et;
                    }
                }
            }
        }
    }

    /**
     * Get the root element of this element.
     *
     * @return the root element.
     * @see #getPrimaryElement()
     */
    CrossTabLayoutElement getRootElement() {
        // A plain element is its own root. Spanned placeholder cells are expected to override this
        // and resolve to their primary element.
        return this;
    }

    /**
     * Get the parent element of this element.
     *
     * @return the parent element if there is one or null
     */
    CrossTabLayoutElement getPrimaryElement() {
        // Null means this element is not a placeholder for another cell.
        return null;
    }

    @Override
    protected Object clone() {
        // The class implements Cloneable, so the catch branch never runs. The copy is shallow, so
        // table and both borders stay shared with the original.
        try {
            return super.clone();
        } catch( CloneNotSupportedException e ) {
            // not possible
            return null;
        }
    }

    /**
     * Get the basic width without borders.
     *
     * @return the basic widht.
     */
    int getBaseWidth() {
        return this.width;
    }

    /**
     * Get the basic height without borders.
     *
     * @return the basic height.
     */
    int getBaseHeight() {
        return this.height;
    }

    /**
     * Get width of the top border or 0 if no top border exists.
     *
     * @return the width of the top border.
     */
    int getTopBorderWidth() {
        return topBorder != null ? topBorder.getLineWidth() : 0;
    }

    /**
     * Get width of the bottom border or 0 if no bottom border exists.
     *
     * @return the width of the bottom border.
     */
    int getBottomBorderWidth() {
        return bottomBorder != null ? bottomBorder.getLineWidth() : 0;
    }

    /**
     * @see com.inet.report.Element#getWidth()
     */
    @Override
    public int getWidth() {
        // The width includes the top border's line width, not the bottom border's. The height
        // below includes only the bottom border.
        return this.width + getTopBorderWidth();
    }

    /**
     * @see com.inet.report.Element#getHeight()
     */
    @Override
    public int getHeight() {
        return this.height + getBottomBorderWidth();
    }

    /**
     * @see com.inet.report.Element#getLeftMargin()
     */
    @Override
    public int getLeftMargin() {
        // Crosstab layout elements never report margins. Their spacing comes only from the border
        // widths added in getWidth and getHeight.
        return 0;
    }

    /**
     * @see com.inet.report.Element#getRightMargin()
     */
    @Override
    public int getRightMargin() {
        return 0;
    }

    /**
     * @see com.inet.report.Element#getTopMargin()
     */
    @Override
    public int getTopMargin() {
        return 0;
    }

    /**
     * @see com.inet.report.Element#getBottomMargin()
     */
    @Override
    public int getBottomMargin() {
        return 0;
    }

    /**
     * @see com.inet.report.Element#paramString()
     */
    @Override
    public String paramString() {
        // The text is only for debugging. The word SUPPPRESSED is written exactly as shown, so
        // keep it if anything matches on it.
        return (this.suppressed ? "SUPPPRESSED " : "") + "CrossTabLayoutElement r/c:[" + row + "/" + column + "] " + getTypeAsString() + " " + " @" + "(" + this.x + ',' + this.y + ")" + ":" + this.width + 'x' + this.height + " rowspan:" + rowSpan + " " + " colspan:" + colSpan;
    }

}
