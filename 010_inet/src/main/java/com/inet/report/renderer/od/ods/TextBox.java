/*
 * Writes a text as a single styled span inside a draw:text-box, placed in the frame that
 * FrameElement opens and closes from the given bounds and transform. The frame is opened by the
 * superclass on start, and the text box content is written before the superclass closes it.
 */
package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Draw a text in a frame
 */
class TextBox extends FrameElement
{

  private final String text;

  private final String styleName;

  TextBox( OdsXmlWriter writer, RenderContext parent, String id, String styleName, String text, Rectangle2D bounds, AffineTransform transform, int html )
  {
    super( writer, parent, id, bounds, transform, null, html );
    this.styleName = styleName;
    this.text = text;
  }

  @Override
  void writeStart() throws ReportException
  {
    super.writeStart();
  }

  @Override
  void closeElement() throws ReportException
  {
    OdsXmlWriter writer = getWriter();
    // The text box, paragraph and span are closed in reverse order before the frame itself is
    // closed.
    writer.writeStartElement( "draw:text-box" );
    writer.writeStartElement( "text:p" );
    writer.writeStartElement( "text:span" );
    writer.writeAttribute( "text:style-name", styleName );
    writer.writeCharacters( text );
    writer.writeEndElement(); // text:span
    writer.writeEndElement(); // text:p
    writer.writeEndElement(); // draw:text-box
    super.closeElement();
  }

}
