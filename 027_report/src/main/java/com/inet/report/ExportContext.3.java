package com.inet.report;

import com.inet.report.list.ElementList2;
import com.inet.report.list.IntList;
import com.inet.report.list.IntRowList;
import com.inet.report.list.ObjectList;
import com.inet.report.RowSorter;
import java.util.Hashtable;

final class ExportContext extends DocumentContext
{
  boolean groupEnabled;

  boolean firstGroupAsSheets = false;

  private int nameCount;

  private int coLimit;

  private int cellLeft;

  transient ObjectList elementBuffer;

  private int leftOffset;

  private int availableWidth;

  SortedIntList cellStyles;

  int[] colWidths;

  private int columnStep;

  private boolean deferred;

  private int columns;

  private Hashtable colorTable;

  IntList valueList;

  private Hashtable elementPositions;

  private boolean initialized2;

  int columnOffset2;

  IntRowList elementIndex2;

  private SectionRow footerRow;

  private int layoutFlags;

  private int baseY;

  int subreportIndex = -1;

  int currentIndex = -1;

  private int defaultBackground = -1;

  BGCell firstBackground;

  BGCell sectionBackground;

  int footerHeight;

  int minLevel;

  private int baseOffset2;

  ObjectList rowList2 = null;

  private ObjectList crossTables;

  ObjectList cellList3;

  private RowSorter headerPanel;

  private RowSorter endSections;

  private RowSorter bodyPanel;

  private static int idCounter;

  int curRow;

  int curCol;

  private int drawingCount = 0;

  private SectionRow currentRow;

  Hashtable elementCache;

  /**
   * A marker object which describes a horizontal bar in the excel table.
   */
  final class SectionRow
  {
    /**
     * The vertical position
     */
    private int top;

    /**
     * A second vertical position
     */
    private int bottom;

    /**
     * some flags
     */
    private int flags;

    /**
     * Create a new row object.
     * 
     * @param top the position of the row.
     */
    SectionRow(int top)
    {
      this.top = top;
    }
  }

  /**
   * Represents a field on which a horizontal or vertical line starts or ends.
   */
  final class LineCell extends ElementCell
  {
    /**
     * The line width of that line.
     */
    private int lineWidth;

    /**
     * Flag which is true for vertical lines.
     */
    private boolean visible = true;

    /**
     * Create a new line cell.
     * 
     * @param color the color of the line
     * @param lineStyle the line width
     * @param start the first cell to paint in
     * @param end the last cell to paint in
     * @param top the first row to paint in
     * @param bottom the last row to paint in
     */
    LineCell(int color, int lineStyle, int start, int end, SectionRow top, SectionRow bottom)
    {
      super(null, color, start, end, top, bottom, 3);
      this.lineWidth = lineStyle;
    }
  }

