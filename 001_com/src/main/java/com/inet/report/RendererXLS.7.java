package com.inet.report;
import com.inet.lib.list.IntList;
import com.inet.lib.list.ObjectList;
import com.inet.report.renderer.crosstab.CrosstabModelIteratorFactory;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

class RendererXLS extends RendererBase implements CrosstabModelIteratorFactory {

  private String textDistribution = "staticlayout";

  boolean writeOutlines;

  private int lastRow = -1;

  private ObjectList pageRows = null;

  private IntList yposs;

  private ObjectList sectionRows;

  private ObjectList freeSectionRows;

  private List<ElementCell> elementCells;

  private List<VCell> imageCells;

  private ObjectList[] elementsCellsArr = new ObjectList[3];

  /**
   * The minimums start at 255, so any smaller index lowers them.
   */
  private int xiMinInSection = 255, yiMinInSection = 255;

  private int xiMaxInSection, yiMaxInSection;

  private transient LayoutCell[][] layoutCells;

  private transient LayoutGrid[][] layoutGridsTop;

  private transient LayoutGrid[][] layoutGridsLeft;

  private transient BorderAdornment currentBorderAdornment;

  /**
   * the values are initialised during calculating the max area
   */
  private int areaWidth, areaHeight;

  /**
   * An element cell that describes a vertical or horizontal line (layout type 3)
   */
  class LineCell extends ElementCell {

    private int lineStyleXLS;

    private boolean isVertical = true;

    /**
     * A line cell has layout type 3 and no value. It is vertical unless isVertical is changed.
     */
    LineCell(int index1, int lineStyleXLS, int index2, int index3, SectionRow topRow, SectionRow bottomRow) {
      super(null, index1, index2, index3, topRow, bottomRow, 3, null, false);
      this.lineStyleXLS = lineStyleXLS;
    }
  }

  /**
   * Sets the range of section rows (top, bottom) for a VCell
   */
  private void setVCellRowsInSection(VCell vc) {
    vc.top = getSectionRow(vc.y_pos, 1);
    vc.top.appendVCell(vc);
    int typeB = 2;
    // The value type -1731 is the one the image pass requires of every entry in imageRefs. For it
    // the bottom-row lookup type becomes 2 + 1 + 4 = 7; for every other cell it stays 2.
    if (vc.valueType == -1731) {
      typeB += 1;
      typeB += 4;
    }
    if (vc.isNextRowAsBottomRow()) {
      int currY = vc.y_pos + vc.height;
      // freeSectionRows is kept ordered by the y of each row's top row. A new bottom row is
      // inserted before the first entry whose top lies lower, so the order holds.
      for (int j = 0; j < freeSectionRows.size(); j++) {
        SectionRow peekRow = (SectionRow) freeSectionRows.elementAt(j);
        SectionRow upshiftedRow = peekRow.getTopRow();
        if (vc.top.y < upshiftedRow.y) {
          vc.bottom = new SectionRow(currY, vc.top);
          freeSectionRows.insertElementAt(vc.bottom, j);
          return;
        } else if (vc.top == upshiftedRow) {
          // Cells sharing a top row share one bottom row, which ends at the smallest end. Example:
          // top at y=100, height 40 gives 140; an existing bottom at 160 moves up to 140.
          peekRow.y = Math.min(currY, peekRow.y);
          vc.bottom = peekRow;
          return;
        }
      }
      vc.bottom = new SectionRow(currY, vc.top);
      freeSectionRows.addElement(vc.bottom);
    } else {
      vc.bottom = getBottomRow(vc, typeB);
    }
  }

  /**
   * add Element into one of collections
   */
  private void saveVCell(ElementCell cell, int collectionIndx) {
    // Lists are created lazily; collectionIndx must be 0 to 2, the length of elementsCellsArr.
    if (elementsCellsArr[collectionIndx] == null) {
      elementsCellsArr[collectionIndx] = new ObjectList();
    }
    elementsCellsArr[collectionIndx].addElement(cell);
  }

