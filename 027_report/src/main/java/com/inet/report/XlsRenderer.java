/*
 * Turns report elements into spreadsheet cells for the XLS export. Cross-tab rows are walked
 * column by column into value cells, rich-text cells and background cells, each followed by its
 * border settings. Other elements go through the layout engine, which may grow them before
 * finished rows are flushed. Nested renderers read the column offset, block row and column widths
 * from their parent renderer, and the position tables are shared with a nested renderer in
 * initLabelColumns. Per-element state in the transient fields is reloaded by loadContainerStyle at
 * the start of every renderElement call.
 */
package com.inet.report;

import com.inet.report.list.IntList;
import com.inet.report.list.RowList;
import com.inet.report.list.StringList;
import java.sql.Date;
import java.sql.Time;
import java.util.Hashtable;

/**
 * Renderer for the XLS export.
 */
final class XlsRenderer extends ExportRendererBase {
  /**
   * When true, renderElement always passes the grow flag to the layout engine instead of deciding
   * it from the element's can-grow count.
   */
  private boolean forceGrow = true;
  /**
   * Cross tabs of the report, indexed by crossTabIndex while a cross tab is laid out.
   */
  private com.inet.report.list.ObjectList crossTables;
  com.inet.report.list.IntArrayTable columnWidthTable;
  private int currentY;
  CellStyleTable cellStyles;
  IntList indexList;
  /**
   * Background colour used when an element or cell has none; -1 means no fallback, and then no
   * background cell is written.
   */
  private int defaultBackground = -1;
  int selectedIndex = -1;
  /**
   * availableWidth, labelColumns and columnStep feed the repeated-label computation in
   * initLabelColumns.
   */
  private int availableWidth;
  /**
   * Maps a component to its registered MPositions after an initializing registerPositions call;
   * colorTable takes the non-initializing results.
   */
  private Hashtable elementPositions;
  private Hashtable colorTable;
  private int labelColumns;
  private int columnStep;
  RowList rowData;
  Hashtable sharedTable;
  int colOffset;
  int blockRow;
  int crossTabIndex;
  /**
   * textBuffer and fontChanges are created lazily and reused by every addTextCell call, so their
   * contents only live until the next text cell.
   */
  StringList textBuffer;
  IntList fontChanges;
  /**
   * Border style codes chosen by getDefaultLineWidth from line style and width.
   */
  private static int defaultBorderStyle;
  private static int singleMediumBorder;
  private static int style3ThinBorder;
  private static int style3MediumBorder;
  private static int singleThickBorder;
  private static int style2Border;
  private static int style4Border;
  private static int style3ThickBorder;
  private final ElementLayouter layoutEngine;
  private transient boolean shrink;
  private transient int fontStyle;
  private transient int fontSize;
  private transient int backgroundColor;
  /**
   * Slots 0 to 3 hold the left, right, top and bottom line styles, slots 4 to 7 the matching
   * colours or -1, and slot 8 the fill style, as filled by loadContainerStyle.
   */
  private transient int[] borderValues;
  transient boolean flushContent;
  private transient StringList lineBuffer;
  private transient boolean flushPending;
  private transient boolean contentStarted;
  private transient int rowOffset;
  /**
   * maxHeight only grows during renderElement; usedHeight is reset to zero for each element.
   */
  private transient int maxHeight;
  private transient int usedHeight;
  private transient int rowCounter;
  private transient int flushRow;
  private transient int lastCellIndex;
  private transient boolean buffered;
  private transient int lineCounter;
  private transient int columnCounter;
  private transient boolean grown;
  transient MPositions positions;
  com.inet.report.list.ObjectList pendingList;
  private int sectionTop;

  /**
   * Cell holding either a direct value or, with value null, an index into the rich strings, plus
   * hyperlink data; it passes kind 1 to ElementCell.
   */
  final class VCell
      extends ElementCell {
    Object value;
    int fieldType;
    int textIndex;
    String hyperlink;
    int hyperlinkType;
    boolean marked;

    /**
     * Row bounds are plain row numbers here; only this constructor sets marked.
     */
    VCell(CellAttribute attribute, Object value, int fieldType, int textIndex, int backColor, int startColumn, int endColumn, int topRow, int bottomRow,
          String hyperlink, int hyperlinkType, boolean marked) {
      super(attribute, backColor, startColumn, endColumn, topRow, bottomRow, 1);
      this.value = value;
      this.fieldType = fieldType;
      this.textIndex = textIndex;
      this.hyperlink = hyperlink;
      this.hyperlinkType = hyperlinkType;
      this.marked = marked;
    }

    /**
     * Row bounds are SectionRow markers, as used by the cross-tab layout; marked stays false.
     */
    VCell(CellAttribute attribute, Object value, int fieldType, int textIndex, int backColor, int startColumn, int endColumn, SectionRow topRow,
          SectionRow bottomRow, String hyperlink, int hyperlinkType) {
      super(attribute, backColor, startColumn, endColumn, topRow, bottomRow, 1);
      this.value = value;
      this.fieldType = fieldType;
      this.textIndex = textIndex;
      this.hyperlink = hyperlink;
      this.hyperlinkType = hyperlinkType;
    }
  }

