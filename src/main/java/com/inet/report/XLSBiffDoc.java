/*
 * Builds the BIFF8 workbook stream for an XLS export. The renderer calls writeRows, which opens or
 * reuses the current XLSSheet and hands it row ranges. Sheets and formatting code fill the shared
 * font, format, XF and color tables through getFontID, getColorIndex and the list getters.
 * getWorkbook then finishes the last sheet, writes the workbook globals (BOF, interface records,
 * fonts, formats, XFs, palette, one BOUNDSHEET per sheet name, image and string tables, COUNTRY,
 * EOF), appends each page's bytes and patches their offsets. The ready flag limits that work to
 * the first call; later calls return only 0x1000 zero bytes.
 */
package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringIntMap;
import com.inet.report.util.MemoryStream;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * class representing the complete Biff document
 */
public class XLSBiffDoc implements Serializable {

    private static final long serialVersionUID = 4453168851501934665L;

    /**
     * Written as the second value of the COUNTRY record in prepareWBSubstream.
     */
    private static final int country_code = 49;

    static final int MS_BIFF_V8 = 8;

    static final int MAXREC_DATALENGTH = 8224;

    /**
     * initFonts fills this many identical default entries, so index 4 exists even though
     * write_fonts and getFontID both skip it.
     */
    private static final int FONTS_MINIMUM = 5;

    RendererXLS xlsrenderer;

    /**
     * Written as the BOF record length; the constructor raises it to 16 for BIFF8.
     */
    private int bof_len = 8;

    /**
     * Written as the high byte of the BOF record id; it stays 0 when the constructor rejects the
     * version.
     */
    private int bof_op;

    private boolean ready = false;

    private ObjectList sheets = new ObjectList();

    /**
     * Stream positions of each BOUNDSHEET offset field, in sheetNames order, so getWorkbook can
     * later fill in where that sheet's page data starts.
     */
    private ObjectList sheetOffsetPoss = new ObjectList();

    private List<String> sheetNames = new ArrayList<String>();

    /**
     * One {start position, count} pair per page; the count 4-byte values from that position in the
     * page data are page-relative offsets that getWorkbook rebases to absolute ones.
     */
    List<int[]> patchParams = new ArrayList<int[]>();

    private static final int WORKBOOK = 0;

    static final int WORKSHEET = 2;

    private static final int CHART = 3;

    private XLSSheet curr_sheet = null;

    private ObjectList fonts = new ObjectList();

    private ObjectList formats = new ObjectList();

    private ObjectList valueNames = new ObjectList();

    private ObjectList xfs = new ObjectList();

    /**
     * Counts how often each sheet name was requested, so getSheetName can add numbered suffixes.
     */
    private StringIntMap list = new StringIntMap();

    /**
     * Upper bound for inverseColorList; once reached, new colors are approximated or refused.
     */
    private static final int MAX_COLOR_SIZE = 64;

    /**
     * Colors with red in the low byte and blue in bits 16 to 23, as writeJavaColorValInExcel reads
     * them; the list index is the color index written into fonts and XFs.
     */
    private ArrayList<Integer> inverseColorList = new ArrayList<Integer>();

    private List<String> thousandSeparators = new ArrayList<String>();

    /**
     * Total size of XLS
     */
    private int totalSize;

    /**
     * Write a biff file
     * 
     * @param xlsrenderer
     *            the renderer
     * @param version
     *            the version of the biff file
     */
    XLSBiffDoc(RendererXLS xlsrenderer, int version) {
        this.xlsrenderer = xlsrenderer;
        // For any version other than 8 only a warning is logged, leaving fonts, XFs and colors
        // empty and bof_op at 0.
        if (version != MS_BIFF_V8) {
            BaseUtils.warning("Version " + version + " is not implemented");
            return;
        }
        bof_op = MS_BIFF_V8;
        bof_len = 16;
        initFonts();
        ExcelXF.initColorList(inverseColorList);
        ExcelXF.addStandartXF(this);

        thousandSeparators.add( ExcelFormat.getDefaultSeparator() );
    }

    private void initFonts() {
        // The same ExcelFont instance is added FONTS_MINIMUM times.
        ExcelFont f = new ExcelFont(true, "Arial", 200, 0, 0, 0);
        for (int i = 0; i < FONTS_MINIMUM; i++)
            fonts.addElement(f);// Arial 10 ?

    }

