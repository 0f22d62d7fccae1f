/*
 * Lays out report text and field elements as spreadsheet cells and builds the shared string table
 * those cells refer to. layoutFieldElement reads a field value, picks a cell type (number, date,
 * time, date-time, boolean or text) and skips suppressed or repeated values. For non-text values
 * it then builds a NumericEntry with format, font, background and borders, while text goes to
 * layoutTextElement. addSharedString appends new strings to recordBuffer, opens continuation
 * records at 8224 data bytes, reuses identical earlier entries and notes the position of every
 * eighth entry. writeRowOffsets must run last: it patches the counts and emits the table plus its
 * offset index; savePreviousFlags sets per-band row offset, cross-tab coordinates, outline level
 * and group name.
 */
package com.inet.report;

import com.inet.lib.list.IntArrayList;
import com.inet.lib.list.IntList;
import com.inet.lib.list.StringList;
import com.inet.report.formula.FormulaCalendar;
import com.inet.report.renderer.BorderUtil;
import com.inet.report.renderer.ScalingAttributes;
import com.inet.report.renderer.base.RenderBand;
import com.inet.report.util.BinaryWriter;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

class XlsFormatContext extends ExportRenderer {

    /**
     * Both this and cellsSingle must be true for layoutFieldElement to mark a new numeric cell as
     * spanned.
     */
    private boolean cellsMerged;
    private boolean cellsSingle;

    /**
     * Static, so one value is shared by every instance; initCurrencyFormat only sets it to true,
     * depending on where the locale puts the currency symbol relative to the minus sign.
     */
    static boolean currencyNeedsBrackets=false;

    private int columnIndex;

    boolean exportCrossTab = false;
    private String currencySymbol = ""; //$NON-NLS-1$
    private int currencyDigits = 0;
    private int columnSpan = 1;
    private int borderRight = 3;
    private int outlineLevel;

    private transient boolean colSpanFlag;

    /**
     * Replaced on every savePreviousFlags call by the result of getContainerSizes.
     */
    private int[] colBorders = new int[3];

    private boolean firstGroupAsSheets;
    private boolean dirty = false;

    /**
     * One instance reused for every numeric cell: layoutFieldElement overwrites its borders each
     * time just before applyBorders reads them.
     */
    private transient CellStyle borderPainter = new CellStyle();

    private int rowOffset;
    /**
     * Shared string table under construction, made of one or more records, each starting with a
     * 4-byte header whose length field is patched once the record's size is known.
     */
    private BinaryWriter recordBuffer;
    /**
     * Hash of each unique entry's text in table order, so its size is both the unique-entry count
     * and the index the next new entry gets.
     */
    private IntList sstOffsets;
    /**
     * Font entries of each unique table entry, or null when it had none; compared by
     * findStringIndex.
     */
    private IntArrayList sstSizes;
    /**
     * Full text of each unique entry, used to confirm a hash match.
     */
    private List<String> sstStrings = new ArrayList<String>();
    /**
     * Counts every addSharedString call on the root renderer, reused entries included;
     * writeRowOffsets stores it at offset 4 of the table header.
     */
    private int lastRowBottom = 0;
    /**
     * Buffer position of every eighth unique entry (0, 8, 16, ...), paired by index with
     * recordStartOffsets for the offset index.
     */
    private IntList recordOffsets;
    /**
     * Start position of the record holding the entry at the same index of recordOffsets.
     */
    private IntList recordStartOffsets;
    /**
     * Buffer position where the current record's 4-byte header begins.
     */
    private int maxRow;
    /**
     * Data bytes used in the current record: buffer size minus maxRow minus the 4-byte header,
     * recomputed after each write.
     */
    private int maxCol;
    /**
     * Reused buffer holding the concatenated parts of the string being added.
     */
    private StringBuffer formulaBuffer;
    private int currentY;
    private transient int fontAscent;
    /**
     * Vertical offset of the current band, added to each element's y by setRowTop.
     */
    private int currentRowOffset;
    /**
     * Height handed to the next numeric cell when hasPendingImageHeight reports one, then reset to
     * 0.
     */
    private int imageRowHeight;

    /**
     * Node of a singly linked chain that can also point back to a parent node.
     */
    static class RowNode {
        private int y;
        private int index;
        private int depth;
        private int depthLevel;
        private int endCol;

        private RowNode parent;

        private RowNode next;

        RowNode(int y) {
            this.y = y;
        }

        RowNode(int y, RowNode parent) {
            this(y);
            this.parent = parent;
        }

        RowNode getParent() {
            return parent;
        }

        /**
         * Walks recursively to the last node and links the new one there, so cost and recursion
         * depth grow with the chain length.
         */
        void append2(RowNode next2) {
            if (this.next == null) {
                this.next = next2;
            } else {
                this.next.append2(next2);
            }
        }

    }

    /**
     * Recreated by savePreviousFlags for each band at that band's row offset.
     */
    private transient MergedCell currentSection4;

