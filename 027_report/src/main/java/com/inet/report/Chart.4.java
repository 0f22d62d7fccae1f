package com.inet.report;

import java.awt.Color;
import java.awt.Font;
import java.awt.Polygon;
import java.awt.Rectangle;

public class Chart extends Element {
  private int labelPosition = 0;
  private Font primaryFont;
  private Font secondaryFont;
  private int colorAlpha = 255;
  private String titleText = "";
  private String subtitleText = "";
  private String footnoteText = "";
  private String groupAxisTitle = "";
  private String dataAxisTitle = "";
  
  com.inet.report.list.ObjectList groups;
  
  private boolean newStyle = true;
  private Rectangle legendBounds = null;
  private boolean sharedColor = true;
  
  int layoutMode;
  
  private int labelOffset = 60;
  private int labelWidth;
  private int labelWidth2;
  private int labelMargin;
  private String[] categoryNames;
  private double[][] dataValues;
  private int plotLeft;
  private int plotTop;
  private int plotRight;
  private int plotBottom;
  private int categoryCount;
  private double categoryStep;
  private double scale;
  private int minOffset;
  private int axisBottomPos;
  private double axisMax;
  private int barStart;
  private int barWidth;
  private int barLength;
  private boolean defaultScale;
  private int barGap;
  private int barWidth2;
  private ImageDrawer painter;
  private com.inet.report.list.ObjectList labelList;
  private int barX;
  private int barY;
  private int barExtent;
  private double valueScale;
  
  int selectedIndex;
  
