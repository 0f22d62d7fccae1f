package com.inet.report.chart.jfree.plot;

import com.inet.chart3d.PlotUtils;
import org.jfree.chart.plot.PieLabelDistributor;
import org.jfree.chart.plot.PieLabelRecord;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.data.DefaultKeyedValues;
import org.jfree.data.KeyedValues;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.general.PieDataset;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import org.jfree.text.G2TextMeasurer;
import org.jfree.text.TextBlock;
import org.jfree.text.TextBox;
import org.jfree.text.TextUtilities;
import org.jfree.ui.RectangleAnchor;

/**
 * Pie plot which is rendered as a doughnut in a 3D view.
 */
public class DoughnutPlot extends LabelledPiePlot {

    public DoughnutPlot(PieDataset dataset) {
        super(dataset);
    }

    /**
     * @param dataset data set
     * @param total a total for data set
     * @return list of {@link DoughnutItem}
     */
    private ArrayList buildItems(PieDataset dataset, double total) {
        // Angles run clockwise from the start angle. A slice covering p percent spans p * 3.6
        // degrees. Start angles may reach 360 and end angles up to 720; DoughnutItem folds a start
        // of 360 or more back by 360.
        int slices = dataset.getItemCount();
        ArrayList items = new ArrayList(slices);
        double start = ( ( this.getStartAngle() % 360 ) + 360 ) % 360;
        double percent = 0.0;
        for (int i = 0; i < slices; i++) {
            // Read out section color
            Color color = (Color)lookupSectionPaint(dataset.getKey(i), true);
            // A slice is skipped after its color lookup, so a skipped key still has the lookup
            // done for it.
            Number value = dataset.getValue(i);
            double slice = value == null ? 0.0 : value.doubleValue();
            // if slice is 0 or less, we don't show it
            if (slice <= 0.0) {
                continue;
            }
            // the last slice takes the rest up to 100%, so no gap remains between 0 and 360 degree
            double p = i == slices - 1 ? 100.0 - percent : 100.0 * slice / total;
            // Example with start angle 90 and a first slice of 25%: the start is 360 - 90 + 90 =
            // 360 and the end is 360 + 90 = 450. DoughnutItem stores this as 0..90.
            DoughnutItem item = new DoughnutItem(360 - ((percent + p) * 3.6) + start, 360 - percent * 3.6 + start, color);
            item.setKey((Comparable)dataset.getKey(i));
            items.add(item);
            percent = percent + p;
        }
        return items;
    }

    /**
     * @param degree angle
     * @param percent offset percentage of distance between small and large ellipse
     * @param large large ellipse
     * @param small small ellipse
     * @return offset of an exploded section
     */
    private Point2D explodeOffset(double degree, double percent, Ellipse2D large, Ellipse2D small) {
        // The step is the vertical distance between the top of the outer and the top of the inner
        // ellipse, scaled by percent. It is then spread along the section's mid angle.
        double y = percent * (small.getMinY() - large.getMinY());
        double x = y * Math.cos(Math.toRadians(degree));
        y = y * Math.sin(Math.toRadians(degree));
        // y is negated because screen y grows downwards while the angle counts counter-clockwise.
        return new Point2D.Double(x, -y);
    }

    /**
     * Rounds an odd value up to the next even value.
     * @param value integer value
     * @return even value
     */
    private int roundUpToEven(int value) {
        // Adds the lowest bit, so 7 becomes 8 and 8 stays 8.
        return value + (value & 1);
    }

    /**
     * calculate part percent of value
     * @param value value
     * @param percent percentage
     * @return part of value
     */
    private double percentOf(double value, double percent) {
        return (value * percent) / 100.00;
    }

    /**
     * Can set a center text for pie plot, but we don't need here
     * @return true if center text is visible else false
     */
    @Override
    public boolean isCenterTextVisible() {
        // This always returns false, so drawLabels never paints the total in the middle.
        return false;
    }

