/*
 * Holds one cell style and writes it as a binary record of type 0x00E0 with a 20-byte body, either
 * from its own fields in writeRecord or as fixed default records in writeDefaultXfs. Static
 * helpers pack horizontal alignment, rotation, vertical alignment and the wrap flag into ints,
 * supply default border and background values, append a fixed palette and write six shade records.
 * Instances are compared field by field through matches or matchesBorders, so an equal record
 * already in a list can be found. addDefaultStyles appends six records that differ only in their
 * format index.
 */
package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.report.util.BinaryWriter;

import java.io.Serializable;
import java.util.ArrayList;

public class CellStyleRecord implements Serializable {

    private static final long serialVersionUID = -8990045352960576579L;

    private int fontIndex, formatIndex, parentIndex;

    /**
     * The 0xF400 start value equals defaultBorderFlags(), so records built by the four-argument
     * constructor carry it without setting it.
     */
    private int alignment, borderFlags = 0xF400, borderColors, backgroundPattern, colorPalette, indentation;

    private static final int JUSTIFIED = 5;
    static final int BLACK_BG = 8;
    static final int SYSTEM_COLOR_AUTOMATIC = 0x7FFF;
    static final int SYSTEM_PATTERN_COLOR_AUTOM = 64;
    static final int SYSTEM_BG_COLOR = 65;
    /**
     * Shift binds tighter than OR, so this is 64 | (65 << 7) = 64 | 8320 = 8384: the pattern color
     * fills the low seven bits and the background color sits above them.
     */
    static final int DEFAULT_CELL_COLOR_PAR = SYSTEM_PATTERN_COLOR_AUTOM | SYSTEM_BG_COLOR << 7;
    static final int BLACK_BORDER_AS_NULL_PATTERN = 0x2000;

    private static final int[] PALETTE = { 0, 0xFFFFFF, 0xFF, 0xFF00, 0xFF0000, 0xFFFF, 0xFF00FF, 0xFFFF00 };

    private static final int[] SHADE_COLORS = { -16547824, -16351215, -16482286, -16285677, -16744448, -16416748 };

    /**
     * Starts at -1. Only the four-argument constructor sets it, and matchesBorders compares it
     * like any other value.
     */
    private int pattern = -1;

    /**
     * Set only through setBorders and read only by matchesBorders; writeXf does not write them.
     */
    private int leftBorder, rightBorder, bottomBorder;


    
    /**
     * Parent, border colors, background pattern, palette and indentation stay 0, and borderFlags
     * keeps its 0xF400 default.
     */
    CellStyleRecord(int font, int format, int alignment, int pattern) {
        this.fontIndex = font;
        this.formatIndex = format;
        this.pattern = pattern;
        this.alignment = alignment;
    }
    
    CellStyleRecord(int font, int format, int parent, int alignment, int borders, int borderColors, int backgroundPattern, int colorPalette, int indentation) {
        this.fontIndex = font;
        this.formatIndex = format;
        this.parentIndex = parent;
        this.alignment = alignment;
        this.borderFlags = borders;
        this.borderColors = borderColors;
        this.backgroundPattern = backgroundPattern;
        this.colorPalette = colorPalette;
        this.indentation = indentation;
    }
    
    /**
     * Pack parameters into alignment field
     * @param horizontal horizontal alignment
     * @param vertical vertical alignment (not used)
     * @param degrees rotation in degrees, negative values are stored as 90 plus their amount
     * @param wrapText wrap text in cell
     * @return packed int
     */
    
    static int encodeAlignment(int horizontal, int vertical, int degrees, boolean wrapText)
    {
        // Rotation rules: 1 to 179 is capped at 90, anything above 180 becomes 180, and a negative
        // value becomes 90 plus its size capped at 90. Zero and exactly 180 match no branch and
        // leave 0. Example: horizontal 2, degrees -30, wrap on gives 120, so 2 | 120 << 8 = 30722,
        // then | 8 = 30730.
        int rotation = 0;
        if(degrees > 0 && degrees < 180) {
            rotation = Math.min(degrees, 90);
        } else if(degrees > 180) { 
            rotation = 180;
        } else if(degrees < 0) {
            rotation = 90 + Math.min(-degrees, 90);
        }
        
        if(horizontal == 4) horizontal = JUSTIFIED;
        
        int align = horizontal | rotation << 8;
        if(wrapText) align |= 0x8;
        return align;
    }


    /**
     * Compares only the values the four-argument constructor and setBorders fill. parentIndex,
     * borderFlags, borderColors, backgroundPattern, colorPalette and indentation are not checked
     * here.
     */
    boolean matchesBorders( int fontIndex, int formatIndex, int alignment, int pattern, int leftBorder, int rightBorder, int bottomBorder ) {
        if( this.fontIndex == fontIndex && this.formatIndex == formatIndex && this.alignment == alignment && this.pattern == pattern && this.leftBorder == leftBorder && this.rightBorder == rightBorder
                && this.bottomBorder == bottomBorder )
            return true;
        return false;
    }

    /**
     * Checks the nine values that writeXf emits, apart from the fixed type and length. Two equal
     * instances therefore produce identical bytes.
     */
    boolean matches( int fontIndex, int formatIndex, int parentIndex, int alignment, int borders, int borderColors, int backgroundPattern, int colorPalette, int indentation ) {
        return this.fontIndex == fontIndex && this.formatIndex == formatIndex && this.parentIndex == parentIndex && this.alignment == alignment && this.borderFlags == borders
        && this.borderColors == borderColors && this.backgroundPattern == backgroundPattern && this.colorPalette == colorPalette && this.indentation == indentation;
        
    }

