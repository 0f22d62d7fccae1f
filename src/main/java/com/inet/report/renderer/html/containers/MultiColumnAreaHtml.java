/*
 * Holds one band of a multi column region, with one SingleColumnContainerHtml per column, each
 * writing into its own stream, plus the column widths and the left edge. Areas form a singly
 * linked list through setNext and next. finish lays the column streams side by side as the cells
 * of a single HtmlTable row written to areaStream. It then hands that stream to the previous
 * underlying appender when there is one, and raises maxY to the lowest column bottom. getMaxY
 * therefore reflects the columns only after finish.
 */
package com.inet.report.renderer.html.containers;

import com.inet.report.renderer.html.HtmlStyledLayout;
import com.inet.report.renderer.html.HtmlTable;
import com.inet.report.util.MemoryStream;

/**
 * 
 * Container storing some section in the columns of a multi column region
 * 
 *
 */
public class MultiColumnAreaHtml {

    private SingleColumnContainerHtml[] columnLayouts;

    private int[] columnWidths;

    /**
     * Receives the finished table; it is either handed to the wrapping appender or copied out
     * through writeContentTo.
     */
    private MemoryStream areaStream = new MemoryStream();

    private boolean finished;

    private MultiColumnAreaHtml nextArea;

    private int maxY;

    private HtmlStyledLayout layout;

    private UnderlyingSectionAppender previouAppender;

    private int posX;

    public MultiColumnAreaHtml( UnderlyingSectionAppender previouAppender, SingleColumnContainerHtml[] columnLayouts,
                                int[] columnWidths, int posX, int maxY ) {
        this.previouAppender = previouAppender;
        this.columnLayouts = columnLayouts;
        this.columnWidths = columnWidths;
        this.maxY = maxY;
        this.posX = posX;
    }

    public SingleColumnContainerHtml getColumnContainer( int columnIndex ) {
        return columnLayouts[columnIndex];
    }

    public MultiColumnAreaHtml next() {
        return nextArea;
    }

    public void setNext( MultiColumnAreaHtml next ) {
        nextArea = next;
    }

    /*
     * Create html table for the section stored in this class
     */
    public void finish() {
        // The finished flag makes repeated calls do nothing, so the table is written and handed on
        // only once.
        if( !finished ) {
            finished = true;
            int[] columnWidthRecalculated = new int[1];
            HtmlTable table = new HtmlTable( layout, areaStream, columnWidths, columnWidthRecalculated, null, false,
                    null, null, posX );
            table.beginRow();
            for( int i = 0; i < columnLayouts.length; i++ ) {
                if( columnLayouts[i] != null ) {
                    // Each column's underlaid region is closed before its stream is copied into a
                    // cell, so content that region still holds lands in the cell.
                    columnLayouts[i].closeUnderlayedRegion();
                    table.writeSimpleCellWithContent( columnLayouts[i].getStream() );
                }
            }
            table.finishRow();
            table.finishTable();
            // With a wrapping underlying appender, the table goes to it as overlapping content and
            // its region is closed; otherwise areaStream stays here and the owning container
            // copies it out.
            if( previouAppender != null ) {
                previouAppender.writeOverlappingStream( areaStream );
                previouAppender.closeUnderlayedRegion();
            }

            // maxY becomes the largest of the starting value and every column bottom; for example,
            // a start of 100 with columns ending at 180 and 240 gives 240.
            for( int i = 0; i < columnLayouts.length; i++ ) {
                int maxY = columnLayouts[i].getMaxY();
                if( maxY > this.maxY ) {
                    this.maxY = maxY;
                }
            }
        }

    }

    int getMaxY() {
        return maxY;
    }

    /**
     * Copies the table written by finish, so it is meaningful only after finish has run.
     */
    void writeContentTo( MemoryStream output ) {

        areaStream.writeTo( output );
    }

    UnderlyingSectionAppender getPrevAppender() {
        return previouAppender;
    }

    public void setMaxY( int maxY ) {
        this.maxY = maxY;
    }
}
