package com.inet.chart3d;

import com.inet.chart3d.axis.Axis3D;
import com.inet.chart3d.axis.PlotAxis3D;
import com.inet.chart3d.axis.ValueAxis3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.ProjectionContext;
import com.inet.chart3d.geom.Transform3D;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import com.inet.report.chart.plot.Chart3DStyle;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Transparency;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jfree.ui.RectangleInsets;

/**
 * Helper methods for 3D plots.
 *
 */
public class Plot3DUtils
{
    /**
     * An integer to use as a positive offset for colors (alters the RGB values without affecting
     * the alpha value).
     */
    private static final int ADDFAKTOR = 20;

    /**
     * A multiplier for colors (alters the RGB values without affecting the alpha value).
     */
    private static final double MULFAKTOR = 0.8;

    /**
     * A multiplier for colors (alters the RGB values without affecting the alpha value).
     */
    private static final double LESSMULFAKTOR = 0.9;

    /**
     * The corners of a generic cube with sides of length 2.
     */
    static final Point3D[] CUBE_CORNERS = createCubeCorners();

    /**
     * Creates an array of Point3D representing the corners of a cube with 
     * sides of length 2.
     *
     * @return The corners of a cube (in a fixed order).
     */
    private static Point3D[] createCubeCorners()
    {
        Point3D d1 = Point3D.of(-1.0, -1.0, 1.0);
        Point3D d2 = Point3D.of(-1.0, -1.0, -1.0);
        Point3D d3 = Point3D.of(1.0, -1.0, -1.0);
        Point3D d4 = Point3D.of(1.0, -1.0, 1.0);
        Point3D d5 = Point3D.of(-1.0, 1.0, 1.0);
        Point3D d6 = Point3D.of(-1.0, 1.0, -1.0);
        Point3D d7 = Point3D.of(1.0, 1.0, -1.0);
        Point3D d8 = Point3D.of(1.0, 1.0, 1.0);
        return new Point3D[]
        {
            d1, d2, d3, d4, d5, d6, d7, d8
        };
    }

    /**
     * Fit the chart so that it occupies the data area.
     *
     * @param context context for 3D projections onto the chart
     * @param plotContext the context for the plot, including chart type, data set,
     *                      etc.
     * @return The point that the canvas was translated by.
     */
    public static Point2D fitScene( ProjectionContext context, PlotContext plotContext )
    {
        Rectangle2D dataArea = plotContext.getDataArea();

        double width = dataArea.getWidth();
        double height = dataArea.getHeight();
        // Maps the cube's side length of 2 onto the data area, so that x spans the width and the
        // negative y scale makes larger y values appear higher on screen.
        context.applyTransform( Transform3D.translation( 1.0, 1.0, 1.0 ).multiply( Transform3D.scaling( width/2.0, -height/2.0, 1.0 ) ).multiply( Transform3D.translation( 0.0, height, 0.0 ) ) );
        // project the bounding cube, as if everything is visible already
        Rectangle2D bounds = projectedBounds( context, CUBE_CORNERS );
        // Each pass below shrinks the scene to 95% of its previous size, so the loop ends once the
        // projection fits; this relies on the data area having a positive size.
        double scaleX = 0.95;
        double scaleY = 0.95;
        // now scale down until it fits in the data area
        for( ; bounds.getWidth() > dataArea.getWidth() || bounds.getHeight() > dataArea.getHeight(); bounds = projectedBounds( context, CUBE_CORNERS ) )
        {
            width *= scaleX;
            height *= scaleY;
            // The whole transform is applied again with the reduced size, and the loop condition
            // projects the cube again afterwards.
            context.applyTransform( Transform3D.translation( 1.0, 1.0, 1.0 ).multiply( Transform3D.scaling( width/2.0, -height/2.0, 1.0 ) ).multiply( Transform3D.translation( 0.0, height, 0.0 ) ) );
        }

        // now align the centre of the projected cube with the centre of the data area
        double offsetX = dataArea.getX() - bounds.getX() + ( dataArea.getWidth() - bounds.getWidth() )/2.0;
        // These offsets move the projected cube's top-left corner to the data area's corner and
        // then centre it in the leftover space.
        double offsetY = dataArea.getY() - bounds.getY() + ( dataArea.getHeight() - bounds.getHeight() )/2.0;
        // The data area changes here to the projected cube bounds, so callers see the tight area
        // rather than the one they passed in.
        dataArea.setFrame( bounds );

        Rectangle2D plotArea = plotContext.getPlotArea();
        // The plot area is shifted by the opposite amount, so it stays in the same place on screen
        // after the canvas is translated.
        context.getGraphics().translate( offsetX, offsetY );
        plotArea.setRect( plotArea.getX()-offsetX,plotArea.getY()-offsetY, plotArea.getWidth(), plotArea.getHeight() );

        return new Point2D.Double( offsetX, offsetY );
    }

