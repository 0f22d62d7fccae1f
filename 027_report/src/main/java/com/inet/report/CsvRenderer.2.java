package com.inet.report;

import com.inet.report.formula.FormulaErrors;
import com.inet.report.layout.Chunk;
import com.inet.report.util.ByteWriter;

import java.util.Properties;

/**
 * Renderer for the CSV export. Only data values are exported.
 */
final class CsvRenderer extends ReportContext {

    /** Set if a header should be "written", e.g. added to the output. */
    private boolean headerPending = false;

    /** cache for the encoding in use */
    private static String encoding = null;

    /** the character used to quote a field */
    private char quoteChar = '"';

    /** false if fields are written without quotes */
    private boolean quoteEnabled = true;

    /** the character written after each field */
    private char delimiter = ',';

    private String[] currentRow;

    /**
     * The buffer where the finished rows are collected.
     */
    private ByteWriter output = new ByteWriter();

    private ByteWriter rowBuffer = new ByteWriter();

    /**
     * The number of result fields in the current row. This number is used to discard empty rows.
     */
    private int fieldCount;

    static final class RendererDataSavePoint extends RendererSavePoint {

        int position;
    }

    private CsvRenderer(final ReportContext parent) {
        super(parent);
    }

    /**
     * Convenience constructor.
     *
     * @param engine the engine that creates this rendering session and document model.
     */
    public CsvRenderer(Engine engine) {
        setEngine(engine);
    }

    final void beginExport() {
        setStarted(true);
        setState(1);
        resetBounds();
        // Group headers and footers are only collected for the main report, not inside a
        // subreport.
        if (subreportDepth == 0) {
            writeGroups();
        }

        try {
            final Properties props = getEngine().getUserProperties();

            if (props != null) {
                // An empty delimiter property selects a space as the delimiter, and only the first
                // character of a longer value is used.
                final String tempDel = getEngine().getUserProperties().getProperty("delimiter");
                if (tempDel != null) {
                    if (tempDel.length() != 0) {
                        this.delimiter = tempDel.charAt(0);
                    } else {
                        this.delimiter = ' ';
                    }
                }

                // An empty quotechar property turns quoting off instead of choosing a character.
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

        // The header row holds a single cell with the edition text and is written before the first
        // data row.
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

    final void renderSubreport(ReportContext sub, Subreport sr, int offset, byte[] data) {
        // CSV export does not render subreports
    }

    final void flushPage() {
    }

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

    private void writeGroups() {
        // The first two groups and the last group are always written; inner ones need both a field
        // and a header.
        for (int i = 0; i < groups.length; i++) {
            Group g = groups[i];
            // inner groups are only written if they have a field and a header
            if (i > 1 && i < groups.length - 1 && (g.field == null || g.header == null)) {
                continue;
            }
            writeArea(g.header);
        }
        // Footers run from the second to last group back to the first, so they close in the
        // reverse order of the headers.
        for (int i = groups.length - 2; i >= 0; i--) {
            Group g = groups[i];
            if (i > 1 && (g.field == null || g.footer == null)) {
                continue;
            }
            writeArea(g.footer);
        }
    }

    private void writeArea(Area A) {
        boolean pageHeader = (A.type == 34);
        boolean firstSectionDone = false;
        // An area is skipped only when it is suppressed and has no formula that could change that
        // per record.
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

    private void writeSection(Section S, boolean myfirstSectionDone) {
        String[] v = S.getValues(myfirstSectionDone);
        if (v != null) {
            // Only the values of the last section that returns a non-null array are kept for
            // writeRow.
            currentRow = v;
        }
    }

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
            // Dots in the values are written as underscores, and a null entry is stored back into
            // the row as an empty string before it is written.
            writeCell(rowBuffer, currentRow[i].replace('.', '_'));
        }
        endRow(true);
    }

    /**
     * An empty or null value still writes a delimiter, which keeps the column positions aligned.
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
        // Bytes are handled after encoding, so a quote is doubled and a line break becomes a space
        // only where the encoded byte matches them.
        for (int i = 0, length = data.length; i < length; i++) {
            byte b = data[i];
            switch (b) {
            case '\n':
            case '\r':
                buffer.write(' ');
                break;
            // A quote byte is written twice and then falls through to the default case, so "a"b"
            // comes out as a""b.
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
        // The encoding is kept in a static field, so it is looked up once and shared by all
        // renderers.
        if (encoding != null) {
            return;
        }
        try {
            encoding = System.getProperty("file.encoding");
        } catch (Throwable e) {
            ReportViewerSupport.logMessage((Object) "File encoding not found: default code page 1252 will be used");
            encoding = "Cp1252";
        }
        ReportViewerSupport.logMessage((Object) ("csv export: code page = " + encoding));
    }

    final int renderField(FieldElement E, int boxedMode) {
        // Fields inside subreports are not exported and report a height of 0.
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

            // For a type 12 field, the formatted text is used as the tracked value in place of the
            // raw value.
            if (F != null && F.type == 12) {
                // Blob values are tracked by their text
                value = text;
            }

        } catch (Throwable t) {
            ReportViewerSupport.logTrace(t);
            final String msg = String.valueOf(t.getMessage());
            getEngine().setErrorMsg(msg);
            text = msg;
        }

        // A tracked field that compares equal to its last value writes no cell and returns 0.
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
        // The return value is the bottom edge of the element, y plus height.
        return E.y + E.height;
    }

    public final ReportContext createChild() {
        return new CsvRenderer(this);
    }

    final void writeHeaderText() {
        if (subreportDepth != 0) {
            // The header text is written into a new buffer that is then dropped, so it never
            // reaches the output.
            writeCell(new ByteWriter(), headerText);
        }
    }

    final void beginSection(Section s, int top) {
    }

    /**
     * The pending row bytes are moved to the output without a line end; fieldCount is reset for
     * the next section.
     */
    final void endSection(Section s, int bottom) {
        super.endSection(s, bottom);
        if (rowBuffer.size() > 0) {
            rowBuffer.writeTo(output);
            rowBuffer.truncate(0);
        }
        fieldCount = 0;
    }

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
                // With writeColumnHeaders true, a row that holds only delimiters is kept in the
                // buffer and not terminated; the counter is reset in any case.
                if (fieldCount != 0 || !writeColumnHeaders) {
                    trimTrailingDelimiter(rowBuffer);
                    rowBuffer.writeTo(output);
                    rowBuffer.truncate(0);
                    output.write('\r');
                    output.write('\n');
                }
            }
        }

