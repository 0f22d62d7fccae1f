/*
 * Reads one font out of a TrueType file or collection and keeps its metrics, advance widths and
 * character-to-glyph map. The constructor opens the file named by the FontCollection and reads the
 * head, hhea, OS/2 and maxp tables and the optional post table, then the hmtx widths and one
 * preferred cmap subtable, and closes the file in every case. Each table offset comes from the
 * collection's per-font offset arrays, indexed by this font's position in the collection. The
 * order matters: head has to come before OS/2 and hmtx because both use unitsPerEm, and readCMap
 * uses macStyle and the post pitch flag to build the flags. Static helpers test a cmap for glyphs
 * in the 0xF000 symbol range without building an instance.
 */
package com.inet.report.config.font.truetype;

import com.inet.report.BaseUtils;
import com.inet.report.config.font.CharGlyphMap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stores data about one TrueType font
 */
public class TTFontData {

  /**
   * true type font file
   */
  private RandomAccessFile raFile;

  /**
   * number of glyphs (numGlyphs from the maxp table)
   */
  private int numberOfGlyphs;

  /**
   * Advance widths of the first numberOfHMetrics glyphs, scaled to 1000 units per em;
   * getGlyphWidth maps any higher glyph index to the last entry.
   */
  private int[] glyphWidths;

  /**
   * Character-to-glyph map from the preferred cmap subtable; after readCMap it is never null, and
   * it is empty when no supported platform, encoding or format matched.
   */
  private CharGlyphMap cMap;

  /**
   * index of this font in the collection
   */
  private int ttcFont_index;

  /**
   * Supplies the file path, the table offsets for each font in the collection, the preferred cmap
   * subtable and the symbol flag.
   */
  private FontCollection fontCollection;

  /**
   * Font style intrinsic for this physical font: 1 - bold, 2 - italic
   */
  private int ttfStyle;

  /**
   * face name (from name table)
   */
  private String faceName;

  /**
   * flags
   */
  private int flags;

  /*
   * Font header variables
   * */

  /**
   * bit 0 - y values for baseline
   * bit 1 - y values for left sidebearing
   * bit 2 - lowest recorded Ppem
   * bit 3 - int pt size
   * bit 4 - advance widths are not in pt size
   */
  private int fontHeader_flags;

  /**
   * Divisor for width scaling and base for the 0.7 cap-height fallback; a zero value makes
   * readGlyphWidths throw ArithmeticException once numberOfHMetrics is above zero.
   */
  private int fontHeader_unitsPerEm;

  /**
   * Font bounding box from the head table, in font units, read as signed 16-bit values.
   */
  private int fontHeader_xMin;
  private int fontHeader_yMin;
  private int fontHeader_xMax;
  private int fontHeader_yMax;

  /**
   * bit 0 - bold
   * bit 1 - italic
   */
  private int fontHeader_macStyle;

  /*
   * horizontal header table variables:
   * */

  private int fontHhea_ascender;
  private int fontHhea_descender;
  private int fontHhea_lineGap;
  private int fontHhea_caretSlopeRise;
  private int fontHhea_caretSlopeRun;

  /**
   * number of entries in the hMetrics array of the hmtx table
   */
  private int fontHhea_numberOfHMetrics;

  /*
   * Os2 table variables
   * */
  private int fontOs_2_sTypoAscender;
  private int fontOs_2_sTypoDescender;
  private int fontOs_2_sTypoLineGap;
  private int fontOs_2_sCapHeight;
  /**
   * Controls how much of OS/2 is read: version 0 leaves codePageRange1/2 and fontOs_2_sCapHeight
   * at 0.
   */
  private int OS_2_version;
  private int fontOs_2_usWinAscent;
  private int fontOs_2_usWinDescent;
  private int codePageRange1;
  private int codePageRange2;

  /**
   * Taken from the font factory after the tables are read; when true, getGlyph moves characters
   * below 0xF000 into the 0xF000 range before the lookup.
   */
  private boolean isSymbolicFont;
  /**
   * Set from the post table; stays false when post is absent or cannot be read, and sets bit 0 of
   * flags.
   */
  private boolean isFixedPitch;

  /**
   * Base of the code range in which symbol fonts place their characters; getGlyph ORs it in and
   * testUserDefinedInterval scans from it.
   */
  static final int START_OF_SYMBOLIC_CODE_INTERVAL = 0xf000;

