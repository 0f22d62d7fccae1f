/*
 * Builds an EMF-style metafile in memory as a stream of binary records that are appended to one
 * ByteWriter. The sized constructor writes a header record whose size, count and handle fields are
 * placeholders, and then a save-state, window-origin and color record. Drawing callbacks from
 * MetafileEncoder, and the font, pen and brush objects created through createObject, append
 * records and widen the tracked bounds. toByteArray closes the stream, patches the header
 * placeholders in place and hands out the bytes once. Records whose size is known only after a
 * bitmap is written, such as stretch, alpha-blend and pattern-brush records, keep the position of
 * their size field and overwrite it afterwards.
 */
package com.inet.report.encode;

import com.inet.report.ReportViewerSupport;
import com.inet.report.util.ByteWriter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

/**
 * Every record begins with writeRecordHeader, so recordCount counts each record, including the
 * header and the end record, at the moment toByteArray patches it into the header.
 */
public final class EmfEncoder extends MetafileEncoder
{

    /**
     * Record type numbers that go into the first DWORD of each record header.
     */
    private static final int P1_SET_COLOR_REF = 24;

    private static final int P1_MODIFY_WORLD_TRANSFORM = 35;

    private static final int O_SET_WINDOW_ORD_EX = 10;
    private static final int P1_BEGIN_RENDER_EXTENSION = 59;
    private static final int P1_END_RENDER_EXTENSION = 60;
    private static final int P1_SET_POLY_FILL_MODE = 19;
    private static final int P1_MOVE_TO_EX = 27;
    private static final int P1_LINE_TO = 54;
    private static final int P1_SELECT_CLIP_PATH = 67;
    private static final int P1_POLY_BEZIER_TO16 = 5;
    private static final int P1_CREATE_BRUSH_INDIRECT = 39;
    private static final int P1_CREATE_PEN = 38;
    private static final int P1_EXT_CREATE_PEN = 95;
    private static final int P1_EXT_CREATE_FONT_INDIRECT_W = 82;
    private static final int P1_SELECT_BRUSH = 62;
    private static final int P1_SELECT_PEN = 64;
    private static final int P1_EXT_TEXT_OUT_W = 84;
    private static final int P1_STRETCH_DI_BITS = 81;
    private static final int P1_CREATE_DIB_PATTERN_BRUSH_PT = 94;
    private static final int P1_SAVE_DC = 33;
    private static final int P1_RESTORE_DC = 34;
    private static final int P1_ALPHA_BLEND = 114;
    private static final int P1_SET_BK_MODE = 18;
    private static final int P2_EOF_RECORD = 14;

    /**
     * Bounds of everything drawn, in the caller's units (the values that are divided by 15 before
     * they are written); all four start at zero, so the region always contains the origin.
     */
    private int boundsLeft;
    private int boundsRight;
    private int boundsTop;
    private int boundsBottom;

    private int frameLeft;
    private int frameRight;
    private int frameTop;
    private int frameBottom;
    private int frameLeftMm;
    private int frameRightMm;
    private int frameTopMm;
    private int frameBottomMm;
    /**
     * Filled in only by toByteArray; the header is first written with zero here and patched at
     * byte offset 48.
     */
    private int fileSize;
    private int recordCount;
    private int handleCount;

    /**
     * The description is written as one WORD per character after the fixed header part, so it adds
     * 2 * 16 = 32 bytes to the header record.
     */
    private int descriptionLength = "CrystalClear 6.5".length();
    /**
     * 108 is where the fixed header fields end (8 bytes of record header plus 25 DWORDs), so the
     * description starts right after them.
     */
    private int descriptionOffset = 100 + 8;
    private int paletteEntryCount;

    private int flags;
    private int reservedA;
    private int reservedB;

    private int[] objectIndexes;

    /**
     * Defaults that only the no-argument constructor keeps; the sized constructor overwrites both.
     */
    private int cx = 587;
    private int cy = 506;

    /**
     * Set to null by toByteArray, which marks the encoder as finished; later writes would find no
     * buffer.
     */
    ByteWriter metaByteData = null;

    /**
     * The header must be written first, because toByteArray patches fixed offsets (48, 52, 56, 68)
     * that only exist once this record sits at position 0. The initial state follows it, and the
     * superclass objects are set up last.
     */
    public EmfEncoder( int width, int height )
    {
        this.cx = width;
        cy = height;
        metaByteData = new ByteWriter();
        writeEOGDIFront();
        writeInitialState();
        super.initObjects();
    }

    /**
     * Creates only an empty buffer and writes neither a header nor an initial state.
     */
    public EmfEncoder()
    {
        metaByteData = new ByteWriter();
    }

    /**
     * A second call logs an error and returns null, because the buffer is dropped after the first
     * encoding.
     */
    public final byte[] toByteArray()
    {
        if( metaByteData == null )
        {
            ReportViewerSupport.logError( "the emf was already encoded" );
            return null;
        }
        // Releasing objects first lets their records land before the end record, and the restore
        // record pairs with the save record that writeInitialState wrote.
        releaseObjects();

        onResetState();

        writeEofRecord();

        // The position after the end record is the complete byte length, because every record was
        // appended in order.
        fileSize = metaByteData.getPosition();
        handleCount = objectIndexLength();
        // patch the header fields that are only known at the end
        metaByteData.putInt( fileSize, 48 );
        // The handle count is a WORD at 56, which matches the WORD slot that writeEOGDIFront
        // reserved; the palette count is patched at 68.
        metaByteData.putInt( recordCount, 52 );
        metaByteData.putShort( handleCount, 56 );
        metaByteData.putInt( paletteEntryCount, 68 );

        byte[] ret = metaByteData.getData();
        // Dropping the buffer makes the returned array the final result and blocks any further
        // encoding.
        metaByteData = null;
        return ret;
    }

    /**
     * Writes the type and the byte size as two DWORDs; the size includes these 8 header bytes, so
     * a record with one DWORD of payload has size 12.
     */
    private void writeRecordHeader( int iType, int iSize )
    {
        writeDWORD( metaByteData, iType );
        writeDWORD( metaByteData, iSize );
        recordCount++;
    }

