package com.inet.report;
import com.inet.report.list.FieldList;

import java.awt.Color;
import java.awt.Point;
import java.awt.Polygon;

/**
 * Chart element that paints its values as 3D bars or a 3D surface onto the canvas, projecting each
 * (x, height, z) point with getPointLocation.
 */
public class Chart extends Element implements HyperlinkProperties {

    private int chartIndex = 0;

    private boolean horizontal;

    private int chartType;

    /**
     * The series values.
     */
    FieldList seriesList;
    /**
     * The series values as summary fields.
     */
    SummaryField[] summaryFields;
    /**
     * All rows contained in the chart.
     */
    int rowCount;
    /**
     * The columns which are used for the series values.
     */
    int columnCount;

    /**
     * The values to paint on the chart as numbers, indexed by series and category.
     */
    private double[][] values;

    /**
     * Size of the second index of values; the renderers treat categories as the x direction.
     */
    private int categoryCount;

    /**
     * Size of the first index of values; the renderers treat series as the z (depth) direction.
     */
    private int seriesCount;

    /**
     * Some info about the series and categories needed by the renderers.
     */
    private double categoryWidth;

    /**
     * Multiplier in every height formula: (value / min - rangeOffset) * scale with auto range,
     * (value - dataMin) * scale / min without.
     */
    private double scale;

    private double seriesDepth;

    private int baseY;

    /**
     * Subtracted from value / min before scaling when auto range is on, so the first axis step
     * maps to height 0.
     */
    private int rangeOffset;

    /**
     * Marked transient, so Java serialization does not store it.
     */
    transient boolean enabled = true;

    /**
     * The canvas to paint on.
     */
    private Canvas canvas;

    /**
     * Added to every projected point before it goes into a polygon, so the whole drawing shifts by
     * this amount.
     */
    int offsetX3 = 0;
    int offsetY = 0;

