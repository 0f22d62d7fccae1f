package com.inet.report;

import com.inet.report.formula.FormulaErrors;
import com.inet.report.list.ElementList2;
import com.inet.report.list.IntList;
import com.inet.report.list.IntRowList;
import com.inet.report.list.ObjectList;
import com.inet.report.list.StringList;
import com.inet.report.util.ByteWriter;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.util.Hashtable;

final class ExportContext extends DocumentContext
{

  final boolean allowsBreak()
  {
    return false;
  }

  /**
   * Writes the texts as one string record and returns its index in the string table. An identical string that was
   * already written is reused.
   */
  private int layoutColumn(StringList v, IntList styles, boolean bDoubleLength)
  {
    // Subreports delegate to the root context, so all texts share one string table and one index
    // space.
    if (subreportId != 0)
    {
      return ((ExportContext)getParentContext()).layoutColumn(v, styles, bDoubleLength);
    }
    int sharedPos = -1;
    int len = v.size();
    int styleLength = styles == null ? 0 : styles.size();
    // Texts and styles must satisfy texts = styles + 1, since a style sits between two texts. On
    // mismatch both are clamped to the shorter consistent pair.
    if (len != styleLength + 1)
    {
      ReportLogger.logWarning("excel export: fonts count: " + styleLength + ";  texts count: " + len);
      len = Math.min(len, styleLength + 1);
      styleLength = len - 1;
    }
    // At most 127 texts and 126 styles are written. The lists passed in are truncated in place.
    if (v.size() > 127)
    {
      len = 127;
      v.truncate(127);
      styleLength = 126;
      if (styles != null)
      {
        styles.setSize(126);
      }
    }
    normalizeNewlines(v);
    boolean isDoubleByte = bDoubleLength;
    if (sheetBuffer == null)
    {
      sheetBuffer = new StringBuffer();
    }
    else
    {
      sheetBuffer.setLength(0);
    }
    for (int i = 0; i < len; i++)
    {
      String text = v.get(i);
      sheetBuffer.append(text);
    }

    //see if item exists;
    int hash = sheetBuffer.toString().hashCode();
    // Counted on every call, including calls that return a reused index.
    drawingCount++;

    if (outputStream.size() == 0)
    {
      restoreSavedState();
    }
    else
    {
      sharedPos = findMatchingRecord(hash, styles);
      if (sharedPos != -1)
      {
        return sharedPos;
      }
    }

    //else find out if doublebyte is required.
    int idx = 0;
    // Stops at the first text that needs double bytes. A caller that passes bDoubleLength skips
    // the scan.
    while (idx < len && !isDoubleByte)
    {
      String s = v.get(idx);
      isDoubleByte = loadDriverLibrary(s);
      idx++;
    }
    // Bit 3 marks a string with style runs and bit 0 marks double-byte characters.
    int type = len > 1 ? 8 : 0;
    if (isDoubleByte)
    {
      type++;
    }

    //write the record, split into continue records of at most 8224 bytes
    int remaining = sheetBuffer.length();
    int nWritten = 0;
    // The nWritten == 0 test makes an empty text still write its header once. Without it the loop
    // would not run and the string would get no entry.
    while (remaining > 0 || nWritten == 0)
    {
      int hsize = 3;
      if (nWritten == 0)
      {
        hsize = 3 + (2 + (styleLength > 0 ? 2 : 0));
      }
      // rem is the payload length of the open record: bytes written since chunkStart minus its
      // 4-byte header (2-byte id and 2-byte length).
      rem = outputStream.size() - chunkStart - 4;
      // The header of a string must not be split across records, so a continue record is started
      // when the header will not fit in the space left.
      if (hsize > 8224 - rem)
      {
        canUseReserve();
      }
      if (nWritten == 0)
      {
        // The new string's index equals the table size before the add. For every blockSize-th
        // string (0, 8, 16, ...) the absolute stream offset and the start of the enclosing record
        // are stored.
        if ((sharedPos = parentRenderer.size()) % blockSize == 0)
        {
          cellOffsets.add(outputStream.size());
          blockPosList.add(chunkStart);
        }
        //write header
        outputStream.writeShort(remaining);
        outputStream.write(type);
        if (remaining == 0)
        {
          // An empty text has no character data and no style runs, so only the count and option
          // byte are written.
          break;
        }
        if (styleLength > 0)
        {
          outputStream.writeShort(styleLength);
        }
      }
      else
      {
        //write type again
        outputStream.write(type & 1);
      }
      rem = outputStream.size() - chunkStart - 4;
      int freesp = 8224 - rem;
      // Double-byte characters take two bytes each. With 224 bytes free, 112 double-byte or 224
      // single-byte characters fit.
      int charsThatFit = Math.min(remaining, isDoubleByte ? freesp / 2 : freesp);
      //write string
      appendIndented(outputStream, sheetBuffer, nWritten, charsThatFit, isDoubleByte);

      nWritten += charsThatFit;
      remaining -= charsThatFit;
    }
    //write fonts
    int currCount = 0;
    int idx1 = 0;
    int left = styleLength;
    while (left > 0)
    {
      rem = outputStream.size() - chunkStart - 4;
      int freesp = 8224 - rem;
      // Each style run takes 4 bytes (character offset and style index), so only whole runs are
      // written before a new record is started.
      int fillsz = Math.min(left, freesp / (2 + 2));
      for (int j2 = 0; j2 < fillsz; j2++)
      {
        // Run j starts where text j ends, because the offset is the cumulative length of the texts
        // before it. For texts "ab" and "cde", the single run starts at offset 2.
        currCount += v.get(j2 + idx1).length();
        outputStream.writeShort(currCount);
        outputStream.writeShort(styles.get(j2));
      }
      rem = outputStream.size() - chunkStart - 4;
      if (left > fillsz)
      {
        canUseReserve();
      }
      idx1 += fillsz;
      left -= fillsz;
    }
    //add item to table.
    parentRenderer.add(hash);
    if (styles == null || styles.size() == 0)
    {
      elementIndex2.add(null);
    }
    else
    {
      elementIndex2.add(styles.toArray());
    }
    rem = outputStream.size() - chunkStart - 4;
    return sharedPos;
  }

