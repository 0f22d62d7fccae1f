/*
 * Renders a pie dataset as a tilted three-dimensional doughnut, an elliptical ring with depth,
 * with optional labels on both sides. drawPie sizes the outer and inner ellipses from the plot
 * area, moves the graphics origin to their center and temporarily reframes the plot area in that
 * system before calling drawSections. drawSections turns values into angle ranges, splits each
 * range at 180 and 360 degrees into upper and lower pieces, sorts both groups and paints every
 * upper piece before any lower one so nearer faces cover farther ones. Each face is an Area built
 * from the ellipses and getCorners points and handed to the shared painter, and labels follow
 * last.
 */
package com.inet.report.chart.jfree;

import com.inet.jfree.chart.plot.InetPiePlot;
import org.jfree.chart.plot.PieLabelDistributor;
import org.jfree.chart.plot.PieLabelRecord;
import org.jfree.chart.plot.PlotRenderingInfo;
import com.inet.jfree.chart.plot.StandardDoughnutPainter;
import com.inet.jfree.chart.renderer.category.Face;
import org.jfree.data.DefaultKeyedValues;
import org.jfree.data.KeyedValues;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.general.PieDataset;

import java.awt.AlphaComposite;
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
 * Pie plot that draws its sections as a ring with visible depth; the center total is switched off
 * and filling of every face goes through a replaceable painter.
 */
public class DoughnutPlot extends InetPiePlot
{
    /**
     * Receives every face shape that gets filled; starts as a StandardDoughnutPainter and can be
     * swapped through setPainter, which refuses null.
     */
    private StandardDoughnutPainter painter = new StandardDoughnutPainter();
    public DoughnutPlot(PieDataset dataset)
    {
        super(dataset);
    }

    /**
     * Converts the dataset into one unsplit PieSection per positive value, laid out clockwise from
     * the normalized start angle. Each section gets a share of 360 degrees proportional to its
     * value over total; the shifted angles lie in [0, 720) and the PieSection constructor folds a
     * start of 360 or more back by one turn.
     */
    private ArrayList<PieSection> createSections(PieDataset dataset, double total) { // create list of sections to draw
        final int items = dataset.getItemCount();
        final ArrayList<PieSection> sections = new ArrayList<PieSection>(items);

        // Java's % keeps the sign, so 360 is added once more to bring the offset into [0, 360).
        final double offset = ((getStartAngle() % 360.0) + 360.0) % 360.0;
        // Running percentage handed out so far; 3.6 turns a percentage into degrees, so 360 - from
        // * 3.6 walks clockwise down from 360.
        double from = 0;
        for (int i = 0; i < items; i++) {
            final Number number = dataset.getValue(i);
            // Null, zero and negative values produce no section, so they take no angle and are
            // neither drawn nor labelled.
            final double value = number == null ? -1 : number.doubleValue();
            if (value <= 0) {
                continue;
            }
            // The last dataset item takes whatever percentage is left, so rounding in the earlier
            // shares does not leave the ring short of 100 percent.
            final double percent = (i == items - 1) ? 100 - from : 100 * value / total;
            final double sectionFrom = 360 - (from + percent) * 3.6; // Flip to 360 degrees, the part starts from the top and turn to left. And draw section one by one by sequence, this will change its direction
            final double sectionTo = 360 - from * 3.6;
            final double fromAngle = sectionFrom + offset;
            final double toAngle = sectionTo + offset;
            final Comparable<?> key = dataset.getKey(i);
            // Example: values 30 and 70 with start angle 90 give offset 90; the first section
            // spans 252..360, shifted to 342..450, and the second spans 0..252, shifted to
            // 90..342.
            PieSection section = new PieSection(fromAngle, toAngle, key);
            // Called with autoPopulate true for each drawn key before any face is painted; the
            // returned paint is not used in this method.
            lookupSectionPaint(key, true);
            sections.add(section);
            from += percent;
        }
        return sections;
    } /* DoughnutPlot.createSections() */

    /**
     * Returns the translation that pulls a section outward along an angle. The distance is the
     * ring's thickness at the top (inner top edge minus outer top edge) times the explode percent,
     * so it scales with the ring size.
     */
    private Point2D explodeOffset(
            final double fromAngle,
            final double percent,
            final Ellipse2D plotArea,
            final Ellipse2D innerPieArea)
    {
        double radius = (innerPieArea.getMinY() - plotArea.getMinY()) * percent;
        double x = radius * Math.cos(Math.toRadians(fromAngle));
        double y = radius * Math.sin(Math.toRadians(fromAngle));
        // Y is negated because screen y grows downward while angles run counterclockwise. Example:
        // outer top at -108, inner top at -76 and percent 0.5 give radius 16, so mid angle 90
        // yields about (0, -16), a shift straight up.
        return new Point2D.Double(x, -y);
    }

    /**
     * Adds the low bit, so odd values round up: 7 becomes 8, -3 becomes -2, and even values stay.
     * drawPie evens every size so that its integer halves are exact.
     */
    private int makeEven(final int data) { // if data is odd, turn to next even data
        return data + (data & 1);
    }

    /**
     * Example: percentOf(360, 60) is 216.0; callers truncate the result to int.
     */
    private double percentOf(final double base, final double percent)
    {
        return base * percent / 100.0;
    }

    /**
     * Fixed at false, so drawLabels skips writing the total in the hole unless a subclass
     * overrides this.
     */
    public boolean isCenterLabelVisible()
    {
        return false;
    } /* DoughnutPlot.isCenterLabelVisible() */