  /**
   * Creates new TTFontData
   *
   * @param fontCollection font collection
   * @param fontIndex      index of this font in the collection
   * @param faceName       face name
   */
  TTFontData(FontCollection fontCollection, int fontIndex, String faceName) {
    this.fontCollection = fontCollection;
    this.ttcFont_index = fontIndex;
    this.faceName = faceName;

    // Reads every table at once; on failure it throws, so an instance is built only after all
    // required tables were read.
    readFontStream();
    // Affects only later getGlyph lookups, not the cMap that has just been built.
    isSymbolicFont = fontCollection.getFontFactory( fontIndex ).getSymbolFlag();
  }

  int getNumberOfGlyphs() {
    return numberOfGlyphs;
  }

  int[] getGlyphWidths() {
    return glyphWidths;
  }

  CharGlyphMap getCMap() {
    return cMap;
  }


  /**
   * Bold flag or italic flag, intrinsic font style taken from ttf file
   */
  int getIntrinsicStyle() {
    return ttfStyle;
  }

  private void readFontStream() {
    if (fontCollection == null) {
      BaseUtils.info("font collection null");
      return;
    }

    // A missing required table, a bad offset or a read error ends up here and is rethrown as
    // RuntimeException; the finally block closes the file either way, so no file handle is held
    // after construction.
    try {
      raFile = new RandomAccessFile(fontCollection.getFontPath(), "r");
      readTables();
      readGlyphWidths();
      readCMap();
    } catch (Throwable t) {
      BaseUtils.printStackTrace(t);
      throw new RuntimeException("cannot open file", t);
    } finally {
      closeTTFFile();
    }
  }

  private void readTables() throws IOException {
    int offset;

    // Each get…IndexesInTTC()[ttcFont_index] gives this font's table-directory entry index, which
    // getTableOffset turns into an absolute file offset or a "not found" RuntimeException.
    offset = getTableOffset(fontCollection.getHeadIndexesInTTC()[ttcFont_index], "head");
    readHeaderTable(offset);

    offset = getTableOffset(fontCollection.getHheaIndexesInTTC()[ttcFont_index], "hhea");
    readHheaTable(offset);

    offset = getTableOffset(fontCollection.getOs2IndexesInTTC()[ttcFont_index], "OS/2");
    readOS_2Table(offset);
    // maxp is required; numGlyphs is the 16-bit value right after its 4-byte version.
    offset = getTableOffset(fontCollection.getMaxpIndexesInTTC()[ttcFont_index], "maxp");

    //read the number of glyphs (numGlyphs) from the maxp table
    raFile.seek(offset + 4);
    numberOfGlyphs = raFile.readUnsignedShort();

    // post is optional, so any failure here is only logged, and isFixedPitch stays false.
    try {
      offset = getTableOffset(fontCollection.getPostIndexesInTTC()[ttcFont_index], "post");
      readPostTable(offset);
    } catch (Throwable e) {
      //the post table can be absent
      BaseUtils.warning(e.getMessage());
    }
  }

  private void readPostTable(int tableOffset) throws IOException {
    // Skips the 4-byte version and then the italic angle, underline position and underline
    // thickness to reach the 32-bit isFixedPitch value, where any nonzero value means fixed pitch.
    raFile.seek(tableOffset + 4);
    raFile.skipBytes(4);//italic angle

    raFile.skipBytes(4); //underline position & thickness

    isFixedPitch = raFile.readInt() != 0;
  }

