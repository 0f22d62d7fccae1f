/*
 * Picks a JFreeChart-based chart builder for a Chart from its style code and links the two. The
 * builder is built with this helper and reads orientation, locale, legend flag, colors and title
 * back through the public getters. Callers must run initRenderer first and continue only when it
 * returns true, because setData, setDataset, getDataset and renderAt all use the builder. Data
 * then goes in as category arrays or as a Dataset, and renderAt draws the chart into a rectangle.
 */
package com.inet.report;

import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.general.Dataset;
import com.inet.report.chart.jfree.AbstractChartBuilder;
import com.inet.report.chart.jfree.AreaRenderer;
import com.inet.report.chart.jfree.BarChart;
import com.inet.report.chart.jfree.BubbleChart;
import com.inet.report.chart.jfree.BubbleRenderer;
import com.inet.report.chart.jfree.GanttChart;
import com.inet.report.chart.jfree.LineChart;
import com.inet.report.chart.jfree.PieChart;
import com.inet.report.chart.jfree.ScatterChart;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.util.Locale;

/**
 * Creates the JFreeChart based renderer for a chart, depending on the chart style,
 * and provides the settings of the chart to it.
 */
public final class ChartHelper {

    private final Chart chart;
    /**
     * Builder chosen by initRenderer. It is null until then, and stays null for a style code that
     * createRenderer does not map.
     */
    private AbstractChartBuilder renderer;

    ChartHelper( Chart aChart ) {
        chart = aChart;
    }

    /**
     * Rebuilds the builder from the chart's current style, so a second call after a style change
     * replaces the old builder; returns false when the style has no builder.
     */
    final boolean initRenderer() {
        renderer = createRenderer( chart.getStyle() );
        return renderer != null;
    }

    /**
     * Hands the labels and the value matrix straight to the builder; no array sizes are checked
     * here.
     */
    final void setData(String[] dataXLabel, String[] dataYLabel, double[][] data) {
        renderer.setCategoryData(dataXLabel, dataYLabel,data);
    }
    final void setDataset(Dataset data) {
        renderer.setDataset2(data);
    }
    final Dataset getDataset() {
        return renderer.createDataset();
    }
    final public boolean isTextData() {
        return chart.getDataType()==0;
    }
    final public PlotOrientation getPlotOrientation() {
        if(chart.getHorizontal()) {
            return PlotOrientation.HORIZONTAL;
        } else {
            return PlotOrientation.VERTICAL;
        }
    }
    final public Chart getChart() {
        return chart;
    }

    final public Locale getLocale() {
        return chart.engine.locale;
    }
    
    /**
     * With data type 0 a legend is always shown; otherwise only when there is more than one group
     * or the series mode is not 1, e.g. one group with series mode 1 gives no legend.
     */
    final public boolean hasLegend() {
        if( chart.getDataType() != 0 ) {
            return chart.groups.size() > 1 || chart.getSeriesMode() != 1;
        }
        return true;
    }
    /**
     * Wraps location and size into one rectangle in the drawer's coordinates and lets the builder
     * draw there.
     */
    final void renderAt(	Graphics2D aDrawer,
										double locX,
										double locY,
										double sizeX,
										double sizeY) 
	{
        Rectangle2D.Double rect = new Rectangle2D.Double( locX,
														  locY,
														  sizeX,
														  sizeY );
        renderer.draw(aDrawer, rect);
    }
    /**
     * @return the colors of the chart, one for each color index of the chart.
     */
    final public Paint[] getPaints() {
        // The length is the chart's color count, so index i holds chart color i; a count of zero
        // gives an empty array.
        Paint[] p = new Paint[chart.getColorCount()];
        for( int i=0; i<chart.getColorCount(); i++ ) {
            p[i] = chart.getColor( i );
        }
        return p;
    }
    final public boolean isOptionSet() {
        return chart.isOptionSet();
    }
    final public String getTitle() {
        return chart.getTitleText();
    }
    /**
     * Maps groups of style codes to builder classes, e.g. 0 to 5 give BarChart, while 2128 or 2129
     * give BubbleRenderer and 2394 gives BubbleChart.
     */
    private AbstractChartBuilder createRenderer( final int aStyle ) {
        AbstractChartBuilder renderer = null;

        switch(aStyle) {
        case 0 :
        case 1 :
        case 2 :
        case 3 :
        case 4 :
        case 5 :
            renderer = new BarChart(this);
            break;
        case 40 :
        case 798 :
        case 799 :
        case 800 :
        case 801 :
        case 1063 :
        case 1064 :
        case 1065 :
        case 1066 :
            renderer = new PieChart(this);
            break;
        case 266 :
        case 267 :
        case 268 :
        case 269 :
        case 270 :
        case 271 :
            renderer = new LineChart(this);
            break;
        case 532 :
        case 533 :
        case 534 :
        case 535 :
            renderer = new AreaRenderer(this);
            break;
       case 1862 :
            renderer = new ScatterChart(this);
            break;

        case 2128 :
        case 2129 :
            renderer = new BubbleRenderer(this);
            break;
            
        case 2394 :
            renderer = new BubbleChart( this );
            break;
            
        case 3458 :
            renderer = new GanttChart(this);
            break;
            
        // Any unlisted style leaves the builder null, which initRenderer reports as false.
        default :
        }

        return renderer;
    }
}