  /**
   * remove Element from one of collections
   */
  private boolean removeVCell(ElementCell cell, int collectionIndx) {
    if (elementsCellsArr[collectionIndx] != null) {
      return elementsCellsArr[collectionIndx].removeElement(cell);
    } else {
      return false;
    }
  }

  /**
   * This class contains the mapping of final data(ElementCell and LayoutGrid) to
   * every intersection cell of the layout.
   */
  static class LayoutCell {

    /**
     * Saves the source ElementCell, which points to concrete intersection cell and
     * can:
     * - include this cell in own area (+height,+width);
     * - or touch this cell by own border;
     */
    private ElementCell ref;

    /**
     * 'true' if this is the top left cell of the referenced ElementCell
     */
    private boolean isMainCell = false;

    private boolean connected = true;

    /** specify the value of background color in packed format */
    private int bgColorVal = -1;

    /**
     * contains the list of images which start in this cell
     */
    private ArrayList<VCell> imageRefs;

    /**
     * refresh the value of LayoutCell, that after it would be available for
     * re-using
     */
    private void refresh() {
      ref = null;
      isMainCell = false;
      connected = true;
      bgColorVal = -1;
      imageRefs = null;
    }
  }

  /** Contains line information for every intersection cell (both left and top) */
  static class LayoutGrid {

    /** specify the style of the line(0 - no line) in xls format */
    private int lineStyle = 0;

    /** The packed value of color */
    private int lineColor = -1;

    /** specify the width of line */
    private int lineWidth = 1;

    /**
     * a line can consist from several cells, but there is only one ElementCell,
     * which call 'setLinesAlreadySet'. after the holded line must be set to 'true'
     * to prevent duplication
     */
    private boolean isLineFromLeftOrTopCell_SetAlready = false;

    /** refresh the value of LayoutGrid, that after it would can be re-used */
    private void refresh() {
      lineStyle = 0;
      lineColor = -1;
      lineWidth = 1;
      isLineFromLeftOrTopCell_SetAlready = false;
    }

    private boolean isLineSet() {
      // A line counts only if it has both a style and a color.
      return lineStyle != 0 && lineColor != -1;
    }
  }

  /**
   *@param x - in the layout gridLeft[Top]
   */
  private void addLeftLine(int style, int color, int top, int x, int height) {
    // A line without a style or without a color is ignored, matching isLineSet.
    if (style == 0 || color == -1) {
      return;
    }
    // Covers rows top to top + height - 1. Example: top 2, height 3 gives rows 2, 3 and 4 in
    // column x.
    for (int i = top; i < top + height; i++) {
      addGridLine(layoutGridsLeft, i, x, style, color);
    }
  }

  /**
   * Adds the top line to all cells that it covers.
   */
  private void addTopLine(int style, int color, int y1, int x1, int width) {
    if (style == 0 || color == -1) {
      return;
    }
    for (int i = x1; i < x1 + width; i++) {
      addGridLine(layoutGridsTop, y1, i, style, color);
    }
  }

  /**
   *@param grids specify the collection of lines (grid): in left or top
   */
  private void addGridLine(LayoutGrid[][] grids, int top, int x, int style, int color) {
    if (grids[top][x] == null) {
      grids[top][x] = new LayoutGrid();
    }
    // A later line overwrites an earlier one in the same slot; lineWidth is left as it was.
    grids[top][x].lineStyle = style;
    grids[top][x].lineColor = color;
  }

  /**
   * allocate all elements contain from source area in the layout.
   */
  private void allocateElementsInLayoutCells() {
    for (int i = 0; i < elementCells.size(); i++) {
      ElementCell cell = elementCells.get(i);
      allocateElementCell(cell);
    }
    if (imageCells != null) {
      for (int i = 0; i < imageCells.size(); i++) {
        VCell vc = imageCells.get(i);
        allocateImageCell(vc);
      }
    }
  }

