package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdHelper;

import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;

/**
 * Represents an ellipse element.
 * <pre>
 * &lt;draw:ellipse draw:style-name="gr1" draw:text-style-name="P1" svg:x="0.0415in" svg:y="0.353in" svg:width="0.7315in" svg:height="0.2689in" /&gt;
 * </pre>
 */
class OdEllipse extends OdRectangularShape
{

  /**
   * Create a new ellipse element instance.
   *
   * @param doc the document to write to
   * @param style the {@link OdsGraphicStyle}
   * @param func the area
   * @param clipArea the clip area
   * @param affineTransform the affine transform
   */
  OdEllipse( OdsDocument doc, OdsGraphicStyle style, Ellipse2D func, Rectangle2D clipArea, AffineTransform affineTransform )
  {
    // Only the ellipse's bounding frame is kept; the written element defines the ellipse by that
    // frame.
    super( doc, style, func.getFrame(), clipArea, affineTransform );
  }

  /**
   * All output happens in writeEndXml.
   */
  @Override
  void writeStartXml() throws ReportException
  {
    // do nothing
  }

  @Override
  void writeEndXml() throws ReportException
  {
    OdsDocument doc = getDocument();
    OdAbstractStyle style = getStyle();
    doc.writeStartElement( "draw:ellipse" );
    doc.writeAttribute( "draw:style-name", style.getName() );
    RectangularShape r2 = getFrame();
    // The frame values are converted with getPixelSizeAsCmString for all four svg attributes.
    doc.writeAttribute( "svg:x", OdHelper.getPixelSizeAsCmString( r2.getX() ) );
    doc.writeAttribute( "svg:y", OdHelper.getPixelSizeAsCmString( r2.getY() ) );
    doc.writeAttribute( "svg:width", OdHelper.getPixelSizeAsCmString( r2.getWidth() ) );
    doc.writeAttribute( "svg:height", OdHelper.getPixelSizeAsCmString( r2.getHeight() ) );
    // Called before writeEndElement so any transformation output stays within draw:ellipse.
    writeTransformation( doc );
    doc.writeEndElement();
  }

}