  private void buildChart()
  {
    try
    {
      // Returns without drawing when there is no series, the first series is empty, or there are
      // no category names.
      if (this.dataValues == null) {
        return;
      }
      if (this.dataValues.length == 0) {
        return;
      }
      if (this.dataValues[0].length == 0) {
        return;
      }
      this.categoryCount = this.categoryNames.length;
      if (this.categoryCount <= 0) {
        return;
      }
      this.labelList = new com.inet.report.list.ObjectList();
      int wallDepthX = 0;
      int wallDepthY = 0;
      // The legend is called here with a true flag before computeBounds and again at the end with
      // the flag reversed. When no legend is shown, legendBounds is cleared before computeBounds
      // runs.
      if ((getShowLegend()) && (isNewStyle()) && (this.dataValues != null))
      {
        if (useCategoryLegend()) {
          drawLegend(true);
        } else if (this.dataValues.length == 1) {
          drawLegend(true);
        } else {
          drawSummaryLegend(false, true);
        }
      }
      else {
        this.legendBounds = null;
      }
      computeBounds();
      // Style 2 is drawn flat. Other styles get walls whose depth is three bar gaps wide and three
      // barWidth2 high. For example, barGap 4 gives a depth of 12.
      if (getStyle() == 2) {
        drawBackground();
      } else {
        wallDepthY = 3 * this.barWidth2;
        wallDepthX = 3 * this.barGap;
        drawWalls(wallDepthX, wallDepthY);
      }
      if (getStyle() == 2) {
        drawCategoryGridlines();
      } else {
        drawCategoryGridlines3D(wallDepthX, wallDepthY);
      }
      // Set before any bar is drawn, so every drawBar call from here skips the manual-range and
      // negative-minimum branches and always uses the last length formula on a fixed 0 to 100
      // scale.
      this.defaultScale = true;
      double valueStep = computeNiceStep(0.0D, 100.0D);
      if (getStyle() == 2) {
        computeGridLines();
      } else {
        drawValueGridlines3D(wallDepthX, wallDepthY);
      }
      drawValueAxisLabels(valueStep, this.axisBottomPos, this.axisMax);
      computeBarWidth();
      int category = 0;
      
      double[] totals = new double[this.dataValues[0].length];
      double[] remaining = new double[this.dataValues[0].length];
      if (getHorizontal())
      {
        // Horizontal charts visit categories from last to first. The vertical branch below does
        // the same work in forward order.
        for (category = this.dataValues[0].length - 1; category >= 0; category--)
        {
          totals[category] = 0.0D;
          for (int series = 0; series < this.dataValues.length; series++) {
            totals[category] += this.dataValues[series][category];
          }
          int zeroTotal = 0;
          // An empty category keeps a tiny nonzero total so the shares below come out as 0 instead
          // of NaN, and zeroTotal later forces the bar lengths to 0 as well.
          if (totals[category] == 0.0D)
          {
            // avoid division by zero for empty categories
            totals[category] = 1.0E-04D;
            zeroTotal = 1;
          }
          double barValue = 100.0D;
          double labelValue = this.dataValues[(this.dataValues.length - 1)][category];
          // Data point mode 3 shows the raw value times 100, or, with a percent format, the share
          // of the category total.
          if (getDataPoints() == 3)
          {
            labelValue *= 100.0D;
            if (isPercentFormat(getDataPointsFormat())) {
              labelValue = this.dataValues[(this.dataValues.length - 1)][category] / totals[category] * 100.0D;
            }
          }
          if (isNewStyle())
          {
            // In mode 2 a nonzero label becomes the category total times 100, or exactly 100 under
            // a percent format. A zero label stays 0.
            if (getDataPoints() == 2)
            {
              if (labelValue != 0.0D) {
                labelValue = totals[category] * 100.0D;
              }
              if ((isPercentFormat(getDataPointsFormat())) && (labelValue != 0.0D)) {
                labelValue = 100.0D;
              }
            }
          }
          double share = this.dataValues[(this.dataValues.length - 1)][category] / totals[category] * 100.0D;
          // With one series every bar is either 100 or 0. colorIndex is the category, so each
          // category gets its own color unless double grouping turns off the shared color.
          if (this.dataValues.length == 1)
          {
            if (labelValue == 0.0D) {
              barValue = 0.0D;
            }
            if ((getIsDoubleGroup()) && (!this.sharedColor)) {
              drawBar(barValue, barValue, barValue, valueStep, category, 0, 0);
            } else {
              drawBar(barValue, barValue, barValue, valueStep, category, 0, category);
            }
          }
          else
          {
            if (zeroTotal != 0) {
              barValue = 0.0D;
            }
            drawBar(barValue, share, labelValue, valueStep, category, this.dataValues.length - 1, this.dataValues.length - 1);
          }
          // For style 5 the top series passes the opposite flag to drawBarTop compared with the
          // lower series, and the descending axis swaps which end gets it.
          if (getStyle() == 5) {
            if (getDescendingDataAxis()) {
              drawBarTop(category, wallDepthX, wallDepthY, this.dataValues.length - 1, false);
            } else {
              drawBarTop(category, wallDepthX, wallDepthY, this.dataValues.length - 1, true);
            }
          }
          // Stacked bars are drawn tallest first and overlap: each later bar covers the cumulative
          // share of series 0 to seriesIdx-1, so the shorter bars paint over the taller ones. For
          // values 2, 3 and 5 (total 10), the last series draws at 100, then the bars draw at 50
          // and 20.
          remaining[category] = totals[category];
          for (int seriesIdx = this.dataValues.length - 1; seriesIdx > 0; seriesIdx--)
          {
            remaining[category] -= this.dataValues[seriesIdx][category];
            double remainingShare = remaining[category] / totals[category] * 100.0D;
            double seriesLabelValue = this.dataValues[(seriesIdx - 1)][category];
            if (getDataPoints() == 3)
            {
              seriesLabelValue *= 100.0D;
              if (isPercentFormat(getDataPointsFormat())) {
                seriesLabelValue = this.dataValues[(seriesIdx - 1)][category] / totals[category] * 100.0D;
              }
            }
            if (isNewStyle())
            {
              if (getDataPoints() == 2)
              {
                // In mode 2 each lower bar is labeled with its cumulative remainder rather than
                // its own value.
                seriesLabelValue = remaining[category] * 100.0D;
                if (isPercentFormat(getDataPointsFormat())) {
                  seriesLabelValue = remaining[category] / totals[category] * 100.0D;
                }
              }
            }
            double seriesShare = this.dataValues[(seriesIdx - 1)][category] / totals[category] * 100.0D;
            if (zeroTotal != 0) {
              remainingShare = 0.0D;
            }
            drawBar(remainingShare, seriesShare, seriesLabelValue, valueStep, category, seriesIdx - 1, seriesIdx - 1);
            if (getStyle() == 5) {
              if ((getDescendingDataAxis()) && (seriesIdx - 1 == 0)) {
                drawBarTop(category, wallDepthX, wallDepthY, seriesIdx - 1, true);
              } else {
                drawBarTop(category, wallDepthX, wallDepthY, seriesIdx - 1, false);
              }
            }
          }
        }
      }
      else
      {
        for (category = 0; category < this.dataValues[0].length; category++)
        {
          totals[category] = 0.0D;
          for (int series = 0; series < this.dataValues.length; series++) {
            totals[category] += this.dataValues[series][category];
          }
          int zeroTotal = 0;
          if (totals[category] == 0.0D)
          {
            // avoid division by zero for empty categories
            totals[category] = 1.0E-04D;
            zeroTotal = 1;
          }
          double barValue = 100.0D;
          double labelValue = this.dataValues[(this.dataValues.length - 1)][category];
          if (getDataPoints() == 3)
          {
            labelValue *= 100.0D;
            if (isPercentFormat(getDataPointsFormat())) {
              labelValue = this.dataValues[(this.dataValues.length - 1)][category] / totals[category] * 100.0D;
            }
          }
          if (isNewStyle()) {
            if (getDataPoints() == 2)
            {
              if (labelValue != 0.0D) {
                labelValue = totals[category] * 100.0D;
              }
              if ((isPercentFormat(getDataPointsFormat())) && (labelValue != 0.0D)) {
                labelValue = 100.0D;
              }
            }
          }
          double share = this.dataValues[(this.dataValues.length - 1)][category] / totals[category] * 100.0D;
          if (this.dataValues.length == 1)
          {
            if (labelValue == 0.0D) {
              barValue = 0.0D;
            }
            if ((getIsDoubleGroup()) && (!this.sharedColor)) {
              drawBar(barValue, barValue, barValue, valueStep, category, 0, 0);
            } else {
              drawBar(barValue, barValue, barValue, valueStep, category, 0, category);
            }
          }
          else
          {
            if (zeroTotal != 0) {
              barValue = 0.0D;
            }
            drawBar(barValue, share, labelValue, valueStep, category, this.dataValues.length - 1, this.dataValues.length - 1);
          }
          if (getStyle() == 5) {
            if (getDescendingDataAxis()) {
              drawBarTop(category, wallDepthX, wallDepthY, this.dataValues.length - 1, false);
            } else {
              drawBarTop(category, wallDepthX, wallDepthY, this.dataValues.length - 1, true);
            }
          }
          // Same cumulative layering as the horizontal branch: remaining drops by one series per
          // step, so each drawn bar ends where the next series starts.
          remaining[category] = totals[category];
          for (int seriesIdx = this.dataValues.length - 1; seriesIdx > 0; seriesIdx--)
          {
            remaining[category] -= this.dataValues[seriesIdx][category];
            double remainingShare = remaining[category] / totals[category] * 100.0D;
            double seriesLabelValue = this.dataValues[(seriesIdx - 1)][category];
            if (getDataPoints() == 3)
            {
              seriesLabelValue *= 100.0D;
              if (isPercentFormat(getDataPointsFormat())) {
                seriesLabelValue = this.dataValues[(seriesIdx - 1)][category] / totals[category] * 100.0D;
              }
            }
            if (isNewStyle())
            {
              if (getDataPoints() == 2)
              {
                seriesLabelValue = remaining[category] * 100.0D;
                if (isPercentFormat(getDataPointsFormat())) {
                  seriesLabelValue = remaining[category] / totals[category] * 100.0D;
                }
              }
            }
            double seriesShare = this.dataValues[(seriesIdx - 1)][category] / totals[category] * 100.0D;
            if (zeroTotal != 0) {
              remainingShare = 0.0D;
            }
            drawBar(remainingShare, seriesShare, seriesLabelValue, valueStep, category, seriesIdx - 1, seriesIdx - 1);
            if (getStyle() == 5) {
              if ((getDescendingDataAxis()) && (seriesIdx - 1 == 0)) {
                drawBarTop(category, wallDepthX, wallDepthY, seriesIdx - 1, true);
              } else {
                drawBarTop(category, wallDepthX, wallDepthY, seriesIdx - 1, false);
              }
            }
          }
        }
      }
      // deferred labels are drawn after all bars so that no bar covers them
      for (category = 0; category < this.labelList.size(); category += 3) {
        this.painter.drawString((String)this.labelList.get(category), ((Number)this.labelList.get(category + 1)).intValue(), ((Number)this.labelList.get(category + 2)).intValue());
      }
      if (getHorizontal()) {
        drawCategoryLabels(this.categoryCount, this.categoryStep, this.plotLeft, this.plotTop);
      } else {
        drawGroupLabels(this.categoryCount, this.categoryStep, this.plotLeft, this.plotBottom);
      }
      if (useCategoryLegend()) {
        drawLegend(false);
      } else if (this.dataValues.length == 1) {
        drawLegend(false);
      } else {
        drawSummaryLegend(false, false);
      }
      drawAxisTitles();
      
      return;
    }
    catch (Throwable throwable)
    {
      ReportLogger.logTrace(throwable);
    }
  }
  