    private static void writeDWORD( ByteWriter writer, int value )
    {
        writer.writeInt( value );
    }

    private static void writeWORD( ByteWriter writer, int value )
    {
        writer.writeShort( value );
    }

    /**
     * Writes the four components as single bytes in the order red, green, blue, alpha; for
     * example, opaque red gives FF 00 00 FF.
     */
    private static void writeRGBColor( ByteWriter writer, int red, int green, int blue, int alpha )
    {
        writer.write( red );
        writer.write( green );
        writer.write( blue );
        writer.write( alpha );
    }

    /**
     * Writes the first length characters as UTF-16 code units, one WORD each; with length 0 the
     * text is never read, so null is accepted then.
     */
    private void writeWSTR( String text, int length )
    {
        for( int i = 0; i < length; i++ )
        {
            final char c = text.charAt( i );
            writeWORD( metaByteData, c );
        }
    }

    /** Writes the given number of zero WORDs. */
    private void writeZeros( int count )
    {
        for( int i = 0; i < count; i++ )
        {
            writeWORD( metaByteData, 0 );
        }
    }

    /**
     * Writes the header record with zero size, count and handle placeholders, which toByteArray
     * patches later. The frame values are derived from cx and cy; frameRightMm is cx * 127 / 72 in
     * integer arithmetic, then scaled by the floating factor and divided by 15.
     */
    private void writeEOGDIFront()
    {
        frameLeft = 0;
        frameTop = 0;
        frameRight = frameLeft + (int) ( cx / 15.0 );
        frameBottom = frameTop + (int) ( cy / 15.0 );
        frameRight = 0;
        frameBottom = 0;
        frameLeftMm = (int) ( frameLeft * 0.2646484375 * 100.0 );
        frameTopMm = (int) ( frameTop * 0.2643229166666667 * 100.0 );
        frameRightMm = frameLeftMm + (int) ( cx * 127 / 72 * 15.00369094488189 / 15.0 );
        frameBottomMm = frameTopMm + (int) ( cy * 127 / 72 * 15.00369094488189 / 15.0 );

        // 108 fixed bytes plus two bytes per description character, so 108 + 32 = 140.
        final int iSize = 108 + 2 * descriptionLength;
        writeRecordHeader( 1, iSize );
        writeDWORD( metaByteData, frameLeft );
        writeDWORD( metaByteData, frameTop );
        writeDWORD( metaByteData, frameRight );
        writeDWORD( metaByteData, frameBottom );
        writeDWORD( metaByteData, frameLeftMm );
        writeDWORD( metaByteData, frameTopMm );
        writeDWORD( metaByteData, frameRightMm );
        writeDWORD( metaByteData, frameBottomMm );
        // Fixed constant fields of the header; the values after paletteEntryCount are written as
        // literal constants.
        writeDWORD( metaByteData, 0x464D4520 );
        writeDWORD( metaByteData, 0x10000 );
        writeDWORD( metaByteData, fileSize );
        writeDWORD( metaByteData, recordCount );
        writeWORD( metaByteData, handleCount );
        writeWORD( metaByteData, 0 );
        writeDWORD( metaByteData, descriptionLength );
        writeDWORD( metaByteData, descriptionOffset );
        writeDWORD( metaByteData, paletteEntryCount );
        writeDWORD( metaByteData, 1024 );
        writeDWORD( metaByteData, 768 );
        writeDWORD( metaByteData, 271 );
        writeDWORD( metaByteData, 203 );
        writeDWORD( metaByteData, flags );
        writeDWORD( metaByteData, reservedA );
        writeDWORD( metaByteData, reservedB );
        writeDWORD( metaByteData, 271000 );
        writeDWORD( metaByteData, 203000 );
        writeWSTR( "CrystalClear 6.5", "CrystalClear 6.5".length() );
    }

    /**
     * Size is 20 bytes plus 4 per object index entry; with objectIndexes unset this gives 20, a
     * zero count and no entries. The size is repeated as the last DWORD.
     */
    private void writeEofRecord()
    {
        final int objectIndexLength = objectIndexes != null ? objectIndexes.length : 0;
        final int objectIndexEntrySize = objectIndexLength * 4;
        final int iSize = 20 + objectIndexEntrySize;
        writeRecordHeader( P2_EOF_RECORD, iSize );

        writeDWORD( metaByteData, objectIndexLength );
        writeDWORD( metaByteData, 16 );
        for( int i = 0; i < objectIndexLength; i++ )
        {
            writeDWORD( metaByteData, objectIndexes[i] );
        }
        writeDWORD( metaByteData, iSize );
    }

    private void onSaveState()
    {
        final int iSize = 8;
        writeRecordHeader( P1_SAVE_DC, iSize );
    }

    /**
     * Writes a 12-byte restore record whose argument is -1, the value toByteArray relies on to
     * close the state opened by onSaveState.
     */
    private void onResetState()
    {
        final int iSize = 12;
        writeRecordHeader( P1_RESTORE_DC, iSize );
        metaByteData.writeInt( -1 );

    }

    /**
     * Called once from the sized constructor, so the save record is the first record after the
     * header and a black color is always current before drawing.
     */
    private void writeInitialState()
    {
        onSaveState();
        setWindowOrigin( 0, 0 );
        onColorChange( Color.black );
    }

    /**
     * Maps type 1 to a font, 2 to a pen and 3 to a brush; any other type is logged and yields
     * null. reset() copies the current state into the new object before type and handle are set.
     */
    final MetafileEncoder.MFObj createObject( final int type, final int handle ) {
        MFObj result = null;
        // 1 = font, 2 = pen, 3 = brush
        switch( type ) {
        case 1:
            result = new EMFFontObj();
            break;
        case 2:
            result = new EMFPenObj();
            break;
        case 3:
            result = new EMFBrushObj();
            break;
        default:
            ReportViewerSupport.logError( "unknown type of gdi objects "+type );
        }
        if (result==null) return null;
        ( result ).reset();
        result.type = type;
        result.handle = handle;
        return result;
    }

