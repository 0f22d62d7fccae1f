/*
 * Turns a rendered report into comma-separated text by two paths that share the delimiter, quote
 * and encoding settings. In the first path, pass 0 turns field and text elements into HtmlCell
 * objects chained through leftCell (next) and upCell (previous), each stamped with its section
 * level, row, element column and section type. cleanupEngine then pads missing columns, merges
 * cells of one level and row, hangs rows under header cells and writes each root-to-leaf path as
 * one CR LF line. In the second path, beginExport, renderField, endSection and finishOutput write
 * quoted fields straight into a row buffer that endRow moves to an output buffer.
 */
package com.inet.report;

import com.inet.report.formula.FormulaErrors;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.LayoutTextItem;
import com.inet.report.list.ObjectList;
import com.inet.report.util.ByteWriter;

import java.util.Properties;

final class CsvRenderer extends ReportContext
{

   /**
    * Set to true in the static initializer, which keeps writeEscaped from writing its conditional
    * extra quote; quotes are then doubled only by the switch fall-through.
    */
   private static boolean noQuoteDoubling;

   private ObjectList cells;

   /**
    * Level of the section last passed to markSectionDone; addCellToList copies it into each new
    * cell's xfIndex.
    */
   private int level;

   /**
    * Type of the last section whose area is rendered; it is stored in each cell's indent, which
    * linkSections switches on.
    */
   private int sectionType;

   /**
    * Comma by default; the "delimiter" user property replaces it, and an empty value gives a
    * space.
    */
   private char delimiter;

   /**
    * Cleared when the "quotechar" property is empty, so cell text is then written without
    * enclosing quotes.
    */
   private boolean quoteText;

   private char quoteChar;

   /**
    * Bytes 10 and 13, written as CR then LF after every row.
    */
   private static byte lineFeed;

   private static byte carriageReturn;

   /**
    * Section whose flags array records which element columns received a value; addCell sets the
    * flag at the element's sectionIndex.
    */
   private Section currentSection2;

   /**
    * Elements of that section; the array length is the upper bound checked for an element's
    * sectionIndex.
    */
   private Element[] sectionElements;

   /**
    * Head and tail of the cell chain built by addCellToList; computeRenderMode and linkSections
    * may replace the head.
    */
   private HtmlCell firstCell;

   private HtmlCell lastCell;

   /**
    * One less than the number of groups; sizes lastHeaders and levelCells, which are indexed by
    * cell level.
    */
   private int groupCount;

   /**
    * For each level, the most recent cell that later cells of a deeper level are attached to as
    * children.
    */
   private HtmlCell[] lastHeaders;

   /**
    * For each level, cells that closed a row and still wait for a following footer cell to become
    * their leftCell.
    */
   private ObjectList[] levelCells;

   /**
    * Cleared by renderBody on pass 0; once false, field and text elements add no more cells.
    */
   private boolean want_render;

   /**
    * Filled lazily from the file.encoding system property by renderLoop and used to turn cell text
    * into bytes.
    */
   private static String fileEncoding;


   /**
    * Renders fields that have a nonzero text interpretation; created per instance with this
    * renderer as its context.
    */
   ElementRenderer formatter;



   /**
    * Resets the minX and minY bounds to Integer.MAX_VALUE before rendering starts.
    */
   private void writeSummaries()
   {
      minX = Integer.MAX_VALUE;
      minY = Integer.MAX_VALUE;
   }


   /**
    * Creates a renderer for a nested context that shares this renderer's cells list instead of
    * starting a new one.
    */
   public final ReportContext newChildEngine()
   {
      CsvRenderer child;

      (child = new CsvRenderer(this)).cells = this.cells;

      return child;
   }

   /**
    * Unlike the public constructor, this passes the parent context to the superclass and leaves
    * cells for the caller to set.
    */
   private CsvRenderer(ReportContext renderer)
   {
      super(renderer);
      level = 0;
      sectionType = 0;
      delimiter = ',';
      quoteText = true;
      quoteChar = '"';
      want_render = true;
      formatter = ElementRenderer.create(this);
   }

   /**
    * Starts with a comma delimiter and double-quote quoting; setEngine runs here, so user
    * properties can be read later.
    */
   public CsvRenderer(Engine engine)
   {
      level = 0;
      sectionType = 0;
      delimiter = ',';
      quoteText = true;
      quoteChar = '"';
      want_render = true;
      formatter = ElementRenderer.create(this);
      setEngine(engine);
      cells = new ObjectList();
   }

   public CsvRenderer(Engine engine, char ch)
   {
      this(engine);
      delimiter = ch;
   }


   final boolean isPaginating()
   {
      return true;
   }

   /**
    * Only records the section's level, which addCellToList stamps onto the cells that follow.
    */
   private void clearSectionElements(Section section)
   {
     level = section.getLevel();
   }

