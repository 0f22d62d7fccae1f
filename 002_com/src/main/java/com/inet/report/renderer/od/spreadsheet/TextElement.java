package com.inet.report.renderer.od.spreadsheet;

import com.inet.report.ReportException;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * draw:text-box - node
 */
class TextElement extends DrawElement {
  /**
   * String representation of the text to be displayed
   */
  private final String text;

  /**
   * optional style declaration
   */
  private final String textStyleName;

  /**
   * Constructs a text box element.
   * @param writer the writer
   * @param shapeStyle the shape style
   * @param styleName name of the style definition
   * @param textStyle name of the text style
   * @param text the text to display
   * @param bounds the bounds of the element
   * @param transform the transformation
   * @param id the id-number of the draw-id
   */
  TextElement( XmlWriter writer, ShapeStyle shapeStyle, String styleName, String textStyle, String text, Rectangle2D bounds, AffineTransform transform, int id )
  {
    super( writer, shapeStyle, styleName, bounds, transform, null, id );

    textStyleName = textStyle;
    this.text = text;
  }

  /**
   * Open the element by calling super.writeOpen.
   */
  @Override
  void writeOpen() throws ReportException
  {
    super.writeOpen();
  }

  /**
   * Write the body -containing a text:p- node
   * - writes the frame node with calling super.writeBody
   */
  @Override
  void writeBody() throws ReportException
  {
    // write nodes for text
    XmlWriter writer = getWriter();

    // draw:text-box
    writer.writeStartElement( "draw:text-box" );
    // text:p
    writer.writeStartElement( "text:p" );
    // text:span
    writer.writeStartElement( "text:span" );
    // The text sits in a span carrying the text style name, inside a paragraph in the text box.
    writer.writeAttribute( "text:style-name", textStyleName );
    writer.writeCharacters( text );
    // close text:span
    writer.writeEndElement();
    // close text:p
    writer.writeEndElement();
    // close draw:text-box
    writer.writeEndElement();

    // The text box is written before the output of DrawElement.writeBody().
    super.writeBody();
  }
}