    /**
     * Draw a pie to provide a chart image
     * @param graphics2D Graphics2D
     * @param bounds of plot
     * @param info of plot
     */
    @Override
    protected void drawPie(Graphics2D graphics2D, Rectangle2D bounds, PlotRenderingInfo info) {
        // if width or height of the plot bounds is smaller than 50, we will not present a pie plot
        if (Math.min(bounds.getWidth(), bounds.getHeight()) < 50) {
            // Below 50 pixels in either direction nothing is drawn at all, not even the labels.
            return;
        }
        double labelRelatedWidth = 0.0;
        if (getLabelGenerator() != null) {
            // These are fractions of the plot width, so they are subtracted from 1.0 together with
            // the interior gap.
            labelRelatedWidth = getLabelGap() + getMaximumLabelWidth() + getLabelLinkMargin();
        }
        // the interior gap and the label space contract the area
        int contractWidth = (int)(bounds.getWidth() * (1.0 - getInteriorGap() - labelRelatedWidth));
        int contractHeight = (int)(bounds.getHeight() * (1.0 - getInteriorGap()));

        // center x point for plot bounds, we will origin from center
        int x = (int)bounds.getCenterX();
        int y = (int)bounds.getCenterY();
        // the available height must be at least 65% of the width, else the width is reduced
        if (contractHeight < contractWidth * 0.65) {
            // Example: a 400 x 200 area with interior gap 0.1 gives 360 x 180. Since 180 < 234,
            // the width becomes 276.
            contractWidth = (int)(contractHeight / 0.65);
        }
        int bottomWidth = contractWidth;
        // The outer ellipse is 60% as high as it is wide. With a width of 276: height 165, inner
        // 193 x 115, depth (165 - 115) * 0.34 = 17.
        int bottomHeight = (int)percentOf(bottomWidth, 60.0);
        // we make top ellipse smaller than bottom one
        int topWidth = (int)percentOf(bottomWidth, 70.0);
        int topHeight = (int)percentOf(bottomHeight, 70.0);
        // depth of the doughnut in z-axis
        int minDepth = (int)percentOf(bottomHeight - topHeight, 34.0);

        // make all values even, so halving them has no fractional part
        x = roundUpToEven(x);
        y = roundUpToEven(y);
        bottomWidth = roundUpToEven(bottomWidth);
        bottomHeight = roundUpToEven(bottomHeight);
        topWidth = roundUpToEven(topWidth);
        topHeight = roundUpToEven(topHeight);
        minDepth = roundUpToEven(minDepth);

        // move zero point of graphics2D to the center of ellipse
        graphics2D.translate(x, y - minDepth / 2);
        // adapt pie chart region
        Rectangle2D bounds2D = bounds.getBounds2D();
        // The plot bounds are moved into the translated coordinates, and the labels are placed
        // against them. The copy taken before is set back further down.
        bounds.setFrame(-bounds2D.getWidth() / 2.0, (-bounds2D.getHeight() + minDepth) / 2.0, bounds2D.getWidth(), bounds2D.getHeight());

        // top ellipse and bottom 3d ellipse as main graphic part of pie chart
        Ellipse2D.Double top = new Ellipse2D.Double(-bottomWidth / 2, -bottomHeight / 2, bottomWidth, bottomHeight);
        Ellipse2D.Double topSmall = new Ellipse2D.Double(-topWidth / 2, -topHeight / 2, topWidth, topHeight);
        Rectangle2D.Double bottom = new Rectangle2D.Double(-bottomWidth / 2, -bottomHeight / 2 + minDepth, bottomWidth, bottomHeight);
        Rectangle2D.Double bottomSmall = new Rectangle2D.Double(-topWidth / 2, -topHeight / 2 + minDepth, topWidth, topHeight);

        // The outer ellipse is shifted down by the depth and only its lower half, 180..360, is
        // kept. Its frame's maxY and the shift give the depth as gap in drawBackSection.
        Arc2D arc2D1 = new Arc2D.Double(bottom, 180, 360 - 180, Arc2D.OPEN);
        // The inner ellipse is shifted down by the depth and only its upper half, 0..180, is kept.
        // bottomTrunc.getMinY() - bottom.getMinY() gives the depth as gap elsewhere.
        Arc2D arc2D2 = new Arc2D.Double(bottomSmall, 0, 180, Arc2D.OPEN);

        drawDoughnut(graphics2D, top, topSmall, arc2D1, arc2D2, bounds);

        // move graphics back to origin zero point
        graphics2D.translate(-x, -y + minDepth / 2);
        bounds.setFrame(bounds2D);
    }

    /**
     * Draws all sections and then the labels. Each section is first split at 180 and 360 degrees,
     * so every piece lies wholly in the 0..180 half or wholly in the 180..360 half. Angles are
     * measured counter-clockwise, with y negated as in pointAtAngle, so 0..180 is the upper half
     * of the ellipse on screen.
     */
    protected void drawDoughnut(Graphics2D g2, Ellipse2D.Double top, Ellipse2D.Double topSmall,
                                Arc2D arc2D1, Arc2D arc2D2, Rectangle2D bounds) {
        List front = new ArrayList(5);
        List back = new ArrayList(5);

        // read data set
        PieDataset dataset = getDataset();
        double total = DatasetUtilities.calculatePieDatasetTotal(dataset);
        ArrayList items = buildItems(dataset, total);
        // The labels further down use the unsplit items, so each data key gets exactly one label.
        for (int i = 0; i < items.size(); i++) {
            DoughnutItem item = (DoughnutItem)items.get(i);
            // if an item crosses the boundaries we need to cut it before draw
            ArrayList doughnuts = DoughnutItem.splitAcrossBoundaries(item);
            for (int j = 0; j < doughnuts.size(); j++) {
                DoughnutItem inner = (DoughnutItem)doughnuts.get(j);
                // Side 1 pieces (0..180) go into the front list, and that list is painted first.
                // Pieces from 180..360 are painted afterwards and cover them where they overlap.
                if (inner.isOuter()) {
                    front.add(inner);
                } else {
                    back.add(inner);
                }
            }
        }

        // order these lists in drawing order
        Collections.sort(front);
        Collections.sort(back);

        for (int i = 0; i < front.size(); i++) {
            DoughnutItem item = (DoughnutItem)front.get(i);
            drawFrontSection(item, g2, top, topSmall, arc2D1, arc2D2);
        }
        for (int i = 0; i < back.size(); i++) {
            DoughnutItem item = (DoughnutItem)back.get(i);
            drawBackSection(item, g2, top, topSmall, arc2D1, arc2D2);
        }

        // The composite is reset so the labels are painted with plain source-over, whatever
        // composite the sections left on the graphics.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
        drawLabels(items, total, g2, top, topSmall, arc2D1, arc2D2, bounds);
    }


