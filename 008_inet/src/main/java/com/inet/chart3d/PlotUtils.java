package com.inet.chart3d;

import com.inet.chart3d.axis.BaseAxis2;
import com.inet.chart3d.axis.CategoryAxis2;
import com.inet.chart3d.axis.ValueAxis2;
import com.inet.chart3d.geom.Point4D;
import com.inet.chart3d.geom.Renderer;
import com.inet.chart3d.geom.Transform;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import com.inet.report.chart.plot.Chart3DStyle;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jfree.ui.RectangleInsets;

/**
 * This class provides static utility methods that are commonly used by the 3D
 * plot classes.
 */
public class PlotUtils {

    /**
     * The eight corners of the cube spanning -1 to +1 on every axis; axisTickLine, valueTickLine
     * and labelCount pick corners by index, so the order built below must not change.
     */
    static final Point4D[] CUBE_CORNERS = createCubeCorners();

    private static Point4D[] createCubeCorners() {
        Point4D tlt = Point4D.of(-1, -1, +1);
        Point4D tlb = Point4D.of(-1, -1, -1);
        Point4D trb = Point4D.of(+1, -1, -1);
        Point4D trt = Point4D.of(+1, -1, +1);
        Point4D blt = Point4D.of(-1, +1, +1);
        Point4D blb = Point4D.of(-1, +1, -1);
        Point4D brb = Point4D.of(+1, +1, -1);
        Point4D brt = Point4D.of(+1, +1, +1);
        // Index order is 0 tlt, 1 tlb, 2 trb, 3 trt, 4 blt, 5 blb, 6 brb, 7 brt; the first four
        // have y = -1, the last four y = +1.
        return new Point4D[]{ tlt, tlb, trb, trt, blt, blb, brb, brt };
    }

    /**
     * Calculates the projection matrix for the given plot area, resizing the
     * area if necessary so that the projected plot fits neatly.
     * 
     * @param renderer the renderer.
     * @param inf the plot information.
     */
    public static Point2D fitToArea( Renderer renderer, PlotInfo inf ) {
        Rectangle2D area = inf.getInnerBounds();
        double w = area.getWidth();
        double h = area.getHeight();
        // Maps cube coordinates -1..+1 to 0..w horizontally and 0..h vertically with y flipped, so
        // cube y = -1 lands at screen y = h and y = +1 at 0.
        renderer.setViewportMatrix(
                Transform.translation( 1.0, 1.0, 1.0 )
                        .andThen( Transform.scaling( w / 2.0, -h / 2.0, 1.0 ) )
                        .andThen( Transform.translation( 0, h, 0 ) ) );
        Rectangle2D bounds = projectedBounds( renderer, CUBE_CORNERS );
        double x = 0.95;
        double y = 0.95;
        // Shrinks the viewport by 5% per pass until the projected cube fits the inner area; each
        // pass reprojects all corners, and a degenerate renderer that never shrinks the bounds
        // would loop forever.
        while( bounds.getWidth() > area.getWidth()
                || bounds.getHeight() > area.getHeight() ) {
            w *= x;
            h *= y;
            renderer.setViewportMatrix(
                    Transform.translation( 1.0, 1.0, 1.0 )
                            .andThen( Transform.scaling( w / 2.0, -h / 2.0, 1.0 ) )
                            .andThen( Transform.translation( 0, h, 0 ) ) );
            bounds = projectedBounds( renderer, CUBE_CORNERS );
        }
        // Offset that moves the projected bounds onto the area's origin and then centres them; for
        // example area x 10, width 200, bounds x 30, width 180 gives 10 - 30 + 10 = -10.
        double tx = area.getX() - bounds.getX()
                + (area.getWidth() - bounds.getWidth()) / 2.0;
        double ty = area.getY() - bounds.getY()
                + (area.getHeight() - bounds.getHeight()) / 2.0;
        // Mutates the Rectangle2D held by PlotInfo, so afterwards the inner bounds are the fitted
        // projection in untranslated coordinates.
        area.setFrame( bounds );
        Rectangle2D outer = inf.getOuterBounds();
        // The graphics translation and the opposite shift of the outer bounds keep the outer
        // bounds at the same device position as before the translation.
        renderer.getGraphics().translate( tx, ty );
        outer.setRect( outer.getX() - tx, outer.getY() - ty, outer.getWidth(),
                outer.getHeight() );
        return new Point2D.Double( tx, ty );
    }

