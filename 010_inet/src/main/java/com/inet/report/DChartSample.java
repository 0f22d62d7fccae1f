/*
 * Renders a chart with generated sample data in place of report data, either as new images or onto
 * a caller's Graphics2D. refresh stores the chart and builds one sample dataset per plot, chosen
 * from the plot's chart style and the class of its dataset model. Every draw method then passes
 * that cached array to the chart's drawWithDatasets. The datasets are built only in refresh, so a
 * later change to the chart's plot, style or data model shows up only after refresh is called
 * again. The scaled draw paths briefly change the chart's background color and set it back, so the
 * chart object is state shared with every draw.
 */
package com.inet.report;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import com.inet.report.chart.ChartDatasetFactory;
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
 * Holds one chart and the sample datasets built for it; both fields are set together by refresh,
 * which the constructor also calls.
 */
public class DChartSample {

    /**
     * The chart to draw; drawChart and getScaledImage replace its background color for the length
     * of a draw, so the object is modified while drawing even though it ends with its earlier
     * value.
     */
    private Chart2 chart;

    /**
     * Sample data, one entry per plot: a single entry for a plain plot, or entry i for sub-plot i
     * of a combined plot. It is null when the plot is of neither kind, and an entry is null when
     * no style and model rule matched for that plot.
     */
    private Dataset[] datasets;

    /**
     * Delegates to refresh so the datasets exist before any draw call; the chart must already
     * carry its plot, since the sample data is chosen from it here.
     */
    public DChartSample( Chart2 chart ) {
        refresh( chart );
    }

    /**
     * Same as the three-argument form with no margin, so the chart fills the whole image of width
     * by height pixels.
     */
    public BufferedImage getImage( int width, int height ) {
        return getImage( width, height, 0 );
    }

    /**
     * Draws into a new ARGB image and leaves the chart's own background color in place, unlike the
     * scaled draw methods. The chart area is inset by offset on every side: width 200, height 100
     * and offset 10 give the rectangle at 10,10 of size 180 by 80. Width and height must be
     * positive, because BufferedImage rejects a zero or negative size, and this method has no
     * null-return guard like getScaledImage.
     */
    public BufferedImage getImage( int width, int height, int offset ) {
        BufferedImage bufferedImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = bufferedImage.createGraphics();

        // The inset area stays positive only while offset is less than half of each side; with
        // width 30 and offset 20 the rectangle width becomes -10.
        chart.drawWithDatasets( g, datasets, new Rectangle2D.Double( offset, offset, width - ( offset * 2 ),
                height - ( offset * 2 ) ) );

        // Releases the graphics context created above; the returned image keeps the drawn pixels.
        g.dispose();
        // A new image is created on each call and handed to the caller; nothing is cached between
        // calls.
        return bufferedImage;
    }

    /**
     * Scales g2 by zoomFactor before drawing, so width and height are in unscaled chart units. For
     * example, zoom 2 with a 100 by 50 chart covers 200 by 50 * 2 device pixels. A copy of g2 is
     * scaled and disposed at the end, so the caller's g2 stays unchanged.
     */
    public void drawChart( Graphics2D g2, double zoomFactor, int width, int height ) {
        // Working on a copy keeps the scale and the rendering hint set below from leaking into the
        // caller's context.
        g2 = (Graphics2D) g2.create();
        g2.scale( zoomFactor, zoomFactor );

        int backColor = chart.getBackColor(); //save color
        // The -1 value is in effect only for this draw; the saved value is written back right
        // after drawWithDatasets returns, so callers later see the chart's background unchanged.
        chart.setBackColor( -1 ); //temporarily set background

        // Fractional font metrics keep text widths from being rounded to whole pixels, so labels
        // keep their proportions when the context is scaled by zoomFactor.
        g2.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
        // The rectangle is in unscaled units; the scale on g2 maps it to zoomFactor times that
        // size on the device.
        chart.drawWithDatasets( g2, datasets, new Rectangle2D.Double( 0, 0, width, height ) );

        chart.setBackColor( backColor ); //reset color

        g2.dispose();
    }