    /**
     * @param item      the item to be drawn at front side
     * @param g2        the graphics object to use for drawing.
     * @param top       outer top ellipse
     * @param bottom    inner top ellipse
     * @param topTrunc  lower outer arc
     * @param bottomTrunc lower inner arc
     */
    protected void drawFrontSection(DoughnutItem item, Graphics2D g2, Ellipse2D.Double top, Ellipse2D.Double bottom,
                                    Arc2D topTrunc, Arc2D bottomTrunc) {
        boolean sectionOutlinesVisible = getSectionOutlinesVisible();
        Paint outlineColor = getDrawingSupplier().getNextOutlinePaint();
        Stroke outlineStroke = getDrawingSupplier().getNextOutlineStroke();
        Stroke stroke = g2.getStroke();
        // The corner points come from sectionCorners in front order: [0] inner shifted down, [1]
        // inner, [2] outer, [3] outer shifted down.
        double startAngle = item.getStartAngle2();
        double endAngle = item.getEndAngle();
        Color color = item.getColor();

        Comparable key = item.getParent().getKey();
        double explodePercent = getExplodePercent(key);
        Point2D edge = null;
        // An exploded section moves the whole graphics context. The move is undone at the end of
        // the method so the next section starts from the center again.
        if (explodePercent != 0.00) {
            // The offset uses the parent's mid angle, so all pieces split from one slice move in
            // the same direction.
            edge = explodeOffset(item.getParent().getMidAngle(), explodePercent, top, bottom);
            g2.translate(edge.getX(), edge.getY());
        }

        // corner points of the section at start and end angle
        Point2D p0;
        Point2D p1;
        Point2D p2;
        Point2D p3;
        Point2D[] padding = sectionCorners(startAngle, true, top, bottom, topTrunc, bottomTrunc);
        p0 = padding[0];
        p1 = padding[1];
        p2 = padding[2];
        p3 = padding[3];

        padding = sectionCorners(endAngle, true, top, bottom, topTrunc, bottomTrunc);
        Point2D q0 = padding[0];
        Point2D q1 = padding[1];
        Point2D q2 = padding[2];
        Point2D q3 = padding[3];

        // calculate the height of doughnut
        double gap = bottomTrunc.getMinY() - bottom.getMinY();

        // here we will provide a side, later we draw the side
        Shape sideStart = createPolygon(p0, p1, p2, p3);
        Shape sideEnd = createPolygon(q0, q1, q2, q3);

        // top area
        Arc2D foreground = new Arc2D.Double(Arc2D.PIE);
        foreground.setFrame(top.getBounds2D());
        // setAngles takes the angles from the points, so the pie wedge runs from the start corner
        // to the end corner on the outer ellipse.
        foreground.setAngles(p2, q2);
        Area foregroundArea = new Area(foreground);
        // take out the hole
        foregroundArea.subtract(new Area(bottom));

        // shadow area for front section
        Area shadowArea = new Area(bottom);
        //make sure top side of border always flat
        Rectangle2D.Double topRoundOnTop = new Rectangle2D.Double(bottom.getMinX(), bottom.getCenterY(), bottom.getWidth(), gap);
        // The rectangle fills the band between the inner ellipse's center line and its shifted
        // copy, so the band's upper edge stays straight.
        shadowArea.add(new Area(topRoundOnTop));
        //remove inner doughnut
        shadowArea.subtract(new Area(bottomTrunc));
        // reduce shadow area to the section
        double x = q0.getX();
        // This width runs from the end corner to the start corner on x. For pieces between 0 and
        // 180 degrees, the start corner lies to the right.
        double width = p0.getX() - x;
        double y = top.getMinY();
        double height = bottomTrunc.getCenterY() - top.getMinY();
        // use only -0.1 instead of -1.0 because outline could be seen on start or end point
        Rectangle2D.Double leftRound = new Rectangle2D.Double(x, y, width, height - 0.1);
        shadowArea.intersect(new Area(leftRound));

        // clone top area and move it down gap and form the side
        Area side = (Area)foregroundArea.clone();
        AffineTransform transform = new AffineTransform();
        transform.translate(transform.getTranslateX(), transform.getTranslateY() + gap);
        side.transform(transform);

        // bottom area
        Area area = new Area(top);

        // The extra pixel of width covers the right edge of the band, so no gap is left beside the
        // outer ellipse.
        Rectangle2D.Double bottomRound = new Rectangle2D.Double(top.getMinX(), top.getCenterY(), top.getWidth() + 1, gap);
        area.add(new Area(bottomRound));

        Rectangle2D bounds = top.getBounds2D();
        // outer ellipse moved down by the gap
        Shape smallTop = new Ellipse2D.Double(bounds.getX(), bounds.getY() + gap, bounds.getWidth(), bounds.getHeight());
        area.subtract(new Area(smallTop));

        // reduce area length
        x = q2.getX();
        width = p2.getX() - x;
        y = top.getMinY();
        height = bottomTrunc.getCenterY() - top.getMinY();
        Rectangle2D.Double areaRound = new Rectangle2D.Double(x, y, width, height);
        area.intersect(new Area(areaRound));

        // The darkened outer wall is painted first, so the lighter top face and the outlines drawn
        // after it stay on top.
        g2.setColor((Color)PlotUtils.darkenPaint(color));
        g2.fill(area);

        // draw outline between bottom and section
        if (sectionOutlinesVisible) {
            g2.setPaint(outlineColor);
            g2.setStroke(outlineStroke);
            // if this edge is not cut by edge we will draw
            if (!item.isDividedStart()) {
                Line2D.Double edgeStart = new Line2D.Double(p2, p3);
                g2.draw(edgeStart);
            }
            if (!item.isDividedEnd()) {
                Line2D.Double edgeEnd = new Line2D.Double(q2, q3);
                g2.draw(edgeEnd);
            }
            g2.setStroke(stroke);
        }

        // Fill section shadow
        g2.setColor(color);
        g2.fill(side);

        // draw outline between section shadow and section shadow border
        if (sectionOutlinesVisible) {
            g2.setPaint(outlineColor);
            g2.setStroke(outlineStroke);
            // if this edge is not cut by edge we will draw
            if (!item.isDividedStart()) {
                Line2D edgeStart = new Line2D.Double(p3, p0);
                g2.draw(edgeStart);
            }
            if (!item.isDividedEnd()) {
                Line2D edgeEnd = new Line2D.Double(q3, q0);
                g2.draw(edgeEnd);
            }

            // make a shadow line for the top ellipse
            Arc2D sideTop = new Arc2D.Double(Arc2D.OPEN);
            Rectangle2D topBounds = top.getFrame();
            Rectangle2D.Double sideTopFrame = new Rectangle2D.Double(topBounds.getX(), topBounds.getY() + gap, topBounds.getWidth(), topBounds.getHeight());
            sideTop.setFrame(sideTopFrame);
            sideTop.setAngles(p3, q3);
            g2.draw(sideTop);
            g2.setStroke(stroke);
        }

        // fill the section side
        if (item.isRightSide()) {
            if (!item.isDividedEnd()) {
                g2.setColor((Color)PlotUtils.darkenPaint(color));
                g2.fill(sideEnd);
            }
            if (!item.isDividedStart()) {
                g2.setColor((Color)PlotUtils.darkenPaint(color));
                g2.fill(sideStart);
            }
        } else {
            if (!item.isDividedStart()) {
                g2.setColor((Color)PlotUtils.darkenPaint(color));
                g2.fill(sideStart);
            }
            if (!item.isDividedEnd()) {
                g2.setColor((Color)PlotUtils.darkenPaint(color));
                g2.fill(sideEnd);
            }
        }

        // color for the inner side of the ring
        g2.setColor((Color)PlotUtils.darkenPaint(color));
        g2.fill(shadowArea);

        // outline for inner side
        if (sectionOutlinesVisible) {
            g2.setPaint(outlineColor);
            g2.setStroke(outlineStroke);
            // if this edge is not cut by edge we will draw
            if (!item.isDividedStart()) { // if not cut
                Line2D edgeStart = new Line2D.Double(p1, p0);
                g2.draw(edgeStart);
            }
            if (!item.isDividedEnd()) { // if not cut
                Line2D edgeEnd = new Line2D.Double(q1, q0);
                g2.draw(edgeEnd);
            }

            // outline border for inner part of inner ellipse
            Arc2D smallArc = new Arc2D.Double(Arc2D.OPEN);
            smallArc.setFrame(bottomTrunc.getFrame());
            smallArc.setAngles(p0, q0);
            g2.draw(smallArc);
            g2.setStroke(stroke);
        }

        // Fill top section
        g2.setColor(color);
        // Should not use the g2.fill(foreground), because it will cover border between bottom and top
        g2.fill(foregroundArea);

        //sections outline top and bottom section ellipses
        if (sectionOutlinesVisible) {
            g2.setPaint(outlineColor);
            g2.setStroke(outlineStroke);

            // Draw top and bottom section ellipses
            Arc2D.Double s2 = new Arc2D.Double(Arc2D.OPEN);
            s2.setFrame(bottom.getFrame());
            // The inner arc uses the corners [1] on the inner ellipse, and the outer arc uses the
            // corners [2] on the outer ellipse.
            s2.setAngles(p1, q1);
            Arc2D.Double s3 = new Arc2D.Double(Arc2D.OPEN);
            s3.setFrame(top.getFrame());
            s3.setAngles(p2, q2);
            g2.draw(s2);
            g2.draw(s3);

            // The rest two line can not be produce by Arc2D, so we will use Line2D
            // if this edge is not cut by edge we will draw
            if (!item.isDividedStart()) {
                Line2D edgeStart = new Line2D.Double(p1, p2);
                g2.draw(edgeStart);
            }
            if (!item.isDividedEnd()) {
                Line2D edgeEnd = new Line2D.Double(q1, q2);
                g2.draw(edgeEnd);
            }
            g2.setStroke(stroke);
        }
        // use return back coordinate system
        if (edge != null) {
            g2.translate(-edge.getX(), -edge.getY());
        }
    }