    // init name of Sheet
    private String getSheetName(String string) {
        // A null or empty name is replaced by the renderer's default name and counted under that
        // name.
        if (string == null || string.length() == 0) {
            if (BaseUtils.isWarning())
                BaseUtils.warning("xls export : sheet name not defined; default name will be used");
            string = xlsrenderer.getSheetName();
        }
        // A count not above zero marks the first use. Example: "Report" twice gives "Report" then
        // "Report - 2"; "Sheet" is suffixed even on first use, giving "Sheet - 1".
        int nr = list.get(string);
        if (nr > 0)
            nr++;
        else
            nr = 1;

        list.put(string, nr);
        if (nr > 1 || "Sheet".equals(string))
            string += " - " + nr;
        return string;
    }

    // add new rows
    void writeRows(int startRow, int endRow, boolean newPage, String sheetName) {
        curr_sheet = getCurrentSheet(newPage, sheetName);
        // When the sheet refuses the rows, it is finished and dropped, and the recursive call with
        // newPage false opens a fresh sheet, whose name gets a numbered suffix; recursion goes on
        // as long as addRows keeps returning false.
        if (!curr_sheet.addRows(xlsrenderer.getPageRows(), startRow, endRow)) {
            curr_sheet.finish();
            curr_sheet = null;
            newPage = false;
            writeRows(startRow, endRow, newPage, sheetName);
        }
    }

    void writeRows(int startRow, int endRow) {
        this.writeRows(startRow, endRow, false, null);
    }

    // create data stream
    MemoryStream getWorkbook() {
        MemoryStream stream = new MemoryStream();
        if (!ready) {
            // With no sheet created yet, one WORKBOOK-typed sheet is added under the default name,
            // without the suffixing of getSheetName and without initColumnInfo.
            if (sheetNames.size() == 0) {
                String sheetName = xlsrenderer.getSheetName();
                curr_sheet = new XLSSheet(this, sheetName, WORKBOOK);
                sheetNames.add(sheetName);
            }
            // The last sheet is finished here, since writeRows leaves it open for more rows.
            if(curr_sheet != null) {
                curr_sheet.finish();
            }
            prepareWBSubstream(stream);
            // Page i + 1 is paired with sheetOffsetPoss and patchParams entry i, so there must be
            // one page per BOUNDSHEET and patch entry.
            for (int i = 0, pageCount = xlsrenderer.getPages().getPageCount(); i < pageCount; i++) {
                byte[] ds = xlsrenderer.getPages().getPageData(i + 1);
                int off = stream.size();
                // Writes this page's absolute start into the placeholder of its BOUNDSHEET record.
                stream.replaceDWord(off, (Integer)sheetOffsetPoss.elementAt(i));
                stream.write(ds);
                int[] patchParam = patchParams.get(i);
                int pos = patchParam[0];
                for (int j = 0, cnt = patchParam[1]; j < cnt; j++) {
                    // Example: a page starting at 5000 with value 120 at position 40 gets 5120
                    // written at 5040.
                    stream.replaceDWord(readInt(ds, pos) + off, off + pos);
                    pos += 4;
                }
            }
            ready = true;
        }

        // Short streams are zero-padded to 0x1000 bytes.
        if (stream.size() < 0x1000) {
            for (int i = stream.size(); i < 0x1000; i++)
                stream.write(0);
        }
        return stream;
    }

    private int readInt(byte[] ds2, int pos) {
        // Assembles four bytes little-endian; bytes 0x10, 0x27, 0, 0 give 10000.
        return ((ds2[pos + 3] << 24) & 0xff000000) | ((ds2[pos + 2] << 16) & 0x00ff0000) | ((ds2[pos + 1] << 8) & 0x0000ff00) | (ds2[pos] & 0xff);
    }

    // write Work should be a substream
    private void prepareWBSubstream(MemoryStream stream) {
        placeBOF(stream, WORKBOOK);

        prepareMagicInterface(stream);
        write_bits(stream);
        write_fonts(stream);
        write_formats(stream);
        write_xfs(stream);
        write_palette(stream);
        for (int i = 0; i < sheetNames.size(); i++) {
            // The BOUNDSHEET records go out before any page data, so their offsets are
            // placeholders that getWorkbook fills in afterwards.
            biff_boundsheet_write_first(stream, sheetNames.get(i));
        }
        XLSImageStorage xlsImageStorage = xlsrenderer.getImageStorage(false);
        if (xlsImageStorage != null) {
            xlsImageStorage.writeImageTable(stream);
        }
        xlsrenderer.finishStringTable(stream);

        // COUNTRY record with length 4, carrying the value 1 and country_code.
        stream.writeInversShort(BiffRecords.BIFF_COUNTRY);
        stream.writeInversShort(4);
        stream.writeInversShort(1);
        stream.writeInversShort(country_code);

        placeEOF(stream);
    }

