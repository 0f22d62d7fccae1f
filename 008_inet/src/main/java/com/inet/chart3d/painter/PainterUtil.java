/*
 * Turns a chart style and a category dataset into the pieces the 3D chart draws. createPainter
 * picks the painter object for a style. createBars and createSurfaceFaces read the dataset values
 * and place each one in a data cube that spans -1 to 1 on each axis, using gridPoint and the plot
 * range. They let the style's GapType lay out each box and return lists of Bar3D or GridCell
 * objects. Both builders sort their list by depth as the given renderer projects it, so the order
 * reflects the renderer's view at the time of the call.
 */
package com.inet.chart3d.painter;

import com.inet.chart3d.ChartStyle;
import com.inet.chart3d.PlotUtils;
import com.inet.chart3d.Plot3D;
import com.inet.chart3d.geom.Bar3D;
import com.inet.chart3d.geom.GapType;
import com.inet.chart3d.geom.GridCell;
import com.inet.chart3d.geom.Point4D;
import com.inet.chart3d.geom.Renderer;
import org.jfree.data.category.CategoryDataset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Creates the painters, bars and surface cells of a chart.
 */
public class PainterUtil {

    /**
     * Compares the style with equals against each listed style in turn; any style not listed is
     * handled by recursing with DEFAULT_STYLE, so an unknown style gets whatever painter the
     * default style maps to.
     */
    public static PaintMarker createPainter(ChartStyle chartStyle) {
        if (chartStyle.equals(ChartStyle.BAR_STYLE)) {
            return new BoxShadingPainter();
        } else if (chartStyle.equals(ChartStyle.PYRAMID_STYLE)) {
            return new PyramidPainter();
        } else if (chartStyle.equals(ChartStyle.CONE_STYLE)) {
            return new SideShapePainter();
        } else if (chartStyle.equals(ChartStyle.CYLINDER_STYLE)) {
            return new CylinderPainter2();
        } else if (chartStyle.equals(ChartStyle.OCTAGON_STYLE)) {
            return new CylinderPainter();
        } else if (chartStyle.equals(ChartStyle.CUTCORNER_STYLE)) {
            return new BevelledBoxPainter();
        } else if (chartStyle.equals(ChartStyle.SURFACE_STYLE)) {
            return new SurfacePainter();
        } else if (chartStyle.equals(ChartStyle.SURFACE_SOLID_STYLE)) {
            return new ColumnWallPainter();
        } else if (chartStyle.equals(ChartStyle.SURFACE_HONEYCOMB_STYLE)) {
            return new ConditionalBoxPainter();
        } else if (chartStyle.equals(ChartStyle.CONNECT_SERIES_STYLE)) {
            return new BoxPainter();
        } else if (chartStyle.equals(ChartStyle.CONNECT_GROUP_STYLE)) {
            return new OpenBoxPainter();
        } else if (chartStyle.equals(ChartStyle.FLOATING_CUBES_STYLE)) {
            return new BoxFacePainter();
        } else {
            // Fall back to the painter of the default style.
            return createPainter(ChartStyle.DEFAULT_STYLE);
        }
    }