    /**
     * Compute and return the projected bounds of the specified corners.
     * The first projected point is always the first cube corner.
     *
     * @param context 3D canvas
     * @param corners corners to project
     * @return the bounds of the projected points
     */
    public static Rectangle2D projectedBounds( ProjectionContext context, Point3D[] corners )
    {
        // The first point is always the first cube corner, whatever array is passed; the loop
        // starts at index 1 for that reason.
        Point3D p = context.project( CUBE_CORNERS[0] );
        double minX = p.getX();
        double maxX = p.getX();
        double minY = p.getY();
        double maxY = p.getY();
        for( int i = 1; i < corners.length; i++ )
        {
            Point3D q = context.project( corners[i] );
            double x = q.getX();
            double y = q.getY();
            minX = Math.min( minX, x );
            maxX = Math.max( maxX, x );
            minY = Math.min( minY, y );
            maxY = Math.max( maxY, y );
        }
        return new Rectangle2D.Double( minX, minY, maxX - minX, maxY - minY );
    }

    /**
     * Returns the tick line for the given axis and tick.
     *
     * @param context the projection context
     * @param axis the axis.
     * @param tick the tick (zero based).
     * @param tickCount the total number of ticks.
     * @return the tick line.
     */
    public static Line2D tickLine( ProjectionContext context, Axis3D axis, int tick, int tickCount )
    {
        // Each tick covers 2 / tickCount of the cube's edge of length 2. With tickCount 4 and tick
        // 1, the tick runs from 0.5 to 1.0 along the edge.
        double startFactor = (2.0 / tickCount) * tick;
        double endFactor = startFactor + ( 2.0 / tickCount );

        // These stay null for an axis that matches no branch, and the code below then dereferences
        // them.
        Point3D start = null;
        Point3D end = null;
        if (axis.isZAxis())
        {
            // The Z axis runs from corner 3 towards negative z, which is the edge from corner 3 to
            // corner 2.
            Point3D corner = Plot3DUtils.CUBE_CORNERS[3];
            start = Point3D.of(corner.getX(), corner.getY(), corner.getZ() - startFactor);
            end = Point3D.of(corner.getX(), corner.getY(), corner.getZ() - endFactor);
        }
        else if (axis.isXAxis())
        {
            Point3D corner = Plot3DUtils.CUBE_CORNERS[0];
            start = Point3D.of(corner.getX() + startFactor, corner.getY(), corner.getZ());
            end = Point3D.of(corner.getX() + endFactor, corner.getY(), corner.getZ());
        }
        else if (axis.isYAxisLeft())
        {
            Point3D corner = Plot3DUtils.CUBE_CORNERS[0];
            start = Point3D.of(corner.getX(), corner.getY() + startFactor, corner.getZ());
            end = Point3D.of(corner.getX(), corner.getY() + endFactor, corner.getZ());
        }
        else if (axis.isYAxisRight())
        {
            // The right Y axis stands on corner 2, the far side of the cube from the left Y axis
            // on corner 0.
            Point3D corner = Plot3DUtils.CUBE_CORNERS[2];
            start = Point3D.of(corner.getX(), corner.getY() + startFactor, corner.getZ());
            end = Point3D.of(corner.getX(), corner.getY() + endFactor, corner.getZ());
        }
        // Only Y axes are mirrored for an inverted range; ticks on the X and Z axes keep their
        // direction.
        if (axis.getRange().isInverted()) {
            if (axis.isYAxisLeft() || axis.isYAxisRight()) {
                start = start.mirror();
                end = end.mirror();
            }
        }
        start = context.project(start);
        end = context.project(end);

        return new Line2D.Double(start.getX(), start.getY(), end.getX(), end.getY());
    }