    /**
     * Emits a 12-byte record that carries the given index as its only DWORD.
     */
    final void onSelect( final int index )
    {
        writeRecordInt( 0x25, index );
    }

    /**
     * Same 12-byte form as onSelect, with a different record type.
     */
    final void onDelete( final int o)
    {
        writeRecordInt( 0x28, o );
    }

    /**
     * 12-byte record: 8 header bytes plus one four-byte color, with red first.
     */
    final void onColorChange( Color color )
    {
        final int iBytes = 4;
        final int iSize = 8;
        writeRecordHeader( P1_SET_COLOR_REF, iSize + iBytes );
        writeRGBColor( metaByteData, color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() );
    }

    /**
     * Bounds are widened with the raw coordinates, while the record receives them divided by 15
     * and truncated; for example, x = 300 is written as 20.
     */
    final void emitText( int left, int top, int right, int bottom, int graphicsMode, float scaleX, float scaleY, int x, int y, String text )
    {
        updateBounds( x, y );
        writeTextRecord( left, top, right, bottom, graphicsMode, scaleX, scaleY, (int)( x/15.0 ), (int)( y/15.0 ), text );
    }

    /**
     * Writes nothing for null or empty text; otherwise the text record is wrapped between
     * background mode 1 and 2, so the text itself is drawn with mode 1 and mode 2 is left active
     * afterwards.
     */
    private void writeTextRecord( int left, int top, int right, int bottom, int graphicsMode, float FO1, float FO2,
        final int iStartX, final int iStartY,
        String cStrValue )
    {
        final int charCount = cStrValue != null ? cStrValue.length() : 0;
        if ( charCount == 0 ) return;

        setBackgroundMode( 1 );

        // the character data is padded to an even number of characters
        final int ia32to20 = ( charCount + 1 ) / 2 * 2;
        // 76 fixed bytes plus two per padded character; "abc" pads to 4 characters and gives 76 +
        // 8 = 84 bytes.
        final int iTotalDataSize = 76 + 2*ia32to20;
        writeRecordHeader( P1_EXT_TEXT_OUT_W, iTotalDataSize );
        writeDWORD( metaByteData, left );
        writeDWORD( metaByteData, top );
        writeDWORD( metaByteData, right );
        writeDWORD( metaByteData, bottom );
        writeDWORD( metaByteData, graphicsMode );
        // The two scale factors are stored as their raw IEEE float bits rather than as integers.
        final int FOx1 = Float.floatToIntBits( FO1 );
        final int FOx2 = Float.floatToIntBits( FO2 );
        writeDWORD( metaByteData, FOx1 );
        writeDWORD( metaByteData, FOx2 );
        writeDWORD( metaByteData, iStartX );
        writeDWORD( metaByteData, iStartY );
        writeDWORD( metaByteData, charCount );

        // Offset of the character data from the record start, which equals the 76 fixed bytes, so
        // the characters follow directly.
        writeDWORD( metaByteData, 0x004c );

        writeDWORD( metaByteData, 0 );
        writeDWORD( metaByteData, 0 );
        writeDWORD( metaByteData, 0 );
        writeDWORD( metaByteData, 0xffffffff );
        writeDWORD( metaByteData, 0xffffffff );
        writeDWORD( metaByteData, 0 );

        // Either 0 or 1 zero WORD, so an odd character count still ends on a four-byte boundary.
        final int padding = ia32to20 - charCount;
        for (int i = 0; i < charCount; i++) 
        {
            final char c = cStrValue.charAt( i );
            writeWORD( metaByteData, (int)c );
        }
        for (int i = 0; i < padding; i++) 
        {
            writeWORD( metaByteData, (int)0 );
         }
        setBackgroundMode( 2 );
    }

    /**
     * Only a translucent color model with bUseOpacity set takes the alpha-blend path, and cm is
     * read only in that case. Everything else, including opaque or bitmask models, goes through
     * the stretch record.
     */
    final void writeImage( Object jerImage, int bitCount, int width, int height, int rop, int usage, byte[] palette,
                               int colorCount, int destX, int destY, int destWidth, int destHeight,
                               int left, int top, int right, int bottom, boolean ObIsCroppedToInner, ColorModel cm, boolean bUseOpacity, Color oComponentColor )
    {
        if ( ( bUseOpacity && ( cm.getTransparency() == Transparency.TRANSLUCENT ) ) )
        {
            writeAlphaBlend( jerImage, bitCount, width, height, usage, palette, colorCount, destX, destY, destWidth, destHeight, left, top, right, bottom, ObIsCroppedToInner, cm, 0, 0xff, 1 );
            return;
        }
        writeStretchDIBits( jerImage, bitCount, width, height, rop, usage, palette, colorCount, destX, destY, destWidth, destHeight, left, top, right, bottom, ObIsCroppedToInner );
    }


