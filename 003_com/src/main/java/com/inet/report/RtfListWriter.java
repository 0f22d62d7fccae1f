/*
 * Builds RTF list definitions and paragraph list markup for up to nine nesting levels. Callers
 * register a format per level with setLevelFormat and positions with setBulletPosition and
 * writeLevelIndent; these fill shared per-level arrays, with indents stored relative to baseX.
 * writeList then gives undefined levels the previous defined format, builds each level's leveltext
 * bytes, and writes one {\list ...} group with a \listlevel per level. writeListOverride maps \ls
 * listTemplateId onto the same list id. Public level arguments are 1-based, while the arrays and
 * RTF \ilvl values are 0-based.
 */
package com.inet.report;

import com.inet.report.layout.BulletLayout;
import com.inet.report.layout.NumberFormats;
import com.inet.report.util.BinaryWriter;

/**
 * Exports lists as RTF
 */
public class RtfListWriter
{
  /**
   * Size of every per-level array; a 1-based level of 0 or above 9 indexes outside them and throws
   * ArrayIndexOutOfBoundsException.
   */
  static final int MAX_LEVEL_NUMBER = 9;
  private static final String DOT = ".";

  // number format(s)
  private boolean[] levelDefined;
  /**
   * Short number format per 0-based level; the first setLevelFormat call for a level wins, and
   * writeList fills gaps.
   */
  private int[] levelFormats;
  /**
   * Escaped leveltext body per level, without its leading length byte, filled by buildLevelTexts.
   */
  private byte[][] levelTexts;
  /**
   * Characters the leveltext stands for, not its byte count: numbered level 0 is the bytes \'00.
   * (5 bytes) but length 2.
   */
  private int[] levelTextLengths;
  /**
   * 1-based position of the level-number placeholder inside the level text, or 0 for bullet
   * levels; written as \levelnumbers.
   */
  private int[] levelNumberOffsets;
  // first/left indent
  private int[] firstIndents, leftIndents;
  /**
   * Font table index of each bullet level's font, set in writeListLevel; -1 until then.
   */
  private int[] fontIndexes;
  // if "simple" list control words are used
  private boolean listSimple;

  // if true each level writes only its own level text
  private boolean useLevelTemplate = true;
  
  /**
   * listTemplateId is the \ls number used by paragraphs and the override; listOverrideId is the
   * \listid written by both writeListId and writeListOverride, which links the two groups.
   */
  int listTemplateId, listOverrideId;
  /**
   * Subtracted from every absolute x so indents are relative, e.g. baseX 100 and bullet x 340 give
   * 240.
   */
  int baseX;

  FontTable fontTable;

  static boolean DEBUG = false;

  /**
   * -1 in the indent and font arrays marks "not set yet" for the first-occurrence checks.
   */
  RtfListWriter(int listTemplateId, int baseX, FontTable fontTable)
  {
    this.listSimple = false;

    this.fontTable = fontTable;
    this.baseX = baseX;
    this.listTemplateId = listTemplateId;
    this.listOverrideId = listTemplateId + 10;

    levelDefined = new boolean[MAX_LEVEL_NUMBER];
    levelFormats = new int[MAX_LEVEL_NUMBER];
    firstIndents = new int[MAX_LEVEL_NUMBER];
    leftIndents = new int[MAX_LEVEL_NUMBER];
    levelTexts = new byte[MAX_LEVEL_NUMBER][];
    levelTextLengths = new int[MAX_LEVEL_NUMBER];
    levelNumberOffsets = new int[MAX_LEVEL_NUMBER];
    fontIndexes = new int[MAX_LEVEL_NUMBER];

    for (int level = 0; level < MAX_LEVEL_NUMBER; level++) {
      levelDefined[level] = false;
      firstIndents[level] = -1;
      leftIndents[level] = -1;
      fontIndexes[level] = -1;
    }
  }



  /**
   * Sets the default format for the sublines
   * @param format
   * @param level from 1 to MAXLEVEL(9)
   */
  void setLevelFormat(int format, int level)
  {
    // Later formats for an already defined level are ignored silently.
    if (levelDefined[level - 1])
      return;

    // convert from extended to "short" constants
    int numberFormat = NumberFormats.toShortFormat(format);

    levelFormats[level - 1] = numberFormat;
    levelDefined[level - 1] = true;
  }

/**
 *
 * @param x left position of bullet
 * @param level - level number
 */

