package com.inet.report.renderer.txt;

import com.inet.font.layout.AbstractFontLayout;
import com.inet.lib.list.CharEncoding;
import com.inet.report.ReportException;
import com.inet.report.output.DocumentOutput;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * Keeps track of positioning information when a report is written to a text output device.
 */
public class TextOutputWriter {

    /**
     * The report generator.
     */
    private TextDocumentWriter report;

    /**
     * The currently active font.
     */
    private AbstractFontLayout font;

    /**
     * The character encoding of the output.
     */
    private CharEncoding encoding;

    /**
     * A class with character definitions for a given character set, like UTF-8 and ASCII.
     */
    private BoxDrawingChars charMap;

    /**
     * The destination of the rendered pages.
     */
    private DocumentOutput output;

    /**
     * Stream for report output.
     */
    private MemoryStream stream;

    /**
     * Current page number.
     */
    private int pageNumber;

    /**
     * Character grid for a single page. First index is row, second index is column. The rows represent the y
     * coordinates of the lines; the columns the x coordinates. Characters are represented as integers.
     */
    private transient int[][] lines;

    /**
     * Horizontal text ranges for a single page.
     */
    private transient ArrayList<TextLines.LineSegment> pendingRanges;

    /**
     * Vertical ranges for a single page.
     */
    private transient ArrayList<TextLines.LineSegment> appliedRanges;

    /**
     * A blank line. Needed to check if a line could be skipped.
     */
    private transient int[] blankLine;

    /**
     * Character codes of a page break.
     */
    private transient byte[] pageBreakBytes;

    /**
     * The bytes that write a line end.
     */
    private transient byte[] lineEndBytes;

    /**
     * The width of a character. Text renderers usually use a single font for rendering.
     */
    private transient int charWidth;

    /**
     * The number of pixels in a line, including descent and leading.
     */
    private transient int lineHeight;

    /**
     * The number of pixels from the top of the line to the baseline.
     */
    private transient int ascent;

    /**
     * Initializes a write context.
     * 
     * @param report the render report
     * @param output to send the report to
     * @throws ReportException when the font cannot be created
     */
    TextOutputWriter( TextDocumentWriter report, DocumentOutput output ) throws ReportException {
        this.report = report;
        this.output = output;

        // The monospaced font fixes charWidth and lineHeight for the whole page grid.
        this.font = report.getCapabilities().createFont( "MONOSPACED", 0, 45, "" );
        // Pages are built in the report's shared buffer, which writePageContent resets for each
        // page.
        this.stream = report.getBuffer();
    }

