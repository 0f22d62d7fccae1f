package com.inet.report.renderer.txt;

import com.inet.lib.list.CharEncoding;
import com.inet.lib.list.ObjectList;
import com.inet.report.AbstractLineElement;
import com.inet.report.AbstractPictureElement;
import com.inet.report.BaseUtils;
import com.inet.report.Chart2;
import com.inet.report.CrossTab;
import com.inet.report.CrossTabBody;
import com.inet.report.CrossTabBodyCell;
import com.inet.report.CrossTabGridLineFormat;
import com.inet.report.CrossTabHeader;
import com.inet.report.CrossTabHeaderList;
import com.inet.report.CrossTabOptions;
import com.inet.report.Element;
import com.inet.report.Engine;
import com.inet.report.FieldElement;
import com.inet.report.InternalAPI;
import com.inet.report.Line;
import com.inet.report.ParagraphProperties;
import com.inet.report.RendererBase;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;
import com.inet.report.RichTextLayouter;
import com.inet.report.Section;
import com.inet.report.Subreport;
import com.inet.report.Text;
import com.inet.report.TextProperties;
import com.inet.report.TotalPageException;
import com.inet.report.Utils;
import com.inet.config.ConfigKey;
import com.inet.report.encode.DecoderFactory;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.ListChunk;
import com.inet.report.layout.MonospacedFontLayout;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.BorderPropertiesUtils;
import com.inet.report.renderer.FontCacheLocator;
import com.inet.report.renderer.base.CrossTabState;
import com.inet.report.renderer.base.PictureState;
import com.inet.report.renderer.base.RendererSavePoint;
import com.inet.report.renderer.base.SectionState;
import com.inet.report.renderer.crosstab.AdornmentProperties;
import com.inet.report.renderer.crosstab.CrosstabModel;
import com.inet.report.renderer.crosstab.CrosstabModelDrawer;
import com.inet.report.renderer.crosstab.CrosstabModelIterator;
import com.inet.report.renderer.crosstab.CrosstabModelIteratorFactory;
import com.inet.report.renderer.crosstab.CrosstabPageWriter;
import com.inet.report.util.MemoryStream;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Renders the layouted report definition to a plain text document.
 */
public class RendererTXT extends RendererBase<RendererTXT> implements CrosstabModelIteratorFactory {

    private transient MemoryStream outPage;

    private transient RichTextLayouter textElementLayouter;

    /*
     * Draw infos
     */
    /**
     * The newline bytes, the system default or the one the user has defined
     */
    private transient byte[] newline;

    private transient String newlineStr;

    /**
     * A monospaced font layout for the defined text font.
     */
    private transient MonospacedFontLayout fontLayout;

    /**
     * An empty line that is filled with spaces. It is used to initialize the rows of the page.
     */
    private transient char[] emptyLine;

    /**
     * Represents a page of the size paperWidth*paperHeight rounded to char*char.
     */
    private transient char[][] page;

    private transient int charWidth;

    private transient int charHeight;

    private transient int charAscent;

    /**
     * The text for the pagebreak marker.
     */
    private transient byte[] pageBreak;

    /**
     * A list of all drawn horizontal lines of the page.
     */
    private transient ObjectList linienHorizontal;

    /**
     * A list of all drawn vertical lines of the page.
     */
    private transient ObjectList linienVertical;

    @Nonnull
    private transient CharEncoding encoding;

    // used for reset
    private transient int lastXPos;

    private transient int lastYPos;

    private transient int maxYPos;

    private transient int linienVerticalCount;

    private transient int linienHorizontalCount;

    private transient int subreportLastY = -1;

    private transient int subreportLinienVerticalCount;

    private transient int subreportLinienHorizontalCount;

    private static final boolean[] HORIZONTAL_GRID_LINES = {
        false, true, true, true, false, false, false, true, true, true, false, false, false, true, true, false
    };

    /**
     * Creates a sub renderer
     *
     * @param parent the main renderer
     */
    private RendererTXT(RendererTXT parent) {
        super(parent);
    }

    /**
     * Creates a new renderer.
     *
     * @param engine the engine of the current report
     *
     */
    public RendererTXT(Engine engine) {
        setEngine(engine);
    }

    @Override
    public final boolean hasGroupTree() {
        return false;
    }

