/*
 * Draws a pie chart as a tilted disc with a side wall: each section's lower face, gray wall bands,
 * section-coloured wall strips and flat radial faces, and last the upper faces with hit-test
 * entities and labels. draw computes the layout rectangles and builds two crescent-shaped wall
 * bands from a pair of ellipses offset by the depth. It then paints in passes, so shapes from
 * later passes lie over earlier ones. classifySectionSide turns a section's position relative to
 * the horizontal centre line into a numeric code that picks how draw paints that section's strips
 * and faces, and in the first pass it trims the gray wall copies held in fields.
 * computeExplodedAreas writes an offset section's own bands into two more fields, so it has to run
 * before the drawSectionSide calls that read them, and several callers save and restore those
 * fields around drawLinkedSection. findFirstSectionIndex and reorderSections fix the order in
 * which the third and final passes visit the sections.
 */
package com.inet.report.chart.jfree.plot;

import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.PieSectionEntity;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.plot.PiePlotState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.general.PieDataset;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.jfree.util.Rotation;

/**
 * Builds on the dataset, start angle, direction, explode percents and section renderer supplied by
 * AbstractPiePlot. The Area fields below are rewritten on every draw call and are read back by the
 * private helpers during that same call.
 */
public class PiePlot3D extends AbstractPiePlot {

    /**
     * Wall thickness as a fraction of the pie area height. draw truncates height times this factor
     * to whole pixels, e.g. a 200 pixel high pie area with 0.20 gives a depth of 40 pixels between
     * the upper and lower faces.
     */
    private double depthFactor = 0.20;
    /**
     * Working copy of the band below the upper face, remade on each draw. The first pass subtracts
     * from it the strips that exploded sections would cover, and it is filled gray instead of the
     * whole band when getMaximumExplodePercent is not zero.
     */
    private Area topSectionArea = null;
    /**
     * Working copy of the band above the lower face's outline, handled like topSectionArea:
     * trimmed in the first pass and filled gray in place of the whole band when some section is
     * exploded.
     */
    private Area bottomSectionArea = null;
    /**
     * Band below the upper face of the section last passed to computeExplodedAreas. Each call
     * replaces it, so its value depends on which exploded section was processed most recently.
     */
    private Area explodedTopArea = null;
    /**
     * Band above the lower face of the section last passed to computeExplodedAreas. Like
     * explodedTopArea, it is replaced on every call of that method.
     */
    private Area explodedBottomArea = null;

    /**
     * Turns circular layout off, so unless a caller switches it back on, draw keeps the link area
     * rectangular and the pie drawn as an ellipse that fills it.
     */
    public PiePlot3D(PieDataset dataset) {
        super(dataset);
        setCircular(false, false);
    }

    /**
     * No range check. draw reads the value every time it computes depth, so a change shows on the
     * next draw. A value that makes depth negative ends draw before any section is painted.
     */
    public void setDepthFactor(double depthFactor) {
        this.depthFactor = depthFactor;
    }

    public double getDepthFactor() {
        return this.depthFactor;
    }

