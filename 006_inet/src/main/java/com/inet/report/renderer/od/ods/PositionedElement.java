/*
 * Keeps the bounds and the optional affine transform of an element drawn at a fixed place, in
 * addition to the style held by the parent class. FrameElement reads the bounds through getBounds
 * and calls writeTransform while its start tag is still open, since the transform is written only
 * as an attribute.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.opendocument.OdfFormat;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Positioned elements have a size and a position
 */
abstract class PositionedElement extends StyledElement
{

    private final Rectangle2D bounds;

    private final AffineTransform transform;

    PositionedElement( XmlWriter writer, GraphicStyle style, Rectangle2D bounds, AffineTransform transform )
    {
        super( writer, style );
        this.transform = transform;
        this.bounds = bounds;
    }

    void writeTransform( XmlWriter writer ) throws ReportException
    {
        // A null or identity transform writes no attribute, so untransformed shapes carry only
        // their position and size attributes.
        if( transform != null && !transform.isIdentity() )
        {
            writer.writeAttribute( "draw:transform", OdfFormat.matrixString( transform ) );
        }
    }

    /**
     * @return the actual shape bounds
     */
    Rectangle2D getBounds()
    {
        return bounds;
    }
}