    /**
     * Returns a rectangle that bounds the given points.
     * 
     * @param renderer the renderer.
     * @param points an array of points.
     * @return A rectangle that bounds the given points.
     */
    public static Rectangle2D projectedBounds( Renderer renderer, Point4D[] points ) {
        // An empty array still projects one corner, so the result is a zero-size rectangle at that
        // corner's projection instead of failing.
        Point4D p = renderer.project( points.length > 0 ? points[0] : CUBE_CORNERS[0] );
        double minX = p.getX();
        double maxX = p.getX();
        double minY = p.getY();
        double maxY = p.getY();
        for( int i = 1; i < points.length; i++ ) {
            p = renderer.project( points[i] );
            double x = p.getX();
            double y = p.getY();
            minX = Math.min( minX, x );
            maxX = Math.max( maxX, x );
            minY = Math.min( minY, y );
            maxY = Math.max( maxY, y );
        }
        return new Rectangle2D.Double( minX, minY, maxX - minX, maxY - minY );
    }

    /**
     * Returns a line representing a tick on an axis.
     * 
     * @param renderer the renderer.
     * @param a the axis.
     * @param index the index of the tick.
     * @param ticks the total number of ticks.
     * @return A tick line on the given axis.
     */
    public static Line2D axisTickLine( Renderer renderer, BaseAxis2 a, int index,
            int ticks ) {
        // Tick slot index of ticks along an edge of length 2; with ticks 4 and index 1, d = 0.5
        // and dd = 1.0, giving the segment from 0.5 to 1.0 along the edge. ticks 0 gives infinite
        // offsets.
        double d = 2.0 / ticks * index;
        double dd = 2.0 / ticks + d;
        Point4D p1 = null;
        Point4D p2 = null;
        Point4D pp1 = null;
        Point4D pp2 = null;
        // An axis matching none of the four kinds leaves p2 and pp1 null, and the projection below
        // then fails.
        if( a.isColumn() ) {
            p1 = CUBE_CORNERS[3];
            p2 = Point4D.of( p1.getX(), p1.getY(), p1.getZ() - d );
            pp1 = Point4D.of( p1.getX(), p1.getY(), p1.getZ() - dd );
        } else if( a.isRow() ) {
            p1 = CUBE_CORNERS[0];
            p2 = Point4D.of( p1.getX() + d, p1.getY(), p1.getZ() );
            pp1 = Point4D.of( p1.getX() + dd, p1.getY(), p1.getZ() );
        } else if( a.isSummaryLeft() ) {
            p1 = CUBE_CORNERS[0];
            p2 = Point4D.of( p1.getX(), p1.getY() + d, p1.getZ() );
            pp1 = Point4D.of( p1.getX(), p1.getY() + dd, p1.getZ() );
        } else if( a.isSummaryRight() ) {
            p1 = CUBE_CORNERS[2];
            p2 = Point4D.of( p1.getX(), p1.getY() + d, p1.getZ() );
            pp1 = Point4D.of( p1.getX(), p1.getY() + dd, p1.getZ() );
        }
        // With an inverted plot the value axes run from the opposite y side, so only summary axes
        // are mirrored; row and column ticks stay put.
        if( a.getPlot().isInverted()
                && (a.isSummaryLeft() || a.isSummaryRight()) ) {
            p2 = p2.reflectY();
            pp1 = pp1.reflectY();
        }
        p2 = renderer.project( p2 );
        pp1 = renderer.project( pp1 );
        return new Line2D.Double( p2.getX(), p2.getY(), pp1.getX(), pp1.getY() );
    }

