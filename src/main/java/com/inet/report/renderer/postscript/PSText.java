package com.inet.report.renderer.postscript;

import com.inet.lib.util.ColorUtils;
import com.inet.report.layout.BidiString;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.BulletCommand;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.RotatedGlyphFontLayout;
import com.inet.report.layout.TextChunk;
import com.inet.report.util.CCConstants;
import com.inet.report.util.MemoryStream;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

class PSText {
    /**
     * angle of italic
     */
    private static final double ITALIC_DEFAULT_ANGLE = 0.2617993877991494; // 15 grad
    private AffineTransform shearTransf = null;

    // general variable for PS renderer
    private PSDocumentWriter writer;

    private int level;

    private PSPaintedLayout layout;

    private PSFont fontHandler;

    private PSColor colorHandler;

    /**
    * Font of the current chunk, used to calculate vertical text offsets.
    */
    private FontLayout currentFont = null;

    /**
     * for calculating the color only once
     */
    private final MemoryStream colorNo = new MemoryStream();

    private int colorNoLastValue = -1;

    /**
     * for calculating the font only once
     */
    private final MemoryStream fom = new MemoryStream();

    private ArrayList commandsForLater = null;

    /**
     * currentBulletNumbering the bullet number String
     */
    private String currentBulletNumbering = "";

    /**
     * lastKnownBulletNumbering the bullet number String
     */
    private String lastKnownBulletNumbering = "";

    private boolean firstInLine = false;

    private boolean lastInLine = false;

    // underline
    /**
     * transient int start X position of the underline if it's over more than one chunks
     */
    private transient int underlineStartX = -1;

    /**
     * transient int start Y position of the underline if it's over more than one chunks
     */
    private transient int underlineStartY = -1;

    /**
     * transient int end X position of the underline if it's over more than one chunks
     */
    private transient int underlineEndX = -1;

    /**
     * transient int end Y position of the underline if it's over more than one chunks
     */
    private transient int underlineEndY = -1;

    /**
     * Font of the chunk before the currentChunk.
     */
    private FontLayout oldFontUnder = null;

    // strikethrough
    /**
     * transient int start X position of the strikethrough if it's over more than one chunks
     */
    private transient int strikethroughStartX = -1;

    /**
     * transient int start Y position of the strikethrough if it's over more than one chunks
     */
    private transient int strikethroughStartY = -1;

    /**
     * transient int end X position of the strikethrough if it's over more than one chunks
     */
    private transient int strikethroughEndX = -1;

    /**
     * transient int end Y position of the strikethrough if it's over more than one chunks
     */
    private transient int strikethroughEndY = -1;

    /**
     * Font of the chunk before the currentChunk.
     */
    private FontLayout oldFontStrike = null;

    /**
     * Create a new text handler for the PostScript output.
     * 
     * @param psWriter PSDocumentWriter for basic attributes write out
     */
    PSText( PSDocumentWriter psWriter ) {
        if( psWriter == null ) {
            return;
        }
        writer = psWriter;
        level = writer.getPSLevel();

        fontHandler = psWriter.getFontHandler();
        colorHandler = psWriter.getColorHandler();

        layout = (PSPaintedLayout)psWriter.getLayout();
    }

    /**
     * draw a text chunk
     * 
     * @param chunk rich text chunk that should be drawn
     * @param x absolute x offset is x-offset relative to box
     * @param y absolute baseline of line
     * @param correctionValue text correction value
     * @param rotationRender rotation used for rendering
     * @param rotation rotation of the text
     * @param psOut text output
     */
    void drawTextChunk( Chunk chunk, int x, int y, int correctionValue, int rotationRender, int rotation,
                        MemoryStream psOut ) {

        final TextChunk chunkText = (TextChunk)chunk;
        writeColor( chunkText.getColor() );
        final short rotationStringRendering = (short)rotationRender;
        firstInLine = chunkText.isFirst();
        lastInLine = chunkText.getIsLast();

        fontHandler.getFontIdx( chunk, correctionValue, getFom() );

        FontContext fontPos = chunkText.getFontContext();
        int style = fontPos.getCcStyle();

        currentFont = fontPos.getFontLayout();
        if( currentFont instanceof RotatedGlyphFontLayout ) {
            currentFont = ( (RotatedGlyphFontLayout)currentFont ).getWrappedFontLayout();
        }

        String text = chunkText.getText();
        if( BidiString.hasRightToLeftChars( text ) ) {
            text = BidiString.getOrderedString( text );
        }
        String fontName = chunkText.getFontLayout().getName();
        if( level >= 3 ) {
            fontName = PSFont.getLogicalFontMapping( fontName );
        }

        this.outStringRelative( text, x, y, (byte)correctionValue, rotation, rotationStringRendering, fontName, style,
                                psOut );
    }

    /**
     * Draw a String at x, y of canvas.
     * <p>
     * Comes from GBItem which uses fonts from InternalPages.
     * 
     * @param text The String to drwa
     * @param x The absolute position of x related to paper
     * @param y The absolute position of y related to paper
     * @param addMargins If true, margins are already added, if false margins still missing
     */
    protected void drawString( String text, float x, float y, boolean addMargins ) {
        if( !addMargins ) {
            x += writer.getLeftMargin() + layout.getXOffset() + layout.getSubX();
            y += writer.getTopMargin() + layout.getYOffset() + layout.getSubY();
        }
        Font font = fontHandler.getFont();
        String fontName = font.getName();
        String cleanedFontName;
        if( level >= 3 ) {
            String fontNameStyle = fontName + PSFont.FONT_STYLE_NAME[font.getStyle()];
            if( ( fontHandler.getEmbeddedFontsNames() != null )
                    && fontHandler.getEmbeddedFontsNamesStyles().contains( fontNameStyle ) ) {
                PSFont.remSpace( fontNameStyle );
            }
            cleanedFontName = PSFont.remSpace( fontNameStyle );
        } else {
            cleanedFontName = PSFont.remSpace( fontName );
        }
        PSFont.writeFont( getFom(), cleanedFontName, font.getSize() );

        writeColor( colorHandler.getCurrentColor().getRGB() );
        outString( text, x, y, (byte)1, (short)0, font.getName(), font.getStyle(), writer.getImageStream(),
                   addMargins );
    }

