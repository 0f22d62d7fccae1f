/*
 * Holds the state shared by every 3D chart axis: its type, title, plot, visibility flags, fonts,
 * paints and tick-label anchor. It also fixes the drawing order through draw, which calls the
 * subclass's drawTickLabels and then drawLabel. Nothing is drawn until setPlot has given the axis
 * a plot. Subclasses choose the tick-label anchor string in their constructors, and offsetLine
 * reads that string to move tick lines to one side of the axis.
 */
package com.inet.chart3d.axis;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.PlotContext;
import com.inet.chart3d.geom.Renderer3D;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.awt.geom.Line2D;

/**
 * Base class of the 3D chart axes. Holds the visibility, fonts and paints
 * of the axis label and of the tick labels.
 */
public abstract class ChartAxis {

  /*
   * Definice pro grafické atributy objektu.
   */
  public static final Paint DEFAULT_AXIS_PAINT = Color.BLACK;
  
  public static final Font DEFAULT_AXIS_LABEL_FONT = new Font("SansSerif", Font.PLAIN, 16);
  
  public static final Font DEFAULT_TICK_LABEL_FONT = new Font("SansSerif", Font.PLAIN, 14);

  /*
   * Axis types
   */
  
  public static final Integer ROW_AXIS_TYPE = new Integer(0);
  
  public static final Integer COLUMN_AXIS_TYPE = new Integer(1);
  
  public static final Integer SUMMARY_LEFT_AXIS_TYPE = new Integer(2);
  
  public static final Integer SUMMARY_RIGHT_AXIS_TYPE = new Integer(3);

  private boolean visible;
  
  private boolean labelVisible;
  
  private boolean tickLabelsVisible;

  private Font labelFont;
  
  private Font tickLabelFont;
  
  private Paint tickLabelPaint;
  
  private String tickLabelsAnchor;
  
  private Paint labelPaint;
  
  private Plot3D plot;
  
  private String label;
  
  private Integer type;
  
  /**
   * A new axis starts fully visible, with the default fonts and black paint for both the title and
   * the tick labels.
   */
  protected ChartAxis(String label, Integer type) {
    this.label = label;
    this.type = type;
    visible = true;
    labelVisible = true;
    tickLabelsVisible = true;
    labelFont = DEFAULT_AXIS_LABEL_FONT;
    tickLabelFont = DEFAULT_TICK_LABEL_FONT;
    tickLabelPaint = DEFAULT_AXIS_PAINT;
    labelPaint = DEFAULT_AXIS_PAINT;
  }
  
  
  public void draw(Renderer3D renderer, PlotContext context) {
    
    // The subclasses read their dataset or range from the plot, so drawing stops here when no plot
    // is set.
    if (!isVisible() || getPlot() == null) {
      return;
    }
    if (isTickLabelsVisible()) {
      drawTickLabels(renderer, context);
    }
    // A null title is skipped even while the label is visible.
    if (isLabelVisible() && getLabel() != null) {
      drawLabel(renderer, context);
    }
  }
  
  
  /**
   * For the given axis and renderer, draws the tick labels.
   *    
   * @param renderer
   * @param context
   */
  public abstract void drawTickLabels(Renderer3D renderer, PlotContext context);

  /**
   * For the given axis and renderer, draws the axis label.
   *    
   * @param renderer
   * @param context
   */
  public abstract void drawLabel(Renderer3D renderer, PlotContext context);
 
