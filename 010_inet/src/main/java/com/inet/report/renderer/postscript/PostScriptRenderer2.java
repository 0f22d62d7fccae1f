package com.inet.report.renderer.postscript;

import com.inet.font.layout.BidiReorder;
import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.StyledFontKey;
import com.inet.lib.util.ColorUtils;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.BulletPosition;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.ListParagraph;
import com.inet.report.layout.RotatedFontMetrics;
import com.inet.report.layout.TextChunk;
import com.inet.report.util.CCConstants;
import com.inet.shared.utils.MemoryStream;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * A renderer for postscript.
 */
class PostScriptRenderer2
{
    /**
     * A rendering state with all the variables needed to render
     */
    private RenderState renderState;

    private int level;

    /**
     * The layout of the current element, provides the offsets of the drawing position
     */
    private PostScriptRenderer layoutMetrics;

    private FontUtils fontState;

    private ColorWriter graphics;

    /**
     * The font that was used at the last DrawString call
     */
    private LayoutFont currentFont = null;

    /**
     * This is the shearing transform for italic text
     */
    private AffineTransform shearTransform = null;

    private final MemoryStream colorStream = new MemoryStream();

    private int currentColor = -1;

    private final MemoryStream textStream = new MemoryStream();

    private ArrayList bullets = null;

    private String numberPrefix = "";

    private String numberText = "";

    private boolean isFirstLine = false;

    private boolean isLastLine = false;

    private transient int underlineMinX = -1;

    private transient int underlineMinY = -1;

    private transient int underlineMaxX = -1;

    private transient int underlineMaxY = -1;

    private LayoutFont underlineFont = null;

    private transient int strikeMinX = -1;

    private transient int strikeMinY = -1;

    private transient int strikeMaxX = -1;

    private transient int strikeMaxY = -1;

    private LayoutFont strikeFont = null;

    /**
     * Creates a new font layout rendererNew object.
     * 
     * @param renderState the render state
     */
    PostScriptRenderer2( final RenderState renderState )
    {
        // With a null state every field stays unset, and any later drawing call would fail on
        // them.
        if( renderState == null )
            return;
        this.renderState = renderState;
        level = renderState.getLevel();
        this.fontState = renderState.getFontUtils();
        this.graphics = renderState.getColorWriter();
        this.layoutMetrics = (PostScriptRenderer) renderState.getLayout();
    }

    /**
     * Draws the Chunk Element
     * 
     * @param data
     * @param align
     * @param rotation
     * @param type
     * @param out
     */
    void drawField( final LayoutElement data, final int x, final int y, final int align, final int rotation,
                    final int type, final MemoryStream out )
    {
        TextChunk t = (TextChunk) data;
        applyColor( t.getColor() );
        short rot = (short) rotation;

        this.isFirstLine = t.isFirst();
        this.isLastLine = t.isLast();
        // First apply font name, size and style
        fontState.applyFont( data, align, getTextStream() );
        final StyledFontKey skey = t.getFont();
        int style = skey.getStyle();
        this.currentFont = skey.getFont();
        // A rotated font wrapper is replaced by its base font, so the metrics used for layout are
        // taken from the unrotated font.
        if( currentFont instanceof RotatedFontMetrics )
        {
            currentFont = ((RotatedFontMetrics) currentFont).getBaseFont();
        }

        String charText = t.getText();

        // Right-to-left text is reordered into visual order, because the string is written and
        // shown in one pass from left to right.
        if( BidiReorder.containsRtl( charText ) )
        {
            charText = BidiReorder.reorderText( charText );
        }

        String fontName = t.getLayoutFont().getName();
        // Level 3 and above map the family name through FontUtils before drawing.
        if( level >= 3 )
        {
            fontName = FontUtils.mapFontName( fontName );
        }
        drawTextAt( charText, x, y, (byte) align, type, rot, fontName, style, out );
    }

    /**
     * Draws the string with the current font and color at the given position.
     * 
     * @param s the string to draw
     * @param x the left side in the document
     * @param y the base line
     * @param wantPixel true if the position already contains the page and cell offsets
     */
    protected void drawString( String s, float x, float y, boolean wantPixel )
    {
        if( !wantPixel )
        {
            // add the page and cell offsets
            x += renderState.getPageX() + layoutMetrics.getOffsetX() + layoutMetrics.getCellX();
            y += renderState.getPageY() + layoutMetrics.getOffsetY() + layoutMetrics.getCellY();
        }
        Font f = fontState.getFont();
        String fontName = f.getName();
        String name;
        if( level >= 3 )
        {
            fontName += FontUtils.STYLE_SUFFIXES[f.getStyle()];
            // Both branches escape the same name, so the font table lookup has no effect on the
            // result.
            if( this.fontState.getFontTable() != null && this.fontState.getFontNames().contains( fontName ) )
            {
                name = FontUtils.escapeName( fontName );
            }
            name = FontUtils.escapeName( fontName );
        }
        else
        {
            name = FontUtils.escapeName( fontName );
        }
        FontUtils.writeFont( getTextStream(), name, f.getSize() );
        applyColor( graphics.getColor().getRGB() );

        drawTextSimple( s, x, y, (byte) 1, (short) 0, f.getName(), f.getStyle(), renderState.getContentStream(),
                        wantPixel );
    }

