/*
 * Describes cell format records for a binary worksheet stream and encodes the bit fields they
 * carry. A CellFormat is built with either the short border form or the full nine-value form, and
 * its fields are written as one fixed 20-byte record. Static helpers pack style, rotation and flag
 * bits into single ints, write the default records and border color records, and seed the report
 * context's list with six default formats. matchesBasic and matchesFull let callers find an
 * existing format by value instead of adding a duplicate.
 */
package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.shared.utils.MemoryStream;

import java.io.Serializable;
import java.util.ArrayList;

public class CellFormat implements Serializable {

    private int column;
    private int row;
    private int mergeRight;
    private int borderStyle;
    /**
     * Starts at the same value that defaultFillColor returns, so formats built with the
     * four-argument constructor keep the default fill.
     */
    private int fillColor = 0xF400;
    private int fontSize;
    private int fontWeight;
    private int shadowColor;
    private int shadow;
    private int xOffset;
    private int yOffset;
    private int rotation;
    /**
     * Stays -1 unless the four-argument constructor sets it, and matchesBasic compares it.
     */
    private int borderIndex = -1;
    private static final int[] basicColors = new int[]{
                                                  0x0, 0xFFFFFF, 0xFF, 0xFF00, 0xFF0000, 0xFFFF, 0xFF00FF, 0xFFFF00,
    };

    /**
     * writeBorderColors writes these six ints in array order, one record each.
     */
    private static final int[] borderColors = new int[]{
                                                  0xFF038010, 0xFF068011,
                                                  0xFF048012, 0xFF078013,
                                                  0xFF008000, 0xFF058014,
    };

    CellFormat(int column, int row, int borderStyle, int borderIndex) {
        this.column = column;
        this.row = row;
        this.borderIndex = borderIndex;
        this.borderStyle = borderStyle;
    }

    CellFormat(int column, int row, int mergeRight, int borderStyle, int fillColor, int fontSize,
               int fontWeight, int shadowColor, int shadow) {
        this.column = column;
        this.row = row;
        this.mergeRight = mergeRight;
        this.borderStyle = borderStyle;
        this.fillColor = fillColor;
        this.fontSize = fontSize;
        this.fontWeight = fontWeight;
        this.shadowColor = shadowColor;
        this.shadow = shadow;
    }

    /**
     * Packs the style with the clamped rotation in the bits from 8 upwards and sets bit 3 if the flag is set.
     */
    static int encodeFlags(int style, int subStyle, int rotation, boolean flag) {
        // Rotation is clamped into 0..180 and stored in the bits from 8 upwards: 45 gives 45, 120
        // gives 90, -30 gives 120, 200 gives 180, and 0 or exactly 180 give 0.
        int k;
        if (rotation > 0 && rotation < 180) {
            k = Math.min(rotation, 90);
        } else if (rotation > 180) {
            k = 180;
        } else if (rotation < 0) {
            k = 90 + Math.min(-rotation, 90);
        } else {
            k = 0;
        }
        // A style of 4 is written as 5.
        if (style == 4) {
            style = 5;
        }
        style = (k << 8) | style;
        if (flag) {
            style |= 8;
        }
        return style;
    }
    
    /**
     * Works like encodeFlags but also places subStyle in bits 4 to 7; for example style 1,
     * subStyle 2, rotation 30 and flag set give (30 << 8) | (2 << 4) | 1 | 8 = 7721.
     */
    static int encodeStyle(int style, int subStyle, int rotation, boolean flag) {
        int k;
        if (rotation > 0 && rotation < 180) {
            k = Math.min(rotation, 90);
        } else if (rotation > 180) {
            k = 180;
        } else if (rotation < 0) {
            k = 90 + Math.min(-rotation, 90);
        } else {
            k = 0;
        }
        if (style == 4) {
            style = 5;
        }
        style = (k << 8) | (subStyle << 4) | style;
        if (flag) {
            style |= 8;
        }
        return style;
    }
    
    
    /**
     * Each value is expected to fit in four bits, with v1 lowest; packNibbles(1, 2, 3, 4) gives
     * 0x4321, and a value above 15 spills into the next nibble.
     */
    static int packNibbles(int v1, int v2, int v3, int v4) {
        return (v4 << 12) | (v3 << 8) | (v2 << 4) | v1;
    }
    
