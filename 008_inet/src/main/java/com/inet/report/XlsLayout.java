/*
 * Computes the spreadsheet grid for a report export. It collects horizontal element edges from
 * every section, subreport and cross-tab into one shared boundary list, turns each component's
 * recorded positions into boundary indexes, and turns the boundaries into column widths. layout()
 * runs layoutSheet twice over the same report tree: pass 0 records boundaries and defers or clips
 * colliding or overflowing elements, then the cross-tab grids are built, and pass 1 places every
 * component through placeComponent. Subreport handlers that are not on demand share the boundary
 * list and are laid out recursively at their offset. Multi-label sections record positions in
 * hashtables shared with the handlers instead of directly in LayoutBounds.
 */
package com.inet.report;

import com.inet.lib.list.IntArrayList;
import com.inet.lib.list.ObjectList;
import com.inet.report.XlsFormatHandler.MPositions;
import com.inet.report.list.ElementList;

import java.awt.Color;
import java.io.Serializable;
import java.util.Hashtable;

public class XlsLayout implements Serializable {
  /**
   * Main sheet handler: it gets the boundary list in the constructor and the column widths and
   * cross-tab layouts at the end of layout().
   */
  private XlsFormatHandler formatHandler;

  /**
   * Holds horizontal positions despite its name: element left and right x values are added here,
   * and computeColumnWidths turns the gaps between consecutive entries into column widths.
   */
  private BoundaryList rowBoundaries;

  /**
   * Positions of the cross-tab data column grid; created with the first cross-tab, rebuilt by
   * buildColumnGrid and set to null at the end of computeColumns.
   */
  private BoundaryList columnBoundaries;

  /**
   * One index array per cross-tab, filled by computeColumns: the table's start index, its label
   * column indexes, then its grid column indexes.
   */
  private IntArrayList rowLayouts;

  /**
   * 256 slots that start at -1; computeColumnWidths fills them from the left, and any slot it does
   * not reach keeps -1.
   */
  private int[] columnWidths;

  /**
   * For each entry of columnBoundaries, its index in rowBoundaries.
   */
  private int[] columnIndexes;

  /**
   * Cross-tab elements in the order pass 0 meets them; crossTabRows holds their column position
   * arrays at the same indexes.
   */
  private ObjectList crossTabs;

  private IntArrayList crossTabRows;

  /**
   * Width of the last column of the first cross-tab, used as the spacing of the generated column
   * grid; -1 until initGridStep runs.
   */
  private int gridStep = -1;

  /**
   * Index in rowBoundaries of the last grid column; stays -1 when there are no cross-tabs.
   */
  private int endPosition = -1;

  /**
   * Twice the margin of the first cross-tab's first cell; it is added to every row label width.
   */
  private int labelOffset;
  
  /**
   * Elements to remove from the current section once pass 0 finishes it; created lazily and
   * emptied by flushDeferred.
   */
  private ElementList pendingElements = null;
  
  /**
   * Emptied at the start of each section in pass 1 and refilled with the elements placed there.
   */
  private ObjectList deferredElements = new ObjectList();

  /**
   * Both maps are created together by prepareMultiLabel and handed to the sheet handlers; they map
   * components to recorded MPositions for the main cell and the overflow end.
   */
  private Hashtable elementPositions;
  private Hashtable overflowPositions;

  /**
   * a mapping of {@link Section} to {@link ElementList} for temporarily removed
   * elements.
   */
  private Hashtable sectionBackups = new Hashtable();
  
  XlsLayout(XlsFormatHandler formatHandler) {
    this.formatHandler = formatHandler;
    // initialize the column array
    columnWidths = new int[256];
    for (int i = 0; i < 256; i++) {
      columnWidths[i] = -1;
    }
    // The handler receives this same list object, and so do subreport handlers during pass 0, so
    // every sheet adds to one set of boundaries.
    rowBoundaries = new BoundaryList();
    formatHandler.setRowBoundaries(rowBoundaries);
  }

  /**
   * Complete Layout operation
   */
  void layout() {
    // compute row boundaries
    layoutSheet(formatHandler, 0, 0, 0, -1, null, -1);
    // Runs after pass 0 so the leading gap check sees every boundary, and before the cross-tab
    // grid adds more.
    trimLeadingRows();
    // Needs the cross-tab left positions recorded in pass 0; it adds grid positions to
    // rowBoundaries, so it must run before pass 1 turns positions into indexes.
    layoutCrossTabs();
    // compute element positions
    layoutSheet(formatHandler, 0, 0, 1, -1, null, -1);
    // Widths come from the boundary list as it stands after both passes.
    computeColumnWidths();
    // initialize output variables
    formatHandler.setLayout(columnWidths, rowLayouts, gridStep, endPosition);
  }