    /**
     * Both constructors pass 2 to ExcelCell; the short one takes int positions and passes no link
     * prefix and no image flag.
     */
    class MergedCell extends ExcelCell {

        MergedCell(CellFormat cellFormat, int border, int cellIndex, int yAbs, int column, int rowSpan) {
            super( cellFormat, border, cellIndex,  yAbs,  column,  rowSpan, 2, null, false);
        }

        MergedCell(CellFormat cellFormat, int border, int cellIndex, int yAbs, RowNode column,
                RowNode rowSpan, String uriPrefix, boolean isImage) {
            super( cellFormat, border, cellIndex,  yAbs,  column,  rowSpan, 2, uriPrefix, isImage);
        }

    }

    class CellFormat {

        private int fontIndex;
        private boolean bold;
        private int ascent;
        private int alignment;
        private int fontSize;

        /**
         * The fields are filled from arguments that differ from their names: fontIndex takes the
         * text rotation, fontSize takes the alignment argument, ascent takes the font index, and
         * alignment takes the value format index. leftCount, the thousands-group count in
         * layoutFieldElement, only feeds that format index.
         */
        CellFormat(AbstractFontElement element, int type, int alignment, int leftCount) {
            fontIndex = TextPropertiesUtil.textRotationOf((TextProperties) element);
            fontSize = alignment;
            ascent = XlsFormatContext.this.getFontIndex(element);
            // type 11 is plain text and needs no value format
            this.alignment = type == 11 ? 0
                    : XlsFormatContext.this.getValueXfIndex((AbstractValueElement) element, type, leftCount);
        }

        CellFormat(int fontSize, int fontIndex, int ascent, int alignment) {
            this.fontIndex = fontIndex;
            this.fontSize = fontSize;
            this.ascent = ascent;
            this.alignment = alignment;
        }

    }

    static class ColumnSpans {

        private boolean started = false;
        private boolean closed = false;
        private int count;
        private int[] spans;
        private int[] spanStarts;
        private int[] merges;
        private int[] mergeStarts;
        private int x1;
        private int y1;
        private int x2;
        private int y2;

        /**
         * Resets the arrays for the given number of entries, growing them if needed.
         */
        private void init(int count) {
            // Arrays are reallocated only when too short, so they may be longer than count, which
            // marks how many entries are valid.
            if (spans == null || spans.length < count) {
                spans = new int[count];
                spanStarts = new int[count];
                merges = new int[count];
                mergeStarts = new int[count];
            }
            for (int i = 0; i < count; i++) {
                spans[i] = 0;
                spanStarts[i] = -1;
                merges[i] = 0;
                mergeStarts[i] = -1;
            }
            this.count = count;
        }
    }

    private static class CellInfo {

        private int row = -1;
        private int column;
        private int endPosition;
        private int columnSpan;

        CellInfo(int row, int column) {
            this.row = row;
            this.column = column;
        }

    }