    @Override
    protected void rendererInit() {
        outPage = new MemoryStream();
        textElementLayouter = RichTextLayouter.create(this);

        if (isMain()) {
            /*
             * Font Variables
             */
            String fontName = Utils.PROPERTIES.get(ConfigKey.TXT_FONTNAME.getKey(), "MONOSPACED");
            // An empty configured name falls back to the monospaced default.
            if (fontName.length() == 0) {
                fontName = "MONOSPACED";
            }

            int fontSize;
            try {
                // Config size is in points; times 15 gives the size used for the font layout, e.g.
                // 10 pt -> 150, and values below 45 (3 pt) are raised to 45.
                fontSize = (int)Math
                        .round(Double.parseDouble(Utils.PROPERTIES.get(ConfigKey.TXT_FONTSIZE.getKey(), ConfigKey.TXT_FONTSIZE.getDefault())) * 15);
                if (fontSize < 45) { // set a minimum limit of 3 point
                    fontSize = 45;
                }
            } catch (Throwable e) {
                if (BaseUtils.isWarning()) {
                    BaseUtils.warning(e);
                }
                // Any parse or lookup failure uses 200.
                fontSize = 200;
            }

            FontLayout layout = FontCacheLocator.get().getFontCache().getFontLayout(fontName, 0, fontSize, false);
            fontLayout = new MonospacedFontLayout(layout);

            Properties userProperties = getEngine().getUserProperties();

            /*
             * Newline Variables
             */
            newlineStr = System.getProperty("line.separator", "\n");
            if (userProperties != null) {
                newlineStr = userProperties.getProperty("newline", newlineStr);
            }

            /*
             * Char Size
             */
            charWidth = fontLayout.charWidth(' ');
            int maxChars;
            int maxLines;
            //emptyLine constructed here, as this is the earliest point, in which charWidth is initialized.
            {
                ReportProperties reportProperties = getReportProperties();
                // One extra column over the printable width; width 12000 with charWidth 120 gives
                // 101 columns.
                maxChars = 1 + (reportProperties.getPaperWidth()
                        - reportProperties.getMarginLeft()
                        - reportProperties.getMarginRight()) / charWidth;
                emptyLine = new char[maxChars];
                Arrays.fill(emptyLine, 0, maxChars, ' ');
            }
            charAscent = fontLayout.getAscent();
            charHeight = charAscent + fontLayout.getDescent() + fontLayout.getLeading();

            /*
             * page
             */
            {
                ReportProperties reportProperties = getReportProperties();
                maxLines = (reportProperties.getPaperHeight() - reportProperties.getMarginTop() - reportProperties.getMarginBottom()) / charHeight;
                // With fewer than one full row, the paper height is shrunk to just the margins and
                // the page has no rows.
                if (maxLines <= 0) {
                    maxLines = 0;
                    reportProperties.setPaperHeight(maxLines * charHeight + reportProperties.getMarginTop() + reportProperties.getMarginBottom());
                }
                page = new char[maxLines][];
            }
            pageInit();

            /*
             * Character Encoding
             */
            String enc = System.getProperty("file.encoding");
            if (userProperties != null) {
                enc = userProperties.getProperty("encoding", enc); // Parameter 'encoding'
            }
            try {
                encoding = new CharEncoding(enc);
            } catch (UnsupportedEncodingException e) {
                // An unknown user encoding falls back to the JVM default; if that also fails,
                // encoding stays unset.
                try {
                    encoding = new CharEncoding(System.getProperty("file.encoding"));
                } catch (UnsupportedEncodingException e1) {
                    BaseUtils.printStackTrace(e1);
                }
            }
            if (userProperties != null) {
                // Reports the encoding actually used back to the caller.
                userProperties.setProperty("encoding", encoding.getCodepage());
            }

            /*
             * Page Break
             */
            String pageBr = null;
            if (userProperties != null) {
                pageBr = userProperties.getProperty("pagebreak");
            }

            if (pageBr == null) {
                ReportProperties reportProperties = getReportProperties();
                // Default page break is a row of '=' as wide as the page.
                int count = 1 + (reportProperties.getPaperWidth()
                        - reportProperties.getMarginLeft()
                        - reportProperties.getMarginRight()) / charWidth;
                char[] br = new char[count];
                Arrays.fill(br, 0, count, '=');
                pageBr = new String(br);
            }

            // if the pagebreak text ends on a printable character, a line break is appended so that the
            // following text starts on its own line.
            if (pageBr.length() > 0 && pageBr.charAt(pageBr.length() - 1) >= ' ') {
                pageBr += newlineStr;
            }

            // encode String into byte array
            MemoryStream ms = new MemoryStream(pageBr.length());
            for (int i = 0; i < pageBr.length(); i++) {
                ms.write(encoding.get(pageBr.charAt(i)));
            }
            pageBreak = ms.toByteArray();
            ms = new MemoryStream(newlineStr.length());
            for (int i = 0; i < newlineStr.length(); i++) {
                ms.write(encoding.get(newlineStr.charAt(i)));
            }
            newline = ms.toByteArray();

            /*
             * Lines
             */
            linienHorizontal = new ObjectList();
            linienVertical = new ObjectList();

            if (BaseUtils.isDebug()) {
                BaseUtils.debug("TXT Font:       \t" + fontName);
                BaseUtils.debug("TXT char width: \t" + charWidth + " twips");
                BaseUtils.debug("TXT char height:\t" + charHeight + " twips");
                BaseUtils.debug("TXT row count:  \t" + maxLines);
                BaseUtils.debug("TXT char per line:\t" + maxChars);
            }
        } else {
            // A sub renderer shares the main renderer's page grid, line lists and metrics, so it
            // draws into the same page.
            RendererTXT main = getParent();
            fontLayout = main.fontLayout;
            newline = main.newline;
            charWidth = main.charWidth;
            charAscent = main.charAscent;
            charHeight = main.charHeight;
            emptyLine = main.emptyLine;
            page = main.page;
            linienHorizontal = main.linienHorizontal;
            linienVertical = main.linienVertical;
            encoding = main.encoding;
        }
        // Snaps all elements to the character grid before rendering; run for each renderer on its
        // own sections.
        calcElementeRaster(getSections());
    }

