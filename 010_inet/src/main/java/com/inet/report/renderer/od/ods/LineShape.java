/*
 * Writes a straight line as a draw:line element whose two endpoints are converted with
 * ValueFormatter.formatTwipsCm. The style name comes from getStyle, and the transform is added
 * through applyTransform before the element closes. Unlike the frame-based shapes, it passes only
 * the clipping rectangle and transform to BoundedElement and keeps the Line2D for its coordinates.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.ValueFormatter;

import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

class LineShape extends BoundedElement {
   private final Line2D line;

   LineShape( OdsXmlWriter writer, RenderContext context, Line2D line, Rectangle2D clipping, AffineTransform transform ) {
      super( writer, context, clipping, transform );
      this.line = line;
   }

   @Override
   void writeDefinitions() throws ReportException {
   }

   @Override
   void writeBody() throws ReportException {
      OdsXmlWriter writer = getWriter();
      OdsElement style = getStyle();
      writer.writeStartElement( "draw:line" );
      writer.writeAttribute( "draw:style-name", style.getName() );
      writer.writeAttribute( "svg:x1", ValueFormatter.formatTwipsCm( line.getX1() ) );
      writer.writeAttribute( "svg:y1", ValueFormatter.formatTwipsCm( line.getY1() ) );
      writer.writeAttribute( "svg:x2", ValueFormatter.formatTwipsCm( line.getX2() ) );
      writer.writeAttribute( "svg:y2", ValueFormatter.formatTwipsCm( line.getY2() ) );
      applyTransform( writer );
      writer.writeEndElement();
   }
}