  void setBulletPosition(int x, int level)
  {
    // A negative position is logged and clamped to 0 before it is stored.
    if (x < 0) {
      if (BaseUtils.isWarn())
        BaseUtils.warning("bullet position x=" + x);
      x = 0;
    }

    // Only the first position per level is stored; a differing later one is logged, and the stored
    // value is kept.
    if (firstIndents[level - 1] == -1) {
      // first occ
      firstIndents[level - 1] = x - baseX;
    }
    else if (firstIndents[level - 1] != x - baseX) {
      if (BaseUtils.isWarn())
        BaseUtils.warning("bullet position x=" + x + "<> xpos=" + baseX + '+' + firstIndents[level - 1]);
    }
  }


/**
 * Write group indent for group level
 * @param x - xpos of multiline text
 * @param level - level number
 * @param out
 */
  void writeLevelIndent(int x, int level, BinaryWriter out)
  {
    if (x < 0) {
      if (BaseUtils.isWarn())
        BaseUtils.warning("text position x=" + x);
      x = 0;
    }

    // Same first-occurrence rule as setBulletPosition, for the text column.
    if (leftIndents[level - 1] == -1) {
      // first occ
      leftIndents[level - 1] = x - baseX;
    }
    else if ( level < leftIndents.length && leftIndents[level] != x) {
      if (BaseUtils.isWarn())
        BaseUtils.warning("bullet position x=" + x + "<> xPos=" + baseX + '+' +
                          leftIndents[level]);
    }

    // \fi is relative to \li: bullet at 240 and text at 600 give \fi-360\li600\tx600.
    int leftIndent = leftIndents[level - 1];
    int firstIndent = firstIndents[level - 1] - leftIndent;

    out.write(BaseUtils.getBytes("\\fi"));
    out.writeDecimal(firstIndent);

    out.write(BaseUtils.getBytes("\\li"));
    out.writeDecimal(leftIndent);

    // The tab stop at the text column is where the \tab after the list text lands.
    out.write(BaseUtils.getBytes("\\tx")); // tab 1 position
    out.writeDecimal(leftIndent);

    out.write(BaseUtils.getBytes("\\ls"));
    out.writeDecimal(listTemplateId);
    out.write(BaseUtils.getBytes("\\ilvl"));
    out.writeDecimal(level - 1);

  }

/**
 * 
 * @param bulletLayout layout of the (bullet)item
 * @param level
 * @param out - export destination
 */
  void writeListText(BulletLayout bulletLayout, int level, BinaryWriter out)
  {
    // \listtext carries the already rendered marker for readers that ignore list tables.
    out.write(BaseUtils.getBytes("{\\listtext\\pard\\plain "));

    int format = levelFormats[level - 1];

    // Numbered levels print the item value in the layout's number format plus a dot, e.g. value 3
    // in decimal gives "3.".
    if (isNumbered(format)) {
      // text
      out.write(BaseUtils.getBytes(
          EngineUtils.formatNumber(bulletLayout.getValue(), bulletLayout.getNumberFormat()) + '.'));
    }
    else {
      switch (format) {
        case 18:
          out.write(BaseUtils.getBytes("o"));
          break;
        case -2: // wingdings bullet (ordinal 167)
          out.write(BaseUtils.getBytes("\\u-3929 ?;"));
          break;
        default:
          // should be -1: symbol bullet (ordinal 183)
          out.write(BaseUtils.getBytes("\\u-3913 ?;")); // 61623
      }
    }

    // The \tab goes to the \tx stop written by writeLevelIndent; \plain\ql then resets character
    // formatting and alignment.
    out.write(BaseUtils.getBytes("\\tab}\\plain\\ql"));
  }

