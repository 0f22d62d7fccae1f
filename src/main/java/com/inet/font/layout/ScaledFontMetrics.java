/*
 * Lets AWT code measure text with a LayoutFont by exposing it through the FontMetrics API. Each
 * width or vertical metric is read from the layout on every call, divided by 15 and rounded up; an
 * ascent of 181, for example, becomes ceil(12.07) = 13. All string-bounds and line-metrics
 * overloads end in their char-array variants. Line metrics come from the superclass and are
 * wrapped so that ascent, descent, leading and height report the scaled values, while baseline and
 * decoration values pass through unchanged.
 */
package com.inet.font.layout;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.text.CharacterIterator;

/**
 * FontMetrics backed by a {@link LayoutFont}. The values of the layout font are divided by 15 and rounded up.
 */
public class ScaledFontMetrics extends FontMetrics
{

    /**
     * Source of every metric; nothing is cached here, so each call reflects the layout's current
     * values.
     */
    private final LayoutFont layout;

    /**
     * Creates new FontMetrics for a {@link LayoutFont}
     *
     * @param layout the layout font
     */
    public ScaledFontMetrics( LayoutFont layout )
    {
        // The superclass requires a Font, which the layout builds from its own settings.
        super( layout.createAwtFont() );
        this.layout = layout;
    }

    /* (non-Javadoc)
     * @see java.awt.FontMetrics#getFont()
     */
    @Override
    public Font getFont()
    {
        // Calls createAwtFont again on each request instead of returning the font handed to the
        // superclass constructor.
        return layout.createAwtFont();
    }

    /* (non-Javadoc)
     * @see java.awt.FontMetrics#getLeading()
     */
    @Override
    public int getLeading()
    {
        return (int)Math.ceil( layout.getLeading() / 15.0F );
    }

    /* (non-Javadoc)
     * @see java.awt.FontMetrics#getAscent()
     */
    @Override
    public int getAscent()
    {
        return (int)Math.ceil( layout.getAscent() / 15.0F );
    }

    /* (non-Javadoc)
     * @see java.awt.FontMetrics#getDescent()
     */
    @Override
    public int getDescent()
    {
        return (int)Math.ceil( layout.getDescent() / 15.0F );
    }

    /* (non-Javadoc)
     * @see java.awt.FontMetrics#getHeight()
     */
    @Override
    public int getHeight()
    {
        // The three unscaled values are summed before rounding, so the height can be smaller than
        // the rounded parts added up: 181 + 40 + 20 = 241 gives ceil(16.07) = 17, while 13 + 3 + 2
        // gives 18.
        return (int)Math.ceil( ( layout.getDescent() + layout.getAscent() + layout.getLeading() ) / 15.0 );
    }

    /* (non-Javadoc)
     * @see java.awt.FontMetrics#stringWidth(java.lang.String)
     */
    @Override
    public int stringWidth( String str )
    {
        // The whole string is measured by the layout and rounded once, so the result can be less
        // than the sum of the rounded charWidth values.
        return (int)Math.ceil( layout.stringWidth( str ) / 15.0F );
    }

