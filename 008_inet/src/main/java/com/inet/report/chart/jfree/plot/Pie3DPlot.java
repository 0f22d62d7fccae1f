/*
 * Paints a pie chart as a tilted disc with a side wall, extending LabelledPiePlot. draw lays out
 * the pie and builds one bottom-level arc per key. It then paints the bottom wedges and a grey
 * wall, and walks the sections in the order that findStartSection and orderSections give. For each
 * section it picks wall pieces from the codes classifySectionSides returns, and it ends with the
 * top faces, entities and labels. The side-area fields are per-call copies that
 * classifySectionSides trims. buildExplodedAreas overwrites the exploded-area fields, so it must
 * run before they reach drawSectionSides.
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
import java.awt.Stroke;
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
 * Pie plot drawn with a three dimensional look, including the side walls of the sections.
 */
public class Pie3DPlot extends LabelledPiePlot {
   /**
    * Wall height as a fraction of the pie area's height. draw takes (int) (height * depthRatio),
    * so a pie area 200 pixels high gets a 40 pixel wall. One 4 pixels high gets none, since 0.8
    * truncates to 0.
    */
   private double depthRatio = 0.2d;
   /**
    * Front wall area of the latest draw call, cloned from the local visibleSide. For each exploded
    * section, classifySectionSides with update set subtracts the wall under the section's
    * unexploded place. When any section is exploded, draw fills what remains in grey, so the grey
    * wall leaves that place open.
    */
   private Area visibleSideArea = null;
   /**
    * Back wall counterpart of visibleSideArea, cloned from the local hiddenSide and trimmed the
    * same way. An exploded section of at least 180 degrees that starts in the lower half and does
    * not end in the upper half removes all of it.
    */
   private Area hiddenSideArea = null;

   /**
    * Circular mode is switched off. Unless it is changed later, draw keeps the link area's own
    * width and height instead of squaring it to the smaller side, so a wide area gets an
    * elliptical pie.
    */
   public Pie3DPlot(PieDataset pieDataset) {
      super(pieDataset);
      setCircular(false, false);
   }