    /**
     * Draw a string relative to the current layout offsets and margins.
     * 
     * @param text the text to draw
     * @param x relative x position
     * @param y relative y position
     * @param correctionValue text correction value
     * @param rotationString rotation of the text
     * @param rotationStringRender rotation used for rendering
     * @param fontName name of the font
     * @param style font style
     * @param psOut text output
     */
    private void outStringRelative( String text, int x, int y, byte correctionValue, int rotationString,
                                    short rotationStringRender, String fontName, int style, MemoryStream psOut ) {
        x += writer.getLeftMargin() + layout.getXOffset() + layout.getSubX() + layout.getXOffsetSub();
        y += writer.getTopMargin() + layout.getYOffset() + layout.getSubY() + layout.getYOffsetSub();
        outString( text, x, y, correctionValue, rotationString, rotationStringRender, fontName, style, psOut, false );
    }

    private void outString( String text, float x, float y, byte correctionValue, short rotationStringRender, String fontName,
                            int fonttype, MemoryStream psOut, boolean addMargins ) {
        outString( text, x, y, correctionValue, 0, rotationStringRender, fontName, fonttype, psOut, addMargins );
    }

    /**
     * write string at x and y
     * 
     * @param text The text to draw
     * @param x Absolute x position
     * @param y Absolute y position
     * @param correctionValue text correction value
     * @param rotationStringLang rotation of the text, 0 is handled like 4
     * @param rotationStringRender rotation used for rendering
     * @param fontName name of the font
     * @param fonttype font style bits and underline/strikethrough bits
     * @param psOut text output
     * @param addMargins If true, margins a already added, if false margin still missing
     */
    private void outString( String text, float x, float y, byte correctionValue, int rotationStringLang,
                            short rotationStringRender, String fontName, int fonttype, MemoryStream psOut,
                            boolean addMargins ) {
        int prefontType = fonttype;
        // Only the low two bits select the drawn font style and index FONT_STYLE_NAME; bit 4
        // (underline) and bit 8 (strikethrough) are split off and passed on as prefontType & 12.
        int fonttypeDraw = fonttype & 3; // only these bits are vor text

        // A text rotation of 0 is treated as 4, so callers that pass 0 get the same horizontal
        // path as an explicit 4.
        if( rotationStringLang == 0 ) {
            rotationStringLang = 4;
        }

        String fontNameStyle = fontName + PSFont.FONT_STYLE_NAME[fonttypeDraw];

        // When the styled font is not embedded, the text goes out as a PostScript string literal,
        // so each character must fit one byte and the delimiters must be escaped.
        if( ( fontHandler.getEmbeddedFontsNames() == null )
                || ( ( fontHandler.getEmbeddedFontsNames() != null ) && !fontHandler.getEmbeddedFontsNamesStyles().contains( fontNameStyle ) ) ) {

            StringBuilder newText = new StringBuilder();
            for( int i = 0; i < text.length(); i++ ) {
                char ch = text.charAt( i );
                // Code point 8364 is replaced by 'E' before the byte range check. Without this it
                // would fall to 0 like every other character above 255.
                if( ( ch == (char)8364 ) || ( ch == (char)8364 ) ) {
                    ch = 'E';
                }
                // Characters outside 0..255 cannot be put in a one-byte string literal and become
                // 0.
                if( ch > 255 ) {
                    ch = (char)0;
                }
                // Parentheses and backslash close or escape a PostScript string literal, so each
                // gets a leading backslash. For example, a(b becomes a\(b.
                if( ( ch == ')' ) || ( ch == '(' ) || ( ch == '\\' ) ) {
                    newText.append( '\\' );
                }
                newText.append( ch );
            }
            text = newText.toString();
        }
        // Any rotation other than 4, and horizontal text with correction value 4, are drawn by
        // drawVerticalText. That path also keeps track of the underline and strikethrough spans;
        // the plain path below draws neither.
        if( rotationStringLang != 4 ) { //rotation

            drawVerticalText( text, x, y, correctionValue, rotationStringLang, rotationStringRender, fontNameStyle,
                              ( prefontType & 12 ), psOut );

            return;
        } else if( ( rotationStringLang == 4 ) && ( correctionValue == 4 ) ) {
            drawVerticalText( text, x, y, correctionValue, rotationStringLang, rotationStringRender, fontNameStyle,
                              ( prefontType & 12 ), psOut );
            return;
        }

        // When margins were already added (drawString), no q is written here, yet " show Q" is
        // still written at the end.
        if( !addMargins ) {
            psOut.writeString( "q " );
        }
        int embeddedIndex = -1;
        // Below level 3 embedded fonts are never looked up and the text is always written as a
        // string literal.
        if( level < 3 ) {
            psOut.writeString( " (" + text + ") " );
        } else {
            if( ( fontHandler.getEmbeddedFontsNamesStyles() != null )
                    && fontHandler.getEmbeddedFontsNamesStyles().contains( fontNameStyle ) ) {
                // The index into the embedded name list also selects the matching char list, CID
                // list and italic flag, so these lists must stay parallel.
                embeddedIndex = fontHandler.getEmbeddedFontsNamesStyles().indexOf( fontNameStyle );
                ArrayList specChars = (ArrayList)fontHandler.getEmbeddedFontsChars().get( embeddedIndex );
                ArrayList cids = (ArrayList)fontHandler.getEmbeddedFontsCIDs().get( embeddedIndex );
                String fontCid = "";
                char[] chars = text.toCharArray();
                String actCID = "";
                for( int i = 0; i < chars.length; i++ ) {
                    actCID = PSFont.getCharToCIDHex( chars[i], specChars, cids );

                    // A character with no CID entry falls back to CID 0000, so the glyph is
                    // replaced rather than the whole string dropped.
                    if( actCID == null ) {
                        // if not found a definition, better print first char
                        actCID = "0000";
                    }
                    fontCid += actCID;
                }
                // Each character adds four hex digits to one hex string. For example, two
                // characters with CIDs 0041 and 0042 give < 00410042 >.
                psOut.writeString( " < " + fontCid + " > " );

            } else {
                psOut.writeString( " (" + text + ") " );

            }
        }

        // For 2 and 3 the x position is computed in PostScript; the layout already gives the left
        // edge, so the offset is 0. Both forms depend on the operators that the document prolog
        // defines.
        switch( correctionValue ) {
        case 1:
        case 4:
            PSUtils.writePair( psOut, x, y, " m " );
            break;
        case 2:
            psOut.writeString( "+0 2 div " + x + " ex sub " + y + " m " );
            break;
        case 3:
            psOut.writeString( "0 " + x + " ex sub " + y + " m " );

            break;
        default:
            PSUtils.writePair( psOut, x, y, " m " );
        }
        // Color and font are emitted after the moveto, from the buffers that writeColor and getFom
        // filled earlier.
        colorNo.writeTo( psOut );
        // This flips the y axis so glyphs are drawn upright in the page's top-down coordinate
        // system.
        psOut.writeString( " 1 -1 scale " );

        // rotate
        psOut.writeIntAsString( rotationStringRender );
        psOut.writeString( " rotate " );
        // An embedded font that has no italic face of its own gets a shear, and only when its flag
        // in the parallel italic list is TRUE.
        if( ( level >= 3 ) && ( embeddedIndex > -1 ) ) {
            if( ( fontHandler.getEmbeddedTransform2ItalicStyles() != null )
                    && ( fontHandler.getEmbeddedTransform2ItalicStyles().get( embeddedIndex ) != null )
                    && fontHandler.getEmbeddedTransform2ItalicStyles().get( embeddedIndex ).booleanValue() ) {
                writeItalicAngle( psOut );
            }
        }
        // fom must already hold the font selection for this text: getFom reset it and the font
        // handler wrote it.
        fom.writeTo( psOut );
        psOut.writeString( " show Q\n" );
    }