  /**
   * Closes the current record and starts a continue record.
   */
  private void canUseReserve()
  {
    // Patches the real payload length into the record started at chunkStart. Then it opens a
    // record with id 60 and a placeholder length of 8224, which is patched again when this record
    // closes.
    outputStream.setShort(rem, chunkStart + 2);
    chunkStart = outputStream.size();
    outputStream.writeShort(60);
    outputStream.writeShort(8224);
    rem = 0;
  }

  private int findMatchingRecord(int hash, IntList styles)
  {
    //see if item exists;
    for (int i = 0; i < parentRenderer.size(); i++)
    {
      if (hash == parentRenderer.get(i))
      {
        int fonts[] = elementIndex2.get(i);
        // A null style list only matches an entry stored without styles, and a non-null list only
        // matches an entry with the same styles in the same order.
        if (styles == null)
        {
          if (fonts == null)
          {
            return i;
          }
          continue;
        }
        else
        {
          if (fonts == null)
          {
            continue;
          }
        }
        if (styles.size() != fonts.length)
        {
          continue;
        }
        int j2;
        for (j2 = 0; j2 < fonts.length; j2++)
        {
          if (styles.get(j2) != fonts[j2])
          {
            break;
          }
        }
        if (j2 == fonts.length)
        {
          return i;
        }
      }
    }
    return -1;
  }

