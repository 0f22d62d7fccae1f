package com.inet.font.layout;

import com.inet.font.truetype.TrueTypeFontBuilder;

/**
 * The GlyphKey is an identifier for a glyph of a given font; equality depends on the glyph id only.
 */
public class GlyphKey {
    public TrueTypeFontBuilder font;
    public int glyphId;
    public int position;

    public GlyphKey(TrueTypeFontBuilder font, int glyphId, int position) {
        this.font = font;
        this.glyphId = glyphId;
        this.position = position;
    }

    /**
     * hashCode() is not overridden, so two equal keys can still land in different hash buckets.
     */
    @Override
    public boolean equals(Object object) {
        // Font and position are ignored, so glyphs with the same id from different fonts compare
        // as equal.
        return object instanceof GlyphKey && ((GlyphKey)object).glyphId == glyphId;
    }
}
