package com.inet.report.chart.axis;

import com.inet.report.BaseUtils;
import com.inet.report.ChartHelper;
import com.inet.report.ChartXmlHelper;
import com.inet.report.RDC;
import com.inet.report.chart.ChartTitle;
import com.inet.report.chart.ChartXmlUtils;
import com.inet.report.chart.format.ChartFormat;

import java.awt.Color;
import java.awt.Font;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The base class for all axes.
 */
public class BaseAxis implements Serializable {

  /**
   * The tick label color, if none was explicitly defined by the user.
   */
  public static final int DEFAULT_TICK_LABEL_COLOR = 0;

  /**
   * The tick label font, if none was explicitly defined by the user.
   */
  public static final Font DEFAULT_TICK_LABEL_FONT = new Font( "SansSerif", Font.PLAIN, 12 );

  /**
   * The gridline color, if none was explicitly defined by the user.
   */
  public static final int DEFAULT_GRIDLINE_COLOR = RDC.toCcColor( Color.lightGray );

  /**
   * The axis line color, if none was explicitly defined by the user.
   */
  public static final int DEFAULT_AXIS_LINE_COLOR = RDC.toCcColor( new Color( 0xDD, 0xDD, 0xDD ) );

  /**
   * The title attributes, if none was explicitly defined by the user.
   */
  public static final ChartTitle DEFAULT_TITLE =
      new ChartTitle( new Font( "SansSerif", Font.BOLD, 14 ), 0 );

  /**
   * Node names for the axis kinds; callers pass one of them to saveProperties as nodeName.
   */
  public static final String TOKEN_CATEGORY_AXIS = "CategoryAxis";

  public static final String TOKEN_SERIES_AXIS = "SeriesAxis";

  public static final String TOKEN_DATA_AXIS = "DataAxis";
  
  private ChartTitle title;

  private Font tickLabelFont;

  private int tickLabelColor;

  private ChartFormat tickLabelFormat;

  private boolean gridlinesVisible;

  private int gridlineColor;

  private int axisLineColor;

  private boolean inverseOrder;
  
  /**
   * Set to a constant rather than null, so saveProperties can call toAttributeString without a
   * null check.
   */
  private AxisPosition axisPosition = AxisPosition.ON_MIN;

  /**
   * Creates a new base axis.
   */
  public BaseAxis() {
    // Each axis gets its own clone, because readProperties changes the title in place through
    // title.readProperties and must not alter DEFAULT_TITLE.
    this.title = DEFAULT_TITLE.clone();
    this.tickLabelColor = DEFAULT_TICK_LABEL_COLOR;
    this.tickLabelFont = DEFAULT_TICK_LABEL_FONT;
    this.gridlinesVisible = true;
    this.gridlineColor = DEFAULT_GRIDLINE_COLOR;
    this.axisLineColor = DEFAULT_AXIS_LINE_COLOR;
    this.inverseOrder = false;
  }

  /**
   * Returns a flag indicating whether the report displays gridlines.
   *
   * @return A flag indicating whether the report displays gridlines. By default, this property is <code>true</code>.
   */
  public boolean isGridlinesVisible() {
    return this.gridlinesVisible;
  }

  /**
   * Sets whether gridlines are displayed in the report.
   * <p>
   * The default is <code>true</code>. To disable the display of gridlines, pass <code>false</code> for
   * <code>gridlinesVisible</code>.
   *
   * @param gridlinesVisible
   *          The gridlines flag.
   */
  public void setGridlinesVisible( final boolean gridlinesVisible ) {
    this.gridlinesVisible = gridlinesVisible;
  }

  /**
   * Returns the color in which the gridlines are rendered.
   * <p>
   * If no color is set, {@link #DEFAULT_GRIDLINE_COLOR} is returned.
   *
   * @return The gridline color.
   */
  public int getGridlineColor() {
    return this.gridlineColor;
  }

