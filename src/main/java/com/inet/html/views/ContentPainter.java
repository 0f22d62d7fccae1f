package com.inet.html.views;

import com.inet.html.utils.Logger;

import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;

import javax.swing.text.BadLocationException;
import javax.swing.text.Position;
import javax.swing.text.Segment;

/**
* Class to render content and calculate layout times.
*/
public class ContentPainter{

    /**
     * Font used if fontmetrics of requested font return height 0.
     */
    private static final Font FALLBACK_FONT = new Font( "Sans Serif", Font.PLAIN, 12 );

    /**
     * the painter view this painter belongs to
     */
    private ContentView view;

    /**
     * true if char offsets are set
     */
    private boolean charOffsetsSet;

    /**
     * all char widths of the segment
     */
    private float[] charOffsets;

    /**
     * the span/width of the segment
     */
    private float width = -1;

    /**
     * the ascend between the baseline and the top of the segment (normally as the font-metrics is returning)
     */
    private int ascend;

    /**
     * the descend between the baseline and the bottom of the segment (normally as the font-metrics is returning)
     */
    private int descend;

    /**
     * the complete height of the segment
     */
    private int height;

    /**
     * true if char offset is reversed for right-to-left written text direction
     */
    private boolean isReversed;

    /**
     * @param view the view
     */
    public ContentPainter( ContentView view ) {
        this.view = view;
    }

    /**
     * @param view the view
     */
    public void setView( ContentView view ) {
        this.view = view;
    }

    /**
     * @return Returns the width of a ContentView. This is needed if white-space is "pre" or "no-wrap"
     */
    public float getSpan() {
        if( charOffsetsSet ) {
            if( charOffsets != null ) {
                // The cumulative width of the whole segment is the last offset, or the first one
                // for reversed offsets, so it equals the span.
                return charOffsets[isReversed ? 0 : charOffsets.length - 1];
            } else {
                // Offsets were attempted but could not be computed, so the span is zero.
                return 0;
            }
        }

        // Width is cached; a negative value marks it stale after sync or reset.
        if( width < 0 ) {
            width = calculateWidth();
        }
        return width;
    }

    /**
     * calculates the width of the segment
     * @return the width of the text
     */
    protected float calculateWidth() {
        try {
            Segment seg = view.getSegment();
            return (float)view.getFont().getStringBounds( seg.array, seg.offset, seg.offset + seg.count,
                            view.getRenderContext().getFontRenderContext() ).getBounds().width;
        } catch( Throwable e ) {
            if( Logger.doesLog( 1 ) ) {
                Logger.error( e );
            }
            // On any failure the width is 1 rather than 0, so the view keeps a nonzero span.
            return 1;
        }
    }

    /**
     * returns the ascent of the segment (space between the baseline and the top of this painter).
     * @return the ascent
     */
    public int getAscent() {
        return ascend;
    }

    /**
     * returns the descent of the segment (space between baseline and bottom).
     * @return the descent.
     */
    public int getDescent() {
        return descend;
    }

    /**
     * returns the height of this the painter.
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * returns the FontMetrics for the current Font
     * @return the FontMetrics
     */
    protected FontMetrics getFontMetrics() {
        final Font font = view.getFont();
        FontMetrics fm = null;
        final Container container = view.getRenderContext().getTextContainer();
        if( container != null ) {
            fm = container.getFontMetrics( font );
        } else {
            fm = Toolkit.getDefaultToolkit().getFontMetrics( font );
        }
        // A zero-height metrics result for a font with positive size falls back to a sans-serif
        // font of the same size and style.
        if( fm.getHeight() == 0 && font.getSize() > 0 ) {
            Font adaptedFont = FALLBACK_FONT.deriveFont( font.getSize2D() ).deriveFont( font.getStyle() );
            if( container != null ) {
                fm = container.getFontMetrics( adaptedFont );
            } else {
                fm = Toolkit.getDefaultToolkit().getFontMetrics( adaptedFont );
            }
        }

        return fm;
    }