    /**
     * Modifies all element to a raster of the character sizes.
     *
     * @param sections
     *            the section containing the elements
     */
    private final void calcElementeRaster(ArrayList<Section> sections) {
        // Coordinates are rounded to the nearest row: (y + half) / charHeight * charHeight, e.g. y
        // 230 with charHeight 200 becomes 200, 300 becomes 400.
        int halfCharHeight = charHeight / 2;
        int sectionCount = sections.size();
        for (int s = 0; s < sectionCount; s++) {
            Section section = sections.get(s);
            int height = 0;
            boolean ignoreHeight = false;
            int reportElementsCount = section.getReportElementsCount();
            for (int e = 0; e < reportElementsCount; e++) {
                ignoreHeight = false;
                Element e1 = section.getReportElement(e);
                switch (e1.getType()) {
                case 35:
                    Text t = (Text)e1;
                    t.setTextRotation(0);

                    for (int i = 0; i < t.getParagraphCount(); i++) {
                        calcParagraphProperties(t.getParagraph(i));
                    }
                    break;
                case 36:
                    calcParagraphProperties((FieldElement)e1);
                    // continue with normal textproperties code:
                case 39:
                    ((TextProperties)e1).setTextRotation(0);
                    break;
                case 37:
                case 38:
                    AbstractLineElement line = (AbstractLineElement)e1;

                    // round y2 (used for interior page lines)
                    line.setY2((line.getY2() + halfCharHeight) / charHeight * charHeight);

                    // if this line goes across sections ignore its height, since we ignore the cross section height
                    ignoreHeight = line.getEndSection() != null
                            && line.getParent() != line.getEndSection();
                    break;
                case 49:
                    CrossTab ct = (CrossTab)e1;
                    CrossTabOptions options = ct.getOptions();
                    options.setCellMarginsX(0);
                    options.setCellMarginsY(0);
                    ct.setX((ct.getX() + charWidth / 2) / charWidth * charWidth);
                    CrossTabGridLineFormat[] format = ct.getCrossTabGridLineFormat();
                    // Each grid line entry gets one character as width, a row height for entries
                    // marked horizontal in HORIZONTAL_GRID_LINES, otherwise a column width.
                    for (int i = 0; i < format.length && i < HORIZONTAL_GRID_LINES.length; i++) {
                        CrossTabGridLineFormat gridFormat = format[i];
                        gridFormat.width = HORIZONTAL_GRID_LINES[i] ? charHeight : charWidth;
                        if (gridFormat.style == 2) {
                            gridFormat.style = 1;
                        }
                    }
                    ct.setCrossTabGridLineFormat(format);
                    CrossTabHeaderList row = ct.getRows();
                    for (int i = 0; i < row.size(); i++) {
                        CrossTabHeader r = row.get(i);
                        removeBorder(r.getFieldElement());
                        removeBorder(r.getText());
                    }
                    CrossTabHeaderList column = ct.getColumns();
                    for (int i = 0; i < column.size(); i++) {
                        CrossTabHeader r = column.get(i);
                        removeBorder(r.getFieldElement());
                        removeBorder(r.getText());
                    }
                    CrossTabBody body = ct.getBody();
                    for (int i = 0; i < body.getCellCount(); i++) {
                        CrossTabBodyCell cell = body.getCell(i);
                        int elemCount = cell.getFieldElementCount();
                        for (int j = 0; j < elemCount; j++) {
                            removeBorder(cell.getFieldElement(j));
                        }
                    }
                    // Resizing of cross tab parts happens with the bounds checker enabled, which
                    // is turned off again below.
                    InternalAPI.enableBoundsChecker(ct, true);
                    for (int i = row.size() - 1; i >= 0; i--) {
                        CrossTabHeader r = row.get(i);
                        setCtSize(r.getFieldElement());
                        // With indented labels only the first row header keeps a snapped label
                        // size.
                        if (i == 0 || !row.getIndentLabel()) {
                            setCtSize(r.getText());
                        }
                    }
                    for (int i = column.size() - 1; i >= 0; i--) {
                        CrossTabHeader r = column.get(i);
                        setCtSize(r.getFieldElement());
                        setCtSize(r.getText());
                    }
                    for (int i = 0; i < body.getCellCount(); i++) {
                        CrossTabBodyCell cell = body.getCell(i);
                        int elemCount = cell.getFieldElementCount();
                        for (int j = 0; j < elemCount; j++) {
                            setCtSize(cell.getFieldElement(j));
                        }
                    }
                    InternalAPI.enableBoundsChecker(ct, false);
                    break;
                default:
                    break;
                }

                int y = (e1.getY() + halfCharHeight) / charHeight * charHeight;
                // Negative rounded positions are logged and leave the element's y unchanged, but
                // still count in the height below.
                if (y >= 0) {
                    e1.setY(y);
                } else {
                    BaseUtils.error("Element Y < 0: " + y + " - " + e1);
                }

                // ignore height if this line goes across sections
                if (!ignoreHeight) {
                    try {
                        int elemHeight = (e1.getHeight() + halfCharHeight) / charHeight * charHeight;
                        e1.setHeight(elemHeight);
                        height = Math.max(height, y + elemHeight);
                    } catch (Exception ex) {
                    }
                }
            }
            // Section height is at least the bottom of its lowest element and is rounded to whole
            // rows.
            section.setHeight(Math.max(height, (section.getHeight() + halfCharHeight) / charHeight * charHeight));
        }
    }