    // offset is 4 byte int
    private void biff_boundsheet_write_first(MemoryStream stream, String name) {// biff 8 only
        boolean unicode = true;
        stream.writeInversShort(BiffRecords.BIFF_BOUNDSHEET);
        int len = name.length();
        // Truncation keeps len within one byte, as it is written with stream.write below.
        if(len > 120){//max name length of sheet is 120
            name = name.substring(0, 120);
            len = name.length();
        }
        // The length is 8 fixed bytes plus 2 per character; "Data" gives 16.
        stream.writeInversShort((unicode ? len * 2 : len) + 8);
        // The four bytes from this position (the two shorts below) are placeholders that
        // getWorkbook overwrites with the sheet's absolute offset.
        Integer integer = Integer.valueOf(stream.size());
        sheetOffsetPoss.addElement(integer);

        stream.writeInversShort(0x09d6);// Options
        stream.writeInversShort(0x00);
        stream.write(0);
        stream.write(0);// unknown
        stream.write(len);
        if (unicode) {
            // Flag 1 marks two bytes per character, each char written low byte first.
            stream.write(0x01);
            for (int i = 0; i < len; i++)
                stream.writeInversShort((int)name.charAt(i));
        } else {
            stream.write(0);
            stream.write(BaseUtils.getBytes(name));
        }
    }

    /*
     * workbook substream uses type WORKBOOK, chart substream uses type CHART, worksheet
     * substream uses type WORKSHEET
     */
    void placeEOF(MemoryStream stream) {
        stream.writeInversShort(BiffRecords.BIFF_EOF);
        stream.writeInversShort(0x0);
    }

    void placeBOF(MemoryStream stream, int type) {
        // 0x09 followed by bof_op forms the record id, 0x0809 for BIFF8.
        stream.write(0x09);
        stream.write(bof_op);
        stream.writeInversShort(bof_len);
        stream.writeInversShort(0x0600);
        // The type short selects the substream kind: 0x5 workbook, 0x10 worksheet, 0x20 chart.
        switch (type) {
            case WORKBOOK: {
                stream.writeInversShort(0x5);
                break;
            }
            case WORKSHEET: {
                stream.writeInversShort(0x10);
                break;
            }
            case CHART: {
                stream.writeInversShort(0x20);
                break;
            }
            default:
                BaseUtils.warning("XLS Type " + type + " is not implemented");
        }
        stream.write(0xBB);
        stream.write(0x0d);
        stream.write(0xCC);
        stream.write(0x07);

        stream.writeInverseInt(0xC9);
        stream.writeInverseInt(0x06);
    }

    private void prepareMagicInterface(MemoryStream stream) {
        stream.writeInversShort(BiffRecords.BIFF_INTERFACEHDR);
        stream.writeInversShort(2);
        stream.writeInversShort(0x04b0);

        stream.writeInversShort(BiffRecords.BIFF_MMS);
        stream.writeInversShort(2);
        stream.writeInversShort(0);

        stream.writeInversShort(BiffRecords.BIFF_INTERFACEEND);
        stream.writeInversShort(0);// !!! optional length
    }

