/*
 * Adapts a report FontLayout, whose metrics are in twips, to the java.awt.FontMetrics API so Swing
 * code can measure text with it. Every metric is read from the layout on each call, divided by 15
 * to turn twips into pixels, and rounded up. The string-bounds and line-metrics overloads all copy
 * their input into a char array and end in the char-array variant. LineMetricsImpl takes ascent,
 * descent, leading and height from this class and everything else from the AWT line metrics of the
 * equivalent Java font.
 */
package com.inet.report.layout;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.text.CharacterIterator;

/**
 * Provide a java.awt.FontMetrics for a report FontLayout, to work with Swing.
 *
 */
public class FontMetricsFromLayout extends FontMetrics {

    /**
     * Source of all twip metrics; metrics are read from it on each call, not cached.
     */
    private final FontLayout layout;

    /**
     * Constructor.
     *
     * @param layout the font metrics provider
     */
    public FontMetricsFromLayout(FontLayout layout) {
        // FontMetrics requires a Font at construction, so one is built from the layout's name,
        // style and size (size in twips divided by 15).
        super(layout.getJavaFont());
        this.layout = layout;
    }

    /* (non-Javadoc)
     * @see java.awt.FontMetrics#getFont()
     */
    @Override
    public Font getFont() {
        // getJavaFont creates a new Font on each call, so repeated calls return equal but distinct
        // objects; a 240-twip (12 pt) layout gives a 16-pixel font by integer division.
        return layout.getJavaFont();
    }

    /* (non-Javadoc)
     * @see java.awt.FontMetrics#getLeading()
     */
    @Override
    public int getLeading() {
        // Dividing by 15 converts twips to pixels, and ceil rounds any fraction up, so 1 twip of
        // leading already yields 1 pixel.
        return (int)Math.ceil(layout.getLeading() / 15f);
    }

    /* (non-Javadoc)
     * @see java.awt.FontMetrics#getAscent()
     */
    @Override
    public int getAscent() {
        // For example, an ascent of 100 twips gives ceil(6.67) = 7 pixels.
        return (int)Math.ceil(layout.getAscent() / 15f);
    }

    /* (non-Javadoc)
     * @see java.awt.FontMetrics#getDescent()
     */
    @Override
    public int getDescent() {
        return (int)Math.ceil(layout.getDescent() / 15f);
    }

    /* (non-Javadoc)
     * @see java.awt.FontMetrics#getHeight()
     */
    @Override
    public int getHeight() {
        // The three twip values are summed before dividing and rounding, so the result can be less
        // than the sum of the rounded parts: ascent 100, descent 20, leading 0 give 8 here, but 7
        // + 2 + 0 = 9 from the separate getters.
        return (int)Math.ceil((layout.getDescent() + layout.getAscent() + layout.getLeading()) / 15d);
    }

    /* (non-Javadoc)
     * @see java.awt.FontMetrics#stringWidth(java.lang.String)
     */
    @Override
    public int stringWidth(String str) {
        // Width comes from the layout's stringWidth, which switches to its bidi-aware measurement
        // when the text contains characters in the special ranges.
        return (int)Math.ceil(layout.stringWidth(str) / 15f);
    }

    /* (non-Javadoc)
     * @see java.awt.FontMetrics#charWidth(char)
     */
    @Override
    public int charWidth(char ch) {
        return (int)Math.ceil(layout.charWidth(ch) / 15f);
    }

    /* (non-Javadoc)
     * @see java.awt.FontMetrics#hasUniformLineMetrics()
     */
    @Override
    public boolean hasUniformLineMetrics() {
        return true;
    }

    /* (non-Javadoc)
     * @see java.awt.FontMetrics#getStringBounds(char[], int, int, java.awt.Graphics)
     */
    @Override
    public Rectangle2D getStringBounds(char[] chars, int beginIndex, int limit, Graphics context) {
        // The third argument is a length, so limit is converted to a count; charsWidth is
        // inherited and not overridden here.
        int charsWidth = charsWidth(chars, beginIndex, limit - beginIndex);
        // The rectangle's origin is the baseline, so y is the negative ascent and the height is
        // the sum of the individually rounded ascent, descent and leading.
        return new Rectangle2D.Float(0, -getAscent(), charsWidth, getAscent() + getDescent() + getLeading());
    }

