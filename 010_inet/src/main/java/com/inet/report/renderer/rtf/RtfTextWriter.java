package com.inet.report.renderer.rtf;

import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.StyledFontKey;
import com.inet.report.BaseUtils;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.TextChunk;
import com.inet.shared.utils.MemoryStream;

/**
 * Writes text (and text attributes) as RTF objects.
 */
class RtfTextWriter
{
    /** Text alignment "left" */
    private static final byte[] ALIGN_LEFT = BaseUtils.getBytes( "\\ql" );

    /** Text alignment "center" */
    private static final byte[] ALIGN_CENTER = BaseUtils.getBytes( "\\qc" );

    /** Text alignment "right" */
    private static final byte[] ALIGN_RIGHT = BaseUtils.getBytes( "\\qr" );

    /** Text alignment "justify" */
    private static final byte[] ALIGN_JUSTIFY = BaseUtils.getBytes( "\\qj" );

    /** Control word text color */
    private static final byte[] COLOR_TAG = BaseUtils.getBytes( "\\cf" );

    /** Control word font */
    private static final byte[] FONT_TAG = BaseUtils.getBytes( "\\f" );

    /** Control word font size */
    static final byte[] FONT_SIZE_TAG = BaseUtils.getBytes( "\\fs" );

    /** Control words for attributes */
    private static final byte[] ITALIC_ON = BaseUtils.getBytes( "\\i" );

    private static final byte[] ITALIC_OFF = BaseUtils.getBytes( "\\i0" );

    private static final byte[] BOLD_ON = BaseUtils.getBytes( "\\b" );

    private static final byte[] BOLD_OFF = BaseUtils.getBytes( "\\b0" );

    private static final byte[] UNDERLINE_ON = BaseUtils.getBytes( "\\ul" );

    private static final byte[] UNDERLINE_OFF = BaseUtils.getBytes( "\\ul0" );

    private static final byte[] STRIKE_ON = BaseUtils.getBytes( "\\strike" );

    private static final byte[] STRIKE_OFF = BaseUtils.getBytes( "\\strike0" );

    /**
     * Wrap up the current paragraph.
     */
    static final byte[] PAR_TAG = BaseUtils.getBytes( "\\par" );

    /**
     * Remove remaining paragraphs settings
     */
    static final byte[] PARD_TAG = BaseUtils.getBytes( "\\pard" );

    /**
     * Control word for a font size of 2 half-points
     */
    static final byte[] FONT_SIZE_2 = BaseUtils.getBytes( "\\fs2" );

    /**
     * Control word for line spacing.
     */
    static final byte[] SPACE_LINE_TAG = BaseUtils.getBytes( "\\sl" );

    /**
     * Control word for turning multiline off
     */
    private static final byte[] SLMULT_OFF = BaseUtils.getBytes( "\\slmult0" );

    /** Closes three groups */
    static final byte[] GROUP_END = BaseUtils.getBytes( "}}}\n" );

    // text direction tags
    private static final byte[] FRAME_BTLR = BaseUtils.getBytes( "\\frmtxbtlr" );
    private static final byte[] FRAME_TBRL = BaseUtils.getBytes( "\\frmtxtbrl" );

    // if text is unicode, prefix each string with this control word
    private static final byte[] UNICODE_TAG = BaseUtils.getBytes( "\\u" );

    // RTF write context
    private RtfWriteContext context;

    // Font table
    private FontTable fontTable;

    // Color table
    private RtfColorTable colorTable;

    /**
     * Font, color and style of the last chunk passed to applyFont; only writeCellText uses them.
     */
    private int runFontIndex;

    private int runColorIndex;

    private int runFontSize;

    private boolean fontBold;

    private boolean fontItalic;

    private boolean fontUnderline;

    private boolean fontStrike;

    /**
     * Attributes currently switched on in the output. writeRun switches all of them off at its
     * end, so each run starts with them off.
     */
    private boolean writtenBold;

    private boolean writtenItalic;

    private boolean writtenUnderline;

    private boolean writtenStrike;

    /**
     * Whether to use the \sl control word to vary line spacing within a line.
     */
    private boolean useLineSpacing = false;

    // if true the prefix is written before the next text part
    private boolean hasPrefix = false;

    // text written before the next text part
    private String prefix = "";

    // the code page index; if 0 characters up to 255 are written as hex escapes
    private int codePageIndex = -1;