  /**
   * Defines the color in which the gridlines of the chart are rendered.
   *
   * @param gridlineColor
   *          The color as a {@link com.inet.report.RDC#toCcColor(java.awt.Color) Crystal color}
   */
  public void setGridlineColor( final int gridlineColor ) {
    if( gridlineColor == -1 ) {
      throw ChartHelper.noColorException( "gridlineColor" );
    }
    this.gridlineColor = gridlineColor;
  }

  /**
   * Returns the color in which the axis lines are rendered.
   *
   * @return The axis line color.
   */
  public int getAxisLineColor() {
    return this.axisLineColor;
  }

  public boolean isInverseOrder() {
    return this.inverseOrder;
  }

  public void setInverseOrder( final boolean inverseOrder ) {
    this.inverseOrder = inverseOrder;
  }

  /**
   * Sets the color in which the axis lines of the chart are rendered.
   *
   * @param axisLineColor
   *          The color as a {@link com.inet.report.RDC#toCcColor(java.awt.Color) Crystal color}
   */
  public void setAxisLineColor( final int axisLineColor ) {
    if( axisLineColor == -1 ) {
      throw ChartHelper.noColorException( "axisLineColor" );
    }
    this.axisLineColor = axisLineColor;
  }

  /**
   * Returns the title attributes.
   *
   * @return The title attributes.
   */
  public ChartTitle getTitle() {
    return this.title;
  }

  /**
   * Sets the title attributes.
   *
   * @param title
   *          The title attributes.
   */
  public void setTitle( final ChartTitle title ) {
    if( title == null ) {
      throw ChartHelper.nullParameterException( "title" );
    }
    this.title = title;
  }

  /**
   * Returns the font in which the tick labels are rendered. tick labels are the labels displayed on an axis.
   *
   * @return The font in which tick labels are rendered. Guaranteed not to be null.
   */
  public Font getTickLabelFont() {
    return this.tickLabelFont;
  }

  /**
   * Sets the font in which the tick labels of the chart are rendered. Tick labels are the labels displayed on an axis.
   * <p>
   * By default, the font of the tick labels is {@link #DEFAULT_TICK_LABEL_FONT}.
   *
   * @param tickLabelFont
   *          The font of the tick labels.
   */
  public void setTickLabelFont( final Font tickLabelFont ) {
    if( tickLabelFont == null ) {
      throw ChartHelper.nullParameterException( "tickLabelFont" );
    }
    this.tickLabelFont = tickLabelFont;
  }

  /**
   * Returns the color in which the tick labels are rendered. tick labels are the labels displayed on an axis.
   *
   * @return The color in which tick labels are rendered. When the tick label color is not set, the
   *         {@link #DEFAULT_TICK_LABEL_COLOR default} is returned.
   */
  public int getTickLabelColor() {
    return this.tickLabelColor;
  }

  /**
   * Sets the color in which the tick labels of the chart are rendered. Tick labels are the labels displayed on an axis.
   * <p>
   * Use {@link #DEFAULT_TICK_LABEL_COLOR} to reset the tick label color to the default.
   *
   * @param tickLabelColor
   *          The color as a {@link com.inet.report.RDC#toCcColor(java.awt.Color) Crystal color} or
   *          {@link #DEFAULT_TICK_LABEL_COLOR default}.
   */
  public void setTickLabelColor( final int tickLabelColor ) {
    if( tickLabelColor == -1 ) {
      throw ChartHelper.noColorException( "tickLabelColor" );
    }
    this.tickLabelColor = tickLabelColor;
  }

  /**
   * Returns the format of the tick labels.
   * <p>
   * If the axis format has not been set, then null will be returned.
   *
   * @return The format of the axis tick labels.
   */
  public ChartFormat getTickLabelFormat() {
    return this.tickLabelFormat;
  }