    private void writeAlphaBlend( Object jerImage,
         int bitCount,
         int width,
         int height,
         int usage,
         byte[] palette,
         int colorCount,
         int destX,
         int destY,
         int destWidth,
         int destHeight,
         int left,
         int top,
         int right,
         int bottom,
         boolean ObIsCroppedToInner, ColorModel cm, int bitmapOption, int SourceConstantAlpha, int alphaFormat )
    {
        int temp;

        // Remembers the position of the size field (4 bytes past the record start) so it can be
        // patched once the bitmap length is known.
        final int iStartPosition = metaByteData.getPosition() + 4;

        // the record size is patched after the bitmap was written
        writeRecordHeader( P1_ALPHA_BLEND, 0 );
        // Source bounds and destination origin are divided by 15 and truncated, but destWidth and
        // destHeight are written unchanged.
        writeDWORD( metaByteData, (int) ( left / 15.0 ) );
        writeDWORD( metaByteData, (int) ( top / 15.0 ) );
        writeDWORD( metaByteData, (int) ( right / 15.0 ) );
        writeDWORD( metaByteData, (int) ( bottom / 15.0 ) );
        writeDWORD( metaByteData, (int) ( destX / 15.0 ) );
        writeDWORD( metaByteData, (int) ( destY / 15.0 ) );
        writeDWORD( metaByteData, destWidth );
        writeDWORD( metaByteData, destHeight );

        metaByteData.write( 0 );
        metaByteData.write( 0 );

        // The blend bytes are two zeros, then the constant alpha (0xff from writeImage), then the
        // alpha format (1 from writeImage).
        metaByteData.write( SourceConstantAlpha );
        metaByteData.write( alphaFormat );

        writeDWORD( metaByteData, 0 );
        writeDWORD( metaByteData, 0 );

        // Six fixed DWORDs: the first and fourth use this bit pattern, and the others are zero.
        final int iN3F800000 = 1065353216;
        final int iN00000000 = 0;
        writeDWORD( metaByteData, iN3F800000 );
        writeDWORD( metaByteData, iN00000000 );
        writeDWORD( metaByteData, iN00000000 );
        writeDWORD( metaByteData, iN3F800000 );
        writeDWORD( metaByteData, iN00000000 );
        writeDWORD( metaByteData, iN00000000 );

        metaByteData.write( 0 );
        metaByteData.write( 0 );
        metaByteData.write( 0 );
        metaByteData.write( 0 );

        writeDWORD( metaByteData, usage );
        // The fixed part of this record is 0x6c = 108 bytes, so the bitmap info starts right after
        // it and the bits start bmiSize bytes later.
        temp = 0x006c;
        writeDWORD( metaByteData, (int) ( temp ) );
        // 40 bytes of bitmap info plus the palette bytes; without a palette this is 40, so the
        // bits start at 148.
        final int bmiSize = 40 + ( palette != null ? palette.length : 0 );
        writeDWORD( metaByteData, bmiSize );
        writeDWORD( metaByteData, 0x006c + bmiSize );
        // The bits-size DWORD is written as 0 here and overwritten with the value that writeBitmap
        // returns.
        final int iStartOffset = metaByteData.getPosition();
        writeDWORD( metaByteData, 0 );
        writeDWORD( metaByteData, width );
        writeDWORD( metaByteData, height );

        final int iTotal = DibEncoder.writeBitmap( metaByteData, width, height, bitCount, 0, 0, colorCount, palette, jerImage, ObIsCroppedToInner, bitmapOption, cm );

        metaByteData.putInt( iTotal, iStartOffset );
        // Final record size is the returned total plus bmiSize plus the 108 fixed bytes; with no
        // palette and a total of 1000 that is 1148.
        metaByteData.putInt( iTotal + bmiSize + 108, iStartPosition );

        // Both corners of the destination are added to the bounds in undivided units.
        updateBounds( destX, destY );
        updateBounds( destX + destWidth, destY + destHeight );
        return;
    }

    /**
     * Same patch-afterwards scheme as writeAlphaBlend, but with an 80-byte fixed part, the raster
     * operation code and no color model passed to the bitmap writer.
     */
    private void writeStretchDIBits( Object jerImage,
          int bitCount,
          int width,
          int height,
          int rop,
          int usage,
          byte[] palette,
          int colorCount,
          int destX,
          int destY,
          int destWidth,
          int destHeight,
          int left,
          int top,
          int right,
          int bottom,
          boolean ObIsCroppedToInner )
    {

        int temp;

        final int iStartPosition = metaByteData.getPosition() + 4;

        // the record size is patched after the bitmap was written
        writeRecordHeader( P1_STRETCH_DI_BITS, 0 );

        writeDWORD( metaByteData, (int) ( left / 15.0 ) );
        writeDWORD( metaByteData, (int) ( top / 15.0 ) );
        writeDWORD( metaByteData, (int) ( right / 15.0 ) );
        writeDWORD( metaByteData, (int) ( bottom / 15.0 ) );
        writeDWORD( metaByteData, (int) ( destX / 15.0 ) );
        writeDWORD( metaByteData, (int) ( destY / 15.0 ) );
        // The two source-origin DWORDs are always zero.
        temp = 0;
        writeDWORD( metaByteData, (int) ( temp ) );
        writeDWORD( metaByteData, (int) ( temp ) );

        writeDWORD( metaByteData, width );
        writeDWORD( metaByteData, height );

        // 0x50 = 80 is the size of the fixed part, which is where the bitmap info begins.
        writeDWORD( metaByteData, 0x00050 );
        final int bmiSize = 40 + ( ( palette != null ? palette.length : 0 ) );
        writeDWORD( metaByteData, bmiSize );
        // The bits follow the 80-byte fixed part and the bitmap info of bmiSize bytes.
        temp = 0x00050 + bmiSize;
        writeDWORD( metaByteData, (int) ( temp ) );
        // Position of the bits-size field, which is patched with the returned total.
        final int iStartOffset = metaByteData.getPosition();
        writeDWORD( metaByteData, 0 );

        writeDWORD( metaByteData, usage );
        writeDWORD( metaByteData, rop );
        writeDWORD( metaByteData, destWidth );
        writeDWORD( metaByteData, destHeight );

        final int iTotal = DibEncoder.writeBitmap( metaByteData, width, height, bitCount, 0, 0, colorCount, palette, jerImage, ObIsCroppedToInner, 0, null );

        metaByteData.putInt( iTotal, iStartOffset );
        // Record size = returned total + bmiSize + 80; with a 16-entry palette of 64 bytes,
        // bmiSize is 104.
        metaByteData.putInt( iTotal + bmiSize + 80, iStartPosition );
        updateBounds( destX, destY );
        updateBounds( destX + destWidth, destY + destHeight );
        return;

    }

    /**
     * Generic 12-byte record: header plus one DWORD argument.
     */
    private void writeRecordInt( final int EV, final int value)
    {
        final int iSize = 12;
        writeRecordHeader( EV, iSize );
        writeDWORD( metaByteData, value );
    }

