/*
 * Implements JFreeChart's ChartTheme to strip bar effects from a chart. apply takes the chart's
 * main plot and, for a category or XY plot, visits each renderer slot and flattens each bar
 * renderer it finds: it hides shadows, drops the gradient transformer and installs the standard
 * painter. Other plot types, other renderer kinds, and fonts, colours or backgrounds are left
 * unchanged.
 */
package com.inet.report.chart;

import org.jfree.chart.ChartTheme;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;

/**
 * plain theme that generate simple bars without any gradient or shadow.
 */
public class PlainChartTheme implements ChartTheme {

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply( JFreeChart chart ) {
        if( chart == null ) {
            throw new IllegalArgumentException( "Null 'chart' argument." );
        }
        // standard plot
        Plot plot = chart.getPlot();
        // A chart without a plot is accepted and left as it is.
        if( ( plot != null ) ) {
            simplifyBars( plot );
        }
    }

    /**
     * Sets plain{@link BarRenderer} to get simple bars without gradient or shadow.
     * 
     * @param plot {@link Plot} to be simplified.
     */
    private void simplifyBars( Plot plot ) {
        if( plot == null ) {
            throw new IllegalArgumentException( "Null 'plot' argument." );
        }
        if( plot instanceof CategoryPlot ) {
            final CategoryPlot catPlot = (CategoryPlot)plot;
            final int count = catPlot.getRendererCount();
            // Loops over all renderer indices up to getRendererCount; a null entry fails the
            // instanceof test and is skipped.
            for( int i = 0; i < count; i++ ) {
                final CategoryItemRenderer renderer = catPlot.getRenderer( i );
                if( renderer instanceof BarRenderer ) {
                    final BarRenderer bar = (BarRenderer)renderer;
                    bar.setShadowVisible( false );
                    // Removing the gradient transformer and using StandardBarPainter makes bars
                    // draw as plain filled rectangles.
                    bar.setGradientPaintTransformer( null );
                    bar.setBarPainter( new StandardBarPainter() );
                }
            }
        } else if( plot instanceof XYPlot ) {
            // XY plots take the same steps with the XY renderer and painter types.
            final XYPlot xyPlot = (XYPlot)plot;
            final int count = xyPlot.getRendererCount();
            for( int i = 0; i < count; i++ ) {
                final XYItemRenderer renderer = xyPlot.getRenderer( i );
                if( renderer instanceof XYBarRenderer ) {
                    final XYBarRenderer bar = (XYBarRenderer)renderer;
                    bar.setShadowVisible( false );
                    bar.setGradientPaintTransformer( null );
                    bar.setBarPainter( new StandardXYBarPainter() );
                }
            }
        }
    }
}
