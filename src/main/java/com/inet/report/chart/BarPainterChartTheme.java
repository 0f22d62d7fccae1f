/*
 * Makes the bars of a JFreeChart chart flat. apply checks the chart and passes its plot to
 * applyToPlot. For a category or XY plot, applyToPlot walks each renderer slot, and for every bar
 * renderer it turns off shadows, clears the gradient transformer and installs a standard bar
 * painter. Other plot types and non-bar renderers are left unchanged.
 */
package com.inet.report.chart;

import org.jfree.chart.ChartTheme;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import com.inet.jfree.chart.renderer.category.StandardBarPainter3D;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;

/**
 * BarPainterChartTheme for StandardBarPainter.
 */
public class BarPainterChartTheme implements ChartTheme
{
    /**
     * Applies the theme to the supplied chart.
     * 
     * @param chart
     *            the chart (<code>null</code> not permitted).
     */
    public void apply( final JFreeChart chart )
    {
        if( chart == null )
        {
            throw new IllegalArgumentException( "Null 'chart' argument." );
        }
        final Plot plot = chart.getPlot();
        // A chart without a plot is accepted and left as it is, instead of being rejected like a
        // null chart.
        if( plot != null )
        {
            applyToPlot( plot );
        }
    }

    /**
     * Applies the theme to the supplied plot.
     * 
     * @param plot
     *            the plot (<code>null</code> not permitted).
     */
    private void applyToPlot( final Plot plot )
    {
        if( plot == null )
        {
            throw new IllegalArgumentException( "Null 'plot' argument." );
        }
        if( plot instanceof CategoryPlot )
        {
            final CategoryPlot cp = (CategoryPlot)plot;
            final int count = cp.getRendererCount();
            // Slots run from 0 to count minus 1, and a null renderer fails the instanceof test and
            // is skipped.
            for( int i = 0; i < count; i++ )
            {
                final CategoryItemRenderer r = cp.getRenderer( i );
                if( r instanceof BarRenderer )
                {
                    final BarRenderer br = (BarRenderer)r;
                    br.setShadowVisible( false );
                    br.setGradientPaintTransformer( null );
                    br.setBarPainter( new StandardBarPainter() );
                    // BarRenderer3D is a subclass of BarRenderer, so it also gets the flat painter
                    // first, and this step then replaces it with the 3D variant.
                    if( br instanceof BarRenderer3D )
                    {
                        br.setBarPainter( new StandardBarPainter3D() );
                    }
                }
            }
        }
        else if( plot instanceof XYPlot )
        {
            final XYPlot xyp = (XYPlot)plot;
            final int count = xyp.getRendererCount();
            for( int i = 0; i < count; i++ )
            {
                final XYItemRenderer r = xyp.getRenderer( i );
                if( r instanceof XYBarRenderer )
                {
                    final XYBarRenderer br = (XYBarRenderer)r;
                    br.setShadowVisible( false );
                    br.setGradientPaintTransformer( null );
                    // This branch has no 3D case, so every XY bar renderer gets the flat XY
                    // painter.
                    br.setBarPainter( new StandardXYBarPainter() );
                }
            }
        }
    }
}
