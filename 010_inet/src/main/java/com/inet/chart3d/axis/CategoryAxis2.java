/*
 * Draws the category keys of the plot's dataset along a row or column axis of the 3D chart, and
 * the axis title in a bottom corner of the plot area. ChartAxis.draw calls drawTickLabels and then
 * drawLabel. Each tick label sits at the midpoint of a tick line from Chart3DUtilities after
 * offsetLine has pushed that line aside. Row-axis labels are shortened so they stay inside the
 * plot area.
 */
package com.inet.chart3d.axis;

import com.inet.chart3d.Chart3DUtilities;
import com.inet.chart3d.PlotContext;
import com.inet.chart3d.geom.Renderer3D;
import org.jfree.data.category.CategoryDataset;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.jfree.text.TextUtilities;
import org.jfree.ui.TextAnchor;

/**
 * Axis that draws the row or column keys of the dataset as tick labels.
 */
public class CategoryAxis2 extends ChartAxis {


  public CategoryAxis2 (String label, Integer type) {
   
    super(label, type);
    // Only the row and column type constants are accepted. The anchor string set here later
    // decides which way offsetLine shifts the tick lines.
    if (type == ROW_AXIS_TYPE || type == COLUMN_AXIS_TYPE)
    {
      setTickLabelsAnchor(isColumnAxis() 
                          ? "TICK_LABELS_ANCHOR_LEFT" 
                          : "TICK_LABELS_ANCHOR_RIGHT");
    }
    else {
      throw new IllegalArgumentException("'type' is not legal argument!");
    }
  }


  /**
   *  Vykreslí popisky řádků ROWKEY umístěné na osách.
   */
  public void drawTickLabels (Renderer3D renderer, PlotContext context) {
    
    CategoryDataset dataset = getPlot().getDataset(); 
    renderer.setFont(getTickLabelFont());
    renderer.setPaint(getTickLabelPaint());


    // The keys are swapped between the axes: a column axis labels the dataset's row keys and a row
    // axis its column keys, with one tick per key. An empty key list draws nothing.
    List labels = isColumnAxis() ? dataset.getRowKeys() : dataset.getColumnKeys();
    
    int ticks = labels.size();
    for (int tick = 0; tick < ticks; tick++) {
      Line2D tickLine = Chart3DUtilities.tickLine(renderer, this, tick, ticks);
      tickLine = offsetLine(tickLine);
      Point2D point = midpoint(tickLine);
      String text = String.valueOf(labels.get(tick));
      
      TextAnchor anchor;
      if (isColumnAxis()){
        anchor = TextAnchor.HALF_ASCENT_LEFT ;
      }
      else {
        anchor = TextAnchor.HALF_ASCENT_RIGHT ;
      }
//    Aby popisky nepřesahovaly plochu grafu. 
      if (isRowAxis()) {
        // check available space
        double max = point.getX();
        // Row-axis labels are anchored on their right at the point and extend left, so the room
        // left is the distance from the point to the plot area's left edge.
        double available = max - context.getPlotArea().getMinX();
        Graphics g2d = renderer.getGraphics();
        FontMetrics metrics = g2d.getFontMetrics();
        Rectangle2D labelRect = metrics.getStringBounds(text, g2d);
        double width = labelRect.getWidth();
        if (width > available) {
          // truncate string
          for (int i = text.length()-1; i >= 1; i--) {
            String truncated = text.substring(0, i) + "..";
            labelRect = metrics.getStringBounds(truncated, g2d);
            double truncWidth = labelRect.getWidth();
            if (truncWidth <= available) {
              text = truncated;
              break;
            }
          }
        }
      }
      TextUtilities.drawAlignedString(text, renderer.getGraphics(), (float) point.getX(), (float) point.getY() , anchor);      
    }
  }

  /**
   *  Nalezneme 'střed' úsečky, na kterou umístíme popisek
   */
  protected  Point2D midpoint (Line2D tick)
  {
    // The halfway point between the two ends of the tick line, where the label is anchored.
    double diffY = tick.getY2() - tick.getY1();
    double diffX = tick.getX2() - tick.getX1();
    double midX = tick.getX1() + diffX / 2.0; 
    double midY = tick.getY1() + diffY / 2.0;
    return new Point2D.Double(midX, midY);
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
  
   if (isColumnAxis()) {
      anchor = TextAnchor.BOTTOM_RIGHT ;
    }
   else {
     anchor = TextAnchor.BOTTOM_LEFT ;
   }
   Point2D toDraw;
   toDraw = new Point2D.Double();
   double margin = 3.0;
   // The title is inset 3 units from a bottom corner of the plot area. A column axis uses the
   // right corner with a bottom-right anchor; a row axis uses the left corner with a bottom-left
   // anchor.
   toDraw.setLocation(isColumnAxis() ? rect.getMaxX() - margin: rect.getMinX() + margin, rect.getMaxY() - margin);

   TextUtilities.drawAlignedString(labelStr, renderer.getGraphics(), 
     (float) toDraw.getX(), (float) toDraw.getY() , anchor);      
   
 }
  
}