  /**
   * layout this section.
   * 
   * @param section the section to layout.
   * @param offset the horizontal layout offset
   * @param offset2 the vertical layout offset
   * @param state the type of layout which has to be created
   * @param limit the maximum width or -1
   * @param positions the column positions or null
   * @param x2 the width to use for the section background or -1
   */
  private int layoutSectionElements(Section section, int offset, int offset2, int state, int limit, MPositions positions, int x2)
  {
    // Suppression only counts when no formula can change it while rendering; in drill-down mode
    // the drill-down flag is used instead.
    boolean activeok = true;
    if (getEngine().drillDown)
    {
      if (section.isSuppressOnDrillDown() && section.getSuppressOnDrillDownFormula() == null)
      {
        activeok = false;
      }
    }
    else if (section.isSuppress() && section.getSuppressFormula() == null)
    {
      activeok = false;
    }

    int maxX = -1;
    boolean useLineSegments = false;
    ExportContext sectionContext = (ExportContext)section.renderContext;
    if (state == 0)
    {
      // Cached here and read back when state is 1.
      ElementList2 list = section.layoutElements(80, true, true);
      if (list != null)
        elementCache.put(section, list);
    }

    if (state == 0)
    {
      if (sectionContext.isAreaRendered(section))
      {
        if (limit > 0 && sectionContext.subreportId != 0)
          sectionContext.availableWidth = Math.min(limit, sectionContext.availableWidth);
        maxX = sectionContext.reportState.maxWidth;
        if (sectionContext.reportState.multiColumn)
        {
          computeLabelLayout(sectionContext);
          // Column starts are offset + columnStep * i. Example: offset 0, step 3000 and 3 columns
          // give 0, 3000, 6000. Creating positions here makes useLineSegments true.
          int[] colLayout = new int[sectionContext.columns];
          for (int i = 0; i < colLayout.length; i++)
          {
            colLayout[i] = offset + sectionContext.columnStep * i;
          }
          if (positions == null)
          {
            positions = new MPositions(0);
          }
          MPositions.extend(positions, colLayout, false);
        }
      }
      // A positive limit caps the rendered width, and the section width is the last fallback.
      // Example: maxWidth 9000 with limit 6000 gives 6000; maxWidth -1 with limit -1 gives
      // section.width.
      if (maxX == -1 || (limit > 0 && maxX > limit))
      {
        maxX = limit;
      }
      if (maxX == -1)
      {
        maxX = section.width;
      }

      // Chooses for the whole section between the MPositions path and the cellStyles tolerance
      // path.
      useLineSegments = (positions != null);

      if (activeok && needsBackground(section))
      {
        section.transientState = new FormatState();
        int autoWidthX = section.xPosition + offset;
        // A given x2 overrides the computed width for the background end.
        int maxWidth = (x2 != -1) ? x2 : maxX;
        if (useLineSegments)
        {
          applyPositions(section, autoWidthX, true, positions, maxX);
          applyPositions(section, autoWidthX + section.width, false, positions, maxX);
        }
        else
        {
          ((FormatState)section.transientState).startPosition = cellStyles.addWithTolerance(autoWidthX, 160);
          ((FormatState)section.transientState).endPosition = cellStyles.addWithTolerance(autoWidthX + maxWidth, 160);
        }
      }
    }
    else
    {
      // The second pass refills elementBuffer from empty with every element it handles.
      elementBuffer.setSize(0);
      if (activeok && needsBackground(section))
      {
        applyPositions(section);
      }
    }

    int newLineY = -1;
    Element ref = null;
    boolean lineBreak = true;
    boolean containsCrossTabs = false;
    int rightAlignedX = 0;

    Element[] elements = section.getElements();
    int maxElementIndex = elements.length;
    // Trailing elements suppressed without a formula are dropped, so the checks on maxElementIndex
    // - 1 close the cell of the last element that can really appear.
    while (maxElementIndex > 0 && elements[maxElementIndex - 1].suppress && elements[maxElementIndex - 1].getSuppressFormula() == null)
    {
      maxElementIndex--;
    }
    if (!activeok)
    {
      // a suppressed section only keeps the lines and boxes which end in another section
      ObjectList list = new ObjectList();
      for (int i = 0; i < elements.length; i++)
      {
        Element element = elements[i];
        if (element.suppress && element.getSuppressFormula() == null)
        {
          continue;
        }
        switch (element.type)
        {
          case 37:
          case 38:
            AbstractLineElement line = (AbstractLineElement)element;
            if (line.endSection != section)
            {
              list.add(element);
            }
            break;
        }
      }
      if (list.size() <= 0)
      {
        return 0;
      }
      elements = new Element[maxElementIndex = list.size()];
      for (int i = 0; i < maxElementIndex; i++)
      {
        elements[i] = (Element)list.get(i);
      }
    }
    // horAlign keeps its value across iterations; type 35 takes the first paragraph's alignment
    // and maps 0 to 1.
    int horAlign = 2;
    for (int i = 0; i < maxElementIndex; i++)
    {
      Element element = elements[i];
      boolean isLineElement = false;
      if (element.suppress && element.getSuppressFormula() == null)
      {
        if (i == maxElementIndex - 1)
        {
          ReportLog.logWarning("the last element in the section list is suppressed");
        }
        continue;
      }
      if (state == 0)
      {
        element.transientState = new FormatState();
      }
      switch (element.type)
      {
        case 35:
          if (state == 0)
          {
            Paragraph[] par = ((Text)element).paragraphs;
            if (par != null && par.length != 0)
            {
              for (Paragraph paragraph : par)
              {
                horAlign = paragraph.horAlign;
                break;
              }
            }
            if (horAlign == 0)
              horAlign = 1;
          }
          break;
        case 36:
          // When the element has no alignment, the chosen value is written back to the element, so
          // later passes see 3 or 1 instead of 0.
          if (state == 0 && (horAlign = element.horAlign) == 0)
          {
            if (element.dataField != null &&
                (element.dataField.valueType == 6 || element.dataField.valueType == 4 ||
                element.dataField.valueType == 7 || element.dataField.valueType == 8) &&
                (element.dataField.displayMode != 10 && element.dataField.displayMode != 12))
            {
              element.horAlign = horAlign = 3;
            }
            else
            {
              element.horAlign = horAlign = 1;
            }
          }
          break;
        // Falls through: both 37 and 38 derive size from the end point. Example: xPosition 100, x2
        // 400 gives width 300; a vertical line gets width 0.
        case 37:
          isLineElement = true;
        case 38:
          if (state == 0)
          {
            element.width = ((AbstractLineElement)element).x2 - element.xPosition;
            element.height = ((AbstractLineElement)element).y2 - element.yPosition;
          }
          break;
        case 39:
        {
          Subreport rep = (Subreport)element;
          ExportContext layout;
          if ((layout = createSubreportLayout(rep)) != null)
          {
            if (state == 0)
            {
              if (!layout.isTopLevel())
              {
                // A non-top-level subreport writes its cell positions into the parent's
                // cellStyles.
                layout.cellStyles = cellStyles;
              }
              if (hasSubreportBackground(rep) || layout.isTopLevel())
              {
                int autoWidthX = rep.xPosition;
                if (useLineSegments)
                {
                  applyPositions(rep, autoWidthX, true, positions, maxX);
                  applyPositions(rep, autoWidthX + rep.width, false, positions, maxX);
                }
                else
                {
                  ((FormatState)rep.transientState).startPosition = cellStyles.addWithTolerance(autoWidthX, 160);
                  ((FormatState)rep.transientState).endPosition = cellStyles.addWithTolerance(autoWidthX + rep.width, 160);
                }
              }
            }
            else if (hasSubreportBackground(rep) || layout.isTopLevel())
            {
              applyPositions(rep);
            }
            // Only multi-column subreports keep limitedWidth, so hasPadding can be true only for
            // them with a positive maxWidth.
            if (!layout.reportState.multiColumn)
            {
              // must be a limited width
              layout.reportState.limitedWidth = false;
            }
            layout.hasPadding = layout.reportState.maxWidth > 0 && layout.reportState.limitedWidth;

            if (!layout.isTopLevel())
            {
              walkElements(layout, element.xPosition + offset, element.yPosition + offset2, state, maxX, positions, rep.width);
            }
            if (lineBreak && ref != null && ref.type != 49)
            {
              if (useLineSegments)
              {
                applyPositions(ref, ref.width, false, positions, maxX);
              }
              else
              {
                ((FormatState)ref.transientState).endPosition = cellStyles.addWithTolerance(rightAlignedX + ref.width, 160);
              }
            }
            containsCrossTabs = false;
          }
          // Subreports skip the per-state handling below and never become ref.
          continue;
        }
        case 49:
          if (state == 0)
          {
            crossTables.add(element);
          }
          break;
        // Types not listed take no part in the layout.
        default:
          continue;
      }
      switch (state)
      {
        case 0:
          boolean useRegularSegment = false;
          // A type-37 element with zero width takes no cell of its own: later lineBreak is cleared
          // and its end equals its start, so the previous cell stays open.
          if (isLineElement && element.width == 0)
          {
            useRegularSegment = true;
          }
          if (useLineSegments && maxX != -1)
          {
            // Elements that start right of maxX are skipped, but containsCrossTabs makes the code
            // after the loop close the still open cell. Elements crossing maxX are clipped:
            // xPosition 5000, width 2000, maxX 6000 gives width 1000.
            if (element.xPosition > maxX)
            {
              containsCrossTabs = true;
              adjustCellPadding(element);
              continue;
            }
            if (element.xPosition + element.width > maxX)
            {
              element.width = maxX - element.xPosition;
            }
          }

          int x = element.xPosition + offset;
          int x3 = x + element.width;
          // Elements are grouped into lines by yPosition. A new y starts a cell at x and closes
          // the previous element's cell at rightAlignedX + ref.width, anchored to that element's
          // start position.
          if (element.yPosition != newLineY)
          {
            // new line
            newLineY = element.yPosition;
            if (useLineSegments)
            {
              applyPositions(element, element.xPosition, true, positions, maxX);
            }
            else
            {
              ((FormatState)element.transientState).startPosition = cellStyles.addWithTolerance(x, 160);
            }

            if (lineBreak && ref != null && ref.type != 49)
            {
              if (useLineSegments)
              {
                applyPositions(ref, ref.width, false, positions, maxX);
              }
              else
              {
                ((FormatState)ref.transientState).endPosition = cellStyles.addWithTolerance(rightAlignedX + ref.width,
                    ((FormatState)ref.transientState).startPosition, 0, 160);
              }
            }
            containsCrossTabs = false;
            rightAlignedX = x;
          }
          else
          {
            // reuse the current line
            int maxGap = Math.min(Math.min(ref.width, element.width), 80);
            boolean result = Math.abs(rightAlignedX - x3) < maxGap * 2;
            if (result && ref != null && ref.type != 37 && ref.type != 38 &&
                element.type != 37 && element.type != 38)
            {
              adjustCellPadding(element);
              continue;
            }
            int autoWidthX = rightAlignedX + ref.width;
            if (useLineSegments)
            {
              applyPositions(element, element.xPosition, true, positions, maxX);
            }
            else
            {
              ((FormatState)element.transientState).startPosition = cellStyles.addWithTolerance(x, 160);
            }

            if (lineBreak)
            {
              // A gap over 160 after the previous element's right edge, with that element wider
              // than 160 and not type 39, gives it its own end. Otherwise it ends where this one
              // starts. Example: rightAlignedX 1000, ref.width 500 gives autoWidthX 1500; x 1800
              // (gap 300) ends ref at 1500, but x 1600 (gap 100) shares the boundary.
              if (Math.abs(x - autoWidthX) > 160 && ref.width > 160 && ref.type != 39)
              {
                // add a cell end at the end of the previous element
                if (useLineSegments)
                {
                  applyPositions(ref, ref.width, false, positions, maxX);
                }
                else
                {
                  ((FormatState)ref.transientState).endPosition = cellStyles.addWithTolerance(autoWidthX, 160);
                }
              }
              else if (useLineSegments)
              {
                MPositions elementPos = (MPositions)elementPositions.get(element);
                colorTable.put(ref, elementPos);
              }
              else
              {
                ((FormatState)ref.transientState).endPosition = ((FormatState)element.transientState).startPosition;
              }
            }
            rightAlignedX = x;
            containsCrossTabs = false;
          }
          if ((i == maxElementIndex - 1) && element != null && element.type != 49)
          {
            if (useLineSegments && element.type != 49)
            {
              applyPositions(element, element.width, false, positions, maxX);
            }
            else if (element.type != 37)
            {
              ((FormatState)element.transientState).endPosition = cellStyles.addWithTolerance(x3, ((FormatState)element.transientState).startPosition, 0, 160);
            }
            else
            {
              ((FormatState)element.transientState).endPosition = cellStyles.addWithTolerance(x3, 160);
            }
          }
          // Type 49 elements clear lineBreak, so the next element never writes an end position for
          // them.
          ref = element;
          lineBreak = !(element.type == 49);
          if (element.type == 37 && useRegularSegment)
          {
            lineBreak = false;
            if (useLineSegments)
            {
              MPositions elementPos = (MPositions)elementPositions.get(element);
              colorTable.put(element, elementPos);
              break;
            }
            ((FormatState)element.transientState).endPosition = ((FormatState)element.transientState).startPosition;
          }
          break;
        case 1:
          // second layout pass
          applyPositions(element);
          elementBuffer.add(element);
          break;
        default:
          break;
      }
    }

    // The second pass restores the element list cached by the first pass, so pass 0 must have run
    // for this section first, or the list is left as it was.
    if (state == 1)
    {
      ElementList2 list = (ElementList2)elementCache.get(section);
      if (list != null)
        section.elements = list;
    }
    else
    {
      // close the last open cell
      if (containsCrossTabs && ref != null && ref.type != 49 && lineBreak)
      {
        if (useLineSegments)
        {
          applyPositions(ref, ref.width, false, positions, maxX);
        }
        else
        {
          ((FormatState)ref.transientState).endPosition = cellStyles.addWithTolerance(rightAlignedX + ref.width, 160);
        }
      }
      layoutSection(section);
    }
    return 0;
  }