  /**
   * Allocate all no-image elements in layout. Every VCell allocate in map like
   * range (start ... end)
   */
  private void allocateElementCell(ElementCell element) {
    // Start and end indices are reset to the raw indices here. adjustElementsRegions checks that
    // they still match.
    int top = element.startRowInd = element.rowind1;
    int bottom = element.endRowInd = element.rowind2;
    int y_size = element.rowind2 - element.rowind1;
    element.startColumnInd = element.colind1;
    element.endColumnInd = element.colind2;
    int x_size = element.colind2 - element.colind1;
    int leftXIndex = getLayoutColumnIndex(element.colind1);
    int rightXIndex = getLayoutColumnIndex(element.colind2);
    if (leftXIndex < 0 || leftXIndex > (xiMaxInSection - xiMinInSection) || rightXIndex < 0 || rightXIndex > (xiMaxInSection - xiMinInSection)) {
      BaseUtils.error("xls export : col index is out of lim: leftXIndex=" + leftXIndex + "; rightXIndex=" + rightXIndex);
    }
    // Lines occupy no layout cells, only grid entries. A vertical line goes into the left grid at
    // its column for y_size rows; a horizontal one goes into the top grid at its row for x_size
    // columns.
    if (element.layoutType == 3) {
      LineCell c = (LineCell) element;
      if (c.isVertical) {
        addLeftLine(c.lineStyleXLS, c.baseColorVal, top, leftXIndex, y_size);
      } else {
        addTopLine(c.lineStyleXLS, c.baseColorVal, top, leftXIndex, x_size);
      }
    } else {
      // An element starting at xiMaxInSection has no column left in the section, so it is logged
      // and skipped.
      if (element.colind1 == xiMaxInSection) {
        BaseUtils.error("invalid index of layout cell: element could not be proceeded");
        return;
      }
      if (layoutCells[top][leftXIndex] == null) {
        layoutCells[top][leftXIndex] = new LayoutCell();
      }
      layoutCells[top][leftXIndex].isMainCell = true;
      if (element.top == element.bottom && element.layoutType == 1 && ((VCell) element).valueType == -1731) {
        for (int i = leftXIndex; i < rightXIndex; i++) {
          if (layoutCells[top][leftXIndex] == null) {
            layoutCells[top][leftXIndex] = new LayoutCell();
          }
          layoutCells[top][leftXIndex].ref = element;
        }
      }
      int step = 0;
      for (int i = top; i < bottom; i++) {
        for (int j = leftXIndex; j < rightXIndex; j++) {
          // A later element in elementCells takes over cells already referenced by an earlier one,
          // limited by setRefCell's mode.
          if (layoutCells[i][j] == null) {
            layoutCells[i][j] = new LayoutCell();
            setRefCell(element, top, leftXIndex, i, j);
          } else {
            ElementCell peekCell = layoutCells[i][j].ref;
            if (peekCell != null) {
              if (step != 0) {
                if (peekCell.laysInsideOf(element)) {
                  peekCell.url = element.url;
                  peekCell.setURLAbsolute(element.isURLAbsolute());
                }
              } else {
                setRefCell(element, top, leftXIndex, i, j);
              }
            } else {
              setRefCell(element, top, leftXIndex, i, j);
            }
          }
          // A background fill clears the grid lines inside the element but keeps its outer edges.
          // j > leftXIndex spares the left edge and i > top spares the top edge; the right and
          // bottom edges lie outside the loop.
          if (element.baseColorVal != -1 && element.layoutType != 3) {
            // this means simply filling with background color

            layoutCells[i][j].bgColorVal = element.baseColorVal;
            if (j > leftXIndex && layoutGridsLeft[i][j] != null) {
              layoutGridsLeft[i][j].refresh();
            }
            if (i > top && layoutGridsTop[i][j] != null) {
              layoutGridsTop[i][j].refresh();
            }
          }
        }
      }
    }
  }