    /**
     * Derives the currency symbol, digit count, borderRight, columnSpan and currencyNeedsBrackets
     * from the locale's negative currency prefix and suffix. A cast failure happens before any
     * field is assigned, so every field keeps its earlier value; the error is only logged in debug
     * mode.
     */
    private void initCurrencyFormat() {
        try {
            DecimalFormat currencyFormat = (DecimalFormat)NumberFormat.getCurrencyInstance(locale);
            DecimalFormatSymbols symbols = currencyFormat.getDecimalFormatSymbols();
            currencySymbol = symbols.getCurrencySymbol();
            currencyDigits = currencyFormat.getMaximumFractionDigits();
            char minusSign = symbols.getMinusSign();
            String patternP = currencyFormat.getNegativePrefix();
            String patternN = currencyFormat.getNegativeSuffix();
            // Default code before the checks; columnSpan is not reset here and keeps any earlier
            // value when no branch sets it.
            borderRight = 3;
            int idxCurrencyP = patternP.indexOf(currencySymbol);
            int idxCurrencyN = patternN.indexOf(currencySymbol);
            int idxMinusP = patternP.indexOf(minusSign);
            int idxMinusN = patternN.indexOf(minusSign);
            int idxBracketP = patternP.indexOf('(');
            int idxBracketN = patternN.indexOf(')');
            // Example: a prefix "-$" puts the minus at 0 and the symbol at 1, giving borderRight
            // 1; a prefix "$-" gives 0.
            if (idxMinusP != -1 || idxMinusN != -1) {
                if (idxCurrencyP != -1) {
                    if (idxMinusP != -1) {
                        if (idxCurrencyP < idxMinusP) {
                            borderRight = 0;
                        } else {
                            borderRight = 1;
                        }
                    } else {
                        borderRight = 0;
                    }
                } else if (idxMinusP != -1) {
                    if (idxCurrencyN > 0) {
                        currencyNeedsBrackets = true;
                    }
                } else {
                    // Minus only in the suffix: suffix "-$" has minus at 0 before symbol at 1,
                    // giving borderRight 2 and span 2; "- $" puts the symbol two places on, which
                    // also sets brackets. No symbol at all gives -1 and changes nothing.
                    if (idxMinusN < idxCurrencyN) {
                        borderRight = 2;
                        if (idxCurrencyN > (idxMinusN + 1)) {
                            currencyNeedsBrackets = true;
                        }
                        columnSpan = 2;
                    }
                }
            } else if (idxBracketP != -1 && idxBracketN != -1) {
                if (idxCurrencyP != -1) {
                    borderRight = 1;
                } else {
                    borderRight = 3;
                }
                columnSpan = 3;
            }
        } catch (Throwable e) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("xls export: cannot cast in decimal format"); //$NON-NLS-1$
            }
        }
    }



    //------------------------------------------------- ExportRenderer ------------------------------------
    @Override
    protected int layoutText(Text element, int curX) throws ReportException {
        setRowTop(element);
        // Text elements clear colSpanFlag, while layoutFieldElement sets it.
        colSpanFlag = false;
        return layoutTextElement(element, curX, 0, true);
    }

    /**
     * Writes the header of the shared string table record.
     */
    private void writeEmptyTable() {
        // Record id, then a zero length that closeRecord or startNewRecord later patches at the
        // record start plus 2.
        recordBuffer.writeShort(252);
        recordBuffer.writeShort(0);
        // Placeholder later set by writeRowOffsets to the total number of addSharedString calls.
        recordBuffer.writeInt(0);

        // Placeholder later set to the number of unique entries.
        recordBuffer.writeInt(0);
    }

    /**
     * Finishes the shared string table and writes it, followed by its offset index, to the given writer.
     * @param cir the target writer
     */
    void writeRowOffsets(BinaryWriter cir) {
        // An empty buffer means no string was ever added, so neither the table nor its index is
        // written.
        if (recordBuffer.size() == 0) {
            return; // for empty tables
        }
        // Patches the length of the last record, still open, before the buffer is copied.
        closeRecord();

        int offsetEntries = recordOffsets.size();

        recordBuffer.setInt(lastRowBottom, 4);
        int basePos=sstOffsets.size();
        recordBuffer.setInt(basePos, 8);

        // Entry positions were recorded relative to recordBuffer; adding the writer's current size
        // makes them absolute positions in cir.
        int base = cir.size();
        recordBuffer.writeTo(cir);
        // The first index record fits 1027 entries of 8 bytes plus a 2-byte bucket field (8218
        // bytes); each continuation holds up to 1028 entries (8224 bytes). Example: 2000 entries
        // give 1027, then a continuation of 973 entries with length 7784.
        int rowsToWrite = Math.min(1027, offsetEntries);
        int rowsDone = 0;
        cir.writeShort(255);
        cir.writeShort(rowsToWrite * 8 + 2);
        // Matches addSharedString, which records one position per 8 unique entries.
        cir.writeShort(8);
        while (offsetEntries > 0) {
            for (int rows = rowsDone; rows < rowsDone + rowsToWrite; rows++) {
                int loc = recordOffsets.elementAt(rows);
                // Distance from the record start to the entry; a non-positive value is logged and
                // ends writing with the index incomplete.
                int off = loc - recordStartOffsets.elementAt(rows);
                if (off <= 0) {
                    BaseUtils.error("XLS : offset loc<=0");//$NON-NLS-1$
                    return;
                }

                cir.writeInt(loc+base);
                cir.writeShort(off);
                // Each entry holds the absolute position, the in-record offset and a zero short, 8
                // bytes in all.
                cir.writeShort(0);
            }
            if (rowsToWrite >= offsetEntries) {
                return;
            }
            offsetEntries -= rowsToWrite;
            rowsDone += rowsToWrite;
            rowsToWrite = Math.min(1028, offsetEntries);
            // Continuation record for the remaining entries; unlike the first it carries no bucket
            // field, hence no extra 2 bytes.
            cir.writeShort(60);
            cir.writeShort(rowsToWrite * 8);
        }
    }


    /**
     * Register a SST string
     *
     * @param str  string entries
     * @param fontSizes  font sizes for every string part, null or empty-list when font sizes are same
     * @param unicoded true if the string is known to need the unicode format
     * @return the SST index
     */
    private int addSharedString(StringList str, IntList fontSizes, boolean unicoded) {
        // Only the root renderer (id 0) owns the table; others forward to their parent so all
        // cells share one set of indexes.
        if (id != 0) {
            return ((XlsFormatContext)getParentRenderer()).addSharedString(str, fontSizes, unicoded);
        }
        int index = -1;

        int strSegments = str.size();
        int fontSegments = fontSizes == null ? 0 : fontSizes.size();

        // Expects parts = font entries + 1, since each font entry marks where the next part
        // starts. On mismatch only the counts are trimmed: 3 parts with 5 fonts keep 3 parts and 2
        // fonts; 5 parts with 1 font keep 2 parts and 1 font.
        if (strSegments != fontSegments + 1 && strSegments != 0) {
            BaseUtils.error("excel export: fonts count: "+fontSegments+";  texts count: "+strSegments);//$NON-NLS-1$ //$NON-NLS-2$
            strSegments = Math.min(strSegments, fontSegments + 1);
            fontSegments = strSegments - 1;
        }
        // Over 127 parts: the list is cut to 127 and the font list to 126 entries; the labelled
        // loop body runs once.
        if (str.size() > 0x7f) {
            strSegments = 0x7f;
            str.setSize(strSegments);
            stringList: do {
                 fontSegments = 0x7e;
                 if (fontSizes != null) {
                     fontSizes.setSize(fontSegments);
                 }
                 break;
            } while (true);
        }

        boolean wide = unicoded;
        // Runs before concatenation and hashing, so texts differing only in CR/LF pairs can map to
        // the same entry.
        normalizeNewlines(str);

        if (formulaBuffer == null) {
            formulaBuffer = new StringBuffer();
        } else {
            formulaBuffer.setLength(0);
        }
        // Only the first strSegments parts count, matching the trimmed counts above.
        for (int s=0;s< strSegments;s++) {
            String ss = str.elementAt(s);
            formulaBuffer.append(ss);
        }
        int hashCode = formulaBuffer.toString().hashCode();
        lastRowBottom++;

        // The first string added also writes the table header; the lookup is skipped since nothing
        // is stored yet.
        if (recordBuffer.size() == 0) {
            writeEmptyTable();
        } else {
            // A match needs the same text and the same font sizes. The total counter above
            // has already counted this use.
            index = findStringIndex(hashCode, fontSizes);
            if (index != -1) {
                return index;
            }
        }
        // Two-byte characters are used if the caller asked for them or any counted part has a
        // character above 255.
        for (int s = 0; s < strSegments; s++) {
            if (wide) {
                break;
            }
            String s1 = str.elementAt(s);
            wide = hasWideChar(s1);
        }
        // Flag 8 appears only with more than one part, which after the trimming above implies at
        // least one font entry; flag 1 marks two-byte characters.
        int flags=strSegments > 1 ? 8 : 0;
        if (wide) {
            flags += 1;
        }
        int needed = formulaBuffer.length();
        int max = 0; // bytes left in the current record
        int write = 0; // position of the next char to write


        // Runs at least once, so even an empty string gets its length and flags. Each pass fills
        // the current record; if characters remain, the next pass opens a continuation record.
        while (needed > 0 || write == 0){
            int len;
            int head = 3;

            if (write == 0) {
                // head is this pass's header bytes (3 or 5 on the first pass, the 1 flag byte
                // later) plus 2 for one two-byte character, so a header is never left at a record
                // end with no room for text.
                head +=2 + (fontSegments > 0 ? 2 : 0);
            }

            maxCol = recordBuffer.size() - maxRow - 4;
            if (head > 8224 - maxCol) {
                startNewRecord();
            }
            if (write == 0) { // first loop
                index = sstOffsets.size();
                // Every eighth unique entry (index 0, 8, 16, ...) has its position and its
                // record's start recorded for the offset index.
                if ((index % 8) == 0) {

                    recordOffsets.addElement(recordBuffer.size());

                    recordStartOffsets.addElement(maxRow);
                }
                recordBuffer.writeShort(needed);
                recordBuffer.write(flags);
                // An empty string ends here: no run count and no characters are written.
                if (needed == 0) {
                    break;
                }
                if (fontSegments > 0) {
                    recordBuffer.writeShort(fontSegments);
                }
            } else {
                // Later passes repeat only bit 1 of the flags before the next characters.
                recordBuffer.write(flags & 1);
            }
            maxCol = recordBuffer.size() - maxRow - 4;
            max = 8224 - maxCol;
            // Characters that fit: with 8000 bytes used, 224 remain, giving 112 two-byte or 224
            // one-byte characters.
            len = Math.min(needed, wide ? max / 2 : max);
            writeChars(recordBuffer, formulaBuffer, write, len, wide);

            write += len;
            needed -= len;
        }
        int tt = 0;
        int sc = 0;
        // Font runs are 4 bytes each: the character offset where the next part starts and its font
        // entry. Example: parts "ab", "cde", "f" with entries 5 and 7 give runs (2, 5) and (5, 7).
        while (fontSegments > 0) {
            maxCol = recordBuffer.size() - maxRow - 4;
            // With fewer than 4 bytes free rtot is 0 and every remaining run moves to the new
            // record.
            int rtot = Math.min(fontSegments, (8224 - maxCol) / 4);
            for (int c = 0; c < rtot; c++) {
                int len = str.elementAt(c + tt).length();
                sc += len;
                recordBuffer.writeShort(sc);
                recordBuffer.writeShort(fontSizes.elementAt(c + tt));
            }
            maxCol = recordBuffer.size() - maxRow - 4;
            if (fontSegments > rtot) {
                startNewRecord();
            }
            fontSegments -= rtot;
            tt += rtot;
        }
        // The entry becomes visible to lookups only after all its bytes are written; its index is
        // the size taken on the first pass.
        sstOffsets.addElement(hashCode);
        sstStrings.add(formulaBuffer.toString());

        if(fontSizes==null || fontSizes.size()==0){
            sstSizes.addElement(null);
        }else{
            sstSizes.addElement(fontSizes.toArray());
        }
        maxCol = recordBuffer.size() - maxRow - 4;
        return index;
    }

    /**
     * setup new XLS record
     */
    private void startNewRecord() {
        // Writes the finished record's data length into its header, then opens a continuation
        // record whose 8224 length is provisional until the next patch.
        recordBuffer.setShort(maxCol, maxRow + 2);
        maxRow = recordBuffer.size();
        recordBuffer.writeShort(60); // continue record
        recordBuffer.writeShort(8224);
        maxCol = 0;
    }

    /**
     * Find the SST entry index for a string if string exists
     */
    private int findStringIndex(int strHash, IntList fontSizes) {
        // Linear scan: the hash filters candidates, the stored text confirms them, and font
        // entries must match in count and value. The text compared is formulaBuffer, so it must be
        // filled before this call.
        for (int d = 0; d < sstOffsets.size(); d++) {
            if (strHash == sstOffsets.elementAt(d) && formulaBuffer.toString().equals(sstStrings.get(d))) {
                int[] fontArraySizes = sstSizes.elementAt(d);
                if(fontSizes==null){
                    if(fontArraySizes== null){
                        return d;
                    }
                }else{
                    if(fontArraySizes!=null && fontSizes.size()==fontArraySizes.length){
                        int j = 0;
                        while (j < fontArraySizes.length) {
                            if (fontSizes.elementAt(j)!= fontArraySizes[j]) {
                                break;
                            }
                            j++;
                        }
                        if (j == fontArraySizes.length) {
                            return d;
                        }
                    }
                }

            }
        }
        return -1;
    }

    /**
     * Writes String characters in to .xls
     *
     * @param b the target writer
     * @param s the characters to write
     * @param startIndex position
     * @param len length
     * @param wide true to write each char with two bytes
     */
    private void writeChars(BinaryWriter b, StringBuffer s, int startIndex, int len, boolean wide) {
        // Wide mode writes each char as a short; otherwise each char goes through write, the mode
        // addSharedString picks only when no character exceeds 255 and unicode was not requested.
        for (int index = startIndex; index < startIndex + len; index++) {
            char c = s.charAt(index);
            if (wide) {
                b.writeShort((short) c);
            } else {
                b.write(c);
            }
        }
    }

    /**
     * Replaces tabs with spaces and line breaks with single line feeds, collapsing CR/LF pairs.
     */
    private void normalizeNewlines(StringList s) {
        // last and newLine keep their values from one part to the next.
        char last;
        last = ' ';
        boolean newLine = false;
        int ll = s.size();
        for (int l = 0; l < ll; l++) {
            boolean hasTab = false;
            boolean hasNL = false;
            String ss = s.elementAt(l);
            if (ss.indexOf('\t') != -1) {
                ss = ss.replace('\t', ' ');
                hasTab = true;
            }
            int nlIndex = ss.indexOf("\n");
            // Only parts containing a carriage return are written back; a part with tabs or line
            // feeds but no CR keeps its list entry unchanged.
            if (ss.indexOf("\r") != -1) {
                hasNL = true;
                // No line feed present: each CR simply becomes a line feed, so "a\r\rb" becomes
                // "a\n\nb".
                if (nlIndex == -1) {
                    s.removeElementAt(l);
                    s.insertElementAt(ss.replace('\r', '\n'), l);
                } else {
                    StringBuffer nn = new StringBuffer();
                    int len = ss.length();
                    // A CR or LF starts a break and emits one line feed; a following break char of
                    // the other kind completes the pair and is dropped. Example: "a\r\nb" becomes
                    // "a\nb".
                    for (int n = 0; n < len; n++) {
                        char tmp = last;
                        last = ss.charAt(n);

                        if (last == '\t') {
                            last = ' ';
                        } else if (last == '\r' || last == '\n') {
                            if (newLine) {
                                if ((tmp == '\r' || tmp == '\n') && tmp != last) {
                                    newLine = false;
                                    continue;
                                }
                            } else {
                                newLine = true;
                                nn.append('\n');
                                continue;
                            }

                        } else {
                            newLine = false;
                        }
                        nn.append(last);
                    }

                    if (hasTab || hasNL) {
                        s.removeElementAt(l);
                        s.insertElementAt(nn.toString(), l);
                    }
                }
            }
        }
    }

    /**
     * End a record with the current fill position
     */
    private void closeRecord() {
        // Must run before the buffer is copied out, since the last record's header otherwise keeps
        // its provisional length.
        recordBuffer.setShort(maxCol, maxRow + 2);
    }

    private void setRowTop(Element element) {
        // Adds the band offset set by savePreviousFlags to the element's y; NumericEntry takes
        // this as its row position.
        rowOffset = element.y + currentRowOffset;
    }

    /**
     * Prepares the text working buffer.
     */
    private void resetTextBuffer()
    {
        // One buffer is reused and cleared rather than allocated per call.
        if ( textBuffer == null )
        {
            textBuffer = new StringBuffer();
        }
        else
        {
            textBuffer.setLength( 0 );
        }
    }


    private StringBuffer textBuffer;

    /**
     * Check if a string contains a character above 255. If so, the excel format must use
     * unicode to write such a string to excel. If
     * this method returns <code>true</code>, the string must be written in unicoded format.
     *
     * @param s the string
     * @return <code>true</code> if the string must be written with unicode format to excel.
     */
    static boolean hasWideChar(String s)
    {
      int length = s.length();
      for (int i=0;i<length;++i)
      {
          if (s.charAt(i) > 255)
          {
              return true;
          }
      }
      return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int layoutFieldElement(FieldElement element, int curX)
        throws ReportException {
        colSpanFlag = true;
        Object result = null;
        int xlsType = 11; // text
        // Element bottom, returned when nothing is written or after a non-text cell; the
        // suppression and too-small paths return 0 instead.
        int vert = element.y+element.height ;
        int decimalSeparatorsCount = 0;
        int align = ScalingAttributes.getHorizontalAlignment(element);
        int stringLength = 0;
        int dot = 0;
        double doubleValue;
        try {
            Field field = element.field;
            result = getDataCursor().getValue(false, field);
            result = FormulaEvaluator.evaluateObjectStrict(element.getManualFormatFormula(), result, element.field);
            if (result == null) {
                return vert;
            }
            if (result instanceof Number) {
                // exclude -0
                doubleValue = ((Number) result).doubleValue();
                // -0.0 equals 0.0 under ==, so the bit pattern, non-zero only for -0.0, tells them
                // apart; replacing it keeps a minus sign off zero.
                if (doubleValue == 0 && Double.doubleToLongBits(doubleValue) != 0) {
                    result = new Double(0);
                }
            }
            // A field with value type 7 takes this branch even when its value is not a Number.
            if (result instanceof Number || (field != null && field.valueType == 7)) {
                boolean opt = usesThousandsSeparator(element);

                // Suppressed zeros return 0, unlike the vert returned for null or empty values.
                if (element.suppressIfZero && ExportCell.isZero(result)) {
                    return 0;
                }
                // An unset alignment is chosen by field type: 1 for type 12, else 3.
                if (align == 0) {
                    if (field.type == 12) {
                        align = 1;
                    } else {
                        align = 3;
                    }
                }
                xlsType = 6; // number

                if (result instanceof Double) {
                    Double db = (Double) result;
                    // NaN and infinities are written as text ("", "?", "-?") and skip thousands
                    // grouping.
                    if (db.isNaN()) {
                        xlsType = 11;
                        result = ""; //$NON-NLS-1$
                        opt = false;
                    } else if (db.isInfinite()) {
                        xlsType = 11;
                        if (db.doubleValue() != Double.NEGATIVE_INFINITY) {
                            result = "?"; //$NON-NLS-1$
                        } else {
                            result = "-?"; //$NON-NLS-1$
                        }
                        opt = false;
                    } else {
                        // The count tells formatNumber the value kind: 2 for Double, 1 for Float,
                        // 3 for BigDecimal; integral types keep 0 and skip formatNumber.
                        decimalSeparatorsCount = 2;
                    }
                } else if (result instanceof Float) {
                    Float f = (Float) result;

                    if (f.isNaN()) {
                        xlsType = 11;
                        result = ""; //$NON-NLS-1$
                        opt = false;
                    }

                    if (f.isInfinite()) {
                        xlsType = 11;
                        if (f.floatValue() != Float.NEGATIVE_INFINITY) {
                            result = "?"; //$NON-NLS-1$
                        } else {
                            result = "-?"; //$NON-NLS-1$
                        }
                        opt = false;
                    } else {
                        decimalSeparatorsCount = 1;
                    }
                } else if (result instanceof BigDecimal) {
                    decimalSeparatorsCount = 3;
                }

                if (opt) {
                    dot = countThousandGroups((Number) result);
                }
            } else if (result instanceof Date) {
                xlsType = 9; // date
            } else if (result instanceof Time) {
                xlsType = 10; // time
            } else if (result instanceof java.util.Date) {
                xlsType = 15; // date time
            } else if (result instanceof Boolean) {
                xlsType = 8; // boolean
            } else {
                String str;
                if (result instanceof String) {
                    str = (String) result;
                } else {
                    // Non-string values become text through the element's own formatting.
                    str = element.formatValue(this, result);
                }
                stringLength = str.length();
                if (stringLength == 0) {
                    return vert;
                }
            }
        } catch (Throwable e) {
            BaseUtils.printStackTrace(e);
            String msg = String.valueOf(e.getMessage());
            getEngine().setErrorMsg(msg);
        }

        // suppress repeated values
        if (element.evaluateSuppressIfDuplicated(this)) {
            // layoutCache holds the value laid out last for this element; an equal value means
            // nothing new is rendered and 0 is returned.
            if (getSummaryContext() != null) {
                if (0 == getSummaryContext().getValueComparator().compare(element.layoutCache, result)) {
                    // content has been rendered on this page!
                    return 0;
                }
            } else if (0 == FormulaCalendar.compare(element.layoutCache, result)) {
                // content has been rendered on this page!
                return 0;
            }
        }
        setRowTop(element);

        // Reached by finite Double, Float and BigDecimal values; integral values stay as they are.
        if (xlsType == 6 && decimalSeparatorsCount != 0) {
            result = formatNumber(element, result, decimalSeparatorsCount);
        }

        switch (xlsType) {
            case 10:
            case 9:
            case 15:
            case 8:
            case 6: {


                IndexTable indexTable;
                // The previous value moves to renderCache and the new one becomes layoutCache,
                // which the duplicate check compares against next time, so that check must stay
                // before this swap.
                element.renderCache = element.layoutCache;
                element.layoutCache = result;
                indexTable = getFontIndexTable(element, true);

                int fontSize = 0;
                // Cross-tab cells look up font and background at (crossTabRow, crossTabColumn,
                // crossTabStyle); other cells read them from the element's ExportProperties.
                if (indexTable != null) {
                    fontSize = indexTable.getValue(crossTabRow, crossTabColumn, crossTabStyle);
                } else {
                    fontSize = ((ExportProperties) element.customData).getFontId();
                }
                int background = 0;
                if (indexTable != null) {
                    indexTable = (IndexTable) getComponentFormats().get(element);
                    background = (indexTable == null) ? 0 : indexTable.getValue(crossTabRow, crossTabColumn, crossTabStyle);
                } else {
                    background = ((ExportProperties) element.customData).getBackgroundColor();
                }

                CellFormat cellFormat = new CellFormat(element, xlsType, align, dot);
                int backgroundColor = BorderUtil.getBackColor(element);
                int xlsFormatIndex = -1;

                //reverse sign
                boolean reverseSign = FormulaEvaluator.evaluateBoolean(element.reverseSignForDisplayFormula,
                    element.reverseSignForDisplay, element.field);
                ExportProperties cf = (ExportProperties) element.customData;

                // correct cell Height
                int cellHeight = element.height;
                // A can-grow element grown at least once takes the font ascent as height when that
                // is larger.
                if ( fontAscent > cellHeight && ScalingAttributes.canGrowElement( element ) && element.canGrowCount >= 1 )
                {
                    cellHeight = fontAscent;
                }
                if ( cellHeight < 20 * 4 ) {
                    if (BaseUtils.isDebug()) {
                        BaseUtils.debug("field can not be rendered: height is too small: " + cellHeight);//$NON-NLS-1$
                    }
                    return 0;
                }

                if ( xlsType == 15 || xlsType == 9 || xlsType == 10 )
                {
                    result = adjustForTimeZone( (java.util.Date)result, xlsType );
                }
                NumericEntry numericEntry = new NumericEntry(cellFormat, result, xlsType, xlsFormatIndex, backgroundColor, fontSize, background, rowOffset,
                    cellHeight, element.evaluateHyperlinkUrl(this), cf.isVisible(), reverseSign);
                if (cellsMerged && cellsSingle) {
                    numericEntry.setSpanned(true);
                }
                addCell(numericEntry);
                layoutCell(numericEntry, 2);
                // imageRowHeight is handed to this cell and reset to 0 so a later cell does not
                // reuse it.
                if (hasPendingImageHeight()) {
                    numericEntry.setTextIndex(imageRowHeight);
                    imageRowHeight = 0;
                }

                borderPainter.setBorders( BorderUtil.getLeftBorderStyle( element ), BorderUtil.getTopBorderStyle( element ),
                        BorderUtil.getRightBorderStyle( element ), BorderUtil.getBottomBorderStyle( element ),
                        BorderUtil.getForeColor( element ), false, element.evaluateMinHeight( this ) );

                // Runs after addCell and layoutCell, reading the entry's topLine and bottomLine.
                applyBorders(borderPainter, fontSize, background, numericEntry.topLine, numericEntry.bottomLine, false);

                break;
                }
                default: {
                    // Text and other values go through text layout, with the last flag set only
                    // for strings over 255 characters.
                    int textOffset = layoutTextElement(element, curX, 0, stringLength > 255);
                    return textOffset;                }
            }
        return vert;
    }


    private int defaultFormatIndex=0;

    @Override
    protected void savePreviousFlags(RenderBand band, int childIndex) {
        Section section = band.getSection();
        // Outline level and group-name tracking run only on the root renderer.
        if (id == 0) {
            if (exportCrossTab) {
                computeOutlineLevel(section);
            }
            if (firstGroupAsSheets) {
                updateGroupHeader();
            }
        }
        // Set before createSectionCell below, which uses it, and read by setRowTop for every
        // element.
        currentRowOffset = currentY + imageWidth;
        super.savePreviousFlags(band, childIndex);

        // Column-indexed sections use the current column for lookups and style offset 1; others
        // use column -1 and offset 0. Pending output is flushed at column 0 when the root renderer
        // is at the top of its area.
        if (usesColumnIndex(section)) {
            crossTabColumn = getColumnIndex();
            defaultFormatIndex = 1;
            if (crossTabColumn == 0 && id == 0 && isTopOfArea(section)) {
                flushPending(true);
            }
        } else {
            crossTabColumn = -1;
            defaultFormatIndex = 0;
        }
        // Example: baseGroupIndex2 0 in a column-indexed section gives style 1.
        crossTabStyle = baseGroupIndex2 + defaultFormatIndex;
        currentSection4 = createSectionCell(section, currentRowOffset, 0);

        colBorders = getContainerSizes();

    }

    /**
     * A stored value other than -1 is used as is; -1 derives the level from the export level.
     * Example: export level 3, type 31, no group sheets, columnIndex 4: 3 becomes 2, stays within
     * 4, then gains 16 to give 18.
     */
    private void computeOutlineLevel(Section section) {
        // Creates the properties object on first use so the lookup below cannot hit null.
        if (section.customData == null) {
            section.customData = new ExportProperties();
        }
        outlineLevel = ((ExportProperties) section.customData).getLineStyle();
        if(outlineLevel == -1) {
            outlineLevel = section.getExportLevel();
            if (section.type == 32) {
                outlineLevel++;
            }
            if (outlineLevel > 0) {
                outlineLevel--;
            }
            if (firstGroupAsSheets && outlineLevel > 0) {
                outlineLevel--;
            }
            if (outlineLevel > columnIndex) {
                outlineLevel = columnIndex;
            }
            if (section.type == 31 && outlineLevel < columnIndex) {
                outlineLevel += 16;
            }
        }
    }

    private transient String cacheKey;

    private int crossTabRow = -1;
    private int crossTabColumn = -1;
    private int crossTabStyle;
    private int baseGroupIndex2 = 0;


    private void updateGroupHeader() {
        int recNo = getDataCursor().getCurrentRow();

        // When rows were skipped since lastRow, the loop checks each row type down to lastRow + 1
        // so a group start among them is not missed; e.g. lastRow 3 and row 6 check types 5, then
        // 5 and 4.
        if (recNo != lastRow) {
            int type = getDataCursor().getRowTypes().getType(recNo-1);
            boolean first=type==1;
            if(!first&&recNo>lastRow+1) {
                for (int i = recNo-1; i>lastRow;i--) {
                    type=getDataCursor().getRowTypes().getType(i);
                    if(type==1) {
                        first=true;
                        break;
                    }
                }
            }
            if (first) { // first record of a group
                readGroupName();
                dirty = recNo > 1;
                // lastRow moves only when a group start is found, so later calls rescan the rows
                // after it.
                lastRow = recNo;
            }
        }
    }

    private int lastRow = -1;

    /**
     * Reads the name of the current group into cacheKey.
     */
    private void readGroupName() {
        // Reads the name field of the group at index 2, so fewer than three groups clear cacheKey.
        // A failure, a null name included, is printed and leaves cacheKey unchanged.
        if (getGroups().length > 2) {
            GroupField g = getGroups()[2].getGroupNameField();
            try {
                Object nameObj = getDataCursor().getValue(false, g);
                if (nameObj instanceof String) {
                    cacheKey = (String) nameObj;
                } else {
                    cacheKey = nameObj.toString();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            cacheKey = null;
        }
    }

    /**
     * Checks if the given section is the top of the area.
     *
     * @param section to be checked
     * @return true if given section is at the top of the area
     */
    private boolean isTopOfArea(Section section) {
        // index stays -1 if the lookup fails, which yields false.
        int index=-1;
        try {
            index = section.indexOf();
        } catch (Throwable t) {
            BaseUtils.error("section not found in area " + section);//$NON-NLS-1$
        }
        // A later section still counts as top when every section before it in its Area is
        // suppressed; e.g. index 2 with sections 0 and 1 suppressed returns true.
        if (index>0) {
            Object g = section.getParent();
            if (g instanceof Area) {
                Area t = (Area)g;
                boolean u = true;
                for (int i = 0; i < index; i++) {
                    if (!t.sections[i].isSuppress()) {
                        u = false;
                        break;
                    }
                }
                if (u) {
                    index = 0;
                }
            }
        }
        return index == 0;
    }




}
