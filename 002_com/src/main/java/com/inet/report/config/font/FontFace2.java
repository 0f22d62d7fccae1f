package com.inet.report.config.font;

/**
 * A class to hold the information of a true type face.
 *
 */
public class FontFace2 {

    private String[] fontNames;

    private TrueTypeFile file;

    private int idx;

    private int primaryIndex;

    /**
     * Stays -1 unless the face belongs to a collection and is not its last face.
     */
    private int typoIndex = -1;

    private FontFamily family;

    private int style;

    private GlyphSource glyphSource;

    private boolean embeddable;

    private String[] aliasNames;

    private int[] unicodeRanges;

    /**
     * Create a new FontFace with the given FontFamily to which the face belongs to, its style and its fontNames.
     *
     * @param family The fontfamily, must not be null
     * @param style The style flags of the font
     * @param fontNames The fontNames
     * @param file The true type file which we reading
     * @param idx The index of this face in its file
     * @param aliasNames Alias names known for this face
     */
    FontFace2( FontFamily family, int style, String[] fontNames, TrueTypeFile file, int idx, String[] aliasNames ) {
        this.family = family;
        this.style = style;
        this.fontNames = fontNames;
        this.file = file;
        this.idx = idx;
        this.aliasNames = aliasNames;
    }

    /**
     * Create a {@link FontData} and prepare it for embedding if required
     *
     * @param pdf True if this font should be created in pdf, false for swt
     * @param bold True for a bold font, false if not
     * @param italic The italic value
     * @param resource The font resource, may be null
     * @return The font data
     */
    FontData create( boolean pdf, boolean bold, int italic, FontResource resource ) {
        // The glyph source is created on first use and shared by all later FontData of this face.
        // It takes the first font name, so fontNames must not be empty.
        if( glyphSource == null ) {
            glyphSource = new GlyphSource( this.file, this.idx, getFontNames()[0] );
        }
        FontData fontData = new FontData( this.file, glyphSource, pdf, bold, italic, resource, getFontNames() );
        // This depends on the family's embedded flag from fsType, not on this face's embeddable
        // flag.
        if( getFamily().isEmbedded() ) {
            fontData.prepareEmbedding();
        }
        fontData.fontIndex = idx;
        return fontData;
    }

    /**
     * Set if this font can be embedded
     *
     * @param embeddable True if this font can be embedded, false if not
     */
    void setEmbeddable( boolean embeddable ) {
        this.embeddable = embeddable;
    }

    /**
     * Get if this font can be embedded
     *
     * @return True if this font can be embedded, false if not
     */
    boolean isEmbeddable() {
        return embeddable;
    }

    /**
     * Check if this font is known by the given alias name
     *
     * @param fontName The name of the font, can be null
     * @return True if this font is known by the given alias name, false if not
     */
    boolean hasAlias( String fontName ) {
        if( aliasNames == null ) {
            return false;
        }
        if( fontName == null ) {
            return false;
        }
        for( int i = 0; i < aliasNames.length; i++ ) {
            // Matching is exact and case-sensitive.
            if( fontName.equals( aliasNames[i] ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the fontNames registered with this font
     *
     * @return The fontNames registered with this font
     */
    String[] getFontNames() {
        return fontNames;
    }

    void setPrimaryIndex( int primaryIndex ) {
        this.primaryIndex = primaryIndex;
    }

    void setTypoIndex( int typoIndex ) {
        this.typoIndex = typoIndex;
    }

    /**
     * Get the family to which this font belongs
     *
     * @return The family to which this font belongs
     */
    FontFamily getFamily() {
        return family;
    }

    int getStyle() {
        return style;
    }

    /**
     * The array is stored without copying, so it is the same array that TrueTypeFile holds for
     * this face.
     */
    void setUnicodeRanges( int[] unicodeRanges ) {
        this.unicodeRanges = unicodeRanges;
    }
}
