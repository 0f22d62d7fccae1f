/*
 * Holds the values of one fixed-layout binary entry and writes them to a PdfBuffer, next to static
 * helpers that pack angle, style and color values into ints and emit fixed default entries.
 * Instances are built with the nine-value or the four-value constructor and found again through
 * matchesFull or matchesCompact; the sequence, group and level compared by matchesCompact stay
 * zero until setPosition is called.
 */
package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.util.PdfBuffer;

import java.io.Serializable;
import java.util.ArrayList;

public class BorderFormat implements Serializable {

    private static final int[] PALETTE = { 0x000000, 0xFFFFFF, 0x0000FF, 0x00FF00, 0xFF0000, 0x00FFFF, 0xFF00FF, 0xFFFF00 };

    private static final int[] BORDER_COLORS = { -16547824, -16351215, -16482286, -16285677, -16744448, -16416748 };

    /**
     * colorIndex starts at -1 and width at 0xF400; the nine-value constructor overwrites width,
     * while the four-value one keeps it and leaves style, height, left, extra and flags at zero.
     */
    private int colorIndex=-1, sequence, group, level, elementType, elementId, style, borderColor, width=0xF400, height, left, extra, flags;

    BorderFormat(int elementType, int elementId, int style, int borderColor, int width, int height, int left, int extra, int flags) {
        this.elementType = elementType;
        this.elementId = elementId;
        this.style = style;
        this.borderColor = borderColor;
        this.width = width;
        this.height = height;
        this.left = left;
        this.extra = extra;
        this.flags = flags;
    }

    BorderFormat(int elementType, int elementId, int borderColor, int colorIndex) {
        this.elementType = elementType;
        this.elementId = elementId;
        this.colorIndex = colorIndex;
        this.borderColor = borderColor;
    }

    /**
     * Folds rotation into an angle in bits 8 and up: 45 stays 45, 120 is capped at 90, above 180
     * gives 180, -30 gives 90 + 30 = 120, and 0 or 180 give 0. Style 4 is stored as 5 and flag ORs
     * in 8, so packStyle(1, 0, 45, true) = (45 << 8) | 1 | 8 = 11529.
     */
    static int packStyle (int borderStyle, int borderWidth, int rotation, boolean flag){
        int angle = 0;
        if(rotation > 0 && rotation < 180){
                angle = Math.min(rotation, 90);
            } else if(rotation > 180){
                angle = 180;
            } else if(rotation < 0){
                angle = 90 + Math.min(-rotation, 90);
            }
            if(borderStyle == 4) {
                borderStyle = 5;
            }
           int borderColorIndexval = (angle<<8) | borderStyle;
           if(flag){
                    borderColorIndexval |= 8 ;
           }
          return borderColorIndexval;
    }

    boolean matchesCompact(int elementType, int elementId, int borderColor, int colorIndex, int sequence, int group, int level) {
        return (this.elementType==elementType && this.elementId==elementId && this.borderColor==borderColor && this.colorIndex==colorIndex && this.sequence==sequence && this.group==group && this.level==level);
    }

    /**
     * The top and bottom arguments are compared against the left and extra fields.
     */
    boolean matchesFull(int elementType, int elementId, int borderStyle, int borderColor, int width, int height, int top, int bottom, int flags ) {
        return (this.elementType==elementType && this.elementId==elementId && this.style==borderStyle && this.borderColor==borderColor && this.width==width && this.height==height && this.left==top && this.extra==bottom && this.flags==flags);
    }

    void writeTo(PdfBuffer pdf) {
        writeFields(pdf);
    }

    /**
     * Writes 1 + 2 + 2 + 10 = 15 fixed entries through writeRecords.
     */
    static void writeDefaultRecords (PdfBuffer pdf){
        writeRecords(pdf, 1, 0, 0, 0xFFF5, 0);
        writeRecords(pdf, 2, 1, 0, 0xFFF5, 0xF400);
        writeRecords(pdf, 2, 2, 0, 0xFFF5, 0xF400);
        writeRecords(pdf, 10, 0, 0, 0xFFF5, 0xF400);
    }