    /**
     * There must be at least one point. Coordinates are cut to float precision for GeneralPath.
     */
    private Shape createPolygon(Point2D... points) {
        GeneralPath list = new GeneralPath();
        Point2D origin = points[0];
        list.moveTo((float)origin.getX(), (float)origin.getY());
        for (int i = 1; i < points.length; i++) {
            Point2D point = points[i];
            list.lineTo((float)point.getX(), (float)point.getY());
        }
        list.closePath();
        return list;
    }

    /**
     * drawing a section, which turn back to user.
     * Principal task is same as for front side
     * @param item      the item to be drawn at back side
     * @param g2        the graphics object to use for drawing.
     * @param top       outer top ellipse
     * @param bottom    inner top ellipse
     * @param topTrunc  lower outer arc
     * @param bottomTrunc lower inner arc
     */
    protected void drawBackSection(DoughnutItem item, Graphics2D g2, Ellipse2D.Double top, Ellipse2D.Double bottom,
                                   Arc2D topTrunc, Arc2D bottomTrunc) {
        boolean sectionOutlinesVisible = getSectionOutlinesVisible();
        Paint outlineColor = getDrawingSupplier().getNextOutlinePaint();
        Stroke outlineStroke = getDrawingSupplier().getNextOutlineStroke();
        Stroke stroke = g2.getStroke();
        // The corner points come from sectionCorners in back order: [0] inner, [1] outer, [2]
        // outer shifted down, [3] inner shifted down. The indices below therefore differ from
        // drawFrontSection.
        double startAngle = item.getStartAngle2();
        double endAngle = item.getEndAngle();
        Color color = item.getColor();

        Comparable key = item.getParent().getKey();
        double explodePercent = getExplodePercent(key);
        Point2D edge = null;
        if (explodePercent != 0.00) {
            edge = explodeOffset(item.getParent().getMidAngle(), explodePercent, top, bottom);
            g2.translate(edge.getX(), edge.getY());
        }

        Point2D p0;
        Point2D p1;
        Point2D p2;
        Point2D p3;
        Point2D[] padding = sectionCorners(startAngle, false, top, bottom, topTrunc, bottomTrunc);
        p0 = padding[0];
        p1 = padding[1];
        p2 = padding[2];
        p3 = padding[3];

        padding = sectionCorners(endAngle, false, top, bottom, topTrunc, bottomTrunc);
        Point2D q0 = padding[0];
        Point2D q1 = padding[1];
        Point2D q2 = padding[2];
        Point2D q3 = padding[3];
        // This is the same depth as in drawFrontSection, measured here from the lower outer arc.
        double gap = topTrunc.getMaxY() - top.getMaxY();

        Shape sideStart = createPolygon(p0, p1, p2, p3);
        Shape sideEnd = createPolygon(q0, q1, q2, q3);


        // top area
        Arc2D foreground = new Arc2D.Double(Arc2D.PIE);
        foreground.setFrame(top.getBounds2D());
        foreground.setAngles(p1, q1);
        Area hole = new Area(foreground);
        hole.subtract(new Area(bottom));

        // shadow area for back section
        Area shadowArea = new Area(topTrunc);

        //make sure top side of border always flat
        Rectangle2D.Double topRoundAtTop = new Rectangle2D.Double(top.getMinX(), top.getCenterY(), top.getWidth() + 1, gap);
        shadowArea.add(new Area(topRoundAtTop));

        //remove outer top ellipse
        shadowArea.subtract(new Area(top));

        // reduce shadow area to the section
        double x = p1.getX();
        // For pieces between 180 and 360 the start corner lies to the left, so the width runs from
        // start to end.
        double width = q1.getX() - x;
        double y = top.getCenterY();
        double height = topTrunc.getMaxY() - top.getCenterY();
        Rectangle2D.Double leftRound = new Rectangle2D.Double(x, y, width, height);
        shadowArea.intersect(new Area(leftRound));

        // clone top area to calculate the darker part for hole
        Area shadowHole = (Area)hole.clone();
        AffineTransform transform = new AffineTransform();
        transform.translate(transform.getTranslateX(), transform.getTranslateY() + gap);
        shadowHole.transform(transform);


        // bottom area: inner ellipse moved down by the gap
        Rectangle2D bounds = bottom.getBounds2D();
        Ellipse2D.Double elipse = new Ellipse2D.Double(bounds.getX(), bounds.getY() + gap, bounds.getWidth(),
                bounds.getHeight());

        // box of the section, so we can see the thickness of 3d doughnut
        x = p0.getX();
        width = q0.getX() - x;
        y = top.getCenterY();
        height = topTrunc.getMaxY() - top.getCenterY();
        Rectangle2D.Double areaBox = new Rectangle2D.Double(x, y, width, height);
        Area area = new Area(elipse);
        // add at the rectangular for filling the space
        Rectangle2D.Double bottomRound = new Rectangle2D.Double(bottom.getMinX(), bottom.getCenterY(),
                bottom.getWidth(), gap);
        area.add(new Area(bottomRound));
        area.subtract(new Area(bottom));
        // reduce the area
        area.intersect(new Area(areaBox));

        g2.setColor((Color)PlotUtils.darkenPaint(color));
        g2.fill(area);

        // draw outline between bottom and section
        if (sectionOutlinesVisible) {
            g2.setPaint(outlineColor);
            g2.setStroke(outlineStroke);
            // if this edge is not cut by edge we will draw
            if (!item.isDividedStart()) {
                Line2D edgeStart = new Line2D.Double(p0, p3);
                g2.draw(edgeStart);
            }
            if (!item.isDividedEnd()) {
                Line2D edgeEnd = new Line2D.Double(q0, q3);
                g2.draw(edgeEnd);
            }
            // Here a piece begins exactly at the left end of the ellipse. A vertical seam is drawn
            // there because that edge has no side wall to outline.
            if (item.getStartAngle2() == 180) {
                Line2D seam = new Line2D.Double(bottom.getMinX(), bottom.getCenterY(), bottom.getMinX(),
                        bottom.getCenterY() + gap);
                g2.draw(seam);
            }
            // A piece ending at exactly 360 gets the same seam on the right end.
            if (item.getEndAngle() == 360) {
                Line2D seam = new Line2D.Double(bottom.getMaxX(), bottom.getCenterY(), bottom.getMaxX(),
                        bottom.getCenterY() + gap);
                g2.draw(seam);
            }
            g2.setStroke(stroke);
        }

        // Fill section shadow
        g2.setColor(color);
        g2.fill(shadowHole);

        // draw outline between section shadow and section shadow border
        if (sectionOutlinesVisible) {
            g2.setPaint(outlineColor);
            g2.setStroke(outlineStroke);
            // if this edge is not cut by edge we will draw
            if (!item.isDividedStart()) { // if not cut
                Line2D edgeStart = new Line2D.Double(p3, p2);
                g2.draw(edgeStart);
            }
            if (!item.isDividedEnd()) { // if not cut
                Line2D edgeEnd = new Line2D.Double(q3, q2);
                g2.draw(edgeEnd);
            }


            // make a shadow line for the inner ellipse
            Arc2D sideTop = new Arc2D.Double(Arc2D.OPEN);
            Rectangle2D bottomBounds = bottom.getFrame();
            Rectangle2D.Double sideTopFrame = new Rectangle2D.Double(bottomBounds.getX(), bottomBounds.getY() + gap,
                    bottomBounds.getWidth(), bottomBounds.getHeight());
            sideTop.setFrame(sideTopFrame);
            sideTop.setAngles(p3, q3);
            g2.draw(sideTop);
            g2.setStroke(stroke);
        }

        // The order of the two side walls decides which one ends up on top, as in the front
        // section.
        if (item.isLeftSide()) {
            if (!item.isDividedStart()) {
                g2.setColor((Color)PlotUtils.darkenPaint(color));
                g2.fill(sideStart);
            }
            if (!item.isDividedEnd()) {
                g2.setColor((Color)PlotUtils.darkenPaint(color));
                g2.fill(sideEnd);
            }

        } else {
            if (!item.isDividedEnd()) {
                g2.setColor((Color)PlotUtils.darkenPaint(color));
                g2.fill(sideEnd);
            }
            if (!item.isDividedStart()) {
                g2.setColor((Color)PlotUtils.darkenPaint(color));
                g2.fill(sideStart);
            }
        }

        // color for the outer side of the ring
        g2.setColor((Color)PlotUtils.darkenPaint(color));
        g2.fill(shadowArea);

        // outline for outer side
        if (sectionOutlinesVisible) {
            g2.setPaint(outlineColor);
            g2.setStroke(outlineStroke);
            // if this edge is not cut by edge we will draw
            if (!item.isDividedStart()) { // if not cut
                Line2D edgeStart = new Line2D.Double(p1, p2);
                g2.draw(edgeStart);
            }
            if (!item.isDividedEnd()) { // if not cut
                Line2D edgeEnd = new Line2D.Double(q1, q2);
                g2.draw(edgeEnd);
            }

            // outline border for the lower outer arc
            Arc2D smallArc = new Arc2D.Double(Arc2D.OPEN);
            smallArc.setFrame(topTrunc.getFrame());
            smallArc.setAngles(p2, q2);
            g2.draw(smallArc);
            if (item.getStartAngle2() == 180) {
                Line2D seam = new Line2D.Double(top.getMinX(), top.getCenterY(), top.getMinX(),
                        top.getCenterY() + gap);
                g2.draw(seam);
            }
            if (item.getEndAngle() == 360) {
                Line2D seam = new Line2D.Double(top.getMaxX(), top.getCenterY(), top.getMaxX(),
                        top.getCenterY() + gap);
                g2.draw(seam);
            }

            g2.setStroke(stroke);
        }

        // Fill top section
        g2.setColor(color);
        // Should not use the g2.fill(foreground),
        // because it will cover border between top ellipse and bottom ellipse
        g2.fill(hole);

        //sections outline top and bottom section ellipses
        if (sectionOutlinesVisible) {
            g2.setPaint(outlineColor);
            g2.setStroke(outlineStroke);

            // Draw top and bottom section lines
            Arc2D.Double s2 = new Arc2D.Double(Arc2D.OPEN);
            s2.setFrame(bottom.getFrame());
            s2.setAngles(p0, q0);
            Arc2D.Double s3 = new Arc2D.Double(Arc2D.OPEN);
            s3.setFrame(top.getFrame());
            s3.setAngles(p1, q1);
            g2.draw(s2);
            g2.draw(s3);

            // The rest two line can not be produce by Arc2D, so we will use Line2D
            // if this edge is not cut by edge we will draw
            if (!item.isDividedStart()) {
                Line2D edgeStart = new Line2D.Double(p0, p1);
                g2.draw(edgeStart);
            }
            if (!item.isDividedEnd()) {
                Line2D edgeEnd = new Line2D.Double(q0, q1);
                g2.draw(edgeEnd);
            }
            g2.setStroke(stroke);
        }

        if (edge != null) {
            g2.translate(-edge.getX(), -edge.getY());
        }
    }