    /**
     * Draw a rotated text. With rotation 4 the text is drawn in one piece, otherwise char by char.
     */
    private void drawVerticalText( String text, float x, float y, byte kind, int rotation, short rotationRender,
                                   String fontName, int underlineType, MemoryStream psOut ) {
        short rotationHere = rotationRender;
        final char[] textChars = text.toCharArray();
        final int textLength = text.length();
        final int fontAscent = currentFont.getAscent();
        final int fontDescent = currentFont.getDescent();
        final int textWidth = currentFont.stringWidth( text );
        // charTotal is the full line height. For example, ascent 800 and descent 200 give
        // charTotal 1000, charTotalMinusDescent 800, and lineLength 1000 * (n - 1) for n
        // characters.
        final int charTotal = fontAscent + fontDescent;
        final int charTotalMinusDescent = charTotal - fontDescent;
        final int lineLength = charTotal * ( textChars.length - 1 );

        int underlineIncX = 0, underlineIncY = 0;
        int underlineLength = 0, underlineWidth = 0;
        int strikethroughX = 0, strikethroughY = 0;
        int underlineX = 0, underlineY = 0;

        // Color and font are written once, before the save, so every per-character q ... Q below
        // inherits them.
        colorNo.writeTo( psOut );
        fom.writeTo( psOut );
        psOut.write( '\n' );

        // Each branch picks the glyph rotation (rotationHere) and the offsets and signed size of
        // the underline and strikethrough for the four render angles. The lengths can be negative
        // because the line runs in a relative direction.
        switch( rotation ) {
        case 1:
            if( rotationRender == 180 ) {
                x = x - charTotal;
            }
            if( rotationRender == 270 ) {
                rotationHere = 180;
            } else {
                rotationHere = (short)( rotationRender - 90 );
            }
            if( rotationRender == 0 ) {
                // underlineLength starts at 0, so -= gives -(lineLength + charTotal), the full
                // stacked height of the text.
                underlineLength -= lineLength + charTotal;
                strikethroughY -= charTotalMinusDescent / 2;
            } else if( rotationRender == 90 ) {
                underlineWidth = lineLength + charTotal;
                strikethroughX -= charTotalMinusDescent / 2;
            } else if( rotationRender == 180 ) {
                underlineX = charTotal;
                underlineLength = lineLength + charTotal;
                strikethroughY = charTotalMinusDescent / 2;
            } else {
                underlineWidth -= lineLength + charTotal;
                strikethroughX = charTotalMinusDescent / 2;
            }
            break;
        case 2:
            if( rotationRender == 0 ) {
                x -= fontDescent;
            }
            if( rotationRender == 180 ) {
                x -= charTotal;
            }
            if( rotationRender == 270 ) {
                rotationHere = 0;
            } else {
                rotationHere = (short)( rotationRender + 90 );
            }

            if( rotationRender == 0 ) {
                underlineLength -= lineLength + charTotal;
                strikethroughY -= charTotalMinusDescent / 2 + fontDescent / 2;
            } else if( rotationRender == 90 ) {
                underlineWidth = lineLength + charTotal;
                strikethroughX -= charTotalMinusDescent / 2 + fontDescent / 2;
            } else if( rotationRender == 180 ) {
                underlineX = charTotal;
                underlineLength = lineLength + charTotal;
                strikethroughY = charTotalMinusDescent / 2 + fontDescent / 2;
            } else {
                underlineWidth -= lineLength + charTotal;
                underlineX = charTotalMinusDescent + fontDescent;
                strikethroughX = charTotalMinusDescent / 2 + fontDescent / 2 - underlineX;
            }
            break;
        case 3:
            if( rotationRender == 270 ) {
                // For render angle 270 the sum is 450, not 90. The value only reaches the
                // PostScript rotate operator, where 450 turns the same way as 90.
                rotationHere += 180;
            } else {
                rotationHere = (short)( rotationRender + 180 );
            }
            if( rotationRender == 0 ) {
                underlineLength -= lineLength + charTotal;
                underlineY -= fontAscent - fontDescent;
                strikethroughY = charTotal / 2 + fontDescent;
            } else if( rotationRender == 90 ) {
                underlineWidth = lineLength + charTotal;
                underlineX -= fontAscent - fontDescent;
                strikethroughX = charTotal / 2 + fontDescent;
            } else if( rotationRender == 180 ) {
                underlineLength = lineLength + charTotal + charTotal;
                underlineY = fontAscent - fontDescent;
                strikethroughY -= charTotal / 2 + fontDescent;
            } else {
                underlineWidth -= lineLength + charTotal;
                underlineX = fontAscent - fontDescent;
                strikethroughX -= charTotal / 2;
            }
            break;
        case 4:
            if( rotationRender == 270 ) {
                // Moves the baseline for text rotated by 270, by half the descent.
                y = y + fontDescent / 2;
            }
            if( rotationRender == 0 ) {
                underlineLength = textWidth;
                underlineY = fontDescent / 2;
                strikethroughY -= charTotal / 2 - fontDescent;
            } else if( rotationRender == 90 ) {
                underlineWidth = textWidth;
                underlineX = fontDescent / 2;
                underlineY -= textWidth;
                strikethroughX -= charTotal / 2 - fontDescent / 2;
            } else if( rotationRender == 180 ) {
                underlineLength = textWidth;
                underlineX -= textWidth;
                underlineY -= fontDescent / 2;
                strikethroughY = charTotal / 2 - fontDescent;
            } else {
                underlineWidth = textWidth;
                underlineX -= fontDescent / 2;
                strikethroughX = charTotal / 2 - fontDescent / 2;
            }
            break;
        default:
            break;
        }

        // Rotation 4 writes the whole string with one show and then passes the line spans to the
        // shared underline and strikethrough state. The other rotations fall through to the
        // per-character loop.
        if( rotation == 4 ) {
            // the whole text in one piece
            psOut.writeString( "q " );
            int embeddedIndex = -1;
            if( level < 3 ) {
                psOut.writeString( " (" + text + ") " );
            } else {
                // for embedded font
                if( ( fontHandler.getEmbeddedFontsNamesStyles() != null )
                        && fontHandler.getEmbeddedFontsNamesStyles().contains( fontName ) ) {
                    embeddedIndex = fontHandler.getEmbeddedFontsNamesStyles().indexOf( fontName );
                    ArrayList specChars = (ArrayList)fontHandler.getEmbeddedFontsChars().get( embeddedIndex );
                    ArrayList cids = (ArrayList)fontHandler.getEmbeddedFontsCIDs().get( embeddedIndex );
                    String fontCid = "";
                    String actCID = "";
                    for( int i = 0; i < textLength; i++ ) {
                        actCID = PSFont.getCharToCIDHex( textChars[i], specChars, cids );
                        if( actCID == null ) {
                            // if not found a definition, better print first char
                            actCID = "0000";
                        }
                        fontCid += actCID;
                    }
                    psOut.writeString( " < " + fontCid + " > " );

                } else {
                    psOut.writeString( " (" + text + ") " );

                }
            }

            // underlineIncX and underlineIncY are always 0 here.
            psOut.writeString( ( x + underlineIncX ) + " " + ( y + underlineIncY ) + " m " );
            psOut.writeString( " 1 -1 scale " );
            psOut.writeIntAsString( rotationHere );
            psOut.writeString( " rotate " );
            if( ( level >= 3 ) && ( embeddedIndex > -1 ) ) {
                if( ( fontHandler.getEmbeddedTransform2ItalicStyles() != null )
                        && ( fontHandler.getEmbeddedTransform2ItalicStyles().get( embeddedIndex ) != null )
                        && fontHandler.getEmbeddedTransform2ItalicStyles().get( embeddedIndex ).booleanValue() ) {
                    writeItalicAngle( psOut );
                    // Shearing an italic shifts the strikethrough sideways at 90 and 270 degrees,
                    // so it is moved by half the descent to keep it over the glyphs.
                    if( ( underlineType & 8 ) > 0 ) {
                        if( rotationRender == 90 ) {
                            strikethroughX += fontDescent / 2;
                        } else if( rotationRender == 270 ) {
                            strikethroughX -= fontDescent / 2;
                        }
                    }
                }
            }
            psOut.writeString( " show Q\n" );
            //update the underline's according to the current chunk and applies them at the canvas after the last chunk has been drawn
            updateUnderlineWidth( underlineType, kind, ( x + underlineX ), ( y + underlineY ), underlineLength,
                                  underlineWidth, psOut );

            //update the strikethrough line according to the current chunk and applies them after the
            // last chunk has been drawn
            updateStrikeOutWidth( underlineType, kind, ( x + underlineX + strikethroughX ),
                                  ( y + underlineY + strikethroughY ), underlineLength, underlineWidth, psOut );
            return;
        }

        // One save, moveto, rotate and show per character. The x or y position is then advanced so
        // the next character lands one step further along the rotated direction.
        for( int chI = 0; chI < textChars.length; chI++ ) {
            psOut.writeString( "q " );
            // per char
            // embedded font is active
            if( ( fontHandler.getEmbeddedFontsNamesStyles() != null )
                    && fontHandler.getEmbeddedFontsNamesStyles().contains( fontName ) ) {
                int embeddedIndex = fontHandler.getEmbeddedFontsNamesStyles().indexOf( fontName );
                ArrayList specChars = (ArrayList)fontHandler.getEmbeddedFontsChars().get( embeddedIndex );
                ArrayList cids = (ArrayList)fontHandler.getEmbeddedFontsCIDs().get( embeddedIndex );
                String fontCid = "";

                String actCID = "";

                actCID = PSFont.getCharToCIDHex( textChars[chI], specChars, cids );
                if( actCID == null ) {
                    // if not found a definition, better print first char
                    actCID = "0000";
                }
                fontCid += actCID;

                psOut.writeString( " < " + fontCid + " > " );

            } else {
                if( ( textChars[chI] == '\\' ) && ( chI + 1 < textChars.length ) ) {
                    chI++;
                    psOut.writeString( " (\\" + textChars[chI] + ") " );
                } else {
                    psOut.writeString( " (" + textChars[chI] + ") " );
                }

            }
            int charIncX = 0;
            int charIncY = 0;
            switch( rotation ) {
            case 1:
                if( rotationRender == 0 ) {
                    charIncX = fontDescent;
                    charIncY -= currentFont.charWidth( textChars[chI] ) / 2 + fontAscent / 2;
                } else if( rotationRender == 90 ) {
                    charIncY -= fontDescent;
                    // textLength is never 0 inside this loop, so these guards always pass.
                    if( textLength > 0 ) {
                        charIncX -= currentFont.charWidth( textChars[chI] ) / 2 + fontAscent / 2;
                    }
                } else if( rotationRender == 180 ) {
                    charIncX = charTotal - fontDescent;
                    if( textLength > 0 ) {
                        charIncY = currentFont.charWidth( textChars[chI] ) / 2 + fontAscent / 2;
                    }
                } else {
                    charIncY = fontDescent;
                    if( textLength > 0 ) {
                        charIncX = currentFont.charWidth( textChars[chI] ) / 2 + fontAscent / 2;
                    }
                }
                break;
            case 2:
                if( rotationRender == 0 ) {
                    charIncX += charTotal;
                    if( textLength > 0 ) {
                        charIncY = currentFont.charWidth( textChars[chI] ) / 2 - charTotal / 2;
                    }
                } else if( rotationRender == 90 ) {
                    charIncY -= charTotal - fontDescent;
                    if( textLength > 0 ) {
                        charIncX = currentFont.charWidth( textChars[chI] ) / 2 - charTotal / 2;
                    }
                } else if( rotationRender == 180 ) {
                    charIncX = fontDescent;
                    if( textLength > 0 ) {
                        charIncY -= currentFont.charWidth( textChars[chI] ) / 2 - charTotal / 2;
                    }
                } else {
                    charIncY = charTotal - fontDescent;
                    if( textLength > 0 ) {
                        charIncX -= currentFont.charWidth( textChars[chI] ) / 2 - charTotal / 2;
                    }
                }
                break;
            case 3:
                if( rotationRender == 0 ) {
                    charIncY -= charTotal / 2;
                    if( textLength > 0 ) {
                        charIncX = currentFont.charWidth( textChars[chI] );
                    }
                } else if( rotationRender == 90 ) {
                    charIncX -= charTotal / 2;
                    if( textLength > 0 ) {
                        charIncY -= currentFont.charWidth( textChars[chI] );
                    }
                } else if( rotationRender == 180 ) {
                    charIncY = charTotal / 2;
                    if( textLength > 0 ) {
                        charIncX -= currentFont.charWidth( textChars[chI] );
                    }
                } else {
                    charIncX = charTotal / 2;
                    if( textLength > 0 ) {
                        charIncY = currentFont.charWidth( textChars[chI] );
                    }
                }
                break;
            default:
                break;
            }

            psOut.writeString( ( x + charIncX ) + " " + ( y + charIncY ) + " m " );

            psOut.writeString( " 1 -1 scale " );
            psOut.writeIntAsString( rotationHere );
            psOut.writeString( " rotate  show Q" );

            psOut.write( '\n' );
            // The advance uses the original render angle, not rotationHere, so the text moves in
            // page coordinates. Rotations 1 and 2 advance a fixed charTotal per character;
            // rotation 3 advances by the character width.
            switch( rotation ) {
            case 1:
            case 2:
                if( rotationRender == 0 ) {
                    x = x + charTotal;
                } else if( rotationRender == 90 ) {
                    y = y - charTotal;
                } else if( rotationRender == 180 ) {
                    x = x - charTotal;
                } else {
                    y = y + charTotal;
                }
                break;

            case 3:
                if( rotationRender == 0 ) {
                    x = x + currentFont.charWidth( textChars[chI] );
                } else if( rotationRender == 90 ) {
                    y = y - currentFont.charWidth( textChars[chI] );
                } else if( rotationRender == 180 ) {
                    x = x - currentFont.charWidth( textChars[chI] );
                } else {
                    y = y + currentFont.charWidth( textChars[chI] );
                }
                break;
            default:
                break;
            }
        }

        // With correction value 4 the line spans go into the cross-chunk state. Otherwise the
        // lines for this chunk are drawn right away from the position after the last character.
        if( kind == 4 ) {
            //update the underline's according to the current chunk and applies them at the canvas after the last chunk has been drawn
            updateUnderlineWidth( underlineType, kind, ( x + underlineX ), ( y + underlineY ), underlineLength,
                                  underlineWidth, psOut );

            //update the strikethrough line according to the current chunk and applies them after the
            // last chunk has been drawn
            updateStrikeOutWidth( underlineType, kind, ( x + underlineX + strikethroughX ),
                                  ( y + underlineY + strikethroughY ), underlineLength, underlineWidth, psOut );

        } else if( ( underlineType & 12 ) > 0 ) {
            drawVerticalUnderLine( underlineType, ( x + underlineX ), ( y + underlineY ), strikethroughX,
                                   strikethroughY, underlineLength, underlineWidth, psOut );
        }
    }

