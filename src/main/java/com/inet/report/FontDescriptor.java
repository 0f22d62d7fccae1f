package com.inet.report;

import com.inet.report.util.MemoryStream;
import java.io.Serializable;

/**
 * This is FontDescriptor object.  It holds the font name and certain
 * style attributes of a font and writes them as a font record.
 *
 */
public final class FontDescriptor implements Serializable {


  /** if not unicode we use byte otherwise 2 byte per character */
  private boolean unicode;

  private int charset;

  private int style = 0;

  private int maxValue = 32767;

  private int weight = 400;

  private int extra = 0;

  private int charsetId = 0;

  private int align = 0;

  private int dataLength;

  /**
   * The length of the font name
   */
  private int nameLength;

  /**
   * The font name
   */
  private String fontName;


  /**
   * Constructor for known quantities. Bit 1 of the style selects a bold
   * weight; a negative maxValue keeps the default.
   *
   */
  public FontDescriptor(boolean unicode, String name, int charset, int style, int maxValue, int charsetId) {
    this.unicode = unicode;
    this.fontName = name;
    this.charset = charset;
    this.style = style;
    // The lowest style bit selects weight 700; otherwise it stays 400.
    if (((style & 1) != 0)) {
      this.weight = 700;
    }
    // The cast keeps only the low 8 bits, sign-extended.
    this.charsetId = (byte) charsetId;
    if (maxValue >= 0) {
      this.maxValue = maxValue;
    }
    // record length: fixed part plus the name
    this.nameLength = name.length();
    // The 16 covers the fields written after the length, from charset through the name-length
    // short. Example: "Arial" gives 21 bytes, or 26 in unicode.
    this.dataLength = 16 + (unicode ? nameLength * 2 : nameLength);
  }


  /**
   * Writes this font record to the given writer.
   *
   * @param out the writer to write the record to
   */
  final void writeTo(MemoryStream out) {
    out.writeShort(BiffRecords.BIFF_FONT);
    out.writeShort(dataLength);
    out.writeShort(charset);
    out.writeShort(style);
    out.writeShort(maxValue);
    out.writeShort(weight);
    out.writeShort(extra);
    out.write(charsetId);
    out.write(0);
    out.write(align);
    out.write(0);
    // The name length sits in the low byte with the high byte set to 1, so names must stay under
    // 256 characters.
    out.writeShort(nameLength | 0x100);
    if (unicode) {
      for (int i = 0; i < nameLength; i++) {
        out.writeShort(fontName.charAt(i));
      }
    } else {
      // dataLength assumes one byte per character here.
      out.write(BaseUtils.getBytes(fontName));
    }
  }

  /**
   * Sets bit 3 (value 8) when flag is true.
   */
  static int applyOption(int input, boolean flag) {
    if (flag) {
      input |= 1 << 3;
    }
    return input;
  }

  /**
   * Name comparison is case-sensitive. The unicode flag, align and extra are not compared.
   */
  final boolean matches(String name, int charset, int style, int maxValue, int charsetId) {
    return this.fontName.equals(name) && this.charset == charset && this.style == style && this.maxValue == maxValue && this.charsetId == charsetId;
  }
}
