/*
 * Draws the numeric tick labels and title of a summary axis, which must be a left or a right
 * summary axis. When the plot gives a positive step width, drawTickLabels walks the plot range in
 * steps of that width. Otherwise it splits the range into the number of divisions PlotUtils
 * returns. Each tick line gets the inherited offset, and its label is drawn at the line's start
 * point. getNumberFormat supplies the label format: the format that was set, or one taken from
 * JFreeChart's standard tick units when automatic formatting is on or no format is set.
 */
package com.inet.chart3d.axis;

import com.inet.chart3d.Plot3D;
import com.inet.chart3d.PlotInfo;
import com.inet.chart3d.PlotUtils;
import com.inet.chart3d.geom.Renderer;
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
 * Implementation of value axis2.
 */
public class ValueAxis2 extends BaseAxis2 {

    /**
     * Standard tick units used to choose a number format automatically.
     */
    private static final TickUnitSource TICK_UNITS = NumberAxis.createStandardTickUnits();

    /**
     * This format is used only when the plot's automatic summary axis formatting is off.
     */
    private NumberFormat numberFormat;

    /**
     * Constructor
     *
     * @param title title
     * @param type axis2 type
     */
    public ValueAxis2( String title, Integer type ) {
        super( title, type );

        // A right summary axis anchors its labels on the left and a left summary axis on the
        // right. Any other type is rejected.
        if( type == SUMMARY_LEFT_TYPE || type == SUMMARY_RIGHT_TYPE ) {
            this.setTickLabelsAnchor( this.isSummaryRight() ? "TICK_LABELS_ANCHOR_LEFT"
                    : "TICK_LABELS_ANCHOR_RIGHT" );
        } else {
            throw new IllegalArgumentException( "'type' is not legal argument!" );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void drawTickLabels( Renderer renderer, PlotInfo plotInfo ) {
        Plot3D plot = getPlot();
        renderer.setFont( getTickLabelFont() );
        renderer.setPaint( getTickLabelPaint() );

        double min = plot.getRange().getLowerBound();
        double max = plot.getRange().getUpperBound();

        Double step = plot.getStepWidth();
        // Step mode applies only for a positive step; a null, zero or negative step falls back to
        // division mode.
        if( step != null && step.doubleValue() > 0 ) {
            double stepWidth = step.doubleValue();

            // This counts the ticks in step mode: for 0..100 with step 25 it is 1 + 4 = 5. It only
            // feeds the format choice.
            int keyCount = 1 + ( int ) ( ( max - min ) / stepWidth );

            // Because the test is "not greater than max", max itself gets a label when the steps
            // land on it. With 0..100 and step 30, labels appear at 0, 30, 60 and 90.
            for( double current = min; !( current > max ); current += stepWidth ) {
                Line2D axisTickLine = PlotUtils.valueTickLine( renderer, this, min, max, current, stepWidth );
                this.offsetLine( axisTickLine );
                Point2D tickPoint = getTickPoint( axisTickLine );
                String tickLabel = getNumberFormat( keyCount ).format( current );
                // Labels start at the anchor point and grow away from it, on the side set in the
                // constructor.
                TextAnchor textAnchor = this.getTickLabelsAnchor() == "TICK_LABELS_ANCHOR_LEFT" ? TextAnchor.HALF_ASCENT_LEFT
                        : TextAnchor.HALF_ASCENT_RIGHT;
                TextUtilities.drawAlignedString( tickLabel, renderer.getGraphics(), ( float ) tickPoint.getX(),
                        ( float ) tickPoint.getY(), textAnchor );
            }
        } else {
            // keyCount divisions give keyCount + 1 labels, because the loop below runs up to and
            // including keyCount.
            int keyCount = PlotUtils.divisionCount( renderer, plot );

            for( int key = 0; key <= keyCount; key++ ) {
                Line2D axisTickLine = PlotUtils.axisTickLine( renderer, this, key, keyCount );
                this.offsetLine( axisTickLine );
                Point2D tickPoint = getTickPoint( axisTickLine );
                // The values are spread evenly over the range: for 0..100 with 4 divisions the
                // labels are 0, 25, 50, 75 and 100.
                String tickLabel = getNumberFormat( keyCount ).format( min + key * ( max - min ) / keyCount );
                TextAnchor textAnchor = this.getTickLabelsAnchor() == "TICK_LABELS_ANCHOR_LEFT" ? TextAnchor.HALF_ASCENT_LEFT
                        : TextAnchor.HALF_ASCENT_RIGHT;
                TextUtilities.drawAlignedString( tickLabel, renderer.getGraphics(), ( float ) tickPoint.getX(),
                        ( float ) tickPoint.getY(), textAnchor );
            }
        }
    }

    /**
     * Gets point for displaying axis tick label.
     *
     * @param line tick line
     * @return point for displaying axis tick label
     */
    protected Point2D getTickPoint( Line2D line ) {
        // Unlike the category axis, the label is anchored at the tick line's first point rather
        // than its midpoint.
        return line.getP1();
    }

    /**
     * {@inheritDoc}
     */
    public void drawTitle( Renderer renderer, PlotInfo plotInfo ) {
        String title = this.getTitle();
        renderer.setFont( this.getTitleFont() );
        renderer.setPaint( this.getTitlePaint() );
        Rectangle2D outerBounds = plotInfo.getOuterBounds();
        // The title sits in a top corner, on the right for a right summary axis and on the left
        // otherwise, 3 units in from both edges.
        TextAnchor textAnchor = this.isSummaryRight() ? TextAnchor.TOP_RIGHT : TextAnchor.TOP_LEFT;
        Point2D tickPoint = new Point2D.Double();
        double margin = 3;
        double yPosition = outerBounds.getMinY() + margin;
        double xPosition;
        if( this.isSummaryRight() ) {
            xPosition = outerBounds.getMaxX() - margin;
        } else {
            xPosition = outerBounds.getMinX() + margin;
        }
        tickPoint.setLocation( xPosition, yPosition );

        TextUtilities.drawAlignedString( title, renderer.getGraphics(), ( float ) tickPoint.getX(),
                ( float ) tickPoint.getY(), textAnchor );
    }

    public void setNumberFormat( NumberFormat numberFormat ) {
        this.numberFormat = numberFormat;
    }

    /**
     * Gets number format. If no number format is specified,
     * the method calculates appropriate format based on data values.
     *
     * @param keyCount number of tick divisions
     * @return number format
     */
    public NumberFormat getNumberFormat( int keyCount ) {
        // A plot must be set before formatting, because both branches read from it.
        Plot3D plot = getPlot();
        // return default number format if automatic formatting is specified.
        if( plot.isAutoSummaryAxisFormatting() || this.numberFormat == null ) {
            Range range = plot.getRange();
            // The approximate tick spacing chooses the format: range 0..100 with keyCount 4 gives
            // 25, and the smallest standard unit not below 25 decides how many decimals are shown.
            double tickSize = range.getLength() / keyCount;
            // The cast holds because NumberAxis.createStandardTickUnits fills the source with
            // NumberTickUnit instances.
            NumberTickUnit standardTickUnit = ( NumberTickUnit ) TICK_UNITS.getCeilingTickUnit( tickSize );
            return standardTickUnit.getNumberFormatter();
        }
        // return specified number format.
        return this.numberFormat;
    }

}