    /**
     * Lays out the doughnut inside plotArea and draws it. Between the two translate calls every
     * shape, explode offset and label uses coordinates centered on the top ellipses, and plotArea
     * itself holds those shifted coordinates; the origin and plotArea's frame are put back only
     * after drawSections returns.
     */
    protected void drawPie(
            final Graphics2D graphics2D,
            final Rectangle2D plotArea,
            final PlotRenderingInfo plotRenderingInfo)
    {
        // Areas under 50 pixels in either direction draw nothing at all, neither sections nor
        // labels.
        if (Math.min(plotArea.getWidth(), plotArea.getHeight()) < 50) {
            return;
        }
        double labelGap = 0;
        if (getLabelGenerator() != null) {
            // The label fractions are reserved only when labels can be produced; they shrink the
            // usable width, not the height.
            labelGap = getLabelGap() + getMaximumLabelWidth() + getLabelLinkMargin();
        }
        // Sizes are fractions of plotArea: width 400 with interior gap 0.1 and no labels gives
        // rowWidth 360.
        final int rowWidth = (int)(plotArea.getWidth() * (1 - getInteriorGap() - labelGap));
        final int rowHeight = (int)(plotArea.getHeight() * (1 - getInteriorGap()));
        final int indentX = (int)plotArea.getCenterX();
        final int indentY = (int)plotArea.getCenterY();
        int plotAreaWidthAndHeightDiameter = rowWidth;
        // The top ellipse is 60 percent as tall as it is wide and the depth adds more, so the
        // width is capped at height / 0.65. Example: rowWidth 360 and rowHeight 200 give 200 <
        // 234, so the diameter becomes (int)(200 / 0.65) = 307.
        if (rowHeight < rowWidth * 0.65) {
            plotAreaWidthAndHeightDiameter = (int)(rowHeight / 0.65);
        }
        final int plotAreaHeightDiameter = (int)percentOf(plotAreaWidthAndHeightDiameter, 60);
        final int innerPieAreaDiameter = (int)percentOf(plotAreaWidthAndHeightDiameter, 70);
        final int innerPieAreaHeightDiameter = (int)percentOf(plotAreaHeightDiameter, 70);
        // Worked sizes for diameter 360: outer height 216, inner width 252, inner height
        // (int)151.2 = 151, depth (int)(65 * 0.34) = 22.
        final int doughnutHeight = (int)percentOf(plotAreaHeightDiameter - innerPieAreaHeightDiameter, 34);

        // After makeEven the example sizes become 360, 216, 252, 152 and 22; the center
        // coordinates are rounded up to even the same way.
        int left = makeEven(indentX);
        int top = makeEven(indentY);
        int pad = makeEven(plotAreaWidthAndHeightDiameter);
        int plotAreaHeight = makeEven(plotAreaHeightDiameter);
        int inPlotAreaHeight = makeEven(innerPieAreaDiameter);
        int inPlotAreaHeightDiameter = makeEven(innerPieAreaHeightDiameter);
        int doughnutHeightDiameter = makeEven(doughnutHeight);

        // move to the middle of the view area
        graphics2D.translate(left, top - doughnutHeightDiameter / 2);

        // Copy of the caller's frame, kept to restore plotArea afterwards. The new frame is about
        // the same rectangle expressed relative to the translated origin, so drawLabels can place
        // labels in the shifted system.
        final Rectangle2D plotAreaBounds = plotArea.getBounds2D();
        plotArea.setFrame(
                -plotAreaBounds.getWidth() / 2,
                (-plotAreaBounds.getHeight() + doughnutHeightDiameter) / 2,
                plotAreaBounds.getWidth(),
                plotAreaBounds.getHeight()
        );
        // outer oval of the top face
        final Ellipse2D.Double outerOval = new Ellipse2D.Double(
                -pad / 2, -plotAreaHeight / 2, pad, plotAreaHeight
        );
        // inner oval of the top face
        final Ellipse2D.Double innerOval = new Ellipse2D.Double(
                -inPlotAreaHeight / 2, -inPlotAreaHeightDiameter / 2, inPlotAreaHeight, inPlotAreaHeightDiameter
        );
        // frames of the bottom ovals, shifted down by the doughnut height
        final Rectangle2D.Double outerBottomRec = new Rectangle2D.Double(
                -pad / 2, -plotAreaHeight / 2 + doughnutHeightDiameter, pad, plotAreaHeight
        );
        final Rectangle2D.Double innerBottomRec = new Rectangle2D.Double(
                -inPlotAreaHeight / 2,
                -inPlotAreaHeightDiameter / 2 + doughnutHeightDiameter, inPlotAreaHeight,
                inPlotAreaHeightDiameter
        );
        // bottom oval, this will be the bottom of doughnut shape
        final Arc2D outerBottomOval = new Arc2D.Double(outerBottomRec, 180, 180, Arc2D.OPEN);

        // inside bottom oval, this will be the bottom part of the inner hole
        final Arc2D innerBottomOval = new Arc2D.Double(innerBottomRec, 0, 180, Arc2D.OPEN);
        // The shapes passed on are the two full top ellipses and the lower rims moved down by the
        // depth: the outer bottom arc covers 180..360, its lower half, and the inner bottom arc
        // 0..180, its upper half, the parts of the bottom rims the viewer can see.
        drawSections(
                graphics2D, outerOval, innerOval, outerBottomOval, innerBottomOval, plotArea
        );
        // restore the origin
        graphics2D.translate(-left, -top + doughnutHeightDiameter / 2);
        // Restores the caller's rectangle; without this plotArea would stay in the translated
        // coordinates after drawing.
        plotArea.setFrame(plotAreaBounds);
    }

    /**
     * Paints all sections and then the labels. Hidden surfaces are handled only by painting order:
     * there is no depth test, so a face drawn later covers anything drawn earlier.
     */
    protected void drawSections(
            final Graphics2D graphics2D,
            final Ellipse2D.Double outerOval,
            final Ellipse2D.Double innerOval,
            final Arc2D outerBottomOval,
            final Arc2D innerBottomOval,
            final Rectangle2D plotArea)
    {

        // Pieces lying in 0..180 degrees, the upper half of the ellipse and the far side of the
        // ring; downSectionList holds the 180..360 pieces in front.
        List<PieSection> upSectionList = new ArrayList<PieSection>(5);
        List<PieSection> downSectionList = new ArrayList<PieSection>(5);
        PieDataset dataset = getDataset();
        /* calculate the total value for the data */
        double total = DatasetUtilities.calculatePieDatasetTotal(dataset);
        // The angles run clockwise from the start angle and may pass 360 before the constructor
        // folds them.
        ArrayList<PieSection> sections = createSections(dataset, total);

        for (int i = 0; i < sections.size(); i++) {
            PieSection section = sections.get(i);
            // A section crossing 180 or 360 becomes two or three pieces, each marked upper or
            // lower and linked back to this section as parent.
            ArrayList<PieSection> innerSectionList = PieSection.split(section);
            for (int j = 0; j < innerSectionList.size(); j++) {
                PieSection innerSection = innerSectionList.get(j);
                if (innerSection.isUp()) {
                    upSectionList.add(innerSection);
                } else {
                    downSectionList.add(innerSection);
                }
            }
        }
        /* sort the sections to set the order in which they are drawn */
        Collections.sort(upSectionList);
        // Both lists use PieSection.compareTo, which orders upper pieces from the 90-degree back
        // point outward and lower pieces from the sides toward the 270-degree front point.
        Collections.sort(downSectionList);

        // Every upper piece is painted before any lower piece; reversing this would let the back
        // half paint over the front.
        for (int i = 0; i < upSectionList.size(); i++) {
            PieSection sec = upSectionList.get(i);
            drawUpSection(sec, graphics2D, outerOval, innerOval, outerBottomOval, innerBottomOval);
        }

        /* draw the down part after the up part */
        for (int i = 0; i < downSectionList.size(); i++) {
            PieSection sec = downSectionList.get(i);
            drawDownSection(sec, graphics2D, outerOval, innerOval, outerBottomOval, innerBottomOval);
        }
        // Resets to plain opaque SRC_OVER so the labels are not drawn with a composite left behind
        // by section painting.
        graphics2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
        /* draw the label */
        drawLabels(
                sections, total, graphics2D, outerOval, innerOval,
                outerBottomOval, innerBottomOval, plotArea
        );
    }