  /**
   * Returns the deepest column of an excel cell chain.
   * 
   * @param cell the cell which has to be checked
   * @return the deepest column or 0 if no cell is found
   */
  private static int maxDepth(ExcelCell cell)
  {
    // Returns 0 for a null chain or when no column is positive. Example: columns 2, 7, 4 give 7.
    int depth = 0;
    while (cell != null)
    {
      if (cell.column > depth)
        depth = cell.column;
      cell = cell.nextCell;
    }
    return depth;
  }

  /**
   * Render vertical lines for this section. Intentionally empty for this export.
   * 
   * @param section the section to render
   * @param currentY0 the layout offset
   * @param currentY1 the layout offset
   */
  final void renderSectionLines(Section section, int currentY0, int currentY1)
  {
  }

  /**
   * Return the current position in the current row by regarding the row content.
   * 
   * @param height the height of the section whose lines is currently renderer
   * @return the corrected position in the current row to avoid overpainting of current lines.
   */
  private int resolveRowBottom(int height)
  {
    // Example: baseOffset2 1000, height 300, row top 1500 and leftOffset 200 give 1300.
    int y = baseOffset2 + height;
    if (currentRow != null && currentRow.top > y)
      y = currentRow.top;
    y -= leftOffset;
    return y;
  }

  /**
   * Corrects the row to render following content.
   * 
   * @param y the current row position to render in
   */
  private void ensureRowHeight(int y)
  {
    // Rows start only past 80. A gap over 150 opens a new row, a smaller one stretches the open
    // row. Example: top 1000 and y 1100 move the top to 1100, y 1200 adds a row.
    if (y > 80 && currentRow != null && currentRow.top < y)
    {
      if (y - currentRow.top > 150)
      {
        currentRow = getOrCreateRow(y, 2);
      }
      else
      {
        // corrects the open height
        currentRow.top = y;
      }
    }
  }

