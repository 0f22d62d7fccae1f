package com.inet.report.layout;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;

import com.inet.report.list.CharIntMap;
import com.inet.report.pool.FontMetricsPool;

/**
 * Caches font metrics for single chars.
 *
 */
public final class TextFontMetrics extends FontDescriptor {

    /**
     * No transform, no antialiasing and fractional metrics are used, so measured widths do not
     * depend on any screen device.
     */
    private final static FontRenderContext renderContext = new FontRenderContext(null, false, true);
    private final Font font;
    private final int ascent, descent, leading;

    /**
     * The value -1 marks a char that has not been measured yet; charWidth relies on get()
     * returning it for unknown chars.
     */
    private final CharIntMap charWidths = new CharIntMap(63, -1);
    /**
     * This single buffer is reused for every uncached char to avoid allocating an array on each
     * lookup.
     */
    private final char[] charBuffer = new char[1];

    /**
     * Creates a new TextFontMetrics for the passed <i>font</i>, <i>name</i> and <i>size</i>.
     */
    public TextFontMetrics(Font font, String name, int size) {
        super(name, font.getStyle(), size);
        this.font = font;

        FontMetrics fontMetrics = FontMetricsPool.getFontMetrics2(font);
        // Metrics are multiplied by 15 to give twips; for example, an ascent of 12 becomes 180.
        descent = (fontMetrics.getDescent() * 15);
        leading = (fontMetrics.getLeading() * 15);
        ascent = (fontMetrics.getAscent() * 15);
    }

    /**
     * Gets the width of the character <i>c</i> in this font.
     *
     * @param c
     *            the character
     * @return the character's width
     */
    public final int charWidth(final char c) {
        int width;
        
        // Each char is measured only once, and later calls read the cached width.
        if ((width = charWidths.get(c)) == -1) {
            charBuffer[0] = c;
            // Adding 0.5 before the int cast rounds half up; for example, 6.7 * 15 = 100.5 becomes
            // 101.
            width = (int)(font.getStringBounds(charBuffer, 0, 1, renderContext).getWidth() * 15 + 0.5);
            charWidths.put(c, width);
        }
        return width;
    }

    /**
     * Gets the font ascent of this font in twips.
     *
     * @return the font ascent in twips
     */
    public final int getAscent() {
        return ascent;
    }

    /**
     * Gets the font descent (positive value) of this font in twips.
     *
     * @return the font descent
     */
    public final int getDescent() {
        return descent;
    }

    /**
     * Gets the font leading of this font in twips, increased by the cached percentage of the font height if set.
     *
     * @return the font leading
     */
    public final int getLeading() {
        // The cached value is a percentage of the font height (ascent + descent). For example,
        // with ascent 180, descent 45 and 20, the result is leading + 45. Integer division
        // truncates.
        int add = getCachedValue();
        if (add != 0) {
            return leading + (ascent + descent) * add / 100;
        }
        return leading;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String toString() {
        return super.toString() + ';' + font + ';' + charWidths;
    }

    /**
     * Measures the text in this font.
     *
     * @param text
     *            the text
     * @return width in twips
     */
    public final int measureComplex(final String text) {
        // TextLayout shapes the whole string, so the result can differ from the sum of charWidth.
        // An empty or null text makes TextLayout throw.
        return (int) (new TextLayout(text, font, renderContext).getAdvance()*15+0.5F);
    }
}