    /**
     * Update the known bullet numbering at the begin and end of a list.
     * 
     * @param chunk the list chunk
     */
    void drawListChunk( ListChunk chunk ) {
        if( chunk == null ) {
            return;
        }
        // At the start of a list the current numbering is remembered. At the end the trailing
        // number segment is removed.
        if( chunk.isBeginningTag() ) {
            lastKnownBulletNumbering = currentBulletNumbering;
        } else {
            final String text = lastKnownBulletNumbering;
            int i;
            int found = -1;
            // Scans from the end for the second-to-last '.' and keeps the text up to and including
            // it. For example, "1.2." becomes "1.".
            for( i = text.length() - 1; i >= 0; i-- ) {
                if( text.charAt( i ) == '.' ) {
                    if( found > -1 ) {
                        found = -1;
                        lastKnownBulletNumbering = text.substring( 0, i + 1 );
                        break;
                    }
                    found = i;
                }
            }
            // if did not found a second point
            if( i <= 0 ) {
                lastKnownBulletNumbering = "";
            }
        }
    }

    /**
     * Draw a bullet.
     * 
     * @param chunk the bullet chunk
     * @param x x position
     * @param y y position
     * @param drawType text correction value
     */
    void drawBullet( BulletChunk chunk, int x, int y, int drawType ) {
        MemoryStream psOut = writer.getCurrentMemoryStream();
        if( psOut == null ) {
            psOut = writer.getElementStream();
        }

        String bullet;
        // Types 5..9 are numbered bullets, drawn at once as text. All other types are shapes,
        // queued and painted by drawBulletsAfter.
        switch( chunk.getBulletType() ) {
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            int style = 0;
            final FontContext fc = chunk.getFontContext();
            String fontName = "SansSerif";
            // The number with its trailing dot is kept as the current numbering before the space
            // is added, so drawListChunk sees "n." and not "n. ".
            bullet = ListChunk.convertNumber( chunk.getValue(), chunk.getBulletType() ) + ".";
            currentBulletNumbering = bullet;
            bullet += " ";
            if( fc != null ) {
                fontName = fc.getFontLayout().getName();
                if( level >= 3 ) {
                    fontName = PSFont.getLogicalFontMapping( fontName );
                }
                style = fc.getCcStyle();
                currentFont = fc.getFontLayout();
                if( currentFont instanceof RotatedGlyphFontLayout ) {
                    currentFont = ( (RotatedGlyphFontLayout)currentFont ).getWrappedFontLayout();
                }
                fontHandler.getFontIdx( chunk, drawType, getFom() );
                writeColor( fc.getColor() );
            } else {
                writeColor( 0 );
            }
            // Numbered bullets are placed 100 units left of the given x.
            outStringRelative( bullet, x - 100, y, (byte)drawType, 0, (short)0, fontName, style, psOut );
            break;
        default:
            // The bullet type goes into the command's draw type, which drawBulletsAfter uses to
            // pick the shape.
            addBulletDrawCommandForLater( chunk, x, y, chunk.getBulletType() );
            break;
        }
    }