  private void readOS_2Table(int tableOffset) throws IOException {
    // fsSelection lies 62 bytes after the table start: 2 for version, then the 30, 10, 16 and 4
    // bytes skipped below.
    raFile.seek(tableOffset);

    OS_2_version = raFile.readUnsignedShort();

    //skip the following variables:xAvgCharWidth, usWeightClass, usWidthClass, fsType,
    //ySubscriptX/Y_Size, ySubscriptX/Y_Offset, ySuperscriptX/Y_Size, ySuperscriptX/Y_Offset
    //yStrikeoutSize, yStrikeoutPosition, sFamilyClass
    raFile.skipBytes(30);

    //skip Panose table
    raFile.skipBytes(10);

    //skip the following variables: ulUnicodeRange1, ulUnicodeRange2, ulUnicodeRange3,
    //ulUnicodeRange4
    raFile.skipBytes(16);

    raFile.skipBytes(4); // skip achVendID (vendor identification in 4 characters)

    // fsSelection: bold/italic facts
    int selection = raFile.readUnsignedShort();
    // Bit 0 gives italic and bit 5 gives bold; bit 6 set together with either is treated as
    // contradictory, so both are cleared. For example, 0x21 gives ttfStyle 3, and 0x41 logs a
    // warning and leaves ttfStyle 0.
    boolean italic = (selection & 1) == 1;
    boolean bold = ((selection >> 5) & 1) == 1;
    boolean oblique = ((selection >> 6) & 1) == 1;
    if (oblique && (italic || bold)) {
      BaseUtils.warning("font " + faceName + " has false selection parameter " + selection + " The style can be errorful");
      italic = bold = false;
    }
    if (bold)
      ttfStyle |= 1; // bold
    if (italic)
      ttfStyle |= 2; // italic

    // Skips usFirstCharIndex and usLastCharIndex, two 16-bit values.
    raFile.skipBytes(4); // skip first and last character index

    fontOs_2_sTypoAscender = raFile.readShort(); // sTypoAscender
    fontOs_2_sTypoDescender = raFile.readShort(); // sTypoDescender
    fontOs_2_sTypoLineGap = raFile.readShort(); // sTypoLineGap

    fontOs_2_usWinAscent = raFile.readShort();
    fontOs_2_usWinDescent = raFile.readShort();

    // Version 0 ends after usWinDescent; version 1 adds the two code-page words; version 2 and
    // above add sxHeight, which is skipped, and then sCapHeight. Only version 1 uses the estimate,
    // for example unitsPerEm 2048 gives 1433.
    if (OS_2_version > 0) {

      codePageRange1 = raFile.readInt();
      codePageRange2 = raFile.readInt();

      if (OS_2_version > 1) {
        raFile.skipBytes(2);
        fontOs_2_sCapHeight = raFile.readShort();
      } else
        fontOs_2_sCapHeight = (int) (0.7 * fontHeader_unitsPerEm);
    }
  }

  private void readHheaTable(int tableOffset) throws IOException {
    // Skips the 4-byte version; the 8 bytes skipped later are advanceWidthMax, minLeftSideBearing,
    // minRightSideBearing and xMaxExtent, which puts numberOfHMetrics at byte 34.
    raFile.seek(tableOffset + 4);
    fontHhea_ascender = raFile.readShort();
    fontHhea_descender = raFile.readShort();
    fontHhea_lineGap = raFile.readShort();

    raFile.skipBytes(8);
    fontHhea_caretSlopeRise = raFile.readShort();
    fontHhea_caretSlopeRun = raFile.readShort();
    raFile.skipBytes(12); //skip caretOffset, 4 reserved entries and metricDataFormat

    fontHhea_numberOfHMetrics = raFile.readUnsignedShort();
  }

  private void readHeaderTable(int tableOffset) throws IOException {

    // Skips version, fontRevision, checkSumAdjustment and magicNumber (4 bytes each); the later
    // 16-byte skip passes the created and modified timestamps.
    raFile.seek(tableOffset + 16);

    fontHeader_flags = raFile.readUnsignedShort();

    fontHeader_unitsPerEm = raFile.readUnsignedShort();

    raFile.skipBytes(16);
    fontHeader_xMin = raFile.readShort();
    fontHeader_yMin = raFile.readShort();
    fontHeader_xMax = raFile.readShort();
    fontHeader_yMax = raFile.readShort();

    fontHeader_macStyle = raFile.readUnsignedShort();
  }