        fieldCount = 0;
    }

    /**
     * Removes a trailing delimiter.
     */
    private void trimTrailingDelimiter(final ByteWriter buffer) {
        if (buffer == null) {
            return;
        }
        if (buffer.size() == 0) {
            return;
        }
        byte[] data = buffer.buffer();
        int pos = buffer.size() - 1;
        // Only one delimiter at the very end is removed, so empty trailing fields before it are
        // still written.
        if (data[pos] == delimiter) {
            buffer.truncate(pos);
        }

    }

    final ReportContext.RendererSavePoint createSavePoint() {
        return new RendererDataSavePoint();
    }

    final void saveState(ReportContext.RendererSavePoint sp) {
        RendererDataSavePoint dataSP = (RendererDataSavePoint) sp;
        // A save point holds only the size of outputBuffer; restoring truncates back to it.
        dataSP.position = outputBuffer.size();
    }

    final void restoreState(ReportContext.RendererSavePoint sp) {
        RendererDataSavePoint dataSP = (RendererDataSavePoint) sp;
        // If the buffer is now shorter than the saved size, the data in between is gone and the
        // restore fails.
        if (dataSP.position > outputBuffer.size()) {
            throw new RuntimeException("restore impossible, data lost");
        }
        outputBuffer.truncate(dataSP.position);
    }

    final void finishOutput() {
        if (subreportDepth != 0) {
            return;
        }

        // An export with no rows still produces a single CR LF.
        if (output.size() == 0) {
            output.write('\r');
            output.write('\n');
        }
        writeOutput(output, 0);
        // The output buffer is set to null after it is written, so finishOutput can run only once
        // per renderer.
        output = null;
    }

    final void enableHeader() {
        this.headerPending = true;
    }

    public final void renderPage(Chunk chk, int mode, int width, int height) {
    }
}
