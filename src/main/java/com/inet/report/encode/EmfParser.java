package com.inet.report.encode;

import com.inet.report.BaseUtils;
import com.inet.report.util.MemoryStream;

import java.awt.Image;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * <p>
 * Parses the records of an EMF image. The data is given either as hex text
 * (as embedded in an RTF file) or as raw bytes. Most record types are only
 * skipped.
 */
public class EmfParser {
    final static boolean readHeaderAsRect = true;
    private final static boolean DEBUG_THIS = false;
    private InputStream input;
    private Vector objects = new Vector();
    private int recordCount;
    private int offset;
    private static final int RecordNotUsed = 1;
    private static final int RecordProcessed = 2;
    private boolean hexText = true;
    private int selectedObject = -1;

    /**
     * the main is only for testing.
     */
    public static void main( String[] args ) {
        final int offsetInFile = 630;

        parseFile(
            "C:/aTestTmp/rtf/GlyphVectorBean.rtf",
            offsetInFile,
            30700,
            true);
    }

    /**
     * parses the emf records of a file.
     *
     * @param path
     *            file location of the input file
     * @param startOffset
     *            the offset into the start recod
     * @param endOffset
     *            the offset at which parsing stops
     * @param hexText
     *            whether the data is hex text
     */
    public static void parseFile( String path, int startOffset, int endOffset, boolean hexText ) {
        try {
            FileInputStream fin = new FileInputStream( path );
            EmfParser parser = new EmfParser( fin, startOffset, hexText );

            parser.parseRecords( endOffset );
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }



    /**
     * the constructor.
     *
     * @param input
     *            the input stream (file)
     * @param start
     *            the offset into the stream
     * @param hexText
     *            whether the data is hex text
     */
    EmfParser( InputStream input, int start, boolean hexText ) {
        this.hexText = hexText;
        if( start >= 0 ) {
            this.offset = start;
        }
        try {
            this.input = input;
            int length = this.input.available();
            if( length < this.offset ) {
                logLine( "stream length<offset" + length + " < "
                    + this.offset );
                return;
            }
            this.input.skip( this.offset );
        } catch (Throwable e) {
            BaseUtils.printStackTrace( e );
        }

    }

    /**
     * reads records until the end offset or the end of file record.
     *
     * @param endOffset
     *            the offset at which parsing stops
     */
    private void parseRecords( int endOffset ) {
        logLine( "parse records initial offset " + Integer.toHexString( offset )
            + "\n-----------" );
        int length;
        for( ;; ) {
            int recordType = readInt();
            if( recordType == -1 ) {
                // end of data
                break;
            }
            length = readInt();
            recordCount++;
            dispatchRecord( recordType, length );
            if( offset >= endOffset || recordType == 14 ||  recordType == -1) {
                break;
            }
        }
    }

    /**
     * is the switchboard for the different types of emf records.
     *
     * @param recordType
     *            identifies the type of the record
     * @param length
     *            the size of the record, including the 8 bytes of type and size (header)
     */
    private int dispatchRecord( int recordType, int length ) {
        traceRecord( true, recordType, length );
        int result = 0;
        switch( recordType ) {
            case 1:
                result = readEmfHeader( length );
                break;
            case 2:
                result = polyBezier( length );
                break;
            case 3:
                result = polygon( length );
                break;
            case 4:
                result = polyline( length );
                break;
            case 5:
                result = polyBezierTo( length );
                break;
            case 6:
                result = polyLineTo( length );
                break;
            case 7:
                result = polyPolyline( length );
                break;
            case 8:
                result = polyPolygon( length );
                break;
            case 9:
                // record with two longs
                result = skipPairRecord( length );
                break;
            case 10:
                result = readRectRecord( length );
                break;
            case 11:
                result = readArcRecord( length );
                break;
            case 12:
                result = readChordRecord( length );
                break;
            case 13:
                result = setBrushOrigin( length );
                break;
            case 14:
                result = readRegionRecord( length );
                break;
            case 15:
                result = setPixelV( length );
                break;
            case 16:
                result = setMapperFlags( length );
                break;
            case 17:
                result = skipSingleInt( length );
                break;
            case 18:
                result = readSized12Int( length );
                break;
            case 19:
                result = setPolyFillMode( length );
                break;
            case 20:
                result = readSized12IntAlt( length );
                break;
            case 21:
                result = setStretchBltMode( length );
                break;
            case 22:
                result = setTextAlign( length );
                break;
            case 23:
                result = setColorAdjustment( length );
                break;
            case 24:
                result = readOffsetClipRgn( length );
                break;
            case 25:
                result = readSelectClipRgn( length );
                break;
            case 26:
                result = offsetClipRgn( length );
                break;
            case 27:
                result = skipPairInts( length );
                break;
            case 28:
                result = setMetaRgn( length );
                break;
            case 29:
                result = excludeClipRect( length );
                break;
            case 30:
                result = intersectClipRect( length );
                break;
            case 31:
                result = scaleViewportExtEx( length );
                break;
            case 32:
                result = scaleWindowExtEx( length );
                break;
            case 33:
                result = readSized8( length );
                break;
            case 34:
                result = readSized12Pair( length );
                break;
            case 35:
                result = setWorldTransform( length );
                break;
            case 36:
                // transformation matrix
                result = readXForm( length );
                break;
            case 37:
                result = readPolyDibRecord( length );
                break;
            case 38:
                createObject( recordType, length );
                result = RecordProcessed;
                break;
            case 39:
                createObject( recordType, length );
                result = RecordProcessed;
                break;
            case 40:
                result = selectObject( length );
                break;
            case 41:
                result = angleArc( length );
                break;
            case 42:
                result = ellipse( length );
                break;
            case 43:
                result = readRectFourInts( length );
                break;
            case 44:
                result = roundRect( length );
                break;
            case 45:
                result = arc( length );
                break;
            case 46:
                result = chord( length );
                break;
            case 47:
                result = pie( length );
                break;
            case 48:
                result = selectPalette( length );
                break;
            case 49:
                result = createPalette( length );
                break;
            case 50:
                result = setPaletteEntries( length );
                break;
            case 51:
                result = resizePalette( length );
                break;
            case 52:
                result = realizePalette( length );
                break;
            case 53:
                result = extFloodFill( length );
                break;
            case 54:
                result = skipPairInts2( length );
                break;
            case 55:
                result = arcTo( length );
                break;
            case 56:
                result = polyDraw( length );
                break;
            case 57:
                result = setArcDirection( length );
                break;
            case 58:
                result = setMiterLimit( length );
                break;
            case 59:
                result = beginPath( length );
                break;
            case 60:
                result = endPath( length );
                break;
            case 61:
                result = closeFigure( length );
                break;
            case 62:
                result = fillPath( length );
                break;
            case 63:
                result = strokeAndFillPath( length );
                break;
            case 64:
                result = readRectFourIntsAlt( length );
                break;
            case 65:
                result = flattenPath( length );
                break;
            case 66:
                result = widenPath( length );
                break;
            case 67:
                result = selectClipPath( length );
                break;
            case 68:
                result = abortPath( length );
                break;
            case 70:
                result = gdiComment( length );
                break;
            case 71:
                result = fillRgn( length );
                break;
            case 72:
                result = frameRgn( length );

                break;
            case 73:
                result = invertRgn( length );
                break;
            case 74:
                result = skipPathRecord( length );
                break;
            case 75:
                result = extSelectClipRgn( length );
                break;
            case 76:
                result = bitBlt( length );
                break;
            case 77:
                result = stretchBlt( length );
                break;
            case 78:
                result = maskBlt( length );
                break;
            case 79:
                result = plgBlt( length );
                break;
            case 80:
                result = setDibitsToDevice( length );
                break;
            case 81:
                result = readBitBltDib( length );
                break;
            case 82:
                createObject( recordType, length );
                break;
            case 83:
                result = extTextOutA( length );
                break;
            case 84:
                result = readExtTextRecord( length );
                break;
            case 85:
                result = polyBezier16( length );
                break;
            case 86:
                result = polygon16( length );
                break;
            case 87:
                result = polyline16( length );
                break;
            case 88:
                result = polyBezierTo16( length );
                break;
            case 89:
                result = polyLineTo16( length );
                break;
            case 90:
                result = polyPolyline16( length );
                break;
            case 91:
                result = polyPolygon16( length );
                break;
            case 92:
                result = polyDraw16( length );
                break;
            case 93:
                result = createMonoBrush( length );
                break;
            case 94:
                createObject( recordType, length );
                break;
            case 95:
                createObject( recordType, length );
                result = RecordProcessed;
                break;
            case 96:
                result = polyTextOutA( length );
                break;
            case 97:
                result = polyTextOutW( length );
                break;
            case 114:
                result = readColorTableRecord( length );
                break;
            case 118:
                result = readPolyDibRecordBody( length );

                break;
            default:
                checkOrFail( false, "unknown record type: " + recordType );
                skipUnsupportedRecord( "unknown record type: " + recordType,
                    length );
                break;
        }
        return result;
    }

    private static int headerSeen = 0;

    private int readEmfHeader( int length ) {
        int xmin;
        int ymin;
        int xmax;
        int ymax;
        if( headerSeen++ > 0 ) {
            skipUnsupportedRecord( "EMR_HEADER", length );
            return 2;
        }
        int alreadyRead = 8;// 8 from type and length
        // bounds and frame
        xmin = readInt();
        ymin = readInt();
        xmax = readInt();
        ymax = readInt();
        xmin = readInt();
        ymin = readInt();
        xmax = readInt();
        ymax = readInt();
        int id = readInt();
        int version = readInt();
        int bytes = readInt();
        int records = readInt();
        int handles = readShort();
        int reserved = readShort();
        int descriptionLength = readInt();
        int offsetToDescription = readInt();
        int palette_entries = readInt();
        int deviceHresInPixels = readInt();
        int deviceVresInPixels = readInt();
        int widthMillis = readInt();
        int heightMillis = readInt();
        if( id != 0x464D4520 ) {
            throw new RuntimeException( "Signature=" + Integer.toHexString( id )
                + "!=0x464D4520" );
        }
        if( version != 0x00010000 ) {
            BaseUtils.warning( "\n\n"
                + "Version="
                + Integer.toHexString( version )
                + "!=0x00010000" );
        }
        if( reserved != 0 ) {
            throw new RuntimeException( "Reserved="
                + Integer.toHexString( reserved )
                + "!=0" );
        }
        alreadyRead += 80;// 19 ints, 2 shorts
        int microHor = 0;
        int microVert = 0;
        int unitsHor = 0;
        int unitsVert = 0;
        boolean pixelFormat = false;
        if( length - 2 * descriptionLength > 88 ) { // 44 shorts
            int resMicroMetresHorizontal = readInt();
            alreadyRead += 4;
            int resMicroMetresVertical = readInt();
            alreadyRead += 4;
            int OpenGLPresent = readInt();
            alreadyRead += 4;
            pixelFormat = OpenGLPresent != 0;
            if( length - 2 * descriptionLength > 100 ) {
                microHor = readInt();
                alreadyRead += 4;
                microVert = readInt();
                alreadyRead += 4;
            }
        }
        if( descriptionLength != 0 ) {
            if( offsetToDescription != alreadyRead ) {
                throw new RuntimeException( "OffsOfDescrip="
                    + offsetToDescription
                    + " != "
                    + alreadyRead );
            }
            char[] chars = new char[descriptionLength];
            for( int i = 0; i < descriptionLength; i++ ) {
                int ch = readShort();
                alreadyRead += 2;
                chars[i] = (char)ch;
            }
            String description = new String( chars );
        }
        while( alreadyRead < length ) {
            readShort();
            alreadyRead += 2;
        }
        return 2;
    }

    private int polyBezier( int length ) {
        skipUnsupportedRecord( "EMR_POLYBEZIER", length );
        return RecordProcessed;
    }

    private int polygon( int length ) {
        skipUnsupportedRecord( "EMR_POLYGON", length );
        return RecordProcessed;
    }

    private int polyline( int length ) {
        skipUnsupportedRecord( "EMR_POLYLINE", length );
        return RecordProcessed;
    }

    private int polyBezierTo( int length ) {
        skipUnsupportedRecord( "EMR_POLYBEZIERTO", length );
        return RecordProcessed;
    }

    private int polyLineTo( int length ) {
        skipUnsupportedRecord( "EMR_POLYLINETO", length );
        return RecordProcessed;
    }

    private int polyPolyline( int length ) {
        skipUnsupportedRecord( "EMR_POLYPOLYLINE", length );
        return RecordProcessed;
    }

    private int polyPolygon( int length ) {
        skipUnsupportedRecord( "EMR_POLYPOLYGON", length );
        return RecordProcessed;
    }

    private int skipPairRecord( int length ) {
        int first = readInt();
        int second = readInt();
        return RecordProcessed;
    }

    private int readRectRecord( int length ) {
        checkLength( length, 16 );
        int x1 = readInt();
        int y1 = readInt();
        return RecordProcessed;
    }

    private int readArcRecord( int length ) {
        checkLength( length, 16 );
        int x1 = readInt();
        int y1 = readInt();
        return RecordProcessed;
    }

    private int readChordRecord( int length ) {
        checkLength( length, 16 );
        int x1 = readInt();
        int y1 = readInt();
        return RecordProcessed;
    }

    private int setBrushOrigin( int length ) {
        // EMR_SETBRUSHORGEX
        skipUnsupportedRecord( "EMR_SETBRUSHORGEX", length );
        return RecordProcessed;
    }

    private int readRegionRecord( int length ) {
        int cbRgnData = readInt();
        int slot = readInt();
        for( int i = 0; i < cbRgnData; i++ ) {
            int RgnData = readInt();
        }
        int recordData = readInt();
        checkLength( ( 5 + cbRgnData ) * 4, length );
        int rightSlot = lastUsedSlot();
        int length2 = objectCountPlusOne();
        return RecordProcessed;
    }

    private int setPixelV( int length ) {
        skipUnsupportedRecord( "EMR_SETPIXELV", length );
        return RecordNotUsed;
    }

    private int setMapperFlags( int length ) {
        skipUnsupportedRecord( "EMR_SETMAPPERFLAGS", length );
        return RecordNotUsed;
    }

    private int skipSingleInt( int length ) {
        int one = readInt();
        return RecordProcessed;
    }

    private int readSized12Int( int length ) {
        // size 12
        checkLength( length, 12 );
        int one = readInt();
        return RecordProcessed;
    }

    private int setPolyFillMode( int length ) {
        // EMR_SETPOLYFILLMODE
        skipUnsupportedRecord( "EMR_SETPOLYFILLMODE", length );
        return RecordProcessed;
    }

    private int readSized12IntAlt( int length ) {
        // size 12
        checkLength( length, 12 );
        int one = readInt();
        return RecordProcessed;
    }

    private int setStretchBltMode( int length ) {
        // EMR_SETSTRETCHBLTMODE
        skipUnsupportedRecord( "EMR_SETSTRETCHBLTMODE", length );
        return RecordProcessed;
    }

    private int setTextAlign( int length ) {
        // EMR_SETTEXTALIGN
        skipUnsupportedRecord( "EMR_SETTEXTALIGN", length );
        return RecordNotUsed;
    }

    private int setColorAdjustment( int length ) {
        skipUnsupportedRecord( "EMR_SETCOLORADJUSTMENT", length );
        return RecordNotUsed;
    }

    private int readOffsetClipRgn( int length ) {
        checkLength( length, 12 );
        int result = readInt();
        int[] fourPieces = splitIntoBytes( result );
        return RecordProcessed;
    }

    private int readSelectClipRgn( int length ) {
        checkLength( length, 12 );
        int result = readInt();
        int[] fourPieces = splitIntoBytes( result );
        return RecordProcessed;
    }

    private int offsetClipRgn( int length ) {
        // EMR_OFFSETCLIPRGN
        skipUnsupportedRecord( "EMR_OFFSETCLIPRGN", length );
        return RecordNotUsed;
    }

    private int skipPairInts( int length ) {
        int a = readInt();
        int b = readInt();
        return RecordProcessed;
    }

    private int setMetaRgn( int length ) {
        // EMR_SETMETARGN
        skipUnsupportedRecord( "EMR_SETMETARGN", length );
        return RecordNotUsed;
    }

    private int excludeClipRect( int length ) {
        // EMR_EXCLUDECLIPRECT
        skipUnsupportedRecord( "EMR_EXCLUDECLIPRECT", length );
        return RecordNotUsed;
    }

    private int intersectClipRect( int length ) {
        // EMR_INTERSECTCLIPRECT
        skipUnsupportedRecord( "EMR_INTERSECTCLIPRECT", length );
        return RecordNotUsed;
    }

    private int scaleViewportExtEx( int length ) {
        skipUnsupportedRecord( "EMR_SCALEVIEWPORTEXTEX", length );
        return RecordProcessed;
    }

    private int scaleWindowExtEx( int length ) {
        skipUnsupportedRecord( "EMR_SCALEWINDOWEXTEX", length );
        return RecordProcessed;
    }

    private int readSized8( int length ) {
        checkLength( length, 8 );
        return RecordProcessed;
    }

    private int readSized12Pair( int length ) {
        checkLength( length, 12 );
        int one = readInt();
        return RecordProcessed;
    }

    private int setWorldTransform( int length ) {
        // EMR_SETWORLDTRANSFORM
        skipUnsupportedRecord( "EMR_SETWORLDTRANSFORM", length );
        return RecordNotUsed;
    }

    private int readXForm( int length ) {
        float eM11 = Float.intBitsToFloat( readInt() );
        float eM12 = Float.intBitsToFloat( readInt() );
        float eM21 = Float.intBitsToFloat( readInt() );
        float eM22 = Float.intBitsToFloat( readInt() );
        float eDx = Float.intBitsToFloat( readInt() );
        float eDy = Float.intBitsToFloat( readInt() );
        int mode = readInt();// not checked here

        return RecordNotUsed;
    }

    private int angleArc( int length ) {
        skipUnsupportedRecord( "EMR_ANGLEARC", length );
        return RecordNotUsed;
    }

    private int ellipse( int length ) {
        skipUnsupportedRecord( "EMR_ELLIPSE", length );
        return RecordProcessed;
    }

    private int readRectFourInts( int length ) {
        skipFourInts();
        return RecordProcessed;
    }

    private void skipFourInts() {
        // size 24
        int x1 = readInt();
        int y1 = readInt();
        int x2 = readInt();
        int y2 = readInt();
    }

    private int roundRect( int length ) {
        skipUnsupportedRecord( "EMR_ROUNDRECT", length );
        return RecordProcessed;
    }

    private int arc( int length ) {
        skipUnsupportedRecord( "EMR_ARC", length );
        return RecordProcessed;
    }

    private int chord( int length ) {
        skipUnsupportedRecord( "EMR_CHORD", length );
        return RecordNotUsed;
    }

    private int pie( int length ) {
        skipUnsupportedRecord( "EMR_PIE", length );
        return RecordProcessed;
    }

    private int selectPalette( int length ) {
        skipUnsupportedRecord( "EMR_SELECTPALETTE", length );
        return RecordNotUsed;
    }

    private int createPalette( int length ) {
        skipUnsupportedRecord( "EMR_CREATEPALETTE", length );
        return RecordNotUsed;
    }

    private int setPaletteEntries( int length ) {
        skipUnsupportedRecord( "EMR_SETPALETTEENTRIES", length );
        return RecordNotUsed;
    }

    private int resizePalette( int length ) {
        skipUnsupportedRecord( "EMR_RESIZEPALETTE", length );
        return RecordNotUsed;
    }

    private int realizePalette( int length ) {
        skipUnsupportedRecord( "EMR_REALIZEPALETTE", length );
        return RecordNotUsed;
    }

    private int extFloodFill( int length ) {
        skipUnsupportedRecord( "EMR_EXTFLOODFILL", length );
        return RecordNotUsed;
    }

    private int skipPairInts2( int length ) {
        int one = readInt();
        int two = readInt();
        return RecordProcessed;
    }

    private int arcTo( int length ) {
        skipUnsupportedRecord( "EMR_ARCTO", length );
        return RecordNotUsed;
    }

    private int polyDraw( int length ) {
        skipUnsupportedRecord( "EMR_POLYDRAW", length );
        return RecordProcessed;
    }

    private int setArcDirection( int length ) {
        skipUnsupportedRecord( "EMR_SETARCDIRECTION", length );
        return RecordNotUsed;
    }

    private int setMiterLimit( int length ) {
        skipUnsupportedRecord( "EMR_SETMITERLIMIT", length );
        return RecordNotUsed;
    }

    private int beginPath( int length ) {
        skipUnsupportedRecord( "EMR_BEGINPATH", length );
        return RecordProcessed;
    }

    private int endPath( int length ) {
        skipUnsupportedRecord( "EMR_ENDPATH", length );
        return RecordProcessed;
    }

    private int closeFigure( int length ) {
        skipUnsupportedRecord( "EMR_CLOSEFIGURE", length );
        return RecordProcessed;
    }

    private int fillPath( int length ) {
        skipUnsupportedRecord( "EMR_FILLPATH", length );
        return RecordProcessed;
    }

    private int strokeAndFillPath( int length ) {
        skipUnsupportedRecord( "EMR_STROKEANDFILLPATH", length );
        return RecordProcessed;
    }

    private int readRectFourIntsAlt( int length ) {
        skipFourInts();
        return RecordProcessed;
    }

    private int flattenPath( int length ) {
        skipUnsupportedRecord( "EMR_FLATTENPATH", length );
        return RecordNotUsed;
    }

    private int widenPath( int length ) {
        skipUnsupportedRecord( "EMR_WIDENPATH", length );
        return RecordNotUsed;
    }

    private int selectClipPath( int length ) {
        skipUnsupportedRecord( "EMR_SELECTCLIPPATH", length );
        return RecordProcessed;
    }

    private int abortPath( int length ) {
        skipUnsupportedRecord( "EMR_ABORTPATH", length );
        return RecordNotUsed;
    }

    private int gdiComment( int length ) {
        skipUnsupportedRecord( "EMR_GDICOMMENT", length );
        return RecordNotUsed;
    }

    private int fillRgn( int length ) {
        skipUnsupportedRecord( "EMR_FILLRGN", length );
        return RecordNotUsed;
    }

    private int frameRgn( int length ) {
        skipUnsupportedRecord( "EMR_FRAMERGN", length );
        return RecordNotUsed;
    }

    private int invertRgn( int length ) {
        skipUnsupportedRecord( "EMR_INVERTRGN", length );
        return RecordNotUsed;
    }

    private int extSelectClipRgn( int length ) {
        skipUnsupportedRecord( "EMR_EXTSELECTCLIPRGN", length );
        return RecordNotUsed;
    }

    private int bitBlt( int length ) {
        skipUnsupportedRecord( "EMR_BITBLT", length );
        return RecordNotUsed;
    }

    private int stretchBlt( int length ) {
        skipUnsupportedRecord( "EMR_STRETCHBLT", length );
        return RecordProcessed;
    }

    private int maskBlt( int length ) {
        skipUnsupportedRecord( "EMR_MASKBLT", length );
        return RecordNotUsed;
    }

    private int plgBlt( int length ) {
        skipUnsupportedRecord( "EMR_PLGBLT", length );
        return RecordNotUsed;
    }

    private int setDibitsToDevice( int length ) {
        skipUnsupportedRecord( "EMR_SETDIBITSTODEVICE", length );
        return RecordNotUsed;
    }

    private int readBitBltDib( int length ) {
        int start = offset - 8;
        int target_x = readInt();
        int target_y = readInt();
        int target_width = readInt();
        int target_height = readInt();
        int bitBltRasterOperation = readInt();
        int source_x = readInt();
        int source_y = readInt();
        int rot1 = readInt();
        int rot2 = readInt();
        int bitmap_info_length = readInt();
        // offsets and sizes of the bitmap info and of the bitmap bits
        int bitmapInfoOffset = readInt();
        int bitmapInfoSize = readInt();
        int bitsOffset = readInt();
        int bitsSize = readInt();
        int long15 = readInt();
        int long16 = readInt();
        int long17 = readInt();
        int long18 = readInt();
        int bitmapRead = drawDibPattern( length, offset, start, bitmapInfoOffset, bitmapInfoSize,
            bitsOffset, bitsSize );
        skipUnsupportedRecord( "EMR_STRETCHDIBITS", length - 72 - bitmapRead );
        return RecordProcessed;

    }

    private int drawDibPattern( int length, int offsetInRecord,
        int start, int bitmapInfoOffset, int bitmapInfoSize,
        int bitsOffset, int bitsSize ) {
        if( bitmapInfoOffset < bitsOffset ) {
            if( bitmapInfoOffset + bitmapInfoSize < bitsOffset ) {
                return 0;
            }
            // the bitmap info and the bits are read as one block
            int picLengthBytes = bitsOffset + bitsSize
                - bitmapInfoOffset;
            // 14 bytes in front for the bitmap file header that the decoder skips
            byte[] data = new byte[14 + picLengthBytes];
            for( int i = 14; i < data.length; i++ ) {
                int byteRead = readByteValue();
                data[i] = (byte)byteRead;
            }
            Image newImage = new BMPDecoder( data, 0, data.length ).getImage( 100, 100 );
            saveImageAsJpeg( newImage );
            return picLengthBytes;

        }
        return 0;
    }

    private int extTextOutA( int length ) {
        skipUnsupportedRecord( "EMR_EXTTEXTOUTA", length );

        return RecordProcessed;
    }

    private int polyBezier16( int length ) {
        skipUnsupportedRecord( "EMR_POLYBEZIER16", length );
        return RecordProcessed;
    }

    private int polygon16( int length ) {
        skipUnsupportedRecord( "EMR_POLYGON16", length );
        return RecordProcessed;
    }

    private int polyline16( int length ) {
        skipUnsupportedRecord( "EMR_POLYLINE16", length );
        return RecordProcessed;
    }

    private int polyBezierTo16( int length ) {
        skipUnsupportedRecord( "EMR_POLYBEZIERTO16", length );
        return RecordProcessed;
    }

    private int polyLineTo16( int length ) {
        skipUnsupportedRecord( "EMR_POLYLINETO16", length );
        return RecordProcessed;
    }

    private int polyPolyline16( int length ) {
        skipUnsupportedRecord( "EMR_POLYPOLYLINE16", length );
        return RecordProcessed;
    }

    private int polyPolygon16( int length ) {
        skipUnsupportedRecord( "EMR_POLYPOLYGON16", length );
        return RecordProcessed;
    }

    private int polyDraw16( int length ) {
        skipUnsupportedRecord( "EMR_POLYDRAW16", length );
        return RecordProcessed;
    }

    private int createMonoBrush( int length ) {
        skipUnsupportedRecord( "EMR_CREATEMONOBRUSH", length );
        return RecordProcessed;
    }

    private int polyTextOutA( int length ) {
        skipUnsupportedRecord( "EMR_POLYTEXTOUTA", length );
        return RecordProcessed;
    }

    private int polyTextOutW( int length ) {
        skipUnsupportedRecord( "EMR_POLYTEXTOUTW", length );
        return RecordProcessed;
    }

	/* = system layer for reading data ============================= */

    private int readInt() {
        return hexText ? readHexInt() : readBinaryInt();
    }

    private int readShort() {
        return hexText ? readHexShort() : readBinaryShort();
    }

    private int readByteValue() {
        return hexText ? readHexByte() : readRawByte();
    }

    private void traceRecord( boolean isRecordType, int value, int length ) {
        String lengthPrefix = " l=" + offsetPrefix( length );
        if( isRecordType ) {
            String offset = "Rec: " + offsetPrefix( value );
        }
    }

    private void logLine( String s ) {
        if( DEBUG_THIS ) {
            System.out.println( s );
        }
    }

    int[] hexPair = new int[2];

    private int readHexByte() {
        int result = 0;
        hexPair[1] = hexPair[0] = 0;
        int c = 0;
        int index = 0;
        try {
            while( index < 2 ) {
                // a hex byte is a two byte sequence one after the other
                c = input.read();
                offset++;
                if( c != '\n' && c != '\r' ) {
                    hexPair[index++] = c;
                }
            }
            result = hexDigitValue( hexPair[1] ) + ( hexDigitValue( hexPair[0] ) << 4 );
        } catch (Throwable e) {// this handles the NullPointerException if input==null
            BaseUtils.printStackTrace( e );
            error( "" );
        }
        return result;
    }

    private int readHexInt() {
        // low High powered int comes first
        int first = readHexShort();
        int firstShort = first;
        int second = readHexShort();
        return firstShort + ( second << 16 );
    }

    private int readHexShort() {
        // low High powered int comes first
        int first = readHexByte();
        int firstByte = first;
        int second = readHexByte();
        return firstByte + ( second << 8 );
    }

    private int hexDigitValue( int currentByte ) {
        // small and large digits should become the same
        int result;
        if( currentByte < ':' ) {
            result = '0';
            result = currentByte - result;
        } else if( currentByte <= 'F' ) {
            int result8 = 'A';
            result = currentByte - result8 + 10;
        } else {
            result = 'a';
            result = currentByte - result + 10;
        }
        if( result < 0 ) {
            error( "can#t parse the hex: " + currentByte + " at offsetInFile=0x"
                + Integer.toHexString( offset ) );
        }
        return result;
    }

    private int[] byteBuf = new int[4];

    private int readBinaryInt() {
        int result = 0;
        try {
            byteBuf[3] = byteBuf[2] = byteBuf[1] = byteBuf[0] = 0;
            byteBuf[0] = input.read();
            byteBuf[1] = input.read();
            byteBuf[2] = input.read();
            byteBuf[3] = input.read();
            // low High powered int comes first
            result = ( byteBuf[3] << 24 ) & 0xff000000;
            result |= ( byteBuf[2] << 16 ) & 0xff0000;
            result |= ( byteBuf[1] << 8 ) & 0xff00;
            result |= byteBuf[0] & 0xff;
            offset += 4;
        } catch (Throwable e) {// this handles the NullPointerException if input==null
            BaseUtils.printStackTrace( e );
        }
        return result;
    }

    private int readBinaryShort() {
        int result = 0;
        try {
            byteBuf[0] = byteBuf[1] = 0;
            byteBuf[0] = input.read();
            byteBuf[1] = input.read();
            result = ( byteBuf[1] << 8 ) & 0xff00;
            result |= byteBuf[0] & 0xff;
            offset += 2;
        } catch (Throwable e) {// this handles the NullPointerException if input==null
            BaseUtils.printStackTrace( e );
        }
        return result;

    }

    private int readRawByte() {
        int readByte = 0;
        try {
            readByte = input.read();
        } catch (Throwable e) {
            throw new RuntimeException( e.getMessage() );
        }
        offset++;
        return readByte;
    }

    private int[] splitIntoBytes( int let ) {
        int b1 = ( let >> 0 ) & 0xff;
        int b2 = ( let >> 8 ) & 0xff;
        int b3 = ( let >> 16 ) & 0xff;
        int b4 = ( let >> 24 ) & 0xff;
        int[] result = new int[4];
        result[0] = b1;
        result[1] = b2;
        result[2] = b3;
        result[3] = b4;
        return result;
    }

    private void error( String s ) {
        throw new RuntimeException( s );
    }

    private static void checkOrFail( boolean check, String s ) {
        if( !check ) {
            BaseUtils.error( "emf encoder error: " + s );
        }
    }

    private void skipUnsupportedRecord( String reason, int length ) {
        int bytesToSkip = hexText ? ( length - 8 ) * 2 : length - 8;
        skipBytes( bytesToSkip );
    }

    private void skipBytes( int bytesToSkip ) {
        try {
            int c;
            int bytesSkipped = 0;
            while( bytesSkipped < bytesToSkip ) {
                // a hex byte is a two byte sequence one after the other
                c = input.read();
                offset++;
                if( hexText ) {
                    if( c != '\n' && c != '\r' ) {
                        bytesSkipped++;
                    }
                } else {
                    bytesSkipped++;
                }
            }
        } catch (Throwable e) {// this handles the NullPointerException if input==null
            BaseUtils.printStackTrace( e );
        }
    }

    private String offsetPrefix( int number ) {
        String prefix = "0x";
        if( number < 16 ) {
            prefix += "000";
        } else if( number < 256 ) {
            prefix += "00";
        } else if( number < 4096 ) {
            prefix += "0";
        }
        return prefix;
    }

    class GdiObject {
        int recordArg;
        int type;
        int handle;


        int originX;
        int colorValue;
        int brushStyle;
        int width;
        int height;
        int[] patternBits;

        void replay() {
            switch( type ) {
                case 38:
                    resetBitmap();
                    break;
                case 39:
                    resetPen();
                    break;
            }
        }

        GdiObject( int type_, int recordArg_ ) {
            type = type_;
            recordArg = recordArg_;
            parseObject();
        }

        void parseObject() {
            switch( type ) {
                case 38:
                    readBitmapObject( recordArg );
                    break;
                case 39:
                    readPenObject( recordArg );
                    break;
                case 82:
                    readHatchBrush( recordArg );
                    break;
                case 94:
                    readDibPatternBrush( recordArg );
                    break;
                case 95:
                    readPaletteObject( recordArg );
                    break;
                default:
                    return;
            }
            save();
        }

        private void save() {
            if( nextFreeSlot() != handle ) {
                // nextFreeSlot() also resets the remembered selected slot
            }
            if( handle <= objects.size() ) {
                objects.setElementAt( this, handle - 1 );
            } else {
                objects.setSize( handle - 1 );
                objects.addElement( this );
            }

        }

        private void readPenObject( int length ) {
            // size 24
            handle = readInt();
            originX = readInt();
            colorValue = readInt();
            brushStyle = readInt();
            resetPen();
            checkLength( 24, length );
        }

        private void resetPen() {
        }

        private void readBitmapObject( int length ) {
            checkLength( length, 28 );
            handle = readInt();
            originX = readInt();
            width = readInt();
            height = readInt();
            colorValue = readInt();
            resetBitmap();
            int[] boundaries = splitIntoBytes( colorValue );
            checkLength( 28, length );
        }

        private void resetBitmap() {

        }

        private void readPaletteObject( int length ) {
            handle = readInt();
            int colorPaletteVersion = readInt();
            int colorPaletteNumberOfEntries = readInt();
            int redAndGreen = readInt();
            int blue = readInt();
            int width = readInt();
            int height = readInt();
            int u0 = readInt();
            int u1 = readInt();
            int u2 = readInt();
            int u4 = readInt();
            int startVarPart = 13;


            int excess = length - 4 * startVarPart;
            int rest = excess / 4;

            for( int i = 0; i < rest; i++ ) {
                readInt();
            }


        }

        /**
         * create DIB pattern
         */
        private int readDibPatternBrush( int length ) {
            handle = readInt();
            int c1 = readInt();
            int bitmapInfoOffset = readInt();
            int bitmapInfoSize = readInt();
            int bitsOffset = readInt();
            int bitsSize = readInt();
            int bitmapRead = drawDibPattern( length, offset, 0,
                bitmapInfoOffset, bitmapInfoSize,
                bitsOffset, bitsSize );
            skipUnsupportedRecord( "EMR_CREATEDIBPATTERNBRUSHPT", length - 24 - bitmapRead );
            return RecordProcessed;
        }

        private void readHatchBrush( int length ) {
            int alreadyRead = 8;
            int aHandle = readInt();
            handle = aHandle;
            alreadyRead += 4;
            int style = readInt();
            alreadyRead += 4;
            int brush1 = readInt();
            alreadyRead += 4;
            int brush2 = readInt();
            alreadyRead += 4;
            int magic1 = readInt();
            alreadyRead += 4;
            int version = readInt();
            alreadyRead += 4;
            int topLeftRed = readByteValue();
            int topLeftGreen = readByteValue();
            int topLeftBlue = readByteValue();
            int topLeftZero = readByteValue();
            alreadyRead += 4;
            int topRightRed = readByteValue();
            int topRightGreen = readByteValue();
            int topRightBlue = readByteValue();
            int topRightZero = readByteValue();
            alreadyRead += 4;
            int index = 0;
            boolean readName1 = true;
            int rightPosition = 0;
            int[] nameChCodes = new int[64];
            for( int i = 0; i < 64; i++ ) {
                nameChCodes[i] = 0;
            }
            for( int i = 0; i < 32; i++ ) {
                int currentShort = readShort();
                if( readName1 ) {
                    // end with null caracter
                    if( currentShort == 0 ) {
                        readName1 = false;
                        rightPosition = i;
                    } else {
                        nameChCodes[i] = currentShort;
                    }
                }
            }
            alreadyRead += 64;
            char[] chars = new char[rightPosition];
            for( int i = 0; i < rightPosition; i++ ) {
                chars[i] = (char)nameChCodes[i];
            }
            String name1 = new String( chars );
            if( alreadyRead < length ) {
            boolean readName2 = true;
            rightPosition = 0;
            for( int i = 0; i < 64; i++ ) {
                int currentShort = readShort();
                if( readName2 ) {
                    // end with null caracter
                    if( currentShort == 0 ) {
                        readName2 = false;
                        rightPosition = i;
                    } else {
                        nameChCodes[i] = currentShort;
                    }
                }
            }
            alreadyRead += 64 * 2;
            chars = new char[rightPosition];
            for( int i = 0; i < rightPosition; i++ ) {
                chars[i] = (char)nameChCodes[i];
            }
            String name2 = new String( chars );
            // name3
            for( int i = 0; i < rightPosition; i++ ) {
                nameChCodes[i] = 0;
            }
            boolean readName3 = true;
            rightPosition = 0;
            for( int i = 0; i < 32; i++ ) {
                int currentShort = readShort();
                if( readName3 ) {
                    // end with null caracter
                    if( currentShort == 0 ) {
                        readName3 = false;
                        rightPosition = i;
                    } else {
                        nameChCodes[i] = currentShort;
                    }
                }
            }
            alreadyRead += 32 * 2;
            chars = new char[rightPosition];
            for( int i = 0; i < rightPosition; i++ ) {
                chars[i] = (char)nameChCodes[i];
            }
            String name3 = new String( chars );

            // last section
            int bitmapW = readInt();
            int bitmapH = readInt();
            int bmWidth = readInt();
            int biPlanes = readInt();
            int biBitCount = readInt();
            int bitmapOffset = readInt();
            int bitmapLength = 6 * 4;
            alreadyRead += bitmapLength;
            int[] palette = new int[10];
            for( int i = 0; i < 10; i++ ) {
                int paletteValue = readByteValue();
                palette[i] = paletteValue;
            }
            alreadyRead += 10;
            int position26 = 0;
            position26 = readShort();
            alreadyRead += 2;
            }
            for( int i = 0; i < 10; i++ ) {

            }
            int missing = 0;
            // skip the rest of the record
            while( alreadyRead < length ) {
                int excessValue = readShort();
                alreadyRead += 2;
            }
        }
    }

    void playbackObject( int handle ) {
        if( handle > 0 && handle <= objects.size() && objects.elementAt( handle - 1 ) != null ) {
            ( (GdiObject)objects.elementAt( handle - 1 ) ).replay();
        }
    }

    private static void checkLength( int checkLength, int usedLength ) {
        if( usedLength != checkLength ) {
            BaseUtils.error( "\nlength of data=" + checkLength + " erwartet: "
                + usedLength );
        }
    }

    private void createObject( int recordType, int recordArg ) {
        GdiObject gdiObject = new GdiObject( recordType, recordArg );
    }

    private int selectObject( int length ) {
        int handle = readInt();
        if( length != 12 ) {
            checkLength( 12, length );
        }
        if( handle > 0 && handle <= objects.size() ) {
            objects.setElementAt( null, handle - 1 );
        }
        this.selectedObject = handle;
        return RecordProcessed;
    }

    /**
     * the first unused slot in the list of objects. this can be the gap where
     * object was deleted or the end.
     *
     * @return the first free slot in objects
     */
    private int nextFreeSlot() {
        int i = 0;
        if( selectedObject != -1 ) {
            i = selectedObject - 1;
            selectedObject = -1;
        } else {
            for( ; i < objects.size(); i++ ) {
                Object obj = objects.elementAt( i );
                if( obj == null ) {
                    break;
                }
            }
        }
        return i + 1;
    }



    /**
     * the last used slot in the list of objects.
     *
     * @return the last used slot in objects
     */
    private int lastUsedSlot() {
        int i = -1;
        for( int j = 0; j < objects.size(); j++ ) {
            Object obj = objects.elementAt( j );
            if( obj != null ) {
                i = j;
            }
        }
        return i + 1;
    }

    private int objectCountPlusOne() {
        return objects.size() + 1;
    }

    private int skipPathRecord( int length ) {
        int leftEdge = readInt();
        int widthBox = readInt();
        int deviceTop = readInt();
        int heightInPix = readInt();
        int longFontH = readInt();
        int startB = readInt();
        int long4 = readInt();
        int long5 = readInt();
        int long6 = readInt();
        int long7 = readInt();
        int long8 = readInt();
        int long9 = readInt();
        checkLength( 16 * 3 + 8, length );
        skipUnsupportedRecord( "EMR_PAINTRGN", length - 48 );
        return RecordNotUsed;
    }

    private int readExtTextRecord( int length ) {
        int firstL = readInt();
        int firstT = readInt();
        int firstR = readInt();
        int firstB = readInt();
        int mode = readInt();
        int startL = readInt();
        int startB = readInt();
        float alignL = Float.intBitsToFloat( startL );
        float alignB = Float.intBitsToFloat( startB );
        int long4 = readInt();
        int long5 = readInt();
        int charCount = readInt();
        int long7 = readInt();
        int long8 = readInt();
        int long9 = readInt();
        int long10 = readInt();
        int long11 = readInt();
        int long12 = readInt();
        int long13 = readInt();
        int boundariesSize = charCount;
        if( charCount % 2 != 0 ) {
            // the characters are padded to an even count
            boundariesSize++;
        }
        char[] textArray = new char[charCount];
        int[] extraInt = new int[charCount];

        int readShortInt;
        for( int i = 0; i < boundariesSize; i++ ) {
            readShortInt = readShort();
            if( i < charCount ) {
                textArray[i] = (char)readShortInt;
            }
        }
        // 8 header bytes and 17 ints before the characters
        int bytes = 76 + 2 * boundariesSize;
        if( length > bytes
            && length == bytes + charCount * 4 ) {
            for( int i = 0; i < charCount; i++ ) {
                extraInt[i] = readInt();
            }
            bytes += charCount * 4;
            checkLength( bytes, length );
        } else {
            skipUnsupportedRecord( "EMR_EXTTEXTOUTW", length - bytes + 8 );
        }
        return RecordProcessed;
    }

    private int readPolyDibRecord( int length ) {
        int nObject = readInt();
        playbackObject( nObject );
        checkLength( 12, length );
        return RecordProcessed;
    }

    private int readColorTableRecord( int length ) {
        int long1_16_b11 = readInt();
        int long2_16_b12 = readInt();
        int long3_16_b13 = readInt();
        int long4_16_b14 = readInt();
        int long5_16_b15 = readInt();
        int long6_16_b16 = readInt();
        int long7_16_b17 = readInt();
        int long8_16_b18 = readInt();
        int byte1_4_b119 = readByteValue();
        int byte2_4_b120 = readByteValue();
        int byte3_4_b121 = readByteValue();
        int byte4_4_b122 = readByteValue();
        int long21_4_b123 = readInt();
        int long22_8_b124 = readInt();
        int long1_24_b125 = readInt();
        float long1a_24_b126 = Float.intBitsToFloat( long1_24_b125 );
        int floatAxis26 = readInt();
        float floatY27 = Float.intBitsToFloat( floatAxis26 );
        int floatAxis28 = readInt();
        float floatZ27 = Float.intBitsToFloat( floatAxis28 );
        int long4_16_b129 = readInt();
        float float4_4_b130 = Float.intBitsToFloat( long4_16_b129 );
        int long4_16_b131 = readInt();
        float float4_4_b132 = Float.intBitsToFloat( long4_16_b131 );
        int long4_16_b133 = readInt();
        float float4_4_b134 = Float.intBitsToFloat( long4_16_b133 );
        int byte1_4_b141 = readByteValue();
        int byte2_4_b142 = readByteValue();
        int byte3_4_b143 = readByteValue();
        int byte4_4_b144 = readByteValue();
        int long3_16_b145 = readInt();
        int long4_16_b146 = readInt();
        int long5_16_b147 = readInt();
        int long6_16_b148 = readInt();
        int long7_16_b149 = readInt();
        int long81_16_b150 = readInt();
        int long8_14_b151 = readInt();
        int long8_33_b152 = readInt();
        int long8_34_b153 = readInt();
        int long7_b1 = readInt();
        int ushort_v3ABC = readShort();
        int s2_shift6 = readShort();
        int long3_24_b25 = readInt();
        int long4_24_b26 = readInt();
        int long5_24_b27 = readInt();
        int long6_24_b28 = readInt();
        int colorTableLength = readInt();
        int long8_24_b210 = readInt();
        if( colorTableLength != 0 ) {
            throw new RuntimeException( "can't read the color table!" );
        }
        skipUnsupportedRecord( "EMR_ALPHABLEND", length - 140 );
        return RecordProcessed;
    }

    private int readPolyDibRecordBody( int length ) {
        int alreadyRead = 8;
        int x1 = readInt();
        alreadyRead += 4;
        int x2 = readInt();
        alreadyRead += 4;
        int y1 = readInt();
        alreadyRead += 4;
        int y2 = readInt();
        alreadyRead += 4;
        int vertexCount = readInt();
        alreadyRead += 4;
        int meshCount = readInt();
        alreadyRead += 4;
        int mode = readInt();
        alreadyRead += 4;


        int[] psCenterAxisIx = new int[vertexCount];
        int[] psCenterAxisIy = new int[vertexCount];
        int[] ps0AxisIx = new int[vertexCount];
        int[] ps0AxisIy = new int[vertexCount];
        int[] ps1AxisIx = new int[vertexCount];
        int[] ps1AxisIy = new int[vertexCount];
        for( int i = 0; i < vertexCount; i++ ) {
            psCenterAxisIx[i] = readInt();
            alreadyRead += 4;
            psCenterAxisIy[i] = readInt();
            alreadyRead += 4;
            ps0AxisIx[i] = readShort();
            alreadyRead += 2;
            ps0AxisIy[i] = readShort();
            alreadyRead += 2;
            ps1AxisIx[i] = readShort();
            alreadyRead += 2;
            ps1AxisIy[i] = readShort();
            alreadyRead += 2;
        }
        int icolor = 0;
        // mode 2 has three ints per entry, else two
        int dataLengthInt = 2;
        if( mode == 2 ) {
            dataLengthInt = 3;
        }
        for( int i = 0; i < meshCount; i++ ) {

            for( int j = 0; j < dataLengthInt; j++ ) {
                icolor = readInt();
                alreadyRead += 4;
            }
        }
        checkLength( alreadyRead, length );
        return RecordProcessed;
    }

    static void copyEmfToFile( String path, int start, int end,
        boolean hexFlag ) {
        // copies the hex encoded emf data as bytes into a file.
        try {
            FileInputStream fin = new FileInputStream( path );
            EmfParser parser = new EmfParser( fin, start, hexFlag );
            FileOutputStream outData = new FileOutputStream(
                "C:/atestTmp/test/emf_saved_doc10.emf" );
            while( parser.offset < end ) {
                outData.write( parser.readHexByte() );
            }
            outData.close();
            fin.close();
        } catch (Throwable e) {
            BaseUtils.printStackTrace( e );
        }
    }

    private static int imageCounter = 0;

    public static void saveImageAsJpeg( Image image ) {
        MemoryStream writer = new MemoryStream();
        JpegEncoder2 jpegEncoder = new JpegEncoder2( image, writer, 80 );
        jpegEncoder.encode();

        try {
            String pathJpg = "c:/atestTmp/test/testImageEmf" + imageCounter
                + ".jpg";
            FileOutputStream outStream = new FileOutputStream( pathJpg );
            outStream.write( writer.toByteArray() );
            outStream.close();
            imageCounter++;
        } catch (Throwable e) {
            BaseUtils.printStackTrace( e );
        }
    }



    static void dumpHexLines( byte[] bytes, int startOffset, int totalLength ) {
        byte[] savedBytes = new byte[bytes.length];
        System.arraycopy( bytes, 0, savedBytes, 0, bytes.length );
        int endArea = startOffset + totalLength;
        for( int i = startOffset; i < endArea; i += 16 ) {
            int n = endArea - i;
            int len = n > 16 ? 16 : n;
            maskNonPrintable( savedBytes, i, len );
        }

    }

    static void maskNonPrintable( byte[] output, int offsetInStream, int len ) {
        int i;
        for( i = offsetInStream; i < offsetInStream + len; i++ ) {
            if( output[i] < ' ' ) {
                output[i] = 46;
            }

        }
        for( ; i < offsetInStream + 16; i++ ) {
        }
    }

    static String toHexDigits( byte aByte ) {
        String result = "";
        int highNumber = (char)( aByte & 0xF0 ) / 16;
        if( highNumber < 10 ) {
            result += String.valueOf( highNumber );
        } else {
            result += (char)( '7' + highNumber );
        }
        int partHexValue = aByte & 0x0F;
        if( partHexValue < 10 ) {
            result += String.valueOf( partHexValue );
        } else {
            result += (char)( '7' + partHexValue );
        }
        return result;
    }
}
