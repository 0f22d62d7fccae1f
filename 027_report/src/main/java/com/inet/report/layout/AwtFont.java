/*
 * Measures characters with an AWT Font and scales every metric by 15. The constructor reads
 * ascent, descent and leading from FontMetricsPool and measures the space once. charWidth measures
 * a character through getStringBounds, snaps the result to one or two space widths and caches it,
 * so a repeated character is not measured again.
 */
package com.inet.report.layout;

import com.inet.report.list.CharIntMap;
import com.inet.report.pool.FontMetricsPool;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;

public final class AwtFont extends FontDescriptor {
    /**
     * Single and double space widths with their ±10% bands; charWidth maps every character onto
     * one of the two widths.
     */
    private final int spaceWidth;
    private final int doubleSpaceWidth;
    private final int shrunkSpaceWidth;
    private final int stretchedSpaceWidth;
    private final int shrunkDoubleSpaceWidth;
    private final int stretchedDoubleSpaceWidth;
    private final int ascent;
    private final int descent;
    private final int leading;
    private static final FontRenderContext renderContext = new FontRenderContext(null, false, true);
    private final Font font;
    /**
     * Width for each character; a -1 from the map is read as not yet measured.
     */
    private final CharIntMap glyphCache = new CharIntMap(0x3F, -1);
    private final char[] charBuffer = new char[1];

    public AwtFont(Font font, String family, int size) {
        super(family, font.getStyle(), size);
        this.font = font;
        FontMetrics fontMetrics = FontMetricsPool.getFontMetrics2(font);
        descent = fontMetrics.getDescent() * 15;
        leading = fontMetrics.getLeading() * 15;
        ascent = fontMetrics.getAscent() * 15;

        spaceWidth = measureCharWidth(' ');
        // E.g. spaceWidth 100 gives the band 90..110, and the double width 200 gives 180..220.
        shrunkSpaceWidth = Math.round(spaceWidth * 0.9F);
        stretchedSpaceWidth = Math.round(spaceWidth * 1.1F);
        doubleSpaceWidth = 2 * spaceWidth;
        shrunkDoubleSpaceWidth = Math.round(doubleSpaceWidth * 0.9F);
        stretchedDoubleSpaceWidth = Math.round(doubleSpaceWidth * 1.1F);
    }

    @Override
    public final int measureComplex(String text) {
        return 0;
    }

    private int measureCharWidth(char c) {
        charBuffer[0] = c;
        // Scales by 15 and rounds half up by adding 0.5 before truncating. The shared one-element
        // buffer avoids creating an array on each call.
        return (int) (font.getStringBounds(charBuffer, 0, 1, renderContext).getWidth() * 15 + 0.5);
    }

    @Override
    public final int charWidth(char c) {
        int result;
        if ((result = glyphCache.get(c)) == -1) {
            // A width equal to either space width is kept; any other width inside a band snaps to
            // it, e.g. 105 becomes 100.
            if ((result = measureCharWidth(c)) != spaceWidth && result != doubleSpaceWidth) {
                if (inRange(result, shrunkSpaceWidth, stretchedSpaceWidth)) {
                    result = spaceWidth;
                } else if (inRange(result, shrunkDoubleSpaceWidth, stretchedDoubleSpaceWidth)) {
                    result = doubleSpaceWidth;
                } else {
                    // fall back to the single or double space width depending on the character range
                    if (c < '\u1100') {
                        result = spaceWidth;
                    } else if (c > '\u11f9') {
                        if (c < '\u266f') {
                            result = spaceWidth;
                        } else if (c > '\uff60') {
                            if (c <= '\uffdf') {
                                result = spaceWidth;
                            } else if (c <= '\uffee' && c > '\uffe7') {
                                result = spaceWidth;
                            } else {
                                result = doubleSpaceWidth;
                            }
                        } else {
                            result = doubleSpaceWidth;
                        }
                    } else {
                        result = doubleSpaceWidth;
                    }
                }
            }
        }
        // Cache hits are stored again; each stored value is spaceWidth or doubleSpaceWidth.
        glyphCache.put(c, result);
        return result;
    }

    private static boolean inRange(int v, int low, int high) {
        return v >= low && v <= high;
    }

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


}
