package com.inet.report.renderer.txt;

import com.inet.report.ReportException;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.NormalizedWidthFont;
import com.inet.report.layout.TextChunk;

import java.awt.Font;

/**
 * Writes text and list symbols into the character rows of a page.
 *
 */
public class TextCellWriter
{

    private PageWriter pageWriter;
    private TextPageRenderer   renderer;
    private NormalizedWidthFont   monoFont;
    private char[][] charGrid;
    private int charWidth;

    /**
     * Creates a new TextCellWriter.
     * @param writer the Reportwriter for this layout
     */
    TextCellWriter( TxtDocumentWriter writer ) throws ReportException
    {
        this.pageWriter = writer.getPageWriter();
        // The writer's layout must be a TextPageRenderer, because drawSymbol routes its output
        // through it.
        this.renderer = (TextPageRenderer)writer.getLayout();
        this.charGrid = pageWriter.getRows();
        this.charWidth = pageWriter.getCharWidth();
        // Same font as the grid snapper, so character widths can be compared against the page's
        // charWidth.
        this.monoFont = (NormalizedWidthFont)writer.getCapabilities().createFont( "MONOSPACED", Font.PLAIN, 45, "" );
    }

    /**
     * Write text into one row of an page
     * @param x the xposition in characters
     * @param y the yposition in rows
     * @param pageRow the text which shall be written char per char
     * @param offset where inside of text to start reading
     * @param len so many characters will be copied
     */
    void writeText( int x, int y, String pageRow, int offset, int len)
    {
        //Work arround to handle wide character
        copyChars(charGrid[y], x, pageRow, offset, len);
    }

    /**
     * Copy characters fron one row into another.
     * @param newRow the target row
     * @param offset the first column inside the target row
     * @param oldRow the source row
     * @param oldOffset the first character inside the source row
     * @param length number of character copied
     */
    private void copyChars(char[] newRow, int offset, String oldRow, int oldOffset, int length)
    {
        // The target offset is rebased so that source index plus offset gives the column.
        // Characters from oldOffset up to, but not including, index length are copied.
        offset -= oldOffset;
        for(int index = oldOffset; index < length;)
        {
            char c = oldRow.charAt( index );
            int wx = index++ + offset;
            if( wx >= newRow.length )
                break;
            // Spaces are skipped and never overwrite what is already in the row.
            if( c == ' ' )
                continue; //space are set per default
            newRow[wx] = c;
            int w = monoFont.charWidth(c);
            // A character wider than one column takes two cells: the next cell is set to 0 and all
            // later characters shift right by one. A wide A at column 5 followed by B fills 5, 6
            // (0) and 7.
            if( w > charWidth )
            {
                wx = index + offset++;
                if( wx >= newRow.length )
                    break;
                newRow[wx] = 0;
            }
        }
    }

    /**
     * Creates a listsymbol using text with correct alignment and typical text attributes.
     * @param box is an BulletChunk
     * @param cellX start of the table cell un page coordinates
     * @param cellY start of the table cell in page coordinates
     */
    void drawSymbol( BulletChunk box, int cellX, int cellY ) throws ReportException
    {
        String s;
        // Indexes 5 to 9 produce a formatted list number; other indexes produce a fixed character.
        switch( box.getIndex() )
        {
            case 2:
                s = "o";
                break;
            case 1:
                s = "#";
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                s = ListChunk.formatListNumber( box.getValue(), box.getIndex() );
                break;
            default:
                s = "*";
        }
        // Passed with hAlign 0, so inside a table the position comes from the cell cursor, not
        // from cellX/cellY.
        renderer.drawElement(new TextChunk(s, null), cellX, cellY, 0);
    }
}
