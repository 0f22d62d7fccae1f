package com.inet.report;

import com.inet.report.list.IntMap;
import com.inet.report.list.ObjectList;
import com.inet.report.util.ByteWriter;

import java.awt.Color;
import java.io.Serializable;

/**
 * Writes the workbook records of an XLS (BIFF) document
 */

public final class ReportDocument implements Serializable {
  ExportContext renderer;

  int version;

  private int defaultFontSize = 8;

  private int bofSubtype;

  private boolean sheetsWritten = false;

  private ObjectList sheets = new ObjectList();

  private ObjectList sheetOffsets = new ObjectList();

  private XlsSheetWriter currentSheet = null;

  IntMap sheetNameCounts = new IntMap();

  /**
   * create a document for the given BIFF version
   */
  ReportDocument(ExportContext renderer, int version) {
    this.renderer = renderer;
    this.version = version;
    // Only versions 7 and up are set up. For lower versions the constructor returns before fonts
    // and formats are added.
    if(version >= 7) {
      this.bofSubtype = 8;
      if(version >= 8) {
        defaultFontSize = 16;
      }
    } else {
      ReportLogger.logError("Version " + version + " is not implemented");
      return;
    }
    addDefaultFonts();
    CellFormat.addDefaultFormats(this);
  }

  /**
   * add the default fonts to the format list
   */
  private void addDefaultFonts() {
    FontDescriptor defaultFont = new FontDescriptor(true, "Arial", 10 * 20, 0, 0, 0);
    // add the 5 default fonts first
    for(int d = 0; d < 5; d++) {
      // The same descriptor is added five times, so the list holds five defaults; writeFonts skips
      // index 4.
      renderer.formatList.add(defaultFont);
    }
  }

  /**
   * Checks if the given sheet name is already in use and returns a unique
   * name deriving from given sheetname
   */
  private String uniqueSheetName(String sName) {
    // A null or empty name falls back to renderer.translateTexts(). The error is logged only when
    // groups become sheets.
    if(sName == null || sName.length() == 0) {
      if(renderer.firstGroupAsSheets) {
        ReportLogger.logError("xls export : sheet name not defined; default name will be used");
      }
      sName = renderer.translateTexts();
    }
    // Counts are kept per requested name, so "Data" twice gives "Data" then "Data - 2". "Sheet"
    // always gets a suffix, starting with "Sheet - 1".
    int count = sheetNameCounts.get(sName);
    if(count > 0) {
      count++;
    } else {
      count = 1;
    }
    sheetNameCounts.put(sName, count);
    if(count > 1 || "Sheet".equals(sName)) {
      sName += " - " + count;
    }
    return sName;
  }

  final void moveToSheet(int row, int pageNo,boolean newSheet,String sName) {
    // The index is taken before the add, so it equals the new sheet's position in sheets.
    int sheetIndex = sheets.size();
    String requestedName = sName;
    if(newSheet || currentSheet == null) {
      sName = uniqueSheetName(sName);
      currentSheet = new XlsSheetWriter(this, sName, sheetIndex);
      sheets.add(currentSheet);
      currentSheet.finish();
    }
    // When writeRows returns false the rows go to a fresh sheet. The retry uniques the requested
    // name again, so "Data" continues as "Data - 2". This repeats until a sheet accepts
    // the rows.
    if(!currentSheet.writeRows(renderer.rowList2, row, pageNo)) {
      currentSheet = null;
      moveToSheet(row, pageNo, false, requestedName);
    }
  }

  final void moveTo(int row, int pageNo) {
    moveToSheet(row, pageNo, false, null);
  }

  final ByteWriter buildBytes() {
    ByteWriter result = new ByteWriter();
    // Sheets are serialized only on the first call, and each one is released after writing. A
    // later call returns only the zero padding.
    if(!sheetsWritten) {
      // At least one sheet is always written, so the globals get a BOUNDSHEET record.
      if(sheets.size() == 0) {
        XlsSheetWriter sheet = new XlsSheetWriter(this, "Sheet1", 0);
        sheets.add(sheet);
      }
      // Globals must come first: they fill sheetOffsets with one entry per sheet, in sheets order,
      // which the loop below patches.
      writeGlobals(result);
      for(int i = 0; i < sheets.size(); i++) {
        XlsSheetWriter sheet = (XlsSheetWriter)sheets.get(i);
        // store the stream position of this sheet in its BOUNDSHEET record
        result.writeIntAt(result.size(), ((Integer)sheetOffsets.get(i)).intValue());
        sheet.write2(result);
        sheets.set(null, i);
      }
      sheetsWritten = true;

    }
    // The stream is padded with zeros to at least 4096 bytes.
    if(result.size() < 4096) {
      for(int i = result.size(); i < 4096; i ++) {
        result.write(0);
      }
    }
    return result;
  }