    /**
     * Initializes the report with properties.
     * 
     * @param properties initialization properties
     * @param encoding the encoding to write the report in
     * @param lineEnd the line end to use
     */
    void initialize( Properties properties, CharEncoding encoding, String lineEnd )
    {
        this.encoding = encoding;
        this.charMap = new BoxDrawingChars( encoding );
        lineEndBytes = lineEnd.getBytes();
        pendingRanges = new ArrayList<TextLines.LineSegment>();
        appliedRanges = new ArrayList<TextLines.LineSegment>();

        charWidth = font.charWidth( ' ' );
        // One column more than the printable width holds, e.g. 600 units wide with no margins and
        // charWidth 6 gives 101 columns.
        int numColumns = (report.getPageWidth() - report.getLeftMargin() - report.getRightMargin()) / charWidth + 1;
        blankLine = new int[numColumns];
        Arrays.fill( blankLine, 0, numColumns, ' ' );

        String pageBreak = null;
        if( properties != null )
        {
            pageBreak = properties.getProperty( "pagebreak" );
        }
        // Without a "pagebreak" property, the break is a row of '=' as wide as the page.
        if( pageBreak == null )
        {
            char[] pageBreakChars = new char[numColumns];
            Arrays.fill( pageBreakChars, 0, numColumns, '=' );
            pageBreak = new String( pageBreakChars );
        }
        // The line end is added only when the break ends in a printable character, so a break
        // ending in a control character is used as given; an empty break writes nothing.
        if( pageBreak.length() > 0 && pageBreak.charAt( pageBreak.length() - 1 ) >= ' ' )
        {
            pageBreak = pageBreak + lineEnd;
        }

        MemoryStream stream = new MemoryStream( pageBreak.length() );
        for( int i = 0; i < pageBreak.length(); i++ )
        {
            char currentChar = pageBreak.charAt( i );
            // Each char goes through the report encoding, like the page text.
            stream.write( encoding.get( currentChar ) );
        }
        pageBreakBytes = stream.toByteArray();

        pageNumber = 0;
        ascent = font.getAscent();
        lineHeight = ascent + font.getDescent() + font.getLeading();

        // On the y axis the number of lines is important, not the number of pixels.
        int numRows = (report.getPageHeight() - report.getTopMargin() - report.getBottomMargin()) / lineHeight;
        // Integer division, so a printable height below one line height gives at most 0 rows; the
        // page height is then cut down to just the margins.
        if( numRows <= 0 )
        {
            numRows = 0;
            report.setPageHeight( numRows * lineHeight + report.getTopMargin() + report.getBottomMargin() );
        }
        // by lineHeight determine the number of rows
        lines = new int[numRows][];
    }

    void resetLines()
    {
        // only reset the lines if the text renderer is active
        if( !((TextRenderer) report.getLayout()).isActive() )
        {
            return;
        }
        // After this, writePage and nextPage need lines to be created again by initialize.
        lines = null;
    }
    /**
     * Writes the current page to the output.
     */
    final void writePage() {
        // Order matters: the page is built into the shared buffer first, then copied out by
        // addPage.
        writePageContent( pageNumber );
        addPage( stream );
    }

    final void nextPage() {

        // empty page data
        for( int lineIndex = 0, lineCount = lines.length; lineIndex < lineCount; lineIndex++ ) {
            // Each row gets its own copy, so writes to one row never reach other rows or
            // blankLine.
            lines[lineIndex] = blankLine.clone();
        }

        // After the first call, the page number is 1.
        pageNumber++;
    }

    /**
     * Writes the text content of a page to the stream.
     * 
     * @param pageNumber the page number; a page break is written before every page after the first
     */
    private final void writePageContent( int pageNumber ) {
        // Drops the previous page's bytes, which addPage has already copied.
        stream.reset();

        // Pages 0 and 1 get a UTF-8 byte order mark when the codepage is UTF-8; later pages start
        // with the page break instead.
        if( pageNumber <= 1 ) {
            // write byte order mark.
            String codePage = encoding.getCodepage();
            if( "UTF-8".equalsIgnoreCase( codePage ) || "UTF8".equalsIgnoreCase( codePage ) ) {
                stream.write( 0xEF );
                stream.write( 0xBB );
                stream.write( 0xBF );
            }
        }
        else {
            stream.write( pageBreakBytes );
        }

        // Must run before the lines are written, since it fills vertical characters into them.
        applyPendingRanges();

        int numLines = this.lines.length;
        // Pattern 5 is the one TextBorderGrid sets along a horizontal line.
        char pageCharacter = charMap.getChar( 5, false );

        for( int i = 0; i < numLines; i++ ) {
            // insert an extra line for the horizontal ranges that start at this line
            if( pendingRanges.size() > 0 && pendingRanges.get( 0 ).getY1() == i ) {
                // Ranges are expected to be sorted by Y1, and only the head is checked; all ranges
                // starting at row i share one extra line written before row i.
                int[] currentLine = blankLine.clone();
                while( pendingRanges.size() > 0 ) {
                    TextLines.LineSegment next = pendingRanges.get( 0 );
                    if( next.getY1() != i ) {
                        break;
                    }
                    pendingRanges.remove( 0 );
                    // Fills columns from X1 up to, but not including, X2.
                    Arrays.fill( currentLine, next.getX1(), next.getX2(), pageCharacter );
                }
                writeLine( currentLine );
            }
            writeLine( lines[i] );

        }
    }