    /**
     * Paints one piece from the upper half. Faces go back to front: outer back wall, bottom ring,
     * side walls, visible inner hole wall, then the top ring, each followed by its outline when
     * section outlines are shown. Here plotArea is the outer top ellipse and innerPieArea the
     * inner one.
     */
    protected void drawUpSection(
            PieSection section,
            final Graphics2D graphics2D,
            final Ellipse2D.Double plotArea,
            final Ellipse2D.Double innerPieArea,
            final Arc2D outerBottomOval,
            final Arc2D innerBottomOval)
    {
        final boolean border = getSectionOutlinesVisible();
        // Outline paint and stroke are fetched once per piece from the drawing supplier and reused
        // for every outline of this piece.
        final Paint outlinePaint =
                getDrawingSupplier().getNextOutlinePaint();
        final Stroke outlineStroke =
                getDrawingSupplier().getNextOutlineStroke();
        // Caller's stroke, restored after each outline pass so faces and later pieces are not
        // drawn with the outline stroke.
        final Stroke stroke = graphics2D.getStroke();
        final Comparable<?> currentKey = section.getKey();
        // get each section the from angle and to angle
        final double fromAngle = section.getFromAngle();
        final double toAngle = section.getToAngle();
        final double percent = getExplodePercent(currentKey);
        Point2D lofOffset = null;
        if (percent != 0) {
            // The offset uses the parent's mid angle, so every piece of a split section moves by
            // the same amount and the pieces stay joined; the translation is undone at the end of
            // the method.
            lofOffset = explodeOffset(
                    section.getParent()
                            .getMidAngle(), percent, plotArea, innerPieArea
            );
            graphics2D.translate(lofOffset.getX(), lofOffset.getY());
        }
        // corner points of the start and end sides of the section
        Point2D[] coord1 = getCorners(
                fromAngle, true, plotArea, innerPieArea, outerBottomOval,
                innerBottomOval
        );
        // Corner order for upper pieces: [0] inner bottom, [1] inner top, [2] outer top, [3] outer
        // bottom. In the upper half cosine falls as the angle grows, so coord1 lies to the right
        // of coord2.
        Point2D[] coord2 = getCorners(
                toAngle, true, plotArea, innerPieArea,
                outerBottomOval, innerBottomOval
        );
        // Equals the depth of the ring, since the inner bottom frame is the inner top frame moved
        // down by the doughnut height.
        double altitude = innerBottomOval.getMinY() - innerPieArea.getMinY();

        // Quadrilateral walls across the ring at the two ends of the piece.
        Shape sideTo = createPath(coord2[0], coord2[1], coord2[2], coord2[3]);
        Shape sideFrom = createPath(coord1[0], coord1[1], coord1[2], coord1[3]);

        Arc2D topOval = new Arc2D.Double(Arc2D.PIE);
        topOval.setFrame(plotArea.getBounds2D());
        // Arc2D.setAngles with two points sweeps counterclockwise from the first to the second, so
        // the wedge spans fromAngle to toAngle; removing the inner ellipse leaves the top ring
        // face.
        topOval.setAngles(coord1[2], coord2[2]);
        Area up = new Area(topOval);
        up.subtract(new Area(innerPieArea));

        // the front of the slice
        Area front = new Area(innerPieArea);
        // Inner hole wall seen across the hole: the inner top ellipse extended down by the depth,
        // minus the upper half of the inner bottom ellipse, then clipped to the x range of the
        // inner bottom corners and to just above the inner bottom center.
        front.add(new Area(new Rectangle2D.Double(
                innerPieArea.getMinX(), innerPieArea.getCenterY(),
                innerPieArea.getWidth(), altitude
        )));
        front.subtract(new Area(innerBottomOval));
        // drop any part that is below the view point line
        front.intersect(
                new Area(new Rectangle2D.Double(
                        coord2[0].getX(), plotArea.getMinY(),
                        coord1[0].getX() - coord2[0].getX(), innerBottomOval.getCenterY() - plotArea.getMinY() - 0.1
                ))
        );
        // Bottom ring face: a copy of the top ring moved down by the depth. The transform starts
        // as identity, so its translate is just (0, altitude).
        Area bottom = (Area) up.clone();
        AffineTransform t = new AffineTransform();
        t.translate(t.getTranslateX(), t.getTranslateY() + altitude);
        bottom.transform(t);

        // Outer back wall: the outer top ellipse plus a band of the depth below its center, minus
        // the outer ellipse moved down, leaving the crescent between the two rims, then clipped to
        // the x range of the outer top corners and to above the inner bottom center.
        Area backGround = new Area(plotArea);
        backGround.add(new Area(new Rectangle2D.Double(
                plotArea.getMinX(), plotArea.getCenterY(),
                plotArea.getWidth() + 1, altitude
        )));
        Rectangle2D rb = plotArea.getBounds2D();
        backGround.subtract(
                new Area(new Ellipse2D.Double(
                        rb.getX(), rb.getY() + altitude, rb.getWidth(), rb.getHeight()
                ))
        );

        // drop any part that is below the view point line
        backGround.intersect(
                new Area(new Rectangle2D.Double(
                        coord2[2].getX(), plotArea.getMinY(),
                        coord1[2].getX() - coord2[2].getX(), innerBottomOval.getCenterY() - plotArea.getMinY()
                ))
        );
        // Start and end of the piece's outer top arc, passed to the painter with each curved face.
        Point2D startPoint = topOval.getStartPoint();
        Point2D endPoint = topOval.getEndPoint();
        // The back wall goes first because every later face lies in front of it.
        paintSection2(
                graphics2D, backGround, currentKey, Face.Back, startPoint,
                endPoint
        );
        // draw border, and dividers
        if (border) {
            /* drawing the border*/
            graphics2D.setPaint(outlinePaint);
            graphics2D.setStroke(outlineStroke);
            // An edge with a divider is a cut made by split that continues into the neighbouring
            // piece of the same section, so no side wall or side border is drawn there.
            if (!section.hasStartDivider()) {
                graphics2D.draw(new Line2D.Double(coord1[2], coord1[3]));
            }
            if (!section.hasEndDivider()) {
                graphics2D.draw(new Line2D.Double(coord2[2], coord2[3]));
            }
            graphics2D.setStroke(stroke);
        }

        paintSection2(
                graphics2D, bottom, currentKey, Face.Bottom, startPoint,
                endPoint
        );
        if (border) {
           /* drawing the border*/
            graphics2D.setPaint(outlinePaint);
            graphics2D.setStroke(outlineStroke);
            if (!section.hasStartDivider()) {
                graphics2D.draw(new Line2D.Double(coord1[3], coord1[0]));
            }
            if (!section.hasEndDivider()) {
                graphics2D.draw(new Line2D.Double(coord2[3], coord2[0]));
            }
            // draw the border
            Arc2D bottomOval = new Arc2D.Double(Arc2D.OPEN);
            // Outline of the lower outer rim: the outer ellipse frame moved down by the depth,
            // swept between the outer bottom corners.
            Rectangle2D temp2D = plotArea.getFrame();
            temp2D = new Rectangle2D.Double(
                    temp2D.getX(), temp2D.getY() + altitude,
                    temp2D.getWidth(), temp2D.getHeight()
            );

            bottomOval.setFrame(temp2D);
            bottomOval.setAngles(coord1[3], coord2[3]);
            graphics2D.draw(bottomOval);
            graphics2D.setStroke(stroke);
        }
        // For a right piece (mid angle at most 90) the to edge lies nearer the 90-degree back
        // point, so sideTo is painted first and sideFrom covers it; a left piece flips the order
        // for the same reason.
        if (section.isRight()) {
            if (!section.hasEndDivider()) {
                paintSection2(
                        graphics2D, sideTo, currentKey, Face.Left, null,
                        null
                );
            }
            if (!section.hasStartDivider()) {
                paintSection2(
                        graphics2D, sideFrom, currentKey, Face.Right, null,
                        null
                );
            }
        } else {
            if (!section.hasStartDivider()) {
                paintSection2(
                        graphics2D, sideFrom, currentKey, Face.Right, null,
                        null
                );
            }
            if (!section.hasEndDivider()) {
                paintSection2(
                        graphics2D, sideTo, currentKey, Face.Left, null,
                        null
                );
            }
        }
        // The inner hole wall lies in front of the outer walls and behind the top ring, so it is
        // painted between them.
        paintSection2(
                graphics2D, front, currentKey, Face.Front, startPoint,
                endPoint
        );

        if (border) {
            // drawing the border
            graphics2D.setPaint(outlinePaint);
            graphics2D.setStroke(outlineStroke);

            if (!section.hasStartDivider()) {
                graphics2D.draw(new Line2D.Double(coord1[1], coord1[0]));
            }
            if (!section.hasEndDivider()) {
                graphics2D.draw(new Line2D.Double(coord2[1], coord2[0]));
            }
            // draw the border
            Arc2D bottomOval = new Arc2D.Double(Arc2D.OPEN);
            bottomOval.setFrame(innerBottomOval.getFrame());
            bottomOval.setAngles(coord1[0], coord2[0]);
            graphics2D.draw(bottomOval);
            graphics2D.setStroke(stroke);
        }
        // A split piece gives the painter the outer top points of its whole parent section for the
        // top face, instead of its own arc ends.
        if (section.hasEndDivider() || section.hasStartDivider()) {
            PieSection parent = section.getParent();
            Point2D[] points1 = getCorners(
                    parent.getFromAngle(), true, plotArea, innerPieArea,
                    outerBottomOval, innerBottomOval
            );
            Point2D[] points2 = getCorners(
                    parent.getToAngle(), true, plotArea, innerPieArea,
                    outerBottomOval, innerBottomOval
            );
            startPoint = points1[2];
            endPoint = points2[2];
        }
        // The top ring goes last so it covers the upper edges of every wall.
        paintSection2(
                graphics2D, up, currentKey, Face.Top, startPoint,
                endPoint
        );
        if (border) {
            // drawing the border
            graphics2D.setPaint(outlinePaint);
            graphics2D.setStroke(outlineStroke);
            // Outlines along the inner and outer top rims of the piece, then the radial top edges
            // at ends that have no divider.
            Arc2D leftOval = new Arc2D.Double(Arc2D.OPEN);
            leftOval.setFrame(innerPieArea.getFrame());
            leftOval.setAngles(coord1[1], coord2[1]);

            Arc2D rightOval = new Arc2D.Double(Arc2D.OPEN);
            rightOval.setFrame(plotArea.getFrame());
            rightOval.setAngles(coord1[2], coord2[2]);

            graphics2D.draw(leftOval);
            graphics2D.draw(rightOval);

            // draw the side border
            if (!section.hasStartDivider()) {
                graphics2D.draw(new Line2D.Double(coord1[1], coord1[2]));
            }
            if (!section.hasEndDivider()) {
                graphics2D.draw(new Line2D.Double(coord2[1], coord2[2]));
            }
            graphics2D.setStroke(stroke);
        }
        // Undoes the explode translation so the next piece starts from the shared origin.
        if (lofOffset != null) {
            graphics2D.translate(-lofOffset.getX(), -lofOffset.getY());
        }
    } /* DoughnutPlot.drawUpSection() */