  private void writeGlobals(ByteWriter result) {
    writeBof(result, 0);
    writeInterface(result);
    writeFileSettings(result);
    writeFonts(result);
    writeXfs(result);
    writeStyles(result);
    writePalette(result);
    // One BOUNDSHEET record per sheet, in the same order as the patch loop in buildBytes.
    for(int i = 0; i < sheets.size(); i++) {
      writeBoundSheet(result, ((XlsSheetWriter)sheets.get(i)).sheetName);
    }
    renderer.writeCellOffsets(result);

    // COUNTRY
    result.writeShort(0x8c);
    result.writeShort(4);
    result.writeShort(1);
    if(renderer == null) {
      ReportLogger.logWarning("xlsrenderer==null");
    }
    result.writeShort(49);
    writeEof(result);
  }

  private void writeBoundSheet(ByteWriter result,String sName) {
    result.writeShort(0x85);
    // The length counts four offset bytes, two zero bytes, the two-byte name length and the name
    // bytes; "Data" gives 12.
    result.writeShort(sName.length() + 8);

    // Records the position of the four bytes written next. buildBytes overwrites them with the
    // sheet's stream position.
    Integer offset = new Integer(result.size());
    sheetOffsets.add(offset);
    result.writeShort(0x9d6);
    result.writeShort(0);
    result.write(0);
    result.write(0);

    result.writeShort(sName.length());
    result.write(ReportLogger.stringToBytes(sName));
  }

  /**
   * write the EOF record
   *
   * @param result
   *          the block to write to
   */
  static void writeEof(ByteWriter result) {
    result.writeShort(0x0A); // record id
    result.writeShort(0); // length
  }

  /**
   * write the beginning of file record
   *
   * @param result
   *          the block to write to
   */
  final void writeBof(ByteWriter result,int type) {
    result.write(9);
    result.write(bofSubtype);
    // defaultFontSize is written as the BOF body length. For version 7 that is four shorts, 8
    // bytes. For version 8 it is two shorts, four single bytes and two ints, 16 bytes.
    result.writeShort(defaultFontSize);
    if(version == 7 || version == 8) {
      if(version == 8 || version == 7 && type == 2) {
        result.writeShort(0x600);
      } else {
        result.writeShort(0x500);
      }
    } else {
      ReportLogger.logError("`XLS Version " + version + " is not implemented");
      return;
    }
    switch(type) {
      case 0:// globals
        result.writeShort(0x05);
        break;
      case 2:// chart
        result.writeShort(0x10);
        break;
      case 3:// dialog
        result.writeShort(0x20);
        break;
      default:
        ReportLogger.logError("XLS Type " + type + " is not implemented");
    }
    switch(version) {
      case 5:
        result.writeShort(0x96c);
        result.writeShort(0x7C9);
        break;
      case 7:
        result.writeShort(0x96c);
        result.writeShort(0x7C9);
        break;
      case 8:
        result.write(0xbb);
        result.write(0x0d);
        result.write(0xcc);
        result.write(0x07);
        result.writeInt(0xc9);
        result.writeInt(0x06);
        break;
      default:
        ReportLogger.logError("XLS Version " + version + " is not implemented");
        result.writeShort(0x00);
        result.writeShort(0x00);
        break;
    }
  }

  /**
   * write the interface record
   *
   * @param result
   *          the block to write to
   */
  private void writeInterface(ByteWriter result) {
    if(version >= 7) {
      result.writeShort(0xe1); // record id (INTERFACEHDR)
      result.writeShort(2); // length
      result.writeShort(0x04B0);
      // MMS
      result.writeShort(0xc1); // record id
      result.writeShort(2); // length
      result.writeShort(0);
      // INTERFACEEND
      result.writeShort(0xe2); // record id (INTERFACEEND)
      result.writeShort(0);
    }
  }

  /**
   * write records relevant to the file format
   *
   * @param result
   *          the block to write to
   */
  private void writeFileSettings(ByteWriter result) {
    // CODEPAGE
    writeRecord(result, 0x42, 0x4b0);
    if(version >= 8) {
      // DSF
      writeSimpleRecord(result, 0x161);
      // TABID
      int sheets = this.sheets.size();
      result.writeShort(0x13d);
      // TABID holds one short per sheet with ids 1..n, so the sheet list must be complete before
      // globals are written. Three sheets give length 6.
      result.writeShort(2 * sheets);
      for(int s = 1; s <= sheets; s++) {
        result.writeShort(s);
      }
    }
    // FNGROUPCOUNT
    result.writeShort(0x9C);
    result.writeShort(2);
    result.writeShort(0x0E);
    // WINDOWPROTECT
    writeSimpleRecord(result, 0x19);
    // PROTECT
    writeSimpleRecord(result, 0x12);
    // PASSWORD
    writeSimpleRecord(result, 0x13);

    if(version >= 8) {
      // PROT4REV
      writeSimpleRecord(result, 0x1AF);
      // PROT4REVPASS
      writeSimpleRecord(result, 0x1BC);
    }
    writeWindow1(result, true, true, true);
    // BACKUP
    writeSimpleRecord(result, 64);
    // HIDEOBJ
    writeSimpleRecord(result, 0x8D);
    // DATEMODE
    writeSimpleRecord(result, 0x22);

    // PRECISION
    writeRecord(result, 0x0E, 0x01);
    // REFRESHALL
    writeSimpleRecord(result, 0x1B7);
    // BOOKBOOL
    writeSimpleRecord(result, 0xDA);

  }