  /**
   *  Offsets a tick mark line so that the ticks don't overlap with the axis.
   *  It returns a line offset to the appropriate axis line 
   *   
   * @param tick
   * @return
   */
  public Line2D offsetLine (Line2D tick) {
    
    // A tick line is moved 10 units, to positive x when the anchor is TICK_LABELS_ANCHOR_LEFT and
    // to negative x otherwise.
    double distance = 10d;
    //TODO: This ignores the rotation of graph
    int direction = getTickLabelsAnchor() == "TICK_LABELS_ANCHOR_LEFT" ? 1 : -1;
    double amount = distance * direction;
    double diffY = tick.getY2() - tick.getY1();
    double diffX = tick.getX2() - tick.getX1();
    // For a horizontal tick, theta = 0, so dX = 0 and dY = 10. For a vertical tick, theta is pi/2,
    // so dX = ±10 and dY is about 0. A zero-length tick gives 0/0 and NaN coordinates.
    double theta = Math.atan(Math.abs(diffY)/Math.abs(diffX));
    double dX = amount * Math.sin(theta);
    // dY uses the absolute amount, so the shift along y is never negative, whichever anchor is
    // set.
    double dY = Math.abs(amount) * Math.cos(theta);

    // The given line object is changed in place and also returned.
    tick.setLine(tick.getX1() + dX, tick.getY1() + dY, tick.getX2() + dX, tick.getY2() + dY);
    return tick;
  }

   
  public String getLabel() {
    
    return label;
  }
  
  public boolean isRowAxis() {
    
    return getType() == ROW_AXIS_TYPE;
  }

  public boolean isColumnAxis () {
    
    return getType() == COLUMN_AXIS_TYPE;
  }
  
  public boolean isSummaryLeftAxis() {
    
    return getType() == SUMMARY_LEFT_AXIS_TYPE;
  }
  public boolean isSummaryRightAxis() {
    
    return getType() == SUMMARY_RIGHT_AXIS_TYPE;
  }

  public Integer getType() {
    
    return type;
  }
  
  public boolean isVisible() {
    
    return visible;
  }


  public void setVisible(boolean visible) {
    this.visible = visible;
    // Hiding the axis also clears both label flags. Showing the axis again leaves those flags off
    // until they are set back.
    if (!visible){
      setLabelVisible(false);
      setTickLabelsVisible(false);
    }
  }
  
  public void setPlot(Plot3D plot3D) {
    
    this.plot = plot3D;
  }
  
  public Plot3D getPlot(){ 
    return plot ;
  }
  
  public Paint getLabelPaint() {
    return labelPaint;
  }
  
  public void setLabelPaint(Paint labelPaint) {
    this.labelPaint = labelPaint;
  }
  
  public boolean isLabelVisible(){
    return labelVisible;
  }

  public void setLabelVisible(boolean labelVisible) {
    this.labelVisible = labelVisible;
  }

  public Font getLabelFont() {
    return labelFont;
  }

  public void setLabelFont(Font labelFont) {
    this.labelFont = labelFont;
  }

  public Font getTickLabelFont() {
    return tickLabelFont;
  }

  public void setTickLabelFont(Font tickLabelFont) {
    this.tickLabelFont = tickLabelFont;
  }

  public Paint getTickLabelPaint() {
    return tickLabelPaint;
  }

  public void setTickLabelPaint(Paint tickLabelPaint) {
    this.tickLabelPaint = tickLabelPaint;
  }

  public boolean isTickLabelsVisible() {
    return tickLabelsVisible;
  }

  public void setTickLabelsVisible(boolean tickLabelsVisible) {
    this.tickLabelsVisible = tickLabelsVisible;
  }
  
  public void setTickLabelsAnchor(String anchor) {
    tickLabelsAnchor = anchor;
  }
  
  public String getTickLabelsAnchor() {
    return tickLabelsAnchor;
  }

  /**
   * Any type other than the four constants gives an empty string.
   */
  public String toString() {
    String result = "";
    
    if (getType() == ROW_AXIS_TYPE) {
      result = "ROW_AXIS";
    } else if (getType() == COLUMN_AXIS_TYPE) {
      result = "COLUMN_AXIS";
    } else if (getType() == SUMMARY_LEFT_AXIS_TYPE) {
      result = "SUMMARY_LEFT_AXIS";
    } else if (getType() == SUMMARY_RIGHT_AXIS_TYPE) {
      result = "SUMMARY_RIGHT_AXIS";
    }
    return result;
  }
  
}