  /**
   * finish the section rendering.
   * 
   * @param section the section that has been rendered.
   * @param diffY the height of the section
   */
  final void finishSection(Section section, int diffY)
  {
    // Pending lines must be rendered
    ElementList2 list = getLineElements();
    if (list != null && list.size() != 0)
    {
      int minY = baseOffset2 - leftOffset;
      int height = baseOffset2 + diffY - leftOffset;
      int y1;
      int y2;
      for (int i = 0; i < list.size(); i++)
      {
        if (currentRow != null)
        {
          // The bottom is raised to the open row, if that row is lower, before each line.
          height = resolveRowBottom(diffY);
        }
        // add a new row or adjust the open row
        ensureRowHeight(height + leftOffset);

        AbstractLineElement elem = (AbstractLineElement)list.getElement(i);
        if (elem.extendToBottomOfSectionWhenPrinting)
        {
          // A line that starts and ends at the same y within one section collapses onto the
          // section bottom.
          boolean startAndEnd = elem.yPosition == elem.y2 && elem.endSection == elem.section;
          if (startAndEnd)
          {
            y1 = height;
            y2 = height;
          }
          else
          {
            // Starts at its own y in its start section and at the section top in any later
            // section.
            if (section == elem.section)
              y1 = minY + elem.yPosition;
            else
              y1 = minY;
            y2 = height;
          }
          if (elem.type == 37)
          {
            drawLine(elem.xPosition, y1, elem.x2, y2, (Line)elem);
            elem.cachedIndex = y2;
          }
          else
          {
            // The booleans tell layoutElement whether this section holds the start or the end of
            // the element.
            int headerIndex = headerPanel.indexOf(elem.section);
            Section sectionStart = (Section)bodyPanel.get(headerIndex);
            headerIndex = headerPanel.indexOf(elem.endSection);
            Section sectionEnd = (Section)endSections.get(headerIndex);
            layoutElement(elem.xPosition, y1, elem.x2, y2, elem, section == sectionStart, section == sectionEnd);
            elem.cachedIndex = height;
          }
        }
        else
        {
          if (section == elem.section)
            y1 = minY + elem.yPosition;
          else
            y1 = minY;
          // Ends at y2 only in its end section; in other sections it runs to the bottom and
          // continues.
          if (section == elem.endSection)
            y2 = minY + elem.y2;
          else
            y2 = height;
          if (elem.type == 37)
          {
            drawLine(elem.xPosition, y1, elem.x2, y2, (Line)elem);
          }
          else
          {
            int headerIndex = headerPanel.indexOf(elem.section);
            Section sectionStart = (Section)bodyPanel.get(headerIndex);
            headerIndex = headerPanel.indexOf(elem.endSection);
            Section sectionEnd = (Section)endSections.get(headerIndex);
            layoutElement(elem.xPosition, y1, elem.x2, y2, elem, section == sectionStart, section == sectionEnd);
          }
          elem.cachedIndex = y2;
        }
      }
    }

    if (sectionBackground != null)
    {
      // the section has a background which must be closed
      int top = sectionBackground.startRow.top + section.height;
      if (currentRow == null)
      {
        ReportLog.logWarning("no rows found in the section id=" + subreportId);
        placeCell(sectionBackground);
      }
      else
      {
        // A background cannot end on its start row; a new row is also added when the section
        // bottom lies more than 100 below the open row.
        if (currentRow == sectionBackground.startRow || top > currentRow.top + 100)
        {
          // add a new row
          currentRow = getOrCreateRow(top, 2);
        }
        sectionBackground.endRow = currentRow;
        sectionBackground = null;
      }
    }
    if (subreportId == 0)
    {
      if (cellList3.size() != 0)
      {
        if (isAreaRendered((Area)section) && reportState.multiColumn)
        {
          deferred = true;
          return;
        }
        if (section.isVisibleOnUnderlay(this))
          return;
        sortAndGroup(true);
        return;
      }
      if (groupEnabled && section.type == 31)
      {
        if (firstGroupAsSheets && section.getLevel() < 2)
          return;

        // paint a page break instead of a group cell
        if ((layoutFlags & 0x7) < coLimit)
        {
          ExcelCell cell = createRow(0, -1, null);
          cell.row = baseOffset2;
          cell.column = baseOffset2 + section.height;

          // rowList2 is reused and cleared, so it only ever holds this one cell.
          if (rowList2 == null)
          {
            rowList2 = new ObjectList();
          }
          else
          {
            rowList2.clear();
          }
          cell.setDecimals(getRowCount());

          rowList2.add(cell);

          setPageBreak(rowList2.size(), true);
          return;
        }
      }
    }
    else
    {
      if (currentRow == null)
      {
        // a background of the containing report needs a row in this section
        ExportContext container = (ExportContext)getParentRenderer();
        if (container.firstBackground != null && container.firstBackground.order != -1)
          currentRow = getOrCreateRow(baseY + currentY + section.height, 2);
      }
      if (currentRow != null)
      {
        // footerRow keeps the lowest row reached, for mergeSubreport to close the background.
        if (footerRow == null || footerRow.top < currentRow.top)
          footerRow = currentRow;
      }
    }
  }

