package com.inet.chart3d.axis;

import com.inet.chart3d.Chart3DUtilities;
import com.inet.chart3d.Plot3D;
import com.inet.chart3d.PlotContext;
import com.inet.chart3d.geom.Renderer3D;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.data.Range;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;

import org.jfree.text.TextUtilities;
import org.jfree.ui.TextAnchor;

/**
 * Axis that draws the summary values of the plot range as tick labels.
 */

public class ValueAxis2 extends ChartAxis {

  
 
  /** A static instance of the standard axis tick unit source (never changes). */
  private static final TickUnitSource STANDARD_TICK_UNITS = NumberAxis.createStandardTickUnits();
  
  /**
   * Number format used when the automatic summary axis formatting is off.
   */
  private NumberFormat numberFormat;
  
  
  public ValueAxis2 (String label, Integer type) {

    super(label, type);
    // Only the two summary constants, compared by reference, are accepted. A right summary axis
    // anchors its labels on the left, so the text extends outward.
    if (type == SUMMARY_LEFT_AXIS_TYPE || type == SUMMARY_RIGHT_AXIS_TYPE)
    {
    setTickLabelsAnchor(isSummaryRightAxis() 
      ? "TICK_LABELS_ANCHOR_LEFT" 
      : "TICK_LABELS_ANCHOR_RIGHT");
    }
    else {
      throw new IllegalArgumentException("'type' is not legal argument!");
    }
  }

  /**
   *  Vykreslí popisky hodnot umístěné na ose grafu.
   */
  public void drawTickLabels(Renderer3D renderer, PlotContext context) {
    
    Plot3D plot = getPlot(); 
    renderer.setFont(getTickLabelFont());
    renderer.setPaint(getTickLabelPaint());

    Double stepWidth = plot.getStepWidth();
    double min = plot.getRange().getLowerBound();
    double max = plot.getRange().getUpperBound();
    double value;

    // A positive fixed step walks the values from min to max. Otherwise the number of divisions is
    // computed from the renderer and the plot.
    if (stepWidth != null && stepWidth > 0.0d) {  
      double step = stepWidth.doubleValue();
      // The tick count passed to the format is the number of whole steps plus one. Example: min 0,
      // max 10, step 3 gives 4 ticks (0, 3, 6, 9).
      int ticks = 1 + (int) ((max - min) / step);
      // The value is reached by repeated addition, so floating-point drift may drop or keep the
      // final value at max.
      for (value = min; !(value > max) ; value += step) {
        Line2D gline = Chart3DUtilities.gridLine(renderer, this, min, max,value, step);
        gline = offsetLine(gline);
        Point2D point = startPoint(gline);
        NumberFormat fmt =getNumberFormat(ticks);
        
        String text = fmt.format(value);
        
        TextAnchor anchor ;
        anchor = (getTickLabelsAnchor() == "TICK_LABELS_ANCHOR_LEFT") 
          ? TextAnchor.HALF_ASCENT_LEFT
          : TextAnchor.HALF_ASCENT_RIGHT ;  
        TextUtilities.drawAlignedString(text, renderer.getGraphics(), (float) point.getX(), (float) point.getY() , anchor);      
      }
    }
    else {
      // The loop runs divisions + 1 times, so both min and max are labeled. Example: 0..100 with 4
      // divisions gives 0, 25, 50, 75, 100.
      int ticks = Chart3DUtilities.computeDivisions(renderer, plot); 
      for (int tick = 0; tick <= ticks; tick++) {
        Line2D tickLine = Chart3DUtilities.tickLine(renderer, this, tick, ticks);
        tickLine = offsetLine(tickLine);
        Point2D point = startPoint(tickLine);

        NumberFormat fmt = getNumberFormat(ticks);
        // With zero divisions this divides by zero, and the value becomes NaN or infinite.
        value = min + (tick * (max - min) / ticks);
        
        String text = fmt.format(value);
        TextAnchor anchor ;
        anchor = (getTickLabelsAnchor() == "TICK_LABELS_ANCHOR_LEFT") 
          ? TextAnchor.HALF_ASCENT_LEFT
          : TextAnchor.HALF_ASCENT_RIGHT ;
        TextUtilities.drawAlignedString(text, renderer.getGraphics(), (float) point.getX(), (float) point.getY() , anchor);      
      }    
    }
  }
  
  
  
  
  protected  Point2D startPoint (Line2D tick)
  {
    return tick.getP1();
  }
  
  
  /**
   * Drawing the label of axis
   */
  public void drawLabel (Renderer3D renderer, PlotContext context) {
    
    String  labelStr = getLabel();
    renderer.setFont(getLabelFont());
    renderer.setPaint(getLabelPaint());

   Rectangle2D rect = context.getPlotArea(); 
   TextAnchor anchor;
  
   if (isSummaryRightAxis()) {
      anchor = TextAnchor.TOP_RIGHT ;
    }
   else {
     anchor = TextAnchor.TOP_LEFT ;
   }
   Point2D toDraw;
   toDraw = new Point2D.Double();
   double margin = 3.0;
   // The label sits 3 px inside the top corner of the plot area, on the right for a right summary
   // axis.
   toDraw.setLocation(isSummaryRightAxis() ? rect.getMaxX() - margin: rect.getMinX() + margin, rect.getMinY() + margin);

   TextUtilities.drawAlignedString(labelStr, renderer.getGraphics(), 
     (float) toDraw.getX(), (float) toDraw.getY() , anchor);      
   
 }

  /**
   * Sets the number format used for the tick labels while the automatic
   * summary axis formatting of the plot is off.
   */

  public void setNumberFormat(NumberFormat nf)
  {
      numberFormat = nf;
  }

  /**
   * Get the number format to be used for the tick labels. 
   * 
   * @param ticks - The total number of ticks to be drawn.
   * @return The number format to use.
   */
  public NumberFormat getNumberFormat(int ticks) {
    
    Plot3D plot = getPlot();
    // Automatic formatting, or having no explicit format, picks the formatter of the smallest
    // standard tick unit at least as large as range / ticks. Example: a range of 100 with 4 ticks
    // gives a unit of 25 or more.
    if (plot.isAutoSummaryAxisFormatting() || numberFormat == null) {
      Range range = plot.getRange();
      double length = range.getLength() / ticks;
      NumberFormat result = new com.inet.jfree.chart.axis.NumberTickUnitFormat((NumberTickUnit) STANDARD_TICK_UNITS.getCeilingTickUnit(length));
      return result;
    }
    else {
      return numberFormat;
    }
  }


}