    /**
     * Paints the segment.
     *
     * @param g the Graphics context
     * @param a the allocation region to paint the text into
     * @param offset the start offset within the segment to paint
     * @param length the count of characters to paint
     * @param y the baseline position relative to the top of the allocation
     */
    public void paint( Graphics g, Shape a, int offset, int length, int y ) {
        try {
            Rectangle r = a instanceof Rectangle ? (Rectangle)a : a.getBounds();
            int x = r.x;
            y += r.y;
            Segment seg = view.getSegment();
            g.setFont( view.getFont() );
            // offset and length index into the segment text, not document positions.
            g.drawString( seg.toString().substring( offset, offset + length ), x, y );
        } catch( BadLocationException e ) {
            // can't render
        }
    }

    /**
     * Maps position to coordinates.
     *
     * @param p the position of interest
     * @param b the bias for the position in the document
     * @param c the allocation of the view
     * @return the bounds of the position
     * @throws BadLocationException if the position is invalid
     */
    public Shape modelToView( int p, Position.Bias b, Shape c ) throws BadLocationException {
        float[] offsets = getCharOffsets();
        Rectangle rect = c.getBounds();
        int start = view.getStartOffset();
        // With no offsets the caret goes to the leading or trailing edge depending on bias and
        // text direction, and gets width 1 so it stays visible.
        if( offsets == null || offsets.length == 0 ) {
            if( ( !view.isNativeLTR() && b == Position.Bias.Forward ) || ( view.isNativeLTR() && b == Position.Bias.Backward ) ) {
                rect.x += rect.width;
            }
            if( rect.width == 0 ) {
                rect.width = 1;
            }
            return rect;
        } else {
            // p is a document position; subtracting the view start gives the index into the
            // offsets array.
            rect.x += offsets[p - start];
            rect.width = 0;
            return rect;
        }
    }

    /**
     * Provides a mapping from the view coordinate space to the logical coordinate
     * space of the model.
     * @param x the X coordinate
     * @param y the Y coordinate
     * @param allocation the allocated region to render into
     * @param biasReturn returns at <code>biasReturn[0]</code> either Position.Bias.Forward or
     * Position.Bias.Backward depending on which edge of the character that <code>x</code> is closer to.
     * @return the location the location within the model that best represents the
     * given point in the view
     */
    public int viewToModel( float x, float y, Shape allocation, Position.Bias[] biasReturn ) {
        Rectangle r = allocation.getBounds();
        // Points left or right of the text map to the view ends, swapped for right-to-left text.
        if( x < r.x ) {
            return view.isNativeLTR() ? view.getStartOffset() : view.getEndOffset();
        }
        if( x > r.x + getSpan() ) {
            return view.isNativeLTR() ? view.getEndOffset() : view.getStartOffset();
        }
        float[] offsets = getCharOffsets();
        int start = view.getStartOffset();
        if( offsets == null || offsets.length == 0 ) {
            return start; //no selection possible for empty lines
        }
        // offsets holds count+1 cumulative widths, so entry i is the left edge of character i.
        int index = 1;
        float lastOffset = offsets[0];
        float tempWidth = offsets[0];
        //search in which segment x lie. If the segment length is count then offsets has count+1 entries. This is important for last position search
        if( view.isNativeLTR() ) {
            while( tempWidth + r.x <= x && index < offsets.length ) {
                lastOffset = tempWidth;
                tempWidth = offsets[index];
                float delta = tempWidth - lastOffset;
                if( tempWidth + r.x >= x ) {
                    // A point in the left half of a character maps before it with forward bias, in
                    // the right half after it with backward bias; e.g. edges 10 and 20 put x=14
                    // before and x=16 after.
                    if( lastOffset + r.x + delta / 2f >= x ) {
                        biasReturn[0] = Position.Bias.Forward;
                        return index + start - 1;
                    } else {
                        biasReturn[0] = Position.Bias.Backward;
                        return index + start;
                    }
                }
                index++;
            }
        } else {
            // Reversed offsets decrease, so the right-to-left search walks with the comparisons
            // flipped.
            while( tempWidth + r.x >= x && index < offsets.length ) {
                lastOffset = tempWidth;
                tempWidth = offsets[index];
                float delta = tempWidth - lastOffset;
                if( tempWidth + r.x < x ) {
                    if( lastOffset + r.x + delta / 2f < x ) {
                        biasReturn[0] = Position.Bias.Forward;
                        return index + start - 1;
                    } else {
                        biasReturn[0] = Position.Bias.Backward;
                        return index + start;
                    }
                }
                index++;
            }
        }
        // The loop ran past the last edge, so the point maps to the end position.
        if( index == offsets.length ) {
            return index + start - 1;
        }
        return start + 0;
    }