    /**
     * drawing part of doughnut plot
     *
     * @param items   doughnut item list
     * @param total   value for data set
     * @param g2       the graphics device.
     * @param top      outer top ellipse2D
     * @param bottom   inner top ellipse2D
     * @param topTrunc lower outer arc
     * @param bottomTrunc lower inner arc
     * @param plotArea bounds of plot
     */
    protected void drawLabels(ArrayList items, double total, Graphics2D g2, Ellipse2D.Double top,
                              Ellipse2D.Double bottom, Arc2D topTrunc, Arc2D bottomTrunc, Rectangle2D plotArea) {
        // draw center label
        g2.setColor((Color)getLabelPaint());
        if (isCenterTextVisible()) {
            g2.setFont(getLabelFont().deriveFont(Font.BOLD, 16.0F));
            String text = String.valueOf(total);
            int stringWidth = SwingUtilities.computeStringWidth(g2.getFontMetrics(), text);
            g2.drawString(text, (int)(bottom.getCenterX() - stringWidth / 2.0),
                    (int)(bottom.getCenterY() + g2.getFontMetrics().getHeight() / 2.0));
        }
        // there is no setting for labels
        if (getLabelGenerator() == null) {
            return;
        }

        g2.setFont(getLabelFont());
        // The maximum label width is a fraction of the plot width.
        float maximumLabelWidth = (float)(getMaximumLabelWidth() * plotArea.getWidth());
        DefaultKeyedValues left = new DefaultKeyedValues();
        DefaultKeyedValues right = new DefaultKeyedValues();
        for (int i = 0; i < items.size(); i++) {
            DoughnutItem doughnutItem = (DoughnutItem)items.get(i);
            // An item whose mid angle lies between 90 and 270 is on the left half of the ellipse.
            // Its label is drawn by drawLabelSide with side true, at the ellipse's left edge and
            // anchored right.
            if (doughnutItem.isLeftSide()) {
                right.addValue(doughnutItem.getKey(), new Double(doughnutItem.getMidAngle()));
            } else {
                left.addValue(doughnutItem.getKey(), new Double(doughnutItem.getMidAngle()));
            }
        }
        drawLabelSide(true, right, maximumLabelWidth, total, g2, top, topTrunc, plotArea);
        drawLabelSide(false, left, maximumLabelWidth, total, g2, top, topTrunc, plotArea);
    }