   // inserts empty cells for the flagged element columns that got no value in a row
   private void computeRenderMode()
   {
      // Walks the chain in order and assumes the cells of one section row arrive in ascending
      // column (level) order; lastIndex is the last column seen in the current row. Inserted cells
      // have no text, so writeCellValue emits only a delimiter for them, giving an empty CSV
      // field.
      HtmlCell current = firstCell;
      HtmlCell previous = null;
      Section previousSection = null;
      int previousRow = -1;
      int lastIndex = -1;

      while (true)
      {
        // At the end of the chain, the last row is padded up to the end of its flags array, with
        // the new cells appended after the final cell.
        if (current == null)
        {
          if (previousSection != null)
          {
            for (int k = lastIndex + 1; k < previousSection.flags.length; k++)
            {
              if (previousSection.flags[k])
              {
                HtmlCell out = new HtmlCell();
                previous.leftCell = out;
                out.upCell = previous;
                out.level = k;
                out.section = previousSection;
                out.wrapWidth = previous.wrapWidth;
                out.xfIndex = previous.xfIndex;
                previous = out;
              }
            }
          }
          return;
        }
        Section section = current.section;
        int row = current.wrapWidth;
        // A change of section or row closes the previous row: flagged columns after lastIndex are
        // inserted after previous and before the current cell.
        if ((section != previousSection || row != previousRow) && previousSection != null)
        {
          for (int k = lastIndex + 1; k < previousSection.flags.length; k++)
          {
            if (previousSection.flags[k])
            {
              HtmlCell out = new HtmlCell();
              out.leftCell = previous.leftCell;
              if (out.leftCell != null)
              {
                out.leftCell.upCell = out;
              }
              previous.leftCell = out;
              out.upCell = previous;
              out.level = k;
              out.section = previousSection;
              out.wrapWidth = previous.wrapWidth;
              out.xfIndex = previous.xfIndex;
              previous = out;
            }
          }
          lastIndex = -1;
        }
        // Fills flagged columns missing before this cell. Example: flags [true,false,true] and a
        // row holding only column 2: k runs from 0 to 1 and inserts an empty cell for column 0;
        // after the row, k starts at 3 and adds nothing.
        for (int k = lastIndex + 1; k < current.level; k++)
        {
          if (section.flags[k])
          {
            HtmlCell out = new HtmlCell();
            out.level = k;
            out.section = section;
            out.wrapWidth = row;
            out.xfIndex = current.xfIndex;
            // An inserted cell ahead of the very first cell becomes the new head.
            if (previous == null)
            {
              firstCell = out;
            }
            else
            {
              previous.leftCell = out;
              out.upCell = previous;
            }
            out.leftCell = current;
            current.upCell = out;
            previous = out;
          }
        }

        lastIndex = current.level;
        previous = current;
        previousSection = section;
        previousRow = row;
        current = current.leftCell;
      }
   }

   // merges cells of the same level and row into the first of them
   private void linkSectionPairs()
   {
     // Cells with equal xfIndex and row are folded into the first cell of the run. That cell's own
     // value first goes into richText via ensureCellText, then each follower's value is appended
     // and the follower is unlinked. Example: "x" and "y" on one row and level become a single
     // cell whose richText holds both quoted values, each followed by the delimiter.
     HtmlCell current = firstCell;
     HtmlCell previous = null;
     int lastLevel = -1;
     int lastRow = 0;

     // The step reads previous.leftCell: after a merge, previous has taken over the removed cell's
     // successor; otherwise previous is the current cell.
     for (; current != null; current = previous.leftCell)
     {
       int k;
       if ((k = current.xfIndex) == lastLevel && current.wrapWidth == lastRow)
       {
         if (previous.richText == null)
         {
           ensureCellText(previous);
         }
         writeCell(current, previous.richText);
         if (current.leftCell != null)
         {
           current.leftCell.upCell = previous;
         }
         previous.leftCell = current.leftCell;
       }
       else
       {
         previous = current;
         lastLevel = k;
         lastRow = current.wrapWidth;
       }
     }
   }