    /**
     * Joins the points in order with straight segments and closes the path; at least one point is
     * required. getCorners orders the four corners around the quadrilateral, so the resulting
     * sides do not cross.
     */
    private Shape createPath(Point2D... points)
    {
        GeneralPath path = new GeneralPath();
        Point2D start = points[0];
        path.moveTo((float)start.getX(), (float)start.getY());
        for (int i = 1; i < points.length; i++) {
            Point2D p2D = points[i];
            path.lineTo((float)p2D.getX(), (float)p2D.getY());
        }
        path.closePath();
        return path;
    }

    /**
     * Paints one piece from the lower half, the side facing the viewer. Order: inner hole wall,
     * bottom ring, side walls, outer front wall, then the top ring, with outlines after each face
     * when enabled; the ring walls nearest the viewer are painted last.
     */
    protected void drawDownSection(
            PieSection section,
            final Graphics2D graphics2D,
            final Ellipse2D.Double plotArea,
            final Ellipse2D.Double innerPieArea,
            final Arc2D outerBottomOval,
            final Arc2D innerBottomOval)
    {
        final boolean border = getSectionOutlinesVisible();
        final Paint outlinePaint =
                getDrawingSupplier().getNextOutlinePaint();
        final Stroke outlineStroke =
                getDrawingSupplier().getNextOutlineStroke();
        final Stroke stroke = graphics2D.getStroke();
        final Comparable<?> currentKey = section.getKey();
        // get each section the from angle and to angle
        final double fromAngle = section.getFromAngle();
        final double toAngle = section.getToAngle();
        final double percent = getExplodePercent(currentKey);
        Point2D lofOffset = null;
        if (percent != 0) {// explode offset
            lofOffset = explodeOffset(
                    section.getParent()
                            .getMidAngle(), percent, plotArea, innerPieArea
            );
            graphics2D.translate(lofOffset.getX(), lofOffset.getY());
        }
        // corner points of the start and end sides of the section
        final Point2D[] coord1 = getCorners(
                fromAngle, false, plotArea, innerPieArea,
                outerBottomOval, innerBottomOval
        );
        // Corner order for lower pieces: [0] inner top, [1] outer top, [2] outer bottom, [3] inner
        // bottom. In 180..360 cosine rises with the angle, so coord1 lies left of coord2.
        final Point2D[] coord2 = getCorners(
                toAngle, false, plotArea, innerPieArea,
                outerBottomOval, innerBottomOval
        );
        // The same depth as in drawUpSection, measured here on the outer ellipses.
        double altitude = outerBottomOval.getMaxY() - plotArea.getMaxY();

        final Shape sideFrom = createPath(
                coord1[0], coord1[1], coord1[2], coord1[3]
        );
        final Shape sideTo = createPath(
                coord2[0], coord2[1], coord2[2],
                coord2[3]
        );

        // Top ring face of the piece, built from the outer top corners.
        final Arc2D topOval = new Arc2D.Double(Arc2D.PIE);
        topOval.setFrame(plotArea.getBounds2D());
        topOval.setAngles(coord1[1], coord2[1]);
        Area up = new Area(topOval);
        up.subtract(new Area(innerPieArea));

        //the bottom part of outer circle, from x=coord1[1].x to coord2[1].x, y=plotArea.getCenterY
        Area sideFront = new Area(outerBottomOval);
        // Outer front wall: the closed lower half of the outer bottom ellipse plus a band of the
        // depth below the outer top center, minus the outer top ellipse, then clipped to the x
        // range of the outer top corners.
        sideFront.add(new Area(new Rectangle2D.Double(
                plotArea.getMinX(), plotArea.getCenterY(),
                plotArea.getWidth() + 1, altitude
        )));
        sideFront.subtract(new Area(plotArea));
        sideFront.intersect(new Area(new Rectangle2D.Double(
                coord1[1].getX(), plotArea.getCenterY(), coord2[1].getX() - coord1[1].getX(),
                outerBottomOval.getMaxY() - plotArea.getCenterY()
        ))
        );

        // inner sectionBottom
        final Area sideBottom = (Area) up.clone();
        AffineTransform t = new AffineTransform();
        t.translate(t.getTranslateX(), t.getTranslateY() + altitude);
        sideBottom.transform(t);


        // Inner top ellipse moved down by the depth, the lower rim of the hole.
        Rectangle2D rb = innerPieArea.getBounds2D();
        Ellipse2D.Double topOval2 = new Ellipse2D.Double(
                rb.getX(), rb.getY() + altitude, rb.getWidth(), rb.getHeight()
        );
        // inner part
        Area sideBack = new Area(new Rectangle2D.Double(
                coord1[0].getX(), plotArea.getCenterY(), coord2[0].getX() - coord1[0].getX(),
                outerBottomOval.getMaxY() - plotArea.getCenterY()
        )
        );

        // Inner hole wall on the near side: the moved-down inner ellipse plus the band, minus the
        // inner top ellipse, clipped to the x range of the inner top corners; it is painted first
        // as the back face.
        Area backGround = new Area(topOval2);
        backGround.add(new Area(new Rectangle2D.Double(
                innerPieArea.getMinX(), innerPieArea.getCenterY(),
                innerPieArea.getWidth(), altitude
        )));
        backGround.subtract(new Area(innerPieArea));
        backGround.intersect(sideBack);

        Point2D startPoint = topOval.getStartPoint();
        Point2D endPoint = topOval.getEndPoint();

        paintSection2(
                graphics2D, backGround, currentKey, Face.Back, startPoint,
                endPoint
        );
        if (border) { // back
                /* drawing the border*/
            graphics2D.setPaint(outlinePaint);
            graphics2D.setStroke(outlineStroke);
            if (!section.hasStartDivider()) {
                graphics2D.draw(new Line2D.Double(coord1[0], coord1[3]));
            }
            if (!section.hasEndDivider()) {
                graphics2D.draw(new Line2D.Double(coord2[0], coord2[3]));
            }
            // split sets piece limits to the literals 180 and 360, so exact comparison matches
            // such pieces; the vertical line is the inner wall's silhouette at the hole's left or
            // right extreme.
            if (section.getFromAngle() == 180) {
                Line2D.Double line = new Line2D.Double(
                        innerPieArea.getMinX(), innerPieArea.getCenterY(), innerPieArea.getMinX(),
                        innerPieArea.getCenterY() + altitude
                );
                graphics2D.draw(line);
            }
            if (section.getToAngle() == 360) {
                Line2D.Double line = new Line2D.Double(
                        innerPieArea.getMaxX(), innerPieArea.getCenterY(), innerPieArea.getMaxX(),
                        innerPieArea.getCenterY() + altitude
                );
                graphics2D.draw(line);
            }
            graphics2D.setStroke(stroke);
        }

        //bottom for fill and border
        paintSection2(
                graphics2D, sideBottom, currentKey, Face.Bottom, startPoint,
                endPoint
        );
        if (border) {

            graphics2D.setPaint(outlinePaint);
            graphics2D.setStroke(outlineStroke);
                /* draw the side border*/
            if (!section.hasStartDivider()) {
                graphics2D.draw(new Line2D.Double(coord1[3], coord1[2]));
            }
            if (!section.hasEndDivider()) {
                graphics2D.draw(new Line2D.Double(coord2[3], coord2[2]));
            }
                /* draw the border*/
            Arc2D bottomOval = new Arc2D.Double(Arc2D.OPEN);
            Rectangle2D temp2D = innerPieArea.getFrame();
            temp2D = new Rectangle2D.Double(
                    temp2D.getX(), temp2D.getY() + altitude,
                    temp2D.getWidth(), temp2D.getHeight()
            );
            bottomOval.setFrame(temp2D);
            bottomOval.setAngles(coord1[3], coord2[3]);
            graphics2D.draw(bottomOval);
            graphics2D.setStroke(stroke);
        }
        // For a left piece (mid between 180 and 270) the from edge is nearer the ring's side and
        // the to edge nearer the 270-degree front point, so sideFrom is painted first; a right
        // piece paints sideTo first, leaving the wall nearer the front on top.
        if (section.isLeft()) {
            if (!section.hasStartDivider()) {
                paintSection2(
                        graphics2D, sideFrom, currentKey, Face.Left, null,
                        null
                );
            }
            if (!section.hasEndDivider()) {
                paintSection2(
                        graphics2D, sideTo, currentKey, Face.Right, null,
                        null
                );
            }
        } else {
            if (!section.hasEndDivider()) {
                paintSection2(
                        graphics2D, sideTo, currentKey, Face.Right, null,
                        null
                );
            }
            if (!section.hasStartDivider()) {
                paintSection2(
                        graphics2D, sideFrom, currentKey, Face.Left, null,
                        null
                );
            }
        }
        // The outer front wall comes after the side walls and covers the parts of them that lie
        // behind it.
        paintSection2(
                graphics2D, sideFront, currentKey, Face.Front, startPoint,
                endPoint
        );
        if (border) {
            graphics2D.setPaint(outlinePaint);
            graphics2D.setStroke(outlineStroke);
            if (!section.hasStartDivider()) {
                graphics2D.draw(new Line2D.Double(coord1[1], coord1[2]));
            }
            if (!section.hasEndDivider()) {
                graphics2D.draw(new Line2D.Double(coord2[1], coord2[2]));
            }
            // draw the border
            Arc2D bottomOval = new Arc2D.Double(Arc2D.OPEN);
            bottomOval.setFrame(outerBottomOval.getFrame());
            bottomOval.setAngles(coord1[2], coord2[2]);
            graphics2D.draw(bottomOval);

            // Vertical silhouette lines of the outer wall at the ring's left and right extremes.
            if (section.getFromAngle() == 180) {
                Line2D.Double line = new Line2D.Double(
                        plotArea.getMinX(), plotArea.getCenterY(), plotArea.getMinX(),
                        plotArea.getCenterY() + altitude
                );
                graphics2D.draw(line);
            }
            if (section.getToAngle() == 360) {
                Line2D.Double line = new Line2D.Double(
                        plotArea.getMaxX(), plotArea.getCenterY(), plotArea.getMaxX(),
                        plotArea.getCenterY() + altitude
                );
                graphics2D.draw(line);
            }
            graphics2D.setStroke(stroke);
        }
        // As in drawUpSection the whole parent's outer top points go to the painter; isUp true is
        // passed so index 2 is the outer top point.
        if (section.hasEndDivider() || section.hasStartDivider()) {
            PieSection parent = section.getParent();
            Point2D[] points1 = getCorners(
                    parent.getFromAngle(), true, plotArea, innerPieArea,
                    outerBottomOval, innerBottomOval
            );
            Point2D[] points2 = getCorners(
                    parent.getToAngle(), true, plotArea, innerPieArea,
                    outerBottomOval, innerBottomOval
            );
            startPoint = points1[2];
            endPoint = points2[2];
        }
        paintSection2(
                graphics2D, up, currentKey, Face.Top, startPoint,
                endPoint
        );
        if (border) {
            graphics2D.setPaint(outlinePaint);
            graphics2D.setStroke(outlineStroke);
            Arc2D leftOval = new Arc2D.Double(Arc2D.OPEN);
            leftOval.setFrame(innerPieArea.getFrame());
            leftOval.setAngles(coord1[0], coord2[0]);

            Arc2D rightOval = new Arc2D.Double(Arc2D.OPEN);
            rightOval.setFrame(plotArea.getFrame());
            rightOval.setAngles(coord1[1], coord2[1]);
            graphics2D.draw(leftOval);
            graphics2D.draw(rightOval);

                /* draw the side border*/
            if (!section.hasStartDivider()) {
                graphics2D.draw(new Line2D.Double(coord1[0], coord1[1]));
            }
            if (!section.hasEndDivider()) {
                graphics2D.draw(new Line2D.Double(coord2[0], coord2[1]));
            }
            graphics2D.setStroke(stroke);
        }

        // Removes the explode shift applied at the start.
        if (lofOffset != null) {
            graphics2D.translate(-lofOffset.getX(), -lofOffset.getY());
        }
    } /* DoughnutPlot.drawDownSection() */

