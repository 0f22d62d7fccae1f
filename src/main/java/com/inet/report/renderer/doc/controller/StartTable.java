/*
 * Records a table start as an operation that can be replayed later. The constructor captures the
 * origin, column widths, row heights, adornment, link and tool tip, and draw forwards them
 * unchanged to TableLayout.startTable. After construction only y can change, through the
 * package-private setY, so code in this package can shift the table vertically before it is drawn.
 */
package com.inet.report.renderer.doc.controller;

import com.inet.report.ReportException;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.TableLayout;

import java.util.Arrays;

import javax.annotation.Nonnull;

public class StartTable extends TableLayoutOperation {
    private final int x;
    private int y;
    /**
     * The width and height arrays are stored as passed and not copied. The getters hand out these
     * same arrays, so any change to their contents alters what draw sends to the layout.
     */
    private final int[] colWidths;
    private final int[] rowHeights;
    private final Adornment adornment;
    private final String url;
    private final String toolTip;

    public StartTable( int x, int y, int[] colWidths, int[] rowHeights, Adornment adornment, String url, String toolTip) {
        super();
        this.x = x;
        this.y = y;
        this.colWidths = colWidths;
        this.rowHeights = rowHeights;
        this.adornment = adornment;
        this.url = url;
        this.toolTip = toolTip;

    }

    /* (non-Javadoc)
     * @see com.inet.report.renderer.doc.controller.TableLayoutOperation#draw(com.inet.report.renderer.doc.TableLayout)
     */
    @Override
    void draw(@Nonnull TableLayout tableLayout) throws ReportException {
        tableLayout.startTable(this.x, this.y, this.colWidths, this.rowHeights, this.adornment, this.url, this.toolTip);
    }

    /**
     * @return the x
     */
    public int getX() {
        return this.x;
    }

    /**
     * @return the y
     */
    public int getY() {
        return this.y;
    }

    /**
     * @return the colWidths
     */
    public int[] getColWidths() {
        return this.colWidths;
    }

    /**
     * @return the rowHeights
     */
    public int[] getRowHeights() {
        return this.rowHeights;
    }

    /**
     * @return the adornment
     */
    public Adornment getAdornment() {
        return this.adornment;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Only the position and sizes are printed; adornment, url and tool tip are left out. For
        // example, x 10, y 20, widths {100,200} and heights {50} give
        // StartTable[x:10|y:20|colWidths:[100, 200]|rowHeights:[50]].
        StringBuilder buf = new StringBuilder();
        buf.append( "StartTable" );
        buf.append( '[' );
        buf.append( "x:" );
        buf.append( this.x );
        buf.append( '|' );
        buf.append( "y:" );
        buf.append( this.y );
        buf.append( '|' );
        buf.append( "colWidths:" );
        buf.append( Arrays.toString( this.colWidths ) );
        buf.append( '|' );
        buf.append( "rowHeights:" );
        buf.append( Arrays.toString( this.rowHeights ) );
        buf.append( ']' );
        return buf.toString();
    }

    /**
     * @param y the y to set
     */
    void setY( int y ) {
        this.y = y;
    }

    String getUrl() {
        return this.url;
    }

    String getToolTip() {
        return this.toolTip;
    }


}