    static int defaultFillColor() {
        return 0xF400;
    }
    
    static int defaultFontSize() {
        return 8;
    }

    
    boolean matchesBasic(int col, int row, int Flags, int BackColor, int xOffset, int yOffset, int rotation) {
        return column == col && this.row == row && borderStyle == Flags && borderIndex == BackColor && this.xOffset == xOffset && this.yOffset == yOffset && this.rotation == rotation;
    }

    /**
     * Arguments line up by position with the nine-argument constructor, so a format built from the
     * same nine values matches.
     */
    boolean matchesFull(int col, int row, int topcol, int flags, int BackColor, int ForeColor, int fontSize, int weight, int fontFlags) {
        return column == col && this.row == row && mergeRight == topcol && borderStyle == flags && fillColor == BackColor && this.fontSize == ForeColor && fontWeight == fontSize && shadowColor == weight && shadow == fontFlags;
    }

    void writeTo(MemoryStream out) {
        writeRecord(out);
    }

    /**
     * Writes 1 + 2 + 2 + 10 = 15 records through writeRecords; only the first uses 0 as its fill
     * value, the rest use 0xF400.
     */
    static void writeDefaults(MemoryStream out) {
        writeRecords(out, 1, 0, 0, 0xFFF5, 0);
        writeRecords(out, 2, 1, 0, 0xFFF5, 0xF400);
        writeRecords(out, 2, 2, 0, 0xFFF5, 0xF400);
        writeRecords(out, 10, 0, 0, 0xFFF5, 0xF400);
    }

    static void fillDefaultList(ReportContext2 repContext) {
        // encodeFlags with no rotation and no flag leaves 0x20 unchanged.
        final int flags = CellFormat.encodeFlags(0x20, 0, 0, false);
        final int[] rows = new int[] { 0, 43, 41, 44, 42, 9 };
        final ObjectList cellList = repContext.getCellFormats();
        for (int i = 0; i < rows.length; i++) {
            cellList.addElement(new CellFormat(0, rows[i], flags, -1));
        }
    }

    /**
     * Each record is type 224 with a length of 20 bytes, the same layout as writeRecord, with
     * fixed values in every field after the fill color.
     */
    private static void writeRecords(MemoryStream out, int count, int col, int row, int mtcol, int BackColor) {
        for (int i = 0; i < count; i++) {
            out.writeInversShort(224);
            out.writeInversShort(20);
            out.writeInversShort(col);
            out.writeInversShort(row);
            out.writeInversShort(mtcol);
            out.writeInversShort(0x20);
            out.writeInversShort(BackColor);
            out.writeInversShort(0);
            out.writeInversShort(0);
            out.writeInversShort(0);
            out.writeInversShort(0);
            out.writeInversShort(8384);
        }
    }

    static void writeBorderColors(MemoryStream out) {
        for (int i = 0; i < 6; i++) {
            out.writeInversShort(659);
            out.writeInversShort(4);
            out.writeInverseInt(borderColors[i]);
        }
    }
    
    /**
     * These values take part only in matchesBasic; writeRecord does not write them.
     */
    void setOffsets(int xOffset, int yOffset, int rotation) {
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.rotation = rotation;
    }

    /**
     * Seven shorts, the four-byte shadowColor and one more short add up to the 20 bytes given as
     * the record length.
     */
    private void writeRecord(MemoryStream out) {
        out.writeInversShort(224);
        out.writeInversShort(20);
        out.writeInversShort(column);
        out.writeInversShort(row);
        out.writeInversShort(mergeRight);
        out.writeInversShort(borderStyle);
        out.writeInversShort(fillColor);
        out.writeInversShort(fontSize);
        out.writeInversShort(fontWeight);
        out.writeInverseInt(shadowColor);
        out.writeInversShort(shadow);
    }

    /**
     * Appends the eight basic colors to the list in array order, after any entries it already
     * holds.
     */
    static final void fillBasicColors(ArrayList<Integer> colorlist) {
        for (int t = 0; t < basicColors.length; t++) {
            colorlist.add(basicColors[t]);
        }
    }

}