    private void write_bits(MemoryStream stream) {
        // Per the existing note, 0x04b0 is code page 1200; prepareMagicInterface writes the same
        // value.
        placeShort(stream, BiffRecords.BIFF_CODEPAGE, 0x04b0);// CodePage: 1200=Unicode
        place0(stream, BiffRecords.BIFF_DSF);
        int sheets = sheetNames.size();

        // One 2-byte id per sheet, numbered from 1; three sheets give length 6 and ids 1, 2, 3.
        stream.writeInversShort(BiffRecords.BIFF_TABID);
        stream.writeInversShort(sheets * 2);
        for (int i = 1; i <= sheets; i++)
            stream.writeInversShort(i);

        stream.writeInversShort(BiffRecords.BIFF_FNGROUPCOUNT);
        stream.writeInversShort(2);
        stream.writeInversShort(14);

        place0(stream, BiffRecords.BIFF_WINDOWPROTECT);
        place0(stream, BiffRecords.BIFF_PROTEC);
        place0(stream, BiffRecords.BIFF_PASSWORD);

        place0(stream, BiffRecords.BIFF_PROT4REV);

        place0(stream, BiffRecords.BIFF_PROT4REVPASS);
        write_window1(stream, true, true, true);
        place0(stream, BiffRecords.BIFF_BACKUP);
        place0(stream, BiffRecords.BIFF_HIDEOBJ);

        place0(stream, BiffRecords.BIFF_1904);
        placeShort(stream, BiffRecords.BIFF_PRECISION, 1);
        place0(stream, BiffRecords.BIFF_REFRESHALL);
        place0(stream, BiffRecords.BIFF_BOOKBOOL);
    }

    // Attribut= Window Size, Horizontal scroll bar,
    private void write_window1(MemoryStream stream, boolean sizeBit, boolean scrollBit, boolean tabBit) {
        stream.writeInversShort(BiffRecords.BIFF_WINDOW1);
        stream.writeInversShort(18);
        int x = 1012;// 0-65535 default
        int y = 589;// 0-65535 default
        // Scaled by 15: 1012 becomes 15180 and 589 becomes 8835, both within an unsigned short.
        x *= 15;
        y *= 15;
        // With all three flags set the options word is 8 | 16 | 32 = 56.
        int val = 0;
        if (sizeBit)
            val |= 8;
        if (scrollBit)
            val |= 16;
        if (tabBit)
            val |= 32;

        stream.writeInversShort(0);
        stream.writeInversShort(0);
        stream.writeInversShort(x);
        stream.writeInversShort(y);
        stream.writeInversShort(val);
        stream.writeInversShort(0);
        stream.writeInversShort(0);
        stream.writeInversShort(1);
        stream.writeInversShort(600);
    }

    private void write_fonts(MemoryStream stream) {
        int count = fonts.size();
        if (count == 0)
            return;
        // Index 4 is left out of the written table, matching the skip in getFontID so no returned
        // font ID points at it.
        for (int i = 0; i < count; i++)
            if (i != 4) {
                ExcelFont font = (ExcelFont)fonts.elementAt(i);
                font.doEntry(stream);
            }

    }

    private void write_formats(MemoryStream stream) {
        int count = formats.size();
        for (int i = 0; i < count; i++) {
            ExcelFormat excelForm = (ExcelFormat)formats.elementAt(i);
            excelForm.doEntry(stream);
        }
    }

    private void write_xfs(MemoryStream stream) {
        ExcelXF.setSomeValues(stream);
        for (int i = 0; i < xfs.size(); i++) {
            ((ExcelXF)xfs.elementAt(i)).makeEntry(stream);
        }

        ExcelXF.write_magic_styles(stream);

        stream.writeInversShort(BiffRecords.BIFF_USESELFS);
        stream.writeInversShort(2);
        stream.writeInversShort(1);
    }

    private void write_palette(MemoryStream stream) {
        int count = ExcelXF.getDefaultColorTableSize();
        // Only colors appended after the default table are written; when none were added, no
        // PALETTE record is emitted.
        int notDefaultElements = inverseColorList.size() - count;
        if (notDefaultElements == 0)
            return;
        stream.writeInversShort(BiffRecords.BIFF_PALETTE);
        // Length is 2 for the count plus 4 per color; three extra colors give 14.
        stream.writeInversShort(2 + notDefaultElements * 4);
        stream.writeInversShort(notDefaultElements);
        for (int i = 0; i < notDefaultElements; i++) {
            int color = inverseColorList.get(count + i);
            writeJavaColorValInExcel(color, stream);
        }
    }

    // ID, length 2 for value, value
    static void placeShort(MemoryStream stream, int field, int val) {
        stream.writeInversShort(field);
        stream.writeInversShort(2);
        stream.writeInversShort(val);
    }

    // ID, length 2 for value, 0
    private static void place0(MemoryStream stream, int field) {
        stream.writeInversShort(field);
        stream.writeInversShort(2);
        stream.writeInversShort(0);
    }

