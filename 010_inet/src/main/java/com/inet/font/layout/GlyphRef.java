package com.inet.font.layout;

import com.inet.font.truetype.TrueTypeSubsetFont;

/**
 * Reference to a glyph in a font.
 */
public class GlyphRef
{

    /**
     * The font the glyph is contained in
     */
    public TrueTypeSubsetFont font;

    /**
     * Id of the glyph.
     */
    public int id;

    /**
     * The desired font style
     */
    public int fontStyle;

    /**
     * Creates a new GlyphRef.
     *
     * @param font the font
     * @param id the glyph id
     * @param style the font style
     */
    public GlyphRef( TrueTypeSubsetFont font, int id, int style )
    {
        this.font = font;
        this.id = id;
        this.fontStyle = style;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        // Only the glyph id is compared, so refs with the same id in different fonts or styles are
        // equal.
        return obj instanceof GlyphRef && ( (GlyphRef)obj ).id == id;
    }

}