  /**
   * Cell that carries only a background colour, passed to ElementCell as kind 2.
   */
  final class BGCell
      extends ElementCell {
    BGCell(CellAttribute attribute, int backColor, int startColumn, int endColumn, int topRow, int bottomRow) {
      super(attribute, backColor, startColumn, endColumn, topRow, bottomRow, 2);
    }

    BGCell(CellAttribute attribute, int backColor, int startColumn, int endColumn, SectionRow topRow, SectionRow bottomRow) {
      super(attribute, backColor, startColumn, endColumn, topRow, bottomRow, 2);
    }
  }

  /**
   * Simple structure for storing contents of a section row in cross tab generation
   */
  final class SectionRow {
    /**
     * line is the sheet row, position and flags are extra data; the static accessors return the
     * value just stored, and addFlags ORs new bits into the existing ones.
     */
    private int line;
    private int position;
    private int flags;

    SectionRow(int line) {
      this.line = line;
    }

    static int getLine(SectionRow row) {
      return row.line;
    }

    static int setLine(SectionRow row, int line) {
      row.line = line;
      return line;
    }

    static int getFlags(SectionRow row) {
      return row.flags;
    }

    static int setPosition(SectionRow row, int position) {
      row.position = position;
      return position;
    }

    static int getPosition(SectionRow row) {
      return row.position;
    }

    static int addFlags(SectionRow row, int flags) {
      return row.flags |= flags;
    }

    static int setFlags(SectionRow row, int flags) {
      row.flags = flags;
      return flags;
    }
  } // class SectionRow

