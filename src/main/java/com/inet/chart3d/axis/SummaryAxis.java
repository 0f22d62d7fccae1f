package com.inet.chart3d.axis;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.Utils3D;
import com.inet.chart3d.geom.Graphics3D;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnitSource;
import org.jfree.data.Range;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;

import org.jfree.text.TextUtilities;
import org.jfree.ui.TextAnchor;

/**
 * A left or right summary axis in 3D plot
 */
public class SummaryAxis extends AbstractAxis {

    /**
     * The source with standard tick units
     */
    private static final TickUnitSource TICK_UNIT_SOURCE = NumberAxis.createStandardTickUnits();

    /**
     * Custom tick text formatter, can be null
     */
    private NumberFormat formatter;

    /**
     * Constructs a summary axis.
     * 
     * @param label the label (<code>null</code> permitted).
     * @param type the type of SummaryAxis
     */
    public SummaryAxis( String label, Integer type ) {
        super( label, type );

        if( type != SUMMARY_LEFT_AXIS && type != SUMMARY_RIGHT_AXIS ) {
            throw new IllegalArgumentException( "'type' is not legal argument!" );
        }
        // default TICK_LABELS_ANCHOR depends on type
        setTickLabelsAnchor( isSummaryRightAxis() ? TICK_LABELS_ANCHOR_LEFT : TICK_LABELS_ANCHOR_RIGHT );
    }

    /**
     * Draws the ticks and labels
     * 
     * @param graphics Graphics3D
     * @param info PlotInfo
     */
    @Override
    public void drawTicks( Graphics3D graphics, PlotInfo info ) {
        Plot3D plot = getPlot();
        graphics.setFont( getTickLabelsFont() );
        graphics.setPaint( getTickLabelsPaint() );

        // the range bounds
        double lowerBound = plot.getRange().getLowerBound();
        double upperBound = plot.getRange().getUpperBound();
        double yStep;
        Double stepWidth = plot.getStepWidth();
        // A null, zero, negative or NaN step width falls back to an automatic tick count chosen so
        // that labels do not overlap.
        if( stepWidth == null || !( stepWidth > 0 ) ) {// determine yStep automatically and set no overlap label count
            int count = Utils3D.computeCommonSummaryNoOverlapKeyCount( graphics, plot );
            // The loop runs count + 1 times so both range bounds get a tick; for example, a range
            // of 0..100 with count 4 gives 0, 25, 50, 75 and 100. A count of 0 would divide by
            // zero.
            for( int i = 0; i <= count; i++ ) {
                // get the boundary line
                Line2D boundary = Utils3D.getKeyEdge2D( graphics, this, i, count );
                applyGap( boundary );

                // the key position at the start of the boundary line
                Point2D position = getKeyPosition( boundary );

                String value = getFormatter( count ).format(
                        lowerBound + i * ( upperBound - lowerBound ) / (double)count );

                // draw value as String
                TextAnchor anchor =
                        getTickLabelsAnchor() == TICK_LABELS_ANCHOR_LEFT ? TextAnchor.HALF_ASCENT_LEFT
                                : TextAnchor.HALF_ASCENT_RIGHT;
                TextUtilities.drawAlignedString( value, graphics.getGraphics(), (float)position.getX(),
                        (float)position.getY(), anchor );
            }
        } else {// yStep is defined
            yStep = stepWidth.doubleValue();
            // The number of steps is truncated, so for example 0..10 with step 3 gives 4 keys (0,
            // 3, 6, 9), and the upper bound itself is labelled only when the step divides the
            // range exactly.
            int keyCount = 1 + (int)( ( upperBound - lowerBound ) / yStep );
            // draw the tick values
            for( double i = lowerBound; !( i > upperBound ); i += yStep ) {
                // get the boundary line
                Line2D boundary = Utils3D.getSummaryAxisEdge2D( graphics, this, lowerBound, upperBound, i, yStep );
                applyGap( boundary );

                // the key position at the start of the boundary line
                Point2D position = getKeyPosition( boundary );

                String value = getFormatter( keyCount ).format( i );

                // draw value as String
                TextAnchor anchor =
                        getTickLabelsAnchor() == TICK_LABELS_ANCHOR_LEFT ? TextAnchor.HALF_ASCENT_LEFT
                                : TextAnchor.HALF_ASCENT_RIGHT;
                TextUtilities.drawAlignedString( value, graphics.getGraphics(), (float)position.getX(),
                        (float)position.getY(), anchor );
            }
        }
    }

    /**
     * Returns the start point of the boundary line as the key position in case of summary axis
     * 
     * @param boundary the boundary's Line2D
     * @return Point2D
     */
    protected Point2D getKeyPosition( Line2D boundary ) {
        // Summary tick values are placed at the start of the boundary line rather than at its
        // midpoint, unlike category keys.
        return boundary.getP1();

    }

    /**
     * Draws the model label
     * 
     * @param graphics Graphics3D
     * @param info PlotInfo
     */
    @Override
    public void drawLabel( Graphics3D graphics, PlotInfo info ) {
        // first get the plot area and text of model label
        String label = getLabel();
        graphics.setFont( getLabelFont() );
        graphics.setPaint( getLabelPaint() );
        Rectangle2D area = info.getPlotArea();

        // label anchor in the top right corner for right axis, else top left
        TextAnchor anchor = isSummaryRightAxis() ? TextAnchor.TOP_RIGHT : TextAnchor.TOP_LEFT;

        // the position of model label
        Point2D labelDrawPos = new Point2D.Double();
        // The label sits 3 units inside the top edge of the plot area, at the right corner for a
        // right axis and the left corner for a left axis.
        double y = area.getMinY() + AXIS_LABEL_GAP;
        double x;
        if( isSummaryRightAxis() ) {
            x = area.getMaxX() - AXIS_LABEL_GAP;
        } else {
            x = area.getMinX() + AXIS_LABEL_GAP;
        }

        labelDrawPos.setLocation( x, y );

        TextUtilities.drawAlignedString( label, graphics.getGraphics(), (float)labelDrawPos.getX(),
                (float)labelDrawPos.getY(), anchor );
    }

    /**
     * Returns formatter
     * 
     * @return formatter
     */
    public NumberFormat getFormatter() {
        return formatter;
    }

    /**
     * Sets formatter
     * 
     * @param formatter the NumberFormat
     */
    public void setFormatter( NumberFormat formatter ) {
        this.formatter = formatter;
    }

    /**
     * Returns the formatter for tick labels in the summary axes
     * 
     * @param keys the tick count
     * @return formatter
     */
    public NumberFormat getFormatter( int keys ) {
        Plot3D plot = getPlot();
        // A custom formatter is used only when automatic formatting is turned off; otherwise it is
        // ignored.
        if( !plot.isAutoSummaryAxisFormatting() && formatter != null ) {
            return formatter;
        }
        Range range = plot.getRange();
        // The format comes from the smallest standard tick unit at least as large as the range
        // divided by the key count; for example, a range of 100 with 4 keys asks for a unit of at
        // least 25.
        NumberTickUnit unit =
                (NumberTickUnit)TICK_UNIT_SOURCE.getCeilingTickUnit( range.getLength() / keys );
        return new com.inet.jfree.chart.axis.NumberTickUnitFormat( unit );
    }
}