   /**
    * Returns the most recent header below level index, checking index itself only when it is 0.
    * Example: lastHeaders [A, null, C] with index 2 gives A. When none is found, a new level-0,
    * row-0 cell becomes lastHeaders[0], so a root always exists.
    */
   private HtmlCell countSectionsBelowLevel(int index)
     {
       if (index == 0 && lastHeaders[index] != null)
       {
         return lastHeaders[index];
       }
       while (--index >= 0)
       {
         if (lastHeaders[index] != null)
         {
           return lastHeaders[index];
         }
       }
       HtmlCell header = new HtmlCell();
       header.xfIndex = 0;
       header.wrapWidth = 0;
       lastHeaders[0] = header;
       return header;
    }
    
    
   /**
    * Turns the flat chain into a tree: a header cell lists its child cells in data, a leftCell
    * chain continues a row, and cells that end a row may later point at a footer cell. The merge
    * step must run first, since a repeated level and row only logs a warning here.
    */
   private void linkSections()
   {
     groupCount = groups.length - 1;
     lastHeaders = new HtmlCell[groupCount];
     levelCells = new ObjectList[groupCount];
     for (int j = 0; j < groupCount; j++)
     {
       levelCells[j] = new ObjectList();
     }
     HtmlCell current = firstCell;
     HtmlCell previous = null;
     int lastLevel = -1;
     int lastRow = 0;
     for (; current != null; current = current.leftCell)
     {
       int k;
       if ((k = current.xfIndex) == lastLevel && current.wrapWidth == lastRow)
       {
         ReportLogger.logMessage("csv export warning : levels and rows coincides " +
                       lastLevel + " : " + lastRow);
       }
       else if (current.wrapWidth > lastRow)
       {
         // A cell on a new row ends the chain of the previous cell. That cell is parked in
         // levelCells by its level, and the new cell starts a branch under the nearest header
         // below its own level.
         if (previous != null)
         {
           previous.leftCell = null;

           levelCells[previous.xfIndex].add(previous);
           previous.data = null;

           HtmlCell header;
           if ((header = countSectionsBelowLevel(k)) != null)
           {
             if (header.data == null)
             {
               header.data = new ObjectList();
             }
             header.data.add(current);
           }
           else
           {
             ReportLogger.logMessage("csv export : last header null");
           }
           lastHeaders[k] = current;
         }
         else if (current.indent != 25 && current.indent != 28)
         {
           // For the first cell, a section type other than 25, 26, 28 or 29 gets a synthetic root
           // marked wrapped, so writeCell prints nothing for it. current moves to the root, so the
           // loop revisits the original cell with the root as previous.
           if (current.indent != 26 && current.indent != 29)
           {
             firstCell = new HtmlCell();
             firstCell.leftCell = current;
             current.upCell = firstCell;
             firstCell.xfIndex = 0;
             firstCell.wrapped = true;
             lastHeaders[0] = firstCell;
             current = firstCell;
           }
         }
         else
         {
           lastHeaders[0] = current;
         }
       }
       else if (k > lastLevel)
       {
         // Same or earlier row but a deeper level: types 25 and 28 pre-render their text and
         // become the level-0 header; other types become children of the nearest lower header and
         // the header for their own level.
         switch (current.indent)
         {

           case 25:
           case 28:

             if (current.richText == null)
             {
               ensureCellText(current);
             }
             lastHeaders[0] = current;
             break;
           default:
             HtmlCell header;
             if ((header = countSectionsBelowLevel(k)) != null)
             {
               if (header.data == null)
               {
                 header.data = new ObjectList();
               }
               header.data.add(current);
             }
             else
             {
               ReportLogger.logMessage("csv: last_header==null");
             }
             lastHeaders[k] = current;
            break;
         }

       }
       else
       {
         // Neither a new row nor a deeper level: for section types 32, 26 and 29 the cell is
         // linked after the previous cell and becomes the leftCell of every parked cell of the
         // previous level, so each of those rows continues into it; the parked list is then
         // emptied.
         switch (current.indent)
         {
           case 32:
           case 26:
           case 29:
             if (previous != null)
             {
               previous.leftCell = current;
             }
             ObjectList list;
             if ((list = levelCells[lastLevel]) != null)
             {
               for (int i = 0; i < list.size(); i++)
               {
                 HtmlCell cell;
                 if ((cell = (HtmlCell) list.get(i)) != null)
                 {
                   cell.leftCell = current;
                 }
               }
               list.setSize(0);
             }
             break;
           default:
             ReportLogger
                     .logMessage("csv : section type=" + current.indent);
             break;
        }
       }
       // previous, lastLevel and lastRow track the cell just handled, whichever branch ran.
       previous = current;
       lastLevel = k;
       lastRow = current.wrapWidth;
     }

  }

   /**
    * line starts empty and collects one output line while writeCellTree walks the tree from the
    * head.
    */
   private void writeAllRows(ByteWriter out)
   {
      ByteWriter line = new ByteWriter();
      writeCellTree(firstCell, line, out);

   }

   /**
    * Depth-first walk that prints each root-to-leaf path as one line, so a header's values repeat
    * on every line below it.
    */
   private void writeCellTree
           (HtmlCell current, ByteWriter line, ByteWriter out)
   {
      int i;


         if (current == null)
         {
            ReportLogger.logMessage("csv error : current cell null");

            return;
         }
         // A header writes its value into a copy of the line so far. Every child except the last
         // gets its own copy, which keeps siblings' values out of each other's lines; the last
         // child reuses prefix because nothing else needs it.
         if (current.data != null)
         {
           ByteWriter prefix = new ByteWriter();
           line.appendTo(prefix);
           writeCell(current, prefix);
           for (i = 0; i < current.data.size(); i++)
           {
             ByteWriter branch;
             if (i < current.data.size() - 1)
             {
               branch = new ByteWriter();
               prefix.appendTo(branch);
             }
             else
             {
               branch = prefix;
             }

             HtmlCell child;
             if ((child = (HtmlCell) current.data.get(i)) == null)
             {
               ReportLogger.logMessage("csv error : current cell is null");
             }
             else
             {
               writeCellTree(child, branch, out);
             }
           }
         }
         else
         {
           // Plain cells append to the line and follow leftCell; the end of the chain closes the
           // line.
           writeCell(current, line);
           if (current.leftCell != null)
           {
             writeCellTree(current.leftCell, line, out);
         }
         else
         {
           endRow(line, out);
         }
      }

   }

   /**
    * Drops one trailing delimiter, copies the line into the output and ends it with CR LF.
    */
   private void endRow(ByteWriter out, ByteWriter out2)
   {
      ByteWriter trimmed;
      (trimmed = trimTrailingDelimiter(out)).appendTo(out2);
      out2.write(carriageReturn);
      out2.write(lineFeed);
   }

   /**
    * Wrapped cells such as the synthetic root print nothing; cached richText from a merge or from
    * ensureCellText is used instead of formatting again.
    */
   private void writeCell(HtmlCell in, ByteWriter out)
   {
      if (in == null || ((HtmlCell)in).wrapped)
         return;
      if (((HtmlCell)in).richText != null)
      {
         ((HtmlCell)in).richText.appendTo(out);
         return;
      }
      writeCellValue(in, out);
   }

  /**
   * Caches the formatted value so that later merges can append to it.
   */
  private void ensureCellText(HtmlCell cell)
   {
      if (cell == null || cell.wrapped)
         return;
      if (cell.richText == null)
         cell.richText = new ByteWriter();
      writeCellValue(cell, cell.richText);
   }

