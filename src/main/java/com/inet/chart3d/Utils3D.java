package com.inet.chart3d;

import com.inet.chart3d.axis.AbstractAxis;
import com.inet.chart3d.axis.RowColumnAxis;
import com.inet.chart3d.axis.SummaryAxis;
import com.inet.chart3d.geom.Graphics3D;
import com.inet.chart3d.geom.Point3D;
import com.inet.chart3d.geom.Transform;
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

/**
 * Holds the eight corners of the normalized scene cube, whose coordinates run from -1 to 1 on each
 * axis. The other methods pick corners by index, so the order built in createEdgePoints must not
 * change.
 */
public class Utils3D {

	static final Point3D[] POINTS = createEdgePoints();

	/**
	 * Creates the points for the edges of the normalized map,
	 * @return point array. 
	 */
	private static Point3D[] createEdgePoints() {
		Point3D frontBottomLeft = Point3D.create(-1, -1, 1);
		Point3D backBottomLeft = Point3D.create(-1, -1, -1);
		Point3D backBottomRight = Point3D.create(1, -1, -1);
		Point3D frontBottomRight = Point3D.create(1, -1, 1);
		
		Point3D frontTopLeft = Point3D.create(-1, 1, 1);
		Point3D backTopLeft = Point3D.create(-1, 1, -1);
		Point3D backTopRight = Point3D.create(1, 1, -1);
		Point3D frontTopRight = Point3D.create(1, 1, 1);
		
		// The index order is 0 frontBottomLeft, 1 backBottomLeft, 2 backBottomRight, 3
		// frontBottomRight, then 4 to 7 are the matching top corners. For example, index 0 + 4 = 4
		// is frontTopLeft.
		return new Point3D[] {
			frontBottomLeft,
			backBottomLeft,
			backBottomRight,
			frontBottomRight,
			frontTopLeft,
			backTopLeft,
			backTopRight,
			frontTopRight
		};
	}
	
	/**
	 * Create a normalizing transform so that the scene fit exact the scene area. 
	 * @param g3d the graphics 3d instance.
	 * @param plotInfo the plot info with all bounds.
	 * @return the position change
	 */
	public static Point2D normalize(Graphics3D g3d, PlotInfo plotInfo) {
		// This rectangle is changed in place further down, so the caller's scene area ends up
		// holding the projected bounds.
		Rectangle2D scanArea = plotInfo.getSceneArea();
		double currWidth = scanArea.getWidth();
		double currHeight = scanArea.getHeight();
		// this code computes the viewport matrix to warp the coordinates to screen coordinates
		Transform viewFrameTransform = Transform.translate(1, 1, 1)
			// scale by half of width and height, sets z always to 1
			.prepend(Transform.scale( currWidth / 2, -currHeight / 2, 1))
			.prepend(Transform.translate(0, currHeight, 0)); // translate so that top is 0 and not bottom
		g3d.setViewFrameTransform(viewFrameTransform);    

		Rectangle2D r2d = getBounds2D(g3d, POINTS);
		
		// shrink the viewport until the projected scene fits into the scene area
		double scaleX_by = 0.95;
		double scaleY_by = 0.95;
		// Each pass shrinks the viewport to 95% of its size and projects the cube again. The loop
		// stops as soon as the projected bounds fit in both width and height. For example, a bound
		// 10% too wide needs two passes, because 0.95 × 0.95 ≈ 0.90.
		while (r2d.getWidth() > scanArea.getWidth()
			|| r2d.getHeight() > scanArea.getHeight()) {

			currWidth = currWidth * scaleX_by;
			currHeight = currHeight * scaleY_by;
			viewFrameTransform = Transform.translate(1, 1, 1)
				.prepend(Transform.scale(currWidth / 2, -currHeight / 2, 1))
				.prepend(Transform.translate(0, currHeight, 0));
			g3d.setViewFrameTransform(viewFrameTransform);
			r2d = getBounds2D(g3d, POINTS);
		}
		
		// center the projected scene inside the scene area
		double offsetX = ((scanArea.getX() - r2d.getX())
							+ ((scanArea.getWidth() - r2d.getWidth()) / 2));
		
		// The offset moves the projected bounds onto the scene area's origin and then centers
		// them. For example, with a scene area at x = 0 and width 100, and bounds at x = 20 and
		// width 80, the offset is -20 + 10 = -10.
		double offsetY = ((scanArea.getY() - r2d.getY())
							+ ((scanArea.getHeight() - r2d.getHeight()) / 2));
		// The scene area is set after both offsets are computed, because they read its old
		// position and size.
		scanArea.setFrame(r2d);

		Rectangle2D plotArea = plotInfo.getPlotArea();
		// The graphics are translated by the offset while the plot area is shifted by the negative
		// offset. As a result, the plot area keeps its place on the screen in the translated
		// coordinates.
		g3d.getGraphics().translate(offsetX, offsetY);
		plotArea.setRect(plotArea.getX() - offsetX, plotArea.getY() - offsetY, plotArea.getWidth(),
				plotArea.getHeight());

		return new Point2D.Double(offsetX, offsetY);
	}