  private void computeBarWidth()
  {
    // Bars fill 80% of a category slot (40% for styles 2660 and 2661) and are centered in it. A
    // step of 50 gives width 40 starting 5 pixels into the slot.
    this.barWidth = ((int)(this.categoryStep * 0.8D));
    if ((getStyle() == 2660) || (getStyle() == 2661)) {
      this.barWidth = ((int)(this.categoryStep * 0.4D));
    }
    if (!getHorizontal()) {
      this.barStart = (this.plotLeft + (int)((this.categoryStep - this.barWidth) / 2.0D));
    } else {
      this.barStart = (this.plotTop + (int)((this.categoryStep - this.barWidth) / 2.0D));
    }
  }
  
  private void drawBar(double value, double percent, double labelValue, double step, int category, int series, int colorIndex)
  {
    Polygon polygon = new Polygon();
    
    // The value shown in the label is chosen separately from the bar length: the percent in mode
    // 3, and the passed labelValue for new-style modes 2 and 3 on styles 2 and 5.
    double shownValue = value;
    if (getDataPoints() == 3) {
      shownValue = percent;
    }
    if ((isNewStyle()) && ((getDataPoints() == 2) || (getDataPoints() == 3)) && ((getStyle() == 2) || (getStyle() == 5))) {
      shownValue = labelValue;
    }
    double absPercent = Math.abs(percent);
    // Integer division happens before the widening, so a bar width of 10 gives a gap of 2.0, not
    // 2.5.
    double gap = this.barWidth / 4;
    int labelExtent;
    // Values outside the configured range either suppress the bar (barLength 0, nothing drawn, no
    // label) or are clamped to the limit when out-of-scale drawing is on. The label extent is
    // always clamped.
    if ((!getAutoRange()) && (!this.defaultScale))
    {
      if (value < getDataValuesMin())
      {
        if (!getDrawOutOfScale())
        {
          this.barLength = 0;
          return;
        }
        value = getDataValuesMin();
      }
      if (value > getDataValuesMax())
      {
        if (!getDrawOutOfScale())
        {
          this.barLength = 0;
          return;
        }
        value = getDataValuesMax();
      }
      if (absPercent < getDataValuesMin()) {
        absPercent = getDataValuesMin();
      }
      if (absPercent > getDataValuesMax()) {
        absPercent = getDataValuesMax();
      }
      // Manual range: the length is measured from the configured minimum. For min 0, value 50,
      // step 10 and scale 30, the bar is 150 pixels long.
      this.barLength = ((int)((value - getDataValuesMin()) * this.scale / step));
      labelExtent = (int)((absPercent - getDataValuesMin()) * this.scale / step);
    }
    else if ((this.minOffset < 0) && (!this.defaultScale) && ((getStyle() == 0) || (getStyle() == 3)))
    {
      this.barLength = ((int)(value / step * this.scale));
      labelExtent = (int)(absPercent / step * this.scale);
    }
    else
    {
      // A negative minOffset moves the zero line. For value 50, step 10, minOffset -2 and scale
      // 30, the length is (5 + 2) * 30 = 210.
      this.barLength = ((int)((value / step - this.minOffset) * this.scale));
      labelExtent = (int)((absPercent / step - this.minOffset) * this.scale);
      // In styles 1 and 4 negative values are drawn by magnitude, measured from zero rather than
      // from minOffset.
      if ((value < 0.0D) && ((getStyle() == 1) || (getStyle() == 4)))
      {
        this.barLength = Math.abs((int)(value / step * this.scale));
        labelExtent = Math.abs((int)(absPercent / step * this.scale));
      }
    }
    String label = getLabel(shownValue, category, series);
    int length = this.barLength;
    if (!getHorizontal())
    {
      // A negative minOffset puts the zero baseline above plotBottom by minOffset * scale pixels.
      int baseline = this.plotBottom + (int)(this.minOffset * this.scale);
      int barPos;
      // Style 3 places series side by side within the slot, each shifted by a bar width plus gap.
      // Reverse group order mirrors the shift to the left.
      if (getStyle() == 3)
      {
        if (getGroupInReverseOrder()) {
          barPos = (int)(this.barStart - category * this.categoryStep - series * (this.barWidth + gap) + gap / 2.0D);
        } else {
          barPos = (int)(this.barStart + category * this.categoryStep + series * (this.barWidth + gap) + gap / 2.0D);
        }
        if ((getIsDoubleGroup()) && (!this.sharedColor)) {
          this.painter.setColor(getSeriesColor(0));
        } else {
          this.painter.setColor(getSeriesColor(category));
        }
      }
      else
      {
        barPos = (int)(this.barStart + category * this.categoryStep);
        if ((getStyle() == 2) || (getStyle() == 5) || (getStyle() == 1) || (getStyle() == 4) || (getStyle() == 0)) {
          this.painter.setColor(getSeriesColor(colorIndex));
        } else {
          this.painter.setColor(getSeriesColor(series));
        }
      }
      if (getDescendingDataAxis())
      {
        this.barX = barPos;
        this.barY = this.plotTop;
        
        polygon.addPoint(this.barX, this.barY);
        polygon.addPoint(this.barX, this.barY + this.barLength);
        polygon.addPoint(this.barX + this.barWidth, this.barY + this.barLength);
        polygon.addPoint(this.barX + this.barWidth, this.barY);
        this.painter.fillPolygon(polygon);
      }
      else if ((this.minOffset < 0) && ((getStyle() == 0) || (getStyle() == 3)) && (getAutoRange()))
      {
        // A negative length means the bar hangs below the zero line. A positive one is raised by
        // moving the baseline up by its length, so the polygon always has a positive height.
        if (this.barLength < 0) {
          length = -length;
        } else {
          baseline -= length;
        }
        this.barX = barPos;
        this.barY = baseline;
        
        polygon.addPoint(this.barX, this.barY);
        polygon.addPoint(this.barX, this.barY + length);
        polygon.addPoint(this.barX + this.barWidth, this.barY + length);
        polygon.addPoint(this.barX + this.barWidth, this.barY);
        this.painter.fillPolygon(polygon);
      }
      else
      {
        this.barX = barPos;
        this.barY = (this.plotBottom - this.barLength);
        
        polygon.addPoint(this.barX, this.barY);
        polygon.addPoint(this.barX, this.plotBottom);
        polygon.addPoint(this.barX + this.barWidth, this.plotBottom);
        polygon.addPoint(this.barX + this.barWidth, this.barY);
        this.painter.fillPolygon(polygon);
      }
      // Every bar gets a black outline after its fill, using the same polygon.
      this.painter.setColor(Color.black);
      this.painter.drawPolygon(polygon);
      if (label != null)
      {
        int labelDx = (this.barWidth - this.labelWidth) / 2;
        if (getStyle() == 3) {
          labelDx = (this.barWidth - this.labelWidth2 + 3 * this.barGap) / 2;
        }
        if (!getDescendingDataAxis())
        {
          int labelY;
          if ((this.minOffset < 0) && ((getStyle() == 0) || (getStyle() == 3)) && (getAutoRange()))
          {
            if (value < 0.0D)
            {
              labelY = baseline + length + this.labelMargin;
              // Cases other than 1 to 3 keep the default computed just before the switch.
              switch (this.labelPosition)
              {
              case 0: 
                labelY = baseline + length + this.labelMargin;
                break;
              case 1: 
                labelY = baseline + length - 30;
                break;
              case 2: 
                labelY = baseline + length - (labelExtent - this.labelMargin) / 2;
                break;
              case 3: 
                labelY = baseline + length - labelExtent + this.labelMargin;
              }
            }
            else
            {
              labelY = baseline - this.labelOffset;
              if (getStyle() == 3) {
                labelY = baseline + 2 * this.barWidth2 - this.labelOffset;
              }
              switch (this.labelPosition)
              {
              case 1: 
                labelY = baseline + this.labelMargin - 30;
                break;
              case 2: 
                labelY = baseline + (labelExtent + this.labelMargin) / 2 - 15;
                break;
              case 3: 
                labelY = baseline + labelExtent - this.labelOffset;
              }
            }
            // This branch only handles styles 0 and 3, which never defer labels, so it draws at
            // once and returns.
            this.painter.drawString(label, barPos + labelDx + 15, labelY);
            return;
          }
          labelY = this.plotBottom - this.barLength - this.labelOffset;
          switch (this.labelPosition)
          {
          case 1: 
            labelY = this.plotBottom - this.barLength + this.labelMargin;
            break;
          case 2: 
            labelY = this.plotBottom - this.barLength + ((labelExtent + this.labelMargin) / 2 - 30);
            break;
          case 3: 
            labelY = this.plotBottom - this.barLength + labelExtent - 30;
          }
          // Styles 5, 1 and 4 queue their labels so buildChart can draw them after all bars.
          if ((getStyle() != 5) && (getStyle() != 1) && (getStyle() != 4)) {
            this.painter.drawString(label, barPos + labelDx, labelY);
          } else {
            this.labelList.add(label);
            this.labelList.add(new Integer(barPos + labelDx));
            this.labelList.add(new Integer(labelY));
          }
        }
        else
        {
          int labelY = this.plotTop + this.barLength + this.labelMargin;
          switch (this.labelPosition)
          {
          case 1: 
            labelY = this.plotTop + this.barLength - 30;
            break;
          case 2: 
            labelY = this.plotTop + this.barLength - ((labelExtent - this.labelMargin) / 2 + 30);
            break;
          case 3: 
            labelY = this.plotTop + this.barLength - labelExtent + this.labelMargin;
          }
          if ((getStyle() == 5) || (getStyle() == 1) || (getStyle() == 4))
          {
            this.labelList.add(label);
            this.labelList.add(new Integer(barPos + (this.barWidth - this.labelWidth) / 2));
            this.labelList.add(new Integer(labelY));
          }
          else
          {
            int centeredDx = (this.barWidth - this.labelWidth) / 2;
            this.painter.drawString(label, barPos + centeredDx, labelY);
          }
        }
      }
    }
    else
    {
      // Horizontal charts mirror the vertical logic, with the zero line moved right of plotLeft by
      // the negative minOffset.
      int baseline = this.plotLeft - (int)(this.minOffset * this.scale);
      int barPos;
      if (getStyle() == 3)
      {
        if (getGroupInReverseOrder()) {
          barPos = (int)(this.barStart - category * this.categoryStep - series * (this.barWidth + gap) - gap / 2.0D);
        } else {
          barPos = (int)(this.barStart + category * this.categoryStep + series * (this.barWidth + gap) + gap / 2.0D);
        }
        if ((getIsDoubleGroup()) && (!this.sharedColor)) {
          this.painter.setColor(getSeriesColor(0));
        } else {
          this.painter.setColor(getSeriesColor(category));
        }
      }
      else
      {
        barPos = (int)(this.barStart + category * this.categoryStep);
        if ((getStyle() == 2) || (getStyle() == 5) || (getStyle() == 1) || (getStyle() == 4) || (getStyle() == 0)) {
          this.painter.setColor(getSeriesColor(colorIndex));
        } else {
          this.painter.setColor(getSeriesColor(series));
        }
      }
      if (getDescendingDataAxis())
      {
        // On a descending axis bars grow leftward from plotRight. barX, barY and barExtent keep
        // the last bar's geometry after return.
        this.barX = (this.plotRight - this.barLength);
        this.barY = barPos;
        this.barExtent = this.barLength;
        
        polygon.addPoint(this.barX, this.barY);
        polygon.addPoint(this.plotRight, this.barY);
        polygon.addPoint(this.plotRight, this.barY + this.barWidth);
        polygon.addPoint(this.barX, this.barY + this.barWidth);
        this.painter.fillPolygon(polygon);
      }
      else if ((this.minOffset < 0) && ((getStyle() == 0) || (getStyle() == 3)) && (getAutoRange()))
      {
        // A bar left of zero starts at its end point and is given a positive width.
        if (this.barLength < 0)
        {
          baseline += length;
          length = -length;
        }
        this.barX = baseline;
        this.barY = barPos;
        this.barExtent = length;
        
        polygon.addPoint(this.barX, this.barY);
        polygon.addPoint(this.barX + this.barExtent, this.barY);
        polygon.addPoint(this.barX + this.barExtent, this.barY + this.barWidth);
        polygon.addPoint(this.barX, this.barY + this.barWidth);
        this.painter.fillPolygon(polygon);
      }
      else
      {
        this.barX = this.plotLeft;
        this.barExtent = this.barLength;
        // Style 1 draws a negative value leftward from the zero baseline.
        if ((value < 0.0D) && (getStyle() == 1))
        {
          this.barX = baseline;
          this.barExtent = (-this.barLength);
        }
        this.barY = barPos;
        
        polygon.addPoint(this.barX, this.barY);
        polygon.addPoint(this.barX + this.barExtent, this.barY);
        polygon.addPoint(this.barX + this.barExtent, this.barY + this.barWidth);
        polygon.addPoint(this.barX, this.barY + this.barWidth);
        this.painter.fillPolygon(polygon);
      }
      this.painter.setColor(Color.black);
      this.painter.drawPolygon(polygon);
      if (label != null) {
        if (!getDescendingDataAxis())
        {
          int labelX;
          if ((this.minOffset < 0) && ((getStyle() == 0) || (getStyle() == 3)) && (getAutoRange()))
          {
            if (value < 0.0D)
            {
              labelX = baseline - 15 - this.labelWidth2;
              switch (this.labelPosition)
              {
              case 1: 
                labelX = baseline + 15;
                break;
              case 2: 
                labelX = baseline + (labelExtent - this.labelWidth2) / 2;
                break;
              case 3: 
                labelX = baseline + labelExtent - this.labelWidth2;
              }
            }
            else
            {
              labelX = baseline + length + this.labelOffset;
              switch (this.labelPosition)
              {
              case 1: 
                labelX = baseline + length - 15 - this.labelWidth2;
                break;
              case 2: 
                labelX = baseline + length - (labelExtent + this.labelWidth2) / 2;
                break;
              case 3: 
                labelX = baseline + length - labelExtent + this.labelOffset;
              }
            }
          }
          else
          {
            labelX = this.plotLeft + this.barLength + this.labelOffset;
            if ((value < 0.0D) && (getStyle() == 1)) {
              labelX = baseline - this.barLength - this.labelOffset - this.labelWidth2;
            }
            switch (this.labelPosition)
            {
            case 1: 
              labelX = this.plotLeft + this.barLength - this.labelWidth2 - 15;
              break;
            case 2: 
              labelX = this.plotLeft + this.barLength - (labelExtent + this.labelWidth2) / 2;
              break;
            case 3: 
              labelX = this.plotLeft + this.barLength - labelExtent + this.labelOffset;
            }
            // A label that would start at or left of the plot edge is pushed just inside it.
            if (labelX <= this.plotLeft) {
              labelX = this.plotLeft + this.labelOffset;
            }
          }
          int labelDy = (this.barWidth + this.labelWidth) / 2;
          if (getStyle() == 3) {
            labelDy = (this.barWidth + this.labelMargin - 2 * this.barWidth2) / 2;
          }
          if ((getStyle() == 5) || (getStyle() == 1) || (getStyle() == 4))
          {
            this.labelList.add(label);
            this.labelList.add(new Integer(labelX));
            this.labelList.add(new Integer(barPos + labelDy));
          }
          else
          {
            this.painter.drawString(label, labelX, barPos + labelDy);
          }
        }
        else
        {
          int labelY = barPos + (this.barWidth + this.labelWidth) / 2;
          if (getStyle() == 3) {
            labelY += 2 * this.barWidth2 / 2;
          }
          int labelX = this.plotRight - this.barLength - this.labelWidth2;
          switch (this.labelPosition)
          {
          case 1: 
            labelX = this.plotRight - this.barLength + 30;
            break;
          case 2: 
            labelX = this.plotRight - this.barLength + (labelExtent - this.labelWidth2) / 2;
            break;
          case 3: 
            labelX = this.plotRight - this.barLength + labelExtent - this.labelWidth2;
          }
          // When a label would come within 45 pixels of the right edge, it is placed at the inner
          // end of the label extent instead.
          if (labelX + this.labelWidth2 > this.plotRight - 45) {
            labelX = this.plotRight - this.barLength + labelExtent - this.labelWidth2;
          }
          if ((getStyle() == 5) || (getStyle() == 1) || (getStyle() == 4))
          {
            this.labelList.add(label);
            this.labelList.add(new Integer(labelX));
            this.labelList.add(new Integer(labelY));
          }
          else
          {
            this.painter.drawString(label, labelX, labelY);
          }
        }
      }
    }
  }
}