   /**
    * Elements with a negative sectionIndex, or one beyond the section's element count, are logged
    * and dropped. Otherwise the column is flagged, so computeRenderMode pads it in rows that lack
    * it.
    */
   private void addCell(Element element, String text)
   {
      if (element.sectionIndex < 0)
      {
         ReportLogger.logMessage("csv id=" + element.sectionIndex);
         return;
      }
      if (sectionElements.length <= element.sectionIndex)
      {
        ReportLogger.logMessage("csv id=" + element.sectionIndex + " length=" +
                                     sectionElements.length);
        return;
      }
      currentSection2.flags[element.sectionIndex] = true;
      HtmlCell cell;
      (cell = new HtmlCell()).text = text;
      cell.level = element.sectionIndex;
      addCellToList(cell);

   }

   /**
    * The three passes run in this order: padding, then merging, then tree building, before the
    * tree is printed.
    */
   private ByteWriter prepareAndFetchData2()
   {

      computeRenderMode();
      linkSectionPairs();
      linkSections();
      ByteWriter out = new ByteWriter();

      writeAllRows(out);
      return out;
   }

   /**
    * A null buffer yields an empty one. Only one trailing byte equal to the delimiter is removed,
    * truncating the caller's buffer in place: "a,b," becomes "a,b" and "a,," becomes "a,".
    */
   private ByteWriter trimTrailingDelimiter(final ByteWriter out)
   {
      if (out == null)
         return new ByteWriter();
      if (out.length() == 0)
         return out;
      final byte[] data = out.toByteArray();
      final int last = out.length()-1;
      if (data[last] == delimiter)
         out.truncate(last);
      return out;
   }

   /**
    * On later passes, an empty buffer is written at currentY; on pass 0, cell collection is
    * switched off.
    */
   final void renderBody()
   {
     if (passNumber != 0)
      {
        writeBuffer(new ByteWriter(), currentY);
        return;
      }
     want_render = false;
   }

   /**
    * Locks the context with a row limit of one; pass 0 also runs renderBodyCount, which assigns
    * each element's sectionIndex. A missing properties object is logged and the defaults are kept;
    * failures while reading properties are logged, not thrown.
    */
   final void initRendering()
   {

      setLocked(true);
      setRowLimit(1);

     writeSummaries();
     if (passNumber == 0)
     {
       renderBodyCount();
     }

    try
    {
      Properties userProperties;
      if ((userProperties = getEngine().getUserProperties()) == null)
      {
        ReportLogger.logError("user properties are not set");
        return;
      }
      String str;
      if ((str = userProperties.getProperty("delimiter")) != null)
      {
        if (str.length() != 0)
          delimiter = str.charAt(0);
        else
          delimiter = ' ';
      }
      // Without a quotechar property the defaults stay; an empty value turns quoting off.
      if ((str = userProperties.getProperty("quotechar")) == null)
        return;
      if (str.length() != 0)
        quoteChar = str.charAt(0);
      else
        quoteText = false;
    }
     catch (Throwable throwable)
    {
      ReportLogger.logError("csv export properties could not set:");
      ReportLogger.logException(throwable);
    }
   }

   /**
    * Only pass 0 builds the output. An empty result becomes a lone CR LF, so the buffer written at
    * offset 0 is never empty.
    */
   final void cleanupEngine()
   {
      if (passNumber != 0)
         return;
      ByteWriter temp = prepareAndFetchData2();

      if (temp.length() == 0)
      {
         temp.write(carriageReturn);
         temp.write(lineFeed);
      }
      writeBuffer(temp, 0);
   }

   final void renderSubreport(ReportContext context, Subreport subreport, int yPos, byte[] buf){}

   final void renderSectionLines(Section section, int useWidth, int bottom){}

   final void finishSection(Section section, int bottom){}

   /**
    * Prepares per-section state before its elements render: level, current section, element array
    * and a flags array sized to that array. A flags array of a different length is logged and
    * replaced, losing its marks. sectionType changes only for sections whose area is rendered.
    */
   final void markSectionDone(Section section, int i)
   {
      super.markSectionDone(section, i);
      clearSectionElements(section);
      this.currentSection2 = section;
      sectionElements = section.getElements();
      if (section.flags == null)
      {
         section.flags = new boolean[sectionElements.length];
      }
      else if (section.flags.length != sectionElements.length)
      {
         ReportLogger.logMessage("scv: length1=" + section.flags.length +
                       "  length2=" + sectionElements.length);
         section.flags = new boolean[sectionElements.length];
      }
      if (!isAreaRendered(section))
         return;
      sectionType = section.type;
   }

   final int renderDatabasePicture(DatabasePicture picture)
   {
      return 0;
   }

   final   int drawElement(int i, int j, int k, int l, Element element) { return 0; }