    /**
     * Returns a line representing a tick on an axis.
     * 
     * @param renderer the renderer.
     * @param a the axis.
     * @param lower the lower bound of the axis.
     * @param upper the upper bound of the axis.
     * @param value the value to plot.
     * @param length the length of the tick.
     * @return A tick line.
     */
    public static Line2D valueTickLine( Renderer renderer, ValueAxis2 a, double lower,
            double upper, double value, double length ) {
        boolean flipYOrigin = a.getPlot().isInverted();
        // Maps value onto the cube's edge length of 2, measured from corner y = -1; value is taken
        // relative to lower, so with lower 0 and upper 100 a value 50 gives d = 1.0, the
        // midpoint. upper equal to lower divides by zero.
        double d = 2.0 / (upper - lower) * (value - lower);
        // length is in cube units, like d, not in pixels.
        double dd = d + length;
        Point4D p1 = null;
        Point4D p2 = null;
        if( a.isSummaryLeft() ) {
            Point4D corner = CUBE_CORNERS[0];
            p1 = Point4D.of( corner.getX(), corner.getY() + d, corner.getZ() );
            p2 = Point4D.of( corner.getX(), corner.getY() + dd, corner.getZ() );
        } else {
            Point4D corner = CUBE_CORNERS[2];
            p1 = Point4D.of( corner.getX(), corner.getY() + d, corner.getZ() );
            p2 = Point4D.of( corner.getX(), corner.getY() + dd, corner.getZ() );
        }
        if( flipYOrigin ) {
            p1 = p1.reflectY();
            p2 = p2.reflectY();
        }
        p1 = renderer.project( p1 );
        p2 = renderer.project( p2 );
        return new Line2D.Double( p1.getX(), p1.getY(), p2.getX(), p2.getY() );
    }

    /**
     * Returns the number of labels that can neatly fit along the side of a plot.
     */
    public static int labelCount( Renderer renderer, BaseAxis2 a ) {
        Point4D p1 = null;
        Point4D p2 = null;
        if( a.isColumn() ) {
            p1 = CUBE_CORNERS[3];
            p2 = CUBE_CORNERS[2];
        } else if( a.isRow() ) {
            p1 = CUBE_CORNERS[0];
            p2 = CUBE_CORNERS[3];
        } else if( a.isSummaryLeft() ) {
            p1 = CUBE_CORNERS[0];
            p2 = CUBE_CORNERS[4];
        } else if( a.isSummaryRight() ) {
            p1 = CUBE_CORNERS[2];
            p2 = CUBE_CORNERS[6];
        }
        p1 = renderer.project( p1 );
        p2 = renderer.project( p2 );

        // Only the vertical screen extent of the edge counts, so a nearly horizontal edge yields
        // few labels.
        Double len = Math.abs( p2.getY() - p1.getY() );
        FontMetrics fm = renderer.getGraphics().getFontMetrics( a.getTickLabelFont() );
        // One label per font-height of edge plus one; a 95 px edge with a 12 px font gives
        // ceil(7.9) + 1 = 9.
        return (int)Math.ceil( len / fm.getHeight() ) + 1;
    }

    /**
     * Returns the number of non-minor divisions along each side.
     */
    public static int divisionCount( Renderer renderer, Plot3D plot ) {
        // An explicit division count on the plot overrides the label fitting and the cap of 10.
        if( plot.getDivisionsCount() != null ) {
            return plot.getDivisionsCount().intValue();
        }
        int tickCount = 10;
        // The variable names are swapped relative to the axis types they hold; both are treated
        // the same, so only the minimum of the two matters.
        BaseAxis2 rightAxis = plot.getAxis( BaseAxis2.SUMMARY_LEFT_TYPE );
        BaseAxis2 leftAxis = plot.getAxis( BaseAxis2.SUMMARY_RIGHT_TYPE );
        if( rightAxis != null && rightAxis.isVisible() ) {
            tickCount = labelCount( renderer, rightAxis );
        }
        if( leftAxis != null && leftAxis.isVisible() ) {
            int count2 = labelCount( renderer, leftAxis );
            // labelCount returns at least 1, so in practice the smaller count wins.
            tickCount = tickCount == 0 ? count2 : Math.min( tickCount, count2 );
        }
        // Never more than 10 divisions, also when no summary axis is visible.
        return Math.min( tickCount, 10 );
    }

