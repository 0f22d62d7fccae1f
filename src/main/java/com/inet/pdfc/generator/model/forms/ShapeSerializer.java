package com.inet.pdfc.generator.model.forms;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Writes and reads a shape.
 */
public class ShapeSerializer {

    /**
     * Writes a shape to the stream
     *
     * @param shape the shape to write, can be null
     * @param output the stream to write the shape to
     * @throws IOException if a {@link IOException} occurred while writing a shape
     */
    public static void writeShape( @Nullable Shape shape, DataOutput output ) throws IOException {
        if( shape == null ) {
            // -1 marks a null shape, and it also ends the segment list below.
            output.writeInt( -1 );
            return;
        }
        PathIterator path = shape.getPathIterator( null );
        // The winding rule is written first because GeneralPath needs it when the shape is read
        // back.
        output.writeInt( path.getWindingRule() );

        // Coordinates come out as floats but are written as doubles, so readShape has to read
        // doubles.
        float[] points = new float[6];
        while( !path.isDone() ) {
            int segment = path.currentSegment( points );
            output.writeInt( segment );
            switch( segment ) {
                case PathIterator.SEG_MOVETO:
                case PathIterator.SEG_LINETO:
                    output.writeDouble( points[0] );
                    output.writeDouble( points[1] );
                    break;
                case PathIterator.SEG_QUADTO:
                    output.writeDouble( points[0] );
                    output.writeDouble( points[1] );
                    output.writeDouble( points[2] );
                    output.writeDouble( points[3] );
                    break;
                case PathIterator.SEG_CUBICTO:
                    output.writeDouble( points[0] );
                    output.writeDouble( points[1] );
                    output.writeDouble( points[2] );
                    output.writeDouble( points[3] );
                    output.writeDouble( points[4] );
                    output.writeDouble( points[5] );
                    break;
                case PathIterator.SEG_CLOSE:
                    break;
                default:
                    throw new RuntimeException( "Unknown Shape Segment type:" + segment );
            }
            path.next();
        }
        output.writeInt( -1 );
    }

    /**
     * Reads a shape from a stream
     *
     * @param input the stream where the shape is
     * @return the resulting shape
     * @throws IOException if a {@link IOException} occurred while reading a shape
     */
    public static @Nullable Shape readShape( DataInput input ) throws IOException {
        int rule = input.readInt();
        if( rule == -1 ) {
            return null;
        }
        GeneralPath path = new GeneralPath( rule );
        int segment;
        // Unknown segment types are skipped without reading their coordinates, which would
        // misalign the stream that follows.
        while( ( segment = input.readInt() ) != -1 ) {
            switch( segment ) {
                case PathIterator.SEG_MOVETO:
                    path.moveTo( input.readDouble(), input.readDouble() );
                    break;
                case PathIterator.SEG_LINETO:
                    path.lineTo( input.readDouble(), input.readDouble() );
                    break;
                case PathIterator.SEG_QUADTO:
                    path.quadTo( input.readDouble(), input.readDouble(), input.readDouble(), input.readDouble() );
                    break;
                case PathIterator.SEG_CUBICTO:
                    path.curveTo( input.readDouble(), input.readDouble(), input.readDouble(), input.readDouble(), input.readDouble(), input.readDouble() );
                    break;
                case PathIterator.SEG_CLOSE:
                    path.closePath();
                    break;
            }
        }
        return path;
    }
}