  /**
   * Places one row of the cross-tab layout grid. The last grid column is not visited, and elements
   * covered by a spanning neighbour are skipped so each span yields one cell. rowSpan is the
   * number of sheet rows per grid row, and the sectionRows from firstSectionRow on give the top
   * and bottom row markers of the cells.
   */
  private void layoutCrossTabRow(int row, CrossTabLayoutElement[][] rowLayout, int rowSpan, int numberOfRows, int[] columnPositions, int firstSectionRow,
                                 int additionalLines, int defaultBgColor, int[] columnAlignments, SectionRow[] sectionRows) {
    // get number of cross table columns
    int columnCount = rowLayout[0].length - 1;
    // the object we use to construct the list of border settings for the table
    BorderAdornment currentBorderAdornment = new BorderAdornment();

    // A separate adornment is needed only when a grid row spans several sheet rows, so inner top
    // and bottom borders of stacked fields can be cleared without touching currentBorderAdornment.
    final BorderAdornment multiLineAdornment;
    if (rowSpan != 1) {
      multiLineAdornment = new BorderAdornment(currentBorderAdornment);
    } else {
      multiLineAdornment = null;
    }

    // go through the line and place all the contents and their border settings
    for (int column = 0; column < columnCount; ++column) {
      CrossTabLayoutElement layoutElement;
      if ((layoutElement = rowLayout[row][column]).getCoveringElement() != null) {
        continue;
      }
      collectBorders(currentBorderAdornment, layoutElement, null, rowLayout);
      int xStart = getColumnPosition(layoutElement.column, columnPositions);
      // Sheet columns covered minus one: with positions 3 and 6, columnSpan is 2 and the cell runs
      // from column 3 to end column 3 + 2 + 1 = 6, where the next element starts.
      int columnSpan = getColumnPosition(layoutElement.column + layoutElement.columnSpan, columnPositions) - xStart - 1;
      if (columnSpan < 0) {
        ReportLogger.debug(" xls export col count<0 r,c=(" + row + ',' + column + ")  col count=" + columnSpan);
        columnSpan = 0;
      }

      // Scales the element's span in grid rows to section rows, for example 2 grid rows times 3
      // gives 6.
      int rowSpanCount = layoutElement.rowSpan * rowSpan;
      int backColor = layoutElement.getBackColor(this) != -1 ? layoutElement.getBackColor(this) : defaultBgColor;

      // handle the layout type
      switch (layoutElement.type) {
        // Each field goes on its own section row, from firstSectionRow + i to firstSectionRow + i
        // + 1. A suppressed field's array entry is replaced by null so an empty cell with borders
        // is still written.
        case 201: { // fields

          FieldElement[] array = ((CrossTabFieldLayout) layoutElement).fields;

          // print multi line cells
          for (int multiCells = 0; multiCells < array.length; ++multiCells) {
            BorderAdornment currentAdornment;

            if (array[multiCells].isSuppressed(this)) {
              array[multiCells] = null;
            }

            if (multiLineAdornment != null) {
              // The adornment is recopied for every field: the top border is cleared for all but
              // the first and the bottom for all but the last, so three stacked fields share one
              // outer frame.
              currentBorderAdornment.copyTo(multiLineAdornment);
              if (multiCells != 0) {
                BorderAdornment.setTop(multiLineAdornment, 0);
              }
              if (multiCells != array.length - 1) {
                BorderAdornment.setBottom(multiLineAdornment, 0);
              }
              currentAdornment = multiLineAdornment;
            } else {
              currentAdornment = currentBorderAdornment;
            }

            addFontElementCell(xStart, columnSpan, array[multiCells], backColor, currentAdornment, 0, sectionRows[firstSectionRow + multiCells], sectionRows[firstSectionRow + multiCells + 1]);
          }
          break;
        }

        case 202: { // text

          Text text = ((CrossTabTextLayout) layoutElement).text;

          // decide on the inner flag and the number of rows covered by the text
          boolean bottomBorder;
          int height;
          // Inside the first numberOfRows rows the text spans its own rowSpan and is marked inner
          // except in the last of those rows. In later rows it spans rowSpan and is inner only in
          // column 0.
          if (row < numberOfRows) {
            height = layoutElement.rowSpan;
            bottomBorder = row == numberOfRows - 1 ? false : true;
          } else {
            bottomBorder = column == 0 ? true : false;
            height = rowSpan;
          }
          if (text.isSuppressed(this)) {
            text = null;
          }
          addTextCell(xStart, columnSpan, text, backColor, currentBorderAdornment, bottomBorder, sectionRows[firstSectionRow], sectionRows[firstSectionRow + height]);
          break;

        }

        // Text and field elements of the description section each write a cell, a box only
        // supplies its back colour, and suppressed elements are ignored.
        case 203: { // description section
          int height = layoutElement.rowSpan;
          boolean sectionLabel = false;
          CrossTab tab = (CrossTab) crossTables.get(crossTabIndex);
          CrossTabDescriptionSection dSection = tab.getDescriptionSection();
          Element[] elements = dSection.getElements();
          for (int i = 0; i < elements.length; i++) {
            final Element element = elements[i];
            if (Element.evaluateSuppress(this, element.getSuppressFormula(), element.isSuppress(), element.dataField)) {
              continue;
            }
            switch (element.type) {
              case 35:
                addTextCell(xStart, columnSpan, (Text) element, backColor, currentBorderAdornment, true, sectionRows[firstSectionRow], sectionRows[firstSectionRow
                    + height]);
                sectionLabel = true;
                break;
              case 36:
                addFontElementCell(xStart, columnSpan, (FieldElement) element, backColor, currentBorderAdornment, 0, sectionRows[firstSectionRow], sectionRows[firstSectionRow
                    + rowSpanCount]);
                sectionLabel = true;
                break;
              case 38:
                Box box = (Box) element;
                int bgColor = box.getBackColor(this);
                if (bgColor != -1) {
                  backColor = bgColor;
                }
                break;
              default:
                break;
            }
          }

          // only a background when no text or field was written
          if (!sectionLabel) {
            addBackgroundCell(xStart, columnSpan, backColor, currentBorderAdornment, sectionRows[firstSectionRow], sectionRows[firstSectionRow + height]);
          }

          break;
        }

        case 204: { // field
          CrossTabValueLayout valueLayout = (CrossTabValueLayout) layoutElement;

          FieldElement field = valueLayout.field;
          int alignment = 0;
          // A column alignment only applies to values in layout column 0 and only when the export
          // option is on.
          if (ExportOptions.useColumnAlignment && valueLayout.column == 0) {
            alignment = columnAlignments[valueLayout.getColumnIndex()];
          }
          // In the first numberOfRows rows the value spans its own rowSpan rather than the scaled
          // count.
          if (row < numberOfRows) {
            rowSpanCount = layoutElement.rowSpan;
          }
          if (field.isSuppressed(this)) {
            field = null;
          }
          addFontElementCell(xStart, columnSpan, field, backColor, currentBorderAdornment, alignment, sectionRows[firstSectionRow], sectionRows[firstSectionRow + rowSpanCount]);
          break;
        }

        // Type 206 produces no cell and no borders.
        case 206:
          break;
        default:
          ReportLogger.debug("Unknown type of CrossTabLayoutElement " + layoutElement.type);
          break;
      } // end switch
    } // end for
  }

