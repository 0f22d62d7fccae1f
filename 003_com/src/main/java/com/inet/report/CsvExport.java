/*
 * Exports a report as delimited or fixed-width text. While the report is laid out, every visible
 * field and text value is collected into a singly linked chain of HtmlCell objects, and the output
 * lines are built from that chain when the main report finishes. At report start the main renderer
 * reads the user properties, picks the encoding and marks which section elements can become
 * columns. During layout, savePreviousFlags records the current section and export level, and the
 * layout callbacks append one cell per value, tagged with its column index, export level and data
 * row. At finish the chain is completed, optionally padded, merged, turned into a tree and written
 * as one CR LF terminated line per tree path; only a renderer whose id is 0 reads properties,
 * records sections and writes output.
 */
package com.inet.report;

import com.inet.lib.list.CharEncoding;
import com.inet.lib.list.ObjectList;
import com.inet.report.formula.FormulaCalendar;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.LayoutTextElement;
import com.inet.report.renderer.base.RenderBand;
import com.inet.report.renderer.base.RenderMark;
import com.inet.report.util.BinaryWriter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * HtmlCell objects serve as plain records here: minHeight holds the element's column index within
 * its section, minWidth the section type, paddingLeft the export level, paddingTop the data row
 * number, and leftCell the next cell of the chain.
 */
