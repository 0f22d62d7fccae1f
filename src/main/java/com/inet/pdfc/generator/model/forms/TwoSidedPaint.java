package com.inet.pdfc.generator.model.forms;

import com.inet.annotations.InternalApi;
import com.inet.graphics.buffered.BufferedGraphics2D;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.model.ElementID;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Objects;

/**
 * Represents a 2-sided paint. Can contain two paints and their relative sources. If only one side is used, it will be flagged with the left side.
 */
@InternalApi
public class TwoSidedPaint implements Paint, Serializable {

    /**
     * Transient because Paint is not always Serializable. The paints are written by hand in
     * writeObject.
     */
    private transient SidePaint leftPaint;

    private transient SidePaint rightPaint;

    /**
     * Empty constructor without any paint.
     */
    private TwoSidedPaint() {
    }

    /**
     * Private constructor for copying purposes.
     */
    private TwoSidedPaint( SidePaint leftPaint, SidePaint rightPaint ) {
        this.leftPaint = leftPaint;
        this.rightPaint = rightPaint;
    }

    /**
     * Creates a new TwoSidedPaint with it's manholder
     *
     * @param p the paint that goes in the holder
     * @param source the ElementID the paint came from
     * @param fillLeft if set to true the holders left side will be filled otherwise the right side
     */
    public TwoSidedPaint( Paint p, ElementID source, boolean fillLeft ) {
        assignPaint( p, source, fillLeft );
    }

    /**
     * Creates a new TwoSidedPaint with it's manholder
     *
     * @param leftSide paint that goes in the left holder
     * @param sourceLeft the ElementID the paint for the left holder came from
     * @param rightSide the paint that goes in the right holder
     * @param sourceRight the ElementID the paint for the right holder came from
     */
    public TwoSidedPaint( Paint leftSide, ElementID sourceLeft, Paint rightSide, ElementID sourceRight ) {
        assignPaint( leftSide, sourceLeft, true );
        assignPaint( rightSide, sourceRight, false );
    }

    private void assignPaint( Paint p, ElementID source, boolean left ) {
        // A nested two-sided paint is merged side by side instead of being wrapped again.
        if( p instanceof TwoSidedPaint ) {
            setTwoSided( (TwoSidedPaint)p, left );
        } else {
            if( left ) {
                leftPaint = p != null ? new SidePaint( p, source ) : null;
            } else {
                rightPaint = p != null ? new SidePaint( p, source ) : null;
            }
        }
    }

    /**
     * Combines the sides of the given TwoSidedPaint with the sides of this TwoSidedPaint. For each side the paint with the higher ElementID wins.
     *
     * @param twoSidedPaint the TwoSidedPaint containing the desired paint
     * @param sameSide wheather its sides match the sides of this paint or are swapped
     */
    public void setTwoSided( TwoSidedPaint twoSidedPaint, boolean sameSide ) {
        if( sameSide ) {
            this.leftPaint = chooseSide( this.leftPaint, twoSidedPaint.leftPaint );
            this.rightPaint = chooseSide( this.rightPaint, twoSidedPaint.rightPaint );
        } else {
            // With swapped sides, the input's left side competes with this paint's right side, and
            // the input's right side with this left side.
            this.rightPaint = chooseSide( this.rightPaint, twoSidedPaint.leftPaint );
            this.leftPaint = chooseSide( this.leftPaint, twoSidedPaint.rightPaint );
        }
    }

    private static SidePaint chooseSide( SidePaint side, SidePaint sidePaint ) {
        // An empty side gives way, and an unknown element ID loses to the other paint. Otherwise
        // the paint with the higher ID wins, and the new one wins a tie.
        if( side == null || side.paint == null ) {
            return sidePaint;
        } else if( sidePaint == null || sidePaint.paint == null ) {
            return side;
        } else if( side.elementId == null ) {
            return sidePaint;
        } else if( sidePaint.elementId == null ) {
            return side;
        } else if( side.elementId.compareTo( sidePaint.elementId ) > 0 ) {
            return side;
        } else {
            return sidePaint;
        }
    }

    /**
     * Sets the given paint on the left side if it is still empty, otherwise on the right side. A TwoSidedPaint is combined with the same side.
     *
     * @param paint the paint to be filled
     * @param source the ElementID of the paint
     */
    public void setSameSide( Paint paint, ElementID source ) {
        if( paint instanceof TwoSidedPaint ) {
            assignPaint( paint, source, true );
        } else if( leftPaint == null ) {
            leftPaint = new SidePaint( paint, source );
        } else {
            rightPaint = new SidePaint( paint, source );
        }
    }

    /**
     * Sets the given paint on the left side if it is still empty, otherwise on the right side. A TwoSidedPaint is combined with swapped sides.
     *
     * @param paint the paint to be filled
     * @param source the ElementID of the paint
     */
    public void setOtherSide( Paint paint, ElementID source ) {
        if( paint instanceof TwoSidedPaint ) {
            // Merged with swapped sides, unlike setSameSide.
            assignPaint( paint, source, false );
        } else if( leftPaint == null ) {
            leftPaint = new SidePaint( paint, source );
        } else {
            rightPaint = new SidePaint( paint, source );
        }
    }

    /**
     * Get the paint from the desired side of this {@link TwoSidedPaint}
     *
     * @param leftPaint set true the left paint holder gets queried, set false the right paint holder get queried.
     * @return the paint that has been queired
     */
    public Paint getPaint( boolean leftPaint ) {
        if( leftPaint ) {
            return this.leftPaint != null ? this.leftPaint.paint : null;
        } else {
            return this.rightPaint != null ? this.rightPaint.paint : null;
        }
    }