  /**
   * Lays out all areas of a report or subreport.
   */
  private int layoutSheet(final XlsFormatHandler sheet, final int offsetX, int offsetY, final int pass, final int parentMaxX, final MPositions positions,
                          final int requiredSubreportWidth) {
    // Areas are visited in print order; each call returns the vertical offset passed to the next
    // one.
    if (sheet.reportHeader != null) {
      offsetY = layoutArea(sheet.reportHeader, offsetX, offsetY, pass, parentMaxX, positions, requiredSubreportWidth);
    }
    if (sheet.pageHeader != null) {
      offsetY = layoutArea(sheet.pageHeader, offsetX, offsetY, pass, parentMaxX, positions, requiredSubreportWidth);
    }
    // Group headers go from outer to inner; groups without a group field or without a header are
    // skipped.
    for (int i = 0; i < sheet.groups.length; i++) {
      final Group g = sheet.groups[i];
      if (g.groupField == null || g.header == null) {
        continue;
      }
      offsetY = layoutArea(g.header, offsetX, offsetY, pass, parentMaxX, positions, requiredSubreportWidth);
    }
    offsetY = layoutArea(sheet.detail, offsetX, offsetY, pass, parentMaxX, positions, requiredSubreportWidth);
    // Footers are visited in reverse group order, each exactly once: n marks where the previous
    // batch stopped and the inner loop covers from there down to group i. With three groups where
    // group 2 has no footer, i=2 is skipped and n stays 3; i=1 skips h=2 and lays out footer 1, n
    // becomes 1; i=0 lays out footer 0.
    int n = sheet.groups.length;
    for (int i = sheet.groups.length - 1; i >= 0; i--) {
      final Group g = sheet.groups[i];
      if (g.groupField == null || g.footer == null) {
        continue;
      }
      for (int h = n - 1; h >= i; h--) {
        final Group g2 = sheet.groups[h];
        if (g2.groupField == null || g2.footer == null) {
          continue;
        }
        offsetY = layoutArea(g2.footer, offsetX, offsetY, pass, parentMaxX, positions, requiredSubreportWidth);
      }
      n = i;
    }
    // The report footer is laid out before the page footer.
    if (sheet.reportFooter != null) {
      offsetY = layoutArea(sheet.reportFooter, offsetX, offsetY, pass, parentMaxX, positions, requiredSubreportWidth);
    }
    if (sheet.pageFooter != null) {
      offsetY = layoutArea(sheet.pageFooter, offsetX, offsetY, pass, parentMaxX, positions, requiredSubreportWidth);
    }
    return offsetY;
  }

  private int layoutArea(final Area area, final int offsetX, int offsetY, final int pass, final int parentMaxX, final MPositions positions, final int requiredWidth) {
    // With drill-down rendering the drill-down flag is checked instead of the normal one; in both
    // cases an area whose suppression has a formula is still laid out.
    boolean suppress =
      formatHandler.getRenderProperties().drillDown ? area.isSuppressOnDrillDown() && area.getSuppressOnDrillDownFormula() == null : area.isSuppress() && area.getSuppressFormula() == null;

    if (suppress) {
      // if the area is suppressed, then all elements are invisible too.
      return offsetY;
    }

    // Each section's returned value is added to the offset handed to the next section.
    for (int j = 0; j < area.sections.length; j++) {
      offsetY += layoutSection(area.sections[j], offsetX, offsetY, pass, parentMaxX, positions, requiredWidth);
    }

    return offsetY;
  }

  /**
   * Search Excel Format handler for nested subreport;
   * @param sr Subreport object that needs a nested report
   * @return the format handler of the subreport or null if it was not found
   */
  private XlsFormatHandler findSubreport(Subreport sr) {
    // Linear search by report id over the subreport handlers; the first match wins.
    XlsFormatHandler subFH = null;
    for (int i = 0; i < formatHandler.subreportHandlers.size(); i++) {
      final XlsFormatHandler xl = (XlsFormatHandler)formatHandler.subreportHandlers.get(i);
      if (xl.reportId != sr.reportId) {
        continue;
      }
      subFH = xl;
      // The on-demand flag later decides whether the subreport shares rowBoundaries and is laid
      // out recursively.
      if (sr.isOnDemand()) {
        subFH.setOnDemand(true);
      }
      break;
    }
    // A missing handler is only logged; layoutSection skips the subreport when null comes back.
    if (subFH == null) {
      BaseUtils.error("xls export: subreport not found");
    } else {
      // The subreport starts from the main page width, which a label section may narrow later.
      subFH.setPageWidth(formatHandler.getPageWidth());
    }
    return subFH;
  }
  
  /**
   * add element to a list of elements that are removed from the section when the section is finished.
   * @param e the element to place in the pending list
   */
  private void deferElement(Element e){
        if(pendingElements==null){
            pendingElements=new ElementList();
        }
        pendingElements.add(e);
  }
  
  /**
   * Removes each pending element the section still contains, logging a failure without stopping
   * the loop, then empties the list so the next section starts fresh.
   */
  private void flushDeferred(Section s){
      if(pendingElements!=null){
          for(int i1=0;i1<pendingElements.size();i1++) {
              final Element element = pendingElements.get(i1);
              try{
                  if(s.contains(element)){
                      s.remove(element);
                  }
              }catch (Throwable e){ //just in case something not good happens
                  BaseUtils.error(e);
              }
          }
      pendingElements.clear();
      }
  }
  