    /**
     * Returns the grid line for the given axis and value. Any axis that is not the left
     * Y axis is treated as the right Y axis.
     *
     * @param context the projection context
     * @param axis the axis.
     * @param lowValue lowValue on the YAxis
     * @param highValue highValue on the YAxis
     * @param value the current value to add a grid line for
     * @param shift the offset of the line end from its start.
     * @return the grid line.
     */
    public static Line2D gridLine( ProjectionContext context, ValueAxis3D axis, double lowValue, double highValue, double value, double shift )
    {
        boolean reverseRange = axis.getRange().isInverted();
        // Scales the value's distance from lowValue into cube units over the span highValue -
        // lowValue. With a low of 0, a
        // high of 100 and a value of 25, this gives 0.5 above the corner. An equal low and high
        // divide by zero.
        double startFactor = (2.0 / (highValue - lowValue) * (value - lowValue));
        double endFactor = startFactor + shift;
        Point3D p0 = null;
        Point3D p90 = null;
        Point3D start = null;
        Point3D end = null;
        if( axis.isYAxisLeft() )
        {
            Point3D corner = Plot3DUtils.CUBE_CORNERS[0];
            p0 = Point3D.of( corner.getX(), corner.getY() + startFactor, corner.getZ());
            p90 = Point3D.of( corner.getX(), corner.getY() + endFactor, corner.getZ());
        }
        else
        {
            Point3D corner = Plot3DUtils.CUBE_CORNERS[2];
            p0 = Point3D.of( corner.getX(), corner.getY() + startFactor, corner.getZ() );
            p90 = Point3D.of( corner.getX(), corner.getY() + endFactor, corner.getZ() );
        }

        // Mirroring happens in cube space before projection, so inverted axes reuse the same
        // corner logic.
        if (reverseRange) {
            p0 = p0.mirror();
            p90 = p90.mirror();
        }

        start = context.project( p0 );
        end = context.project( p90 );

        return new Line2D.Double( start.getX(), start.getY(), end.getX(), end.getY() );
    }

    /**
     * Returns how many rows of tick labels fit vertically along the projected edge of the axis.
     *
     * @param context the projection context
     * @param axis the axis
     * @return the number of label rows
     */
    public static int countLabelRows(ProjectionContext context, Axis3D axis)
    {
        Point3D point1 = null;
        Point3D point2 = null;
        if (axis.isZAxis())
        {
            // Each pair of points spans the cube edge that carries the axis, and only its
            // projected vertical extent is measured.
            point1 = CUBE_CORNERS[3];
            point2 = CUBE_CORNERS[2];
        }
        else if (axis.isXAxis())
        {
            point1 = CUBE_CORNERS[0];
            point2 = CUBE_CORNERS[3];
        }
        else if (axis.isYAxisLeft())
        {
            point1 = CUBE_CORNERS[0];
            point2 = CUBE_CORNERS[4];
        }
        else if (axis.isYAxisRight())
        {
            point1 = CUBE_CORNERS[2];
            point2 = CUBE_CORNERS[6];
        }

        Point3D projectedLabelPoint1 = context.project(point1);
        Point3D projectedLabelPoint2 = context.project(point2);

        // Only the vertical extent counts, so a nearly horizontal edge yields few rows regardless
        // of its length.
        double yLength = Math.abs(projectedLabelPoint2.getY() - projectedLabelPoint1.getY());
        FontMetrics fm = context.getGraphics().getFontMetrics(axis.getTickLabelFont());

        // Rounds up and adds one row. For example, 120 px of edge with a 15 px font height gives
        // ceil(8) + 1 = 9 rows.
        return (int)Math.ceil(yLength / (fm.getHeight() )) + 1;
    }

