/*
 * Exposes an AbstractFontLayout through the AWT FontMetrics API so JDK painting code can measure
 * with it. Every size-returning method takes the layout's twips value, divides it by 15 and rounds
 * up. The AWT Font is optional at construction and is created from the layout on first demand.
 * String bounds are built from the layout widths, while line metrics come from the AWT font with
 * ascent, descent, leading and height replaced by this object's values.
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
 * FontMetrics implementation derived from Java AWT interface to allow better integration of layouts into the
 * APIs of JDK.
 * This metrics only implements the painting of 2D document or layout model.
 */
public class LayoutFontMetrics extends FontMetrics {

    /**
     * Source of all widths and vertical metrics; this class adds only unit conversion and
     * rounding.
     */
    private final AbstractFontLayout layout;

    /**
     * Wrap a layout into the Font metrics.
     * @param layout of a font
     */
    public LayoutFontMetrics( AbstractFontLayout layout, @Nullable Font font ) {
        // The font may be null here; getFont fills the inherited field lazily.
        super(font);
        this.layout = layout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Font getFont() {
        // Writes into the inherited protected field, so after the first call every inherited
        // method that reads the field sees the derived font too.
        if (font == null) {
            font = layout.toAwtFont();
        }
        return font;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLeading() {
        return (int)Math.ceil( layout.getLeading()/15.0f ); // twips
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAscent() {
        // Rounding up means any fraction counts as a full unit: 200 twips gives ceil(13.33) = 14.
        return (int)Math.ceil( layout.getAscent()/15.0f ); // twips
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDescent() {
        return (int)Math.ceil( layout.getDescent()/15.0f ); // twips
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getHeight() {
        // The sum is rounded once, so it can be smaller than adding the rounded parts: ascent 200,
        // descent 50 and leading 0 give ceil(16.67) = 17, while 14 + 4 + 0 = 18.
        return (int)Math.ceil( (layout.getDescent()+layout.getAscent()+layout.getLeading())/15.0 ); // twips
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int stringWidth( String str ) {
        // The whole string is rounded once, so the result can be less than the sum of rounded
        // charWidth values.
        return (int)Math.ceil( layout.stringWidth( str )/15.0f ); // twips
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int charWidth( char ch ) {
        return (int)Math.ceil( layout.charWidth( ch )/15.0f ); // twips
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasUniformLineMetrics() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle2D getStringBounds( char[] chars, int beginIndex, int limit, Graphics context) {
        // The width comes from the inherited charsWidth over the sub-range. The rectangle starts
        // at minus ascent above the baseline, and its height adds the individually rounded parts,
        // so it can exceed getHeight by a unit or two.
        int width = charsWidth( chars, beginIndex, limit-beginIndex );
        return new Rectangle2D.Float( 0, -getAscent(), width, getAscent()+getDescent()+getLeading());
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle2D getStringBounds( CharacterIterator ci, int beginIndex, int limit, Graphics context) {
        int start = ci.getBeginIndex();
        int end = ci.getEndIndex();

        // Checks the range against the iterator's own bounds. An equal begin and limit passes and
        // yields an empty buffer and zero width.
        if( beginIndex < start )
        {
            throw new IndexOutOfBoundsException( "beginIndex: " + beginIndex );
        }
        if( limit > end )
        {
            throw new IndexOutOfBoundsException( "limit: " + limit );
        }
        if( beginIndex > limit )
        {
            throw new IndexOutOfBoundsException( "range length: " + (limit - beginIndex) );
        }

        // The iterator's position is moved by this copy and is not restored.
        char charbuf[] = new char[limit - beginIndex];
        ci.setIndex( beginIndex );
        for( int i = 0; i < charbuf.length; i++ )
        {
            charbuf[i] = ci.current();
            ci.next();
        }
        return getStringBounds( charbuf, 0, charbuf.length, context );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle2D getStringBounds( String str, Graphics context) {
        char[] chars = str.toCharArray();
        return getStringBounds( chars, 0, chars.length, context );
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Rectangle2D getStringBounds( String str, int beginIndex, int limit, Graphics context) {
        // The indices go unchecked to the char array overload.
        char[] chars = str.toCharArray();
        return getStringBounds( chars, beginIndex, limit, context );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LineMetrics getLineMetrics( char[] chars, int beginIndex, int limit, Graphics context) {
        // The inherited implementation reads the font field directly, so the lazy font must exist
        // before delegating.
        getFont();
        return new DelegatingLineMetrics( super.getLineMetrics( chars, beginIndex, limit, context) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LineMetrics getLineMetrics( CharacterIterator ci, int beginIndex, int limit, Graphics context) {
        getFont();
        return new DelegatingLineMetrics( super.getLineMetrics( ci, beginIndex, limit, context) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LineMetrics getLineMetrics( String str, Graphics context) {
        getFont();
        return new DelegatingLineMetrics( super.getLineMetrics( str, context) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LineMetrics getLineMetrics( String str, int beginIndex, int limit, Graphics context) {
        getFont();
        return new DelegatingLineMetrics( super.getLineMetrics( str, beginIndex, limit, context) );
    }

    /**
     * Wrap the LineMetrics input from the Font object.
     */
    private class DelegatingLineMetrics extends LineMetrics {

        private LineMetrics metrics;

        /**
         * Only the vertical size values are overridden to match this metrics object; baseline,
         * strikethrough and underline data still come from the AWT font.
         */
        public DelegatingLineMetrics( LineMetrics metrics ) {
            this.metrics = metrics;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getNumChars() {return metrics.getNumChars();}

        /**
         * {@inheritDoc}
         */
        @Override
        public float getAscent() {return LayoutFontMetrics.this.getAscent();}

        /**
         * {@inheritDoc}
         */
        @Override
        public float getDescent() {return LayoutFontMetrics.this.getDescent();}

        /**
         * {@inheritDoc}
         */
        @Override
        public float getLeading() {return LayoutFontMetrics.this.getLeading();}

        /**
         * {@inheritDoc}
         */
        @Override
        public float getHeight() {return LayoutFontMetrics.this.getHeight();}

        /**
         * {@inheritDoc}
         */
        @Override
        public int getBaselineIndex() {return metrics.getBaselineIndex();}

        /**
         * {@inheritDoc}
         */
        @Override
        public float[] getBaselineOffsets() {return metrics.getBaselineOffsets();}

        /**
         * {@inheritDoc}
         */
        @Override
        public float getStrikethroughOffset() {return metrics.getStrikethroughOffset();}

        /**
         * {@inheritDoc}
         */
        @Override
        public float getStrikethroughThickness() {return metrics.getStrikethroughThickness();}

        /**
         * {@inheritDoc}
         */
        @Override
        public float getUnderlineOffset() {return metrics.getUnderlineOffset();}

        /**
         * {@inheritDoc}
         */
        @Override
        public float getUnderlineThickness() {return metrics.getUnderlineThickness();}
    }

}