  /**
   * Handles one section in either pass and returns the value added to the vertical offset. Pass 0
   * backs up extracted elements, applies label width limits, records section and element edges in
   * rowBoundaries (or in the multi-label maps when positions is non-null) and defers elements that
   * overlap or lie beyond the limit. Pass 1 places each element into cell indexes and restores the
   * backup. The right edge of an element is set when the next one starts, which relies on
   * prevElement, lastX and lastRow across iterations.
   */
  private int layoutSection(Section section, final int offsetX, int offsetY, final int pass, final int parentMaxX, MPositions positions, final int requiredWidth) {
    boolean suppress =
      formatHandler.getRenderProperties().drillDown ? section.isSuppressOnDrillDown() && section.getSuppressOnDrillDownFormula() == null : section.isSuppress() && section.getSuppressFormula() == null;

    int sectionHeight = 0;
    int maxX = -1;
    int[] cellPositions = null;
    boolean multiPage = false;

    // The section's context is the handler of the sheet it belongs to, which inside a subreport is
    // not formatHandler.
    XlsFormatHandler curSheet = (XlsFormatHandler)section.context;

    if (pass == 0) {
      // compute row boundaries 
      final ElementList l= section.extractElements(80,true,true);
      if (l!=null) {
        sectionBackups.put(section,l);
      }

      // In a label section of a subreport (reportId not 0), the page width is narrowed to the
      // parent's limit, and the label width becomes the section's width limit.
      if (curSheet.isLabelArea((Area)section)) {
        if (parentMaxX > 0 && curSheet.reportId != 0) {
          int adjust = Math.min(parentMaxX, curSheet.getPageWidth());
          curSheet.setPageWidth(adjust);
        }
        
        maxX = curSheet.labelSettings.width;
        // Each label starts at offsetX + i * labelWidth; offsetX 0, label width 3200 and 3 labels
        // give 0, 3200 and 6400. A new MPositions is made when the caller passed none, which
        // switches multiPage on below.
        if (curSheet.labelSettings.multiple) {
          prepareMultiLabel(curSheet);
          int[] newCellPositions = new int[curSheet.getLabelCount()];
          for(int i=0;i< newCellPositions.length;i++) {
            newCellPositions[i] = offsetX + i * curSheet.getLabelWidth();
          }
          if (positions == null) {
            positions = new MPositions(0);
          }
          positions.setPositions(newCellPositions, false);
        }
      }
      // A parent limit overrides a wider label width, and with neither the section's own width is
      // the limit; a label width of 5000 inside a parent limit of 4000 gives 4000.
      if (maxX == -1 || parentMaxX > 0 && maxX > parentMaxX) {
        maxX = parentMaxX;
      }
      if (maxX == -1) {
        maxX = section.width;
      }

      multiPage = positions != null;
      // find background color
      if (!suppress && hasSectionBackground(section)) {
        section.attachedObject = new LayoutBounds();
        int xPos = offsetX;
        int widthX = requiredWidth != -1? requiredWidth: maxX;
        if (multiPage) {
          formatHandler.addPosition(section, xPos, true, positions, maxX);
          formatHandler.addPosition(section, xPos + section.width, false, positions, maxX);
        } else {
          ((LayoutBounds)section.attachedObject).setTop(rowBoundaries.add(xPos, 160));
          ((LayoutBounds)section.attachedObject).setRight(rowBoundaries.add(xPos + widthX, 160));
        }
      }
    } else {
      // Emptied for each section; pass 1 fills it again below.
      deferredElements.setSize(0);


      // find background color
      if (!suppress && hasSectionBackground(section)) {
        // Pass 1 converts the background bounds recorded in pass 0.
        placeComponent((ReportComponent)section);
      }
    }

    // Pass 0 state: prevElement is the last handled element, lastX its absolute left x and lastRow
    // its y, so each element can close the right edge of the one before.
    Element prevElement = null;
    boolean lastNotLine = true;
    boolean forceRightMultiSection = false; // element right border must be reset
    int lastX = 0;
    int lastRow = -1;

    Element[] allElements = section.getElements();
    int maxIndex = allElements.length;
    // Trailing elements suppressed without a formula are cut off, so the last iteration handles
    // the last element that can show and sets its right edge.
    while (maxIndex > 0 && allElements[maxIndex - 1].suppress && allElements[maxIndex - 1].getSuppressFormula() == null) { // last element (including lines and fields) is suppressed?
      maxIndex--;
    }
    Element[] elements;
    if (suppress) {
      // collect elements that must be shown (for lines which have their start in an explicitly
      // suppressed section)
      ObjectList oL = new ObjectList();
      for (int i = 0; i < allElements.length; i++) {
        Element e = allElements[i];
        if (!e.suppress || e.getSuppressFormula() != null) {
          switch (e.type) {
            case 37:
            case 38:
              if (((AbstractLineElement)e).endSection != section) {
                oL.addElement(e);
              }
              break;
          }
        }
      }
      // With nothing kept the section adds no boundaries; in pass 1 its backup is still restored
      // before returning 0.
      if (oL.size() <= 0) {
        if (pass == 1) {
          final ElementList l=(ElementList)sectionBackups.get(section);
          if (l!=null) {
            section.restoreElements(l);
          }
        }
        return 0;
      }
      maxIndex = oL.size();
      elements = new Element[maxIndex];
      for (int i = 0; i < elements.length; i++) {
        elements[i] = (Element)oL.elementAt(i);
      }
    } else {
      elements = allElements;
    }

    // Starts at 2 and is overwritten per text or field element in pass 0.
    int numberOfLines = 2;
    for (int i2 = 0; i2 < maxIndex; i2++) {
      boolean isLineElement = false;
      Element e = elements[i2];
      // Elements suppressed without a formula get no LayoutBounds and do not join the chain of
      // right edges.
      if (e.suppress && e.getSuppressFormula() == null) {
        if (i2 == maxIndex - 1) {
          BaseUtils.error("the last element in the section list is suppressed");
        }
        continue;
      }
      if (pass == 0) {
        // New bounds per element in pass 0; pass 1 reads these same objects.
        e.attachedObject = new LayoutBounds();
      }
      switch (e.type) {
        case 35:
          if (pass == 0) {
            Text t = (Text)e;
            // A text's count comes from its first paragraph and is at least 1.
            if (t.paragraphs != null && t.paragraphs.length != 0) {
              numberOfLines = t.paragraphs[0].lineCount;
            }
            if (numberOfLines == 0) {
              numberOfLines = 1;
            }
          }
          break;
        case 36:
          if (pass == 0) {
            numberOfLines = e.lineCount;
            if (numberOfLines == 0) {
              // A field with no line count gets 3 when its value type is 4, 6, 7 or 8 and its
              // dateStyle is neither 10 nor 12, otherwise 1; the count is written back to the
              // element.
              if (e.format != null && (e.format.valueType == 6 || e.format.valueType == 4 || e.format.valueType == 7 || e.format.valueType == 8) && (e.format.dateStyle != 10 && e.format.dateStyle != 12)) {
                numberOfLines = 3;
                e.lineCount = 3;
              } else {
                e.lineCount = 1;
                numberOfLines = 1; // usual field - 1 line
              }
            }
          }
          break;
        case 37:
        case 38:
          if (pass == 0) {
            // Lines get width and height from their end points so the edge logic below can use
            // them; only type 37 is flagged as a line for the zero-width case.
            e.width = ((AbstractLineElement)e).x2 - e.x;
            e.height = ((AbstractLineElement)e).y2 - e.y;
          }
          isLineElement = e.type == 37;
          break;
        case 39:
          final Subreport sr = (Subreport)e;
          // A subreport without a handler is skipped in both passes.
          XlsFormatHandler subFH = findSubreport(sr);
          if (subFH == null) {
            continue;
          }
          if (pass == 0) {
            // On-demand subreports keep their own boundary list and are not laid out recursively;
            // they only get background cells.
            if (!subFH.isOnDemand()) {
              subFH.setRowBoundaries(rowBoundaries);
            }
            subFH.setOffsetX(sr.x);
            // Draw section backcolor.  
            if (hasSubreportBackground(sr) || subFH.isOnDemand()) {
              int xPos = sr.x;
              if (multiPage) {
                formatHandler.addPosition(sr, xPos, true, positions, maxX);
                formatHandler.addPosition(sr, xPos + sr.width, false, positions, maxX);
              } else {
                ((LayoutBounds)sr.attachedObject).setTop(rowBoundaries.add(xPos, 160));
                ((LayoutBounds)sr.attachedObject).setRight(rowBoundaries.add(xPos + sr.width, 160));
              }
            }
          } else {
            if (hasSubreportBackground(sr) || subFH.isOnDemand()) {
              placeComponent((ReportComponent)sr);
            }
          }
          if (!subFH.labelSettings.multiple) {
            subFH.labelSettings.active = false;
          }
          // multiLabel is true only with a positive label width and active labels; a subreport
          // with a single label is deactivated just before.
          subFH.multiLabel = subFH.labelSettings.width > 0 && subFH.labelSettings.active ? true : false;
          if (!subFH.isOnDemand()) {
            // The subreport is laid out in the same pass at its absolute offset, with this
            // section's limit maxX as parent limit and its own width as required width.
            layoutSheet(subFH, e.x + offsetX, e.y + offsetY, pass, maxX, positions, sr.width);
          }

          // set the right border of the previous element
          if (lastNotLine && prevElement != null && prevElement.type != 49) {
            if (multiPage) {
              formatHandler.addPosition(prevElement, prevElement.width, false, positions, maxX);
            } else {
              ((LayoutBounds)prevElement.attachedObject).setRight(rowBoundaries.add(lastX + prevElement.width, 160));
            }
          }
          forceRightMultiSection = false;
          continue;// required to prevent coor's resetting
        case 42:
        case 46:
        case 48:
        case 68:
          // These types only set the graphics flag and then go through the edge logic like other
          // elements.
          formatHandler.setContainsGraphics(true);
          break;
        case 49:
          if (pass == 0) {
            // All four cross-tab lists are created together the first time a cross-tab is seen;
            // curSheet gets the shared list.
            if (crossTabs == null) {
              crossTabs = new ObjectList();
              crossTabRows = new IntArrayList();
              columnBoundaries = new BoundaryList();
              rowLayouts = new IntArrayList();
            }
            curSheet.setCrossTabs(crossTabs);
            crossTabs.addElement(e);
          }
          break;
        default:
          continue;// required to prevent coor's resetting
      }

      switch (pass) {
        case 0:
          // compute row boundaries
          boolean largeLine = false;
          // A type 37 line whose end x equals its start x has width 0.
          if (isLineElement && e.width == 0) { // line without width
            largeLine = true;
          }
          // With labels, an element starting beyond maxX is removed at section end and its
          // predecessor's right edge is forced; one crossing maxX is clipped, so maxX 3000, x 2500
          // and width 800 give width 500.
          if (multiPage && maxX != -1) {
            if (e.x > maxX) { //page size exceeded
              forceRightMultiSection = true;
              deferElement(e); //elements placed too far will cause incorrect row layout.
              continue;
            }
            if (e.x + e.width > maxX) {
              e.width = maxX - e.x;
            }
          }
          int startX = e.x + offsetX;
          int by = startX + e.width;
          // A new y value starts a new row: this element's left edge is recorded, and the previous
          // element, unless it is a cross-tab or a line cleared lastNotLine, is closed at lastX
          // plus its width, passing its top as well.
          if (e.y != lastRow) {
            // start a new row
            lastRow = e.y;
            if (multiPage) {
              formatHandler.addPosition(e, e.x, true, positions, maxX);
            } else {
              ((LayoutBounds)e.attachedObject).setTop(rowBoundaries.add(startX, 160));
            }
            // put border on prev field
            if (lastNotLine && prevElement != null && prevElement.type != 49) {
              if (multiPage) {
                formatHandler.addPosition(prevElement, prevElement.width, false, positions, maxX);
              } else {
                ((LayoutBounds)prevElement.attachedObject).setRight(rowBoundaries.add(lastX + prevElement.width, ((LayoutBounds)prevElement.attachedObject).getTop(), 0, 160));
              }
            }
            forceRightMultiSection = false;
            lastX = startX;
          } else { // still same Y pos
            // The element is deferred when the previous element's left and this one's right lie
            // closer than twice the smaller width capped at 80, and neither is a line. Widths 100
            // and 50 give a limit of 100; lastX 1000 and right edge 1070 differ by 70, so the
            // element is dropped.
            int minx = Math.min(Math.min(prevElement.width, e.width), 80);
            if (Math.abs(lastX - by) < // is same cell?
                minx * 2 && prevElement.type != 37 && prevElement.type != 38 && e.type != 37 && e.type != 38) {
              // next element is in same or 'near' cell->defer
              deferElement(e);
              continue;
            }
            int xl = lastX + prevElement.width;
            //start a new column
            if (multiPage) {
              formatHandler.addPosition(e, e.x, true, positions, maxX);
            } else {
              ((LayoutBounds)e.attachedObject).setTop(rowBoundaries.add(startX, 160));
            }
            // The previous element keeps its own right edge when a gap over 160 follows it, it is
            // wider than 160 and is not a subreport; otherwise its right edge is this element's
            // left, so both share one boundary. In multi-label mode that sharing is stored in
            // overflowPositions.
            if (lastNotLine) {
              if (Math.abs(startX - xl) > 160 && prevElement.width > 160 && prevElement.type != 39) {
                if (multiPage) {
                  formatHandler.addPosition(prevElement, prevElement.width, false, positions, maxX);
                } else {
                  ((LayoutBounds)prevElement.attachedObject).setRight(rowBoundaries.add(xl, 160));
                }
              } else {
                // set right of prev elem
                if (multiPage) {
                  MPositions p = (MPositions)elementPositions.get(e);
                  overflowPositions.put(prevElement, p);
                } else {
                  ((LayoutBounds)prevElement.attachedObject).setRight(((LayoutBounds)e.attachedObject).getTop());
                }
              }
            }
            forceRightMultiSection = false;
            lastX = startX;
          }

          // The last handled element closes itself; lines of type 37 and elements of type 46 use
          // the two-argument add, others also pass their top.
          if (i2 == maxIndex - 1 && e.type != 49) {
            // set right of last elem
            if (multiPage && e.type != 49) {
              curSheet.addPosition(e, e.width, false, positions, maxX);
            } else {
              int xl = ((LayoutBounds)e.attachedObject).getTop();
              if (e.type == 37) {
                ((LayoutBounds)e.attachedObject).setRight(rowBoundaries.add(by, 160));
              } else if (e.type == 46) {
                ((LayoutBounds)e.attachedObject).setRight(rowBoundaries.add(by, 160));
              } else {
                int xl2 = rowBoundaries.add(by, xl, 0, 160);
                ((LayoutBounds)e.attachedObject).setRight(xl2);
              }
            }
          }

          // A cross-tab clears lastNotLine so the next element does not close it; a zero-width
          // type 37 line also clears it and gets its right edge equal to its left, spanning no
          // width.
          prevElement = e;
          lastNotLine = e.type != 49;
          if (e.type == 37 && largeLine) {
            lastNotLine = false;
            if (multiPage) {
              MPositions p = (MPositions)elementPositions.get(e);
              overflowPositions.put(e, p);
            } else {
              ((LayoutBounds)e.attachedObject).setRight(((LayoutBounds)e.attachedObject).getTop());
            }
          }
          break;
        case 1:
          // compute positions of element in cells (LayoutBounds)
          placeComponent((ReportComponent)e);
          deferredElements.addElement(e);
          break;
      }
    }

    // Backed-up elements come back only here, so pass 1 sees the section without them, as pass 0
    // did.
    if (pass == 1) {
      final ElementList l=(ElementList)sectionBackups.get(section);
      if (l!=null) {
        section.restoreElements(l);
      }
    } else {

      // A right edge forced by an element beyond maxX is written once the loop ends.
      if (forceRightMultiSection && prevElement != null && prevElement.type != 49 && lastNotLine) {
        if (multiPage) {
          formatHandler.addPosition(prevElement, prevElement.width, false, positions, maxX);
        } else {
          ((LayoutBounds)prevElement.attachedObject).setRight(rowBoundaries.add(lastX + prevElement.width, 160));
        }
      }
      
      flushDeferred(section); // remove the deferred elements from the section
    }

    return sectionHeight;
  }