    /**
     * Writes the optional total in the hole, then sorts the unsplit sections into a left and a
     * right column by mid angle and draws each column. Sections are unsplit here, so each key gets
     * one label even when it was drawn as several pieces; dataArea is plotArea in the translated
     * system.
     */
    protected void drawLabels(
            ArrayList sections,
            double total,
            Graphics2D graphics2D,
            Ellipse2D.Double plotArea,
            Ellipse2D.Double innerPieArea,
            Arc2D outerBottomOval,
            Arc2D innerBottomOval,
            Rectangle2D dataArea)
    {
        graphics2D.setPaint(getLabelPaint());
        // The total is written bold at 16 points, centered on the inner ellipse, with half the
        // font height as the baseline offset.
        if (isCenterLabelVisible()) {
            graphics2D.setFont(getLabelFont().deriveFont(Font.BOLD, 16.0f));
            String value = String.valueOf(total);
            int width = SwingUtilities.computeStringWidth(
                    graphics2D.getFontMetrics(), value
            );

            graphics2D.drawString(
                    value, (int)(innerPieArea.getCenterX() - ((double)width) / 2),
                    (int)(innerPieArea.getCenterY() + ((double)(graphics2D.getFontMetrics().getHeight())) / 2)
            );
        }
        // Without a label generator no section labels or links are drawn.
        if (getLabelGenerator() == null) {
            return;
        }
        graphics2D.setFont(getLabelFont());

        float maximumWidth = (float)(getMaximumLabelWidth() * dataArea.getWidth());
        DefaultKeyedValues leftKeys = new DefaultKeyedValues();
        DefaultKeyedValues rightKeys = new DefaultKeyedValues();
        // Mid angles in degrees are stored under each key; those strictly between 90 and 270 go to
        // the left column, all others, including exactly 90 and 270, to the right.
        for (int i = 0; i < sections.size(); i++) {
            PieSection section = (PieSection)sections.get(i);
            if (section.isLeft()) {
                leftKeys.addValue(section.getKey(), new Double(section.getMidAngle()));
            } else {
                rightKeys.addValue(section.getKey(), new Double(section.getMidAngle()));
            }
        }
        drawLabelGroup(
                true, leftKeys, maximumWidth, total, graphics2D, plotArea, outerBottomOval, dataArea
        );
        drawLabelGroup(
                false, rightKeys, maximumWidth, total, graphics2D, plotArea, outerBottomOval, dataArea
        );
    } /* drawLabels() */