    /* (non-Javadoc)
     * @see java.awt.FontMetrics#charWidth(char)
     */
    @Override
    public int charWidth( char ch )
    {
        return (int)Math.ceil( layout.charWidth( ch ) / 15.0F );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasUniformLineMetrics()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle2D getStringBounds( char[] text, int begin, int limit, Graphics context )
    {
        // The inherited charsWidth builds a String from the range and passes it to the overridden
        // stringWidth, so the width is in scaled units.
        int adv = charsWidth( text, begin, limit - begin );
        // A top of -ascent puts the baseline at y = 0, and the height includes leading, matching
        // getHeight only up to rounding.
        return new Rectangle2D.Float( 0, -getAscent(), adv, getAscent() + getDescent() + getLeading() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle2D getStringBounds( CharacterIterator ci, int begin, int limit, Graphics context )
    {
        // The range must lie inside the iterator's bounds; begin == limit is allowed and yields an
        // empty array and a zero width.
        int beginIdx = ci.getBeginIndex();
        int endIdx = ci.getEndIndex();
        if( begin < beginIdx )
            throw new IndexOutOfBoundsException( "beginIndex: " + begin );
        if( limit > endIdx )
            throw new IndexOutOfBoundsException( "limit: " + limit );
        if( begin > limit )
            throw new IndexOutOfBoundsException( "range length: " + ( limit - begin ) );

        // copy the requested range into a char array
        char[] chars = new char[limit - begin];
        // The iterator is moved to begin, so its position afterwards is one past the last copied
        // character.
        ci.setIndex( begin );
        for( int idx = 0; idx < chars.length; idx++ )
        {
            chars[idx] = ci.current();
            ci.next();
        }
        return getStringBounds( chars, 0, chars.length, context );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle2D getStringBounds( String str, Graphics context )
    {
        // Measures the full string by converting it to a char array.
        return getStringBounds( str.toCharArray(), 0, str.length(), context );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle2D getStringBounds( String str, int begin, int limit, Graphics context )
    {
        return getStringBounds( str.toCharArray(), begin, limit, context );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LineMetrics getLineMetrics( char[] chars, int begin, int limit, Graphics context )
    {
        // The superclass computes the metrics from the AWT font given in the constructor; only the
        // vertical sizes are then replaced by the layout values.
        return new ScaledLineMetrics( super.getLineMetrics( chars, begin, limit, context ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LineMetrics getLineMetrics( CharacterIterator ci, int begin, int limit, Graphics context )
    {
        int beginIdx = ci.getBeginIndex();
        int endIdx = ci.getEndIndex();
        if( begin < beginIdx )
            throw new IndexOutOfBoundsException( "beginIndex: " + begin );
        if( limit > endIdx )
            throw new IndexOutOfBoundsException( "limit: " + limit );
        if( begin > limit )
            throw new IndexOutOfBoundsException( "range length: " + ( limit - begin ) );

        // copy the requested range into a char array
        char[] chars = new char[limit - begin];
        // Copies the range the same way as the string-bounds variant, leaving the iterator at
        // limit.
        ci.setIndex( begin );
        for( int idx = 0; idx < chars.length; idx++ )
        {
            chars[idx] = ci.current();
            ci.next();
        }
        return getLineMetrics( chars, 0, chars.length, context );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LineMetrics getLineMetrics( String str, Graphics context )
    {
        return getLineMetrics( str.toCharArray(), 0, str.length(), context );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LineMetrics getLineMetrics( String str, int begin, int limit, Graphics context )
    {
        return getLineMetrics( str.toCharArray(), begin, limit, context );
    }

    private class ScaledLineMetrics extends LineMetrics
    {
        /**
         * The superclass line metrics that supply every value not replaced by the outer scaled
         * ones.
         */
        private LineMetrics metrics;

        /**
         * Creates a new ScaledLineMetrics
         *
         * @param metrics referenced metrics
         */
        public ScaledLineMetrics( LineMetrics metrics )
        {
            this.metrics = metrics;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getNumChars()
        {
            return metrics.getNumChars();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float getAscent()
        {
            // Returns the outer rounded int as a float, so no fractional part remains.
            return ScaledFontMetrics.this.getAscent();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float getDescent()
        {
            return ScaledFontMetrics.this.getDescent();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float getLeading()
        {
            return ScaledFontMetrics.this.getLeading();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float getHeight()
        {
            return ScaledFontMetrics.this.getHeight();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getBaselineIndex()
        {
            // This value and the following offsets and thicknesses come directly from the AWT font
            // and are not divided by 15.
            return metrics.getBaselineIndex();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float[] getBaselineOffsets()
        {
            return metrics.getBaselineOffsets();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float getStrikethroughOffset()
        {
            return metrics.getStrikethroughOffset();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float getStrikethroughThickness()
        {
            return metrics.getStrikethroughThickness();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float getUnderlineOffset()
        {
            return metrics.getUnderlineOffset();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public float getUnderlineThickness()
        {
            return metrics.getUnderlineThickness();
        }

    }
}
