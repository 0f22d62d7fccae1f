/*
 * Writes a Java2D path as a draw:path element. writeClose writes the style name, then the bounds
 * as svg:x, svg:y, svg:width and svg:height, then a viewBox and the path data, and last the
 * transform from the base class; writeStart writes nothing. toSvgPath converts every coordinate
 * with ValueFormatter.unitsToCm and formatThousandths, the same pair used for the viewBox size, so
 * path points and the viewBox share one scale. The iterator is used up by the first write, so
 * writing the element again gives empty path data, or just "Z" when closePath is set.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.ValueFormatter;

import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

class PathShape extends BoundedElement
{
    private final PathIterator pathIterator;

    /**
     * When true, the path data ends with "Z" unless the iterator already gave a close segment.
     */
    private final boolean closePath;

    PathShape( OdsXmlWriter writer, RenderContext context, PathIterator pathIterator, Rectangle2D shape, AffineTransform transform, boolean closePath )
    {
        super( writer, context, shape, transform );
        this.pathIterator = pathIterator;
        this.closePath = closePath;
    }

    @Override
    void writeStart() throws ReportException
    {
        // nothing todo
    }

    @Override
    void writeClose() throws ReportException
    {
        OdsXmlWriter writer = getWriter();
        OdsElement style = getStyle();
        writer.writeStartElement( "draw:path" );
        writer.writeAttribute( "draw:style-name", style.getName() );
        Rectangle2D bounds = getBounds();
        writer.writeAttribute( "svg:x", ValueFormatter.formatTwipsCm( bounds.getX() ) );
        writer.writeAttribute( "svg:y", ValueFormatter.formatTwipsCm( bounds.getY() ) );
        writer.writeAttribute( "svg:width", ValueFormatter.formatTwipsCm( bounds.getWidth() ) );
        writer.writeAttribute( "svg:height", ValueFormatter.formatTwipsCm( bounds.getHeight() ) );
        // The viewBox starts at 0 0, so path coordinates are placed relative to the top-left
        // corner given by svg:x and svg:y, and it spans the bounds width and height in the path's
        // scale.
        writer.writeAttribute( //
                        "svg:viewBox", //
                        "0 0 " + ValueFormatter.formatThousandths( ValueFormatter.unitsToCm( bounds.getWidth() ) ) //
                                        + " " + ValueFormatter.formatThousandths( ValueFormatter.unitsToCm( bounds.getHeight() ) ) );
        writer.writeAttribute( "svg:d", toSvgPath( pathIterator ) );
        applyTransform( writer );
        writer.writeEndElement(); // draw:path
    }

    private String toSvgPath( PathIterator pathIterator )
    {
        boolean isClosed = false;
        StringBuilder result = new StringBuilder();
        int type;
        // Reused for every segment. currentSegment fills up to six values, the most a cubic
        // segment needs, and each case reads only the values its type uses.
        final double[] coords = new double[6];

        // Each pass appends one segment and a trailing space, and the final trim removes the last
        // space. A move, a line and a close give "M x y L x y Z", with each x and y converted.
        while( !pathIterator.isDone() )
        {
            type = pathIterator.currentSegment( coords );
            switch( type )
            {
                case PathIterator.SEG_MOVETO:
                    result.append( "M " );
                    result.append( ValueFormatter.formatThousandths( ValueFormatter.unitsToCm( coords[0] ) ) );
                    result.append( " " );
                    result.append( ValueFormatter.formatThousandths( ValueFormatter.unitsToCm( coords[1] ) ) );
                    break;

                case PathIterator.SEG_LINETO:
                    result.append( "L " );
                    result.append( ValueFormatter.formatThousandths( ValueFormatter.unitsToCm( coords[0] ) ) );
                    result.append( " " );
                    result.append( ValueFormatter.formatThousandths( ValueFormatter.unitsToCm( coords[1] ) ) );
                    break;

                case PathIterator.SEG_QUADTO:
                    result.append( "Q " );
                    result.append( ValueFormatter.formatThousandths( ValueFormatter.unitsToCm( coords[0] ) ) );
                    result.append( " " );
                    result.append( ValueFormatter.formatThousandths( ValueFormatter.unitsToCm( coords[1] ) ) );
                    result.append( " " );
                    result.append( ValueFormatter.formatThousandths( ValueFormatter.unitsToCm( coords[2] ) ) );
                    result.append( " " );
                    result.append( ValueFormatter.formatThousandths( ValueFormatter.unitsToCm( coords[3] ) ) );
                    break;

                case PathIterator.SEG_CUBICTO:
                    result.append( "C " );
                    result.append( ValueFormatter.formatThousandths( ValueFormatter.unitsToCm( coords[0] ) ) );
                    result.append( " " );
                    result.append( ValueFormatter.formatThousandths( ValueFormatter.unitsToCm( coords[1] ) ) );
                    result.append( " " );
                    result.append( ValueFormatter.formatThousandths( ValueFormatter.unitsToCm( coords[2] ) ) );
                    result.append( " " );
                    result.append( ValueFormatter.formatThousandths( ValueFormatter.unitsToCm( coords[3] ) ) );
                    result.append( " " );
                    result.append( ValueFormatter.formatThousandths( ValueFormatter.unitsToCm( coords[4] ) ) );
                    result.append( " " );
                    result.append( ValueFormatter.formatThousandths( ValueFormatter.unitsToCm( coords[5] ) ) );
                    break;

                case PathIterator.SEG_CLOSE:
                    result.append( "Z" );
                    // Set by any close segment, not only the last one, so a close in the middle of
                    // the path also stops the extra "Z" at the end.
                    isClosed = true;
                    break;

                // Unknown segment types add nothing but the separating space.
                default:
                    break;
            }
            pathIterator.next();
            result.append( " " );
        }
        // A path that the iterator left open is closed here when closePath asks for it.
        if( closePath && !isClosed )
        {
            result.append( "Z" );
        }
        return result.toString().trim();
    }
}
