package com.inet.report;

import com.inet.report.util.ByteWriter;
import java.io.Serializable;

/**
 * Represents formatings for a number/text.
 */
public final class CellFormat implements Serializable {

    /**
     * basic colors of the Excel color palette
     */
    private static final int[] PALETTE = new int[]{
        0x000000, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
        0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
        0xFFFFFF, 0xFFFFFF, 0xFF0000, 0x00FF00,
        0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
        0x800000, 0x008000, 0x000080, 0x808000,
        0x800080, 0x008080, 0xC0C0C0, 0x808080,
        0x999999, 0x993366, 0xFFFFCC, 0xCCFFFF,
        0x660066, 0xFF8080, 0x0066CC, 0xCCCCFF,
        0x000080, 0xFF00FF, 0xFFFF00, 0x00FFFF,
        0x800080, 0x800000, 0x008080, 0x0000FF,
        0x00CCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99,
        0x99CCFF, 0xFF99CC, 0xCC99FF, 0xFFCC99,
        0x3366FF, 0x33CCCC, 0x99CC00, 0xFFCC00,
        0xFF9900, 0xFF6600, 0x666699, 0x969696,
        0x003366, 0x339966, 0x003300, 0x333300,
        0x993300, 0x993366, 0x333399, 0x333333,
        0xFFFFFF
    };

    /**
     * palette colors with red and blue swapped, as the searched colors are given
     */
    private static int[]                              paletteRgb        = new int[PALETTE.length];

    /**
     * data of the six records written by {@link #writePaletteRecords(ByteWriter)}
     */
    private static final int[]                        borderColors      = new int[]{
            -16547824, -16351215, -16482286, -16285677, -16744448, -16416748
    };
    /**
     * -1 means no index was given; setFill and matchesBasic both treat this value as distinct.
     */
    private int                                       index             = -1;
    private int                                       fillPattern;
    private int                                       fillForeground;
    private int                                       fillBackground;

    /**
     * number of entries in the palette
     */
    private static int                                paletteSize;

    /**
     * index to font type
     */
    private int                                       fontId;

    private int                                       fontSize;

    private int                                       fontStyle;

    private int                                       numberFormat;

    /**
     * 0xF400 matches defaultFlags and the flags used by most of the default records.
     */
    private int                                       flags             = 0xF400;

    private int                                       borderLeft, borderRight, borderTop, borderBottom;

    static {
        // swap the red and blue component of each palette color
        int[] rgb = new int[3];
        // Each entry is split into its low, middle and high bytes and rebuilt with the low and
        // high bytes exchanged, so 0xFF0000 becomes 0x0000FF and gray values such as 0x808080 stay
        // unchanged.
        for( int i = 0; i < PALETTE.length; i++ ) {
            rgb[0] = PALETTE[i] & 0xff;
            rgb[1] = ( PALETTE[i] >> 8 ) & 0xff;
            rgb[2] = ( PALETTE[i] >> 16 ) & 0xff;
            paletteRgb[i] = rgb[0] << 16 | rgb[1] << 8 | rgb[2];
        }
        paletteSize = PALETTE.length;
    }

    /**
     * Constructor for a cell format with packed alignment
     * 
     * @param fontid index to font type
     * @param sizeInPoints
     * @param align alignment
     * @param style not used
     * @param rotation rotation in degree
     * @param wrapText
     */
    private CellFormat( int fontid, int sizeInPoints, int align, int style, int rotation, boolean wrapText ) {
        fontId = fontid;
        fontSize = sizeInPoints;
        numberFormat = packAlignment( align, rotation, wrapText );
    }

    /**
     * Constructor for a cell format with an index.
     * 
     * @param aFontid index to font type
     * @param sizeInPoints
     * @param aNumberFormatId
     * @param format the index
     */
    /*package protected*/CellFormat( int aFontid, int sizeInPoints, int aNumberFormatId, int format ) {
        fontId = aFontid;
        fontSize = sizeInPoints;
        index = format;
        numberFormat = aNumberFormatId;
    }

    CellFormat( int fontid, int sizeInPoints, int style, int numberFormatId, int format,
    /** border */
    int aBorderLeft, int aBorderRight, int aBorderTop, int aBorderBottom ) {
        fontId = fontid;
        fontSize = sizeInPoints;
        fontStyle = style;
        numberFormat = numberFormatId;
        flags = format;
        borderLeft = aBorderLeft;
        borderRight = aBorderRight;
        borderTop = aBorderTop;
        borderBottom = aBorderBottom;
    }

