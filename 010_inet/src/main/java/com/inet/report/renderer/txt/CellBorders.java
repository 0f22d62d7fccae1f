package com.inet.report.renderer.txt;

import com.inet.report.renderer.doc.DocStyle;

import java.util.ArrayList;

/**
 * Holds all the borders of the Cell.
 *
 * @see PageWriter#getHorizontalBorders()
 * @see PageWriter#getVerticalBorders()
 */
public class CellBorders
{

    private PageWriter pageWriter;

    private TextPageRenderer layout;

    private char[][] rows;

    private ArrayList<BorderSegment> horizontalBorders;

    private ArrayList<BorderSegment> verticalBorders;

    private char[] emptyRow;

    private int charWidth;

    /**
     * The one Border Segment.
     */
    static final class BorderSegment
    {

        private int x1;

        private int y1;

        private int x2;

        private int y2;

        /**
         * @return the x1.
         */
        public int getX1()
        {
            return x1;
        }

        /**
         * @param x1 The x1 to set.
         */
        public void setX1( int x1 )
        {
            this.x1 = x1;
        }

        /**
         * @return the y1.
         */
        public int getY1()
        {
            return y1;
        }

        /**
         * @param y1 The y1 to set.
         */
        public void setY1( int y1 )
        {
            this.y1 = y1;
        }

        /**
         * @return Returns the x2.
         */
        public int getX2()
        {
            return x2;
        }

        /**
         * @param x2 The x2 to set.
         */
        public void setX2( int x2 )
        {
            this.x2 = x2;
        }

        /**
         * @return Returns the y2.
         */
        public int getY2()
        {
            return y2;
        }

        /**
         * @param y2 The y2 to set.
         */
        public void setY2( int y2 )
        {
            this.y2 = y2;
        }
    }

    /**
     * Constructor
     */
    CellBorders( TxtDocumentWriter document )
    {
        // Needs startDocument to have run. The border lists are the PageWriter's own, so segments
        // added here are drawn when the page ends.
        this.pageWriter = document.getPageWriter();
        this.layout = (TextPageRenderer)document.getLayout();
        this.rows = pageWriter.getRows();
        this.verticalBorders = pageWriter.getVerticalBorders();
        this.horizontalBorders = pageWriter.getHorizontalBorders();
        this.emptyRow = pageWriter.getEmptyRow();
        this.charWidth = pageWriter.getCharWidth();
    }

    /**
     * Adds the Cell borders to the buffers.
     *
     * @param x1     Left x-axis (twips)
     * @param y1     Top y-axis (twips)
     * @param x2     Right x-axis (twips)
     * @param y2     Bottom y-axis (twips)
     * @param format holds the styles of the left, right, top and bottom line.
     */
    protected final void addCellBorders( int x1, int y1, int x2, int y2, DocStyle format )
    {
        addBorder( x1, y1, x1, y2, format.getLeftStyle() );
        // The right border is moved one character left so it lands in the cell's last column, not
        // the next cell's first.
        addBorder( x2 - charWidth, y1, x2 - charWidth, y2, format.getRightStyle() );
        addBorder( x1, y1, x2, y1, format.getTopStyle() );
        addBorder( x1, y2, x2, y2, format.getBottomStyle() );
    }

    /**
     * Adds the Borders to the buffer.
     *
     * @param x1     The left x value
     * @param y1     The top y value
     * @param x2     The right x value
     * @param y2     The bottom y value
     * @param border the border style, 0 for no border
     */
    protected final void addBorder( int x1, int y1, int x2, int y2, int border )
    {
        // 0 means no border; every other style gives the same '-' or '|'.
        if( border == 0 )
        {
            return;
        }
        BorderSegment bs = new BorderSegment();
        bs.setX1( layout.toColumn( x1 ) );
        bs.setY1( toRow( y1 ) );
        bs.setX2( layout.toColumn( x2 ) );
        bs.setY2( toRow( y2 ) );
        // Same column means vertical; this includes a single-point segment. A column at or past
        // the row length is dropped.
        if( bs.getX1() == bs.getX2() )
        {
            if( bs.getX1() < emptyRow.length )
            {
                verticalBorders.add( bs );
            }
            return;
        }
        // Same row means horizontal; a segment that is neither is discarded.
        if( bs.getY1() == bs.y2 )
        {
            // insert sorted by row, searching from the end
            int index = horizontalBorders.size() - 1;
            // Inserting after entries of equal row keeps ascending order, which writePage consumes
            // from the front.
            while( index >= 0 && bs.getY1() < horizontalBorders.get( index ).getY1() )
            {
                --index;
            }

            horizontalBorders.add( index + 1, bs );
            return;
        }
    }

    /**
     * Gets cell-coordinates of a point.
     *
     * @param y The y value.
     * @return the integer value of the row.
     */
    private final int toRow( int y )
    {
        // Limited to rows.length so a bottom-edge row cannot go further past the row array.
        return Math.min( layout.toRow( y ), rows.length );
    }
}