  /**
   * Sets the axis tick label format.
   * <p>
   * By default, the axis format is null.
   *
   * @param tickLabelFormat
   *          The format - <code>null</code> indicates the default format.
   */
  public void setTickLabelFormat( final ChartFormat tickLabelFormat ) {
    this.tickLabelFormat = tickLabelFormat;
  }
  
  /**
   * Gets the axisPosition.
   * 
   * @return Returns the axisPosition.
   */
  public AxisPosition getAxisPosition() {
    return this.axisPosition;
  }

  /**
   * Sets the axisPosition.
   * 
   * @param axisPosition AxisPosition.
   */
  public void setAxisPosition( AxisPosition axisPosition ) {
    if( axisPosition == null ) {
      throw ChartHelper.nullParameterException( "axis position" );
    }
    this.axisPosition = axisPosition;
  }

  /**
   * Copies all properties of this axis to the specified one.
   *
   * @param other
   *          The axis that receives the properties.
   */
  public void copyTo( final BaseAxis other ) {
    // The setters run their checks, so copying from a valid axis cannot throw. The title is shared
    // rather than cloned, and tickLabelFormat is not copied.
    other.setAxisLineColor( getAxisLineColor() );
    other.setGridlineColor( getGridlineColor() );
    other.setGridlinesVisible( isGridlinesVisible() );
    other.setInverseOrder( isInverseOrder() );
    other.setAxisPosition( getAxisPosition() );
    other.setTickLabelColor( getTickLabelColor() );
    other.setTickLabelFont( getTickLabelFont() );
    other.setTitle( getTitle() );
  }


  public void saveProperties( PrintWriter pw, int e, String nodeName )
  {
    // The open and close tags use the current indent; the child elements and the extra properties
    // get one level deeper.
    String indent = BaseUtils.indent( e++ );
    StringBuffer buffer = buildAttributes( e );
    ChartXmlUtils.writeTag( pw, indent, nodeName, getAxisPosition().toAttributeString(), false );
    if( buffer.length() > 0 ) {
      pw.print( buffer.toString() );
    }
    // Subclass elements such as Markers go after the base elements and before the closing tag.
    saveExtraProperties( pw, e );
    ChartXmlUtils.writeTag( pw, indent, nodeName, null, true );
  }

  protected StringBuffer buildAttributes( int e ) {
    StringBuffer buffer = new StringBuffer();

    // Always written, even at the default true, unlike the other values, which are written only
    // when they differ from their default.
    ChartXmlUtils.appendValueElement( buffer, e, "GridlinesVisible", String.valueOf( isGridlinesVisible() ) );
    if( getGridlineColor() != DEFAULT_GRIDLINE_COLOR ) {
      ChartXmlUtils.appendValueElement( buffer, e, "GridlineColor", String.valueOf( getGridlineColor() ) );
    }
    if( getAxisLineColor() != DEFAULT_AXIS_LINE_COLOR ) {
      ChartXmlUtils.appendValueElement( buffer, e, "AxisLineColor", String.valueOf( getAxisLineColor() ) );
    }
    // A title equal to DEFAULT_TITLE is left out, so reading it back keeps the cloned default.
    if( !title.isEqualToDefault( DEFAULT_TITLE ) ) {
      title.saveProperties( buffer, "AxisTitle", e );
    }
    if( getTickLabelFormat() != null ) {
      getTickLabelFormat().saveProperties( buffer, e );
    }
    // The Label element holds both font and color, so both are written when either one differs.
    if( !getTickLabelFont().equals( DEFAULT_TICK_LABEL_FONT ) || getTickLabelColor() != DEFAULT_TICK_LABEL_COLOR ) {
      ChartXmlUtils.appendLabel( buffer, e, getTickLabelFont(), getTickLabelColor() );
    }
    if( isInverseOrder() ) {
      ChartXmlUtils.appendValueElement( buffer, e, "InverseOrder", String.valueOf( isInverseOrder() ) );
    }
    return buffer;
  }