    /**
     * Places one column of labels. Each label's preferred y is the height of its angle on the
     * outer rim; PieLabelDistributor then moves labels apart inside a vertical band, and each
     * label is drawn beside the outer ellipse with optional two-segment link lines.
     */
    protected void drawLabelGroup(
            boolean left,
            KeyedValues keys,
            final float maximumWidth,
            final double total,
            final Graphics2D graphics2D,
            final Ellipse2D.Double plotArea,
            final Arc2D bottomOval,
            final Rectangle2D dataArea)
    {
        final PieLabelDistributor distributor = new PieLabelDistributor(
                keys.getItemCount()
        );

        for (int i = 0; i < keys.getItemCount(); i++) {

            final Comparable<?> key = keys.getKey(i);
            // The stored mid angle is in degrees; the trigonometry below needs radians.
            final double currentAngle = Math.toRadians(keys.getValue(i).doubleValue());
            // Label gap in pixels, as a fraction of the data area width.
            final double mL = dataArea.getWidth() * getLabelGap();
            // Vertical semi-axis of the outer top ellipse, used to put the preferred y on the rim.
            final double ls = plotArea.getHeight() / 2;

            final String str = getLabelGenerator().generateSectionLabel(
                    getDataset(), keys.getKey(i)
            );
            // continue if label is null
            if (str == null) {
                continue;
            }
            // break into multiple lines if string is too long
            final TextBlock textBlock = TextUtilities.createTextBlock(
                    str, getLabelFont(), getLabelPaint(), (float)(getMaximumLabelWidth() * dataArea.getWidth()),
                    new G2TextMeasurer(graphics2D)
            );
            // The text box carries the label background, outline and shadow settings.
            final TextBox textBox = new TextBox(textBlock);
            textBox.setBackgroundPaint(getLabelBackgroundPaint());
            textBox.setOutlinePaint(getLabelOutlinePaint());
            textBox.setOutlineStroke(getLabelOutlineStroke());
            textBox.setShadowPaint(getLabelShadowPaint());
            // Example: semi-axis 108 and angle 90 degrees give centerY - 108, the top of the rim;
            // angle 0 gives centerY itself.
            final double y = plotArea.getCenterY() - Math.sin(currentAngle) * ls;
            double labelHeight = textBox.getHeight(graphics2D);
            // dy is the cosine mirrored for the left column, so it is 1 at either horizontal
            // extreme and 0 at top or bottom. The gap mL/2 + mL/2 * dy thus runs from mL/2 to mL;
            // example: mL 20 at 135 degrees on the left gives 10 + 10 * 0.707 = 17.1.
            double dy = left ? -Math.cos(currentAngle) : Math.cos(currentAngle);
            distributor.addPieLabelRecord(
                    new PieLabelRecord(
                            key, currentAngle, y, textBox, labelHeight,
                            mL / 2 + (mL / 2) * dy, 0
                    )
            );

        }

        // allocate space for labels
        double labelHeight = dataArea.getHeight();
        // Labels may use the data area height minus half the interior gap at top and bottom;
        // example: height 300 with gap 0.1 leaves a band starting at minY + 15 with height 270.
        double labelAT = dataArea.getMinY() + labelHeight * getInteriorGap() / 2;
        double labelAH = dataArea.getMaxY() - labelHeight * getInteriorGap() / 2;
        labelHeight = labelAH - labelAT;

        // The distributor gives each record an allocated y inside the band, pushing overlapping
        // labels apart.
        distributor.distributeLabels(labelAT, labelHeight);
        for (int i = 0; i < distributor.getItemCount(); i++) {
            final PieLabelRecord record = distributor.getPieLabelRecord(i);
            // Labels start at the outer ellipse's leftmost or rightmost x and are pushed outward
            // by the record's gap.
            final double edgeX = left ? plotArea.getMinX() : plotArea.getMaxX();
            final double currentLabelX = edgeX + (left ? -record.getGap() : record.getGap());
            final double targetY = record.getAllocatedY();
            if (getLabelLinksVisible()) {
                final double angle = record.getAngle();
                final double horizontalLength = plotArea.getWidth() / 2;
                final double verticalLength = plotArea.getHeight() / 2;
                // Point on the outer top rim at the label's angle, in the same parametric form as
                // pointOnEdge.
                final double pointX = plotArea
                        .getCenterX() + Math.cos(angle) * horizontalLength;
                final double pointY = plotArea
                        .getCenterY() - Math.sin(angle) * verticalLength;
                graphics2D.setPaint(getLabelLinkPaint());
                graphics2D.setStroke(getLabelLinkStroke());
                // The first link runs horizontally from the ellipse's side edge to the rim point
                // at the same height; the second runs from that edge point to the label's anchor.
                final Line2D link1 = new Line2D.Double(
                        edgeX, pointY, pointX, pointY
                );
                graphics2D.draw(link1);
                // draw line2 from the edge to the label
                final Line2D link2 = new Line2D.Double(
                        edgeX, pointY, currentLabelX, targetY
                );
                graphics2D.draw(link2);
            }
            // draw the label
            final TextBlock block = record.getLabel();
            // Left labels are anchored at their right edge and grow leftward, right labels the
            // opposite way, so text extends away from the doughnut.
            block.draw(
                    graphics2D, (float)currentLabelX, (float)targetY,
                    (left ? RectangleAnchor.RIGHT : RectangleAnchor.LEFT)
            );
        }
    } /* drawLabelGroup() */

