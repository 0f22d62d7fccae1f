/*
 * Writes a draw:rect element for a plain rectangle. Position and size come from the shape held by
 * ShapeElement rather than from the bounds, each converted by ValueFormatter.formatTwipsCm. The
 * base class transform follows, and writeStart writes nothing.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.ValueFormatter;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

class RectShape extends ShapeElement
{
    RectShape( OdsXmlWriter writer, RenderContext context, Rectangle2D rect, Rectangle2D bounds, AffineTransform transform )
    {
        super( writer, context, rect, bounds, transform );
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
        writer.writeStartElement( "draw:rect" );
        writer.writeAttribute( "draw:style-name", style.getName() );
        RectangularShape shape = getShape();
        writer.writeAttribute( "svg:x", ValueFormatter.formatTwipsCm( shape.getX() ) );
        writer.writeAttribute( "svg:y", ValueFormatter.formatTwipsCm( shape.getY() ) );
        writer.writeAttribute( "svg:width", ValueFormatter.formatTwipsCm( shape.getWidth() ) );
        writer.writeAttribute( "svg:height", ValueFormatter.formatTwipsCm( shape.getHeight() ) );
        // applyTransform writes onto the open draw:rect, so it has to run before writeEndElement.
        applyTransform( writer );
        writer.writeEndElement(); // draw:rect
    }
}