    /**
     * @param s
     * @param x
     * @param y
     * @param align
     * @param alignY
     * @param alignX
     * @param fontName
     * @param style
     * @param out
     */
    private void drawTextAt( final String s, final int x, final int y, final byte align, final int alignY,
                             final short alignX, final String fontName, final int style, final MemoryStream out )
    {
        drawTextOriented( s, x + (renderState.getPageX() + layoutMetrics.getOffsetX() + layoutMetrics.getCellX() + layoutMetrics.getExtraX()), y
                                                                                                                                         + (renderState.getPageY()
                                                                                                                                            + layoutMetrics.getOffsetY()
                                                                                                                                            + layoutMetrics.getCellY()
                                                                                                                                            + layoutMetrics.getExtraY()),
                          align, alignY, alignX, fontName, style, out, false );
    }

    /**
     * @param s
     * @param x
     * @param y
     * @param align
     * @param rot
     * @param fontName
     * @param style
     * @param out
     * @param wantPixel
     */
    private void drawTextSimple( final String s, final float x, final float y, final byte align, final short rot,
                                 final String fontName, final int style, final MemoryStream out, final boolean wantPixel )
    {
        drawTextOriented( s, x, y, align, 0, rot, fontName, style, out, wantPixel );
    }

    /**
     * @param s
     * @param x
     * @param y
     * @param align
     * @param alignX
     * @param alignY
     * @param fontName
     * @param style
     * @param out
     * @param wantPixel
     */
    private void drawTextOriented( String s, final float x, final float y, final byte align, int alignX,
                                   final short alignY, final String fontName, final int style, final MemoryStream out,
                                   final boolean wantPixel )
    {
        // Only the two low style bits choose the font variant and index STYLE_SUFFIXES; the
        // decoration bits (4 = underline, 8 = strike) are passed on separately as style & 0xC.
        int baseStyle = style & 3; // bold and italic bits select the font
        // A rotation of 0 is stored as 4, so an unrotated call is handled the same way as baseline
        // layout in the checks below.
        if( alignX == 0 )
        {
            alignX = 4;
        }

        String f = fontName + FontUtils.STYLE_SUFFIXES[baseStyle];

        // Without a font table, or when this styled font has no glyph table, the text goes out as
        // a PostScript string literal, so it must hold only bytes: the euro sign becomes 'E' and
        // any other character above 255 becomes NUL, while parentheses and backslashes get a
        // backslash so the literal stays balanced.
        if( this.fontState.getFontTable() == null || this.fontState.getFontTable() != null && !this.fontState.getFontNames().contains( f ) )
        {
            StringBuilder sb = new StringBuilder();
            for( int i = 0; i < s.length(); i++ )
            {
                char c = s.charAt( i );
                if( c == '\u20ac' || c == 0x020AC )
                    c = 'E';
                if( c > 255 )
                    c = 0;
                if( c == ')' || c == '(' || c == '\\' )
                {
                    sb.append( "\\" );
                }
                sb.append( c );
            }
            s = sb.toString();
        }

        // Any rotated text goes to drawTextLayout. Unrotated text also goes there when the
        // alignment is baseline (4); every other unrotated alignment is written inline below.
        if( alignX != 4 )
        {
            drawTextLayout( s, x, y, align, alignX, alignY, f, style & 0xC, out );
            return;
        }
        if( alignX == 4 && align == 4 )
        {
            drawTextLayout( s, x, y, align, alignX, alignY, f, style & 0xC, out );
        }

        else
        {
            // When the position already includes the page and cell offsets, no gsave ("q ") is
            // written, yet " show Q" below always restores. The caller's state therefore has to
            // supply the matching save.
            if( !wantPixel )
            {
                out.writeString( "q " );
            }
            // 1) Print the text
            int index = -1;
            // Below level 3 the text is always written as a string literal. At level 3 and above,
            // a font with glyph tables is written as a hex string of glyph codes, four hex digits
            // per character, and a character with no code becomes "0000".
            if( level < 3 )
            {
                out.writeString( " (" + s + ") " );
            }
            else if( this.fontState.getFontNames() != null && this.fontState.getFontNames().contains( f ) )
            {
                index = this.fontState.getFontNames().indexOf( f );

                ArrayList keys = (ArrayList) this.fontState.getCharacters().get( index );
                ArrayList values = (ArrayList) this.fontState.getGlyphCodes().get( index );
                String hex = "";
                char[] chars = s.toCharArray();
                for( int ix = 0; ix < chars.length; ix++ )
                {
                    String unicode = FontUtils.getGlyphCode( chars[ix], keys, values );
                    if( unicode == null )
                    {
                        unicode = "0000";
                    }
                    hex += unicode;
                }
                out.writeString( " < " + hex + " > " );
            }
            else
            {
                out.writeString( " (" + s + ") " );
            }
            // set the text position depending on the alignment
            switch( align )
            {
                case 1 : // LEFT
                case 4 : // BASE LINE
                    PostScriptOperators.writeDoublePair( out, x, y, " m " );
                    break;
                case 2 : // CENTER
                    out.writeString( "+0 2 div " + x + " ex sub " + y + " m " );
                    break;
                case 3 : // RIGHT
                    out.writeString( "0 " + x + " ex sub " + y + " m " );
                    break;
                default : // also LEFT
                    PostScriptOperators.writeDoublePair( out, x, y, " m " );
                    break;
            }

            // 2) Write color
            colorStream.writeTo( out );

            // The page is drawn with y pointing down. Flipping y back here keeps the glyphs
            // upright.
            out.writeString( " 1 -1 scale " );

            // 3) Rotate
            out.writeIntAsString( alignY );
            out.writeString( " rotate " );

            // 4) Write Text
            if( level >= 3 && index > -1 && this.fontState.getItalicFlags() != null && this.fontState.getItalicFlags().get( index ) != null
                && ((Boolean) this.fontState.getItalicFlags().get( index )).booleanValue() )
            {
                // text is italic
                applyItalicShear( out );
            }
            // textStream holds the font selection written by applyFont or writeFont, so it has to
            // be written after the transforms and before show.
            textStream.writeTo( out );

            out.writeString( " show Q\n" );

        }
    }