class CsvExport
    extends ReportRenderer
{

    /**
     * Transaction mark that remembers how many bytes outputData held when a transaction was saved,
     * so afterRestoreTransaction can cut the output back to that length.
     */
    static class SavedState
        extends RenderMark
    {
        static final long serialVersionUID = 10000133322L;

        /**
         * Size of outputData at save time; set in afterSaveTransaction and used as the truncation
         * length on restore.
         */
        private int savedLength;

    }

    /**
     * Per-element column data stored in Element.customData by markSection. addCellValue reads the
     * element's index within its section to place a value, and collectSection reads its value type
     * to choose a default fixed width.
     */
    private class ColumnSpec
    {
        private int columnIndex;

        private int valueType;

        private ColumnSpec(int columnNumber, int valueType)
        {
            this.columnIndex = columnNumber;
            this.valueType = valueType;
        }

        private int getColumnIndex()
        {
            return this.columnIndex;
        }

        private int getValueType()
        {
            return this.valueType;
        }

    }

    static final long serialVersionUID = 661112938009L;

    /**
     * default code page
     */
    private static final String DEFAULT_CODE_PAGE = "Cp1252";

    /**
     * Symbol which replaces line breaks and fills empty fixed-width values */
    private static final char WHITE_SPACE = ' ';

    /**
     * Every output line ends with CAR_RETURN followed by NEW_LINE.
     */
    private static final byte NEW_LINE = 0x0A;

    private static final byte CAR_RETURN = 0x0D;

        /**
         * vertical accuracy of elements alignment */
        private static final int ACCURACY_V = 80;

        /**
         * marker for a value which is not defined
         */
        static final int VALUE_NOT_DEFINED = -1;

        /**
         * name of the property for the default column width.
         */
        static final String DEFAULT_WIDTH = "defaultwidth";

        /**
         * property which is used to define fixed width for the columns.
         * If set the delimiter is not used.
         */
        static final String COLUMN_WIDTHS = "colswidth";

        /**
         * delimiter used in prev property to separate widths
         */
        static final String COLUMN_WIDTHS_DELIMITER = ",";

        /**
         * the max width which can be handled by fixed-width layout. It's defined
         * as a sum of the fixed column widths.
         */
        static final int MAX_DEFAULT_TOTAL_WIDTH = 32768;

        /**
         * layouter for field elements with a non plain text interpretation
         */
        private TextLayouter formatter = TextLayouter.create(this);

        /**
         * list which is shared with the sub renderers.
         */
        private ObjectList rows = null;

        /**
         * The first element into the list.
         */
        private HtmlCell firstCell;

        /**
         * Tail of the cell chain; addCellValue links each new cell after it, and while it is null
         * the new cell also becomes firstCell.
         */
        private HtmlCell lastCell;

        /**
         * number of levels, the count of groups - 1
         */
        private int columnCount;

        /**
         * Latest cell at each export level while buildRows walks the chain; findLevelHead searches
         * it downward for the parent of a new row. Its length is columnCount, so export levels
         * must stay below that count.
         */
        private HtmlCell[] levelHeads;

        /**
         * column widths values (in characters) which were specified in the properties.
         * Columns without a specified width keep the default width of their value type.
         */
        private int[] columnWidths;

        /**
         * export level of the currently processed section
         */
        private int rowHeight = 0;

        /**
         * currently processed section type
         */
        private int sectionType = 0;

        /**
         * Symbol which is used as a separator between values */
        private char delimiter = ',';

        /**
         * if this flag is set to true then value is surrounded
         * by quote characters depending on {@link #quoteChar} value.
         */
        private boolean quoting = true;

        /**
          * Symbol which is used as a quote character */
        private char quoteChar = '\"';

        /** The section which is currently processed
         */
        private Section currentSection2;

        /**
         * Elements of currentSection2, used by addCellValue to range-check the column index taken
         * from an element's ColumnSpec.
         */
        private Element[] currentElements;

        /**
         * buffer to join the parts of a text element
         */
        private StringBuffer textBuffer = new StringBuffer();

        /**
          * Char encoder for export.
          */
        private transient CharEncoding encoder;

        /**
         * Per-section array with one slot per element, holding that element's physical output
         * column in fixed-width mode. markSection fills it with -1, collectSection numbers the
         * flagged elements and padCells reads it to find a cell's width.
         */
        private HashMap<Section, int[]> sectionColumnWidths = new HashMap<Section, int[]>();

        /**
         * Used only by createSubRenderer; no row list is created here because the parent's list is
         * assigned right after.
         */
        private CsvExport(ReportRenderer parent)
        {
            super( parent );
        }

        /**
         * @param engine - owner engine
         */
        public CsvExport(Engine engine)
        {
            setEngine(engine);

            // Only the engine constructors create the row list; sub renderers receive the parent's
            // instance.
            this.rows = new ObjectList();
        }

        /**
         * Creates the export with the given delimiter
         * @param engine - owner engine
         * @param delimitator - the separator between values
         */
        public CsvExport(Engine engine, char delimitator)
        {
            this(engine);

            // A delimiter user property read in onReportStart replaces this value for the main
            // report.
            this.delimiter = delimitator;
        }

        @Override
        public ReportRenderer createSubRenderer()
        {
            CsvExport subRenderer = new CsvExport(this);

            // The sub renderer holds the same ObjectList instance as its parent, so both work on
            // one list.
            subRenderer.rows = rows;

            return subRenderer;
        }

        /**
         * Sets both paper dimensions to Integer.MAX_VALUE; a ReportException here is only printed
         * and report start goes on.
         */
        private void setUnlimitedPaper()
        {
            try
            {
                getReportProperties().setPaperWidth(Integer.MAX_VALUE);

                getReportProperties().setPaperHeight(Integer.MAX_VALUE);
            }
            catch (ReportException e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected boolean isLayoutFixed()
        {
            return true;
        }

        /**
         * Stores the section's export level; addCellValue copies it into each new cell, where it
         * later drives merging and the row tree.
         */
        private void setRowHeight(Section section)
        {
            this.rowHeight = section.getExportLevel();
        }

        /**
         * Inserts empty cells for columns that a section filled somewhere in the report but not in
         * the current row, so each row of a section carries the same columns. Cells are grouped by
         * section and data row. Within a group, the gap before each cell is filled starting just
         * after the previous cell's index; when the group ends, the gap up to the section's column
         * count is filled after its last cell. For flags [T,F,T,T] and one cell at column 2,
         * column 0 is inserted before it and column 3 after it, while column 1 stays absent.
         */
        private void linkCells()
        {
            HtmlCell child = this.firstCell;
            HtmlCell parent = null;
            Object lastElement = null;
            Section previousSection = null;
            int previousTop = -1;
            int previousMax = -1;

            while (child != null)
            {
                Section currentSection = child.getSection();
                int childTop = child.getPaddingTop();
                // A new group starts when either the section or the data row changes.
                if (currentSection != previousSection || childTop != previousTop)
                {
                    // add the remaining columns of the previous section
                    if (previousSection != null)
                    {
                        // Fills the rest of the previous group after its last cell, which is
                        // parent, and moves parent to the last inserted cell so the new group
                        // follows it.
                        parent = addCells(previousMax + 1, previousSection.flags.length, parent, previousSection, parent.getPaddingTop(), parent.getPaddingLeft());
                        previousMax = -1;
                    }
                }

                // Fills flagged columns below this cell's index, starting at column 0 after
                // previousMax was reset to -1. If the index is not above previousMax the range is
                // empty, so gap filling relies on cells of a group arriving with rising column
                // indexes.
                addCells(previousMax + 1, child.getMinHeight(), parent, currentSection, childTop, child.getPaddingLeft());
                previousMax = child.getMinHeight();

                parent = child;
                previousSection = currentSection;
                previousTop = childTop;

                // getLeftCell is the next link of the chain.
                child = child.getLeftCell();
            }
            // The last group has no following cell to trigger its fill, so its trailing columns
            // are added here.
            if (previousSection != null)
            {
                addCells(previousMax + 1, previousSection.flags.length, parent, previousSection, parent.getPaddingTop(), parent.getPaddingLeft());
            }
        }

        /**
         * Inserts one cell for each flagged column in [min, max), in ascending order and each
         * after the previous one. Returns the last inserted cell, or parent when nothing was
         * inserted.
         */
        private HtmlCell addCells(int min, int max, HtmlCell parent, Section section, int top, int left)
        {
            HtmlCell result = parent;

            for (int i = min; i < max; i++)
            {
                if (section.flags[i])
                {
                    result = addCell(result, i, section, top, left);
                }
            }
            return result;
        }

        /**
         * Links a new empty cell after parent. When parent is null the cell goes to the head of
         * the chain, so a fill before the first group lands in front of the old firstCell.
         */
        private HtmlCell addCell(HtmlCell parent, int i, Section section, int top, int left)
        {
            HtmlCell child = new HtmlCell();
            if (parent == null)
            {
                if (this.firstCell != null)
                {
                    child.setLeftCell(this.firstCell);
                }
                this.firstCell = child;
            }
            else
            {
                child.setLeftCell(parent.getLeftCell());
                parent.setLeftCell(child);
            }
            initCell(i, section, top, left, child);
            return child;
        }

        /**
         * Sets the same cell fields as addCellValue: column index, section type, data row and
         * export level. No value is set here, so padCells turns the cell into spaces in
         * fixed-width mode, and otherwise writeCell gives it an empty field.
         */
        private void initCell(int i, Section section, int top, int left, HtmlCell child)
        {
            child.setMinHeight(i);
            child.setMinWidth(section.type);
            child.setSection(section);
            child.setPaddingTop(top);
            child.setPaddingLeft(left);
        }

        /**
         * Collapses each run of consecutive cells with equal export level and data row into the
         * run's first cell, the head. On the first duplicate the head's own output is cached in a
         * buffer, and each duplicate's written output is appended to it before the duplicate is
         * unlinked. For three such cells A, B and C, only A remains, and its buffer holds A, B and
         * C written in order.
         */
        private void mergeDuplicateCells()
        {
            HtmlCell current = this.firstCell;
            HtmlCell head = null;
            int previousLeft = -1;
            int previousTop = -1;

            while (current != null)
            {
                int currentLeft = current.getPaddingLeft();
                if (currentLeft != previousLeft || current.getPaddingTop() != previousTop)
                {
                    previousLeft = currentLeft;
                    previousTop = current.getPaddingTop();
                    head = current;
                }
                else
                {
                    // The buffer is created lazily, so heads without duplicates keep writing
                    // straight from their value.
                    if (head.getBuffer() == null)
                    {
                        createCellBuffer(head);
                    }
                    writeCellContent(current, head.getBuffer());
                    head.setLeftCell(current.getLeftCell());
                }
                // After an unlink the head's next link is the following cell; after a new head it
                // is that head's successor, so the walk advances in both cases.
                current = head.getLeftCell();
            }
        }

        /**
         * Returns the cell that a new row at the given export level hangs under. For level 0 that
         * is the current level-0 head; otherwise it is the nearest non-null head at a lower level,
         * and the slot of the requested level itself is not checked. When none exists, a fresh
         * cell at level 0 and row 0 is stored as level-0 head and returned, so the result is never
         * null.
         */
        private HtmlCell findLevelHead(int currentLeft)
        {
            int i = currentLeft;
            // check if the lead which we need does exists in the primary position
            if (currentLeft == 0 && this.levelHeads[i] != null)
            {
                return this.levelHeads[i];
            }
            i--;
            while (i >= 0)
            {
                if (this.levelHeads[i] != null)
                {
                    return this.levelHeads[i];
                }
                i--;
            }

            HtmlCell child = new HtmlCell();
            child.setPaddingLeft(0);
            child.setPaddingTop(0);

            this.levelHeads[0] = child;

            return child;
        }

        /**
         * Turns the flat cell chain into a tree of output rows. A cell with a later data row than
         * the previous one starts a new row: the chain is cut before it, the tail cell is
         * remembered per level, and the cell becomes a child of the nearest lower level head. A
         * deeper cell in the same row is also attached as a child. A cell at the same or a
         * shallower level stays chained and, for some section types, also continues every
         * remembered tail at the previous level.
         */
        private void buildRows()
        {
            // One level per group except one, so levels 0 to group count minus 2 are valid.
            this.columnCount = getGroupArray().length - 1;
            this.levelHeads = new HtmlCell[this.columnCount];
            // Tail cells of finished rows, per level, which a later continuation cell may be
            // linked to.
            ObjectList[] lastLevels = new ObjectList[this.columnCount];
            for (int i = 0; i < this.columnCount; i++)
            {
                lastLevels[i] = new ObjectList();
            }

            HtmlCell current = this.firstCell;
            HtmlCell previous = null;
            int previousLeft = -1;
            int previousTop = -1;
            while (current != null)
            {
                int currentLeft = current.getPaddingLeft();
                int currentTop = current.getPaddingTop();
                // Cells with equal level and row should already have been merged; such a cell is
                // only logged and skipped, and keeps its chain link.
                if (currentLeft == previousLeft && currentTop == previousTop)
                {
                    if (BaseUtils.isWarn())
                    {
                        BaseUtils.warning("csv export : level and row coincide " + previousLeft + " : " + previousTop);
                    }
                    previous = current;
                    current = current.getLeftCell();
                    continue;
                }
                else
                {
                    // A later data row starts a new output row.
                    if (currentTop > previousTop)
                    {
                        if (previous != null)
                        {
                            // the end of previous relative
                            previous.setLeftCell(null);

                            // remember the last node which can possibly be the 'head'
                            lastLevels[previous.getPaddingLeft()].addElement(previous);
                            // Clearing the children makes writeRow end this branch at the tail
                            // cell through endRow.
                            previous.setChildren(null);

                            // The new row hangs under the nearest lower level head; a level-1 cell
                            // with a level-0 head present becomes one more child of that head.
                            HtmlCell levelHead = findLevelHead(currentLeft);
                            if (levelHead != null)
                            {
                                if (levelHead.getChildren() == null)
                                {
                                    levelHead.setChildren(new ObjectList());
                                }
                                levelHead.getChildren().addElement(current);
                            }
                            else
                            {
                                BaseUtils.info("csv export : last header null");
                            }

                            // Later deeper cells and later rows at this level find this cell as
                            // their head.
                            this.levelHeads[currentLeft] = current;
                        }
                        // a first section can create a new node with a greater Y
                        else
                        {
                            // The very first cell decides the tree root by its section type. Types
                            // 25 and 28 make it the level-0 head, types 26 and 29 leave levelHeads
                            // unchanged, and any other type gets a suppressed placeholder in front
                            // of it as root.
                            switch (current.getMinWidth())
                            {
                                case 25 :
                                case 28 :
                                    this.levelHeads[0] = current;
                                    break;
                                case 26 :
                                case 29 :
                                    break;
                                default :
                                    // The placeholder becomes firstCell, so writeRows starts from
                                    // it, and being suppressed it writes nothing. It then replaces
                                    // current, so the real first cell is visited next through the
                                    // placeholder's link.
                                    this.firstCell = new HtmlCell();
                                    this.firstCell.setLeftCell(current);
                                    this.firstCell.setPaddingLeft(0);
                                    this.firstCell.setSuppressed(true); // placeholder head, its content is not written
                                    this.levelHeads[0] = this.firstCell;
                                    // inject the column into the list
                                    current = this.firstCell;
                            }
                        }
                    }
                    else
                    {
                        // Same row at a deeper level: the cell opens a branch under the nearest
                        // lower level head and becomes the head of its own level.
                        if (currentLeft > previousLeft)
                        {
                            HtmlCell levelHead = findLevelHead(currentLeft);
                            if (levelHead != null)
                            {
                                if (levelHead.getChildren() == null)
                                {
                                    levelHead.setChildren(new ObjectList());
                                }
                                levelHead.getChildren().addElement(current);
                            }
                            else if (BaseUtils.isWarn())
                            {
                                BaseUtils.warning("csv: last_header==null");
                            }

                            this.levelHeads[currentLeft] = current;
                        }
                        else
                        {
                            // Same row at the same or a shallower level. For section types 26, 29
                            // and 32, the cell continues the row after previous, and every tail
                            // remembered at previous's level is linked to it, so each of those
                            // branches ends with this cell too. Other types are only logged.
                            switch (current.getMinWidth())
                            {
                                case 26 :
                                case 29 :
                                case 32 :
                                    {
                                        if (previous != null)
                                        {
                                            previous.setLeftCell(current);
                                        }
                                        ObjectList lastLeveLNodes = lastLevels[previousLeft];
                                        if (lastLeveLNodes != null)
                                        {
                                            for (int i = 0; i < lastLeveLNodes.size(); i++)
                                            {
                                                HtmlCell lastNode = (HtmlCell)lastLeveLNodes.elementAt(i);
                                                if (lastNode != null)
                                                {
                                                    lastNode.setLeftCell(current);
                                                }
                                            }
                                            // Emptying the list keeps these tails from being
                                            // relinked to a later continuation.
                                            lastLeveLNodes.setSize(0);
                                        }
                                    }
                                    break;
                                default :
                                    if (BaseUtils.isInfo())
                                    {

                                        BaseUtils.info("csv : section type=" + current.getMinWidth());
                                    }
                            }
                        }
                    }
                }
                // previousTop is read after current may have been replaced by the placeholder,
                // while previousLeft comes from the original cell.
                previous = current;
                previousLeft = currentLeft;
                previousTop = current.getPaddingTop();
                current = current.getLeftCell();
            }
        }

        /**
         * Emits the tree from firstCell into buffer; the working buffer collects the text of the
         * line being built.
         */
        private void writeRows(BinaryWriter buffer)
        {
            BinaryWriter currentBuffer = new BinaryWriter();
            writeRow(this.firstCell, currentBuffer, buffer);
        }

        /**
         * Writes the tree depth first, giving one output line per path that ends at a cell with no
         * children and no next link. Each cell's text is appended to the line buffer, and every
         * child receives the prefix written so far. A head A with child chains 1 and 2 gives the
         * lines "A","1" and "A","2" with default quoting and comma delimiter.
         */
        private void writeRow(HtmlCell current, BinaryWriter currentBuffer, BinaryWriter target)
        {
            if (current == null)
            {
                BaseUtils.info("csv error : current cell null");
                return;
            }
            writeCellContent(current, currentBuffer);
            ObjectList children = current.getChildren();
            if (children != null && children.size() > 0)
            {
                for (int i = 0; i < children.size(); i++)
                {
                    BinaryWriter childBuffer;
                    // Children append to their buffer, so every child but the last gets a copy;
                    // sharing one buffer would carry a sibling's text into the next line. The last
                    // child reuses the buffer itself.
                    if (i < children.size() - 1)
                    {
                        childBuffer = new BinaryWriter();
                        currentBuffer.writeTo(childBuffer);
                    }
                    else
                    {
                        childBuffer = currentBuffer;
                    }

                    HtmlCell child = (HtmlCell)children.elementAt(i);
                    if (child == null)
                    {
                        BaseUtils.info("csv error : current cell is null");
                    }
                    else
                    {
                        writeRow(child, childBuffer, target);
                    }
                }
            }
            else
            {
                // A non-null but empty child list is logged, and the cell is then treated as a row
                // continuation.
                if (children != null)
                {
                    BaseUtils.error("csv export no elements found");
                }

                // go next into the horizontal line
                if (current.getLeftCell() != null)
                {
                    // Moving along the chain is recursive as well, so stack depth grows with the
                    // number of cells in a path.
                    writeRow(current.getLeftCell(), currentBuffer, target);
                }
                // fill row with data
                else
                {
                    // With no children and no next cell, the buffered line is complete.
                    endRow(currentBuffer, target);
                }
            }
        }

        /**
         * Writes the finished line without its trailing delimiter, then CR LF; source is the line
         * buffer of the current path.
         */
        private void endRow(BinaryWriter source, BinaryWriter target)
        {
            trimTrailingDelimiter(source).writeTo(target);
            target.write(CAR_RETURN);
            target.write(NEW_LINE);
        }

        /**
         * Suppressed cells, such as the placeholder root, add nothing. Merged heads write their
         * cached buffer instead of their value, so the merged duplicates are emitted as well.
         */
        private void writeCellContent(HtmlCell current, BinaryWriter target)
        {
            if (current == null || current.isSuppressed())
            {
                return;
            }

            if (current.getBuffer() != null)
            {
                current.getBuffer().writeTo(target);
            }
            else
            {
                writeCell(current, target);
            }
        }

        /**
         * Creates the buffer of the cell and writes the cell into it.
         * @param cell the cell to write
         */
        private void createCellBuffer(HtmlCell cell)
        {
            BinaryWriter buffer = new BinaryWriter();
            cell.setBuffer(buffer);
            writeCell(cell, buffer);
        }

        /**
         * Appends one cell for a value of element to the end of the chain. The column index comes
         * from the ColumnSpec that markSection stored in customData; a missing spec gives -1, and
         * such values, like out-of-range indexes, are dropped with a warning. The section's flag
         * for that column is set, so linkCells and collectSection treat the column as used.
         */
        private void addCellValue(Element element, String value)
        {
            int cellIndex = element.customData != null
                ? ((ColumnSpec)element.customData).getColumnIndex() : -1;
            if (cellIndex < 0 || cellIndex >= this.currentElements.length)
            {
                if (BaseUtils.isWarn())
                {
                    BaseUtils.warning("csv invalid index: " + cellIndex);
                }
                return;
            }
            this.currentSection2.flags[cellIndex] = true;
            HtmlCell currentCell = new HtmlCell();
            currentCell.setValue(value);
            currentCell.setMinHeight(cellIndex);
            currentCell.setPaddingLeft(this.rowHeight);
            // Cells created while the data cursor stays on one row share this number, which
            // linkCells, mergeDuplicateCells and buildRows compare.
            currentCell.setPaddingTop(getDataCursor().getRowNumber());
            currentCell.setSection(this.currentSection2);
            currentCell.setMinWidth(this.sectionType);

            // lastCell is null only before the first value, so that cell also becomes the head.
            if (this.lastCell == null)
            {
                this.firstCell = currentCell;
            }
            else
            {
                this.lastCell.setLeftCell(currentCell);
            }

            this.lastCell = currentCell;
        }

        /**
         * Strip the trailing {@link #delimiter} if any.
         * @param writer the buffer trailing character should be removed from.
         * @return the buffer without trailing character.
         */
        private BinaryWriter trimTrailingDelimiter(BinaryWriter writer)
        {
            if (writer == null)
            {
                return new BinaryWriter();
            }
            if (writer.size() == 0)
            {
                return writer;
            }
            if (this.columnWidths == null)
            {
                byte[] buffer = writer.getBuffer();
                int last = writer.size() - 1;
                if (buffer[last] == this.delimiter)
                {
                    writer.setLength(last);
                }
            }
            return writer;
        }

        /**
          * {@inheritDoc}
          */
        @Override
        protected void writePage(boolean isAborted)
        {
            // do nothing
        }

        /**
         * Every renderer marks the page count known, sets page offset 1 and unlimited paper. Only
         * the main renderer then reads the user properties, sets up the encoding and marks the
         * column elements, in that order; markVisibleColumns needs columnWidths to decide whether
         * to create the fixed-width index arrays.
         */
        @Override
        protected void onReportStart() throws ReportException
        {
            setPageCountKnown(true);
            setPageOffset(1);
            setUnlimitedPaper();

            // initialize only for the main report
            if (this.id != 0)
            {
                return;
            }
            try
            {
                Properties userProperties = getEngine().getUserProperties();
                if (userProperties != null)
                {
                    // An empty delimiter property selects a space; a longer value contributes only
                    // its first character.
                    String delimitr = userProperties.getProperty("delimiter");
                    if (delimitr != null)
                    {
                        if (delimitr.length() != 0)
                        {
                            setDelimiter(delimitr.charAt(0));
                        }
                        else
                        {
                            setDelimiter(WHITE_SPACE);
                        }
                    }

                    // An empty quotechar property turns quoting off; otherwise its first character
                    // becomes the quote.
                    String str_quote_charactor = userProperties.getProperty("quotechar");
                    if (str_quote_charactor != null)
                    {
                        if (str_quote_charactor.length() != 0)
                        {
                            setQuoteChar(str_quote_charactor.charAt(0));
                        }
                        else
                        {
                            this.quoting = false;
                        }
                    }

                    // A colswidth value switches the export to fixed-width mode, with each
                    // comma-separated entry giving the width of one output column in order. Empty,
                    // negative or non-numeric entries become -1, meaning the type's default width:
                    // 10, ,abc,-3,5 gives [10,-1,-1,-1,5]. String.split drops trailing empty
                    // entries, so 10,5, yields two widths, while an empty value still yields one
                    // -1 entry.
                    String str = userProperties.getProperty(COLUMN_WIDTHS);
                    if (str != null)
                    {
                        String[] strValues = str.split(COLUMN_WIDTHS_DELIMITER);
                        int length = strValues.length;
                        this.columnWidths = new int[length];
                        for (int i = 0; i < length; i++)
                        {
                            String value = strValues[i].trim();
                            if (value.length() == 0)
                            {
                                this.columnWidths[i] = -1;
                            }
                            else
                            {
                                try
                                {
                                    this.columnWidths[i] = Integer.parseInt(value);
                                    if (this.columnWidths[i] < 0)
                                    {
                                        if (BaseUtils.isError())
                                        {

                                            BaseUtils.error("csv export: fixed column width can not be negative: " + this.columnWidths[i]);
                                        }
                                        this.columnWidths[i] = -1;
                                    }
                                }
                                catch (NumberFormatException e)
                                {
                                    if (BaseUtils.isError())
                                    {

                                        BaseUtils.error("csv export: fixed column width can not be determined from " + value + " : " + e.getMessage());
                                    }
                                    this.columnWidths[i] = -1;
                                }
                            }
                        }
                    }
                }
                else
                {
                    if (BaseUtils.isDebug())
                    {

                        BaseUtils.debug("user properties are not set");
                    }
                }
            }
            catch (Throwable th)
            {
                // Any failure while reading properties is logged, and the export goes on with
                // whatever was set so far.
                BaseUtils.warning("csv export properties could not be set:");
                BaseUtils.printStackTrace(th);
            }

            if (this.columnWidths != null)
            {
                // An IllegalArgumentException from validateWidths is not caught here and ends
                // report start.
                validateWidths(this.columnWidths);
            }
            initEncoding();

            markVisibleColumns();
        }

        @Override
        protected void onRenderStart() throws ReportException
        {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void drawSubreportPage(ReportRenderer sub, Subreport subreport, int nestedRenderID, boolean imageStored, byte[] bytes)
        {
            // do nothing
        }

        /**
         * Builds the whole output at once, for the main renderer only. The order matters:
         * linkCells must add the empty cells before padCells gives them width, and padding must
         * come before mergeDuplicateCells caches cell text in buffers. Merging must also precede
         * buildRows, which expects no neighbouring cells with equal level and row.
         */
        @Override
        protected void onReportFinish() throws ReportException
        {
            // do proper finish for the main only
            if (this.id != 0)
            {
                return;
            }

            BinaryWriter currentBuffer = null;
            BinaryWriter pageBuffer = null;

            linkCells();

            if (this.columnWidths != null)
            {
                padCells(applyFixedWidths(collectColumnTypes()));
            }
            mergeDuplicateCells();

            buildRows();

            pageBuffer = new BinaryWriter();
            writeRows(pageBuffer);

            // write an empty line in case of empty output
            if (pageBuffer.size() == 0)
            {
                // An export without any line still yields one empty line.
                pageBuffer.write(CAR_RETURN);
                pageBuffer.write(NEW_LINE);
            }

            // The complete text is handed over in a single writePageData call.
            writePageData(pageBuffer, 0);
        }

        @Override
        protected void renderPartLayout(RenderBand band, int renderBandStart, int yOffset)
        {
        }

        @Override
        protected void onPartLaidOut(RenderBand band, int renderBandStart)
        {
            // do nothing
        }

        /**
         * The super call runs for every renderer. After it, the main renderer records the section,
         * its elements, its type and its export level, which addCellValue stamps into new cells.
         */
        @Override
        protected void savePreviousFlags(RenderBand band, int sectionStart)
        {
            Section section = band.getSection();
            super.savePreviousFlags(band, sectionStart);

            // do proper initialization for the main only
            if (this.id != 0)
            {
                return;
            }

            setRowHeight(section);

            // begin the process of elements rendering
            this.currentSection2 = section;
            this.currentElements = section.getElements();

            this.sectionType = section.type;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected int layoutPicture(DatabasePicture element)
        {
            // Pictures produce no cell; 0 is returned as their layout end.
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void drawElementSegment(int column, int segment, int offsetY, int x, Element element,
            boolean isFirstSegment)
        {
            // not supported
        }

        /**
         * Adds the formatted value of a field element as one cell and returns the element's
         * bottom, y plus height. Fields with a non-zero text interpretation go through the
         * TextLayouter instead, and their text arrives in paintLayoutBox. paintLayoutBox reads the
         * current element set here.
         */
        @Override
        protected int layoutFieldElement(FieldElement fieldElement, int segment) throws ReportException
        {
            if (fieldElement.getTextInterpretation() != 0)
            {
                setCurrentElement(fieldElement);
                this.formatter.layoutElement(fieldElement, this, true);
                this.formatter.flushElement(fieldElement);
                return fieldElement.y + fieldElement.height;
            }

            String text = null;
            Field field = null;
            Object objValue = null;
            Object printValue = null;

            try
            {
                field = fieldElement.field;
                // Outside a cross-tab the value comes from the data cursor and passes through the
                // manual format formula; inside a cross-tab the element's stored text is used.
                if (!fieldElement.inCrossTab)
                {
                    objValue = getDataCursor().getFieldValue(false, field);
                    objValue = FormulaEvaluator.evaluateObjectStrict(fieldElement.getManualFormatFormula(), objValue, fieldElement.field);
                    if (objValue == null)
                    {
                        text = null;
                    }
                    else if (objValue instanceof String)
                    {
                        text = (String)objValue;
                    }
                    else
                    {
                        text = fieldElement.formatValue(this, objValue);
                    }
                }
                else
                {
                    text = fieldElement.text;
                }
                // string values are compared by their text
                if (field != null && field.type == 12)
                {
                    objValue = text;
                }
            }
            catch (Throwable th)
            {
                // A failure puts the exception message into the cell and reports it to the engine,
                // so the column still gets a value.
                BaseUtils.printStackTrace(th);
                text = String.valueOf(th.getMessage());
                getEngine().setErrorMsg(text);
            }

            // Suppress-if-duplicated hides the value only when it compares equal to the previous
            // value kept in layoutCache. The formula adapter's comparer is used when present,
            // otherwise FormulaCalendar's.
            boolean suppress = fieldElement.evaluateSuppressIfDuplicated(this);
            if (suppress)
            {
                if (getFormulaAdapter() != null)
                {
                    suppress = getFormulaAdapter().getComparer().compareWithPrevious(fieldElement.layoutCache, objValue) == 0;
                }
                else
                {
                    suppress = FormulaCalendar.compareWithPrevious(fieldElement.layoutCache, objValue) == 0;
                }
            }
            if (suppress)
            {
                // A hidden duplicate adds no cell; if the section's column is flagged, linkCells
                // later fills the gap with an empty cell.
                return 0;
            }

            // add the value unless the field is suppressed without a suppress formula
            if (!fieldElement.isSuppress() || fieldElement.suppressFormula != null)
            {
                addCellValue(fieldElement, text);
            }

            return fieldElement.y + fieldElement.height;
        }

        /**
         * Joins all parts of all paragraphs of a text element into one cell value. Type 59 parts
         * use their text, type 60 parts their formatted field value or the exception message, and
         * other parts the word Error; parts that are blank after trimming add nothing. The first
         * part of every paragraph after the first is preceded by a space, so Total: and 42 give
         * Total: 42, while a blank first paragraph still leads to " 42". Without any text no cell
         * is added and y is returned.
         */
        @Override
        protected int layoutText(Text textElement, int segment)
        {
            int i = 0;
            int j = 0;
            int k = 0;
            boolean nextPartAdded = true;

            Paragraph[] paragraphs = textElement.paragraphs;
            for (i = 0; i < paragraphs.length; i++)
            {
                // text part represents a set of text elements which
                // belong to the same paragraph row
                AbstractFontElement[] parts = paragraphs[i].parts;

                boolean isFirstLine = true;
                for (j = 0; j < parts.length; j++)
                {
                    String text = null;
                    Element part = parts[j];
                    switch (part.type)
                    {
                        case 59 :
                            text = part.text;
                            break;
                        case 60 :
                            try
                            {
                                FieldPart fieldPart = (FieldPart)part;
                                text = fieldPart.formatValue(this, getDataCursor()
                                    .getFieldValue(false, part.field));
                            }
                            catch (ReportException e)
                            {
                                text = e.getMessage();
                            }
                            break;
                        default :
                            text = "Error";
                    }

                    if (isFirstLine)
                    {
                        // every paragraph except the first one is separated by a white space
                        if (!nextPartAdded)
                        {
                            this.textBuffer.append(WHITE_SPACE);
                        }
                        else
                        {
                            nextPartAdded = false;
                        }
                        isFirstLine = false;
                    }

                    if (text != null && text.trim().length() != 0)
                    {
                        this.textBuffer.append(text);
                    }
                }
            }
            if (this.textBuffer.length() == 0)
            {
                return textElement.y;
            }
            addCellValue(textElement, this.textBuffer.toString());
            // textBuffer is an instance field, so it is cleared right after use for the next
            // element.
            this.textBuffer.setLength(0);
            return textElement.y + textElement.height;
        }

        @Override
        protected void drawLineSegment(int column, int segment, int offsetY, int x, Line element,
            boolean isFirstSegment)
        {
            // not supported
        }

        @Override
        protected int layoutPicture(Picture pictureElement)
        {
            return 0;
        }

        @Override
        protected int layoutGenericElement(Element element)
        {
            return 0;
        }

        /**
         * Serialize the value.
         * @param source the destination to serialize the value
         * @param text string value
         */
        private void writeEscaped(BinaryWriter source, String text)
        {
            if (text == null)
            {
                return;
            }
            boolean carReturn = false;
            for (int i = 0; i < text.length(); i++)
            {
                char ch = text.charAt(i);
                boolean writeChar = true;
                switch (ch)
                {
                    case '\r' :
                        // a single carriage return is written together with the following character
                        if (carReturn == false)
                        {
                            // carReturn holds back a CR until the next character shows whether it
                            // belongs to a CR LF pair.
                            carReturn = true;
                        }
                        else
                        {
                            // A second CR in a row emits a space for the first one and stays
                            // pending itself.
                            source.write(WHITE_SPACE);
                        }
                        writeChar = false;
                        break;
                    case '\n' :
                        if (carReturn)
                        {
                            carReturn = false;
                        }
                        source.write(WHITE_SPACE);
                        writeChar = false;
                        break;
                    case '\"' :
                        // quotes are doubled
                        if (carReturn)
                        {
                            source.write(WHITE_SPACE);
                            carReturn = false;
                        }
                        // The extra quote is written here, and writeChar stays true so the
                        // character itself follows, making the quote appear twice.
                        source.write('\"');
                        break;
                }

                if (writeChar)
                {
                    if (carReturn)
                    {
                        source.write(WHITE_SPACE);
                        carReturn = false;
                    }
                    if (ch > 0)
                    {
                        source.write(this.encoder.get(ch));
                    }
                }
            }
        }

        /**
         * In delimited mode writes the opening quote, the escaped value, the closing quote and
         * then the delimiter; with quoting off, only the escaped value and the delimiter. A custom
         * quote character is doubled inside the value first, since writeEscaped doubles only
         * double quotes. Fixed-width mode writes neither quotes nor a delimiter, so the padded
         * value alone forms the column, and a null value in delimited mode writes only the
         * delimiter.
         */
        private void writeCell(HtmlCell columnValue, BinaryWriter writer)
        {
            if (columnValue.getValue() != null)
            {
                if (this.quoting && this.columnWidths == null)
                {
                    writer.write(this.quoteChar);
                }
                String value = columnValue.getValue();
                if (this.quoting && this.columnWidths == null && this.quoteChar != '\"')
                {
                    value = value.replace(String.valueOf(this.quoteChar), String.valueOf(this.quoteChar) + this.quoteChar);
                }
                writeEscaped(writer, value);
                if (this.quoting && this.columnWidths == null)
                {
                    writer.write(this.quoteChar);
                }
            }
            if (this.columnWidths == null)
            {
                writer.write(this.delimiter);
            }
        }

        /**
         * Creates the encoder from the encoding user property or, without it, from the
         * file.encoding system property. An unsupported code page falls back to file.encoding and
         * then to Cp1252, and only if that also fails is an IllegalArgumentException thrown. The
         * logged code page is the requested one, even after a fallback.
         */
        private void initEncoding()
        {
            // An existing encoder is kept, so later calls do not reread the property.
            if (this.encoder != null)
            {
                return;
            }
            Properties properties = null;
            try
            {
                properties = getEngine().getUserProperties();
            }
            catch (ReportException e)
            {
                // ignore properties cannot be retrieved
            }
            String defaultCodePage = System.getProperty("file.encoding");
            String codePage = defaultCodePage;
            if (properties != null)
            {
                codePage = properties.getProperty("encoding", defaultCodePage);
            }
            try
            {
                this.encoder = new CharEncoding(codePage);
            }
            catch (UnsupportedEncodingException e1)
            {
                BaseUtils.error("csv export: code page is not supported: " + codePage);
                try
                {
                    this.encoder = new CharEncoding(defaultCodePage);
                }
                catch (UnsupportedEncodingException e2)
                {
                    BaseUtils.error("csv export: code page is not supported: " + defaultCodePage);
                    try
                    {
                        this.encoder = new CharEncoding(DEFAULT_CODE_PAGE);
                    }
                    catch (UnsupportedEncodingException e3)
                    {
                        // we can't recover here
                        throw new IllegalArgumentException("default code page " + DEFAULT_CODE_PAGE + " id not supported");
                    }
                }
            }
            if (BaseUtils.isInfo())
            {
                BaseUtils.info("csv export: code page = " + codePage);
            }
        }

        @Override
        protected RenderMark createRenderState()
        {
            return new SavedState();
        }

        @Override
        protected void afterSaveTransaction(RenderMark state)
        {
            SavedState savedState = (SavedState)state;
            savedState.savedLength = this.outputData.size();
        }

        /**
         * A saved length beyond the current size means the bytes were already discarded and cannot
         * be brought back, so it throws.
         */
        @Override
        protected void afterRestoreTransaction(RenderMark state)
        {
            SavedState savedState = (SavedState)state;
            if (savedState.savedLength > this.outputData.size())
            {
                throw new RuntimeException("restore impossible, data lost");
            }
            this.outputData.setLength(savedState.savedLength);
        }

        @Override
        protected boolean canRestore()
        {
            return false;
        }

        /**
         * Determine for all the cells which ones will be visible on export.
         */
        private void markVisibleColumns()
        {
            int index = 0;
            int columnNumber = 0;
            for (int i = 0; i < getGroupArray().length; i++)
            {
                Group g = getGroupArray()[i];
                if (i <= 1 || (i >= getGroupArray().length - 1 || (g.getField() != null && g.header != null)))
                {
                    columnNumber = markArea(i, g.header, index, columnNumber);
                }
            }
            // footers in reverse order
            for (int i = getGroupArray().length - 2; i >= 0; i--)
            {
                Group g = getGroupArray()[i];
                if (i <= 1 || (g.getField() != null && g.footer != null))
                {
                    columnNumber = markArea(i, g.footer, index, columnNumber);
                }
            }
        }

        /**
         * Marks each section of an area unless the area or the section is suppressed without a
         * suppress formula; a formula counts as possibly visible. The returned value adds up the
         * marked sections' heights, and index is passed on unchanged.
         */
        private int markArea(int areaType, Area area, int index, int columnNumber)
        {
            int i;
            if (!area.evaluateSuppress(this) || area.getSuppressFormula() != null)
            {
                Section s;
                for (i = 0; i < area.sections.length; i++)
                {
                    s = area.sections[i];
                    if (!s.isSuppress() || s.getSuppressFormula() != null)
                    {
                        columnNumber += markSection(areaType, s, index, columnNumber);
                    }
                }
            }
            return columnNumber;
        }

        /**
         * Aligns the section's elements vertically, resets its column flags to all false and, in
         * fixed-width mode, creates its -1 filled index array. A ColumnSpec is stored in every
         * element not suppressed without a formula. Field elements take their field's value type,
         * while type 35 elements and fields without a field object keep 11. Other element types
         * get no ColumnSpec, so addCellValue drops their values. Returns the section height.
         */
        private int markSection(int areaType, Section s, int index, int columnNumber)
        {
            s.alignElements(ACCURACY_V);
            Element[] elements = s.getElements();
            if (elements.length > 0)
            {
                s.flags = new boolean[elements.length];
                if (this.columnWidths != null)
                {
                    // init values
                    int[] spaces = new int[elements.length];
                    for (int j = 0; j < spaces.length; j++)
                    {
                        spaces[j] = -1;
                    }
                    this.sectionColumnWidths.put(s, spaces);
                }
            }
            for (int i = 0; i < elements.length; i++)
            {
                Element element = elements[i];
                if (element.evaluateSuppress(this) && element.getSuppressFormula() == null)
                {
                    continue;
                }

                int columnType = 11;
                int type = element.type;
                switch (type)
                {
                    case 36 :
                        FieldElement fe = (FieldElement)element;
                        Field field = fe.getField();
                        if (field != null)
                        {
                            columnType = field.getValueType();
                            // Value types 6 and 7 are refined by the number format. Format 6 gives
                            // 7, format 2 gives 7 only with a currency symbol and otherwise keeps
                            // the field's type, and any other format gives 6.
                            if (columnType == 6 || columnType == 7)
                            {
                                // refine the numeric type by the number format and the currency symbol
                                int numberFormatType = fe.getNumberFormatType();
                                if (numberFormatType == 6)
                                {
                                    columnType = 7;
                                }
                                else if (numberFormatType == 2)
                                {
                                    if (fe.getCurrencySymbolType() != 0)
                                    {
                                        columnType = 7;
                                    }
                                }
                                else
                                {
                                    columnType = 6;
                                }
                            }
                            else if (columnType == -1)
                            {
                                // Type -1 is only logged; the -1 is stored, and toColumnType later
                                // maps it to the default width 8.
                                BaseUtils.error("csv export: can not determine cvalue type: string will be taken");
                            }
                        }

                        break;
                    case 35 :
                        break;
                    default :
                        BaseUtils.error("csv export: invalid type: " + type);
                        // continue skips creating the ColumnSpec, leaving customData as it was.
                        continue;
                }
                element.customData = new ColumnSpec(i, columnType);
            }
            return s.height;
        }

        @Override
        public boolean hasGroupTree()
        {
            return false;
        }

        @Override
        protected boolean evaluateValueElement(AbstractValueElement element)
        {
            return true;
        }

        @Override
        protected int layoutCrossTab(CrossTab crossTabElement, int segment)
        {
            return 0;
        }

        @Override
        protected void onBeginPage(BinaryWriter buffer)
        {
            // do nothing
        }

        @Override
        protected void renderWatermark(BinaryWriter writer)
        {
            // not implemented
        }

        private void setDelimiter(char c)
        {
            this.delimiter = c;
        }

        private void setQuoteChar(char c)
        {
            this.quoteChar = c;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void paintLayoutBox(LayoutChunk layoutChunk, int x, int y, int width)
        {
            // For chunks whose base width is 1, the chunk is cast to LayoutTextElement and its
            // text is added as a cell of the current element, which layoutFieldElement sets before
            // running the TextLayouter. Several such chunks give cells with equal level and row,
            // which mergeDuplicateCells later joins into one.
            if (layoutChunk.getBaseWidth() == 1)
            {
                LayoutTextElement textb = (LayoutTextElement)layoutChunk;
                addCellValue(getCurrentElement(), textb.getText());
            }
        }

        /**
         * Numbers the physical output columns for fixed-width mode and returns each column's
         * default width, in column order. Sections are visited as headers of groups 1 and 0, then
         * headers of the remaining groups under the same rule as markVisibleColumns, then footers
         * from the second-last group down. Every flagged element gets the next column number, and
         * a mismatch between list size and last column number throws a RuntimeException.
         */
        private List<Integer> collectColumnTypes()
        {
            List<Integer> result = new ArrayList<Integer>();

            int lastIndex = -1;

            for (int i = 1; i >= 0; i--)
            {
                Group g = getGroupArray()[i];
                lastIndex = collectArea(i, g.header, lastIndex, result);
            }

            for (int i = 2; i < getGroupArray().length; i++)
            {
                Group g = getGroupArray()[i];
                if (i >= getGroupArray().length - 1 || (g.getField() != null && g.header != null))
                {
                    lastIndex = collectArea(i, g.header, lastIndex, result);
                }
            }

            // footers in reverse order
            for (int i = getGroupArray().length - 2; i >= 0; i--)
            {
                Group g = getGroupArray()[i];
                if (i <= 1 || (g.getField() != null && g.footer != null))
                {
                    lastIndex = collectArea(i, g.footer, lastIndex, result);
                }
            }

            if (result.size() != lastIndex + 1)
            {
                throw new RuntimeException("invalid number of element found");
            }

            return result;
        }

        /**
         * Replaces each column's default width with the user width at the same position unless
         * that width is -1. Extra user widths are ignored and later columns keep their defaults:
         * defaults [10,8,21] with user widths [5,-1] give [5,8,21].
         */
        private int[] applyFixedWidths(List<Integer> actualWidths)
        {
            int[] values = new int[actualWidths.size()];
            for (int i = 0; i < values.length; i++)
            {
                values[i] = actualWidths.get(i).intValue();
            }

            int smallerCount = Math.min(values.length, this.columnWidths.length);
            for (int i = 0; i < smallerCount; i++)
            {
                if (this.columnWidths[i] != -1)
                {
                    values[i] = this.columnWidths[i];
                }
            }
            return values;
        }

        /**
         * Skips an area or a section that is suppressed without a suppress formula and numbers the
         * rest, passing lastIndex from one section to the next.
         */
        private int collectArea(int areaType, Area area, int lastIndex, List<Integer> collectTo)
        {
            int i;
            if (area.isSuppress() && area.getSuppressFormula() == null)
            {
                return lastIndex;
            }
            for (i = 0; i < area.sections.length; i++)
            {
                Section s = area.sections[i];
                if (s.isSuppress() && s.getSuppressFormula() == null)
                {
                    continue;
                }
                lastIndex = collectSection(areaType, s, lastIndex, collectTo);
            }
            return lastIndex;
        }

        /**
         * Assigns consecutive column numbers after lastIndex to the flagged elements of a section,
         * storing each in the section's index array and appending its default width. Sections
         * without elements, without any flagged element or without an index array add nothing.
         * With lastIndex 2 and flags [T,F,T], the array becomes [3,-1,4], two widths are added and
         * 4 is returned.
         */
        private int collectSection(int areaType, Section s, int lastIndex, List<Integer> collectTo)
        {
            Element[] elements = s.getElements();
            if (elements.length == 0)
            {
                return lastIndex;
            }
            if (s.flags == null)
            {
                BaseUtils.error("csv export: visible elements not defined");
            }
            boolean isVisible = false;
            for (int i = 0; i < s.flags.length; i++)
            {
                if (s.flags[i])
                {
                    isVisible = true;
                    break;
                }
            }
            if (!isVisible)
            {
                return lastIndex;
            }

            int[] indexes = this.sectionColumnWidths.get(s);
            if (indexes == null)
            {
                return lastIndex;
            }

            int result = 0;
            for (int i = 0; i < s.flags.length; i++)
            {
                if (!s.flags[i])
                {
                    // this column will be suppressed
                    continue;
                }
                result++;
                indexes[i] = lastIndex + result;
                collectTo.add(toColumnType(((ColumnSpec)elements[i].customData).getValueType()));
            }
            return lastIndex + result;
        }

        /**
         * Gives every cell the width of its physical column. The section's index array maps the
         * cell's column index to a column, whose width comes from physicalColumnWidth; a column
         * number outside that array is logged and width 11 is used. Cells without a value, such as
         * those added by linkCells, become that many spaces, while others go through padToLength.
         */
        private void padCells(int[] physicalColumnWidth)
        {
            if (physicalColumnWidth == null)
            {
                return;
            }
            HtmlCell c = this.firstCell;
            int[] indexes = null;
            Section previousSection = null;
            while (c != null)
            {
                // The index array is looked up again only when a cell's section differs from the
                // previous cell's.
                if (c.getSection() != previousSection)
                {
                    previousSection = c.getSection();
                    indexes = this.sectionColumnWidths.get(previousSection);
                }

                int index = indexes[c.getMinHeight()];
                int maxWidth;
                if (index < physicalColumnWidth.length)
                {
                    maxWidth = physicalColumnWidth[index];
                }
                else
                {
                    BaseUtils.error("csv export: invalid index: " + index + ">=" + physicalColumnWidth.length);
                    maxWidth = toColumnType(11);
                }

                if (c.getValue() == null)
                {
                    final char[] spaces = new char[maxWidth];
                    for (int i = 0; i < spaces.length; i++)
                    {
                        spaces[i] = WHITE_SPACE;
                    }
                    c.setValue(new String(spaces));
                }
                else
                {
                    c.padToLength(maxWidth);
                }
                c = c.getLeftCell();
            }
        }

        /**
         * Returns the default column width in characters for a value type.
         * @param fieldType the value type
         * @return the default width
         */
        static int toColumnType(int fieldType)
        {
            int columnType;
            // A type not listed, including the -1 that markSection may store, falls to the default
            // width of 8; type 15, for example, gets 21 characters.
            switch (fieldType)
            {
                case 6 :
                    columnType = 10;
                    break;
                case 7 :
                    columnType = 11;
                    break;
                case 8 :
                    columnType = 6;
                    break;
                case 9 :
                    columnType = 11;
                    break;
                case 10 :
                    columnType = 9;
                    break;
                case 15 :
                    columnType = 21;
                    break;
                default :
                    columnType = 8;
            }
            return columnType;
        }

        /**
         * Sums every width other than -1 and rejects totals above MAX_DEFAULT_TOTAL_WIDTH. Widths
         * [20000,-1,13000] total 33000 and throw, while a total of exactly 32768 passes.
         */
        static void validateWidths(int[] values) throws IllegalArgumentException
        {
            int total = 0;
            for (int i = 0; i < values.length; i++)
            {
                if (values[i] != -1)
                {
                    total += values[i];
                }
            }
            if (total > MAX_DEFAULT_TOTAL_WIDTH)
            {
                throw new IllegalArgumentException("The total width of "
                        + "fixed-width columns is greater then 32K: " + total + " characters");
            }
        }

}