    /**
     * construct nice alignment value
     * 
     * @param align
     * @param rotation
     * @param wrapText
     * @return
     */
    static int packAlignment( int align, int rotation/*degree*/, boolean wrapText ) {
        int rotate = 0;
        // Rotations from 1 to 179 are capped at 90; above 180 the value becomes 180; negative
        // values map to 90 plus the magnitude capped at 90, so -30 gives 120. Exactly 0 and 180
        // leave the rotation at 0.
        if( ( rotation > 0 ) && ( rotation < 180 ) )
            rotate = Math.min( rotation, 90 );
        else if( rotation > 180 )
            rotate = 90 + 90;
        else if( rotation < 0 )
            rotate = 90 + Math.min( -rotation, 90 );
        // An align value of 4 is stored as 5 in the packed result.
        if( align == 4 ) {
            align = 5;
        }
        // The rotation goes into bits 8 and above, the alignment stays in the low bits and bit 3
        // holds the wrap flag; for align 2, rotation 45 and wrap set the result is 2 | (45 << 8) |
        // 8 = 0x2D0A.
        rotate <<= 8;
        align |= rotate;
        if( wrapText ) {
            align |= 1 << 3;
        }
        return align;
    }

    /**
     * @return whether this format matches the given values.
     */
    final boolean matchesBasic( int aFontId, int aFontSize, int aNumberFormatId, int aIndex,
            int aFillPattern, int aFillForeground, int aFillBackground ) {
        if( ( ( fontId == aFontId ) && ( fontSize == aFontSize ) && ( numberFormat == aNumberFormatId ) && ( index == aIndex ) && ( fillPattern == aFillPattern ) && ( fillForeground == aFillForeground ) && ( fillBackground == aFillBackground ) ) )
            return true;
        else
            return false;
    }

    /**
     * @return whether this format matches the given values.
     */
    final boolean matchesFull( int aFontId, int aFontSize, int aFontStyle, int aNumberFormatId,
            int aFlags, int aBorderLeft, int aBorderRight, int aBorderTop, int aBorderBottom ) {
        if( ( ( fontId == aFontId ) && ( fontSize == aFontSize ) && ( fontStyle == aFontStyle )
                && ( numberFormat == aNumberFormatId ) && ( flags == aFlags )
                && ( borderLeft == aBorderLeft ) && ( borderRight == aBorderRight )
                && ( borderTop == aBorderTop ) && ( borderBottom == aBorderBottom ) ) )
            return true;
        else
            return false;
    }

    /**
     * find the palette index of a color, or of the nearest palette color.
     * 
     * @param color
     * @param extendPalette whether the nearest color is searched if there is no exact match
     * @return index for Workbook palette, -1 if not found
     */
    private static int findPaletteIndex( int color, boolean extendPalette ) {
        int ind = 0;
        // A linear scan for an exact match returns the first index found, so a color listed twice
        // in the palette always resolves to its lower index.
        while( ( ind < paletteSize ) && ( color != paletteRgb[ind] ) ) {
            ind++;
        }

        if( ind < paletteSize ) {
            // exact color is in palette
            return ind;
        } else if( extendPalette ) {
            int[] diff = new int[paletteSize];

            // build 3-array with RGB 8 bit components
            final int[] colorCmp = new int[3], paletteColorCmp = new int[3];
            colorCmp[0] = color & 0xFF;
            colorCmp[1] = ( color >> 8 ) & 0xFF;
            colorCmp[2] = ( color >> 16 ) & 0xFF;
            for( ind = 0; ind < paletteSize; ind++ ) {
                paletteColorCmp[0] = paletteRgb[ind] & 0xff;
                paletteColorCmp[1] = ( paletteRgb[ind] >> 8 ) & 0xff;
                paletteColorCmp[2] = ( paletteRgb[ind] >> 16 ) & 0xff;
                // The distance is the sum of absolute per-channel differences; for 0x100000
                // against 0x000000 it is 16, and the largest possible distance is 3 * 255 = 765.
                diff[ind] = Math.abs( paletteColorCmp[0] - colorCmp[0] )
                        + Math.abs( paletteColorCmp[1] - colorCmp[1] )
                        + Math.abs( paletteColorCmp[2] - colorCmp[2] );
            }
            // The start value 0xFFFFFF is above any reachable distance, so the first entry always
            // sets mind; the strict less-than keeps the lowest index on ties.
            int min = 0xFFFFFF, mind = -1;
            for( ind = 0; ind < paletteSize; ind++ ) {
                if( diff[ind] < min ) {
                    min = diff[ind];
                    mind = ind;
                }
            }
            // With a non-empty palette this branch is not reached; the log line only records the
            // case where mind stayed -1, which is then returned to the caller.
            if( mind == -1 ) {
                ReportViewerSupport.logMessage( "excel export: min ind==-1" );
            }
            return mind;
        } else {
            return -1;
        }
    }