  /**
   * Adds a boundary at 0 if the first row starts far below the top border.
   */
  private void trimLeadingRows() {
    if (rowBoundaries.size() > 0) {
      // A first boundary above 200 gets a 0 entry before it, so the sheet starts at x 0: a first
      // boundary at 150 stays alone, one at 500 gets a leading 0 and a first column 500 wide.
      if (rowBoundaries.get(0) - 0 > 200) {
        rowBoundaries.add(0, 0);
      }
    }
  }

  /**
   * Order matters: collectCrossTabs sets gridStep and the label right edges, buildColumnGrid needs
   * those edges, adjustColumns needs the grid, and computeColumns turns everything into indexes.
   */
  private void layoutCrossTabs() {
    if (crossTabs == null) 
      return;
    int count = crossTabs.size();
    if (count == 0) 
      return;

    int[] emptyColumnRightPositions = new int[count];
    int[] fieldElementCounts = new int[count];
    int[] firstCellIndexWithData = new int[count];
    collectCrossTabs(emptyColumnRightPositions, fieldElementCounts, firstCellIndexWithData);
    buildColumnGrid(emptyColumnRightPositions);
    adjustColumns(emptyColumnRightPositions, fieldElementCounts, firstCellIndexWithData);
    computeColumns(emptyColumnRightPositions, fieldElementCounts);
  }

