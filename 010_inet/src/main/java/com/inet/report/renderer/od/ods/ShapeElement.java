/*
 * Stores the exact rectangular shape next to the bounds and transform passed to BoundedElement, so
 * subclasses such as RectShape read their geometry from getShape rather than from the bounds.
 */
package com.inet.report.renderer.od.ods;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

/**
 * A shape element with a style
 */
abstract class ShapeElement extends BoundedElement
{
    private final RectangularShape shape;

    ShapeElement( OdsXmlWriter writer, RenderContext context, RectangularShape rect, Rectangle2D bounds, AffineTransform transform )
    {
        super( writer, context, bounds, transform );
        this.shape = rect;
    }

    RectangularShape getShape()
    {
        return shape;
    }
}
