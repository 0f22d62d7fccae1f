package com.inet.report.renderer.od.ods;

import com.inet.report.ReportException;
import com.inet.report.renderer.od.OdHelper;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Represents a group of draw elements.
 * <pre>
 * &lt;draw:g draw:z-index="441"&gt;
 *  &lt;draw:rect draw:style-name="gr359" draw:layer="backgroundobjects" svg:x="0.636in" svg:y="0.1965in" svg:width="0.8913in" svg:height="0.29in"/&gt;
 *  &lt;draw:rect draw:style-name="gr360" draw:layer="backgroundobjects" svg:x="0.636in" svg:y="0.1965in" svg:width="0.8913in" svg:height="0.29in"/&gt;
 *  &lt;draw:text-box draw:style-name="gr361" draw:layer="backgroundobjects" svg:x="0.02in" svg:y="-0.0063in" svg:width="2.511in" svg:height="0.603in"/&gt;
 * &lt;/draw:g&gt;
 * </pre>
 */
class OdDrawGroup extends OdAbstractXmlEntry
{

  /**
   * The hidden sizing rectangle, added by the constructor, is always the first element.
   */
  private Collection<OdAbstractDrawElement> drawElements = new ArrayList<OdAbstractDrawElement>();

  private int zIndex = 0;

  private int width;

  private int height;

  private final int posY;

  private final int posX;

  private final int offsetX;

  private final int offsetY;

  private final String url;

  private String endCellAddress;

  private int endCellPosX;

  private int endCellPosY;

  /**
   * Create a new group draw element instance.
   *
   * @param doc the document to write to
   * @param x the x position
   * @param y the y position
   * @param width the border width
   * @param height the border height
   * @param offX the offset x
   * @param offY the offset y
   * @param u the URL, may be null
   * @param zidx the zIndex
   */
  OdDrawGroup( OdsDocument doc, int x, int y, int width, int height, int offX, int offY, String u, int zidx )
  {
    super( doc );
    this.posX = x;
    this.posY = y;
    this.width = width;
    this.height = height;
    this.offsetX = offX;
    this.offsetY = offY;
    this.url = u;
    this.zIndex = zidx;
    // Called from the constructor, so the sizing rectangle comes before any element added later
    // and is written first inside draw:g.
    drawHiddenRectangle();
  }

  /**
   * Draw a hidden rectangle with the size of the group to set the size of the drawpage.
   */
  private void drawHiddenRectangle()
  {
    OdsDocument doc = getDocument();
    // Spans from the group's origin with the group's width and height, so the draw page is sized
    // to the group.
    Rectangle2D r2d = new Rectangle2D.Float( OdHelper.getTwipsInPixel( 0.0F ), OdHelper.getTwipsInPixel( 0.0F ), OdHelper.getTwipsInPixel( width ),
                                 OdHelper.getTwipsInPixel( height ) );

    // A stroke opacity of 0 keeps the rectangle invisible. The style returned by addGraphicStyle
    // is the one referenced, not the local instance.
    OdsGraphicStyle graphicStyle = doc.createDrawGraphicStyle( 1.0F, 0 );
    graphicStyle.setStrokeOpacity( 0.0F );
    OdsGraphicStyle registeredStyle = doc.addGraphicStyle( graphicStyle );
    OdRectangle rect = new OdRectangle( doc, registeredStyle, r2d, r2d.getBounds(), null );
    addDrawElement( rect );
  }

  /**
   * Left empty; the link wrapper, draw:g and all children are written together in writeEndXml.
   */
  @Override
  void writeStartXml() throws ReportException
  {
    // do not write now
  }

  @Override
  void writeEndXml() throws ReportException
  {
    OdsDocument doc = getDocument();
    // With a URL, the group is wrapped in a draw:a link. The closing element below depends on the
    // same null check, so the elements stay balanced.
    if( url != null )
    {
      doc.writeStartElement( "draw:a" );
      doc.writeAttribute( "xlink:type", "simple" );
      doc.writeAttribute( "xlink:href", url );
    }
    doc.writeStartElement( "draw:g" );
    // The z-index is read at write time, so setzIndex changes it until then.
    doc.writeAttribute( "draw:z-index", OdHelper.getValue( zIndex ) );
    for( OdAbstractElement element : drawElements )
    {
      element.write();
    }
    doc.writeEndElement();
    if( url != null )
    {
      doc.writeEndElement();
    }
  }

  String getEndCellAddress()
  {
    return endCellAddress;
  }

  void setEndCellAddress( String endCellAddress )
  {
    this.endCellAddress = endCellAddress;
  }

  int getzIndex()
  {
    return zIndex;
  }

  void setzIndex( int zIndex )
  {
    this.zIndex = zIndex;
  }

  int getWidth()
  {
    return width;
  }

  int getHeight()
  {
    return height;
  }

  void addDrawElement( OdAbstractDrawElement drawElement )
  {
    this.drawElements.add( drawElement );
  }

  int getEndCellPosX()
  {
    return endCellPosX;
  }

  void setEndCellPosX( int endCellPosX )
  {
    this.endCellPosX = endCellPosX;
  }

  int getEndCellPosY()
  {
    return endCellPosY;
  }

  void setEndCellPosY( int endCellPosY )
  {
    this.endCellPosY = endCellPosY;
  }

  int getPosY()
  {
    return posY;
  }

  int getPosX()
  {
    return posX;
  }

  int getOffsetX()
  {
    return offsetX;
  }

  int getOffsetY()
  {
    return offsetY;
  }

  String getUrl()
  {
    return url;
  }

}