    /**
     * @param s
     * @param x
     * @param y
     * @param align
     * @param alignX
     * @param alignY
     * @param fontName
     * @param style
     * @param out
     */
    private void drawTextLayout( final String s, float x, float y, final byte align, final int alignX, final short alignY,
                                 final String fontName, final int style, final MemoryStream out )
    {
        short rotation = alignY;
        char[] ch = s.toCharArray();
        int asc = this.currentFont.getAscent();
        int desc = this.currentFont.getDescent();
        int charWidth = this.currentFont.stringWidth( s );
        // Multiplying by 100 and then dividing by 100 gives back the same integer sum. For
        // example, ascent 800 plus descent 200 gives 1000.
        int currentHeight = ( desc + asc ) * 100;
        currentHeight /= 100;

        // Example: ascent 800 and descent 200 give a height of 1000, so the base width is 800, and
        // half of it (400) moves the strike line into the middle of the glyphs.
        int decoBaseWidth = currentHeight - desc; // width of the base line for underlined and stricken thru text

        // Get line height
        int lineHeight = ( asc + desc ) * 100;
        lineHeight /= 100;

        // count* line height
        int cntLineHeight = lineHeight * ( ch.length - 1 );

        int moveX = 0;
        int moveY = 0;
        int endX = 0;
        int endY = 0;
        int fuckX = 0;
        int fuckY = 0;
        int startX = 0;
        int startY = 0;

        // Color and font are written once, before the switch, so they are in effect for every
        // string drawn below. Each string then only saves and restores its own transform.
        this.colorStream.writeTo( out );
        this.textStream.writeTo( out );
        out.write( '\n' );

        // In the switch below, alignX is the rotation in degrees (0, 90, 180 or 270) and alignY is
        // the alignment (1 to 4), despite the parameter names. The cases pick the glyph rotation
        // and set the decoration line's start offset (startX/startY), its extent (endX/endY) and
        // the extra strike offset (fuckX/fuckY).
        switch( alignX )
        {
            case 1 : // LEFT
                // Any rotation that is not 0, 90 or 180 falls into the final else of each case, so
                // it is treated as 270.
                if( alignY == 180 )
                {
                    x -= lineHeight;
                }
                if( alignY == 270 )
                {
                    rotation = 180;
                }
                else
                {
                    rotation = (short) ( alignY - 90 );
                }
                if( alignY == 0 )
                {
                    endX -= cntLineHeight + lineHeight;
                    fuckY -= decoBaseWidth / 2;
                }
                else if( alignY == 90 )
                {
                    endY = cntLineHeight + lineHeight;
                    fuckX -= decoBaseWidth / 2;
                }
                else if( alignY == 180 )
                {
                    startX = lineHeight;
                    endX = cntLineHeight + lineHeight;
                    fuckY = decoBaseWidth / 2;
                }
                else
                {
                    endY -= cntLineHeight + lineHeight;
                    fuckX = decoBaseWidth / 2;
                }
                break;
            case 2 : // CENTER
                if( alignY == 0 )
                {
                    x -= desc;
                }
                if( alignY == 180 )
                {
                    x -= lineHeight;
                }
                if( alignY == 270 )
                {
                    rotation = 0;
                }
                else
                {
                    rotation = (short) ( alignY + 90 );
                }
                if( alignY == 0 )
                {
                    endX -= cntLineHeight + lineHeight;
                    fuckY -= decoBaseWidth / 2 + desc / 2;
                }
                else if( alignY == 90 )
                {
                    endY = cntLineHeight + lineHeight;
                    fuckX -= decoBaseWidth / 2 + desc / 2;
                }
                else if( alignY == 180 )
                {

                    startX = lineHeight;
                    endX = cntLineHeight + lineHeight;
                    fuckY = decoBaseWidth / 2 + desc / 2;
                }
                else
                {
                    endY -= cntLineHeight + lineHeight;
                    startX = decoBaseWidth + desc;
                    fuckX = decoBaseWidth / 2 + desc / 2 - startX;
                }
                break;
            case 3 : // RIGHT
                if( alignY == 270 )
                {
                    rotation += 180;
                }
                else
                {
                    rotation = (short) ( alignY + 180 );
                }
                if( alignY == 0 )
                {
                    endX -= cntLineHeight + lineHeight;
                    startY -= asc - desc;
                    fuckY = lineHeight / 2 + desc;
                }
                else if( alignY == 90 )
                {
                    endY = cntLineHeight + lineHeight;
                    startX -= asc - desc;
                    fuckX = lineHeight / 2 + desc;
                }
                else if( alignY == 180 )
                {
                    endX = cntLineHeight + lineHeight + lineHeight;
                    startY = asc - desc;
                    fuckY -= lineHeight / 2 + desc;
                }
                else
                {
                    endY -= cntLineHeight + lineHeight;
                    startX = asc - desc;
                    fuckX -= lineHeight / 2;
                }

                break;
            case 4 : // BASE LINE
                if( alignY == 270 )
                {
                    y += desc / 2;
                }

                if( alignY == 0 )
                {
                    endX = charWidth;
                    startY = desc / 2;
                    fuckY -= lineHeight / 2 - desc;
                }
                else if( alignY == 90 )
                {
                    endY = charWidth;
                    startX = desc / 2;
                    startY -= charWidth;
                    fuckX -= lineHeight / 2 - desc / 2;
                }
                else if( alignY == 180 )
                {
                    endX = charWidth;
                    startX -= charWidth;
                    startY -= desc / 2;
                    fuckY = lineHeight / 2 - desc;
                }
                else
                {
                    endY = charWidth;
                    startX -= desc / 2;
                    fuckX = lineHeight / 2 - desc / 2;
                }
                break;
        }

        // Baseline alignment draws the whole run as one rotated string. Every other alignment
        // stacks the characters one by one further down.
        if( alignX == 4 )
        {
            // 1) Print the whole text at once

            out.writeString( "q " );
            int index = -1;
            if( level < 3 )
            {
                out.writeString( " (" + s + ") " );
            }
            else if( this.fontState.getFontNames() != null && this.fontState.getFontNames().contains( fontName ) )
            {
                index = this.fontState.getFontNames().indexOf( fontName );

                ArrayList keys = (ArrayList) this.fontState.getCharacters().get( index );
                ArrayList values = (ArrayList) this.fontState.getGlyphCodes().get( index );
                String hex = "";
                for( int i = 0; i < ch.length; i++ )
                {
                    String unicode = FontUtils.getGlyphCode( ch[i], keys, values );
                    if( unicode == null )
                    {
                        unicode = "0000";
                    }
                    hex += unicode;
                }
                out.writeString( " < " + hex + " > " );
            }
            else
            {
                out.writeString( " (" + s + ") " );
            }

            // Write position
            out.writeString( ( x + moveX ) + " " + ( y + moveY ) + " m " );
            out.writeString( " 1 -1 scale " );
            // 3) Rotate
            out.writeIntAsString( rotation );
            out.writeString( " rotate " );
            // 4) Write Text
            if( level >= 3 && index > -1 && ( this.fontState.getItalicFlags() != null ) && this.fontState.getItalicFlags().get( index ) != null
                && ((Boolean) this.fontState.getItalicFlags().get( index )).booleanValue() )
            {
                // text is italic
                applyItalicShear( out );
                // When struck-through italic text is rotated by 90 or 270, the strike offset is
                // shifted by half the descent to follow the slant. This adjustment happens after
                // the text has been written, so it only moves the strike line.
                if( ( style & 8 ) > 0 )
                {
                    if( alignY == 90 )
                    {
                        fuckX += desc / 2;
                    }
                    else if( alignY == 270 )
                    {
                        fuckX -= desc / 2;
                    }
                }
            }

            out.writeString( " show Q\n" );

            // Underlined and stricken thru text
            updateUnderline( style, align, x + startX, y + startY, endX, endY, out );
            updateStrikethrough( style, align, x + startX + fuckX, y + startY + fuckY, endX, endY, out );
            return;
        }
        // Write the text's characters in order one by one
        for( int i = 0; i < ch.length; i++ )
        {
            out.writeString( "q " );
            if( this.fontState.getFontNames() != null && this.fontState.getFontNames().contains( fontName ) )
            {
                int index = this.fontState.getFontNames().indexOf( fontName );

                ArrayList keys = (ArrayList) this.fontState.getCharacters().get( index );
                ArrayList values = (ArrayList) this.fontState.getGlyphCodes().get( index );
                String hex = "";
                String unicode = FontUtils.getGlyphCode( ch[i], keys, values );
                if( unicode == null )
                {
                    unicode = "0000";
                }
                hex += unicode;
                out.writeString( " < " + hex + " > " );
            }
            else
            {
                // An escaping backslash from drawTextOriented goes into the literal with its
                // character.
                if( ch[i] == '\\' && i + 1 < ch.length )
                {
                    i++;
                    out.writeString( " (\\" + ch[i] + ") " );
                }
                else
                {
                    out.writeString( " (" + ch[i] + ") " );
                }
            }
            int mx = 0;
            int my = 0;
            switch( alignX )
            {
                case 1 : // left
                    if( alignY == 0 )
                    {
                        mx = desc;
                        my -= this.currentFont.charWidth( ch[i] ) / 2 + asc / 2;
                    }

                    else if( alignY == 90 )
                    {
                        my -= desc;
                        if( ch.length > 0 )
                        {
                            mx -= this.currentFont.charWidth( ch[i] ) / 2 + asc / 2;
                        }
                    }
                    else if( alignY == 180 )
                    {
                        mx = lineHeight - desc;
                        if( ch.length > 0 )
                        {
                            my = this.currentFont.charWidth( ch[i] ) / 2 + asc / 2;
                        }
                    }
                    else
                    {
                        my = desc;
                        if( ch.length > 0 )
                        {
                            mx = this.currentFont.charWidth( ch[i] ) / 2 + asc / 2;
                        }
                    }
                    break;
                case 2 : // center
                    if( alignY == 0 )
                    {
                        mx += lineHeight;
                        if( ch.length > 0 )
                        {
                            my = this.currentFont.charWidth( ch[i] ) / 2 - lineHeight / 2;
                        }
                    }
                    else if( alignY == 90 )
                    {
                        my -= lineHeight - desc;
                        if( ch.length > 0 )
                        {
                            mx = this.currentFont.charWidth( ch[i] ) / 2 - lineHeight / 2;
                        }
                    }
                    else if( alignY == 180 )
                    {
                        mx = desc;
                        if( ch.length > 0 )
                        {
                            my -= this.currentFont.charWidth( ch[i] ) / 2 - lineHeight / 2;
                        }
                    }
                    else
                    {
                        my = lineHeight - desc;
                        if( ch.length > 0 )
                        {
                            mx -= this.currentFont.charWidth( ch[i] ) / 2 - lineHeight / 2;
                        }
                    }
                    break;
                case 3 : // right
                    if( alignY == 0 )
                    {
                        my -= lineHeight / 2;
                        if( ch.length > 0 )
                        {
                            mx = this.currentFont.charWidth( ch[i] );
                        }
                    }
                    else if( alignY == 90 )
                    {
                        mx -= lineHeight / 2;
                        if( ch.length > 0 )
                        {
                            my -= this.currentFont.charWidth( ch[i] );
                        }
                    }
                    else if( alignY == 180 )
                    {
                        my = lineHeight / 2;
                        if( ch.length > 0 )
                        {
                            mx -= this.currentFont.charWidth( ch[i] );
                        }
                    }
                    else
                    {
                        mx = lineHeight / 2;
                        if( ch.length > 0 )
                        {
                            my = this.currentFont.charWidth( ch[i] );
                        }
                    }
                    break;
                default :
                    break;
            }
            // Work with start position(x,y)
            out.writeString( ( x + mx ) + " " + ( y + my ) + " m " );

            out.writeString( " 1 -1 scale " );
            out.writeIntAsString( rotation );
            out.writeString( " rotate  show Q" );
            out.write( '\n' );

            // move the spot
            switch( alignX )
            {
                case 1 :
                case 2 :
                    if( alignY == 0 )
                    {
                        x += lineHeight;
                    }
                    else if( alignY == 90 )
                    {
                        y -= lineHeight;
                    }
                    else if( alignY == 180 )
                    {
                        x -= lineHeight;
                    }
                    else
                    {
                        y += lineHeight;
                    }
                    break;
                case 3 :
                {
                    if( alignY == 0 )
                    {
                        x += this.currentFont.charWidth( ch[i] );
                    }
                    else if( alignY == 90 )
                    {
                        y -= this.currentFont.charWidth( ch[i] );
                    }
                    else if( alignY == 180 )
                    {
                        x -= this.currentFont.charWidth( ch[i] );
                    }
                    else
                    {
                        y += this.currentFont.charWidth( ch[i] );
                    }
                }
                    break;

                default :
                    break;
            }
        }
        // Only baseline alignment gathers decorations across lines. Every other alignment draws
        // its line right away from the position after the last character.
        if( align == 4 )
        {

            updateUnderline( style, align, x + startX, y + startY, endX, endY, out );
            updateStrikethrough( style, align, x + startX + fuckX, y + startY + fuckY, endX, endY, out );
        }
        else
        {
            if( ( style & 0x0C ) > 0 )
            {
                // Underline or strike the text.
                writeDecorationLine( style, x + startX, y + startY, fuckX, fuckY, endX, endY, out );
            }
        }
    }

