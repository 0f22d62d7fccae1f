package com.inet.chart3d;

import com.inet.chart3d.axis.Axis;
import com.inet.chart3d.axis.CategoryAxis;
import com.inet.chart3d.axis.NumberAxis;
import com.inet.chart3d.geom.Canvas3D;
import com.inet.chart3d.geom.Matrix4;
import com.inet.chart3d.geom.Point3D;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import com.inet.report.chart.plot.Chart3DStyle;
import com.inet.report.chart.plot.ChartStyle;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jfree.ui.RectangleInsets;

/**
 * Utilities for 3D chart.
 */
public class Chart3DUtilities {

  /**
   * The vertices of the rectangle "cube".
   */
  final static Point3D[] CUBE_VERTICES;

  static {
    final Point3D p1 = Point3D.create(-1, -1, 1);
    final Point3D p2 = Point3D.create(-1, -1, -1);
    final Point3D p3 = Point3D.create(1, -1, -1);
    final Point3D p4 = Point3D.create(1, -1, 1);

    final Point3D p5 = Point3D.create(-1, 1, 1);
    final Point3D p6 = Point3D.create(-1, 1, -1);
    final Point3D p7 = Point3D.create(1, 1, -1);
    final Point3D p8 = Point3D.create(1, 1, 1);

    CUBE_VERTICES = new Point3D[]{p1, p2, p3, p4, p5, p6, p7, p8};
  }

  /**
   * Fits the 3D scene into the inner insets of the plot.
   *
   * @param canvas  The canvas.
   * @param context The plot context holding the areas.
   * @return The translation applied to the graphics.
   */
  public static Point2D fitSceneToBounds(final Canvas3D canvas, final PlotContext context) {
    final Rectangle2D innerArea = context.getInnerArea();

    double sceneWidth = innerArea.getWidth();
    double sceneHeight = innerArea.getHeight();

    // The cube spans -1..1 on each axis. Shifting by 1 maps it to 0..2, scaling by half the size
    // maps that to the scene width and height, Y is negated because screen Y grows downward, and
    // the final shift brings the flipped Y back into the positive range.
    canvas.setTransform(Matrix4.translate(1, 1, 1).multiply(Matrix4.scale(sceneWidth / 2, -sceneHeight / 2, 1)).multiply(Matrix4.translate(0, sceneHeight, 0)));

    Rectangle2D bounds = computeProjectedBounds(canvas, CUBE_VERTICES);

    final double percent1 = 0.95, percent2 = 0.95;
    // The projected cube can be larger than the area once it is rotated and given depth, so both
    // dimensions shrink by 5% per pass until it fits. An inner area without positive size is left
    // unfitted, since no scale can make the projection fit into it.
    while (innerArea.getWidth() > 0 && innerArea.getHeight() > 0 && (bounds.getWidth() > innerArea.getWidth() || bounds.getHeight() > innerArea.getHeight())) {
      sceneWidth *= percent1;
      sceneHeight *= percent2;
      canvas.setTransform(Matrix4.translate(1, 1, 1).multiply(Matrix4.scale(sceneWidth / 2, -sceneHeight / 2, 1)).multiply(Matrix4.translate(0, sceneHeight, 0)));
      bounds = computeProjectedBounds(canvas, CUBE_VERTICES);
    }
    // The offset moves the projected bounds onto the inner area's origin and then centres them in
    // the leftover space.
    final double dx = innerArea.getX() - bounds.getX() + (innerArea.getWidth() - bounds.getWidth()) / 2;
    final double dy = innerArea.getY() - bounds.getY() + (innerArea.getHeight() - bounds.getHeight()) / 2;
    // The inner area is replaced with the projected bounds, so callers see the fitted scene size.
    // The outer area is shifted by the opposite amount, so it stays in place after the graphics
    // translation.
    innerArea.setFrame(bounds);
    final Rectangle2D area = context.getArea();
    canvas.getGraphics().translate(dx, dy);
    area.setRect(area.getX() - dx, area.getY() - dy, area.getWidth(), area.getHeight());
    return new Point2D.Double(dx, dy);
  }

