package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.util.MemoryStream;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The Excel XF Class. This Class is used to create XF blocks.
 * 
 */
public class ExcelXF implements Serializable
  {
  private static final long serialVersionUID = -8990045352960576579L;

  /** display black background */
  static final int BLACK_BG = 0x8;
  /** Automatic line color */
  static final int SYSTEM_COLOR_AUTOMATIC = 0x7fff;
  /** Automatic Pattern color */
  static final int SYSTEM_PATTERN_COLOR_AUTOM = 0x40;
  /** the system pattern bg color */
  static final int SYSTEM_BG_COLOR = 0x41;
  /** system color with BLACK_BORDER_AS_NULL_PATTERN */
  static final int DEFAULT_CELL_COLOR_PAR = 0x20C0;

  /** Value to set the automatic border color */
  static final int BLACK_BORDER_AS_NULL_PATTERN = 0x2000;

  /** justify XF alignment */
  private final static int JUSTIFIED = 5;

  /** the default color table */
  private final static int [] defaultJavaColorTable2 =
   {
    0x000000, 0xFFFFFF, 0x0000FF, 0x00FF00,
    0xFF0000, 0x00FFFF, 0xFF00FF, 0xFFFF00
   };

  /** some magic style record values */
  private final static int[] style_magic = {
    -16547824,       -16351215,
    -16482286,       -16285677,
    -16744448,       -16416748
  };


  /**
   * index Value to the Background color
   */
  private int bgColorVal = -1;
  /**
   * the border style
   */
  private int borderStyle;

  private int borderLeftRightColor;
  private int borderTopBottomColor;

  private int  font_idx;
  private int format_idx;
  private int        style_idx;
  private int      alignmentWord;
  private int       indentWord = 0x0F400;
  private int   wBorderStyles;
  private int wLeftRightColor;
  private int dwTopBottomColor;
  private int        wBgColor;

/**
 * Constructs an XF referring a font at index <i>fontIndex</i> with a format
 * at index <i>formatIndex</i> and alignment defined by <i>alignment</i>.
 *
 * @param fontIndex Font index in the Excel file
 * @param formatIndex Format index in the Excel file
 * @param alignment The alignment of the new XF
 * @param bgColor The background color value of the new XF
 */
  ExcelXF (int fontIndex, int formatIndex, int alignment, int bgColor)
    {
     this.font_idx=fontIndex;
     this.format_idx=formatIndex;
     this.bgColorVal = bgColor;
     alignmentWord = alignment;
		}

	ExcelXF(int i, int form_ref, int style_ref, int align, int indent, int borderStyles, int leftRightColor, int topBottom, int bgidx)
  {
		font_idx = i;
		format_idx = form_ref;
		style_idx = style_ref;
		alignmentWord = align;
		indentWord = indent;
		wBorderStyles = borderStyles;
		wLeftRightColor = leftRightColor;
		dwTopBottomColor = topBottom;
		wBgColor = bgidx;
  }

  static int getAlignmentWord(int style, int bottomTopDistribution, int rotate,boolean wrap)
    {
    // Rotation is mapped to 0..180. 1..179 is capped at 90, anything above 180 becomes 180, and a
    // negative angle becomes 90 plus its magnitude capped at 90, so -30 gives 120. Exactly 0 and
    // 180 leave it at 0.
    int toR = 0;
    if (rotate > 0 && rotate < 180)
      toR = Math.min(rotate, 90);
    else
      if (rotate > 180)
        toR = 180;
      else
        if (rotate < 0)
          toR = 90 + Math.min(-rotate, 90);

    // An incoming style of 4 is written as JUSTIFIED (5), and every other style value passes
    // through unchanged.
    if (style == 4)
      {
       style = JUSTIFIED;
      }
    // Rotation goes into the high byte and the horizontal style into the low bits. Example: style
    // 2 with rotate 45 gives 2 | (45 << 8) = 0x2D02.
    toR = style | (toR << 8);

    // Bit 3 carries the wrap flag, so a style value that already uses bit 3 cannot be told apart
    // from wrap.
    if (wrap)
      toR |= 8;
		return toR;
  	}
		
  boolean have(int fontIndex, int formatIndex, int align, int bgcolor, int borderstyle, int lrborder, int tbborder)
  {
    // Matching covers font, format, alignment, background value and the three border values set by
    // setPars. The style, indent and w* fields are not compared.
    if( this.font_idx==fontIndex && this.format_idx==formatIndex && this.alignmentWord==align && bgColorVal==bgcolor && this.borderStyle==borderstyle && this.borderLeftRightColor==lrborder && this.borderTopBottomColor==tbborder)
     return true;
    return false;
  }

	boolean have(int i, int form, int styleValue, int align, int indent, int borderStyles, int leftRightColor, int topBottom, int bgIdx)
  {
		// Matching covers every field that doEntry writes, so two entries that pass this check
		// produce identical XF records.
		if (font_idx == i &&
				format_idx == form &&
				style_idx == styleValue &&
				alignmentWord == align &&
				indentWord == indent &&
				wBorderStyles == borderStyles &&
				wLeftRightColor == leftRightColor &&
				dwTopBottomColor == topBottom &&
				wBgColor == bgIdx)
			return true;
			  return false;
  }

  void makeEntry(MemoryStream ms)
  {
		doEntry(ms);
  }

	static void setSomeValues(MemoryStream os)
  {
  	// The counts here (1+2+2+10) produce 15 consecutive XF records. Where they sit in the stream
  	// depends on the call order.
  	writeSomeTimesSomeValues(os, 1, 0x00, 0x00, 0xFFF5, 0x00);
    writeSomeTimesSomeValues(os, 2, 0x01, 0x00, 0xFFF5, 0x0F400);
    writeSomeTimesSomeValues(os, 2, 0x02, 0x00, 0xFFF5, 0x0F400);
    writeSomeTimesSomeValues(os, 10, 0x00, 0x00, 0xFFF5, 0x0F400);
  }

  /**
   * Adds the standard Excel XFs to the given doc.
   * @param doc
   */
  static void addStandartXF(XLSBiffDoc doc)
    {
    int font_index = 0; // default 0
    int alignment = 0x20; // default: bottom
    int bottomTopDistribution = 0;
    int rotate = 0;// no Rotation
    boolean wrap = false;// no wrap
    int bgColorVal = -1;
    // Style 0x20 with no rotation and no wrap gives an alignment word of 0x20.
    int alignmentWord = getAlignmentWord(alignment, bottomTopDistribution, rotate, wrap);

    // format indices of the standard XFs
    int[] formatIndeces = {0x00, 0x2B, 0x29, 0x2C, 0x2A, 0x09};
    ObjectList xfs = doc.getXFs();
		// The standard XFs are appended in the order of formatIndeces, so their position in the XF
		// list follows that order.
		for(int i=0; i<formatIndeces.length; i++)
      {
        xfs.addElement(
          new ExcelXF(font_index,formatIndeces[i],alignmentWord,bgColorVal)
          );
      }
    }

	/**
   * Writes the same XF record <i>r</i> times.
   *
   * @param ms the target stream
   * @param r the number of records to write
   * @param b the font index
   * @param i the format index
   * @param s the style value
   * @param k the indent word
   */
	private static void writeSomeTimesSomeValues(MemoryStream ms, int r, int b, int i,
	                                             int s, int k)
  {
		// Each pass writes the same 24-byte XF record: header, font b, format i, style s,
		// alignment 0x20, indent k, zeroed borders, and background 0x20C0.
		for (int j = 0; j < r; j++) {
      ms.writeInversShort(BiffRecords.BIFF_XF);
      ms.writeInversShort(0x14);
      ms.writeInversShort(b);
      ms.writeInversShort(i);
      ms.writeInversShort(s);
      ms.writeInversShort(0x20);
      ms.writeInversShort(k);
      ms.writeInversShort(0x0);
      ms.writeInversShort(0x0);
      ms.writeInversShort(0x0);
      ms.writeInversShort(0x0);
      ms.writeInversShort(DEFAULT_CELL_COLOR_PAR);
		}
  }

  /**
   * Writes the magic style records.
   * @param ms MemoryStream
   */
  static void write_magic_styles(MemoryStream ms) {
    // Each record has type 0x0293 and a 4-byte payload, and the int values are written exactly as
    // the table holds them.
    for (int i=0; i < style_magic.length; i++) {
      ms.writeInversShort(0x0293);
      ms.writeInversShort(0x04);
      ms.writeInverseInt(style_magic[i]);
    }
  }

  void setPars(int borderStyle, int borderLeftRightColor, int borderTopBottomColor) {
    this.borderStyle = borderStyle;
    this.borderLeftRightColor = borderLeftRightColor;
    this.borderTopBottomColor = borderTopBottomColor;
  }

  /**
   * Writes the XF record of this entry.
   * @param ms MemoryStream
   */
  private void doEntry(MemoryStream ms) {

    // Record 0x0E0 with length 0x14 (20 bytes): eight shorts, one int and a closing short add up
    // to exactly 20 bytes after the header. The write order must stay as it is.
    ms.writeInversShort(BiffRecords.BIFF_XF);
    ms.writeInversShort(0x14);
    ms.writeInversShort(font_idx);
    ms.writeInversShort(format_idx);
    ms.writeInversShort(style_idx);
    ms.writeInversShort(alignmentWord);
    ms.writeInversShort(indentWord);
    ms.writeInversShort(wBorderStyles);
    ms.writeInversShort(wLeftRightColor);
		// This field is written as a 4-byte int, which keeps the payload at 20 bytes. Switching it
		// to a short would corrupt the record length.
		ms.writeInverseInt(dwTopBottomColor);
    ms.writeInversShort(wBgColor);
    	}

  static int getAlignmentWordLineBox(int style, int bottomTopDistribution,
                                     int rotate,boolean wrap)
    {
    int toR = 0;
    if (rotate > 0 && rotate < 180)
      toR = Math.min(rotate, 90);
    else
      if (rotate > 180)
        toR = 180;
      else
        if (rotate < 0)
          toR = 90 + Math.min(-rotate, 90);


    if (style == 4)
      {
       style = JUSTIFIED;
      }

    // Unlike getAlignmentWord, this version also places bottomTopDistribution in bits 4..7.
    // Example: style 1, distribution 2, rotate 0 gives 0x21.
    toR = style |(bottomTopDistribution<<4)|(toR<<8);

    if(wrap)
      toR |=8;
    return toR;
  	}

  /**
   * Get the default word value
   * @return int
   */
  static int getIndentWordDefault()
    {
    return 0xF400;
   	}
/**
 * Composes the border line word. Each line style uses four bits: the bottom
 * style the lowest nibble, followed by the top, left and right styles.
 *
 * @param bottom The style of a bottom line
 * @param top The style of a top line
 * @param left The style of a left line
 * @param right The style of a right line
 * @return Composed border line word value
 */

static int getBorderStylesWord(int bottom, int top, int left, int right)
  {
  // Each argument must fit in 4 bits, because larger values spill into the neighbouring nibble.
  return bottom |
         (top << 4) |
        (left << 8) |
        (right << 12);
  }

  /**
   * Init the Color list!
   * @param colorList ArrayList
   */
	static final void initColorList(ArrayList<Integer> colorList) {
    // Entries are appended after anything already in colorList, and nothing there is cleared
    // first.
    for (int i=0; i < defaultJavaColorTable2.length; i++) {
      colorList.add(defaultJavaColorTable2[i]);
  		}
  	}

	static int getDefaultColorTableSize()
  {
    return defaultJavaColorTable2.length;
  	}
  	 }
