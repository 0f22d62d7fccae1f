package com.inet.font.truetype;

import com.inet.font.FontMetricsSource;
import com.inet.font.EudcSupport;
import com.inet.font.FontUtils;
import com.inet.font.layout.TrueTypeLayoutFont;
import com.inet.lib.list.IntList;
import com.inet.logging.LogManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps the data of a TrueType font and provides its metrics and the widths of its characters.
 * Characters that are missing in the font can be taken from other fonts via a cache of layouts
 * or via a fallback.
 */
public class TrueTypeFont implements FontMetricsSource {

    private final int ascent;

    private final int lineGap;

    private final int descent;

    private final int capHeight;

    private final TrueTypeFontData font;

    private IntList unmappedChars;

    private Map<Integer, LayoutCache> layoutCache;

    private final boolean eudc;

    private FontFallback fallback;

    private TrueTypeLayoutFont currentLayout;

    TrueTypeFont(TrueTypeFontData font, FontFallback fallback) {
        this.font = font;
        ascent = font.getAscent();
        lineGap = font.getXHeight();
        descent = font.getDescent();
        capHeight = font.getCapHeight2();
        eudc = "EUDC".equals(font.fontName);
        this.fallback = fallback;
    }

    public TrueTypeFontData getFont() {
        return font;
    }

    /**
     * @return true if the font is a symbol font
     */
    public boolean isSymbolic() {
        return font.isSymbolic();
    }

    /**
     * get the height above the baseline.
     * @return the ascent
     */
    @Override
    public int getAscent() {
        return ascent;
    }

    /**
     * get the x-height of the font.
     * @return the x-height
     */
    @Override
    public int getXHeight() {
        return lineGap;
    }

    /**
     * get the height below the baseline.
     * 
     * @return the descent
     */
    @Override
    public int getDescent() {
        return descent;
    }

    /**
     * @return the cap height read when this font was created
     */
    public int getCapHeight2() {
        return capHeight;
    }

    /**
     * @return avg char width, or 0 if not defined in the font.
     */
    @Override
    public int getAvgCharWidth() {
        return getFont().avgCharWidth;
    }

    /** {@inheritDoc} */
    @Override
    public int getStrikeoutSize() {
        return getFont().strikeoutSize;
    }

    /** {@inheritDoc} */
    @Override
    public int getStrikeoutPosition() {
        return getFont().strikeoutPosition;
    }

    /** {@inheritDoc} */
    @Override
    public int getUnderlineSize() {
        return getFont().underlineSize;
    }

    /** {@inheritDoc} */
    @Override
    public int getUnderlinePosition() {
        return getFont().underlinePosition;
    }

    /** {@inheritDoc} */
    @Override
    public int getCapHeight() {
        return getFont().getCapHeight();
    }

    public boolean isEmbedded() {
        return this instanceof TrueTypeFontBuilder && font.isEmbedded();
    }

    public String getFontName() {
        return font.fontName;
    }

