/*
 * Writes a rounded rectangle as a draw:rect with a draw:corner-radius. Position and size come from
 * the shape held by ShapeElement, and the base class transform is added afterwards.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.ValueFormatter;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;

class RoundRectShape extends ShapeElement
{
    private final float cornerRadius;

    RoundRectShape( OdsXmlWriter writer, RenderContext context, RoundRectangle2D roundRect, Rectangle2D bounds, AffineTransform transform )
    {
        super( writer, context, roundRect, bounds, transform );
        // An arc size in RoundRectangle2D spans two radii, so the two arc sizes are averaged and
        // then halved. An arc width of 40 and an arc height of 20 give (40 + 20) / 4 = 15. Unequal
        // arcs therefore become one single radius.
        cornerRadius = (float)(roundRect.getArcWidth() + roundRect.getArcHeight()) / 4;
    }

    @Override
    void writeStart() throws ReportException
    {
        // nothing to do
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
        writer.writeAttribute( "draw:corner-radius", ValueFormatter.formatTwipsCmFloat( cornerRadius ) );
        applyTransform( writer );
        writer.writeEndElement(); // draw:rect
    }
}