    /**
     * Generic 16-byte record: header plus two DWORDs.
     */
    private void writeRecord16( final int EV, int FromX, int FromY )
    {
        final int iSize = 16;
        writeRecordHeader( EV, iSize );
        writeDWORD( metaByteData, FromX );
        writeDWORD( metaByteData, FromY );
  
    }

    /**
     * Writes four DWORDs without a header; callers write the header first, and the size they pass
     * already includes these 16 bytes.
     */
    private void writeRecordInts4( int px, int py, int przm, int prrm )
    {
        writeDWORD( metaByteData, px );
        writeDWORD( metaByteData, py );
        writeDWORD( metaByteData, przm );
        writeDWORD( metaByteData, prrm );
    }

    /**
     * Only widens and never shrinks; because the fields start at zero, a drawing that lies only at
     * positive coordinates still gets bounds starting at 0.
     */
    private void updateBounds( int nLastX, int nLastY )
    {
        if (boundsLeft > nLastX ) boundsLeft = nLastX;
        if (boundsRight < nLastX ) boundsRight = nLastX;
        if (boundsTop > nLastY ) boundsTop = nLastY;
        if (boundsBottom < nLastY ) boundsBottom = nLastY;
    }

    /**
     * Writes the bitmap part of a pattern-brush record that the caller has already started;
     * bmiOffset is the size of the caller's fixed part, where the 40-byte bitmap info begins. If
     * the image size differs from the anchor rectangle, the image is rescaled to it first; for
     * example, an 8x8 image with a 16x16 anchor is written as 16x16.
     */
    private void writeTexture( TexturePaint bpw, int iStartPosition, final int bmiOffset )
    {
        // Assumes the texture image is a BufferedImage; any other Image type fails this cast.
        BufferedImage bp = (BufferedImage)bpw.getImage();
        Rectangle2D r = bpw.getAnchorRect();
        int w = bp.getWidth();
        int h = bp.getHeight();
        final int anchorWidth = (int)r.getWidth();
        final int anchorHeight = (int)r.getHeight();
        Image img = bp;
        if (( w != anchorWidth ) || ( h != anchorHeight ))
        {
            img = bp.getScaledInstance( anchorWidth, anchorHeight, Image.SCALE_DEFAULT );
            w = anchorWidth;
            h = anchorHeight;
        }
        final Object[] imgData = new Object[1];
        // Pixels are pulled into imgData[0]; the returned color model decides the bit count and
        // the alpha handling below.
        final ColorModel cm = extractPixels( imgData, w*h, img, 0, 0, w, h );

        Object jerImage = imgData[0];
        // Models without alpha leave the high byte zero, which would read as transparent.
        if( jerImage instanceof int[] && !cm.hasAlpha() ) {
            // The clone keeps the extracted array unchanged while the high byte is forced on; for
            // example, 0x00FF0000 becomes 0xFFFF0000.
            int[] opaque = ((int[])jerImage).clone();
            for( int i = 0; i < opaque.length; i++ ) opaque[i] |= 0xFF000000;
            jerImage = opaque;
        }
        final int pixelSize = cm.getPixelSize();

        writeDWORD( metaByteData, bmiOffset );
        writeDWORD( metaByteData, 0x00028 );
        writeDWORD( metaByteData, bmiOffset + 0x00028 );
        final int iStartOffset = metaByteData.getPosition();
        writeDWORD( metaByteData, 0 );

        final int iTotal = DibEncoder.writeBitmap( metaByteData, w, h, pixelSize, 0, 0, 0, null, jerImage, false, 0, null );

        metaByteData.putInt( iTotal, iStartOffset );
        // Record size = returned total + 40 bytes of bitmap info + bmiOffset; with bmiOffset 32
        // and a total of 1024 that is 1096.
        metaByteData.putInt( iTotal + 40 + bmiOffset, iStartPosition );
    }

    /** 1 = transparent, 2 = opaque */
    private void setBackgroundMode( final int mode )
    {
        writeRecordInt( P1_SET_BK_MODE, mode );
    }

    /**
     * The size is fixed at 32 (8 header bytes plus six float DWORDs), while the loop writes every
     * entry of pre, so pre must hold exactly six values for the size to match. Each double is
     * narrowed to float and written as its raw bits.
     */
    final void onTransform( double[] pre )
    {
        writeRecordHeader( P1_MODIFY_WORLD_TRANSFORM, 32 );

        for( int i = 0; i < pre.length; i++ )
        {
            final float d = (float) pre[i];
            int bits = Float.floatToIntBits( d );
            writeDWORD( metaByteData, bits );
        }
    }

    /**
     * Passes {1, 0, 0, 1, 0, 0} to onTransform.
     */
    public final void setIdentityTransform()
    {
        double[] matrix = new double[6];
        matrix[2] = matrix[1] = 0;
        matrix[5] = matrix[4] = 0;
        matrix[0] = matrix[3] = 1;
        onTransform( matrix );
    }


    /**
     * 16-byte record with the two origin coordinates; used once by writeInitialState with (0, 0).
     */
    private void setWindowOrigin( int xs, int ys )
    {
        final int iSize = 16;
        writeRecordHeader( O_SET_WINDOW_ORD_EX, iSize );
        writeDWORD( metaByteData, xs );
        writeDWORD( metaByteData, ys );
    }

    /**
     * Payload-free 8-byte marker record; onEndRender writes the matching marker.
     */
    final void onBeginRender()
    {
        writeRecordHeader( P1_BEGIN_RENDER_EXTENSION, 8 );
    }

    final void onEndRender()
    {
        writeRecordHeader( P1_END_RENDER_EXTENSION, 8 );
    }

    /**
     * The bounds use (int) x * 15, which truncates before multiplying, while the record uses the
     * rounded value; x = 2.7 widens the bounds to 30 but writes 3.
     */
    final void onMoveTo( float x, float y )
    {
        updateBounds( (int) x * 15, (int) y * 15 );
        final int iX = Math.round( x );
        final int iY = Math.round( y );
        writeRecord16( P1_MOVE_TO_EX, iX, iY );
    }