    /**
     * Returns the insets for the axes, to ensure enough space for displaying tick
     * labels and axis titles.
     */
    public static RectangleInsets axisInsets( Renderer renderer, PlotInfo info ) {
        Plot3D plot = info.getPlot();
        Graphics2D g2 = renderer.getGraphics();
        double left = 0.0;
        double right = 0.0;
        double bottom = 0.0;
        double top = 0.0;
        Range maxRange = info.getPlot().getRange();

        ValueAxis2 axis = (ValueAxis2)plot.getAxis( BaseAxis2.SUMMARY_LEFT_TYPE );
        if( axis != null ) {
            if( axis.isTickLabelsVisible() ) {
                // Width is measured from the formatted upper bound of the plot range as the
                // longest expected tick label, plus 10 px padding.
                String label = axis.getNumberFormat( 10 ).format( maxRange.getUpperBound() );
                right = g2.getFontMetrics( axis.getTickLabelFont() ).stringWidth( label ) + 10;
            }
            if( axis.isTitleVisible()
                    && axis.getTitle() != null
                    && axis.getTitle().trim().length() > 0 ) {
                left = 3 + g2.getFontMetrics( axis.getTitleFont() ).getHeight();
            }
        }

        axis = (ValueAxis2)plot.getAxis( BaseAxis2.SUMMARY_RIGHT_TYPE );
        if( axis != null ) {
            if( axis.isTickLabelsVisible() ) {
                String label = axis.getNumberFormat( 10 ).format( maxRange.getUpperBound() );
                // The right summary axis's label width goes into the top inset, not the right one.
                top = g2.getFontMetrics( axis.getTickLabelFont() ).stringWidth( label ) + 10;
            }
            if( axis.isTitleVisible()
                    && axis.getTitle() != null
                    && axis.getTitle().trim().length() > 0 ) {
                // Both summary titles share the left inset; the larger title height wins.
                left = Math.max( left, 3 + g2.getFontMetrics( axis.getTitleFont() ).getHeight() );
            }
        }

        CategoryAxis2 row = (CategoryAxis2)plot.getAxis( BaseAxis2.ROW_TYPE );
        if( row != null && (row.isTickLabelsVisible() || row.isTitleVisible()) ) {
            if( row.isTickLabelsVisible() ) {
                // Tick labels on row and column axes reserve only half a font height at the
                // bottom; a title needs the full height, and both category axes share the maximum.
                bottom = g2.getFontMetrics( row.getTickLabelFont() ).getHeight() / 2;
            }
            if( row.isTitleVisible()
                    && row.getTitle() != null
                    && row.getTitle().trim().length() > 0 ) {
                bottom = Math.max( bottom, g2.getFontMetrics( row.getTitleFont() ).getHeight() );
            }
        }

        CategoryAxis2 col = (CategoryAxis2)plot.getAxis( BaseAxis2.COLUMN_TYPE );
        if( col != null && (col.isTickLabelsVisible() || col.isTitleVisible()) ) {
            if( col.isTickLabelsVisible() ) {
                bottom = Math.max(
                        bottom,
                        g2.getFontMetrics( col.getTickLabelFont() ).getHeight() / 2 );
            }
            if( col.isTitleVisible()
                    && col.getTitle() != null
                    && col.getTitle().trim().length() > 0 ) {
                bottom = Math.max( bottom, g2.getFontMetrics( col.getTitleFont() )
                        .getHeight() );
            }
        }

        // RectangleInsets takes top, left, bottom, right, so these values land in different slots
        // than their variable names suggest.
        return new RectangleInsets( left, right, bottom, top );
    }