    private void addBulletDrawCommandForLater( BulletChunk chunk, int x, int y, int drawType ) {
        if( commandsForLater == null ) {
            commandsForLater = new ArrayList();
        }
        commandsForLater.add( new BulletCommand( chunk, x, y, drawType ) );
    }

    ArrayList getCommandsForLater() {
        return commandsForLater;
    }

    /**
     * Paints every queued shape bullet in BULLET_COLOR, then empties the queue and restores the
     * previous color. Calling it again does nothing until more bullets are queued.
     */
    void drawBulletsAfter() {
        if( commandsForLater != null ) {
            BulletChunk bullet;
            Color oldColor = colorHandler.getCurrentColor();
            colorHandler.setColor( CCConstants.BULLET_COLOR );
            int x, y;
            for( BulletCommand bcom : (ArrayList<BulletCommand>)commandsForLater ) {
                x = bcom.getX();
                // Bullets are raised by 15 and by the chunk's own height offset.
                y = bcom.getY() - 15;
                bullet = bcom.getBullet();

                switch( bcom.getDrawType() ) {
                case 1:
                    fillBulletRect( x, ( y ) - bullet.getHeightOffset(), 75, 75 );
                    break;
                case 2:
                    drawBulletOval( x, ( y ) - bullet.getHeightOffset(), 90, 90 );
                    break;
                default:
                    fillBulletOval( x, ( y ) - bullet.getHeightOffset(), 90, 90 );
                }

            }

            commandsForLater.clear();
            commandsForLater = null;
            if( oldColor != null && oldColor.getAlpha() != 0 ) {
                // the current color holds red and blue swapped, and setColor swaps them again
                oldColor = new Color( oldColor.getBlue(), oldColor.getGreen(), oldColor.getRed(), oldColor.getAlpha() );
            }
            colorHandler.setColor( oldColor );

        }
    }

