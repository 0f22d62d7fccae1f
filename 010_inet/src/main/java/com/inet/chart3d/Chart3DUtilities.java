package com.inet.chart3d;

import com.inet.chart3d.axis.CategoryAxis2;
import com.inet.chart3d.axis.ChartAxis;
import com.inet.chart3d.axis.ValueAxis2;
import com.inet.chart3d.geom.Matrix3D;
import com.inet.chart3d.geom.Point4;
import com.inet.chart3d.geom.Renderer3D;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import com.inet.report.chart.plot.Chart3DStyle;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jfree.ui.RectangleInsets;

public class Chart3DUtilities {

    static final Point4[] CUBE_CORNERS;

    static {
        CUBE_CORNERS = createCubeCorners();
    }

    private static Point4[] createCubeCorners() {
        return new Point4[] { Point4.fromCoordinates(-1, -1, +1), Point4.fromCoordinates(-1, -1, -1), // bottom
                                                                                                       // face
                Point4.fromCoordinates(+1, -1, -1), Point4.fromCoordinates(+1, -1, +1),
                Point4.fromCoordinates(-1, +1, +1), Point4.fromCoordinates(-1, +1, -1), // top
                                                                                        // face
                Point4.fromCoordinates(+1, +1, -1), Point4.fromCoordinates(+1, +1, +1) };
    }

    /**
     * Set a 3D transform for mapping the chart plot to the trimmed area of the plot context. The transform is shrunk
     * until the projected cube fits, then the graphics are translated to center the plot.
     * 
     * @param renderer the renderer.
     * @param plotContext the plot context.
     * @return the applied translation.
     */
    public static Point2D fitPlotArea(Renderer3D renderer, PlotContext plotContext) {
        Rectangle2D plotArea = plotContext.getTrimmedArea();
        double zoomX = plotArea.getWidth();
        double zoomY = plotArea.getHeight();
        // The cube spans -1..+1. Translating by 1 maps it to 0..2, scaling by half the zoom maps
        // it to 0..zoom, and the negative Y scale plus the zoomY shift turns Y upward into screen
        // Y downward.
        renderer.setScreenTransform(Matrix3D.translation(1.0, 1.0, 1.0).multiply(Matrix3D.scaling(zoomX / 2, -zoomY / 2, 1.0)).multiply(Matrix3D.translation(0.0, zoomY, 0.0)));
        Rectangle2D projected = Chart3DUtilities.projectedBounds(renderer, Chart3DUtilities.CUBE_CORNERS);

        double factor = 0.95; // resize until it fits screen
        // The cube is shrunk by 5% per pass until its projected bounds fit both dimensions. Each
        // pass rebuilds the whole transform from the reduced zoom, so the factors do not compound
        // inside the matrix.
        while (projected.getWidth() > plotArea.getWidth() || projected.getHeight() > plotArea.getHeight()) {
            zoomX *= factor;
            zoomY *= factor;
            renderer.setScreenTransform(Matrix3D.translation(1.0, 1.0, 1.0).multiply(Matrix3D.scaling(zoomX / 2, -zoomY / 2, 1.0)).multiply(Matrix3D.translation(0.0, zoomY, 0.0)));
            projected = Chart3DUtilities.projectedBounds(renderer, Chart3DUtilities.CUBE_CORNERS);
        }
        // center plot in plot area
        double translateX = plotArea.getX() - projected.getX() + (plotArea.getWidth() - projected.getWidth()) / 2.0;
        double translateY = plotArea.getY() - projected.getY() + (plotArea.getHeight() - projected.getHeight()) / 2.0;

        // The trimmed area is overwritten with the unshifted projected bounds, and the plot area
        // is shifted by the negative translation. This keeps both in the same coordinates as the
        // translated graphics.
        plotArea.setFrame(projected);
        Rectangle2D chartArea = plotContext.getPlotArea();
        renderer.getGraphics().translate(translateX, translateY);
        chartArea.setRect(chartArea.getX() - translateX, chartArea.getY() - translateY, chartArea.getWidth(), chartArea.getHeight());
        return new Point2D.Double(translateX, translateY);
    }