    /**
     * Updates the numbering text of a list paragraph. If the paragraph does not start a new level, the last level is
     * removed from the numbering text.
     */
    void updateNumberPrefix( final ListParagraph cell )
    {
        if( cell == null )
            return;
        if( !cell.isLevelStart() )
        {
            int last = -1;
            int i = 0;
            // The loop walks back to the second-to-last '.' and cuts the text just after it, so
            // one trailing level is dropped. For example, "1.2." becomes "1.".
            for( i = numberText.length() - 1; i >= 0; i-- )
            {
                if( numberText.charAt( i ) == '.' )
                {
                    if( last > -1 )
                    {
                        numberText = numberText.substring( 0, i + 1 );
                        last = -1;
                        break;
                    }
                    last = i;
                }
            }
            // When fewer than two dots are found, the loop runs down to i = -1 and the numbering
            // text is cleared. A break at index 0 also clears it.
            if( i <= 0 )
            {
                numberText = "";
            }
        }
        else
        {
            numberText = this.numberPrefix;
        }

    }

    /**
     * Writes a bullet at position x/y. Numbered bullets are written directly, all others are buffered.
     * 
     * @param c
     * @param x
     * @param y
     * @param align
     */
    void drawBullet( final BulletChunk c, int x, final int y, final int align )
    {
        // A bullet goes to the buffered stream when one exists and to the page stream otherwise.
        // Numbered bullets (indices 5 to 9) are drawn right away, and all others are queued for
        // flushBullets.
        MemoryStream ms = renderState.getBufferedStream();
        if( ms == null )
        {
            ms = renderState.getPageStream();
        }
        switch( c.getIndex() )
        {
            case 5 :
            case 6 :
            case 7 :
            case 8 :
            case 9 :
            {
                final StyledFontKey skey = c.getFont();
                String font = "SansSerif";
                int style = 0;
                // The formatted number plus "." is remembered as the prefix for the next level
                // start. The trailing space separates it from the text.
                String txt = ListParagraph.formatNumber( c.getValue(), c.getIndex() );
                txt += ".";
                this.numberPrefix = txt;
                txt += " ";
                if( skey != null )
                {
                    font = skey.getFont().getName();
                    if( level >= 3 )
                    {
                        font = FontUtils.mapFontName( font );
                    }
                    style = skey.getStyle();
                    this.currentFont = skey.getFont();
                    // First apply font name, size and style
                    fontState.applyFont( c, align, getTextStream() );
                    applyColor( skey.getColor() );
                }
                else
                {
                    // Without a font key, the number is drawn in SansSerif with plain style and
                    // color 0.
                    applyColor( 0 );
                }
                // The number is drawn 100 units left of the bullet position.
                drawTextAt( txt, x - 100, y, (byte) align, 0, (short) 0, font, style, ms );

            }
                break;
            default :
            {
                addBullet( c, x, y, c.getIndex() );
                break;
            }
        }
    }