    /**
     * get width of a char.
     * 
     * @param c the character to get the width for
     * @param style the current style of the char
     * @param pixelSize the size of the font
     * @return the width
     */
    public int getCharWidth(int c, int style, int pixelSize) {
        // Tab is four times the advance width of glyph 0; a font with no horizontal metrics gives
        // tabs zero width, and CR and LF never take space.
        switch (c) {
        case '\t':
            return font.getNumberOfHMetrics() > 0 ? font.getAdvanceWidth(0) * 4 : 0;
        case '\r':
        case '\n':
            return 0;
        default:
            // The value 0xFFFF from getGlyphIndex means the font has no glyph for this character;
            // every check below relies on that marker.
            char p = font.getGlyphIndex(c);
            // An Arabic presentation form missing from the font is retried with the code its form
            // table maps it to, but only if that form is a single form and only when this font is
            // not a substitute.
            if (!isSubstituted() && p == 0xFFFF && ArabicFormTable.isPresentationForm(c)) {
                int form = ArabicFormTable.getFormValue((char) c);
                if (form != 0 && ArabicFormTable.isSingleForm(form)) {
                    p = font.getGlyphIndex(form);
                }
            }
            // From here on the character is unmapped here, or this font is a substitute; a width
            // from a cached or fallback layout returns early, otherwise the code goes on with
            // glyph 0.
            if (isSubstituted() || p == 0xFFFF) {
                if (unmappedChars == null) {
                    unmappedChars = new IntList();
                }
                // The log line fires once per character and for at most 100 distinct characters,
                // so the list and the log cannot grow without limit.
                if (unmappedChars.size() < 100 && !unmappedChars.contains(c)) {
                    LogManager.getApplicationLogger().info("character " + c + "=" + c + " not found in font " + getFont().getFontInfo().getNames()[getFont().nameIndex][0]);
                    unmappedChars.addElement(c);
                }
                if (isEmbedded()) {
                    if (layoutCache != null) {
                        // do we get a hit with the current layout?
                        // first look in cache and at least use another
                        // substituted font for this char
                        if (currentLayout != null && currentLayout.getFont().hasGlyph(c) && currentLayout.getStyle() == style) {
                            if (currentLayout.getSize() != pixelSize) {
                                currentLayout = currentLayout.withSize(pixelSize);
                            }
                            cacheLayout(c, currentLayout, style);
                            return currentLayout.getFont().getCharWidth(c, style, pixelSize);
                        }
                        // Per-character cache; a layout whose font is this font is skipped,
                        // because asking it would land back in this missing-glyph path.
                        LayoutCache cache = layoutCache.get(c);
                        if (cache != null) {
                            TrueTypeLayoutFont gLayout = cache.getLayout(style);
                            // only use the layout if the layout does not have
                            // this font
                            if (gLayout != null && gLayout.getFont() != this) {
                                if (gLayout.getSize() != pixelSize) {
                                    gLayout = gLayout.withSize(pixelSize);
                                    // setLayout only fills empty slots, so this resized layout
                                    // does not replace the one already stored for this style.
                                    cache.setLayout(gLayout, style);
                                }
                                currentLayout = gLayout;
                                cacheLayout(c, gLayout, style);
                                return gLayout.getFont().getCharWidth(c, style, pixelSize);
                            }
                        }
                    }
                    if (fallback != null) {
                        // Last resort for embedded fonts: the fallback chooses a font for the
                        // character, and its glyph is marked as used there so that font can
                        // include it.
                        TrueTypeLayoutFont layout = fallback.getGlyphLayout(c, this, style, pixelSize);
                        if (layout != null) {
                            TrueTypeFont ttLayout = layout.getFont();
                            if (ttLayout != this) {
                                char f;
                                f = ttLayout.font.getGlyphIndex(c);
                                cacheLayout(c, layout, style);
                                // Style 0 is passed here while the requested style is used for
                                // caching.
                                int ret = ttLayout.getCharWidth(c, 0, pixelSize);
                                if (ttLayout.font.trackUsedGlyphs) {
                                    ttLayout.onGlyphMapped(c, f);
                                }
                                currentLayout = layout;
                                return ret;
                            }
                        }
                    }
                } else {
                    // not embedded, just use any available font in the cache:
                    if (layoutCache != null) {
                        LayoutCache cache = layoutCache.get(c);
                        TrueTypeLayoutFont gLayout = cache != null ? cache.getLayout(style) : null;
                        if (gLayout != null) {
                            TrueTypeFont ttLayout = gLayout.getFont();
                            p = ttLayout.font.getGlyphIndex(c);
                            int ret = ttLayout.getCharWidth(c, style, pixelSize);
                            if (ttLayout.font.trackUsedGlyphs) {
                                ttLayout.onGlyphMapped(c, p);
                            }
                            return ret;
                        }
                        return 0;
                    }
                }
                // No other font could supply the character, so glyph 0 of this font is measured
                // and tracked in its place.
                p = 0;
            }
            // Only a glyph found in the Arabic step, or reset to 0 above, can reach here; 0xFFFF
            // is never passed to getGlyphWidth.
            if (p != 0xFFFF) {
                final int ret = font.getGlyphWidth(p);
                if (ret == 0) {
                    LogManager.getApplicationLogger().info("character " + c + "(" + c + ") has width=0");
                }
                if (font.trackUsedGlyphs) {
                    // For the Thai characters below, the listed other codes are marked as used as
                    // well, each only if this font maps it.
                    onGlyphMapped(c, p);
                    // for some thai characters the alternative glyph forms are marked as used too
                    switch (c) {
                    case 0x0E0D:
                        mapSubstituteGlyph('\u0e60');
                        mapSubstituteGlyph('\uF70F');
                        break;
                    case 0x0E10:
                        mapSubstituteGlyph('\u0e63');
                        mapSubstituteGlyph('\uF700');
                        break;
                    case 0x0E31:
                        mapSubstituteGlyph('\u0e61');
                        mapSubstituteGlyph('\uF710');
                        mapSubstituteGlyph('\uF884');
                        break;
                    case 0x0E33:
                        mapSubstituteGlyph('\u0e4d');
                        mapSubstituteGlyph('\u0e32');
                        break;
                    case 0x0E34:
                        mapSubstituteGlyph('\u0e64');
                        mapSubstituteGlyph('\uF701');
                        mapSubstituteGlyph('\uF885');
                        break;
                    case 0x0E35:
                        mapSubstituteGlyph('\u0e65');
                        mapSubstituteGlyph('\uF702');
                        mapSubstituteGlyph('\uF886');
                        break;
                    case 0x0E36:
                        mapSubstituteGlyph('\u0e66');
                        mapSubstituteGlyph('\uF703');
                        mapSubstituteGlyph('\uF887');
                        break;
                    case 0x0E37:
                        mapSubstituteGlyph('\u0e67');
                        mapSubstituteGlyph('\uF704');
                        mapSubstituteGlyph('\uF888');
                        break;
                    case 0x0E38:
                        mapSubstituteGlyph('\u0e3c');
                        mapSubstituteGlyph('\uF718');
                        break;
                    case 0x0E39:
                        mapSubstituteGlyph('\u0e3d');
                        mapSubstituteGlyph('\uF719');
                        break;
                    case 0x0E3A:
                        mapSubstituteGlyph('\u0e3e');
                        mapSubstituteGlyph('\uF71A');
                        break;
                    case 0x0E47:
                        mapSubstituteGlyph('\u0e68');
                        mapSubstituteGlyph('\u0e76');
                        mapSubstituteGlyph('\uF712');
                        mapSubstituteGlyph('\uF889');
                        mapSubstituteGlyph('\u0e6f');
                        break;
                    case 0x0E48:
                        mapSubstituteGlyph('\u0e69');
                        mapSubstituteGlyph('\uF70A');
                        mapSubstituteGlyph('\uF88B');
                        mapSubstituteGlyph('\u0e77');
                        mapSubstituteGlyph('\uF705');
                        mapSubstituteGlyph('\uF88C');
                        mapSubstituteGlyph('\u0e70');
                        mapSubstituteGlyph('\uF713');
                        mapSubstituteGlyph('\uF88A');
                        break;
                    case 0x0E49:
                        mapSubstituteGlyph('\u0e6a');
                        mapSubstituteGlyph('\uF70B');
                        mapSubstituteGlyph('\uF88E');
                        mapSubstituteGlyph('\u0e78');
                        mapSubstituteGlyph('\uF706');
                        mapSubstituteGlyph('\uF88F');
                        mapSubstituteGlyph('\u0e71');
                        mapSubstituteGlyph('\uF714');
                        mapSubstituteGlyph('\uF88D');
                        break;
                    case 0x0E4A:
                        mapSubstituteGlyph('\u0e6b');
                        mapSubstituteGlyph('\uF70C');
                        mapSubstituteGlyph('\uF891');
                        mapSubstituteGlyph('\u0e79');
                        mapSubstituteGlyph('\uF707');
                        mapSubstituteGlyph('\uF892');
                        mapSubstituteGlyph('\u0e72');
                        mapSubstituteGlyph('\uF715');
                        mapSubstituteGlyph('\uF890');
                        break;
                    case 0x0E4B:
                        mapSubstituteGlyph('\u0e6c');
                        mapSubstituteGlyph('\uF70D');
                        mapSubstituteGlyph('\uF894');
                        mapSubstituteGlyph('\u0e7a');
                        mapSubstituteGlyph('\uF708');
                        mapSubstituteGlyph('\uF895');
                        mapSubstituteGlyph('\u0e73');
                        mapSubstituteGlyph('\uF716');
                        mapSubstituteGlyph('\uF893');
                        break;
                    case 0x0E4C:
                        mapSubstituteGlyph('\u0e6d');
                        mapSubstituteGlyph('\uF70E');
                        mapSubstituteGlyph('\uF897');
                        mapSubstituteGlyph('\u0e7b');
                        mapSubstituteGlyph('\uF709');
                        mapSubstituteGlyph('\uF898');
                        mapSubstituteGlyph('\u0e74');
                        mapSubstituteGlyph('\uF717');
                        mapSubstituteGlyph('\uF896');
                        break;
                    case 0x0E4D:
                        mapSubstituteGlyph('\u0e6e');
                        mapSubstituteGlyph('\u0e7c');
                        mapSubstituteGlyph('\uF711');
                        mapSubstituteGlyph('\uF899');
                        mapSubstituteGlyph('\u0e75');
                        break;
                    case 0x0E4E:
                        mapSubstituteGlyph('\u0e7e');
                        break;
                    default:
                        // nothing to do
                        break;
                    }
                }
                return ret;
            }
            return 0;
        }
    }

