package com.inet.report;
import com.inet.report.list.FieldList;
import com.inet.report.list.ObjectList;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * <code>Chart</code> is the chart element of a report. A <code>Chart</code>
 * element can be inserted into a report section to draw a chart.
 */
public class Chart extends Element
{

  private boolean dirty3 = false;

  /**
   * Indicates the position of all point labels.
   */
  private int labelPosition = 0;

  private Font labelFont;

  private int pointCount = 0;

  private int dataPointLevel = 7;

  private int baseline = 0;


  private boolean dirty;

  private String titleFontName = "";
  private String footnoteFontName = "";
  private String fontSerienTitle = "";
  private String fontName = "";
  private String yAxisFontName = "";
  
  FieldList dataValues;
  ObjectList groups;

  private boolean legendEnabled = true;
  private Rectangle legendBounds = null;

  int seriesCount2;

  /** The offset of the point labels. */
  private int labelOffset = 60;

  private int labelWidth;
  private int labelWidth2;
  private int labelMargin;

  /** the pre-computed category names */
  private String[] categoryNames2;
  /** the pre-computed data values */
  private double[][] dataValues2;

  private int plotLeft;
  private int plotTop;
  private int plotBottom;
  private int categoryCount;
  private double categoryStep;
  private double scale;
  private int minOffset;
  private int axisBottomPos;
  private double axisMax;
  private boolean defaultScale;
  private int chartWidth;
  private int dragStartX;
  private int bottomOffset;
  private int barGap;
  private int barWidth2;
  private Canvas2 painter;
  private String dataSourceName;
  private double totalScale;
  private double cosAngle;
  private double sinTilt;
  int offsetY2;

/**
  * Draws the stacked percent chart.
  */
private void drawStacked()
{
    try
    {
        // Any empty level of data draws nothing at all, not even background or axes.
        if (dataValues2 == null) {
            return;
        }
        if (dataValues2.length == 0) {
            return;
        }
        if (dataValues2[0].length == 0) {
            return;
            
        }
        
        // One fewer than the number of names; with fewer than two names nothing is drawn.
        categoryCount = categoryNames2.length - 1;
        if (categoryCount <= 0) {
            return;
        }
        
        if (getShowLegend() && isNewStyle() && dataValues2 != null)
        {
            if (useSeriesLegend())
                drawLegend(true);
            else
                drawSummaryLegend(false, true);
        }
        else
        {
            legendBounds = null;
        }
        
        computeBounds();
        drawBackground();
        
        drawCategoryGridlines();
        
        // draw the horizontal lines (grids)
        defaultScale = true;
        double c = computeNiceStep(0,100);
        computeGridLines();
        drawValueAxisLabels(c, axisBottomPos, axisMax);
        
        int[] is = new int[dataValues2[0].length + 2];
        int[] is1 = new int[dataValues2[0].length + 2];
        double[] ds = new double[dataValues2[0].length];
        double[] ds1 = new double[dataValues2[0].length];
        
        // The two extra slots close each polygon back along the value baseline. Only slots 0..n-1
        // are rewritten later, so every series polygon shares this closing edge.
        is[dataValues2[0].length + 1] = plotLeft;
        is1[dataValues2[0].length] = plotBottom;
        if (!getHorizontal())
        {
            is[dataValues2[0].length] = plotLeft + (int) ((dataValues2[0].length - 1) * categoryStep);
            is1[dataValues2[0].length + 1] = plotBottom;
        }
        else
        {
            is[dataValues2[0].length] = plotLeft;
            is1[dataValues2[0].length + 1] = plotBottom - (int) ((dataValues2[0].length - 1) * categoryStep);
        }
        
        ObjectList b1 = new ObjectList();
        for (int i = 0;i < dataValues2[0].length;i++)
        {
            if (getHorizontal())
                is1[i] = plotTop + (int) (i * categoryStep);
            else
                is[i] = plotLeft + (int) (i * categoryStep);
            
            // fill d with sum of all stacks
            double d = 0;
            for (int i1 = 0;i1 < dataValues2.length;i1++)
            {
                d += dataValues2[i1][i];
            }
            
            ds[i] = d;
            ds1[i] = d;
            
            if (getHorizontal())
            {
                // The full-stack edge sits a fixed five scale steps from the baseline, not at the
                // computed 100 / c. The two agree only when 100 / c - minOffset is 5, e.g. c = 20
                // with minOffset 0.
                is[i] = plotLeft + (int) (5 * scale);
                if (d == 0 && !getDescendingDataAxis())
                    is[i] = plotLeft;
            }
            else
            {
                is1[i] = plotBottom - (int) (5 * scale);
                if (d == 0)
                {
                    if (getDescendingDataAxis())
                        is1[i] = plotTop;
                    else
                        is1[i] = plotBottom;
                }
            }
            
            // In new style, a percent format shows 100 and any other format shows the category
            // total times 100. Data point mode 3 switches to the top series' own value times 100,
            // or its share of the total with a percent format (60 of 100 gives 60).
            double d1 = 100;
            if (isNewStyle())
            {
                if (isPercentFormat(getDataPointsFormat()))
                    d1 *= 1; //100% is displayed
                else
                    d1 = ds[i] * 100;
            }
            
            // ds1 already holds the real sum. Only ds is nudged, so the divisions below give 0
            // instead of NaN for an all-zero category (0 / 0.0001 = 0).
            if (ds[i] == 0)
                ds[i] = 0.0001;
            if (getDataPoints() == 3)
            {
                d1 = dataValues2[dataValues2.length - 1][i] * 100;
                if (isPercentFormat(getDataPointsFormat()))
                    d1 = dataValues2[dataValues2.length - 1][i] / ds[i] * 100;
            }
            // An all-zero category always shows 0, overriding any value chosen above.
            if (d == 0)
            {
                d1 = 0;
            }
            
            String s;
            if ((s = getLabel(d1, dataValues2.length - 1, dataValues2.length - 1)) != null)
            {
                // Pixel length of the top series' segment, passed so addLabel can place the label
                // inside its band. Example: 60 of 100 with c = 20, minOffset 0 and scale 40 gives
                // (3 - 0) * 40 = 120.
                double d2 = Math.abs(dataValues2[dataValues2.length - 1][i]) / ds[i] * 100;
                int i1 = (int) (((d2 / c) - minOffset) * scale);
                addLabel(b1, s, is[i], is1[i], i1);
            }
        }
        
        // Draw the marks
        painter.setColor(getSeriesColor(dataValues2.length - 1));
        painter.fillPolygonPoints(is, is1, is.length);
        painter.setColor(Color.black);
        painter.drawPolyline(is, is1, is.length);
        
        // draw the labels
        for (int i = 0;i < b1.size();i += 3)
        {
            painter.drawString(
                               (String) b1.get(i),
                               ((Number) b1.get(i + 1)).intValue(),
                               ((Number) b1.get(i + 2)).intValue());
        }
        ObjectList b2 = new ObjectList();
        
        // Walks down the stack. Subtracting series i from the running total leaves the cumulative
        // sum of series 0..i-1, whose polygon is filled over the previous, larger one. Example:
        // values 10, 30, 60 give edges at 100%, then 40%, then 10%. The loop stops at 1 because
        // series 0 is filled in the pass for i = 1.
        for (int i = dataValues2.length - 1;i > 0;i--)
        {
            for (int i1 = 0;i1 < dataValues2[0].length;i1++)
            {
                ds1[i1] -= dataValues2[i][i1];
                
                double d = ds1[i1] / ds[i1] * 100;
                
                if (getHorizontal())
                {
                    is[i1] = plotLeft + (int) (((d / c) - minOffset) * scale);
                }
                else
                {
                    is1[i1] = plotBottom - (int) (((d / c) - minOffset) * scale);
                }
                
                double d1 = d;
                if (isNewStyle())
                {
                    if (isPercentFormat(getDataPointsFormat()))
                        d1 *= 1;
                    else
                        d1 = ds1[i1] * 100;
                }
                
                if (getDataPoints() == 3)
                {
                    d1 = dataValues2[i - 1][i1] * 100;
                    if (isPercentFormat(getDataPointsFormat()))
                        d1 = dataValues2[i - 1][i1] / ds[i1] * 100;
                }
                
                String s;
                if ((s = getLabel(d1, i - 1, i - 1)) != null)
                {
                    double d2 = Math.abs(dataValues2[i - 1][i1]) / ds[i1] * 100;
                    int i2 = (int) (((d2 / c) - minOffset) * scale);
                    addLabel(b2, s, is[i1], is1[i1], i2);
                }
            }
            
            // Draw the marks
            painter.setColor(getSeriesColor(i - 1));
            painter.fillPolygonPoints(is, is1, is.length);
            painter.setColor(Color.black);
            painter.drawPolyline(is, is1, is.length);
        }
        
        // draw the labels
        for (int i = 0;i < b2.size();i += 3)
        {
            painter.drawString(
                               (String) b2.get(i),
                               ((Number) b2.get(i + 1)).intValue(),
                               ((Number) b2.get(i + 2)).intValue());
        }
        
        // Undoes the minus one from the start so the label helpers get the full count of category
        // names.
        categoryCount++;
        if (getHorizontal())
        {
            drawCategoryLabels(categoryCount, categoryStep, plotLeft, plotTop);
        }
        else
        {
            drawGroupLabels(categoryCount, categoryStep, plotLeft, plotBottom);
        }
        
        if (useSeriesLegend())
            drawLegend(false);
        else
            drawSummaryLegend(false, false);
        
        drawAxisTitles();
    }
    catch(Throwable throwable)
    {
        ReportViewerSupport.printStackTrace(throwable);
    }
}

/**
  * Draws the stacked percent chart in 3D.
  */
private void drawStacked3D()
{
    try
    {
        if (dataValues2 == null) {
            return;
        }
        if (dataValues2.length == 0) {
            return;
        }
        if (dataValues2[0].length == 0) {
            return;
            
        }
        
        categoryCount = categoryNames2.length - 1;
        if (categoryCount <= 0) {
            return;
        }
        
        if (getShowLegend() && isNewStyle() && dataValues2 != null)
        {
            if (useSeriesLegend())
                drawLegend(true);
            else
                drawSummaryLegend(false, true);
        }
        else
        {
            legendBounds = null;
        }
        
        computeBounds();
        
        // Both 3D extents are three times bar width and bar gap. The same pair (i1, i) goes to
        // every wall and gridline helper.
        int i = 3 * barWidth2;
        int i1 = 3 * barGap;
        
        drawWalls(i1, i);
        // --- Draw the category axis in the back ---
        drawCategoryGridlines3D(i1, i);
        
        // --- Draw the value axis in the side ---
        defaultScale = true;
        double c = computeNiceStep(0,100);
        drawValueGridlines3D(i1, i);
        drawValueAxisLabels(c, axisBottomPos, axisMax);
        
        if (dataValues2.length == 0) {
            return;
        }
        if (dataValues2[0].length == 0) {
            return;
        }
        
        int[] is = new int[dataValues2[0].length + 2];
        int[] is1 = new int[dataValues2[0].length + 2];
        double[] ds = new double[dataValues2[0].length];
        double[] ds1 = new double[dataValues2[0].length];
        
        is[dataValues2[0].length + 1] = plotLeft;
        is1[dataValues2[0].length] = plotBottom;
        if (!getHorizontal())
        {
            is[dataValues2[0].length] = plotLeft + (int) ((dataValues2[0].length - 1) * categoryStep);
            is1[dataValues2[0].length + 1] = plotBottom;
        }
        else
        {
            is[dataValues2[0].length] = plotLeft;
            is1[dataValues2[0].length + 1] = plotBottom - (int) ((dataValues2[0].length - 1) * categoryStep);
        }
        
        ObjectList b1 = new ObjectList();
        
        for (int i2 = 0;i2 < dataValues2[0].length;i2++)
        {
            if (getHorizontal())
                is1[i2] = plotTop + (int) (i2 * categoryStep);
            else
                is[i2] = plotLeft + (int) (i2 * categoryStep);
            
            // fill d with sum of all stacks
            double d = 0;
            for (int i3 = 0;i3 < dataValues2.length;i3++)
            {
                d += dataValues2[i3][i2];
            }
            
            ds[i2] = d;
            ds1[i2] = d;
            
            if (getHorizontal())
            {
                is[i2] = plotLeft + (int) (5 * scale);
                if (d == 0 && !getDescendingDataAxis())
                    is[i2] = plotLeft;
            }
            else
            {
                is1[i2] = plotBottom - (int) (5 * scale);
                // Unlike the 2D chart, a zero total on a descending axis keeps the full-stack edge
                // here.
                if (d == 0 && !getDescendingDataAxis())
                    is1[i2] = plotBottom;
            }
            if (ds[i2] == 0)
                ds[i2] = 0.0001;
            
            double d1 = 100;
            if (isNewStyle())
            {
                if (isPercentFormat(getDataPointsFormat()))
                    d1 *= 1; //100% is displayed
                else
                    d1 = ds[i2] * 100;
            }
            
            if (getDataPoints() == 3)
            {
                d1 = dataValues2[dataValues2.length - 1][i2] * 100;
                if (isPercentFormat(getDataPointsFormat()))
                    d1 = dataValues2[dataValues2.length - 1][i2] / ds[i2] * 100;
            }
            
            if (d == 0)
            {
                d1 = 0;
            }
            
            String s;
            if ((s = getLabel(d1, dataValues2.length - 1, dataValues2.length - 1)) != null)
            {
                double d2 = Math.abs(dataValues2[dataValues2.length - 1][i2]) / ds[i2] * 100;
                
                int i3 = (int) (((d2 / c) - minOffset) * scale);
                if (getHorizontal())
                {
                    // Same placement as the 2D chart, then shifted: horizontal labels by half the
                    // margin less 15, vertical ones left by half the label width.
                    addLabel(b1, s, is[i2], is1[i2] + (labelMargin / 2) - 15, i3);
                }
                else
                {
                    addLabel(b1, s, is[i2] - (labelWidth2 / 2), is1[i2], i3);
                }
            }
        }
        
        // Draw the marks
        painter.setColor(getSeriesColor(dataValues2.length - 1));
        painter.fillPolygonPoints(is, is1, is.length);
        painter.setColor(Color.black);
        painter.drawPolyline(is, is1, is.length);
        // drawDepthWalls runs once after the top polygon; each lower series gets drawDepthWall
        // with its own index after its fill.
        drawDepthWalls(is, is1, i1, i);
        
        // draw the labels
        for (int i2 = 0;i2 < b1.size();i2 += 3)
        {
            painter.drawString(
                               (String) b1.get(i2),
                               ((Number) b1.get(i2 + 1)).intValue(),
                               ((Number) b1.get(i2 + 2)).intValue());
        }
        ObjectList b2 = new ObjectList();
        
        for (int i2 = dataValues2.length - 1;i2 > 0;i2--)
        {
            for (int i3 = 0;i3 < dataValues2[0].length;i3++)
            {
                ds1[i3] -= dataValues2[i2][i3];
                
                double d = ds1[i3] / ds[i3] * 100;
                
                if (getHorizontal())
                {
                    is[i3] = plotLeft + (int) (((d / c) - minOffset) * scale);
                }
                else
                {
                    is1[i3] = plotBottom - (int) (((d / c) - minOffset) * scale);
                }
                
                double d1 = d;
                if (isNewStyle())
                {
                    if (isPercentFormat(getDataPointsFormat()))
                        d1 *= 1;
                    else
                        d1 = ds1[i3] * 100;
                }
                if (getDataPoints() == 3)
                {
                    d1 = dataValues2[i2 - 1][i3] * 100;
                    if (isPercentFormat(getDataPointsFormat()))
                        d1 = dataValues2[i2 - 1][i3] / ds[i3] * 100;
                }
                
                String s;
                if ((s = getLabel(d1, i2 - 1, i2 - 1)) != null)
                {
                    double d2 = Math.abs(dataValues2[i2 - 1][i3]) / ds[i3] * 100;
                    int i4 = (int) (((d2 / c) - minOffset) * scale);
                    
                    if (getHorizontal())
                    {
                        // Lower-series labels sit 15 pixels higher than the top series' labels.
                        addLabel(b2, s, is[i3], is1[i3] + (labelMargin / 2) - 30, i4);
                    }
                    else
                    {
                        addLabel(b2, s, is[i3] - (labelWidth2 / 2), is1[i3] - 15, i4);
                    }
                }
            }
            painter.setColor(getSeriesColor(i2 - 1));
            painter.fillPolygonPoints(is, is1, is.length);
            painter.setColor(Color.black);
            painter.drawPolyline(is, is1, is.length);
            
            drawDepthWall(i2, is, is1, i1, i);
        }
        
        // draw the labels
        for (int i2 = 0;i2 < b2.size();i2 += 3)
        {
            painter.drawString(
                               (String) b2.get(i2),
                               ((Number) b2.get(i2 + 1)).intValue(),
                               ((Number) b2.get(i2 + 2)).intValue());
        }
        categoryCount++;
        if (getHorizontal())
        {
            drawCategoryLabels(categoryCount, categoryStep, plotLeft, plotTop);
        }
        else
        {
            drawGroupLabels(categoryCount, categoryStep, plotLeft, plotBottom);
        }
        
        if (useSeriesLegend())
            drawLegend(false);
        else
            drawSummaryLegend(false, false);
        
        drawAxisTitles();
    }
    catch(Throwable throwable)
    {
        ReportViewerSupport.printStackTrace(throwable);
    }
}
/**
 * Always appends exactly three entries (text, x, y), which callers read with a stride of 3. i and
 * i1 are the edge point, i2 the segment length in pixels.
 */
private void addLabel(ObjectList b1, String s, int i, int i1, int i2)
{
    if (getHorizontal())
    {
        b1.add(s);
        int i3;
        // Position 0 puts the label beyond the edge, 1 just before it, 2 in the middle of the
        // segment, 3 near its start; unknown values behave like 0.
        if (!getDescendingDataAxis())
        {
            switch (labelPosition)
            {
            case 0:
                i3 = i + labelOffset;
                break;
            case 1:
                i3 = i - labelWidth2 - labelOffset;
                break;
            case 2:
                // Centers the label in the segment ending at i. Example: i = 200, i2 = 80,
                // labelWidth2 = 40 gives 140, so the label spans 140..180 around the midpoint 160.
                i3 = i - i2 / 2 - labelWidth2 / 2;
                break;
            case 3:
                i3 = i - i2 + labelOffset;
                break;
            default:
                i3 = i + labelOffset;
                break;
            }
        }
        else
        {
            // On a descending axis the segment runs the other way, so 0 and 1 swap sides and 3
            // measures from the far end; unknown values act as 0.
            switch (labelPosition)
            {
            case 1:
                i3 = i + labelOffset;
                break;
            case 2:
                i3 = i + (i2 - labelWidth2) / 2;
                break;
            case 3:
                i3 = i + i2 - labelWidth2 - labelOffset;
                break;
            case 0:
            default:
                i3 = i - labelWidth2 - labelOffset;
                break;
            }
        }
        b1.add(new Integer(i3));
        // Vertically centered on the edge point using labelWidth, not labelWidth2.
        b1.add(new Integer(i1 + labelWidth / 2));
    }
    else
    //! horizontal
    {
        b1.add(s);
        // Centered on the category point.
        b1.add(new Integer(i - labelWidth / 2));
        int i3;
        if (!getDescendingDataAxis())
        {
            switch (labelPosition)
            {
            case 0:
                i3 = i1 - labelOffset;
                break;
            case 1:
                i3 = i1 + labelMargin;
                break;
            case 2:
                i3 = i1 + (i2 + labelMargin) / 2;
                break;
            case 3:
                i3 = i1 + i2 - labelOffset;
                break;
            default:
                i3 = i1 - labelOffset;
                break;
            }
        }
        else
        {
            switch (labelPosition)
            {
            case 1:
                i3 = i1 - labelOffset;
                break;
            case 2:
                i3 = i1 - (i2 - labelMargin) / 2 - 30;
                break;
            case 3:
                i3 = i1 - i2 + labelMargin;
                break;
            default:
                i3 = i1 + labelMargin;
                break;
            }
        }
        b1.add(new Integer(i3));
    }
}
/**
  * This method draws any XY charts
  */
private void drawXYPoints()
{
    try
    {
        Field field = null;
        if (!dataValues.isEmpty())
        {
            field = (dataValues.get(0));
        }
        
        computeBounds();
        drawBackground();
        
        // --- Draw the value axis ---
        int i;
        // Rows come in pairs of x and y values. An odd last row is ignored, and with no pair only
        // the background is drawn.
        if ((i = (dataValues2.length / 2) * 2) == 0) {
            return;
        }
        
        // The shortest used row wins, so every pair has a value at each index.
        int j = dataValues2[0].length;
        for (int k = 1;k < i;k++)
        {
            if (dataValues2[k].length < j)
            {
                j = dataValues2[k].length;
            }
        }
        
        categoryCount = 1;
        
        // The x axis is always auto-ranged; the stored setting is put back before the y axis is
        // scaled.
        boolean autoRange = getAutoRange();
        setAutoRange(true);
        // The flag is set to true for the x axis and to false for the y axis, and it is left false
        // when drawing ends.
        setHorizontal(true);
        double a1 = computeScale(0, i, 2, j);
        // computeScale overwrites minOffset and scale, so each axis's offset is copied before the
        // next call and categoryStep keeps the x scale.
        int minOffset1 = minOffset;
        
        // draw the horizontal lines (grids)
        computeGridLines();
        drawValueAxisLabels(a1, axisBottomPos, axisMax);
        
        categoryStep = scale;
        
        setAutoRange(autoRange);
        
        setHorizontal(false);
        double a2 = computeScale(1, i, 2, j);
        int minOffset2 = minOffset;
        
        // draw the horizontal lines (grids)
        computeGridLines();
        drawValueAxisLabels(a2, axisBottomPos, axisMax);
        
        // --- Draw the dots ---
        for (int i1 = 0;i1 < i;i1 += 2)
        {
            Color color = getSeriesColor(i1 / 2);
            for (int k1 = 0;k1 < j;k1++)
            {
                // With no field, or a single field at refLevel 2, each point index gets its own
                // color instead of one color per pair.
                if (field == null || (dataValues.size() == 1 && field.refLevel == 2))
                {
                    color = getSeriesColor(k1);
                }
                
                double d = dataValues2[i1][k1];
                double d1 = dataValues2[i1 + 1][k1];
                String s = "";
                if (getDataPoints() > 1)
                {
                    s = getCoordinateLabel(d, d1);
                }
                
                int i2 = plotLeft + (int) (((d / a1) - minOffset1) * categoryStep);
                int j2;
                
                if (getAutoRange())
                {
                    
                    j2 = plotBottom - (int) (((d1 / a2) - minOffset2) * scale);
                }
                else
                {
                    // With a fixed range, y is clamped to [min, max] and mapped linearly from min.
                    // Example: min 0, max 100, a2 = 10, scale 30: y = 150 clamps to 100 and lands
                    // 300 pixels above plotBottom.
                    if(d1 < getDataValuesMin())
                    {
                        d1 = getDataValuesMin();
                    }
                    if(d1 > getDataValuesMax())
                    {
                        d1 = getDataValuesMax();
                    }
                    
                    j2 = plotBottom - (int) (((d1 - getDataValuesMin()) * scale) / (a2));
                }
                
                drawMarker(painter, i2, j2, color);
                
                if (getDataPoints() > 1 && s.length() > 0)
                {
                    painter.setColor(Color.black);
                    painter.drawString(s, i2 - labelWidth2 / 2, j2 - labelOffset);
                }
            }
        }
        
        // draw the legend
        if (useSeriesLegend())
            drawLegend(false);
        else
        {
            if (field == null || field.refLevel == 2)
                drawLegend(false);
            else
                drawSummaryLegend(true, false);
        }
        
        drawAxisTitles();
    }
    catch(Throwable throwable)
    {
        ReportViewerSupport.printStackTrace(throwable);
    }
}
/**
  * This method draws any XYZ charts
  */
private void drawXYZPoints()
{
    try
    {
        Field field = null;
        if (!dataValues.isEmpty())
        {
            field = (dataValues.get(0));
        }
        drawLegend(true);
        computeBounds();
        // --- Draw the background ---
        drawBackground();
        
        // --- Draw the value axis ---
        int i;
        // Rows come in triples of x, y and size. Rows that do not fill a whole triple are ignored.
        if ((i = (dataValues2.length / 3) * 3) == 0) {
            return;
        }
        
        int j = dataValues2[0].length;
        for (int k = 1;k < i;k++)
        {
            if (dataValues2[k].length < j)
            {
                j = dataValues2[k].length;
            }
        }
        
        categoryCount = 1;
        
        boolean autoRange = getAutoRange();
        setAutoRange(true);
        setHorizontal(true);
        double a1 = computeScale(0, i, 3, j);
        int minOffset1 = minOffset;
        
        // draw the horizontal lines (grids)
        computeGridLines();
        drawValueAxisLabels(a1, axisBottomPos, axisMax);
        
        categoryStep = scale;
        
        setAutoRange(autoRange);
        setHorizontal(false);
        double a2 = computeScale(1, i, 3, j);
        int minOffset2 = minOffset;
        
        // draw the horizontal lines grids
        computeGridLines();
        drawValueAxisLabels(a2, axisBottomPos, axisMax);
        
        // Max and min over all size rows (2, 5, 8, ...), both seeded from the first size value.
        double d = dataValues2[2][0];
        double d1 = dataValues2[2][0];
        for (int i1 = 2;i1 < i;i1 += 3)
        {
            for (int j1 = 0;j1 < j;j1++)
            {
                if (dataValues2[i1][j1] < d1)
                    d1 = dataValues2[i1][j1];
                if (dataValues2[i1][j1] > d)
                    d = dataValues2[i1][j1];
            }
            
        }
        double d2 = d - d1;
        // Equal sizes would divide by zero; a range of 1 gives every bubble the smallest factor.
        if (d2 == 0)
            d2 = 1;
        
        double d3 = 0;
        for (int k1 = 0;k1 < i;k1 += 3)
        {
            Color color = getSeriesColor(k1 / 3);
            for (int l1 = 0;l1 < j;l1++)
            {
                if (field == null || (dataValues.size() == 1 && field.refLevel == 2))
                {
                    color = getSeriesColor(l1);
                }
                
                double d11 = dataValues2[k1][l1];
                double d12 = dataValues2[k1 + 1][l1];
                double d13 = dataValues2[k1 + 2][l1];
                
                int j2 = plotLeft + (int) (((d11 / a1) - minOffset1) * categoryStep);
                int k2;
                
                if (getAutoRange())
                {
                    k2 = plotBottom - (int) (((d12 / a2) - minOffset2) * scale);
                }
                else
                {
                    if(d12 < getDataValuesMin())
                    {
                        d12 = getDataValuesMin();
                    }
                    if(d12 > getDataValuesMax())
                    {
                        d12 = getDataValuesMax();
                    }
                    
                    k2 = plotBottom - (int) (((d12 - getDataValuesMin()) * scale) / (a2));
                }
                
                // Reset for every bubble so no earlier text carries over; only data point modes 2
                // and 3 set it.
                dataSourceName = null;
                if (getDataPoints() == 2 || getDataPoints() == 3)
                    dataSourceName = formatValue(d13, 100.0);
                
                // The size factor runs from 0.45 at the smallest value to 1.95 at the largest: (0
                // + 0.3) * 1.5 and (1 + 0.3) * 1.5.
                drawBubble(painter, j2, k2, color, ((d13 - d1) / d2 + 0.3) * 1.5);
            }
            
        }
        
        // draw the legend
        drawLegend(false);
        drawAxisTitles();
    }
    catch(Throwable throwable)
    {
        ReportViewerSupport.printStackTrace(throwable);
    }
}
/**
  * Projects a 3D point into the 2D plane.
  */
private Point projectPoint(int i, int j, int k)
{
    Point point = new Point();
    double d = dragStartX + (cosAngle * i) + (totalScale * k);
    // Screen y grows downward: height j and x i move the point up, depth k moves it down, the
    // latter two scaled by sinTilt.
    point.y = (int) Math.round((bottomOffset - j) + (cosAngle * sinTilt * k) - (totalScale * sinTilt * i));
    point.x = (int) Math.round(d + (((d - chartWidth / 2) * j) / (chartWidth) / 2));
    
    return point;
}

}