  @Override
  final void copySubreportPosition(ReportContext context, Subreport subreport)
  {
    super.copySubreportPosition(context, subreport);
    ExportContext child = (ExportContext)context;
    child.subreportIndex = subreport.getSubreportIndex(this);
    child.currentIndex = this.defaultBackground;
    child.curRow = this.curCol;
    // The child gets the same Hashtable objects, so positions it records are seen by this context.
    child.elementPositions = this.elementPositions;
    child.colorTable = this.colorTable;

    if (child.curRow != -1)
    {
      child.minLevel = 1;
    }
    if (subreport.canGrow && subreport.canGrowCount == 0 && (!hasPadding || reportState.columnCount <= 0))
    {
      child.initialized2 = true;
    }
    // Used by drawLine to shift the child's rows below the subreport's top.
    child.baseY = baseOffset2 + subreport.yPosition;
    // Closed again in mergeSubreport.
    firstBackground = createBgCell(subreport, child.baseY, -1);
    if (firstBackground != null)
    {
      firstBackground.origin = "Subreport bg" + firstBackground.origin;
    }
  }

  final void applySubreportPage(ReportContext context, Subreport subreport, int pageIndex, byte[] format)
  {
    ExportContext child = (ExportContext)context;
    if (subreport.onDemand)
    {
      // substitute the subreport with a link cell
      Text t = createSubreportText(subreport);
      t.transientState = new FormatState();
      ((FormatState)t.transientState).firstColumn = ((FormatState)subreport.transientState).firstColumn;
      ((FormatState)t.transientState).firstRow = ((FormatState)subreport.transientState).firstRow;
      t.hyperlinkUrl = buildExportUrl("xls", subreport);
      t.hyperlinkType = 100;
      renderText(t, subreport.height);
      return;
    }
    // merge the content of the sub report
    mergeSubreport(child, subreport);
  }