    /**
     * Marks the glyph of c as used when the font has one; an unmapped c is ignored.
     */
    private void mapSubstituteGlyph(char c) {
        char p;
        p = font.getGlyphIndex(c);
        if (p != 0xFFFF) {
            onGlyphMapped(c, p);
        }
    }

    /**
     * Method for override
     * @param c the character mapped
     * @param p the glyph mapped
     */
    protected void onGlyphMapped(int c, int p) {
    }

    /**
     * Tab, CR and LF always count as present because getCharWidth handles them without a glyph.
     */
    public boolean hasGlyph(int ch) {
        switch (ch) {
        case '\t':
        case '\r':
        case '\n':
            return true;
        default:
            return font.getGlyphIndex(ch) != 0xFFFF;
        }
    }

    /**
     * Remember the layout used for a character and style, if none is set yet.
     * @param c the character
     * @param ttLayout the layout that renders the character
     * @param style the font style
     */
    public void cacheLayout(int c, TrueTypeLayoutFont ttLayout, int style) {
        LayoutCache gLayout = null;
        if (layoutCache == null) {
            layoutCache = new HashMap<>();
        } else {
            gLayout = layoutCache.get(c);
        }
        if (gLayout == null) {
            gLayout = new LayoutCache();
            layoutCache.put(c, gLayout);
        }
        if (gLayout.getLayout(style) == null) {
            gLayout.setLayout(ttLayout, style);
        }
    }

