/*
 * Holds one font entry for the binary worksheet stream and writes it as a font record. The
 * constructor derives the weight from bit 0 of the style, takes the rotation as the width field
 * when it is not negative, and precomputes the record length from the text length. write emits the
 * fixed header fields followed by the name, as two bytes per character for unicode text or as
 * bytes otherwise, and matches lets callers reuse an existing record with the same text, size,
 * flags, rotation and charset.
 */
package com.inet.report;

import com.inet.shared.utils.MemoryStream;

import java.io.Serializable;

public class FontRecord implements Serializable {

    private boolean unicode;
    private int flags = 0;
    private int recordSize;
    private int height;
    /**
     * Keeps 32767 when a negative rotation is passed to the constructor.
     */
    private int width = 32767;
    private int weight = 400;
    private int extra = 0;
    private int charset = 0;
    private String text;
    private int angle = 0;
    private int charCount;

    public FontRecord(boolean unicode, String text, int height, int style, int rotation, int charSet) {
        this.unicode = unicode;
        this.text = text;
        this.height = height;
        this.flags = style;
        // bit 0 of the style marks a bold font
        if ((style & 1) != 0)
            weight = 700;
        // Only the low byte of the charset is kept, so values above 127 are stored as negative
        // numbers.
        this.charset = (byte)charSet;
        if (rotation >= 0) {
            width = rotation;
        }
        charCount = text.length();
        // The fixed part is 16 bytes; for example "Arial" gives 21 bytes as plain text and 26 as
        // unicode.
        recordSize = 16 + (unicode ? charCount * 2 : charCount);
    }

    void write(MemoryStream out) {
        out.writeInversShort(BiffRecords.BIFF_FONT);
        out.writeInversShort(recordSize);
        out.writeInversShort(height);
        out.writeInversShort(flags);
        out.writeInversShort(width);
        out.writeInversShort(weight);
        out.writeInversShort(extra);
        out.write(charset);
        out.write(0);
        out.write(angle);
        out.write(0);
        // The character count sits in the low byte and bit 8 is set for unicode text, so a count of
        // 256 or more spills into the high byte.
        out.writeInversShort(charCount | (unicode ? (1 << 8) : 0));
        if (unicode) {
            for (int i = 0; i < charCount; i++) {
                out.writeInversShort(text.charAt(i));
            }
        } else {
            out.write(BaseUtils.getBytes(text));
        }
    }

    /**
     * Sets bit 3 of the base value when the flag is true and returns it otherwise unchanged.
     */
    static int withFlagBit(int base, boolean bit) {
        if (bit) {
            base |= 0x8;
        }
        return base;
    }
    
    boolean matches(String text, int sizeInDecipoints, int baseflags, int rotation, int charset) {
        // The rotation is compared with the stored width field, which holds the rotation given to
        // the constructor when it was not negative.
        return this.text.equals(text) && this.height == sizeInDecipoints && flags == baseflags && width == rotation && this.charset == charset;
    }
}
