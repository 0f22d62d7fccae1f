package com.inet.jfree.chart.axis;

import java.awt.Color;
import java.util.List;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;

/**
 * Tick label settings of a category axis that the axis of the chart library does not offer itself.
 */
public class CategoryTickLabels {

    /**
     * The paint of a hidden label.
     */
    private static final Color HIDDEN = new Color( 0, 0, 0, 0 );

    /**
     * Only static methods.
     */
    private CategoryTickLabels() {
    }

    /**
     * Shows only the label of every n-th category, starting with the first one; the labels of the other
     * categories are not painted. The categories are those of the plot's datasets at the time of the call.
     * @param axis the domain axis of a category plot
     * @param n the step; 1 or less shows every label
     */
    public static void setShowEachNthTickLabel( CategoryAxis axis, int n ) {
        Plot plot = axis.getPlot();
        if( n <= 1 || !( plot instanceof CategoryPlot ) ) {
            return;
        }
        List<?> categories = ( (CategoryPlot)plot ).getCategoriesForAxis( axis );
        for( int i = 0; i < categories.size(); i++ ) {
            if( i % n != 0 ) {
                axis.setTickLabelPaint( (Comparable<?>)categories.get( i ), HIDDEN );
            }
        }
    }

    /**
     * Sets whether the axis lays out its labels itself: then the labels stand horizontal and are wrapped into the
     * width of their category, with no width ratio of their own. Otherwise the positions, width ratio and line
     * count set at the axis apply, which this method does not change.
     * @param axis the axis
     * @param autoAdjust true to let the axis lay out its labels
     */
    public static void setAutoAdjustTickLabels( CategoryAxis axis, boolean autoAdjust ) {
        if( autoAdjust ) {
            axis.setCategoryLabelPositions( CategoryLabelPositions.STANDARD );
            axis.setMaximumCategoryLabelWidthRatio( 0.0f );
        }
    }
}