    /**
     * The number of divisions. If the plot defines a divisions count, that count is
     * returned. Otherwise the number of label rows that fit on the visible first and
     * second axes is used, at most 10.
     *
     * @return The number of divisions.
     */
    public static int computeDivisions( ProjectionContext context, Plot3D plot )
    {
        // An explicit divisions count from the plot is returned as is, without the cap of 10.
        if( plot.getDivisionsCount() != null )
        {
            return plot.getDivisionsCount();
        }
        int divisions = 10; // default to 10 tick labels as the max
        Axis3D firstAxis = plot.getAxis( Axis3D.FIRST_AXIS );
        Axis3D secondAxis = plot.getAxis( Axis3D.SECOND_AXIS );

        if( firstAxis != null && firstAxis.isVisible() )
        {
            divisions = countLabelRows( context, firstAxis );
        }
        if( secondAxis != null && secondAxis.isVisible() )
        {

            int yDivs = countLabelRows( context, secondAxis );
            // A result of 0 from the first axis lets the second axis decide; otherwise the smaller
            // count wins, so labels fit on both axes.
            divisions = divisions == 0 ? yDivs : Math.min( divisions, yDivs );

        }

        return Math.min( divisions, 10 ); // 10 is an absolute max tick labels
    }

    /**
     * Computes the insets for the margins.
     * Takes into account the space needed for the axis labels and tick labels.
     *
     * @param context the projection context
     * @param plotContext the context for the plot, including chart type, data set,
     *                      etc.
     * @return The insets around the plot.
     */
    public static RectangleInsets computeInsets( ProjectionContext context, PlotContext plotContext )
    {
        Plot3D plot = plotContext.getPlot();
        Graphics2D g = context.getGraphics();
        double topInset = 0.0;    // space for the labels of the first and second axis
        double leftInset = 0.0;   // space for the tick labels of the first axis
        double bottomInset = 0.0; // space for the labels of the third and fourth axis
        double rightInset = 0.0;  // space for the tick labels of the second axis

        // Both value axes measure their tick label width with the plot's upper bound. The widest
        // label is assumed to be the formatted maximum.
        Range range = plotContext.getPlot().getRange();
        // tick label width is measured with the formatted max value
        ValueAxis3D firstAxis = (ValueAxis3D)plot.getAxis( Axis3D.FIRST_AXIS );
        if( firstAxis != null )
        {
            if( firstAxis.isTickLabelsVisible() )
            {
                String str = firstAxis.createNumberFormat( 10 ).format( range.getUpperBound() );
                // Adds 10 px of padding after the widest tick label.
                leftInset = g.getFontMetrics( firstAxis.getTickLabelFont() ).stringWidth( str ) + 10.0;
            }

            if( firstAxis.isLabelVisible() && firstAxis.getLabel() != null && firstAxis.getLabel().trim().length() > 0 )
            {
                // Adds 3 px of spacing above the axis label's line height.
                topInset = 3.0 + g.getFontMetrics( firstAxis.getLabelFont() ).getHeight();
            }
        }
        ValueAxis3D secondAxis = (ValueAxis3D)plot.getAxis( Axis3D.SECOND_AXIS );
        if( secondAxis != null )
        {
            if( secondAxis.isTickLabelsVisible() )
            {
                String str = secondAxis.createNumberFormat( 10 ).format( range.getUpperBound() );
                rightInset = g.getFontMetrics( secondAxis.getTickLabelFont() ).stringWidth( str ) + 10.0;
            }

            if( secondAxis.isLabelVisible() && secondAxis.getLabel() != null
                && secondAxis.getLabel().trim().length() > 0 )
            {
                // Labels of the first and second axes share the top margin, so the taller of the
                // two decides.
                topInset = Math.max( topInset, 3.0
                                                 + g.getFontMetrics( secondAxis.getLabelFont() ).getHeight() );
            }
        }

        PlotAxis3D thirdAxis = (PlotAxis3D)plot.getAxis( Axis3D.THIRD_AXIS );
        if( thirdAxis != null && ( thirdAxis.isTickLabelsVisible() || thirdAxis.isLabelVisible() ) )
        {

            if( thirdAxis.isTickLabelsVisible() ) {
                // Tick labels on the bottom axes need only half a line, which assumes they are
                // centred on the edge. An axis title needs a full line.
                bottomInset = g.getFontMetrics( thirdAxis.getTickLabelFont() ).getHeight() / 2;
            }
            if( thirdAxis.isLabelVisible() && thirdAxis.getLabel() != null && thirdAxis.getLabel().trim().length() > 0 )
            {
                bottomInset = Math.max( bottomInset, g.getFontMetrics( thirdAxis.getLabelFont() ).getHeight() );
            }
        }
        PlotAxis3D fourthAxis = (PlotAxis3D)plot.getAxis( Axis3D.FOURTH_AXIS );
        if( fourthAxis != null && ( fourthAxis.isTickLabelsVisible() || fourthAxis.isLabelVisible() ) )
        {

            if( fourthAxis.isTickLabelsVisible() ) {
            // The third and fourth axes share the bottom margin, so the largest requirement wins.
            bottomInset = Math.max( bottomInset, g.getFontMetrics( fourthAxis.getTickLabelFont() ).getHeight() / 2 );
            }
            if( fourthAxis.isLabelVisible() && fourthAxis.getLabel() != null && fourthAxis.getLabel().trim().length() > 0 )
            {
                bottomInset = Math.max( bottomInset, g.getFontMetrics( fourthAxis.getLabelFont() ).getHeight() );
            }
        }

        return new RectangleInsets( topInset, leftInset, bottomInset, rightInset );
    }