    /**
     * Point on the ellipse inscribed in rs at the given angle in degrees, using cosine and sine
     * scaled by the half-width and half-height as Arc2D does with its frame; y is subtracted
     * because screen y grows downward. Example: a 360 by 216 frame centered at the origin and
     * angle 90 give (0, -108).
     */
    Point2D pointOnEdge(RectangularShape rs, double edgeAngle)
    {
        Rectangle2D frame = rs.getBounds2D();
        double angle = Math.toRadians(edgeAngle);

        double x = frame.getCenterX() + Math.cos(angle) * 0.5 * frame.getWidth();
        double y = frame.getCenterY() - Math.sin(angle) * 0.5 * frame.getHeight();

        return new Point2D.Double(x, y);
    }

    /**
     * Finds where the ray from the origin through point meets innerOval, assuming the oval is
     * centered at the origin as drawPie arranges. It works with |py|, solves y = kx against x²/a²
     * + y²/b² = 1, and restores the signs of px and py afterwards.
     */
    Point2D projectToEllipse(
            final Ellipse2D.Double outerOval,
            final Ellipse2D.Double innerOval,
            Point2D point)
    {
        double px = point.getX();
        double py = point.getY();
        // pa lies in 0..180 degrees because the y passed to atan2 is not negative.
        final double pa = Math.toDegrees(Math.atan2(Math.abs(py), px));
        final double a = innerOval.getWidth() / 2;
        final double b = innerOval.getHeight() / 2;
        // A ray exactly along the vertical axis has no finite slope, so it is answered without the
        // tangent.
        if (pa == 90) {
            return new Point2D.Double(0, -b);
        } else if (pa == -90) {
            return new Point2D.Double(0, b);
        }
        final double k = Math.tan(Math.toRadians(pa));
        // Example: a 126, b 76 and a 45-degree ray: k = 1, x = 126 / sqrt(1 + 15876 / 5776) ≈ 65.1
        // and y ≈ 65.1.
        double x = a / Math.sqrt(1 + ((a * a) * (k * k)) / (b * b));
        double y = x * k;
        // The formula yields a non-negative x, so the sign comes back from the input point; y is
        // made positive first because k is negative past 90 degrees.
        if (px < 0) {
            x = -x;
        }
        y = Math.abs(y);
        if (py < 0) {
            y = -y;
        }
        return new Point2D.Double(x, y);
    } /* projectToEllipse() */

    /**
     * Calculates the four corner points of a section side at the given angle: the points on the inner and
     * outer top ovals and the same points shifted down by the doughnut height.
     *
     * @param edgeAngle the angle of the side
     * @param isUp whether the side belongs to an upper section
     * @param plotArea the outer top oval
     * @param innerPieArea the inner top oval
     * @param outerBottomOval the outer bottom oval
     * @param innerBottomOval the inner bottom oval
     * @return the four corner points. For an upper section: inner bottom, inner top, outer top, outer bottom.
     *         For a lower section: inner top, outer top, outer bottom, inner bottom.
     */
    Point2D[] getCorners(
            double edgeAngle, boolean isUp, final Ellipse2D.Double plotArea,
            final Ellipse2D.Double innerPieArea,
            final Arc2D outerBottomOval,
            final Arc2D innerBottomOval)
    {
        // Each corner is computed on the top ellipses and copied down by the depth; both branches
        // produce the same four points and differ only in order, which createPath and the outline
        // code index into.
        Point2D[] points = new Point2D.Double[4];
        Point2D outerPoint = pointOnEdge(plotArea, edgeAngle);
        Point2D innerPoint = projectToEllipse(plotArea, innerPieArea, outerPoint);
        double altitude = innerBottomOval.getMinY() - innerPieArea.getMinY();
        if (isUp) {
            Point2D in = new Point2D.Double(innerPoint.getX(), innerPoint.getY() + altitude);
            Point2D out = new Point2D.Double(outerPoint.getX(), outerPoint.getY() + altitude);
            points[0] = in;
            points[1] = innerPoint;
            points[2] = outerPoint;
            points[3] = out;
        } else {
            Point2D out = new Point2D.Double(outerPoint.getX(), outerPoint.getY() + altitude);
            Point2D in = new Point2D.Double(innerPoint.getX(), innerPoint.getY() + altitude);
            points[0] = innerPoint;
            points[1] = outerPoint;
            points[2] = out;
            points[3] = in;
        }
        return points;
    } /* getCorners() */

    /**
     * Hands one face to the current painter together with this plot, the section key, which face
     * it is and the arc end points, null for the flat side walls.
     */
    private void paintSection2(
            final Graphics2D g2,
            final Shape area,
            final Comparable<?> sectionKey,
            final Face drawFace,
            final Point2D startPoint,
            final Point2D endPoint)
    {
        getPainter().paintSection(
                g2, this, sectionKey, area, drawFace, startPoint, endPoint
        );
    } /* paintSection2() */

    /**
     * Returns the painter for the pie chart.
     *
     * @return the painter.
     */
    public StandardDoughnutPainter getPainter()
    {
        return this.painter;
    } /* getPainter() */

    /**
     * Sets the painter.
     *
     * @param painter the painter (<code>null</code> not permitted).
     */
    public void setPainter(StandardDoughnutPainter painter)
    {
        // Null is rejected here and the field starts non-null, so getPainter never yields null.
        if (painter == null) {
            throw new IllegalArgumentException("Parameter 'painter' is null");
        }
        this.painter = painter;
    } /* setPainter() */

    /**
     * Angular range of one section or one piece of it, in degrees counterclockwise from three
     * o'clock. Unsplit sections have state 0 and no parent; split produces pieces with state 1
     * (0..180, upper) or 2 (180..360, lower), a parent and divider flags marking the edges where
     * the range was cut.
     */
    static class PieSection implements Comparable
    {

        private double fromAngle;
        private double toAngle;
        private Comparable sectionKey;
        /*
         * 0 not split
         * 1 up
         * 2 down
         */
        private int state = 0;
        /**
         * parent section, if the value is null then it is new section (not sub-section).
         */
        private PieSection parent;
        /**
         * 0 no divider 1 start divider 2 end divider 3 both start and end has divider
         */
        private int divider = 0;

        /**
         * Creates an unsplit section with no parent.
         */
        PieSection(double fromAngle, double toAngle, Comparable sectionKey)
        {
            this(fromAngle, toAngle, 0, null, sectionKey);
        }

