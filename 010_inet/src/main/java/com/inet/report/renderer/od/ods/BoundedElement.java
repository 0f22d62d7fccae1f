/*
 * Holds the position and optional affine transform shared by ODS elements placed on a drawing.
 * Subclasses read the bounds through getBounds and call applyTransform while their start element
 * is still open, so a rotation or scale can be attached as an attribute.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdFormatter;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Base class for positioned ODS elements.
 */
abstract class BoundedElement extends StyledElement
{

    private final AffineTransform transform;

    private final Rectangle2D bounds;

    /**
     * Both values are stored as given and never copied or checked. A null transform is allowed and
     * means no transform.
     */
    BoundedElement( OdsXmlWriter writer, RenderContext context, Rectangle2D bounds, AffineTransform transform )
    {
        super( writer, context );
        this.transform = transform;
        this.bounds = bounds;
    }

    /**
     * Adds a draw:transform attribute only when there is a real transform. A null or identity
     * transform writes nothing, which leaves the element at its plain bounds. It must be called
     * before any child content is written, because attributes can only follow an open start tag.
     */
    void applyTransform( OdsXmlWriter writer ) throws ReportException
    {
        if( transform == null || transform.isIdentity() )
        {
            return;
        }
        writer.writeAttribute( "draw:transform", OdFormatter.toMatrixString( transform ) );
    }

    /**
     * Returns the same rectangle that was passed to the constructor. FrameElement formats its x,
     * y, width and height as centimetre attributes.
     */
    Rectangle2D getBounds()
    {
        return bounds;
    }
}