  /**
   * Turns each table's label right edge into an index in columnBoundaries, each column boundary
   * into an index in rowBoundaries, and assembles each table's row layout from them.
   * columnBoundaries and crossTabRows are set to null at the end, so this can run only once per
   * layout.
   */
  private void computeColumns(int[] emptyColumnRightPositions, int[] fieldElementCounts) {
    for (int i = 0; i < emptyColumnRightPositions.length; i++) {
      int pos = emptyColumnRightPositions[i];
      pos = columnBoundaries.indexOf(pos);
      if (pos == -1) {
        BaseUtils.error("index out of bound in table " + i);
      }
      emptyColumnRightPositions[i] = pos;
    }
    columnIndexes = new int[columnBoundaries.size()];
    int lastPos = -1;
    for (int i = 0; i < columnBoundaries.size(); i++) {
      int pos = columnBoundaries.get(i);
      pos = rowBoundaries.indexOf(pos);
      if (pos == -1) {
        BaseUtils.error("index out of bound in table " + i);
      }
      columnIndexes[i] = pos;

      lastPos = pos;
    }
    endPosition = lastPos;

    for (int i = 0; i < crossTabRows.size(); i++) {
      int[] colList = crossTabRows.elementAt(i);
      int fieldElements = fieldElementCounts[i];
      // Room for the start index, fieldElements - 1 labels and the grid columns from the table's
      // first data column: 3 field elements, 5 column boundaries and first data column 2 give 1 +
      // 2 + 3 = 6. Label slots skipped for -1 stay 0.
      int sizeNew = fieldElements + columnBoundaries.size() - emptyColumnRightPositions[i];
      // With no field elements the start index still needs a slot, reserved when column 0 is
      // defined.
      if (fieldElements == 0 && colList[0] > 0) {
        sizeNew++; // grid
      }
      int[] newList = new int[sizeNew];
      int newListCount = 0;
      int startCol = crossTabStartIndex(i);

      newList[newListCount++] = startCol;
      for (int j = 1; j < fieldElements; j++) {
        int pos = colList[j];
        if (pos == -1) { // e.g. group suppressed
          continue;
        }
        pos = rowBoundaries.indexOf(pos);
        if (pos == -1) {
          BaseUtils.error("index of row label " + j + " of table " + i + " = -1");
        }
        colList[j] = pos;
        newList[newListCount++] = pos;
      }
      // Grid columns from the table's own first data column onward; tables whose labels end
      // further right skip the leftmost grid columns.
      for (int j = emptyColumnRightPositions[i]; j < columnBoundaries.size(); j++) {
        newList[newListCount++] = columnIndexes[j];
      }
      rowLayouts.addElement(newList);
    }
    crossTabRows = null;
    columnBoundaries = null;
  }

