package com.inet.report.chart.axis;

import com.inet.report.BaseUtils;
import com.inet.report.ChartUtils;
import com.inet.report.ChartXmlReader;
import com.inet.report.RDC;
import com.inet.report.chart.ChartPropertyIo;
import com.inet.report.chart.ChartTitle;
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
 * Base class of the chart axes.
 *
 * @see ContinuousNumberAxis
 * @see ContinuousDateAxis
 */
public class BaseAxis implements Serializable {

  /**
   * Default label color.
   */
  public static final int DEFAULT_TICK_LABEL_COLOR = 0;

  /**
   * Default tick line font.
   */
  public static final Font DEFAULT_TICK_LABEL_FONT = new Font("SansSerif", Font.PLAIN, 12);

  /**
   * Default gridline color.
   */
  public static final int DEFAULT_GRIDLINE_COLOR = RDC.toCcColor(Color.lightGray);

  /**
   * Default axis line color.
   */
  public static final int DEFAULT_AXIS_LINE_COLOR = RDC.toCcColor(new Color(221, 221, 221));

  /**
   * Default title.
   */
  public static final ChartTitle DEFAULT_TITLE = new ChartTitle(new Font("SansSerif", Font.BOLD, 14), 0);

  /**
   * Category axis token.
   */
  public static final String TOKEN_CATEGORY_AXIS = "CategoryAxis";
  /**
   * Series axis token.
   */
  public static final String TOKEN_SERIES_AXIS = "SeriesAxis";

  /**
   * Data axis token.
   */
  public static final String TOKEN_DATA_AXIS = "DataAxis";

  private static final String TOKEN_GRIDLINES_VISIBLE = "GridlinesVisible";
  private static final String TOKEN_GRIDLINES_COLOR = "GridlineColor";
  private static final String TOKEN_AXIS_LINE_COLOR = "AxisLineColor";
  private static final String TOKEN_INVERSE_ORDER = "InverseOrder";

  private ChartTitle title;
  private Font tickLabelFont;
  private int tickLabelColor;
  private ChartFormat tickLabelFormat;

  private boolean gridlinesVisible;
  private int gridlineColor;
  private int axisLineColor;
  private boolean inverseOrder;
  private AxisPosition axisPosition = AxisPosition.ON_MIN;

  /**
   * Creates an axes with standard settings.
   */
  public BaseAxis() {
    // The title is cloned so that editing one axis title never changes the shared default.
    title = DEFAULT_TITLE.clone();
    tickLabelColor = DEFAULT_TICK_LABEL_COLOR;
    tickLabelFont = DEFAULT_TICK_LABEL_FONT;
    gridlinesVisible = true;
    gridlineColor = DEFAULT_GRIDLINE_COLOR;
    axisLineColor = DEFAULT_AXIS_LINE_COLOR;
    inverseOrder = false;
  }

  /**
   * Determines whether to display gridlines.
   *
   * @return True, if gridlines are to be displayed, false otherwise.
   */
  public boolean isGridlinesVisible() {
    return gridlinesVisible;
  }


  /**
   * Sets whether to display gridlines.
   *
   * @param gridlinesVisible
   *          True, if gridlines are to be displayed.
   */
  public void setGridlinesVisible(boolean gridlinesVisible) {
    this.gridlinesVisible = gridlinesVisible;
  }


  /**
   * Returns the color in which to display the gridlines.
   *
   * @return The color in which to display the gridlines.
   */
  public int getGridlineColor() {
    return gridlineColor;
  }


  /**
   * Sets the color in which to display the gridlines.
   *
   * @param gridlineColor
   *          The color in which to display the gridlines.
   */
  public void setGridlineColor(int gridlineColor) {
    if(gridlineColor == -1)
      throw ChartUtils.invalidColor("gridlineColor");
      
    this.gridlineColor = gridlineColor;
  }


  /**
   * Returns the color of the axis line.
   *
   * @return The color of the axis line.
   */
  public int getAxisLineColor() {
    return axisLineColor;
  }


  /**
   * @return the invertedOrder
   */
  public boolean isInverseOrder() {
    return inverseOrder;
  }

  /**
   * @param invertedOrder the invertedOrder to set
   */
  public void setInverseOrder(boolean invertedOrder) {
    this.inverseOrder = invertedOrder;
  }