    /**
     * Renders the chart laid out at origWidth by origHeight and magnified by zoom into a new image
     * of width by height pixels. For zoom 1.5 and an original 200 by 100, the chart covers 300 by
     * 150 pixels, so width 300 and height 150 fit it exactly. A smaller image clips the right and
     * bottom, and a larger one leaves transparent space. Returns null instead of throwing when
     * either target side is zero or negative.
     */
    public BufferedImage getScaledImage( int width, int height, double zoom, int origWidth, int origHeight ) {
        // Checked before allocating, since BufferedImage throws IllegalArgumentException for a
        // non-positive size.
        if ( width <= 0 || height <= 0 ) {
            return null;
        }
        BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = image.createGraphics();

        // Applied before drawing so the chart rectangle, given in original units, is enlarged by
        // zoom in the image.
        g.scale( zoom, zoom );

        int backColor = chart.getBackColor(); //save color
        // As in drawChart, the background is swapped only for the draw and restored once drawing
        // returns.
        chart.setBackColor( -1 ); //temporarily set background

        // Same fractional-metrics setting as drawChart, so both scaled paths lay out text alike.
        g.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON );
        // origWidth and origHeight, not width and height, size the layout: the chart is laid out
        // as at its original size and only then magnified.
        chart.drawWithDatasets( g, datasets, new Rectangle2D.Double( 0, 0, origWidth, origHeight ) );

        chart.setBackColor( backColor );

