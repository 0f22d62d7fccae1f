/*
 * Turns laid-out text elements into RTF character runs, and holds static helpers for the
 * paragraph, alignment, direction and line-spacing control words. writeText and writeCellPart both
 * look up the element's font and color as indexes in the document's font and color tables. They
 * then hand those indexes to writeRun, which writes the size, the style toggles, the color and the
 * font, and then the escaped text. writeText keeps the resolved style in instance fields, while
 * writeCellPart keeps it in locals. The toggle flags and the pending prefix are instance state
 * carried from one run to the next.
 */
package com.inet.report.renderer.rtf;

import com.inet.report.BaseUtils;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.ReportFont;
import com.inet.report.layout.TextAttributes;
import com.inet.report.layout.TextElement;
import com.inet.report.util.MemoryStream;

/**
 * Helper class for writing text.
 */
public class RtfTextWriter
{
    /** RTF code to left align the text. */
    static final byte[] alignLeftCode = BaseUtils.getBytes( "\\ql" );
    /** RTF code to center the text. */
    static final byte[] alignCenterCode = BaseUtils.getBytes( "\\qc" );
    /** RTF code to right align the text. */
    static final byte[] alignRightCode = BaseUtils.getBytes( "\\qr" );
    /** RTF code to justify the text. */
    static final byte[] alignJustifyCode = BaseUtils.getBytes( "\\qj" );
    private static final byte[] colorCode = BaseUtils.getBytes( "\\cf" );
    private static final byte[] fontCode = BaseUtils.getBytes( "\\f" );
    static final byte[] fontSizeCode = BaseUtils.getBytes( "\\fs" );
    private static final byte[] italicOnCode = BaseUtils.getBytes( "\\i" );
    private static final byte[] italicOffCode = BaseUtils.getBytes( "\\i0" );
    private static final byte[] boldOnCode = BaseUtils.getBytes( "\\b" );
    private static final byte[] boldOffCode = BaseUtils.getBytes( "\\b0" );
    private static final byte[] underlineOnCode = BaseUtils.getBytes( "\\ul" );
    private static final byte[] underlineOffCode = BaseUtils.getBytes( "\\ul0" );
    private static final byte[] strikeOnCode = BaseUtils.getBytes( "\\strike" );
    private static final byte[] strikeOffCode = BaseUtils.getBytes( "\\strike0" );
    /** RTF code to end a paragraph. */
    static final byte[] paragraphCode = BaseUtils.getBytes( "\\par" );
    /** RTF code to reset the paragraph formatting. */
    public static final byte[] paragraphStartCode = BaseUtils.getBytes( "\\pard" );
    private static final byte[] hollowLineCode = BaseUtils.getBytes( "\\dplinehollow" );
    private static final byte[] fontSize2Code = BaseUtils.getBytes( "\\fs2" );
    /** RTF code for the line spacing. */
    static final byte[] lineSpacingCode = BaseUtils.getBytes( "\\sl" );
    private static final byte[] lineSpacingMultOnCode = BaseUtils.getBytes( "\\slmult1" );
    private static final byte[] lineSpacingMultOffCode = BaseUtils.getBytes( "\\slmult0" );
    /**
     * Closes three open groups and ends the line.
     */
    static final byte[] blockEndCode = BaseUtils.getBytes( "}}}\n" );
    private static final byte[] textDirBtLrCode = BaseUtils.getBytes( "\\frmtxbtlr" );
    private static final byte[] textDirTbRlCode = BaseUtils.getBytes( "\\frmtxtbrl" );
    /**
     * Prefix for characters written by their numeric code. It is used for anything outside ASCII,
     * unless code page 0 allows the range 128 to 255.
     */
    private static final byte[] unicodeCode = BaseUtils.getBytes( "\\u" );

    private RtfDocument renderContext;

    private RtfFontTable fontTable;

    private RtfColorTable colorTable;

    /**
     * Style of the current element, filled by applyStyle and passed to writeRun by writeText.
     */
    private int fontIndex;

    private int colorIndex;

    private int fontSize;