  /**
   * In "singlecell" mode only the leftmost column of each row gets the ref. In "oneline" and
   * "linebreak" only the top row does. In any other mode, such as the initial "staticlayout",
   * every covered cell does.
   */
  private void setRefCell(ElementCell element, int top, int leftXIndex, int i, int j) {
    if ("singlecell".equals(textDistribution)) {
      if (j != leftXIndex) {
        return;
      }
    } else if ("oneline".equals(textDistribution) || "linebreak".equals(textDistribution)) {
      if (i != top) {
        return;
      }
    }
    layoutCells[i][j].ref = element;
  }

  /**
   * Allocates an image cell in the layout cell of its top left corner
   */
  private void allocateImageCell(ElementCell aImage) {
    // An image fills no area; it is only recorded in its top-left layout cell, where several
    // images may start.
    int top, leftXIndex, rightXIndex;
    top = aImage.startRowInd = aImage.rowind1;
    aImage.endRowInd = aImage.rowind2;
    aImage.startColumnInd = aImage.colind1;
    aImage.endColumnInd = aImage.colind2;

    leftXIndex = getLayoutColumnIndex(aImage.colind1);
    rightXIndex = getLayoutColumnIndex(aImage.colind2);
    if (leftXIndex < 0 || leftXIndex > (xiMaxInSection - xiMinInSection) || rightXIndex < 0 || rightXIndex > (xiMaxInSection - xiMinInSection)) {
      BaseUtils.error("xls export : col index is out of lim: leftXIndex=" + leftXIndex + "; rightXIndex=" + rightXIndex);
    }
    if (aImage.colind1 == xiMaxInSection) {
      BaseUtils.error("invalid index of layout cell: element could not be proceeded");
      return;
    }
    // A reversed column range is rejected.
    if ((rightXIndex - leftXIndex) < 0) {
      BaseUtils.error("invalid index of layout cell: " + leftXIndex + "," + rightXIndex);
      return;
    }
    if (aImage.rowind1 == aImage.rowind2) {
      lastRow = top + 1;
    }
    if (layoutCells[top][leftXIndex] == null) {
      layoutCells[top][leftXIndex] = new LayoutCell();
    }
    if (layoutCells[top][leftXIndex].imageRefs == null) {
      layoutCells[top][leftXIndex].imageRefs = new ArrayList<VCell>();
    }
    layoutCells[top][leftXIndex].imageRefs.add((VCell) aImage);
  }

  /**
   * adjust the region of every element whose area is shared with other elements
   * or crossed by lines
   */
  private void adjustElementsRegions() {
    for (int i = 0; i < elementCells.size(); i++) {
      ElementCell cell = elementCells.get(i);
      if (cell.layoutType != 3) {
        // Only layout type 2 cells take left grid lines into account; top lines always count.
        LayoutGrid[][] layoutGridsLeft1 = cell.layoutType == 2 ? layoutGridsLeft : null;
        LayoutGrid[][] layoutGridsTop1 = layoutGridsTop;

        if (!cell.isRegionChanged(layoutCells, layoutGridsLeft1, layoutGridsTop1)) {
          continue;
        }
        if (cell.startRowInd != cell.rowind1 || cell.startColumnInd != cell.colind1) {
          BaseUtils.error("xls export : values are not initialised");
        }
        int leftXIndex = getLayoutColumnIndex(cell.colind1);
        LayoutCell layoutCell = layoutCells[cell.rowind1][leftXIndex];
        // If the top-left cell belongs to another element that is not an image-type VCell, the
        // region shrinks to the largest free rectangle. If there is none, the element stays
        // disconnected.
        if (cell != layoutCell.ref && (layoutCell.ref.layoutType != 1 || ((VCell) layoutCell.ref).valueType != -1731)) {
          Rectangle maxSize = getMaxLayoutRectangle(cell, false, true, layoutGridsLeft1, layoutGridsTop1);
          cell.disconnectAllCells();
          if (maxSize != null) {
            cell.connectCells(maxSize.x, maxSize.x + maxSize.width, maxSize.y, maxSize.y + maxSize.height);
          }
        } else {
          int rightXIndex = getLayoutColumnIndex(cell.colind2);
          //calculate the matrix of layout cells, which contain this element
          calculateMaxArea(cell, cell.rowind1, leftXIndex, cell.rowind2 - 1, rightXIndex - 1, layoutGridsLeft1, layoutGridsTop1);
          cell.disconnectAllCells();
          cell.connectCells(leftXIndex, leftXIndex + areaWidth, cell.rowind1, cell.rowind1 + areaHeight);
        }
      }
    }
  }