  /**
   * write a WINDOW1 record
   *
   * @param result
   *          the block to write to
   */
  private static void writeWindow1(ByteWriter result,boolean showHScroll,boolean showVScroll,boolean showTabs) {
    result.writeShort(0x3D); // record id
    // 18 bytes, the nine shorts written below.
    result.writeShort(18); // length
    /* window attributes
     bit     meaning
     0       window is hidden
     1       window was iconized
     3       horizontal scroll bar enabled
     4       vertical scroll bar enabled
     5       tabs visible*/
    int attr = 0;
    // With all three flags set, attr is 0x38.
    if(showHScroll) {
      attr = 0x08;
    }
    if(showVScroll) {
      attr |= 0x10;
    }
    if(showTabs) {
      attr |= 0x20;
    }
    result.writeShort(0); // x
    result.writeShort(0); // y
    result.writeShort(15180); // width
    result.writeShort(8835); // height
    result.writeShort(attr);
    result.writeShort(0); // currently active tab
    result.writeShort(0); // first visible tab
    result.writeShort(1); // number of selected tabs
    result.writeShort(600); // width of tabs
  }

  /**
   * write the font records
   *
   * @param result
   *          the block to write to
   */
  private void writeFonts(ByteWriter result) {
    int count = renderer.formatList.size();
    if(count == 0) {
      return;
    }
    for(int i = 0; i < count; i++) {
      if(i != 4) { // font index 4 is not written
        FontDescriptor bfd = (FontDescriptor)renderer.formatList.get(i);
        bfd.writeTo(result);
      }
    }
  }

  /**
   * write the cell format records
   *
   * @param result
   *          the block to write to
   */
  private void writeXfs(ByteWriter result) {

    int count = renderer.borderList.size();
    for(int i = 0; i < count; i++) {
      ExcelFormat bfd = (ExcelFormat)renderer.borderList.get(i);
      bfd.writeTo(result);
    }
  }

  /**
   * write the style records
   *
   * @param result
   *          the block to write to
   */
  private void writeStyles(ByteWriter result) {
    CellFormat.writeDefaultRecords(result);
    for(int i = 0; i < renderer.borderStyles.size(); i++) {
      CellFormat sf = (CellFormat)renderer.borderStyles.get(i);
      sf.writeTo(result);
    }
    CellFormat.writePaletteRecords(result);
    if(version >= 8) {
      // USESELFS
      result.writeShort(0x160);
      result.writeShort(2);
      result.writeShort(1);
    }
  }

  /**
   * write the palette
   *
   * @param result
   *          the block to write to
   */
  private void writePalette(ByteWriter result) {
    // When colors exist, exactly 56 are written, so fontList must then hold at least 56 Color
    // entries.
    if(renderer.fontList.size() == 0) {
      return;
    }
    result.writeShort(0x92); // record id
    result.writeShort(2 + 56 * 4); // length
    result.writeShort(56); // count

    for(int i = 0; i < 56; i++) {
      writeColor(result, (Color)renderer.fontList.get(i));
    }
  }

  /**
   * write a color to the palette
   *
   * @param result
   *          the block to write to
   * @param c
   *          the color to write
   */
  private static void writeColor(ByteWriter result,Color c) {
    result.write((byte)(c.getRed() & 0xff));
    result.write((byte)(c.getGreen() & 0xff));
    result.write((byte)(c.getBlue() & 0xff));
    // Each palette entry is four bytes: red, green, blue and a zero byte.
    result.write(0);
  }

  /**
   * write an 16 bit integer value record
   *
   * @param result
   *          the block to write to
   * @param id
   *          the record id
   * @param value
   *          the value to write
   */
  static void writeRecord(ByteWriter result,int id,int value) {
    // Each such record is 6 bytes: id, length 2, value.
    result.writeShort(id); // record id
    result.writeShort(2); // length
    result.writeShort(value);
  }

  /**
   * write a record with a zero 16 bit value
   *
   * @param result
   *          the block to write to
   * @param id
   *          the record id
   */
  private static void writeSimpleRecord(ByteWriter result,int id) {
    result.writeShort(id); // record id
    result.writeShort(2); // length
    result.writeShort(0);
  }
}