    void writeRecord( BinaryWriter writer ) {
        writeXf( writer );
    }

    /**
     * Writes 1 + 2 + 2 + 10 = 15 records in this fixed order. Each call writes its record count
     * copies with the given font, format, third value and border value.
     */
    static void writeDefaultXfs( BinaryWriter writer ) {
        writeXfRecords( writer, 1, 0x0000, 0x0000, 0xFFF5, 0x0000 );
        writeXfRecords( writer, 2, 0x0001, 0x0000, 0xFFF5, 0xF400 );
        writeXfRecords( writer, 2, 0x0002, 0x0000, 0xFFF5, 0xF400 );
        writeXfRecords( writer, 10, 0x0000, 0x0000, 0xFFF5, 0xF400 );
    }

    /**
     * Define and add default styles to the given writer.
     * @param writer The output writer.
     */
    static void addDefaultStyles( XlsWriter writer ) {              
        int fontIndex = 0;
        int formatIndex = 32;
        int parentIndex = 0;
        int horizontal = 0;
        boolean wrapText = false;
        int pattern = -1;
        
        int alignment = CellStyleRecord.encodeAlignment(formatIndex, parentIndex, horizontal, wrapText);
        
        // The six records share font 0, pattern -1 and one computed alignment; only the format
        // index differs. They are appended in this order to the writer's list.
        int formatsToDefine[] = { 0, 43, 41, 44, 42, 9 };
        ObjectList records = writer.getXfRecords();
        for( int format : formatsToDefine ) {
            records.addElement( new CellStyleRecord( fontIndex, format, alignment, pattern ) );
        }
    }

    private static void writeXfRecords( BinaryWriter writer, int number, int font, int format, int align, int border ) {
        // Each pass writes the type 0x00E0 and length 0x0014, then ten shorts, which are exactly
        // the 20 bytes the length announces.
        for( int i = 0; i < number; ++i ) {
            writer.writeShort( 0x00E0 );
            writer.writeShort( 0x0014 );
            writer.writeShort( font );
            writer.writeShort( format );
            writer.writeShort( align );
            writer.writeShort( 0x0020 );
            writer.writeShort( border );
            writer.writeShort( 0x0000 );
            writer.writeShort( 0x0000 );
            writer.writeShort( 0x0000 );
            writer.writeShort( 0x0000 );
            writer.writeShort( 0x20C0 );
        }
    }

    static void writeShadePatterns( BinaryWriter writer ) {
        // The loop bound of 6 equals SHADE_COLORS.length. Each record is type 0x0293 with length
        // 4, followed by one 4-byte int.
        for( int i = 0; i < 6; ++i ) {
            writer.writeShort( 0x0293 );
            writer.writeShort( 0x0004 );
            writer.writeInt( SHADE_COLORS[i] );
        }
    }

    void setBorders( int left, int right, int bottom ) {
        leftBorder = left;
        rightBorder = right;
        bottomBorder = bottom;
    }

    private void writeXf( BinaryWriter writer ) {
        // The body is eight shorts (16 bytes) plus colorPalette as a 4-byte int, which gives the
        // 20 bytes announced in the length field. The write order must match that layout.
        writer.writeShort( 0x00E0 );
        writer.writeShort( 0x0014 );
        writer.writeShort( fontIndex );
        writer.writeShort( formatIndex );
        writer.writeShort( parentIndex );
        writer.writeShort( alignment );
        writer.writeShort( borderFlags );
        writer.writeShort( borderColors );
        writer.writeShort( backgroundPattern );
        writer.writeInt( colorPalette );
        writer.writeShort( indentation );
    }
    
    
    
    /**
     * Uses the same rotation and justify rules as encodeAlignment, and also places vertical at bit
     * 4. Example: horizontal 4 (becomes 5), vertical 1, degrees 45 gives 45 << 8 | 1 << 4 | 5 =
     * 11541.
     */
    static int encodeCellFormat(int horizontal, int vertical, int degrees, boolean wrapText)
    {
        int rotation = 0;
        if(degrees > 0 && degrees < 180) {
            rotation = Math.min(degrees, 90);
        } else if(degrees > 180) { 
            rotation = 180;
        } else if(degrees < 0) {
            rotation = 90 + Math.min(-degrees, 90);
        }
        
        if(horizontal == 4) horizontal = JUSTIFIED;
        
        int format = rotation << 8 | vertical << 4 | horizontal;
        if(wrapText) format |= 0x8;
        return format;
    }
    
    static int defaultBorderFlags()
    {
        return 0xf400;
    }

    /**
     * Puts each value four bits apart. Example: vertical 1, horizontal 2, font8 3, border 4 gives
     * 0x4321.
     */
    static int packFontInfo(int vertical, int horizontal, int font8, int border)
    {
        return (border << 12) | (font8 << 8) | (horizontal << 4) | vertical;
    }

    static int defaultBackgroundPattern()
    {
        return BLACK_BG;
    }

    /**
     * Appends the eight PALETTE values in array order without checking for entries already in the
     * list.
     */
    static final void addPalette(ArrayList<Integer> palette ) {
        for( int i = 0; i < PALETTE.length; i++ ) {
            palette.add( PALETTE[i] );
        }
    }
    
}
