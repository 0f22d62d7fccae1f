package com.inet.report.renderer.rtf;

import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.layout.TextStyle;
import com.inet.report.BaseUtils;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.TextChunk;
import com.inet.shared.utils.MemoryStream;

/**
 * This class handles the writing of text runs to a MemoryStream.
 * It writes character and paragraph formatting codes such as
 * font, size, color, alignment, spacing, and styles. The class also performs
 * necessary character mapping and manages the state for different text chunks
 * within the document.
 */
class TextRunWriter {

    private static final byte[] alignLeft = BaseUtils.getBytes("\\ql");
    private static final byte[] alignCenter = BaseUtils.getBytes("\\qc");
    private static final byte[] alignRight = BaseUtils.getBytes("\\qr");
    private static final byte[] alignJustify = BaseUtils.getBytes("\\qj");
    private static final byte[] colorFg = BaseUtils.getBytes("\\cf");
    private static final byte[] colorPattern = BaseUtils.getBytes("\\chcbpat");
    private static final byte[] fontNumber = BaseUtils.getBytes("\\f");

    /**
     * Font size in half points
     */
    static final byte[] fontSizeTag = BaseUtils.getBytes("\\fs");
    private static final byte[] italicOn = BaseUtils.getBytes("\\i");
    private static final byte[] italicOff = BaseUtils.getBytes("\\i0");
    private static final byte[] boldOn = BaseUtils.getBytes("\\b");
    private static final byte[] boldOff = BaseUtils.getBytes("\\b0");
    private static final byte[] underlineOn = BaseUtils.getBytes("\\ul");
    private static final byte[] underlineOff = BaseUtils.getBytes("\\ul0");
    private static final byte[] strikeOn = BaseUtils.getBytes("\\strike");
    private static final byte[] strikeOff = BaseUtils.getBytes("\\strike0");

    /**
     * Paragraph mark
     */
    static final byte[] parTag = BaseUtils.getBytes("\\par");

    /**
     * Reset paragraph properties to document defaults.
     */
    static final byte[] pardTag = BaseUtils.getBytes("\\pard");

    /**
     * Font size 2
     */
    static final byte[] fs2Tag = BaseUtils.getBytes("\\fs2");

    /**
     * Line spacing
     */
    static final byte[] lineSpacingTag = BaseUtils.getBytes("\\sl");
    private static final byte[] lineSpacingMult0 = BaseUtils.getBytes("\\slmult0");

    /**
     * Closes three groups and ends the line.
     */
    static final byte[] groupEnd = BaseUtils.getBytes("}}}\n");

    private static final byte[] textDirBtLr = BaseUtils.getBytes("\\frmtxbtlr");
    private static final byte[] textDirTbRl = BaseUtils.getBytes("\\frmtxtbrl");
    private static final byte[] unicodeTag = BaseUtils.getBytes("\\u");

    private NavigationEvent context;
    private FontTable fontMap;
    private RtfColorMap colorMap;
    private int fontIndex;
    private int colorIndex;
    private int fontSizeValue;
    private boolean isBold;
    private boolean isItalic;
    private boolean isUnderline;
    private boolean isStrike;

    /**
     * These hold what the stream has switched on so far. writeRun resets all of them to false at
     * its end, so each run starts from plain text.
     */
    private boolean currentBold;
    private boolean currentItalic;
    private boolean currentUnderline;
    private boolean currentStrike;
    private boolean adjustFirstLine = false;
    private boolean prefixPending = false;
    private String prefix = "";
    private int codePage = -1;

    /**
     * Constructs a new TextRunWriter with the given NavigationEvent context.
     *
     * @param context The NavigationEvent context.
     */
    TextRunWriter( NavigationEvent context ) {
        this.context = context;
        colorMap = context.getTextWriter();
        fontMap = context.getFontTable();
        codePage = fontMap.getCodePage();
    }

    /**
     * Loads the text style properties from the given TextChunk.
     *
     * @param textChunk The TextChunk to load style from.
     */
    private void loadTextStyle( TextChunk textChunk ) {
        AbstractFontLayout fontMetrics = textChunk.getFontMetrics();
        TextStyle font = textChunk.getFont();

        fontIndex = fontMap.lookupFontIndex( fontMetrics );
        int rgb = RtfColorMap.toRgb( font.getColor() );
        colorIndex = colorMap.getColorIndex( rgb );
        int styleFlags = font.getStyle();
        isBold = ( styleFlags & java.awt.Font.BOLD ) != 0;
        isItalic = ( styleFlags & java.awt.Font.ITALIC ) != 0;
        fontSizeValue = fontMetrics.getPointSize();
        isUnderline = font.isUnderline();
        isStrike = font.isStrikeout();
    }