  /**
   * Merge the contents of a subreport context into the current context.
   * 
   * @param child the export context of the subreport which must be merged into the current context.
   * @param subreport the subreport which has been added to the current layout.
   */
  private void mergeSubreport(ExportContext child, Subreport subreport)
  {
    int diffY = subreport.height;
    if (firstBackground != null)
    {
      // trim the cell end to non reachable field
      int d = child.computeRenderMode();
      if (firstBackground.colEnd <= d)
      {
        firstBackground.colEnd = d + 1;
      }
      int top = firstBackground.startRow.top + diffY;
      if (child.footerRow == null)
      {
        ReportLog.logError("no rows found in sub " + child.subreportId);
        child.footerRow = getOrCreateRow(top, 2);
        firstBackground.endRow = child.footerRow;
      }
      else
      {
        // Same row rules as a section background: never end on the start row; add a row when more
        // than 100 below.
        if (child.footerRow == firstBackground.startRow || top > child.footerRow.top + 100)
          child.footerRow = getOrCreateRow(top, 2);
        firstBackground.endRow = child.footerRow;
        if (firstBackground.adornment != null)
        {
          drawBorder(firstBackground);
        }
      }
      firstBackground = null;
    }

    // Continues below the subreport only when the child reached lower than the current row.
    if (currentRow == null || (child.footerRow != null && currentRow.top < child.footerRow.top))
    {
      currentRow = child.footerRow;
    }
    child.footerRow = null;

    // Counters continue from the child's values.
    drawingCount = child.drawingCount;
    nameCount = child.nameCount;
  }

