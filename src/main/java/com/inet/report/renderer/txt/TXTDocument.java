package com.inet.report.renderer.txt;

import com.inet.lib.list.CharEncoding;
import com.inet.report.ReportException;
import com.inet.report.layout.MonospacedFontLayout;
import com.inet.report.list.PagesList;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * This is an helper class.<br>
 *
 */
public class TXTDocument {

    private TXTDocumentWriter writer;
    private MonospacedFontLayout fontLayout;
    private CharEncoding encoding;
    private PagesList pages;
    private MemoryStream outPage;

    private int page_count; // counts the pages
    private transient char[][] page; // the page[y][x]
    private transient ArrayList<TXTLineBox.TxtLine> linesHorizontal;
    private transient ArrayList<TXTLineBox.TxtLine> linesVertical;
    private transient char[] emptyLine;
    private transient byte[] pageBreak;
    private transient byte[] newline;
    private transient int charWidth;
    private transient int charHeight;
    private transient int charAscent;

    TXTDocument(TXTDocumentWriter writer, PagesList pages) throws ReportException {
        this.writer = writer;
        this.pages = pages;
        fontLayout = (MonospacedFontLayout)writer.getCapabilities().getFontLayout("MONOSPACED", 0, 45, "");
        outPage = writer.getOutPage();
    }

    void initDocument(Properties prop, CharEncoding encoding, String newLine) {
        this.encoding = encoding;

        MemoryStream nl = new MemoryStream(newLine.length());
        for (int i = 0; i < newLine.length(); i++) {
            nl.write(encoding.get(newLine.charAt(i)));
        }
        newline = nl.toByteArray();
        linesHorizontal = new ArrayList<TXTLineBox.TxtLine>();
        linesVertical = new ArrayList<TXTLineBox.TxtLine>();
        charWidth = fontLayout.charWidth(' ');
        // Columns per page plus one. Example: width 600, margins 50 + 50, char width 10 gives 500
        // / 10 + 1 = 51.
        int maxx = (writer.getPageWidth() - writer.getLeftMargin() - writer.getRightMargin()) / charWidth + 1;
        emptyLine = new char[maxx];
        Arrays.fill(emptyLine, 0, maxx, ' ');

        String sep = null;
        if (prop != null) {
            sep = prop.getProperty("pagebreak");
        }
        if (sep == null) {
            char[] pageBreak = new char[maxx];
            Arrays.fill(pageBreak, 0, maxx, '=');
            sep = new String(pageBreak);
        }
        // A newline is added only when the separator ends in a printable char; an empty separator
        // writes nothing between pages.
        if(sep.length()>0 && sep.charAt(sep.length()-1)>=' ') {
            sep += newLine;
        }

        MemoryStream out = new MemoryStream(sep.length());
        for (int i = 0; i < sep.length(); i++) {
            out.write(encoding.get(sep.charAt(i)));
        }
        pageBreak = out.toByteArray();

        page_count = 0;
        charAscent = fontLayout.getAscent();
        charHeight = charAscent + fontLayout.getDescent() + fontLayout.getLeading();
        int rows = (writer.getPageHeight() - writer.getTopMargin() - writer.getBottomMargin()) / charHeight;
        // If the margins leave no full row, the page height is shrunk to the margins alone.
        if (rows <= 0) {
            // adjust the page height to the margins
            rows = 0;
            writer.setPageHeight(rows * charHeight + writer.getTopMargin() + writer.getBottomMargin());
        }
        page = new char[rows][];
    }

    void finishDocument() {
        // Only the main layout drops the page buffer.
        if(((TXTStyledLayout)writer.getLayout()).isMain() == false) {
            return;
        }

        page = null;
    }

    /**
     * finish the actual page.
     */
    final void finishPageImpl() {
        writePage(page_count);
        addPage(outPage);
    }