  void writeList(BinaryWriter out)
  {
    // Starts at 0, so undefined leading levels get format 0: if only level 1 (0-based) is defined
    // as 18, level 0 becomes 0 and levels 2 to 8 become 18.
    int lastFormat = 0;

    // undefined levels take the format of the previous defined level
    for (int level = 0; level < MAX_LEVEL_NUMBER; level++) {
      if (levelDefined[level]) {
        lastFormat = levelFormats[level];
      }
      else {
        levelFormats[level] = lastFormat;
        if (BaseUtils.isWarn())
          BaseUtils.warning("(0-based) level " + level + " is not defined");
      }
    }

    // Must run after the gap filling, since level texts derive from levelFormats.
    buildLevelTexts();

    // The header opens the list group and writeListId closes it, with the nine levels between
    // them.
    writeListHeader(out);
    for (int level = 0; level < MAX_LEVEL_NUMBER; level++) {
      writeListLevel(level, out);
    }
    writeListId(out);
  }

/**
 * 
 * @param out
 */
  void writeListOverride(BinaryWriter out)
  {
    // \listoverridecount0 means the override changes no levels and only binds \ls to the list.
    out.write(BaseUtils.getBytes("{\\listoverride\\listid"));
    out.writeDecimal(listOverrideId);
    out.write(BaseUtils.getBytes("\\listoverridecount0\\ls"));
    out.writeDecimal(listTemplateId);

    out.write('}');
  }

  private void buildLevelTexts()
  {
    // One buffer is reused for every level and cleared with setLength(0) per iteration.
    BinaryWriter out = new BinaryWriter();

    for (int i = 0; i < MAX_LEVEL_NUMBER; i++) {
      String prefix = levelPrefix(levelFormats[i]);
      String suffix = levelSuffix(levelFormats[i]);
      boolean numbered = isNumbered(levelFormats[i]);
      int length = 0;

      out.setLength(0);

      if (prefix != null) {
        out.write(BaseUtils.getBytes(prefix));
        length += prefix.length();
      }
      if (numbered) {
        // The placeholder comes right after the prefix, so with no prefix the offset is 1.
        levelNumberOffsets[i] = length + 1;
        // RTF replaces the byte \'0i in a leveltext with the number of level i.
        writeHexByte(out, i);
        length++;
      }
      else {
        levelNumberOffsets[i] = 0;
        switch (levelFormats[i]) {
          case 18:
            out.write(BaseUtils.getBytes("o"));
            // Each bullet counts as one character, however many bytes its escape takes.
            length++;
            break;
          case -2: // wingdings ordinal 167
            out.write(BaseUtils.getBytes("\\u-3929 ?;"));
            length++;
            break;
          default: // should be -1: symbol ordinal 183
            out.write(BaseUtils.getBytes("\\u-3913 ?;")); // 61623
            length++;
        }
      }
      if (suffix != null) {
        out.write(BaseUtils.getBytes(suffix));
        length += suffix.length();
      }
      // Numbered level 3 ends with bytes \'03. , length 2 and offset 1.
      levelTextLengths[i] = length;
      levelTexts[i] = out.toByteArray();
    }

  }