    /**
     * Adds a page to the output after generating it.
     * 
     * @param stream the page to add to the output.
     */
    private void addPage( MemoryStream stream )
    {
        byte[] array = stream.toByteArray();
        output.addPage( array );
    }

    /**
     * Returns the underlying line structure.
     * 
     * @return the underlying line data structure.
     */
    int[][] getLines() {
        // Rows stay null between initialize and the first nextPage, and the array is null after
        // resetLines.
        return lines;
    }

    /**
     * The list of ranges that need to be inserted on the next page.
     * 
     * @return the upcoming ranges
     */
    ArrayList<TextLines.LineSegment> getPendingRanges()
    {
        return pendingRanges;
    }

    /**
     * The list of ranges that are applied on the current page.
     *
     * @return the current ranges
     */
    ArrayList<TextLines.LineSegment> getAppliedRanges()
    {
        return appliedRanges;
    }

    /**
     * Returns the character map.
     *
     * @return the character map.
     */
    BoxDrawingChars getCharMap()
    {
        return charMap;
    }

    /**
     * Return a line with no visual elements on it.
     * 
     * @return an empty line.
     */
    int[] getBlankLine()
    {
        // The array is shared, so callers must not modify it; nextPage copies it into every row.
        return blankLine;
    }

    /**
     * Returns the number of pixels between the top of a cell and the baseline.
     * @return the number of pixels between the top of a cell and the baseline.
     */
    int getAscent()
    {
        return ascent;
    }

    /**
     * Returns the height of a line of text, including descent and leading.
     * @return the height of a line of text
     */
    int getLineHeight()
    {
        return lineHeight;
    }

    /**
     * Returns the width of a character.
     *
     * @return the width of a character.
     */
    int getCharWidth() {
        return charWidth;
    }

    /**
     * Writes characters of a line to the byte buffer.
     * 
     * @param line the characters of a line.
     */
    private final void writeLine( int[] line ) {
        int lineLength = line.length;
        // Trims trailing spaces, e.g. "ab  " writes two characters; an all-blank line writes only
        // the line end.
        while( lineLength-- > 0 ) {
            if( line[lineLength] != ' ' ) {
                break;
            }
        }
        if( lineLength >= 0 ) {
            writeChars( line, lineLength + 1 );
        }
        stream.write( lineEndBytes );
    }

    /**
     * Writes characters to the byte buffer. Writing can be limited to a number of chars.
     * 
     * @param characters the character array to write
     * @param length the number of characters to write, from the start of the array
     */
    private final void writeChars( int[] characters, int length ) {
        for( int i = 0; i < length; i++ ) {
            int c = characters[i];
            // Zero or negative entries are skipped and write no bytes.
            if( c > 0 ) {
                byte[] bytes = encoding.get( c );
                stream.write( bytes );
            }
        }
    }

    /**
     * Writes vertical line characters of the applied ranges to the empty cells of the text buffer.
     */
    private final void applyPendingRanges() {
        // Pattern 10 is the one TextBorderGrid sets along a vertical line.
        char cornerChar = charMap.getChar( 10, false );
        for( int nextRange = 0; nextRange < appliedRanges.size(); nextRange++ ) {
            TextLines.LineSegment range = appliedRanges.get( nextRange );
            // Only column X1 is used; rows run from Y1 up to, but not including, Y2.
            int x = range.getX1();
            for( int y = range.getY1(); y < range.getY2(); y++ ) {
                // Cells holding text or other box characters are left alone.
                if( lines[y][x] == ' ' ) {
                    lines[y][x] = cornerChar;
                }
            }
        }
        // reset
        appliedRanges.clear();
    }
}