    /**
     * Computes a rounded range that covers the values of the supplied dataset.
     *
     * @param dataset the dataset.
     * @return the range
     */
    public static Range computeRange( CategoryDataset dataset )
    {
        // The maximum and minimum values are unwrapped directly, so the dataset must yield values
        // for both.
        double max = DatasetUtilities.findMaximumRangeValue( dataset ).doubleValue();
        double min = DatasetUtilities.findMinimumRangeValue( dataset ).doubleValue();
        // Adds 25% headroom above the maximum. A lower bound of 0 is used whenever all values are
        // positive; otherwise the minimum is also extended by 25%.
        double high = max + max/4;
        double low = min > 0 ? 0 : min + min / 4;
        Range newRange = null;
        double high2 = high;

        if( high2 <= 0 )
        {
            return new Range( low, low < 0 ? 0 : 1 );
        }
        if( high2 < 1 )
        {
            // Keeps one more decimal than the leading zeros of high. For example, 0.0437 gives
            // log10(22.9) = 1.36, rounded up to 2, plus 1 = 3, so pow = 1000 and the bound becomes
            // 0.043.
            double pow = Math.pow( 10, (int)( 1 + Math.ceil( Math.log10( 1 / high ) ) ) );

            newRange = new Range( low, (long)( high2 * pow ) / pow );
        }
        else if( high2 < 10 )
        {
            // Truncates to one decimal place. For example, 4.37 becomes 4.3.
            newRange = new Range( low, (long)( high2 * 10 ) / (double)10 );
        }
        else
        {
            // round up the two leading digits to the next multiple of 5
            char[] ch = String.valueOf( (long)high2 ).toCharArray();
            StringBuffer sb = new StringBuffer();
            if( ch.length > 1 )
            {
                // For example, 46.25 becomes "46". Its second digit is 6, so the tens digit rises
                // and the result is 50. A high of 100 has second digit 0, which becomes 5, giving
                // 150.
                if( ch[1] < '5' )
                {
                    ch[1] = '5';
                }
                else
                {
                    ch[1] = '0';
                    if( ch[0] == '9' )
                    {
                        // A leading 9 carries into a new digit. For example, 97 becomes "1" + "00"
                        // = 100.
                        ch[0] = '0';
                        sb.append( '1' );
                    }
                    else
                        ch[0]++;
                }
                for( int i = 0; i < ch.length; i++ )
                    sb.append( i < 2 ? ch[i] : '0' );
                high2 = new Long( sb.toString() ).longValue();
            }
            else
                high2 += 1;

            newRange = new Range( low, high2 );
        }

        return newRange;
    }

    /**
     * Divide the RGB components of a color by a multiplier, add an integer and return the new color.
     *
     * @param color the color to be changed.
     * @param delta the amount of change.
     * @param mul the multiplier to divide by.
     * @return an opaque color with changed RGB components.
     */
    private static Color lighten( Color color, int delta, double mul )
    {
        // get the RGB components
        final int r = color.getRed();
        final int g = color.getGreen();
        final int b = color.getBlue();

        // add the delta to the RGB components and ensure the result is in the range 0-255
        int rr = Math.min( (int)( r * ( 1 / mul ) ) + delta, 255 );
        int gg = Math.min( (int)( g * ( 1 / mul ) ) + delta, 255 );
        int bb = Math.min( (int)( b * ( 1 / mul ) ) + delta, 255 );

        // The three-argument Color constructor makes the result fully opaque. This matches the
        // callers, which only pass colours from opaque paints.
        return new Color( rr, gg, bb );
    }