  /**
   * listSimple is set to false in the constructor, so \listhybrid is written here.
   */
  private void writeListHeader(BinaryWriter out)
  {
    out.write(BaseUtils.getBytes("{\\list"));
    if (listSimple) {
      out.write(BaseUtils.getBytes("\\listsimple"));
    }
    else {
      out.write(BaseUtils.getBytes("\\listhybrid"));
    }
  }

/**
 * 
 * @param level (0-based)
 * @param out
 */
  private void writeListLevel(int level, BinaryWriter out)
  {
    int format = levelFormats[level];
    // Bullet formats -1 and -2 map to level format 23; every other format is written unchanged as
    // \levelnfc.
    int numberFormat = (format == -1 || format == -2) ? 23 : format;
    int justification = 0; // left=0, right= 2, center=1

    out.write(BaseUtils.getBytes("{\\listlevel\\levelnfc")); // 0 = decimal arabic
    out.writeDecimal(numberFormat);
    out.write(BaseUtils.getBytes("\\levelnfcn"));
    out.writeDecimal(numberFormat);
    out.write(BaseUtils.getBytes("\\leveljc"));
    out.writeDecimal(justification);
    out.write(BaseUtils.getBytes("\\leveljcn"));
    out.writeDecimal(justification);
    
    out.write(BaseUtils.getBytes("\\levelstartat1"));
    out.write(BaseUtils.getBytes("{\\leveltext"));
    // Template mode writes the length byte, the level's own text, and its offset, e.g. level 0
    // numbered gives {\leveltext\'02\'00.;}{\levelnumbers\'01;}.
    if( this.useLevelTemplate )
    {
      writeHexByte(out, levelTextLengths[level]);
      out.write(levelTexts[level]);

      out.write(BaseUtils.getBytes(";}{\\levelnumbers"));
      writeHexByte(out, levelNumberOffsets[level]);
      out.write(BaseUtils.getBytes(";}"));
    }
    else
    {
      int textLength = 0, numberOffset;
      BinaryWriter numbers;
      
      // the sum of the text lengths of levels 0..level
      for( int idx = 0; idx <= level; ++idx )
        textLength += levelTextLengths[idx];
      
      writeHexByte(out, textLength);
      
      numberOffset = 0;
      numbers = new BinaryWriter();
      numbers.write(BaseUtils.getBytes(";}{\\levelnumbers"));
      
      for( int j = 0; j <= level; ++j )
      {
        out.write(levelTexts[level]);
        writeHexByte(out, numberOffset + levelNumberOffsets[level]);
        numberOffset += levelTextLengths[j];
      }
      
      numbers.writeTo(out);
      try
      {
        numbers.close();
      }
      catch( Throwable tex ) {}

      out.write(BaseUtils.getBytes(";}"));
    }

    // Bullet levels need a font: format 18 uses Courier New, -2 uses Wingdings, and any other
    // bullet uses Symbol. The index comes from fontTable.getFontIndex.
    if (isNumbered(format) == false) {
      String fontName;

      switch (format) {
        case 18: fontName = "Courier New"; break;
        case -2: fontName = "Wingdings"; break;
        default: fontName = "Symbol";
      }

      fontIndexes[level] = fontTable.getFontIndex(fontName, -1);

      out.write(BaseUtils.getBytes("\\f"));
      out.writeDecimal(fontIndexes[level]);
    }

    // The same relative \fi and \li rule as writeLevelIndent, read from the positions registered
    // before writeList.
    out.write(BaseUtils.getBytes("\\fi"));
    out.writeDecimal(firstIndents[level] - leftIndents[level]);

    out.write(BaseUtils.getBytes("\\li"));
    out.writeDecimal(leftIndents[level]);

    out.write(BaseUtils.getBytes("\\tx")); // first tab, position
    out.writeDecimal(leftIndents[level]);

    out.write('}');
    out.write(0x0A); // = linefeed (debugging RTF only)
  }

  /**
   * Closes the group opened by writeListHeader; the \listid must equal the one in
   * writeListOverride.
   */
  private void writeListId(BinaryWriter out)
  {
    out.write(BaseUtils.getBytes("\\listid"));
    out.writeDecimal(listOverrideId);
    out.write('}');
    out.write(0x0A); // = linefeed (debugging RTF only)
  }

  /**
   * Returns the text written before the level number in the leveltext entry.
   * @param format NumberFormat - constant
   * @return the prefix or null
   */
  private String levelPrefix(int format)
  {
    String s = null;

    return s;
  }

  /**
   * Returns the text written after the level number in the leveltext entry.
   * @param format int NumberFormat - constant
   * @return the suffix or null
   */
  private String levelSuffix(int format)
  {
    // Formats 0 to 4, the same set that isNumbered accepts, end with a dot, matching the dot
    // writeListText appends.
    String s = null;

    switch (format) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
        s = DOT;
      break;
    }

    return s;
  }

  /**
   * Formats 0 to 4 are numbered; everything else, including 18, -1 and -2, is a bullet.
   */
  private boolean isNumbered(int format)
  {
    switch (format) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
        return true;
      default:
        return false;
    }
  }

  /**
   * Writes \'hh with lowercase digits, padding below 16, e.g. 10 becomes \'0a; values above 255
   * are logged and nothing is written.
   */
  private void writeHexByte(BinaryWriter out, int b)
  {
    if (b > 0xFF) {
      BaseUtils.error("rtf export: hex number > 255: " + b);
      return;
    }
    out.write(BaseUtils.getBytes("\\'"));
    if (b < 16) {
      out.write('0');
    }
    out.write(BaseUtils.getBytes(Integer.toHexString(b)));
  }
}