    /**
     * Same truncate-for-bounds and round-for-record scheme as onMoveTo.
     */
    final void onLineTo( float x, float y )
    {
        updateBounds( (int) x * 15, (int) y * 15 );
        final int iX = Math.round( x );
        final int iY = Math.round( y );
        writeRecord16( P1_LINE_TO, iX, iY );
    }

    /**
     * Each curve becomes one three-point record that continues from the current position;
     * coordinates are rounded to whole units.
     */
    final void onCurveTo( float x1, float y1, float x2, float y2, float x3, float y3 )
    {
        final int iX1 = Math.round( x1 );
        final int iY1 = Math.round( y1 );
        final int iX2 = Math.round( x2 );
        final int iY2 = Math.round( y2 );
        final int iX3 = Math.round( x3 );
        final int iY3 = Math.round( y3 );
        writePolyBezier( P1_POLY_BEZIER_TO16, 3, new int[] { iX1, iX2, iX3 }, new int[] { iY1, iY2, iY3 } );
    }

    /**
     * Computes the bounding box of the points, written as left, min y, right, max y. Points (1,5),
     * (4,2), (3,8) give 1, 2, 4, 8 and add (15, 30) and (60, 120) to the tracked bounds. The
     * starting extremes of +/-100000 only hold for coordinates inside that range.
     */
    private void writePolyBezier( int tyPo, int number, int[] xs, int[] ys )
    {
        int xlft = 100000;
        int xrt = -100000;
        int yt = -100000;
        int yb = 100000;
        for( int i = 0; i < number; i++ )
        {
            if( xs[i] > xrt ) xrt = xs[i];
            if( xs[i] < xlft ) xlft = xs[i];
            if( ys[i] > yt ) yt = ys[i];
            if( ys[i] < yb ) yb = ys[i];
        }
        updateBounds( xlft * 15, yb * 15 );
        updateBounds( xrt * 15, yt * 15 );
        // 28 bytes (header, four bound DWORDs, count) plus 8 per point; three points give 52.
        final int iSize = 28 + ( number * 8 );
        writeRecordHeader( tyPo, iSize );
        writeRecordInts4( (int) ( xlft ), (int) ( yb ), (int) ( xrt ), (int) ( yt ) );

        writeDWORD( metaByteData, number );

        for( int i = 0; i < number; i++ )
        {
            writeDWORD( metaByteData, xs[i] );
            writeDWORD( metaByteData, ys[i] );
        }
    }

    public final int getWidth()
    {
        return cx;
    }

    public final int getHeight()
    {
        return cy;
    }


    /**
     * 24-byte record of header plus four zero DWORDs.
     */
    final void restorePen()
    {
        final int iSize = 24;
        writeRecordHeader( P1_SELECT_PEN, iSize );
        writeRecordInts4(0, 0, 0, 0);
    }


    /**
     * Same 24-byte layout as restorePen, with the brush record type.
     */
    final void restoreBrush()
    {
        final int iSize = 24;
        writeRecordHeader( P1_SELECT_BRUSH, iSize );
        writeRecordInts4( 0, 0, 0, 0 );
    }

    /**
     * Writes 5 when onOff is true and 1 when it is false, as the single DWORD of a 12-byte record.
     */
    final void onClipChange( boolean onOff )
    {
        final int iIns = onOff ? 5 : 1;
        final int iSize = 12;
        writeRecordHeader( P1_SELECT_CLIP_PATH, iSize );
        writeDWORD( metaByteData, iIns );
    }

    /**
     * Mismatched vertex arrays throw, but a wrong index count only logs a warning and is written
     * as given, with the size computed from indices.length. The size is 4 * (9 + 4 per vertex +
     * index count); 3 vertices and 1 triangle give 4 * (9 + 12 + 3) = 96. The right and bottom
     * bounds add three times the width and height to x and y.
     */
    public final void drawTriangles( Rectangle bounds, int nVertices, int nTriangles, int emrTrianglePatternMesh, int[] xs, int[] ys, Color[] colors, int[] indices )
    {
        if (( xs.length != nVertices ) || ( ys.length != nVertices ) || ( colors.length != nVertices )) throw new RuntimeException( "vertexCount="+nVertices+" x.length="+xs.length+" y.length="+ys.length+" colors.length="+colors.length );
        if ( indices.length != nTriangles*3 )
        {
            ReportViewerSupport.logWarning( "invalid length of index array = "+indices.length+" erwartet: "+(nTriangles*3) );
        }
        final int iSize = 4 * (9 + nVertices*4 + indices.length);
        writeRecordHeader( 0x76, iSize );
        writeDWORD( metaByteData, bounds.x );
        writeDWORD( metaByteData, bounds.y );
        writeDWORD( metaByteData, bounds.x+bounds.width*3 );
        writeDWORD( metaByteData, bounds.y+bounds.height*3 );

        writeDWORD( metaByteData, nVertices );
        writeDWORD( metaByteData, nTriangles );
        writeDWORD( metaByteData, emrTrianglePatternMesh );

        for( int i = 0; i < nVertices; i++ )
        {
            writeDWORD( metaByteData, xs[i] );
            writeDWORD( metaByteData, ys[i] );

            // Each 8-bit component goes into the high byte of a 16-bit value; red 255 becomes
            // 0xFF00.
            writeWORD( metaByteData, colors[i].getRed() << 8 );
            writeWORD( metaByteData, colors[i].getGreen() << 8 );
            writeWORD( metaByteData, colors[i].getBlue() << 8 );
            writeWORD( metaByteData, colors[i].getAlpha() << 8 );
        }

        for( int i = 0; i < indices.length; i++ )
        {
            writeDWORD( metaByteData, indices[i] );
        }
    }

    /**
     * true writes 2 and false writes 1.
     */
    public final void setFillMode( boolean Alternate )
    {
        final int iFill = Alternate ? 0x02 : 0x01;
        writeRecordInt( P1_SET_POLY_FILL_MODE, iFill );
    }