    /* (non-Javadoc)
     * @see java.awt.FontMetrics#getStringBounds(java.text.CharacterIterator, int, int, java.awt.Graphics)
     */
    @Override
    public Rectangle2D getStringBounds(CharacterIterator ci, int beginIndex, int limit, Graphics context) {
        // The iterator's own bounds define the valid index range; indexes are absolute positions
        // in the iterator, not offsets from its start.
        int begin = ci.getBeginIndex();
        int end = ci.getEndIndex();

        if (beginIndex < begin) {
            throw new IndexOutOfBoundsException("beginIndex: " + beginIndex);
        }

        if (limit > end) {
            throw new IndexOutOfBoundsException("limit: " + limit);
        }

        // The message reports the negative length; beginIndex 5 with limit 2 gives "range length:
        // -3".
        if (beginIndex > limit) {
            throw new IndexOutOfBoundsException("range length: " + (limit - beginIndex));
        }

        // With an iterator spanning 0 to 10 and a request of 3 to 7, four characters are copied.
        char[] chars = new char[limit - beginIndex];

        // Positioning moves the iterator's current index, so the caller's iterator is left one
        // past the last copied character.
        ci.setIndex(beginIndex);
        for (int i = 0; i < chars.length; i++) {
            chars[i] = ci.current();
            ci.next();
        }

        // The copied array is indexed from 0, so the char-array overload gets 0 and its length
        // rather than the original indexes.
        return getStringBounds(chars, 0, chars.length, context);
    }

    /* (non-Javadoc)
     * @see java.awt.FontMetrics#getStringBounds(java.lang.String, java.awt.Graphics)
     */
    @Override
    public Rectangle2D getStringBounds(String str, Graphics context) {
        // The full string is copied and the range stays in string indexes, because the char-array
        // overload takes the same begin and limit.
        return getStringBounds(str.toCharArray(), 0, str.length(), context);
    }

    /* (non-Javadoc)
     * @see java.awt.FontMetrics#getStringBounds(java.lang.String, int, int, java.awt.Graphics)
     */
    @Override
    public Rectangle2D getStringBounds(String str, int beginIndex, int limit, Graphics context) {
        return getStringBounds(str.toCharArray(), beginIndex, limit, context);
    }

    /* (non-Javadoc)
     * @see java.awt.FontMetrics#getLineMetrics(char[], int, int, java.awt.Graphics)
     */
    @Override
    public LineMetrics getLineMetrics(char[] chars, int beginIndex, int limit, Graphics context) {
        // AWT computes metrics for the Java font first; the wrapper then overrides only the
        // vertical measures with the layout-based pixel values.
        return new LineMetricsImpl(super.getLineMetrics(chars, beginIndex, limit, context));
    }

    /* (non-Javadoc)
     * @see java.awt.FontMetrics#getLineMetrics(java.text.CharacterIterator, int, int, java.awt.Graphics)
     */
    @Override
    public LineMetrics getLineMetrics(CharacterIterator ci, int beginIndex, int limit, Graphics context) {
        // Same range checks and copying as the CharacterIterator variant of getStringBounds,
        // followed by delegation to the char-array overload.
        int begin = ci.getBeginIndex();
        int end = ci.getEndIndex();

        if (beginIndex < begin) {
            throw new IndexOutOfBoundsException("beginIndex: " + beginIndex);
        }

        if (limit > end) {
            throw new IndexOutOfBoundsException("limit: " + limit);
        }

        if (beginIndex > limit) {
            throw new IndexOutOfBoundsException("range length: " + (limit - beginIndex));
        }

        char[] chars = new char[limit - beginIndex];

        ci.setIndex(beginIndex);
        for (int i = 0; i < chars.length; i++) {
            chars[i] = ci.current();
            ci.next();
        }

        return getLineMetrics(chars, 0, chars.length, context);
    }