  private static void appendIndented(ByteWriter stream, StringBuffer sb, int sidx, int len, boolean isDoubleByte)
  {
    for (int i = sidx; i < sidx + len; i++)
    {
      char c = sb.charAt(i);
      if (isDoubleByte)
      {
        stream.writeShort((short)c);
      }
      else
      {
        // Single-byte mode is only chosen when every character is at most 0xFF, so writing the low
        // byte loses nothing.
        stream.write(c);
      }
    }
  }

  /**
   * Replaces tabs with blanks and line breaks with line feeds.
   */
  private static void normalizeNewlines(StringList list)
  {
    // insideString and lastChar carry over from one list entry to the next, so a break at the end
    // of one entry affects the start of the following entry.
    boolean insideString = false;
    char lastChar = ' ';
    int len = list.size();
    for (int i = 0; i < len; i++)
    {
      String s = list.get(i);
      if (s.indexOf('\t') != -1)
      {
        s = s.replace('\t', ' ');
      }
      int lf = s.indexOf("\n");
      int cr = s.indexOf("\r");
      // The list entry is replaced only when the text contains a carriage return.
      if (cr != -1)
      {
        if (lf == -1)
        {
          s = s.replace('\r', '\n'); //change cr to lf
          list.removeAt(i);
          list.insert(s, i);
        }
        else
        {
          StringBuffer ncs = new StringBuffer();
          for (int j = 0, jlen = s.length(); j < jlen; j++)
          {
            char currentChar = lastChar;
            lastChar = s.charAt(j);
            switch (lastChar)
            {
              case '\t':
                lastChar = ' ';
                break;
              case '\n':
              case '\r':
                if (insideString)
                {
                  if (currentChar != '\r' && currentChar != '\n' || currentChar == lastChar)
                  {
                    break;
                  }
                  insideString = false;
                  continue; //skip this (no append)
                }
                insideString = true;
                lastChar = '\n';
                break;
              default:
                insideString = false;
                break;
            }
            ncs.append(lastChar);
          }
          list.removeAt(i);
          list.insert(ncs.toString(), i);
        }
      }
    }
  }

  private void countRows(Element e)
  {
    elementY = e.yPosition + baseOffset2;
  }

  /**
   * Search subreport in list of available contexts.
   */
  private ExportContext createSubreportLayout(Subreport sub)
  {
    ExportContext subRC = null;
    for (int i = 0; i < subContexts.size(); i++)
    {
      ExportContext candidate = (ExportContext)subContexts.get(i);
      if (candidate.subreportId == sub.reportId)
      {
        subRC = candidate;
        if (sub.isOnDemand())
        {
          subRC.setOnDemand(true);
        }
        break;
      }
    }
    // A context with the subreport's id must exist, otherwise subRC is null here. The on-demand
    // flag is only ever set, never cleared.
    subRC.availableWidth = availableWidth;
    return subRC;
  }

  private void clearAllFlags()
  {
    if (textBuffer == null)
    {
      textBuffer = new StringBuffer();
    }
    else
    {
      textBuffer.setLength(0);
    }
    // An empty key stream is reused and a used one is replaced.
    if (keyStream == null || keyStream.size() > 0)
    {
      keyStream = new ByteWriter();
    }
  }

  private void needsReexecute()
  {
    adornmentPending = false;
  }

  private void computeGroupOffset()
  {
    //fillup record
    outputStream.setShort(rem, chunkStart + 2);
  }