    private void drawBulletOval( int x, int y, int w, int h ) {
        drawArc( x, y, w, h, 0, 360 );
    }

    private void fillBulletOval( int x, int y, int w, int h ) {
        fillArc( x, y, w, h, 0, 360 );
    }

    /**
     * Coordinates are relative to the layout and are shifted by the margins and offsets here.
     * Output always goes to the image stream, at a line width of 15.
     */
    private void drawArc( int x, int y, int w, int h, int startAngle, int arcAngle ) {
        x += writer.getLeftMargin() + layout.getXOffset() + layout.getSubX() + layout.getXOffsetSub();
        y += writer.getTopMargin() + layout.getYOffset() + layout.getSubY() + layout.getYOffsetSub();

        double ry = h / 2.0;
        double rx = w / 2.0;
        double cx, cy;

        cx = (double)x + rx;
        cy = (double)y + ry;
        MemoryStream psOut = writer.getCurrentMemoryStream();
        psOut = writer.getImageStream();
        PSUtils.writeLineWidth( 15.0, psOut );
        // For a full circle an extra ellipse is stroked for radii up to 130 before the general
        // stroke; larger circles get only the general stroke.
        if( arcAngle == 360 ) {
            if( rx <= 45.0 ) {
                psOut
                        .writeString( "n " + cx + " " + cy + " " + rx + " " + ry + " " + 90.0 + " " + ( 360.0 - arcAngle )
                                + " ellipse S" + '\n' );
            } else if( rx <= 130.0 ) {
                psOut
                        .writeString( "n " + cx + " " + cy + " " + rx + " " + ry + " " + 45.0 + " " + ( 360.0 - arcAngle )
                                + " ellipse S" + '\n' );
            }
        }
        psOut
                .writeString( "n " + cx + " " + cy + " " + rx + " " + ry + " " + ( 360.0 - arcAngle ) + " "
                        + ( 360.0 - startAngle ) + " ellipse S" + '\n' );
    }