  /**
   * Writes one value cell for a field, or an empty bordered cell when element is null. The value
   * is read, formatted and then classified, and a type of 21 marks an empty cell.
   */
  private void addFontElementCell(int startColumn, int columnSpan, AbstractFontElement element, final int defaultBgColor, BorderAdornment borderAdornment, int forcedAlignment,
                                  SectionRow top, SectionRow bottom) {
    int rotation = 0;
    int bgColor = 0;
    int fontIndex = 0;
    int fieldType = 21;
    int formatIndex = 0;
    int alignment = 0;
    Object value = null;

    int repetitionBgColor;
    if (element != null) {
      rotation = TextPropertyUtil.getRotation((TextProperties) element);
      if ((repetitionBgColor = element.getBackColor(this)) == -1) {
        repetitionBgColor = defaultBgColor;
      }
      fontIndex = getFontIndex(element);
      // A failing value lookup or format is logged, its message is handed to the engine, and the
      // cell is written empty.
      try {
        value = getFieldValue(false, element.dataField);
        value = Element.applyFormat(this, element.getManualFormatFormula(), value, element.dataField);
      } catch (ReportException e) {
        ReportLogger.error(e);
        getEngine().setErrorMsg(String.valueOf(e.getMessage()));
        value = null;
      }
      // use prompt value if value is null
      if (value == null) {
        value = ((PromptField) element.dataField).promptValue;
      }
      if (value != null) {
        fieldType = getFieldCellType(element.dataField, value);
        // Number, date, time and date-time cells get a number format index; a string that is blank
        // after trimming becomes an empty cell.
        switch (fieldType) {
          case 6:
          case 9:
          case 10:
          case 15:
            formatIndex = getFormatIndex((AbstractValueElement) element, fieldType);
            break;
          case 11:
            if (value instanceof String && ((String) value).trim().length() == 0) {
              fieldType = 21;
            }
            break;
          default:
            break;
        }
      }
      // alignment
      alignment = forcedAlignment != 0 ? forcedAlignment : element.getAlignment(this);
      // Numbers without any alignment get alignment 3.
      if (alignment == 0 && value instanceof Number) {
        alignment = 3;
      }
    } else {
      repetitionBgColor = defaultBgColor;
    }
    CellAttribute cellFormat = new CellAttribute(alignment, rotation, fontIndex, formatIndex);
    CellAttribute.setInner(cellFormat, false);

    String hyperlink = "";
    int hyperlinkType = 0;
    if (element != null) {
      hyperlink = element.getHyperlink(this);
      hyperlinkType = element.getHyperlinkType();
    }

    // textIndex -1 because the value is stored directly in the cell instead of as a rich string.
    VCell ec = new VCell(cellFormat, value, fieldType, -1, repetitionBgColor, startColumn, startColumn + columnSpan + 1, top, bottom, hyperlink, hyperlinkType);
    ec.visible = true;
    addCell((ElementCell) ec);
    // Borders use the rows stored on the cell, so they cover the same area as the cell.
    applyBorders(borderAdornment, startColumn, startColumn + columnSpan + 1, ec.topRow, ec.bottomRow, true);
  }