    private final void calcParagraphProperties(ParagraphProperties paragraph) {
        double lineSpacingRelative = paragraph.getLineSpacingRelative();
        // -Double.MAX_VALUE marks an unset relative spacing; it is derived from absolute spacing
        // over the font size.
        if (lineSpacingRelative == -Double.MAX_VALUE) {
            lineSpacingRelative = paragraph.getLineSpacingAbsolute() / (double)fontLayout.getSizeTwips();
        }
        if (lineSpacingRelative < 1) { // minimum of one
            lineSpacingRelative = 1;
        } else {
            // Text rows can only advance by whole lines, so spacing is floored, minimum 1.
            lineSpacingRelative = Math.floor(lineSpacingRelative); // integer numbers only
        }
        paragraph.setLineSpacingRelative(lineSpacingRelative);
    }

    private final void removeBorder(Element e) {
        if (e != null) {
            if (e instanceof TextProperties) {
                ((TextProperties)e).setTextRotation(0);
            }
            e.setDropShadow(false);
            e.setDropShadowFormula(null);
            e.setLeftLineStyle(0);
            e.setLeftLineStyleFormula(null);
            e.setRightLineStyle(0);
            e.setRightLineStyleFormula(null);
            e.setTopLineStyle(0);
            e.setTopLineStyleFormula(null);
            e.setBottomLineStyle(0);
            e.setBottomLineStyleFormula(null);
        }
    }

    private final void setCtSize(Element e) {
        if (e != null) {
            // Adjusting width/heights to multiples of charWidth/charHeight.
            int val = e.getHeight();
            if (val > 0) {
                // Positive heights become at least one row; zero or negative sizes stay unchanged.
                e.setHeight(Math.max((val + charHeight / 2) / charHeight * charHeight, charHeight));
            }
            val = e.getWidth();
            if (val > 0) {
                e.setWidth((val + charWidth / 2) / charWidth * charWidth);
            }
        }
    }

    /**
     * clears the page.
     */
    private final void pageInit() {
        int count = page.length;
        for (int i = 0; i < count; i++) {
            // Each row needs its own copy because rows are written in place.
            page[i] = emptyLine.clone();
        }
        maxYPos = -1;
    }

    @Override
    protected final RendererSavePoint getSavePointInstance() {
        RendererTXTSavePoint sp = new RendererTXTSavePoint();
        updateSavePointImpl(sp);
        return sp;
    }

    @Override
    protected final void updateSavePointImpl(RendererSavePoint savePoint) {
        RendererTXTSavePoint sp = (RendererTXTSavePoint)savePoint;
        sp.lastXPos = lastXPos;
        sp.lastYPos = lastYPos;
        sp.linienVerticalCount = linienVertical.size();
        sp.linienHorizontalCount = linienHorizontal.size();
    }

    @Override
    protected final boolean restoreSavePointAllowed() {
        return true;
    }

    @Override
    protected final void restoreSavePointImpl(RendererSavePoint savePoint) {
        RendererTXTSavePoint bs = (RendererTXTSavePoint)savePoint;
        // Rolling back clears drawn characters and drops lines added after the save point.
        restore(bs.lastXPos, bs.lastYPos);
        linienVertical.setSize(bs.linienVerticalCount);
        linienHorizontal.setSize(bs.linienHorizontalCount);
    }

    @Override
    protected final RendererBase createSubRenderer() {
        return new RendererTXT(this);
    }