    /**
     * over write the page values for a new page
     */
    final void pageInit() {
        for (int i = 0, count = page.length; i < count; i++) {
            // Each row gets its own copy so writes to one row never reach emptyLine or another
            // row.
            page[i] = emptyLine.clone();
        }
        page_count++;
    }

    /**
     * write the page to the outpage.
     * @param count number of pages
     */
    private final void writePage(int count) {
        outPage.reset();
        // page_count is 1 for the first page, so the separator goes before every page except the
        // first.
        if (count > 1) {
            outPage.write(pageBreak);
        }
        // Vertical lines are patched into the page first and cleared for the next page.
        patchPageWithVerticalLines();
        for (int y = 0, count2 = page.length; y < count2; y++) {
            // Only the list head is checked, so horizontal lines must be sorted by Y1 ascending.
            if (linesHorizontal.size()>0 && linesHorizontal.get(0).getY1() == y) {
                char[] lineArray = emptyLine.clone();
                while (linesHorizontal.size() > 0) {
                    TXTLineBox.TxtLine line = linesHorizontal.get(0);
                    if (line.getY1() != y) {
                        break;
                    }
                    linesHorizontal.remove(0);
                    // X2 is exclusive.
                    Arrays.fill(lineArray, line.getX1(), line.getX2(), '-');
                }
                // A line row is written as an extra row above page row y, not in its place.
                writeRow(lineArray);
            }
            writeRow(page[y]);
        }
    }

    /**
     * add the outpage to PageList
     * @param out the page to write
     */
    private void addPage(MemoryStream out) {
        byte[] bytes = out.toByteArray();
        pages.addPage(bytes);
    }

    /**
     * get the page at position
     * @param idx of the page
     * @return the page at idx
     */
    byte[] getPage(int idx) {
        return pages.getPageData(idx);
    }

    /*
     * internal get and set methods.
     */

    /**
     * get current page
     */
    char[][] getPage() {
        return page;
    }

    /**
     * get the Gridlines (not vertical) to write
     */
    ArrayList<TXTLineBox.TxtLine> getLinesHorizontal() {
        return linesHorizontal;
    }

    ArrayList<TXTLineBox.TxtLine> getLinesVertical() {
        return linesVertical;
    }

    /**
     * get array with empty line (for gridline initializing)
     */
    char[] getEmptyLine() {
        return emptyLine;
    }

    /**
     * the ascent is the y offset from line begin point (not included)
     * @return the ascent of current font
     */
    int getCharAscent() {
        return charAscent;
    }

    /**
     * get current charheight
     */
    int getCharHeight() {
        return charHeight;
    }

    int getCharWidth() {
        return charWidth;
    }

    /**
     * write a row to the outPage.<br>
     * Trailing spaces are not written.
     *
     * @param row for writing.
     */
    private final void writeRow(char[] row) {
        int cellsplit;
        // An all-space row writes only the newline.
        for (cellsplit = row.length - 1; cellsplit >= 0; cellsplit--) {
            if (row[cellsplit] != ' ') {
                break;
            }
        }
        if (cellsplit >= 0) {
            writeData(row, cellsplit + 1);
        }
        outPage.write(newline);
    }

    /**
     * write data to the current page
     */
    private final void writeData(char[] row, int cellsplit) {
        int x1 = 0;
        int xCount = cellsplit;

        for (int x = x1; x < xCount; x++) {
            char c = row[x];
            // skip char 0
            if(c>0) {
                // encode char with the selected encoding
                outPage.write(encoding.get(c));
            }
        }
    }

    /**
     * write the vertical lines to page
     */
    private final void patchPageWithVerticalLines() {
        for (int i = 0; i < linesVertical.size(); i++) {
            TXTLineBox.TxtLine line = linesVertical.get(i);
            int x = line.getX1();
            for (int y = line.getY1(); y < line.getY2(); y++) {
                // Text wins: only blank cells are replaced by the line char.
                if (page[y][x] == ' ') {
                    page[y][x] = '|';
                }
            }
        }
        linesVertical.clear();
    }


}