    /**
     * @return the layoutCache
     */
    public Map<Integer, LayoutCache> getLayoutCache() {
        return layoutCache;
    }

    /**
     * @return the width of the character multiplied by the size
     */
    public int getScaledWidth(int character, int size, int fontStyle) {
        if (!hasGlyph(character) && !eudc && EudcSupport.isLoaded() && EudcSupport.isEudcChar(character)) {
            return EudcSupport.toPixels(character, size) * 1000;
        }
        return getCharWidth(character, fontStyle, size) * size;
    }

    /**
     * @return index
     */
    public int getFaceIndex() {
        return getFont() != null ? getFont().getFaceIndex() : 0; // default takes face 0;
    }

    /**
     * Get the type of the font. If the font does not provide it, it is classified by the font name.
     *
     * @return the type of the font.
     */
    public String getFontType() {
        String name = font.getFontType(); // get from font, if possible
        if (name == null) {
            name = FontUtils.classifyFamily(getFontName());
        }
        return name;
    }

    /**
     * is this the a substitute font
     * @return true if is a susbstitute font
     */
    public boolean isSubstituted() {
        return false;
    }

    /**
     * Two instances are equal only when they are the same class and share the same font data
     * object; hashCode is not overridden here.
     */
    @Override // from Object
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        } else {
            return font == ((TrueTypeFont)obj).font;
        }
    }

    /**
     * Holds one layout per style index 0 to 3; a style from 4 up throws IndexOutOfBoundsException
     * on read, and a negative style throws from the array access.
     */
    public static class LayoutCache {

        private TrueTypeLayoutFont[] layouts = new TrueTypeLayoutFont[4];

        /**
         * @param style the font style
         * @return the layout for the style, or null if none is set
         */
        public TrueTypeLayoutFont getLayout(int style) {
            if (style < 4) {
                return layouts[style];
            }
            throw new IndexOutOfBoundsException("index of layout array is " + style);
        }

        /**
         * @param layout the layout to set
         * @param style the font style of this layout
         */
        public void setLayout(TrueTypeLayoutFont layout, int style) {
            // Write-once for each style slot: a layout already set is never overwritten.
            if (layouts[style] == null) {
                layouts[style] = layout;
            }
        }
    }
}