  /**
   * Writes a text element as one rich-string cell, or an empty cell when textElement is null.
   * Labels of all non-empty parts are concatenated, and each part after the first records its font
   * index as a font change so the string can be split into runs.
   */
  private void addTextCell(int startColumn, int columnSpan, Text textElement, int defaultBgColor, BorderAdornment borderAdornment, boolean inner, SectionRow top,
                           SectionRow bottom) {
    if (fontChanges == null) {
      fontChanges = new IntList();
    } else {
      fontChanges.setSize(0);
    }
    if (textBuffer == null) {
      textBuffer = new StringList();
    } else {
      textBuffer.setSize(0);
    }
    int fieldType = 51;
    int rotation = 0;
    int fontIndex = 0;
    int alignment = 0;
    int backColor = -1;

    if (textElement == null) {
      fieldType = 21;
      backColor = defaultBgColor;
    } else {
      int textBackColor;
      // The text's own back colour replaces the caller's default as the fallback for its parts.
      if ((textBackColor = textElement.getBackColor(this)) != -1) {
        defaultBgColor = textBackColor;
      }
      rotation = textElement.getTextRotation();
      // construct the text, loop over all paragraphs and all their parts
      for (int paragraph = 0; paragraph < textElement.paragraphs.length; ++paragraph) {
        Paragraph currentParagraph;
        alignment = (currentParagraph = textElement.paragraphs[paragraph]).alignment;

        if (currentParagraph == null || currentParagraph.parts == null || currentParagraph.parts.length == 0)
          continue;
        for (int cellCount = 0; cellCount < currentParagraph.parts.length; ++cellCount) {
          AbstractFontElement currentElement;
          if ((currentElement = currentParagraph.parts[cellCount]) == null || currentElement.label == null || currentElement.label.length() == 0) {
            continue;
          }

          endTextRun();
          beginTextRun();
          textBuffer.add(currentElement.label);
          // fontIndex, backColor and alignment are overwritten in every pass, so the cell keeps
          // the values of the last non-empty part and paragraph.
          fontIndex = getFontIndex(currentElement);
          if ((backColor = currentElement.getBackColor(this)) == -1) {
            backColor = defaultBgColor;
          }
          // font changes: we have to split the text into various parts
          if (cellCount != 0 || paragraph != 0) {
            fontChanges.add(fontIndex);
          }
        }
      }
    }
    // With a single part no font change was recorded, so no runs are passed.
    final IntList runs = fontChanges.size() != 0 ? fontChanges : null;
    int textFormatIndex = addRichString(textBuffer, runs, false);

    // cell formatting
    CellAttribute cellFormat = new CellAttribute(alignment, rotation, fontIndex, 0);
    CellAttribute.setInner(cellFormat, inner);

    String url = "";
    int hyperlinkType = 0;
    if (textElement != null) {
      url = textElement.getHyperlink(this);
      hyperlinkType = textElement.getHyperlinkType();
    }
    // add the cell to the output queue
    VCell ec = new VCell(cellFormat, null, fieldType, textFormatIndex, backColor, startColumn, startColumn + columnSpan + 1, top, bottom, url, hyperlinkType);
    ec.visible = true;
    addCell((ElementCell) ec);
    applyBorders(borderAdornment, startColumn, startColumn + columnSpan + 1, ec.topRow, ec.bottomRow, true);

  }

  /**
   * Writes a colour-only cell plus borders for an empty area of the cross tab.
   */
  private void addBackgroundCell(int startColumn, int columnSpan, int bgColor, BorderAdornment borderAdornment, SectionRow top, SectionRow bottom) {
    // fall back to the default background
    if (bgColor == -1) {
      bgColor = defaultBackground;
    }
    // add the cell to the objects in one line
    if (bgColor != -1) {
      BGCell ec;
      (ec = new BGCell(null, bgColor, startColumn, startColumn + columnSpan + 1, top, bottom)).visible = true;
      addCell(ec);
    }
    // apply border settings
    applyBorders(borderAdornment, startColumn, startColumn + columnSpan + 1, top, bottom, true);
  }

  /**
   * Maps a layout column to a sheet column; indices past the table advance one sheet column each.
   * With positions [0, 2, 5, 7] and xPos 6, lastColIndex is 3 and the result is 7 + 3 = 10.
   */
  private static int getColumnPosition(int xPos, int[] columnPos) {
    int col;
    int lastColIndex = columnPos.length - 1;
    if (xPos > lastColIndex) {

      col = columnPos[lastColIndex] + (xPos - lastColIndex);
    } else {
      col = columnPos[xPos];
    }
    return col;

  }

  /**
   * Return the type of the field to be used in the XLS output for a value of a field.
   * @param field the field
   * @param val object
   * @return the type code
   */
  private static int getFieldCellType(Field field, Object val) {
    // java.sql.Date and Time extend java.util.Date, so they must be tested first or they would get
    // type 15. Numbers or fields of value type 7 give 6, Boolean gives 8, and anything else is
    // treated as type 11.
    int fieldType = 11;
    if (val instanceof Number || field.valueType == 7) {
      fieldType = 6;
    } else if (val instanceof Date) {
      fieldType = 9;
    } else if (val instanceof Time) {
      fieldType = 10;
    } else if (val instanceof java.util.Date) {
      fieldType = 15;
    } else if (val instanceof Boolean) {
      fieldType = 8;
    }
    return fieldType;
  }

  final int getColOffset() {
    // A nested renderer reads the field of its direct parent so both write to the same column
    // position.
    if (getParentRenderer() != null) {
      return ((XlsRenderer) getParentRenderer()).colOffset;
    }
    return colOffset;
  }

