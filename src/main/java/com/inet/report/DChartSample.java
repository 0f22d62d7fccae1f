/*
 * Builds placeholder chart data for a report chart and renders that chart with it, so the chart
 * can be previewed without real records. refresh stores the Chart2 and derives one sample Dataset
 * per plot: it looks at each plot's style, its dataset kind and whether its category axis is
 * inverted, and picks a fixed sample from SampleDatasets. The drawing methods then pass the stored
 * chart and sample array to chart.drawChartSample, using a new image or a caller's Graphics2D,
 * with optional inset or scaling. drawChart and getScaledImage switch the chart's back color to -1
 * while drawing and put the old value back afterwards. The stored chart and samples are shared by
 * all drawing methods and change only through refresh.
 */
package com.inet.report;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import com.inet.report.chart.SampleDatasets;
import com.inet.report.chart.axis.BaseAxis;
import com.inet.report.chart.axis.GroupAxis;
import com.inet.report.chart.dataset.BaseDataset;
import com.inet.report.chart.dataset.ForAllRecordsDataset;
import com.inet.report.chart.dataset.ForEachRecordDataset;
import com.inet.report.chart.dataset.GanttForEachRecordDataset;
import com.inet.report.chart.dataset.GanttOneGroupDataset;
import com.inet.report.chart.dataset.GanttTwoGroupsDataset;
import com.inet.report.chart.dataset.OneGroupDataset;
import com.inet.report.chart.dataset.StockForAllRecordsDataset;
import com.inet.report.chart.dataset.StockForEachRecordDataset;
import com.inet.report.chart.dataset.StockOneGroupDataset;
import com.inet.report.chart.dataset.TwoGroupsDataset;
import com.inet.report.chart.dataset.XYForAllRecordsDataset;
import com.inet.report.chart.dataset.XYForEachRecordDataset;
import com.inet.report.chart.dataset.XYOneGroupDataset;
import com.inet.report.chart.plot.AbstractPlot;
import com.inet.report.chart.plot.AreaStyle;
import com.inet.report.chart.plot.BarStyle;
import com.inet.report.chart.plot.Chart3DStyle;
import com.inet.report.chart.plot.ChartPlot;
import com.inet.report.chart.plot.ChartStyle;
import com.inet.report.chart.plot.CombinedPlot;
import com.inet.report.chart.plot.ContinuousAreaStyle;
import com.inet.report.chart.plot.ContinuousBarStyle;
import com.inet.report.chart.plot.ContinuousLineStyle;
import com.inet.report.chart.plot.GanttPlot;
import com.inet.report.chart.plot.GanttStyle;
import com.inet.report.chart.plot.LineStyle;
import com.inet.report.chart.plot.MultiplePieStyle;
import com.inet.report.chart.plot.PieStyle;
import com.inet.report.chart.plot.PolarStyle;
import com.inet.report.chart.plot.StandardPlot;
import com.inet.report.chart.plot.StockPlot;
import com.inet.report.chart.plot.StockStyle;
import com.inet.report.chart.plot.XYStyle;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Each instance is tied to one chart at a time; after the chart's plot, style or dataset kind
 * changes, refresh must be called again, because the samples are computed once and not rebuilt
 * when drawing.
 */
public class DChartSample {
  /**
   * The chart that is drawn. Its back color is changed and put back around each drawChart and
   * getScaledImage call, so two of those calls on the same chart at the same time would conflict.
   */
  private Chart2 chart;
  /**
   * One sample per plot, in the same order as the plots of a CombinedPlot. The array is null when
   * the plot is neither an AbstractPlot nor a CombinedPlot. Any entry is null when no sample
   * matches that plot's style and dataset kind.
   */
  private Dataset[] datasets;
  
  /**
   * Delegates to refresh so that both fields are set together. A null chart fails in
   * createDatasets with a NullPointerException.
   */
  public DChartSample(Chart2 chart) {
    refresh(chart);
  }


  /**
   * Same as the three-argument form with no margin, so the chart fills the whole width by height
   * image.
   */
  public BufferedImage getImage(int width, int height) {
    return getImage(width, height, 0);
  }
  