  /**
   * fill the page rows with the cell contents created from the ElementCells and
   * LayoutCells of every line
   */
  private void setLayoutCellsInPageRows() {
    // pageRows is reused. It gets one null slot per section row; slots still null at the end are
    // removed.
    if (pageRows == null) {
      pageRows = new ObjectList();
    } else {
      pageRows.clear();
    }
    for (int i = yiMinInSection; i < yiMaxInSection; i++) {
      pageRows.addElement(null);
    }

    for (int y = yiMinInSection; y < yiMaxInSection; y++) {
      XLSCellContent cellContent = null;
      // This local shadows the field lastRow.
      boolean lastRow = y >= yiMaxInSection - 1 ? true : false;
      int y1 = 0, y2 = 0;
      // y1 and y2 are the yposs positions of this row and the next. The last listed row gets y2 ==
      // y1; rows beyond yposs get 0 and 0.
      if (y < yposs.size()) {
        y1 = yposs.elementAt(y);
        if (y < yposs.size() - 1) {
          y2 = yposs.elementAt(y + 1);
        } else {
          y2 = y1;
        }
      }
      for (int x = xiMinInSection, x2; x < xiMaxInSection; x++) {
        boolean lastColumn = x >= xiMaxInSection - 1 ? true : false;
        int layoutX = getLayoutColumnIndex(x);
        LayoutCell layoutCell = layoutCells[y][layoutX];
        LayoutGrid layoutLeft = layoutGridsLeft[y][layoutX];
        LayoutGrid layoutTop = layoutGridsTop[y][layoutX];
        if (layoutCell != null && layoutCell.ref != null && layoutCell.connected) {
          // Only the start column of a connected element writes content; its other columns are
          // covered by col_span.
          if (x != layoutCell.ref.startColumnInd) {
            continue;
          } else if (y == layoutCell.ref.startRowInd) {
            x2 = layoutCell.ref.endColumnInd - layoutCell.ref.startColumnInd;
            int y3 = layoutCell.ref.endRowInd - layoutCell.ref.startRowInd;
            layoutCell.ref.borderAdormentArr = getMainAdornmentArray(y, layoutX, x2, y3);
          }
          // Set on every row, so the bottom border is drawn only on the element's last row.
          if (y == layoutCell.ref.endRowInd - 1) {
            layoutCell.ref.borderAdormentArr.bottomRow = true;
          } else {
            layoutCell.ref.borderAdormentArr.bottomRow = false;
          }

          layoutCell.ref.borderAdormentArr.leftLineStyle = getLeftStyle(y, layoutX);
          layoutCell.ref.borderAdormentArr.leftLineColor = getLeftColor(y, layoutX);
          // The left and right lines are marked as used, so the empty-cell branch does not write
          // them a second time. The right line lies numberOfCells columns to the right.
          setLeftLineAlreadyDefined(y, layoutX);

          layoutCell.ref.borderAdormentArr.rightLineStyle = getLeftStyle(y, layoutX + layoutCell.ref.borderAdormentArr.numberOfCells);
          layoutCell.ref.borderAdormentArr.rightLineColor = getLeftColor(y, layoutX + layoutCell.ref.borderAdormentArr.numberOfCells);
          setLeftLineAlreadyDefined(y, layoutX + layoutCell.ref.borderAdormentArr.numberOfCells);

          int[] formatsForConnectedCells = getFormatArrayForConnectedCells(layoutCell.ref.borderAdormentArr, layoutCell.ref.cellAttribute, layoutCell.bgColorVal);

          boolean emptyRowToCreateCount = false;
          // Cells below an element's first row are written as layout type 2: a formatted blank
          // that keeps the URL.
          switch (layoutCell.isMainCell ? layoutCell.ref.layoutType : 2) {

            case 1:
              VCell vc = (VCell) layoutCell.ref;
              int valueType = vc.valueType;
              cellContent = new XLSCellContent(y1, y2, formatsForConnectedCells, valueType, vc.value, vc.getURl(), vc.isURLAbsolute(), vc.reverseSign);
              cellContent.st_idx = vc.statStringId;
              // Image-type cells must not reach this branch; they are logged and skipped without
              // being inserted.
              if (valueType == -1731) {
                BaseUtils.error("xls export: image reference found");
                continue;
              }
              break;
            case 2:
              cellContent = new XLSCellContent(y1, y2, formatsForConnectedCells, 21, null, layoutCell.ref.getURl(), layoutCell.ref.isURLAbsolute(), false);
              break;
            default:
              continue;
          }
          if (layoutCell.ref != null) {
            cellContent.variableHeight = layoutCell.ref.variableHeight;
            cellContent.col_span = layoutCell.ref.borderAdormentArr.numberOfCells - 1;
          }
          cellContent.colind = x;
          if (layoutCell.isMainCell) {
            int emptyRowsCount = layoutCell.ref.endRowInd - layoutCell.ref.startRowInd - 1;
            cellContent.row_span = emptyRowsCount;
            // A zero-height element (endRowInd == startRowInd) would get row_span -1. Since
            // emptyRowToCreateCount is false, it is set to 0.
            if (cellContent.row_span < 0) {

              if (emptyRowToCreateCount == false) {
                cellContent.row_span = 0;
              }
            }
          } else {
            cellContent.master = false;
          }
        } else {
          // set up the empty cells according to the LayoutGrid
          boolean leftLineDefined = layoutLeft != null && !layoutLeft.isLineFromLeftOrTopCell_SetAlready && (layoutLeft.lineStyle != 0 && layoutLeft.lineColor != -1);
          boolean topLineDefined = layoutTop != null && !layoutTop.isLineFromLeftOrTopCell_SetAlready && (layoutTop.lineStyle != 0 && layoutTop.lineColor != -1);
          boolean outerBorder = false;
          if (lastRow) {
            LayoutGrid layoutDown = layoutGridsTop[y + 1][layoutX];
            outerBorder = layoutDown != null && layoutDown.lineStyle != 0 && layoutDown.lineColor != -1;
          } else if (!outerBorder && lastColumn) {
            LayoutGrid layoutRight = layoutGridsLeft[y][layoutX + 1];
            outerBorder = layoutRight != null && layoutRight.lineStyle != 0 && layoutRight.lineColor != -1;
          }
          int colorValue = layoutCell != null ? layoutCell.bgColorVal : -1;

          if (!(colorValue == -1 && !leftLineDefined && !topLineDefined && !outerBorder)) {
            currentBorderAdornment.setAttributes(
                getLeftStyle(y, layoutX), getTopStyle(y, layoutX),
                getLeftStyle(y, layoutX + 1), getTopStyle(y + 1, layoutX),
                getLeftColor(y, layoutX), getTopColor(y, layoutX),
                getLeftColor(y, layoutX + 1), getTopColor(y + 1, layoutX),
                getLeftLineWidth(y, layoutX), getTopLineWidth(y, layoutX),
                getLeftLineWidth(y, layoutX + 1), getTopLineWidth(y + 1, layoutX)
            );
            int formatID = getFormatForLayoutCell(currentBorderAdornment, colorValue);
            cellContent = new XLSCellContent(formatID);
            cellContent.colind = x;
            cellContent.y = y1;
            cellContent.y2 = y2;
            // Marks these lines as used, so neighbouring cells do not write them again.
            setLinesAlreadySet(y, layoutX);
          } else // lets ignore this empty layout cell without colors and line
          {
            continue;
          }
        }
        if (writeOutlines) {
          cellContent.setGroupLevel(getGroupLevel());
        }
        insertCellInPageRow(y, cellContent);
      }
    }

    // Images are placed only after all other cells. Rows an image spans that got no content
    // receive filler cells, so the final sweep does not drop them. Example: an image whose end row
    // is three above its start row has y3 = 2, so rows y+1 and y+2 are filled if empty.
    for (int y = yiMinInSection; y < yiMaxInSection; y++) {
      int y1 = 0, y2 = 0;
      if (y < yposs.size()) {
        y1 = yposs.elementAt(y);
        if (y < yposs.size() - 1) {
          y2 = yposs.elementAt(y + 1);
        } else {
          y2 = y1;
        }
      }
      for (int x = xiMinInSection, x2, layoutX2; x < xiMaxInSection; x++) {
        layoutX2 = getLayoutColumnIndex(x);
        LayoutCell lc = layoutCells[y][layoutX2];
        if (lc != null && lc.imageRefs != null) {

          for (int k = 0; k < lc.imageRefs.size(); k++) {
            VCell vc = (VCell) lc.imageRefs.get(k);
            int valueType = vc.valueType;
            if (valueType != -1731) {
              throw new RuntimeException("xls export: invalid type " + valueType);
            }
            // Spans are counts minus one. An image covering 3 columns gets col_span 2.
            x2 = vc.endColumnInd - vc.startColumnInd - 1;
            int y3 = vc.endRowInd - vc.startRowInd - 1;
            XLSCellContent cellContent = new XLSCellContent(y1, y2, null, valueType, null);
            cellContent.st_idx = vc.statStringId;
            cellContent.setHeightDiff(vc.heightDiff);
            cellContent.setWidthDiff(vc.widthDiff);
            cellContent.setDisplacementX(vc.displacementX);
            cellContent.setDisplacementY(vc.displacementY);

            cellContent.colind = x;

            cellContent.rowind = y;
            cellContent.col_span = x2;
            cellContent.row_span = y3;

            insertCellInPageRow(y, cellContent);
            for (int j = y + 1, y4 = y + y3; j <= y4; j++) {
              if (pageRows.elementAt(j) == null) {
                y1 = yposs.elementAt(j);
                if (j < yposs.size() - 1) {
                  y2 = yposs.elementAt(j + 1);
                } else {
                  y2 = y1;
                }
                int[] ids = new int[] { getXFforEmptyCells(-1) };
                // create fill cells for the image rows
                insertCellInPageRow(j, new XLSCellContent(y1, y2, ids, valueType, null));
              }
            }
          }
        }
      }
    }
    // Rows are removed from the end backwards, so a removal never shifts indices not yet visited.
    for (int i = pageRows.size() - 1; i >= 0; i--) {
      if (pageRows.elementAt(i) == null) {
        removeRow(i);
      }
    }
  }

  /**
   * An empty row is dropped only between a row with isLastCTRow and one with isFirstCTRow. The
   * entry after it then counts one more empty row, so the gap stays. The first and last rows are
   * never counted this way.
   */
  void removeRow(int i) {
    if (i > 0 && i < pageRows.size() - 1) {
      SectionRow current = (SectionRow) sectionRows.getObjectAt(i);
      SectionRow next = (SectionRow) sectionRows.getObjectAt(i + 1);
      if (current.isLastCTRow() && next.isFirstCTRow()) {
        XLSCellContent xls = (XLSCellContent) pageRows.elementAt(i + 1);
        xls.empty_rows_count = xls.empty_rows_count + 1;
      }
    }
    pageRows.removeElementAt(i);
  }

}