    private void fillArc( int x, int y, int w, int h, int startAngle, int arcAngle ) {
        x += writer.getLeftMargin() + layout.getXOffset() + layout.getSubX() + layout.getXOffsetSub();
        y += writer.getTopMargin() + layout.getYOffset() + layout.getSubY() + layout.getYOffsetSub();

        double ry = h / 2.0;
        double rx = w / 2.0;
        double cx, cy;

        cx = (double)x + rx;
        cy = (double)y + ry;
        MemoryStream psOut = writer.getImageStream();
        psOut
                .writeString( "n " + cx + " " + cy + " " + rx + " " + ry + " " + ( 360.0 - arcAngle ) + " " + ( 360.0 - startAngle )
                        + " ellipse f" + '\n' );
    }

    /**
     * The size is reduced by 15, a line width, before filling. For example, 75 becomes a 60 by 60
     * rect.
     */
    private void fillBulletRect( int x, int y, int w, int h ) {
        int color = ColorUtils.toCcColor( CCConstants.BULLET_COLOR );

        x += writer.getLeftMargin() + layout.getXOffset() + layout.getSubX() + layout.getXOffsetSub();
        y += writer.getTopMargin() + layout.getYOffset() + layout.getSubY() + layout.getYOffsetSub();

        w -= 15;
        h -= 15;
        final ArtBpathList l = ArtBpath.draw_rect( x, y, w, h );
        ArtBpath.writeFilledBpath( writer.getImageStream(), l, 1, color );
    }

    /**
     * Color commands are built only when the RGB value changes, and are reused from colorNo
     * otherwise. The initial -1 makes sure the first call writes a color.
     */
    private void writeColor( int rgb ) {
        if( rgb != colorNoLastValue ) {
            colorNoLastValue = rgb;
            colorNo.reset();
            PSColor.writeColorToStream( colorNo, rgb );
        }
    }

    /**
     * Clears the shared font buffer before each new font selection, so old font commands are never
     * written twice.
     */
    private MemoryStream getFom() {
        fom.reset();
        return fom;
    }

    /**
     * Concatenates a shear of about 15 degrees (0.2618 rad) in x to fake italic. getMatrix
     * overwrites the preset values.
     */
    private void writeItalicAngle( MemoryStream psOut ) {
        shearTransf = AffineTransform.getShearInstance( ITALIC_DEFAULT_ANGLE, 0 );
        double[] fMatrix = new double[6];
        // about this matrix, see Javadoc on AffineTransform.getMatrix
        fMatrix[0] = 1;
        fMatrix[1] = 0;
        fMatrix[2] = 1;
        fMatrix[3] = 0;
        fMatrix[4] = 0;
        fMatrix[5] = 0;
        shearTransf.getMatrix( fMatrix );
        PSUtils.writeConcat( psOut, fMatrix );
    }

    /*
    * update the underlined flags according to the current chunk and applies them at the canvas after the last chunk has been drawn
    */
    private void updateUnderlineWidth( int underlineType, byte kind, float x, float y, int lengthX,
                                       int lengthY, MemoryStream psOut ) {
        if( kind != 4 ) {
            return;
        }
        boolean drawLine = false;
        //underlined text that last at least two chunks
        if( ( ( underlineType & 4 ) > 0 ) && ( oldFontUnder != null )
                && ( oldFontUnder.getSizeTwips() != currentFont.getSizeTwips() ) && ( underlineStartX != -1 )
                && ( underlineStartY != -1 ) ) {
            drawLine = true;
        }

        //the underline is over, update the underline line to the canvas and delete the
        // underline flags
        if( ( ( underlineType & 4 ) == 0 ) && ( underlineStartX != -1 )
                && ( underlineStartY != -1 ) ) {
            drawLine = true;
        }
        if( drawLine ) {
            drawVerticalUnderLine( 4, Math.min( underlineStartX, underlineEndX ),
                                   Math.min( underlineStartY, underlineEndY ), 0, 0, Math.abs( underlineEndX - underlineStartX ),
                                   Math.abs( underlineEndY - underlineStartY ), psOut );
            oldFontUnder = null;
            underlineStartX = -1;
            underlineStartY = -1;
            drawLine = false;
        }

        // A new span starts at the first chunk of a line or when none is open, but only if this
        // chunk is underlined.
        if( firstInLine || ( underlineStartX == -1 && underlineStartY == -1 ) ) {
            if( ( underlineType & 4 ) == 0 ) { //only if all lines until here are
                // no underlines
                return;
            }

            underlineStartX = (int)x;
            underlineEndX = ( (int)x ) + lengthX;
            underlineStartY = (int)y;
            underlineEndY = ( (int)y ) + lengthY;
        }
        // The span grows to cover this chunk in both directions, because lengths can be negative
        // for rotated text.
        if( ( underlineType & 4 ) > 0 ) {
            underlineStartX = (int)Math.min( underlineStartX, Math.min( underlineEndX, x ) );
            underlineEndX = (int)Math.max( underlineEndX, Math.max( x + lengthX, x ) );

            underlineStartY = (int)Math.min( underlineStartY, Math.min( underlineEndY, y ) );
            underlineEndY = (int)Math.max( underlineEndY, Math.max( y + lengthY, y ) );
        }
        oldFontUnder = currentFont;

        // The last chunk of the line always ends and draws any open span.
        if( lastInLine ) {
            if( ( underlineStartX != -1 ) && ( underlineStartY != -1 ) ) {
                drawLine = true;
            }
        }
        if( drawLine ) {
            drawVerticalUnderLine( 4, Math.min( underlineStartX, underlineEndX ),
                                   Math.min( underlineStartY, underlineEndY ), 0, 0, Math.abs( underlineEndX - underlineStartX ),
                                   Math.abs( underlineEndY - underlineStartY ), psOut );
            underlineStartX = -1;
            underlineStartY = -1;
            oldFontUnder = null;
        }
    }