  final int getBlockRow() {
    // Reads and writes of the block row go to the direct parent's field when one exists, keeping
    // nested output in the parent's row sequence.
    if (getParentRenderer() != null) {
      return ((XlsRenderer) getParentRenderer()).blockRow;
    }
    return blockRow;
  }

  private void setBlockRow(int newBlockRow) {
    if (getParentRenderer() != null) {
      ((XlsRenderer) getParentRenderer()).blockRow = newBlockRow;
    } else {
      blockRow = newBlockRow;
    }
  }

  /**
   * Returns the column widths of a page, taken from the parent renderer for nested reports.
   *
   * @param page the page
   * @return the column widths
   */
  private int[] getColumnWidths(int page) {
    // Nesting is detected here by nestingLevel rather than by the parent reference.
    if (nestingLevel != 0) {
      return ((XlsRenderer) getParentRenderer()).columnWidthTable.get(page);
    } else {
      return columnWidthTable.get(page);
    }
  }

  /**
   * get the border style depending on the line style and the line width.
   * @param lineStyle style of the line
   * @param lineWidth width of the line
   * @return the border style
   */
  private static int getDefaultLineWidth(int lineStyle, int lineWidth) {
    // Style 0 means no border. Styles 1 and 3 depend on width: up to 20 is thin, 21 to 40 medium
    // and over 40 thick. For example style 1 with width 30 gives singleMediumBorder, while style 1
    // up to 20 keeps defaultBorderStyle. Unknown styles are logged and then throw.
    int defaultStyle = defaultBorderStyle;
    switch (lineStyle) {
      case 0:
        defaultStyle = 0;
        break;
      case 1:
        if (lineWidth <= 20) {
          break;
        }
        if (lineWidth > 40) {
          defaultStyle = singleThickBorder;
        } else {
          defaultStyle = singleMediumBorder;
        }
        break;
      case 2:
        defaultStyle = style2Border;
        break;
      case 3:
        if (lineWidth <= 20) {
          defaultStyle = style3ThinBorder;
        } else if (lineWidth > 40) {
          defaultStyle = style3ThickBorder;
        } else {
          defaultStyle = style3MediumBorder;
        }
        break;
      case 4:
        defaultStyle = style4Border;
        break;
      default:
        ReportLogger.debug("XLS-Export: unknown line style " + lineStyle);
        throw new RuntimeException("line  ... style");
    }
    return defaultStyle;
  }

  static int toColorIndex(int color, boolean shifted) {
    // Palette index 0 is replaced by 64, and shifted moves the index left by 7 bits, so 64 becomes
    // 8192.
    int index = ColorMapper.toPaletteIndex(color, true);
    if (index == 0) {
      index = 64;
    }

    if (shifted) {
      index <<= 7;
    }
    return index;
  }

  private int getCrossTabStyle(int crossTableNumber) {
    // Returns the style stored at the firstStyle index that registerPositions assigned to this
    // cross tab.
    CrossTab patternElement = (CrossTab) crossTables.get(crossTableNumber);
    ExportFormat format = (ExportFormat) patternElement.exportFormat;
    return cellStyles.get(format.firstStyle);

  }

  /**
   * Computes the number of label columns of a renderer with repeated labels and shares the position tables with it.
   *
   * @param renderer the renderer
   */
  private void initLabelColumns(XlsRenderer renderer) {
    // Nothing happens without an enabled, non-zero repeat width, or when labelColumns is already
    // non-zero.
    if (renderer.repeatLayout.width == 0 || !renderer.repeatLayout.enabled) {
      return;
    }

    if (renderer.labelColumns != 0) {
      return;
    }
    renderer.columnStep = renderer.repeatLayout.width + renderer.repeatLayout.gap; //place the repetition and the space beyond it
    if (renderer.availableWidth < renderer.columnStep) {
      ReportLogger.warn("excel export: no place for label");
    }
    //  compute column count
    renderer.labelColumns = (renderer.availableWidth + renderer.repeatLayout.gap) / renderer.columnStep;
    // The tables are created on this renderer and handed by reference to a nested renderer so both
    // register into the same maps.
    if (elementPositions == null) {
      elementPositions = new Hashtable<>();
      colorTable = new Hashtable<>();
    }
    if (renderer.getParentRenderer() != null) {
      renderer.elementPositions = elementPositions;
      renderer.colorTable = colorTable;
    }
  }