  /**
   * For each cross-tab, finds the first grid column at or right of the label area's right edge and
   * ends the label area there; an edge a full gridStep or more left of that column is logged as an
   * error. Indented tables just take that column; others stretch their label columns with
   * distributeWidth and then add each label column except the last to rowBoundaries.
   */
  private void adjustColumns(int[] emptyColumnRightPositions, int[] fieldElementCounts, int[] firstColumnIndexWithData) {
    for (int i = 0; i < emptyColumnRightPositions.length; i++) {
      int[] colList = (int[])crossTabRows.elementAt(i);
      int sersPos = emptyColumnRightPositions[i];
      int idx = 0;
      for (idx = 0; idx < columnBoundaries.size(); idx++) {
        if (sersPos > columnBoundaries.get(idx)) {
          continue;
        }
        if (sersPos <= columnBoundaries.get(idx) - gridStep) {
          BaseUtils.error("xls export : wrong column distance table " + i);
        }
        break;
      }
      // When every grid column lies left of the edge, the last one is used.
      if (idx == columnBoundaries.size() && columnBoundaries.size() > 0) {
        idx = columnBoundaries.size() - 1;
      }
      int dataPos = columnBoundaries.get(idx);
      boolean indentLabels = ((CrossTab)crossTabs.elementAt(i)).indentRowLabel;
      if (indentLabels) {
        // cross tabs with indented row labels
        emptyColumnRightPositions[i] = dataPos;
      } else {
        emptyColumnRightPositions[i] = distributeWidth(colList, dataPos - sersPos, dataPos, fieldElementCounts[i], firstColumnIndexWithData[i], indentLabels);
        
        // Each remaining label position is added with distance 160, reduced to its gap minus 2
        // when it lies within 160 of the last label column; last at 5000 and column at 4900 give
        // 98. The array then holds the value add returns.
        if (fieldElementCounts[i] >= 2) {
            int alignRight = indentLabels? colList.length:colList.length-1;
            int minDist = 160;
            int lastColumn = -1;
            int k;
            // Searches backwards for the last positive position; 0 and -1 mark suppressed or
            // undefined labels.
            for(k=alignRight;k>=0;k--){
                lastColumn = colList[k];
                if(lastColumn > 0){
                    break;   
                }
            }
            for (k--; k > 0; k--) {
               int columnPosition = colList[k];
               if(columnPosition > 0) { //only mask valid positions
                   if(!indentLabels && lastColumn - columnPosition > 0){
                   }
                   if(!indentLabels && lastColumn - columnPosition <= minDist){
                      minDist = lastColumn - columnPosition -2;
                   }
                  colList[k]= rowBoundaries.add(colList[k], minDist);
                  minDist = 160;
               }
            }
          }  
      }// end of normal cross tabs
    }
  }

  /**
   * The first boundary is the origin; each following one gives a width from its distance to the
   * one before, converted by toColumnWidth. Boundaries 0, 1000 and 2500 give toColumnWidth(1000)
   * and toColumnWidth(1500).
   */
  private void computeColumnWidths() {
    int paperSum = 0;
    int used = 0;
    // convert the distances between the boundaries into column widths
    for (int k = 0; k < rowBoundaries.size(); k++) {
      int dk = rowBoundaries.get(k);
      if (k == 0) {
        paperSum = rowBoundaries.get(k);
      } else {
        columnWidths[used++] = XlsFormatHandler.toColumnWidth(dk - paperSum);
        paperSum = dk;
      }
    }
  }

  /**
   * Computes the label slot width and how many slots fit on the page, once per sheet, since a
   * nonzero count is the cache marker. Width 3000, gap 200 and page 10000 give slot 3200 and count
   * (10000 + 200) / 3200 = 3; adding one gap to the page accounts for the last label needing none.
   */
  private void prepareMultiLabel(XlsFormatHandler sheet) {
    if (sheet.labelSettings.width == 0 || !sheet.labelSettings.active) {
      return;
    }
    if (sheet.getLabelCount() != 0) {
      //multi-label cache
      return;
    }

    int startwidth = sheet.labelSettings.width + sheet.labelSettings.gap;
    sheet.setLabelWidth(startwidth);
    int pageWidth = sheet.getPageWidth();
    // A page narrower than one slot only warns; the count can then be 0.
    if (pageWidth < startwidth) {
      BaseUtils.warning("excel export: multilabel width is greater as page width");
    }
    int count = (pageWidth + sheet.labelSettings.gap) / startwidth;
    sheet.setLabelCount(count);

    // write cache
    if (elementPositions == null) {
      elementPositions = new Hashtable();
      overflowPositions = new Hashtable();
    }
    sheet.setElementPositions(elementPositions);
    sheet.setOverflowPositions(overflowPositions);
    if (sheet.reportId != 0) {
      formatHandler.setElementPositions(elementPositions);
      formatHandler.setOverflowPositions(overflowPositions);
    }
  }