    private void addBullet( final BulletChunk c, final int x, final int y, final int index )
    {
        if( bullets == null )
        {
            bullets = new ArrayList();
        }
        bullets.add( new BulletPosition( c, x, y, index ) );
    }

    ArrayList getBullets()
    {
        return bullets;
    }

    /**
     * Renders buffered bullets. To prevent that bullets are rendered before text. Actually bullets will rendered at the end of
     * row/cell.
     */
    void flushBullets()
    {
        // Queued bullets are drawn in BULLET_COLOR, and the previous color is put back afterwards.
        // The list is cleared and set to null, so a second flush without new bullets does nothing.
        if( bullets != null )
        {
            Color cur = graphics.getColor();
            graphics.setColor( CCConstants.BULLET_COLOR );
            for( BulletPosition b : (ArrayList<BulletPosition>) bullets )
            {
                int x = b.getX();
                int y = b.getY();
                // Bullets are raised by 15 units and by their bullet size, so the mark sits nearer
                // the middle of the text line.
                y -= 15;
                BulletChunk bc = b.getBullet();
                switch( b.getAdvance() )
                {
                    case 1 :
                        int dimension = 75; // Size of the square (width and height)
                        int arcSize = dimension;
                        drawSquareBullet( x, y - bc.getBulletSize(), dimension, arcSize );
                        break;
                    case 2 :
                        dimension = 90; // Size of the circle (width and height)
                        drawCircle( x, y - bc.getBulletSize(), dimension, dimension );
                        break;
                    default : // all other bullet types use a filled circle
                        dimension = 90; // Size of the circle (width and height)
                        fillCircle( x, y - bc.getBulletSize(), dimension, dimension );
                }
            }
            bullets.clear();
            bullets = null;
            graphics.setColor( cur );
        }
    }