        PieSection(
                double fromAngle,
                double toAngle,
                int state,
                PieSection parent,
                Comparable sectionKey)
        {
            // Accepts ranges starting at 0 or more and ending by 720, wide enough for the shifted
            // angles from createSections, and rejects empty or reversed ranges.
            if (fromAngle < 0 || toAngle > 720 || toAngle <= fromAngle) {
                throw new IllegalArgumentException("not meet requirements: 0.0 <= from < to <= 360.0 !");
            }
            if (state < 0 || state > 2) {
                throw new IllegalArgumentException("illegal state " + state + " !");
            }
            if (sectionKey == null) {
                throw new IllegalArgumentException("The item key is null");
            }
            // A range starting a full turn or more in is moved back by 360, so fromAngle ends in
            // [0, 360) while toAngle may still pass 360; example: 400..450 becomes 40..90.
            if (fromAngle >= 360) {
                fromAngle = fromAngle - 360;
                toAngle = toAngle - 360;
            }
            this.fromAngle = fromAngle;
            this.toAngle = toAngle;
            this.state = state;
            this.parent = parent;
            this.sectionKey = sectionKey;
        }

        public double getFromAngle()
        {
            return fromAngle;
        } /* getFromAngle() */

        public double getToAngle()
        {
            return toAngle;
        } /* getToAngle() */

        public boolean isUp()
        {
            return state == 1;
        } /* isUp() */

        public Comparable getKey()
        {
            return sectionKey;
        } /* getKey() */

        /**
         * Average of the two limits, folded into [0, 360) once; example: 342..450 gives 396,
         * returned as 36.
         */
        public double getMidAngle()
        {
            double midAngle = (getToAngle() + getFromAngle()) / 2;
            if (midAngle >= 360.) {
                return (midAngle - 360.);
            } else {
                return midAngle;
            }
        } /* getMidAngle() */

        public boolean isRight()
        {
            return !isLeft();
        } /* isRight() */

        /**
         * Strictly between 90 and 270; a mid angle exactly on 90 or 270 counts as right.
         */
        public boolean isLeft()
        {
            double midAngle = getMidAngle();
            return (90.0 < midAngle && midAngle < 270.0);
        } /* isLeft() */

        public PieSection getParent()
        {
            return parent;
        } /* getParent() */

        /**
         * Merges flags when a start and an end divider meet: setting 1 then 2, or 2 then 1, yields
         * 3, and once 3 it stays 3. Other combinations replace the value, and anything outside
         * 0..3 throws.
         */
        public void setDivider(int divider)
        {
            if (divider < 0 || divider > 3) {
                throw new IllegalArgumentException("illegal divider " + divider + " !");
            }
            if (this.divider == 3) {
                return;
            } else if (divider == 1 && this.divider == 2) {
                this.divider = 3;
            } else if (divider == 2 && this.divider == 1) {
                this.divider = 3;
            } else {
                this.divider = divider;
            }
        } /* setDivider() */

        public boolean hasStartDivider()
        {
            return divider == 1 || divider == 3;
        } /* hasStartDivider() */

        public boolean hasEndDivider()
        {
            return divider == 2 || divider == 3;
        } /* hasEndDivider() */

        /**
         * Sort key for painting order within one half; the formula chosen depends on this piece's
         * half, so only pieces of the same half are compared meaningfully.
         */
        @Override
        public int compareTo(Object o)
        {
            final PieSection sec = (PieSection)o;
            double value1;
            double value2;
            if (isUp()) {
                // Upper half: distance from the 90-degree back point to the piece's nearest edge,
                // so pieces near the back sort first. Examples: 60..80 gives 10, 10..30 gives 60,
                // and 80..120, which spans 90, gives -10 and sorts ahead of pieces that do not
                // cross it.
                value1 = this.toAngle <= 90 ? 90 - this.toAngle : this.fromAngle - 90;
                value2 = sec.getToAngle() <= 90 ? 90 - sec.getToAngle() : sec.getFromAngle() - 90;
            } else {
                // Lower half: distance from the side points 180 and 360. A piece left of 270
                // scores fromAngle - 180, one right of 270 scores 360 - toAngle, one spanning 270
                // takes the larger of both, so side pieces sort first. Examples: 190..220 gives
                // 10, 300..350 gives 10, 250..300 gives max(60, 70) = 70.
                value1 = Math.max(this.toAngle <= 270 ? this.fromAngle - 180 : 360 - this.toAngle,
                        this.fromAngle <= 270 ? this.fromAngle - 180 : 360 - this.toAngle);
                value2 = Math.max(sec.getToAngle() <= 270 ? sec.getFromAngle() - 180 : 360 - sec.getToAngle(),
                        sec.fromAngle <= 270 ? sec.fromAngle - 180 : 360 - sec.toAngle);
            }
            return Double.compare(value1, value2);
        }

        /**
         * Cuts a section at 180 and 360 so each piece lies in one half. A range from
         * createSections spans at most a full turn, giving at most three pieces; example: 150..300
         * yields an upper 150..180 with an end divider and a lower 180..300 with a start divider.
         */
        public static ArrayList<PieSection> split(PieSection section)
        {
            ArrayList<PieSection> list = new ArrayList<PieSection>(1);
            Comparable key = section.getKey();
            double fromAngle = section.getFromAngle();
            double toAngle = section.getToAngle();
            // A start below 180 puts the first piece in the upper half, any other start in the
            // lower half.
            if (fromAngle < 180) { // if up only, create one object, else split it
                if (toAngle <= 180) {
                    list.add(new PieSection(fromAngle, toAngle, 1, section, key));
                } else {
                    // already exceeds 180, divide it into parts
                    PieSection s1 = new PieSection(fromAngle, 180, 1, section, key);
                    // The upper piece ends at the cut, so its end edge is marked as a divider.
                    s1.setDivider(2);
                    list.add(s1);
                    if (toAngle <= 360) {
                        PieSection s2 = new PieSection(180, toAngle, 2, section, key);
                        s2.setDivider(1);
                        list.add(s2);
                    } else {
                        // The range passes 360 as well: the middle lower piece is cut at both ends
                        // and the rest wraps to an upper piece starting at 0. Example: 90..450
                        // gives 90..180, 180..360 and 0..90.
                        PieSection s2 = new PieSection(180, 360, 2, section, key);
                        s2.setDivider(3);
                        PieSection s3 = new PieSection(0, toAngle - 360, 1, section, key);
                        s3.setDivider(1);
                        list.add(s2);
                        list.add(s3);
                    }
                }
            } else {
                if (toAngle <= 360) {
                    list.add(new PieSection(fromAngle, toAngle, 2, section, key));
                } else {
                    // A lower start whose range passes 360: the lower piece ends at 360 and the
                    // remainder continues from 0 in the upper half, with a further lower piece
                    // only when the range runs past 540, that is past 180 again.
                    PieSection s1 = new PieSection(fromAngle, 360, 2, section, key);
                    s1.setDivider(2);
                    list.add(s1);
                    if (toAngle <= 540) {
                        PieSection s2 = new PieSection(0, toAngle - 360, 1, section, key);
                        s2.setDivider(1);
                        list.add(s2);
                    } else {
                        PieSection s2 = new PieSection(0, 180, 1, section, key);
                        s2.setDivider(3);
                        PieSection s3 = new PieSection(180, toAngle - 360, 2, section, key);
                        s3.setDivider(1);
                        list.add(s2);
                        list.add(s3);
                    }
                }
            }
            return list;
        }
    } /* class PieSection */



}