   /**
    * Returns the element's bottom y, or 0 when nothing is added. Fields with a text interpretation
    * are handed to formatter instead of becoming a cell here.
    */
   final int renderFieldElement(FieldElement fieldElement,int s)
    {
     if (passNumber > 0) return 0;
     if (!want_render) return 0;
     if (fieldElement.getTextInterpretation() != 0)
     {
       setCurrentElement(fieldElement);
       formatter.renderElement(fieldElement, this, true);
       formatter.renderElement(fieldElement);
       return fieldElement.yPosition + fieldElement.height;
     }

     String valueString;
     Object valueObject = null;
      try
      {
        Field dataField = fieldElement.dataField;
        // Cross-tab fields use their label; other fields are evaluated, run through the manual
        // format formula, and formatted unless the result is already a String.
        if (!fieldElement.inCrossTab)
        {
          valueObject = getFieldValue(false, dataField);
          valueObject = Element.evalFormulaObject(this, fieldElement.getManualFormatFormula(),valueObject, fieldElement.dataField);
          if (valueObject == null)
          {
            valueString = null;
          }
          else
          {
            if ((valueObject instanceof String))
            {
              valueString = (String)valueObject;
            }
            else
            {
              valueString = fieldElement.formatValue(this,valueObject);
            }
          }
        }
        else
        {
          valueString = fieldElement.label;
        }
        // For type 12 fields, the value compared for duplicates becomes the text.
        if (dataField != null && dataField.type == 12)
        {
          valueObject = valueString;
        }
      }
      catch (Throwable e)
      {
        // A failure becomes the cell text and the engine's error message instead of stopping the
        // export.
        ReportLogger.logException(e);
        valueString = String.valueOf(e.getMessage());
        getEngine().setErrorMsg(valueString);
      }
      // With suppress-if-duplicated set, a value equal to previewValue adds no cell.
      if (fieldElement.evalSuppressIfDuplicated(this) &&
          0 == FormulaErrors.compareValues(fieldElement.previewValue,valueObject))
    {
      return 0;
    }


     addCell(fieldElement, valueString);
     return fieldElement.yPosition+fieldElement.height;
   }

   /**
    * Joins the parts of each paragraph and adds a space after every paragraph. Type 59 parts give
    * their label, type 60 parts their formatted field value or the exception message, and any
    * other type the word Error. Blank parts are skipped; if all are blank, no cell is added and
    * only yPosition is returned.
    */
   final int renderText(Text text, int s)
   {
     if (passNumber > 0) return 0;
     if (!want_render) return 0;

    StringBuffer buffer = new StringBuffer();
    boolean empty = true;
    Paragraph[] paragraphs = text.paragraphs;
    for (int p = 0; p < paragraphs.length; p++)
    {
    AbstractFontElement[] elements = paragraphs[p].elements;
    for (int i = 0; i < elements.length; i++)
    {
    Element element = elements[i];
    String value;

    switch (element.type)
    {
    case 59:
      value = element.label;
      break;
    case 60:
      try
      {
         value = ((FieldPart) element).formatValue(this, getFieldValue(false, element.dataField));
      }
      catch (ReportException reportException)
      {
        value = reportException.getMessage();
      }
      break;
    default:
      value = "Error";
      break;
    }
    if ((value != null) && (value.trim().length() != 0))
    {
      buffer.append(value);

      empty = false;
    }
   }
   buffer.append(' ');
  }
  if (empty) return text.yPosition;
  addCell(text, buffer.toString());
  return text.yPosition + text.height;
  }

   final int drawLine(int i, int j, int k, int l, Line element){ return 0; }

   final int renderPicture(Picture picture){ return 0; }

   final boolean allowsBreak(){ return false; }

   final boolean shouldRenderElement(AbstractValueElement aveElem){ return true; }

   final int measureCrossTab(CrossTab xtab, int width){ return 0; }

   final int renderChart(Chart chart){ return 0; }

   /**
    * Appends to the chain, with leftCell linking forward and upCell back. The row comes from
    * getCurrentRow and the level from the last markSectionDone.
    */
   private void addCellToList(HtmlCell cell)
   {
      cell.xfIndex = level;
      cell.wrapWidth = getCurrentRow();

      if (lastCell == null)
         this.firstCell = cell;
      else
      {
         this.lastCell.leftCell = cell;
         cell.upCell = this.lastCell;
      }
      this.lastCell = cell;
      cell.section = this.currentSection2;
      cell.indent = sectionType;
   }

  /**
   * Writes str in the cached encoding. A CR is held back: CR LF becomes one space, a CR before
   * another byte becomes a space plus that byte, and a trailing CR is dropped; a lone LF becomes a
   * space. A quote byte is written, then falls through and is written again, so a"b becomes a""b.
   */
  private static void writeEscaped(ByteWriter out, String str, boolean leading, boolean trailing)
   {
      byte[] data;
      int len;
      byte nextChar = 0;
      if (str == null)
         return;

      data = null;
      // renderLoop fills fileEncoding on first use.
      renderLoop();
      try
      {
           data = str.getBytes(fileEncoding);
      }
      catch(Throwable ex)
      {
      }
      len = data.length;

      boolean skip_return = false;
      for (int i = 0; i < len; i++)
      {
         nextChar = data[i];
         switch(nextChar)
         {
            case 13: // carriage return
               if (skip_return)
                  out.write(32);
               else
                  skip_return = true;
               break;
            case 10: // line feed, written as a blank
               if (skip_return)
                  skip_return = false;
               out.write(32);
               break;
            case 34: // QUOTE "
               if (skip_return)
               {
                  out.write(32);
                  skip_return = false;
               }
               out.write(34);
               if(!noQuoteDoubling &&
                  ((i == 0 && leading) || (i == len && trailing)))
                  out.write(34);
               // falls through and writes the quote once more
            default:
               if (skip_return)
               {
                  out.write(32);
                     skip_return = false;
                  }
                  out.write(nextChar);
                  break;

         }
      }
   }

   /**
    * Null text writes only the delimiter, giving an unquoted empty field. Example: the text say
    * "hi" with default quoting writes "say ""hi""" followed by a comma.
    */
   private void writeCellValue(HtmlCell htmlCell, ByteWriter out)
   {
      if(htmlCell.text != null)
      {
        if(quoteText)
          out.write(quoteChar);
        CsvRenderer.writeEscaped(out, htmlCell.text, true, true);
        if(quoteText)
          out.write(quoteChar);
      }
      out.write(delimiter);
   }