    /**
     * Paints the data points as bars for 3D charts. The outer loop runs over the series, the inner one over the
     * categories.
     */
    private void drawBarsByRow() {
        try {
            // Painting stops here when drawIsometricAxes returns 0: no bars, series labels or
            // titles. This also keeps every later division by min from dividing by zero.
            double min = drawIsometricAxes();
            if( min == 0 ) {
                return;
            }
            // Bars take 80% of a category and sit centred in it, e.g. categoryWidth 50 gives w =
            // 40 and startX = 5.
            int w = (int)( ( categoryWidth * 0.8 ) );
            int startX = (int)( ( ( categoryWidth ) - w ) / 2.0 );
            // Depth is treated the same way, e.g. seriesDepth 20 gives d = 16 and startZ = baseY +
            // 2. The z axis starts at baseY.
            int d = (int)( seriesDepth * 0.8 );
            int startZ = (int)( baseY + ( ( seriesDepth ) - d ) / 2.0 );
            for( int i = 0; i < seriesCount; i++ ) {
                // Categories run from last to first, so faces of lower categories are painted over
                // those of higher ones.
                for( int j = categoryCount - 1; j >= 0; j-- ) {
                    double value = values[i][j];
                    int h1;
                    // With auto range, height is (value / min - rangeOffset) * scale, e.g. value
                    // 300, min 100, rangeOffset 1, scale 10 gives 20. Otherwise the value is first
                    // clamped to the data range.
                    if( getAutoRange() ) {
                        h1 = (int)( ( ( value / min ) - rangeOffset ) * scale );
                    } else {
                        if( value < getDataValuesMin() ) {
                            value = getDataValuesMin();
                        }
                        if( value > getDataValuesMax() ) {
                            value = getDataValuesMax();
                        }
                        // A value at getDataValuesMin() always gets height 0, and clamping keeps
                        // values beyond the range from growing past the axis.
                        h1 = (int)( ( ( value - getDataValuesMin() ) * scale ) / min );
                    }
                    int y1 = baseY + h1;
                    int x1 = (int)( startX + ( j - 1 ) * categoryWidth + ( categoryWidth / 2.0 ) );
                    int z1 = (int)( startZ + i * seriesDepth );
                    int h2 = 0;
                    // The previous category's height, as an absolute y, is needed for the
                    // connecting faces. It stays 0 for the first category, which has no
                    // predecessor.
                    if( j > 0 ) {
                        double value2 = values[i][j - 1];
                        if( getAutoRange() ) {
                            h2 = (int)( ( ( value2 / min ) - rangeOffset ) * scale );
                        } else {
                            if( value2 < getDataValuesMin() ) {
                                value2 = getDataValuesMin();
                            }
                            if( value2 > getDataValuesMax() ) {
                                value2 = getDataValuesMax();
                            }
                            h2 = (int)( ( ( value2 - getDataValuesMin() ) * scale ) / min );
                        }
                        h2 = baseY + h2;
                    }

                    // connect this value with the previous category
                    if( j > 0 ) {
                        canvas.setColor( getSeriesColor( i ) );
                        // top
                        Polygon poly = new Polygon();
                        Point p = getPointLocation( x1 + (int)categoryWidth, y1, z1 + d );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        p = getPointLocation( x1 + (int)categoryWidth, y1, z1 );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        p = getPointLocation( x1, h2, z1 );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        p = getPointLocation( x1, h2, z1 + d );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        canvas.drawPolygon( poly );
                        canvas.setColor( Color.black );
                        canvas.fillPolygon( poly );

                        // front
                        canvas.setColor( getSeriesColor( i ).darker().darker() );
                        poly = new Polygon();
                        p = getPointLocation( x1 + (int)categoryWidth, y1, z1 + d );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        p = getPointLocation( x1 + (int)categoryWidth, baseY, z1 + d );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        p = getPointLocation( x1, baseY, z1 + d );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        p = getPointLocation( x1, h2, z1 + d );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        canvas.drawPolygon( poly );
                        canvas.setColor( Color.black );
                        canvas.fillPolygon( poly );
                    }

                    // closing side at the first category
                    if( j == 0 ) {
                        canvas.setColor( getSeriesColor( i ).darker() );
                        Polygon poly = new Polygon();
                        Point p = getPointLocation( x1 + (int)categoryWidth, y1, z1 );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        p = getPointLocation( x1 + (int)categoryWidth, baseY, z1 );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        p = getPointLocation( x1 + (int)categoryWidth, baseY, z1 + d );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        p = getPointLocation( x1 + (int)categoryWidth, y1, z1 + d );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        canvas.drawPolygon( poly );
                        canvas.setColor( Color.black );
                        canvas.fillPolygon( poly );
                    }
                }
            }
            // Labels are placed from startZ, the same depth origin the bars used.
            drawSeriesLabels( startZ );
            drawRotatedTitles();
            drawTitles();
        } catch( Throwable t ) {
            BaseUtils.logError( t );
        }
    }