    protected void drawLabelSide(boolean side, KeyedValues left, float maximumLabelWidth, double total, Graphics2D g2,
                                 Ellipse2D.Double bottom, Arc2D topTrunc, Rectangle2D plotArea) {
        // Labels are only positioned within one side. The distributor spreads them vertically so
        // they do not overlap.
        PieLabelDistributor labelDistributor = new PieLabelDistributor(left.getItemCount());
        for (int i = 0; i < left.getItemCount(); i++) {
            Comparable value = left.getKey(i);
            double angle = Math.toRadians(left.getValue(i).doubleValue());
            double gap = plotArea.getWidth() * getLabelGap();
            double labelYRadius = bottom.getHeight() / 2.0;
            // A null label text means no label record for that key.
            String labelText = getLabelGenerator().generateSectionLabel(getDataset(), left.getKey(i));
            if (labelText != null) {
                TextBlock block = TextUtilities.createTextBlock(labelText, getLabelFont(), getLabelPaint(),
                        (float)(getMaximumLabelWidth() * plotArea.getWidth()), new G2TextMeasurer(g2));
                TextBox label = new TextBox(block);
                label.setBackgroundPaint(getLabelBackgroundPaint());
                label.setOutlinePaint(getLabelOutlinePaint());
                label.setOutlineStroke(getLabelOutlineStroke());
                label.setShadowPaint(getLabelShadowPaint());
                double yLoc = bottom.getCenterY() - Math.sin(angle) * labelYRadius;
                double hh = label.getHeight(g2);
                double xNorm = side ? -Math.cos(angle) : Math.cos(angle);
                // The horizontal gap is scaled by the mid angle, from 0 up to the full gap.
                // Example: cos = 1 gives the full gap, and cos = 0 gives half of it.
                labelDistributor.addPieLabelRecord(new PieLabelRecord(value, angle, yLoc, label, hh,
                        gap / 2 + gap / 2 * xNorm, 0));
            }
        }
        // Labels are kept inside the plot height minus half the interior gap at the top and at the
        // bottom.
        double minY = plotArea.getMinY() + plotArea.getHeight() * getInteriorGap() / 2.0;
        double maxY = plotArea.getMaxY() - plotArea.getHeight() * getInteriorGap() / 2.0;
        labelDistributor.distributeLabels(minY, maxY - minY);

        for (int i = 0; i < labelDistributor.getItemCount(); i++) {
            PieLabelRecord record = labelDistributor.getPieLabelRecord(i);
            double x;
            if (side) {
                x = bottom.getMinX();
            } else {
                x = bottom.getMaxX();
            }
            // the label is moved away from the ellipse by the gap
            double labelX = x + (side ? -record.getGap() : record.getGap());
            double y = record.getAllocatedY();
            if (getLabelLinksVisible()) {
                double theta = record.getAngle();
                double linkX = bottom.getCenterX() + Math.cos(theta) * bottom.getWidth() / 2.0;
                double linkY = bottom.getCenterY() - Math.sin(theta) * bottom.getHeight() / 2.0;
                g2.setPaint(getLabelLinkPaint());
                g2.setStroke(getLabelLinkStroke());
                // The link runs horizontally from the section's point on the ellipse to the
                // ellipse's side edge, and from there slanted to the label.
                g2.draw(new Line2D.Double(x, linkY, linkX, linkY));
                g2.draw(new Line2D.Double(x, linkY, labelX, y));
            }
            record.getLabel().draw(g2, (float)labelX, (float)y, side ? RectangleAnchor.RIGHT : RectangleAnchor.LEFT);
        }
    }