  protected void saveExtraProperties( PrintWriter pw, int e ) {

  }

  public void readProperties( Element element ) {
    // The attribute is optional; without a known position the axis keeps its current one, ON_MIN
    // for a new axis.
    AxisPosition position = AxisPosition.fromElement( element );
    if( position != null )
    {
      setAxisPosition( position );
    }

    NodeList createdChilds = element.getChildNodes();
    for( int i = 0; i < createdChilds.getLength(); i++ )
    {
      Node child = createdChilds.item( i );
      if( child instanceof Element )
      {
        Element childElement = (Element)child;
        if( childElement.getNodeName().equals( "GridlinesVisible" ) )
        {
          String p = childElement.getAttribute( "value" );
          if( p.length() > 0 )
          {
            // Boolean.valueOf gives false for any text other than "true" in any case, so unknown
            // values turn gridlines off.
            setGridlinesVisible( Boolean.valueOf( p ) );
          }
        } else if( childElement.getNodeName().equals( "GridlineColor" ) )
        {
          String p = childElement.getAttribute( "value" );
          if( p.length() > 0 )
          {
            // A value that is not an integer throws NumberFormatException; a stored -1 makes the
            // setter throw.
            setGridlineColor( Integer.parseInt( childElement.getAttribute( "value" ) ) );
          }
        } else if( childElement.getNodeName().equals( "AxisLineColor" ) )
        {
          String p = childElement.getAttribute( "value" );
          if( p.length() > 0 )
          {
            setAxisLineColor( Integer.parseInt( childElement.getAttribute( "value" ) ) );
          }
        } else if( childElement.getNodeName().equals( "AxisTitle" ) )
        {
          title.readProperties( childElement );
        } else if( childElement.getNodeName().equals( "Format" ) )
        {
          // Replaces any earlier format; when the helper returns null, the format becomes null and
          // the default is used again.
          tickLabelFormat = ChartXmlHelper.readChartFormat( childElement );
          if( tickLabelFormat != null )
          {
            tickLabelFormat.readProperties( childElement );
          }
        } else if( childElement.getNodeName().equals( "Label" ) )
        {
          NodeList labelChilds = childElement.getChildNodes();
          Node fontNode = null;
          for( int k = 0; k < labelChilds.getLength() && fontNode == null; k++ )
          {
            if( labelChilds.item( k ).getNodeType() == Node.ELEMENT_NODE )
            {
              fontNode = labelChilds.item( k );
            }
          }
          // Two layouts are accepted: font and color as nested child nodes read from the first
          // child element, or as attributes on Label itself.
          if( fontNode != null )
          {
            setTickLabelColor( ChartXmlHelper.readFontColor( fontNode.getChildNodes() ) );
            setTickLabelFont( ChartXmlHelper.readFont( fontNode.getChildNodes() ) );
          }
          else
          {
            NamedNodeMap attrs = childElement.getAttributes();
            for( int j = 0; j < attrs.getLength(); j++ )
            {
              Node attr = attrs.item( j );
              if( attr.getNodeName().equals( "font" ) )
              {
                // A font string that cannot be parsed is skipped and the current font is kept.
                Font font = ChartXmlUtils.parseFont( attr.getNodeValue() );
                if( font != null )
                {
                  setTickLabelFont( font );
                }
              } else if( attr.getNodeName().equals( "color" ) )
              {
                setTickLabelColor( Integer.parseInt( attr.getNodeValue() ) );
              }
            }
          }
        }
        // This is a separate if, not part of the else-if chain; the names cannot overlap, so at
        // most one branch runs.
        if( childElement.getNodeName().equals( "InverseOrder" ) ) {
          String p = childElement.getAttribute( "value" );
          if( p.length() > 0 )
          {
            setInverseOrder( Boolean.valueOf( p ) );
          }
        }
      }
    }
  }
}
