/*
 * Paints text for CSS writing modes by drawing each glyph through its own rotated Graphics2D copy.
 * For GLYPH_RIGHT and GLYPH_LEFT, every character advances by ascent plus descent. calculateWidth
 * and calculateCharOffsets therefore swap the base widths for that constant, and the unrotated
 * offsets are kept in charWidth so each glyph can be centred. GLYPH_DOWN turns glyphs by 180
 * degrees and keeps their normal widths, while GLYPH_UP draws the substring unrotated with
 * drawString. setView and copy keep this painter's own view reference in step with the base class.
 */
package com.inet.html.views;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.Segment;

/**
 * A painter, which understands something about drawing with CSS writing-mode
 */
public class RotationPainter extends ContentPainter {

    /**
     * Graphics2D.rotate expects radians.
     */
    private static final double NINETY_DEGREES = Math.toRadians( 90 );
    private static final double ONE_EIGHTY_DEGREES = Math.toRadians( 180 );

    /**
     * Type of an glyph rotated to the right.
     */
    public static final int GLYPH_RIGHT = 1;

    /**
     * Type of an glyph rotated to the left.
     */
    public static final int GLYPH_LEFT = 2;

    /**
     * Type of an glyph rotated down.
     */
    public static final int GLYPH_DOWN = 3;

    /**
     * Type of an glyph rotated up.
     */
    public static final int GLYPH_UP = 4;

    /**
     * One of the GLYPH_ constants, fixed for the life of the painter and passed on by copy.
     */
    private final int glyphOrientation;
    private ContentView view;
    /**
     * Unrotated cumulative offsets taken from the base class, set only for right and left
     * orientations. While it is null, drawTabbedText falls back to font metrics.
     */
    private float[] charWidth;

    /**
     * Creates a rotation drawer with a specific rotation.
     * 
     * @param glyphOrientation
     *            selection of the glyph rotation Use these values: {@link #GLYPH_RIGHT}, {@link #GLYPH_LEFT}, {@link #GLYPH_DOWN} or {@link #GLYPH_UP}
     * @param view
     *            the view, which uses this painter
     */
    public RotationPainter( int glyphOrientation, ContentView view ) {
        super( view );
        this.glyphOrientation = glyphOrientation;
        this.view = view;
    }

    @Override
    public void setView( ContentView view ) {
        super.setView( view );
        this.view = view;
    }

    /**
     * The character is ignored: every rotated glyph fills one line height. With ascent 12 and
     * descent 3, each one takes 15.
     */
    private int getRotationCharWidth( char textChar ) {
        return getAscent() + getDescent();
    }

    @Override
    protected float calculateWidth() {
        try {
            switch( glyphOrientation ) {
                case GLYPH_LEFT:
                case GLYPH_RIGHT: {
                    // Four characters with ascent 12 and descent 3 give 4 * 15 = 60.
                    return getRotationCharWidth( ' ' ) * view.getSegment().count;
                }
                default:
                    return super.calculateWidth();
            }
        } catch( BadLocationException ex ) {
            return 1;
        }
    }

    @Override
    public void paint( Graphics g, Shape shape, int startChar, int length, int descriptorOffset ) {
        try {
            Rectangle alloc = (shape instanceof Rectangle) ? (Rectangle)shape : shape.getBounds();
            int x = alloc.x;
            int y = alloc.y + descriptorOffset;
            Segment text = view.getSegment();
            // Every orientation except GLYPH_UP goes through the per-glyph rotation path.
            if( glyphOrientation != GLYPH_UP ) {
                drawTabbedText( text, x, y, g, startChar, length );
            } else {
                g.drawString( text.toString().substring( startChar, startChar + length ), x, y );
            }
        } catch( BadLocationException ex ) {
            // exception should not happen
        }
    }

    private final int drawTabbedText( Segment text, int x, int y, Graphics g, int startChar, int length ) {
        int nextX = x;
        char[] txt = text.array;
        int p0 = text.offset + startChar;
        // The end is clamped to the segment length, so a length that runs past the text draws only
        // the characters that exist.
        int p = text.offset + Math.min( startChar + length, text.count );
        for( int i = p0; i < p; i++ ) {
            int ch = 0;
            int chW;
            if( charWidth != null ) {
                // relPos is the index within the segment. The glyph width is the difference of
                // neighbouring offsets: offsets 7.4 and 14.1 give round(6.7) = 7.
                int relPos = i - p0 + startChar;
                chW = Math.round( charWidth[relPos + 1] - charWidth[relPos] );
            } else {
                chW = getFontMetrics().charWidth( txt[i] );
            }

            // A fresh copy for each character keeps rotations from piling up; it is disposed once
            // the glyph is drawn.
            Graphics2D g2 = (Graphics2D)g.create();
            switch( glyphOrientation ) {
                case GLYPH_RIGHT:
                    // Rotates around the pen position, then centres the glyph across the line.
                    // With chW 8, ascent 12 and descent 3, the shift is -(17 / 2) = -8 in integer
                    // math, and -3.
                    g2.rotate( NINETY_DEGREES, x, y );
                    g2.translate( -(chW + getAscent() - getDescent()) / 2, -getDescent() );
                    nextX += getRotationCharWidth( txt[i] );
                    break;
                case GLYPH_LEFT:
                    g2.rotate( -NINETY_DEGREES, x, y );
                    g2.translate( (getAscent() - getDescent() - chW) / 2, (getAscent() ) );
                    nextX += getRotationCharWidth( txt[i] );
                    break;
                case GLYPH_DOWN:
                    g2.rotate( ONE_EIGHTY_DEGREES, x, y );
                    g2.translate( -chW, getAscent() - getDescent() );
                    nextX += chW;
                    break;
                default:
                    nextX += chW;
            }
            g2.drawChars( txt, i, 1, x, y );
            g2.dispose();
            // Moving x to nextX makes the next glyph pivot at the start of its own cell.
            x = nextX;
        }
        return nextX;
    }

    @Override
    protected void calculateCharOffsets( Segment text ) {
        super.calculateCharOffsets( text );
        // Only GLYPH_RIGHT (1) and GLYPH_LEFT (2) run along the line and need new offsets.
        if( glyphOrientation <= GLYPH_LEFT ) { // horizontal
            charWidth = getCharOffsets();
            float[] offsets = new float[text.count + 1];
            offsets[0] = 0;
            // The offsets grow by one line height per character: three characters at 15 give 0,
            // 15, 30, 45.
            for( int i = 1; i <= text.count; i++ ) {
                char ch = text.array[text.offset + i - 1];
                offsets[i] = offsets[i - 1] + getRotationCharWidth( ch );
            }
            // The rotated offsets replace the base ones, so later base-class use of the offsets
            // sees the rotated widths.
            setCharOffsets( offsets );
        }
    }

    /**
     * Gets the orientation of this painter
     * 
     * @return the orientation (one of #GLYPH_RIGHT, #GLYPH_LEFT, #GLYPH_DOWN, #GLYPH_UP)
     */
    public int getGlyphOrientation() {
        return glyphOrientation;
    }

    @Override
    public ContentPainter copy( ContentView view ) {
        // The copy keeps the same orientation but is bound to the given view.
        return new RotationPainter( glyphOrientation, view );
    }

}