    private boolean bold;

    private boolean italic;

    private boolean underline;

    private boolean strikethrough;

    /**
     * Whether the on code for this toggle has been written in the current run; writeRun sets it
     * from the wanted state and resets it when the run ends.
     */
    private boolean boldWritten;

    private boolean italicWritten;

    private boolean underlineWritten;

    private boolean strikeWritten;

    private int lastFontIndex;

    private boolean pendingSpace = false;
    private boolean pendingPrefixFlag = false;
    private String pendingPrefix = "";
    /**
     * Code page index of the font table, read once in the constructor; 0 lets characters 128 to
     * 255 be written as hex escapes instead of Unicode codes.
     */
    private int codePage = -1;

    RtfTextWriter( RtfDocument renderContext )
    {
        this.renderContext = renderContext;
        colorTable = renderContext.getTextWriter();
        fontTable = renderContext.getFontTable();
        codePage = fontTable.getCodePageIndex();
    }

    /**
     * Looks up the element's font and color as table indexes, adding an unseen opaque color to the
     * color table, and splits the style bits; for example style 3 sets both bold and italic.
     */
    private void applyStyle( TextElement text )
    {
        ReportFont font = text.getFont();
        TextAttributes textStyle = text.getStyle();
        this.fontIndex = fontTable.getFontIndexOf( font );

        int color = RtfColorTable.getOpaqueRgb( textStyle.getColor() );
        this.colorIndex = colorTable.getColorIndexOrAdd( color );
        // style bits: 1 = bold, 2 = italic
        int style = textStyle.getStyle();
        this.bold = (style & 1) != 0;
        this.italic = (style & 2) != 0;
        this.fontSize = font.getPointSize();
        this.underline = textStyle.isUnderline();
        this.strikethrough = textStyle.isStrikethrough();
    }

