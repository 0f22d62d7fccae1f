package com.inet.report.renderer.txt;

import com.inet.lib.list.CharEncoding;
import com.inet.report.ReportException;
import com.inet.report.layout.NormalizedWidthFont;
import com.inet.report.list.PagesList;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * Create the output of page in the PageStream.
 */
public class PageWriter
{

    private TxtDocumentWriter document;

    private NormalizedWidthFont font;

    private CharEncoding encoding;

    private PagesList pages;

    private MemoryStream pageStream;

    private int pageNumber;

    /**
     * One char array per text row; each is replaced by a fresh blank copy in startPage.
     */
    private transient char[][] rows;

    private transient ArrayList<CellBorders.BorderSegment> horizontalBorders;

    private transient ArrayList<CellBorders.BorderSegment> verticalBorders;

    private transient char[] emptyRow;

    private transient byte[] pageBreak;

    private transient byte[] newline;

    private transient int charWidth;

    private transient int lineHeight;

    private transient int ascent;

    /**
     * new PageWriter Init the font and the pageStream.
     *
     * @param document The underlaying Document
     * @param pages    Listobject to write, all data is stored here
     */
    PageWriter( TxtDocumentWriter document, PagesList pages ) throws ReportException
    {
        this.document = document;
        this.pages = pages;
        // TxtCapabilities.createFont ignores the name and size passed here and uses the configured
        // font.
        font = (NormalizedWidthFont)document.getCapabilities().createFont( "MONOSPACED", 0, 45, "" );
        pageStream = document.getPageStream();
    }

    /**
     * Init for this object. This initialises the pageheight (rows). <br>
     * <b>Warning:</b> This routine has to be called after the pagesize is set
     * (see {@link TxtDocumentWriter#setPageLayout(int, int, boolean, int, int, int, int)}).
     *
     * @param p        object Propertys. Used Propertys are:
     *                 <ul>
     *                 <li>prop.getProperty( "pagebreak" ) to set the string used to create pagebreaks.</li>
     *                 </ul>
     * @param encoding to be used for this page
     * @param newline string to be used as newline
     */
    void init( Properties p, CharEncoding encoding, String newline )
    {
        this.encoding = encoding;
        MemoryStream nl = new MemoryStream( newline.length() );
        for( int i = 0; i < newline.length(); i++ )
        {
            nl.write( encoding.get( newline.charAt( i ) ) );
        }
        this.newline = nl.toByteArray();
        horizontalBorders = new ArrayList<>();
        verticalBorders = new ArrayList<>();
        // With the normalized monospaced font, one space width is one text column.
        charWidth = font.charWidth( ' ' );
        // Example: 10800 twips of printable width at a char width of 120 gives 10800 / 120 + 1 =
        // 91 columns.
        int rowLength = (int)(document.getPageWidth() - document.getLeftMargin() - document.getRightMargin())
                / charWidth + 1;
        emptyRow = new char[rowLength];
        // fill an empty char array for later cloning
        Arrays.fill( emptyRow, 0, rowLength, ' ' );
        String s = null;
        if( p != null )
        {
            s = p.getProperty( "pagebreak" );
        }
        // if nothing is specified line length will be the maximum available
        if( s == null )
        {
            char[] ca = new char[rowLength];
            Arrays.fill( ca, 0, rowLength, '=' );
            s = new String( ca );
        }
        // if the string does not end with a control character append a newline to it
        if( s.length() > 0 && s.charAt( s.length() - 1 ) >= 32 )
        {
            s += newline;
        }
        MemoryStream ms = new MemoryStream( s.length() );
        // encode each character
        for( int i = 0; i < s.length(); i++ )
        {
            ms.write( encoding.get( s.charAt( i ) ) );
        }
        pageBreak = ms.toByteArray();

        pageNumber = 0;
        ascent = font.getAscent();
        lineHeight = ascent + font.getDescent() + font.getLeading();

        // Example: 14400 twips of printable height at a line height of 240 gives 60 rows.
        int rowHeight = (int)(document.getPageHeight() - document.getTopMargin() - document.getBottomMargin())
                / lineHeight;
        // If not even one row fits, the page height is cut down to the margins so it matches zero
        // rows.
        if( rowHeight <= 0 )
        {
            rowHeight = 0;
            document.setPageHeight( rowHeight * lineHeight + document.getTopMargin() + document.getBottomMargin() );
        }
        rows = new char[rowHeight][];
    }