    /**
     * Holds the font attributes that go into the 92-byte font block written by writeTo, and
     * decides through matches whether an existing font can be reused.
     */
    final class LogFontW
    {
        int   height;
        int   width;
        int   pointSize;
        int   tenthPoints = 0;
        int   resolvedTenthPoints = 0;
        int   weight = 400;
        int   italic;
        int   underline;
        int   strikeOut;


        int   charSet = 0;
        int outPrecision;
        int clipPrecision;
        int   quality;
        int pitchAndFamily;
        String faceName;
        int style;

        
        /**
         * height starts at 0, so it becomes -pointSize / 15 (truncated) with correctHeight, or
         * -pointSize without it; pointSize 150 gives -10 or -150. Style bit 1 sets weight 700, and
         * bits 2, 4 and 8 are kept as their masked values. resolvedTenthPoints copies tp * 10 only
         * when correctResolution is true and stays 0 otherwise.
         */
        LogFontW( final String faceName, final int style, final int pointSize, int tp, boolean correctResolution, boolean correctHeight )
        {
            this.faceName = faceName;
            this.style = style;
            this.pointSize = pointSize;
            
            if ( correctHeight ) height = (int) ( height - pointSize / 15.0 );
            else height -= pointSize;

            if( ( style & 1 ) != 0 )
            {
                weight = 700;
            }
            italic        = ( this.style & 2 );
            underline     = ( this.style & 4 );
            strikeOut     = ( this.style & 8 );

            this.tenthPoints = tp*10;
            if (correctResolution) resolvedTenthPoints = this.tenthPoints;
            
        }

        /**
         * Face names are compared case-insensitively, and style, point size and tp * 10 must all
         * be equal. With correctResolution2 set, the font must also have been built with
         * correctResolution; with tp = 0 both values are 0, so that extra check always passes.
         */
        final boolean matches(String name, int style, int pointSize2, int tp2, boolean correctResolution2)
        {
            boolean br = ( faceName.equalsIgnoreCase( name )  &&
                    ( this.style == style ) &&
                    ( this.pointSize == pointSize2 ) && (tp2*10 == tenthPoints) );
            if ( br && correctResolution2 ) return ( resolvedTenthPoints == tenthPoints ); 
                    
            return br;
        }

        /**
         * 20 bytes of DWORDs, 8 single bytes and 64 bytes of name give a 92-byte block. italic,
         * underline and strikeOut are written as single bytes, so a style of 4 writes 4 in the
         * underline byte.
         */
        final void writeTo() {
            writeDWORD( metaByteData, this.height );
            writeDWORD( metaByteData, this.width );
            writeDWORD( metaByteData, this.tenthPoints );
            writeDWORD( metaByteData, this.resolvedTenthPoints );

            writeDWORD( metaByteData, weight );

            metaByteData.write( italic );
            metaByteData.write( underline );
            metaByteData.write( strikeOut );
            metaByteData.write( this.charSet );

            metaByteData.write( this.outPrecision ) ;
            metaByteData.write( this.clipPrecision ) ;
            metaByteData.write( this.quality ) ;
            metaByteData.write( this.pitchAndFamily ) ;

            // The face name fills 32 WORDs and is zero-padded; a name longer than 32 characters
            // is cut to 32.
            final int iSLen = faceName!=null ? Math.min( 32, faceName.length() ):0;
            writeWSTR( faceName, iSLen );
            writeZeros( 32-iSLen );
        }

        
    }

    /**
     * Font object whose activate writes a create-font record from the LogFontW built in reset. Its
     * own faceName and fullName are not filled in here, so unless something else sets them both
     * name slots are written as zeros.
     */
    final class EMFFontObj extends MFObj {
        LogFontW logFont;
        String faceName;
        String fullName;
        int escapement;
        int orientation;
        int weight;
        int   italic;
        int   underline;
        int   strikeOut;

        int[] panose = new int[] { 1, 1, 1, 1, 1, 1, 0, 0, 0, 0 };

        Color color;
     
        /**
         * Snapshots the current font, its rotation and the two correction flags from the shared
         * state; isInUse later compares against the same state fields.
         */
        final void reset() {
            color = state.color;

            String family = state.font.getFamily();
            logFont = new LogFontW( family,
                                    state.font.getStyle(),
                                    state.font.getSize(),
                                    state.fontRotation,
                                    state.correctFontResolution,
                                    state.correctFontHeight);
        }

        final void activate()
        {
            // 332 = 8 header + 4 handle + 92 font block + 128 bytes for 64 name WORDs + 64 bytes
            // for 32 name WORDs + 24 bytes of six DWORDs + 10 panose bytes + 2 zero bytes. The
            // names must fit in 64 and 32 characters for the record to keep this size.
            final int iSize = 332;
            writeRecordHeader( P1_EXT_CREATE_FONT_INDIRECT_W, iSize );
            writeDWORD( metaByteData, handle );

            logFont.writeTo();


            final int iLen = faceName!=null ? faceName.length():0;
            final int iLen2 = fullName!=null ? fullName.length():0;
            writeWSTR( faceName, iLen );
            writeZeros( 64-iLen );

            writeWSTR( fullName, iLen2 );
            writeZeros( 32-iLen2 );

            writeDWORD( metaByteData, escapement );

            writeDWORD( metaByteData, orientation );

            writeDWORD( metaByteData, weight );
            
            writeDWORD( metaByteData, italic );
            writeDWORD( metaByteData, underline );
            writeDWORD( metaByteData, strikeOut );

            // The ten panose bytes are the fixed defaults from the field, since nothing here
            // changes them.
            for( int i = 0; i < 10; i++ ) {  metaByteData.write( panose[i] ); }

            writeZeros( 1 );
        }

        /**
         * True when the current state font would produce an equal LogFontW, so the existing font
         * can be reused instead of emitting a new one.
         */
        final boolean isInUse()
        {
            return logFont.matches( state.font.getFamily(), 
                                    state.font.getStyle(), state.font.getSize() , state.fontRotation, state.correctFontResolution);
        }
    }


