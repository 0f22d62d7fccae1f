/*
 * Writes an arbitrary Java2D shape outline as a draw:path element. The end step writes the bounds
 * in centimetres and a viewBox sized from the bounds in thousandths of a centimetre. It then
 * writes the svg:d path data, built by walking the stored PathIterator. Each segment becomes an
 * SVG-style command, and a closing Z can be forced through the constructor flag. The
 * transformation follows before the element is closed.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdHelper;

import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/**
 * A path for OpenDocument.
 *
 */
class OdPath extends OdAbstractDrawElement {

    /**
     * A PathIterator can be walked only once. Once createPath has consumed it, isDone stays true,
     * so writing the element again would produce no segments.
     */
    private final PathIterator pathIterator;

    /**
     * If true, the path data ends with Z even when the iterator itself reports no SEG_CLOSE.
     */
    private final boolean addSegmentClose;

    OdPath( OdsDocument odfFile, OdsGraphicStyle style, PathIterator pathIterator, Rectangle2D bounds,
            AffineTransform transformation, boolean addSegmentClose ) {

        super( odfFile, style, bounds, transformation );

        this.pathIterator = pathIterator;

        this.addSegmentClose = addSegmentClose;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeStartXml() throws ReportException {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void writeEndXml() throws ReportException {

        OdsDocument odfFile = getDocument();
        OdAbstractStyle style = getStyle();

        odfFile.writeStartElement( "draw:path" );
        odfFile.writeAttribute( "draw:style-name", style.getName() );

        Rectangle2D bounds = getBounds();

        odfFile.writeAttribute( "svg:x", OdHelper.getPixelSizeAsCmString( bounds.getX() ) );
        odfFile.writeAttribute( "svg:y", OdHelper.getPixelSizeAsCmString( bounds.getY() ) );
        odfFile.writeAttribute( "svg:width", OdHelper.getPixelSizeAsCmString( bounds.getWidth() ) );
        odfFile.writeAttribute( "svg:height", OdHelper.getPixelSizeAsCmString( bounds.getHeight() ) );

        // The viewBox uses the same pixel-to-cm-to-thousandths conversion as the path coordinates.
        // The path points and the box therefore share one unit.
        odfFile.writeAttribute( "svg:viewBox", "0 0 "
                + OdHelper.getCmIn1000Cm( OdHelper.getPixelInCm( bounds.getWidth() ) )
                + " "
                + OdHelper.getCmIn1000Cm( OdHelper.getPixelInCm( bounds.getHeight() ) ) );

        odfFile.writeAttribute( "svg:d", createPath( pathIterator ) );

        writeTransformation( odfFile );

        odfFile.writeEndElement();
    }

    /**
     * Builds the svg:d string one segment at a time. Each segment appends its command letter and
     * its converted coordinates, followed by a space, and the final trim removes the last space.
     * For example, a move, a line and a close produce "M x y L x y Z". Each coordinate is
     * converted individually from pixels to cm, then to thousandths of a cm.
     */
    private String createPath( PathIterator pathIterator ) {

        boolean closedPath = false;

        StringBuilder sb = new StringBuilder();

        // Six slots hold up to three points, which a cubic segment needs. Shorter segments use
        // only the first two or four slots.
        double[] coords = new double[6];

        while( !pathIterator.isDone() ) {

            int type = pathIterator.currentSegment( coords );

            switch( type ) {

                case PathIterator.SEG_CLOSE:
                    // This records that the shape closed itself, so the forced Z at the end is not
                    // added twice.
                    closedPath = true;
                    sb.append( "Z" );
                    break;

                case PathIterator.SEG_MOVETO:
                    sb.append( "M " );
                    sb.append( OdHelper.getCmIn1000Cm( OdHelper.getPixelInCm( coords[0] ) ) );
                    sb.append( " " );
                    sb.append( OdHelper.getCmIn1000Cm( OdHelper.getPixelInCm( coords[1] ) ) );
                    break;

                case PathIterator.SEG_LINETO:
                    sb.append( "L " );
                    sb.append( OdHelper.getCmIn1000Cm( OdHelper.getPixelInCm( coords[0] ) ) );
                    sb.append( " " );
                    sb.append( OdHelper.getCmIn1000Cm( OdHelper.getPixelInCm( coords[1] ) ) );
                    break;

                case PathIterator.SEG_QUADTO:
                    // A quadratic segment writes a control point and an end point, which is four
                    // numbers. A cubic segment writes two control points and an end point, which
                    // is six numbers.
                    sb.append( "Q " );
                    sb.append( OdHelper.getCmIn1000Cm( OdHelper.getPixelInCm( coords[0] ) ) );
                    sb.append( " " );
                    sb.append( OdHelper.getCmIn1000Cm( OdHelper.getPixelInCm( coords[1] ) ) );
                    sb.append( " " );
                    sb.append( OdHelper.getCmIn1000Cm( OdHelper.getPixelInCm( coords[2] ) ) );
                    sb.append( " " );
                    sb.append( OdHelper.getCmIn1000Cm( OdHelper.getPixelInCm( coords[3] ) ) );
                    break;

                case PathIterator.SEG_CUBICTO:
                    sb.append( "C " );
                    sb.append( OdHelper.getCmIn1000Cm( OdHelper.getPixelInCm( coords[0] ) ) );
                    sb.append( " " );
                    sb.append( OdHelper.getCmIn1000Cm( OdHelper.getPixelInCm( coords[1] ) ) );
                    sb.append( " " );
                    sb.append( OdHelper.getCmIn1000Cm( OdHelper.getPixelInCm( coords[2] ) ) );
                    sb.append( " " );
                    sb.append( OdHelper.getCmIn1000Cm( OdHelper.getPixelInCm( coords[3] ) ) );
                    sb.append( " " );
                    sb.append( OdHelper.getCmIn1000Cm( OdHelper.getPixelInCm( coords[4] ) ) );
                    sb.append( " " );
                    sb.append( OdHelper.getCmIn1000Cm( OdHelper.getPixelInCm( coords[5] ) ) );
                    break;

                default:
                    break;
            }

            // The iterator advances after the segment has been read. The separating space is
            // appended for every segment, including unknown types that add no text.
            pathIterator.next();
            sb.append( " " );
        }

        // For example, an open polyline built with addSegmentClose true ends in "Z". With
        // addSegmentClose false it stays open.
        if( (addSegmentClose) && (!closedPath) ) {
            sb.append( "Z" );
        }

        return sb.toString().trim();
    }

    /**
     * Returns the path iterator.
     *
     * @return the path iterator.
     */
    PathIterator getPathIterator() {
        return pathIterator;
    }
}