    /**
     * Paints the data points as bars for 3D charts. The outer loop runs over the categories, the inner one over the
     * series.
     */
    private void drawBarsByColumn() {
        try {
            double min = drawIsometricAxes();
            if( min == 0 ) {
                return;
            } 
            int w = (int)( categoryWidth * 0.8 );
            int startX = (int)( ( categoryWidth - w ) / 2.0 );
            int d = (int)( seriesDepth * 0.8 );
            int startZ = (int)( baseY + ( ( seriesDepth ) - d ) / 2.0 );
            // Categories run from last to first in the outer loop and series from first to last in
            // the inner loop, which sets the overpaint order.
            for( int j = categoryCount - 1; j >= 0; j-- ) {
                for( int i = 0; i < seriesCount; i++ ) {

                    double value = values[i][j];
                    int h1;
                    if( getAutoRange() ) {
                        h1 = (int)( ( ( value / min ) - rangeOffset ) * scale );
                    } else {
                        if( value < getDataValuesMin() ) {
                            value = getDataValuesMin();
                        }
                        if( value > getDataValuesMax() ) {
                            value = getDataValuesMax();
                        }
                        h1 = (int)( ( ( value - getDataValuesMin() ) * scale ) / min );
                    }
                    int y1 = baseY + h1;
                    // Unlike drawBarsByRow, x is not shifted back by one category.
                    int x1 = (int)( startX + j * categoryWidth );
                    // z is the centre of the series slot: startZ + i * seriesDepth + seriesDepth /
                    // 2.
                    int z1 = (int)( startZ + i * seriesDepth + ( seriesDepth / 2.0 ) );
                    int h2 = 0;
                    // The next series' height, as an absolute y, links this value to the following
                    // series. It stays 0 for the last series.
                    if( i < seriesCount - 1 ) {
                        double value2 = values[i + 1][j];
                        if( getAutoRange() ) {
                            h2 = (int)( ( ( value2 / min ) - rangeOffset ) * scale );
                        } else {
                            if( value2 < getDataValuesMin() ) {
                                value2 = getDataValuesMin();
                            }
                            if( value2 > getDataValuesMax() ) {
                                value2 = getDataValuesMax();
                            }
                            h2 = (int)( ( ( value2 - getDataValuesMin() ) * scale ) / min );
                        }
                        h2 = baseY + h2;
                    }

                    // connect this value with the next series
                    if( i < seriesCount - 1 ) {
                        // Faces between series i and i + 1 take the colour of series i + 1.
                        canvas.setColor( getSeriesColor( i + 1 ) );
                        // top
                        Polygon poly = new Polygon();
                        Point p = getPointLocation( x1 + w, y1, z1 );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        p = getPointLocation( x1 + w, h2, z1 + (int)seriesDepth );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        p = getPointLocation( x1, h2, z1 + (int)seriesDepth );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        p = getPointLocation( x1, y1, z1 );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        canvas.drawPolygon( poly );
                        canvas.setColor( Color.black );
                        canvas.fillPolygon( poly );

                        // side
                        canvas.setColor( getSeriesColor( i + 1 ).darker() );
                        poly = new Polygon();
                        p = getPointLocation( x1, y1, z1 );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        p = getPointLocation( x1, baseY, z1 );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        p = getPointLocation( x1, baseY, z1 + (int)seriesDepth );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        p = getPointLocation( x1, h2, z1 + (int)seriesDepth );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        canvas.drawPolygon( poly );
                        canvas.setColor( Color.black );
                        canvas.fillPolygon( poly );
                    }

                    // closing side at the last series
                    if( i == seriesCount - 1 ) {
                        // With a single series, the closing face is coloured by category index j,
                        // so categories differ in colour.
                        if( seriesCount == 1 ) {
                            canvas.setColor( getSeriesColor( j ).darker().darker() );
                        } else {
                            canvas.setColor( getSeriesColor( i ).darker().darker() );
                        }
                        Polygon poly = new Polygon();
                        Point p = getPointLocation( x1 + w, y1, z1 );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        p = getPointLocation( x1 + w, baseY, z1 );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        p = getPointLocation( x1, baseY, z1 );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        p = getPointLocation( x1, y1, z1 );
                        poly.addPoint( p.x + offsetX3, p.y + offsetY );
                        canvas.drawPolygon( poly );
                        canvas.setColor( Color.black );
                        canvas.fillPolygon( poly );
                    }
                }
            }
            drawSeriesLabels( startZ );
            drawRotatedTitles();
            drawTitles();
        } catch( Throwable t ) {
            BaseUtils.logError( t );
        }
    }