    /**
     * Updates metrics information, as necessary. This does not cause a repaint.
     */
    public void sync() {
        FontMetrics fontMetrics = getFontMetrics();
        ascend = fontMetrics.getAscent();
        descend = fontMetrics.getDescent();
        height = fontMetrics.getHeight();
        // Sync drops cached width and offsets because the font metrics may have changed.
        width = -1;
        charOffsetsSet = false;
        //forget the char Offset of the segment
    }

    /**
     * Calls setCharOffsets() to set a new array of char offsets for the segment.
     * @param seg the segment to get the char offsets
     */
    protected void calculateCharOffsets( Segment seg ) {
        // Entry i holds the width of the first i characters, e.g. "ab" gives 0, width of "a",
        // width of "ab".
        float[] charOffsets = new float[seg.count + 1];
        charOffsets[0] = 0;
        Font font = view.getFont();
        FontRenderContext fontRendererContext = view.getRenderContext().getFontRenderContext();
        Rectangle totalSize;
        for( int i = 1; i <= seg.count; i++ ) {
            //we need the bounds from the start of the segment to position i
            totalSize = font.getStringBounds( seg.array, seg.offset, seg.offset + i, fontRendererContext ).getBounds();
            charOffsets[i] = ( totalSize.width );
        }
        setCharOffsets( charOffsets );
    }

    /**
     * the char offsets of the segment for the position and size according the rectangle which is paint
     *
     * @return charOffset or null if they couldn't been calculated
     */
    public float[] getCharOffsets() {
        if( !charOffsetsSet ) {
            // The flag is set before computing, so a failed attempt is not retried and the null
            // array is returned until a sync or reset.
            charOffsetsSet = true;
            try {
                //set the charOffset of this segment
                Segment seg = view.getSegment();
                if( seg.count == 0 ) {
                    // Empty segments cache and return a single zero edge.
                    charOffsets = new float[] { 0 };
                    return charOffsets;
                }
                calculateCharOffsets( seg );
            } catch( BadLocationException e ) {
                Logger.error( e );
            } catch( StringIndexOutOfBoundsException e ) {
                Logger.error( e );
            }
        }
        return charOffsets;
    }

    /**
     * Sets the current char offsets.
     * @param charOffsets the current char offsets
     */
    public void setCharOffsets( float[] charOffsets ) {
        charOffsetsSet = true;
        // Right-to-left text stores the offsets in reverse order, so index 0 holds the full width.
        if(isReversed) {
            float[] newCharOffsets = new float[charOffsets.length];
            for( int i = 0; i < charOffsets.length; i++ ) {
                newCharOffsets[charOffsets.length - i - 1] = charOffsets[i];
            }
            charOffsets = newCharOffsets;
        }
        this.charOffsets = charOffsets;
    }

    /**
     * state if the charOffsets are set
     * @return if the Offsets are set
     */
    public boolean isCharOffsetsSet() {
        return charOffsetsSet;
    }

    /**
     * Returns a new painter of the same kind for the given view.
     * @param view the view for the copy
     * @return a copy of the painter.
     */
    public ContentPainter copy( ContentView view ) {
        // The copy shares no cached metrics or offsets and does not carry the reversed flag.
        return new ContentPainter( view );
    }

    /**
     * Stores the state that a right to left rendering.
     */
    public void setReversed() {
        isReversed = true;
    }

    /**
     * Get if the segment is reversed.
     * @return if it reversed or not
     */
    public boolean isReversed() {
        return isReversed;
    }

    /**
     * Resets the calculated char offsets and width.
     */
    public void reset() {
        // Font metrics are kept; only width and offsets are recomputed on next use.
        charOffsetsSet = false;
        width = -1;
    }
}