    /**
     * Adds a (TextChunk) text part to the DocumentWriter.
     *
     * @param partText the text part.
     * @param x the x position.
     * @param y the y position.
     * @param y2 the used line height.
     * @param hyperlink the hyperlink url.
     * @param stream the buffer to write to.
     * @param bg the background color, an RGB color value or -1.
     */
    void writeTextPart( LayoutChunk partText, int x, int y, int y2, String hyperlink, MemoryStream stream, int bg ) {
        if( partText == null ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "CT Cell: text part == null" );
            }
            return;
        }
        // The hyperlink is written before the empty-text check, so an empty chunk still emits it.
        RtfUtil.writeHyperlink( stream, hyperlink );
        // The part must be a TextChunk, otherwise the cast throws.
        TextChunk textChunk = (TextChunk)partText;
        if( textChunk.getText().length() == 0 ) {
            return;
        }
        loadTextStyle( textChunk );
        // A background of -1 writes no background group.
        int bgIndex = bg != -1 ? colorMap.getColorIndex( bg ) : -1;
        writeRun( textChunk, colorIndex, bgIndex, fontIndex, isBold, isItalic, fontSizeValue, isUnderline, isStrike, stream );
    }

    /**
     * Adds a (TextChunk) text part and writes the line spacing if not yet done.
     *
     * @param partText the text part.
     * @param x the x position.
     * @param lineHeight the line height already written, or Integer.MIN_VALUE if the line spacing has to be written.
     * @param paragraphLineSpacing the line spacing factor of the paragraph.
     * @param stream the buffer to write to, or null to use a new page buffer.
     * @return the line height.
     */
    int writeTextPartWithLineSpacing( LayoutChunk partText, int x, int lineHeight, double paragraphLineSpacing, MemoryStream stream ) {
        // A null part returns -1 and writes nothing.
        if( partText == null ) {
            return -1;
        }
        TextChunk textChunk = (TextChunk)partText;
        // Without a stream, a new one is created and registered in the page buffer, so the output
        // is not lost.
        if( stream == null ) {
            stream = new MemoryStream();
            context.addToPageBuffer( 0, stream );
        }
        AbstractFontLayout fontMetrics = textChunk.getFontMetrics();
        TextStyle font = textChunk.getFont();

        int fontNo = fontMap.lookupFontIndex( fontMetrics );
        int rgb = RtfColorMap.toRgb( font.getColor() );
        int colorIdx = colorMap.getColorIndex( rgb );
        int styleFlags = font.getStyle();
        boolean bold = ( styleFlags & java.awt.Font.BOLD ) != 0;
        boolean italic = ( styleFlags & java.awt.Font.ITALIC ) != 0;
        int fontSize = fontMetrics.getPointSize();
        boolean underline = font.isUnderline();
        boolean strike = font.isStrikeout();
        // Integer.MIN_VALUE means that the line spacing has not been written yet
        if( lineHeight == Integer.MIN_VALUE ) {
            // With no leading and a factor of 1, no spacing is written.
            if( fontMetrics.getLeadingPercent() == 0 && paragraphLineSpacing == 1 ) {
                lineHeight = -1;
            } else {
                int bigAscent = fontMetrics.getAscent();
                // Example: ascent 800, descent 200, leading 100 and factor 1.5 give 1650.
                lineHeight = (int)(( bigAscent + fontMetrics.getDescent() + fontMetrics.getLeading() ) * paragraphLineSpacing);
                writeLineSpacing( stream, lineHeight, fontMetrics.getLeadingPercent() != 0, paragraphLineSpacing );

                // ascents are possibly bigger than lineHeight
                if( adjustFirstLine && textChunk.isFirst() ) {
                    // Example: an ascent of 800 with a line height of 700 writes \sl100.
                    int fromTopLineHeight = bigAscent - lineHeight;
                    if( fromTopLineHeight > 0 ) {
                        stream.write( lineSpacingTag );
                        stream.writeIntAsString( fromTopLineHeight );
                    }
                }
            }
        }

        writeRun( textChunk, colorIdx, -1, fontNo, bold, italic, fontSize, underline, strike, stream );
        return lineHeight;
    }

    /**
     * Writes a run of text with the specified formatting properties.
     *
     * @param partText The text chunk to write.
     * @param colorIndex The index of the foreground color.
     * @param patternIndex The index of the background pattern color (-1 if none).
     * @param fontIndex The index of the font.
     * @param isBold True if the text is bold.
     * @param isItalic True if the text is italic.
     * @param fontSize The size of the font.
     * @param isUnderline True if the text is underlined.
     * @param isStrike True if the text is struck through.
     * @param stream The MemoryStream to write to.
     */
    private void writeRun( TextChunk partText, int colorIndex, int patternIndex, int fontIndex, boolean isBold, boolean isItalic, int fontSize, boolean isUnderline,
            boolean isStrike, MemoryStream stream ) {
        // method expects already a text
        int oldSize = stream.size();
        // This starts at -1 on every call, so every run writes its size.
        int oldFontSize = -1;

        if( oldFontSize == -1 || oldFontSize != fontSize ) {
            stream.write( fontSizeTag );
            // RTF sizes are in half points, so 10 pt is written as \fs20.
            stream.writeIntAsString( fontSize * 2 );
            oldFontSize = fontSize;
        }

        // A tag is written only on a change against the tracked state. Because that state is reset
        // after each run, an active style is written again for every run.
        if( isItalic && !currentItalic ) {
            stream.write( italicOn );
        } else if( !isItalic && currentItalic ) {
            stream.write( italicOff );
        }
        currentItalic = isItalic;
        if( isBold && !currentBold ) {
            stream.write( boldOn );
        } else if( !isBold && currentBold ) {
            stream.write( boldOff );
        }
        currentBold = isBold;
        if( isUnderline ) {
            if( !currentUnderline ) {
                stream.write( underlineOn );
            }
        } else if( !isUnderline && currentUnderline ) {
            stream.write( underlineOff );
        }
        currentUnderline = isUnderline;
        if( isStrike && !currentStrike ) {
            stream.write( strikeOn );
        } else if( !isStrike && currentStrike ) {
            stream.write( strikeOff );
        }
        currentStrike = isStrike;
        // Color and font are written for every run, so a run does not depend on earlier ones.
        stream.write( colorFg );
        stream.writeIntAsString( colorIndex );
        stream.write( fontNumber );
        stream.writeIntAsString( fontIndex );

        // The group keeps the background from carrying past this run. It is closed after the text.
        boolean bracket = false; // background color is written in its own group
        if( patternIndex != -1 ) {
            bracket = true;
            stream.write( '{' );
            stream.write( colorPattern );
            stream.writeIntAsString( patternIndex );
        }
        // A space ends the last control word, so text that starts with a letter or digit is not
        // read as part of it.
        if( oldSize != stream.size() ) {
            stream.write( ' ' );
        }
        boolean writeSpace = false;
        String text = partText.getText();
        // The prefix is written once, before the text of the next run. An empty prefix writes
        // nothing but still clears the flag.
        if( prefixPending ) {
            if( prefix.length() != 0 ) {
                stream.write( BaseUtils.getBytes( prefix ) );
            }
            prefixPending = false;
        }
        for( int l = 0; l < text.length(); l++ ) {
            char element = text.charAt( l );
            // ASCII characters are written directly, with RTF special characters escaped.
            if( element <= 127 ) { // the first 127 are identical in all charsets ( RFC 1345 & Unicode )
                if( writeSpace ) {
                    stream.write( ' ' );
                    writeSpace = false;
                }
                writeChar( stream, (byte)element );
            } else if( codePage == 0 && element <= 0xff ) {
                // if codePage 0, we assume single-byte encoding
                if( writeSpace ) {
                    stream.write( ' ' );
                    writeSpace = false;
                }
                writeHexChar( stream, element );
            } else {
                stream.write( unicodeTag );
                stream.writeIntAsString( (short)element );
                writeSpace = true;
            }
        }
        // The background group closes before the styles are reset. The styles were set outside the
        // group, so they need explicit off tags.
        if( bracket ) {
            stream.write( '}' );
        }
        // Each active style is switched off, so formatting never carries into content written
        // after the run.
        if( currentUnderline ) {
            currentUnderline = false;
            stream.write( underlineOff );
        }
        if( currentStrike ) {
            currentStrike = false;
            stream.write( strikeOff );
        }
        if( currentBold ) {
            currentBold = false;
            stream.write( boldOff );
        }
        if( currentItalic ) {
            currentItalic = false;
            stream.write( italicOff );
        }
    }

    // write the horizontal and vertical position references of a frame
    static void writeBorderFlags( MemoryStream stream, RtfPageWriter page ) {
        // Counts other than 0 or 1 write no reference for that axis.
        if( page.getPageCount() == 0 ) {
            stream.write( RtfPageWriter.phpgTag );
        } else if( page.getPageCount() == 1 ) {
            stream.write( RtfPageWriter.phmrgTag );
        }
        if( page.getSectionCount() == 0 ) {
            stream.write( RtfPageWriter.pvpgTag );
        } else if( page.getSectionCount() == 1 ) {
            stream.write( RtfPageWriter.pvmrgTag );
        }
    }

    /**
     * Set the prefixPending flag, this will cause the prefix to be written before the next text run.
     */
    protected void setPrefixPending( boolean pending ) {
        prefixPending = pending;
    }

    protected void setPrefix( String prefix ) {
        this.prefix = prefix;
    }

    /**
     * Write the text direction code for 90° and 270°. Other angles write nothing.
     */
    static void writeTextDirection( MemoryStream stream, int ratationAngel ) {
        switch( ratationAngel ) {
            case 90:
                stream.write( textDirBtLr );
                break;
            case 270:
                stream.write( textDirTbRl );
                break;
        }
    }

    /**
     * Write the align tag, with a preceding paragraph tag if desired.
     *
     * @param stream where to write in
     * @param alignment tag to write
     * @param afterParagView Don't start a new paragraph if afterParagView=false
     */
    static void writeAlignment( MemoryStream stream, int alignment, boolean afterParagView ) {
        if( afterParagView ) {
            stream.write( parTag );
        }
        // Any value other than 2, 3 or 4 gives left alignment.
        switch( alignment ) {
            case 2:
                stream.write( alignCenter );
                break;
            case 3:
                stream.write( alignRight );
                break;
            case 4:
                stream.write( alignJustify );
                break;
            default:
                stream.write( alignLeft );
        }
    }

    /**
     * Writes an exact line spacing of at least 40 twips.
     */
    static void writeLineSpacing( MemoryStream stream, int height, boolean isLeading, double paragraphLineSpacing ) {
        stream.write( lineSpacingTag );
        // Heights below 40 are raised, so 25 is written as \sl-40\slmult0.
        if( height < 40 ) {
            height = 40;
        }
        // a negative value means exact line spacing
        stream.writeIntAsString( -height );
        stream.write( lineSpacingMult0 );
    }

    /**
     * Write byte as it is.
     *
     * @param stream The stream to write to.
     * @param element A single byte to write.
     */
    static void writeChar( MemoryStream stream, byte element ) {
        // A tab becomes two spaces. Any other byte is written, with braces and backslash escaped.
        switch( element ) {
            case 9:
                // a tab is written as two spaces
                stream.write( ' ' );
                stream.write( ' ' );
                break;
            case '}': // escape RTF special characters
            case '{':
            case '\\':
                stream.write( '\\' );
            // There is no break above: after the escaping backslash, this branch writes the
            // character itself.
            default:
                stream.write( element );
        }
    }

    /**
     * Write chars as \'hh.
     *
     * @param stream The stream to write to.
     * @param element char
     *
     */
    private static void writeHexChar( MemoryStream stream, char element ) {
        stream.write( '\\' );
        stream.write( '\'' );
        // Only characters 128 to 255 reach here, so the byte cast keeps the whole value; é (0xE9)
        // becomes \' followed by e9.
        stream.writeByteAsHexString( (byte)element );
    }

    /**
     * Write paragraph start sequence - sets paragraph style to default.
     *
     * @param stream The stream to write to.
     */
    void writeParagraphDefaults( MemoryStream stream ) {
        // \pard and \plain reset the paragraph and character formatting before the defaults are
        // set. The tracked run state is not touched.
        stream.write( pardTag );
        stream.write( BaseUtils.getBytes( "\\plain" ) );
        stream.write( BaseUtils.getBytes( "\\ltrpar" ) );
        stream.write( alignLeft );
        stream.write( BaseUtils.getBytes( "\\li0\\ri0" ) );
        stream.write( BaseUtils.getBytes( "\\slmult1" ) );
    }

    /**
     * Writes a text run to the stream with optional background color.
     *
     * @param partText text and formatting of 'TextChunk'-class
     * @param stream where to write the generated RTF
     * @param bg the background color, an RGB color value or -1.
     */
    void writeTextRunWithColor( LayoutChunk partText, MemoryStream stream, int bg ) {
        if( partText == null ) {
            return;
        }
        TextChunk textChunk = (TextChunk)partText;
        // Without a stream, a new one is created and registered in the page buffer, as in
        // writeTextPartWithLineSpacing.
        if( stream == null ) {
            stream = new MemoryStream();
            context.addToPageBuffer( 0, stream );
        }
        AbstractFontLayout fontMetrics = textChunk.getFontMetrics();
        TextStyle font = textChunk.getFont();
        int fontNo = fontMap.lookupFontIndex( fontMetrics );
        int rgb = RtfColorMap.toRgb( font.getColor() );
        int colorIdx = colorMap.getColorIndex( rgb );
        // A background of -1 writes no background group.
        int bgIdx = bg != -1 ? colorMap.getColorIndex( bg ) : -1;
        int styleFlags = font.getStyle();
        boolean bold = ( styleFlags & java.awt.Font.BOLD ) != 0;
        boolean italic = ( styleFlags & java.awt.Font.ITALIC ) != 0;
        int fontSize = fontMetrics.getPointSize();
        boolean underline = font.isUnderline();
        boolean strike = font.isStrikeout();

        writeRun( textChunk, colorIdx, bgIdx, fontNo, bold, italic, fontSize, underline, strike, stream );
    }
}