   /**
    * Reads file.encoding once and caches it; Cp1252 is used only if reading the property throws.
    */
   private static void renderLoop()
   {
      if (fileEncoding != null)
         return;

      try {
         fileEncoding = System.getProperty("file.encoding");
      } catch (Throwable throwable) {
          ReportLogger.logMessage("File encoding not found: default code page 1252 will be used");
          fileEncoding = "Cp1252";
      }
      ReportLogger.logMessage("csv export: code page = " + fileEncoding);

   }
  /**
   * Save points record the pendingBuffer length; restoring truncates back to it and throws if the
   * buffer has already shrunk below that length.
   */
  final ReportContext.RendererSavePoint createSavePoint() {
    return new RendererCSVSavePoint();
  }

  final void saveEngineState(ReportContext.RendererSavePoint out) {
    RendererCSVSavePoint savePoint;
    (savePoint = (RendererCSVSavePoint)out).savedSize = pendingBuffer.length();

  }

  final void restoreEngineState(ReportContext.RendererSavePoint out) {
    RendererCSVSavePoint savePoint;
    if ((savePoint = (RendererCSVSavePoint)out).savedSize > pendingBuffer.length())
      throw new RuntimeException("restore impossible, data lost");
    pendingBuffer.truncate(savePoint.savedSize);
  }

  final boolean isRestorable() {
    return false;
  }

   /**
    * Visits group headers from outer to inner, then footers from inner to outer, so that
    * getSectionPadding assigns sectionIndex to every element. Groups beyond index 1 without a
    * field or the relevant area are skipped, except that the last group's header is always kept.
    * Returns the summed section heights.
    */
   private int renderBodyCount()
   {
      int j = 0;

      for (int i = 0; i < groups.length; i++)
      {
         Group group = groups[i];
         if ((i > 1) && (i < groups.length - 1) &&
             ((group.field == null) || (group.header == null))) {
           continue;
        }

         j = sumSectionHeights(i, group.header, 0, j);
      }

      for (int i = groups.length - 2; i >= 0; i--)
      {
         Group group = groups[i];
         if ((i > 1) && ((group.field == null) || (group.footer == null))) {
           continue;
        }

         j = sumSectionHeights(i, group.footer, 0, j);
      }

      return j;
   }

   /**
    * Areas suppressed without a formula are skipped, as are sections suppressed without a formula;
    * conditionally suppressed ones are kept.
    */
   private int sumSectionHeights(int i, Area area, int j, int res)
   {

      if ((!area.evaluateSuppress(this)) || (area.getSuppressFormula() != null)) {
         for (int i2 = 0; i2 < area.sections.length; i2++)
         {
            Section section = area.sections[i2];
            if ((section.isSuppress()) && (section.getSuppressFormula() == null)) {
              continue;
            }


            res += getSectionPadding(section);
         }

      }

      return res;
   }


   /**
    * Lays the section out at width 80, then numbers elements of types 35 and 36 by array position
    * and sets -1 for other types, which addCell rejects. Elements suppressed without a formula are
    * only logged and keep their old index. Returns the section height.
    */
   private int getSectionPadding(Section section)
   {
      section.layoutElements(80, false, false);
      Element[] arrayOfElement;
      arrayOfElement = section.getElements();

      for (int i = 0; i < arrayOfElement.length; i ++)
      {
        Element element;
        element = arrayOfElement[i];
        if ((element.evaluateSuppress(this)) && (element.getSuppressFormula() == null))
        {
          ReportLogger.logMessage("csv : element " + element + " suppressed");
        }
        else
        {
          switch (element.type)
          {
            case 36:
            case 35: element.sectionIndex = i;
            break;
            default: element.sectionIndex = -1;
            break;
          }
        }
      }

      return section.height;
    }


  public final boolean hasMoreRows()
   {
     return false;
  }

  /**
   * Only chunks of height 1 are read; they are cast to LayoutTextItem, and their text becomes a
   * cell for the current element.
   */
  public final void writeLayoutElement(Chunk knuth_chunk, int page, int linenumber, int xposition)
  {
    if (knuth_chunk.getHeight() == 1)
    {
      LayoutTextItem transferRecord;
      transferRecord = (LayoutTextItem)knuth_chunk;
      addCell(getCurrentElement(), transferRecord.getText());
    }
  }

  final void beforeRender()
  {
  }

  final void renderWithSavePoint()
  {
  }

   static
   {
      noQuoteDoubling = true;


      lineFeed = 10;
      carriageReturn = 13;
      fileEncoding = null;
   }

  /**
   * Holds the pendingBuffer length recorded by saveEngineState.
   */
  static final class RendererCSVSavePoint extends ReportContext.RendererSavePoint
  {
    int savedSize;
  }

   /** Set if a header should be "written", e.g. added to the output. */
   private boolean headerPending = false;

   /** cache for the encoding in use */
   private static String encoding = null;

   /** false if fields are written without quotes */
   private boolean quoteEnabled = true;

   /**
    * Values of the last section collected by writeSection; writeRow prints them.
    */
   private String[] currentRow;

   /**
    * The buffer where the finished rows are collected.
    */
   private ByteWriter output = new ByteWriter();

   /**
    * Bytes of the row being built; endRow moves them into output.
    */
   private ByteWriter rowBuffer = new ByteWriter();

   /**
    * The number of result fields in the current row. This number is used to discard empty rows.
    */
   private int fieldCount;

   /**
    * Holds the outputBuffer size recorded by saveState.
    */
   static final class RendererDataSavePoint extends RendererSavePoint {

      int position;
   }