    /**
     * Returns the range for the given dataset.
     */
    public static Range rangeFor( CategoryDataset dataset ) {
        // Throws NullPointerException if the dataset has no values, because the finders then yield
        // null.
        double maxValue = DatasetUtilities.findMaximumRangeValue( dataset ).doubleValue();
        double minValue = DatasetUtilities.findMinimumRangeValue( dataset ).doubleValue();
        // Adds 25% headroom above a positive maximum, else the upper bound is 0; the lower bound
        // is 0 for all-positive data, else the minimum extended by 25%.
        double offset = maxValue / 4;
        double upper = maxValue > 0 ? maxValue + offset : 0;
        double lower = minValue > 0 ? 0 : minValue + (minValue / 4);
        // now round up to a ceiling value whose second digit is 0 or 5 and whose remaining digits are zero
        double max = upper;
        if( max <= 0 ) {
            return new Range( lower, lower < 0 ? 0 : 1 );
        }
        // Below 1, keeps the first two significant digits by truncation; 0.0437 gives exp = 1 +
        // ceil(1.36) = 3 and 43/1000 = 0.043. Truncation can land below upper.
        if( max < 1 ) {
            int exp = (int)(1 + Math.ceil( Math.log10( 1 / max ) ));
            double factor = Math.pow( 10, exp );
            double x = (long)(max * factor);
            return new Range( lower, x / factor );
        } else if( max < 10 ) {
            // Between 1 and 10 the value is truncated to one decimal, e.g. 7.38 becomes 7.3.
            return new Range( lower, ((long)(max * 10)) / 10.0 );
        } else {
            double ceiling;
            char[] digits = String.valueOf( (long)max ).toCharArray();
            if( digits.length > 1 ) {
                StringBuffer buf = new StringBuffer();
                // Sets the second digit to the next 5 or 0 above it: 1234 becomes 1500, 1678
                // becomes 2000, and 9712 carries to 10000 via the extra leading '1'.
                if( digits[1] < '5' ) {
                    digits[1] = '5';
                } else {
                    digits[1] = '0';
                    if( digits[0] == '9' ) {
                        // The '0' left here follows the prepended '1', so 97 becomes "100".
                        digits[0] = '0';
                        buf.append( '1' );
                    } else {
                        digits[0]++;
                    }
                }
                for( int i = 0; i < digits.length; i++ ) {
                    buf.append( (i < 2) ? digits[i] : '0' );
                }
                String s = buf.toString();
                ceiling = (new Long( s )).longValue();
            } else {
                // Unreachable in practice, since max is at least 10 here and so has two or more
                // digits.
                ceiling = max + 1;
            }
            return new Range( lower, ceiling );
        }
    }

    private static Color lighten( Color color, int add, double gamma ) {
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();
        // Scales each channel by 1/gamma, then adds a fixed amount, clamped at 255; red 100 with
        // gamma 0.8 and add 20 gives 125 + 20 = 145.
        r = Math.min( (int)(r * (1 / gamma)) + add, 255 );
        g = Math.min( (int)(g * (1 / gamma)) + add, 255 );
        b = Math.min( (int)(b * (1 / gamma)) + add, 255 );
        return new Color( r, g, b );
    }

    private static Color darken( Color color, int subtract, double gamma ) {
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();
        // Scales each channel by gamma, then subtracts, clamped at 0; red 100 with gamma 0.8 and
        // subtract 20 gives 80 - 20 = 60.
        r = Math.max( (int)(r * gamma) - subtract, 0 );
        g = Math.max( (int)(g * gamma) - subtract, 0 );
        b = Math.max( (int)(b * gamma) - subtract, 0 );
        return new Color( r, g, b );
    }

    /**
     * Returns a new paint that is a lightened version of the given paint.
     */
    public static Paint lightenPaint( Paint p ) {
        // Paints that are not fully opaque are returned unchanged, so alpha is never lost when a
        // new Color is built. The three methods below share this rule.
        if( p.getTransparency() != java.awt.Transparency.OPAQUE )
            return p;
        if( p instanceof Color ) {
            return lighten( (Color)p, 20, 0.8 );
        } else if( p instanceof GradientPaint ) {
            GradientPaint gp = (GradientPaint)p;
            Color c1 = gp.getColor1();
            Color c2 = gp.getColor2();
            return new GradientPaint(
                    gp.getPoint1(),
                    lighten( c1, 20, 0.8 ),
                    gp.getPoint2(),
                    lighten( c2, 20, 0.8 ),
                    gp.isCyclic() );
        } else {
            return p;
        }
    }

    /**
     * Returns a new paint that is a slightly lightened version of the given paint.
     */
    public static Paint lightenPaintSubtle( Paint p ) {
        if( p.getTransparency() != java.awt.Transparency.OPAQUE )
            return p;
        if( p instanceof Color ) {
            return lighten( (Color)p, 10, 0.9 );
        } else if( p instanceof GradientPaint ) {
            GradientPaint gp = (GradientPaint)p;
            Color c1 = gp.getColor1();
            Color c2 = gp.getColor2();
            return new GradientPaint(
                    gp.getPoint1(),
                    lighten( c1, 10, 0.9 ),
                    gp.getPoint2(),
                    lighten( c2, 10, 0.9 ),
                    gp.isCyclic() );
        } else {
            return p;
        }
    }