    /**
     * Paints the data points as surface or wall for 3D charts.
     */
    private void drawSurface() {
        try {
            double min = drawIsometricAxes();
            if( min == 0 ) {
                return;
            }

            // The cast binds before the division, so this is integer division, e.g. categoryWidth
            // 45.7 gives 45 / 2 = 22.
            int startX = (int)categoryWidth / 2;
            int d = (int)seriesDepth;

            int startZ = baseY + d / 2;

            // loop over all series
            for( int i = 0; i < seriesCount - 1; i++ ) {
                // loop over all categories
                for( int j = categoryCount - 1; j > 0; j-- ) {
                    // The points
                    int x1 = (int)( startX + j * categoryWidth );
                    int z1 = (int)( startZ + i * seriesDepth );
                    int x2 = (int)( startX + ( j - 1 ) * categoryWidth );
                    int z2 = (int)( startZ + ( i + 1 ) * seriesDepth );
                    double value;
                    int h1, y1_1, y2_1, y1_2, y2_2;
                    value = values[i][j]; // y1_1, z1
                    if( getAutoRange() ) {
                        h1 = (int)( ( ( value / min ) - rangeOffset ) * scale );
                    } else {
                        if( value < getDataValuesMin() ) {
                            value = getDataValuesMin();
                        }
                        if( value > getDataValuesMax() ) {
                            value = getDataValuesMax();
                        }
                        h1 = (int)( ( ( value - getDataValuesMin() ) * scale ) / min );
                    }
                    y1_1 = baseY + h1;
                    value = values[i + 1][j]; // y2_1, z2
                    if( getAutoRange() ) {
                        h1 = (int)( ( ( value / min ) - rangeOffset ) * scale );
                    } else {
                        if( value < getDataValuesMin() ) {
                            value = getDataValuesMin();
                        }
                        if( value > getDataValuesMax() ) {
                            value = getDataValuesMax();
                        }
                        h1 = (int)( ( ( value - getDataValuesMin() ) * scale ) / min );
                    }
                    y2_1 = baseY + h1;
                    value = values[i][j - 1]; // y1_2, z1
                    if( getAutoRange() ) {
                        h1 = (int)( ( ( value / min ) - rangeOffset ) * scale );
                    } else {
                        if( value < getDataValuesMin() ) {
                            value = getDataValuesMin();
                        }
                        if( value > getDataValuesMax() ) {
                            value = getDataValuesMax();
                        }
                        h1 = (int)( ( ( value - getDataValuesMin() ) * scale ) / min );
                    }
                    y1_2 = baseY + h1;
                    value = values[i + 1][j - 1]; // y2_2, z2
                    if( getAutoRange() ) {
                        h1 = (int)( ( ( value / min ) - rangeOffset ) * scale );
                    } else {
                        if( value < getDataValuesMin() ) {
                            value = getDataValuesMin();
                        }
                        if( value > getDataValuesMax() ) {
                            value = getDataValuesMax();
                        }
                        h1 = (int)( ( ( value - getDataValuesMin() ) * scale ) / min );
                    }
                    y2_2 = baseY + h1;
                    // p1_* lie on series i at z1 and p2_* on series i + 1 at z2. The suffix _1 is
                    // category j at x1 and _2 is category j - 1 at x2.
                    Point p1_1, p2_1, p1_2, p2_2; // the projected coordinates of the four points
                    p1_1 = getPointLocation( x1, y1_1, z1 );
                    p2_1 = getPointLocation( x1, y2_1, z2 );
                    p2_2 = getPointLocation( x2, y2_2, z2 );
                    p1_2 = getPointLocation( x2, y1_2, z1 );

                    // This style draws walls from the surface down to baseY instead of the
                    // two-triangle surface.
                    if( getStyle() == 1598 ) {
                        // These are the same corners dropped to baseY, used as the lower edge of
                        // each wall.
                        Point s1_1, s2_1, s1_2, s2_2; // the projected points on the base
                        s1_1 = getPointLocation( x1, baseY, z1 );
                        s2_1 = getPointLocation( x1, baseY, z2 );
                        s1_2 = getPointLocation( x2, baseY, z2 );
                        s2_2 = getPointLocation( x2, baseY, z1 );

                        Polygon p;

                        // front side along the categories
                        p = new Polygon();
                        p.addPoint( p1_1.x + offsetX3, p1_1.y + offsetY );
                        p.addPoint( p1_2.x + offsetX3, p1_2.y + offsetY );
                        p.addPoint( s2_2.x + offsetX3, s2_2.y + offsetY );
                        p.addPoint( s1_1.x + offsetX3, s1_1.y + offsetY );
                        canvas.setColor( getSeriesColor( i ) );
                        canvas.drawPolygon( p );
                        canvas.setColor( Color.black );
                        canvas.fillPolygon( p );

                        // side along the series
                        p = new Polygon();
                        p.addPoint( p1_1.x + offsetX3, p1_1.y + offsetY );
                        p.addPoint( p2_1.x + offsetX3, p2_1.y + offsetY );
                        p.addPoint( s2_1.x + offsetX3, s2_1.y + offsetY );
                        p.addPoint( s1_1.x + offsetX3, s1_1.y + offsetY );
                        canvas.setColor( getSeriesColor( i + 1 ) );
                        canvas.drawPolygon( p );
                        canvas.setColor( Color.black );
                        canvas.fillPolygon( p );

                        // closing side at the first category
                        if( j == 1 ) {
                            p = new Polygon();
                            p.addPoint( p2_2.x + offsetX3, p2_2.y + offsetY );
                            p.addPoint( p1_2.x + offsetX3, p1_2.y + offsetY );
                            p.addPoint( s2_2.x + offsetX3, s2_2.y + offsetY );
                            p.addPoint( s1_2.x + offsetX3, s1_2.y + offsetY );
                            canvas.setColor( getSeriesColor( i + 1 ) );
                            canvas.drawPolygon( p );
                            canvas.setColor( Color.black );
                            canvas.fillPolygon( p );
                        }

                        // closing side at the last series
                        if( i == seriesCount - 2 ) {
                            p = new Polygon();
                            p.addPoint( p2_2.x + offsetX3, p2_2.y + offsetY );
                            p.addPoint( p2_1.x + offsetX3, p2_1.y + offsetY );
                            p.addPoint( s2_1.x + offsetX3, s2_1.y + offsetY );
                            p.addPoint( s1_2.x + offsetX3, s1_2.y + offsetY );
                            canvas.setColor( getSeriesColor( i + 1 ) );
                            canvas.drawPolygon( p );
                            canvas.setColor( Color.black );
                            canvas.fillPolygon( p );
                        }
                    } else {
                        // Any other style splits each cell into two triangles along the diagonal
                        // p1_2–p2_1, so the four corners need not lie in one plane.
                        Polygon p;
                        // first triangle
                        p = new Polygon();
                        p.addPoint( p1_1.x + offsetX3, p1_1.y + offsetY );
                        p.addPoint( p1_2.x + offsetX3, p1_2.y + offsetY );
                        p.addPoint( p2_1.x + offsetX3, p2_1.y + offsetY );
                        canvas.setColor( getSeriesColor( i + 1 ) );
                        canvas.drawPolygon( p );
                        canvas.setColor( Color.black );
                        canvas.fillPolygon( p );

                        // second triangle
                        p = new Polygon();
                        p.addPoint( p2_1.x + offsetX3, p2_1.y + offsetY );
                        p.addPoint( p2_2.x + offsetX3, p2_2.y + offsetY );
                        p.addPoint( p1_2.x + offsetX3, p1_2.y + offsetY );
                        canvas.setColor( getSeriesColor( i + 1 ) );
                        canvas.drawPolygon( p );
                        canvas.setColor( Color.black );
                        canvas.fillPolygon( p );

                        // This style adds closing walls at the first category and the last series
                        // below the triangulated surface.
                        if( getStyle() == 1597 ) {
                            if( i == seriesCount - 2 || j == 1 ) {
                                getPointLocation( x1, baseY, z1 );
                            }
                            Point s2_1 = getPointLocation( x1, baseY, z2 );
                            Point s1_2 = getPointLocation( x2, baseY, z2 );
                            Point s2_2 = getPointLocation( x2, baseY, z1 );

                            // closing side at the first category
                            if( j == 1 ) {
                                p = new Polygon();
                                p.addPoint( p2_2.x + offsetX3, p2_2.y + offsetY );
                                p.addPoint( p1_2.x + offsetX3, p1_2.y + offsetY );
                                p.addPoint( s2_2.x + offsetX3, s2_2.y + offsetY );
                                p.addPoint( s1_2.x + offsetX3, s1_2.y + offsetY );
                                canvas.setColor( getSeriesColor( i + 1 ) );
                                canvas.drawPolygon( p );
                                canvas.setColor( Color.black );
                                canvas.fillPolygon( p );
                            }
                            // closing side at the last series
                            if( i == seriesCount - 2 ) {
                                p = new Polygon();
                                p.addPoint( p2_2.x + offsetX3, p2_2.y + offsetY );
                                p.addPoint( p2_1.x + offsetX3, p2_1.y + offsetY );
                                p.addPoint( s2_1.x + offsetX3, s2_1.y + offsetY );
                                p.addPoint( s1_2.x + offsetX3, s1_2.y + offsetY );
                                canvas.setColor( getSeriesColor( i + 1 ) );
                                canvas.drawPolygon( p );
                                canvas.setColor( Color.black );
                                canvas.fillPolygon( p );
                            }
                        }
                    }
                }
            }
            // Series labels use the same startZ as the surface, so they line up with the series
            // rows.
            drawSeriesLabels( startZ );
            drawRotatedTitles();
            drawTitles();
        } catch( Throwable t ) {
            BaseUtils.logError( t );
        }
    }

    private String[] labels = null;

    private int drawMode = 1;

    /**
     * The spacing between the bars. The default is 1.5.
     */
    private double barSpacing = 1.5;

}