   /**
    * Top-level renderers first collect group section values, then settings are read, then the
    * optional edition header row is written, and finally the collected row. Properties follow the
    * same rules as initRendering: an empty delimiter means a space, and an empty quotechar
    * disables quoting.
    */
   final void beginExport() {
      setStarted(true);
      setState(1);
      resetBounds();
      if (subreportDepth == 0) {
         writeGroups();
      }

      try {
         final Properties props = getEngine().getUserProperties();

         if (props != null) {
            final String tempDel = getEngine().getUserProperties().getProperty("delimiter");
            if (tempDel != null) {
               if (tempDel.length() != 0) {
                  this.delimiter = tempDel.charAt(0);
               } else {
                  this.delimiter = ' ';
               }
            }

            final String tempQ = getEngine().getUserProperties().getProperty("quotechar");
            if (tempQ != null) {
               if (tempQ.length() != 0) {
                  this.quoteChar = tempQ.charAt(0);
               } else {
                  this.quoteEnabled = false;
               }
            }
         } else {
            ReportViewerSupport.logError("user properties are not set");
         }

      } catch (Throwable e) {
         ReportViewerSupport.logError("csv export properties could not set:");
         ReportViewerSupport.logTrace(e);
      }

      // The header row goes through endRow(true), so it is kept only if fieldCount has counted a
      // field.
      if (headerPending) {
         writeCell(this.rowBuffer, License.getEdition());
         endRow(true);
      }

      writeRow();
   }

   private void resetBounds() {
      boundsTop = Integer.MAX_VALUE;
      boundsBottom = Integer.MAX_VALUE;
   }

   final boolean isSplittable() {
      return true;
   }

   public final boolean supportsPaging() {
      return false;
   }

   final boolean supportsRepeat() {
      return false;
   }

   final boolean supportsRowSplit() {
      return false;
   }

   final boolean acceptsElement(AbstractValueElement e) {
      return true;
   }

   final void flushPage() {
   }

   /**
    * CSV output has no geometry, so these measuring hooks report zero height.
    */
   final int crossTabRows(CrossTab ct, int layout) {
      return 0;
   }

   final int chartHeight(final Chart R) {
      return 0;
   }

   final int imageHeight(final Picture img) {
      return 0;
   }

   final int lineHeight(final int boxMode, final int x, final int y, final int h, final Line L) {
      return 0;
   }

   final int elementHeight(final int boxedMode, final int width, final int height, final int freeSpaceHeight, final Element E) {
      return 0;
   }

   final int textHeight(Text text, int boxedMode) {
      return 0;
   }

   final int pictureHeight(final DatabasePicture img) {
      return 0;
   }

   /**
    * Uses the same traversal order and skip rules as renderBodyCount; because writeSection
    * replaces currentRow, only the last visible section that returns values survives.
    */
   private void writeGroups() {
      for (int i = 0; i < groups.length; i++) {
         Group g = groups[i];
         // inner groups are only written if they have a field and a header
         if (i > 1 && i < groups.length - 1 && (g.field == null || g.header == null)) {
            continue;
         }
         writeArea(g.header);
      }
      for (int i = groups.length - 2; i >= 0; i--) {
         Group g = groups[i];
         if (i > 1 && (g.field == null || g.footer == null)) {
            continue;
         }
         writeArea(g.footer);
      }
   }

   /**
    * Only type 34 areas pass true to writeSection, and only for their first visible section.
    */
   private void writeArea(Area A) {
      boolean pageHeader = (A.type == 34);
      boolean firstSectionDone = false;
      if (A.evaluateSuppress(this) && A.getSuppressFormula() == null) {
         return;
      }
      for (int i = 0; i < A.sections.length; i++) {
         Section S = A.sections[i];

         // skip sections that are always suppressed
         if (S.isSuppress() && S.getSuppressFormula() == null) {
            continue;
         }
         // only the first visible section of a page header is marked as first
         boolean firstSection = false;
         if (pageHeader && !firstSectionDone) {
            firstSectionDone = true;
            firstSection = true;
         }
         writeSection(S, firstSection);
      }
   }

   /**
    * A null result keeps the previously collected row.
    */
   private void writeSection(Section S, boolean myfirstSectionDone) {
      String[] v = S.getValues(myfirstSectionDone);
      if (v != null) {
         currentRow = v;
      }
   }

   /**
    * Null entries become empty strings and are not counted; dots in every value are replaced by
    * underscores. Example: [null, "a.b"] gives ,"a_b", which endRow trims to ,"a_b" followed by CR
    * LF.
    */
   private void writeRow() {
      if (currentRow == null) {
         return;
      }
      for (int i = 0; i < currentRow.length; i++) {
         if (currentRow[i] == null) {
            currentRow[i] = "";
         } else {
            fieldCount++;
         }
         writeCell(rowBuffer, currentRow[i].replace('.', '_'));
      }
      endRow(true);
   }

   /**
    * Null or empty text writes only the delimiter and is not counted in fieldCount.
    */
   private void writeCell(ByteWriter buffer, String cap) {
      if (cap != null && cap.length() != 0) {
         if (quoteEnabled) {
            buffer.write(quoteChar); // quote field
         }
         writeEscaped(buffer, cap);
         if (quoteEnabled) {
            buffer.write(quoteChar);
         } // quote field
         fieldCount++;
      }
      buffer.write(delimiter); // delimiter
   }

