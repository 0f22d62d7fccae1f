/*
 * Builds a BIFF 8 workbook stream: the global records first, then the stored page data of each
 * sheet. The constructor seeds fonts, palette, default styles and fileNames; during rendering
 * appendPage hands each page to the current sheet, opening a new sheet when asked or when addPage
 * refuses the page, while styling code fills the shared lists through the find and pack methods.
 * buildWorkbook then writes the globals from those lists, appends page i of the renderer's page
 * store after them, patches bound sheet i with that page's start and relocates offsets inside the
 * page. It must therefore run after the last page is appended.
 */
package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringIntMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XlsWorkbook implements Serializable {
    private static final long serialVersionUID = 4453168851501934665L;
    private static final int country_code = 49;
    static final int MS_BIFF_V8 = 8;
    static final int MAXREC_DATALENGTH = 8224;
    /**
     * Count of identical Arial entries that addDefaultFonts puts into fonts.
     */
    private static final int FONTS_MINIMUM = 5;
    XlsRenderer exportContext;
    private int buildId = 8;
    private int biffVersion;
    /**
     * Set once buildWorkbook has written globals and pages; later calls skip that part.
     */
    private boolean pagesWritten = false;
    private ObjectList sheetList = new ObjectList();
    /**
     * Absolute positions, one per bound sheet record, of the four bytes that buildWorkbook
     * overwrites with the start of that sheet's page data.
     */
    private ObjectList boundSheetOffsets = new ObjectList();
    private List<String> sheetNames = new ArrayList();
    /**
     * One pair per page, read by buildWorkbook: the position inside the page data of a table of
     * 4-byte page-relative offsets, and the number of entries in it.
     */
    List<int[]> sheetBlockOffsets = new ArrayList();
    private static final int WORKBOOK = 0;
    static final int WORKSHEET = 2;
    private static final int CHART = 3;
    /**
     * Sheet receiving pages; null before the first page and after a refused page has finished it.
     */
    private CompoundFileBase currentSheet = null;
    private ObjectList fonts = new ObjectList();
    private ObjectList formats = new ObjectList();
    private ObjectList externSheetRefs = new ObjectList();
    private ObjectList xfRecords = new ObjectList();
    /**
     * How often each requested sheet name was used, read by uniqueSheetName.
     */
    private StringIntMap sheetNameCounts = new StringIntMap();
    private static final int MAX_COLOR_SIZE = 64;
    /**
     * Colors whose three low bytes are the channels; findPaletteIndex keeps it at MAX_COLOR_SIZE
     * entries or fewer.
     */
    private ArrayList<Integer> colorPalette = new ArrayList<>();
    private List<String> fileNames = new ArrayList();
    private int totalSize;

    /**
     * Any version other than 8 logs a warning and returns before fonts, palette and styles are
     * added, leaving biffVersion at 0.
     */
    XlsWorkbook(XlsRenderer xlsRenderer, int i) {
        this.exportContext = xlsRenderer;
        if (i == 8) {
            this.biffVersion = 8;
            this.buildId = 16;
        } else {
            BaseUtils.warning("Version " + i + " is not implemented");
            return;
        }
        addDefaultFonts();
        CellStyleRecord.addPalette(this.colorPalette);
        CellStyleRecord.addDefaultStyles(this);
        this.fileNames.add(FormatEntry.decimalSeparator());
    }

    private void addDefaultFonts() {
        FontRecord fontRecord = new FontRecord(true, "Arial", 200, 0, 0, 0);
        // The fifth copy (index 4) stays in the list but is skipped by writeFonts and
        // findOrAddFont, so list positions still count it.
        for (int i = 0; i < 5; i++) {
            this.fonts.addElement(fontRecord);
        }
    }

    /**
     * Counts each requested name and suffixes repeats: the first "Report" stays "Report", the
     * second becomes "Report - 2"; "Sheet" is suffixed even on first use, giving "Sheet - 1". A
     * null or empty name falls back to the renderer's sheet name before counting.
     */
    private String uniqueSheetName(String str) {
        if (str == null || str.length() == 0) {
            if (BaseUtils.isWarn()) {
                BaseUtils.warning("xls export : sheet name not defined; default name will be used");
            }
            str = this.exportContext.getSheetName();
        }
        int i = this.sheetNameCounts.get(str);
        int i2 = i > 0 ? i + 1 : 1;
        this.sheetNameCounts.put(str, i2);
        if (i2 > 1 || "Sheet".equals(str)) {
            str = str + " - " + i2;
        }
        return str;
    }

    /**
     * z forces a new sheet. If the sheet refuses the page it is finished and cleared, and the
     * recursive call with z false opens a fresh sheet under the same requested name, which
     * uniqueSheetName then suffixes.
     */
    void appendPage(int i, int i2, boolean z, String str) {
        this.currentSheet = getOrCreateSheet(z, str);
        if (!this.currentSheet.addPage(this.exportContext.getBlocks(), i, i2)) {
            this.currentSheet.finish();
            this.currentSheet = null;
            appendPage(i, i2, false, str);
        }
    }

    void appendDefaultPage(int i, int i2) {
        appendPage(i, i2, false, null);
    }

    com.inet.report.util.BinaryWriter buildWorkbook() {
        int i;
        com.inet.report.util.BinaryWriter binaryWriter = new com.inet.report.util.BinaryWriter();
        // Only the first call writes globals and pages; a repeat call returns a fresh writer
        // holding only the padding, 4096 zero bytes.
        if (!this.pagesWritten) {
            // With no sheet opened yet, one default sheet named after the renderer is registered
            // so the globals list at least one bound sheet.
            if (this.sheetNames.size() == 0) {
                String sheetName = this.exportContext.getSheetName();
                this.currentSheet = new CompoundFileBase(this, sheetName, 0);
                this.sheetNames.add(sheetName);
            }
            // The open sheet is finished here, before the globals are written and the page store
            // is read below.
            if (this.currentSheet != null) {
                this.currentSheet.finish();
            }
            writeWorkbookGlobals(binaryWriter);
            // Page i2 + 1 of the store is paired with the i2-th bound sheet offset, so there must
            // be no more pages than bound sheet records.
            int pageCount = this.exportContext.getPageStore().getPageCount();
            for (int i2 = 0; i2 < pageCount; i2++) {
                byte[] pageData = this.exportContext.getPageStore().getPageData(i2 + 1);
                int size = binaryWriter.size();
                // Writes the page's absolute start into the placeholder of its bound sheet record.
                binaryWriter.writeIntAt(size, ((Integer) this.boundSheetOffsets.elementAt(i2)).intValue());
                binaryWriter.write(pageData);
                int[] iArr = this.sheetBlockOffsets.get(i2);
                int i3 = iArr[0];
                int i4 = iArr[1];
                // relocate the sheet-relative offsets stored in the page data
                for (int i5 = 0; i5 < i4; i5++) {
                    // Each stored value is relative to the page start; e.g. a page at 5000 holding
                    // 120 at table position 40 gets 5120 written at 5040.
                    binaryWriter.writeIntAt(size + readInt(pageData, i3), size + i3);
                    i3 += 4;
                }
            }
            i = 4096;
            this.pagesWritten = true;
        } else {
            i = 4096;
        }
        // Output shorter than 4096 bytes is padded with zeros to that size; e.g. 3000 bytes of
        // globals and pages get 1096 zero bytes.
        if (binaryWriter.size() < i) {
            int size2 = binaryWriter.size();
            while (true) {
                int i6 = size2;
                if (i6 >= i) {
                    break;
                }
                binaryWriter.write(0);
                size2 = i6 + 1;
            }
        }
        return binaryWriter;
    }

    // little-endian int
    private int readInt(byte[] bArr, int i) {
        // Each byte is shifted and masked so a negative byte adds only its own 8 bits; e.g. bytes
        // 78 56 34 12 give 0x12345678.
        int i2 = 0 | ((bArr[i + 3] << 24) & 0xff000000) | ((bArr[i + 2] << 16) & 16711680) | ((bArr[i + 1] << 8) & 65280) | (bArr[i] & 255);
        return i2;
    }

    /**
     * The order of these calls fixes the record order; bound sheet records follow sheetNames
     * order, which buildWorkbook relies on when pairing pages.
     */
    private void writeWorkbookGlobals(com.inet.report.util.BinaryWriter binaryWriter) {
        writeBof(binaryWriter, 0);
        writeInterfaceHeader(binaryWriter);
        writeWorkbookOptions(binaryWriter);
        writeFonts(binaryWriter);
        writeFormats(binaryWriter);
        writeXfRecords(binaryWriter);
        writePalette(binaryWriter);
        for (int i = 0; i < this.sheetNames.size(); i++) {
            writeBoundSheet(binaryWriter, this.sheetNames.get(i));
        }
        ImageWriter sheetData = this.exportContext.getSheetData(false);
        if (sheetData != null) {
            sheetData.writeTo(binaryWriter);
        }
        this.exportContext.writeWorkbookRecords(binaryWriter);
        // A record with id 140 and length 4, carrying 1 and the value of country_code.
        binaryWriter.writeShort(140);
        binaryWriter.writeShort(4);
        binaryWriter.writeShort(1);
        binaryWriter.writeShort(49);
        writeEof(binaryWriter);
    }

    /**
     * i is fixed at 1, so names go out as 16-bit characters after flag byte 1 and the record
     * length is 2 × characters + 8; e.g. "Report" gives 20.
     */
    private void writeBoundSheet(com.inet.report.util.BinaryWriter binaryWriter, String str) {
        int i = 1;
        binaryWriter.writeShort(133);
        int length = str.length();
        int i2 = length;
        // Names longer than 120 characters are cut to their first 120.
        if (length > 120) {
            str = str.substring(0, 120);
            i2 = str.length();
        }
        binaryWriter.writeShort((i != 0 ? 2 * i2 : i2) + 8);
        // The recorded position is just after the length field; the next four bytes are a
        // placeholder that buildWorkbook overwrites with the sheet's start.
        Integer valueOf = Integer.valueOf(binaryWriter.size());
        this.boundSheetOffsets.addElement(valueOf);
        binaryWriter.writeShort(2518);
        binaryWriter.writeShort(0);
        binaryWriter.write(0);
        binaryWriter.write(0);
        binaryWriter.write(i2);
        if (i != 0) {
            binaryWriter.write(1);
            for (int i3 = 0; i3 < i2; i3++) {
                binaryWriter.writeShort((short) str.charAt(i3));
            }
            return;
        }
        binaryWriter.write(0);
        binaryWriter.write(BaseUtils.getBytes(str));
    }

    void writeEof(com.inet.report.util.BinaryWriter binaryWriter) {
        binaryWriter.writeShort(10);
        binaryWriter.writeShort(0);
    }

    /**
     * The value after the fixed header depends on the type: 0, 2 and 3 match WORKBOOK, WORKSHEET
     * and CHART; any other type logs a warning and writes no value there.
     */
    void writeBof(com.inet.report.util.BinaryWriter binaryWriter, int i) {
        binaryWriter.write(9);
        binaryWriter.write(this.biffVersion);
        binaryWriter.writeShort(this.buildId);
        binaryWriter.writeShort(1536);
        switch (i) {
            case 0:
                binaryWriter.writeShort(5);
                break;
            case 2:
                binaryWriter.writeShort(16);
                break;
            case 3:
                binaryWriter.writeShort(32);
                break;
            default:
                BaseUtils.warning("XLS Type " + i + " is not implemented");
                break;
        }
        binaryWriter.write(187);
        binaryWriter.write(13);
        binaryWriter.write(204);
        binaryWriter.write(7);
        binaryWriter.writeInt(201);
        binaryWriter.writeInt(6);
    }

    private void writeInterfaceHeader(com.inet.report.util.BinaryWriter binaryWriter) {
        binaryWriter.writeShort(225);
        binaryWriter.writeShort(2);
        binaryWriter.writeShort(1200);
        binaryWriter.writeShort(193);
        binaryWriter.writeShort(2);
        binaryWriter.writeShort(0);
        binaryWriter.writeShort(226);
        binaryWriter.writeShort(0);
    }

    private void writeWorkbookOptions(com.inet.report.util.BinaryWriter binaryWriter) {
        writeIntRecord(binaryWriter, 66, 1200);
        writeZeroValueRecord(binaryWriter, 353);
        int size = this.sheetNames.size();
        // Lists the sheets as 1..n, two bytes each; e.g. three sheets give length 6 and values 1,
        // 2, 3.
        binaryWriter.writeShort(317);
        binaryWriter.writeShort(size * 2);
        for (int i = 1; i <= size; i++) {
            binaryWriter.writeShort(i);
        }
        binaryWriter.writeShort(156);
        binaryWriter.writeShort(2);
        binaryWriter.writeShort(14);
        writeZeroValueRecord(binaryWriter, 25);
        writeZeroValueRecord(binaryWriter, 18);
        writeZeroValueRecord(binaryWriter, 19);
        writeZeroValueRecord(binaryWriter, 431);
        writeZeroValueRecord(binaryWriter, 444);
        writeWindowProperties(binaryWriter, true, true, true);
        writeZeroValueRecord(binaryWriter, 64);
        writeZeroValueRecord(binaryWriter, 141);
        writeZeroValueRecord(binaryWriter, 34);
        writeIntRecord(binaryWriter, 14, 1);
        writeZeroValueRecord(binaryWriter, 439);
        writeZeroValueRecord(binaryWriter, 218);
    }

    /**
     * Writes nine shorts, hence length 18; the sizes are 1012 × 15 = 15180 and 589 × 15 = 8835,
     * and the flags add 8, 16 and 32, giving 56 when all three are true.
     */
    private void writeWindowProperties(com.inet.report.util.BinaryWriter binaryWriter, boolean z, boolean z2, boolean z3) {
        binaryWriter.writeShort(61);
        binaryWriter.writeShort(18);
        int i = 1012 * 15;
        int i2 = 589 * 15;
        int i3 = 0;
        if (z) {
            i3 = 0 | 8;
        }
        if (z2) {
            i3 |= 16;
        }
        if (z3) {
            i3 |= 32;
        }
        binaryWriter.writeShort(0);
        binaryWriter.writeShort(0);
        binaryWriter.writeShort(i);
        binaryWriter.writeShort(i2);
        binaryWriter.writeShort(i3);
        binaryWriter.writeShort(0);
        binaryWriter.writeShort(0);
        binaryWriter.writeShort(1);
        binaryWriter.writeShort(600);
    }

    private void writeFonts(com.inet.report.util.BinaryWriter binaryWriter) {
        int size = this.fonts.size();
        if (size == 0) {
            return;
        }
        for (int i = 0; i < size; i++) {
            // Index 4 is skipped, so the written font list has one entry fewer than fonts.
            if (i != 4) {
                ((FontRecord) this.fonts.elementAt(i)).write(binaryWriter);
            }
        }
    }

    private void writeFormats(com.inet.report.util.BinaryWriter binaryWriter) {
        int size = this.formats.size();
        for (int i = 0; i < size; i++) {
            ((FormatEntry) this.formats.elementAt(i)).writeTo(binaryWriter);
        }
    }

    /**
     * XF records go in fixed order: the defaults, then xfRecords in list order, then the shading
     * patterns and a closing record with id 352 carrying 1.
     */
    private void writeXfRecords(com.inet.report.util.BinaryWriter binaryWriter) {
        CellStyleRecord.writeDefaultXfs(binaryWriter);
        for (int i = 0; i < this.xfRecords.size(); i++) {
            ((CellStyleRecord) this.xfRecords.elementAt(i)).writeRecord(binaryWriter);
        }
        CellStyleRecord.writeShadePatterns(binaryWriter);
        binaryWriter.writeShort(352);
        binaryWriter.writeShort(2);
        binaryWriter.writeShort(1);
    }

    private void writePalette(com.inet.report.util.BinaryWriter binaryWriter) {
        int defaultBackgroundPattern = CellStyleRecord.defaultBackgroundPattern();
        // Only entries after the first defaultBackgroundPattern() are written; with none added
        // nothing is written, else the length is 2 plus 4 per color, e.g. 3 colors give 14.
        int size = this.colorPalette.size() - defaultBackgroundPattern;
        if (size == 0) {
            return;
        }
        binaryWriter.writeShort(146);
        binaryWriter.writeShort(2 + (size * 4));
        binaryWriter.writeShort(size);
        for (int i = 0; i < size; i++) {
            writeColorRgb(this.colorPalette.get(defaultBackgroundPattern + i).intValue(), binaryWriter);
        }
    }

    /**
     * Writes a record as id, length 2 and one 16-bit value; writeZeroValueRecord does the same
     * with value 0.
     */
    static void writeIntRecord(com.inet.report.util.BinaryWriter binaryWriter, int i, int i2) {
        binaryWriter.writeShort(i);
        binaryWriter.writeShort(2);
        binaryWriter.writeShort(i2);
    }

    private static void writeZeroValueRecord(com.inet.report.util.BinaryWriter binaryWriter, int i) {
        binaryWriter.writeShort(i);
        binaryWriter.writeShort(2);
        binaryWriter.writeShort(0);
    }

    /**
     * A new sheet is made when z is set or none is open; its index is the count of names so far,
     * taken after the old sheet is finished, so the first sheet gets 0.
     */
    CompoundFileBase getOrCreateSheet(boolean z, String str) {
        if (z || this.currentSheet == null) {
            int i = 0;
            if (this.currentSheet != null) {
                this.currentSheet.finish();
                i = this.sheetNames.size();
            } else {
                i = this.sheetNames.size();
            }
            this.currentSheet = createSheet(str, i);
        }
        return this.currentSheet;
    }

    /**
     * Registers the unique name in sheetNames, whose order buildWorkbook uses for bound sheets,
     * then starts the sheet.
     */
    private CompoundFileBase createSheet(String str, int i) {
        String uniqueSheetName = uniqueSheetName(str);
        CompoundFileBase compoundFileBase = new CompoundFileBase(this, uniqueSheetName, i);
        this.sheetNames.add(uniqueSheetName);
        compoundFileBase.start();
        return compoundFileBase;
    }

    /**
     * A font matching name, i4, the flag value, color index and i2 is reused; otherwise a new one
     * is appended and its index returned. The color goes through getFontColorIndex, so palette
     * index 0 becomes 32767.
     */
    int findOrAddFont(int i, String str, int i2, boolean z, int i3, int i4) {
        int fontColorIndex = getFontColorIndex(i);
        int withBitFlag = FontRecord.withBitFlag(i3, z);
        for (int i5 = 0; i5 < this.fonts.size(); i5++) {
            if (i5 != 4 && ((FontRecord) this.fonts.elementAt(i5)).matches(str, i4, withBitFlag, fontColorIndex, i2)) {
                return i5;
            }
        }
        FontRecord fontRecord = new FontRecord(true, str, i4, withBitFlag, fontColorIndex, i2);
        this.fonts.addElement(fontRecord);
        return this.fonts.size() - 1;
    }

    ObjectList getXfRecords() {
        return this.xfRecords;
    }

    ObjectList getFormats() {
        return this.formats;
    }

    ObjectList getExternSheetRefs() {
        return this.externSheetRefs;
    }

    /**
     * Appends two "%" entries and then the name, returning the name's index; on an empty list that
     * is 2, on the next call 5.
     */
    int addExternSheetRef(String str) {
        this.externSheetRefs.addElement("%");
        this.externSheetRefs.addElement("%");
        int size = this.externSheetRefs.size();
        this.externSheetRefs.addElement(str);
        return size;
    }

    /**
     * An exact match returns its index. Below 64 entries the color is appended; at exactly 8
     * entries a 0 is inserted first, so the color lands at 9. A full palette gives the nearest
     * color when z is set, else -1.
     */
    int findPaletteIndex(int i, boolean z) {
        int size = this.colorPalette.size();
        for (int i2 = 0; i2 < size; i2++) {
            if (this.colorPalette.get(i2).intValue() == i) {
                return i2;
            }
        }
        if (size < 64) {
            reservePaletteSlot();
            this.colorPalette.add(Integer.valueOf(i));
            return this.colorPalette.size() - 1;
        }
        if (z) {
            return nearestPaletteIndex(i);
        }
        return -1;
    }

    /**
     * Distance is the sum of absolute differences of the three byte channels, at most 765, so any
     * entry beats the start value 16777215 and -1 comes only from an empty palette. E.g. 0x102030
     * against 0x102040 gives 16; ties keep the lower index.
     */
    private int nearestPaletteIndex(int i) {
        int size = this.colorPalette.size();
        int[] iArr = new int[size];
        int[] iArr2 = new int[3];
        int[] iArr3 = new int[3];
        iArr2[0] = i & 255;
        iArr2[1] = (i >> 8) & 255;
        iArr2[2] = (i >> 16) & 255;
        for (int i2 = 0; i2 < size; i2++) {
            int intValue = this.colorPalette.get(i2).intValue();
            iArr3[0] = intValue & 255;
            iArr3[1] = (intValue >> 8) & 255;
            iArr3[2] = (intValue >> 16) & 255;
            iArr[i2] = Math.abs(iArr3[0] - iArr2[0]) + Math.abs(iArr3[1] - iArr2[1]) + Math.abs(iArr3[2] - iArr2[2]);
        }
        int i3 = 16777215;
        int i4 = -1;
        for (int i5 = 0; i5 < size; i5++) {
            if (iArr[i5] < i3) {
                i3 = iArr[i5];
                i4 = i5;
            }
        }
        if (i4 == -1) {
            BaseUtils.info("excel export: color approximation failed");
        }
        return i4;
    }

    /**
     * Index 0 becomes 64 when z is set; otherwise the slot at 8 is reserved and 0 is still
     * returned.
     */
    private int getColorIndexOrDefault(int i, boolean z) {
        int i2 = findPaletteIndex(i, true);
        if (i2 == 0) {
            if (z) {
                i2 = 64;
            } else {
                reserveDefaultColorIndex();
            }
        }
        return i2;
    }

    /**
     * Palette index 0 is replaced by 32767 for font colors.
     */
    private int getFontColorIndex(int i) {
        int i2 = findPaletteIndex(i, true);
        if (i2 == 0) {
            i2 = 32767;
        }
        return i2;
    }

    /**
     * Packs two color indexes as (first << 7) | second. With z and a visible i2 the first is i's
     * index or 65 when i is -1; e.g. 65 and index 10 give 8320 | 10 = 8330. Otherwise i = -1
     * yields 8384 = 65 << 7 | 64, and any other i yields 1 << 13, which is 64 << 7, OR its index.
     */
    int packPatternColors(int i, int i2, boolean z) {
        int i3;
        if (z && XlsRenderer.hasVisibleColor(i2)) {
            i3 = ((i == -1 ? 65 : getColorIndexOrDefault(i, false)) << 7) | getColorIndexOrDefault(i2, false);
        } else if (i == -1) {
            i3 = 8384;
        } else {
            i3 = (1 << 13) | getColorIndexOrDefault(i, false);
        }
        return i3;
    }

    /**
     * ORs the renderer's color indexes for i2 (flag true) and i (flag false), each only when not
     * -1, and adds 16384 for z and 32768 for z2.
     */
    int packBorderFlags(int i, int i2, boolean z, boolean z2) {
        int i3 = 0;
        if (i2 != -1) {
            i3 = this.exportContext.getColorIndex(i2, true);
        }
        if (i != -1) {
            i3 |= this.exportContext.getColorIndex(i, false);
        }
        if (z) {
            i3 |= 16384;
        }
        if (z2) {
            i3 |= 32768;
        }
        return i3;
    }

    /**
     * Builds one int from the renderer's indexes for i and i2 as returned, i3's index shifted by
     * 14, i4 shifted by 21 and i5 by 26; colors of -1 add nothing.
     */
    int packBorderColors(int i, int i2, int i3, int i4, int i5) {
        int i6 = 0;
        if (i != -1) {
            i6 = this.exportContext.getColorIndex(i, false);
        }
        if (i2 != -1) {
            i6 |= this.exportContext.getColorIndex(i2, true);
        }
        if (i3 != -1) {
            i6 |= this.exportContext.getColorIndex(i3, false) << 14;
        }
        if (i4 != 0) {
            i6 |= i4 << 21;
        }
        return i6 | (i5 << 26);
    }

    /**
     * Writes the three low bytes, lowest first, plus a zero byte; e.g. 0x336699 gives 99 66 33 00.
     */
    private static void writeColorRgb(int i, com.inet.report.util.BinaryWriter binaryWriter) {
        int i2 = i & 255;
        int i3 = (i >> 8) & 255;
        int i4 = (i >> 16) & 255;
        binaryWriter.write(i2);
        binaryWriter.write(i3);
        binaryWriter.write(i4);
        binaryWriter.write(0);
    }

    private void reservePaletteSlot() {
        if (this.colorPalette.size() == 8) {
            this.colorPalette.add(0);
        }
    }

    private int reserveDefaultColorIndex() {
        reservePaletteSlot();
        return 8;
    }

    List<String> getFileNames() {
        return this.fileNames;
    }

    void setTotalSize(int i) {
        this.totalSize = i;
    }

    int getTotalSize() {
        return this.totalSize;
    }
}