        // The context was created for this image only, so disposing it here does not touch any
        // caller's graphics.
        g.dispose();
        return image;
    }

    /**
     * Sets the chart and recreates the sample datasets for its plots.
     * 
     * @param chart the chart to draw
     */
    public void refresh( Chart2 chart ) {
        // Stored before createDatasets runs, because that method reads the plot from this field.
        this.chart = chart;
        // Replaces the whole array, so sample data built for the previous chart is dropped.
        datasets = createDatasets();
    }

    /**
     * Builds the per-plot sample array read by every draw method. A plain plot gives a one-element
     * array. A combined plot gives one entry per sub-plot in the same index order as getPlot(i),
     * so a combined plot of 3 sub-plots yields 3 entries. Any other plot object, or a null plot,
     * since instanceof is false for null, leaves the result null.
     */
    private Dataset[] createDatasets() {
        ChartPlot plot = chart.getPlot();
        Dataset[] set = null;
        if ( plot instanceof AbstractPlot ) {
            set = new Dataset[1];
            set[0] = createDataset( (AbstractPlot)plot );
        } else if ( plot instanceof CombinedPlot ) {
            // size() fixes the array length once; each sub-plot is then fetched by the same index
            // it is stored under.
            set = new Dataset[( (CombinedPlot)plot ).size()];
            for ( int i = 0; i < set.length; i++ ) {
                set[i] = createDataset( ( (CombinedPlot)plot ).getPlot( i ) );
            }
        }
        return set;
    }

    /**
     * Chooses a sample dataset from the plot's chart style, tested against a fixed list of style
     * constants, and from the runtime class of the plot's dataset model. Where the plot type has a
     * category axis, its order flag goes to the factory methods that take one, so sample
     * categories run in the direction the axis draws them. Returns null if the style matches no
     * branch or the model is none of the classes tested for that style. The style must not be
     * null, because equals is called on it.
     */
    private Dataset createDataset( AbstractPlot plot ) {
        Dataset set = null;
        BaseDataset model = plot.getDataset();
        //create dataset depending on the dataset and style of plot
        ChartStyle style = plot.getStyle();

        // Stays at normal order for plot types other than the three tested below, and when their
        // category axis is null.
        boolean inverseOrder = false;

        // Only standard, Gantt and stock plots are asked for a category axis, and each is read the
        // same way.
        if ( plot instanceof StandardPlot ) {
            BaseAxis catAxis = ( (StandardPlot)plot ).getCategoryAxis();
            if ( catAxis != null )
                inverseOrder = catAxis.isInverseOrder();
        } else if ( plot instanceof GanttPlot ) {
            GroupAxis catAxis = ( ( (GanttPlot)plot ).getCategoryAxis() );
            if ( catAxis != null )
                inverseOrder = catAxis.isInverseOrder();
        } else if ( plot instanceof StockPlot ) {
            GroupAxis catAxis = ( ( (StockPlot)plot ).getCategoryAxis() );
            if ( catAxis != null )
                inverseOrder = catAxis.isInverseOrder();
        }

        // Most style branches test the model in the same order: grouped models first, then
        // per-record, then all-records, and a model of any other class leaves set null. The 2D and
        // 3D bar styles map to the same samples.
        if ( style.equals( BarStyle.BAR2D ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createBarGroupSample( inverseOrder );
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createBarForAllRecordsSample( inverseOrder );
            }
        } else if ( style.equals( BarStyle.BAR3D ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createBarGroupSample( inverseOrder );
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createBarForAllRecordsSample( inverseOrder );
            }
        } else if ( style.equals( BarStyle.BAR2D_STACKED ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createBarGroupSample( inverseOrder );
            } else if ( model instanceof ForEachRecordDataset ) {
                // Stacked bars differ from plain bars only for per-record models, which get the
                // stacked per-record sample; grouped and all-records models share the plain bar
                // samples.
                set = ChartDatasetFactory.createStackedForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createBarForAllRecordsSample( inverseOrder );
            }
        } else if ( style.equals( BarStyle.BAR3D_STACKED ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createBarGroupSample( inverseOrder );
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createStackedForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createBarForAllRecordsSample( inverseOrder );
            }
        } else if ( style.equals( BarStyle.BAR2D_PERCENT ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                // Percent bars use percent samples for grouped and per-record models, while
                // all-records models still get the plain all-records bar sample.
                set = ChartDatasetFactory.createPercentBarGroupSample( inverseOrder );
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createPercentForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createBarForAllRecordsSample( inverseOrder );
            }
        } else if ( style.equals( BarStyle.BAR3D_PERCENT ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createPercentBarGroupSample( inverseOrder );
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createPercentForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createBarForAllRecordsSample( inverseOrder );
            }
        } else if ( style.equals( LineStyle.LINE ) ) {
            // Plain line styles use the line group sample and the line all-records sample, with
            // the generic per-record sample shared with bars in between.
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createLineGroupSample( inverseOrder );
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createLineForAllRecordsSample( inverseOrder );
            }
        } else if ( style.equals( LineStyle.LINE_STACKED ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                // Stacked line styles use stacked samples for grouped and per-record models but
                // the plain all-records line sample.
                set = ChartDatasetFactory.createStackedLineGroupSample( inverseOrder );
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createStackedLineForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createLineForAllRecordsSample( inverseOrder );
            }
        } else if ( style.equals( LineStyle.LINE_PERCENT ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createPercentLineGroupSample( inverseOrder );
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createPercentLineForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createLineForAllRecordsSample( inverseOrder );
            }
        } else if ( style.equals( LineStyle.LINE_MARKER ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                // The marker line variants repeat the choices of the plain, stacked and percent
                // line styles above exactly.
                set = ChartDatasetFactory.createLineGroupSample( inverseOrder );
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createLineForAllRecordsSample( inverseOrder );
            }
        } else if ( style.equals( LineStyle.LINE_MARKER_STACKED ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createStackedLineGroupSample( inverseOrder );
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createStackedLineForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createLineForAllRecordsSample( inverseOrder );
            }
        } else if ( style.equals( LineStyle.LINE_MARKER_PERCENT ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createPercentLineGroupSample( inverseOrder );
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createPercentLineForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createLineForAllRecordsSample( inverseOrder );
            }
        } else if ( style.equals( AreaStyle.AREA2D_STACKED ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                // Stacked area styles, 2D and 3D alike, reuse the plain line samples and the
                // generic per-record sample.
                set = ChartDatasetFactory.createLineGroupSample( inverseOrder );
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createLineForAllRecordsSample( inverseOrder );
            }
        } else if ( style.equals( AreaStyle.AREA2D_PERCENT ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                // Percent area styles use the percent area sample for grouped models and the
                // percent per-record sample shared with percent bars.
                set = ChartDatasetFactory.createPercentAreaGroupSample( inverseOrder );
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createPercentForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createLineForAllRecordsSample( inverseOrder );
            }
        } else if ( style.equals( AreaStyle.AREA3D_STACKED ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createLineGroupSample( inverseOrder );
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createLineForAllRecordsSample( inverseOrder );
            }
        } else if ( style.equals( AreaStyle.AREA3D_PERCENT ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createPercentAreaGroupSample( inverseOrder );
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createPercentForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createLineForAllRecordsSample( inverseOrder );
            }
        } else if ( style.equals( PieStyle.PIE2D ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                // Pie and ring styles, 2D and 3D, ignore both the model kind and the axis order:
                // each of the three model kinds gets the same pie sample, while other model
                // classes still get null.
                set = ChartDatasetFactory.createPieSample();
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createPieSample();
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createPieSample();
            }
        } else if ( style.equals( PieStyle.PIE3D ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createPieSample();
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createPieSample();
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createPieSample();
            }
        } else if ( style.equals( MultiplePieStyle.PIE3D_MULTIPLE ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                // The multiple-pie style likewise returns one sample for all three model kinds.
                set = ChartDatasetFactory.createMultiplePieSample();
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createMultiplePieSample();
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createMultiplePieSample();
            }
        } else if ( style.equals( PieStyle.RING2D ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createPieSample();
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createPieSample();
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createPieSample();
            }
        } else if ( style.equals( PieStyle.RING3D ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createPieSample();
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createPieSample();
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createPieSample();
            }
        } else if ( style.equals( Chart3DStyle.BAR ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                // The 3D shape styles use the factory's 3D sample for grouped models, which takes
                // no order flag, and the bar samples for record-based models.
                set = ChartDatasetFactory.createSample3DDataset();
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createBarForAllRecordsSample( inverseOrder );
            }
        } else if ( style.equals( Chart3DStyle.PYRAMID ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createSample3DDataset();
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createBarForAllRecordsSample( inverseOrder );
            }
        } else if ( style.equals( Chart3DStyle.OCTAGON ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createSample3DDataset();
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createBarForAllRecordsSample( inverseOrder );
            }
        } else if ( style.equals( Chart3DStyle.CUTCORNER ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createSample3DDataset();
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createBarForAllRecordsSample( inverseOrder );
            }
        } else if ( style.equals( Chart3DStyle.CYLINDER ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createSample3DDataset();
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createBarForAllRecordsSample( inverseOrder );
            }
        } else if ( style.equals( Chart3DStyle.CONE ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createSample3DDataset();
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createBarForAllRecordsSample( inverseOrder );
            }
        } else if ( style.equals( Chart3DStyle.SURFACE ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createSample3DDataset();
            } else if ( model instanceof ForEachRecordDataset ) {
                // Surface styles pair per-record models with the stacked per-record sample and
                // all-records models with the surface sample.
                set = ChartDatasetFactory.createStackedForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createSurfaceSample();
            }
        } else if ( style.equals( Chart3DStyle.SURFACE_SOLID ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createSample3DDataset();
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createStackedForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createSurfaceSample();
            }
        } else if ( style.equals( Chart3DStyle.SURFACE_HONEYCOMB ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createSample3DDataset();
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createStackedForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createSurfaceSample();
            }
        } else if ( style.equals( XYStyle.SCATTER ) ) {
            if ( model instanceof XYOneGroupDataset ) {
                // Scatter and bubble test for the XY model classes instead of the category ones,
                // so a model matching none of those three XY classes yields null here.
                set = ChartDatasetFactory.createScatterSample();
            } else if ( model instanceof XYForEachRecordDataset ) {
                set = ChartDatasetFactory.createScatterSample();
            } else if ( model instanceof XYForAllRecordsDataset ) {
                set = ChartDatasetFactory.createScatterSample();
            }
        }
        else if ( style.equals( PolarStyle.POLAR ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                // Polar styles ignore the axis order and give one sample for any of the three
                // category model kinds.
                set = ChartDatasetFactory.createPolarSample();
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createPolarSample();
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createPolarSample();
            }
        }
        else if ( style.equals( PolarStyle.POLAR_STACKED ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createStackedPolarSample();
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createStackedPolarSample();
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createStackedPolarSample();
            }
        }
        else if ( style.equals( XYStyle.BUBBLE ) ) {
            if ( model instanceof XYOneGroupDataset ) {
                set = ChartDatasetFactory.createBubbleSample();
            } else if ( model instanceof XYForEachRecordDataset ) {
                set = ChartDatasetFactory.createBubbleSample();
            } else if ( model instanceof XYForAllRecordsDataset ) {
                set = ChartDatasetFactory.createBubbleSample();
            }
        } else if ( style.equals( StockStyle.STOCK_HIGH_LOW ) ) {
            if ( model instanceof StockOneGroupDataset ) {
                // Stock styles test the stock model classes: grouped stock models get the group
                // sample, and both record-based kinds share the records sample.
                set = ChartDatasetFactory.createStockGroupSample( inverseOrder );
            } else if ( model instanceof StockForEachRecordDataset ) {
                set = ChartDatasetFactory.createStockRecordsSample( inverseOrder );
            } else if ( model instanceof StockForAllRecordsDataset ) {
                set = ChartDatasetFactory.createStockRecordsSample( inverseOrder );
            }
        } else if ( style.equals( StockStyle.STOCK_HIGH_LOW_OPEN_CLOSE ) ) {
            if ( model instanceof StockOneGroupDataset ) {
                // High-low-open-close receives the same samples as the high-low style.
                set = ChartDatasetFactory.createStockGroupSample( inverseOrder );
            } else if ( model instanceof StockForEachRecordDataset ) {
                set = ChartDatasetFactory.createStockRecordsSample( inverseOrder );
            } else if ( model instanceof StockForAllRecordsDataset ) {
                set = ChartDatasetFactory.createStockRecordsSample( inverseOrder );
            }
        } else if ( style.equals( Chart3DStyle.FLOATING_CUBES ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                // Floating cubes follow the same mapping as the other 3D shape styles.
                set = ChartDatasetFactory.createSample3DDataset();
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createForEachRecordSample( inverseOrder );
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createBarForAllRecordsSample( inverseOrder );
            }
        } else if ( style.equals( Chart3DStyle.AREA_CONNECTED_SERIES ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createSample3DDataset();
            } else if ( model instanceof ForEachRecordDataset ) {
                // The connected-area styles map per-record models to the surface sample and
                // all-records models to the stacked per-record sample.
                set = ChartDatasetFactory.createSurfaceSample();
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createStackedForEachRecordSample( inverseOrder );
            }
        } else if ( style.equals( Chart3DStyle.AREA_CONNECTED_GROUPS ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createSample3DDataset();
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createSurfaceSample();
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createStackedForEachRecordSample( inverseOrder );
            }
        } else if ( style.equals( GanttStyle.GANTT ) ) {
            if ( model instanceof GanttOneGroupDataset || model instanceof GanttTwoGroupsDataset ) {
                // Gantt tests only the Gantt grouped and per-record model classes and has no
                // all-records branch, so any other model leaves set null.
                set = ChartDatasetFactory.createGanttSample( inverseOrder );
            } else if ( model instanceof GanttForEachRecordDataset ) {
                set = ChartDatasetFactory.createGanttSample( inverseOrder );
            }
        }
        // These continuous-axis checks are separate if statements after the else-if chain, so they
        // run whatever the chain did. When the style equals one of them, its assignment replaces
        // any earlier value of set, and a model matching none of its three tests leaves the
        // earlier value in place.
        if ( style.equals( ContinuousBarStyle.BAR_NUMBER ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                // Number-axis bars and lines share the number samples: grouped models get the
                // group sample and record-based models the records sample; none of these take the
                // order flag.
                set = ChartDatasetFactory.createNumberGroupSample();
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createNumberRecordsSample();
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createNumberRecordsSample();
            }

        }
        if ( style.equals( ContinuousBarStyle.BAR_DATE ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                // Date-axis styles follow the same split, using the date samples.
                set = ChartDatasetFactory.createDateGroupSample();
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createDateRecordsSample();
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createDateRecordsSample();
            }
        }
        if ( style.equals( ContinuousLineStyle.LINE_NUMBER ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createNumberGroupSample();
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createNumberRecordsSample();
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createNumberRecordsSample();
            }

        }
        if ( style.equals( ContinuousLineStyle.LINE_DATE ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createDateGroupSample();
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createDateRecordsSample();
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createDateRecordsSample();
            }
        }
        if ( style.equals( ContinuousAreaStyle.AREA_NUMBER ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                // Area styles on a continuous axis have their own number and date samples, split
                // the same way between grouped and record-based models.
                set = ChartDatasetFactory.createAreaNumberGroupSample();
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createAreaNumberRecordsSample();
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createAreaNumberRecordsSample();
            }
        }
        if ( style.equals( ContinuousAreaStyle.AREA_DATE ) ) {
            if ( model instanceof OneGroupDataset || model instanceof TwoGroupsDataset ) {
                set = ChartDatasetFactory.createAreaDateGroupSample();
            } else if ( model instanceof ForEachRecordDataset ) {
                set = ChartDatasetFactory.createAreaDateRecordsSample();
            } else if ( model instanceof ForAllRecordsDataset ) {
                set = ChartDatasetFactory.createAreaDateRecordsSample();
            }
        }
        // A null result is stored in the array as is, and the draw methods pass it on to
        // drawWithDatasets.
        return set;
    }

    /**
     * Static access to the factory's 3D sample, the same one grouped models get for the 3D shape
     * styles, typed as a CategoryDataset; it needs no chart and no instance.
     */
    public static CategoryDataset getSample3DDataset() {
        return ChartDatasetFactory.createSample3DDataset();
    }
}