  /**
   * Sets the color of the axis line.
   *
   * @param axisLineColor
   *          The color of the axis line.
   */
  public void setAxisLineColor(int axisLineColor) {
    if(axisLineColor == -1)
      throw ChartUtils.invalidColor("axisLineColor");
    
    this.axisLineColor = axisLineColor;
  }

  /**
   * Returns the title.
   *
   * @return The minor title of the axis.
   */
  public ChartTitle getTitle() {
    return title;
  }


  /**
   * Sets the title of the axis.
   *
   * @param title
   *          The title.
   */
  public void setTitle(final ChartTitle title) {
    if (title == null) {
      throw ChartUtils.nullArgument("title");
    }
    this.title = title;
  }


  /**
   * Returns the tick label font.
   *
   * @return The tick label font.
   */
  public Font getTickLabelFont() {
    return tickLabelFont;
  }


  /**
   * Sets the tick label font.
   *
   * @param tickLabelFont
   *          The tick label font.
   */
  public void setTickLabelFont(final Font tickLabelFont) {
    if (tickLabelFont == null) {
      throw ChartUtils.nullArgument("tickLabelFont");
    }
    this.tickLabelFont = tickLabelFont;
  }


  /**
   * Returns the color used to display the tick label.
   *
   * @return The color used to display the tick label.
   */
  public int getTickLabelColor() {
    return tickLabelColor;
  }


  /**
   * Sets the color in which the tick label is to be displayed.
   *
   * @param tickLabelColor
   *          The color used to display the tick label.
   *
   */
  public void setTickLabelColor(int tickLabelColor) {
    if(tickLabelColor == -1)
      throw ChartUtils.invalidColor("tickLabelColor");
    
    this.tickLabelColor = tickLabelColor;
  }


  /**
   * Returns the TickLabelFormat of the axis.
   *
   * @return The format.
   */
  public ChartFormat getTickLabelFormat() {
    return tickLabelFormat;
  }


  /**
   * Sets the TickLabelFormat of the axis.
   *
   * @param tickLabelFormat
   *          The format.
   *
   */
  public void setTickLabelFormat(final ChartFormat tickLabelFormat) {
    this.tickLabelFormat = tickLabelFormat;
  }


  /**
   * @return the axisPosition
   */
  public AxisPosition getAxisPosition() {
    return axisPosition;
  }
  
  
  /**
   * @param axisPosition the axisPosition to set
   */
  public void setAxisPosition(final AxisPosition axisPosition) {
    if (axisPosition == null) {
      throw ChartUtils.nullArgument("axis position");
    }
    this.axisPosition = axisPosition;
  }


  /**
   * Copies settings to another axis; the title object is shared, not cloned, and the tick label
   * format is not copied.
   */
  public void copyTo(BaseAxis axis) {
    axis.setAxisLineColor(this.getAxisLineColor());
    axis.setGridlineColor(this.getGridlineColor());
    axis.setGridlinesVisible(this.isGridlinesVisible());
    axis.setInverseOrder(this.isInverseOrder());
    axis.setAxisPosition(this.getAxisPosition());
    
    axis.setTickLabelColor(this.getTickLabelColor());
    axis.setTickLabelFont(this.getTickLabelFont());
    
    axis.setTitle(this.getTitle());
  }
  
  
  /**
   * Tag order is: open tag with position attribute, basic properties, subclass extras, closing
   * tag.
   */
  public void saveProperties(PrintWriter pr, int level, String tag) {
    String spaces = BaseUtils.getSpaces(level);
    level++;
    final StringBuffer sb = buildProperties(level);
    ChartPropertyIo.writeTag(pr, spaces, tag, getAxisPosition().toAttributeString(), false);
    if (sb.length() > 0) {
      pr.print(sb.toString());
    }
    saveExtraProperties(pr, level);
    ChartPropertyIo.writeTag(pr, spaces, tag, null, true);
  }