   /**
    * Lays out the areas, then paints in layers: bottom wedges, grey wall, per-section wall pieces
    * in draw order, then top faces with their entities and labels. Later fills overwrite earlier
    * ones, so the order of these passes decides which piece shows where pieces overlap. It returns
    * early for an empty dataset, for more keys than the area is pixels wide, and for a negative
    * depth.
    */
   @Override
   public void draw(Graphics2D graphics2D, Rectangle2D rectangle2D, Point2D point2D, PlotState plotState, PlotRenderingInfo plotRenderingInfo) {
      // trim changes the passed rectangle itself, so from here on rectangle2D is the area inside
      // the insets, for the caller as well.
      getInsets().trim(rectangle2D);
      // Copy of the trimmed area. At the end it receives the outline and, shortened by the wall
      // depth, serves as the label area.
      Rectangle2D originalArea = (Rectangle2D) rectangle2D.clone();
      if (plotRenderingInfo != null) {
         plotRenderingInfo.setPlotArea(rectangle2D);
         plotRenderingInfo.setDataArea(rectangle2D);
      }
      // The caller's clip is put back on the no-data exit and at the normal end. Meanwhile all
      // painting is clipped to the trimmed plot area.
      Shape clip = graphics2D.getClip();
      graphics2D.clip(rectangle2D);
      double interiorGap = getInteriorGap();
      // Extra horizontal room for labels, as a fraction of the width: label gap, widest label and
      // link margin added together. Without a label generator nothing is reserved and only the
      // interior gap narrows the pie.
      double labelReserve = 0.0d;
      if (getLabelGenerator() != null) {
         labelReserve = getLabelGap() + getMaximumLabelWidth() + getLabelLinkMargin();
      }
      // Worked example for an area at the origin: 400 by 300 with interior gap 0.1 and no labels
      // gives gapWidth 40 and gapHeight 30. The link area then starts at (20, 15) and measures 360
      // by 270. Label room widens only the horizontal gap.
      double gapWidth = rectangle2D.getWidth() * (interiorGap + labelReserve);
      double gapHeight = rectangle2D.getHeight() * interiorGap;
      double linkX = rectangle2D.getX() + gapWidth / 2.0d;
      double linkY = rectangle2D.getY() + gapHeight / 2.0d;
      double linkWidth = rectangle2D.getWidth() - gapWidth;
      double linkHeight = rectangle2D.getHeight() - gapHeight;
      // Circular mode squares the link area around its old centre. With 360 by 270 the radius is
      // 135, linkX becomes (20 + 20 + 360) / 2 - 135 = 65 and linkY stays 15, giving 270 by 270.
      if (isCircular()) {
         double radius = Math.min(linkWidth, linkHeight) / 2.0d;
         linkX = (linkX + linkX + linkWidth) / 2.0d - radius;
         linkY = (linkY + linkY + linkHeight) / 2.0d - radius;
         linkWidth = 2.0d * radius;
         linkHeight = 2.0d * radius;
      }
      // The state receives the pie geometry set below. It is later handed to drawLabels and
      // drawSeamSection, and drawSeamSection reads the pie areas back from it.
      PiePlotState state = initialise(graphics2D, rectangle2D, this, null, plotRenderingInfo);
      // The link margin shrinks the link area by half its share on each side. A margin of 0.025 on
      // 360 by 270 gives 9 and 6.75, so explodedPieArea is 351 by 263.25 around the same centre.
      double marginWidth = linkWidth * getLabelLinkMargin();
      double marginHeight = linkHeight * getLabelLinkMargin();
      Rectangle2D explodedPieArea = new Rectangle2D.Double(linkX + marginWidth / 2.0d, linkY + marginHeight / 2.0d, linkWidth - marginWidth, linkHeight - marginHeight);
      state.setExplodedPieArea(explodedPieArea);
      // The pie area leaves room for the largest explosion. With a maximum of 0.25 the ratio is
      // 0.25 / 1.25 = 0.2, so a 300 pixel wide exploded area holds a 240 pixel wide pie centred in
      // it. With no explosion the ratio is 0 and both areas are equal.
      double maximumExplodePercent = getMaximumExplodePercent();
      double explodeRatio = maximumExplodePercent / (1.0d + maximumExplodePercent);
      double explodeWidth = explodedPieArea.getWidth() * explodeRatio;
      double explodeHeight = explodedPieArea.getHeight() * explodeRatio;
      Rectangle2D pieArea = new Rectangle2D.Double(explodedPieArea.getX() + explodeWidth / 2.0d, explodedPieArea.getY() + explodeHeight / 2.0d, explodedPieArea.getWidth() - explodeWidth,
            explodedPieArea.getHeight() - explodeHeight);
      // height of the side wall of the pie
      int depth = (int) (pieArea.getHeight() * this.depthRatio);
      // The label link area is the link area without a strip of wall depth at the bottom.
      Rectangle2D.Double linkArea = new Rectangle2D.Double(linkX, linkY, linkWidth, linkHeight - depth);
      state.setLinkArea(linkArea);
      state.setPieArea(pieArea);
      // The centre and radii stored in the state describe the top ellipse, not the whole pie area.
      // For a 240 by 200 pie area with depth 40, the centre lies 20 pixels above the area's centre
      // and the vertical radius is (200 - 40) / 2 = 80.
      state.setPieCenterX(pieArea.getCenterX());
      state.setPieCenterY(pieArea.getCenterY() - depth / 2.0d);
      state.setPieWRadius(pieArea.getWidth() / 2.0d);
      state.setPieHRadius((pieArea.getHeight() - depth) / 2.0d);
      drawBackground(graphics2D, rectangle2D);
      PieDataset pieDataset = getDataset();
      // A null dataset, or one DatasetUtilities judges empty, only gets the no-data message, the
      // restored clip and the outline.
      if (DatasetUtilities.isEmptyOrNull(getDataset())) {
         drawNoDataMessage(graphics2D, rectangle2D);
         graphics2D.setClip(clip);
         drawOutline(graphics2D, rectangle2D);
         return;
      }
      // When there are more keys than pixels across the area, a centred text replaces the chart,
      // for example for 500 keys in a 400 pixel wide area.
      if (pieDataset.getKeys().size() > rectangle2D.getWidth()) {
         String str = "Too many elements";
         Font font = new Font("dialog", 1, 10);
         graphics2D.setFont(font);
         int stringWidth = graphics2D.getFontMetrics(font).stringWidth(str);
         graphics2D.drawString(str, (int) (rectangle2D.getX() + (rectangle2D.getWidth() - stringWidth) / 2.0d), (int) (rectangle2D.getY() + rectangle2D.getHeight() / 2.0d));
         return;
      }
      if (isCircular()) {
         double radius = Math.min(rectangle2D.getWidth(), rectangle2D.getHeight()) / 2.0d;
         new Rectangle2D.Double(rectangle2D.getCenterX() - radius, rectangle2D.getCenterY() - radius, 2.0d * radius, 2.0d * radius);
      }
      List keys = pieDataset.getKeys();
      if (keys.size() == 0) {
         return;
      }
      double pieX = pieArea.getX();
      double pieY = pieArea.getY();
      // The previous composite is kept and put back at the end. Until then every fill is blended
      // using the foreground alpha.
      Composite composite = graphics2D.getComposite();
      graphics2D.setComposite(AlphaComposite.getInstance(3, getForegroundAlpha()));
      // Sum that turns values into angles. Each section's angles divide its running position by
      // this total.
      double total = DatasetUtilities.calculatePieDatasetTotal(pieDataset);
      double runningTotal = 0.0d;
      // Depth is negative only when the pie area has negative height, and drawing stops there.
      if (depth < 0) {
         return;
      }
      // topEllipse is the top face and bottomEllipse the same ellipse moved down by depth. Adding
      // rectangles between the centre lines and intersecting gives the outline of the whole disc.
      // Removing the top face leaves the front wall below it (visibleSide), and removing the
      // bottom face leaves the band above the bottom face (hiddenSide). For a 240 by 200 pie area
      // with depth 40, the ellipses span y 0 to 160 and 40 to 200 relative to the area.
      Ellipse2D topEllipse = new Ellipse2D.Double(pieArea.getX(), pieArea.getY(), pieArea.getWidth(), pieArea.getHeight() - depth);
      Ellipse2D bottomEllipse = new Ellipse2D.Double(pieArea.getX(), pieArea.getY() + depth, pieArea.getWidth(), pieArea.getHeight() - depth);
      Rectangle2D.Double lowerRect = new Rectangle2D.Double(topEllipse.getX(), topEllipse.getCenterY(), pieArea.getWidth(), bottomEllipse.getMaxY() - topEllipse.getCenterY());
      Rectangle2D.Double upperRect = new Rectangle2D.Double(pieArea.getX(), topEllipse.getY(), pieArea.getWidth(), bottomEllipse.getCenterY() - topEllipse.getY());
      Area topShape = new Area(topEllipse);
      topShape.add(new Area(lowerRect));
      Area bottomShape = new Area(bottomEllipse);
      bottomShape.add(new Area(upperRect));
      Area commonArea = new Area(topShape);
      commonArea.intersect(bottomShape);
      Area visibleSide = new Area(commonArea);
      visibleSide.subtract(new Area(topEllipse));
      Area hiddenSide = new Area(commonArea);
      hiddenSide.subtract(new Area(bottomEllipse));
      // The fields get clones, so classifySectionSides can trim them for exploded sections while
      // the locals stay whole for the per-section pieces.
      this.visibleSideArea = (Area) visibleSide.clone();
      this.hiddenSideArea = (Area) hiddenSide.clone();
      // One entry per key in key order, null where no wedge is drawn. An entry's index therefore
      // equals its key's index, and getSectionKey and keys.get are later called with these
      // indexes.
      ArrayList arcs = new ArrayList();
      int keyIndex = 0;
      for (Comparable comparable : (List<Comparable>) keys) {
         Number value = pieDataset.getValue(comparable);
         // A null or non-positive value gets a null entry and skips the runningTotal update. The
         // next section therefore starts where the previous one ended.
         if (value == null) {
            arcs.add(null);
            continue;
         }
         double doubleValue = value.doubleValue();
         if (doubleValue <= 0.0d) {
            arcs.add(null);
            continue;
         }
         // Angles run from the start angle in the direction's factor, which JFreeChart sets to -1
         // for clockwise. Start 90, total 100 and values 25 and 75 clockwise give 90 to 0 for the
         // first section and 0 to -270 for the second, extents -90 and -270.
         double startAngle = getStartAngle();
         double factor = getDirection().getFactor();
         double angle1 = startAngle + factor * (runningTotal * 360.0d) / total;
         double angle2 = startAngle + factor * (runningTotal + doubleValue) * 360.0d / total;
         // A section narrower than the minimum arc angle gets a null entry. runningTotal still
         // advances below, so the following sections keep their angles and the narrow one is left
         // undrawn.
         if (Math.abs(angle2 - angle1) > getMinimumArcAngleToDraw()) {
            if (getExplodePercent(comparable) == 0.0d) {
               // An unexploded section is framed by the bottom ellipse, the pie area moved down by
               // depth. Its top face is drawn later from the same angles one depth higher.
               arcs.add(new Arc2D.Double(pieX, pieY + depth, pieArea.getWidth(), pieArea.getHeight() - depth, angle1, angle2 - angle1, 2));
            } else {
               // explodeFraction scales this section's explosion against the largest, so 0.1 of a
               // maximum 0.25 gives 0.4. getArcBounds returns the moved frame, which is then
               // shifted down and shortened by depth like the unexploded frame.
               double explodeFraction = 0.0d;
               double maximumExplodePercent1 = getMaximumExplodePercent();
               if (maximumExplodePercent1 > 0.0d) {
                  explodeFraction = getExplodePercent(comparable) / maximumExplodePercent1;
               }
               Rectangle2D arcBounds = getArcBounds(pieArea, explodedPieArea, angle1, angle2 - angle1, explodeFraction);
               Rectangle2D.Double arcRect = new Rectangle2D.Double(arcBounds.getX(), arcBounds.getY() + depth, arcBounds.getWidth(), arcBounds.getHeight() - depth);
               arcs.add(new Arc2D.Double(arcRect, angle1, angle2 - angle1, 2));
               // baseArc frames the section at its unexploded place. The two calls below trim the
               // front and then the back wall fields with it, and their return codes are not used.
               Arc2D.Double baseArc = new Arc2D.Double(pieX, pieY + depth, pieArea.getWidth(), pieArea.getHeight() - depth, angle1, angle2 - angle1, 2);
               // remove the part of the unexploded side wall that this section leaves
               classifySectionSides(graphics2D, pieArea, baseArc, visibleSide, hiddenSide, false, true, true);
               classifySectionSides(graphics2D, pieArea, baseArc, visibleSide, hiddenSide, true, false, true);
            }
         } else {
            arcs.add(null);
         }
         // Advances for every positive value that reaches this point, drawn or not, so angles stay
         // tied to cumulative values.
         runningTotal += doubleValue;
      }
      // Clip in effect after the plot-area clip. It is set again before the top faces are painted.
      Shape sectionClip = graphics2D.getClip();
      new Arc2D.Double(pieX, pieY + depth, pieArea.getWidth(), pieArea.getHeight() - depth, 0.0d, 360.0d, 2);
      int size = arcs.size();
      // First pass, in key order: bottom wedges with optional outlines. The walls and top faces
      // drawn later cover parts of them.
      for (int i = 0; i < size; i++) {
         Arc2D.Double arc = (Arc2D.Double) arcs.get(i);
         if (arc != null) {
            Comparable sectionKey = getSectionKey(i);
            Paint sectionPaint = lookupSectionPaint(sectionKey, true);
            Paint outlinePaint = lookupSectionOutlinePaint(sectionKey);
            Stroke outlineStroke = lookupSectionOutlineStroke(sectionKey);
            graphics2D.setPaint(sectionPaint);
            graphics2D.fill(arc);
            if (getSectionOutlinesVisible()) {
               graphics2D.setPaint(outlinePaint);
               graphics2D.setStroke(outlineStroke);
               graphics2D.draw(arc);
            }
            graphics2D.setPaint(sectionPaint);
         }
      }
      // The grey wall goes over the bottom wedges. With no explosion it fills the full front and
      // back areas. Otherwise it fills the trimmed field copies, which lack the places the
      // exploded sections left.
      graphics2D.setPaint(Color.gray);
      if (getMaximumExplodePercent() == 0.0d) {
         graphics2D.fill(hiddenSide);
         graphics2D.fill(visibleSide);
      } else {
         graphics2D.fill(this.hiddenSideArea);
         graphics2D.fill(this.visibleSideArea);
      }
      // Section where the wall painting order begins; see findStartSection. It is also the section
      // whose wall half drawSeamSection repaints.
      int startSection = findStartSection(arcs);
      int next = startSection;
      // Lists every key index once, starting at startSection and stepping down for anticlockwise
      // or up for clockwise, wrapping around. With four sections and start 1 it is 1, 0, 3, 2
      // anticlockwise and 1, 2, 3, 0 clockwise.
      int[] sectionOrder = new int[size];
      if (getDirection() == Rotation.ANTICLOCKWISE) {
         for (int i = 0; i < size; i++) {
            int current = next;
            next = current - 1;
            sectionOrder[i] = current;
            if (next < 0) {
               next = size - 1;
            }
         }
      } else {
         for (int i = 0; i < size; i++) {
            sectionOrder[i] = next++;
            if (next >= size) {
               next = 0;
            }
         }
      }
      // Entries are section indexes or -1. Every entry other than -1 has a non-null arc, because
      // orderSections places only those.
      int[] drawOrder = orderSections(sectionOrder, arcs);
      for (int position = 0; position < size; position++) {
         int sectionIndex = drawOrder[position];
         // first tests the position, so it holds at position 0 even when that slot is -1. last
         // tells whether this section is the last real entry of drawOrder; see isFinalSection.
         boolean first = position == 0;
         boolean last = isFinalSection(sectionIndex, drawOrder);
         if (sectionIndex != -1) {
            Arc2D.Double arc = (Arc2D.Double) arcs.get(sectionIndex);
            if (arc != null) {
               Comparable sectionKey = getSectionKey(sectionIndex);
               Paint sectionPaint = lookupSectionPaint(sectionKey, true);
               Paint outlinePaint = lookupSectionOutlinePaint(sectionKey);
               Stroke outlineStroke = lookupSectionOutlineStroke(sectionKey);
               // whether the next drawn section is exploded
               boolean neighbourExploded = false;
               // Worked out only in an exploded pie, for a section that is not exploded itself.
               // The neighbour is the next non-null arc in index order, wrapping to 0. With five
               // sections, section 3 and arcs[4] null, the scan resets to 0 at the end and stops
               // before index 3, so arcs[0] decides.
               if (getMaximumExplodePercent() != 0.0d && getExplodePercent(sectionKey) == 0.0d) {
                  if (sectionIndex + 1 == size) {
                     int scan = 0;
                     while (scan < sectionIndex) {
                        if (arcs.get(scan) == null) {
                           scan++;
                           continue;
                        }
                        if (getExplodePercent(getSectionKey(scan)) != 0.0d) {
                           neighbourExploded = true;
                        }
                        break;
                     }
                  } else {
                     int limit = size;
                     int scan = sectionIndex + 1;
                     while (scan < limit) {
                        if (arcs.get(scan) == null) {
                           if (scan + 1 == size) {
                              scan = -1;
                              limit = sectionIndex;
                           }
                           scan++;
                           continue;
                        }
                        if (getExplodePercent(getSectionKey(scan)) != 0.0d) {
                           neighbourExploded = true;
                        }
                        break;
                     }
                  }
               }
               if (sectionIndex - 1 < 0) {
                  for (int scan = size - 1; scan > 0; scan--) {
                     if (arcs.get(scan) != null) {
                        getSectionKey(scan);
                        break;
                     }
                  }
               } else {
                  int limit = 0;
                  for (int scan = sectionIndex - 1; scan >= limit; scan--) {
                     if (arcs.get(scan) != null) {
                        getSectionKey(scan);
                        break;
                     }
                     if (scan - 1 == -1) {
                        scan = size - 1;
                        limit = sectionIndex + 1;
                     }
                  }
               }
               // The two radial faces of the wedge run from the bottom-level arc's centre and edge
               // points up one depth. The start face lies at the start angle and the end face at
               // the end angle.
               Point2D startPoint = arc.getStartPoint();
               Point2D endPoint = arc.getEndPoint();
               GeneralPath startSide = createSidePath(arc, startPoint, depth);
               GeneralPath endSide = createSidePath(arc, endPoint, depth);
               double angleStart = arc.getAngleStart();
               double angleEnd = arc.getAngleStart() + arc.getAngleExtent();
               // No section exploded: the start face, then the paintFront part of drawSectionSides
               // (cut from hiddenSide) and the paintBack part (cut from visibleSide).
               if (getMaximumExplodePercent() == 0.0d) {
                  drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                  drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, false, true);
                  drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, true, false);
               } else {
                  // Classification only, with update false, so the stored wall fields stay
                  // untouched. The codes come in fixed front/back pairs: 3/4, 7/8, 13/14, 17/18,
                  // 5/-1, 15/-1, -1/1, -1/11, and 2, 6, 12 and 16 each with itself. A zero extent
                  // gives -1 for both.
                  int frontType = classifySectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, false, true, false);
                  int backType = classifySectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, true, false, false);
                  // The section is unexploded inside an exploded pie, so its wall pieces come from
                  // the whole local wall areas. In most layouts its end face is drawn only when
                  // neighbourExploded is set.
                  if (getExplodePercent(sectionKey) == 0.0d) {
                     switch (frontType) {
                        // No front work for -1, the wide codes 2, 12 and 16, or codes 13 and 17.
                        // Their partners 2, 12, 16, 14 and 18 are painted in the back switch.
                        case -1:
                        case 2:
                        case 12:
                        case 13:
                        case 16:
                        case 17:
                           break;
                        // Code 3: negative extent from the lower half into the upper half, always
                        // paired with back code 4. Draws the paintFront part and, next to an
                        // exploded neighbour, the end face.
                        case 3:
                           if (backType == 4) {
                              drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, false, true);
                              if (neighbourExploded) {
                                 // When this section is drawn last and its start lies right of
                                 // centre, the end face is drawn minus the start face of the first
                                 // drawn section, which leaves that earlier face showing.
                                 if (last && Math.cos(Math.toRadians(angleStart)) > 0.0d) {
                                    GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, true);
                                    Area clippedSide = new Area(endSide);
                                    clippedSide.subtract(new Area(neighbourSide));
                                    drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                    break;
                                 }
                                 drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                              }
                           }
                           break;
                        // Code 5: negative extent under 180 degrees with neither edge in the lower
                        // half. The signs of the edge cosines tell whether each edge lies right or
                        // left of centre, and that decides which faces are drawn and which are cut
                        // against a neighbour's face.
                        case 5:
                           if (Math.cos(Math.toRadians(angleEnd)) > 0.0d) {
                              drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, false, true);
                              if (Math.cos(Math.toRadians(angleStart)) < 0.0d) {
                                 if (last) {
                                    GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, false);
                                    Area clippedSide = new Area(startSide);
                                    clippedSide.subtract(new Area(neighbourSide));
                                    drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                 } else {
                                    drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                                 }
                              }
                              if (neighbourExploded) {
                                 // If the next drawn section is the last one, the end face is cut
                                 // by that section's start face. If this section is the last, it
                                 // is cut by the first drawn section's start face instead.
                                 if (isFinalSectionFrom(position + 1, drawOrder)) {
                                    GeneralPath neighbourSide = getNeighbourSidePath(position + 1, drawOrder, arcs, depth, true);
                                    Area clippedSide = new Area(endSide);
                                    clippedSide.subtract(new Area(neighbourSide));
                                    drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                    break;
                                 }
                                 if (last) {
                                    GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, true);
                                    Area clippedSide = new Area(endSide);
                                    clippedSide.subtract(new Area(neighbourSide));
                                    drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                    break;
                                 }
                                 drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                              }
                              break;
                           }
                           // End edge not right of centre: the paintFront part, and the end face
                           // beside an exploded neighbour. The start face follows, cut against the
                           // next section's end face when that one is last, or against the first
                           // drawn section's end face when this one is last.
                           drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, false, true);
                           if (neighbourExploded) {
                              drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                           }
                           if (isFinalSectionFrom(position + 1, drawOrder)) {
                              GeneralPath neighbourSide = getNeighbourSidePath(position + 1, drawOrder, arcs, depth, false);
                              Area clippedSide = new Area(startSide);
                              clippedSide.subtract(new Area(neighbourSide));
                              drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                              break;
                           }
                           if (last) {
                              GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, false);
                              Area clippedSide = new Area(startSide);
                              clippedSide.subtract(new Area(neighbourSide));
                              drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                              if (Math.cos(Math.toRadians(angleStart)) < 0.0d) {
                                 // When the start lies left of centre, the second half of
                                 // startSection's paintBack wall is painted again over these
                                 // faces.
                                 drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, true);
                              }
                              break;
                           }
                           drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                           break;
                        // Code 6: negative extent of at least 180 degrees with neither edge in the
                        // lower half. Both wall parts and the faces are painted here, and the back
                        // switch skips code 6.
                        case 6:
                           drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, false, true);
                           drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                           if (neighbourExploded) {
                              drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                           }
                           drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, true, false);
                           break;
                        // Code 7: negative extent from outside the lower half into it, paired with
                        // 8. When last with the end right of centre, only the paintFront part is
                        // drawn. When last with the start left of centre, the start face is cut by
                        // the first drawn section's end face.
                        case 7:
                           if (backType == 8) {
                              drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, false, true);
                              if (last && Math.cos(Math.toRadians(angleEnd)) > 0.0d) {
                                 break;
                              }
                              if (last && Math.cos(Math.toRadians(angleStart)) < 0.0d) {
                                 GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, false);
                                 Area clippedSide = new Area(startSide);
                                 clippedSide.subtract(new Area(neighbourSide));
                                 drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                 break;
                              }
                              drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                           }
                           break;
                        // Code 15: positive extent under 180 degrees with neither edge in the
                        // lower half. The first branch covers an end right of centre, the next a
                        // start left of it, and the last the remaining layout.
                        case 15:
                           if (Math.cos(Math.toRadians(angleEnd)) > 0.0d) {
                              if (neighbourExploded) {
                                 drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                              }
                              drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, false, true);
                              drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                              if (last) {
                                 drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, true);
                              }
                              break;
                           }
                           // Start left of centre: start face, paintFront part, then the end face,
                           // cut against the next or the first drawn section's start face when
                           // that one or this one is last.
                           if (Math.cos(Math.toRadians(angleStart)) < 0.0d) {
                              drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                              drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, false, true);
                              if (isFinalSectionFrom(position + 1, drawOrder)) {
                                 GeneralPath neighbourSide = getNeighbourSidePath(position + 1, drawOrder, arcs, depth, true);
                                 Area clippedSide = new Area(endSide);
                                 clippedSide.subtract(new Area(neighbourSide));
                                 drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                 break;
                              }
                              if (last && Math.cos(Math.toRadians(angleStart)) < 0.0d) {
                                 GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, true);
                                 Area clippedSide = new Area(endSide);
                                 clippedSide.subtract(new Area(neighbourSide));
                                 drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                 drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, false);
                                 break;
                              }
                              drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                              break;
                           }
                           // Neither condition: paintFront part, start face and end face. The
                           // clipped end face needs a start left of centre, which cannot hold
                           // here.
                           drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, false, true);
                           drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                           if (last && Math.cos(Math.toRadians(angleStart)) < 0.0d) {
                              GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, true);
                              Area clippedSide = new Area(endSide);
                              clippedSide.subtract(new Area(neighbourSide));
                              drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                              break;
                           }
                           drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                           break;
                        // Fallback for any other code: start face, both wall parts, end face.
                        default:
                           drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                           drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, false, true);
                           drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, true, false);
                           drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                           break;
                     }
                     // Second step for the same section, keyed on the back code. Code 6 was fully
                     // painted in the front switch, and -1 needs nothing.
                     switch (backType) {
                        case -1:
                        case 6:
                           break;
                        // Code 1: negative extent under 180 degrees lying in the lower half. The
                        // start face is drawn in every branch and the end face only next to an
                        // exploded neighbour. The paintBack part comes after the faces, with a
                        // seam repaint when this section is last.
                        case 1:
                           if (Math.cos(Math.toRadians(angleEnd)) > 0.0d) {
                              drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                              if (neighbourExploded) {
                                 drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                                 if (last) {
                                    drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, false);
                                 }
                              }
                           } else {
                              if (neighbourExploded && !last) {
                                 drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                              }
                              if (!last) {
                                 drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                              } else {
                                 drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                                 if (Math.cos(Math.toRadians(angleStart)) < 0.0d) {
                                    drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, true);
                                 }
                              }
                           }
                           drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, true, false);
                           break;
                        // Code 2: negative extent of at least 180 degrees starting in the lower
                        // half. Draws the paintFront part, the start face and the paintBack part.
                        // When first drawn with the end left of centre, drawWrapSeam repaints the
                        // last drawn section's faces in between.
                        case 2:
                           drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, false, true);
                           drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                           if (first && Math.cos(Math.toRadians(angleEnd)) < 0.0d) {
                              drawWrapSeam(graphics2D, drawOrder, arcs, pieArea, depth, visibleSide, hiddenSide);
                           }
                           drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, true, false);
                           if (last && Math.cos(Math.toRadians(angleStart)) < 0.0d && Math.sin(Math.toRadians(angleStart)) < 0.0d) {
                              drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, false);
                           }
                           if (neighbourExploded && Math.cos(Math.toRadians(angleEnd)) > 0.0d) {
                              if (last && Math.cos(Math.toRadians(angleStart)) < 0.0d) {
                                 GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, true);
                                 Area clippedSide = new Area(endSide);
                                 clippedSide.subtract(new Area(neighbourSide));
                                 drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                 break;
                              }
                              drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                           }
                           break;
                        // Code 4, partner of 3. When first drawn with the start right of centre,
                        // drawWrapSeam runs first. A start face left of centre is cut against the
                        // next section's end face when that one is last, and gets a seam repaint
                        // when this one is last.
                        case 4:
                           if (first && Math.cos(Math.toRadians(angleStart)) > 0.0d) {
                              drawWrapSeam(graphics2D, drawOrder, arcs, pieArea, depth, visibleSide, hiddenSide);
                           }
                           if (Math.cos(Math.toRadians(angleStart)) < 0.0d) {
                              if (isFinalSectionFrom(position + 1, drawOrder)) {
                                 GeneralPath neighbourSide = getNeighbourSidePath(position + 1, drawOrder, arcs, depth, false);
                                 Area clippedSide = new Area(startSide);
                                 clippedSide.subtract(new Area(neighbourSide));
                                 drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                              } else if (!last) {
                                 drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                              } else {
                                 drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                                 drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, true);
                              }
                           } else {
                              drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                           }
                           drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, true, false);
                           break;
                        // Code 8 acts only with front code 7, which the pairing always gives: wrap
                        // seam when first drawn, end face next to an exploded neighbour, then the
                        // paintBack part.
                        case 8:
                           if (frontType == 7) {
                              if (first && (Math.cos(Math.toRadians(angleEnd)) < 0.0d || Math.cos(Math.toRadians(angleStart)) > 0.0d)) {
                                 drawWrapSeam(graphics2D, drawOrder, arcs, pieArea, depth, visibleSide, hiddenSide);
                              }
                              if (neighbourExploded) {
                                 if (last && Math.cos(Math.toRadians(angleEnd)) > 0.0d) {
                                    GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, true);
                                    Area clippedSide = new Area(endSide);
                                    clippedSide.subtract(new Area(neighbourSide));
                                    drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                 } else {
                                    drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                                 }
                              }
                              drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, true, false);
                           }
                           break;
                        // Code 11: positive extent under 180 degrees lying in the lower half. The
                        // start face is drawn when the start lies left of centre. When the end
                        // lies right of centre, the paintBack part follows any end face, and a
                        // start face right of centre comes last, cut against the first drawn
                        // section's end face when this section is last.
                        case 11:
                           if (Math.cos(Math.toRadians(angleStart)) < 0.0d) {
                              drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                           }
                           if (Math.cos(Math.toRadians(angleEnd)) > 0.0d) {
                              if (neighbourExploded) {
                                 drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                              }
                              drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, true, false);
                              if (Math.cos(Math.toRadians(angleStart)) > 0.0d) {
                                 if (last) {
                                    GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, false);
                                    Area clippedSide = new Area(startSide);
                                    clippedSide.subtract(new Area(neighbourSide));
                                    drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                    drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, true);
                                    break;
                                 }
                                 drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                              }
                              break;
                           }
                           // End not right of centre: paintBack part first, then the end face next
                           // to an exploded neighbour, clipped and followed by a seam repaint when
                           // last.
                           drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, true, false);
                           if (neighbourExploded) {
                              if (last) {
                                 GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, true);
                                 Area clippedSide = new Area(endSide);
                                 clippedSide.subtract(new Area(neighbourSide));
                                 drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                 drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, false);
                                 break;
                              }
                              drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                           }
                           break;
                        // Code 12: positive extent of at least 180 degrees starting in the lower
                        // half. The start face is cut against the first drawn section's end face
                        // when last with the start lower right. The end face is drawn only next to
                        // an exploded neighbour and is cut against the first drawn section's start
                        // face when last with the end lower left.
                        case 12:
                           if (frontType == 12) {
                              drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, false, true);
                              if (last && Math.cos(Math.toRadians(angleStart)) > 0.0d && Math.sin(Math.toRadians(angleStart)) < 0.0d) {
                                 GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, false);
                                 Area clippedSide = new Area(startSide);
                                 clippedSide.subtract(new Area(neighbourSide));
                                 drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                              } else {
                                 drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                              }
                              if (neighbourExploded) {
                                 if (last && Math.cos(Math.toRadians(angleEnd)) < 0.0d && Math.sin(Math.toRadians(angleEnd)) < 0.0d) {
                                    GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, true);
                                    Area clippedSide = new Area(endSide);
                                    clippedSide.subtract(new Area(neighbourSide));
                                    drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                 } else {
                                    drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                                 }
                              }
                              drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, true, false);
                              if (last && Math.cos(Math.toRadians(angleStart)) > 0.0d) {
                                 drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, false);
                              }
                           }
                           break;
                        // Code 14, partner of 13. drawWrapSeam runs whenever this section is first
                        // drawn. Then come the paintFront part and the end face, in an order set
                        // by the end's side, then the start face, and finally the paintBack part.
                        case 14:
                           if (first) {
                              drawWrapSeam(graphics2D, drawOrder, arcs, pieArea, depth, visibleSide, hiddenSide);
                           }
                           if (frontType == 13) {
                              if (Math.cos(Math.toRadians(angleEnd)) > 0.0d) {
                                 if (neighbourExploded) {
                                    drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                                 }
                                 drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, false, true);
                              } else {
                                 drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, false, true);
                                 if (neighbourExploded) {
                                    if (last && Math.cos(Math.toRadians(angleEnd)) < 0.0d) {
                                       GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, true);
                                       Area clippedSide = new Area(endSide);
                                       clippedSide.subtract(new Area(neighbourSide));
                                       drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                    } else if (first && Math.cos(Math.toRadians(angleEnd)) < 0.0d) {
                                       // As first drawn, the end face is cut against the start
                                       // face found by scanning from the final position of
                                       // drawOrder.
                                       GeneralPath neighbourSide = getNeighbourSidePath(drawOrder.length - 1, drawOrder, arcs, depth, true);
                                       Area clippedSide = new Area(endSide);
                                       clippedSide.subtract(new Area(neighbourSide));
                                       drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                    } else {
                                       drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                                    }
                                 }
                              }
                              if (last && Math.sin(Math.toRadians(angleStart)) < 0.0d && Math.cos(Math.toRadians(angleStart)) > 0.0d) {
                                 GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, false);
                                 Area clippedSide = new Area(startSide);
                                 clippedSide.subtract(new Area(neighbourSide));
                                 drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                 drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, true);
                              } else {
                                 drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                              }
                              drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, true, false);
                           }
                           break;
                        // Code 16: positive extent of at least 180 degrees with neither edge in
                        // the lower half. Both wall parts and both faces are drawn.
                        case 16:
                           drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, false, true);
                           drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                           drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                           drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, true, false);
                           break;
                        // Code 18, partner of 17. When last with the start right of centre, the
                        // paintFront part and start face are skipped. Otherwise they are drawn
                        // and, when last, startSection's seam is repainted: first half if the end
                        // lies left of centre, second half if not.
                        case 18:
                           if (frontType == 17) {
                              if (!last || !(Math.cos(Math.toRadians(angleStart)) > 0.0d)) {
                                 drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, false, true);
                                 drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                                 if (last) {
                                    if (Math.cos(Math.toRadians(angleEnd)) < 0.0d) {
                                       drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, false);
                                    } else {
                                       drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, true);
                                    }
                                 }
                              }
                              if (neighbourExploded) {
                                 if (last) {
                                    GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, true);
                                    Area clippedSide = new Area(endSide);
                                    clippedSide.subtract(new Area(neighbourSide));
                                    drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                 } else {
                                    drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                                 }
                              }
                              drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, true, false);
                           }
                           break;
                        // Fallback for any other code: start face, both wall parts, end face.
                        default:
                           drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                           drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, false, true);
                           drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, sectionPaint, outlinePaint, outlineStroke, true, false);
                           drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                           break;
                     }
                  } else {
                     // Exploded section: fresh exploded wall areas are built from this arc's own
                     // frame. All its wall parts are cut from them inside explodedPieArea rather
                     // than from the whole-pie areas.
                     buildExplodedAreas(new Rectangle2D.Double(arc.getX(), arc.getY(), arc.getWidth(), arc.getHeight()), depth);
                     // Front switch for an exploded section. Here code 3 also does nothing and is
                     // left to its partner 4 in the back switch.
                     switch (frontType) {
                        case -1:
                        case 2:
                        case 3:
                        case 12:
                        case 13:
                        case 16:
                        case 17:
                           break;
                        // Code 5, exploded. With the end right of centre, the start face comes
                        // before or after the paintFront part depending on the start's side. The
                        // end face is cut against a neighbouring start face when the next section
                        // or this one is drawn last.
                        case 5: {
                           if (Math.cos(Math.toRadians(angleEnd)) > 0.0d) {
                              if (Math.cos(Math.toRadians(angleStart)) < 0.0d) {
                                 drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, false, true);
                                 drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                              } else {
                                 if (isFinalSectionFrom(position + 1, drawOrder)) {
                                    GeneralPath neighbourSide = getNeighbourSidePath(position + 1, drawOrder, arcs, depth, true);
                                    Area clippedSide = new Area(startSide);
                                    clippedSide.subtract(new Area(neighbourSide));
                                    drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                 } else {
                                    drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                                 }
                                 drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, false, true);
                              }
                              if (isFinalSectionFrom(position + 1, drawOrder)) {
                                 GeneralPath neighbourSide = getNeighbourSidePath(position + 1, drawOrder, arcs, depth, true);
                                 Area clippedSide = new Area(endSide);
                                 clippedSide.subtract(new Area(neighbourSide));
                                 drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                 break;
                              }
                              if (last) {
                                 GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, true);
                                 Area clippedSide = new Area(endSide);
                                 clippedSide.subtract(new Area(neighbourSide));
                                 drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                 // drawSeamSection may rebuild the exploded-area fields for
                                 // startSection. They are saved and put back because the back
                                 // switch still passes them for this section.
                                 Area savedVisible = this.explodedVisibleArea;
                                 Area savedHidden = this.explodedHiddenArea;
                                 drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, false);
                                 this.explodedVisibleArea = savedVisible;
                                 this.explodedHiddenArea = savedHidden;
                                 break;
                              }
                              drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                              break;
                           }
                           // Computed once and used for both faces. With the end not right of
                           // centre, the end face comes first and the start face last.
                           boolean nextIsLast = isFinalSectionFrom(position + 1, drawOrder);
                           if (nextIsLast) {
                              GeneralPath neighbourSide = getNeighbourSidePath(position + 1, drawOrder, arcs, depth, false);
                              Area clippedSide = new Area(endSide);
                              clippedSide.subtract(new Area(neighbourSide));
                              drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                           } else {
                              drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                           }
                           drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, false, true);
                           if (nextIsLast) {
                              GeneralPath neighbourSide = getNeighbourSidePath(position + 1, drawOrder, arcs, depth, false);
                              Area clippedSide = new Area(startSide);
                              clippedSide.subtract(new Area(neighbourSide));
                              drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                              break;
                           }
                           if (last) {
                              GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, false);
                              Area clippedSide = new Area(startSide);
                              clippedSide.subtract(new Area(neighbourSide));
                              drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                              drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, true);
                              break;
                           }
                           drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                           break;
                        }
                        // Code 6, exploded: both wall parts and both faces are painted here, and
                        // the back switch moves on for code 6.
                        case 6:
                           drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, false, true);
                           drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                           drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                           drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, true, false);
                           break;
                        // Code 7, exploded, with partner 8: the paintFront part, then the start
                        // face unless this section is last with its end right of centre.
                        case 7:
                           if (backType == 8) {
                              drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, false, true);
                              if (last && Math.cos(Math.toRadians(angleEnd)) > 0.0d) {
                                 break;
                              }
                              drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                           }
                           break;
                        // Code 15, exploded: drawWrapSeam when first drawn. Then the same three
                        // layouts as the unexploded case, by the sides of the end and start edges.
                        case 15:
                           if (first) {
                              drawWrapSeam(graphics2D, drawOrder, arcs, pieArea, depth, visibleSide, hiddenSide);
                           }
                           if (Math.cos(Math.toRadians(angleEnd)) > 0.0d) {
                              drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                              drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, false, true);
                              drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                              if (last) {
                                 drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, true);
                              }
                              break;
                           }
                           if (Math.cos(Math.toRadians(angleStart)) < 0.0d) {
                              boolean nextIsLast = isFinalSectionFrom(position + 1, drawOrder);
                              if (nextIsLast) {
                                 GeneralPath neighbourSide = getNeighbourSidePath(position + 1, drawOrder, arcs, depth, true);
                                 Area clippedSide = new Area(startSide);
                                 clippedSide.subtract(new Area(neighbourSide));
                                 drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                              } else {
                                 drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                              }
                              drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, false, true);
                              if (nextIsLast) {
                                 GeneralPath neighbourSide = getNeighbourSidePath(position + 1, drawOrder, arcs, depth, true);
                                 Area clippedSide = new Area(endSide);
                                 clippedSide.subtract(new Area(neighbourSide));
                                 drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                 break;
                              }
                              if (last) {
                                 GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, true);
                                 Area clippedSide = new Area(endSide);
                                 clippedSide.subtract(new Area(neighbourSide));
                                 drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                 drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, false);
                                 break;
                              }
                              drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                              break;
                           }
                           drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, false, true);
                           drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                           drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                           break;
                        default:
                           drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                           drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, false, true);
                           drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, true, false);
                           drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                           break;
                     }
                     // Back switch for an exploded section. continue goes straight to the next
                     // draw position. Only codes 8 and 18 break out of the switch to the block
                     // after it, which acts only for front code 17 and so only for 18.
                     switch (backType) {
                        case -1:
                        case 6:
                           continue;
                        // Code 1, exploded. With the end right of centre both faces are drawn.
                        // Otherwise the end face is drawn unless last, and when last the start
                        // face is cut against the first drawn section's end face. The paintBack
                        // part comes last in both layouts.
                        case 1:
                           if (Math.cos(Math.toRadians(angleEnd)) > 0.0d) {
                              drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                              drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                              if (last) {
                                 Area savedVisible = this.explodedVisibleArea;
                                 Area savedHidden = this.explodedHiddenArea;
                                 drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, false);
                                 this.explodedVisibleArea = savedVisible;
                                 this.explodedHiddenArea = savedHidden;
                              }
                           } else {
                              if (!last) {
                                 drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                              }
                              if (last) {
                                 GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, false);
                                 Area clippedSide = new Area(startSide);
                                 clippedSide.subtract(new Area(neighbourSide));
                                 drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                 if (Math.cos(Math.toRadians(angleStart)) < 0.0d) {
                                    Area savedVisible = this.explodedVisibleArea;
                                    Area savedHidden = this.explodedHiddenArea;
                                    drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, true);
                                    this.explodedVisibleArea = savedVisible;
                                    this.explodedHiddenArea = savedHidden;
                                 }
                              } else {
                                 drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                              }
                           }
                           drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, true, false);
                           continue;
                        // Code 2, exploded: paintFront part, both faces, then the paintBack part.
                        case 2:
                           drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, false, true);
                           drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                           drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                           drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, true, false);
                           continue;
                        // Code 4, exploded: the paintFront part unless last, and the end face when
                        // the end lies right of centre. When first drawn with the start right of
                        // centre, the wrap seam follows. The start face is cut or followed by a
                        // seam depending on the next and this section's place in the order.
                        case 4:
                           if (!last) {
                              drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, false, true);
                           }
                           if (Math.cos(Math.toRadians(angleEnd)) > 0.0d) {
                              drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                           }
                           if (first && Math.cos(Math.toRadians(angleStart)) > 0.0d) {
                              drawWrapSeam(graphics2D, drawOrder, arcs, pieArea, depth, visibleSide, hiddenSide);
                           }
                           if (Math.cos(Math.toRadians(angleStart)) < 0.0d) {
                              if (isFinalSectionFrom(position + 1, drawOrder)) {
                                 GeneralPath neighbourSide = getNeighbourSidePath(position + 1, drawOrder, arcs, depth, false);
                                 Area clippedSide = new Area(startSide);
                                 clippedSide.subtract(new Area(neighbourSide));
                                 drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                              } else {
                                 drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                                 if (last) {
                                    Area savedVisible = this.explodedVisibleArea;
                                    Area savedHidden = this.explodedHiddenArea;
                                    drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, true);
                                    this.explodedVisibleArea = savedVisible;
                                    this.explodedHiddenArea = savedHidden;
                                 }
                              }
                           } else {
                              drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                           }
                           drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, true, false);
                           continue;
                        // Code 8, exploded, acting with front code 7: wrap seam when first drawn
                        // with the end left of centre, the end face, then the paintBack part.
                        case 8:
                           if (frontType == 7) {
                              if (first && Math.cos(Math.toRadians(angleEnd)) < 0.0d) {
                                 drawWrapSeam(graphics2D, drawOrder, arcs, pieArea, depth, visibleSide, hiddenSide);
                              }
                              // When last with the end right of centre, the end face is drawn only
                              // if the end also lies in the lower half, cut against the first
                              // drawn section's start face. Otherwise the plain end face is drawn.
                              if (last && Math.cos(Math.toRadians(angleEnd)) > 0.0d) {
                                 if (Math.sin(Math.toRadians(angleEnd)) < 0.0d) {
                                    GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, true);
                                    Area clippedSide = new Area(endSide);
                                    clippedSide.subtract(new Area(neighbourSide));
                                    drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                    Area savedVisible = this.explodedVisibleArea;
                                    Area savedHidden = this.explodedHiddenArea;
                                    drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, false);
                                    this.explodedVisibleArea = savedVisible;
                                    this.explodedHiddenArea = savedHidden;
                                 }
                              } else {
                                 drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                              }
                              drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, true, false);
                           }
                           break;
                        // Code 11, exploded. The start face is drawn early only when the start
                        // lies left of centre and this section is not last. When the end lies
                        // right of centre, a start face right of centre is drawn later, clipped
                        // with a seam repaint if last.
                        case 11:
                           if (Math.cos(Math.toRadians(angleStart)) < 0.0d && !last) {
                              drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                           }
                           if (Math.cos(Math.toRadians(angleEnd)) > 0.0d) {
                              if (last) {
                                 GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, true);
                                 Area clippedSide = new Area(endSide);
                                 clippedSide.subtract(new Area(neighbourSide));
                                 drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                              } else {
                                 drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                              }
                              if (Math.cos(Math.toRadians(angleStart)) > 0.0d) {
                                 if (last) {
                                    GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, false);
                                    Area clippedSide = new Area(startSide);
                                    clippedSide.subtract(new Area(neighbourSide));
                                    drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                    Area savedVisible = this.explodedVisibleArea;
                                    Area savedHidden = this.explodedHiddenArea;
                                    drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, true);
                                    this.explodedVisibleArea = savedVisible;
                                    this.explodedHiddenArea = savedHidden;
                                 } else {
                                    drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                                 }
                              }
                              drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, true, false);
                              continue;
                           }
                           if (!last) {
                              drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                           } else {
                              drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                              Area savedVisible = this.explodedVisibleArea;
                              Area savedHidden = this.explodedHiddenArea;
                              drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, false);
                              this.explodedVisibleArea = savedVisible;
                              this.explodedHiddenArea = savedHidden;
                           }
                           drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, true, false);
                           continue;
                        // Code 12, exploded, always with front code 12. Both faces are cut against
                        // the first drawn section's matching face when last, with the edge in the
                        // lower right for the start or the lower left for the end, each then
                        // followed by a seam repaint.
                        case 12:
                           if (frontType == 12) {
                              drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, false, true);
                              if (last && Math.sin(Math.toRadians(angleStart)) < 0.0d && Math.cos(Math.toRadians(angleStart)) > 0.0d) {
                                 GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, false);
                                 Area clippedSide = new Area(startSide);
                                 clippedSide.subtract(new Area(neighbourSide));
                                 drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                              } else {
                                 drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                              }
                              if (last && Math.sin(Math.toRadians(angleEnd)) < 0.0d && Math.cos(Math.toRadians(angleEnd)) < 0.0d) {
                                 GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, true);
                                 Area clippedSide = new Area(endSide);
                                 clippedSide.subtract(new Area(neighbourSide));
                                 drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                              } else {
                                 drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                              }
                              if (last && Math.sin(Math.toRadians(angleStart)) < 0.0d && Math.cos(Math.toRadians(angleStart)) > 0.0d) {
                                 drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, false);
                              }
                              if (last && Math.sin(Math.toRadians(angleEnd)) < 0.0d && Math.cos(Math.toRadians(angleEnd)) < 0.0d) {
                                 drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, false);
                              }
                              drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, true, false);
                           }
                           continue;
                        // Code 14, exploded, with front code 13: wrap seam when first drawn. The
                        // end face and the paintFront part come in an order set by the end's side,
                        // then the start face, clipped with a seam repaint when last with the
                        // start right of centre.
                        case 14:
                           if (frontType == 13) {
                              if (first) {
                                 drawWrapSeam(graphics2D, drawOrder, arcs, pieArea, depth, visibleSide, hiddenSide);
                              }
                              if (Math.cos(Math.toRadians(angleEnd)) > 0.0d) {
                                 drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                                 drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, false, true);
                              } else {
                                 drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, false, true);
                                 if (last && Math.sin(Math.toRadians(angleEnd)) > 0.0d) {
                                    GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, true);
                                    Area clippedSide = new Area(endSide);
                                    clippedSide.subtract(new Area(neighbourSide));
                                    drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                 } else {
                                    drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                                 }
                              }
                              if (last && Math.cos(Math.toRadians(angleStart)) > 0.0d) {
                                 GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, false);
                                 Area clippedSide = new Area(startSide);
                                 clippedSide.subtract(new Area(neighbourSide));
                                 drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                                 Area savedVisible = this.explodedVisibleArea;
                                 Area savedHidden = this.explodedHiddenArea;
                                 drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, true);
                                 this.explodedVisibleArea = savedVisible;
                                 this.explodedHiddenArea = savedHidden;
                              } else {
                                 drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                              }
                              drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, true, false);
                           }
                           continue;
                        // Code 16, exploded: both wall parts and both faces.
                        case 16:
                           drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, false, true);
                           drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                           drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                           drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, true, false);
                           continue;
                        case 18:
                           break;
                        default:
                           drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                           drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, false, true);
                           drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, true, false);
                           drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                           continue;
                     }
                     // Reached only for an exploded section with codes 17 and 18. When last with
                     // the start right of centre, only the clipped start face is drawn before the
                     // end face. The end face gets a seam repaint when last and lying lower left,
                     // and the paintBack part closes.
                     if (frontType == 17) {
                        if (first && Math.cos(Math.toRadians(angleStart)) < 0.0d) {}
                        if (Math.cos(Math.toRadians(angleStart)) > 0.0d) {
                           if (!last) {
                              drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, false, true);
                              drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                           }
                           if (last) {
                              GeneralPath neighbourSide = getNeighbourSidePath(0, drawOrder, arcs, depth, false);
                              Area clippedSide = new Area(startSide);
                              clippedSide.subtract(new Area(neighbourSide));
                              drawSideArea(graphics2D, clippedSide, sectionPaint, outlinePaint, outlineStroke);
                           }
                        } else {
                           if (!last) {
                              drawSidePath(graphics2D, startSide, sectionPaint, outlinePaint, outlineStroke);
                           }
                           drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, false, true);
                        }
                        if (last && Math.sin(Math.toRadians(angleEnd)) < 0.0d && Math.cos(Math.toRadians(angleEnd)) < 0.0d) {
                           drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                           Area savedVisible = this.explodedVisibleArea;
                           Area savedHidden = this.explodedHiddenArea;
                           drawSeamSection(graphics2D, startSection, drawOrder, arcs, state, depth, visibleSide, hiddenSide, true, false);
                           this.explodedVisibleArea = savedVisible;
                           this.explodedHiddenArea = savedHidden;
                        } else {
                           drawSidePath(graphics2D, endSide, sectionPaint, outlinePaint, outlineStroke);
                        }
                        drawSectionSides(graphics2D, explodedPieArea, arc, this.explodedVisibleArea, this.explodedHiddenArea, sectionPaint, outlinePaint, outlineStroke, true, false);
                     }
                  }
               }
            }
         }
      }
      // With no explosion, every section's paintFront part and then every paintBack part is
      // painted once more in key order, over the ordered pass.
      if (getMaximumExplodePercent() == 0.0d) {
         int frontIndex = 0;
         for (Arc2D arc : (ArrayList<Arc2D>) arcs) {
            if (arc != null) {
               Comparable sectionKey = getSectionKey(frontIndex);
               drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, lookupSectionPaint(sectionKey, true), lookupSectionOutlinePaint(sectionKey), lookupSectionOutlineStroke(sectionKey), false, true);
            }
            frontIndex++;
         }
         int backIndex = 0;
         for (Arc2D arc : (ArrayList<Arc2D>) arcs) {
            if (arc != null) {
               Comparable sectionKey = getSectionKey(backIndex);
               drawSectionSides(graphics2D, pieArea, arc, visibleSide, hiddenSide, lookupSectionPaint(sectionKey), lookupSectionOutlinePaint(sectionKey), lookupSectionOutlineStroke(sectionKey), true, false);
            }
            backIndex++;
         }
      }
      // Sets the clip back to the one saved before the wall passes.
      graphics2D.setClip(sectionClip);
      for (int position = 0; position < size; position++) {
         int sectionIndex = drawOrder[position];
         if (sectionIndex != -1) {
            Arc2D.Double arc = (Arc2D.Double) arcs.get(sectionIndex);
            if (arc != null) {
               Comparable key = (Comparable) keys.get(sectionIndex);
               Arc2D.Double topArc;
               // Top face: an unexploded section uses the top ellipse, the pie area less depth at
               // the bottom. An exploded one reuses the exploded arc's frame moved up by depth.
               // Both keep the bottom arc's angles.
               if (getExplodePercent(key) == 0.0d) {
                  topArc = new Arc2D.Double(pieX, pieY, pieArea.getWidth(), pieArea.getHeight() - depth, arc.getAngleStart(), arc.getAngleExtent(), 2);
               } else {
                  topArc = new Arc2D.Double(arc.getX(), arc.getY() - depth, arc.getWidth(), arc.getHeight(), arc.getAngleStart(), arc.getAngleExtent(), 2);
               }
               Paint sectionPaint = lookupSectionPaint(key, true);
               Paint outlinePaint = lookupSectionOutlinePaint(key);
               Stroke outlineStroke = lookupSectionOutlineStroke(key);
               graphics2D.setPaint(sectionPaint);
               graphics2D.fill(topArc);
               if (getSectionOutlinesVisible()) {
                  graphics2D.setStroke(outlineStroke);
                  graphics2D.setPaint(outlinePaint);
                  graphics2D.draw(topArc);
               }
               // With rendering info, each top face becomes a PieSectionEntity with the key and
               // section index. Tooltip and URL text are added when the generators are set.
               if (plotRenderingInfo != null) {
                  EntityCollection entityCollection = plotRenderingInfo.getOwner().getEntityCollection();
                  if (entityCollection != null) {
                     String toolTip = null;
                     PieToolTipGenerator toolTipGenerator = getToolTipGenerator();
                     if (toolTipGenerator != null) {
                        toolTip = toolTipGenerator.generateToolTip(pieDataset, key);
                     }
                     String url = null;
                     if (getURLGenerator() != null) {
                        url = getURLGenerator().generateURL(pieDataset, key, getPieIndex());
                     }
                     entityCollection.add(new PieSectionEntity(topArc, pieDataset, getPieIndex(), sectionIndex, key, toolTip, url));
                  }
               }
               // Labels get the trimmed area shortened by depth, plus the link area. The call sits
               // inside the loop, so it runs once per drawn section with the same arguments.
               drawLabels(graphics2D, pieDataset.getKeys(), total, new Rectangle2D.Double(originalArea.getX(), originalArea.getY(), originalArea.getWidth(), originalArea.getHeight() - depth), linkArea, state);
            }
         }
      }
      // Restores the caller's clip and composite, then outlines the trimmed area.
      graphics2D.setClip(clip);
      graphics2D.setComposite(composite);
      drawOutline(graphics2D, originalArea);
   }

   /**
    * Finds the index of the section with which the drawing of the side walls starts.
    */
   private int findStartSection(ArrayList arcs) {
      // With fewer than two drawn sections, 0 is returned without any further test.
      int size = arcs.size();
      int count = 0;
      // Several of the wide-section shortcuts below apply only while fewer than four sections are
      // drawn.
      int sectionLimit = 4;
      for (int i = 0; i < size; i++) {
         if (arcs.get(i) != null) {
            count++;
         }
      }
      if (count < 2) {
         return 0;
      }
      // candidate is the fallback result. bestCos is the smallest absolute cosine of a chosen edge
      // so far, and a value near 0 means an edge close to the vertical axis through the centre.
      int candidate = 0;
      double bestCos = 1.0d;
      for (int index = 0; index < size; index++) {
         Arc2D.Double arc = (Arc2D.Double) arcs.get(index);
         if (arc != null) {
            double angleStart = arc.getAngleStart();
            double angleExtent = arc.getAngleExtent();
            double angleEnd = angleStart + angleExtent;
            double sinStart = Math.sin(Math.toRadians(angleStart));
            double cosStart = Math.cos(Math.toRadians(angleStart));
            double sinEnd = Math.sin(Math.toRadians(angleEnd));
            double cosEnd = Math.cos(Math.toRadians(angleEnd));
            // A section of at least 180 degrees that starts in the lower half and does not end in
            // the upper half is returned at once.
            if (isInLowerHalf(angleStart) && !isInUpperHalf(angleEnd) && (angleExtent >= 180.0d || angleExtent <= -180.0d)) {
               return index;
            }
            // Clockwise, a section starting in the upper left that ends right of centre, or in the
            // lower left, is returned at once.
            if (getDirection() == Rotation.CLOCKWISE && isInUpperHalf(angleStart) && cosStart < 0.0d
                  && (cosEnd > 0.0d || sinEnd < 0.0d && cosEnd < 0.0d)) {
               return index;
            }
            // Both edges in the upper half: a section wider than 180 degrees in the direction's
            // sign returns early. One anticlockwise case needs both edges right of centre, and the
            // others need fewer than four drawn sections.
            if (isInUpperHalf(angleStart) && isInUpperHalf(angleEnd)) {
               if (getDirection() == Rotation.ANTICLOCKWISE) {
                  if (angleExtent > 180.0d && cosStart > 0.0d && cosEnd > 0.0d) {
                     return index;
                  }
                  if (angleExtent > 180.0d && cosEnd < 0.0d && count < sectionLimit) {
                     return index;
                  }
                  if (angleExtent > 180.0d && cosEnd > 0.0d && count < sectionLimit) {
                     return index;
                  }
               } else {
                  if (angleExtent < -180.0d && cosEnd > 0.0d && count < sectionLimit) {
                     return index;
                  }
                  if (angleExtent < -180.0d && cosEnd < 0.0d && count < sectionLimit) {
                     return index;
                  }
               }
            }
            // Start above and end below. Anticlockwise with the start right of centre, the section
            // is returned, since its end sine is already negative. Clockwise with the end left of
            // centre, it is skipped.
            if (isInUpperHalf(angleStart) && isInLowerHalf(angleEnd)) {
               if (getDirection() == Rotation.ANTICLOCKWISE) {
                  if (cosStart > 0.0d) {
                     if (sinEnd < 0.0d) {
                        return index;
                     }
                     continue;
                  }
               } else if (cosEnd < 0.0d) {
                  continue;
               }
            }
            // Anticlockwise from the lower into the upper half, ending left of centre: returned.
            if (isInLowerHalf(angleStart) && isInUpperHalf(angleEnd) && getDirection() == Rotation.ANTICLOCKWISE && cosEnd < 0.0d) {
               return index;
            }
            // Filter for the candidate search. It skips sections with both edges in the lower
            // half. It also skips sections with both edges left of centre, unless both edges are
            // in the upper half and the extent is negative.
            if ((!(sinStart < 0.0d) || !(sinEnd < 0.0d)) && (!(cosStart < 0.0d) || !(cosEnd < 0.0d) || (!isInLowerHalf(angleStart) || !isInUpperHalf(angleEnd)
                  || !(angleExtent > 0.0d)) && isInUpperHalf(angleStart) && isInUpperHalf(angleEnd) && angleExtent < 0.0d)) {
               // Negative extent from the lower into the upper half, ending right of centre:
               // returned.
               if (isInLowerHalf(angleStart) && isInUpperHalf(angleEnd) && angleExtent < 0.0d && cosEnd > 0.0d) {
                  return index;
               }
               // The candidate slot has no arc only while candidate is still index 0 and that
               // entry is null. This section then takes over with the smaller of its two edge
               // cosines.
               Arc2D.Double candidateArc = (Arc2D.Double) arcs.get(candidate);
               if (candidateArc == null) {
                  candidate = index;
                  if (Math.abs(cosStart) < Math.abs(cosEnd)) {
                     bestCos = Math.abs(cosStart);
                  } else {
                     bestCos = Math.abs(cosEnd);
                  }
               } else {
                  // Start in the upper half, compared with the candidate's start. Clockwise, a
                  // left start beats a candidate starting right of centre, and a left start ending
                  // right of centre otherwise returns. A right start never replaces a left
                  // candidate. A start with absolute cosine no larger than bestCos wins.
                  if (sinStart > 0.0d) {
                     double candidateCos = Math.cos(Math.toRadians(candidateArc.getAngleStart()));
                     if (getDirection() == Rotation.CLOCKWISE) {
                        if (cosStart < 0.0d) {
                           if (candidateCos > 0.0d) {
                              candidate = index;
                              bestCos = Math.abs(cosStart);
                              continue;
                           }
                           if (cosEnd > 0.0d) {
                              return index;
                           }
                        }
                        if (cosStart > 0.0d && candidateCos < 0.0d) {
                           continue;
                        }
                     }
                     if (Math.abs(cosStart) <= bestCos) {
                        candidate = index;
                        bestCos = Math.abs(cosStart);
                        if (getDirection() == Rotation.CLOCKWISE && bestCos == 0.0d) {
                           return candidate;
                        }
                     }
                  }
                  // End in the upper half, except clockwise sections running from the lower right
                  // upwards. The same comparison is made on end edges with the anticlockwise
                  // preferences mirrored, and an end must be strictly closer to the axis than
                  // bestCos. An exactly vertical end returns anticlockwise.
                  if ((getDirection() != Rotation.CLOCKWISE || !(sinStart < 0.0d) || !(sinEnd > 0.0d) || !(cosStart > 0.0d))
                        && sinEnd > 0.0d) {
                     double candidateEndCos = Math.cos(Math.toRadians(candidateArc.getAngleStart() + candidateArc.getAngleExtent()));
                     if (getDirection() == Rotation.ANTICLOCKWISE) {
                        if (cosEnd < 0.0d && candidateEndCos > 0.0d && Math.abs(cosEnd) < candidateEndCos) {
                           candidate = index;
                           bestCos = Math.abs(cosEnd);
                           continue;
                        }
                        if (cosEnd > 0.0d && candidateEndCos < 0.0d) {
                           continue;
                        }
                     }
                     if (Math.abs(cosEnd) < bestCos) {
                        candidate = index;
                        bestCos = Math.abs(cosEnd);
                        if (getDirection() == Rotation.ANTICLOCKWISE && bestCos == 0.0d) {
                           return candidate;
                        }
                     }
                  }
               }
            }
         }
      }
      // No shortcut fired: the best edge found, or 0 if nothing passed the filter.
      return candidate;
   }

   /**
    * Reorders the sections so that the ones in front are drawn last; unused slots are -1.
    */
   private int[] orderSections(int[] sectionOrder, ArrayList arcs) {
      // Walks sectionOrder from the front and keeps sections in place while the end edge
      // (clockwise) or the start edge (anticlockwise) lies right of centre. The first entry is
      // kept regardless. The first later section that fails marks split, and every entry from
      // split on is appended in reverse. Example: clockwise order 2, 3, 0, 1 with section 0
      // failing gives 2, 3, 1, 0.
      int size = arcs.size();
      int[] result = new int[size];
      for (int i = 0; i < size; i++) {
         // Slots of null arcs in the kept prefix, and any unused tail, stay -1.
         result[i] = -1;
      }
      int filled = 0;
      int split = size;
      for (; filled < size; filled++) {
         // filled advances for null arcs too, so their slots are consumed but left at -1.
         Arc2D.Double arc = (Arc2D.Double) arcs.get(sectionOrder[filled]);
         if (arc != null) {
            double angleStart = arc.getAngleStart();
            double cosStart = Math.cos(Math.toRadians(angleStart));
            double cosEnd = Math.cos(Math.toRadians(angleStart + arc.getAngleExtent()));
            if (filled == 0) {
               result[filled] = sectionOrder[filled];
            } else {
               if ((getDirection() != Rotation.CLOCKWISE || !(cosEnd > 0.0d))
                     && (getDirection() != Rotation.ANTICLOCKWISE || !(cosStart > 0.0d))) {
                  split = filled;
                  break;
               }
               result[filled] = sectionOrder[filled];
            }
         }
      }
      // The tail is written in reverse, skipping null arcs, into consecutive slots after the
      // prefix.
      for (int i = size - 1; i >= split; i--) {
         if (arcs.get(sectionOrder[i]) != null) {
            result[filled++] = sectionOrder[i];
         }
      }
      return result;
   }

   /**
    * Returns a face of the first real section at or after the given draw position: its start face
    * when useStart is set, otherwise its end face. The position parameter is reused to hold the
    * found section index, which is also stored in pendingSectionIndex. Callers subtract the result
    * from one of their own faces.
    */
   private GeneralPath getNeighbourSidePath(int position, int[] drawOrder, ArrayList arcs, int depth, boolean useStart) {
      for (; position < drawOrder.length; position++) {
         if (drawOrder[position] != -1) {
            position = drawOrder[position];
            this.pendingSectionIndex = position;
            break;
         }
      }
      Arc2D.Double arc = (Arc2D.Double) arcs.get(position);
      Point2D point = arc.getStartPoint();
      if (!useStart) {
         point = arc.getEndPoint();
      }
      return createSidePath(arc, point, depth);
   }

   /**
    * Builds the radial face between the arc's centre and an edge point as a quadrilateral reaching
    * one depth up. With centre (200, 180), point (300, 180) and depth 40, the corners are (200,
    * 180), (200, 140), (300, 140) and (300, 180). Coordinates are narrowed to float.
    */
   private GeneralPath createSidePath(Arc2D arc, Point2D point, int depth) {
      GeneralPath path = new GeneralPath();
      path.moveTo((float) arc.getCenterX(), (float) arc.getCenterY());
      path.lineTo((float) arc.getCenterX(), (float) arc.getCenterY() - depth);
      path.lineTo((float) point.getX(), (float) point.getY() - depth);
      path.lineTo((float) point.getX(), (float) point.getY());
      path.closePath();
      return path;
   }

   /**
    * Section index found by the latest getNeighbourSidePath call; -1 before any call.
    */
   private int pendingSectionIndex = -1;

   /**
    * Fills a face in a darker shade of the section colour, or in light grey when the paint is not
    * a plain Color. It outlines the face when section outlines are visible and leaves the section
    * paint set for the caller.
    */
   private void drawSidePath(Graphics2D graphics2D, GeneralPath path, Paint paint, Paint outlinePaint, Stroke stroke) {
      if (paint instanceof Color) {
         graphics2D.setPaint(((Color) paint).darker());
      } else {
         graphics2D.setPaint(Color.lightGray);
      }
      graphics2D.fill(path);
      if (getSectionOutlinesVisible()) {
         graphics2D.setPaint(outlinePaint);
         graphics2D.setStroke(stroke);
         graphics2D.draw(path);
      }
      graphics2D.setPaint(paint);
   }

   /**
    * Same as drawSidePath, for faces that had a neighbour's face subtracted and so became an Area.
    */
   private void drawSideArea(Graphics2D graphics2D, Area area, Paint paint, Paint outlinePaint, Stroke stroke) {
      if (paint instanceof Color) {
         graphics2D.setPaint(((Color) paint).darker());
      } else {
         graphics2D.setPaint(Color.lightGray);
      }
      graphics2D.fill(area);
      if (getSectionOutlinesVisible()) {
         graphics2D.setPaint(outlinePaint);
         graphics2D.setStroke(stroke);
         graphics2D.draw(area);
      }
      graphics2D.setPaint(paint);
   }

   /**
    * True only when sectionIndex equals the last non -1 entry of drawOrder. The backward scan
    * stops once the position drops below sectionIndex. For drawOrder 2, 0, -1 and section 0, the
    * scan skips position 2, finds 0 at position 1 and returns true.
    */
   private boolean isFinalSection(int sectionIndex, int[] drawOrder) {
      boolean found = false;
      int position = drawOrder.length - 1;
      while (position >= sectionIndex) {
         if (drawOrder[position] == -1) {
            position--;
            continue;
         }
         if (drawOrder[position] == sectionIndex) {
            found = true;
         }
         break;
      }
      return found;
   }

   /**
    * Whether the entry at the given draw position is the last drawn section; false when the
    * position is past the end. A -1 entry is handed on to isFinalSection unchanged.
    */
   private boolean isFinalSectionFrom(int position, int[] drawOrder) {
      boolean found = false;
      if (position < drawOrder.length) {
         found = isFinalSection(drawOrder[position], drawOrder);
      }
      return found;
   }

   /**
    * Repaints half of one section's wall; draw always passes startSection. An exploded section
    * gets fresh exploded areas and the exploded pie area, which overwrites the exploded-area
    * fields. The outline paint passed on is null.
    */
   private void drawSeamSection(Graphics2D graphics2D, int sectionIndex, int[] drawOrder, ArrayList arcs, PiePlotState state, int depth, Area visibleSide, Area hiddenSide,
         boolean paintBack, boolean secondHalf) {
      Arc2D.Double arc = (Arc2D.Double) arcs.get(sectionIndex);
      Comparable sectionKey = getSectionKey(sectionIndex);
      Paint sectionPaint = lookupSectionPaint(sectionKey);
      Stroke outlineStroke = lookupSectionOutlineStroke(sectionKey);
      Rectangle2D pieArea = state.getPieArea();
      Area visibleArea = visibleSide;
      Area hiddenArea = hiddenSide;
      if (getExplodePercent(sectionKey) != 0.0d) {
         buildExplodedAreas(new Rectangle2D.Double(arc.getX(), arc.getY(), arc.getWidth(), arc.getHeight()), depth);
         pieArea = state.getExplodedPieArea();
         visibleArea = this.explodedVisibleArea;
         hiddenArea = this.explodedHiddenArea;
      }
      // secondHalf takes the half from the midpoint angle on, otherwise the half up to it. For
      // start 90 and extent -90 these are 90 to 45 and 45 to 0.
      Arc2D.Double halfArc = (Arc2D.Double) arc.clone();
      if (secondHalf) {
         halfArc.setAngleStart(arc.getAngleStart() + arc.getAngleExtent() / 2.0d);
         halfArc.setAngleExtent(arc.getAngleExtent() / 2.0d);
      } else {
         halfArc.setAngleExtent(arc.getAngleExtent() / 2.0d);
      }
      if (paintBack) {
         drawSectionSides(graphics2D, pieArea, halfArc, visibleArea, hiddenArea, sectionPaint, null, outlineStroke, true, false);
      } else {
         drawSectionSides(graphics2D, pieArea, halfArc, visibleArea, hiddenArea, sectionPaint, null, outlineStroke, false, true);
      }
   }

   /**
    * Scratch value of drawWrapSeam: first a draw position, then the section index found there.
    */
   private int lastSectionIndex = 0;

   /**
    * Repaints faces of the last drawn section; each call in draw happens while the first drawn
    * section is painted. The faces drawn depend on the direction and on the quadrants of that
    * section's edges. Only the anticlockwise case with the start in the upper right also paints a
    * wall part.
    */
   private void drawWrapSeam(Graphics2D graphics2D, int[] drawOrder, ArrayList arcs, Rectangle2D pieArea, int depth, Area visibleSide, Area hiddenSide) {
      this.lastSectionIndex = 0;
      for (int position = drawOrder.length - 1; position >= 0; position--) {
         if (drawOrder[position] != -1) {
            this.lastSectionIndex = position;
            break;
         }
      }
      // Position 0 means the last real entry is also the first, or no entry was found.
      if (this.lastSectionIndex == 0) {
         return;
      }
      this.lastSectionIndex = drawOrder[this.lastSectionIndex];
      Arc2D.Double arc = (Arc2D.Double) arcs.get(this.lastSectionIndex);
      if (arc == null) {
         return;
      }
      double angleStart = arc.getAngleStart();
      double sinStart = Math.sin(Math.toRadians(angleStart));
      double cosStart = Math.cos(Math.toRadians(angleStart));
      double angleEnd = angleStart + arc.getAngleExtent();
      double sinEnd = Math.sin(Math.toRadians(angleEnd));
      double cosEnd = Math.cos(Math.toRadians(angleEnd));
      Comparable sectionKey = getSectionKey(this.lastSectionIndex);
      Paint sectionPaint = lookupSectionPaint(sectionKey);
      Paint outlinePaint = lookupSectionOutlinePaint(sectionKey);
      Stroke outlineStroke = lookupSectionOutlineStroke(sectionKey);
      if (getDirection() == Rotation.ANTICLOCKWISE) {
         if (sinStart > 0.0d && cosStart > 0.0d) {
            Area visibleArea = visibleSide;
            Area hiddenArea = hiddenSide;
            if (getExplodePercent(sectionKey) != 0.0d) {
               buildExplodedAreas(new Rectangle2D.Double(arc.getX(), arc.getY(), arc.getWidth(), arc.getHeight()), depth);
               visibleArea = this.explodedVisibleArea;
               hiddenArea = this.explodedHiddenArea;
            }
            // Uses the pieArea passed in even when the areas are the exploded ones.
            drawSectionSides(graphics2D, pieArea, arc, visibleArea, hiddenArea, sectionPaint, outlinePaint, outlineStroke, false, true);
            drawSidePath(graphics2D, createSidePath(arc, arc.getStartPoint(), depth), sectionPaint, outlinePaint, outlineStroke);
         }
         if (cosStart < 0.0d) {
            drawSidePath(graphics2D, createSidePath(arc, arc.getStartPoint(), depth), sectionPaint, outlinePaint, outlineStroke);
         }
         if (sinEnd < 0.0d && cosEnd < 0.0d) {
            drawSidePath(graphics2D, createSidePath(arc, arc.getEndPoint(), depth), sectionPaint, outlinePaint, outlineStroke);
         }
      }
      // Clockwise: the end face for a start left of centre, the start face for a start in the
      // lower left, and both faces for an end in the lower right.
      if (getDirection() == Rotation.CLOCKWISE) {
         if (cosStart < 0.0d) {
            drawSidePath(graphics2D, createSidePath(arc, arc.getEndPoint(), depth), sectionPaint, outlinePaint, outlineStroke);
         }
         if (sinStart < 0.0d && cosStart < 0.0d) {
            drawSidePath(graphics2D, createSidePath(arc, arc.getStartPoint(), depth), sectionPaint, outlinePaint, outlineStroke);
         }
         if (sinEnd < 0.0d && cosEnd > 0.0d) {
            drawSidePath(graphics2D, createSidePath(arc, arc.getStartPoint(), depth), sectionPaint, outlinePaint, outlineStroke);
            drawSidePath(graphics2D, createSidePath(arc, arc.getEndPoint(), depth), sectionPaint, outlinePaint, outlineStroke);
         }
      }
   }

   /**
    * Paints the parts of the side wall that belong to the given section.
    */
   protected void drawSectionSides(Graphics2D g2, Rectangle2D plotArea, Arc2D section,
         Area visibleSideArea, Area hiddenSideArea, Paint backColor,
         Paint foreColor, Stroke foreStroke, boolean paintBack, boolean paintFront) {
      double startAngle = section.getAngleStart();
      double arcAngle = section.getAngleExtent();
      double endAngle = startAngle + arcAngle;
      // The stroke is set once. Fills use backColor, and outlines use foreColor when section
      // outlines are visible.
      g2.setStroke(foreStroke);
      // Negative extent sweeps clockwise on screen. Each branch builds full-height strips of
      // plotArea between edge-point x values and plot edges. It intersects them with the wall area
      // the flag selects: visibleSideArea for paintBack, hiddenSideArea for paintFront.
      if (arcAngle < 0.0d) {
         if (isInLowerHalf(startAngle)) {
            if (!isInUpperHalf(endAngle)) {
               // Under 180 degrees within the lower half, the clockwise sweep runs right to left,
               // so one strip spans from the end point's x to the start point's x.
               if (arcAngle > -180.0d) {
                  if (paintBack) {
                     Area side = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea.getY(),
                           section.getStartPoint().getX() - section.getEndPoint().getX(), plotArea.getHeight()));
                     side.intersect(visibleSideArea);
                     g2.setPaint(backColor);
                     g2.fill(side);
                     if (getSectionOutlinesVisible()) {
                        try {
                           g2.setPaint(foreColor);
                           g2.draw(side);
                        } catch (Exception e) {
                        }
                     }
                  }
               } else {
                  // 180 degrees or more: the visible wall left of the start and right of the end.
                  // With paintFront it takes the whole hidden wall as well, since a sweep this
                  // long passes the entire upper half.
                  Area side = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(),
                        section.getStartPoint().getX() - plotArea.getX(), plotArea.getHeight()));
                  side.intersect(visibleSideArea);
                  Area side2 = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea.getY(),
                        plotArea.getMaxX() - section.getEndPoint().getX(), plotArea.getHeight()));
                  side2.intersect(visibleSideArea);
                  g2.setPaint(backColor);
                  if (paintBack) {
                     g2.fill(side);
                     g2.fill(side2);
                  }
                  if (paintFront) {
                     g2.fill(hiddenSideArea);
                  }
                  if (getSectionOutlinesVisible()) {
                     g2.setPaint(foreColor);
                     if (paintBack) {
                        g2.draw(side);
                        g2.draw(side2);
                     }
                     if (paintFront) {
                        g2.draw(hiddenSideArea);
                     }
                  }
               }
            } else {
               // From the lower into the upper half, a clockwise sweep crosses 180 degrees on the
               // left. The pieces are the hidden wall from the left edge to the end point and the
               // visible wall from the left edge to the start point.
               if (paintFront) {
                  Area side = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(),
                        section.getEndPoint().getX() - plotArea.getX(), plotArea.getHeight()));
                  side.intersect(hiddenSideArea);
                  g2.setPaint(backColor);
                  g2.fill(side);
                  if (getSectionOutlinesVisible()) {
                     try {
                        g2.setPaint(foreColor);
                        g2.draw(side);
                     } catch (Exception e) {
                     }
                  }
               }
               if (paintBack) {
                  Area side = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(),
                        section.getStartPoint().getX() - plotArea.getX(), plotArea.getHeight()));
                  side.intersect(visibleSideArea);
                  g2.setPaint(backColor);
                  g2.fill(side);
                  if (getSectionOutlinesVisible()) {
                     try {
                        g2.setPaint(foreColor);
                        g2.draw(side);
                     } catch (Exception e) {
                     }
                  }
               }
            }
         } else if (!isInLowerHalf(endAngle)) {
            // Under 180 degrees in the upper half, the sweep runs left to right, so one
            // hidden-wall strip spans from the start point to the end point.
            if (arcAngle > -180.0d) {
               if (paintFront) {
                  Area side = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea.getY(),
                        section.getEndPoint().getX() - section.getStartPoint().getX(), plotArea.getHeight()));
                  side.intersect(hiddenSideArea);
                  g2.setPaint(backColor);
                  g2.fill(side);
                  if (getSectionOutlinesVisible()) {
                     try {
                        g2.setPaint(foreColor);
                        g2.draw(side);
                     } catch (Exception e) {
                     }
                  }
               }
            } else {
               // 180 degrees or more in the upper half: the hidden wall right of the start and
               // left of the end. With paintBack it takes the whole visible wall, which such a
               // sweep passes completely.
               Area side = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea.getY(),
                     plotArea.getMaxX() - section.getStartPoint().getX(), plotArea.getHeight()));
               side.intersect(hiddenSideArea);
               Area side2 = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(),
                     section.getEndPoint().getX() - plotArea.getX(), plotArea.getHeight()));
               side2.intersect(hiddenSideArea);
               g2.setPaint(backColor);
               if (paintFront) {
                  g2.fill(side);
                  g2.fill(side2);
               }
               if (paintBack) {
                  g2.fill(visibleSideArea);
               }
               if (getSectionOutlinesVisible()) {
                  g2.setPaint(foreColor);
                  if (paintFront) {
                     g2.draw(side);
                     g2.draw(side2);
                  }
                  if (paintBack) {
                     g2.draw(visibleSideArea);
                  }
               }
            }
         } else {
            // From the upper into the lower half, a clockwise sweep crosses 0 degrees on the
            // right. The pieces are the hidden wall right of the start point and the visible wall
            // right of the end point.
            if (paintFront) {
               Area side = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea.getY(),
                     plotArea.getMaxX() - section.getStartPoint().getX(), plotArea.getHeight()));
               side.intersect(hiddenSideArea);
               g2.setPaint(backColor);
               g2.fill(side);
               if (getSectionOutlinesVisible()) {
                  try {
                     g2.setPaint(foreColor);
                     g2.draw(side);
                  } catch (Exception e) {
                  }
               }
            }
            if (paintBack) {
               Area side = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea.getY(),
                     plotArea.getMaxX() - section.getEndPoint().getX(), plotArea.getHeight()));
               side.intersect(visibleSideArea);
               g2.setPaint(backColor);
               g2.fill(side);
               if (getSectionOutlinesVisible()) {
                  try {
                     g2.setPaint(foreColor);
                     g2.draw(side);
                  } catch (Exception e) {
                  }
               }
            }
         }
      } else if (arcAngle > 0.0d) {
         if (isInLowerHalf(startAngle)) {
            if (!isInUpperHalf(endAngle)) {
               if (arcAngle < 180.0d) {
                  if (paintBack) {
                     // For a frame 0 to 400 wide and a section from 200 to 300 degrees, the start
                     // x is about 200 - 188 = 12 and the end x is 300, so the strip spans x 12 to
                     // 300.
                     Area side = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea.getY(),
                           section.getEndPoint().getX() - section.getStartPoint().getX(), plotArea.getHeight()));
                     side.intersect(visibleSideArea);
                     g2.setPaint(backColor);
                     g2.fill(side);
                     if (getSectionOutlinesVisible()) {
                        try {
                           g2.setPaint(foreColor);
                           g2.draw(side);
                        } catch (Exception e) {
                        }
                     }
                  }
               } else {
                  // 180 degrees or more: the visible wall right of the start and left of the end.
                  // With paintFront it takes the whole hidden wall.
                  Area side = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea.getY(),
                        plotArea.getMaxX() - section.getStartPoint().getX(), plotArea.getHeight()));
                  side.intersect(visibleSideArea);
                  Area side2 = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(),
                        section.getEndPoint().getX() - plotArea.getX(), plotArea.getHeight()));
                  side2.intersect(visibleSideArea);
                  g2.setPaint(backColor);
                  if (paintBack) {
                     g2.fill(side);
                     g2.fill(side2);
                  }
                  if (paintFront) {
                     g2.fill(hiddenSideArea);
                  }
                  if (getSectionOutlinesVisible()) {
                     g2.setPaint(foreColor);
                     if (paintBack) {
                        g2.draw(side);
                        g2.draw(side2);
                     }
                     if (paintFront) {
                        g2.draw(hiddenSideArea);
                     }
                  }
               }
            } else {
               // From the lower into the upper half anticlockwise crosses 0 degrees on the right.
               // The pieces are the hidden wall right of the end point and the visible wall right
               // of the start point.
               if (paintFront) {
                  Area side = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea.getY(),
                        plotArea.getMaxX() - section.getEndPoint().getX(), plotArea.getHeight()));
                  side.intersect(hiddenSideArea);
                  g2.setPaint(backColor);
                  g2.fill(side);
                  if (getSectionOutlinesVisible()) {
                     try {
                        g2.setPaint(foreColor);
                        g2.draw(side);
                     } catch (Exception e) {
                     }
                  }
               }
               if (paintBack) {
                  Area side = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea.getY(),
                        plotArea.getMaxX() - section.getStartPoint().getX(), plotArea.getHeight()));
                  side.intersect(visibleSideArea);
                  g2.setPaint(backColor);
                  g2.fill(side);
                  if (getSectionOutlinesVisible()) {
                     try {
                        g2.setPaint(foreColor);
                        g2.draw(side);
                     } catch (Exception e) {
                     }
                  }
               }
            }
         } else if (!isInLowerHalf(endAngle)) {
            // Under 180 degrees in the upper half the sweep runs right to left, so the strip spans
            // from the end point to the start point.
            if (arcAngle < 180.0d) {
               if (paintFront) {
                  Area side = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea.getY(),
                        section.getStartPoint().getX() - section.getEndPoint().getX(), plotArea.getHeight()));
                  side.intersect(hiddenSideArea);
                  g2.setPaint(backColor);
                  g2.fill(side);
                  if (getSectionOutlinesVisible()) {
                     try {
                        g2.setPaint(foreColor);
                        g2.draw(side);
                     } catch (Exception e) {
                     }
                  }
               }
            } else {
               // 180 degrees or more in the upper half: the hidden wall left of the start and
               // right of the end. With paintBack it takes the whole visible wall.
               Area side = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(),
                     section.getStartPoint().getX() - plotArea.getX(), plotArea.getHeight()));
               side.intersect(hiddenSideArea);
               Area side2 = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea.getY(),
                     plotArea.getMaxX() - section.getEndPoint().getX(), plotArea.getHeight()));
               side2.intersect(hiddenSideArea);
               g2.setPaint(backColor);
               if (paintFront) {
                  g2.fill(side);
                  g2.fill(side2);
               }
               if (paintBack) {
                  g2.fill(visibleSideArea);
               }
               if (getSectionOutlinesVisible()) {
                  g2.setPaint(foreColor);
                  if (paintFront) {
                     g2.draw(side);
                     g2.draw(side2);
                  }
                  if (paintBack) {
                     g2.draw(visibleSideArea);
                  }
               }
            }
         } else {
            // From the upper into the lower half anticlockwise crosses 180 degrees on the left.
            // The pieces are the hidden wall left of the start point and the visible wall left of
            // the end point.
            if (paintFront) {
               Area side = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(),
                     section.getStartPoint().getX() - plotArea.getX(), plotArea.getHeight()));
               side.intersect(hiddenSideArea);
               g2.setPaint(backColor);
               g2.fill(side);
               if (getSectionOutlinesVisible()) {
                  try {
                     g2.setPaint(foreColor);
                     g2.draw(side);
                  } catch (Exception e) {
                  }
               }
            }
            if (paintBack) {
               Area side = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(),
                     section.getEndPoint().getX() - plotArea.getX(), plotArea.getHeight()));
               side.intersect(visibleSideArea);
               g2.setPaint(backColor);
               g2.fill(side);
               if (getSectionOutlinesVisible()) {
                  try {
                     g2.setPaint(foreColor);
                     g2.draw(side);
                  } catch (Exception e) {
                  }
               }
            }
         }
      }
   }

   /**
    * Returns a code for how the section lies on the side wall and, if update is set,
    * removes its part from the stored side areas. Returns -1 if nothing applies.
    */
   private int classifySectionSides(Graphics2D g2, Rectangle2D plotArea, Arc2D section, Area visibleSideArea, Area hiddenSideArea, boolean paintBack, boolean paintFront, boolean update) {
      // Follows the branch structure of drawSectionSides and builds the same strips but paints
      // nothing. It returns a code for the branch reached and, with update set, subtracts the
      // strips from the fields. Strips are first intersected with the passed areas, so the fields
      // lose only wall under the section. Codes 1 to 8 cover negative extents and 11 to 18
      // positive ones.
      double startAngle = section.getAngleStart();
      double arcAngle = section.getAngleExtent();
      double endAngle = startAngle + arcAngle;
      if (arcAngle < 0.0d) {
         if (isInLowerHalf(startAngle)) {
            if (!isInUpperHalf(endAngle)) {
               // At least 180 degrees clockwise from the lower half gives code 2, whatever the
               // flags. With update set, it removes the visible wall left of the start and right
               // of the end, plus all of the passed hidden area.
               if (!(arcAngle > -180.0d)) {
                  Area side = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(),
                        section.getStartPoint().getX() - plotArea.getX(), plotArea.getHeight()));
                  if (update) {
                     side.intersect(visibleSideArea);
                     this.visibleSideArea.subtract(side);
                  }
                  Area side2 = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea.getY(),
                        plotArea.getMaxX() - section.getEndPoint().getX(), plotArea.getHeight()));
                  if (update) {
                     side2.intersect(visibleSideArea);
                     this.visibleSideArea.subtract(side2);
                  }
                  if (update) {
                     this.hiddenSideArea.subtract(hiddenSideArea);
                  }
                  return 2;
               }
               // Code 1 needs paintBack. A front-only call falls through to -1.
               if (paintBack) {
                  Area side = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea.getY(),
                        section.getStartPoint().getX() - section.getEndPoint().getX(), plotArea.getHeight()));
                  if (update) {
                     side.intersect(visibleSideArea);
                     this.visibleSideArea.subtract(side);
                  }
                  return 1;
               }
            } else {
               // The front flag is tested first, so a call with both flags set returns 3 and never
               // 4. The same order holds for 7/8, 13/14 and 17/18.
               if (paintFront) {
                  Area side = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(),
                        section.getEndPoint().getX() - plotArea.getX(), plotArea.getHeight()));
                  if (update) {
                     side.intersect(hiddenSideArea);
                     this.hiddenSideArea.subtract(side);
                  }
                  return 3;
               }
               if (paintBack) {
                  Area side = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(),
                        section.getStartPoint().getX() - plotArea.getX(), plotArea.getHeight()));
                  if (update) {
                     side.intersect(visibleSideArea);
                     this.visibleSideArea.subtract(side);
                  }
                  return 4;
               }
            }
         } else if (!isInLowerHalf(endAngle)) {
            // Code 6 is returned whatever the flags, removing hidden-wall strips on both sides and
            // all of the passed visible area.
            if (!(arcAngle > -180.0d)) {
               Area side = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea.getY(),
                     plotArea.getMaxX() - section.getStartPoint().getX(), plotArea.getHeight()));
               if (update) {
                  side.intersect(hiddenSideArea);
                  this.hiddenSideArea.subtract(side);
               }
               Area side2 = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(),
                     section.getEndPoint().getX() - plotArea.getX(), plotArea.getHeight()));
               if (update) {
                  side2.intersect(hiddenSideArea);
                  this.hiddenSideArea.subtract(side2);
               }
               if (update) {
                  this.visibleSideArea.subtract(visibleSideArea);
               }
               return 6;
            }
            // Code 5 needs paintFront. A back-only call falls through to -1.
            if (paintFront) {
               Area side = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea.getY(),
                     section.getEndPoint().getX() - section.getStartPoint().getX(), plotArea.getHeight()));
               if (update) {
                  side.intersect(hiddenSideArea);
                  this.hiddenSideArea.subtract(side);
               }
               return 5;
            }
         } else {
            // Code 7 removes hidden wall right of the start, and code 8 removes visible wall right
            // of the end.
            if (paintFront) {
               Area side = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea.getY(),
                     plotArea.getMaxX() - section.getStartPoint().getX(), plotArea.getHeight()));
               if (update) {
                  side.intersect(hiddenSideArea);
                  this.hiddenSideArea.subtract(side);
               }
               return 7;
            }
            if (paintBack) {
               Area side = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea.getY(),
                     plotArea.getMaxX() - section.getEndPoint().getX(), plotArea.getHeight()));
               if (update) {
                  side.intersect(visibleSideArea);
                  this.visibleSideArea.subtract(side);
               }
               return 8;
            }
         }
      } else if (arcAngle > 0.0d) {
         // Positive counterparts: code 12 for 180 degrees or more regardless of flags, otherwise
         // code 11 for paintBack.
         if (isInLowerHalf(startAngle)) {
            if (!isInUpperHalf(endAngle)) {
               if (!(arcAngle < 180.0d)) {
                  Area side = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea.getY(),
                        plotArea.getMaxX() - section.getStartPoint().getX(), plotArea.getHeight()));
                  if (update) {
                     side.intersect(visibleSideArea);
                     this.visibleSideArea.subtract(side);
                  }
                  Area side2 = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(),
                        section.getEndPoint().getX() - plotArea.getX(), plotArea.getHeight()));
                  if (update) {
                     side2.intersect(visibleSideArea);
                     this.visibleSideArea.subtract(side2);
                  }
                  if (update) {
                     this.hiddenSideArea.subtract(hiddenSideArea);
                  }
                  return 12;
               }
               if (paintBack) {
                  Area side = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea.getY(),
                        section.getEndPoint().getX() - section.getStartPoint().getX(), plotArea.getHeight()));
                  if (update) {
                     side.intersect(visibleSideArea);
                     this.visibleSideArea.subtract(side);
                  }
                  return 11;
               }
            } else {
               // Code 13 removes hidden wall right of the end, and code 14 removes visible wall
               // right of the start.
               if (paintFront) {
                  Area side = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea.getY(),
                        plotArea.getMaxX() - section.getEndPoint().getX(), plotArea.getHeight()));
                  if (update) {
                     side.intersect(hiddenSideArea);
                     this.hiddenSideArea.subtract(side);
                  }
                  return 13;
               }
               if (paintBack) {
                  Area side = new Area(new Rectangle2D.Double(section.getStartPoint().getX(), plotArea.getY(),
                        plotArea.getMaxX() - section.getStartPoint().getX(), plotArea.getHeight()));
                  if (update) {
                     side.intersect(visibleSideArea);
                     this.visibleSideArea.subtract(side);
                  }
                  return 14;
               }
            }
         } else if (!isInLowerHalf(endAngle)) {
            // Code 16 regardless of flags, otherwise code 15 for paintFront.
            if (!(arcAngle < 180.0d)) {
               Area side = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(),
                     section.getStartPoint().getX() - plotArea.getX(), plotArea.getHeight()));
               if (update) {
                  side.intersect(hiddenSideArea);
                  this.hiddenSideArea.subtract(side);
               }
               Area side2 = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea.getY(),
                     plotArea.getMaxX() - section.getEndPoint().getX(), plotArea.getHeight()));
               if (update) {
                  side2.intersect(hiddenSideArea);
                  this.hiddenSideArea.subtract(side2);
               }
               if (update) {
                  this.visibleSideArea.subtract(visibleSideArea);
               }
               return 16;
            }
            if (paintFront) {
               Area side = new Area(new Rectangle2D.Double(section.getEndPoint().getX(), plotArea.getY(),
                     section.getStartPoint().getX() - section.getEndPoint().getX(), plotArea.getHeight()));
               if (update) {
                  side.intersect(hiddenSideArea);
                  this.hiddenSideArea.subtract(side);
               }
               return 15;
            }
         } else {
            // Code 17 removes hidden wall left of the start, and code 18 removes visible wall left
            // of the end.
            if (paintFront) {
               Area side = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(),
                     section.getStartPoint().getX() - plotArea.getX(), plotArea.getHeight()));
               if (update) {
                  side.intersect(hiddenSideArea);
                  this.hiddenSideArea.subtract(side);
               }
               return 17;
            }
            if (paintBack) {
               Area side = new Area(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(),
                     section.getEndPoint().getX() - plotArea.getX(), plotArea.getHeight()));
               if (update) {
                  side.intersect(visibleSideArea);
                  this.visibleSideArea.subtract(side);
               }
               return 18;
            }
         }
      }
      // -1 for a zero extent, or when the flags do not match the branch reached.
      return -1;
   }

   /**
    * Front wall built by the latest buildExplodedAreas call and replaced by each new call, so
    * callers must rebuild it for their own section before use.
    */
   private Area explodedVisibleArea = null;
   /**
    * Back wall counterpart of explodedVisibleArea, replaced on the same calls.
    */
   private Area explodedHiddenArea = null;

   /**
    * Same construction as the wall areas in draw, for one frame: area is taken as the bottom face
    * and el1, one depth higher, as the top face. Callers pass an exploded bottom-level arc's
    * frame, so the result is the wall of the whole ellipse around that moved section.
    * drawSectionSides then cuts the section's strips from it.
    */
   private void buildExplodedAreas(Rectangle2D area, int depth) {
      Ellipse2D el1 = new Ellipse2D.Double(area.getX(), area.getY() - depth, area.getWidth(), area.getHeight());
      Ellipse2D el2 = new Ellipse2D.Double(area.getX(), area.getY(), area.getWidth(), area.getHeight());
      Rectangle2D.Double r1 = new Rectangle2D.Double(el1.getX(), el1.getCenterY(), area.getWidth(), el2.getMaxY() - el1.getCenterY());
      Rectangle2D.Double r2 = new Rectangle2D.Double(area.getX(), el1.getY(), area.getWidth(), el2.getCenterY() - el1.getY());
      Area a1 = new Area(el1);
      a1.add(new Area(r1));
      Area a2 = new Area(el2);
      a2.add(new Area(r2));
      Area common = new Area(a1);
      common.intersect(a2);
      explodedVisibleArea = new Area(common);
      explodedVisibleArea.subtract(new Area(el1));
      explodedHiddenArea = new Area(common);
      explodedHiddenArea.subtract(new Area(el2));
   }

   /**
    * Localized name of this plot type, looked up in localizationResources under the key
    * Pie_3D_Plot.
    */
   public String getPlotType() {
      return localizationResources.getString("Pie_3D_Plot");
   }

   /**
    * True for a strictly negative sine, which is below the horizontal axis on screen, such as 270
    * degrees. An angle whose sine is exactly zero, such as 0, is in neither half.
    */
   private boolean isInLowerHalf(double aDeg) {
      return Math.sin(Math.toRadians(aDeg)) < 0.0;
   }

   /**
    * True for a strictly positive sine, above the horizontal axis on screen, such as 90 degrees.
    * Callers often test the negation of one half, which also admits angles with a sine of exactly
    * zero.
    */
   private boolean isInUpperHalf(double aDeg) {
      return Math.sin(Math.toRadians(aDeg)) > 0.0;
   }
}