    void clearRows()
    {
        // Rows are kept unless the layout is in normal mode.
        if( !((TextPageRenderer)document.getLayout()).isNormalMode() )
        {
            return;
        }
        rows = null;
    }

    /**
     * needed for normal export, the data must store in document.
     */
    final void endPage()
    {
        writePage( pageNumber );
        addPageData( pageStream );
    }

    /**
     * needed for normal export, the data must store in document.
     */
    final void startPage()
    {
        // Must run before anything writes into rows for the page. Cloning gives each row its own
        // array.
        int rowHeight = rows.length;
        for( int i = 0; i < rowHeight; i++ )
        {
            rows[i] = (char[])emptyRow.clone();
        }
        pageNumber++;
    }

    private final void writePage( int pageNumber )
    {
        // The same stream is reused for every page; addPageData copies its bytes out afterwards.
        pageStream.reset();

        // The break goes between pages, never before the first.
        if( pageNumber > 1 )
        {
            pageStream.write( pageBreak );
        }
        // Vertical borders are drawn into the text rows first, only into blank cells, so text
        // takes precedence.
        drawVerticalBorders();

        int rowHeight = rows.length;
        for( int line = 0; line < rowHeight; line++ )
        {
            // Relies on horizontalBorders being sorted by row. All segments of one row are drawn
            // on an extra line written before that text row; consumed segments are removed.
            if( horizontalBorders.size() > 0 && horizontalBorders.get( 0 ).getY1() == line )
            {
                char[] row = (char[])emptyRow.clone();

                while( horizontalBorders.size() > 0 )
                {
                    CellBorders.BorderSegment bs = horizontalBorders.get( 0 );
                    if( bs.getY1() != line )
                    {
                        break;
                    }
                    horizontalBorders.remove( 0 );
                    Arrays.fill( row, bs.getX1(), bs.getX2(), '-' );
                }
                writeRow( row );
            }
            writeRow( rows[line] );
        }
    }

    /**
     * Write the PageStream
     */
    private void addPageData( MemoryStream pageStream )
    {
        byte[] bs = pageStream.toByteArray();
        pages.addPage( bs );
    }

    /**
     * @return Returns the rows.
     */
    char[][] getRows()
    {
        return rows;
    }

    /**
     * @return Returns the horizontal Border in a List of Segments.
     */
    ArrayList<CellBorders.BorderSegment> getHorizontalBorders()
    {
        return horizontalBorders;
    }

    /**
     * @return Returns the vertical Border in a List of Segments.
     */
    ArrayList<CellBorders.BorderSegment> getVerticalBorders()
    {
        return verticalBorders;
    }

    /**
     * A empty row to fill row with empty.
     *
     * @return Returns the emptyRow.
     */
    char[] getEmptyRow()
    {
        return emptyRow;
    }

    /**
     * @return the font ascent value
     */
    int getAscent()
    {
        return ascent;
    }

    /**
     * @return the line height
     */
    int getLineHeight()
    {
        return lineHeight;
    }

    /**
     * @return the char width
     */
    int getCharWidth()
    {
        return charWidth;
    }

    private final void writeRow( char[] line )
    {
        int lastChar = line.length - 1;

        // Trailing spaces are trimmed, but the newline is always written, so a blank row still
        // gives an empty line.
        while( lastChar >= 0 && line[lastChar] == 32 )
        {
            --lastChar;
        }

        if( lastChar >= 0 )
        {
            writeChars( line, lastChar + 1 );
        }
        pageStream.write( newline );
    }

    private final void writeChars( char[] chars, int length )
    {
        for( int i1 = 0; i1 < length; i1++ )
        {
            char c = chars[i1];
            // Zero chars are skipped and write nothing.
            if( c > 0 )
            {
                pageStream.write( encoding.get( c ) );
            }
        }
    }

    /**
     * Draws the collected vertical borders into the rows.
     */
    private final void drawVerticalBorders()
    {
        for( int borderCount = 0; borderCount < verticalBorders.size(); borderCount++ )
        {
            CellBorders.BorderSegment bs = verticalBorders.get( borderCount );
            int column = bs.getX1();
            for( int line = bs.getY1(); line < bs.getY2(); line++ )
            {
                if( rows[line][column] == ' ' )
                {
                    rows[line][column] = '|';
                }
            }
        }
        // Cleared so borders of this page are not drawn again on the next one.
        verticalBorders.clear();
    }
}