  /**
   * Registers the cell styles for the positions of a repeated component.
   *
   * @param component the component
   * @param patternID offset added to every position
   * @param initialize true to start from the given positions, false to use the registered ones
   * @param countField the positions to start from
   * @param dimensionality passed on for cross tabs
   */
  private void registerPositions(ReportComponent component, int patternID, boolean initialize, MPositions countField, int dimensionality) {
    // Works on a copy of the positions, taken from countField when initializing or from the stored
    // entry otherwise, so the source is left unchanged.
    final MPositions array;

    if (initialize) {
      array = MPositions.copy(countField);
    } else {
      if ((array = MPositions.copy((MPositions) elementPositions.get(component))) == null) {
        ReportLogger.debug("xls export: not in array: el=" + component + " el.type=" + component.type);
      }
    }

    // A cross tab registers its own positions first, and its remaining positions are then added
    // without the pattern offset.
    if (component.type == 49) {
      registerCrossTabPositions((CrossTab) component, dimensionality, array, patternID);
      patternID = 0;
    }
    // The total depth of row and column positions selects how many index dimensions are
    // translated.
    switch (MPositions.getRowDepth(array) + MPositions.getColumnDepth(array)) {
      case 0:
        // A scalar position is stored only on the component's export format, as firstStyle when
        // initializing and followingStyle otherwise, and is not entered in either table.
        if (initialize) {
          ((ExportFormat) component.exportFormat).firstStyle = cellStyles.add(
              patternID + MPositions.getOffset(array), 160);
        } else {
          ((ExportFormat) component.exportFormat).followingStyle = cellStyles.add(
              patternID + MPositions.getOffset(array), 160);
        }
        return;
      case 1:
        if (MPositions.getIndices(array).length == 0) {
          throw new RuntimeException("array not defined");
        }

        // Every index is shifted by patternID and replaced by the style index cellStyles returns:
        // patternID 10 and indices [0, 1, 2] become add(10), add(11) and add(12).
        for (int x = 0; x < MPositions.getIndices(array).length; x++) {
          MPositions.getIndices(array)[x] = cellStyles.add(
              patternID + MPositions.getIndices(array)[x], 160);
        }

        ((ExportFormat) component.exportFormat).firstStyle = MPositions.getIndices(array)[0];
        break;
      case 2:
        if (MPositions.getIndexGrid(array).length == 0
            || MPositions.getIndexGrid(array)[0].length == 0) {
          throw new RuntimeException("array not defined");
        }

        for (int x = 0; x < MPositions.getIndexGrid(array).length; x++) {
          for (int y = 0; y < MPositions.getIndexGrid(array)[x].length; y++) {
            MPositions.getIndexGrid(array)[x][y] = cellStyles.add(
                patternID + MPositions.getIndexGrid(array)[x][y], 160);
          }
        }
        ((ExportFormat) component.exportFormat).firstStyle = MPositions.getIndexGrid(array)[0][0];
        break;
      case 3:
        // Depth three replaces the indices but sets no firstStyle.
        for (int x = 0; x < MPositions.getIndexCube(array).length; x++) {
          for (int y = 0; y < MPositions.getIndexCube(array)[x].length; y++) {
            for (int z = 0; z < MPositions.getIndexCube(array)[x][y].length; z++) {
              MPositions.getIndexCube(array)[x][y][z] = cellStyles.add(
                  patternID + MPositions.getIndexCube(array)[x][y][z], 160);
            }
          }
        }
        break;
      default:
        throw new RuntimeException("depth not supported: "
                                       + MPositions.getRowDepth(countField));
    }

    // Initializing results become the reference positions for later calls; the others go to
    // colorTable.
    if (initialize) {
      elementPositions.put(component, array);
    } else {
      colorTable.put(component, array);
    }
  }

  /**
   * Returns the font for the given font name, style and size.
   *
   * @param fontName the name of the font
   * @param style the style, only the lowest two bits are used
   * @param size the size
   * @param name not used
   * @return the font
   */
  public final com.inet.report.layout.FontInfo getFont(String fontName, int style, int size, String name) {
    // Keeps only the two lowest style bits, so 7 becomes 3.
    style = style & 3;
    String txt = mapFontName(fontName);
    return FontFactory.create(txt, style, size, false);
  }