    /**
     * Writes the chunk.
     * 
     * @param lineControl
     *            the text part
     * @param baseline
     *            not used
     * @param bytesWritten
     *            not used
     * @param xoffset
     *            the offset for justification
     * @param hzScale
     *            not used
     * @param link
     *            the hyperlink
     * @param buffer
     *            the output buffer
     */
    void writeText( LayoutChunk lineControl, int baseline, int bytesWritten, int xoffset, int hzScale, String link,
                    MemoryStream buffer )
    {
        // A missing chunk writes nothing and is only logged in debug mode.
        if( lineControl == null )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "CT Cell: text part == null" );
            }
            return;
        }
        RtfUtils.writeHyperlink( buffer, link );
        TextElement text = (TextElement)lineControl;
        if( text.getText().length() == 0 )
        {
            return;
        }

        // Fills the style fields that the next line reads.
        applyStyle( text );

        writeRun( text, this.colorIndex, this.fontIndex, bold, italic, fontSize, xoffset, underline, strikethrough,
                  buffer );
    }

    /**
     * Writes a text part of a cell.
     * 
     * @param lineControl
     *            the text part
     * @param baseline
     *            the baseline of the text
     * @param spaceAdd
     *            not used
     * @param xoffset
     *            not used
     * @param hzScale
     *            not used
     * @param lineHeight
     *            the line height
     * @param buffer
     *            the output buffer, if null a new one is created and added to the document
     */
    void writeCellPart( LayoutChunk lineControl, int baseline, int spaceAdd, int xoffset, int hzScale, int lineHeight,
                        MemoryStream buffer )
    {
        if( lineControl == null )
        {
            return;
        }
        TextElement text = (TextElement)lineControl;

        // Without a caller buffer, the part goes into a new stream that is registered with the
        // document, so the output still reaches it.
        if( buffer == null )
        {
            buffer = new MemoryStream();
            renderContext.addObject( 0, buffer );
        }
        ReportFont font = text.getFont();
        TextAttributes textStyle = text.getStyle();

        // Same lookup as applyStyle, but kept in locals so the writer's style fields are left as
        // they were.
        int fontIndex = fontTable.getFontIndexOf( font );
        int color = RtfColorTable.getOpaqueRgb( textStyle.getColor() );
        int colorIndex = colorTable.getColorIndexOrAdd( color );

        int style = textStyle.getStyle();
        boolean bold = (style & 1) != 0;
        boolean italic = (style & 2) != 0;

        writeRun( text, colorIndex, fontIndex, bold, italic, font.getPointSize(), hzScale, textStyle.isUnderline(),
                  textStyle.isStrikethrough(), buffer );
    }

    /**
     * Writes one run: the size, the toggles that differ from the flags, the color and font control
     * words, a separating space, any pending prefix and the escaped text. It then closes every
     * toggle still on, so the flags hold only for the length of one run and each run starts from
     * plain formatting.
     */
    private void writeRun( TextElement text, int colorIndex, int fontIndex, boolean bold, boolean italic,
                           int fontSize, int xoffset, boolean underline, boolean strikethrough, MemoryStream buffer )
    {
        int currentFontSize = -1;
        /*
         *  Font size.
         */
        int oldSize = buffer.size();
        // currentFontSize starts at -1, so the size is written for every run. The value is doubled
        // because the RTF size word counts half points, so 12 pt becomes \fs24.
        if( (currentFontSize == -1) || (currentFontSize != fontSize) )
        {
            buffer.write( fontSizeCode );
            buffer.writeIntAsString( fontSize * 2 );
            currentFontSize = fontSize;
        }

        /*
         * Italic.
         */
        if( italic && !italicWritten )
        {
            buffer.write( italicOnCode );
        }
        else if( !italic && italicWritten )
        {
            buffer.write( italicOffCode );
        }

        this.italicWritten = italic;

        /*
         * Bold.
         */
        if( bold && !boldWritten )
        {
            buffer.write( boldOnCode );
        }
        else if( !bold && boldWritten )
        {
            buffer.write( boldOffCode );
        }

        this.boldWritten = bold;

        /*
         * Underline.
         */
        if( underline )
        {
            if( !underlineWritten )
            {
                buffer.write( underlineOnCode );
            }
        }
        else if( !underline && underlineWritten )
        {
            buffer.write( underlineOffCode );
        }

        this.underlineWritten = underline;

        /*
         * Strikethrough.
         */
        if( strikethrough && !strikeWritten )
        {
            buffer.write( strikeOnCode );
        }
        else if( !strikethrough && strikeWritten )
        {
            buffer.write( strikeOffCode );
        }

        this.strikeWritten = strikethrough;

        /*
         * Color
         */
        buffer.write( colorCode );
        buffer.writeIntAsString( colorIndex );
        lastFontIndex = colorIndex;

        /*
         * Font
         */
        buffer.write( fontCode );
        buffer.writeIntAsString( fontIndex );

        // Separate the control words from the text.
        if( oldSize != buffer.size() )
        {
            // The space ends the last control word so the text cannot extend it; without it, \f3
            // followed by the text 5 would read as font 35.
            buffer.write( ' ' );
        }

        String txt = text.getText();

        // A prefix set on the writer is written once, before the text of the next run, and then
        // cleared.
        if( pendingPrefixFlag )
        {
            if( pendingPrefix.length() != 0 )
            {
                buffer.write( BaseUtils.getBytes( pendingPrefix ) );
            }
            pendingPrefixFlag = false;
        }
        // This local flag starts false for each run and marks that the previous character was a
        // Unicode code. The next ASCII or Latin character then first gets a space that ends that
        // control word.
        boolean pendingSpace = false;
        for( int j = 0; j < txt.length(); j++ )
        {
            char c = txt.charAt( j );
            // ASCII goes through writeByte, which escapes braces and backslashes.
            if( c <= 127 )
            {
                if( pendingSpace )
                {
                    buffer.write( ' ' );
                    pendingSpace = false;
                }
                writeByte( buffer, (byte)c );
            }
            else if( (codePage == 0) && (c <= 255) )
            {
                if( pendingSpace )
                {
                    buffer.write( ' ' );
                    pendingSpace = false;
                }
                // With code page 0, characters 128 to 255 become a hex escape; é, code 233, is
                // written as a backslash, an apostrophe and the two hex digits of 233.
                writeChar( buffer, c );
                pendingSpace = false;
            }
            else
            {
                buffer.write( unicodeCode );
                buffer.writeIntAsString( (short)c );
                pendingSpace = true;
            }
        }

        // Closes each toggle still on and clears its flag, so the formatting does not carry into
        // text written after this run.
        if( underlineWritten )
        {
            underlineWritten = false;
            buffer.write( underlineOffCode );
        }
        if( strikeWritten )
        {
            strikeWritten = false;
            buffer.write( strikeOffCode );
        }
        if( boldWritten )
        {
            boldWritten = false;
            buffer.write( boldOffCode );
        }
        if( italicWritten )
        {
            italicWritten = false;
            buffer.write( italicOffCode );
        }
    }

    /**
     * Writes the horizontal and vertical position tags from the context's cursor values: 0 and 1
     * each select one tag, and any other value writes nothing for that axis.
     */
    static void writeVerticalAlign( MemoryStream baos, RtfWriter context )
    {
        if( context.getCursorX() == 0 )
        {
            baos.write( RtfWriter.phpgTag );
        }
        else if( context.getCursorX() == 1 )
        {
            baos.write( RtfWriter.phmrgTag );
        }
        if( context.getCursorY() == 0 )
        {
            baos.write( RtfWriter.pvpgTag );
        }
        else if( context.getCursorY() == 1 )
        {
            baos.write( RtfWriter.pvmrgTag );
        }
    }

    /**
     * Only angles 90 and 270 write a direction word; any other angle writes nothing.
     */
    static void writeTextDirection( MemoryStream bufferTemp, int textAngle )
    {
        switch( textAngle )
        {
            case 90:
                bufferTemp.write( textDirBtLrCode );
                break;
            case 270:
                bufferTemp.write( textDirTbRlCode );
                break;
        }
    }

    /**
     * With needParagraph the previous paragraph is ended first, so the alignment word applies to
     * the paragraph that follows.
     */
    static void writeParagraphAlign( MemoryStream bufferTemp, int horizontalAlignment, boolean needParagraph )
    {
        if( needParagraph )
        {
            bufferTemp.write( paragraphCode );
        }
        // 2 = center, 3 = right, 4 = justify, anything else left
        switch( horizontalAlignment )
        {
            case 2:
                bufferTemp.write( alignCenterCode );
                break;
            case 3:
                bufferTemp.write( alignRightCode );
                break;
            case 4:
                bufferTemp.write( alignJustifyCode );
                break;
            default:
                bufferTemp.write( alignLeftCode );
        }
    }

    /**
     * Spacing below 40 is raised to 40 and written negative with \slmult0, which in RTF means
     * exact spacing; for example 30 gives \sl-40\slmult0.
     */
    static void writeLineSpacing( MemoryStream bufferTemp, int startSpacing, boolean isFirstLine, double stretchLine )
    {
        bufferTemp.write( lineSpacingCode );
        if( startSpacing < 40 )
        {
            startSpacing = 40;
        }

        bufferTemp.writeIntAsString( -startSpacing );
        bufferTemp.write( lineSpacingMultOffCode );
    }

    /**
     * Writes one ASCII byte with RTF escaping: a tab becomes two spaces, and braces and backslash
     * get a leading backslash.
     */
    private static void writeByte( MemoryStream baos, byte b )
    {
        switch( b )
        {
            case '\t':
                baos.write( ' ' );
                baos.write( ' ' );
                break;
            case '{':
            case '}':
            case '\\':
                // Falls through on purpose, so the default branch then writes the escaped
                // character itself.
                baos.write( '\\' );
            default:
                baos.write( b );
        }
    }

    /**
     * Writes the low byte of the character as a hex escape; it is called only for code page 0 and
     * characters 128 to 255.
     */
    private static void writeChar( MemoryStream baos, char c )
    {
        // written as \'xx
        baos.write( '\\' );
        baos.write( '\'' );
        baos.writeByteAsHexString( (byte)c );
    }

}
