/*
 * Wraps a TrueTypeFont source and derives font metrics from it scaled to 1000 units per em,
 * computed once in the constructor. When a FontContext is given, the constructor also emits a Type
 * 42 PostScript font from the shared FontCollection's font data. Most other methods pass straight
 * through to the source font. tables and tableIndex pick the collection table used for index
 * mapping and the validity check. finish sets both finished and stopped, and isComplete reports
 * finished.
 */
package com.inet.report.pool;

import com.inet.report.BaseUtils;
import com.inet.report.FontContext;
import com.inet.report.list.CharIndex;

import java.io.IOException;
import java.io.Serializable;

public class PageLayout2 implements Serializable {
    public boolean fitToPage;

    FontCollection tables;
    int tableIndex;

    private TrueTypeFont source;
    boolean finished;
    boolean stopped;

    private int minX;
    private int minY;
    private int maxX;
    private int maxY;

    public boolean repeatHeader = false;

    int resolution = 80;
    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;

    public String name;
    public String[] lines;

    private int pageNumber;
    private FontContext fc = null;

    PageLayout2(FontCollection pool, TrueTypeFont source, boolean fitToPage, boolean repeatHeader, int pageNumber,
            FontContext fc, String[] lines) {
        this.tables = pool;
        this.source = source;
        this.fitToPage = fitToPage;
        this.repeatHeader = repeatHeader;
        this.fc = fc;
        this.pageNumber = pageNumber;
        this.name = source.getFontName();
        // Bounds are computed before the PostScript step, which receives this layout object. Any
        // failure in that step is logged and swallowed, so construction still succeeds without
        // PostScript output.
        computeBounds();
        if (fc != null) {
            try {
                writePostscript();
            } catch (Throwable t) {
                BaseUtils.error("can't generate postscript " + t.getMessage());
            }
        }
        this.lines = lines;
    }

    public final int getPageNumber() {
        return pageNumber;
    }

    void finish() {
        this.finished = true;
        this.stopped = true;
    }

    public boolean isComplete() {
        return finished;
    }


    private void writePostscript() throws IOException {
        CharIndex mapping = source.getCharMap();
        Type42FontEmitter ps = new Type42FontEmitter(this, tables.fontData, name, mapping, fc);
        ps.writePostScript();
    }

    // All values are scaled to 1000 units per em; falls back to other metric sets if the first yields zero
    private void computeBounds() {
        int u = source.getUnitsPerEm();
        int ascender = source.getWinAscent();
        int descender = source.getWinDescent();
        int linegap = source.getLineGap();
        // Integer division truncates. For example, with unitsPerEm 2048 and winAscent 1638,
        // 1638000 / 2048 gives 799. The win descent is negated here, but the later fallback sets
        // are not.
        minX = ascender * 1000 / u;
        maxX = -descender * 1000 / u;
        maxY = linegap * 1000 / u;
        // If the scaled win ascent is 0, the typo metrics replace all four values, and cap height
        // goes into minY. If that ascent is still 0, the plain ascender, descender and line gap
        // are used, while minY keeps its typo value.
        if (minX == 0) {
            ascender = source.getTypoAscender();
            int x2height = source.getCapHeight();
            descender = source.getTypoDescender();
            linegap = source.getTypoLineGap();
            minX = ascender * 1000 / u;
            minY = x2height * 1000 / u;
            maxX = descender * 1000 / u;
            maxY = linegap * 1000 / u;
            if (minX == 0) {
                ascender = source.getAscender();
                linegap = source.getLineGap();
                descender = source.getDescender();
                minX = ascender * 1000 / u;
                maxY = linegap * 1000 / u;
                maxX = descender * 1000 / u;
            }
        }
        // These locals shadow the fields, so the glyph bounding box only fills the padding values.
        // The metric fields set above stay unchanged.
        int minX = source.getXMin();
        int minY = source.getYMin();
        int maxX = source.getXMax();
        int maxY = source.getYMax();
        paddingLeft = minX * 1000 / u;
        paddingTop = minY * 1000 / u;
        paddingRight = maxX * 1000 / u;
        paddingBottom = maxY * 1000 / u;
    }

    int lookupTable(int index) {
        int[] glyphWidths = source.getGlyphWidths();
        // An index past the end is clamped to the last width. For example, with 3 widths, index 7
        // reads index 2. A negative index is not clamped and throws.
        if (index >= glyphWidths.length) {
            index = glyphWidths.length - 1;
        }
        return glyphWidths[index];
    }

    int getTableCount() {
        int[] glyphWidths = source.getGlyphWidths();
        return glyphWidths != null ? glyphWidths.length : 0;
    }

    int getMappedIndex(int index) {
        // -1 marks an unmapped entry. It raises a RuntimeException naming the table and index
        // instead of returning -1.
        if (tables.tableMap[tableIndex][index] == -1) {
            throw new RuntimeException("Table not found " + tableIndex + " : " + index);
        }
        return tables.tableMap[tableIndex][index];
    }

    public int getMinX() {
        return this.minX;
    }

    public int getMinY() {
        return this.minY;
    }

    public int getMaxX() {
        return this.maxX;
    }

    public int getMaxY() {
        return this.maxY;
    }

    public int getPaddingLeft() {
        return this.paddingLeft;
    }

    public int getPaddingTop() {
        return this.paddingTop;
    }

    public int getPaddingRight() {
        return this.paddingRight;
    }

    public int getPaddingBottom() {
        return this.paddingBottom;
    }

    static boolean matchTag(byte[] part, int offset, byte[] groups, boolean debug) {
        for (int i = 0; i < groups.length; i++) {
            // The caller must make sure part holds at least offset + groups.length bytes, or an
            // out-of-bounds exception is thrown. On the first mismatch with debug on, both byte
            // runs are logged as strings in the platform charset.
            if (part[i + offset] != groups[i]) {
                if (debug) {
                    byte[] copy = new byte[groups.length];
                    System.arraycopy(part, offset, copy, 0, groups.length);
                    BaseUtils.debug((Object) ("tag " + new String(groups) + " : " + new String(copy)));
                }
                return false;
            }
        }
        return true;
    }


    int getRowCount() {
        return source.getStyleFlags();
    }

    int getColumnCount() {
        return source.getGlyphCount();
    }


    char convertChar(char ch) {
        return source.mapChar(ch);
    }

    int mapCharToInt(char index) {
        return source.getGlyphWidth(index);
    }

    int getScale() {
        return source.getFlags();
    }

    boolean isEnabled() {
        return source.hasWindowsSymbolCmap();
    }

    public int getCharWidth(char c) {
        return source.getCharWidth(c);
    }

    public boolean hasValidTable() {
        // Validity comes from the collection's table at tableIndex, not from the source font.
        return this.tables.getTable(this.tableIndex).isValid();
    }


    public boolean isSupportedChar(final char c) {
        return source.hasGlyph(c);
    }
}
