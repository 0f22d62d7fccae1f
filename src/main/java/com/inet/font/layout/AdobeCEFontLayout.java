package com.inet.font.layout;

import com.inet.font.HasFontInfo;

/**
 * Layout of an Type1CE font.
 */
public class AdobeCEFontLayout extends FontLayout implements HasFontInfo {

    private Type1CEFont font;

    private int ascent;

    private int descent;

    private int leading;

    /**
     * Constructor
     *
     * @param font The font.
     * @param size The size.
     */
    public AdobeCEFontLayout( Type1CEFont font, int size ) {
        super( font.getName(), font.getStyle(), size );
        this.font = font;

        // The metrics are computed once here and never again, so they follow the size passed to
        // the constructor.
        computeMetrics();
    }

    /**
     * Returns the italic angle.
     *
     * @return the italic angle
     */
    public int getItalicAngle() {
        return font.getCEFontData().getItalicAngle();
    }

    /**
     * Returns the cap height.
     *
     * @return the cap height
     */
    @Override
    public int getCapHeight() {
        return font.getCEFontData().getCapHeight();
    }

    /**
     * Returns the Stem V.
     *
     * @return the getStem V
     */
    @Override
    public int getStemV() {
        return font.getCEFontData().getStemV();
    }

    /**
     * Returns the min X position of the bounding box.
     *
     * @return min X position
     */
    @Override
    public int getBBoxXMin() {
        return font.getCEFontData().getBBoxXMin();
    }

    /**
     * Returns the min Y position of the bounding box.
     *
     * @return min Y position
     */
    @Override
    public int getBBoxYMin() {
        return font.getCEFontData().getBBoxYMin();
    }

    /**
     * Returns the max X position of the bounding box.
     *
     * @return max X position
     */
    @Override
    public int getBBoxXMax() {
        return font.getCEFontData().getBBoxXMax();
    }

    /**
     * Returns the max Y position of the bounding box.
     *
     * @return max Y position
     */
    @Override
    public int getBBoxYMax() {
        return font.getCEFontData().getBBoxYMax();
    }

    /**
     * Returns the flags.
     *
     * @return flags
     */
    @Override
    public int getFlags() {
        return font.getCEFontData().getFlags();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int stringWidthSpecial( String text ) {
        // This always returns 0, so any string that FontLayout.stringWidth sends here is measured
        // as zero width.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int charWidth( int c ) {
        // Scales a width in 1/1000 em units to twips and rounds half up, e.g. width 600 at 240
        // twips gives (144000 + 500) / 1000 = 144.
        return ( font.getCharWidth( c ) * getSizeTwips() + 500 ) / 1000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAscent() {
        return ascent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDescent() {
        return descent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLeading() {
        return leading;
    }

    /**
     * Calculate metrics.
     */
    private void computeMetrics() {
        // ascent
        ascent = font.getCEFontData().getAscent() * getSizeTwips() / 1000;
        // This truncates toward zero rather than rounding, unlike charWidth, e.g. descent 212 at
        // 240 twips gives 50880 / 1000 = 50.
        descent = font.getCEFontData().getDescent() * getSizeTwips() / 1000;
        leading = font.getCEFontData().getLeading() * getSizeTwips() / 1000;
    }

}