    @Override
    protected final void rendererFinish() {
        if (getTotalPageElements() == null) {
            return;
        }
        int count = getTotalPageElements().size();
        if (count == 0) {
            return;
        }
        setRenderTotalPage(true);
        // Total page count used for every deferred total-page element.
        int current = currentPage - pageOffset;
        try {
            int lastPage = -1;
            // Elements are expected grouped by page: each page change flushes the previous page
            // and reloads the next one from the stored output.
            for (int i = 0; i < count; i++) {
                try {
                    TotalPageException tp = (TotalPageException)getTotalPageElements().elementAt(i);
                    if (tp.getElement() != null) {
                        if (tp.getPage() != lastPage) {
                            if (lastPage >= 0) {
                                writePage(lastPage);
                                setPage(lastPage, outPage);
                            }
                            lastPage = tp.getPage();
                            // The page array is refilled from already written text, since the
                            // original grid was reset after the page was finished.
                            loadPage(lastPage);
                        }
                        tp.write(current);
                    }
                } catch (Exception e) {
                    BaseUtils.printStackTrace(e);
                }
            }
            // With no element having a non-null element, lastPage stays -1 here.
            writePage(lastPage);
            setPage(lastPage, outPage);
        } catch (ArrayIndexOutOfBoundsException oob) {
            // ignored
        }
        setRenderTotalPage(false);
        // The page grid is released; this renderer draws nothing after finishing.
        page = null;
    }

    @Override
    protected final void finishPageImpl(boolean isFirstFinish) throws ReportException {
        if (isMain()) {
            // Only the main renderer owns the page grid; sub renderers share it, so they just
            // report their offset.
            writePage(pageCount()); // pageCount is the last page
            addPage(outPage, getYOffset());
            // Resets the shared grid for the next page; line lists were already emptied by
            // writePage.
            pageInit();
        } else {
            addPage(outPage, getYOffset());
        }
    }

    /**
     * Writes a 'formated' page (with correct line feeds,...) to the output stream
     */
    private final void writePage(int page) {
        outPage.reset();
        // Page 1 has no leading marker; loadPage skips the same number of bytes for later pages.
        if (page > 1) {
            outPage.write(pageBreak);
        }
        // Vertical lines are merged only now, so lines that span sections or were rolled back by a
        // save point are applied once; '|' only fills spaces, text wins.
        patchPageWithVerticalLines();
        int count = this.page.length;
        for (int i = 0; i < count; i++) {
            if (linienHorizontal.size() > 0) {
                // linienHorizontal is kept sorted by row (see writeLine), so only the head element
                // needs checking for the current row and consumed lines are removed from the
                // front.
                TxtLine t = (TxtLine)linienHorizontal.elementAt(0);
                if (t.y1 == i) {
                    // patch current Row with underlines
                    char[] cc = emptyLine.clone();
                    while (linienHorizontal.size() > 0) {
                        t = (TxtLine)linienHorizontal.elementAt(0);
                        if (t.y1 != i) {
                            break;
                        }
                        linienHorizontal.removeElementAt(0);
                        // x2 is exclusive; a line from column 3 to 7 gives '-' in columns 3 to 6.
                        Arrays.fill(cc, t.x1, t.x2, '-');
                    }
                    // Underlines are written as an extra text row above the page row they belong
                    // to, so the output can have more lines than the page array.
                    writeRow(cc);
                }
            }
            writeRow(this.page[i]);
        }
    }

    /**
     * Reads an already written page back into the page array. Rows that contain only horizontal lines are
     * restored as horizontal lines.
     */
    private final void loadPage(int page) throws Exception {
        byte[] oldPage = getPage(page);
        String pageStr = new String(oldPage, encoding.getCodepage());

        int pos = 0;
        if (page > 1) {
            // Skips the page break marker that writePage puts in front of every page after the
            // first.
            pos += pageBreak.length;
        }

        for (int i = 0; i < this.page.length; i++) {
            // Splitting relies on newlineStr; pos advances by its length in characters.
            int pos2 = pageStr.indexOf(newlineStr, pos);
            char[] cc = emptyLine.clone();
            // When no further newline is found, the row stays blank, so a shorter stored page
            // leaves the remaining rows empty.
            if (pos2 >= pos) {
                drawString(cc, 0, pageStr, pos, pos2);
                pos = (pos2 + newlineStr.length());
                if (hasOnlyHorizotalLines(cc)) {
                    // recover horizontal lines
                    loadHorizotalLines(cc, i);
                    // A row made only of '-' and spaces came from writePage's extra underline row,
                    // not from a page row; it is turned back into horizontal lines and the same
                    // page row index is read again from the next text line.
                    i--;
                    continue;
                }
            }
            this.page[i] = cc;
        }
    }

    private final boolean hasOnlyHorizotalLines(char[] row) {
        boolean hasLine = false;
        for (int i = 0; i < row.length; i++) {
            switch (row[i]) {
            case ' ':
                break;
            case '-':
                hasLine = true;
                break;
            default:
                return false;
            }
        }
        return hasLine;

    }