    /**
     * write this cellformat
     * 
     * @param out
     */
    final void writeTo( ByteWriter out ) {
        writeRecord( out );
    }

    /**
     * write the default XF records
     * 
     * @param out
     */
    static void writeDefaultRecords( ByteWriter out ) {
        // The four calls write 1 + 2 + 2 + 10 = 15 records in a fixed order; only the first one
        // uses flags 0 instead of 0xF400.
        writeFormatRecords( out, 1, 0x00, 0, 0xFFF5, 0 );
        writeFormatRecords( out, 2, 0x01, 0, 0xFFF5, 0xF400 );
        writeFormatRecords( out, 2, 0x02, 0, 0xFFF5, 0xF400 );
        writeFormatRecords( out, 10, 0x00, 0, 0xFFF5, 0xF400 );
    }

    /**
     * add the standard cell formats
     * 
     * @param context
     */
    static void addStandardFormats( XlsExportContext context ) {
        // The six standard formats are added in this order, so their positions in the workbook
        // format list follow this sequence.
        CellFormat format1 = new CellFormat( 0, 0, 32, 0, 0, false );
        context.book.formats.add( format1 );
        CellFormat format2 = new CellFormat( 0, 43, 32, 0, 0, false );
        context.book.formats.add( format2 );
        CellFormat format3 = new CellFormat( 0, 41, 32, 0, 0, false );
        context.book.formats.add( format3 );
        CellFormat format4 = new CellFormat( 0, 44, 32, 0, 0, false );
        context.book.formats.add( format4 );
        CellFormat format5 = new CellFormat( 0, 42, 32, 0, 0, false );
        context.book.formats.add( format5 );
        CellFormat format6 = new CellFormat( 0, 9, 32, 0, 0, false );
        context.book.formats.add( format6 );
    }

    /**
     * write a sequence of repetitive XF__ records
     * 
     * @param i number of records
     * @param setid
     * @param fontId
     */
    private static void writeFormatRecords( ByteWriter out, int i, int setid, int fontId,
            int format, int fillsLines ) {
        // Each record is the same twelve values, so the number written grows linearly with i; i of
        // 0 or less writes nothing.
        for( int record = 0; record < i; record++ ) {
            out.d( 0xE0 );
            out.d( 0x14 );
            out.d( setid );
            out.d( fontId );
            out.d( format );
            out.d( 0x20 );
            out.d( fillsLines );
            out.d( 0 );
            out.d( 0 );
            out.d( 0 );
            out.d( 0 );
            out.d( 0x20C0 );
        }
    }

    /**
     * write six fixed records
     * 
     * @param out
     */
    static void writePaletteRecords( ByteWriter out ) {
        int i = 0;
        // Writes exactly six records, one per entry of borderColors, so that array must keep at
        // least six values.
        while( i < 6 ) {
            out.d( 0x293 );
            out.d( 4 );
            out.e( borderColors[i] );
            i++;
        }
    }

    /**
     * attach fill pattern and colors to this cellformat
     * 
     * @param aFillPattern
     * @param aFillForeground
     * @param aFillBackgound
     */
    final void setFill( int aFillPattern, int aFillForeground, int aFillBackgound ) {
        fillPattern = aFillPattern;
        fillForeground = aFillForeground;
        fillBackground = aFillBackgound;
        // Only formats created with an index perform the palette lookup; the returned index is not
        // kept.
        if( index != -1 ) {
            findPaletteIndex( index, true );
        }
    }