  /**
   * Read glyph widths from the font file into <b>glyphWidths</b>, scaled to 1000 units
   *
   * @throws IOException if reading is impossible
   */
  private void readGlyphWidths() throws IOException {
    // hmtx starts with numberOfHMetrics 4-byte records, each an advance width followed by a left
    // side bearing.
    int offset = getTableOffset(fontCollection.getHmtxIndexesInTTC()[ttcFont_index], "hmtx");

    raFile.seek(offset);
    // store the first 'numberOfHMetrics' widths
    glyphWidths = new int[fontHhea_numberOfHMetrics];
    // Adding half an em before dividing rounds to the nearest unit. For example, advance 1233 at
    // 2048 units per em gives (1233000+1024)/2048 = 602.
    int halfUnitsPerEm = fontHeader_unitsPerEm / 2;
    for (int i = 0; i < fontHhea_numberOfHMetrics; i++) {

      glyphWidths[i] = (raFile.readUnsignedShort() * 1000 + halfUnitsPerEm) /
          fontHeader_unitsPerEm;
      raFile.skipBytes(2); //skip left side bearing
    }
  }


  private void readCMap() throws IOException {
    int offset = getTableOffset(fontCollection.getCmapIndexesInTTC()[ttcFont_index], "cmap");
    raFile.seek(offset);
    // The collection has already chosen which encoding record to use; its offset is relative to
    // the start of the cmap table.
    CmapSubTableInfo info = fontCollection.getPreferredSubTableInfo(ttcFont_index);

//on error throws NullPointerException
    offset += info.getOffset();
    raFile.seek(offset);

    // Set only for the (0,3), (1,0) and (3,0) records, not for (3,1); it decides between flags bit
    // 2 (value 4) and bit 5 (value 32).
    boolean found = false;
    // If no case matches, or the format is unsupported, cMap is an empty map.
    switch (info.getPlatformID()) {
      //the Unicode platform is used to indicate text encoded in the Unicode encoding
      case 0: {
        switch (info.getSpecificID()) {
          case 3: {
            // The labeled block lets each supported format leave the switch; formats other than 0,
            // 4 and 6 leave cMap null.
            initMap:
            {
              found = true;
              switch (raFile.readUnsignedShort()) // cmap subtable format
              {
                case 0:
                  cMap = readFormat0();
                  break initMap;
                case 4:
                  cMap = readFormat4();
                  break initMap;
                case 6:
                  cMap = readFormat6();
                  break initMap;
              }
            }
          }
          break;
        }
      }
      break;
      case 1: {
        switch (info.getSpecificID()) {
          case 0: {
            initMap:
            {
              found = true;
              switch (raFile.readUnsignedShort()) // cmap subtable format
              {
                case 0:
                  cMap = readFormat0();
                  break initMap;
                case 4:
                  cMap = readFormat4();
                  break initMap;
                case 6:
                  cMap = readFormat6();
                  break initMap;
              }
            }
          }
          break;
        }
      }
      break;
      // Windows records accept only format 4: encoding 0 is the symbol encoding and encoding 1 is
      // the Unicode BMP encoding.
      case 3: {
        switch (info.getSpecificID()) {
          case 0: {
            found = true;
            // Microsoft symbol encoding: font with user-defined chars
            // We'll look up chars from the F000 range in this table
            if (raFile.readUnsignedShort() == 4) {
              cMap = readFormat4();
            } else {
              BaseUtils.info("font encoding 3,0: cmap format 4 not found");
            }
          }
          break;
          case 1: {
            if (raFile.readUnsignedShort() == 4) {
              cMap = readFormat4();
            } else {
              BaseUtils.info("font encoding 3,1: cmap format 4 not found");
            }
          }
          break;
        }
      }
      break;
    }
    // Empty-map fallback, so lookups and canDisplay never meet a null map.
    if (cMap == null) {
      cMap = new CharGlyphMap();
    }
    // Example: a fixed-pitch font whose record matched, with macStyle 3 (bold and italic), gives
    // 1|4|0x40|0x40000 = 0x40045.
    flags = 0;
    //Bit 0. All glyphs have the same width
    if (isFixedPitch)
      flags = 1;
    //Bit 2. Symbolic font, bit 5. Nonsymbolic font
    flags |= found ? 4 : 32;

    //Bit 6 corresponds to italic bit in macStyle
    if ((fontHeader_macStyle & 2) != 0)
      flags |= 0x40;

    //Bit 18 (force bold) corresponds to bold bit in macStyle
    if ((fontHeader_macStyle & 1) != 0)
      flags |= 0x40000;
  }

