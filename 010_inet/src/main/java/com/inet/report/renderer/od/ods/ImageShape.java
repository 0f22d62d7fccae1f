/*
 * Places an embedded image inside the frame set up by FrameElement. The constructor hands the raw
 * bytes to writer.storeImage at creation time and keeps the returned reference. The body writes
 * that reference as the xlink:href of a closed draw:image element before the parent's body output,
 * and the definitions come entirely from the parent.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

class ImageShape extends FrameElement {
   private final String imageHref;

   ImageShape( OdsXmlWriter writer, RenderContext context, String styleName, byte[] imgData, Rectangle2D coordinates,
                      AffineTransform transform, String href, int opacity ) {
      super( writer, context, styleName, coordinates, transform, href, opacity );
      imageHref = writer.storeImage( imgData );
   }

   @Override
   void writeDefinitions() throws ReportException {
      super.writeDefinitions();
   }

   @Override
   void writeBody() throws ReportException {
      OdsXmlWriter writer = getWriter();
      writer.writeStartElement( "draw:image" );
      writer.writeAttribute( "xlink:href", imageHref );
      writer.writeAttribute( "xlink:type", "simple" );
      writer.writeAttribute( "xlink:show", "embed" );
      writer.writeAttribute( "xlink:actuate", "onLoad" );
      writer.writeEndElement();
      super.writeBody();
   }
}