    /**
     * Lays out the pie and then paints in stages. First the lower faces of all sections, then gray
     * wall bands, then per-section wall strips and radial faces in a computed order, and last the
     * upper faces with entities and labels. For an empty or null dataset it draws a no-data
     * message and the outline instead. When there are more keys than the plot is pixels wide, it
     * draws only a short message.
     */
    @Override
    public void draw(Graphics2D g2, Rectangle2D plotArea, Point2D anchor, PlotState parentState, PlotRenderingInfo info) {

        // adjust for insets...
        getInsets().trim(plotArea);

        // Copy of the inset-trimmed bounds. It is used for the final outline and for the rectangle
        // handed to drawLabels, independent of the gap and explode shrinking done below.
        Rectangle2D originalPlotArea = (Rectangle2D) plotArea.clone();

        // Rendering info receives the inset-trimmed rectangle as both plot area and data area.
        if (info != null) {
            info.setPlotArea(plotArea);
            info.setDataArea(plotArea);
        }

        // adjust the plot area by the interior spacing value
        Shape savedClip = g2.getClip();
        // Clipping to the trimmed rectangle keeps wall strips and exploded shapes inside the plot.
        // The previous clip is put back at the end of draw and on the no-data path.
        g2.clip(plotArea);

        // One interior gap fraction is used for both axes. Only the horizontal gap also reserves
        // room for labels.
        double gapHorizontal = getInteriorGap();

        double labelReserve = 0.0;
        // With a label generator, label gap, maximum label width and link margin are added as
        // fractions of the plot width. For example 0.05 + 0.14 + 0.025 reserves 0.215 of the width
        // for labels.
        if (getLabelGenerator() != null) {
            labelReserve = getLabelGap() + getMaximumLabelWidth() + getLabelLinkMargin();
        }
        double gapVertical = gapHorizontal;

        // Example: a 400 x 300 area with interior gap 0.08 and no labels gives gapX 32 and gapY
        // 24. The link area is then 368 x 276 and starts 16 pixels in from the left and 12 from
        // the top.
        double gapX = plotArea.getWidth() * (gapHorizontal + labelReserve);
        double gapY = plotArea.getHeight() * gapVertical;

        double linkX = plotArea.getX() + gapX / 2.0;
        double linkY = plotArea.getY() + gapY / 2.0;
        double linkW = plotArea.getWidth() - gapX;
        double linkH = plotArea.getHeight() - gapY;

        // make the link area a square if the pie chart is to be circular...
        if (isCircular()) {
            // Shrinks the link area to a square of its smaller side, keeping its centre. For
            // example 368 x 276 becomes 276 x 276, with linkX moved right by (368 - 276) / 2 = 46.
            double min = Math.min(linkW, linkH) / 2;
            linkX = (linkX + linkX + linkW) / 2 - min;
            linkY = (linkY + linkY + linkH) / 2 - min;
            linkW = 2 * min;
            linkH = 2 * min;
        }

        // the link area defines the dog leg point for each pie section
        PiePlotState state = initialise(g2, plotArea, this, null, info);

        // the explode area defines the max circle/ellipse for regular pie
        // sections.
        double hh = linkW * getLabelLinkMargin();
        double vv = linkH * getLabelLinkMargin();
        // The explode area is the link area inset by the link margin fraction on each axis, half
        // of it on each side. With margin 0.025, a 368 pixel wide link area loses 9.2 pixels of
        // width.
        Rectangle2D explodeArea = new Rectangle2D.Double(linkX + hh / 2.0, linkY + vv / 2.0, linkW - hh, linkH - vv);
        state.setExplodedPieArea(explodeArea);

        // the plot area is the area within which the pie will be drawn -
        // depending on the explode settings it will be off-set from the link
        // area...
        double maximumExplodePercent = getMaximumExplodePercent();
        // Shrinks the explode area so the largest explode offset still fits. With a maximum
        // explode of 0.25 the ratio is 0.25 / 1.25 = 0.2, so a 300 pixel wide explode area yields
        // a pie 240 wide, inset 30 on each side. Here h is taken from the width and w from the
        // height.
        double percent = maximumExplodePercent / (1.0 + maximumExplodePercent);
        double h = explodeArea.getWidth() * percent;
        double w = explodeArea.getHeight() * percent;
        Rectangle2D pieArea = new Rectangle2D.Double(explodeArea.getX() + h / 2.0, explodeArea.getY() + w / 2.0,
                explodeArea.getWidth() - h, explodeArea.getHeight() - w);

        // Whole-pixel vertical offset between the upper and lower faces. Every wall band,
        // lower-face arc and radial face below is built from it.
        int depth = (int) (pieArea.getHeight() * depthFactor);

        // The link area loses depth at its bottom, so label links are laid out against the upper
        // face rather than the full disc.
        Rectangle2D.Double linkArea = new Rectangle2D.Double(linkX, linkY, linkW, linkH - depth);
        state.setLinkArea(linkArea);

        state.setPieArea(pieArea);
        state.setPieCenterX(pieArea.getCenterX());
        // The centre and vertical radius stored in the state are those of the upper face, which
        // spans from pieArea's top over its height minus depth. Example: pie area y 50, height 200
        // and depth 40 give centre y 150 - 20 = 130 and vertical radius 80.
        state.setPieCenterY(pieArea.getCenterY() - depth / 2.0);
        state.setPieWRadius(pieArea.getWidth() / 2.0);
        state.setPieHRadius((pieArea.getHeight() - depth) / 2.0);

        // plot the data (unless the dataset is null)...
        drawBackground(g2, plotArea);

        PieDataset tempDataset = getDataset();
        // Empty or null data: draws the message, restores the clip and outlines the plot, then
        // returns before any section geometry is built.
        if (DatasetUtilities.isEmptyOrNull(getDataset())) {
            drawNoDataMessage(g2, plotArea);
            g2.setClip(savedClip);
            drawOutline(g2, plotArea);
            return;
        }

        else if (tempDataset.getKeys().size() > plotArea.getWidth()) {
            String message = "Too many elements";
            Font font = new Font("dialog", Font.BOLD, 10);
            g2.setFont(font);
            int stringWidth = g2.getFontMetrics(font).stringWidth(message);

            // Centres the text horizontally using the measured string width. The plot's vertical
            // middle is used as the baseline.
            g2.drawString(message, (int) (plotArea.getX() + (plotArea.getWidth() - stringWidth) / 2),
                    (int) (plotArea.getY() + plotArea.getHeight() / 2));

            return;
        }

        // otherwise proceed with 3D pie chart.

        if (isCircular()) {
            double min = Math.min(plotArea.getWidth(), plotArea.getHeight()) / 2;
            new Rectangle2D.Double(plotArea.getCenterX() - min, plotArea.getCenterY() - min, 2 * min, 2 * min);
        }

        List keys = tempDataset.getKeys();

        if (keys.size() == 0) {
            return;
        }
        // The pie area's top-left corner anchors every unexploded lower-face arc, which is then
        // moved down by depth.
        double arcStartx = pieArea.getX();

        double arcStarty = pieArea.getY();

        Composite originalComposite = g2.getComposite();
        // Foreground alpha applies to all section painting from here on. The original composite is
        // restored just before the outline.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getForegroundAlpha()));

        double runningTotal = 0.0;

        // Library sum of the dataset values. It is used to scale each section's value into degrees
        // in the first pass.
        double total = DatasetUtilities.calculatePieDatasetTotal(tempDataset);

        // A negative depth, which comes from a negative depth factor, ends drawing here before any
        // wall shape is built.
        if (depth < 0) {
            return;
        }
        // The upper and lower faces have the same size, the pie area's width and its height minus
        // depth. The lower one is shifted down by depth.
        Ellipse2D.Double topEllipse = new Ellipse2D.Double(pieArea.getX(), pieArea.getY(), pieArea.getWidth(),
                pieArea.getHeight() - depth);

        Ellipse2D.Double bottomEllipse = new Ellipse2D.Double(pieArea.getX(), pieArea.getY() + depth,
                pieArea.getWidth(), pieArea.getHeight() - depth);

        // areaVer reaches from the upper face's centre line to the bottom of the lower face.
        // areaHor reaches from the top of the upper face to the lower face's centre line.
        Rectangle2D.Double areaVer = new Rectangle2D.Double(topEllipse.getX(), topEllipse.getCenterY(),
                pieArea.getWidth(), bottomEllipse.getMaxY() - topEllipse.getCenterY());
        Rectangle2D.Double areaHor = new Rectangle2D.Double(pieArea.getX(), topEllipse.getY(), pieArea.getWidth(),
                bottomEllipse.getCenterY() - topEllipse.getY());

        // Adding the rectangles to the ellipses and intersecting the two unions gives the outline
        // of the whole disc: upper face, wall and lower face together.
        Area topEllipseArea = new Area(topEllipse);
        topEllipseArea.add(new Area(areaVer));
        Area bottomEllipseArea = new Area(bottomEllipse);
        bottomEllipseArea.add(new Area(areaHor));

        Area middleArea = new Area(topEllipseArea);

        middleArea.intersect(bottomEllipseArea);

        // topArea is the disc outline minus the upper face, i.e. the crescent below the upper
        // face's outline.
        Area topArea = new Area(middleArea);
        topArea.subtract(new Area(topEllipse));

        // bottomArea is the disc outline minus the lower face, i.e. the crescent above the lower
        // face's outline.
        Area bottomArea = new Area(middleArea);
        bottomArea.subtract(new Area(bottomEllipse));

        // Working copies for the gray wall fill. The first pass may subtract from them, while
        // topArea and bottomArea stay whole for per-section strip drawing.
        topSectionArea = (Area) topArea.clone();
        bottomSectionArea = (Area) bottomArea.clone();

        // One entry per dataset key, in key order. An entry is the lower-face arc of that section,
        // or null when its value is null, not positive, or its sweep is too small. Later passes
        // look up the key with the same index.
        ArrayList sections4D = new ArrayList();
        // First pass
        for (Comparable key : (List<Comparable>) keys) {
            Number value = tempDataset.getValue(key);
            // Null and non-positive values get a null slot and skip the runningTotal update, so
            // they take no angle at all.
            if (value == null) {
                sections4D.add(null);
                continue;
            }
            double latestValue = value.doubleValue();
            if (latestValue <= 0.0) {
                // assume that section extent is 0
                sections4D.add(null);
                continue;
            }
            // Angles follow Arc2D, counter-clockwise from three o'clock. The direction factor is
            // negative for clockwise. Example: start 90, total 100, clockwise: a first value 25
            // spans 90 down to 0, and a second value 75 spans 0 down to -270.
            double start = getStartAngle();
            double direction = getDirection().getFactor();
            double angle1 = start + (direction * (runningTotal * 360)) / total;
            double angle2 = start + (direction * (runningTotal + latestValue) * 360) / total;

            // A section whose sweep is not above the minimum arc angle gets a null slot. Its value
            // still advances runningTotal, so the sections after it keep their angles.
            if ((Math.abs(angle2 - angle1)) > getMinimumArcAngleToDraw()) {
                // Unexploded section: its lower face is the pie area ellipse moved down by depth
                // and made depth shorter, the same ellipse as bottomEllipse.
                if (getExplodePercent(key) == 0.0) {
                    sections4D
                            .add(new Arc2D.Double(arcStartx, arcStarty + depth, pieArea.getWidth(), pieArea.getHeight()
                                    - depth, angle1, angle2 - angle1, Arc2D.PIE));
                } else {
                    // m is this section's explode share relative to the largest, e.g. 0.1 against
                    // a maximum of 0.25 gives 0.4. getArcBounds returns the offset rectangle,
                    // which is turned into a lower face by the same down-shift and height cut.
                    double m = 0.0;
                    double maximum = getMaximumExplodePercent();
                    if (maximum > 0.0) {
                        m = getExplodePercent(key) / maximum;
                    }
                    Rectangle2D arcBounds = getArcBounds(pieArea, explodeArea, angle1, angle2 - angle1, m);
                    Rectangle2D.Double bounds4D = new Rectangle2D.Double(arcBounds.getX(), arcBounds.getY() + depth,
                            arcBounds.getWidth(), arcBounds.getHeight() - depth);
                    sections4D.add(new Arc2D.Double(bounds4D, angle1, angle2 - angle1, Arc2D.PIE));
                    // arc3D is the section at its unexploded place. Classifying it with
                    // topDepthElement true subtracts the strips it would cover from topSectionArea
                    // and bottomSectionArea, so the gray fill is not painted where the exploded
                    // section has moved away. One call covers the drawBottom side and one the
                    // isStart side.
                    Arc2D.Double arc3D = new Arc2D.Double(arcStartx, arcStarty + depth, pieArea.getWidth(),
                            pieArea.getHeight() - depth, angle1, angle2 - angle1, Arc2D.PIE);

                    // right side of upper ellipse
                    classifySectionSide(g2, pieArea, arc3D, topArea, bottomArea, false, true, true);

                    // left side of upper ellipse
                    classifySectionSide(g2, pieArea, arc3D, topArea, bottomArea, true, false, true);

                }
            } else {
                sections4D.add(null);
            }
            // Includes values of sections too thin to draw, so the following angles stay
            // proportional to the full total.
            runningTotal += latestValue;
        }

        // Second pass
        Shape originalClip = g2.getClip();

        new Arc2D.Double(arcStartx, arcStarty + depth, pieArea.getWidth(), pieArea.getHeight() - depth, 0.0, 360.0,
                Arc2D.PIE);

        // Second pass: lower faces are painted in key order before anything else, so the walls and
        // upper faces painted later lie over them.
        int numberOfKeys = sections4D.size();
        for (int i = 0; i < numberOfKeys; i++) {
            Arc2D.Double section = (Arc2D.Double) sections4D.get(i);
            if (section != null) {
                Comparable sectionKey = getSectionKey(i);
                getSectionRenderer().drawSection(g2, this, sectionKey, section);
            }
        }

        // Gray is the base colour of the wall bands. Section-coloured strips and faces from the
        // third pass are painted over it.
        g2.setPaint(Color.gray);

        // With no exploded section the whole bands are filled. Otherwise the trimmed copies from
        // the first pass are filled, which leave out the strips under exploded sections.
        if (getMaximumExplodePercent() == 0.0) {
            g2.fill(bottomArea);
            g2.fill(topArea);
        } else {
            g2.fill(bottomSectionArea);
            g2.fill(topSectionArea);
        }

        // Third pass
        int firstPass = findFirstSectionIndex(sections4D);
        // sectionOrder lists key indices starting at firstPass and wrapping around. The
        // anticlockwise direction walks backward. With 4 keys and firstPass 2, clockwise gives
        // 2,3,0,1 and anticlockwise gives 2,1,0,3.
        int i = firstPass;
        // drawing order resorted
        int[] sectionOrder = new int[numberOfKeys];
        if (getDirection() == Rotation.ANTICLOCKWISE) {
            for (int k = 0; k < numberOfKeys; k++) {
                sectionOrder[k] = i;
                if (--i < 0) {
                    i = numberOfKeys - 1;
                }
            }
        } else {
            for (int k = 0; k < numberOfKeys; k++) {
                sectionOrder[k] = i;
                if (++i >= numberOfKeys) {
                    i = 0;
                }
            }
        }
        // to get the sections drawn with increasing heights, when exploded
        sectionOrder = reorderSections(sectionOrder, sections4D);
        // Third pass: radial faces and wall strips per section, in the computed order. Entries of
        // -1 are empty slots left by reorderSections and are skipped.
        for (int k = 0; k < numberOfKeys; k++) {
            int n = sectionOrder[k];
            // firstPassItem marks position 0. lastPassItem is true when isIndexInOrder finds n as
            // the last non-empty entry at position n or later. It triggers the extra clipping and
            // the drawLinkedSection repaints of section firstPass below.
            final boolean firstPassItem = k == 0;
            final boolean lastPassItem = isIndexInOrder(n, sectionOrder);
            if (n != -1) {
                Arc2D.Double arc = (Arc2D.Double) sections4D.get(n);
                if (arc != null) {
                    Comparable sectionKey = getSectionKey(n);

                    // subsequentExploded is computed only for an unexploded section while
                    // getMaximumExplodePercent is not zero. It becomes true when the next non-null
                    // section by key index, wrapping past the end, is exploded. It stays false
                    // when every other slot is null.
                    boolean subsequentExploded = false;
                    if (getMaximumExplodePercent() != 0.0 && getExplodePercent(sectionKey) == 0.0) {
                        // For the last key the scan restarts at key 0 and the first non-null slot
                        // decides. With 5 keys and n 4, for example, key 0 decides if its slot is
                        // filled, else key 1, and so on.
                        if (n + 1 == numberOfKeys) {
                            for (int m = 0; m < n; m++) {
                                Arc2D.Double temp = (Arc2D.Double) sections4D.get(m);
                                if (temp != null) {
                                    if (getExplodePercent(getSectionKey(m)) != 0.0) {
                                        subsequentExploded = true;
                                    }
                                    break;
                                }
                            }
                        } else {
                            // When the slots after n are all null, m is set to -1, which continue
                            // raises to 0, and length is set to n. The scan then resumes at key 0
                            // and stops before n, e.g. 5 keys, n 3 and slot 4 null restart at key
                            // 0.
                            for (int m = n + 1, length = numberOfKeys; m < length; m++) {
                                Arc2D.Double temp = (Arc2D.Double) sections4D.get(m);
                                if (temp == null) {
                                    if (m + 1 == numberOfKeys) {
                                        m = -1;
                                        length = n;
                                    }
                                    continue;
                                }
                                // retrieve the first exploded section
                                // right after
                                if (getExplodePercent(getSectionKey(m)) != 0.0) {
                                    subsequentExploded = true;
                                }
                                break;
                            }
                        }
                    }
                    // retrieve previous section
                    if (n - 1 < 0) {
                        for (int m = numberOfKeys - 1; m > 0; m--) {
                            Arc2D.Double temp = (Arc2D.Double) sections4D.get(m);
                            if (temp != null) {
                                getSectionKey(m);
                                break;
                            }
                        }
                    } else {
                        int length = 0;
                        for (int m = n - 1; m >= length; m--) {
                            Arc2D.Double temp = (Arc2D.Double) sections4D.get(m);
                            if (temp != null) {
                                getSectionKey(m);
                                break;
                            }
                            if (m - 1 == -1) {
                                m = numberOfKeys - 1;
                                length = n + 1;
                            }
                        }
                    }

                    // The start and end points lie on the lower face's outline, because the arcs
                    // in sections4D are lower faces.
                    Point2D start = arc.getStartPoint();
                    Point2D end = arc.getEndPoint();

                    // The radial faces at the start and end angles: vertical four-sided shapes
                    // from the centre and the outline point up by depth to the upper face.
                    GeneralPath linkStart = createRadialPath(arc, start, depth);
                    GeneralPath linkEnd = createRadialPath(arc, end, depth);

                    // Angles in degrees. The cos and sin tests below ask whether a start or end
                    // point lies right of the centre (cos > 0) or in the lower half of the ellipse
                    // on screen (sin < 0).
                    double startPt = arc.getAngleStart();
                    double endPt = arc.getAngleStart() + arc.getAngleExtent();

                    // Without explosion, each section paints only its start face and both wall
                    // strips here. The loops after this pass paint all strips once more in key
                    // order.
                    if (getMaximumExplodePercent() == 0.0) {
                        fillSectionShape(g2, linkStart, sectionKey);
                        drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, false);
                        drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, true);
                    } else {
                        // These calls only classify, because topDepthElement is false and the gray
                        // copies stay untouched. val1 comes from the drawBottom query, val2 from
                        // the isStart query. Codes pair as 3 with 4, 7 with 8, 13 with 14 and 17
                        // with 18, while 2, 6, 12 and 16 come from both queries.
                        int val1 = classifySectionSide(g2, pieArea, arc, topArea, bottomArea, false, true, false);
                        int val2 = classifySectionSide(g2, pieArea, arc, topArea, bottomArea, true, false, false);

                        // An exploded section paints against its own bands. computeExplodedAreas
                        // rebuilds explodedTopArea and explodedBottomArea from the arc's bounds
                        // before any drawSectionSide call below reads them.
                        final boolean segmentExploded = getExplodePercent(sectionKey) != 0.0;
                        if (segmentExploded) {
                            computeExplodedAreas(new Rectangle2D.Double(arc.getX(), arc.getY(), arc.getWidth(), arc
                                    .getHeight()), depth);
                            // First switch, on the exploded section's val1 code. Codes that only
                            // break paint nothing here and leave all the work to the val2 switch.
                            switch (val1) {
                                case -1:
                                case 2:
                                case 3:
                                case 12:
                                case 13:
                                case 16:
                                case 17:
                                    break;
                                // Code 5: a clockwise section under 180 degrees with both ends not
                                // in the lower half. In the end-right-of-centre branch, the start
                                // face goes before or after the back strip depending on the
                                // start's side. Faces next to the following or the first section
                                // have that section's radial face cut out before filling.
                                case 5: {
                                    if (Math.cos(Math.toRadians(endPt)) > 0) {
                                        if (Math.cos(Math.toRadians(startPt)) < 0) {
                                            drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea,
                                                    sectionKey, false);
                                            fillSectionShape(g2, linkStart, sectionKey);
                                        } else {
                                            // isTailSection(k + 1, ...) is true when the section
                                            // at the next position is the last one. Its start
                                            // face, from createLinkPath with true, is then
                                            // subtracted from this face before filling.
                                            if (isTailSection(k + 1, sectionOrder)) {
                                                GeneralPath clearLinkStart = createLinkPath(k + 1, sectionOrder,
                                                        sections4D, depth, true);
                                                Area startLinkTmp = new Area(linkStart);
                                                startLinkTmp.subtract(new Area(clearLinkStart));
                                                fillSectionShape(g2, startLinkTmp, sectionKey);
                                            } else {
                                                fillSectionShape(g2, linkStart, sectionKey);
                                            }
                                            drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea,
                                                    sectionKey, false);
                                        }
                                        if (isTailSection(k + 1, sectionOrder)) {
                                            GeneralPath clearLinkEnd = createLinkPath(k + 1, sectionOrder, sections4D,
                                                    depth, true);
                                            Area endLinkTmp = new Area(linkEnd);
                                            endLinkTmp.subtract(new Area(clearLinkEnd));
                                            fillSectionShape(g2, endLinkTmp, sectionKey);
                                            break;
                                        }
                                        // For the last section, the first section's start face is
                                        // cut from the end face and the first half of section
                                        // firstPass's strip is repainted. The exploded band fields
                                        // are saved and restored because drawLinkedSection may
                                        // overwrite them through computeExplodedAreas.
                                        if (lastPassItem) {
                                            GeneralPath clearLinkEnd = createLinkPath(0, sectionOrder, sections4D,
                                                    depth, true);
                                            Area endLinkTmp = new Area(linkEnd);
                                            endLinkTmp.subtract(new Area(clearLinkEnd));
                                            fillSectionShape(g2, endLinkTmp, sectionKey);
                                            Area explodedTopAreaTemp = explodedTopArea;
                                            Area explodedBottomAreaTemp = explodedBottomArea;
                                            drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth,
                                                    topArea, bottomArea, true, false);
                                            explodedTopArea = explodedTopAreaTemp;
                                            explodedBottomArea = explodedBottomAreaTemp;
                                            break;
                                        }
                                        fillSectionShape(g2, linkEnd, sectionKey);
                                        break;
                                    }
                                    // End not right of centre: the end face comes first, clipped
                                    // by the next section's end face when that section is last.
                                    // Then the back strip, then the start face, clipped by the
                                    // next section or, for the last section, by the first
                                    // section's end face, followed by a second-half repaint.
                                    boolean tailExist = isTailSection(k + 1, sectionOrder);
                                    if (tailExist) {
                                        GeneralPath clearLinkEnd = createLinkPath(k + 1, sectionOrder, sections4D,
                                                depth, false);
                                        Area endLinkTmp = new Area(linkEnd);
                                        endLinkTmp.subtract(new Area(clearLinkEnd));
                                        fillSectionShape(g2, endLinkTmp, sectionKey);
                                    } else {
                                        fillSectionShape(g2, linkEnd, sectionKey);
                                    }
                                    drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea,
                                            sectionKey, false);
                                    if (tailExist) {
                                        GeneralPath clearLinkStart = createLinkPath(k + 1, sectionOrder, sections4D,
                                                depth, false);
                                        Area startLinkTmp = new Area(linkStart);
                                        startLinkTmp.subtract(new Area(clearLinkStart));
                                        fillSectionShape(g2, startLinkTmp, sectionKey);
                                        break;
                                    }
                                    if (lastPassItem) {
                                        GeneralPath clearLinkStart = createLinkPath(0, sectionOrder, sections4D, depth,
                                                false);
                                        Area startLinkTmp = new Area(linkStart);
                                        startLinkTmp.subtract(new Area(clearLinkStart));
                                        fillSectionShape(g2, startLinkTmp, sectionKey);
                                        drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth,
                                                topArea, bottomArea, true, true);
                                        break;
                                    }
                                    fillSectionShape(g2, linkStart, sectionKey);
                                    break;
                                }
                                // Code 6: a clockwise sweep of 180 degrees or more with both ends
                                // not in the lower half. Back strip, both faces, then front strip.
                                case 6: {
                                    drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea,
                                            sectionKey, false);
                                    fillSectionShape(g2, linkStart, sectionKey);
                                    fillSectionShape(g2, linkEnd, sectionKey);
                                    drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea,
                                            sectionKey, true);
                                    break;
                                }
                                // Code 7: a clockwise section from the upper into the lower half.
                                // The back strip is drawn, then the start face, except for the
                                // last section whose end lies right of centre.
                                case 7: {
                                    if (val2 == 8) {
                                        drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea,
                                                sectionKey, false);
                                        if (lastPassItem && Math.cos(Math.toRadians(endPt)) > 0) {
                                            break;
                                        }
                                        fillSectionShape(g2, linkStart, sectionKey);
                                    }
                                    break;
                                }
                                // Code 15: an anticlockwise section under 180 degrees with both
                                // ends not in the lower half. As the first item it lets
                                // drawSectionLinks paint the last section's faces first, so
                                // everything after covers them.
                                case 15: {
                                    if (firstPassItem) {
                                        drawSectionLinks(g2, sectionOrder, sections4D, pieArea, depth, topArea,
                                                bottomArea);
                                    }
                                    if (Math.cos(Math.toRadians(endPt)) > 0) {
                                        fillSectionShape(g2, linkEnd, sectionKey);
                                        drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea,
                                                sectionKey, false);
                                        fillSectionShape(g2, linkStart, sectionKey);
                                        if (lastPassItem) {
                                            drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth,
                                                    topArea, bottomArea, true, true);
                                        }
                                        break;
                                    }
                                    // Start left of centre: the start face, the back strip, then
                                    // the end face. Faces next to a following last section lose
                                    // that section's start face. The last section itself has the
                                    // first section's start face cut from its end face and
                                    // repaints the first half of section firstPass's strip.
                                    if (Math.cos(Math.toRadians(startPt)) < 0) {
                                        boolean tailExist = isTailSection(k + 1, sectionOrder);
                                        if (tailExist) {
                                            GeneralPath clearLinkStart = createLinkPath(k + 1, sectionOrder,
                                                    sections4D, depth, true);
                                            Area startLinkTmp = new Area(linkStart);
                                            startLinkTmp.subtract(new Area(clearLinkStart));
                                            fillSectionShape(g2, startLinkTmp, sectionKey);
                                        } else {
                                            fillSectionShape(g2, linkStart, sectionKey);
                                        }
                                        drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea,
                                                sectionKey, false);
                                        if (tailExist) {
                                            GeneralPath clearLinkEnd = createLinkPath(k + 1, sectionOrder, sections4D,
                                                    depth, true);
                                            Area endLinkTmp = new Area(linkEnd);
                                            endLinkTmp.subtract(new Area(clearLinkEnd));
                                            fillSectionShape(g2, endLinkTmp, sectionKey);
                                            break;
                                        }
                                        if (lastPassItem) {
                                            GeneralPath clearLinkEnd = createLinkPath(0, sectionOrder, sections4D,
                                                    depth, true);
                                            Area endLinkTmp = new Area(linkEnd);
                                            endLinkTmp.subtract(new Area(clearLinkEnd));
                                            fillSectionShape(g2, endLinkTmp, sectionKey);
                                            drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth,
                                                    topArea, bottomArea, true, false);
                                            break;
                                        }
                                        fillSectionShape(g2, linkEnd, sectionKey);
                                        break;
                                    }
                                    // Reached when the end is not right of centre and the start is
                                    // not left of it: back strip, then both faces.
                                    drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea,
                                            sectionKey, false);
                                    fillSectionShape(g2, linkStart, sectionKey);
                                    fillSectionShape(g2, linkEnd, sectionKey);
                                    break;
                                }
                                // Any code not listed above gets the plain sequence: start face,
                                // back strip, front strip, end face.
                                default:
                                    fillSectionShape(g2, linkStart, sectionKey);
                                    drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea,
                                            sectionKey, false);
                                    drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea,
                                            sectionKey, true);
                                    fillSectionShape(g2, linkEnd, sectionKey);
                                    break;
                            }
                            // Second switch, on val2. continue ends this section's work, while
                            // break, used by codes 8 and 18, falls through to the val1 == 17 block
                            // below.
                            switch (val2) {
                            // Nothing more to paint for these codes.
                            case -1:
                            case 6:
                                continue;
                            // Code 1: clockwise under 180 degrees in the lower half. With the end
                            // right of centre both faces are drawn, and the last section repaints
                            // the first half of section firstPass's strip. Otherwise the last
                            // section skips the end face and has the first section's end face cut
                            // from its start face.
                            case 1: {
                                if (Math.cos(Math.toRadians(endPt)) > 0) {
                                    fillSectionShape(g2, linkStart, sectionKey);
                                    fillSectionShape(g2, linkEnd, sectionKey);
                                    if (lastPassItem) {
                                        Area explodedTopAreaTemp = explodedTopArea;
                                        Area explodedBottomAreaTemp = explodedBottomArea;
                                        drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth,
                                                topArea, bottomArea, true, false);
                                        explodedTopArea = explodedTopAreaTemp;
                                        explodedBottomArea = explodedBottomAreaTemp;
                                    }
                                } else {
                                    if (!lastPassItem) {
                                        fillSectionShape(g2, linkEnd, sectionKey);
                                    }
                                    if (lastPassItem) {
                                        GeneralPath clearLinkStart = createLinkPath(0, sectionOrder, sections4D, depth,
                                                false);
                                        Area startLinkTmp = new Area(linkStart);
                                        startLinkTmp.subtract(new Area(clearLinkStart));
                                        fillSectionShape(g2, startLinkTmp, sectionKey);
                                        if (Math.cos(Math.toRadians(startPt)) < 0) {
                                            Area explodedTopAreaTemp = explodedTopArea;
                                            Area explodedBottomAreaTemp = explodedBottomArea;
                                            drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth,
                                                    topArea, bottomArea, true, true);
                                            explodedTopArea = explodedTopAreaTemp;
                                            explodedBottomArea = explodedBottomAreaTemp;
                                        }
                                    } else {
                                        fillSectionShape(g2, linkStart, sectionKey);
                                    }
                                }
                                drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea, sectionKey,
                                        true);
                                continue;
                            }
                            // Code 2: a clockwise sweep of 180 degrees or more with both ends in
                            // the lower half. Back strip, both faces, then front strip.
                            case 2: {
                                drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea, sectionKey,
                                        false);
                                fillSectionShape(g2, linkStart, sectionKey);
                                fillSectionShape(g2, linkEnd, sectionKey);
                                drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea, sectionKey,
                                        true);
                                continue;
                            }
                            // Code 4: clockwise from the lower into the upper half. The back strip
                            // is skipped for the last section, the end face is drawn when the end
                            // is right of centre, and a first item whose start is right of centre
                            // calls drawSectionLinks first.
                            case 4: {
                                if (!lastPassItem)
                                    drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea,
                                            sectionKey, false);
                                if (Math.cos(Math.toRadians(endPt)) > 0)
                                    fillSectionShape(g2, linkEnd, sectionKey);
                                if (firstPassItem && Math.cos(Math.toRadians(startPt)) > 0) {
                                    drawSectionLinks(g2, sectionOrder, sections4D, pieArea, depth, topArea,
                                            bottomArea);
                                }
                                // Start left of centre: when the next section is last, its end
                                // face is cut from this start face. Otherwise the full start face
                                // is drawn, and the last section then repaints the second half of
                                // section firstPass's strip with the band fields saved.
                                if (Math.cos(Math.toRadians(startPt)) < 0) {
                                    if (isTailSection(k + 1, sectionOrder)) {
                                        GeneralPath clearLinkStart = createLinkPath(k + 1, sectionOrder, sections4D,
                                                depth, false);
                                        Area startLinkTmp = new Area(linkStart);
                                        startLinkTmp.subtract(new Area(clearLinkStart));
                                        fillSectionShape(g2, startLinkTmp, sectionKey);
                                    } else {
                                        fillSectionShape(g2, linkStart, sectionKey);
                                        if (lastPassItem) {
                                            Area explodedTopAreaTemp = explodedTopArea;
                                            Area explodedBottomAreaTemp = explodedBottomArea;
                                            drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth,
                                                    topArea, bottomArea, true, true);
                                            explodedTopArea = explodedTopAreaTemp;
                                            explodedBottomArea = explodedBottomAreaTemp;
                                        }
                                    }
                                } else {
                                    fillSectionShape(g2, linkStart, sectionKey);
                                }
                                drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea,
                                        sectionKey, true);
                                continue;
                            }
                            // Code 8: clockwise from the upper into the lower half, paired with
                            // val1 7, which already drew the back strip. A first item whose end is
                            // left of centre calls drawSectionLinks first.
                            case 8: {
                                if (val1 == 7) {
                                    if (firstPassItem && Math.cos(Math.toRadians(endPt)) < 0) {
                                        drawSectionLinks(g2, sectionOrder, sections4D, pieArea, depth, topArea,
                                                bottomArea);
                                    }
                                    // Last section ending right of centre: the end face is drawn
                                    // only when the end also lies in the lower half. It is then
                                    // cut by the first section's start face and followed by a
                                    // first-half repaint. Every other section draws its full end
                                    // face.
                                    if (lastPassItem && Math.cos(Math.toRadians(endPt)) > 0) {
                                        if (Math.sin(Math.toRadians(endPt)) < 0) {
                                            GeneralPath clearLinkEnd = createLinkPath(0, sectionOrder, sections4D,
                                                    depth, true);
                                            Area endLinkTmp = new Area(linkEnd);
                                            endLinkTmp.subtract(new Area(clearLinkEnd));
                                            fillSectionShape(g2, endLinkTmp, sectionKey);
                                            Area explodedTopAreaTemp = explodedTopArea;
                                            Area explodedBottomAreaTemp = explodedBottomArea;
                                            drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth,
                                                    topArea, bottomArea, true, false);
                                            explodedTopArea = explodedTopAreaTemp;
                                            explodedBottomArea = explodedBottomAreaTemp;
                                        }
                                    } else {
                                        fillSectionShape(g2, linkEnd, sectionKey);
                                    }
                                    drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea,
                                            sectionKey, true);
                                }
                                break;
                            }
                            // Code 11: anticlockwise under 180 degrees in the lower half. A start
                            // left of centre gets its start face here unless this is the last
                            // section.
                            case 11: {
                                if (Math.cos(Math.toRadians(startPt)) < 0 && !lastPassItem) {
                                    fillSectionShape(g2, linkStart, sectionKey);
                                }
                                // End right of centre: end face, clipped for the last section by
                                // the first section's start face. When the start is also right of
                                // centre, the start face follows; for the last section it is
                                // clipped by the first section's end face and followed by a
                                // second-half repaint. Then the front strip.
                                if (Math.cos(Math.toRadians(endPt)) > 0) {
                                    if (lastPassItem) {
                                        GeneralPath clearLinkEnd = createLinkPath(0, sectionOrder, sections4D, depth,
                                                true);
                                        Area endLinkTmp = new Area(linkEnd);
                                        endLinkTmp.subtract(new Area(clearLinkEnd));
                                        fillSectionShape(g2, endLinkTmp, sectionKey);
                                    } else {
                                        fillSectionShape(g2, linkEnd, sectionKey);
                                    }
                                    if (Math.cos(Math.toRadians(startPt)) > 0) {
                                        if (lastPassItem) {
                                            GeneralPath clearLinkStart = createLinkPath(0, sectionOrder, sections4D,
                                                    depth, false);
                                            Area startLinkTmp = new Area(linkStart);
                                            startLinkTmp.subtract(new Area(clearLinkStart));
                                            fillSectionShape(g2, startLinkTmp, sectionKey);
                                            Area explodedTopAreaTemp = explodedTopArea;
                                            Area explodedBottomAreaTemp = explodedBottomArea;
                                            drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth,
                                                    topArea, bottomArea, true, true);
                                            explodedTopArea = explodedTopAreaTemp;
                                            explodedBottomArea = explodedBottomAreaTemp;
                                        } else {
                                            fillSectionShape(g2, linkStart, sectionKey);
                                        }
                                    }
                                    drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea,
                                            sectionKey, true);
                                    continue;
                                }
                                // End not right of centre: the full end face, with a first-half
                                // repaint of section firstPass's strip for the last section, then
                                // the front strip.
                                if (!lastPassItem) {
                                    fillSectionShape(g2, linkEnd, sectionKey);
                                } else {
                                    fillSectionShape(g2, linkEnd, sectionKey);
                                    Area explodedTopAreaTemp = explodedTopArea;
                                    Area explodedBottomAreaTemp = explodedBottomArea;
                                    drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth, topArea,
                                            bottomArea, true, false);
                                    explodedTopArea = explodedTopAreaTemp;
                                    explodedBottomArea = explodedBottomAreaTemp;
                                }
                                drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea, sectionKey,
                                        true);
                                continue;
                            }
                            // Code 12: an anticlockwise sweep of 180 degrees or more in the lower
                            // half. For the last section, a start in the lower right is cut by the
                            // first section's end face and an end in the lower left by its start
                            // face. Each clipped face adds a first-half repaint.
                            case 12: {
                                if (val1 == 12) {
                                    drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea,
                                            sectionKey, false);
                                    if ((lastPassItem) && (Math.sin(Math.toRadians(startPt)) < 0)
                                            && (Math.cos(Math.toRadians(startPt)) > 0)) {
                                        GeneralPath clearLinkStart = createLinkPath(0, sectionOrder, sections4D, depth,
                                                false);
                                        Area startLinkTmp = new Area(linkStart);
                                        startLinkTmp.subtract(new Area(clearLinkStart));
                                        fillSectionShape(g2, startLinkTmp, sectionKey);
                                    } else {
                                        fillSectionShape(g2, linkStart, sectionKey);
                                    }
                                    if ((lastPassItem) && (Math.sin(Math.toRadians(endPt)) < 0)
                                            && (Math.cos(Math.toRadians(endPt)) < 0)) {
                                        GeneralPath clearLinkEnd = createLinkPath(0, sectionOrder, sections4D, depth,
                                                true);
                                        Area endLinkTmp = new Area(linkEnd);
                                        endLinkTmp.subtract(new Area(clearLinkEnd));
                                        fillSectionShape(g2, endLinkTmp, sectionKey);
                                    } else {
                                        fillSectionShape(g2, linkEnd, sectionKey);
                                    }
                                    if ((lastPassItem) && (Math.sin(Math.toRadians(startPt)) < 0)
                                            && (Math.cos(Math.toRadians(startPt)) > 0)) {
                                        drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth,
                                                topArea, bottomArea, true, false);
                                    }
                                    if ((lastPassItem) && (Math.sin(Math.toRadians(endPt)) < 0)
                                            && (Math.cos(Math.toRadians(endPt)) < 0)) {
                                        drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth,
                                                topArea, bottomArea, true, false);
                                    }
                                    drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea,
                                            sectionKey, true);
                                }
                                continue;
                            }
                            // Code 14: anticlockwise from the lower into the upper half, paired
                            // with val1 13. The end face and back strip are drawn in an order set
                            // by the end's side. A last section ending left of centre in the upper
                            // half has the first section's start face cut from its end face.
                            case 14: {
                                if (val1 == 13) {
                                    if (firstPassItem) {
                                        drawSectionLinks(g2, sectionOrder, sections4D, pieArea, depth, topArea,
                                                bottomArea);
                                    }
                                    if (Math.cos(Math.toRadians(endPt)) > 0) {
                                        fillSectionShape(g2, linkEnd, sectionKey);
                                        drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea,
                                                sectionKey, false);
                                    } else {
                                        drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea,
                                                sectionKey, false);
                                        if (lastPassItem && Math.sin(Math.toRadians(endPt)) > 0) {
                                            GeneralPath clearLinkEnd = createLinkPath(0, sectionOrder, sections4D,
                                                    depth, true);
                                            Area endLinkTmp = new Area(linkEnd);
                                            endLinkTmp.subtract(new Area(clearLinkEnd));
                                            fillSectionShape(g2, endLinkTmp, sectionKey);
                                        } else {
                                            fillSectionShape(g2, linkEnd, sectionKey);
                                        }
                                    }
                                    // Last section whose start is right of centre: its start face
                                    // is cut by the first section's end face, and the second half
                                    // of section firstPass's strip is repainted with the band
                                    // fields saved.
                                    if ((lastPassItem) && (Math.cos(Math.toRadians(startPt)) > 0)) {
                                        GeneralPath clearLinkStart = createLinkPath(0, sectionOrder, sections4D, depth,
                                                false);
                                        Area startLinkTmp = new Area(linkStart);
                                        startLinkTmp.subtract(new Area(clearLinkStart));
                                        fillSectionShape(g2, startLinkTmp, sectionKey);
                                        Area explodedTopAreaTemp = explodedTopArea;
                                        Area explodedBottomAreaTemp = explodedBottomArea;
                                        drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth,
                                                topArea, bottomArea, true, true);
                                        explodedTopArea = explodedTopAreaTemp;
                                        explodedBottomArea = explodedBottomAreaTemp;
                                    } else {
                                        fillSectionShape(g2, linkStart, sectionKey);
                                    }
                                    drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea,
                                            sectionKey, true);
                                }
                                continue;
                            }
                            // Code 16: an anticlockwise sweep of 180 degrees or more with both
                            // ends not in the lower half. Back strip, both faces, then front
                            // strip.
                            case 16: {
                                drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea, sectionKey,
                                        false);
                                fillSectionShape(g2, linkStart, sectionKey);
                                fillSectionShape(g2, linkEnd, sectionKey);
                                drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea, sectionKey,
                                        true);
                                continue;
                            }
                            // Code 18 falls through to the val1 == 17 block below.
                            case 18:
                                break;
                            // Other codes: start face, back strip, front strip, end face.
                            default:
                                fillSectionShape(g2, linkStart, sectionKey);
                                drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea, sectionKey,
                                        false);
                                drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea, sectionKey,
                                        true);
                                fillSectionShape(g2, linkEnd, sectionKey);
                                continue;
                            }
                            // Codes 17 and 18: anticlockwise from the upper into the lower half.
                            // The first condition has an empty body, so only the tests after it
                            // paint.
                            if (val1 == 17) {
                                if (firstPassItem && Math.cos(Math.toRadians(startPt)) < 0) {
                                }
                                // Start right of centre: back strip and start face, but for the
                                // last section only the start face, cut by the first section's end
                                // face. Start not right: the start face, skipped for the last
                                // section, then the back strip.
                                if (Math.cos(Math.toRadians(startPt)) > 0) {
                                    if (!lastPassItem) {
                                        drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea,
                                                sectionKey, false);
                                        fillSectionShape(g2, linkStart, sectionKey);
                                    }
                                    if (lastPassItem) {
                                        GeneralPath clearLinkStart = createLinkPath(0, sectionOrder, sections4D,
                                                depth, false);
                                        Area startLinkTmp = new Area(linkStart);
                                        startLinkTmp.subtract(new Area(clearLinkStart));
                                        fillSectionShape(g2, startLinkTmp, sectionKey);
                                    }
                                } else {
                                    if (!lastPassItem) {
                                        fillSectionShape(g2, linkStart, sectionKey);
                                    }
                                    drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea,
                                            sectionKey, false);
                                }
                                // The last section ending in the lower left draws its full end
                                // face and repaints the first half of section firstPass's strip.
                                // Every other case draws only the end face. The front strip
                                // follows either way.
                                if ((lastPassItem) && (Math.sin(Math.toRadians(endPt)) < 0)
                                        && (Math.cos(Math.toRadians(endPt)) < 0)) {
                                    fillSectionShape(g2, linkEnd, sectionKey);
                                    Area explodedTopAreaTemp = explodedTopArea;
                                    Area explodedBottomAreaTemp = explodedBottomArea;
                                    drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth, topArea,
                                            bottomArea, true, false);
                                    explodedTopArea = explodedTopAreaTemp;
                                    explodedBottomArea = explodedBottomAreaTemp;
                                } else {
                                    fillSectionShape(g2, linkEnd, sectionKey);
                                }
                                drawSectionSide(g2, explodeArea, arc, explodedTopArea, explodedBottomArea, sectionKey,
                                        true);
                            }
                        }
                        // non-exploded sections
                        else {

                            // Unexploded section while another is exploded: it paints against the
                            // whole bands topArea and bottomArea within pieArea. Its end face is
                            // mostly drawn only when subsequentExploded is true. Unlike the
                            // exploded branch, code 3 is handled here.
                            switch (val1) {
                            case -1:
                            case 2:
                            case 12:
                            case 13:
                            case 16:
                            case 17:
                                break;
                            // Code 3: clockwise from the lower into the upper half. The back strip
                            // is drawn, and the end face only when the next section is exploded. A
                            // last section starting right of centre has the first section's start
                            // face cut from that end face.
                            case 3: {
                                if (val2 == 4) {
                                    drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, false);
                                    if (subsequentExploded) {
                                        if (lastPassItem && Math.cos(Math.toRadians(startPt)) > 0) {
                                            GeneralPath clearLinkEnd = createLinkPath(0, sectionOrder, sections4D,
                                                    depth, true);
                                            Area endLinkTmp = new Area(linkEnd);
                                            endLinkTmp.subtract(new Area(clearLinkEnd));
                                            fillSectionShape(g2, endLinkTmp, sectionKey);
                                            break;
                                        }
                                        fillSectionShape(g2, linkEnd, sectionKey);
                                    }
                                }
                                break;
                            }
                            // Code 5: clockwise under 180 degrees with both ends not in the lower
                            // half.
                            case 5: {
                                // End right of centre: back strip, then the start face if the
                                // start is left of centre (clipped by the first section's end face
                                // for the last section). The end face follows under
                                // subsequentExploded, clipped against a following last section or,
                                // for the last section, against the first section's start face.
                                if (Math.cos(Math.toRadians(endPt)) > 0) {
                                    drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, false);
                                    if (Math.cos(Math.toRadians(startPt)) < 0) {
                                        if (lastPassItem) {
                                            GeneralPath clearLinkStart = createLinkPath(0, sectionOrder, sections4D,
                                                    depth, false);
                                            Area startLinkTmp = new Area(linkStart);
                                            startLinkTmp.subtract(new Area(clearLinkStart));
                                            fillSectionShape(g2, startLinkTmp, sectionKey);
                                        } else {
                                            fillSectionShape(g2, linkStart, sectionKey);
                                        }
                                    }
                                    if (subsequentExploded) {
                                        if (isTailSection(k + 1, sectionOrder)) {
                                            GeneralPath clearLinkEnd = createLinkPath(k + 1, sectionOrder, sections4D,
                                                    depth, true);
                                            Area endLinkTmp = new Area(linkEnd);
                                            endLinkTmp.subtract(new Area(clearLinkEnd));
                                            fillSectionShape(g2, endLinkTmp, sectionKey);
                                            break;
                                        }
                                        if (lastPassItem) {
                                            GeneralPath clearLinkEnd = createLinkPath(0, sectionOrder, sections4D,
                                                    depth, true);
                                            Area endLinkTmp = new Area(linkEnd);
                                            endLinkTmp.subtract(new Area(clearLinkEnd));
                                            fillSectionShape(g2, endLinkTmp, sectionKey);
                                            break;
                                        }
                                        fillSectionShape(g2, linkEnd, sectionKey);
                                    }
                                    break;
                                }
                                // End not right of centre: back strip, end face under
                                // subsequentExploded, then the start face. The start face is cut
                                // by a following last section's end face or, for the last section,
                                // by the first section's end face; the latter adds a second-half
                                // repaint when the start is left of centre.
                                drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, false);
                                if (subsequentExploded) {
                                    fillSectionShape(g2, linkEnd, sectionKey);
                                }
                                if (isTailSection(k + 1, sectionOrder)) {
                                    GeneralPath clearLinkStart = createLinkPath(k + 1, sectionOrder, sections4D,
                                            depth, false);
                                    Area startLinkTmp = new Area(linkStart);
                                    startLinkTmp.subtract(new Area(clearLinkStart));
                                    fillSectionShape(g2, startLinkTmp, sectionKey);
                                    break;
                                }
                                if (lastPassItem) {
                                    GeneralPath clearLinkStart = createLinkPath(0, sectionOrder, sections4D, depth,
                                            false);
                                    Area startLinkTmp = new Area(linkStart);
                                    startLinkTmp.subtract(new Area(clearLinkStart));
                                    fillSectionShape(g2, startLinkTmp, sectionKey);
                                    if (Math.cos(Math.toRadians(startPt)) < 0) {
                                        drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth,
                                                topArea, bottomArea, true, true);
                                    }
                                    break;
                                }
                                fillSectionShape(g2, linkStart, sectionKey);
                                break;
                            }
                            // Code 6: a clockwise sweep of 180 degrees or more with both ends not
                            // in the lower half. Back strip, start face, end face only under
                            // subsequentExploded, then front strip.
                            case 6: {
                                drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, false);
                                fillSectionShape(g2, linkStart, sectionKey);
                                if (subsequentExploded) {
                                    fillSectionShape(g2, linkEnd, sectionKey);
                                }
                                drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, true);
                                break;
                            }
                            // Code 7: clockwise from the upper into the lower half. Back strip,
                            // then the start face, except for the last section ending right of
                            // centre. A last section starting left of centre has the first
                            // section's end face cut from its start face.
                            case 7: {
                                if (val2 == 8) {
                                    drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, false);
                                    if (lastPassItem && Math.cos(Math.toRadians(endPt)) > 0) {
                                        break;
                                    }
                                    if (lastPassItem && Math.cos(Math.toRadians(startPt)) < 0) {
                                        GeneralPath clearLinkStart = createLinkPath(0, sectionOrder, sections4D,
                                                depth, false);
                                        Area startLinkTmp = new Area(linkStart);
                                        startLinkTmp.subtract(new Area(clearLinkStart));
                                        fillSectionShape(g2, startLinkTmp, sectionKey);
                                        break;
                                    }
                                    fillSectionShape(g2, linkStart, sectionKey);
                                }
                                break;
                            }
                            // Code 15: anticlockwise under 180 degrees with both ends not in the
                            // lower half. End right of centre: end face under subsequentExploded,
                            // back strip, start face, and a second-half repaint for the last
                            // section.
                            case 15: {
                                if (Math.cos(Math.toRadians(endPt)) > 0) {
                                    if (subsequentExploded) {
                                        fillSectionShape(g2, linkEnd, sectionKey);
                                    }
                                    drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, false);
                                    fillSectionShape(g2, linkStart, sectionKey);
                                    if (lastPassItem) {
                                        drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth,
                                                topArea, bottomArea, true, true);
                                    }
                                    break;
                                }
                                // Start left of centre: start face and back strip, then the end
                                // face. The end face is cut by a following last section's start
                                // face or, for the last section, by the first section's start face
                                // plus a first-half repaint.
                                if (Math.cos(Math.toRadians(startPt)) < 0) {
                                    fillSectionShape(g2, linkStart, sectionKey);
                                    drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, false);
                                    if (isTailSection(k + 1, sectionOrder)) {
                                        GeneralPath clearLinkEnd = createLinkPath(k + 1, sectionOrder, sections4D,
                                                depth, true);
                                        Area endLinkTmp = new Area(linkEnd);
                                        endLinkTmp.subtract(new Area(clearLinkEnd));
                                        fillSectionShape(g2, endLinkTmp, sectionKey);
                                        break;
                                    }
                                    if (lastPassItem && Math.cos(Math.toRadians(startPt)) < 0) {
                                        GeneralPath clearLinkEnd = createLinkPath(0, sectionOrder, sections4D, depth,
                                                true);
                                        Area endLinkTmp = new Area(linkEnd);
                                        endLinkTmp.subtract(new Area(clearLinkEnd));
                                        fillSectionShape(g2, endLinkTmp, sectionKey);
                                        drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth,
                                                topArea, bottomArea, true, false);
                                        break;
                                    }
                                    fillSectionShape(g2, linkEnd, sectionKey);
                                    break;
                                }
                                // Neither of the above: back strip, start face, then end face.
                                drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, false);
                                fillSectionShape(g2, linkStart, sectionKey);
                                if (lastPassItem && Math.cos(Math.toRadians(startPt)) < 0) {
                                    GeneralPath clearLinkEnd = createLinkPath(0, sectionOrder, sections4D, depth,
                                            true);
                                    Area endLinkTmp = new Area(linkEnd);
                                    endLinkTmp.subtract(new Area(clearLinkEnd));
                                    fillSectionShape(g2, endLinkTmp, sectionKey);
                                    break;
                                }
                                fillSectionShape(g2, linkEnd, sectionKey);
                                break;
                            }
                            // Any code not listed above: start face, back strip, front strip, end
                            // face.
                            default:
                                fillSectionShape(g2, linkStart, sectionKey);
                                drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, false);
                                drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, true);
                                fillSectionShape(g2, linkEnd, sectionKey);
                                break;
                            }

                            // Second switch for the unexploded section. Every case ends with
                            // break, so the section's work is done after it.
                            switch (val2) {
                            case -1:
                            case 6:
                                break;
                            // Code 1: clockwise under 180 degrees in the lower half. With the end
                            // right of centre: start face, and under subsequentExploded the end
                            // face plus a first-half repaint for the last section. Otherwise the
                            // end face under subsequentExploded (not for the last section), the
                            // start face, and a second-half repaint for a last section starting
                            // left of centre. Then the front strip.
                            case 1: {
                                if (Math.cos(Math.toRadians(endPt)) > 0) {
                                    fillSectionShape(g2, linkStart, sectionKey);
                                    if (subsequentExploded) {
                                        fillSectionShape(g2, linkEnd, sectionKey);
                                        if (lastPassItem) {
                                            drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth,
                                                    topArea, bottomArea, true, false);
                                        }
                                    }
                                } else {
                                    if (subsequentExploded && !lastPassItem) {
                                        fillSectionShape(g2, linkEnd, sectionKey);
                                    }
                                    if (!lastPassItem) {
                                        fillSectionShape(g2, linkStart, sectionKey);
                                    } else {
                                        fillSectionShape(g2, linkStart, sectionKey);
                                        if (Math.cos(Math.toRadians(startPt)) < 0) {
                                            drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth,
                                                    topArea, bottomArea, true, true);
                                        }
                                    }
                                }
                                drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, true);
                                break;
                            }
                            // Code 2: a clockwise sweep of 180 degrees or more in the lower half.
                            // Back strip and start face, then drawSectionLinks for a first item
                            // ending left of centre, then the front strip. Then a first-half
                            // repaint for a last section starting in the lower left, and the end
                            // face under subsequentExploded when the end is right of centre.
                            case 2: {
                                drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, false);
                                fillSectionShape(g2, linkStart, sectionKey);
                                if (firstPassItem && Math.cos(Math.toRadians(endPt)) < 0) {
                                    drawSectionLinks(g2, sectionOrder, sections4D, pieArea, depth, topArea,
                                            bottomArea);
                                }
                                drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, true);
                                if (lastPassItem && Math.cos(Math.toRadians(startPt)) < 0
                                        && Math.sin(Math.toRadians(startPt)) < 0) {
                                    drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth, topArea,
                                            bottomArea, true, false);
                                }
                                if (subsequentExploded && Math.cos(Math.toRadians(endPt)) > 0) {
                                    if (lastPassItem && Math.cos(Math.toRadians(startPt)) < 0) {
                                        GeneralPath clearLinkEnd = createLinkPath(0, sectionOrder, sections4D, depth,
                                                true);
                                        Area endLinkTmp = new Area(linkEnd);
                                        endLinkTmp.subtract(new Area(clearLinkEnd));
                                        fillSectionShape(g2, endLinkTmp, sectionKey);
                                        break;
                                    }
                                    fillSectionShape(g2, linkEnd, sectionKey);
                                }
                                break;
                            }
                            // Code 4, paired with val1 3, which already drew the back strip. A
                            // first item starting right of centre calls drawSectionLinks. A start
                            // left of centre is cut by a following last section's end face, or for
                            // the last section is followed by a second-half repaint. The front
                            // strip ends it.
                            case 4: {
                                if (firstPassItem && Math.cos(Math.toRadians(startPt)) > 0) {
                                    drawSectionLinks(g2, sectionOrder, sections4D, pieArea, depth, topArea,
                                            bottomArea);
                                }
                                if (Math.cos(Math.toRadians(startPt)) < 0) {
                                    if (isTailSection(k + 1, sectionOrder)) {
                                        GeneralPath clearLinkStart = createLinkPath(k + 1, sectionOrder, sections4D,
                                                depth, false);
                                        Area startLinkTmp = new Area(linkStart);
                                        startLinkTmp.subtract(new Area(clearLinkStart));
                                        fillSectionShape(g2, startLinkTmp, sectionKey);
                                    } else if (!lastPassItem) {
                                        fillSectionShape(g2, linkStart, sectionKey);
                                    } else {
                                        fillSectionShape(g2, linkStart, sectionKey);
                                        drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth,
                                                topArea, bottomArea, true, true);
                                    }
                                } else {
                                    fillSectionShape(g2, linkStart, sectionKey);
                                }
                                drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, true);
                                break;
                            }
                            // Code 8, paired with val1 7. A first item whose end is left of centre
                            // or whose start is right of it calls drawSectionLinks. The end face
                            // follows under subsequentExploded, cut by the first section's start
                            // face for a last section ending right of centre, then the front
                            // strip.
                            case 8: {
                                if (val1 == 7) {
                                    if (firstPassItem && (Math.cos(Math.toRadians(endPt)) < 0
                                            || Math.cos(Math.toRadians(startPt)) > 0)) {
                                        drawSectionLinks(g2, sectionOrder, sections4D, pieArea, depth, topArea,
                                                bottomArea);
                                    }
                                    if (subsequentExploded) {
                                        if (lastPassItem && Math.cos(Math.toRadians(endPt)) > 0) {
                                            GeneralPath clearLinkEnd = createLinkPath(0, sectionOrder, sections4D,
                                                    depth, true);
                                            Area endLinkTmp = new Area(linkEnd);
                                            endLinkTmp.subtract(new Area(clearLinkEnd));
                                            fillSectionShape(g2, endLinkTmp, sectionKey);
                                        } else {
                                            fillSectionShape(g2, linkEnd, sectionKey);
                                        }
                                    }
                                    drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, true);
                                }
                                break;
                            }
                            // Code 11: anticlockwise under 180 degrees in the lower half. The
                            // start face is drawn first when the start is left of centre. Then one
                            // of two sequences follows, chosen by whether the end is right of
                            // centre.
                            case 11: {
                                if (Math.cos(Math.toRadians(startPt)) < 0) {
                                    fillSectionShape(g2, linkStart, sectionKey);
                                }
                                if (Math.cos(Math.toRadians(endPt)) > 0) {
                                    if (subsequentExploded) {
                                        fillSectionShape(g2, linkEnd, sectionKey);
                                    }
                                    drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, true);
                                    if (Math.cos(Math.toRadians(startPt)) > 0) {
                                        if (lastPassItem) {
                                            GeneralPath clearLinkStart = createLinkPath(0, sectionOrder, sections4D,
                                                    depth, false);
                                            Area startLinkTmp = new Area(linkStart);
                                            startLinkTmp.subtract(new Area(clearLinkStart));
                                            fillSectionShape(g2, startLinkTmp, sectionKey);
                                            drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth,
                                                    topArea, bottomArea, true, true);
                                            break;
                                        }
                                        fillSectionShape(g2, linkStart, sectionKey);
                                    }
                                    break;
                                }
                                drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, true);
                                if (subsequentExploded) {
                                    if (lastPassItem) {
                                        GeneralPath clearLinkEnd = createLinkPath(0, sectionOrder, sections4D, depth,
                                                true);
                                        Area endLinkTmp = new Area(linkEnd);
                                        endLinkTmp.subtract(new Area(clearLinkEnd));
                                        fillSectionShape(g2, endLinkTmp, sectionKey);
                                        drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth,
                                                topArea, bottomArea, true, false);
                                        break;
                                    }
                                    fillSectionShape(g2, linkEnd, sectionKey);
                                }
                                break;
                            }
                            // Code 12 with val1 12. Back strip, then the start face, cut for a
                            // last section starting in the lower right. Then the end face under
                            // subsequentExploded, cut for a last section ending in the lower left.
                            // Then the front strip, and a first-half repaint for a last section
                            // starting right of centre.
                            case 12: {
                                if (val1 == 12) {
                                    drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, false);
                                    if (lastPassItem && Math.cos(Math.toRadians(startPt)) > 0
                                            && Math.sin(Math.toRadians(startPt)) < 0) {
                                        GeneralPath clearLinkStart = createLinkPath(0, sectionOrder, sections4D,
                                                depth, false);
                                        Area startLinkTmp = new Area(linkStart);
                                        startLinkTmp.subtract(new Area(clearLinkStart));
                                        fillSectionShape(g2, startLinkTmp, sectionKey);
                                    } else {
                                        fillSectionShape(g2, linkStart, sectionKey);
                                    }
                                    if (subsequentExploded) {
                                        if (lastPassItem && Math.cos(Math.toRadians(endPt)) < 0
                                                && Math.sin(Math.toRadians(endPt)) < 0) {
                                            GeneralPath clearLinkEnd = createLinkPath(0, sectionOrder, sections4D,
                                                    depth, true);
                                            Area endLinkTmp = new Area(linkEnd);
                                            endLinkTmp.subtract(new Area(clearLinkEnd));
                                            fillSectionShape(g2, endLinkTmp, sectionKey);
                                        } else {
                                            fillSectionShape(g2, linkEnd, sectionKey);
                                        }
                                    }
                                    drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, true);
                                    if (lastPassItem && Math.cos(Math.toRadians(startPt)) > 0) {
                                        drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth,
                                                topArea, bottomArea, true, false);
                                    }
                                }
                                break;
                            }
                            // Code 14: anticlockwise from the lower into the upper half. A first
                            // item calls drawSectionLinks before the val1 check. With val1 13 come
                            // the end face under subsequentExploded, the back strip, the start
                            // face and the front strip, with clipping for first and last items.
                            case 14: {
                                if (firstPassItem) {
                                    drawSectionLinks(g2, sectionOrder, sections4D, pieArea, depth, topArea,
                                            bottomArea);
                                }
                                if (val1 == 13) {
                                    if (Math.cos(Math.toRadians(endPt)) > 0) {
                                        if (subsequentExploded) {
                                            fillSectionShape(g2, linkEnd, sectionKey);
                                        }
                                        drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, false);
                                    } else {
                                        drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, false);
                                        if (subsequentExploded) {
                                            if (lastPassItem && Math.cos(Math.toRadians(endPt)) < 0) {
                                                GeneralPath clearLinkEnd = createLinkPath(0, sectionOrder,
                                                        sections4D, depth, true);
                                                Area endLinkTmp = new Area(linkEnd);
                                                endLinkTmp.subtract(new Area(clearLinkEnd));
                                                fillSectionShape(g2, endLinkTmp, sectionKey);
                                            } else if (firstPassItem && Math.cos(Math.toRadians(endPt)) < 0) {
                                                // Position of the last non-empty entry in the order.
                                                // That section's start face is cut from this first
                                                // item's end face.
                                                int lastPos = sectionOrder.length - 1;
                                                while (sectionOrder[lastPos] == -1) {
                                                    lastPos--;
                                                }
                                                GeneralPath clearLinkEnd = createLinkPath(lastPos,
                                                        sectionOrder, sections4D, depth, true);
                                                Area endLinkTmp = new Area(linkEnd);
                                                endLinkTmp.subtract(new Area(clearLinkEnd));
                                                fillSectionShape(g2, endLinkTmp, sectionKey);
                                            } else {
                                                fillSectionShape(g2, linkEnd, sectionKey);
                                            }
                                        }
                                    }
                                    if ((lastPassItem) && (Math.sin(Math.toRadians(startPt)) < 0)
                                            && (Math.cos(Math.toRadians(startPt)) > 0)) {
                                        GeneralPath clearLinkStart = createLinkPath(0, sectionOrder, sections4D, depth,
                                                false);
                                        Area startLinkTmp = new Area(linkStart);
                                        startLinkTmp.subtract(new Area(clearLinkStart));
                                        fillSectionShape(g2, startLinkTmp, sectionKey);
                                        drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state, depth,
                                                topArea, bottomArea, true, true);
                                    } else {
                                        fillSectionShape(g2, linkStart, sectionKey);
                                    }
                                    drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, true);
                                }
                                break;
                            }
                            // Code 16: an anticlockwise sweep of 180 degrees or more with both
                            // ends not in the lower half. Back strip, both faces, front strip.
                            case 16: {
                                drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, false);
                                fillSectionShape(g2, linkStart, sectionKey);
                                fillSectionShape(g2, linkEnd, sectionKey);
                                drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, true);
                                break;
                            }
                            // Code 18 with val1 17. Unless this is the last section starting right
                            // of centre, the back strip and start face are drawn. The last section
                            // then repaints the first half of section firstPass's strip when its
                            // end is left of centre, else the second half. Then the end face under
                            // subsequentExploded and the front strip.
                            case 18: {
                                if (val1 == 17) {
                                    if (!lastPassItem || !(Math.cos(Math.toRadians(startPt)) > 0)) {
                                        drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, false);
                                        fillSectionShape(g2, linkStart, sectionKey);
                                        if (lastPassItem) {
                                            if (Math.cos(Math.toRadians(endPt)) < 0) {
                                                drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state,
                                                        depth, topArea, bottomArea, true, false);
                                            } else {
                                                drawLinkedSection(g2, firstPass, sectionOrder, sections4D, state,
                                                        depth, topArea, bottomArea, true, true);
                                            }
                                        }
                                    }
                                    if (subsequentExploded) {
                                        if (lastPassItem) {
                                            GeneralPath clearLinkEnd = createLinkPath(0, sectionOrder, sections4D,
                                                    depth, true);
                                            Area endLinkTmp = new Area(linkEnd);
                                            endLinkTmp.subtract(new Area(clearLinkEnd));
                                            fillSectionShape(g2, endLinkTmp, sectionKey);
                                        } else {
                                            fillSectionShape(g2, linkEnd, sectionKey);
                                        }
                                    }
                                    drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, true);
                                }
                                break;
                            }
                            // Other codes: start face, back strip, front strip, end face.
                            default:
                                fillSectionShape(g2, linkStart, sectionKey);
                                drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, false);
                                drawSectionSide(g2, pieArea, arc, topArea, bottomArea, sectionKey, true);
                                fillSectionShape(g2, linkEnd, sectionKey);
                                break;
                            }
                        }
                    }
                }
            }
        }
        // With no exploded section, every back strip and then every front strip is drawn again in
        // key order after the third pass. sectionIx counts null slots too, so it stays equal to
        // the key index.
        if (getMaximumExplodePercent() == 0.0) {
            int sectionIx = 0;

            for (Arc2D section : (ArrayList<Arc2D>) sections4D) {
                if (section != null) {
                    drawSectionSide(g2, pieArea, section, topArea, bottomArea, getSectionKey(sectionIx), false);
                }
                sectionIx++;
            }

            sectionIx = 0;
            for (Arc2D section : (ArrayList<Arc2D>) sections4D) {
                if (section != null) {
                    drawSectionSide(g2, pieArea, section, topArea, bottomArea, getSectionKey(sectionIx), true);
                }
                sectionIx++;
            }
        }
        // Restores the clip that was in place before the three passes.
        g2.setClip(originalClip);

        // render the borders and labels
        for (int k = 0; k < numberOfKeys; k++) {
            // Last pass: upper faces are drawn in the third pass's order, after the strips and
            // faces of all earlier passes.
            int n = sectionOrder[k];
            if (n != -1) {
                Arc2D.Double arc = (Arc2D.Double) sections4D.get(n);
                if (arc != null) {

                    // The key comes straight from the dataset list by the same index as
                    // sections4D.
                    Comparable sectionKey = (Comparable) keys.get(n);
                    final boolean sectionExploded = getExplodePercent(sectionKey) != 0.0;

                    Arc2D.Double shape;
                    // An unexploded upper face sits at the pie area's top-left with the height
                    // minus depth. An exploded one reuses its lower-face bounds moved up by depth,
                    // keeping the arc's angles.
                    if (!sectionExploded) {
                        shape = new Arc2D.Double(arcStartx, arcStarty, pieArea.getWidth(), pieArea.getHeight() - depth,
                                arc.getAngleStart(), arc.getAngleExtent(), Arc2D.PIE);
                    } else {
                        shape = new Arc2D.Double(arc.getX(), arc.getY() - depth, arc.getWidth(), arc.getHeight(), arc
                                .getAngleStart(), arc.getAngleExtent(), Arc2D.PIE);
                    }

                    getSectionRenderer().drawSection(g2, this, sectionKey, shape);
                    // Registers a hit-test entity for the upper-face shape with the key index n,
                    // plus tooltip and URL text when the matching generators are set. This is
                    // skipped without rendering info or an entity collection.
                    if (info != null) {
                        EntityCollection entities = info.getOwner().getEntityCollection();
                        if (entities != null) {
                            String tip = null;
                            PieToolTipGenerator toolTipGenerator = getToolTipGenerator();
                            if (toolTipGenerator != null) {
                                tip = toolTipGenerator.generateToolTip(tempDataset, sectionKey);
                            }
                            String url = null;
                            if (getURLGenerator() != null) {
                                url = getURLGenerator().generateURL(tempDataset, sectionKey, getPieIndex());
                            }
                            PieSectionEntity entity = new PieSectionEntity(shape, tempDataset, getPieIndex(), n,
                                    sectionKey, tip, url);
                            entities.add(entity);
                        }
                    }

                    // Labels get the original plot area shortened by depth at the bottom, together
                    // with the link area computed earlier. The call sits inside the loop, so it
                    // runs once per drawn section, each time with all keys.
                    drawLabels(g2, tempDataset.getKeys(), total, new Rectangle2D.Double(originalPlotArea.getX(),
                            originalPlotArea.getY(), originalPlotArea.getWidth(), originalPlotArea.getHeight() - depth),
                            linkArea, state);
                }
            }
        }

        // Restores the caller's clip and composite before outlining the inset-trimmed bounds.
        g2.setClip(savedClip);
        g2.setComposite(originalComposite);
        drawOutline(g2, originalPlotArea);

    }

    /**
     * Chooses the key index at which the third pass starts. It returns early for sections that
     * meet one of several direction-specific tests. Otherwise it keeps the section whose
     * upper-half boundary lies closest to the vertical centre line, measured as the smallest |cos|
     * of that angle. Fewer than two non-null sections give 0.
     */
    private int findFirstSectionIndex(ArrayList sections4D) {
        int firstPass = 0;
        int numberOfKeys = sections4D.size();
        // Number of non-zero sections
        int count = 0;
        // Bound on the section count: some tests for sections that stay in the upper half apply
        // only with fewer than four sections.
        int rightSectCount = 4;
        for (int i = 0; i < numberOfKeys; i++) {
            Arc2D.Double sect = (Arc2D.Double) sections4D.get(i);
            if (sect != null) {
                count++;
            }
        }
        if (count < 2) {
            return 0; // one or no non-zero sections, the loops are irrelevant
        }
        // Smallest |cos| found so far for the current candidate. It starts at 1.0, the largest
        // possible value, so the first comparison can succeed.
        double minX = 1.0; // current minimum value of x at any point
        for (int i = 0; i < numberOfKeys; i++) {
            Arc2D.Double sect = (Arc2D.Double) sections4D.get(i);
            if (sect != null) {
                final double angleStart = sect.getAngleStart();
                final double arcAngle = sect.getAngleExtent();
                final double angleEnd = angleStart + arcAngle;

                final double startAngleSin = Math.sin(Math.toRadians(angleStart));
                final double startAngleCos = Math.cos(Math.toRadians(angleStart));
                final double endAngleSin = Math.sin(Math.toRadians(angleEnd));
                final double endAngleCos = Math.cos(Math.toRadians(angleEnd));

                // A section of 180 degrees or more that starts in the lower half and does not end
                // in the upper half passes the top of the ellipse, and it is returned at once.
                if (isBelowHorizon(angleStart) && !isAboveHorizon(angleEnd)) {
                    if (arcAngle >= 180.0 || arcAngle <= -180.0) {
                        firstPass = i;
                        return firstPass;
                    }
                }
                // Clockwise section starting in the upper left that ends right of centre or in the
                // lower left: returned at once.
                if (getDirection() == Rotation.CLOCKWISE && isAboveHorizon(angleStart) && startAngleCos < 0
                        && (endAngleCos > 0 || (endAngleSin < 0 && endAngleCos < 0))) {
                    firstPass = i;
                    return firstPass;
                }
                // Both ends in the upper half with a sweep above 180 degrees. Anticlockwise, it is
                // returned when both ends are right of centre, or, with fewer than four sections,
                // when the end is off the centre line. Clockwise, only the second rule applies.
                if (isAboveHorizon(angleStart) && isAboveHorizon(angleEnd)) {
                    if (getDirection() == Rotation.ANTICLOCKWISE) {
                        if (arcAngle > 180.0 && startAngleCos > 0 && endAngleCos > 0) {
                            firstPass = i;
                            return firstPass;
                        }
                        else if (arcAngle > 180.0 && endAngleCos < 0 && count < rightSectCount) {
                            firstPass = i;
                            return firstPass;
                        }
                        else if (arcAngle > 180.0 && endAngleCos > 0 && count < rightSectCount) {
                            firstPass = i;
                            return firstPass;
                        }
                    }
                    else {
                        if (arcAngle < -180.0 && endAngleCos > 0 && count < rightSectCount) {
                            firstPass = i;
                            return firstPass;
                        }
                        else if (arcAngle < -180.0 && endAngleCos < 0 && count < rightSectCount) {
                            firstPass = i;
                            return firstPass;
                        }
                    }
                }
                // Upper-to-lower sections: anticlockwise ones starting right of centre are
                // returned, and clockwise ones ending left of centre are dropped as candidates.
                if (isAboveHorizon(angleStart) && isBelowHorizon(angleEnd)) {
                    if (getDirection() == Rotation.ANTICLOCKWISE) {
                        if (startAngleCos > 0) {
                            if (endAngleSin < 0) {
                                firstPass = i;
                                return firstPass;
                            }
                            continue;
                        }
                    } else
                    {
                        if (endAngleCos < 0) {
                            continue;
                        }
                    }
                }
                // Anticlockwise section from the lower half into the upper left: returned at once.
                if (isBelowHorizon(angleStart) && isAboveHorizon(angleEnd) && getDirection() == Rotation.ANTICLOCKWISE) {
                    if (endAngleCos < 0) {
                        firstPass = i;
                        return firstPass;
                    }
                }
                // both in north
                if (startAngleSin < 0 && endAngleSin < 0) {
                    // Both ends in the lower half: not a candidate.
                    continue;
                }
                // west to east
                if (startAngleCos < 0 && endAngleCos < 0) {
                    // south to north in west
                    if (isBelowHorizon(angleStart) && isAboveHorizon(angleEnd) && arcAngle > 0) {
                        continue;
                    }
                    // only north to north goes on
                    if (!(isAboveHorizon(angleStart) && isAboveHorizon(angleEnd) && arcAngle < 0)) {
                        // Reached only when both ends are left of centre. Only a clockwise section
                        // with both ends in the upper half gets past this point.
                        continue;
                    }
                }
                // Clockwise section from the lower half into the upper right: returned at once.
                if (isBelowHorizon(angleStart) && isAboveHorizon(angleEnd) && arcAngle < 0 && endAngleCos > 0) {
                    firstPass = i;
                    return firstPass;
                }
                // Compares against the current candidate. If the candidate's slot is null, which
                // can happen with the initial index 0, this section takes over and minX becomes
                // the smaller of its two end |cos| values.
                Arc2D.Double temp = (Arc2D.Double) sections4D.get(firstPass);
                if (temp == null) {
                    firstPass = i;
                    minX = Math.abs(startAngleCos) < Math.abs(endAngleCos) ? Math.abs(startAngleCos) : Math
                            .abs(endAngleCos);
                } else {
                    // Start in the upper half. Clockwise, a start left of centre replaces a
                    // candidate starting right of centre outright, and if it also ends right of
                    // centre the search stops. A start right of centre is skipped against a
                    // candidate starting left.
                    if (startAngleSin > 0) {
                        final double tempStartCos = Math.cos(Math.toRadians(temp.getAngleStart()));
                        if (getDirection() == Rotation.CLOCKWISE) {
                            if (startAngleCos < 0) {
                                if (tempStartCos > 0) {
                                    firstPass = i;
                                    minX = Math.abs(startAngleCos);
                                    continue;
                                }
                                else if (endAngleCos > 0) {
                                    firstPass = i;
                                    break;
                                }
                            }
                            else if (startAngleCos > 0 && tempStartCos < 0) {
                                continue;
                            }
                        }
                        // Otherwise a start no farther from the centre line than minX wins; with
                        // <=, a tie goes to the later section.
                        if (Math.abs(startAngleCos) <= minX) {
                            firstPass = i;
                            minX = Math.abs(startAngleCos);
                            // Clockwise, a start exactly on the centre line ends the search.
                            if (getDirection() == Rotation.CLOCKWISE && minX == 0) {
                                break;
                            }
                        }
                    }
                    // End in the upper half, except for clockwise sections rising from the lower
                    // right. Anticlockwise, an end left of centre replaces a candidate ending
                    // right of centre when its |cos| is smaller. An end right of centre is skipped
                    // against a candidate ending left.
                    if (!(getDirection() == Rotation.CLOCKWISE && startAngleSin < 0 && endAngleSin > 0 && startAngleCos > 0)
                            && endAngleSin > 0) {
                        final double tempEndCos = Math.cos(Math.toRadians(temp.getAngleStart() + temp.getAngleExtent()));
                        if (getDirection() == Rotation.ANTICLOCKWISE) {
                            if (endAngleCos < 0) {
                                if (tempEndCos > 0 && Math.abs(endAngleCos) < tempEndCos) {
                                    firstPass = i;
                                    minX = Math.abs(endAngleCos);
                                    continue;
                                }
                            }
                            else if (endAngleCos > 0 && tempEndCos < 0) {
                                continue;
                            }

                        }
                        // Strictly smaller |cos| on the end is needed, so a tie keeps the earlier
                        // candidate. Anticlockwise, an end exactly on the centre line ends the
                        // search.
                        if (Math.abs(endAngleCos) < minX) {
                            firstPass = i;
                            minX = Math.abs(endAngleCos);
                            if (getDirection() == Rotation.ANTICLOCKWISE && minX == 0) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return firstPass;
    }

    /**
     * Rebuilds the order. Entries are kept from the front while each section passes a side test:
     * end cos > 0 clockwise, start cos > 0 anticlockwise, and the first non-null one kept
     * regardless. From the first failing section on, the rest are appended in reverse. Example:
     * clockwise 2,3,0,1 where section 0 first fails gives 2,3,1,0.
     */
    private int[] reorderSections(int[] sectionOrder, ArrayList sections) {
        int sectionsCount = sections.size();
        int[] order = new int[sectionsCount];
        for (int i = 0; i < sectionsCount; i++) {
            order[i] = -1;
        }
        // h starts at the length, so when no section fails the test the reverse loop below copies
        // nothing.
        int i, h;
        for (i = 0, h = sectionsCount; i < sectionsCount; i++) {
            Arc2D.Double sect = (Arc2D.Double) sections.get(sectionOrder[i]);
            if (sect != null) {
                final double angleStart = sect.getAngleStart();
                final double startCos = Math.cos(Math.toRadians(angleStart));
                final double endCos = Math.cos(Math.toRadians(angleStart + sect.getAngleExtent()));
                if (i == 0) {
                    order[i] = sectionOrder[i];
                    continue;
                }
                if (getDirection() == Rotation.CLOCKWISE && endCos > 0) {
                    order[i] = sectionOrder[i];
                    continue;
                } else if (getDirection() == Rotation.ANTICLOCKWISE && startCos > 0) {
                    order[i] = sectionOrder[i];
                    continue;
                }
                h = i;
                break;
            }
        }
        // Null sections in the tail are skipped, so the slots they free at the end of the array
        // keep -1.
        i = h;
        // the remaining sections are appended in reverse order
        for (int j = sectionsCount - 1; j >= h; j--) {
            Arc2D.Double sect = (Arc2D.Double) sections.get(sectionOrder[j]);
            if (sect != null) {
                order[i++] = sectionOrder[j];
            }
        }
        return order;
    }

    /**
     * Returns a radial face of the first non-empty entry at or after position k of the order: its
     * start face when linkStart is true, its end face otherwise. With order 2,-1,0 and k 1, the
     * scan lands on position 2 and builds a face of section 0.
     */
    private GeneralPath createLinkPath(int k, int[] sectionOrder, ArrayList sections4D, int depth, boolean linkStart) {
        // k is reused as the index of the first section found in the order
        for (; k < sectionOrder.length; k++) {
            if (sectionOrder[k] != -1) {
                k = sectionOrder[k];
                break;
            }
        }
        Arc2D.Double section = (Arc2D.Double) sections4D.get(k);

        Point2D startPt = section.getStartPoint();
        if (!linkStart) {
            startPt = section.getEndPoint();
        }
        return createRadialPath(section, startPt, depth);
    }

    /**
     * Closed four-point path: centre, centre raised by depth, outline point raised by depth,
     * outline point. With centre (100,140), depth 40 and point (180,140), it is the rectangle
     * (100,140), (100,100), (180,100), (180,140). Coordinates are narrowed to float.
     */
    private GeneralPath createRadialPath(Arc2D section, Point2D startPt, int depth) {
        GeneralPath linkStart = new GeneralPath();
        linkStart.moveTo((float) section.getCenterX(), (float) section.getCenterY());
        linkStart.lineTo((float) section.getCenterX(), (float) section.getCenterY() - depth);
        linkStart.lineTo((float) startPt.getX(), (float) startPt.getY() - depth);
        linkStart.lineTo((float) startPt.getX(), (float) startPt.getY());
        linkStart.closePath();
        return linkStart;
    }

    /**
     * Scans order from the end down to position n, skipping -1 entries, and returns true only if
     * the first entry found equals n. Example: for 2,3,1,0,-1, n 0 finds 0 at position 3 and gives
     * true, while n 2 finds 0 and gives false.
     */
    private boolean isIndexInOrder(int n, int[] order) {
        boolean isIndexInOrder = false;
        int nopSections = order.length;
        for (int m = nopSections - 1; m >= n; m--) {
            if (order[m] == -1) {
                continue;
            }
            if (order[m] == n) {
                isIndexInOrder = true;
            }
            break;
        }
        return isIndexInOrder;
    }

    /**
     * Positions past the end give false. Otherwise the entry at position k is handed to
     * isIndexInOrder, which tells whether it is the last section in the order.
     */
    private boolean isTailSection(int k, int[] numPattern) {
        boolean isTailExits = false;
        if (k < numPattern.length) {
            isTailExits = isIndexInOrder(numPattern[k], numPattern);
        }
        return isTailExits;
    }

    /**
     * Repaints half of one section's wall strip. firstSection is a key index, curve picks the
     * second half of the sweep (else the first half), and left picks the drawBottom true strip. An
     * exploded section switches to its own bands through computeExplodedAreas, which overwrites
     * explodedTopArea and explodedBottomArea.
     */
    private void drawLinkedSection(Graphics2D g2, int firstSection, int[] sectionOrder, ArrayList sections4D,
            PiePlotState state, int depth, Area topArea, Area bottomArea, boolean left, boolean curve) {
        Arc2D.Double section = (Arc2D.Double) sections4D.get(firstSection);
        Comparable key1 = getSectionKey(firstSection);
        Rectangle2D kk = state.getPieArea();
        Area top = topArea;
        Area bottom = bottomArea;

        if (getExplodePercent(key1) != 0.0) // if the section is exploded
        {
            computeExplodedAreas(new Rectangle2D.Double(section.getX(), section.getY(), section.getWidth(), section
                    .getHeight()), depth);
            kk = state.getExplodedPieArea();

            top = explodedTopArea;
            bottom = explodedBottomArea;
        }

        // Works on a clone, so the arc stored in sections4D keeps its angles. Example: start 90
        // and extent -120 with curve true give start 30 and extent -60.
        Arc2D.Double sect1 = (Arc2D.Double) section.clone();

        if (curve) {
            sect1.setAngleStart(section.getAngleStart() + section.getAngleExtent() / 2);
            sect1.setAngleExtent(section.getAngleExtent() / 2);
        }

        else {
            sect1.setAngleExtent(section.getAngleExtent() / 2);
        }

        if (left) {
            drawSectionSide(g2, kk, sect1, top, bottom, key1, true);
        } else {
            drawSectionSide(g2, kk, sect1, top, bottom, key1, false);
        }

    }

    /**
     * Scratch value for drawSectionLinks: first the position of the last non-empty order entry,
     * then the key index stored there.
     */
    private int lastSection = 0;

    /**
     * Paints the radial faces, and in one case the back strip, of the last section in the order.
     * It is called for the first item, so later items in the pass paint over what it draws.
     */
    private void drawSectionLinks(Graphics2D g2, int[] sectionOrder, ArrayList sections4D, Rectangle2D pieArea,
            int depth, Area topArea, Area bottomArea) {

        lastSection = 0;
        int length = sectionOrder.length;
        for (int k = length - 1; k >= 0; k--) {
            int temp = sectionOrder[k];
            if (temp != -1) {
                lastSection = k;
                break;
            }
        }
        // Returns when the last non-empty entry is at position 0, or when no entry is filled.
        if (lastSection == 0) {
            return;
        }
        lastSection = sectionOrder[lastSection];
        Arc2D.Double section4 = (Arc2D.Double) sections4D.get(lastSection);
        if (section4 == null)
            return;
        double startAngle = section4.getAngleStart();
        double startSin = Math.sin(Math.toRadians(startAngle));
        double startCos = Math.cos(Math.toRadians(startAngle));

        double endAngle = startAngle + section4.getAngleExtent();
        double endSin = Math.sin(Math.toRadians(endAngle));
        double endCos = Math.cos(Math.toRadians(endAngle));

        Comparable key4 = getSectionKey(lastSection);

        // Anticlockwise: a start in the upper right draws the back strip (using exploded bands for
        // an exploded section) and the start face. A start left of centre draws the start face,
        // and an end in the lower left draws the end face; several of these can apply.
        if (getDirection() == Rotation.ANTICLOCKWISE) {
            if (startSin > 0 && startCos > 0) {
                Area top = topArea;
                Area bottom = bottomArea;

                if (getExplodePercent(key4) != 0.0) {
                    computeExplodedAreas(new Rectangle2D.Double(section4.getX(), section4.getY(), section4.getWidth(),
                            section4.getHeight()), depth);
                    top = explodedTopArea;
                    bottom = explodedBottomArea;

                }

                drawSectionSide(g2, pieArea, section4, top, bottom, key4, false);
                GeneralPath linkStart = createRadialPath(section4, section4.getStartPoint(), depth);
                fillSectionShape(g2, linkStart, key4);

            }

            if (startCos < 0) {
                GeneralPath linkStart = createRadialPath(section4, section4.getStartPoint(), depth);
                fillSectionShape(g2, linkStart, key4);

            }

            if (endSin < 0 && endCos < 0) {
                GeneralPath linkEnd = createRadialPath(section4, section4.getEndPoint(), depth);
                fillSectionShape(g2, linkEnd, key4);
            }

        }

        // Clockwise: a start left of centre draws the end face, a start in the lower left draws
        // the start face, and an end in the lower right draws both faces.
        if (getDirection() == Rotation.CLOCKWISE) {
            if (startCos < 0) {
                GeneralPath linkEnd = createRadialPath(section4, section4.getEndPoint(), depth);
                fillSectionShape(g2, linkEnd, key4);
            }

            if (startSin < 0 && startCos < 0) {
                GeneralPath linkStart = createRadialPath(section4, section4.getStartPoint(), depth);
                fillSectionShape(g2, linkStart, key4);

            }

            if (endSin < 0 && endCos > 0) {
                GeneralPath clearLinkStart = createRadialPath(section4, section4.getStartPoint(), depth);
                fillSectionShape(g2, clearLinkStart, key4);
                GeneralPath clearLinkEnd = createRadialPath(section4, section4.getEndPoint(), depth);
                fillSectionShape(g2, clearLinkEnd, key4);
            }
        }

    }

    /**
     * Paints the part of a wall band a section covers. Vertical strips of plotArea's height,
     * bounded by the x of the section's start and end points, are intersected with top when
     * drawBottom is true and with bottom when false. Example: clockwise from -30 to -150 with
     * centre x 200 and horizontal radius 100 gives a strip from x 113.4 to 286.6.
     */
    private void drawSectionSide(Graphics2D g2, Rectangle2D plotArea, Arc2D section, Area top, Area bottom,
            Comparable key, boolean drawBottom) {

        double startAngle = section.getAngleStart();
        double arcAngle = section.getAngleExtent();
        double endAngle = startAngle + arcAngle;
        Paint paint = lookupSectionPaint(key);
        Paint linkPaint = lookupSectionOutlinePaint(key);

        // The outline stroke is set for every branch; paints are set by the branches that fill
        // directly or by the section renderer.
        g2.setStroke(lookupSectionOutlineStroke(key));

        if (arcAngle < 0) {// Clock wise

            if (isBelowHorizon(startAngle)) {
                if (!isAboveHorizon(endAngle)) {
                    // Under 180 degrees with both ends not in the upper half, only the strip
                    // between the two points is painted, and only for drawBottom true.
                    if (arcAngle > -180) {
                        if (drawBottom) {
                            Area tempTop2 = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea
                                    .getY(), section.getStartPoint().getX() - section.getEndPoint().getX(), plotArea
                                    .getHeight()));
                            fillSectionArea(g2, tempTop2, top, key);
                        }

                    } else { // Calculate Top 2 portions
                        // From 180 degrees on, the top band left of the start point and right of
                        // the end point is filled and, if outlines are visible, outlined. The
                        // other flag hands the whole bottom band to outlineSectionShape.
                        if (drawBottom) {
                            Area tempTop2 = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(),
                                    section.getStartPoint().getX() - plotArea.getX(), plotArea.getHeight()));
                            tempTop2.intersect(top);

                            Area tempTop4 = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea
                                    .getY(), plotArea.getMaxX() - section.getEndPoint().getX(), plotArea.getHeight()));
                            tempTop4.intersect(top);
                            g2.setPaint(paint);
                            g2.fill(tempTop2);
                            g2.fill(tempTop4);
                            if (getSectionOutlinesVisible()) {
                                g2.setPaint(linkPaint);
                                g2.draw(tempTop2);
                                g2.draw(tempTop4);
                            }
                        } else {
                            outlineSectionShape(g2, bottom, key);
                        }
                    }
                }
                else {
                    // Lower start, upper end: the bottom band left of the end point for drawBottom
                    // false, the top band left of the start point for drawBottom true.
                    if (!drawBottom) {
                        Area tmp3 = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(), section
                                .getEndPoint().getX()
                                - plotArea.getX(), plotArea.getHeight()));
                        fillSectionArea(g2, tmp3, bottom, key);

                    } else {
                        Area tmp2 = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(), section
                                .getStartPoint().getX() - plotArea.getX(), plotArea.getHeight()));
                        fillSectionArea(g2, tmp2, top, key);

                    }
                }
            }

            else if (!isBelowHorizon(endAngle)) {
                // Neither end in the lower half. Under 180 degrees, only the bottom band between
                // the points, for drawBottom false. From 180 on, the bottom band right of the
                // start and left of the end, with the whole top band outlined for the other flag.
                if (arcAngle > -180) {
                    if (!drawBottom) {
                        Area tmp = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea.getY(),
                                section.getEndPoint().getX() - section.getStartPoint().getX(), plotArea.getHeight()));
                        fillSectionArea(g2, tmp, bottom, key);
                    }

                }
                else {
                    if (!drawBottom) {
                        Area tempBottom4 = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea
                                .getY(), plotArea.getMaxX() - section.getStartPoint().getX(), plotArea.getHeight()));
                        tempBottom4.intersect(bottom);

                        Area tempBottom2 = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(), section
                                .getEndPoint().getX()
                                - plotArea.getX(), plotArea.getHeight()));
                        tempBottom2.intersect(bottom);
                        g2.setPaint(paint);
                        g2.fill(tempBottom4);
                        g2.fill(tempBottom2);
                        if (getSectionOutlinesVisible()) {
                            g2.setPaint(linkPaint);
                            g2.draw(tempBottom4);
                            g2.draw(tempBottom2);
                        }
                    } else {
                        outlineSectionShape(g2, top, key);
                    }
                }
            }
            else {
                // Upper start, lower end: the bottom band right of the start point, or the top
                // band right of the end point.
                if (!drawBottom) {
                    Area tmp = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea.getY(),
                            plotArea.getMaxX() - section.getStartPoint().getX(), plotArea.getHeight()));
                    fillSectionArea(g2, tmp, bottom, key);
                } else {
                    Area tempTop3 = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea.getY(),
                            plotArea.getMaxX() - section.getEndPoint().getX(), plotArea.getHeight()));
                    fillSectionArea(g2, tempTop3, top, key);
                }
            }
        }
        // Counter clock wise
        else if (arcAngle > 0) {
            // Anticlockwise sweeps mirror the clockwise branches, with left and right exchanged. A
            // sweep of zero degrees paints nothing.
            if (isBelowHorizon(startAngle)) {
                if (!isAboveHorizon(endAngle)) {
                    if (arcAngle < 180) {
                        if (drawBottom) {
                            Area tempTop2 = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea
                                    .getY(), section.getEndPoint().getX() - section.getStartPoint().getX(), plotArea
                                    .getHeight()));
                            fillSectionArea(g2, tempTop2, top, key);
                        }

                    } else { // Calculate Top 2 portions
                        if (drawBottom) {
                            Area tempTop4 = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea
                                    .getY(), plotArea.getMaxX() - section.getStartPoint().getX(), plotArea.getHeight()));
                            tempTop4.intersect(top);
                            Area tempTop2 = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(), section
                                    .getEndPoint().getX()
                                    - plotArea.getX(), plotArea.getHeight()));
                            tempTop2.intersect(top);
                            g2.setPaint(paint);
                            g2.fill(tempTop4);
                            g2.fill(tempTop2);
                            if (getSectionOutlinesVisible()) {
                                g2.setPaint(linkPaint);
                                g2.draw(tempTop4);
                                g2.draw(tempTop2);
                            }
                        } else {
                            outlineSectionShape(g2, bottom, key);
                        }
                    }
                }
                else {
                    if (!drawBottom) {
                        Area tmp2 = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea.getY(),
                                plotArea.getMaxX() - section.getEndPoint().getX(), plotArea.getHeight()));
                        fillSectionArea(g2, tmp2, bottom, key);
                    } else {
                        Area tmp3 = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea.getY(),
                                plotArea.getMaxX() - section.getStartPoint().getX(), plotArea.getHeight()));
                        fillSectionArea(g2, tmp3, top, key);
                    }
                }
            }
            else if (!isBelowHorizon(endAngle)) {
                if (arcAngle < 180) {
                    if (!drawBottom) {
                        Area tmp = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea.getY(),
                                section.getStartPoint().getX() - section.getEndPoint().getX(), plotArea.getHeight()));
                        fillSectionArea(g2, tmp, bottom, key);
                    }
                } else {
                    if (!drawBottom) {
                        Area tmp2 = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(), section
                                .getStartPoint().getX()
                                - plotArea.getX(), plotArea.getHeight()));
                        tmp2.intersect(bottom);
                        Area tmp4 = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea.getY(),
                                plotArea.getMaxX() - section.getEndPoint().getX(), plotArea.getHeight()));
                        tmp4.intersect(bottom);
                        g2.setPaint(paint);
                        g2.fill(tmp2);
                        g2.fill(tmp4);
                        if (getSectionOutlinesVisible()) {
                            g2.setPaint(linkPaint);
                            g2.draw(tmp2);
                            g2.draw(tmp4);
                        }
                    } else {
                        outlineSectionShape(g2, top, key);
                    }
                }
            }
            else {
                if (!drawBottom) {
                    Area tmp = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(), section
                            .getStartPoint().getX()
                            - plotArea.getX(), plotArea.getHeight()));
                    fillSectionArea(g2, tmp, bottom, key);
                } else {
                    Area tempTop3 = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(), section
                            .getEndPoint().getX()
                            - plotArea.getX(), plotArea.getHeight()));
                    fillSectionArea(g2, tempTop3, top, key);

                }
            }
        }
    }

    /**
     * Clips subArea in place to containingArea when one is given, then passes it to
     * outlineSectionShape. Callers pass freshly built strips, so the in-place change is not seen
     * elsewhere.
     */
    private void fillSectionArea(Graphics2D g2, Area subArea, Area containingArea, Comparable key) {
        if (containingArea != null)
            subArea.intersect(containingArea);
        outlineSectionShape(g2, subArea, key);
    }

    /**
     * Passes the shape to the section renderer's drawSectionShape with true as the last argument.
     * outlineSectionShape below passes false.
     */
    private void fillSectionShape(Graphics2D g2, Shape linkStart, Comparable key) {
        getSectionRenderer().drawSectionShape(g2, this, key, linkStart, true);
    }

    /**
     * Same renderer call as fillSectionShape, with false as the last argument.
     */
    private void outlineSectionShape(Graphics2D g2, Shape shape, Comparable key) {
        getSectionRenderer().drawSectionShape(g2, this, key, shape, false);
    }

    // classifies the position of a section's sides relative to the horizon and
    // optionally removes the covered parts from the depth areas
    private int classifySectionSide(Graphics2D g2, Rectangle2D plotArea, Arc2D section, Area top, Area bottom,
            boolean isStart, boolean drawBottom, boolean topDepthElement) {
        // Clockwise codes: 1 and 2 for both ends not in the upper half (2 from 180 degrees on), 3
        // and 4 lower to upper, 5 and 6 neither end in the lower half, 7 and 8 upper to lower.
        // Anticlockwise 11 to 18 follow the same order; anything else gives -1. The drawBottom
        // query yields 3, 5, 7, 13, 15, 17 and the isStart query 1, 4, 8, 11, 14, 18.
        double startAngle = section.getAngleStart();
        double arcAngle = section.getAngleExtent();
        double endAngle = startAngle + arcAngle;

        if (arcAngle < 0)// Clock wise
        {
            if (isBelowHorizon(startAngle)) {
                if (!isAboveHorizon(endAngle)) {
                    // Codes 2, 6, 12 and 16 are returned whatever the flags are. With
                    // topDepthElement true, two strips are subtracted from one gray copy and the
                    // whole other band from the other copy, so draw must have set both copies
                    // first.
                    if (arcAngle <= -180) {
                        Area tempTop2 = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(),
                                section.getStartPoint().getX() - plotArea.getX(), plotArea.getHeight()));
                        if (topDepthElement) {
                            tempTop2.intersect(top);
                            this.topSectionArea.subtract(tempTop2);
                        }
                        Area tempTop4 = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea
                                .getY(), plotArea.getMaxX() - section.getEndPoint().getX(), plotArea.getHeight()));
                        if (topDepthElement) {
                            tempTop4.intersect(top);
                            this.topSectionArea.subtract(tempTop4);
                        }
                        if (topDepthElement) {
                            this.bottomSectionArea.subtract(bottom);
                        }
                        return 2;
                    }
                    // isStart query: the top band between the two points is cut from
                    // topSectionArea when topDepthElement is true. A drawBottom query in this case
                    // reaches no return here and ends with -1.
                    if (isStart) {
                        Area tempTop2 = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea
                                .getY(), section.getStartPoint().getX() - section.getEndPoint().getX(), plotArea
                                .getHeight()));
                        if (topDepthElement) {
                            tempTop2.intersect(top);
                            this.topSectionArea.subtract(tempTop2);
                        }
                        return 1;
                    }
                }
                else {
                    // drawBottom codes intersect their strip with bottom and cut it from
                    // bottomSectionArea. isStart codes use top and topSectionArea.
                    if (drawBottom) {
                        Area tmp2 = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(), section
                                .getEndPoint().getX() - plotArea.getX(), plotArea.getHeight()));
                        if (topDepthElement) {
                            tmp2.intersect(bottom);
                            this.bottomSectionArea.subtract(tmp2);
                        }
                        return 3;
                    }
                    if (isStart) {
                        Area tmp = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(), section
                                .getStartPoint().getX()
                                - plotArea.getX(), plotArea.getHeight()));
                        if (topDepthElement) {
                            tmp.intersect(top);
                            this.topSectionArea.subtract(tmp);
                        }
                        return 4;
                    }
                }
            }

            else if (!isBelowHorizon(endAngle)) {
                // Both ends not in the lower half and 180 degrees or more: bottom strips right of
                // the start and left of the end, plus the whole top band.
                if (arcAngle <= -180) {
                    Area tempBottom2 = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea
                            .getY(), plotArea.getMaxX() - section.getStartPoint().getX(), plotArea.getHeight()));
                    if (topDepthElement) {
                        tempBottom2.intersect(bottom);
                        bottomSectionArea.subtract(tempBottom2);
                    }
                    Area tempBottom4 = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(), section
                            .getEndPoint().getX()
                            - plotArea.getX(), plotArea.getHeight()));
                    if (topDepthElement) {
                        tempBottom4.intersect(bottom);
                        bottomSectionArea.subtract(tempBottom4);
                    }
                    if (topDepthElement) {
                        topSectionArea.subtract(top);
                    }
                    return 6;
                }
                // Under 180 degrees only the drawBottom query gets a code (5). An isStart query
                // falls through to -1.
                if (drawBottom) {
                    Area tmp2 = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea.getY(),
                            section.getEndPoint().getX() - section.getStartPoint().getX(), plotArea.getHeight()));
                    if (topDepthElement) {
                        tmp2.intersect(bottom);
                        this.bottomSectionArea.subtract(tmp2);
                    }
                    return 5;
                }
            }
            else {
                // Upper start, lower end: strip right of the start point against bottom for code
                // 7, strip right of the end point against top for code 8.
                if (drawBottom) {
                    Area tempTop3 = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea.getY(),
                            plotArea.getMaxX() - section.getStartPoint().getX(), plotArea.getHeight()));
                    if (topDepthElement) {
                        tempTop3.intersect(bottom);
                        bottomSectionArea.subtract(tempTop3);
                    }
                    return 7;
                }
                if (isStart) {
                    Area tempTop3 = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea.getY(),
                            plotArea.getMaxX() - section.getEndPoint().getX(), plotArea.getHeight()));
                    if (topDepthElement) {
                        tempTop3.intersect(top);
                        topSectionArea.subtract(tempTop3);
                    }
                    return 8;
                }
            }
        } else // Counter clock wise
        if (arcAngle > 0) {
            if (isBelowHorizon(startAngle)) {
                if (!isAboveHorizon(endAngle)) {
                    // Anticlockwise branches repeat the clockwise ones with mirrored strips and
                    // codes raised by ten.
                    if (arcAngle >= 180) {
                        Area tempTop4Top = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea
                                .getY(), plotArea.getMaxX() - section.getStartPoint().getX(), plotArea.getHeight()));
                        if (topDepthElement) {
                            tempTop4Top.intersect(top);
                            this.topSectionArea.subtract(tempTop4Top);
                        }
                        Area tempTop2Top = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(), section
                                .getEndPoint().getX() - plotArea.getX(), plotArea.getHeight()));
                        if (topDepthElement) {
                            tempTop2Top.intersect(top);
                            this.topSectionArea.subtract(tempTop2Top);
                        }
                        if (topDepthElement) {
                            bottomSectionArea.subtract(bottom);
                        }
                        return 12;
                    }
                    if (isStart) {
                        Area tempTop2 = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea
                                .getY(), section.getEndPoint().getX() - section.getStartPoint().getX(), plotArea
                                .getHeight()));
                        if (topDepthElement) {
                            tempTop2.intersect(top);
                            this.topSectionArea.subtract(tempTop2);
                        }
                        return 11;
                    }
                }
                else {
                    if (drawBottom) {
                        Area tmp2 = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea.getY(),
                                plotArea.getMaxX() - section.getEndPoint().getX(), plotArea.getHeight()));
                        if (topDepthElement) {
                            tmp2.intersect(bottom);
                            this.bottomSectionArea.subtract(tmp2);
                        }
                        return 13;
                    }
                    if (isStart) {
                        Area tmp3 = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea.getY(),
                                plotArea.getMaxX() - section.getStartPoint().getX(), plotArea.getHeight()));
                        if (topDepthElement) {
                            tmp3.intersect(top);
                            this.topSectionArea.subtract(tmp3);
                        }
                        return 14;
                    }
                }
            }
            else if (!isBelowHorizon(endAngle)) {
                if (arcAngle >= 180) {
                    Area tempBottom2 = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(), section
                            .getStartPoint().getX()
                            - plotArea.getX(), plotArea.getHeight()));
                    if (topDepthElement) {
                        tempBottom2.intersect(bottom);
                        bottomSectionArea.subtract(tempBottom2);
                    }
                    Area tempBottom4 = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea.getY(),
                            plotArea.getMaxX() - section.getEndPoint().getX(), plotArea.getHeight()));
                    if (topDepthElement) {
                        tempBottom4.intersect(bottom);
                        bottomSectionArea.subtract(tempBottom4);
                    }
                    if (topDepthElement) {
                        topSectionArea.subtract(top);
                    }
                    return 16;
                }
                if (drawBottom) {
                    Area tmp2 = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea.getY(),
                            section.getStartPoint().getX() - section.getEndPoint().getX(), plotArea.getHeight()));
                    if (topDepthElement) {
                        tmp2.intersect(bottom);
                        this.bottomSectionArea.subtract(tmp2);
                    }
                    return 15;
                }
            }
            else {
                if (drawBottom) {
                    Area tmp = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(), section
                            .getStartPoint().getX()
                            - plotArea.getX(), plotArea.getHeight()));
                    if (topDepthElement) {
                        tmp.intersect(bottom);
                        this.bottomSectionArea.subtract(tmp);
                    }
                    return 17;
                }
                if (isStart) {
                    Area tempTop3 = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(), section
                            .getEndPoint().getX()
                            - plotArea.getX(), plotArea.getHeight()));
                    if (topDepthElement) {
                        tempTop3.intersect(top);
                        topSectionArea.subtract(tempTop3);
                    }
                    return 18;
                }
            }
        }
        return -1;
    }

    /**
     * Builds the two bands for a section whose lower face has the given bounds and whose upper
     * face sits depth higher, the same way draw builds topArea and bottomArea. explodedTopArea
     * gets the outline minus the upper face, explodedBottomArea the outline minus the lower face;
     * each call replaces both fields.
     */
    private void computeExplodedAreas(Rectangle2D bounds, int depth) {
        Ellipse2D topFigure = new Ellipse2D.Double(bounds.getX(), bounds.getY() - depth, bounds.getWidth(), bounds
                .getHeight());
        Ellipse2D bottomFigure = new Ellipse2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds
                .getHeight());

        Rectangle2D.Double areaVer = new Rectangle2D.Double(topFigure.getX(), topFigure.getCenterY(), bounds
                .getWidth(), bottomFigure.getMaxY() - topFigure.getCenterY());
        Rectangle2D.Double areaHor = new Rectangle2D.Double(bounds.getX(), topFigure.getY(), bounds.getWidth(),
                bottomFigure.getCenterY() - topFigure.getY());

        Area topEllipseArea = new Area(topFigure);
        topEllipseArea.add(new Area(areaVer));
        Area bottomEllipseArea = new Area(bottomFigure);
        bottomEllipseArea.add(new Area(areaHor));
        Area middleArea = new Area(topEllipseArea);
        middleArea.intersect(bottomEllipseArea);
        explodedTopArea = new Area(middleArea);
        explodedTopArea.subtract(new Area(topFigure));
        explodedBottomArea = new Area(middleArea);
        explodedBottomArea.subtract(new Area(bottomFigure));
    }

    /**
     * Returns the plot's display name from the inherited localization resources.
     */
    @Override
    public String getPlotType() {
        return localizationResources.getString("Pie_3D_Plot");
    }

    /**
     * sin < 0 means the lower half of the ellipse on screen, since Arc2D angles grow
     * counter-clockwise as seen on screen. 0 and 180 degrees count as neither below nor above.
     */
    private boolean isBelowHorizon(double degreeAngle) {
        return Math.sin(Math.toRadians(degreeAngle)) < 0;
    }

    /**
     * sin > 0 means the upper half on screen, e.g. 90 degrees is the top point of the ellipse.
     */
    private boolean isAboveHorizon(double degreeAngle) {
        return Math.sin(Math.toRadians(degreeAngle)) > 0;
    }
}