  /**
   * Computes and returns the projected bounds of the given points. The first cube vertex is
   * always included.
   *
   * @param canvas        The canvas.
   * @param pointsToCheck 3D points for projection
   * @return Rectangular2D the bounds
   */
  public static Rectangle2D computeProjectedBounds(final Canvas3D canvas, final Point3D[] pointsToCheck) {
    // The first cube vertex always seeds the bounds and index 0 of pointsToCheck is skipped. This
    // is only correct when pointsToCheck[0] is that same vertex, as it is for CUBE_VERTICES.
    final Point3D start = canvas.project(CUBE_VERTICES[0]);
    double startX = start.getX();
    double endX = start.getX();
    double startY = start.getY();
    double endY = start.getY();
    for (int i = 1; i < pointsToCheck.length; i++) {
      final Point3D destination = canvas.project(pointsToCheck[i]);
      final double projectedX = destination.getX();
      final double projectedY = destination.getY();
      startX = Math.min(startX, projectedX);
      endX = Math.max(endX, projectedX);
      startY = Math.min(startY, projectedY);
      endY = Math.max(endY, projectedY);
    }
    return new Rectangle2D.Double(startX, startY, endX - startX, endY - startY);
  }

  /**
   * Creates a line for a tick of the cube.
   *
   * @param canvas The canvas.
   * @param axis   The axis.
   * @param idx    The index of the tick.
   * @param count  The count of the ticks for the given axis.
   * @return Line the line
   */
  public static Line2D createTickLine(final Canvas3D canvas, final Axis axis, final int idx, final int count) {
    // The cube edge is 2 units long, so each of count ticks spans 2/count. For example, count 4
    // and idx 1 covers 0.5..1.0 along the edge. A count of 0 divides to infinity.
    final double delta = 2d / count;
    final double offset3d = delta * idx;
    final double offset3d_end = offset3d + delta;
    Point3D start = null;
    Point3D end = null;
    Point2D normal = null;

    if (axis.isZAxis()) {
      // The Z axis runs from vertex 3 toward vertex 2 along decreasing Z. X runs from vertex 0
      // toward vertex 3. Left Y rises from vertex 0 and right Y from vertex 2.
      final Point3D corner = CUBE_VERTICES[3];
      start = Point3D.create(corner.getX(), corner.getY(), corner.getZ() - offset3d);
      end = Point3D.create(corner.getX(), corner.getY(), corner.getZ() - offset3d_end);
    } else if (axis.isXAxis()) {
      final Point3D corner = CUBE_VERTICES[0];
      start = Point3D.create(corner.getX() + offset3d, corner.getY(), corner.getZ());
      end = Point3D.create(corner.getX() + offset3d_end, corner.getY(), corner.getZ());
    } else if (axis.isLeftYAxis()) {
      final Point3D corner = CUBE_VERTICES[0];
      start = Point3D.create(corner.getX(), corner.getY() + offset3d, corner.getZ());
      end = Point3D.create(corner.getX(), corner.getY() + offset3d_end, corner.getZ());
    } else if (axis.isRightYAxis()) {
      final Point3D corner = CUBE_VERTICES[2];
      start = Point3D.create(corner.getX(), corner.getY() + offset3d, corner.getZ());
      end = Point3D.create(corner.getX(), corner.getY() + offset3d_end, corner.getZ());
    }

    // On a flipped plot the value axes are mirrored before projection, so the same tick positions
    // land on the swapped side.
    if (axis.getPlot().isFlipped() && (axis.isLeftYAxis() || axis.isRightYAxis())) {
      start = start.flipped();
      end = end.flipped();
    }

    start = canvas.project(start);
    end = canvas.project(end);
    return new Line2D.Double(start.getX(), start.getY(), end.getX(), end.getY());
  }

