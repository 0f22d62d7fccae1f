/*
 * Adapts a FontLayout, whose metrics are in twips, to the java.awt.FontMetrics API by dividing
 * each value by 15 and rounding up. With 1440 twips per inch this yields 96 units per inch. A Java
 * Font is created lazily from the layout when none was passed in. Line metrics come from that Java
 * font, but DelegatingLineMetrics replaces their ascent, descent, leading and height with the
 * layout-based values, so both kinds of query agree.
 */
package com.inet.font.layout;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.text.CharacterIterator;

import javax.annotation.Nullable;

/**
 * FontMetrics based on FontLayout
 *
 *
 */
public class FontMetricsFromLayout extends FontMetrics {

    private final FontLayout layout;

    /**
     * Create the metrics without a java font.
     *
     * @param layout the metrics definition
     */
    public FontMetricsFromLayout( FontLayout layout ) {
        // Without a font, getFont builds one from the layout on first use.
        this( layout, null );
    }

    /**
     * Create the metrics with a java font.
     *
     * @param layout the metrics definition
     * @param font the font that used to get this metrics or null
     */
    public FontMetricsFromLayout( FontLayout layout, @Nullable Font font ) {
        super( font );
        this.layout = layout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Font getFont() {
        // Lazily fills the inherited font field so later calls reuse the same Font.
        if( font == null ) {
            font = layout.getJavaFont();
        }
        return font;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLeading() {
        // Rounding up never reports less than the layout, e.g. a 200-twip ascent gives 13.33 and
        // so 14.
        return (int)Math.ceil( layout.getLeading() / 15f );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAscent() {
        return (int)Math.ceil( layout.getAscent() / 15f );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDescent() {
        return (int)Math.ceil( layout.getDescent() / 15f );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHeight() {
        // The parts are summed before rounding, so this can be smaller than the rounded parts
        // added up, e.g. 200 + 50 + 10 twips give 18, not 14 + 4 + 1 = 19.
        return (int)Math.ceil( ( layout.getDescent() + layout.getAscent() + layout.getLeading() ) / 15. );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int stringWidth( String str ) {
        // The whole string is measured in twips and rounded once, so it can be narrower than the
        // sum of charWidth results.
        return (int)Math.ceil( layout.stringWidth( str ) / 15f );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int charWidth( char ch ) {
        return (int)Math.ceil( layout.charWidth( ch ) / 15f );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasUniformLineMetrics() {
        // Every string gets the same line metrics, as ascent, descent and leading come from the
        // layout alone.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle2D getStringBounds( char[] chars, int beginIndex, int limit, Graphics context ) {
        // The width comes from charsWidth over the range; the box starts at the baseline minus
        // ascent, y growing downward.
        int width = charsWidth( chars, beginIndex, limit - beginIndex );
        // Height adds the individually rounded parts, so it can exceed getHeight by one, as in 19
        // versus 18.
        return new Rectangle2D.Float( 0, -getAscent(), width, getAscent() + getDescent() + getLeading() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle2D getStringBounds( CharacterIterator ci, int beginIndex, int limit, Graphics context ) {
        int start = ci.getBeginIndex();
        int end = ci.getEndIndex();

        // These checks match the range rules of the inherited method, so bad indices throw before
        // the iterator is moved.
        if( beginIndex < start ) {
            throw new IndexOutOfBoundsException( "beginIndex: " + beginIndex );
        }
        if( limit > end ) {
            throw new IndexOutOfBoundsException( "limit: " + limit );
        }
        if( beginIndex > limit ) {
            throw new IndexOutOfBoundsException( "range length: " + ( limit - beginIndex ) );
        }

        char[] chars = new char[limit - beginIndex];
        // Copies beginIndex up to limit, e.g. 2 and 5 give three chars, and leaves the iterator
        // positioned at limit.
        ci.setIndex( beginIndex );
        for( int i = 0; i < chars.length; i++ ) {
            chars[i] = ci.current();
            ci.next();
        }
        return getStringBounds( chars, 0, chars.length, context );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle2D getStringBounds( String str, Graphics context ) {
        return getStringBounds( str.toCharArray(), 0, str.length(), context );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle2D getStringBounds( String str, int beginIndex, int limit, Graphics context ) {
        return getStringBounds( str.toCharArray(), beginIndex, limit, context );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LineMetrics getLineMetrics( char[] chars, int beginIndex, int limit, Graphics context ) {
        // The inherited method needs a font to build its metrics, so the lazy font must exist
        // first.
        getFont(); // initialize font if needed
        return new DelegatingLineMetrics( super.getLineMetrics( chars, beginIndex, limit, context ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LineMetrics getLineMetrics( CharacterIterator ci, int beginIndex, int limit, Graphics context ) {
        getFont(); // initialize font if needed
        return new DelegatingLineMetrics( super.getLineMetrics( ci, beginIndex, limit, context ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LineMetrics getLineMetrics( String str, Graphics context ) {
        getFont(); // initialize font if needed
        return new DelegatingLineMetrics( super.getLineMetrics( str, context ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LineMetrics getLineMetrics( String str, int beginIndex, int limit, Graphics context ) {
        getFont(); // initialize font if needed
        return new DelegatingLineMetrics( super.getLineMetrics( str, beginIndex, limit, context ) );
    }

    /**
     * An inner class so it can read the outer metrics; baseline, underline and strikethrough
     * values still come from the Java font.
     */
    private class DelegatingLineMetrics extends LineMetrics {

        private LineMetrics metrics;

        public DelegatingLineMetrics( LineMetrics metrics ) {
            this.metrics = metrics;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getNumChars() {
            return metrics.getNumChars();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float getAscent() {
            // Returns the rounded pixel value from the layout, not the Java font's own ascent.
            return FontMetricsFromLayout.this.getAscent();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float getDescent() {
            return FontMetricsFromLayout.this.getDescent();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float getLeading() {
            return FontMetricsFromLayout.this.getLeading();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float getHeight() {
            return FontMetricsFromLayout.this.getHeight();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getBaselineIndex() {
            return metrics.getBaselineIndex();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float[] getBaselineOffsets() {
            return metrics.getBaselineOffsets();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float getStrikethroughOffset() {
            return metrics.getStrikethroughOffset();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float getStrikethroughThickness() {
            return metrics.getStrikethroughThickness();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float getUnderlineOffset() {
            return metrics.getUnderlineOffset();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float getUnderlineThickness() {
            return metrics.getUnderlineThickness();
        }
    }
}