	/**
	 * Gets the <code>Rectangle2D</code> representing the bounds of the
	 * specified <code>Point3D</code> objects in 2D.
	 * <p>
	 * The bounds of an empty set of points is undefined.
	 * @param g3d the <code>Graphics3D</code> to use.
	 * @param points the points.
	 * @return the bounds.
	 */
	public static Rectangle2D getBounds2D(Graphics3D g3d, Point3D[] points) {
		// The result takes in every projected point, so with fewer than two points the bounds
		// collapse to a single point.
		Point3D p = g3d.convertTo2D(points[0]);
		double minX = p.getX();
		double maxX = p.getX();
		double minY = p.getY();
		double maxY = p.getY();

		for (int i = 1; i < points.length; i++) {
			p = g3d.convertTo2D(points[i]);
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
	 * Gets the key edge of the specified row or column from the axis for the 
	 * specified key (row or column) number.
	 * @param g3d the <code>Graphics3D</code> in 3D.
	 * @param axis the row or column axis.
	 * @param rank the rank/index of the row or column.
	 * @param nKeys the number of the row or column.
	 * @return the line.
	 */
	@SuppressWarnings("null")
	public static Line2D getKeyEdge2D(Graphics3D g3d, AbstractAxis axis, int rank, int nKeys) {
		// The cube edge is 2 units long and is split into nKeys equal slots. For example, with
		// nKeys = 4 and rank = 1, pos1 = 0.5 and pos2 = 1.0. Both are offsets from the edge's
		// start corner.
		double pos1 = 2.0 / nKeys * rank;
		double pos2 = (2.0 / nKeys) + pos1;

		Point3D p1_world = null;
		Point3D p2_world = null;

		// Columns run from the front toward the back, so z decreases. Rows run to the right, so x
		// increases. The summary axes run upward in y on the left or right back edge.
		if (axis.isColumnAxis()) {
			Point3D p = POINTS[3];
			p1_world = Point3D.create(p.getX(), p.getY(), p.getZ() - pos1);
			p2_world = Point3D.create(p.getX(), p.getY(), p.getZ() - pos2);
		} else if (axis.isRowAxis()) {
			Point3D p = POINTS[0];
			p1_world = Point3D.create(p.getX() + pos1, p.getY(), p.getZ());
			p2_world = Point3D.create(p.getX() + pos2, p.getY(), p.getZ());
		} else if (axis.isSummaryLeftAxis()) {
			Point3D p = POINTS[0];
			p1_world = Point3D.create(p.getX(), p.getY() + pos1, p.getZ());
			p2_world = Point3D.create(p.getX(), p.getY() + pos2, p.getZ());
		} else if (axis.isSummaryRightAxis()) {
			Point3D p = POINTS[2];
			p1_world = Point3D.create(p.getX(), p.getY() + pos1, p.getZ());
			p2_world = Point3D.create(p.getX(), p.getY() + pos2, p.getZ());
		}

		// For inverted plots only the summary axis points are mirrored. Row and column edges keep
		// their side.
		if (axis.getPlot().isInverted() && (axis.isSummaryLeftAxis() || axis.isSummaryRightAxis())) {
			p1_world = p1_world.inverse();
			p2_world = p2_world.inverse();
		}

		Point3D p1 = g3d.convertTo2D(p1_world);

		Point3D p2 = g3d.convertTo2D(p2_world);

		return new Line2D.Double(p1.getX(), p1.getY(), p2.getX(), p2.getY());
	}

	/**
	 * Gets the key edge of the specified summary axis at the specified 
	 * position.
	 * @param g3d the <code>Graphics3D</code> in 3D.
	 * @param summaryLeft the summary axis.
	 * @param range the range of the summary axis.
	 * @return the line.
	 */
	@SuppressWarnings("null")
	public static Line2D getSummaryAxisEdge2D(Graphics3D g3d, SummaryAxis summaryLeft, double range, double maxrange,
			double start, double length) {
		boolean inverted = summaryLeft.getPlot().isInverted();

		// Maps start from the value range [range, maxrange] onto the 0..2 cube height. For
		// example, with range = 0, maxrange = 100 and start = 25, pos1 = 0.5. The length is added
		// without scaling, so callers must pass it in cube units.
		double pos1 = 2.0 / (maxrange - range) * (start - range);
		double pos2 = pos1 + length;

		Point3D p1_world = null;
		Point3D p2_world = null;
		Point3D p;

		// Any axis that is not the left summary axis is placed on the back-right edge.
		if (summaryLeft.isSummaryLeftAxis()) {
			p = POINTS[0];
			p1_world = Point3D.create(p.getX(), p.getY() + pos1, p.getZ());
			p2_world = Point3D.create(p.getX(), p.getY() + pos2, p.getZ());
		} else {
			p = POINTS[2];
			p1_world = Point3D.create(p.getX(), p.getY() + pos1, p.getZ());
			p2_world = Point3D.create(p.getX(), p.getY() + pos2, p.getZ());
		}

		if (inverted) {
			p1_world = p1_world.inverse();
			p2_world = p2_world.inverse();
		}

		Point3D p1 = g3d.convertTo2D(p1_world);

		Point3D p2 = g3d.convertTo2D(p2_world);

		return new Line2D.Double(p1.getX(), p1.getY(), p2.getX(), p2.getY());
	}

	/**
	 * Computes the max number of row or column keys (i.e. labels on the 
	 * corresponding axis of a 3D plot) that fit into the available space 
	 * of the 3D plot without overlapping each other. 
	 * @param g3d the Graphics3D of the 3D plot
	 * @param axis the axis to compute the max number of fitting keys
	 * @return the max number of keys that fit without overlapping
	 */
	public static int computeMaxNoOverlapKeyCount(Graphics3D g3d, AbstractAxis axis) {
		Point3D start = null;
		Point3D stop = null;

		if (axis.isColumnAxis()) {
			start = POINTS[3];
			stop = POINTS[2];
		} else if (axis.isRowAxis()) {
			start = POINTS[0];
			stop = POINTS[3];
		} else if (axis.isSummaryLeftAxis()) {
			start = POINTS[0];
			stop = POINTS[4];
		} else if (axis.isSummaryRightAxis()) {
			start = POINTS[2];
			stop = POINTS[6];
		}

		Point3D startP3D = g3d.convertTo2D(start);
		Point3D stopP3D = g3d.convertTo2D(stop);

		FontMetrics fm = g3d.getGraphics().getFontMetrics(axis.getTickLabelsFont());

		// Only the vertical screen extent of the projected edge counts. Horizontal spread gives
		// the labels no extra room.
		double spaceAvailable = Math.abs(stopP3D.getY() - startP3D.getY());

		// For example, 100 px of space with a font height of 12 gives ceil(8.33) + 1 = 10 keys.
		int maxKeyCount = (int) Math.ceil(spaceAvailable / fm.getHeight()) + 1;

		return maxKeyCount;
	}

	/**
	 * More practical variant of 
	 * {@link #computeMaxNoOverlapKeyCount(Graphics3D, AbstractAxis)} which 
	 * automatically determines the <code>AbstractAxis</code> used to compute
	 * the max number of overlap-free labels. It checks for left summary axis 
	 * and right summary axis. The minimum of their individually computed max 
	 * overlap-free label count is the result. If there's no axis visible to 
	 * the user, it returns 10 (standard value).
	 * @param g3d the {@link Graphics3D} of the 3D plot
	 * @param plot the plot for which the appropriate axis is being determined
	 * @return the max number of keys without overlap
	 */
	public static int computeCommonSummaryNoOverlapKeyCount(Graphics3D g3d, Plot3D plot) {
		// An explicitly configured division count always wins over the computed value and is not
		// capped at 10.
		if (plot.getDivisionsCount() != null) {
			return plot.getDivisionsCount();
		}
		
		int count = 10;

		AbstractAxis leftAxis = plot.getAxis(AbstractAxis.SUMMARY_LEFT_AXIS);
		AbstractAxis rightAxis = plot.getAxis(AbstractAxis.SUMMARY_RIGHT_AXIS);

		if ((leftAxis != null) && leftAxis.isVisible()) {
			count = computeMaxNoOverlapKeyCount(g3d, leftAxis);
		}

		if ((rightAxis != null) && rightAxis.isVisible()) {
			int rcount = computeMaxNoOverlapKeyCount(g3d, rightAxis);
			// When both axes are visible, the smaller count is used so that labels fit on both
			// sides.
			count = (count == 0) ? rcount : Math.min(count, rcount);
		}

		// the result is limited to at most 10 keys
		return Math.min(count, 10);
	}

	/**
	 * Gets the insets for the scene area.
	 * @param g3d the <code>Graphics3D</code> to use.
	 * @param plotInfo the <code>PlotInfo</code> for the chart.
	 * @return the insets.
	 */
	public static RectangleInsets getSceneInsets(Graphics3D g3d, PlotInfo plotInfo) {
		Plot3D plot = plotInfo.getPlot();
		Graphics2D g2 = g3d.getGraphics();
		double top = 0;
		double left = 0;
		double bottom = 0;
		double right = 0;

		Range range = plotInfo.getPlot().getRange();

		SummaryAxis sl = (SummaryAxis) plot.getAxis(AbstractAxis.SUMMARY_LEFT_AXIS);
		if (sl != null) {
			if (sl.isTickLabelsVisible()) {
				// The widest tick label is estimated from the formatted upper bound of the range.
				// The extra 10 px leave room between the labels and the scene.
				String str = sl.getFormatter(10).format(range.getUpperBound());
				FontMetrics fm = g2.getFontMetrics(sl.getTickLabelsFont());
				int wTicks = fm.stringWidth(str);
				left = wTicks + 10;
			}

			if (sl.isAxisLabelVisible() && ((sl.getLabel() != null) && sl.getLabel().trim().length() > 0)) {
				FontMetrics fm = g2.getFontMetrics(sl.getLabelFont());
				top = 3 + fm.getHeight();
			}
		}

		SummaryAxis sr = (SummaryAxis) plot.getAxis(AbstractAxis.SUMMARY_RIGHT_AXIS);
		if (sr != null) {
			if (sr.isTickLabelsVisible()) {
				String str = sr.getFormatter(10).format(range.getUpperBound());
				FontMetrics fm = g2.getFontMetrics(sr.getTickLabelsFont());
				int wTicks = fm.stringWidth(str);
				right = wTicks + 10;
			}

			if (sr.isAxisLabelVisible() && ((sr.getLabel() != null) && sr.getLabel().trim().length() > 0)) {
				FontMetrics fm = g2.getFontMetrics(sr.getLabelFont());
				top = Math.max(top, 3 + fm.getHeight());
			}
		}

		RowColumnAxis ra = (RowColumnAxis) plot.getAxis(AbstractAxis.ROW_AXIS);
		if ((ra != null) && (ra.isTickLabelsVisible() || ra.isAxisLabelVisible())) {

			if (ra.isTickLabelsVisible()) {
				FontMetrics fm = g2.getFontMetrics(ra.getTickLabelsFont());
				// Row and column tick labels only claim half a line. The bottom inset is the
				// largest need among all the visible row and column labels.
				bottom = fm.getHeight() / 2;
			}

			if (ra.isAxisLabelVisible() && ((ra.getLabel() != null) && ra.getLabel().trim().length() > 0)) {
				FontMetrics fm = g2.getFontMetrics(ra.getLabelFont());
				bottom = Math.max(bottom, fm.getHeight());
			}
		}

		ra = (RowColumnAxis) plot.getAxis(AbstractAxis.COLUMN_AXIS);
		if ((ra != null) && (ra.isTickLabelsVisible() || ra.isAxisLabelVisible())) {

			if (ra.isTickLabelsVisible()) {
				FontMetrics fm = g2.getFontMetrics(ra.getTickLabelsFont());
				bottom = Math.max(bottom, fm.getHeight() / 2);
			}

			if (ra.isAxisLabelVisible() && ((ra.getLabel() != null) && ra.getLabel().trim().length() > 0)) {
				FontMetrics fm = g2.getFontMetrics(ra.getLabelFont());
				bottom = Math.max(bottom, fm.getHeight());
			}
		}
		return new RectangleInsets(top, left, bottom, right);
	}

	/**
	 * Computes the default range from the given values.
	 * @param dataset the dataset.
	 * @return the range.
	 */
	public static Range computeDefaultRange(CategoryDataset dataset) {

		double max = DatasetUtilities.findMaximumRangeValue(dataset).doubleValue();
		double min = DatasetUtilities.findMinimumRangeValue(dataset).doubleValue();

		// A positive maximum is padded by a quarter, else it becomes 0. A positive minimum is pulled
		// down to 0, and a negative minimum is padded by a quarter, so -8 becomes -10.
		double ADJUST = 4D;
		max = (max > 0.0d) ? max + max / ADJUST : 0;
		min = (min > 0.0d) ? 0 : min + min / ADJUST;

		if (max <= 0) {
			return new Range(min, min < 0 ? 0 : 1);
		} else if (max < 1) {

			// For maxima below 1, the value is truncated to one more digit than its leading zeros.
			// For example, 0.04 is padded to 0.05, oom = 2 and pow = 1000, so max = 50 / 1000 =
			// 0.05.
			double oom = Math.ceil(Math.log10(1 / max));
			double pow = Math.pow(10, (int) (1 + oom));
			max = (long) (max * pow) / pow;

			return new Range(min, max);
		} else if (max < 10) {
			// For maxima below 10, the value is truncated to one decimal place. For example, 5.2
			// is padded to 6.5, which stays 6.5.
			max = ((long) (max * 10)) / 10D;
			return new Range(min, max);
		}
		// round up to the next multiple of 5 in the second digit
		char[] s = String.valueOf((long) max).toCharArray();
		StringBuilder sb = new StringBuilder();
		// The second digit is raised to 5, or it rolls over to the next leading digit, and all
		// later digits are zeroed. For example, 1234 is padded to 1542, which becomes 2000. 1000
		// is padded to 1250, which becomes 1500. 7600 is padded to 9500, and the leading 9 rolls
		// over to 10000.
		if (s.length > 1) {
			if (s[1] < '5') {
				s[1] = '5';
			} else {
				s[1] = '0';
				if (s[0] == '9') {
					s[0] = '0';
					sb.append('1');
				} else {
					s[0] += 1;
				}
			}

			for (int i = 0; i < s.length; i++) {
				if (i < 2) {
					sb.append(s[i]);
				} else {
					sb.append('0');
				}
			}

			max = new Long(sb.toString()).longValue();

		} else {
			max = max + 1;
		}

		return new Range(min, max);
	}

	/**
	 * Gets the value of the specified data item.
	 * @param dataset the dataset.
	 * @param row the row of the value.
	 * @param column the column of the value.
	 * @return the value.
	 */
	public static double getValue(CategoryDataset dataset, int row, int column) {
		// Missing values count as 0.
		Number n = dataset.getValue(row, column);
		return (n == null) ? 0 : n.doubleValue();
	}

	/**
	 * Converts a <code>com.inet.report.chart.plot.ChartStyle</code> to a 
	 * <code>com.inet.chart3d.ChartStyle</code>.
	 * @param chart3DStyle the <code>com.inet.report.chart.plot.ChartStyle</code>
	 * @return the <code>com.inet.chart3d.ChartStyle</code>
	 */
	public static ChartStyle convertChartStyleTo3DStyle(com.inet.report.chart.plot.ChartStyle chart3DStyle) {
		if (chart3DStyle != null) {
			if (chart3DStyle.equals(Chart3DStyle.BAR)) {
				return ChartStyle.BAR_STYLE;
			} else if (chart3DStyle.equals(Chart3DStyle.CONE)) {
				return ChartStyle.CONE_STYLE;
			} else if (chart3DStyle.equals(Chart3DStyle.AREA_CONNECTED_GROUPS)) {
				return ChartStyle.CONNECT_GROUP_STYLE;
			} else if (chart3DStyle.equals(Chart3DStyle.AREA_CONNECTED_SERIES)) {
				return ChartStyle.CONNECT_SERIES_STYLE;
			} else if (chart3DStyle.equals(Chart3DStyle.CUTCORNER)) {
				return ChartStyle.CUTCORNER_STYLE;
			} else if (chart3DStyle.equals(Chart3DStyle.CYLINDER)) {
				return ChartStyle.CYLINDER_STYLE;
			} else if (chart3DStyle.equals(Chart3DStyle.FLOATING_CUBES)) {
				return ChartStyle.FLOATING_CUBES_STYLE;
			} else if (chart3DStyle.equals(Chart3DStyle.OCTAGON)) {
				return ChartStyle.OCTAGON_STYLE;
			} else if (chart3DStyle.equals(Chart3DStyle.PYRAMID)) {
				return ChartStyle.PYRAMID_STYLE;
			} else if (chart3DStyle.equals(Chart3DStyle.SURFACE_HONEYCOMB)) {
				return ChartStyle.SURFACE_HONEYCOMB_STYLE;
			} else if (chart3DStyle.equals(Chart3DStyle.SURFACE_SOLID)) {
				return ChartStyle.SURFACE_SOLID_STYLE;
			} else if (chart3DStyle.equals(Chart3DStyle.SURFACE)) {
				return ChartStyle.SURFACE_STYLE;
			}
			// Styles that match none of the constants above fall back to the default style. Only a
			// null style is rejected.
			return ChartStyle.DEFAULT_STYLE;
		}
        throw new IllegalArgumentException("Parameter 'style' is null");
	}

}