    /* (non-Javadoc)
     * @see java.awt.FontMetrics#getLineMetrics(java.lang.String, java.awt.Graphics)
     */
    @Override
    public LineMetrics getLineMetrics(String str, Graphics context) {
        return getLineMetrics(str.toCharArray(), 0, str.length(), context);
    }

    /* (non-Javadoc)
     * @see java.awt.FontMetrics#getLineMetrics(java.lang.String, int, int, java.awt.Graphics)
     */
    @Override
    public LineMetrics getLineMetrics(String str, int beginIndex, int limit, Graphics context) {
        return getLineMetrics(str.toCharArray(), beginIndex, limit, context);
    }

    /**
     * Provide a LinMetrics for the current layout.
     *
     * The line metric provide only getAscent, getDescent, getLeading and getHeight as valid.
     */
    private class LineMetricsImpl extends LineMetrics {

        /**
         * AWT line metrics of the Java font, used for every value that does not come from the
         * layout.
         */
        private LineMetrics fallbackMetrics;

        /**
         * Constructor.
         *
         * @param fallbackMetrics metric used when the method does not access the ascent, descent, leading metrics.
         */
        public LineMetricsImpl(LineMetrics fallbackMetrics) {
            this.fallbackMetrics = fallbackMetrics;
        }

        /* (non-Javadoc)
         * @see java.awt.font.LineMetrics#getNumChars()
         */
        @Override
        public int getNumChars() {
            // The character count does not depend on the layout, so the fallback answers it.
            return fallbackMetrics.getNumChars();
        }

        /* (non-Javadoc)
         * @see java.awt.font.LineMetrics#getAscent()
         */
        @Override
        public float getAscent() {
            // Returns the rounded-up integer pixel value widened to float, so these line metrics
            // never carry fractional ascent.
            return FontMetricsFromLayout.this.getAscent();
        }

        /* (non-Javadoc)
         * @see java.awt.font.LineMetrics#getDescent()
         */
        @Override
        public float getDescent() {
            return FontMetricsFromLayout.this.getDescent();
        }

        /* (non-Javadoc)
         * @see java.awt.font.LineMetrics#getLeading()
         */
        @Override
        public float getLeading() {
            return FontMetricsFromLayout.this.getLeading();
        }

        /* (non-Javadoc)
         * @see java.awt.font.LineMetrics#getHeight()
         */
        @Override
        public float getHeight() {
            return FontMetricsFromLayout.this.getHeight();
        }

        /* (non-Javadoc)
         * @see java.awt.font.LineMetrics#getBaselineIndex()
         */
        @Override
        public int getBaselineIndex() {
            // Baselines, strikethrough and underline values all come from the AWT font and are not
            // derived from the layout's twip metrics.
            return fallbackMetrics.getBaselineIndex();
        }

        /* (non-Javadoc)
         * @see java.awt.font.LineMetrics#getBaselineOffsets()
         */
        @Override
        public float[] getBaselineOffsets() {
            return fallbackMetrics.getBaselineOffsets();
        }

        /* (non-Javadoc)
         * @see java.awt.font.LineMetrics#getStrikethroughOffset()
         */
        @Override
        public float getStrikethroughOffset() {
            return fallbackMetrics.getStrikethroughOffset();
        }

        /* (non-Javadoc)
         * @see java.awt.font.LineMetrics#getStrikethroughThickness()
         */
        @Override
        public float getStrikethroughThickness() {
            return fallbackMetrics.getStrikethroughThickness();
        }

        /* (non-Javadoc)
         * @see java.awt.font.LineMetrics#getUnderlineOffset()
         */
        @Override
        public float getUnderlineOffset() {
            return fallbackMetrics.getUnderlineOffset();
        }

        /* (non-Javadoc)
         * @see java.awt.font.LineMetrics#getUnderlineThickness()
         */
        @Override
        public float getUnderlineThickness() {
            return fallbackMetrics.getUnderlineThickness();
        }

    }

}