    /**
     * Hopefully returns the first valid paint.
     * 
     * @return the first valid paint, starting from the leftPaint to rightPaint.
     */
    public Paint getAny() {
        return leftPaint != null && leftPaint.paint != null ? leftPaint.paint : rightPaint != null ? rightPaint.paint : null;
    }

    /**
     * @return true if both holders are set and their paints differ.
     */
    public boolean hasTwoPaints() {
        // SidePaint equality compares only the paint, so the same paint from two sources counts as
        // one.
        return leftPaint != null && rightPaint != null && !Objects.equals( leftPaint, rightPaint );
    }

    @Override
    public int getTransparency() {
        // Throws a NullPointerException when both sides are empty, and so does createContext.
        return getAny().getTransparency();
    }

    @Override
    public PaintContext createContext( ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints ) {
        return getAny().createContext( cm, deviceBounds, userBounds, xform, hints );
    }

    /**
     * Copy this class
     * @return a new copy
     */
    public TwoSidedPaint copy() {
        // A shallow copy. The SidePaint holders are shared, but the setters replace holders rather
        // than changing them.
        return new TwoSidedPaint( leftPaint, rightPaint );
    }

    /**
     * Copy this class where left and right are swapped
     * @return a copy
     */
    public TwoSidedPaint copyInverse() {
        return new TwoSidedPaint( rightPaint, leftPaint );
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return Objects.hash( leftPaint, rightPaint );
    }

    @Override
    public boolean equals( Object obj ) {
        if( this == obj )
            return true;
        if( !( obj instanceof TwoSidedPaint ) ) {
            return false;
        }
        TwoSidedPaint other = (TwoSidedPaint)obj;
        return Objects.equals( leftPaint, other.leftPaint ) && Objects.equals( rightPaint, other.rightPaint );
    }

    /**
     * Writes an object to a stream
     *
     * @param out the stream to write to
     * @throws IOException if an IO Exception occurs while writing to the stream
     */
    private void writeObject( ObjectOutputStream out ) throws IOException {
        out.defaultWriteObject();
        writePaint( getPaint( true ), out );
        writePaint( getPaint( false ), out );
    }

    /**
     * Reads an object from the stream
     *
     * @param in the stream to read from
     * @throws IOException if an IO Exception occurs while reading from the stream
     * @throws ClassNotFoundException if a {@link ClassNotFoundException} occurs while reading from the stream
     */
    private void readObject( ObjectInputStream in ) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        Paint p1 = readPaint( in );
        Paint p2 = readPaint( in );
        // Element IDs are not serialized, so after reading, chooseSide always prefers the other
        // paint.
        leftPaint = p1 != null ? new SidePaint( p1, null ) : null;
        rightPaint = p2 != null ? new SidePaint( p2, null ) : null;
    }

    /**
     * Writes a single paint object to a stream
     *
     * @param paint the paint that will be written
     * @param out the stream to write the paint to
     * @throws IOException if a {@link IOException} occurred while writing the paint
     */
    public static void writePaint( Paint paint, ObjectOutputStream out ) throws IOException {
        if( paint == null || paint instanceof Serializable ) {
            // A boolean marker goes first so readPaint knows which format follows. A paint that
            // fails to write is stored as null.
            out.writeBoolean( true );
            out.writeObject( paint );
        } else {
            BufferedGraphics2D bufferedPaint = new BufferedGraphics2D();
            try {
                bufferedPaint.setPaint( paint );
                bufferedPaint.writeExternal( new ObjectOutputStream( new ByteArrayOutputStream() ) );
            } catch( Exception e ) {
                PDFCCore.LOGGER_CORE.warn( "Paint cannot be serialized and will be missing after deserialization: " + paint.getClass().getName() );
                out.writeBoolean( true );
                out.writeObject( null );
                return;
            }
            out.writeBoolean( false );
            bufferedPaint.writeExternal( out );
        }
    }

    /**
     * Reads a single paint from a stream
     *
     * @param in the stream to read paint from
     * @return the resulting paint. Can be null
     * @throws ClassNotFoundException if a {@link ClassNotFoundException} occurred while reading the paint
     * @throws IOException if a {@link IOException} occurred while reading the paint
     */
    public static Paint readPaint( ObjectInputStream in ) throws ClassNotFoundException, IOException {
        boolean directRead = in.readBoolean();
        if( directRead ) {
            return (Paint)in.readObject();
        }
        BufferedGraphics2D bufferedPaint = new BufferedGraphics2D();
        bufferedPaint.readExternal( in );
        // The paint is taken back from the first recorded graphics command, which is the setPaint
        // from writePaint.
        return (Paint)bufferedPaint.getGraphicsProvider().getCommands().get( 0 ).getParams()[0];
    }

    @Override
    public String toString() {
        return "left=" + ( leftPaint != null ? leftPaint.paint : null ) + ", right=" + ( rightPaint != null ? rightPaint.paint : null );
    }

    private static class SidePaint {

        private Paint paint;
        private ElementID elementId;

        public SidePaint( Paint paint, ElementID elementId ) {
            this.paint = paint;
            this.elementId = elementId;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals( Object obj ) {
            if( this == obj )
                return true;
            if( !( obj instanceof SidePaint ) ) {
                return false;
            }
            SidePaint other = (SidePaint)obj;
            return Objects.equals( this.paint, other.paint );
        }

        @Override
        public int hashCode() {
            return Objects.hashCode( paint );
        }

    }

}