  /**
   * True when the colour converts to a non-null colour with nonzero alpha, or when a colour
   * formula exists.
   */
  private boolean hasSectionBackground(Section section) {
    Color c = RDC.toJavaColor(section.getBackColor());
    if (c == null || c.getAlpha() == 0) {
      if (section.backColorFormula == null) {
        return false;
      }
    }
    return true;
  }

  /**
   * Besides a visible colour or colour formula, a subreport also counts when it has a border
   * colour or border colour formula and at least one side with a line style or line style formula.
   */
  private boolean hasSubreportBackground(Subreport sr) {
    Color c = RDC.toJavaColor(sr.getBackColor());
    if (c == null || c.getAlpha() == 0) {
      if (sr.backColorFormula == null) {
        if ((sr.borderColor == -1 && sr.borderColorFormula == null)) {
          return false;
        }
        if (!(sr.leftLineStyle != 0 || sr.leftLineStyleFormula != null || sr.topLineStyle != 0 || sr.topLineStyleFormula != null || sr.rightLineStyle != 0 ||
            sr.rightLineStyleFormula != null || sr.bottomLineStyle != 0 || sr.bottomLineStyleFormula != null)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * builds the column grid from the right-most position to the left in steps of the grid width
   */
  private void buildColumnGrid(int[] endEast) {
    // Starts from the rightmost boundary so far (0 when empty) and the range of label right edges;
    // if the widest edge lies at least half a grid step beyond that boundary, it becomes the new
    // rightmost boundary.
    int lastColumn = rowBoundaries.size() > 0 ? rowBoundaries.get(rowBoundaries.size() - 1) : 0;
    int minColumn = endEast[0];
    int maxColumn = minColumn;
    for (int i = 1; i < endEast.length; i++) {
      if (endEast[i] > maxColumn) {
        maxColumn = endEast[i];
      } else if (endEast[i] < minColumn) {
        minColumn = endEast[i];
      }
    }

    if (maxColumn >= lastColumn + gridStep / 2) {
      lastColumn = maxColumn;
      rowBoundaries.append(lastColumn);
    }
    // fill up row gaps from right to left
    columnBoundaries = new BoundaryList();
    columnBoundaries.append(lastColumn);

    // generate grid to the left
    for (int mask = lastColumn; minColumn <= mask - gridStep; ) {
      mask -= gridStep;
      int i = rowBoundaries.add(mask, 160);
      columnBoundaries.add(i, 0);

    }
  }

  /**
   * For each cross-tab, turns row label widths into absolute positions and finds the rightmost
   * defined position from index 1 and its index; with none, column 0's position is the edge.
   * gridStep and labelOffset come from the first table only.
   */
  private void collectCrossTabs(int[] emptyColumnRightPositions, int[] fieldElementCounts, int[] firstColumnIndexWithData) {
    for (int i = 0; i < crossTabs.size(); i++) {
      CrossTab crossTab = (CrossTab)crossTabs.elementAt(i);
      if (i == 0) {
        initGridStep(crossTab);
      }
      int[] colPositions = computeTabPositions(crossTab, computeTabWidths(crossTab));
      int numElements = 0;
      int firstColumnWithData = 0;
      int emptyColumnRightPosition = 0;
      for (int k = 1; k < colPositions.length; k++) {
        if (colPositions[k] == -1) {
          continue;
        }
        numElements++;
        if (colPositions[k] > emptyColumnRightPosition) {
          emptyColumnRightPosition = colPositions[k];
          firstColumnWithData = k;
        }
      }
      if (firstColumnWithData == 0) {
        if (colPositions[0] != -1) {
          emptyColumnRightPosition = colPositions[0];
        } else {
          BaseUtils.error("excel export: first column position not defined");
        }
      }
      fieldElementCounts[i] = numElements;
      emptyColumnRightPositions[i] = emptyColumnRightPosition;
      firstColumnIndexWithData[i] = firstColumnWithData;
      crossTabRows.addElement(colPositions);
    }
  }

  /**
   * Runs once; later tables keep the first table's values.
   */
  private void initGridStep(CrossTab crossTab) {
    if (gridStep == -1) {
      labelOffset = crossTab.getCell(0).margin * 2;
      gridStep = crossTab.columns[crossTab.columns.length - 1].width;
    }
  }

  // Cross-Tab Positions
  private int crossTabStartIndex(int tableIndex) {
    // The table's left position, recorded in pass 0, looked up in rowBoundaries.
    CrossTab c = (CrossTab)crossTabs.elementAt(tableIndex);
    return rowBoundaries.indexOf(((LayoutBounds)c.attachedObject).getTop());

  }

  /**
   * resize colums to match whole table
   */
  private int distributeWidth(int[] cols, int diff, int maxColX, int cCount, int splPos, boolean indentCross) {
    // Spreads diff cumulatively over the positive positions from index 1, then gives the remainder
    // to column splPos and returns its new position. Diff 1000 over 3 columns gives step 333 and
    // shifts 333, 666 and 999; if the last shifted position is 3999 and maxColX 4000, the
    // remaining 1 goes to splPos. A single column, or a diff of at most 160, goes straight to
    // splPos.
    if (cCount > 1 && Math.abs(diff) > 160) {
      int to = diff / cCount;
      if (to != 0) {
        int sum = 0;
        int pos = 0;
        for (int i = 1; i < cols.length; i++) {
          if (cols[i] > 0) {
            pos += to;
            cols[i] += pos;
            sum = cols[i];
          }
        }
        // fix rounding errors
        diff = maxColX - sum;
      }
    }

    cols[splPos] = cols[splPos] + diff;

    return cols[splPos];
  }

  /**
   * Each visible row label gets its element width plus labelOffset; suppressed group labels, the
   * first row when the column grand total is suppressed, and rows without a width get 0. With
   * indented labels every visible row gets the largest width plus indent depth times
   * indentRowLabelSize: widths 1000 and 900 with indent 300 give max(1000, 1200) = 1200 for both.
   */
  private int[] computeTabWidths(CrossTab crossTab) {
    int[] colPositions = new int[crossTab.rows.length];
    int maxLabel = 0;
    int k = 0;
    // begin build column array (labels)
    for (int j = 0; j < colPositions.length; j++) {
      CrossTabRow row = crossTab.rows[j];
      if (row.evaluateSuppressGroupLabel(formatHandler) || (j == 0 && crossTab.isColumnGrandTotalSuppressed(formatHandler))) {
        colPositions[j] = 0;
      } else {
        if (row.fieldElement != null) {
          colPositions[j] = row.fieldElement.width + labelOffset;
        } else if (row.textElement != null && row.textElement.width > 0) {
          colPositions[j] = row.textElement.width + labelOffset;
        } else {
          // if no width is defined, assume 0
          BaseUtils.warning("width  of row[" + j + "] not defined " + row.textElement);
          colPositions[j] = 0;
        }
        if (crossTab.indentRowLabel) {
          int x = colPositions[j] + k * crossTab.indentRowLabelSize;
          if (x > maxLabel) {
            maxLabel = x;
          }
          k++;
        }
      }
    }
    if (crossTab.indentRowLabel) {
      for (int j = 0; j < colPositions.length; j++) {
        if (colPositions[j] != 0) {
          colPositions[j] = maxLabel;
        }
      }
    }
    return colPositions;
  }

  /**
   * Indented tables get two positions, the table's left plus the first nonzero widths; with one
   * visible row the second repeats the first. Other tables get cumulative positions from index 1
   * with -1 for hidden rows, while index 0 is the left plus its own width, the first column's x
   * when no other row is visible and that x is positive, or -1. Returns null for a table without
   * rows.
   */
  private int[] computeTabPositions(CrossTab crossTab, int[] colPositions) {
    int colCount;
    if (crossTab.indentRowLabel) {
      colCount = 2;
    } else {
      colCount = colPositions.length;
    }
    if (colCount == 0) {
      return null;
    }
    int[] cols = new int[colCount];
    int dataPos = -1;
    if (crossTab.indentRowLabel) {
      int k = 0;
      for (int j = 0; j < colPositions.length; j++) {
        if (colPositions[j] != 0) {
          cols[k++] = ((LayoutBounds)crossTab.attachedObject).getTop() + colPositions[j];
          if (k == colCount) {
            break;
          }
        }
      }
      if (k < colCount) {
        cols[colCount - 1] = cols[colCount - 2];
      }
    } else {
      int previousTop = ((LayoutBounds)crossTab.attachedObject).getTop();
      boolean someDataColumns = false;
      for (int j = 1; j < colPositions.length; j++) {
        if (colPositions[j] != 0) {
          previousTop += colPositions[j];
          cols[j] = previousTop;
          someDataColumns = true;
        } else {
          cols[j] = -1;
        }
      }
      if (colPositions[0] != 0) {
        cols[0] = ((LayoutBounds)crossTab.attachedObject).getTop() + colPositions[0];
      } else if (!someDataColumns) { // group suppress
        if (crossTab.columns.length > 0 && crossTab.columns[0].x > 0) {
          cols[0] = ((LayoutBounds)crossTab.attachedObject).getTop() + crossTab.columns[0].x;
        } else {
          BaseUtils.error("Cannot set column 0 : no data available");
        }
      } else { // group suppress
        cols[0] = -1;
      }
    }
    return cols;
  }

  /**
   * Pass 1 conversion of one component's bounds. With multi-label positions the main cell is
   * resolved against rowBoundaries and its index stored as bottom, and the end comes from
   * overflowPositions or a lookup of bottom; otherwise bottom is the index of the recorded left
   * position. When the end exceeds startX, startX becomes the difference minus one and startY the
   * end: startX 4 and end 7 give startX 2 and startY 7.
   */
  private void placeComponent(ReportComponent comp) {
    MPositions mpos = findPositions(comp, true);

    LayoutBounds bp = (LayoutBounds)comp.attachedObject;
    if (mpos != null) {
      mpos.resolve(rowBoundaries);
      bp.setBottom(mpos.getIndex());

      // check if we have overflowing elements
      int overflow = -1;
      // overflowPositions exists whenever elementPositions does, since prepareMultiLabel creates
      // both together.
      mpos = (MPositions)overflowPositions.get(comp);
      if (mpos != null) {
        mpos.resolve(rowBoundaries);
        overflow = mpos.getIndex();
      } else {
        overflow = rowBoundaries.indexOf(bp.getBottom());
      }
      if (overflow > bp.getStartX()) {
        bp.setStartX(overflow - bp.getStartX() - 1);
        bp.setStartY(overflow);
      } else {
        // startY is read after startX is reset, so both end at 0.
        bp.setStartX(0);
        bp.setStartY(bp.getStartX());
      }
    } else {
      bp.setBottom(rowBoundaries.indexOf(bp.getTop()));
      int overflow;
      // A cross-tab's end is found with findIndex on bottom plus its width, but never below
      // startX.
      if (comp.type != 49) {
        overflow = rowBoundaries.indexOf(bp.getBottom());
      } else {
        int columnPos = rowBoundaries.findIndex(bp.getBottom() + comp.width);
        overflow = columnPos >= bp.getStartX() ? columnPos : bp.getStartX();
      }

      if (overflow > bp.getStartX()) {
        bp.setStartY(overflow);
        bp.setStartX(overflow - bp.getStartX() - 1);
      } else {
        bp.setStartX(0);
        bp.setStartY(bp.getStartX());
      }
    }
  }

  /**
   * maincell picks the main-cell map, otherwise the overflow map; both lookups return null before
   * prepareMultiLabel has created the maps.
   */
  private MPositions findPositions(Object o, boolean maincell) {
    if (maincell) {
      if (elementPositions == null) {
        return null;
      }
      return (MPositions)elementPositions.get(o);
    }

    if (overflowPositions == null) {
      return null;
    }
    return (MPositions)overflowPositions.get(o);
  }

}