  /**
   * The caller owns the open file. Encoding records are 8 bytes each (platform, encoding, 32-bit
   * offset); a (3,0) symbol subtable is preferred over (3,1), and the result is true only for a
   * format 4 subtable with a real glyph in 0xF021–0xF0FE.
   */
  static boolean findSymbolCharacters(FontCollection fontColl, int firstIndex, RandomAccessFile raFile) throws IOException {
    boolean found = false;
    int offset = getTableOffset(fontColl, firstIndex, fontColl.getCmapIndexesInTTC()[firstIndex], "cmap");
    //read the version and check it
    raFile.seek(offset);
    int version;
    if ((version = raFile.readUnsignedShort()) != 0)
      BaseUtils.info("cmap version " + version);
    int tables_number;
    // An unexpected table count is only logged; the loop still reads that many records.
    if ((tables_number = raFile.readUnsignedShort()) < 0 || tables_number > 5)
      BaseUtils.info("tables_number=" + tables_number);
    int symbolOffset = 0;
    int userOffset = 0;

    for (int i = 0; i < tables_number; i++) {
      int platform = raFile.readUnsignedShort();
      int specific = raFile.readUnsignedShort();
      int specOffs = raFile.readInt();

      switch (platform) {
        case 3:
          switch (specific) {
            case 0:
              symbolOffset = specOffs;
              break;
            case 1:
              userOffset = specOffs;
              break;
          } //switch(specific)
          break;
      } //switch(platform)
    } //for( int i=0; i<tables_number; i++)
    // An offset of zero counts as absent, so no subtable is read when neither Windows record was
    // found.
    int encodingOffset = symbolOffset > 0 ? symbolOffset : userOffset;
    if (encodingOffset > 0) {
      raFile.seek(offset + encodingOffset);
      if (raFile.readUnsignedShort() == 4) {
        // The full name from the collection is used only in log messages.
        CharGlyphMap map = readFormat4(raFile, fontColl.getFullNamesPlatform()[firstIndex][0]);
        found = testUserDefinedInterval(map);
      }
    }
    return found;
  }