  /**
   * Draws into a fresh transparent ARGB image. The chart is laid out in a rectangle inset by
   * spaceAround on each side. Unlike getScaledImage, this method does not check the size first,
   * and BufferedImage throws IllegalArgumentException for a zero or negative width or height. The
   * chart's own back color is not touched here, so any background it draws appears in the image.
   */
  public BufferedImage getImage(int width, int height, int spaceAround) {
    // TYPE_INT_ARGB starts fully transparent, so the margin left by spaceAround stays see-through.
    BufferedImage image = 
      new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

    Graphics2D g2d = image.createGraphics();
    // The inset shrinks each dimension by twice the margin. For example, width 200, height 100 and
    // spaceAround 10 give the rectangle x=10, y=10, w=180, h=80. A margin of half the size or more
    // gives a zero or negative extent.
    chart.drawChartSample(g2d, datasets, new Rectangle2D.Double(spaceAround,
        spaceAround, width - 2*spaceAround, height - 2*spaceAround));
    // use the created graphics object to draw the sample chart in it's bounds
    g2d.dispose();
    // free system resources
      
    return image;
  }

  /**
   * This method draws the current design Chart on a Graphics context. 
   * @param g2d the graphics output context. 
   * @param scale the resolution scale. 
   * A value of 1 means no scaling, a value of 2 scales to the double size.
   * @param chartWidth fixed width of the chart as shown on design.
   * @param chartHeight fixed height of the chart as shown on design.
   */
  public void drawChart(Graphics2D g2d, double scale, int chartWidth, int chartHeight) {
    // Works on a copy of the caller's context, so the scale and rendering hint set below do not
    // leak back to the caller. The dispose at the end releases only this copy, not the caller's
    // graphics.
    g2d = (Graphics2D) g2d.create();
    // Layout happens in chart units of chartWidth by chartHeight, and this scale enlarges the
    // output. With scale 2 and a 300x200 chart, the drawing covers 600x400 device pixels.
    g2d.scale(scale, scale);
    // scale the g2d on the new resolution 
    int nBackColor = chart.getBackColor();
    // The old color is saved first so it can be restored after drawing. Without the restore, the
    // design chart would keep the transparent back color.
    chart.setBackColor(-1);
    // set back color to transparent
    
    g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    // Fractional metrics are switched on just before this call. Text is then measured at the
    // scaled resolution without rounding to whole pixels, so the layout matches the unscaled one.
    chart.drawChartSample(g2d, datasets, new Rectangle2D.Double(0,
        0, chartWidth, chartHeight));
    // calculate the chart with original width/height and not scaled
    // the chart is drawn on the scaled graphics context 
    
    chart.setBackColor(nBackColor);
    // reset chart back color
    g2d.dispose();
    // free system resources
  }

  /**
   * This method draws the current design Chart in a new image buffer with the 
   * chart in original size but scaled to fill the image in a different resolution
   */
  public BufferedImage getScaledImage(int scaledWidth, int scaledHeight, double factor, int chartWidth, int chartHeight) {
    // Non-positive sizes return null instead of an image. Callers must handle a null result.
    if(scaledWidth <= 0 || scaledHeight <= 0) {
      return null;
    }
    
    // The image size and the factor are given separately, and the code does not derive one from
    // the other. For a 100x50 chart with factor 2, the caller must pass 200x100 or the drawing is
    // cropped or leaves empty space.
    BufferedImage image = 
      new BufferedImage(scaledWidth, scaledHeight, BufferedImage.TYPE_INT_ARGB);
    // new scaled image size
    Graphics2D g2d = image.createGraphics();
    // This context comes from the new image and is not shared with anyone, so it is scaled
    // directly without making a copy first.
    g2d.scale(factor, factor);
    // scale the g2d on the new resolution
    int nBackColor = chart.getBackColor();
    // the chart is drawn on a transparent background
    chart.setBackColor(-1);

    // Same layout-then-scale sequence as drawChart: the hint is set, the chart is laid out at
    // chartWidth by chartHeight, and the factor stretches it onto the image.
    g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    chart.drawChartSample(g2d, datasets, new Rectangle2D.Double(0,
        0, chartWidth, chartHeight));
    // calculate the chart with original width/height and not scaled
    // the chart is drawn on the scaled graphics context 
    
    chart.setBackColor(nBackColor);
    // reset chart back color
    g2d.dispose();
    // free system resources
      
    return image;
  }


  
  /**
   * Sets a new chart into this DChartSample and builds its datasets.
   * @param chart the new chart 
   */
  public void refresh(Chart2 chart) {
  	// The chart must be assigned before createDatasets runs, because that method reads the plot
  	// from this field. If the two lines were swapped, the samples would come from the previous
  	// chart, or a NullPointerException would occur on the first call.
  	this.chart = chart;
  	// The whole array is replaced rather than updated in place, so an array returned or used
  	// before this call keeps its old samples.
  	datasets = createDatasets();
  }