    private final void loadHorizotalLines(char[] row, int y) {
        TxtLine line = null;
        for (int i = 0; i < row.length; i++) {
            switch (row[i]) {
            case ' ':
                if (line != null) {
                    line.x2 = i;
                    linienHorizontal.addElement(line);
                    line = null;
                }
                break;
            case '-':
                if (line == null) {
                    line = new TxtLine();
                    line.y1 = line.y2 = y;
                    line.x1 = i;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * puts all in linienVertical stored chars to the page. Note: This method is necessary here to put all
     * vertical lines that go across sections onto the page.
     */
    private final void patchPageWithVerticalLines() {
        for (int i = 0; i < linienVertical.size(); i++) {
            TxtLine t = (TxtLine)linienVertical.elementAt(i);
            int col = t.x1;
            for (int row = t.y1; row < t.y2; row++) {
                if (page[row][col] == ' ') {
                    page[row][col] = '|';
                }
            }
        }
        // Cleared after each write, so vertical lines never carry over to the next page.
        linienVertical.clear();
    }

    @Override
    protected void writeSectionImpl(SectionState sectionState, int currentTwipY) {
        super.writeSectionImpl(sectionState, currentTwipY);
        lastXPos = calcXPos(getXOffset());
        lastYPos = calcYPos(getYOffset());
        linienVerticalCount = linienVertical.size();
        linienHorizontalCount = linienHorizontal.size();
    }

    @Override
    protected void resetSectionImpl(SectionState sectionState, boolean newPage) throws ReportException {
        restore(lastXPos, lastYPos);
        linienVertical.setSize(linienVerticalCount);
        linienHorizontal.setSize(linienHorizontalCount);
    }

    @Override
    protected void writeSectionFinish(Section section) {
        super.writeSectionFinish(section);
        lastXPos = calcXPos(getXOffset());
        lastYPos = calcYPos(getYOffset());
        linienVerticalCount = linienVertical.size();
        linienHorizontalCount = linienHorizontal.size();
    }

    /**
     * removes all drawn elements from x,y to the end of the page from the page array.
     */
    private final void restore(int x, int y) {
        // maxYPos may equal page.length when calcYPosLine clamped a line end; limiting it keeps
        // page[i] in range.
        maxYPos = Math.min(maxYPos, page.length - 1);
        for (int i = y; i <= maxYPos; i++) {
            char[] cc = page[i];
            // Only columns from x to the row end are blanked, so content left of the section's x
            // offset stays.
            if (x < cc.length) {
                Arrays.fill(cc, x, cc.length, ' ');
            }
        }
        // After a rollback nothing is drawn below y, so the next restore starts from here.
        maxYPos = y;
    }

    /**
     * Writes a row to the stream
     */
    private final void writeRow(char[] row) {
        int length = row.length - 1;
        // Trailing spaces are trimmed; an all-space row still yields a newline so the row count is
        // kept.
        while ((length >= 0) && (row[length] == ' ')) {
            length--;
        }
        if (length >= 0) {
            writeData(row, length + 1);
        }
        outPage.write(newline);
    }

    /**
     * Writes len chars to the stream
     */
    private final void writeData(char[] cc, int len) {
        for (int i = 0; i < len; i++) {
            char c = cc[i];
            if (c > 0) {
                outPage.write(encoding.get(c));
            }
        }
    }

    @Override
    protected final void writeSectionHeader(SectionState sectionState, int x, int y) {
        // no headers in TXT rendering
    }

    @Override
    protected final void writeSectionFooter(SectionState sectionState, int twipRelY) {
        // no footers in TXT rendering
    }

    @Override
    protected int writeLabel(Text t, int twipRelY) throws ReportException {
        int height = textElementLayouter.computeHeight(t, twipRelY, true);
        if (height > 0) {
            textElementLayouter.writeTextElement(t);
            return t.getY() + height;
        }
        return 0;
    }

    @Override
    protected int writeField(FieldElement f, int twipRelY) throws ReportException {
        int height = textElementLayouter.computeHeight(f, twipRelY, true);
        if (height > 0) {
            textElementLayouter.writeTextElement(f);
            return f.getY() + height;
        }
        return 0;
    }

    /**
     * Writes a line to the page.
     */
    private final void writeLine(int x1, int y1, int x2, int y2, int bdrStyle) {
        if (bdrStyle == 0) {
            return;
        }
        TxtLine t = new TxtLine();
        t.x1 = calcXPos(x1);
        t.y1 = calcYPosLine(y1);
        t.x2 = calcXPos(x2);
        t.y2 = calcYPosLine(y2);

        // maxYPos bounds the rows that restore and breakSubreport clear.
        if (t.y2 > maxYPos) {
            maxYPos = t.y2;
        }

        if (t.x1 == t.x2) {
            // A line with x1 == emptyLine.length is clamped by calcXPos to just past the last
            // column and would overflow the row array.
            if (t.x1 < emptyLine.length) { // ignore vertical lines outside of the page
                linienVertical.addElement(t);
            }
        } else if (t.y1 == t.y2) {
            // Inserts after the last line with y1 at or below this one, keeping the list sorted by
            // row and stable for equal rows, which writePage depends on.
            int i = linienHorizontal.size() - 1;
            for (; i >= 0; i--) {
                TxtLine t2 = (TxtLine)linienHorizontal.elementAt(i);
                if (t.y1 >= t2.y1) {
                    linienHorizontal.insertElementAt(t, i + 1);
                    break;
                }
            }
            if (i < 0) {
                linienHorizontal.insertElementAt(t, 0);
            }
        } else {
            // diagonal lines are ignored
        }
    }

    @Override
    protected final void writeLine(int x1, int y1, int x2, int y2, Line line, boolean vertical) {
        writeLine(x1, y1, x2, y2, BorderPropertiesUtils.evalBdrStyleLeft(line));
    }

    @Override
    protected final void writeBox(int x1, int y1, int x2, int y2, AbstractLineElement lineElement, boolean writeDropshadow) {
        writeLine(x1, y1, x1, y2, BorderPropertiesUtils.evalBdrStyleLeft(lineElement));
        // The right border is drawn one character left of x2 so it lies inside the box rather than
        // in the next column.
        writeLine(x2 - charWidth, y1, x2 - charWidth, y2, BorderPropertiesUtils.evalBdrStyleRight(lineElement));
        writeLine(x1, y1, x2, y1, BorderPropertiesUtils.evalBdrStyleTop(lineElement));
        writeLine(x1, y2, x2, y2, BorderPropertiesUtils.evalBdrStyleBottom(lineElement));
    }

    @Override
    protected final int writePicture(PictureState pictureState, int twipRelY) {
        // Graphics not supported in TXT renderer
        return 1;
    }

    @Override
    protected final int writeChart(Chart2 chart) {
        // Graphics not supported in TXT renderer
        return 1;
    }

    @Override
    protected final int writeBlob(PictureState pictureState, int twipRelY) throws ReportException {
        AbstractPictureElement img = pictureState.getModel();
        Object blobData = null;
        try {
            blobData = getDataProvider().getFieldValueByField(false, img.getField());
        } catch (ReportException e) {
            // blobData is null
        }
        // Returns 1 only when the blob has decodable image data, otherwise 0.
        if (blobData != null && DecoderFactory.getDecoder(blobData) != null) {
            // Graphics not supported in TXT renderer
            return 1;
        }
        return 0;
    }

    @Override
    protected final void writeSubReportInit(RendererTXT sub, Subreport subreport) {
        super.writeSubReportInit(sub, subreport);
        sub.setSubX(sub.getSubX() - getReportProperties().getMarginLeft());
        sub.setSubY(sub.getSubY() - getReportProperties().getMarginTop());
        // Start row of the subreport, used by breakSubreport to clear its area; -1 means none is
        // pending.
        subreportLastY = calcYPosLine(getYOffset() + subreport.getY());
        subreportLinienVerticalCount = linienVertical.size();
        subreportLinienHorizontalCount = linienHorizontal.size();
    }

    @Override
    protected final void writeSubReportImpl(RendererBase sub, Subreport sr, int twipRelY, boolean pageBreak, byte[] description) {
        maxYPos = Math.max(maxYPos, ((RendererTXT)sub).maxYPos);
    }

    @Override
    protected final void breakSubreport(RendererBase sub, Subreport sr) {
        if (subreportLastY == -1) {
            return;
        }

        linienVertical.setSize(subreportLinienVerticalCount);
        linienHorizontal.setSize(subreportLinienHorizontalCount);

        int x1 = calcXPos(sr.getX());
        // The right edge is converted with calcXPos, so the offsets are added only once.
        int x2 = calcXPos(sr.getX() + sr.getWidth());

        maxYPos = Math.max(maxYPos, ((RendererTXT)sub).maxYPos);
        maxYPos = Math.min(maxYPos, page.length - 1);
        // clear all the characters from subreport area
        for (int i = subreportLastY; i <= maxYPos; i++) {
            Arrays.fill(page[i], x1, x2, ' ');
        }
        subreportLastY = -1;
    }

    @Override
    protected int writeCrossTab(CrossTabState crossTabState, int offsetY) throws ReportException {
        return new CrosstabPageWriter().writeCrossTab(crossTabState, offsetY, this, this, new AdornmentProperties() {

            @Override
            public boolean isIgnoreCrosstabGridLineWidth() {
                return false;
            }

            @Override
            public boolean isMixBackgroundColor() {
                return false;
            }

            @Override
            public int getBorderThickness(int style, boolean ignoreCrosstabGridLineWidth) {
                return 0;
            }

        });
    }

    @Override
    @Nullable
    public CrosstabModelIterator createCrosstabModelIterator(CrossTab crossTab, CrosstabModel crosstabModel, AdornmentProperties adornmentProperties) {
        return new CrosstabModelDrawer(crossTab, crosstabModel, new TxtCrosstabDrawer(this));
    }

    /**
     * @return the encoding
     */
    @Nonnull
    CharEncoding getEncoding() {
        return encoding;
    }

    @Override
    protected int getYOffset() {
        return super.getYOffset();
    }

    /**
     * calculate an txt x position
     *
     * @param x twip x
     *
     * @return txt x
     */
    int calcXPos(int x) {
        // Result is clamped to 0..emptyLine.length; a twip x of 250 with charWidth 120 and no
        // offsets gives column 2 (integer division truncates).
        return Math.max(Math.min((x + getXOffset() + getSubX()) / charWidth, emptyLine.length), 0);
    }

    /**
     * calculate an txt y position
     *
     * @param y twip y
     *
     * @return txt y
     */
    int calcYPos(int y) {
        return (y + getSubY()) / charHeight;
    }

    /**
     * calculates the y coordinate for a line, limited to the page length.
     */
    private final int calcYPosLine(int y) {
        // Can return page.length, one past the last row; vertical lines then stop at the page end
        // in patchPageWithVerticalLines.
        return Math.min(calcYPos(y), page.length);
    }

    @Override
    public final void drawChunk(Chunk chunk, int xChar, int yChar, int height) {
        switch (chunk.getChunkType()) {
        case 1: {
            int x = calcXPos(xChar);
            // yChar is the text baseline; subtracting the ascent moves it to the top of the
            // character cell before converting to a row.
            int y = calcYPos(yChar + getYOffset() - charAscent);
            // Text starting outside the page rows is dropped silently.
            if ((y >= page.length) || (y < 0) || (x < 0)) {
                return; // out of page
            }
            if (y > maxYPos) { // remember the last y pos of any character for later use (restore)
                maxYPos = y;
            }
            String text = ((TextChunk)chunk).getText();
            drawString(x, y, text, 0, text.length());
            break;
        }
        case 3:
            drawBullet((BulletChunk)chunk, xChar, yChar);
            break;
        }
    }

    /**
     * Draws the String s starting from pos 'from' to pos 'to' to the page at character column x and row y
     */
    void drawString(int x, int y, String s, int from, int to) {
        drawString(page[y], x, s, from, to);
    }

    /**
     * Draws the String s starting from pos 'from' to pos 'to' to the row-array.
     * A character wider than the char width takes two columns; the second column is set to '\0' and the
     * following characters are shifted one column to the right.
     */
    private void drawString(char[] rowArray, int x, String s, int from, int to) {
        // Offset from string index to column; it grows by one after each double-width character,
        // so later characters land one column further right.
        int none2normalPos = x - from;
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            int pos = i + none2normalPos;
            // Characters past the end of the row are dropped rather than wrapped.
            if (pos >= rowArray.length) {
                return;
            }
            rowArray[pos] = c;
            if (!isDoubleWidth(c)) {
                continue;
            }
            // if the character is double-width, set the next slot empty
            none2normalPos++;
            pos = i + none2normalPos;
            if (pos >= rowArray.length) {
                return;
            }
            // The '\0' filler is skipped by writeData (only c > 0 is written), so a wide character
            // occupies two columns in the grid but one character in the output.
            rowArray[pos] = '\0';
        }
    }

    boolean isDoubleWidth(char c) {
        return fontLayout.charWidth(c) > charWidth;
    }

    /**
     * Draws a BulletChunk.
     *
     * @param chunk the bullet chunk.
     * @param x the x-position in twips.
     * @param y the y-position in twips.
     */
    private void drawBullet(BulletChunk chunk, int x, int y) {
        String type;

        String prefix = "";
        switch (chunk.getBulletType()) {
        // 1 => #
        case 1:
            type = "#";
            break;

        // 2 => o
        case 2:
            type = "o";
            break;

        // 5 to 9 => numbered lists, using ListChunk.convertNumber
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
            // Bullet types 5 to 9 are numbered lists and render their number as text.
            type = ListChunk.convertNumber(chunk.getValue(), chunk.getBulletType());
            break;

        // all others => *
        default:
            type = "*";
            break;
        }
        TextChunk textChunk = new TextChunk(type, null);
        // Drawn as a text chunk at the same position, so bullets follow the same page limits as
        // text.
        drawChunk(textChunk, x, y, 0);
    }

    /**
     * Always returns the monospaced character font.
     *
     */
    @Override
    public final FontLayout getFontLayout(String name, int fontStyle, int twipsWidth, String langTag) {
        // Every font maps to the single monospaced layout, so all text measures in whole character
        // cells.
        return fontLayout;
    }

    @Override
    protected boolean supportsGraphics2D() {
        return false;
    }

    /**
     * Returns whether fixed currencies are supported.
     */
    @Override
    protected boolean isFixedCurrencySupported() {
        // we can handle fixed currencies
        return true;
    }

    /**
     * A helper class if a line is drawn into the page.
     */
    static final class TxtLine {
        private int x1, y1, x2, y2;
    }

    /**
     * Simple class for save point
     */
    static final class RendererTXTSavePoint extends RendererSavePoint {
        private int lastXPos;

        private int lastYPos;

        private int linienVerticalCount;

        private int linienHorizontalCount;
    }
}
