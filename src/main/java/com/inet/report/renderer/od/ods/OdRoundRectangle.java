package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdHelper;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.geom.RoundRectangle2D;

/**
 * Represents a round rectangle object (with rounded corners)
 */
class OdRoundRectangle extends OdRectangularShape
{

  /**
   * Kept in pixels; it is converted to centimetres only when the element is written.
   */
  private final float cornerRadius;

  /**
   * Creates a new round rectangle.
   * 
   * @param document the document that contains the shape
   * @param style the graphic style of the shape
   * @param rectangle the round rectangle, its arcs define the corner radius
   * @param frame the frame of the shape
   * @param imageTransformMatrix the transformation of the shape
   */
  OdRoundRectangle(OdsDocument document, OdsGraphicStyle style, RoundRectangle2D rectangle, Rectangle2D frame, AffineTransform imageTransformMatrix )
  {
    super(document, style, rectangle, frame, imageTransformMatrix);
    // The corner radius is the mean of the two arc sizes halved, since an arc size is a diameter.
    // Example: arc width 10 and arc height 6 give (10 + 6) / 4 = 4 pixels.
    cornerRadius = ((float)(rectangle.getArcWidth() + rectangle.getArcHeight()))/4;
  }

  /*
   * (non-Javadoc)
   * @see com.inet.report.renderer.od.ods.OdAbstractElement#writeStartXml()
   */
  @Override
  void writeStartXml() throws ReportException
  {
  }

  /*
   * (non-Javadoc)
   * @see com.inet.report.renderer.od.ods.OdAbstractElement#writeEndXml()
   */
  @Override
  void writeEndXml() throws ReportException
  {
    //draw:rect element
    OdsDocument document = getDocument();
    OdAbstractStyle style = getStyle();
    // The whole element is written on closing, so that writeStartXml can stay empty and no child
    // content is ever emitted between start and end.
    document.writeStartElement("draw:rect");
    document.writeAttribute("draw:style-name", style.getName());
    RectangularShape frame = getFrame();
    document.writeAttribute("svg:x", OdHelper.getPixelSizeAsCmString(frame.getX()));
    document.writeAttribute("svg:y", OdHelper.getPixelSizeAsCmString(frame.getY()));
    document.writeAttribute("svg:width", OdHelper.getPixelSizeAsCmString(frame.getWidth()));
    document.writeAttribute("svg:height", OdHelper.getPixelSizeAsCmString(frame.getHeight()));
    // The corner radius goes through the same pixel-to-centimetre conversion as the frame, so the
    // radius and the frame use one unit.
    document.writeAttribute("draw:corner-radius", OdHelper.getPixelSizeAsCmString(cornerRadius));
    writeTransformation(document);

    //end draw:rect
    document.writeEndElement();
  }

  /**
   * @return the corner radius in pixels
   */
  float getCornerRadius()
  {
    return cornerRadius;
  }

}