  /**
   * Creates the line for a tick of an axes indicating the measure value as a defined
   * position on the axis.
   *
   * @param canvas     The canvas.
   * @param axis       The axis.
   * @param axisMin    The minimum value of the axis.
   * @param axisMax    The maximum value of the axis.
   * @param measurePos The measure position on the axis from where the value line is drawn.
   * @param length     The length of the value line.
   * @return The line.
   */
  public static Line2D createValueTickLine(final Canvas3D canvas, final NumberAxis axis, final double axisMin, final double axisMax,
                                           final double measurePos, final double length) {
    final boolean flipped = axis.getPlot().isFlipped();
    // Maps the measure value linearly onto the cube's 2-unit edge. For example, with min 0 and max
    // 200, the value 50 sits 0.5 units above the corner. Equal min and max divide by zero.
    final double measureRelPos3d = 2d / (axisMax - axisMin) * (measurePos - axisMin);
    // length is added in cube units, not in measure units.
    final double lengthInMeasureValue3d = measureRelPos3d + length;

    Point3D start = null;
    Point3D end = null;
    Point2D normal = null;

    if (axis.isLeftYAxis()) {
      final Point3D corner = CUBE_VERTICES[0];
      start = Point3D.create(corner.getX(), corner.getY() + measureRelPos3d, corner.getZ());
      end = Point3D.create(corner.getX(), corner.getY() + lengthInMeasureValue3d, corner.getZ());
    } else {
      final Point3D corner = CUBE_VERTICES[2];
      start = Point3D.create(corner.getX(), corner.getY() + measureRelPos3d, corner.getZ());
      end = Point3D.create(corner.getX(), corner.getY() + lengthInMeasureValue3d, corner.getZ());
    }

    if (flipped) {
      start = start.flipped();
      end = end.flipped();
    }

    start = canvas.project(start);
    end = canvas.project(end);
    return new Line2D.Double(start.getX(), start.getY(), end.getX(), end.getY());
  }

  /**
   * Counts the number of the tick labels of given axis.
   *
   * @param canvas The canvas.
   * @param axis   An Axis.
   * @return int The number of ticks.
   */
  public static int countTickLabels(final Canvas3D canvas, final Axis axis) {
    Point3D start = null;
    Point3D end = null;
    if (axis.isZAxis()) {
      start = CUBE_VERTICES[3];
      end = CUBE_VERTICES[2];
    } else if (axis.isXAxis()) {
      start = CUBE_VERTICES[0];
      end = CUBE_VERTICES[3];
    } else if (axis.isLeftYAxis()) {
      start = CUBE_VERTICES[0];
      end = CUBE_VERTICES[4];
    } else if (axis.isRightYAxis()) {
      start = CUBE_VERTICES[2];
      end = CUBE_VERTICES[6];
    }

    start = canvas.project(start);
    end = canvas.project(end);

    // The label count is the projected vertical extent of the axis divided by one line of font
    // height, rounded up, plus one for the closing tick. Only Y distance is measured, even for X
    // and Z axes.
    return (int)Math.ceil(Math.abs(end.getY() - start.getY()) / canvas.getGraphics().getFontMetrics(axis.getTickLabelFont()).getHeight()) + 1;
  }

  /**
   * Computes the maximal number of labels for the axes.
   *
   * @param canvas The canvas.
   * @param plot   The plot.
   * @return The number of ticks.
   */
  public static int computeMaxLabelCount(final Canvas3D canvas, final Plot3D plot) {
    // The default and cap is 10 labels. An explicit step count on the plot bypasses both the
    // measuring and the cap.
    int ticks = 10;
    if (plot.getStepCount() != null) {
      ticks = plot.getStepCount();
    } else {
      int x = 10;
      int y = 10;
      final Axis xAxis = plot.getAxis(Axis.VALUE_AXIS_1);
      final Axis yAxis = plot.getAxis(Axis.VALUE_AXIS_2);
      if (xAxis != null && xAxis.isVisible()) {
        x = Chart3DUtilities.countTickLabels(canvas, xAxis);
      }
      if (yAxis != null && yAxis.isVisible()) {
        final int tmp = Chart3DUtilities.countTickLabels(canvas, yAxis);
        // y starts at 10, so this test never holds and the visible axis count is always clamped to
        // at most 10.
        if (y == 0) {
          y = tmp;
        } else {
          y = Math.min(y, tmp);
        }
      }
      // A zero count from one axis means it fits no labels, so the other axis decides. Otherwise
      // the smaller count wins, so both axes share one tick spacing.
      if (x == 0) {
        ticks = y;
      } else {
        if (y == 0) {
          ticks = x;
        } else {
          ticks = Math.min(x, y);
        }
      }
      if (ticks > 10) {
        ticks = 10;
      }
    }
    return ticks;
  }