    /**
     * Pen object that writes either a plain 28-byte pen record or, when the stroke has a dash
     * pattern, an extended pen record that carries the dash lengths.
     */
    final class EMFPenObj extends MFObj
    {
        Color color;
        int width;
        int miterLimit;
        int penStyle;
        Paint paint;
        Stroke stroke;
        boolean extended = false;
        int dashCount;
        float[] dashes = null;
        

        
        /**
         * A BasicStroke with a non-empty dash array switches the pen to style 7 and the extended
         * record; without dashes, style and width are taken from the state unchanged.
         */
        final void reset()
        {
            color = state.color;
            width = state.penWidth;
            penStyle = state.penStyle;
            paint = state.paint;
            stroke = state.stroke;

           if (( stroke != null )&& (stroke instanceof BasicStroke))
           {
               dashes = ( (BasicStroke) stroke ).getDashArray();
               dashCount = ( dashes != null ? dashes.length : 0 );
               if( dashCount > 0 )
               {
                   penStyle = 7;
                   extended = true;
               }
           }
        }

        final void activate()
        {

            if( !this.extended )
            {
                // 28 = 8 header + handle + style + width + miterLimit + 4 color bytes.
                final int iSize = 28;
                writeRecordHeader( P1_CREATE_PEN, iSize );
                writeDWORD( metaByteData, handle );
                writeDWORD( metaByteData, this.penStyle );
                writeDWORD( metaByteData, this.width );
                writeDWORD( metaByteData, this.miterLimit );
                writeRGBColor( metaByteData, this.color.getRed(), this.color.getGreen(), this.color.getBlue(), this.color.getAlpha() );
            }
            else
            {
                // The count is raised to at least 1 so that the size always covers one trailing
                // DWORD; two dashes give (13 + 2) * 4 = 60 bytes.
                final int DashCount = ( this.dashCount != 0 ? this.dashCount : 1 );
                final int iSize = ( (13+DashCount)*4 );
                writeRecordHeader( P1_EXT_CREATE_PEN, iSize );
                writeDWORD( metaByteData, handle );
                writeDWORD( metaByteData, 0 );
                writeDWORD( metaByteData, 0 );
                writeDWORD( metaByteData, 0 );
                writeDWORD( metaByteData, 0 );
                writeDWORD( metaByteData, this.penStyle );
                writeDWORD( metaByteData, this.width );

                writeDWORD( metaByteData, 0 );
                writeRGBColor( metaByteData, this.color.getRed(), this.color.getGreen(), this.color.getBlue(), this.color.getAlpha() );
            
                writeDWORD( metaByteData,  0 );
                writeDWORD( metaByteData,  this.dashCount );
                // With no dashes a single zero DWORD is written, which matches the DashCount of 1
                // used for the size.
                if( this.dashCount == 0 )
                {
                    writeDWORD( metaByteData, 0 );
                }
                else 
                {
                    for( int i = 0; i < this.dashCount; i++ )
                    {
                        // Dash lengths are truncated to whole numbers; 2.5 becomes 2.
                        writeDWORD( metaByteData, (int) ( this.dashes[i] ) );
                    }
                }
            }
        }

        /**
         * Compares paint and color, then stroke, width, miterLimit and penStyle, against the
         * current state using the superclass comparison helpers.
         */
        final boolean isInUse()
        {
            if( paintEquals( this.paint, state.paint, this.color, state.color  ) &&
            strokeEquals( this.stroke, state.stroke, this.width, state.penWidth,
                        this.miterLimit, state.miterLimit, 
                        this.penStyle, state.penStyle  ) ) return true;
            return false;
        }
    }

    /**
     * Brush object that writes either a pattern brush from a TexturePaint or a plain 24-byte brush
     * record from the style, color and hatch.
     */
    final class EMFBrushObj extends MFObj
    {
        Color color;
        int brushStyle;
        int hatch;
        Paint paint;

        /**
         * Snapshots the brush fields from the shared state so that isInUse can compare them later.
         */
        final void reset()
        {
            color     = state.color;

            brushStyle = state.brushStyle;
            hatch =  state.hatch;
            paint = state.paint;
        }

        final void activate()
        {
            if (( paint !=null )&& (paint instanceof TexturePaint) ) {

                // The record is started with size 0, and writeTexture overwrites that size at
                // iStartPosition once the bitmap length is known.
                final int iStartPosition = metaByteData.getPosition() + 4;


                final int iSize = 0;
                writeRecordHeader( P1_CREATE_DIB_PATTERN_BRUSH_PT, iSize );
                writeDWORD( metaByteData, handle );
                writeDWORD( metaByteData, 0 );
                // 32 is the fixed part written so far (8 header + handle + one zero DWORD + the
                // four offset and size DWORDs that writeTexture adds).
                writeTexture( (TexturePaint)paint , iStartPosition, 32 );
                

            } else {

                // A non-texture paint is cleared from the shared state, so later isInUse
                // comparisons see a null paint there.
                if (paint!=null) state.paint = null;

                // 24 = 8 header + handle + style + 4 color bytes + hatch.
                final int iSize = 24;
                writeRecordHeader( P1_CREATE_BRUSH_INDIRECT, iSize );
                writeDWORD( metaByteData, handle );
                writeDWORD( metaByteData, this.brushStyle );
                writeRGBColor( metaByteData, this.color.getRed(), this.color.getGreen(), this.color.getBlue(), this.color.getAlpha() );
                writeDWORD( metaByteData, this.hatch );

            }
        }

        /**
         * Hatch and brush style must be equal, and then paint and color are compared with the
         * superclass helper.
         */
        final boolean isInUse()
        {
            if ((this.hatch   == state.hatch)  &&
            (this.brushStyle == state.brushStyle)  &&
            paintEquals( this.paint, state.paint, this.color, state.color  ) ) return true;
            return false;
        }
    }
}