    XLSSheet getCurrentSheet(boolean newSheet, String sheetName) {
        if (newSheet || curr_sheet == null) {
            int sheetNr;
            // A new sheet's number is the count of sheet names before it is added; an open sheet
            // is finished first.
            if (curr_sheet != null) {
                curr_sheet.finish();
                sheetNr = sheetNames.size();
            } else {
                sheetNr = sheets.size();
            }
            curr_sheet = getNewSheet(sheetName, sheetNr);
        }
        return curr_sheet;
    }

    private XLSSheet getNewSheet(String sheetName, int sheetNr) {
        // The name is deduplicated before the sheet is built, and that final name is what
        // BOUNDSHEET later writes.
        sheetName = getSheetName(sheetName);
        XLSSheet sheet = new XLSSheet(this, sheetName, sheetNr);
        sheetNames.add(sheetName);
        sheet.initColumnInfo();
        return sheet;
    }

    // default font code =0x7fff
    int getFontID(int color, String fontName, int charset, boolean underline, int style, int size) {
        // The color becomes a palette index, with index 0 replaced by 0x7fff; the style is merged
        // with the underline flag.
        color = getColorIndexAdaptedForFont2(color);
        style = ExcelFont.setStrikeOutStyle(style, underline);

        for (int i = 0; i < fonts.size(); i++)// index 4 is skipped
        {
            if (i == 4)
                continue;
            ExcelFont font = (ExcelFont)fonts.elementAt(i);
            // A matching font is reused; otherwise a new one is appended and its index, the last
            // one, is returned.
            if (font.hasParams(fontName, size, style, color, charset))
                return i;
        }
        ExcelFont font = new ExcelFont(true, fontName, size, style, color, charset);
        fonts.addElement(font);
        return fonts.size() - 1;
    }

    ObjectList getXFs() {
        return xfs;
    }

    ObjectList getFormats() {
        return formats;
    }

    ObjectList getValueNames() {
        return valueNames;
    }

    int writeDefaultCurrency(String currency) {
        // Two "%" entries precede the currency, and the returned value is the currency's index; on
        // an empty list it is 2.
        valueNames.addElement("%");
        valueNames.addElement("%");
        int ret = valueNames.size();
        valueNames.addElement(currency);
        return ret;
    }

    // approximate color: if the color does not exist and the palette is full, approximate will look
    // for a similar color
    // or -1 .
    int getColorIndex(int myColor, boolean approximate) {
        int count = inverseColorList.size();
        // An exact match returns its existing index, so adding a color twice never creates a
        // duplicate entry.
        for (int i = 0; i < count; i++) {
            int color = inverseColorList.get(i);
            if (color == myColor)
                return i;
        }
        if (count < MAX_COLOR_SIZE) {
            // Before the ninth color is appended, black is inserted at index 8.
            checkBlackBG();
            inverseColorList.add(myColor);
            return inverseColorList.size() - 1;
        } else {
            if (approximate)
                return getApproxomatingColor(myColor);
            else
                return -1;
        }
    }

    private int getApproxomatingColor(int rgb) {
        int count = inverseColorList.size();
        int[] scores = new int[count];
        int[] rgbS = new int[3];
        int[] mineS = new int[3];
        mineS[0] = rgb & 0xff;
        mineS[1] = (rgb >> 8) & 0xff;
        mineS[2] = (rgb >> 16) & 0xff;
        for (int i = 0; i < count; i++) {
            rgb = inverseColorList.get(i);
            rgbS[0] = (rgb) & 0xff;
            rgbS[1] = (rgb >> 8) & 0xff;
            rgbS[2] = (rgb >> 16) & 0xff;
            // The score is the sum of absolute channel differences; 0x102030 against 0x112233
            // scores 1 + 2 + 3 = 6.
            scores[i] = Math.abs(rgbS[0] - mineS[0]) + Math.abs(rgbS[1] - mineS[1]) + Math.abs(rgbS[2] - mineS[2]);
        }
        // The start value exceeds the largest score of 765, so any non-empty list yields an index;
        // ties go to the lowest index, and an empty list returns -1.
        int min = 0xffffff;
        int mindIdx = -1;
        for (int i = 0; i < count; i++)
            if (scores[i] < min) {
                min = scores[i];
                mindIdx = i;
            }

        if (mindIdx == -1)
            BaseUtils.info("excel export: color approximation failed");
        return mindIdx;
    }

