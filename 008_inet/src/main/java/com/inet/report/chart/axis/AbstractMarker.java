package com.inet.report.chart.axis;

import com.inet.report.BaseUtils;
import com.inet.report.ChartHelper;
import com.inet.report.chart.ChartXmlUtils;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An AbstractMarker defines the attributes which are common for all markers.
 */
public abstract class AbstractMarker implements Serializable {

  /**
   * The colour used for rendering a marker, if none was explicitly defined by the user.
   */
  public static final int DEFAULT_COLOR = 255;

  /**
   * The line style used for rendering a marker, if none was explicitly defined by the user.
   */
  public static final int DEFAULT_LINE_STYLE = 1;

  /**
   * The line width used for rendering a marker, if none was explicitly defined by the user.
   */
  public static final int DEFAULT_LINE_WIDTH = 20;

  /**
   * The transparency used for rendering a marker, if none was explicitly defined by the user.
   */
  public static final float DEFAULT_ALPHA = 1;

  /**
   * The value used for a marker, if none was explicitly defined by the user.
   */

  public static final double DEFAULT_VALUE = 0;

  /**
   * Starts at DEFAULT_COLOR, so a marker never set or read from XML carries that color; the same
   * holds for the style and width fields below.
   */
  private int color = DEFAULT_COLOR;

  private int lineStyle = DEFAULT_LINE_STYLE;

  private int lineWidth = DEFAULT_LINE_WIDTH;

  /**
   * Creates a new marker.
   */
  protected AbstractMarker() {
  }

  /**
   * Gets the color in which the lines of the marker are rendered. If no color is set, {@link #DEFAULT_COLOR} is returned.
   * 
   * @return The marker's color.
   */
  public int getColor() {
    return this.color;
  }

  /**
   * Sets the color in which the lines of the marker are rendered. The value -1 is rejected.
   * 
   * @param color
   *          The marker color as a
   *          {@link com.inet.report.RDC#toCcColor(java.awt.Color) Crystal color}.
   */
  public void setColor( int color ) {
    // -1 is refused here; readProperties skips a stored -1 instead of passing it on, so loading
    // never throws for it.
    if( color == -1 ) {
      throw ChartHelper.noColorException( "markerColor" );
    }
    this.color = color;
  }
  /**
   * Gets the line style in which the lines of the marker are drawn.
   * <p>
   * If no line style is set, {@link #DEFAULT_LINE_STYLE} is returned.
   * 
   * @return The marker's line style.
   * @see ChartHelper
   */
  public int getLineStyle() {
    return this.lineStyle;
  }

  /**
   * Sets the line style in which the lines of the marker are drawn. The line style is validated before it is stored.
   * 
   * @param lineStyle
   *          The marker line style.
   */
  public void setLineStyle( int lineStyle ) {
    // Validation comes before the assignment, so a rejected style leaves the previous value in
    // place.
    ChartHelper.checkLineStyle( lineStyle );
    this.lineStyle = lineStyle;
  }

  /**
   * Gets the marker line width. If no width is set, {@link #DEFAULT_LINE_WIDTH} is returned.
   * 
   * @return The marker's line width.
   */
  public int getLineWidth() {
    return this.lineWidth;
  }

  /**
   * Sets the line width of the marker.
   * <p>
   * The default line width is {@link #DEFAULT_LINE_WIDTH}.
   * 
   * @param lineWidth
   *          The marker line width
   * @throws IllegalArgumentException
   *           If lineWidth is less than 1.
   */
  public void setLineWidth( int lineWidth ) {
    // Zero and negative widths are refused; readProperties maps them to DEFAULT_LINE_WIDTH before
    // calling this.
    if( lineWidth < 1 ) {
      throw new IllegalArgumentException( "The parameter 'lineWidth' should be greater zero." );
    }
    this.lineWidth = lineWidth;
  }

  /**
   * Saves the marker to xml.
   *
   * @param pw
   *          The writer to write the xml
   * @param e
   *          Indent
   */
  void saveProperties( PrintWriter pw, int e )
  {
    // The post-increment hands the current indent to the outer tags and the deeper indent to the
    // attribute children.
    String s = BaseUtils.indent( e++ );
    StringBuffer attributes = buildAttributes( e );
    String nodeName;
    if( this instanceof LineMarker )
    {
      nodeName = "LineMarker";
    }
    else if( this instanceof IntervalMarker )
    {
      nodeName = "IntervalMarker";
    }
    else
    {
      // Only LineMarker and IntervalMarker have a node name, so any other subclass writes nothing
      // at all.
      return;
    }
    ChartXmlUtils.writeTag( pw, s, nodeName, null, false );
    if( attributes.length() > 0 )
    {
      pw.print( attributes.toString() );
    }
    ChartXmlUtils.writeTag( pw, s, nodeName, null, true );
  }

  /**
   * Builds and returns the attributes for the marker.
   *
   * @param e
   *          Indent
   * @return {@link StringBuffer}
   */
  protected StringBuffer buildAttributes(int e) {
    StringBuffer attributes = new StringBuffer(  );
    // The Outline child is written only when a value differs from its default, so an all-default
    // marker saves as an empty element.
    if (getColor() != DEFAULT_COLOR || getLineStyle() != DEFAULT_LINE_STYLE || getLineWidth() != DEFAULT_LINE_WIDTH) {
      ChartXmlUtils.appendOutline( attributes, null, e, getColor(), getLineStyle(), getLineWidth() );
    }
    return attributes;
  }

  /**
   * Reads the marker properties from xml.
   *
   * @param element The node to read the properties
   */
  public void readProperties( Element element )
  {
    NodeList createdChilds = element.getChildNodes();
    for( int i = 0; i < createdChilds.getLength(); i++ )
    {
      Node child = createdChilds.item( i );
      if( child instanceof Element )
      {
        Element childElement = (Element)child;
        if( childElement.getNodeName().equals( "Outline" ) )
        {
          String color = childElement.getAttribute( "color" );
          if( color.length() > 0 )
          {
            // A value that is not an integer throws NumberFormatException out of this method and
            // ends the read.
            int c = Integer.parseInt( color );
            if( c != -1 )
            {
              setColor( c );
            }
          }
          String lineStyle = childElement.getAttribute( "style" );
          if( lineStyle.length() > 0 )
          {
            int s = Integer.parseInt( lineStyle );
            // Any style other than 0, 1, 3 or 4 falls back to 1, which keeps setLineStyle from
            // throwing on stored data.
            if( s != 0 && s != 3 
                && s != 4 && s != 1 )
            {
              s = 1;
            }
            setLineStyle( s );
          }
          String w = childElement.getAttribute( "width" );
          if( w.length() > 0 )
          {
            int width = Integer.parseInt( w );
            if( width < 1 )
            {
              width = DEFAULT_LINE_WIDTH;
            }
            setLineWidth( width );
          }
        }
      }
    }
  }
}