  /**
   * Must run before any cell of the current element is written, because the border, font and
   * background fields it sets are read afterwards; borderValues needs at least nine slots.
   */
  private void loadContainerStyle(boolean shrink, int renderingStyle) {
    this.shrink = shrink;

    borderValues[0] = getContainer().getLeftLineStyle(this);
    borderValues[1] = getContainer().getRightLineStyle(this);
    borderValues[2] = getContainer().getTopLineStyle(this);
    borderValues[3] = getContainer().getBottomLineStyle(this);

    // the color of each border that is drawn
    for (int i = 0; i < 4; i++) {
      // A border colour is fetched only for sides that have a line, other sides get -1.
      borderValues[i + 4] = borderValues[i] != 0
                      ? getContainer().getBorderColor(this)
                      : -1;

    }
    borderValues[8] = getContainer().getFillStyle(this);

    fontStyle = ((ExportFormat) getContainer().exportFormat).fontStyle;

    fontSize = ((ExportFormat) getContainer().exportFormat).fontSize;

    TextPropertyUtil.getRotation((TextProperties) getContainer());
    backgroundColor = getContainer().getBackColor(this);

  }

  /**
   * discard all lines in the text buffer and set it to its initial state.
   */
  private void resetRowState() {
    // Also closes the current text run and opens a new one, so the next text starts from an empty
    // run.
    lineBuffer.setSize(0);
    if (fontChanges != null) {
      fontChanges.setSize(0);
    } else {
      fontChanges = new IntList();
    }
    endTextRun();
    beginTextRun();
  }

  /**
   * process a layout element.
   *
   * @param element layout element which was layouted
   * @param expectedHeight Height of the description section
   * @param shrink true when dynamic elements may shrink
   * @param positionX X-position
   * @param flush flag if the contents should be written immediately
   * @return Height
   */
  private int renderElement(Element element, int expectedHeight, boolean shrink, int positionX, boolean flush) {
    // All per-element state is reset before layout, since the same fields are reused for every
    // element.
    lastCellIndex = -1;
    setCurrentElement(element);

    loadContainerStyle(shrink, positionX);
    resetElementState();

    contentStarted = true;
    columnCounter = 0;
    lineCounter = 0;
    // Content is written at once when the renderer is not buffering or the caller asks for it.
    flushContent = !buffered || flush;
    if (backgroundColor == -1) {
      backgroundColor = defaultBackground;
    }
    usedHeight = 0;

    int filledHeight;
    final boolean canGrow = element.canGrow(this);
    // Without forceGrow the grow flag is passed only when the element can grow and its can-grow
    // count is 0.
    if (forceGrow) {
      filledHeight = layoutEngine.layout(element, expectedHeight, true, canGrow);
    } else {
      final int canGrowCount = canGrow ? element.getCanGrowCount() : 0;
      if (canGrow && canGrowCount == 0) {
        filledHeight = layoutEngine.layout(element, expectedHeight, true, canGrow);
      } else {
        filledHeight = layoutEngine.layout(element, expectedHeight, false, canGrow);
      }
    }
    // A positive filled height means the layout produced content that must be finished and
    // flushed; otherwise only a hyperlink area may be added.
    boolean growingBox = filledHeight > 0;

    if (growingBox) {
      grown = true;
      endTextRun();
      layoutEngine.finish(element);
      // For an unbuffered element taller than 80 with no text height used, the background cell at
      // currentY is extended to the element's bottom row and re-inserted only if that changes its
      // row span.
      if (usedHeight == 0 && !buffered && element.height > 80) {
        // stretch the background cell of a high element down to its bottom
        BGCell ec = findBackgroundCell((ReportComponent) element, currentY);
        if (ec != null) {
          ec.bottomRow = getSectionRow(currentY + element.height, 2);
          if (ec.bottomRow != ec.topRow) {
            insertCell(ec);
          }
        }
      }
      int ps;
      final int style;
      boolean classic = (style = TextPropertyUtil.getRotation((TextProperties) getContainer())) == 0;
      // Unrotated containers measure the used text height, rotated ones the filled height, both
      // relative to rowOffset.
      if (classic) {
        ps = sectionTop + getContainer().y + usedHeight - rowOffset;
        if (maxHeight < ps) {
          maxHeight = ps;
        }
      } else {
        ps = sectionTop + getContainer().y + filledHeight - rowOffset;
        if (maxHeight < ps) {
          maxHeight = ps;
        }
      }

      flushRows(flushRow, flushPending, true);
      // For unrotated text the result covers at least the element's own height: y 100, usedHeight
      // 40 and height 60 return 160.
      if (style == 0) {
        filledHeight = Math.max(usedHeight, element.height);
      }

      return element.y + filledHeight;
    } else {
      String hyperlink;
      // A blank hyperlink is treated as none, so no area is added for it.
      if ((hyperlink = element.getHyperlink(this)) != null && hyperlink.trim().length() == 0) {
        hyperlink = null;
      }
      if (hyperlink != null) {
        addHyperlinkArea(element.x, element.y, element.width, filledHeight, element, null);
      }
    }
    return 0;
  }

}