  /**
   * The StringBuffer contains the basic properties. It will be in the subclasses
   * extended.
   */
  protected StringBuffer buildProperties(int level) {
    // GridlinesVisible is always written; the other values only when they differ from their
    // defaults.
    final StringBuffer sb = new StringBuffer();
    ChartPropertyIo.appendValue(sb, level, TOKEN_GRIDLINES_VISIBLE, String.valueOf(isGridlinesVisible()));
    if (getGridlineColor() != DEFAULT_GRIDLINE_COLOR) {
      ChartPropertyIo.appendValue(sb, level, TOKEN_GRIDLINES_COLOR, String.valueOf(getGridlineColor()));
    }
    if (getAxisLineColor() != DEFAULT_AXIS_LINE_COLOR) {
      ChartPropertyIo.appendValue(sb, level, TOKEN_AXIS_LINE_COLOR, String.valueOf(getAxisLineColor()));
    }
    if (!title.isEqualToDefault(DEFAULT_TITLE)) {
      title.saveProperties(sb, "AxisTitle", level);
    }

    if (getTickLabelFormat() != null) {
      getTickLabelFormat().saveProperties(sb, level);
    }

    // Font and color are written together as one Label entry if either one differs from its
    // default.
    if (!getTickLabelFont().equals(DEFAULT_TICK_LABEL_FONT) || getTickLabelColor() != DEFAULT_TICK_LABEL_COLOR) {
      ChartPropertyIo.appendLabel(sb, level, getTickLabelFont(), getTickLabelColor());
    }

    if(isInverseOrder()) {
      ChartPropertyIo.appendValue(sb, level, TOKEN_INVERSE_ORDER, String.valueOf(isInverseOrder()));
    }
    
    return sb;
  }


  /**
   * Overwrite this to save your axis properties
   */
  protected void saveExtraProperties(PrintWriter pr, int level) {
    
  }



  /**
   * Reads the properties.
   *
   * @param master
   *          xml node
   */
  public void readProperties(Element master) {
    // The position attribute sits on the axis element itself, not on a child element.
    final AxisPosition axisPosition = AxisPosition.fromElement(master);
    if (axisPosition != null) {
      setAxisPosition(axisPosition);
    }
    
    final NodeList list = master.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      if (list.item(i) instanceof Element) {
        final Element e = (Element)list.item(i);
        if (e.getNodeName().equals(TOKEN_GRIDLINES_VISIBLE)) {
          final String s = e.getAttribute("value");
          if (s.length() > 0) {
            setGridlinesVisible(Boolean.valueOf(s));
          }
        } else if (e.getNodeName().equals(TOKEN_GRIDLINES_COLOR)) {
          if (e.getAttribute("value").length() > 0)
            setGridlineColor(Integer.parseInt(e.getAttribute("value")));
        } else if (e.getNodeName().equals(TOKEN_AXIS_LINE_COLOR)) {
          if (e.getAttribute("value").length() > 0)
            setAxisLineColor(Integer.parseInt(e.getAttribute("value")));
        } else if (e.getNodeName().equals("AxisTitle")) {
          title.readProperties(e);
        } else if (e.getNodeName().equals("Format")) {
          // Replaces any earlier format; if createFormat returns null the axis is left with no
          // tick label format.
          tickLabelFormat = ChartXmlReader.createFormat(e);
          if (tickLabelFormat != null) {
            tickLabelFormat.readProperties(e);
          }
        } else if (e.getNodeName().equals("Label")) {
          final NodeList nl2 = e.getChildNodes();
          Node fontNode = null;
          for (int k = 0; k < nl2.getLength() && fontNode == null; k++) {
            if (nl2.item(k).getNodeType() == Node.ELEMENT_NODE) {
              fontNode = nl2.item(k);
            }
          }
          // A Label with child elements reads color and font from its first child element;
          // otherwise it reads the font and color attributes.
          if (fontNode != null) {
            setTickLabelColor(ChartXmlReader.readColor(fontNode.getChildNodes()));
            setTickLabelFont(ChartXmlReader.readFont(fontNode.getChildNodes()));
          } else {
            final NamedNodeMap nm = e.getAttributes();
            for (int j = 0; j < nm.getLength(); j++) {
              final Node n = nm.item(j);
              if (n.getNodeName().equals("font")) {
                final Font font = ChartPropertyIo.parseFont(n.getNodeValue());
                if (font != null) {
                  setTickLabelFont(font);
                }
              } else if (n.getNodeName().equals("color")) {
                setTickLabelColor(Integer.parseInt(n.getNodeValue()));
              }
            }
          }
        }

        // Checked outside the else-if chain, so it is tested for every child element.
        if (e.getNodeName().equals(TOKEN_INVERSE_ORDER)) {
          final String s = e.getAttribute("value");
          if (s.length() > 0) {
            setInverseOrder(Boolean.valueOf(s));
          }
        }
      }
    }
  }


}
