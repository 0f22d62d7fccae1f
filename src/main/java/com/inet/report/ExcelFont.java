/*
 * Builds one BIFF FONT record and writes it to a MemoryStream through writeInversShort and write.
 * The constructor works out the record length and the intensity once, so doEntry only writes the
 * stored fields in a fixed order. hasParams lets a caller reuse a font with the same name, height,
 * attribute, color and underline, and setStrikeOutStyle sets the strikeout bit in a style value.
 */
package com.inet.report;

import com.inet.report.util.MemoryStream;

import java.io.Serializable;

public class ExcelFont implements Serializable {
    static final long serialVersionUID = 2221331683l;

    static final int FONT_SKIP = 4;

    private String fontName;

    private int rec_len;

    private int font_height;

    private int attribute = 0;

    private int colorIndex = 0x7FFF;

    /**
     * Starts at 400 and becomes 700 when bit 0 of attribute is set.
     */
    private int intencity = 400;

    private int subsuper = 0;//0 = normal,1 = superscript, 2 = subscript

    private int underline = 0;

    private int charset = 0;

    private static final int UNKNOWN = 0;

    private int fontNameLen;

    private boolean unicode;

    public ExcelFont( boolean unicode, String fontName, int font_height, int attribute, int colorIndex,
                     int underline) {
       this.unicode = unicode;
       this.fontName = fontName;
       this.font_height = font_height;
       this.attribute = attribute;
       if ((attribute & 1) != 0) {
           intencity = 700;
       }
       // The byte cast keeps only the low 8 bits, so 0x101 is stored as 1.
       this.underline = (byte)underline;
       // A negative color index keeps the default.
       if (colorIndex >= 0) {
           this.colorIndex = colorIndex;
       }
       fontNameLen = fontName.length();
       // 0x10 counts the fixed fields after the length: five shorts (10 bytes), four single bytes
       // and the name-length short, which makes 16. For "Arial" this gives 26 with unicode and 21
       // without.
       rec_len = 0x10+(unicode? fontNameLen*2 : fontNameLen);
    }

    void doEntry(MemoryStream output) {
        output.writeInversShort( BiffRecords.BIFF_FONT );// FONT record id
        output.writeInversShort( rec_len );
        output.writeInversShort( font_height );
        output.writeInversShort( attribute );
        output.writeInversShort( colorIndex );
        output.writeInversShort( intencity );
        output.writeInversShort( subsuper );
        output.write( underline );
        output.write( (byte) 0x00 ); /*unknown*/
        output.write( charset );
        output.write( (byte) 0x00 );
        // Length in the low byte and the two-byte flag in the high byte, so names must stay under 256 characters.
        output.writeInversShort( (unicode ? 0x100 : 0) | fontNameLen );
        if (unicode) {
            for ( int i = 0; i < fontNameLen; ++i ) {
               output.writeInversShort( fontName.charAt( i ) );
            }
        } else {
            // Without unicode the name is written as bytes, and rec_len assumes one byte per
            // character.
            output.write( BaseUtils.getBytes(fontName) );
        }
    }

    /**
     * Bit 3 (value 8) marks strikeout, so style 1 becomes 9; false returns the style unchanged.
     */
    static int setStrikeOutStyle(int style, boolean strikeOut) {
        if (strikeOut){
            style |= 8;
        }
        return style;
    }

    /**
     * Checks whether this font has exactly the given parameters.
     */
    boolean hasParams( String fontName, int font_height, int attribute2, int colorIndex2, int underline2 ) {
        // Charset, subsuper and the unicode flag are not compared.
        if (this.fontName.equals( fontName )) {
            if (this.font_height == font_height) {
                if (this.attribute == attribute2) {
                    if (this.colorIndex == colorIndex2) {
                        if (this.underline == underline2) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
