package com.inet.report.chart.jfree;

import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DrawingSupplier;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.xy.XYDataset;

/**
 * Gives a renderer its own drawing supplier. A JFreeChart renderer asks the plot it belongs to for the supplier
 * of its series paints, strokes and shapes; when plots are combined, the renderer of a sub plot would then get
 * the colors of the combined plot. Binding takes the series values from the supplier now, in series order as the
 * renderer would look them up, and stores them at the renderer, so that they stay with it.
 */
public class RendererDrawingSupplier {

    /**
     * Only static methods.
     */
    private RendererDrawingSupplier() {
    }

    /**
     * Binds the supplier to a category renderer for the series of the dataset that its plot shows with it.
     * @param renderer the renderer, added to its plot
     * @param supplier the supplier of the series values
     */
    public static void setDrawingSupplier( AbstractCategoryItemRenderer renderer, DrawingSupplier supplier ) {
        CategoryPlot plot = renderer.getPlot();
        int count = 0;
        if( plot != null ) {
            int index = plot.getIndexOf( renderer );
            CategoryDataset dataset = plot.getDataset( Math.max( index, 0 ) );
            count = dataset != null ? dataset.getRowCount() : 0;
        }
        populate( renderer, supplier, count );
    }

    /**
     * Binds the supplier to an XY renderer for the series of the dataset that its plot shows with it.
     * @param renderer the renderer, added to its plot
     * @param supplier the supplier of the series values
     */
    public static void setDrawingSupplier( AbstractXYItemRenderer renderer, DrawingSupplier supplier ) {
        XYPlot plot = renderer.getPlot();
        int count = 0;
        if( plot != null ) {
            int index = plot.getIndexOf( renderer );
            XYDataset dataset = plot.getDataset( Math.max( index, 0 ) );
            count = dataset != null ? dataset.getSeriesCount() : 0;
        }
        populate( renderer, supplier, count );
    }

    /**
     * Sets the series values that the renderer would fetch from a supplier: only those with auto population
     * switched on and not set yet.
     * @param renderer the renderer
     * @param supplier the supplier
     * @param count the number of series
     */
    private static void populate( AbstractRenderer renderer, DrawingSupplier supplier, int count ) {
        for( int series = 0; series < count; series++ ) {
            if( renderer.getAutoPopulateSeriesPaint() && renderer.getSeriesPaint( series ) == null ) {
                renderer.setSeriesPaint( series, supplier.getNextPaint(), false );
            }
            if( renderer.getAutoPopulateSeriesOutlinePaint() && renderer.getSeriesOutlinePaint( series ) == null ) {
                renderer.setSeriesOutlinePaint( series, supplier.getNextOutlinePaint(), false );
            }
            if( renderer.getAutoPopulateSeriesStroke() && renderer.getSeriesStroke( series ) == null ) {
                renderer.setSeriesStroke( series, supplier.getNextStroke(), false );
            }
            if( renderer.getAutoPopulateSeriesOutlineStroke() && renderer.getSeriesOutlineStroke( series ) == null ) {
                renderer.setSeriesOutlineStroke( series, supplier.getNextOutlineStroke(), false );
            }
            if( renderer.getAutoPopulateSeriesShape() && renderer.getSeriesShape( series ) == null ) {
                renderer.setSeriesShape( series, supplier.getNextShape(), false );
            }
        }
    }
}