    /**
     * Create a list of {@link Bar3D} objects representing the data in the given plot. The bars in the list are sorted
     * by their projected depth, largest first.
     *
     */
    public static List createBars(final Renderer renderer, final Plot3D plot) {
        List list = new ArrayList();
        CategoryDataset dataset = plot.getDataset();
        int rows = dataset.getRowCount();
        int cols = dataset.getColumnCount();

        // The plot range, not the data, decides what is visible: values beyond it are skipped or
        // clipped below, and both height formulas divide by upper - lower, the span mapped onto
        // the cube's height of 2.
        double upper = plot.getRange().getUpperBound();
        double lower = plot.getRange().getLowerBound();

        // Each cell size is the cube's extent of 2 divided by the row or column count; with 4 rows
        // each cell is 0.5 wide.
        double cellWidth = 2.0 / rows;
        double cellDepth = 2.0 / cols;

        // The gap type of the chart style lays out each bar inside its grid cell from the corner,
        // cell size and height computed below.
        GapType layout = ChartStyle.getStyleGap(plot.getChartStyle());

        // Create each bar.
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                double value = PlotUtils.valueAt(dataset, r, c);
                // Zero values produce no bar at all, so the list may hold fewer than rows * cols
                // bars.
                if (value == 0.0) {
                    continue;
                }

                double displayedValue;
                if (value > 0.0) {
                    // A positive value is dropped when the whole range lies at or below zero, or
                    // at or above the value, since no part of the bar from the baseline to the
                    // value would be visible; otherwise it is clipped to upper.
                    if (upper <= 0.0 || lower >= value) {
                        continue;
                    }
                    displayedValue = Math.min(value, upper);
                }
                else {
                    // Negative values mirror this: they are dropped when the range lies at or
                    // above zero or at or below the value, and are otherwise clipped to lower.
                    if (upper <= value || lower >= 0.0) {
                        continue;
                    }
                    displayedValue = Math.max(value, lower);
                }

                // gridPoint puts the bar's corner on the floor of the cube at y = -1; the steps
                // below lift it to the baseline.
                Point4D corner = gridPoint(r, c, rows, cols);

                // Height of the bar measured from the baseline, upwards or downwards.
                double height;
                // A positive bar starts at zero, or at lower when the range does not include zero;
                // a negative bar ends at zero, or at upper. With range [-10, 30], the value 50 is
                // clipped to 30 and gets height 30, and the value -5 gets height 5.
                if (displayedValue > 0.0) {
                    height = displayedValue - Math.max(0.0, lower);
                }
                else {
                    height = Math.min(0.0, upper) - displayedValue;
                }
                // Maps data units onto the cube height of 2: with range [-10, 30], a height of 30
                // becomes 2 * 30 / 40 = 1.5 and a height of 5 becomes 0.25.
                double scaledHeight = 2.0 * height / (upper - lower);

                // Move the starting point to the baseline, or to the bottom of a negative bar.
                if (displayedValue > 0.0) {
                    // When the range reaches below zero, the zero baseline sits above the floor.
                    // With range [-10, 30] it is lifted by 2 * 10 / 40 = 0.5 to y = -0.5, so a bar
                    // of height 1.5 ends at 1.0.
                    if (lower < 0.0) {
                        corner = corner.moveY(
                                2.0 * Math.abs(lower) / (upper - lower));
                    }
                }
                else {
                    // A negative bar starts at its clipped value, which lies min(0, upper) -
                    // height above lower. For -5 in range [-10, 30] this lifts the corner by 2 * 5
                    // / 40 = 0.25 to y = -0.75, and its height of 0.25 brings it up to the
                    // baseline at -0.5.
                    corner = corner.moveY(
                            2.0 * (Math.min(0.0, upper) - lower - height) / (upper - lower));
                }

                // The full bar is laid out for every style first, because the floating style below
                // reads this bar's corners to place its cube.
                Bar3D bar = layout.layout(r, c, corner, cellWidth, cellDepth, scaledHeight);
                if (ChartStyle.FLOATING_CUBES_STYLE.equals(plot.getChartStyle())) {

                    // This test uses the raw value, so in this style a value beyond the range is
                    // skipped instead of being drawn clipped at the range edge.
                    if (value > upper || value < lower) {
                        // skip floating box if value is out of range
                        continue;
                    }
                    
                    // Each cube is 80 percent of the smaller cell side high. For positive values
                    // it starts that far below corner 5's y of the full bar; for negative values
                    // it starts that far below corner 1's y.
                    double desiredHeight = Math.min(cellWidth, cellDepth) * 0.8;
                    double startY;
                    if (value > 0) {
                        startY = bar.getCorner(5).getY() - desiredHeight;
                        // A cube that would start below the floor at -1 is shortened by the
                        // overshoot and starts at -1. With a height of 0.4 and corner 5 at y =
                        // -0.8, startY would be -1.2, so the height becomes 0.2.
                        if (startY < -1) {
                            desiredHeight -= -1 - startY;
                            startY = -1;
                        }
                        bar = layout.layout(r, c, Point4D.of(corner.getX(), startY, corner.getZ()), cellWidth, cellDepth, desiredHeight);
                    } else {
                        // Negative values measure from corner 1 of the full bar instead, with the
                        // same clamp to the floor.
                        startY = bar.getCorner(1).getY() - desiredHeight;
                        if (startY < -1) {
                            desiredHeight -= -1 - startY;
                            startY = -1;
                        }
                        bar = layout.layout(r, c, Point4D.of(corner.getX(), startY, corner.getZ()), cellWidth, cellDepth, desiredHeight);
                    }
                }

                // For an inverted plot the bar is replaced by its shifted copy and the shade
                // stores the negated value, so painters that test the shade's sign see the
                // opposite sign.
                if (plot.isInverted()) {
                    bar = bar.shiftedCopy();
                    value = -value;
                }
                bar.setShade(value);
                list.add(bar);
            }
        }

        // Sort bars by projected depth, largest first.
        Collections.sort(list, new Comparator() {
            public int compare(Object o1, Object o2) {
                // Bars are compared by the projected z of one corner: corner 5 when the plot is
                // inverted, corner 1 otherwise. The arguments to Double.compare are swapped so
                // that larger z sorts first, and the projection is recomputed on every comparison.
                int index = plot.isInverted() ? 5 : 1;
                Point4D p1 = renderer.project(((Bar3D) o1).getCorner(index));
                Point4D p2 = renderer.project(((Bar3D) o2).getCorner(index));
                return Double.compare(p2.getZ(), p1.getZ());
            }
        });

        return list;
    }

    /**
     * Creates a list of {@link com.inet.chart3d.geom.GridCell}s which are sorted by depth.
     *
     */
    public static List createSurfaceFaces(final Renderer renderer, final Plot3D plot) {
        List list = new ArrayList();
        CategoryDataset dataset = plot.getDataset();
        int rows = dataset.getRowCount();
        int cols = dataset.getColumnCount();

        double upper = plot.getRange().getUpperBound();
        double lower = plot.getRange().getLowerBound();

        // Each cell connects the bars of neighbouring data points.

        double cellWidth = 2.0 / rows;
        double cellDepth = 2.0 / cols;

        ChartStyle style = plot.getChartStyle();
        GapType layout = ChartStyle.getStyleGap(style);

        // Styles are compared by reference here, unlike the equals calls in createPainter.
        if (style == ChartStyle.CONNECT_SERIES_STYLE) {
            // Connect each bar with the bar of the next row in the same column.
            for (int row = 0; row < rows - 1; row++) {
                // Series mode pairs each row with row + 1 in the same column, giving (rows - 1) *
                // cols candidate cells and none when there is only one row.
                for (int col = 0; col < cols; col++) {

                    double[] values = new double[2];

                    values[0] = PlotUtils.valueAt(dataset, row, col);
                    // Unlike createBars, heights here are measured from lower and values are
                    // clamped into the range instead of skipped. With range [0, 10], the value 15
                    // gives height 2 * 10 / 10 = 2 and the value -3 gives 0, so negative values
                    // sit on the floor.
                    double scaledHeight_0 = 2.0  * (Math.max(lower, Math.min(upper, values[0])) - lower) / (upper - lower);
                    Bar3D b1 = layout.layout(row, col, gridPoint(row, col, rows, cols), cellWidth, cellDepth, scaledHeight_0);
                    values[1] = PlotUtils.valueAt(dataset, row + 1, col);
                    double scaledHeight_1 = 2.0 * (Math.max(lower, Math.min(upper, values[1])) - lower) / (upper - lower);
                    Bar3D b2 = layout.layout(row + 1, col, gridPoint(row + 1, col, rows, cols), cellWidth, cellDepth, scaledHeight_1);
                    // Shifting corners 1, 2, 5 and 6 by half of each bar's depth moves them to the
                    // middle of that bar in z, so the cell joins the two bars through their
                    // centres.
                    double z1 = b1.getDepth() / 2.0;
                    double z2 = b2.getDepth() / 2.0;
                    Point4D[] corners = new Point4D[]{
                            b1.getCorner(1).moveZ(z1),
                            b2.getCorner(1).moveZ(z2),
                            b2.getCorner(2).moveZ(z2),
                            b1.getCorner(2).moveZ(z1),
                            b1.getCorner(5).moveZ(z1),
                            b2.getCorner(5).moveZ(z2),
                            b2.getCorner(6).moveZ(z2),
                            b1.getCorner(6).moveZ(z1)
                    };
                    GridCell gridCell = new GridCell(corners, row, col);
                    gridCell.computeCorner(rows, cols);

                    // A cell is kept only if at least one of its two raw values is above lower; a
                    // pair at or below the range floor would lie flat at height 0.
                    if (Math.max(values[0], values[1]) > lower) {
                        list.add(gridCell);
                    }
                }
            }
        }
        else if (style == ChartStyle.CONNECT_GROUP_STYLE) {
            // Connect each bar with the bar of the next column in the same row.
            for (int row = 0; row < rows; row++) {
                // Group mode pairs each column with col + 1 in the same row, giving rows * (cols -
                // 1) candidate cells.
                for (int col = 0; col < cols - 1; col++) {
                    double[] values = new double[2];
                    values[0] = PlotUtils.valueAt(dataset, row, col);
                    double scaledHeight_0 = 2.0 * (Math.max(lower, Math.min(upper, values[0])) - lower) / (upper - lower);
                    Bar3D b1 = layout.layout(row, col, gridPoint(row, col, rows, cols), cellWidth, cellDepth, scaledHeight_0);
                    values[1] = PlotUtils.valueAt(dataset, row, col + 1);
                    double scaledHeight_1 = 2.0 * (Math.max(lower, Math.min(upper, values[1])) - lower) / (upper - lower);
                    Bar3D b2 = layout.layout(row, col + 1, gridPoint(row, col + 1, rows, cols), cellWidth, cellDepth, scaledHeight_1);
                    // Here corners 0, 1, 4 and 5 are moved by half of each bar's width in x, so
                    // the cell joins the middles of the two bars along x.
                    double x1 = b1.getWidth() / 2.0;
                    double x2 = b2.getWidth() / 2.0;
                    Point4D[] corners = new Point4D[]{
                            b1.getCorner(0).moveX(x1),
                            b1.getCorner(1).moveX(x1),
                            b2.getCorner(1).moveX(x2),
                            b2.getCorner(0).moveX(x2),
                            b1.getCorner(4).moveX(x1),
                            b1.getCorner(5).moveX(x1),
                            b2.getCorner(5).moveX(x2),
                            b2.getCorner(4).moveX(x2)
                    };
                    GridCell gridCell = new GridCell(corners, row, col);
                    gridCell.computeCorner(rows, cols);

                    if (Math.max(values[0], values[1]) > lower) {
                        list.add(gridCell);
                    }
                }
            }
        }
        else {
            // Assume typical surface style.
            for (int row = 0; row < rows - 1; row++) {
                // Each cell is built from the four bars at (row, col), (row + 1, col), (row + 1,
                // col + 1) and (row, col + 1), so this branch yields nothing unless there are at
                // least two rows and two columns.
                for (int col = 0; col < cols - 1; col++) {

                    double[] values = new double[4];

                    values[0] = PlotUtils.valueAt(dataset, row, col);
                    double scaledHeight_0 = 2.0 * (Math.max(lower, Math.min(upper, values[0])) - lower) / (upper - lower);
                    Bar3D b1 = layout.layout(row, col, gridPoint(row, col, rows, cols), cellWidth, cellDepth, scaledHeight_0);
                    values[1] = PlotUtils.valueAt(dataset, row + 1, col);
                    double scaledHeight_1 = 2.0 * (Math.max(lower, Math.min(upper, values[1])) - lower) / (upper - lower);
                    Bar3D b2 = layout.layout(row + 1, col, gridPoint(row + 1, col, rows, cols), cellWidth, cellDepth, scaledHeight_1);
                    values[2] = PlotUtils.valueAt(dataset, row + 1, col + 1);
                    double scaledHeight_2 = 2.0 * (Math.max(lower, Math.min(upper, values[2])) - lower) / (upper - lower);
                    Bar3D b3 = layout.layout(row + 1, col + 1, gridPoint(row + 1, col + 1, rows, cols), cellWidth, cellDepth, scaledHeight_2);
                    values[3] = PlotUtils.valueAt(dataset, row, col + 1);
                    double scaledHeight_3 = 2.0 * (Math.max(lower, Math.min(upper, values[3])) - lower) / (upper - lower);
                    Bar3D b4 = layout.layout(row, col + 1, gridPoint(row, col + 1, rows, cols), cellWidth, cellDepth, scaledHeight_3);

                    GridCell gridCell = new GridCell(b1, b2, b3, b4);
                    gridCell.computeCorner(rows, cols);

                    // vMax and vMin are taken from the raw values, before clamping.
                    double vMax = Math.max(Math.max(values[0], values[1]), Math.max(values[2], values[3]));
                    double vMin = Math.min(Math.min(values[0], values[1]), Math.min(values[2], values[3]));

                    // The solid and honeycomb styles keep a cell when any corner value is above
                    // lower. The plain surface style also needs some value below upper, so it
                    // drops a cell lying wholly above the range. Any other style reaching this
                    // branch adds no cells.
                    if (style == ChartStyle.SURFACE_SOLID_STYLE || style == ChartStyle.SURFACE_HONEYCOMB_STYLE) {
                        if (vMax > lower) {
                            list.add(gridCell);
                        }
                    }
                    else if (style == ChartStyle.SURFACE_STYLE && vMax > lower && vMin < upper) {
                        list.add(gridCell);
                    }
                }
            }
        }

        // Sort cells by projected depth, largest first.
        Collections.sort(list, new Comparator() {
            public int compare(Object o1, Object o2) {
                GridCell g1 = (GridCell) o1;
                GridCell g2 = (GridCell) o2;

                // Cells are ordered by the projected z of point 1, larger z first, in the same way
                // as createBars.
                Point4D p1 = renderer.project(g1.getPoint(1));
                Point4D p2 = renderer.project(g2.getPoint(1));

                return Double.compare(p2.getZ(), p1.getZ());
            }
        });

        return list;
    }

    /**
     * Gets the base position of the cell for the given row and column.
     *
     * @param row data row
     * @param col data column
     * @param rows total number of rows
     * @param cols total number of columns
     * @return position of grid point
     */
    private static Point4D gridPoint(int row, int col, int rows, int cols) {
        // The 3D data space spans from -1.0 to 1.0 on each axis.

        return Point4D.of(-1.0 + 2.0 * col / cols, -1.0, -1.0 + 2.0 * (rows - 1 - row) / rows);
    }
}