    /**
     * Constructor.
     *
     * @param rtfWriteContext RTF write context
     */
    RtfTextWriter( RtfWriteContext rtfWriteContext )
    {
        this.context = rtfWriteContext;
        this.colorTable = rtfWriteContext.getPictureWriter();
        this.fontTable = rtfWriteContext.getFontLayout();
        this.codePageIndex = fontTable.getCodePageIndex();
    }

    /**
     * Fills the run fields from the chunk: style bit 1 is bold and bit 2 italic. The color is
     * reduced to opaque RGB before the color table lookup.
     */
    private void applyFont( TextChunk text )
    {
        LayoutFont layoutFont = text.getLayoutFont();
        StyledFontKey styledFont = text.getFont();

        runFontIndex = fontTable.getLayoutFontIndex( layoutFont );
        int argb = styledFont.getColor();
        int opaque = RtfColorTable.toOpaqueRgb( argb );
        runColorIndex = colorTable.getColorIndex( opaque );
        int style = styledFont.getStyle();
        fontBold = (style & 1) != 0;
        fontItalic = (style & 2) != 0;
        runFontSize = layoutFont.getPointSize();
        fontUnderline = styledFont.isUnderline();
        fontStrike = styledFont.isStrikethrough();
    }

    /**
     * Write the hyperlink and the text of a text part in a cell.
     *
     * @param textPart TextPart text part to write
     * @param originalX X position from layout process
     * @param originalY Y position from layout process
     * @param columnWidth width from layout process
     * @param link String
     * @param rb RTF output
     */
    void writeCellText( LayoutElement textPart, int originalX, int originalY, int columnWidth, String link, MemoryStream rb )
    {
        if( textPart == null )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "CT Cell: text part == null" );
            }
            return;
        }

        // write hyperlink
        RtfHyperlinkWriter.writeHyperlink( rb, link );

        // The element must be a TextChunk; any other type fails this cast.
        TextChunk text = (TextChunk)textPart;
        String note = text.getText();
        if( note.length() == 0 )
        {
            return;
        }

        applyFont( text );
        writeRun( text, runColorIndex, runFontIndex, fontBold, fontItalic, runFontSize, fontUnderline, fontStrike, rb );
    }

    /**
     * Write the line spacing if needed and write the text.
     *
     * @param layoutElement
     * @param start
     * @param leadingOrLineHeight
     * @param zoomY
     * @param out
     */
    void writeTextWithSpacing( LayoutElement layoutElement, int start, int leadingOrLineHeight, double zoomY, MemoryStream out )
    {
        if( layoutElement == null )
            return;
        TextChunk text = (TextChunk)layoutElement;
        // Without a stream, output goes to a new stream handed to the context with addObject( 0,
        // ... ).
        if( out == null )
        {
            out = new MemoryStream();
            context.addObject( 0, out );
        }
        LayoutFont layoutFont = text.getLayoutFont();
        StyledFontKey font = text.getFont();

        int fontIndex = fontTable.getLayoutFontIndex( layoutFont );
        int tcFont = font.getColor(); //text color
        int opaque = RtfColorTable.toOpaqueRgb( tcFont );
        int colorIndex = colorTable.getColorIndex( opaque );

        int style = font.getStyle();
        boolean bold = (style & 1) != 0;
        boolean italic = (style & 2) != 0;
        int pointSize = layoutFont.getPointSize();
        boolean underline = font.isUnderline();
        boolean strike = font.isStrikethrough();

        // Integer.MIN_VALUE is the signal to write line spacing; any other value writes the run
        // only.
        if( leadingOrLineHeight == Integer.MIN_VALUE )
        {
            // signal to set line in RTF only
            if( layoutFont.getBaseline() != 0 || zoomY != 1 )
            {
                int ascent = layoutFont.getAscent();
                // Scaled line height, e.g. ascent 200, descent 50 and leading 30 at zoomY 0.5
                // gives 140.
                int lineHeight = (int)((ascent + layoutFont.getDescent() + layoutFont.getLeading()) * zoomY);
                writeLineSpacing( out, lineHeight, layoutFont.getBaseline() != 0, zoomY );
                if( useLineSpacing && text.isFirst() )
                {
                    // Positive only when the ascent exceeds the whole scaled line, as with ascent
                    // 200 against 140, which gives \sl60.
                    int mod = ascent - lineHeight;
                    if( mod > 0 )
                    {
                        out.write( SPACE_LINE_TAG );
                        out.writeIntAsString( mod );
                    }
                }
            }
        }
        writeRun( text, colorIndex, fontIndex, bold, italic, pointSize, underline, strike, out );
    }

    /**
     * Writes size, style toggles, color and font, then the escaped text, then switches off every
     * attribute that is on.
     */
    private void writeRun( TextChunk text, int colorIndex, int fontIndex, boolean bold, boolean italic, int pointSize, boolean underline, boolean strike, MemoryStream out )
    {
        int prevPointSize = -1;
        int lastBracketsPos = out.size();

        if( prevPointSize == -1 || prevPointSize != pointSize )
        {
            out.write( FONT_SIZE_TAG );
            out.writeIntAsString( pointSize * 2 ); // fsXX=twice the points
            prevPointSize = pointSize;
        }

        if( italic && !writtenItalic )
        {
            out.write( ITALIC_ON );
        }
        else if( !italic && writtenItalic )
        {
            out.write( ITALIC_OFF );
        }
        writtenItalic = italic;

        if( bold && !writtenBold )
        {
            out.write( BOLD_ON );
        }
        else if( !bold && writtenBold )
        {
            out.write( BOLD_OFF );
        }
        writtenBold = bold;

        if( underline )
        {
            if( !writtenUnderline )
            {
                out.write( UNDERLINE_ON );
            }
        }
        else if( !underline && writtenUnderline )
        {
            out.write( UNDERLINE_OFF );
        }
        writtenUnderline = underline;

        if( strike && !writtenStrike )
        {
            out.write( STRIKE_ON );
        }
        else if( !strike && writtenStrike )
        {
            out.write( STRIKE_OFF );
        }
        writtenStrike = strike;

        out.write( COLOR_TAG );
        out.writeIntAsString( colorIndex );
        out.write( FONT_TAG );
        out.writeIntAsString( fontIndex );
        // The space ends the last control word (\fN), so the first character of the text is not
        // read as part of it.
        if( lastBracketsPos != out.size() )
        {
            out.write( ' ' );
        }

        boolean lastWasUnicode = false;
        String content = text.getText();
        // A pending prefix is written once, unescaped, before this run's text, and then cleared.
        if( hasPrefix )
        {
            if( prefix.length() != 0 )
            {
                out.write( BaseUtils.getBytes( prefix ) );
            }
            hasPrefix = false;
        }

        for( int pos = 0; pos < content.length(); pos++ )
        {
            char currentChar = content.charAt( pos );
            if( currentChar <= 127 )
            {
                if( lastWasUnicode )
                {
                    out.write( ' ' );
                    lastWasUnicode = false;
                }
                writeChar( out, (byte)currentChar );
            }
            else
            {
                if( codePageIndex == 0 && currentChar <= 255 )
                {
                    if( lastWasUnicode )
                    {
                        out.write( ' ' );
                        lastWasUnicode = false;
                    }
                    writeHexChar( out, currentChar );
                }
                else
                {
                    out.write( UNICODE_TAG );
                    out.writeIntAsString( (short)currentChar );
                    lastWasUnicode = true;
                }
            }
        }

        // Every attribute that is on is switched off after each run, and its flag is reset.
        if( writtenUnderline )
        {
            writtenUnderline = false;
            out.write( UNDERLINE_OFF );
        }

        if( writtenStrike )
        {
            writtenStrike = false;
            out.write( STRIKE_OFF );
        }

        if( writtenBold )
        {
            writtenBold = false;
            out.write( BOLD_OFF );
        }

        if( writtenItalic )
        {
            writtenItalic = false;
            out.write( ITALIC_OFF );
        }
    }

    static void writeRenderedSize( MemoryStream rtf, RtfPageWriter page )
    {
        if( page.getRenderedWidth() == 0 )
        {
            rtf.write( RtfPageWriter.pageHeightPaperKeyword );
        }
        else if( page.getRenderedWidth() == 1 )
        {
            rtf.write( RtfPageWriter.pageHeightMarginKeyword );
        }

        if( page.getRenderedHeight() == 0 )
        {
            rtf.write( RtfPageWriter.pageWidthPaperKeyword );
        }
        else if( page.getRenderedHeight() == 1 )
        {
            rtf.write( RtfPageWriter.pageWidthMarginKeyword );
        }
    }

    protected void setPrefixPending( boolean b )
    {
        // Takes effect at the next writeRun, which clears it again.
        hasPrefix = b;
    }

    protected void setPrefix( String s )
    {
        prefix = s;
    }

    static void writeTextDirection( MemoryStream out, int valign )
    {
        // 90 writes bottom-to-top text and 270 top-to-bottom text; 0, 180 and any other value
        // write nothing.
        switch( valign )
        {
            case 90:
                out.write( FRAME_BTLR );
                break;
            case 270:
                out.write( FRAME_TBRL );
                break;
            case 0:
            case 180:
                //write nothing
                break;
        }
    }

    /**
     * Write text align to parent table.
     *
     * @param out MemoryStream
     * @param horAlignment alignment setting
     * @param newParagraph if true a new paragraph is started first
     */
    static void writeParagraphAlign( MemoryStream out, int horAlignment, boolean newParagraph )
    {
        if( newParagraph )
        {
            out.write( PAR_TAG );
        }
        // 2 is center, 3 right and 4 justify; every other value falls through to left.
        switch( horAlignment )
        {
            case 2:
                out.write( ALIGN_CENTER );
                return;
            case 3:
                out.write( ALIGN_RIGHT );
                return;
            case 4:
                out.write( ALIGN_JUSTIFY );
                return;
        }
        out.write( ALIGN_LEFT );
    }

    /**
     * Write a fixed line spacing with "\sl" and a minimum of 40 twips.
     *
     * @param out MemoryStream
     * @param leadingOrLinespacing int a fixed line spacing
     * @param lineheightRelative boolean not used
     * @param scaleY double not used
     */
    static void writeLineSpacing( MemoryStream out, int leadingOrLinespacing, boolean lineheightRelative, double scaleY )
    {
        out.write( SPACE_LINE_TAG );
        // Spacing below 40 twips is raised to 40, e.g. 25 gives \sl-40. The negative value asks
        // for exactly this spacing, and \slmult0 makes it a twip value rather than a multiple.
        if( leadingOrLinespacing < 40 )
        {
            leadingOrLinespacing = 40;
        }
        out.writeIntAsString( -leadingOrLinespacing );
        out.write( SLMULT_OFF );
    }

    /**
     * Write an ASCII character, escaping RTF special characters.
     *
     * @param out MemoryStream the RTF output stream
     * @param ch char character
     */
    static void writeChar( MemoryStream out, byte ch )
    {
        switch( ch )
        {
            // A tab becomes two spaces rather than an RTF \tab.
            case 9:
                out.write( ' ' );
                out.write( ' ' );
                break;
            // Braces and backslash are RTF syntax and get a backslash in front.
            case '{':
            case '}':
            case '\\':
                out.write( '\\' );
                out.write( ch );
                break;
            default:
                out.write( ch );
        }
    }

    // write a character as RTF hex escape \'xx
    private static void writeHexChar( MemoryStream out, char ch )
    {
        out.write( '\\' );
        out.write( '\'' );
        // Only the low byte is written, e.g. é (0xE9) gives \'e9; writeRun passes only characters
        // up to 255.
        out.writeByteAsHexString( (byte)ch );
    }

    /**
     * Reset cumulative state for a new paragraph.
     *
     * @param out MemoryStream RTF output
     */
    void writeParagraphStart( MemoryStream out )
    {
        // \pard and \plain reset paragraph and character formatting. Left alignment, zero indents
        // and \slmult1 then form the new baseline.
        out.write( PARD_TAG );
        out.write( BaseUtils.getBytes( "\\plain" ) );
        out.write( BaseUtils.getBytes( "\\ltrpar" ) );
        out.write( ALIGN_LEFT );
        out.write( BaseUtils.getBytes( "\\li0\\ri0" ) );
        out.write( BaseUtils.getBytes( "\\slmult1" ) );
    }

    /**
     * Write the RTF properties and the text of one text chunk element.
     *
     * @param layoutElement the text chunk element
     * @param out the RTF output stream
     */
    void writeRunProperties( LayoutElement layoutElement, MemoryStream out )
    {
        // Like writeTextWithSpacing without line spacing: a null element writes nothing, and a
        // null stream is replaced by a new one added to the context.
        if( layoutElement == null )
            return;
        TextChunk text = (TextChunk)layoutElement;
        if( out == null )
        {
            out = new MemoryStream();
            context.addObject( 0, out );
        }
        LayoutFont layoutFont = text.getLayoutFont();
        StyledFontKey font = text.getFont();

        int fontIndex = fontTable.getLayoutFontIndex( layoutFont );
        int tcFont = font.getColor(); //text color
        int opaque = RtfColorTable.toOpaqueRgb( tcFont );
        int colorIndex = colorTable.getColorIndex( opaque );

        int style = font.getStyle();
        boolean bold = (style & 1) != 0;
        boolean italic = (style & 2) != 0;
        int pointSize = layoutFont.getPointSize();
        boolean underline = font.isUnderline();
        boolean strike = font.isStrikethrough();

        writeRun( text, colorIndex, fontIndex, bold, italic, pointSize, underline, strike, out );
    }

}