  /**
   * Here we get the plot from the chart, we create corresponding sample datasets
   * and return them.
   */
  private Dataset[] createDatasets() {
    // Only two plot shapes produce samples: a single AbstractPlot or a CombinedPlot of
    // AbstractPlots. Any other ChartPlot leaves the result null.
    ChartPlot currPlot = chart.getPlot();
    Dataset[] dataset = null;
    // This test comes before the CombinedPlot test, so a plot that passed both would be treated as
    // a single plot.
    if (currPlot instanceof AbstractPlot) {
      dataset = new Dataset[1];
      dataset[0] = createDataset((AbstractPlot) currPlot);
    } else if (currPlot instanceof CombinedPlot) {
      // The array has one slot per subplot, and each slot i is filled from getPlot(i). The order
      // of samples therefore matches the order of plots that drawChartSample receives.
      dataset = new Dataset[((CombinedPlot) currPlot).size()];
      for (int i = 0; i < dataset.length; i++) {
        dataset[i] = createDataset(((CombinedPlot) currPlot).getPlot(i));
      }
    }

    return dataset;
  }
  
  /**
   * Create the sample dataset for the plot
   * @param plot the plot
   * @return the sample dataset, or null if no sample fits the style and dataset
   */
  private Dataset createDataset(AbstractPlot plot) {
    // Stays null unless one of the style branches below finds a dataset kind it handles. Null is
    // what the caller stores for this plot.
    Dataset dataset = null;
    BaseDataset baseDataset = plot.getDataset();
    ChartStyle style = plot.getStyle();
    // Defaults to false when the plot has no category axis or is of another plot type. Only
    // builders that take a boolean use this flag. Pie, 3D category, polar, XY, bubble and
    // continuous samples ignore axis inversion.
    boolean inverseOrder = false;

    // Standard, Gantt and Stock plots are the only ones whose category axis is read. Each getter
    // may return null, which is why each result is checked before isInverseOrder is called.
    if (plot instanceof StandardPlot) {
      BaseAxis valueAxis = ((StandardPlot) plot).getCategoryAxis();
      if (valueAxis != null) {
        inverseOrder = valueAxis.isInverseOrder();
      }
    } else if (plot instanceof GanttPlot) {
      GroupAxis valueAxis = ((GanttPlot) plot).getCategoryAxis();
      if (valueAxis != null) {
        inverseOrder = valueAxis.isInverseOrder();
      }
    } else if (plot instanceof StockPlot) {
      GroupAxis valueAxis = ((StockPlot) plot).getCategoryAxis();
      if (valueAxis != null) {
        inverseOrder = valueAxis.isInverseOrder();
      }
    }
    // The else-if chain compares the style with equals, so only the first matching style runs.
    // Inside each style, the dataset kind is tested in a fixed order: one or two groups, then for
    // each record, then for all records. A dataset of another kind leaves the result null. The
    // style must be non-null, or this call throws a NullPointerException.
    if (style.equals(BarStyle.BAR2D)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        // One-group and two-group data share a single sample, so the preview does not tell these
        // two kinds apart.
        dataset = SampleDatasets.getCategoryDataset3s3c(inverseOrder);
      } else if (baseDataset instanceof ForEachRecordDataset) {
        dataset = SampleDatasets.getCategoryDataset1s6c(inverseOrder);
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getCategoryDataset6s1c(inverseOrder);
      }
    } else if (style.equals(BarStyle.BAR3D)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.getCategoryDataset3s3c(inverseOrder);
      } else if (baseDataset instanceof ForEachRecordDataset) {
        dataset = SampleDatasets.getCategoryDataset1s6c(inverseOrder);
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getCategoryDataset6s1c(inverseOrder);
      }
    } else if (style.equals(BarStyle.BAR2D_STACKED)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.getCategoryDataset3s3c(inverseOrder);
      } else if (baseDataset instanceof ForEachRecordDataset) {
        // Stacked bars with for-each-record data use getCategoryDataset2s6c rather than the 1s6c
        // sample used for plain bars. The grouped and for-all cases are the same as for plain
        // bars.
        dataset = SampleDatasets.getCategoryDataset2s6c(inverseOrder);
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getCategoryDataset6s1c(inverseOrder);
      }
    } else if (style.equals(BarStyle.BAR3D_STACKED)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.getCategoryDataset3s3c(inverseOrder);
      } else if (baseDataset instanceof ForEachRecordDataset) {
        dataset = SampleDatasets.getCategoryDataset2s6c(inverseOrder);
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getCategoryDataset6s1c(inverseOrder);
      }
    } else if (style.equals(BarStyle.BAR2D_PERCENT)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        // Percent styles use the 100p builders for grouped and for-each-record data.
        // For-all-records data falls back to the same 6s1c sample as the non-percent bars.
        dataset = SampleDatasets.getCategoryDataset3s3c100p(inverseOrder);
      } else if (baseDataset instanceof ForEachRecordDataset) {
        dataset = SampleDatasets.getCategoryDataset2s6c100p(inverseOrder);
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getCategoryDataset6s1c(inverseOrder);
      }
    } else if (style.equals(BarStyle.BAR3D_PERCENT)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.getCategoryDataset3s3c100p(inverseOrder);
      } else if (baseDataset instanceof ForEachRecordDataset) {
    	dataset = SampleDatasets.getCategoryDataset2s6c100p(inverseOrder);
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getCategoryDataset6s1c(inverseOrder);
      }
    } else if (style.equals(LineStyle.LINE)) {
        if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
          // Line styles take their for-all-records sample from getCategoryDataset2s2c. Plain lines
          // use the 3s10c and 1s6c samples, while the stacked and percent variants below switch to
          // the 7cStacked builders.
          dataset = SampleDatasets.getCategoryDataset3s10c(inverseOrder);
        } else if (baseDataset instanceof ForEachRecordDataset) {
          dataset = SampleDatasets.getCategoryDataset1s6c(inverseOrder);
        } else if (baseDataset instanceof ForAllRecordsDataset) {
          dataset = SampleDatasets.getCategoryDataset2s2c(inverseOrder);
        }
    } else if (style.equals(LineStyle.LINE_STACKED)) {
        if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
          // Stacked and stacked-marker lines share these builders. The percent variants use the
          // matching Stacked100p versions.
          dataset = SampleDatasets.getCategoryDataset3s7cStacked(inverseOrder);
        } else if (baseDataset instanceof ForEachRecordDataset) {
          dataset = SampleDatasets.getCategoryDataset2s7cStacked(inverseOrder);
        } else if (baseDataset instanceof ForAllRecordsDataset) {
          dataset = SampleDatasets.getCategoryDataset2s2c(inverseOrder);
        }
    } else if (style.equals(LineStyle.LINE_PERCENT)) {
        if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
          dataset = SampleDatasets.getCategoryDataset3s7cStacked100p(inverseOrder);
        } else if (baseDataset instanceof ForEachRecordDataset) {
          dataset = SampleDatasets.getCategoryDataset2s7cStacked100p(inverseOrder);
        } else if (baseDataset instanceof ForAllRecordsDataset) {
          dataset = SampleDatasets.getCategoryDataset2s2c(inverseOrder);
        }
    } else if (style.equals(LineStyle.LINE_MARKER)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.getCategoryDataset3s10c(inverseOrder);
      } else if (baseDataset instanceof ForEachRecordDataset) {
        dataset = SampleDatasets.getCategoryDataset1s6c(inverseOrder);
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getCategoryDataset2s2c(inverseOrder);
      }
    } else if (style.equals(LineStyle.LINE_MARKER_STACKED)) {
    if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.getCategoryDataset3s7cStacked(inverseOrder);
      } else if (baseDataset instanceof ForEachRecordDataset) {
    	dataset = SampleDatasets.getCategoryDataset2s7cStacked(inverseOrder);
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getCategoryDataset2s2c(inverseOrder);
      }
    } else if (style.equals(LineStyle.LINE_MARKER_PERCENT)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.getCategoryDataset3s7cStacked100p(inverseOrder);
      } else if (baseDataset instanceof ForEachRecordDataset) {
        dataset = SampleDatasets.getCategoryDataset2s7cStacked100p(inverseOrder);
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getCategoryDataset2s2c(inverseOrder);
      }
    }else if (style.equals(AreaStyle.AREA2D_STACKED)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        // 2D and 3D stacked areas get the same samples as the plain line styles. Only the percent
        // variants use the 100p builders, for grouped and for-each-record data.
        dataset = SampleDatasets.getCategoryDataset3s10c(inverseOrder);
      } else if (baseDataset instanceof ForEachRecordDataset) {
        dataset = SampleDatasets.getCategoryDataset1s6c(inverseOrder);
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getCategoryDataset2s2c(inverseOrder);
      }
    } else if (style.equals(AreaStyle.AREA2D_PERCENT)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.getCategoryDataset3s10c100p(inverseOrder);
      } else if (baseDataset instanceof ForEachRecordDataset) {
        dataset = SampleDatasets.getCategoryDataset2s6c100p(inverseOrder);
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getCategoryDataset2s2c(inverseOrder);
      }
    } else if (style.equals(AreaStyle.AREA3D_STACKED)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.getCategoryDataset3s10c(inverseOrder);
      } else if (baseDataset instanceof ForEachRecordDataset) {
        dataset = SampleDatasets.getCategoryDataset1s6c(inverseOrder);
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getCategoryDataset2s2c(inverseOrder);
      }
    } else if (style.equals(AreaStyle.AREA3D_PERCENT)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.getCategoryDataset3s10c100p(inverseOrder);
      } else if (baseDataset instanceof ForEachRecordDataset) {
        dataset = SampleDatasets.getCategoryDataset2s6c100p(inverseOrder);
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getCategoryDataset2s2c(inverseOrder);
      }
    } else if (style.equals(PieStyle.PIE2D)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        // Every pie and ring style gets the same getPieDataset5s sample for all three dataset
        // kinds. The dataset tests only keep other dataset kinds from producing a sample.
        dataset = SampleDatasets.getPieDataset5s();
      } else if (baseDataset instanceof ForEachRecordDataset) {
        dataset = SampleDatasets.getPieDataset5s();
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getPieDataset5s();
      }
    } else if (style.equals(PieStyle.PIE3D)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.getPieDataset5s();
      } else if (baseDataset instanceof ForEachRecordDataset) {
        dataset = SampleDatasets.getPieDataset5s();
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getPieDataset5s();
      }
    } else if (style.equals(MultiplePieStyle.PIE3D_MULTIPLE)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        // The multiple-pie style takes a category sample, getCategoryDataset3s5c, instead of a pie
        // sample. This holds for all three dataset kinds.
        dataset = SampleDatasets.getCategoryDataset3s5c();
      } else if (baseDataset instanceof ForEachRecordDataset) {
        dataset = SampleDatasets.getCategoryDataset3s5c();
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getCategoryDataset3s5c();
      }
    } else if (style.equals(PieStyle.RING2D)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.getPieDataset5s();
      } else if (baseDataset instanceof ForEachRecordDataset) {
        dataset = SampleDatasets.getPieDataset5s();
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getPieDataset5s();
      }
    } else if (style.equals(PieStyle.RING3D)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.getPieDataset5s();
      } else if (baseDataset instanceof ForEachRecordDataset) {
        dataset = SampleDatasets.getPieDataset5s();
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getPieDataset5s();
      }
    } else if (style.equals(Chart3DStyle.BAR)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        // For the 3D shape styles, grouped data takes the 3D category sample, which has no
        // inverse-order argument. The for-each and for-all cases reuse the flagged 1s6c and 6s1c
        // bar samples.
        dataset = SampleDatasets.get3DCategoryDataset3s3c();
      } else if (baseDataset instanceof ForEachRecordDataset) {
        dataset = SampleDatasets.getCategoryDataset1s6c(inverseOrder);
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getCategoryDataset6s1c(inverseOrder);
      }
    } else if (style.equals(Chart3DStyle.PYRAMID)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.get3DCategoryDataset3s3c();
      } else if (baseDataset instanceof ForEachRecordDataset) {
    	dataset = SampleDatasets.getCategoryDataset1s6c(inverseOrder);
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getCategoryDataset6s1c(inverseOrder);
      }
    } else if (style.equals(Chart3DStyle.OCTAGON)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.get3DCategoryDataset3s3c();
      } else if (baseDataset instanceof ForEachRecordDataset) {
    	dataset = SampleDatasets.getCategoryDataset1s6c(inverseOrder);
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getCategoryDataset6s1c(inverseOrder);
      }
    } else if (style.equals(Chart3DStyle.CUTCORNER)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.get3DCategoryDataset3s3c();
      } else if (baseDataset instanceof ForEachRecordDataset) {
    	dataset = SampleDatasets.getCategoryDataset1s6c(inverseOrder);
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getCategoryDataset6s1c(inverseOrder);
      }
    } else if (style.equals(Chart3DStyle.CYLINDER)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.get3DCategoryDataset3s3c();
      } else if (baseDataset instanceof ForEachRecordDataset) {
    	dataset = SampleDatasets.getCategoryDataset1s6c(inverseOrder);
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getCategoryDataset6s1c(inverseOrder);
      }
    } else if (style.equals(Chart3DStyle.CONE)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.get3DCategoryDataset3s3c();
      } else if (baseDataset instanceof ForEachRecordDataset) {
    	dataset = SampleDatasets.getCategoryDataset1s6c(inverseOrder);
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getCategoryDataset6s1c(inverseOrder);
      }
    } else if (style.equals(Chart3DStyle.SURFACE)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
          dataset = SampleDatasets.get3DCategoryDataset3s3c();
        } else if (baseDataset instanceof ForEachRecordDataset) {
      	// Surface styles use the flagged 2s6c sample for for-each-record data and the unflagged
      	// 6s2c sample for for-all-records data.
      	dataset = SampleDatasets.getCategoryDataset2s6c(inverseOrder);
        } else if (baseDataset instanceof ForAllRecordsDataset) {
          dataset = SampleDatasets.getCategoryDataset6s2c();
        } 
    } else if (style.equals(Chart3DStyle.SURFACE_SOLID)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
          dataset = SampleDatasets.get3DCategoryDataset3s3c();
        } else if (baseDataset instanceof ForEachRecordDataset) {
      	dataset = SampleDatasets.getCategoryDataset2s6c(inverseOrder);
        } else if (baseDataset instanceof ForAllRecordsDataset) {
          dataset = SampleDatasets.getCategoryDataset6s2c();
        } 
    } else if (style.equals(Chart3DStyle.SURFACE_HONEYCOMB)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
          dataset = SampleDatasets.get3DCategoryDataset3s3c();
        } else if (baseDataset instanceof ForEachRecordDataset) {
      	dataset = SampleDatasets.getCategoryDataset2s6c(inverseOrder);
        } else if (baseDataset instanceof ForAllRecordsDataset) {
          dataset = SampleDatasets.getCategoryDataset6s2c();
        }
    } else if (style.equals(XYStyle.SCATTER)) {
      // Scatter and bubble test the XY dataset classes instead of the category ones. All three XY
      // kinds map to the same sample.
      if (baseDataset instanceof XYOneGroupDataset) {
        dataset = SampleDatasets.getXYLog();
      } else if (baseDataset instanceof XYForEachRecordDataset) {
        dataset = SampleDatasets.getXYLog();
      } else if (baseDataset instanceof XYForAllRecordsDataset) {
        dataset = SampleDatasets.getXYLog();
      }
    } else if (style.equals(PolarStyle.POLAR)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        // Polar styles ignore both the dataset kind and the axis flag. Plain polar always uses
        // getPolarDataset, and stacked polar always uses getPolarDataset2.
        dataset = SampleDatasets.getPolarDataset();
      } else if (baseDataset instanceof ForEachRecordDataset) {
    	dataset = SampleDatasets.getPolarDataset();
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getPolarDataset();
      }
    } else if (style.equals(PolarStyle.POLAR_STACKED)) {
        if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
          dataset = SampleDatasets.getPolarDataset2();
        } else if (baseDataset instanceof ForEachRecordDataset) {
      	dataset = SampleDatasets.getPolarDataset2();
        } else if (baseDataset instanceof ForAllRecordsDataset) {
          dataset = SampleDatasets.getPolarDataset2();
        }
    } else if (style.equals(XYStyle.BUBBLE)) {
      if (baseDataset instanceof XYOneGroupDataset) {
        dataset = SampleDatasets.getXYZDataset5s();
      } else if (baseDataset instanceof XYForEachRecordDataset) {
        dataset = SampleDatasets.getXYZDataset5s();
      } else if (baseDataset instanceof XYForAllRecordsDataset) {
        dataset = SampleDatasets.getXYZDataset5s();
      }
    } else if (style.equals(StockStyle.STOCK_HIGH_LOW)) {
      // Stock styles test the Stock dataset classes. One-group data takes the 2s5c high-low
      // sample, and both record-based kinds take 1s5c.
      if (baseDataset instanceof StockOneGroupDataset) {
        dataset = SampleDatasets.getHighLowDataset2s5c(inverseOrder);
      } else if (baseDataset instanceof StockForEachRecordDataset) {
        dataset = SampleDatasets.getHighLowDataset1s5c(inverseOrder);
      } else if (baseDataset instanceof StockForAllRecordsDataset) {
        dataset = SampleDatasets.getHighLowDataset1s5c(inverseOrder);
      }
    } else if (style.equals(StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE)) {
      if (baseDataset instanceof StockOneGroupDataset) {
        dataset = SampleDatasets.getHighLowDataset2s5c(inverseOrder);
      } else if (baseDataset instanceof StockForEachRecordDataset) {
        dataset = SampleDatasets.getHighLowDataset1s5c(inverseOrder);
      } else if (baseDataset instanceof StockForAllRecordsDataset) {
        dataset = SampleDatasets.getHighLowDataset1s5c(inverseOrder);
      }
    }else if (style.equals(Chart3DStyle.FLOATING_CUBES)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.get3DCategoryDataset3s3c();
      } else if (baseDataset instanceof ForEachRecordDataset) {
    	dataset = SampleDatasets.getCategoryDataset1s6c(inverseOrder);
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getCategoryDataset6s1c(inverseOrder);
      }
    } else if (style.equals(Chart3DStyle.AREA_CONNECTED_SERIES)) {
        if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
          dataset = SampleDatasets.get3DCategoryDataset3s3c();
        } else if (baseDataset instanceof ForEachRecordDataset) {
        // The connected-area styles map for-each-record data to 6s2c and for-all-records data to
        // the flagged 2s6c. This is the reverse of the surface styles above.
        dataset = SampleDatasets.getCategoryDataset6s2c();
        } else if (baseDataset instanceof ForAllRecordsDataset) {
          dataset = SampleDatasets.getCategoryDataset2s6c(inverseOrder);
        } 
    } else if (style.equals(Chart3DStyle.AREA_CONNECTED_GROUPS)) {
        if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
          dataset = SampleDatasets.get3DCategoryDataset3s3c();
        } else if (baseDataset instanceof ForEachRecordDataset) {
        dataset = SampleDatasets.getCategoryDataset6s2c();
        } else if (baseDataset instanceof ForAllRecordsDataset) {
          dataset = SampleDatasets.getCategoryDataset2s6c(inverseOrder);
        } 
    } else if (style.equals(GanttStyle.GANTT)) {
      // Gantt handles only one-group, two-group and for-each-record Gantt datasets, all with the
      // same sample. No other dataset kind has a branch here, so any other kind leaves the result
      // null.
      if (baseDataset instanceof GanttOneGroupDataset || baseDataset instanceof GanttTwoGroupsDataset) {
        dataset = SampleDatasets.getGanttDataset3s(inverseOrder);
      } else if (baseDataset instanceof GanttForEachRecordDataset) {
        dataset = SampleDatasets.getGanttDataset3s(inverseOrder);
      }
    }
    // The continuous styles are checked with separate if statements after the chain, not as more
    // else-if branches. A match here therefore replaces whatever the chain assigned. For each of
    // them, grouped data gets the SinusCosinus sample and both record-based kinds get the Sinus
    // sample.
    if (style.equals(ContinuousBarStyle.BAR_NUMBER)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.getIntervalDatasetSinusCosinus();
      } else if (baseDataset instanceof ForEachRecordDataset) {
        dataset = SampleDatasets.getIntervalDatasetSinus();
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getIntervalDatasetSinus();
      } 
  }
    // The date variants use the IntervalDate builders, and the number variants use the Interval
    // builders. The dataset-kind split is the same for both.
    if (style.equals(ContinuousBarStyle.BAR_DATE)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.getIntervalDateDatasetSinusCosinus();
      } else if (baseDataset instanceof ForEachRecordDataset) {
        dataset = SampleDatasets.getIntervalDateDatasetSinus();
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getIntervalDateDatasetSinus();
      } 
  }
    if (style.equals(ContinuousLineStyle.LINE_NUMBER)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.getIntervalDatasetSinusCosinus();
      } else if (baseDataset instanceof ForEachRecordDataset) {
        dataset = SampleDatasets.getIntervalDatasetSinus();
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getIntervalDatasetSinus();
      } 
  }
    if (style.equals(ContinuousLineStyle.LINE_DATE)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.getIntervalDateDatasetSinusCosinus();
      } else if (baseDataset instanceof ForEachRecordDataset) {
        dataset = SampleDatasets.getIntervalDateDatasetSinus();
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getIntervalDateDatasetSinus();
      } 
  }
    // Continuous areas take TableXY samples instead of interval samples. The grouped versus
    // record-based split is the same as for continuous bars and lines.
    if (style.equals(ContinuousAreaStyle.AREA_NUMBER)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.getTableXYDatasetSinusCosinus();
      } else if (baseDataset instanceof ForEachRecordDataset) {
        dataset = SampleDatasets.getTableXYDatasetSinus();
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getTableXYDatasetSinus();
      } 
  }
    if (style.equals(ContinuousAreaStyle.AREA_DATE)) {
      if (baseDataset instanceof OneGroupDataset || baseDataset instanceof TwoGroupsDataset) {
        dataset = SampleDatasets.getTableDateXYDatasetSinusCosinus();
      } else if (baseDataset instanceof ForEachRecordDataset) {
        dataset = SampleDatasets.getTableDateXYDatasetSinus();
      } else if (baseDataset instanceof ForAllRecordsDataset) {
        dataset = SampleDatasets.getTableDateXYDatasetSinus();
      } 
  }
    
    // May be null, either when no style branch matched or when the matched style did not handle
    // this dataset kind.
    return dataset;
  }  
  
  
  
  
  /**
   * Static, so it needs no chart or instance. It returns the same 3D category sample that the 3D
   * styles use for grouped data.
   */
  public static CategoryDataset getSample3DDataset() {
    return SampleDatasets.get3DCategoryDataset3s3c();
  }  
}