  /**
   * Computes the axis insets needed.
   */
  public static RectangleInsets computeAxisInsets(final Canvas3D canvas, final PlotContext context) {
    final double padding = 10.0f;
    double top = 0;
    double left = 0;
    double bottom = 0;
    double right = 0;

    final Plot3D plot = context.getPlot();
    final Graphics2D g2 = canvas.getGraphics();
    final Range range = context.getPlot().getRange();

    //Numberaxis 1
    {
      final NumberAxis valueAxis1 = (NumberAxis)plot.getAxis(Axis.VALUE_AXIS_1);
      if (valueAxis1 != null) {
        if (valueAxis1.isTickLabelsVisible()) {
          // The widest expected tick label is estimated by formatting the range's upper bound.
          // Labels for negative lower bounds can be wider.
          final String labelText = valueAxis1.getTickFormat(10).format(range.getUpperBound());
          left = g2.getFontMetrics(valueAxis1.getTickLabelFont()).stringWidth(labelText) + padding;
        }

        if (valueAxis1.isTitleVisible() && valueAxis1.getTitle() != null && valueAxis1.getTitle().trim().length() > 0) {
          // The 3-pixel gap keeps the value-axis title off the plot. The top inset is the larger
          // of the two value-axis titles.
          top = 3.0 + g2.getFontMetrics(valueAxis1.getTitleFont()).getHeight();
        }
      }
    }

    //Numberaxis 2
    {
      final NumberAxis valueAxis2 = (NumberAxis)plot.getAxis(Axis.VALUE_AXIS_2);
      if (valueAxis2 != null) {
        if (valueAxis2.isTickLabelsVisible()) {
          final String labelText = valueAxis2.getTickFormat(10).format(range.getUpperBound());
          right = g2.getFontMetrics(valueAxis2.getTickLabelFont()).stringWidth(labelText) + padding;
        }

        if (valueAxis2.isTitleVisible() && valueAxis2.getTitle() != null && valueAxis2.getTitle().trim().length() > 0) {
          top = Math.max(top, 3.0 + g2.getFontMetrics(valueAxis2.getTitleFont()).getHeight());
        }
      }
    }

    //Categoryaxis 1
    final CategoryAxis catAxis1 = (CategoryAxis)plot.getAxis(Axis.CATEGORY_AXIS_1);
    if (catAxis1 != null && (catAxis1.isTickLabelsVisible() || catAxis1.isTitleVisible())) {
      if (catAxis1.isTickLabelsVisible()) {
        // Only half a line is reserved for category tick labels, which are centred on the bottom
        // edge. A title reserves a full line. The bottom inset is the largest need of both
        // category axes.
        bottom = g2.getFontMetrics(catAxis1.getTickLabelFont()).getHeight() / 2;
      }

      if (catAxis1.isTitleVisible() && catAxis1.getTitle() != null && catAxis1.getTitle().trim().length() > 0) {
        bottom = Math.max(bottom, g2.getFontMetrics(catAxis1.getTitleFont()).getHeight());
      }
    }

    //Categoryaxis 2
    final CategoryAxis catAxis2 = (CategoryAxis)plot.getAxis(Axis.CATEGORY_AXIS_2);
    if (catAxis2 != null && (catAxis2.isTickLabelsVisible() || catAxis2.isTitleVisible())) {
      if (catAxis2.isTickLabelsVisible()) {
        bottom = Math.max(bottom, g2.getFontMetrics(catAxis2.getTickLabelFont()).getHeight() / 2);
      }

      if (catAxis2.isTitleVisible() && catAxis2.getTitle() != null && catAxis2.getTitle().trim().length() > 0) {
        bottom = Math.max(bottom, g2.getFontMetrics(catAxis2.getTitleFont()).getHeight());
      }
    }

    return new RectangleInsets(top, left, bottom, right);
  }

