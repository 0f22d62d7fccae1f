/*
 * Chooses the painter for a chart style and turns the plot's category dataset into geometry for
 * it. getSortedSpaceList makes one Space3D per non-zero, in-range cell for item styles, and
 * getSortedCompositeSpaceList joins neighbouring cells into CompositeSpace3D bands or surface
 * patches for area styles. Both map the value range onto a vertical span of 2 units above the
 * floor at y = -1, place cells with getP1, build boxes through the style's Gap3D, and return the
 * list sorted on the projected z of one corner.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.ChartStyle;
import com.inet.chart3d.Plot3D;
import com.inet.chart3d.Utils3D;
import com.inet.chart3d.geom.CompositeSpace3D;
import com.inet.chart3d.geom.Gap3D;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Space3D;
import org.jfree.data.category.CategoryDataset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChartPainterFactory {

    /**
     * Matching uses equals on style, so style must not be null; a style with no branch of its own
     * falls back by calling this method with DEFAULT_STYLE.
     */
    public static Painter getChartPainter( ChartStyle style ) {
        if( style.equals( ChartStyle.BAR_STYLE ) ) {
            return new BarChartItem();
        } else if( style.equals( ChartStyle.PYRAMID_STYLE ) ) {
            return new PyramidChartItem();
        } else if( style.equals( ChartStyle.CONE_STYLE ) ) {
            return new ConeChartItem();
        } else if( style.equals( ChartStyle.CYLINDER_STYLE ) ) {
            return new CylinderChartItem();
        } else if( style.equals( ChartStyle.OCTAGON_STYLE ) ) {
            return new OctagonChartItem();
        } else if( style.equals( ChartStyle.CUTCORNER_STYLE ) ) {
            return new CutCornerChartItem();
        } else if( style.equals( ChartStyle.SURFACE_STYLE ) ) {
            return new SurfaceChartArea();
        } else if( style.equals( ChartStyle.SURFACE_SOLID_STYLE ) ) {
            return new SurfaceSolidChartArea();
        } else if( style.equals( ChartStyle.SURFACE_HONEYCOMB_STYLE ) ) {
            return new SurfaceHoneyChartArea();
        } else if( style.equals( ChartStyle.CONNECT_SERIES_STYLE ) ) {
            return new ConnectSeriesChartArea();
        } else if( style.equals( ChartStyle.CONNECT_GROUP_STYLE ) ) {
            return new ConnectGroupChartArea();
        } else if( style.equals( ChartStyle.FLOATING_CUBES_STYLE ) ) {
            return new FloatingCubeChartItem();
        } else {
            return getChartPainter( ChartStyle.DEFAULT_STYLE );
        }
    }

    /**
     * graphics and plot are final because the anonymous comparator at the end reads them; the
     * returned raw list holds Space3D objects.
     */
    public static List getSortedSpaceList(
            final Graphics3D graphics,
            final Plot3D plot ) {

        final List spaces = new ArrayList();
        CategoryDataset dataset = plot.getDataset();
        int rowCount = dataset.getRowCount();
        int columnCount = dataset.getColumnCount();
        double upper = plot.getRange().getUpperBound();
        double lower = plot.getRange().getLowerBound();
        // The drawing area spans 2 units per axis, from -1 to 1, so each cell gets an equal share;
        // for example 4 rows give deltaX = 0.5.
        double range = 2;
        double deltaX = range / rowCount;
        double deltaY = range / columnCount;

        final Gap3D gap3D = ChartStyle.getStyleGap( plot.getChartStyle() );

        for( int i = 0; i < rowCount; i++ ) {
            for( int j = 0; j < columnCount; j++ ) {
                double v0 = Utils3D.getValue( dataset, i, j );
                // A zero value produces no bar at all.
                if( v0 == 0 ) {
                    continue;
                }

                // v1 is the value clipped to the range; a positive value is kept only if upper is
                // above zero and lower is below the value, a negative one only if lower is below
                // zero and upper is above the value, otherwise the cell is skipped.
                double v1;
                if( v0 > 0 ) {
                    if( upper > 0 && lower < v0 ) {
                        v1 = Math.min( v0, upper );
                    }
                    else {
                        continue;
                    }
                } else {
                    if( upper > v0 && lower < 0 ) {
                        v1 = Math.max( v0, lower );
                    }
                    else {
                        continue;
                    }
                }

                Point3D p1 = getP1( i, j, rowCount, columnCount );

                // unified is the visible length of the bar measured from zero, or from the range
                // edge when zero lies outside the range, and h scales it to the 2-unit span; with
                // lower = -50, upper = 150 and v0 = 100, unified = 100 and h = 2 * 100 / 200 = 1.
                double unified = 0;
                if( v1 > 0 ) {
                    unified = v1-Math.max( 0, lower );
                }else {
                    unified = Math.min( 0, upper )-v1;
                }
                double h = range * unified / ( upper - lower);

                // Lifts the base off the floor: a positive bar starts at the zero line when lower
                // is negative, and a negative bar is raised so its top meets min(0, upper); with
                // lower = -50, upper = 150 and v0 = -30, unified = 30, h = 0.3 and the shift is 2
                // * (0 + 50 - 30) / 200 = 0.2, giving a bar from -0.8 to -0.5, the level where
                // positive bars start.
                if( v1 > 0 ) {
                    if( lower < 0 ) {
                        p1 = p1.moveY( range * Math.abs( lower ) / ( upper - lower) );
                    }
                }else {
                    p1 = p1.moveY( range * ( Math.min( 0, upper ) - lower - unified ) / ( upper - lower) );
                }

                Space3D space = gap3D.createSpace( i, j, p1, deltaX, deltaY, h );

                // Floating cubes replace the bar with a cube of edge 0.8 times the smaller cell
                // delta, starting that far below the y of corner 5 for positive values or corner 1
                // for negative ones; unclipped values outside the range are dropped here.
                if( ChartStyle.FLOATING_CUBES_STYLE.equals( plot.getChartStyle() ) ) {
                    if( v0 > upper || v0 < lower ) {
                        continue;
                    }
                    double size = Math.min( deltaX, deltaY ) * 0.8d;

                    if( v0 > 0 ) {
                        double yAxesTop = space.getPoint( 5 ).getY();
                        double y = yAxesTop - size;

                        // A cube that would reach below the floor is cut to fit; a corner y of
                        // -0.9 with size 0.2 gives y = -1.1, so size shrinks by 0.1 to 0.1 and y
                        // becomes -1.
                        if( y < -1 ) {
                            size -= -1 - y;
                            y = -1;
                        }
                        p1 = Point3D.create( p1.getX(), y, p1.getZ() );
                        space = gap3D.createSpace( i, j, p1, deltaX, deltaY, size );
                    }else {
                        double yAxesBottom = space.getPoint( 1 ).getY();
                        double y = yAxesBottom - size;

                        if( y < -1 ) {
                            size -= -1 - y;
                            y = -1;
                        }
                        p1 = Point3D.create( p1.getX(), y, p1.getZ() );
                        space = gap3D.createSpace( i, j, p1, deltaX, deltaY, size );
                    }
                }

                // An inverted plot flips the finished space and negates the stored value as well.
                if( plot.isInverted() ) {
                    space = space.inverse();
                    v0 = -v0;
                }
                space.setValue( v0 );

                spaces.add( space );
            }
        }

        //sort the spaces
        Collections.sort( spaces, new Comparator() {
            // Orders by the projected z of corner 1, or corner 5 after inversion, with larger z
            // first because the arguments to Double.compare are swapped.
            public int compare( Object o1, Object o2 ) {
                int index = plot.isInverted() ? 5 : 1;
                Point3D p0 = graphics.convertTo2D( ( (Space3D)o1 ) .getPoint( index ));
                Point3D p1 = graphics.convertTo2D( ( (Space3D)o2 ).getPoint( index ));
                return Double.compare( p1.getZ(), p0.getZ() );
            }
        } );

        return spaces;
    }

    /**
     * Unlike getSortedSpaceList, each value is clamped into [lower, upper] and its height measured
     * from lower, so zero and negative values still get geometry; lower = 0, upper = 100 and v =
     * 25 give h = 2 * 25 / 100 = 0.5.
     */
    public static List getSortedCompositeSpaceList(
            final Graphics3D graphics,
            final Plot3D plot ) {

        final List spaces = new ArrayList();
        CategoryDataset dataset = plot.getDataset();
        int rowCount = dataset.getRowCount();
        int columnCount = dataset.getColumnCount();
        double upper = plot.getRange().getUpperBound();
        double lower = plot.getRange().getLowerBound();
        double range = 2;
        double deltaX = range / rowCount;
        double deltaY = range / columnCount;

        ChartStyle chartStyle = plot.getChartStyle();
        Gap3D gap3D = ChartStyle.getStyleGap( chartStyle );

        // Series connection pairs row i with row i + 1 in the same column, giving rowCount - 1
        // bands per column and none for a single row.
        if( chartStyle == ChartStyle.CONNECT_SERIES_STYLE ) {
            for( int i = 0; i < rowCount - 1; i++ ) {
                for( int j = 0; j < columnCount; j++ ) {
                    //create a space at x,y
                    double v0 = Utils3D.getValue( dataset, i, j );
                    v0 = Math.max( lower, Math.min( upper, v0 ) );
                    double h0 = range * ( v0-lower ) / ( upper - lower );
                    Point3D p1 = getP1( i, j, rowCount, columnCount );
                    Space3D space0 = gap3D.createSpace( i, j, p1, deltaX, deltaY, h0 );

                    //create a space at x+1,y
                    double v1 = Utils3D.getValue( dataset, i + 1, j );
                    v1 = Math.max( lower , Math.min( upper, v1 ) );
                    double h1 = range * ( v1-lower ) / ( upper - lower );
                    p1 = getP1( i + 1, j, rowCount, columnCount );
                    Space3D space1 = gap3D.createSpace( i+1, j, p1, deltaX, deltaY, h1 );

                    // The band takes corners 1, 2, 5 and 6 of each space, each pushed along z by
                    // half of that space's deltaZ.
                    double z0 = space0.getDeltaZ() / 2.0;
                    double z1 = space1.getDeltaZ() / 2.0;

                    Point3D[] points = new Point3D[8];
                    points[0] = space0.getPoint( 1 ).moveZ( z0 );
                    points[1] = space1.getPoint( 1 ).moveZ( z1 );
                    points[2] = space1.getPoint( 2 ).moveZ( z1 );
                    points[3] = space0.getPoint( 2 ).moveZ( z0 );
                    points[4] = space0.getPoint( 5 ).moveZ( z0 );
                    points[5] = space1.getPoint( 5 ).moveZ( z1 );
                    points[6] = space1.getPoint( 6 ).moveZ( z1 );
                    points[7] = space0.getPoint( 6 ).moveZ( z0 );

                    CompositeSpace3D mSpace = new CompositeSpace3D( points, i, j );
                    mSpace.initAnchor(rowCount, columnCount);

                    // A band is kept only when at least one end rises above the range floor; with
                    // both ends clamped to lower it would have no height.
                    if( Math.max(v0, v1) > lower ) {
                        spaces.add( mSpace );
                    }
                }
            }
        } else if( chartStyle == ChartStyle.CONNECT_GROUP_STYLE ) {
            // Group connection works across columns instead: column j joins column j + 1 within a
            // row, using corners 0, 1, 4 and 5 shifted by half deltaX.
            for( int i = 0; i < rowCount; i++ ) {
                for( int j = 0; j < columnCount - 1; j++ ) {
                    //create a space at x,y
                    double v0 = Utils3D.getValue( dataset, i, j );
                    v0 = Math.max( lower, Math.min( upper, v0 ) );
                    double h0 = range * ( v0-lower ) / ( upper - lower );
                    Point3D p1 = getP1( i, j, rowCount, columnCount );
                    Space3D space0 = gap3D.createSpace( i, j, p1, deltaX, deltaY, h0 );

                    //create a space at x,y+1
                    double v1 = Utils3D.getValue( dataset, i, j + 1 );
                    v1 = Math.max( lower, Math.min( upper, v1 ) );
                    double h1 = range * ( v1-lower ) / ( upper - lower );
                    p1 = getP1( i, j + 1, rowCount, columnCount );
                    Space3D space1 = gap3D.createSpace( i, j + 1, p1, deltaX, deltaY, h1 );

                    double x0 = space0.getDeltaX() / 2.0;
                    double x1 = space1.getDeltaX() / 2.0;

                    Point3D[] points = new Point3D[8];
                    points[0] = space0.getPoint( 0 ).moveX( x0 );
                    points[1] = space0.getPoint( 1 ).moveX( x0 );
                    points[2] = space1.getPoint( 1 ).moveX( x1 );
                    points[3] = space1.getPoint( 0 ).moveX( x1 );
                    points[4] = space0.getPoint( 4 ).moveX( x0 );
                    points[5] = space0.getPoint( 5 ).moveX( x0 );
                    points[6] = space1.getPoint( 5 ).moveX( x1 );
                    points[7] = space1.getPoint( 4 ).moveX( x1 );

                    CompositeSpace3D mSpace = new CompositeSpace3D( points, i, j );
                    mSpace.initAnchor(rowCount, columnCount);

                    if( Math.max( v0, v1 ) > lower ) {
                        spaces.add( mSpace );
                    }
                }
            }
        } else {
            // Surface styles take each 2 by 2 block of cells, (i, j), (i + 1, j), (i + 1, j + 1)
            // and (i, j + 1), and build one patch from their four spaces, so at least two rows and
            // two columns are needed for any patch.
            for( int i = 0; i < rowCount - 1; i++ ) {
                for( int j = 0; j < columnCount - 1; j++ ) {
                    //create a space at x,y
                    double v0 = Utils3D.getValue( dataset, i, j );
                    v0 = Math.max( lower, Math.min( upper, v0 ) );
                    double h0 = range * ( v0-lower ) / ( upper - lower );
                    Point3D p1 = getP1( i, j, rowCount, columnCount );
                    Space3D space0 = gap3D.createSpace( i, j, p1, deltaX, deltaY, h0 );

                    //create a space at x+1,y
                    double v1 = Utils3D.getValue( dataset, i + 1, j );
                    v1 = Math.max( lower, Math.min( upper, v1 ) );
                    double h1 = range * ( v1-lower ) / ( upper - lower );
                    p1 = getP1( i + 1, j, rowCount, columnCount );
                    Space3D space1 = gap3D.createSpace( i + 1, j, p1, deltaX, deltaY, h1 );

                    //create a space at x+1,y+1
                    double v2 = Utils3D.getValue( dataset, i + 1, j + 1 );
                    v2 = Math.max( lower, Math.min( upper, v2 ) );
                    double h2 = range * ( v2-lower ) / ( upper - lower );
                    p1 = getP1( i + 1, j + 1, rowCount, columnCount );
                    Space3D space2 = gap3D.createSpace( i + 1, j + 1, p1, deltaX, deltaY, h2 );

                    //create a space at x,y+1
                    double v3 = Utils3D.getValue( dataset, i, j + 1 );
                    v3 = Math.max( lower, Math.min( upper, v3 ) );
                    double h3 = range * ( v3-lower ) / ( upper - lower );
                    p1 = getP1( i, j + 1, rowCount, columnCount );
                    Space3D space3 = gap3D.createSpace( i, j + 1, p1, deltaX, deltaY, h3 );

                    CompositeSpace3D mSpace = new CompositeSpace3D( space0, space1, space2, space3 );
                    mSpace.initAnchor(rowCount, columnCount);

                    double maxHeight = Math.max( Math.max( v0, v1 ),
                                                 Math.max( v2, v3 ) );
                    double minHeight = Math.min( Math.min( v0, v1 ),
                                                 Math.min( v2, v3 ) );

                    // Solid and honeycomb surfaces keep any patch with a corner above the floor;
                    // the plain surface also needs a corner below upper. Any other style reaching
                    // this branch adds nothing.
                    if( chartStyle == ChartStyle.SURFACE_SOLID_STYLE
                            || chartStyle == ChartStyle.SURFACE_HONEYCOMB_STYLE ) {
                        if( maxHeight > lower ) {
                            spaces.add( mSpace );
                        }
                    } else if( chartStyle == ChartStyle.SURFACE_STYLE ) {
                        if( maxHeight > lower && minHeight < upper ) {
                            spaces.add( mSpace );
                        }
                    }
                }
            }
        }

        //sort the spaces
        Collections.sort( spaces, new Comparator() {
            // Composite spaces always sort on corner 1, larger projected z first; inversion is not
            // considered here.
            public int compare( Object o1, Object o2 ) {
                Point3D p0 = graphics.convertTo2D( ( (CompositeSpace3D)o1 ).getPoint( 1 ) );
                Point3D p1 = graphics.convertTo2D( ( (CompositeSpace3D)o2 ).getPoint( 1 ) );
                return Double.compare( p1.getZ(), p0.getZ() );
            }
        } );

        return spaces;
    }

    /**
     * Places cell (i, j) on the floor y = -1 with columns along x and rows along z in reverse, so
     * row 0 gets the largest z; with 4 rows, row 0 has z = -1 + 2 * 3 / 4 = 0.5 and row 3 has z =
     * -1, and with 5 columns, column 2 has x = -0.2.
     */
    private static Point3D getP1( int i, int j, int rowCount, int columnCount ) {
        double range = 2;
        double x = -1 + range * j / columnCount;
        double z = -1 + range * ( rowCount - 1 - i ) / rowCount;
        return Point3D.create( x, -1, z );
    }
}