  /**
   * Checks codes 0xF021 to 0xF0FE; glyph 0 and 0xFFFF both count as missing.
   */
  static boolean testUserDefinedInterval(CharGlyphMap map) {
    int char0 = START_OF_SYMBOLIC_CODE_INTERVAL;
    for (int i = 0x21; i < 0xff; i++) {
      char glyph = map.get(char0 + i);
      if (glyph > 0 && glyph != 0xffff) //interval found
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Expects the file just past the format word. It decodes the same way as the instance
   * readFormat4, but takes the file and the log name as parameters.
   */
  private static CharGlyphMap readFormat4(RandomAccessFile raFile, String fontName) throws IOException {
    CharGlyphMap map = new CharGlyphMap();

    int length = raFile.readUnsignedShort();
    raFile.skipBytes(2);      // skip language
    int segCountX2 = raFile.readUnsignedShort();
    int segCount = segCountX2 / 2;
    if (segCount * 2 != segCountX2)
      BaseUtils.error(fontName + ": symbolic ttf check: seg countx2=" + segCountX2 + " segCount=" + segCount);

    int searchRange = raFile.readUnsignedShort();
    int entrySelector = raFile.readUnsignedShort();
    raFile.skipBytes(2);      // skip range shift

    if (searchRange != 1 << (entrySelector + 1))
      BaseUtils.error(fontName + ": symbolic ttf check: search range=" + searchRange + "<> 1<<( entrySelector+1)=" + (1 << (entrySelector + 1)));
    if ((segCountX2 < searchRange || segCountX2 >= searchRange * 2) && BaseUtils.isWarning()) {
      BaseUtils.warning(fontName + ": symbolic ttf check: seg count x2= " + segCountX2 + " is not in the search range:" + searchRange);
    }
    int[] endCode = new int[segCount];
    int[] startCode = new int[segCount];
    int[] idDelta = new int[segCount];
    int[] idRO = new int[segCount];
    for (int i = 0; i < segCount; i++) {
      endCode[i] = raFile.readUnsignedShort();
    }
    raFile.skipBytes(2); // skip reserved pad

    for (int i = 0; i < segCount; i++) {
      startCode[i] = raFile.readUnsignedShort();
    }
    for (int i = 0; i < segCount; i++) {
      idDelta[i] = raFile.readUnsignedShort();
    }
    for (int i = 0; i < segCount; i++) {
      idRO[i] = raFile.readUnsignedShort();
    }
    // Subtable length in 16-bit words, minus 8 header and pad words, minus four arrays of segCount
    // words. For example, length 64 with 4 segments leaves 32-8-16 = 8 glyph IDs.
    int[] glyphIdArray = new int[length / 2 - 8 - segCount * 4];
    for (int i = 0; i < glyphIdArray.length; i++) {
      glyphIdArray[i] = raFile.readUnsignedShort();
    }
    int glyph;
    for (int seg = 0; seg < segCount; seg++) {
      // Code 0xFFFF is never mapped; it is where the required final segment ends.
      for (int c = startCode[seg]; c <= endCode[seg] && c != 0xFFFF; c++) {
        // With idRangeOffset 0 the glyph is the code plus idDelta modulo 65536. For example, 0x41
        // with idDelta 0xFFE3 gives 0x24.
        if (idRO[seg] == 0)
          glyph = (c + idDelta[seg]) & 0xffff;
        else {
          // idRangeOffset counts bytes from its own slot; halving it and subtracting the
          // segCount-seg slots left in that array turns it into an index into glyphIdArray. For
          // example, segCount 4, seg 1, offset 8 and c = start+2 give index 3.
          int glyphIndexPos = seg + idRO[seg] / 2 - segCount + c - startCode[seg];
          if (glyphIndexPos >= 0)
            glyph = (glyphIdArray[glyphIndexPos] + idDelta[seg]) & 0xffff;
          else
            glyph = 0;
        }

        if (c < 0x10000) {
          map.put(c, glyph);
        }
      }
    }
    return map;
  }

  /**
   * Skips length and language, then reads 256 one-byte glyph IDs for codes 0–255.
   */
  private CharGlyphMap readFormat0() throws IOException {
    CharGlyphMap map = new CharGlyphMap();
    raFile.skipBytes(4);
    // Only a RuntimeException is swallowed here, and the map keeps the entries already stored.
    try {
      for (int i = 0; i < 256; i++) {
        map.put(i, raFile.readUnsignedByte());
      }
    } catch (RuntimeException e) { }
    return map;
  }

  /**
   * Same layout and segment decoding as the static readFormat4, read from raFile right after the
   * format word, with faceName in the log messages.
   */
  private CharGlyphMap readFormat4() throws IOException {
    CharGlyphMap map = new CharGlyphMap();
    int length = raFile.readUnsignedShort();
    raFile.skipBytes(2);      // skip language

    int segCountX2 = raFile.readUnsignedShort();
    int segCount = segCountX2 / 2;
    if (segCount * 2 != segCountX2)
      BaseUtils.error(faceName + ": seg countx2=" + segCountX2 + "  doesn't coincide with 2*" + segCount);
    int searchRange = raFile.readUnsignedShort();
    int entrySelector = raFile.readUnsignedShort();
    raFile.skipBytes(2);      // skip range shift

    if (searchRange != 1 << (entrySelector + 1))
      BaseUtils.error(faceName + ": search range=" + searchRange + " != 1<<( entrySelector+1)=" + (1 << (entrySelector + 1)));
    if ((segCountX2 < searchRange || segCountX2 >= searchRange * 2) && BaseUtils.isWarning()) {
      BaseUtils.warning(faceName + ": seg count x2= " + segCountX2 + "  search range=" + searchRange);
    }

    int[] endCode = new int[segCount];
    int[] startCode = new int[segCount];
    int[] idDelta = new int[segCount];
    int[] idRO = new int[segCount];
    for (int i = 0; i < segCount; i++) {
      endCode[i] = raFile.readUnsignedShort();
    }
    raFile.skipBytes(2); // skip reserved pad

    for (int i = 0; i < segCount; i++) {
      startCode[i] = raFile.readUnsignedShort();
    }
    for (int i = 0; i < segCount; i++) {
      idDelta[i] = raFile.readUnsignedShort();
    }
    for (int i = 0; i < segCount; i++) {
      idRO[i] = raFile.readUnsignedShort();
    }
    int[] glyphIdArray = new int[length / 2 - 8 - segCount * 4];
    for (int i = 0; i < glyphIdArray.length; i++) {
      glyphIdArray[i] = raFile.readUnsignedShort();
    }
    int glyph;
    boolean symbolic = true;

    for (int seg = 0; seg < segCount; seg++) {
      for (int c = startCode[seg]; c <= endCode[seg] && c != 0xFFFF; c++) {
        if (idRO[seg] == 0)
          glyph = (c + idDelta[seg]) & 0xffff;
        else {
          int glyphIndexPos = seg + idRO[seg] / 2 - segCount + c - startCode[seg];
          if (glyphIndexPos >= 0)
            glyph = (glyphIdArray[glyphIndexPos] + idDelta[seg]) & 0xffff;
          else
            glyph = 0;
        }

        if (c < 0x10000) {
          map.put(c, glyph);
        }
        if (glyph != 0 && symbolic) symbolic = false;
      }
    }
    return map;
  }

  /**
   * Skips length and language; the trimmed table maps entryCount consecutive codes from firstCode.
   * For example, firstCode 0x20 and entryCount 3 fill codes 0x20–0x22.
   */
  private CharGlyphMap readFormat6() throws IOException {
    CharGlyphMap map = new CharGlyphMap();
    raFile.skipBytes(4);
    int firstCode = raFile.readUnsignedShort();
    int entryCount = raFile.readUnsignedShort();
    for (int i = 0; i < entryCount; i++) {
      map.put(i + firstCode, raFile.readUnsignedShort());
    }
    return map;
  }

  /**
   * Errors from close are ignored, and clearing raFile makes a second call do nothing.
   */
  private void closeTTFFile() {
    if (raFile != null) {
      try {
        raFile.close();
      } catch (Throwable ex1) {
      }
      raFile = null;
    }
  }

  /**
   * An offset of -1 marks a table absent for this font and throws; readTables catches this only
   * for post.
   */
  private int getTableOffset(int entryIndex, String tag) {
    if (fontCollection.getEntriesOffsetsTTC()[ttcFont_index][entryIndex] == -1)
      throw new RuntimeException("TTF " + ttcFont_index + ": table " + tag + " not found");
    return fontCollection.getEntriesOffsetsTTC()[ttcFont_index][entryIndex];
  }

  /**
   * Static form for callers without an instance, such as findSymbolCharacters.
   */
  private static int getTableOffset(FontCollection fontColl, int fontIndex, int entryIndex, String tag) {
    if (fontColl.getEntriesOffsetsTTC()[fontIndex][entryIndex] == -1)
      throw new RuntimeException("TTF " + fontIndex + ": table " + tag + " not found");
    return fontColl.getEntriesOffsetsTTC()[fontIndex][entryIndex];
  }

  /**
   * Glyphs past the stored widths take the last advance width. For example, with 3 widths, glyph
   * 10 returns glyphWidths[2].
   */
  int getGlyphWidth(int glyph) {
    if (glyph >= glyphWidths.length)
      glyph = glyphWidths.length - 1;
    return glyphWidths[glyph];
  }


  /**
   * For a symbolic font, 'A' (0x41) is looked up as 0xF041; characters already at 0xF000 or above
   * are unchanged.
   */
  char getGlyph(char inChar) {
    //if the font is symbolic then the glyphs are looked up in the interval starting at f000
    if (isSymbolicFont && inChar < (char) START_OF_SYMBOLIC_CODE_INTERVAL)
      inChar |= START_OF_SYMBOLIC_CODE_INTERVAL;
    return cMap.get(inChar);
  }

  /**
   * Goes through getGlyph, so the symbol-range remapping and the width clamping both apply.
   */
  int getCharWidth(char inChar) {
    return getGlyphWidth(getGlyph(inChar));
  }

  String getFaceName() {
    return faceName;
  }

  int getFlags() {
    return flags;
  }

  int getUnitsPerEm() {
    return fontHeader_unitsPerEm;
  }

  int getOs_2_usWinAscent() {
    return fontOs_2_usWinAscent;
  }

  int getOs_2_usWinDescent() {
    return fontOs_2_usWinDescent;
  }

  int getHhea_lineGap() {
    return fontHhea_lineGap;
  }

  int getOs_2_sTypoAscender() {
    return fontOs_2_sTypoAscender;
  }

  int getOs_2_sCapHeight() {
    return fontOs_2_sCapHeight;
  }

  int getOs_2_sTypoDescender() {
    return fontOs_2_sTypoDescender;
  }

  int getOs_2_sTypoLineGap() {
    return fontOs_2_sTypoLineGap;
  }

  int getHhea_ascender() {
    return fontHhea_ascender;
  }

  int getHhea_descender() {
    return fontHhea_descender;
  }

  int getHeader_xMin() {
    return fontHeader_xMin;
  }

  int getHeader_yMin() {
    return fontHeader_yMin;
  }

  int getHeader_xMax() {
    return fontHeader_xMax;
  }

  int getHeader_yMax() {
    return fontHeader_yMax;
  }

  /**
   * Probes only 0xF021 and 0xF035 and reports the result in the log, returning nothing.
   */
  void testUserDefinedInterval(CharGlyphMap map, boolean charMap30) {
    String encoded = charMap30 ? "3_0" : " 3_1";
    char[] table = {0xf021, 0xf035};
    for (int i = 0; i < table.length; i++) {
      char glyph = map.get(table[i]);
      if (glyph > 0 && glyph != 0xffff) {
        if (BaseUtils.isWarning())
          BaseUtils.warning("true type font: found in " + encoded + " in " + faceName + " glyph=" + (int) glyph);
        return;
      }
    }
    if (BaseUtils.isDebug()) {
      BaseUtils.debug("true type font: no glyphs in user-defined range found");
    }
  }

  private int getHeaderFlags() {
    return fontHeader_flags;
  }

  /**
   * Counter shared by all instances, giving each dump from printTableData its own file number.
   */
  private static int fontswrittem = 0;

  /**
   * Writes the head, hhea and OS/2 values to a numbered log file; write errors are logged, not
   * thrown.
   */
  private void printTableData() {
    String str = "Font: " + faceName + "\n" +
        "fontHeader_flags=" + getHeaderFlags() + "\n" +
        "fontHeader_unitsPerEm=" + getUnitsPerEm() + "\n" +
        "fontHeader_xMin=" + getHeader_xMin() + "\n" +
        "fontHeader_yMin=" + getHeader_yMin() + "\n" +
        "fontHeader_xMax=" + getHeader_xMax() + "\n" +
        "fontHeader_yMax=" + getHeader_yMax() + "\n" +
        "fontHeader_macStyle=" + fontHeader_macStyle +
        "\n\n" +
        "fontHhea_ascender=" + fontHhea_ascender + "\n" +
        "fontHhea_descender=" + fontHhea_descender + "\n" +
        "fontHhea_lineGap=" + fontHhea_lineGap + "\n" +
        "fontHhea_caretSlopeRise=" + fontHhea_caretSlopeRise + "\n" +
        "fontHhea_caretSlopeRun=" + fontHhea_caretSlopeRun + "\n" +
        "fontHhea_numberOfHMetrics" + fontHhea_numberOfHMetrics +
        "\n\n" +
        "fontOs_2_sTypoAscender=" + fontOs_2_sTypoAscender + "\n" +
        "fontOs_2_sTypoDescender=" + fontOs_2_sTypoDescender + "\n" +
        "fontOs_2_sTypoLineGap=" + fontOs_2_sTypoLineGap + "\n" +
        "fontOs_2_sCapHeight=" + fontOs_2_sCapHeight + "\n" +
        "OS_2_version=" + OS_2_version + "\n" +
        "fontOs_2_usWinAscent=" + fontOs_2_usWinAscent + "\n" +
        "fontOs_2_usWinDescent=" + fontOs_2_usWinDescent + "\n" +
        "codePageRange1=" + codePageRange1 + "\n" +
        "codePageRange2=" + codePageRange2;
    String outfile = "C:/fonts/font" + fontswrittem++ + ".log";
    try {
      FileOutputStream fos = new FileOutputStream(outfile);
      fos.write(str.getBytes());
      fos.flush();
      fos.close();
    } catch (Throwable ex1) {
      BaseUtils.error(ex1);
    }
  }

  /**
   * Looks up the character as given, without getGlyph's symbol-range remapping; 0 and 0xFFFF count
   * as no glyph.
   */
  boolean canDisplay(char ch) {
    char glyph = cMap.get(ch);
    return glyph > 0 && glyph != 0xffff;
  }

  char[] glyphToChar;
  int minCharTest = 0xffff;
  int maxCharTest = 0;
  String path = "CourierStd.dat";

}