    /**
     * Draws the outline of a circle.
     * 
     * @param x the x-coordinate of the upper-left corner of the circle being drawn.
     * @param y the y-coordinate of the upper-left corner of the circle being drawn.
     * @param width the width of the circle to be drawn.
     * @param height the height of the circle to be drawn.
     */
    private void drawCircle( final int x, final int y, final int width, final int height )
    {
        drawArc( x, y, width, height, 0, 360 );
    }

    /**
     * Fills a circle using the current color.
     * 
     * @param x the x-coordinate of the upper-left corner of the circle being drawn.
     * @param y the y-coordinate of the upper-left corner of the circle being drawn.
     * @param width the width of the circle to be drawn.
     * @param height the height of the circle to be drawn.
     */
    private void fillCircle( final int x, final int y, final int width, final int height )
    {
        fillArc( x, y, width, height, 0, 360 );
    }

    /**
     * Draws the outline of a partial circle. The starting angle and the extent angle should be given in degrees relative to a
     * right horizontal line.
     * 
     * @param x the x-coordinate of the upper-left corner of the arc being drawn.
     * @param y the y-coordinate of the upper-left corner of the arc being drawn.
     * @param width the width of the arc to be drawn.
     * @param height the height of the arc to be drawn.
     * @param startAngle the beginning angle.
     * @param arcAngle the angular extent of the arc.
     */
    private void drawArc( int x, int y, final int width, final int height, final int startAngle, final int arcAngle )
    {
        // uses the ellipse operator to stroke the arc
        x += renderState.getPageX() + layoutMetrics.getOffsetX() + layoutMetrics.getCellX() + layoutMetrics.getExtraX();
        y += renderState.getPageY() + layoutMetrics.getOffsetY() + layoutMetrics.getCellY() + layoutMetrics.getExtraY();

        double cy = height / 2.0;
        double cx = width / 2.0;
        double mx = x + cx, my = y + cy;
        renderState.getBufferedStream();
        MemoryStream stream = renderState.getContentStream();
        // The 15-unit line width is written to the content stream before any circle, and it stays
        // in effect for whatever is stroked after it.
        PostScriptOperators.writeLineWidth( 15.0, stream );
        // For a full circle with a radius of 130 or less, an extra stroke with a start angle of 45
        // or 90 is written, and then the general stroke is always written as well.
        if( arcAngle == 360 )
        {
            if( cx <= 45 )
            {
                double angle = 90.0;
                stream.writeString( "n " + mx + " " + my + " " + cx + " " + cy + " " + angle +
                                    " " + ( 360.0 - arcAngle ) + " ellipse S\n" );
            }
            else if( cx <= 130 )
            {
                double angle = 45.0;
                stream.writeString( "n " + mx + " " + my + " " + cx + " " + cy + " " + angle +
                                    " " + ( 360.0 - arcAngle ) + " ellipse S\n" );
            }
        }
        // The arc runs in the flipped page coordinates, so the angles are written as 360 minus the
        // requested values.
        stream.writeString( "n " + mx + " " + my + " " + cx + " " + cy + " " + ( 360.0 - arcAngle )
                            + " " + ( 360.0 - startAngle ) + " ellipse S\n" );
    }

