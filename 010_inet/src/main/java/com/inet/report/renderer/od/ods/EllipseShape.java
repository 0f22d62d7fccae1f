/*
 * Writes an ellipse as a draw:ellipse element placed by its bounding rectangle, since the
 * constructor passes only shape.getFrame() to ShapeElement. The body converts x, y, width and
 * height with ValueFormatter.formatTwipsCm, names the drawing style from getStyle, and adds the
 * transform through applyTransform before closing the element. No separate definitions are
 * written.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.ValueFormatter;

import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

class EllipseShape extends ShapeElement {
   EllipseShape( OdsXmlWriter writer, RenderContext context, Ellipse2D shape, Rectangle2D clipping, AffineTransform transform ) {
      super( writer, context, shape.getFrame(), clipping, transform );
   }

   @Override
   void writeDefinitions() throws ReportException {
   }

   @Override
   void writeBody() throws ReportException {
      OdsXmlWriter writer = getWriter();
      OdsElement style = getStyle();
      writer.writeStartElement( "draw:ellipse" );
      writer.writeAttribute( "draw:style-name", style.getName() );
      RectangularShape shape = getShape();
      writer.writeAttribute( "svg:x", ValueFormatter.formatTwipsCm( shape.getX() ) );
      writer.writeAttribute( "svg:y", ValueFormatter.formatTwipsCm( shape.getY() ) );
      writer.writeAttribute( "svg:width", ValueFormatter.formatTwipsCm( shape.getWidth() ) );
      writer.writeAttribute( "svg:height", ValueFormatter.formatTwipsCm( shape.getHeight() ) );
      applyTransform( writer );
      writer.writeEndElement();
   }
}