    /**
     * Returns the area covered by the plot's cubic volume after transformation by this transform and projection to the screen.
     *
     * @param corners corners of the boundary.
     *
     * @return the projected bounds.
     */
    public static Rectangle2D projectedBounds(Renderer3D renderer, Point4[] corners) {
        // The first point is always taken from the cube, not from the corners argument, so the
        // result is only the true bounds when the corners argument is the cube.
        Point4 p = renderer.toScreen(CUBE_CORNERS[0]);

        double minX = p.getX();
        double maxX = p.getX();
        double minY = p.getY();
        double maxY = p.getY();

        for (int i = 1; i < corners.length; i++) {
            p = renderer.toScreen(corners[i]);
            double x = p.getX();
            double y = p.getY();
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }

        return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Returns the screen coordinates of a line in the specified plane, offset by the specified number of ticks, using a specified number of divisions.
     *
     * @param axis the axis.
     * @param ticks the number of ticks from the axis.
     * @param divisions the number of divisions.
     *
     * @return the line.
     */
    public static Line2D tickLine(Renderer3D renderer, ChartAxis axis, int ticks, int divisions) {
        // The cube edge is 2 units long, so each division covers 2 / divisions. Tick 3 of 10 spans
        // 0.6..0.8 from the axis corner.
        double start = (2.0 / divisions) * ticks;
        double end = start + 2.0 / divisions;
        Point4 p1 = null;
        Point4 p2 = null;
        Line2D out = null;
        // Column ticks run along -Z from corner 3, row ticks along +X from corner 0, and summary
        // ticks up +Y from corner 0 (left) or corner 2 (right). An axis of any other kind leaves
        // the points null and fails below.
        if (axis.isColumnAxis()) {
            Point4 cc = CUBE_CORNERS[3];
            p1 = Point4.fromCoordinates(cc.getX(), cc.getY(), cc.getZ() - start);
            p2 = Point4.fromCoordinates(cc.getX(), cc.getY(), cc.getZ() - end);
        } else if (axis.isRowAxis()) {
            Point4 cc = CUBE_CORNERS[0];
            p1 = Point4.fromCoordinates(cc.getX() + start, cc.getY(), cc.getZ());
            p2 = Point4.fromCoordinates(cc.getX() + end, cc.getY(), cc.getZ());
        } else if (axis.isSummaryLeftAxis()) {
            Point4 cc = CUBE_CORNERS[0];
            p1 = Point4.fromCoordinates(cc.getX(), cc.getY() + start, cc.getZ());
            p2 = Point4.fromCoordinates(cc.getX(), cc.getY() + end, cc.getZ());
        } else if (axis.isSummaryRightAxis()) {
            Point4 cc = CUBE_CORNERS[2];
            p1 = Point4.fromCoordinates(cc.getX(), cc.getY() + start, cc.getZ());
            p2 = Point4.fromCoordinates(cc.getX(), cc.getY() + end, cc.getZ());
        }
        // Only value axes are mirrored when the plot is inverted, because category positions do
        // not depend on the direction of the value axis.
        if (axis.getPlot().isInverted() && (axis.isSummaryLeftAxis() || axis.isSummaryRightAxis())) {
            p1 = p1.negateY();
            p2 = p2.negateY();
        }
        p1 = renderer.toScreen(p1);
        p2 = renderer.toScreen(p2);
        out = new Line2D.Double(p1.getX(), p1.getY(), p2.getX(), p2.getY());
        return out;
    }

    public static Line2D gridLine(Renderer3D renderer, ValueAxis2 axis, double min, double max, double m, double end) {
        boolean inverted = axis.getPlot().isInverted();
        double size = max - min;
        // The value is mapped linearly into the cube height of 2 units: m = 50 in 0..100 gives
        // 1.0. The end parameter is a length in cube units, added to the start.
        double start = (2.0 / size) * (m - min);
        end = start + end;
        Point4 p1 = null;
        Point4 p2 = null;
        // Any value axis that is not the left summary axis is drawn at the right edge, corner 2.
        if (axis.isSummaryLeftAxis()) {
            Point4 cc = CUBE_CORNERS[0];
            p1 = Point4.fromCoordinates(cc.getX(), cc.getY() + start, cc.getZ());
            p2 = Point4.fromCoordinates(cc.getX(), cc.getY() + end, cc.getZ());
        } else {
            Point4 cc = CUBE_CORNERS[2];
            p1 = Point4.fromCoordinates(cc.getX(), cc.getY() + start, cc.getZ());
            p2 = Point4.fromCoordinates(cc.getX(), cc.getY() + end, cc.getZ());
        }
        if (inverted) {
            p1 = p1.negateY();
            p2 = p2.negateY();
        }
        p1 = renderer.toScreen(p1);
        p2 = renderer.toScreen(p2);
        return new Line2D.Double(p1.getX(), p1.getY(), p2.getX(), p2.getY());
    }

    /**
     * compute the count of tiks that will be visible. The count is an approximation and can differ from the real ticks count.
     *
     * @param renderer renderer
     * @param axis a axis
     * @return visible tick labels count
     */
    public static int visibleTickLabelCount(Renderer3D renderer, ChartAxis axis) {
        Point4 p1 = null;
        Point4 p2 = null;
        if (axis.isColumnAxis()) {
            p1 = Chart3DUtilities.CUBE_CORNERS[3];
            p2 = Chart3DUtilities.CUBE_CORNERS[2];
        } else if (axis.isRowAxis()) {
            p1 = Chart3DUtilities.CUBE_CORNERS[0];
            p2 = Chart3DUtilities.CUBE_CORNERS[3];
        } else if (axis.isSummaryLeftAxis()) {
            p1 = Chart3DUtilities.CUBE_CORNERS[0];
            p2 = Chart3DUtilities.CUBE_CORNERS[4];
        } else if (axis.isSummaryRightAxis()) {
            p1 = Chart3DUtilities.CUBE_CORNERS[2];
            p2 = Chart3DUtilities.CUBE_CORNERS[6];
        }
        p1 = renderer.toScreen(p1);
        p2 = renderer.toScreen(p2);
        // Only the vertical screen extent counts, so this is an estimate of how many stacked
        // labels fit. One is added for the label at the far end.
        double axisLenghtOnScreen = Math.abs(p2.getY() - p1.getY());
        double labelHeightOnScreen = renderer.getGraphics().getFontMetrics(axis.getTickLabelFont()).getHeight();
        return (int)Math.ceil(axisLenghtOnScreen / labelHeightOnScreen) + 1;
    }

    /**
     * Returns the number of divisions that should be applied to a plot based on the axis configuration.
     *
     * @param renderer renderer.
     * @param plot the plot.
     *
     * @return the number of divisions.
     */
    public static int computeDivisions(Renderer3D renderer, Plot3D plot) {
        // An explicit division count from the plot always wins over the computed one.
        if (plot.getDivisionsCount() != null) {
            return plot.getDivisionsCount(); // use the number given by plot
        }

        int minDivisions = 10; // give the preffered division count as default
        int additioalMinDivisions = 10;
        ChartAxis leftAxis = plot.getAxis(ChartAxis.SUMMARY_LEFT_AXIS_TYPE);
        ChartAxis rightAxis = plot.getAxis(ChartAxis.SUMMARY_RIGHT_AXIS_TYPE);
        if (leftAxis != null && leftAxis.isVisible()) { // axis must be visible
            // The left count replaces the default of 10 even when it is larger. The final min with
            // 10 still caps the result at 10.
            additioalMinDivisions = Chart3DUtilities.visibleTickLabelCount(renderer, leftAxis);
        }
        if (rightAxis != null && rightAxis.isVisible()) { // axis must be visible
            int test = Chart3DUtilities.visibleTickLabelCount(renderer, rightAxis);
            // A count of 0 is treated as "no value yet", so the right axis alone decides in that
            // case.
            additioalMinDivisions = additioalMinDivisions == 0 ? test : Math.min(additioalMinDivisions, test);
        }
        return Math.min(additioalMinDivisions, minDivisions);
    }

    /**
     * Returns the insets required for the plot to allow for tick labels and the axis label.
     *
     * @param renderer the renderer.
     * @param plotContext the plot context.
     *
     * @return the insets.
     */
    public static RectangleInsets labelInsets(Renderer3D renderer, PlotContext plotContext) {
        Plot3D plot = plotContext.getPlot();
        Graphics2D g2 = renderer.getGraphics();

        double top = 0.0, breite = 0.0, bottom = 0, right = 0;
        final double gap = 3;
        Range range = plotContext.getPlot().getRange();

        // calculate the left width and the "top"
        ValueAxis2 summaryLeft = (ValueAxis2)plot.getAxis(ChartAxis.SUMMARY_LEFT_AXIS_TYPE);
        if (summaryLeft != null) {
            // tick number labels
            if (summaryLeft.isTickLabelsVisible()) {
                // The width is estimated from the formatted upper bound only. Longer labels, such
                // as negative lower bounds, are not measured.
                String label = summaryLeft.getNumberFormat(10).format(range.getUpperBound());
                FontMetrics fm = g2.getFontMetrics(summaryLeft.getTickLabelFont());
                // add some padding to the width
                breite = 10 + fm.stringWidth(label);
            }

            // tick label label
            if (summaryLeft.isLabelVisible() && summaryLeft.getLabel() != null && summaryLeft.getLabel().trim().length() > 0) {
                FontMetrics fm = g2.getFontMetrics(summaryLeft.getLabelFont());
                // add a small "gap" between the axis and the label
                top = gap + fm.getHeight();
            }
        }

        // calculate the right width and the "top"
        ValueAxis2 summaryRight = (ValueAxis2)plot.getAxis(ChartAxis.SUMMARY_RIGHT_AXIS_TYPE);
        if (summaryRight != null) {
            // tick number labels
            if (summaryRight.isTickLabelsVisible()) {
                String label = summaryRight.getNumberFormat(10).format(range.getUpperBound());
                FontMetrics fm = g2.getFontMetrics(summaryRight.getTickLabelFont());
                // add some padding to the width
                right = 10 + fm.stringWidth(label);
            }

            // tick label label
            if (summaryRight.isLabelVisible() && summaryRight.getLabel() != null && summaryRight.getLabel().trim().length() > 0) {
                FontMetrics fm = g2.getFontMetrics(summaryRight.getLabelFont());
                // add a small "gap" between the axis and the label
                top = Math.max(top, gap + fm.getHeight());
            }
        }

        CategoryAxis2 rowAxis = (CategoryAxis2)plot.getAxis(ChartAxis.ROW_AXIS_TYPE);
        if (rowAxis != null && (rowAxis.isTickLabelsVisible() || rowAxis.isLabelVisible())) {
            // tick number labels
            if (rowAxis.isTickLabelsVisible()) {
                FontMetrics fm = g2.getFontMetrics(rowAxis.getTickLabelFont());
                // half of the tick label height
                bottom = fm.getHeight() / 2;
            }

            // tick label label
            if (rowAxis.isLabelVisible() && rowAxis.getLabel() != null && rowAxis.getLabel().trim().length() > 0) {
                FontMetrics fm = g2.getFontMetrics(rowAxis.getLabelFont());
                bottom = Math.max(bottom, fm.getHeight());
            }
        }

        CategoryAxis2 columnAxis = (CategoryAxis2)plot.getAxis(ChartAxis.COLUMN_AXIS_TYPE);
        if (columnAxis != null && (columnAxis.isTickLabelsVisible() || columnAxis.isLabelVisible())) {
            // tick number labels
            if (columnAxis.isTickLabelsVisible()) {
                FontMetrics fm = g2.getFontMetrics(columnAxis.getTickLabelFont());
                // half of the tick label height
                bottom = Math.max(bottom, fm.getHeight() / 2);
            }

            // tick label label
            if (columnAxis.isLabelVisible() && columnAxis.getLabel() != null && columnAxis.getLabel().trim().length() > 0) {
                FontMetrics fm = g2.getFontMetrics(columnAxis.getLabelFont());
                bottom = Math.max(bottom, fm.getHeight());
            }
        }

        // Both summary axis labels share the top inset, which takes the larger of the two heights.
        return new RectangleInsets(top, breite, bottom, right);
    }

    /**
     * Determine the range of the data that should be used as the vertical axis.
     *
     * @param dataset the values.
     *
     * @return the range.
     */

    public static Range autoRange(CategoryDataset dataset) {
        // The dataset must have at least one non-null value, otherwise these finders have no value
        // to unwrap.
        double max = DatasetUtilities.findMaximumRangeValue(dataset).doubleValue();
        double min = DatasetUtilities.findMinimumRangeValue(dataset).doubleValue();
        // The range is widened by a quarter beyond the data extremes. A positive minimum always
        // starts the axis at 0, while a zero or negative minimum is pushed a quarter further down,
        // so min -8 gives -10.
        double maxRange = max > 0 ? max + (max / 4) : 0;
        double minRange;
        if (min > 0.0) {
            minRange = 0;
        } else {
            minRange = min + (min / 4);
        }
        String help = null;

        double maxEven = maxRange;
        // Values below 1 are truncated to one digit past the first significant one: 0.0375 gives
        // ceil(log10(26.7)) = 2, so 3 decimals and 0.037. Values from 1 to below 10 are truncated
        // to one decimal, so 7.77 gives 7.7.
        if (maxEven <= 0) {
            return new Range(minRange, minRange < 0 ? 0 : 1);
        }
        if (maxEven < 1) {
            // calculate the number of digits to round
            int aufrunden = (int)(1 + Math.ceil(Math.log10(1 / maxRange)));
            double zehnerPotenz = Math.pow(10, aufrunden);
            maxEven = (long)(maxRange * zehnerPotenz) / (double)zehnerPotenz;
        } else if (maxEven < 10) {
            maxEven = (long)(maxEven * 10) / (double)10;
        } else {
            // Values of 10 or more keep only the first two digits, rounded up to the next 5 in the
            // second digit, with the rest zeroed: 1375 becomes 1500, 1250 becomes 1500, 1575
            // becomes 2000, and 9600 carries to "1" + "00" + "00" = 10000.
            long minMaxEven = (long)maxEven;
            char[] chars = Long.toString(minMaxEven).toCharArray();
            if (chars.length > 1) {
                StringBuilder erg = new StringBuilder();
                if (chars[1] < '5') {
                    chars[1] = '5';
                } else {
                    chars[1] = '0';
                    if (chars[0] == '9') {
                        chars[0] = '0';
                        erg.append('1');
                    } else {
                        chars[0] = (char)(chars[0] + 1);
                    }
                }

                for (int i = 0; i < chars.length; i++) {
                    erg.append(i < 2 ? chars[i] : '0');
                }
                help = erg.toString();
                maxEven = new Long(help).longValue();
            } else {
                maxEven = maxEven + 1;
            }
        }
        return new Range(minRange, maxEven);
    }

    /**
     * Returns the value for a cell in the dataset, or 0.0 if the value is <code>null</code>.
     *
     * @param data the data.
     * @param row the row index.
     * @param column the column index.
     *
     * @return the cell value or 0.
     */
    public static double valueOrZero(CategoryDataset data, int row, int column) {
        Number value = data.getValue(row, column);
        return value == null ? 0.0 : value.doubleValue();
    }

    /**
     * Return a <code>ChartStyle</code> instance that has the <code>Object</code> value of the given report style.
     *
     * @param style the report style
     * @return a <code>ChartStyle</code> instance with <code>Object</code> value given by the report style.
     * @exception IllegalArgumentException if <code>style</code> is <code>null</code>.
     */
    public static ChartStyle toChartStyle(com.inet.report.chart.plot.ChartStyle style) {
        if (style == null) {
            throw new IllegalArgumentException("Parameter 'style' is null");
        }
        // Styles are matched by equals. Any style not listed falls back to the default style.
        if (style.equals(Chart3DStyle.BAR)) {
            return ChartStyle.BAR_STYLE;
        } else if (style.equals(Chart3DStyle.CONE)) {
            return ChartStyle.CONE_STYLE;
        } else if (style.equals(Chart3DStyle.AREA_CONNECTED_GROUPS)) {
            return ChartStyle.CONNECT_GROUP_STYLE;
        } else if (style.equals(Chart3DStyle.AREA_CONNECTED_SERIES)) {
            return ChartStyle.CONNECT_SERIES_STYLE;
        } else if (style.equals(Chart3DStyle.CUTCORNER)) {
            return ChartStyle.CUTCORNER_STYLE;
        } else if (style.equals(Chart3DStyle.CYLINDER)) {
            return ChartStyle.CYLINDER_STYLE;
        } else if (style.equals(Chart3DStyle.FLOATING_CUBES)) {
            return ChartStyle.FLOATING_CUBES_STYLE;
        } else if (style.equals(Chart3DStyle.OCTAGON)) {
            return ChartStyle.OCTAGON_STYLE;
        } else if (style.equals(Chart3DStyle.PYRAMID)) {
            return ChartStyle.PYRAMID_STYLE;
        } else if (style.equals(Chart3DStyle.SURFACE_HONEYCOMB)) {
            return ChartStyle.SURFACE_HONEYCOMB_STYLE;
        } else if (style.equals(Chart3DStyle.SURFACE_SOLID)) {
            return ChartStyle.SURFACE_SOLID_STYLE;
        } else if (style.equals(Chart3DStyle.SURFACE)) {
            return ChartStyle.SURFACE_STYLE;
        }
        return ChartStyle.DEFAULT_STYLE;
    }

}