    /**
     * Fills a partial circle using the current color.
     * 
     * @param x the x-coordinate of the upper-left corner of the arc being drawn.
     * @param y the y-coordinate of the upper-left corner of the arc being drawn.
     * @param width the width of the arc to be drawn.
     * @param height the height of the arc to be drawn.
     * @param startAngle the beginning angle.
     * @param arcAngle the angular extent of the arc.
     */
    private void fillArc( int x, int y, final int width, final int height, final int startAngle, final int arcAngle )
    {
        // uses the ellipse operator to fill the arc
        x += renderState.getPageX() + layoutMetrics.getOffsetX() + layoutMetrics.getCellX() + layoutMetrics.getExtraX();
        y += renderState.getPageY() + layoutMetrics.getOffsetY() + layoutMetrics.getCellY() + layoutMetrics.getExtraY();

        double cy = height / 2.0;
        double cx = width / 2.0;
        double mx = x + cx;
        double my = y + cy;

        renderState.getContentStream().writeString( "n " + mx + " " + my + " " + cx + " " + cy + " " + ( 360.0 - arcAngle ) + " " +
                                      ( 360.0 - startAngle ) + " ellipse f\n" );
    }

    /**
     * Draws a square of square Bullet.
     * 
     * @param x the x-coordinate of the upper-left corner of the square being drawn.
     * @param y the y-coordinate of the upper-left corner of the square being drawn.
     * @param width the width of the square to be drawn.
     * @param height the height of the square to be drawn.
     */
    private void drawSquareBullet( final int x, final int y, int width, int height )
    {
        int color = ColorUtils.toCcColor( CCConstants.BULLET_COLOR );
        int xs = x + (renderState.getPageX() + layoutMetrics.getOffsetX() + layoutMetrics.getCellX() + layoutMetrics.getExtraX());
        int ys = y + (renderState.getPageY() + layoutMetrics.getOffsetY() + layoutMetrics.getCellY() + layoutMetrics.getExtraY());
        // The square is shrunk by the 15-unit stroke width so that its outline stays within the
        // requested dimension.
        width -= 15;
        height -= 15;
        PathSegment sq = PathWriter.rectangle( xs, ys, width, height );
        PathWriter.writePath( renderState.getContentStream(), sq, 1, color );
    }

    private void applyColor( final int color )
    {
        // The color operators are rebuilt only when the color changes. colorStream keeps the last
        // one, and every later string writes that same color.
        if( color != currentColor )
        {
            currentColor = color;
            colorStream.reset();
            ColorWriter.writeColor( colorStream, color );
        }
    }

    private MemoryStream getTextStream()
    {
        // The shared text stream is emptied on each request, so only the most recent font
        // selection is written with the text.
        textStream.reset();
        return textStream;
    }

    private void applyItalicShear( final MemoryStream out )
    {
        shearTransform = AffineTransform.getShearInstance( 15.0 * Math.PI / 180.0, // 15 degrees in radians
                                                           0 );
        // The array holds the six affine matrix values. getMatrix overwrites all of them, so the
        // starting values do not matter.
        double matrix[] = new double[] { 1, 0, 1, 0, 0, 0 };
        shearTransform.getMatrix( matrix );
        PostScriptOperators.writeTransform( out, matrix );
    }

    /**
     * Update/writes underlining decoration for this cell.
     * 
     * @param style font style
     * @param align horizontal alignment
     * @param x pdf x coordinate
     * @param y pdf y coordinate
     * @param endX width of the decoration line
     * @param endY height of the decoration line
     * @param out MemoryStream which will receive the output
     */
    private void updateUnderline( final int style, final byte align, final float x, final float y, final int endX,
                                  final int endY, final MemoryStream out )
    {
        if( align != 4 )
        {
            // Underline the text doesn't make sense for other alignments than base
            return;
        }

        boolean write = false;
        // The underline extent is collected across successive baseline runs and flushed when the
        // font size changes, when the underline ends, or on the last line. A value of -1 in the
        // min fields means nothing is pending.
        if( ( style & 4 ) > 0 && underlineFont != null && underlineFont.getSize() != currentFont.getSize() &&
            underlineMinX != -1 && underlineMinY != -1 )
        {
            // font size has changed, write old values
            write = true;
        }
        if( ( ( style & 4 ) == 0 ) && underlineMinX != -1 && underlineMinY != -1 )
        {
            // underline style was removed, write old values
            write = true;
        }
        if( write )
        {
            writeDecorationLine( 4, Math.min( underlineMinX, underlineMaxX ), Math.min( underlineMinY, underlineMaxY ), 0,
                                 0, Math.abs( underlineMaxX - underlineMinX ), Math.abs( underlineMaxY - underlineMinY ), out );
            underlineFont = null;
            underlineMinX = -1;
            underlineMinY = -1;
            write = false;
        }
        // On a first line, or when nothing is pending, collection starts again from this run's
        // start and end points.
        if( isFirstLine || underlineMinX == -1 && underlineMinY == -1 )
        {
            if( ( style & 4 ) == 0 )
            {
                // underline style is not present
                // no need to check, return
                return;
            }
            // init
            underlineMinX = (int) x;
            underlineMaxX = (int) x + endX;
            underlineMinY = (int) y;
            underlineMaxY = (int) y + endY;
        }
        // check current cell values
        underlineMinX = (int) Math.min( underlineMinX, Math.min( underlineMaxX, x ) );
        underlineMaxX = (int) Math.max( underlineMaxX, Math.max( x + endX, x ) );
        underlineMinY = (int) Math.min( underlineMinY, Math.min( underlineMaxY, y ) );
        underlineMaxY = (int) Math.max( underlineMaxY, Math.max( y + endY, y ) );
        underlineFont = currentFont;
        // The last line of the element flushes whatever is pending, so no underline carries over
        // into the next element.
        if( isLastLine && underlineMinX != -1 && underlineMinY != -1 )
        {
            // this cell contains last line
            // write stream now
            write = true;
        }
        if( write )
        {
            writeDecorationLine( 4, Math.min( underlineMinX, underlineMaxX ), Math.min( underlineMinY, underlineMaxY ), 0,
                                 0, Math.abs( underlineMaxX - underlineMinX ), Math.abs( underlineMaxY - underlineMinY ), out );
            underlineMinX = -1;
            underlineMinY = -1;
            underlineFont = null;
        }
    }

