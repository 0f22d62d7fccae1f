package com.inet.report.layout;

import com.inet.report.config.font.FontData;
import com.inet.report.config.font.GlyphMetrics;
import com.inet.report.renderer.FontEngine;

import java.util.HashMap;

/**
 * The DisplayFont class provides the metrics of a font based on its font data,
 * scaled to the font size.
 */
public class DisplayFont extends ReportFont {

    private GlyphMetrics embeddedFont;

    private final FontData fontData;

    /**
     * The maximum ascent of this font.
     */
    private final int ascent;

    /**
     * The maximum descent of this font.
     */
    private final int descent;

    /**
     * The recommended interline spacing.
     */
    private final int leading;

    /**
     *  Fallback font provider used (EUDC) for displaying to not supported glyphs.
     */
    private final FontEngine fallbackProvider;

    private DisplayFont fallbackFont;

    /**
     * Map of char objects to fonts for single glyphs.
     */
    private HashMap<Character, ReportFont> charMap;

    /**
     * Is this the EUDC font.
     */
    private final boolean isEudc;

    /**
     * @param embeddedFont source embedded font
     * @param name the font name
     * @param size the font size
     * @param fallbackProvider the font engine
     */
    public DisplayFont( GlyphMetrics embeddedFont, String name, int size, FontEngine fallbackProvider ) {
        this( embeddedFont.getFont(), name, size, fallbackProvider );
        // The delegated constructor runs first, so embeddedFont is still null while it executes.
        this.embeddedFont = embeddedFont;
    }

    /**
     * package-private constructor to have the base font.
     * @param baseFont the base font
     * @param name the font name
     * @param size the font size
     * @param fallbackProvider the font engine
     */
    DisplayFont( FontData baseFont, String name, int size, FontEngine fallbackProvider ) {
        super( name, baseFont.getStyle(), size );
        this.fontData = baseFont;
        // Font data is in units per 1000 and is scaled to the size with rounding: ascent 800 at
        // size 12 gives (9600 + 500) / 1000 = 10.
        ascent = (fontData.getAscent() * size + 500) /1000;
        // The absolute value keeps descent positive even when the font data stores it as negative.
        descent = (Math.abs(fontData.getDescent()) * size + 500) / 1000;
        leading = (fontData.getLineGap() * size + 500) /1000;
        this.fallbackProvider = fallbackProvider;
        this.isEudc = name.equals( "EUDC" ); // the EUDC font itself has no EUDC fallback
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public int charWidth( char ch ) {
        if( embeddedFont != null ) {
            // tell the embedded font which characters are used
            embeddedFont.noteMaxChar( ch );
        }
        // check if there was a glyph width found (return value is > Integer.MIN_VALUE)
        int glyphWidth = glyphWidth(ch);
        // Integer.MIN_VALUE is the "not found" marker, so any real width, including 0, is
        // returned.
        if( glyphWidth > Integer.MIN_VALUE ) {
            return glyphWidth;
        }
        // normal font
        return (fontData.charWidth( ch ) * getSize() + 500) / 1000;
    }

    /**
     * Internal definition to get the glyph width.
     *
     * @param ch character to get the width.
     * @return return the width of ch or Integer.MIN_VALUE
     */
    protected int glyphWidth(char ch) {
        HashMap<Character, ReportFont> charMap = getGlyphMap();
        if(charMap!=null) {
            ReportFont font = charMap.get( ch );
            // The glyph map wins only if its font can actually display the character; otherwise
            // the EUDC fallback is tried.
            if( font != null && font.canDisplay( ch ) ) {
                return font.charWidth( ch );
            }

        }
        // The fallback applies only when this is not the EUDC font, a provider exists, its layout
        // cache is enabled and the character is an EUDC character.
        if(!isEudc && fallbackProvider!=null && fallbackProvider.isLayoutCacheEnabled() && fallbackProvider.isEudcChar(ch)) {
            // The fallback font is created lazily once; if the provider returns null, the lookup
            // is repeated on the next call.
            if(fallbackFont==null) {
                fallbackFont = fallbackProvider.getEudcFont(getSize(),getStyle() );
            }
            if(fallbackFont!=null) {
                return fallbackFont.charWidth( ch );
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public final int getAscent() {
        return ascent;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public final int getDescent() {
        return descent;
    }


    /**
     *  {@inheritDoc}
     */
    @Override
    public final int getLeading() {
        return leading;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public int measureString( String s ) {
        return 0;
    }

    /**
     * Returns whether this font has been embedded.
     *
     * @return True if this is an embedded font.
     */
    public boolean isEmbedded() {
        return fontData.isEmbedded();
    }

    /**
     * Returns the embedded font or <code>null</code> if the font is not embedded.
     *
     * @return font (can be <code>null</code>)
     */
    public GlyphMetrics getEmbeddedFont() {
        return embeddedFont;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HashMap<Character, ReportFont> getGlyphMap() {
        return charMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canDisplay( char ch ) {
        return fontData.canDisplay( ch );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj == this ) {
            return true;
        } else if( obj instanceof DisplayFont ) {
            DisplayFont font = (DisplayFont)obj;
            // Besides size, style and name, the embedded font must be the same instance.
            return font.getSize() == getSize() && font.getStyle() == getStyle() && font.getName().equals( getName() ) && font.embeddedFont == embeddedFont;
        } else {
            return false;
        }
    }
}