  /**
   * Returns true if the text contains a character that needs double byte encoding.
   */
  static boolean loadDriverLibrary(String text)
  {
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      // Characters above 0xFF cannot be stored in one byte and force 16-bit encoding for the whole
      // string.
      if (c > '\u00ff')
      {
        return true;
      }
    }
    return false;
  }

  final int renderFieldElement(FieldElement element, int y)
  {
    inCrossTab = true;
    Object o = null;
    int valueType = 11;
    int bottom = element.yPosition + element.height;
    int numberKind = 0;
    int alignment = element.evalHorAlign(this);
    int textLength = 0;

    try
    {
      Field dataField = element.dataField;
      o = getValue(false, dataField);

      //apply formatting
      if ((o = Element.evalFormulaObject(this, element.getManualFormatFormula(), o, element.dataField)) == null)
      {
        return bottom;
      }

      double fn;
      //use a positive zero instead of "-0"
      if (o instanceof Number && (fn = ((Number)o).doubleValue()) == 0.0 && Double.doubleToLongBits(fn) != 0L)
      {
        o = new Double(0.0);
      }

      if (o instanceof Number || dataField.valueType == 7)
      {
        // A suppressed zero returns 0, not bottom.
        if (element.suppressIfZero && ExcelCell.isZero(o))
        {
          return 0;
        }
        if (alignment == 0)
        {
          if (dataField != null && dataField.type == 12)
          {
            alignment = 1;
          }
          else
          {
            alignment = 3;
          }
        }
        valueType = 6;
        if (o instanceof Double)
        {
          // NaN becomes an empty text cell and infinity becomes "?" or "-?", so no non-finite
          // number reaches a numeric cell.
          if (((Double)o).isNaN())
          {
            valueType = 11;
            o = "";
          }
          else if (((Double)o).isInfinite())
          {
            valueType = 11;
            if (((Double)o).doubleValue() != Double.NEGATIVE_INFINITY)
            {
              o = "?";
            }
            else
            {
              o = "-?";
            }
          }
          else
          {
            numberKind = 2;
          }
        }
        else if (o instanceof Float)
        {
          if (((Float)o).isNaN())
          {
            valueType = 11;
            o = "";
          }
          else if (((Float)o).isInfinite())
          {
            valueType = 11;
            if (((Float)o).floatValue() != Float.NEGATIVE_INFINITY)
            {
              o = "?";
            }
            else
            {
              o = "-?";
            }
          }
          else
          {
            numberKind = 1;
          }
        }
        else if (o instanceof BigDecimal)
        {
          numberKind = 3;
        }
      }
      else if (o instanceof Date)
      {
        valueType = 9;
      }
      else if (o instanceof Time)
      {
        valueType = 10;
      }
      else if (o instanceof java.util.Date)
      {
        valueType = 15;
      }
      else if (o instanceof Boolean)
      {
        valueType = 8;
      }
      else
      {
        String value = o instanceof String ? (String)o : element.formatValue(this, o);
        if ((textLength = value.length()) == 0)
        {
          return bottom;
        }
      }
    }
    catch (Throwable t)
    {
      // After an error the method continues with whatever value and type were reached before the
      // exception.
      ReportLogger.logTrace(t);
      getEngine().setErrorMsg(String.valueOf(t.getMessage()));
    }

    if (element.suppressIfDuplicated(this) && 0 == FormulaErrors.compareValues(element.previewValue, o))
    {
      return 0;
    }
    countRows(element);

    switch (valueType)
    {
      case 6:
      {
        if (numberKind != 0)
        {
          //round the value like it is displayed
          int minDecPlaces = Element.evalInt(this, element.minDecPlacesFormula, element.minDecPlaces,
                                             element.dataField);
          int maxDecPlaces = element.resolveRoundingDigits(this);
          int round = Element.evalInt(this, element.roundFormula, element.round, element.dataField);

          NumberFormatter numberFormatter = new NumberFormatter(
              false, 1, false, true, minDecPlaces, maxDecPlaces,
              round, 0, 0, "", ".", "", "", "0", false, 48);
          String fv = numberFormatter.format(o);
          switch (numberKind)
          {
            case 1:
            {
              o = Float.valueOf(fv);
              break;
            }
            case 3:
            {
              o = new BigDecimal(fv);
              break;
            }
            default:
            {
              o = Double.valueOf(fv);
              break;
            }
          }
        }
        break;
      }
      case 8:
      case 9:
      case 10:
      case 15:
      {
        break;
      }
      default:
      {
        // Text and error values leave through layoutElement. Texts longer than 255 characters set
        // its last argument.
        return layoutElement(element, y, false, 0, textLength > 255);
      }
    }
    // The value is shifted into defaultValue before previewValue is replaced. The duplicate check
    // above compares against previewValue, so this must happen after that check.
    element.defaultValue = element.previewValue;
    element.previewValue = o;
    MPositions bgMap = findPositions(element, true);
    if (bgMap != null)
    {
      cellLeft = MPositions.lookup(bgMap, curRow, curCol, columnOffset2);
    }
    else
    {
      cellLeft = ((FormatState)element.transientState).columnIndex;
    }

    int backColorPos;
    if (bgMap != null)
    {
      MPositions colorMap = (MPositions)colorTable.get(element);
      backColorPos = colorMap == null ? 0 : MPositions.lookup(colorMap, curRow,
                                                              curCol, columnOffset2);
    }
    else
    {
      backColorPos = ((FormatState)element.transientState).lastIndex;
    }

    CellAttribute attribute = new CellAttribute(element, valueType, alignment);
    int backColor = element.evaluateBackColor(this);
    boolean castNoWrap = Element.evalBoolean(this,
        element.reverseSignForDisplayFormula, element.reverseSignForDisplay,
        element.dataField);
    VCell cell = new VCell(
        attribute,
        o,
        valueType, -1, backColor, cellLeft,
        backColorPos, elementY, element.height,
        element.evalHyperlinkUrl(this),
        element.getHyperlinkType(), castNoWrap);
    addValueCell(cell);
    addCell((ElementCell)cell);

    //draw border
    BorderAdornment.initWidths(borderAdornment, element.evalLeftLineStyle(this),
                               element.evalTopLineStyle(this),
                               element.evalRightLineStyle(
        this), element.evalBottomLineStyle(this),
                               element.evalForeColor(this), false,
                               element.evalShadowOffset(this));
    addAdornmentLines(
        borderAdornment, cellLeft, backColorPos, cell.startRow, cell.endRow, false);
    return bottom;
  }

  final void markSectionDone(Section sec, int lastRowInGroup)
  {
    if (subreportId == 0)
    {
      sectionCount++;
    }
    else
    {
      endCol++;
    }
    if (subreportId == 0)
    {
      if (groupEnabled)
      {
        clearSectionElements(sec);
      }

      if (firstGroupAsSheets)
      {
        hasNoRows();
      }
    }
    // Must be set before the super call and before any element of the section is placed, because
    // countRows adds it to each element's y position.
    baseOffset2 = baseY + sectionOffset;
    super.markSectionDone(sec, lastRowInGroup);
    if (isMultipleColumns((Area)sec))
    {
      curCol = getCurrentColumn();
      maxLevel = 1;
      if (curCol == 0 && subreportId == 0 && getSectionPadding(sec))
      {
        sortAndGroup(true);
      }
    }
    else
    {
      curCol = -1;
      maxLevel = 0;
      if (subreportId == 0 && deferred)
      {
        deferred = false;
        sortAndGroup(true);
      }
    }
    columnOffset2 = minLevel + maxLevel;
    currentRow = null;
    sectionBackground = createBgCell(
        (ReportComponent)sec, baseOffset2, backgroundSlot);
    if (sectionBackground != null)
    {
      sectionBackground.origin = " Section bg" + sectionBackground.origin;
    }
    // Records the cell count once the section background exists.
    bgHeight = getCellCount();
  }

  /**
   * Determines the level of the section once and caches it in its format state.
   */
  private void clearSectionElements(Section sec)
  {
    if (sec.transientState == null)
    {
      sec.transientState = new FormatState();
    }
    // endIndex of -1 means the level is derived from the section. Any other value is used as it
    // stands.
    layoutFlags = ((FormatState)sec.transientState).endIndex;

    if (layoutFlags == -1)
    {
      layoutFlags = sec.getLevel();
      if (sec.type == 32)
      {
        layoutFlags++;
      }
      if (layoutFlags > 0)
      {
        layoutFlags--;
      }
      if (firstGroupAsSheets && layoutFlags > 0)
      {
        layoutFlags--;
      }
      if (layoutFlags > coLimit)
      {
        layoutFlags = coLimit;
      }
      // Sections of type 31 below the limit get 16 added on top of the clamped level. For example,
      // level 3 with coLimit 5 gives 2, then 18.
      if (sec.type == 31 && layoutFlags < coLimit)
      {
        layoutFlags += 16;
      }
    }
  }

  private void hasNoRows()
  {
    int level = getGroupLevel();
    // A sheet switch is triggered at level 1 or at the level recorded in hanging, unless it is
    // already the current sheet level.
    if ((hanging == level || level == 1) && level != this.coOffset)
    {
      ensureDefaultFont();
      groupNested = (level > 1);
      coOffset = level;
      hanging = -1;
    }

    if (hanging == -1)
    {
      // When the next level type is 1, the switch is deferred to the next level.
      byte next = (level == levelTypes.size())
          ? (byte)-1 : levelTypes.get(level);
      if (next == 1)
      {
        hanging = level + 1;
      }
    }
  }

  /**
   * Takes the name of the first group as sheet name.
   */
  private void ensureDefaultFont()
  {
    // Reads the name from groups[2], so fewer than three groups leave the name null. A null group
    // value throws inside the try, and the previous name is kept.
    if (groups.length > 2)
    {
      Group childGroup = groups[2];
      GroupField groupNameField = childGroup.getGroupNameField();
      try
      {
        Object groupName = getValue(false, groupNameField);
        if (!(groupName instanceof String))
        {
          cachedText = groupName.toString();
          return;
        }
        cachedText = (String)groupName;
        return;
      }
      catch (Throwable t)
      {
        t.printStackTrace();
        return;
      }
    }
    cachedText = null;
  }

  /**
   * Returns true if the section is the first one of its area that is not suppressed.
   */
  private static boolean getSectionPadding(Section sec)
  {
    int pos = -1;
    try
    {
      pos = sec.indexOf();
    }
    catch (Throwable t)
    {
      ReportLogger.logWarning("section not found in area " + sec);
    }
    Object parent;
    // A section preceded only by suppressed sections counts as first. If indexOf fails, pos stays
    // -1 and the result is false.
    if (pos > 0 && (parent = sec.getParent()) instanceof Area)
    {
      Area area = (Area)parent;
      boolean suppressAll = true;
      for (int i = 0; i < pos; i++)
      {
        if (!area.sections[i].isSuppress())
        {
          suppressAll = false;
          break;
        }
      }
      if (suppressAll)
      {
        pos = 0;
      }
    }
    if (pos == 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Writes the given number of buffered rows and removes them from the list.
   */
  private void setPageBreak(int pagesToMove, boolean reusePositions)
  {
    if (subreportId != 0)
    {
      ExportContext subRC = (ExportContext)getParentContext();
      // The parent writes this context's rows with subreportIndex set only for this call. It is
      // reset to -1 afterwards.
      subRC.subreportIndex = defaultBackground;
      subRC.setPageBreak(pagesToMove, reusePositions);
      subRC.subreportIndex = -1;
      return;
    }
    if (pagesToMove < 0)
    {
      ReportLogger.logWarning("excel export : number rows " + pagesToMove);
      return;
    }
    // Nothing is written when there are no rows and no pending header row.
    if (pagesToMove == 0 & !needsHeaderRow)
    {
      if (ReportLogger.isDetailEnabled())
      {
        ReportLogger.logDebug((Object)("xls export : number rows " + pagesToMove));
      }
      return;
    }

    for (int i = 0; i < pagesToMove; i++)
    {
      ExcelCell bg = (ExcelCell)rowList2.get(i);
      int depth = maxDepth(bg);
      if (reusePositions)
      {
        // Moves activeSheet forward in steps of 300 while a row lies 600 or more beyond it,
        // incrementing the row's indent each step.
        while (bg.row - activeSheet >= 600)
        {
          bg.indent++;
          activeSheet += 300;
        }
      }
      activeSheet = depth;
    }

    if (needsHeaderRow)
    {
      needsHeaderRow = false;
      ExcelCell h = equalizeCellHeights();
      // The pending header row is put in front of the buffered rows and counted, so it is written
      // with them. The first buffered row's indent is incremented.
      if (pagesToMove > 0)
      {
        ExcelCell firstCell = (ExcelCell)rowList2.get(0);
        firstCell.indent++;
      }
      rowList2.insert(h, 0);
      pagesToMove++;
    }

    if (firstGroupAsSheets)
    {
      rowWriter.moveToSheet(0, pagesToMove, groupNested, cachedText);
      groupNested = false;
    }
    else
    {
      rowWriter.moveTo(0, pagesToMove);
    }

    //move the list.
    int next = rowList2.size() - pagesToMove;
    // Shifts the unwritten rows to the front and drops the written ones.
    for (int i = 0; i < next; i++)
    {
      Object o = rowList2.get(i + pagesToMove);
      rowList2.set(o, i);
    }
    rowList2.setSize(next);
  }

  private ExcelCell createRow(int rowIndex, int level, ExcelCell prevRow)
  {
    int alignment = writeGroupHeaders(level);
    ExcelCell topic = new ExcelCell(alignment);
    topic.rowIndex = rowIndex;
    topic.borderStyle = 1;
    if (prevRow != null)
    {
      prevRow.nextCell = topic;
    }

    return topic;
  }

  /**
   * Lays out all areas of the given report in print order and returns the position after the last one.
   */
  private int layoutReport(ExportContext context, int column, int top, int pass, int width, MPositions positions,
                           int offset)
  {
    if (context.reportHeader != null)
    {
      top = layoutArea(context.reportHeader, column, top, pass, width, positions, offset);
    }
    if (context.pageHeader != null)
    {
      top = layoutArea(context.pageHeader, column, top, pass, width, positions, offset);
    }
    // Group headers are laid out outer to inner and footers inner to outer. Report and page
    // footers come last.
    for (int i = 0; i < context.groups.length; i++)
    {
      Group group = context.groups[i];
      if (group.groupField != null && group.headerArea != null)
      {
        top = layoutArea(group.headerArea, column, top, pass, width, positions, offset);
      }
    }
    int end = layoutArea(context.detail, column, top, pass, width, positions, offset);
    int length = context.groups.length;
    for (int i = context.groups.length - 1; i >= 0; i--)
    {
      Group group = context.groups[i];
      if (group.groupField != null && group.footerArea != null)
      {
        // Lays out each footer exactly once. After group i is handled, length = i excludes the
        // inner footers already laid out. With groups 0..2 the order is footer 2, then 1, then 0.
        for (int j = length - 1; j >= i; j--)
        {
          Group innerGroup = context.groups[j];
          if (innerGroup.groupField != null && innerGroup.footerArea != null)
          {
            end = layoutArea(innerGroup.footerArea, column, end, pass, width, positions, offset);
          }
        }
        length = i;
      }
    }
    if (context.reportFooter != null)
    {
      end = layoutArea(context.reportFooter, column, end, pass, width, positions, offset);
    }
    if (context.pageFooter != null)
    {
      end = layoutArea(context.pageFooter, column, end, pass, width, positions, offset);
    }
    if (pass == 1)
    {
      finishSubreportLayout(context);
    }
    return end;
  }

  private int layoutArea(Area area, int column, int top, int pass, int width, MPositions positions, int offset)
  {
    if (pass == 0)
    {
      prepareArea(area);
    }
    // Areas suppressed by a formula are still laid out, since the formula can differ per record.
    // Drill-down uses its own suppression flag.
    boolean visible = getEngine().drillDown
        ? !(area.isSuppressOnDrillDown() && area.getSuppressOnDrillDownFormula() == null)
        : !(area.isSuppress() && area.getSuppressFormula() == null);
    if (visible)
    {
      for (int i = 0; i < area.sections.length; i++)
      {
        top += layoutSection(area.sections[i], column, top, pass, width, positions, offset);
      }
    }
    return top;
  }

  private void collectElement(Element element)
  {
    if (currentRecord == null)
    {
      currentRecord = new ElementList2();
    }
    currentRecord.add(element);
  }

  /**
   * Removes the collected elements from the section.
   */
  private void removeCollectedElements(Section sec)
  {
    if (currentRecord != null)
    {
      for (int i = 0; i < currentRecord.size(); i++)
      {
        Element element = currentRecord.get(i);
        try
        {
          if (sec.containsElement(element))
          {
            sec.remove(element);
          }
        }
        catch (Throwable t)
        {
          // A failing element is logged so that the rest are still removed. The list is cleared in
          // every case.
          ReportLogger.logThrowable(t);
        }
      }
      currentRecord.clear();
    }
  }

  /**
   * base grid cell.
   */
  final class VCell extends ElementCell
  {

    Object content;
    int contentType;
    int format;
    String text;
    int alignment;
    boolean wrapText;

    VCell(CellAttribute cp, Object content, int contentType, int format, int color, int firstCol, int lastCol,
          int y, int height, String text, int alignment, boolean wrapText)
    {
      super(cp, color, firstCol, lastCol, y, height, 1);
      this.content = content;
      this.contentType = contentType;
      this.format = format;
      this.text = text;
      this.alignment = alignment;
      this.wrapText = wrapText;
    }

    VCell(CellAttribute cp, Object content, int contentType, int format, int color, int firstCol, int lastCol,
          SectionRow header, SectionRow footer, String text, int alignment)
    {
      // This constructor leaves wrapText false.
      super(cp, color, firstCol, lastCol, header, footer, 1);
      this.content = content;
      this.contentType = contentType;
      this.format = format;
      this.text = text;
      this.alignment = alignment;
    }

  }

  boolean firstGroupAsSheets = false;
  private int coLimit;
  boolean groupEnabled;
  private int hanging = -1;
  private int coOffset = -1;
  private transient String cachedText;
  private boolean groupNested = false;
  private int layoutFlags;
  private ReportDocument rowWriter;
  static boolean suppressDebug = false;
  static int currentPage2 = -1;
  private transient StringBuffer textBuffer;
  private transient ByteWriter keyStream;
  private int elementY;
  private int cellLeft;
  private boolean adornmentPending = false;
  ObjectList rowList2 = null;
  ByteWriter outputStream;
  IntList parentRenderer;
  IntRowList elementIndex2;
  private int drawingCount = 0;
  private int baseY;
  private static int blockSize = 8;
  private IntList cellOffsets;
  private IntList blockPosList;
  private int defaultBackground = -1;
  int subreportIndex = -1;
  private int availableWidth;
  private Hashtable colorTable;
  private int backgroundSlot = -1;
  StringBuffer sheetBuffer;
  private int chunkStart;
  private int rem;
  private int activeSheet;
  ElementList2 currentRecord;
  int sectionCount;
  int endCol;
  private boolean needsHeaderRow;
  private static int idCounter;
  private transient boolean inCrossTab;
  int curRow;
  int curCol;
  int minLevel;
  int maxLevel;
  int columnOffset2;
  transient MPositions currentPositions;
  ObjectList cellCache;
  ObjectList cellList3;
  private SectionRow currentRow;
  private BorderAdornment borderAdornment;
  int headerHeight;
  BGCell sectionBackground;
  private int baseOffset2;
  private boolean deferred;
  private int bgHeight;
}
