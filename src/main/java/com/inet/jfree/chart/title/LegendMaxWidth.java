package com.inet.jfree.chart.title;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.block.BlockContainer;
import org.jfree.chart.block.LengthConstraintType;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.title.LegendTitle;
import org.jfree.data.Range;
import org.jfree.ui.Size2D;

/**
 * Limits the width that a legend takes beside the plot. A legend at the left or right side may take a width up to
 * the chart width; with a maximum width it takes at most that much, and the plot keeps the rest. Legends at the top
 * or bottom get the full chart width as before.
 */
public class LegendMaxWidth extends BlockContainer {

    private final BlockContainer items;

    private final double maxWidth;

    /**
     * Creates the wrapper of the item container of a legend.
     * @param items the item container
     * @param maxWidth the maximum width
     */
    private LegendMaxWidth( BlockContainer items, double maxWidth ) {
        this.items = items;
        this.maxWidth = maxWidth;
        add( items );
    }

    /**
     * Sets the maximum width of a legend beside the plot.
     * @param legend the legend
     * @param maxWidth the maximum width
     */
    public static void setMaxWidth( LegendTitle legend, double maxWidth ) {
        legend.setWrapper( new LegendMaxWidth( legend.getItemContainer(), maxWidth ) );
    }

    @Override
    public Size2D arrange( Graphics2D g2, RectangleConstraint constraint ) {
        RectangleConstraint limited = constraint;
        if( constraint.getWidthConstraintType() == LengthConstraintType.RANGE ) {
            Range range = constraint.getWidthRange();
            double upper = Math.min( range.getUpperBound(), maxWidth );
            limited = constraint.toRangeWidth( new Range( Math.min( range.getLowerBound(), upper ), upper ) );
        }
        Size2D size = items.arrange( g2, limited );
        items.setBounds( new Rectangle2D.Double( 0, 0, size.getWidth(), size.getHeight() ) );
        return size;
    }

    @Override
    public void draw( Graphics2D g2, Rectangle2D area ) {
        items.draw( g2, area );
    }

    @Override
    public Object draw( Graphics2D g2, Rectangle2D area, Object params ) {
        return items.draw( g2, area, params );
    }
}