   /**
    * Each CR or LF becomes its own space, so CR LF gives two spaces. A quote is written, then
    * falls through and is written again, so a"b becomes a""b.
    */
   private static void writeEscaped(ByteWriter buffer, String cap) {
      if (cap == null) {
         return;
      }
      byte[] data = null;
      initEncoding();
      try {
         data = cap.getBytes(encoding);
      } catch (Throwable e) {
         // ignore this error
      }
      for (int i = 0, length = data.length; i < length; i++) {
         byte b = data[i];
         switch (b) {
         case '\n':
         case '\r':
            buffer.write(' ');
            break;
         case '"':
            // if we find a quote, just double it:
            // field is enclosed in quotes, thus, they have to be escaped
            buffer.write('"');
         default: // fall thru
            buffer.write(b);
         }
      }
   }

   /**
    * Initialize the encoding cache from the system properties.
    */
   private static void initEncoding() {
      if (encoding != null) {
         return;
      }
      // Cp1252 is used only when reading the property throws.
      try {
         encoding = System.getProperty("file.encoding");
      } catch (Throwable e) {
         ReportViewerSupport.logMessage((Object) "File encoding not found: default code page 1252 will be used");
         encoding = "Cp1252";
      }
      ReportViewerSupport.logMessage((Object) ("csv export: code page = " + encoding));
   }

   /**
    * Nested renderers add nothing. Static text is used as is; otherwise the value is evaluated,
    * formatted and kept for tracking. Returns the bottom y, or 0 when the cell is skipped.
    */
   final int renderField(FieldElement E, int boxedMode) {
      if (subreportDepth > 0) {
         return 0;
      }

      // Now write the row property value
      Object value = null;
      String text = null;
      try {
         final Field F = E.field;

         if (E.useStaticText) {
            text = E.staticText;
         } else {
            value = getFieldValue(false, F);
            value = Element.applyFormat(this, E.getManualFormatFormula(), value, E.field);
            if (value == null) {
               text = null;
            } else if (value instanceof String) {
               text = (String) value;
            } else {
               text = E.formatValue(this, value);
            }
         }

         if (F != null && F.type == 12) {
            // Blob values are tracked by their text
            value = text;
         }

      } catch (Throwable t) {
         // Errors become the cell text and the engine's error message.
         ReportViewerSupport.logTrace(t);
         final String msg = String.valueOf(t.getMessage());
         getEngine().setErrorMsg(msg);
         text = msg;
      }

      // A tracked value equal to the last one prints nothing; otherwise the old value moves to
      // previousValue.
      if (E.isValueTracked(this)) {
         int act = FormulaErrors.compare(E.value, value);
         if (act == 0) {
            // value not changed: do not print
            return 0;
         }
         E.previousValue = E.value;
         E.value = value;
      }
      writeCell(rowBuffer, text);
      return E.y + E.height;
   }

   /**
    * Unlike newChildEngine, the child gets its own buffers and shares nothing.
    */
   public final ReportContext createChild() {
      return new CsvRenderer(this);
   }

   final void writeHeaderText() {
      if (subreportDepth != 0) {
         writeCell(new ByteWriter(), headerText);
      }
   }

   final void beginSection(Section s, int top) {
   }

   /**
    * The pending row bytes are ended with CR LF and moved to the output; fieldCount is reset for
    * the next section.
    */
   final void endSection(Section s, int bottom) {
      super.endSection(s, bottom);
      if (rowBuffer.size() > 0) {
         // Passing false forces the row out even when no field was counted.
         endRow(false);
      }
      fieldCount = 0;
   }

   /**
    * Collects the section's area values into currentRow; nothing is printed until writeRow.
    */
   final void renderSection(Section s, int boundsSize, int yPosition) {
      writeArea(s.getArea(this));
   }

   /**
    * Terminates the current row with CR LF and moves it to the output. If `writeColumnHeaders` is
    * `true`, a row without any field value is not terminated.
    */
   private void endRow(boolean writeColumnHeaders) {
      if (rowBuffer != null) {
         if (rowBuffer.size() > 0) {
            // The row is flushed when a field was counted or when flushing is forced.
            // trimTrailingDelimiter removes the final delimiter first, and rowBuffer is emptied
            // for reuse.
            if (fieldCount != 0 || !writeColumnHeaders) {
               trimTrailingDelimiter(rowBuffer);
               rowBuffer.writeTo(output);
               rowBuffer.truncate(0);
               output.write('\r');
               output.write('\n');
            }
         }
      }

      // The count resets even when nothing was flushed.
      fieldCount = 0;
   }

   /**
    * Same scheme as saveEngineState, applied to outputBuffer.
    */
   final void saveState(ReportContext.RendererSavePoint sp) {
      RendererDataSavePoint dataSP = (RendererDataSavePoint) sp;
      dataSP.position = outputBuffer.size();
   }

   final void restoreState(ReportContext.RendererSavePoint sp) {
      RendererDataSavePoint dataSP = (RendererDataSavePoint) sp;
      if (dataSP.position > outputBuffer.size()) {
         throw new RuntimeException("restore impossible, data lost");
      }
      outputBuffer.truncate(dataSP.position);
   }

   /**
    * Only the top-level renderer hands output over, and an empty export becomes one CR LF. output
    * is dropped afterwards.
    */
   final void finishOutput() {
      if (subreportDepth != 0) {
         return;
      }

      if (output.size() == 0) {
         output.write('\r');
         output.write('\n');
      }
      writeOutput(output, 0);
      output = null;
   }

   /**
    * Makes beginExport write the edition header row.
    */
   final void enableHeader() {
      this.headerPending = true;
   }

   public final void renderPage(Chunk chk, int mode, int width, int height) {
   }
}