    /**
     * get a point on the edge of ellipse
     *
     * @param shape    ellipse or rectangle
     * @param degree angle
     * @return Point on the edge of ellipse
     */
    Point2D pointAtAngle(RectangularShape shape, double degree) {
        Rectangle2D bounds = shape.getBounds2D();
        double radians = Math.toRadians(degree);
        // This is a point on the ellipse that fits the shape's bounds. The sin term is subtracted,
        // so 90 degrees is the top point on screen.
        double xe = bounds.getCenterX() + Math.cos(radians) * 0.5 * bounds.getWidth();
        double ye = bounds.getCenterY() - Math.sin(radians) * 0.5 * bounds.getHeight();
        return new Point2D.Double(xe, ye);
    }

    /**
     * calculate edge intersection points
     *
     * @param outer   outer ellipse
     * @param inner   inner ellipse
     * @param outerPoint outer point, not necessary on the outer ellipse (more far away from center point)
     * @return intersection point on the inner ellipse
     */
    Point2D edgePoint(Ellipse2D.Double outer, Ellipse2D.Double inner, Point2D outerPoint) {
        double x = outerPoint.getX();
        double y = outerPoint.getY();
        // Math.abs(y) keeps the angle between 0 and 180. The signs of x and y are put back after
        // the magnitude is computed.
        double innerAngle = Math.toDegrees(Math.atan2(Math.abs(y), x));
        double a = inner.getWidth() / 2.0;
        double b = inner.getHeight() / 2.0;
        double px;
        double py;
        // tan would overflow at 90 degrees, so that case is handled directly.
        if (innerAngle == 90.0) {
            py = -b;
            px = 0.0;
        } else if (innerAngle == -90.0) {
            py = b;
            px = 0.0;
        } else {
            double tan = Math.tan(Math.toRadians(innerAngle));
            // Ellipse equation: x^2/a^2 + y^2 / b^2 = 1
            // px ^ 2/a^2 + (px * tan) ^ 2 / b^2 = 1, and we will get: px ^ 2 = (a^2 * b^2)/(b^2 + (a * tan)^2)
            // the signs follow the given point
            px = a / Math.sqrt(1 + (a * a * (tan * tan)) / (b * b));
            py = px * tan;
            if (x < 0) {
                px = -px;
            }
            py = Math.abs(py);
            if (y < 0) {
                py = -py;
            }
        }
        return new Point2D.Double(px, py);
    }

    /**
     * Calculates the four corner points of a section border at the given angle, on the outer and inner
     * ellipse and on both moved down by the depth of the doughnut.
     *
     * @param degree  angle
     * @param front create point for front section, else for back section
     * @param top      outer ellipse
     * @param bottom   inner ellipse
     * @param topTrunc the truncation of large ellipse
     * @param bottomTrunc the truncation of small ellipse
     * @return corner points of the section border
     */
    Point2D[] sectionCorners(double degree, boolean front, Ellipse2D.Double top, Ellipse2D.Double bottom,
                             Arc2D topTrunc, Arc2D bottomTrunc) {
        Point2D[] padding = new Point2D.Double[4];
        Point2D Q0 = pointAtAngle(top, degree);
        Point2D Q1 = edgePoint(top, bottom, Q0);

        // This is the depth of the doughnut, the same distance by which the lower arcs were
        // shifted down.
        double gap = (bottomTrunc.getMinY() - bottom.getMinY());
        // Front pieces list the inner points first, going down; back pieces start at the inner top
        // point. The draw methods depend on exactly this index order.
        if (front) {
            Point2D.Double Q2 = new Point2D.Double(Q1.getX(), Q1.getY() + gap);
            Point2D.Double Q3 = new Point2D.Double(Q0.getX(), Q0.getY() + gap);
            padding[0] = Q2;
            padding[1] = Q1;
            padding[2] = Q0;
            padding[3] = Q3;
        } else {
            Point2D.Double Q2 = new Point2D.Double(Q0.getX(), Q0.getY() + gap);
            Point2D.Double Q3 = new Point2D.Double(Q1.getX(), Q1.getY() + gap);
            padding[0] = Q1;
            padding[1] = Q0;
            padding[2] = Q2;
            padding[3] = Q3;

        }
        return padding;
    }


    /**
     * This is one piece of the doughnut: an angle range with a color, plus the side and the split
     * borders it got from splitAcrossBoundaries. parent points to the unsplit item, which holds
     * the key and mid angle used for exploding.
     */
    static class DoughnutItem implements Comparable {

        private double startAngle;
        private double endAngle;
        private Color color;
        private Comparable key;
        private int side = 0; // 1 = front, 2 = back
        private int divider = 0; // 1 = start divided, 2 = end divided, 3 = both

        private DoughnutItem parent;

        DoughnutItem(double startAngle, double endAngle, Color color) {
            this(startAngle, endAngle, color, 0, null);
        }

