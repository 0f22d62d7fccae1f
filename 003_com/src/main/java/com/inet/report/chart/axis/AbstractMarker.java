package com.inet.report.chart.axis;

import com.inet.report.BaseUtils;
import com.inet.report.ChartUtils;
import com.inet.report.chart.ChartPropertyIo;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base class of the markers that can be drawn on an axis.
 */
public abstract class AbstractMarker implements Serializable {


  /**
   * Default color.
   */
  public static final int DEFAULT_COLOR = 0xFF;

  /**
   * Default line style.
   */
  public static final int DEFAULT_LINE_STYLE = 1;

  /**
   * Default line width.
   */
  public static final int DEFAULT_LINE_WIDTH = 20;

  /**
   * Default alpha value.
   */
  public static final float DEFAULT_ALPHA = 1.0f;

  /**
   * Default value.
   */
  public static final double DEFAULT_VALUE = 0;


  private int color = DEFAULT_COLOR;

  private int lineStyle = DEFAULT_LINE_STYLE;

  private int lineWidth = DEFAULT_LINE_WIDTH;



  /**
   * Constructs a new marker.
   */
  protected AbstractMarker() {

  }


  /**
   * Returns the color.
   *
   * @return the color.
   */
  public int getColor() {
    return color;
  }


  /**
   * Sets the color of the marker lines.
   *
   * @param color
   *          the color
   */
  public void setColor(int color) {
    // -1 is rejected as a color; every other int is accepted.
    if (color == -1)
      throw ChartUtils.invalidColor("markerColor");

    this.color = color;
  }


  /**
   * Returns the line style for the marker lines.
   *
   * @return the line style.
   */
  public int getLineStyle() {
    return lineStyle;
  }


  /**
   * Sets the line style for the marker lines.
   *
   * @param lineStyle
   *          style.
   */
  public void setLineStyle(int lineStyle) {
    ChartUtils.checkLineStyle(lineStyle);
    this.lineStyle = lineStyle;
  }


  /**
   * Returns the line width for the marker lines.
   *
   * @return the line width.
   */
  public int getLineWidth() {
    return lineWidth;
  }


  /**
   * Sets the line width for the marker lines.
   *
   * @param lineWidth
   *          width.
   */
  public void setLineWidth(int lineWidth) {
    // Widths must be at least 1; 0 and negative values throw.
    if (lineWidth < 1)
      throw new IllegalArgumentException("The parameter 'lineWidth' should be greater zero.");
    this.lineWidth = lineWidth;
  }


  /**
   * Writes a LineMarker or IntervalMarker tag; any other subclass returns before any tag is
   * written, so it is not saved at all.
   */
  void saveProperties(final PrintWriter writer, int level) {
    String spaces = BaseUtils.getSpaces(level);
    level++;
    // Properties are built at the nested level, one step deeper than the enclosing tag.
    final StringBuffer sb = buildProperties(level);

    String tagId;
    if (this instanceof LineMarker) {
      tagId = "LineMarker";
    } else if (this instanceof IntervalMarker) {
      tagId = "IntervalMarker";
    } else {
      return;
    }

    ChartPropertyIo.writeTag(writer, spaces, tagId, null, false);
    if (sb.length() > 0) {
      writer.print(sb.toString());
    }
    ChartPropertyIo.writeTag(writer, spaces, tagId, null, true);
  }


  /**
   * Writes the Outline only if color, style or width differs from its default, so a marker with
   * all defaults saves an empty tag.
   */
  protected StringBuffer buildProperties(int level) {
    final StringBuffer sb = new StringBuffer();
    if (getColor() != DEFAULT_COLOR || getLineStyle() != DEFAULT_LINE_STYLE || getLineWidth() != DEFAULT_LINE_WIDTH) {
      ChartPropertyIo.appendOutline(sb, null, level, getColor(), getLineStyle(), getLineWidth());
    }

    return sb;
  }


  /**
   * Recalls properties for custom markers.
   *
   * @param master
   *          The Element to read properties from
   */
  public void readProperties(final Element master) {
    // Only Outline children are read; the color, style and width attributes are each optional and
    // an empty attribute keeps the current value.
    final NodeList list = master.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      if (list.item(i) instanceof Element) {
        final Element e = (Element)list.item(i);
        if (e.getNodeName().equals("Outline")) {
          String s = e.getAttribute("color");
          if (s.length() > 0) {
            int value = Integer.parseInt(s);
            // A color of -1 is skipped here because setColor would reject it with an exception.
            if (value != -1) {
              setColor(value);
            }
          }

          s = e.getAttribute("style");
          if (s.length() > 0) {
            int value = Integer.parseInt(s);
            // only the styles 0, 1, 3 and 4 are accepted, others fall back to style 1
            if (value != 0 && value != 3
                && value != 4 && value != 1) {
              setLineStyle(1);
            } else {
              setLineStyle(value);
            }
          }

          s = e.getAttribute("width");
          if (s.length() > 0) {
            int value = Integer.parseInt(s);
            // A width below one falls back to the default 20 instead of throwing from
            // setLineWidth.
            if (value < 1) {
              setLineWidth(20);
            } else {
              setLineWidth(value);
            }
          }
        }
      }
    }
  }


}