    private int getColorIndexAdapted(int color, boolean blackHigh) {
        int colIdx = getColorIndex(color, true);
        // Index 0 is remapped, to 0x40 when blackHigh is set or else to the black entry at index
        // 8.
        if (colIdx == 0) {
            if (blackHigh)
                colIdx = 0x40;
            else
                colIdx = getBlackAdapted();
        }
        return colIdx;
    }

    private int getColorIndexAdaptedForFont2(int color) {
        int colIdx = getColorIndex(color, true);
        if (colIdx == 0)
            colIdx = 0x7fff;
        return colIdx;
    }

    int getBgWord(int fontColor, int bgColor, boolean lineStyle) {
        // Only when lineStyle is set and bgColor is a set color do both colors go into the word.
        boolean flag = lineStyle && RendererXLS.isSetColor(bgColor);
        int ret;
        if (flag) {
            int x1;
            if (fontColor == -1)
                x1 = 0x41;
            else
                x1 = getColorIndexAdapted(fontColor, false);
            // index of color according to bgColor
            int x2 = getColorIndexAdapted(bgColor, false);
            // The font color index fills bits 7 and up and the background index the low bits; 0x41
            // and 9 give 0x2089.
            ret = (x1 << 7) | x2;
        } else if (fontColor == -1)
            ret = 0x20c0;
        else
        // return fontColor as the background color
        {
            // Without a line style the word is 0x2000 combined with the font color index.
            ret = 0x2000 | getColorIndexAdapted(fontColor, false);
        }
        return ret;
    }

    int getLeftRightColorWord(int leftColVal, int rigthColVal, boolean diagDown, boolean diagUp) {
        int ret = 0;
        // The right color is requested with flag true and the left with false; bits 14 and 15
        // carry the two diagonal flags.
        if (rigthColVal != -1)
            ret = xlsrenderer.getXLSColValAdornment(rigthColVal, true);
        if (leftColVal != -1)
            ret |= xlsrenderer.getXLSColValAdornment(leftColVal, false);
        if (diagDown)
            ret |= 0x4000;
        if (diagUp)
            ret |= 0x8000;
        return ret;
    }

    // Top bottom are calculated relative to left.
    int getTopBottomColorDoubleWord(int leftColVal, int rigthColVal, int diagColVal, int diagonalStyle, int borderStyle) {
        int ret = 0;// ClX,ClB,Cl_diag,

        if (leftColVal != -1)
            ret = xlsrenderer.getXLSColValAdornment(leftColVal, false);
        if (rigthColVal != -1)
            ret |= xlsrenderer.getXLSColValAdornment(rigthColVal, true);

        // Fields are packed by shifts: diagonal color at bit 14, diagonal style at bit 21, border
        // style at bit 26.
        if (diagColVal != -1)
            ret |= xlsrenderer.getXLSColValAdornment(diagColVal, false) << 14;
        if (diagonalStyle != 0)
            ret |= diagonalStyle << 21;

        ret |= borderStyle << 26;

        return ret;
    }

    /**
     * Write a Java RGB color value into the Excel stream. This writes a 3 byte value (RGB) and a 4th
     * byte with fixed 0.
     * 
     * @param rgb
     *            the RGB color value
     * @param stream
     *            the stream to write to
     */
    private static void writeJavaColorValInExcel( int rgb, MemoryStream stream ) {
        // Red is the low byte, so the bytes go out red, green, blue, then a zero pad.
        int red = rgb & 0xff;
        int green = (rgb >> 8) & 0xff;
        int blue = (rgb >> 16) & 0xff;
        stream.write( red );
        stream.write( green );
        stream.write( blue );
        stream.write( 0 );
    }

    // checks, if id 8 is black
    private void checkBlackBG() {
        // Black is added only when the list holds exactly 8 entries, which puts it at index 8.
        if (inverseColorList.size() == 8)
            inverseColorList.add(0x000);
    }

    // should be integer if black was requiered,
    private int getBlackAdapted() {
        // Returns 8, the index checkBlackBG reserves for black.
        checkBlackBG();
        return 8;
    }

    List<String> getThousandSepList() {
        return thousandSeparators;
    }

    void setTotalSize( int length ) {
        // Only stored here; getTotalSize returns it unchanged.
        totalSize = length;
    }

    int getTotalSize() {
        return totalSize;
    }

}