  /**
   * Computes a range for the values.
   *
   * @param categoryDataSet The category dataset.
   * @return A Range.
   */
  public static Range computeValueRange(final CategoryDataset categoryDataSet) {
    final Number maxValue = DatasetUtilities.findMaximumRangeValue(categoryDataSet);
    final Number minValue = DatasetUtilities.findMinimumRangeValue(categoryDataSet);
    final double realMax = maxValue == null ? 0 : maxValue.doubleValue();
    final double realMin = minValue == null ? 0 : minValue.doubleValue();
    // Headroom: the max is raised by a quarter of its magnitude, e.g. 80 becomes 100. The min stays at 0
    // unless data goes to or below zero, then it is extended by a quarter the same way, e.g. -40
    // becomes -50.
    final double max = realMax + Math.abs(realMax) / 4.0d;
    final double min = (realMin > 0) ? 0 : realMin + realMin / 4.0;
    if (max == 0 && min == 0) {
      return new Range(min, max + 1);
    }
    if (max <= 0) {
      return new Range(min, 0);
    }

    // For max below 1 the value is truncated to one digit past the first significant one, e.g.
    // 0.0375 gives div 10^3 and max 0.037. A max of 0 or below has returned above.
    if (max < 1) {
      double div = 1 + Math.ceil(Math.log10(1 / max));
      div = Math.pow(10.0, (int)div);
      return new Range(min, ((long)(max * div)) / div);
    } else if (max < 10) {
      return new Range(min, ((long)(max * 10)) / 10.0);
    }

    // Larger values are rounded up on the second digit to the next multiple of five in that place,
    // e.g. 1234 gives 1500 and 1789 gives 2000. A leading 9 that carries over becomes "10" by
    // prepending '1', e.g. 9700 gives 10000.
    final StringBuilder numBuilder = new StringBuilder();
    double newMax;
    final char[] number = String.valueOf((long)max).toCharArray();
    if (number.length > 1) {
      if (number[1] < '5') {
        number[1] = '5';
      } else {
        number[1] = '0';

        if (number[0] == '9') {
          number[0] = '0';
          numBuilder.append('1');
        } else {
          number[0] = (char)(number[0] + 1);
        }
      }

      for (int i = 0; i < number.length; i++) {
        numBuilder.append(i < 2 ? number[i] : '0');
      }

      newMax = new Long(numBuilder.toString());
    } else {
      newMax = max + 1;
    }

    return new Range(min, newMax);
  }

  /**
   * Checks if the values exists for the named indices. If values exists it returns the value.
   * If the value is null the value 0 will be returned.
   *
   * @param dataset The data.
   * @param row     Series index.
   * @param column  Category index.
   */
  public static double getValueOrZero(final CategoryDataset dataset, final int row, final int column) {
    final Number value = dataset.getValue(row, column);
    if (value == null) {
      return 0;
    }
    return value.doubleValue();
  }

  /**
   * Converts a given ChartStyle into the matching shape type.
   *
   * @param style The ChartStyle.
   * @return A shape type.
   */
  public static ChartStyle2 getShapeType(final ChartStyle style) {
    // The style is compared against each 3D style in turn. An unmatched style falls through to
    // DEFAULT, and checking SURFACE last keeps the more specific surface variants from being
    // shadowed if equals matches loosely.
    if (style == null) {
      throw new IllegalArgumentException("Parameter 'style' is null");
    }
    if (style.equals(Chart3DStyle.BAR)) {
      return ChartStyle2.BAR;
    }
    if (style.equals(Chart3DStyle.CONE)) {
      return ChartStyle2.CONE;
    }
    if (style.equals(Chart3DStyle.AREA_CONNECTED_GROUPS)) {
      return ChartStyle2.CONNECT_GROUP;
    }
    if (style.equals(Chart3DStyle.AREA_CONNECTED_SERIES)) {
      return ChartStyle2.CONNECT_SERIES;
    }
    if (style.equals(Chart3DStyle.CUTCORNER)) {
      return ChartStyle2.CUTCORNER;
    }
    if (style.equals(Chart3DStyle.CYLINDER)) {
      return ChartStyle2.CYLINDER;
    }
    if (style.equals(Chart3DStyle.FLOATING_CUBES)) {
      return ChartStyle2.FLOATING_CUBES;
    }
    if (style.equals(Chart3DStyle.OCTAGON)) {
      return ChartStyle2.OCTAGON;
    }
    if (style.equals(Chart3DStyle.PYRAMID)) {
      return ChartStyle2.PYRAMID;
    }
    if (style.equals(Chart3DStyle.SURFACE_HONEYCOMB)) {
      return ChartStyle2.SURFACE_HONEYCOMB;
    }
    if (style.equals(Chart3DStyle.SURFACE_SOLID)) {
      return ChartStyle2.SURFACE_SOLID;
    }
    if (style.equals(Chart3DStyle.SURFACE)) {
      return ChartStyle2.SURFACE;
    }
    return ChartStyle2.DEFAULT;
  }

}