    /**
     * Returns a new paint that is a darkened version of the given paint.
     */
    public static Paint darkenPaint( Paint p ) {
        if( p.getTransparency() != java.awt.Transparency.OPAQUE )
            return p;
        if( p instanceof Color ) {
            return darken( (Color)p, 20, 0.8 );
        } else if( p instanceof GradientPaint ) {
            GradientPaint gp = (GradientPaint)p;
            Color c1 = gp.getColor1();
            Color c2 = gp.getColor2();
            return new GradientPaint(
                    gp.getPoint1(),
                    darken( c1, 20, 0.8 ),
                    gp.getPoint2(),
                    darken( c2, 20, 0.8 ),
                    gp.isCyclic() );
        } else {
            return p;
        }
    }

    /**
     * Returns a new paint that is a slightly darkened version of the given paint.
     */
    public static Paint darkenPaintSubtle( Paint p ) {
        if( p.getTransparency() != java.awt.Transparency.OPAQUE )
            return p;
        if( p instanceof Color ) {
            return darken( (Color)p, 10, 0.9 );
        } else if( p instanceof GradientPaint ) {
            GradientPaint gp = (GradientPaint)p;
            Color c1 = gp.getColor1();
            Color c2 = gp.getColor2();
            return new GradientPaint(
                    gp.getPoint1(),
                    darken( c1, 10, 0.9 ),
                    gp.getPoint2(),
                    darken( c2, 10, 0.9 ),
                    gp.isCyclic() );
        } else {
            return p;
        }
    }

    /**
     * Returns the value at the given row and column of a dataset.
     * <p>
     * Yes, this is what {@link CategoryDataset#getValue(int, int)} does. But it
     * returns a Number instead of a primitive, which means that if the value is null
     * an exception gets thrown. This method checks for nulls and returns 0.0 in this
     * case, making it easier to do mathematical operations on the value.
     */
    public static double valueAt( CategoryDataset dataset, int row, int column ) {
        Number value = dataset.getValue( row, column );
        return (value == null) ? 0.0 : value.doubleValue();
    }

    /**
     * Converts a {@link com.inet.report.chart.plot.ChartStyle} to a
     * {@link com.inet.chart3d.ChartStyle}.
     */
    public static ChartStyle toChartStyle( com.inet.report.chart.plot.ChartStyle cs ) {
        // Unrecognised styles fall through to DEFAULT_STYLE instead of failing; only null is
        // rejected.
        if( cs == null )
            throw new IllegalArgumentException( "Parameter 'style' is null" );

        if( cs.equals( Chart3DStyle.BAR ) )
            return ChartStyle.BAR_STYLE;
        else if( cs.equals( Chart3DStyle.CONE ) )
            return ChartStyle.CONE_STYLE;
        else if( cs.equals( Chart3DStyle.AREA_CONNECTED_GROUPS ) )
            return ChartStyle.CONNECT_GROUP_STYLE;
        else if( cs.equals( Chart3DStyle.AREA_CONNECTED_SERIES ) )
            return ChartStyle.CONNECT_SERIES_STYLE;
        else if( cs.equals( Chart3DStyle.CUTCORNER ) )
            return ChartStyle.CUTCORNER_STYLE;
        else if( cs.equals( Chart3DStyle.CYLINDER ) )
            return ChartStyle.CYLINDER_STYLE;
        else if( cs.equals( Chart3DStyle.FLOATING_CUBES ) )
            return ChartStyle.FLOATING_CUBES_STYLE;
        else if( cs.equals( Chart3DStyle.OCTAGON ) )
            return ChartStyle.OCTAGON_STYLE;
        else if( cs.equals( Chart3DStyle.PYRAMID ) )
            return ChartStyle.PYRAMID_STYLE;
        else if( cs.equals( Chart3DStyle.SURFACE_HONEYCOMB ) )
            return ChartStyle.SURFACE_HONEYCOMB_STYLE;
        else if( cs.equals( Chart3DStyle.SURFACE_SOLID ) )
            return ChartStyle.SURFACE_SOLID_STYLE;
        else if( cs.equals( Chart3DStyle.SURFACE ) )
            return ChartStyle.SURFACE_STYLE;
        else
            return ChartStyle.DEFAULT_STYLE;
    }
}
