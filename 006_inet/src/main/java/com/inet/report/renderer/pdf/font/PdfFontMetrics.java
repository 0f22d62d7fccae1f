package com.inet.report.renderer.pdf.font;

import com.inet.font.layout.AbstractFontLayout;

/**
 * Font layout metrics for PDF fonts.
 */
public class PdfFontMetrics extends AbstractFontLayout {

    private final int ascent;

    private final int descent;

    private final int leading;

    private FontProgram fontProgram;

    /**
     * Font layout metrics for PDF fonts.
     * 
     * @param fontProgram The font program.
     * @param name the name.
     * @param style the style.
     * @param size the size.
     */
    public PdfFontMetrics( FontProgram fontProgram, String name, int style, int size ) {
        super( name, style, size );
        this.fontProgram = fontProgram;
        // Font program values are in thousandths of the size, rounded to nearest: ascent 718 at
        // size 12 gives (8616 + 500) / 1000 = 9.
        ascent = (fontProgram.getAscent() * size + 500) / 1000;
        leading = (fontProgram.getLeading() * size + 500) / 1000;
        descent = (fontProgram.getDescent() * size + 500) / 1000;
    }

    @Override
    public final int charWidth( int cp ) {
        // Widths use the same per-mille scaling with rounding as the vertical metrics: width 556
        // at size 10 gives (5560 + 500) / 1000 = 6.
        return (fontProgram.getWidth( cp ) * getSize() + 500) / 1000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getAscent() {
        return ascent;
    }

    @Override
    public final int getDescent() {
        return descent;
    }

    @Override
    public final int getLeading() {
        return leading;
    }

    @Override
    public int textWidth( String s ) {
        // Whole-string widths are not computed here and always come back as 0.
        return 0;
    }

}