    /**
     * Reduce the RGB components of a color and return the new color.
     *
     * @param color the color to be changed.
     * @param delta the amount of change.
     * @param mul the multiplier.
     * @return an opaque color with changed RGB components.
     */
    private static Color darken( Color color, int delta, double mul )
    {
        // get the RGB components
        final int r = color.getRed();
        final int g = color.getGreen();
        final int b = color.getBlue();

        // subtract the delta from the RGB components and ensure the result is in the range 0-255
        int rr = Math.max( (int)( r * mul ) - delta, 0 );
        int gg = Math.max( (int)( g * mul ) - delta, 0 );
        int bb = Math.max( (int)( b * mul ) - delta, 0 );

        return new Color( rr, gg, bb );
    }

    /**
     * Increase the RGB values in a paint and return the new paint.
     * Paints that are not opaque are returned unchanged.
     *
     * @param color the original paint.
     * @return A brighter version of the paint.
     */
    public static Paint brighten( Paint color )
    {
        // Translucent paints are returned unchanged, so shaded faces keep their transparency. This
        // also means they are not shaded at all.
        if( color.getTransparency() != Transparency.OPAQUE )
        {
            return color;
        }
        if( color instanceof Color )
            return lighten( (Color)color, ADDFAKTOR, MULFAKTOR );
        // Only Color and GradientPaint are shaded. Any other opaque Paint, such as a texture,
        // passes through unchanged.
        if( !( color instanceof GradientPaint ) )
            return color;
        GradientPaint gp = (GradientPaint)color;
        Color c1 = gp.getColor1();
        Color c2 = gp.getColor2();
        // Both gradient end colours are lightened by the same amounts, while the points and the
        // cyclic flag are kept.
        return new GradientPaint(
            gp.getPoint1(),
            lighten(
                c1,
                ADDFAKTOR, MULFAKTOR ),
            gp.getPoint2(),
            lighten( c2, ADDFAKTOR, MULFAKTOR ),
            gp.isCyclic() );
    }

    /**
     * Slightly increase the RGB values in a paint and return the new paint.
     * Paints that are not opaque are returned unchanged.
     *
     * @param color the original paint.
     * @return A brighter version of the paint.
     */
    public static Paint brightenSlightly( Paint color )
    {
        if( color.getTransparency() != Transparency.OPAQUE )
        {
            return color;
        }
        // The slight variant halves the offset to 10 and divides by 0.9. For example, 100 becomes
        // 111 + 10 = 121.
        if( color instanceof Color )
            return lighten( (Color)color, ADDFAKTOR / 2, LESSMULFAKTOR );
        if( !( color instanceof GradientPaint ) )
            return color;
        GradientPaint gp = (GradientPaint)color;
        Color c1 = gp.getColor1();
        Color c2 = gp.getColor2();
        return new GradientPaint(
            gp.getPoint1(),
            lighten(
                c1,
                ADDFAKTOR / 2, LESSMULFAKTOR ),
            gp.getPoint2(),
            lighten( c2, ADDFAKTOR / 2, LESSMULFAKTOR ),
            gp.isCyclic() );
    }

    /**
     * Decrease the RGB values in a paint and return the new paint.
     * Paints that are not opaque are returned unchanged.
     *
     * @param color the original paint.
     * @return A darker version of the paint.
     */
    public static Paint darken( Paint color )
    {
        if( color.getTransparency() != Transparency.OPAQUE )
        {
            return color;
        }
        if( color instanceof Color )
            return darken( (Color)color, ADDFAKTOR, MULFAKTOR );
        if( !( color instanceof GradientPaint ) )
            return color;
        GradientPaint gp = (GradientPaint)color;
        Color c1 = gp.getColor1();
        Color c2 = gp.getColor2();
        return new GradientPaint(
            gp.getPoint1(),
            darken(
                c1,
                ADDFAKTOR, MULFAKTOR ),
            gp.getPoint2(),
            darken( c2, ADDFAKTOR, MULFAKTOR ),
            gp.isCyclic() );
    }

