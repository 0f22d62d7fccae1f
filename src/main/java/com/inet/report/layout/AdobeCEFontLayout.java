package com.inet.report.layout;

import com.inet.report.config.font.HasFontInfo;

public class AdobeCEFontLayout extends FontLayout implements HasFontInfo {

    /**
     * Held only for the caller; this class never reads it.
     */
    private Object           pdfFont;

    private Type1CEFont      type1CEFont;

    int                      ascent;
    int                      descent;
    int                      leading;

    /**
     * @param type1CEFont the CE font providing the metrics
     * @param sizeTwips the font size in twips
     */
    public AdobeCEFontLayout( Type1CEFont type1CEFont, int sizeTwips ) {
        super( type1CEFont.getName(), type1CEFont.getStyle(), sizeTwips );
        this.type1CEFont = type1CEFont;
        initParams();
    }

    /**
     * Returns the Italic Angle
     *
     * @return Italic Angle
     */
    public int getItalicAngle() {
        return type1CEFont.getCEFontData().getItalicAngle();
    }

    /**
     * Returns the Cap Height
     *
     * @return Cap Height
     */
    @Override
    public int getCapHeight() {
        return type1CEFont.getCEFontData().getCapHeight();
    }

    /**
     * Returns the Line Gap
     *
     * @return Line Gap
     */
    public int getLineGap() {
        return type1CEFont.getCEFontData().getLineGap();
    }

    /**
     * Returns the StemV
     *
     * @return StemV
     */
    @Override
    public int getStemV() {
        return type1CEFont.getCEFontData().getStemV();
    }

    /**
     * Returns the BBoxXMin
     *
     * @return BBoxXMin
     */
    @Override
    public int getBBoxXMin() {
        return type1CEFont.getCEFontData().getBBoxXMin();
    }

    /**
     * Returns the BBoxYMin
     *
     * @return BBoxYMin
     */
    @Override
    public int getBBoxYMin() {
        return type1CEFont.getCEFontData().getBBoxYMin();
    }

    /**
     * Returns the BBoxXMax
     *
     * @return BBoxXMax
     */
    @Override
    public int getBBoxXMax() {
        return type1CEFont.getCEFontData().getBBoxXMax();
    }

    /**
     * Returns the BBoxYMax
     *
     * @return BBoxYMax
     */
    @Override
    public int getBBoxYMax() {
        return type1CEFont.getCEFontData().getBBoxYMax();
    }

    /**
     * Returns the font flags
     *
     * @return Font flags
     */
    @Override
    public int getFlags() {
        return type1CEFont.getCEFontData().getFlags();
    }

    /**
     * Always 0, meaning no special width applies for this font.
     */
    @Override
    public int stringWidthSpecial( String str ) {
        return 0;
    }

    @Override
    public int charWidth( char c ) {
        // Character widths are in thousandths of the font size; adding 500 rounds to nearest.
        // Example: width 600 at 240 twips gives (144000+500)/1000 = 144.
        return ( type1CEFont.getCharWidth( c ) * getSizeTwips() + 500 ) / 1000;
    }

    @Override
    public int getAscent() {
        return ascent;
    }

    @Override
    public int getDescent() {
        return descent;
    }

    @Override
    public int getLeading() {
        return leading;
    }

    private void initParams() {
        // Unlike charWidth, these truncate toward zero instead of rounding; computed once, so the
        // size must not change afterwards.
        this.ascent = ( type1CEFont.getCEFontData().getAscent() * getSizeTwips() / 1000 );
        this.descent = ( type1CEFont.getCEFontData().getDescent() * getSizeTwips() / 1000 );
        this.leading = ( type1CEFont.getCEFontData().getLeading() * getSizeTwips() / 1000 );

    }

    /**
     * Set the pdfFont of this layout
     *
     * @param font to set
     */
    public void setPDFFont( Object font ) {
        this.pdfFont = font;
    }

    /**
     * Get the pdf font object
     *
     * @return pdf font object
     */
    public Object getPDFFont() {
        return pdfFont;
    }
}