    /**
     * write the XF record of this cellformat
     */
    private void writeRecord( ByteWriter out ) {
        out.d( 0xE0 ); // RECORD ID
        out.d( 0x14 ); // record length
        out.d( fontId );
        out.d( fontSize );
        out.d( fontStyle );
        out.d( numberFormat );
        out.d( flags );
        out.d( borderLeft );
        out.d( borderRight );
        // borderTop is written with e while the neighbouring fields use d, so its record encoding
        // differs from the other borders.
        out.e( borderTop );
        out.d( borderBottom );
    }

    /**
     * place the arguments in bit fields
     */
    static int packFlags( int align, int format, int rotation, boolean wrap ) {
        // Uses the same rotation mapping as packAlignment, so both produce identical rotation bits
        // for the same input.
        int rotationDegree = 0;
        if( ( rotation > 0 ) && ( rotation < 180 ) )
            rotationDegree = Math.min( rotation, 90 );
        else if( rotation > 180 )
            rotationDegree = 180;
        else if( rotation < 0 )
            rotationDegree = 90 + Math.min( -rotation, 90 );
        if( align == 4 ) {
            align = 5;
        }
        rotationDegree <<= 8;
        // The format is shifted to bit 4, so it overlaps bit 3 (wrap) only if the format is 0, and
        // the alignment must fit in bits 0 to 2 to avoid touching the wrap bit.
        format <<= 4;
        align |= rotationDegree | format;
        if( wrap ) {
            align |= 1 << 3;
        }
        return align;
    }

    /**
     * default flags.
     */
    static int defaultFlags() {
        return 0xF400;
    }

    /**
     * Pack four values in 4 bit fields.
     * 
     * @param horz bits 0-3
     * @param vert bits 4-7
     * @param rotation bits 8-11
     * @param bits bits 12 and above
     * @return
     */
    static int packCellKey( int horz, int vert, int rotation, int bits ) {
        // No masking is applied, so a value wider than 4 bits spills into the next field; horz 1,
        // vert 2, rotation 0 and bits 1 give 0x1021.
        int i = bits << 12;
        i |= rotation << 8;
        i |= vert << 4;
        i |= horz;
        return i;
    }

    static int packFlagsWithColors( int cForeground, int cBackground, boolean rotateToY,
            boolean stacked ) {
        int construct = 0;
        if( cBackground != -1 )
            construct |= ColorPacker.pack( cBackground, true );
        if( cForeground != -1 )
            construct |= ColorPacker.pack( cForeground, false );
        if( rotateToY )
            construct = construct | ( 1 << 14 );
        if( stacked )
            construct = construct | ( 1 << 15 );
        return construct;
    }

    static int packBorderKey( int cTop, int cBottom, int cRight, int cLeft, int cBorder ) {
        int construct = 0;
        if( cTop != -1 )
            construct |= ColorPacker.pack( cTop, false );
        if( cBottom != -1 )
            construct |= ColorPacker.pack( cBottom, true );
        if( cRight != -1 )
            construct |= ColorPacker.pack( cRight, false ) << 14;
        // The left value is tested against 0, not -1, and is shifted in as a raw value rather than
        // a palette index.
        if( cLeft != 0 )
            construct |= cLeft << 21;
        // cBorder fills bit 26 and upward.
        construct |= cBorder << 26;
        return construct;
    }

    static int packBorderColors( int foreground, int background, boolean b ) {
        if( b && background != -1 ) {
            // The foreground index sits from bit 7 and the background index in the low bits; a
            // missing foreground uses 0x41.
            return ( ( ( foreground == -1 ? 0x41 : colorIndexOrDefault( foreground, false ) ) << 7 ) | colorIndexOrDefault( background, false ) );
        } else if( foreground == -1 )
            return 0x20C0;
        else
            return 0x2000 | colorIndexOrDefault( foreground, false );
    }

    private static int colorIndexOrDefault( int foreground, boolean isBackround ) {
        int i = findPaletteIndex( foreground, true );
        // Palette index 0 is not returned to the caller; it is replaced with 0x40 for backgrounds
        // and 0x08 otherwise.
        if( i == 0 )
            i = isBackround ? 0x40 : 0x08;
        return i;
    }

    static int colorIndexOrWhite( int forColor ) {
        int i = findPaletteIndex( forColor, true );
        // Index 0 is replaced with 0x7FFF, so a caller never receives 0 from this method.
        if( i == 0 )
            i = 0x7FFF;
        return i;
    }
}