    /*
    * update the strikethrough flags according to the current chunk and applies them at the canvas after the last chunk has been drawn
    */
    private void updateStrikeOutWidth( int underlineType, byte kind, float x, float y, int lengthX,
                                       int lengthY, MemoryStream psOut ) {
        if( kind != 4 ) {
            return;
        }
        boolean drawLine = false;
        //strikethrough text that last at least two chunks
        if( ( ( underlineType & 8 ) > 0 ) && ( oldFontStrike != null )
                && ( oldFontStrike.getSizeTwips() != currentFont.getSizeTwips() ) && ( strikethroughStartX != -1 )
                && ( strikethroughStartY != -1 ) ) {
            drawLine = true;
        }

        //the strikethrough is over and there was a strikethrough, so it must be finished and
        // also the flags have to be deleted for the next time
        if( ( ( underlineType & 8 ) == 0 ) && ( strikethroughStartX != -1 )
                && ( strikethroughStartY != -1 ) ) {
            drawLine = true;
        }

        if( drawLine ) {
            drawVerticalUnderLine( 8, Math.min( strikethroughStartX, strikethroughEndX ),
                                   Math.min( strikethroughStartY, strikethroughEndY ), 0, 0,
                                   Math.abs( strikethroughEndX - strikethroughStartX ),
                                   Math.abs( strikethroughEndY - strikethroughStartY ), psOut );
            oldFontStrike = null;
            strikethroughStartX = -1;
            strikethroughStartY = -1;
            drawLine = false;
        }

        if( firstInLine || ( strikethroughStartX == -1 && strikethroughStartY == -1 ) ) {
            if( ( underlineType & 8 ) == 0 ) { //only if all lines until here are
                // no strikethroughs
                return;
            }

            strikethroughStartX = (int)x;
            strikethroughEndX = ( (int)x ) + lengthX;
            strikethroughStartY = (int)y;
            strikethroughEndY = ( (int)y ) + lengthY;
        }

        if( ( underlineType & 8 ) > 0 ) {
            strikethroughStartX = (int)Math.min( strikethroughStartX, Math.min( strikethroughEndX, x ) );
            strikethroughEndX = (int)Math.max( strikethroughEndX, Math.max( x + lengthX, x ) );

            strikethroughStartY = (int)Math.min( strikethroughStartY, Math.min( strikethroughEndY, y ) );
            strikethroughEndY = (int)Math.max( strikethroughEndY, Math.max( y + lengthY, y ) );
        }
        oldFontStrike = currentFont;

        if( lastInLine ) {
            if( ( strikethroughStartX != -1 ) && ( strikethroughStartY != -1 ) ) {
                drawLine = true;
            }
        }

        if( drawLine ) {
            drawVerticalUnderLine( 8, Math.min( strikethroughStartX, strikethroughEndX ),
                                   Math.min( strikethroughStartY, strikethroughEndY ), 0, 0,
                                   Math.abs( strikethroughEndX - strikethroughStartX ),
                                   Math.abs( strikethroughEndY - strikethroughStartY ), psOut );
            strikethroughStartX = -1;
            strikethroughStartY = -1;
            oldFontStrike = null;
        }
    }

    /**
     * Draw underline and/or strikethrough line.
     * 
     * @param underlineType bit 4 for underline, bit 8 for strikethrough
     * @param saveX start x of the line
     * @param saveY start y of the line
     * @param incX x offset of the strikethrough line
     * @param incY y offset of the strikethrough line
     * @param underlineLength relative x end of the line
     * @param underlineWidth relative y end of the line
     * @param psOut output stream
     */
    private void drawVerticalUnderLine( int underlineType, float saveX, float saveY, int incX, int incY, int underlineLength,
                                        int underlineWidth, MemoryStream psOut ) {
        if( ( underlineType & 4 ) > 0 ) {
            psOut
                    .writeString( " [ ] 0 d 15 w newpath " + saveX + " " + saveY + " moveto " + underlineLength + " "
                            + underlineWidth + " rlineto stroke" + '\n' );
        }
        if( ( underlineType & 8 ) > 0 ) {
            psOut.writeString( " [ ] 0 d 15 w newpath " + ( saveX + incX ) + " " + ( saveY + incY ) + " moveto "
                    + underlineLength + " " + underlineWidth + " rlineto stroke" + '\n' );
        }
    }
}