  /**
   * Resets the right margin to the maximum value.
   */
  private void removeLastLineElement()
  {
    rightMargin = Integer.MAX_VALUE;
  }

  /**
   * Draw a line from x1, y1 to x2, y2.
   * 
   * @param x1 the start x position
   * @param y1 the start y position
   * @param x2 the end x position
   * @param y2 the end y position
   * @param line the line for the color definition
   */
  final int drawLine(int x1, int y1, int x2, int y2, Line line)
  {
    int type;
    // Nothing is drawn when both the left and the top style are 0.
    if ((type = line.evalLeftLineStyle(this)) == 0 && (type = line.evalTopLineStyle(this)) == 0)
    {
      return 0;
    }

    int width = getLineWidth(type, line.evalShadowOffset(this));

    int style = line.evalForeColor(this);
    if (style == -1)
      style = 0;

    boolean isVertical = false;
    // A point returns y2 without a cell; a diagonal is logged and skipped.
    if (x1 == x2)
    {
      if (y1 == y2)
        return y2;
      isVertical = true;
    }
    else if (y1 != y2)
    {
      ReportLog.logError("excel export writes  only horizontal or vertical lines");
      return y2;
    }
    // Adds back the leftOffset that finishSection subtracted.
    int currentX0 = y1 + leftOffset;
    int currentX1 = y2 + leftOffset;

    MPositions positions = null;
    if ((positions = findPositions(line, true)) != null)
      cellLeft = MPositions.lookup(positions, curRow, curCol, columnOffset2);
    else
      cellLeft = ((FormatState)line.transientState).firstColumn;

    int cellEnd;
    // With positions, the end column comes from colorTable and is 0 when none was stored.
    if (positions != null)
    {
      positions = (MPositions)colorTable.get(line);
      if (positions == null)
        cellEnd = 0;
      else
        cellEnd = MPositions.lookup(positions, curRow, curCol, columnOffset2);
    }
    else
      cellEnd = ((FormatState)line.transientState).lastColumn;

    if (subreportId != 0)
    {
      currentX0 += baseY;
      currentX1 += baseY;
    }
    SectionRow start = getOrCreateRow(currentX0, 1);
    SectionRow end;
    if (isVertical)
    {
      end = getOrCreateRow(currentX1, 2);
    }
    else
    {
      // A horizontal line takes a single row.
      end = start;
    }
    LineCell cell = new LineCell(style, width, cellLeft, cellEnd, start, end);
    // Only vertical lines are marked visible.
    cell.visible = isVertical;
    addCell(cell);
    return 0;
  }

  /**
   * Database pictures are not rendered by this export.
   * 
   * @param picture the element which must be inserted
   * @return always 0
   */
  final int renderDatabasePicture(DatabasePicture picture)
  {
    return 0;
  }

  /**
   * All section elements, which must be drawn, will be send to this method.
   * 
   * @param currentX0 x position of the top left corner
   * @param currentX1 y position of the top left corner
   * @param currentX2 x position of the lower right corner
   * @param currentX3 y position of the lower right corner
   * @param element the element which must be drawn
   */
  final int drawElement(int currentX0, int currentX1, int currentX2, int currentX3, Element element)
  {
    boolean same = true;
    // Only the start flag depends on the section; the end flag is always true.
    if (currentSection != element.section)
    {
      same = false;
    }
    return layoutElement(currentX0, currentX1, currentX2, currentX3, element, same, true);
  }
}