    /**
     * Slightly decrease the RGB values in a paint and return the new paint.
     * Paints that are not opaque are returned unchanged.
     *
     * @param color the original paint.
     * @return A darker version of the paint.
     */
    public static Paint darkenSlightly( Paint color )
    {
        if( color.getTransparency() != Transparency.OPAQUE )
        {
            return color;
        }
        // The slight variant uses 0.9 and 10. For example, 100 becomes 90 - 10 = 80.
        if( color instanceof Color )
            return darken( (Color)color, ADDFAKTOR / 2, LESSMULFAKTOR );
        if( !( color instanceof GradientPaint ) )
            return color;
        GradientPaint gp = (GradientPaint)color;
        Color c1 = gp.getColor1();
        Color c2 = gp.getColor2();
        return new GradientPaint(
            gp.getPoint1(),
            darken(
                c1,
                ADDFAKTOR / 2, LESSMULFAKTOR ),
            gp.getPoint2(),
            darken( c2, ADDFAKTOR / 2, LESSMULFAKTOR ),
            gp.isCyclic() );
    }

    /**
     * Returns the value of the dataset at the given position, or 0 if the dataset
     * holds no value there.
     *
     * @param dataset Dataset to take values out of
     * @param row int for the row
     * @param column int for the column
     * @return value, or 0
     */
    public static double getValueOrZero( CategoryDataset dataset, int row, int column )
    {
        Number temp = dataset.getValue( row, column );
        // A missing value in the dataset counts as zero, so callers can draw gaps as empty bars.
        return temp == null ? 0 : temp.doubleValue();
    }

    /**
     * Translates a report chart style into the matching 3D chart style.
     *
     * @param style report chart style
     * @return the 3D chart style
     * @throws IllegalArgumentException if the parameter is null
     */
    public static ChartStyle toChart3DStyle( com.inet.report.chart.plot.ChartStyle style )
    {
        if( style == null )
        {
            throw new IllegalArgumentException( "Parameter 'style' is null" );
        }
        // Styles are compared with equals, checked in order. Any style not listed falls back to
        // the default style.
        if( style.equals( Chart3DStyle.BAR ) )
        {
            return ChartStyle.BAR_STYLE;
        }
        if( style.equals( Chart3DStyle.CONE ) )
        {
            return ChartStyle.CONE_STYLE;
        }
        if( style.equals( Chart3DStyle.AREA_CONNECTED_GROUPS ) )
        {
            return ChartStyle.CONNECT_GROUP_STYLE;
        }
        if( style.equals( Chart3DStyle.AREA_CONNECTED_SERIES ) )
        {
            return ChartStyle.CONNECT_SERIES_STYLE;
        }
        if( style.equals( Chart3DStyle.CUTCORNER ) )
        {
            return ChartStyle.CUTCORNER_STYLE;
        }
        if( style.equals( Chart3DStyle.CYLINDER ) )
        {
            return ChartStyle.CYLINDER_STYLE;
        }
        if( style.equals( Chart3DStyle.FLOATING_CUBES ) )
        {
            return ChartStyle.FLOATING_CUBES_STYLE;
        }
        if( style.equals( Chart3DStyle.OCTAGON ) )
        {
            return ChartStyle.OCTAGON_STYLE;
        }
        if( style.equals( Chart3DStyle.PYRAMID ) )
        {
            return ChartStyle.PYRAMID_STYLE;
        }
        if( style.equals( Chart3DStyle.SURFACE_HONEYCOMB ) )
        {
            return ChartStyle.SURFACE_HONEYCOMB_STYLE;
        }
        if( style.equals( Chart3DStyle.SURFACE_SOLID ) )
        {
            return ChartStyle.SURFACE_SOLID_STYLE;
        }
        if( style.equals( Chart3DStyle.SURFACE ) )
        {
            return ChartStyle.SURFACE_STYLE;
        }

        return ChartStyle.DEFAULT_STYLE;
    }
}