    /**
     * Update/writes stricken thru decoration for this cell.
     * 
     * @param style font style
     * @param align horizontal alignment
     * @param x pdf x coordinate
     * @param y pdf y coordinate
     * @param endX width of the decoration line
     * @param endY height of the decoration line
     * @param out MemoryStream which will receive the output
     */
    private void updateStrikethrough( final int style, final byte align, final float x, final float y, final int endX,
                                      final int endY, final MemoryStream out )
    {
        if( align != 4 )
        {
            // Striking the text doesn't make sense for other alignments than base
            return;
        }
        boolean write = false;
        // This follows the same collect-and-flush rule as the underline, using bit 8 and its own
        // fields, so the two decorations can start and end independently.
        if( ( style & 8 ) > 0 && strikeFont != null && strikeFont.getSize() != currentFont.getSize() && strikeMinX != -1 && strikeMinY != -1 )
        {
            // font size has changed, write old values
            write = true;
        }
        if( ( ( style & 8 ) == 0 ) && strikeMinX != -1 && strikeMinY != -1 )
        {
            // strikethrough style was removed, write old values
            write = true;
        }
        if( write )
        {
            writeDecorationLine( 8, Math.min( strikeMinX, strikeMaxX ), Math.min( strikeMinY, strikeMaxY ), 0, 0,
                                 Math.abs( strikeMaxX - strikeMinX ), Math.abs( strikeMaxY - strikeMinY ), out );
            strikeFont = null;
            strikeMinX = -1;
            strikeMinY = -1;
            write = false;
        }
        if( isFirstLine || strikeMinX == -1 && strikeMinY == -1 )
        {
            if( ( style & 8 ) == 0 )
            {
                // strikethrough style is not present
                // no need to check, return
                return;
            }
            // init
            strikeMinX = (int) x;
            strikeMaxX = (int) x + endX;
            strikeMinY = (int) y;
            strikeMaxY = (int) y + endY;
        }
        // check current cell values
        strikeMinX = (int) Math.min( strikeMinX, Math.min( strikeMaxX, x ) );
        strikeMaxX = (int) Math.max( strikeMaxX, Math.max( x + endX, x ) );
        strikeMinY = (int) Math.min( strikeMinY, Math.min( strikeMaxY, y ) );
        strikeMaxY = (int) Math.max( strikeMaxY, Math.max( y + endY, y ) );
        strikeFont = currentFont;
        if( isLastLine && strikeMinX != -1 && strikeMinY != -1 )
        {
            // this cell contains last line
            // write stream now
            write = true;
        }
        if( write )
        {
            writeDecorationLine( 8, Math.min( strikeMinX, strikeMaxX ), Math.min( strikeMinY, strikeMaxY ), 0, 0,
                                 Math.abs( strikeMaxX - strikeMinX ), Math.abs( strikeMaxY - strikeMinY ), out );
            strikeMinX = -1;
            strikeMinY = -1;
            strikeFont = null;
        }
    }

    /**
     * Write decoration line (underline/strike-through) to out stream
     * 
     * @param style font style
     * @param x start x coordinate
     * @param y start y coordinate
     * @param fuckX additional offset x coordinate
     * @param fuckY additional offset y coordinate
     * @param startX end width
     * @param startY end height
     * @param out MemoryStream which will receive the output
     */
    private void writeDecorationLine( final int style, final float x, final float y, final int fuckX, final int fuckY, final int startX,
                                      final int startY, final MemoryStream out )
    {
        // Both bits can be set, and then both lines are drawn. The strike line is shifted by
        // fuckX/fuckY, while the underline is drawn from x/y itself. The last two values are
        // relative rlineto extents, not end points.
        if( ( style & 4 ) > 0 )
        {
            // Underline the text.
            out.writeString( " [ ] 0 d 15 w newpath " + x + " " + y + " moveto " + startX + " " + startY + " rlineto stroke" + "\n" );
        }

        if( ( style & 8 ) > 0 )
        {
            out.writeString( " [ ] 0 d 15 w newpath " + ( x + fuckX ) + " " + ( y + fuckY ) + " moveto " + startX + " " + startY + " rlineto stroke" + "\n" );
        }

    }

}