        DoughnutItem(double startAngle, double endAngle, Color color, int side, DoughnutItem parent) {
            // Ends up to 720 are accepted, because buildItems adds the start angle to a range of
            // up to 360.
            if (startAngle < 0 || endAngle > 720 || endAngle <= startAngle) {
                throw new IllegalArgumentException("not meet requirements: 0.0 <= from < to <= 360.0 !");
            }

            if (side < 0 || side > 2) {
                throw new IllegalArgumentException("illegal state " + side + " !");
            }

            // Only the start is checked. A range like 370..450 becomes 10..90, while 300..450
            // keeps its end above 360.
            if (startAngle >= 360.0) {
                startAngle = startAngle - 360.0;
                endAngle = endAngle - 360.0;
            }

            this.startAngle = startAngle;
            this.endAngle = endAngle;
            this.color = color;
            this.side = side;
            this.parent = parent;
        }

        public double getStartAngle2() {
            return startAngle;
        }

        public double getEndAngle() {
            return endAngle;
        }

        public Color getColor() {
            return color;
        }

        public boolean isOuter() {
            return side == 1;
        }

        public void setKey(Comparable key) {
            this.key = key;
        }

        public Comparable getKey() {
            return key;
        }

        public double getMidAngle() {
            // The mid angle is taken before wrapping, so 350..400 gives 375, which is returned as
            // 15.
            double value = (getEndAngle() + getStartAngle2()) / 2.0;
            return value >= 360.0 ? value - 360.0 : value;
        }

        public boolean isRightSide() {
            return !isLeftSide();
        }

        public boolean isLeftSide() {
            double degree = getMidAngle();
            return 90.0 < degree && degree < 270.0;
        }

        public DoughnutItem getParent() {
            return this.parent;
        }

        /**
         * Value 1 marks the start border as split, 2 the end border and 3 both. 1 and 2 combine
         * into 3, and 3 stays once set. Any other value replaces the current one.
         */
        public void addDivider(int value) {
            if (value < 0 || value > 3) {
                throw new IllegalArgumentException("illegal divider " + value + " !");
            }

            if (divider == 3) {
                return;
            }
            if (value == 1 && divider == 2) {
                divider = 3;
            } else if (value == 2 && divider == 1) {
                divider = 3;
            } else {
                divider = value;
            }
        }

        public boolean isDividedStart() {
            return divider == 1 || divider == 3;
        }

        public boolean isDividedEnd() {
            return divider == 2 || divider == 3;
        }

        /**
         * Only the side of this item is used. For side 1 the piece containing 90 degrees comes
         * first, and the others follow by how far they are from 90. For side 2 the piece
         * containing 270 comes last, and the others are ordered by their distance from the nearer
         * end, 180 or 360.
         */
        public int compareTo(Object other) {
            DoughnutItem item = (DoughnutItem)other;
            double value0;
            double value1;
            if (isOuter()) {
                if (this.startAngle <= 90 && this.endAngle >= 90) {
                    return -1;
                }

                if (item.getStartAngle2() <= 90 && item.getEndAngle() >= 90) {
                    return 1;
                }

                if (this.endAngle < 90) {
                    value0 = 90.0 - this.endAngle;
                } else { // this.startAngle > 90
                    value0 = this.startAngle - 90.0;
                }
                if (item.getEndAngle() < 90) {
                    value1 = 90.0 - item.getEndAngle();
                } else { // item start angle > 90
                    value1 = item.getStartAngle2() - 90.0;
                }

            } else {
                if (this.startAngle <= 270 && this.endAngle >= 270) {
                    return 1;
                }

                if (item.getStartAngle2() <= 270 && item.getEndAngle() >= 270) {
                    return -1;
                }
                if (this.endAngle < 270) {
                    value0 = this.startAngle - 180.0;
                } else { // this.startAngle > 270
                    value0 = 360.0 - this.endAngle;
                }
                if (item.getEndAngle() < 270) {
                    value1 = item.getStartAngle2() - 180;
                } else { // item start angle > 270
                    value1 = 360 - item.getEndAngle();
                }
            }
            return Double.compare(value0, value1);
        }

        /**
         * Example: 150..400 becomes front 150..180 (end split), back 180..360 (both split) and
         * front 0..40 (start split). An item that fits one half is copied with its side set and no
         * divider.
         */
        public static ArrayList splitAcrossBoundaries(DoughnutItem item) {
            // splits at 180 and 360 degree into front and back parts
            ArrayList splits = new ArrayList(1);
            Color color = item.getColor();
            double fromAngle = item.getStartAngle2();
            double toAngle = item.getEndAngle();

            if (fromAngle < 180) {
                if (toAngle <= 180) {
                    splits.add(new DoughnutItem(fromAngle, toAngle, color, 1, item));
                } else {
                    DoughnutItem left = new DoughnutItem(fromAngle, 180, color, 1, item);
                    left.addDivider(2);
                    splits.add(left);
                    if (toAngle <= 360) {
                        DoughnutItem right = new DoughnutItem(180, toAngle, color, 2, item);
                        right.addDivider(1);
                        splits.add(right);
                    } else { // beyond 360
                        DoughnutItem right = new DoughnutItem(180, 360, color, 2, item);
                        right.addDivider(3);
                        splits.add(right);
                        left = new DoughnutItem(0, toAngle - 360, color, 1, item);
                        left.addDivider(1);
                        splits.add(left);
                    }
                }
            } else { // from any value >= 180
                if (toAngle <= 360) {
                    splits.add(new DoughnutItem(fromAngle, toAngle, color, 2, item));
                } else {
                    DoughnutItem right = new DoughnutItem(fromAngle, 360, color, 2, item);
                    right.addDivider(2);
                    splits.add(right);
                    // Ends beyond 540 wrap past 180 a second time, so a further back piece is
                    // needed.
                    if (toAngle <= 540) {
                        DoughnutItem left = new DoughnutItem(0, toAngle - 360, color, 1, item);
                        left.addDivider(1);
                        splits.add(left);
                    } else { // beyond 540
                        DoughnutItem left = new DoughnutItem(0, 180, color, 1, item);
                        left.addDivider(3);
                        splits.add(left);
                        right = new DoughnutItem(180, toAngle - 360, color, 2, item);
                        right.addDivider(1);
                        splits.add(right);
                    }
                }
            }

            return splits;
        }
    }
}
