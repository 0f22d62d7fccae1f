package com.inet.report.renderer.txt;

import com.inet.report.renderer.doc.Adornment;

import java.util.ArrayList;

/**
 * Render LineBox
 */
public class TXTLineBox
{

    private TXTDocument txtDocument;

    private TXTStyledLayout layout;

    private char[][] page;

    private ArrayList<TxtLine> linesHorizontal;

    private ArrayList<TxtLine> linesVertical;

    private char[] emptyLine;

    private int charWidth;

    /**
     * Datacontainer of a TxtLine
     */
    final static class TxtLine
    {

        private int x1;

        private int y1;

        private int x2;

        private int y2;

        /**
         * @return the firstpoint of x
         */
        public int getX1()
        {
            return x1;
        }

        /**
         * Set the firstpoint of x
         * 
         * @param x1
         *            the x to set
         */
        public void setX1( int x1 )
        {
            this.x1 = x1;
        }

        /**
         * @return the firstpoint of y
         */
        public int getY1()
        {
            return y1;
        }

        /**
         * Set the firstpoint of y
         * 
         * @param y1
         *            the y to set
         */
        public void setY1( int y1 )
        {
            this.y1 = y1;
        }

        /**
         * @return the endpoint of x
         */
        public int getX2()
        {
            return x2;
        }

        /**
         * Set the endpoint of x
         * 
         * @param x2
         *            the x to set
         */
        public void setX2( int x2 )
        {
            this.x2 = x2;
        }

        /**
         * @return the endpoint of y
         */
        public int getY2()
        {
            return y2;
        }

        /**
         * Set the endpoint of y
         * 
         * @param y2
         *            the y to set
         */
        public void setY2( int y2 )
        {
            this.y2 = y2;
        }

    }

    /**
     * Create a line box renderer for the current document
     * 
     * @param writer
     *            The {@link TXTDocumentWriter}
     */
    TXTLineBox( TXTDocumentWriter writer )
    {

        // Must be created after startDocument, because the document is taken from the writer.
        // Page, line lists, empty line and char width are read once here, so a later change in the
        // document is not seen.
        txtDocument = writer.getTXTDocument();
        layout = (TXTStyledLayout)writer.getLayout();
        page = txtDocument.getPage();
        linesVertical = txtDocument.getLinesVertical();
        linesHorizontal = txtDocument.getLinesHorizontal();
        emptyLine = txtDocument.getEmptyLine();
        charWidth = txtDocument.getCharWidth();
    }

    /**
     * write a box with 4 lines (top, bottom, left, right)
     * 
     * @param x1
     *            start x
     * @param y1
     *            start y
     * @param x2
     *            end x
     * @param y2
     *            end y
     * @param border
     *            border to write
     */
    protected final void writeBox( int x1, int y1, int x2, int y2, Adornment border )
    {
        writeLine( x1, y1, x1, y2, border.getLeftStyle() );
        // The right edge is drawn one character width left of x2, so the vertical line falls in
        // the last column inside the box rather than the column after it.
        writeLine( x2 - charWidth, y1, x2 - charWidth, y2, border.getRightStyle() );
        // Top and bottom run the full width from x1 to x2, so they meet both vertical edges.
        writeLine( x1, y1, x2, y1, border.getTopStyle() );
        writeLine( x1, y2, x2, y2, border.getBottomStyle() );
    }

    /**
     * write a line
     * 
     * @param x1
     *            start x
     * @param y1
     *            start y
     * @param x2
     *            end x
     * @param y2
     *            end y
     * @param style
     *            style of the Line
     */
    protected final void writeLine( int x1, int y1, int x2, int y2, int style )
    {
        // Style 0 means no line; nothing is recorded.
        if( style == 0 )
        {
            return;
        }
        TxtLine line = new TxtLine();
        line.setX1( layout.calcXPos( x1 ) );
        line.setY1( calcYPosLine( y1 ) );
        line.setX2( layout.calcXPos( x2 ) );
        line.setY2( calcYPosLine( y2 ) );
        // Compared after conversion to character cells. Ends in the same column make a vertical
        // line, kept only if that column lies within the line width. Otherwise only lines with
        // both ends in the same row are kept; slanted lines are dropped.
        if( line.getX1() == line.getX2() )
        {
            // verticale Linie
            if( line.getX1() < emptyLine.length )
            {
                // nur verticale Linien innerhalb der Zeilenbreite
                linesVertical.add( line );
            }
        }
        else
        {
            // horizontale Linie
            if( line.getY1() == line.y2 )
            {
                // Insertion from the end keeps linesHorizontal ascending by Y. A line with equal Y
                // goes after the existing ones, so drawing order among them is kept. When lines
                // arrive in Y order, the first comparison already matches.
                for( int i = linesHorizontal.size() - 1; i >= 0; i-- )
                {
                    // Linien nach Y-Position aufsteigend sortieren
                    TxtLine item = linesHorizontal.get( i );
                    if( line.getY1() >= item.getY1() )
                    {
                        linesHorizontal.add( i + 1, line );
                        return;
                    }
                }
                // Smaller Y than every stored line, or an empty list: goes to the front.
                linesHorizontal.add( 0, line );
            }
        }
    }

    /**
     * Calculate the y position, limited to the end of the page
     */
    private final int calcYPosLine( int y )
    {
        // Wenn die Linie ueber die letzte Zeile hinausgeht
        // muss die letzte Zeile beruecksichtigt werden
        return Math.min( layout.calcYPos( y ), page.length );
    }
}