    /**
     * packStyle(0x20, 0, 0, false) yields 0x20 since rotation 0 gives angle 0; that value fills
     * the borderColor slot of all six entries, with colorIndex -1.
     */
    static void addDefaults(XlsWorkbook workbook) {
        int elementType=0;
        int borderStyle=0x20, borderColor=0, borderColorIndex=-1;
        boolean caseSense = false;
        int style = BorderFormat.packStyle(borderStyle, borderColor, elementType, caseSense);
        int[] elementIds = { 0, 43, 41, 44, 42, 9 };
        ObjectList comp = workbook.getPalette();
        for (int j = 0; j < elementIds.length; j++) comp.addElement(new BorderFormat(elementType, elementIds[j], style, borderColorIndex));
    }

    /**
     * Each pass writes twelve shorts: tag 0xE0, length 20, then the given values between fixed
     * constants.
     */
    private static void writeRecords(PdfBuffer pdf, int count, int elementType, int borderStyle, int borderColorIndex, int width) {
        for (int i = 0; i < count; i++){
            pdf.writeShort(0xE0);
            pdf.writeShort(20);
            pdf.writeShort(elementType);
            pdf.writeShort(borderStyle);
            pdf.writeShort(borderColorIndex);
            pdf.writeShort(32);
            pdf.writeShort(width);
            pdf.writeShort(0);
            pdf.writeShort(0);
            pdf.writeShort(0);
            pdf.writeShort(0);
            pdf.writeShort(0x20C0);
        }
    }

    static void writeColorRecords(PdfBuffer pdf) {
        for (int i = 0; i < BORDER_COLORS.length; i++) {
            pdf.writeShort(0x293);
            pdf.writeShort(4);
            pdf.writeInt(BORDER_COLORS[i]);
        }
    }

    void setPosition(int sequence, int group, int level) {
        this.sequence = sequence;
        this.group = group;
        this.level = level;
    }

    /**
     * Field order fixes the byte layout: nine shorts, extra as an int, then flags.
     */
    private void writeFields(PdfBuffer pdf) {
        pdf.writeShort(0xE0);
        pdf.writeShort(20);
        pdf.writeShort(elementType);
        pdf.writeShort(elementId);
        pdf.writeShort(style);
        pdf.writeShort(borderColor);
        pdf.writeShort(width);
        pdf.writeShort(height);
        pdf.writeShort(left);
        pdf.writeInt(extra);
        pdf.writeShort(flags);
    }

    /**
     * Same angle folding as packStyle with 0xB4 = 180 and 0x5A = 90, plus borderColor at bit 4:
     * packBorder(1, 2, 45, false) = (45 << 8) | (2 << 4) | 1 = 11553.
     */
    static int packBorder(int borderStyle, int borderColor, int borderWidth, boolean caseSense) {
        int width = 0;
        if (borderWidth > 0 && borderWidth < 180) width = Math.min(borderWidth, 90);
        else if (borderWidth > 180) width = 0xB4;
        else if (borderWidth < 0) width = 0x5A + Math.min(-borderWidth, 90);
        int color = borderStyle;
        if (color == 4) color = 5;
        color = (width << 8) | (borderColor << 4) | color;
        if (caseSense) color |= 8;
        return color;
    }

    static int defaultFlags() {
        return 0xF400;

    }

    /**
     * Packs four values four bits apart, lowest first: packNibbles(1, 2, 3, 4) gives 0x4321; an
     * input above 15 spills into the next slot.
     */
    static int packNibbles (int value, int value2,int width, int height ){
        return height<<12 | width<<8 | value2<<4 | value;
    }

    static final void addPalette(ArrayList list) {
        for (int i=0; i<PALETTE.length; i++) list.add(Integer.valueOf(PALETTE[i]));
    }

    static int getDefaultSize() {
        return 8;
    }
}
