/*
 * Builds an EMF byte stream in memory. The constructor writes a header record and a few default
 * state records into a PdfBuffer. Each drawing callback inherited from EmfEncoder then appends one
 * or more records through beginRecord. Pens, brushes and fonts are nested object types: init
 * copies the encoder's shared state, and write emits a creation record under the object's handle.
 * finish appends the closing records, patches the header's size, record count, object count and
 * palette length at fixed byte offsets, and returns the bytes once. Text and bitmap positions are
 * divided by 15, path points are written rounded as given, and updateBounds tracks extents in the
 * undivided units.
 */
package com.inet.report.encode;

import com.inet.report.BaseUtils;
import com.inet.report.util.PdfBuffer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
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
 * Эмулятор интерфейса графического вывода EMF. Можно сказать, мини-EMF.
 */
public class EmfWriter
    extends EmfEncoder
{

    /**
     * Receives every record in order. finish patches the header inside it by absolute byte offset
     * and then sets it to null, which is how a second finish call is detected.
     */
    PdfBuffer output;

    // bounds
    private int minX;
    /**
     * Together with minX, these extents start at zero, so the box that updateBounds grows always
     * contains (0,0). Values are in the undivided units, 15 per unit written to text and bitmap
     * records.
     */
    private int maxX;
    private int minY;
    private int maxY;

    private int originX; // Unit_pixels
    private int frameLeft; // Unit_pixels
    private int originY; // Unit_pixels
    private int frameTop; // Unit_pixels
    private int mmLeft; // Unit_mm*0.01
    private int mmRight; // Unit_mm*0.01
    private int mmTop; // Unit_mm*0.01
    private int mmBottom; // Unit_mm*0.01
    // поля заголовка, которые дописываются в конце
    private int headerOffset;
    /**
     * Incremented by beginRecord for each record, including the header and the closing records.
     * finish writes it into the header at byte 52.
     */
    private int recordCount;
    private int frameCount;
    /**
     * Counted in characters, but each character is written as a 16-bit unit, so the description
     * takes 16 * 2 = 32 bytes after the 108 fixed header bytes.
     */
    private int descriptionLength = "CrystalClear 6.5".length();
    private int headerSize = 108;
    private int paletteSize; // пустоенько
    private int padX; // никогда не менял
    private int padY; // никогда не менял
    private int padZ; // никогда не менял

    private int[] polygonPoints; // записи палитры для завершающей записи

    private int pageWidth = 587;
    private int pageHeight = 506;

    /**
     * Конструктор записи EMF.
     * 
     * @param pageWidth ширина страницы
     * @param pageHeight высота страницы
     * @param compatible флаг совместимости
     */
    public EmfWriter( int pageWidth, int pageHeight, boolean compatible )
    {
        // The header must be the first record so that finish can patch it at fixed offsets from
        // byte 0. reset then adds the default state records before the superclass state is
        // initialized.
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        output = new PdfBuffer();
        initHeader();

        reset();
        super.initState();
        super.setCompatible( compatible );
    }

    // стартуем писать запись эмфа
    private void beginRecord( int type, int length )
    {
        // Every record begins with an 8-byte prefix of type and total length. The length includes
        // these 8 bytes, as in the 12-byte records that carry one int.
        writeInt( output, type );
        writeInt( output, length );
        recordCount++;
    }

    // стартуем писать заголовок эмфа
    private void initHeader()
    {
        // пишем заголовок EMR_HEADER
        originX = 0; // xx pixels //origin
        originY = 0; // xx pixels
        frameLeft = originX + (int)( pageWidth / 15d ); // xx pixels //frame
        frameTop = originY + (int)( pageHeight / 15d ); // xx pixels
        frameLeft = 0;
        frameTop = 0;

        mmLeft = (int)( originX * 0.2646484375 * 100 ); // Unit_mm*0.01
        mmTop = (int)( originY * 0.2643229166666667 * 100 );
        // The integer division happens before the floating-point scale. For pageWidth 587: 587 *
        // 127 = 74549, / 72 = 1035, times 15.00369.../15 gives 1035.25, stored as 1035.
        mmRight = mmLeft + (int)( pageWidth * 127 / 72 * 15.00369094488189 / 15.0 ); // Unit_mm*0.01
        mmBottom = mmTop + (int)( pageHeight * 127 / 72 * 15.00369094488189 / 15.0 ); // Unit_mm*0.01
        // Written before the remaining header fields, so recordCount is already 1 when it is
        // stored below. The record length is 108 + 16 * 2 = 140 bytes.
        beginRecord( 1, headerSize + descriptionLength * 2 );
        writeInt( output, originX ); // Unit_pixels
        writeInt( output, originY ); // Unit_pixels
        writeInt( output, frameLeft ); // Unit_pixels
        writeInt( output, frameTop ); // Unit_pixels
        writeInt( output, mmLeft ); // Unit_mm*0.01
        writeInt( output, mmTop ); // Unit_mm*0.01
        writeInt( output, mmRight ); // Unit_mm*0.01
        writeInt( output, mmBottom ); // Unit_mm*0.01
        // это id header
        writeInt( output, 0x464D4520 ); // emf=1179469088
        writeInt( output, 65536 ); // version
        // This field lands at byte 48, recordCount at 52, frameCount at 56 and paletteSize at 68.
        // finish overwrites exactly these offsets, so resizing any earlier field means changing
        // finish too.
        writeInt( output, headerOffset ); // размер файла, дописывается в конце
        writeInt( output, recordCount ); // recordcount
        writeShort( output, frameCount ); // число объектов, дописывается в конце
        writeShort( output, 0 ); // 2byte reserved
        writeInt( output, descriptionLength ); // n
        writeInt( output, headerSize ); // 108/*bytesfromrecordstart which is the same as cbsize in the first longofHEADER_EXTENSION1*/
        writeInt( output, paletteSize ); // длина палитры
        writeInt( output, 1024 ); // ширина девайса логических пикселей
        writeInt( output, 768 ); // высота девайса логических пикселей
        writeInt( output, 271 ); // ширина в миллиметрах
        writeInt( output, 203 ); // высота в миллиметрах
        writeInt( output, padX );
        writeInt( output, padY );
        writeInt( output, padZ );
        writeInt( output, 271000 ); // ширина в микрометрах
        writeInt( output, 203000 ); // высота в микрометрах
        // The description characters follow the 108 fixed bytes, with no terminator, matching
        // descriptionLength.
        writeChars( "CrystalClear 6.5", "CrystalClear 6.5".length() );
    }

    // пишем завершающую запись с палитрой
    private void writePolyPolygon()
    {
        // The record is 20 bytes plus 4 per entry: type, length, entry count, the constant 16 and
        // a trailing copy of the length. With polygonPoints null it is 20 bytes with a count of 0.
        int j = 20;
        int size = polygonPoints != null ? polygonPoints.length : 0;
        j += 4 * size;
        beginRecord( 14, j);
        writeInt( output, size ); // n
        writeInt( output, 16 );
        for( int i = 0; i < size; i++ )
        {
            writeInt( output, polygonPoints[i] );
        }
        writeInt( output, j );
    }

    // сохраняем графические объекты
    private void saveDC()
    {
        // Header-only record: just the 8 bytes of type and length, with no parameters.
        beginRecord( 33, 8 );
    }

    // восстанавливаем графические объекты
    private void restoreDC()
    {
        beginRecord( 34, 12 );
        // Pairs with the save written by reset in the constructor. finish emits it after
        // releaseObjects.
        output.writeInt( -1 );
    }

    // ресетим графические объекты
    private void reset()
    {
        // These three records follow the header in every file: a save, a window origin of (0,0)
        // and black text color.
        saveDC();
        setWindowOrigin( 0, 0 );
        setTextColor( Color.black );
    }

    // рисуем текст
    private void writeExtTextOut( int x1, int y1, int y2, int x2, int f, float wScale, float hScale, int x, int y,
                                  String str )
    {
        // A null or empty string writes no record at all, including the background-mode records
        // around the text.
        int strLen = str != null ? str.length() : 0;
        if( strLen == 0 )
        {
            return;
        }

        // Background mode 1 is set before the text record and mode 2 after it, so each non-empty
        // string produces three records.
        setBackgroundMode( 1 );

        int mode = 0; // можно еще и выравнивание, и бкшвный промежуток юзать
        int bx = 0;
        int by = 0;
        int tx = -1;
        int ty = -1;
        // Rounds the character count up to even. For "abc", strLen is 3 and strLenEven is 4, so
        // the record is 76 + 4 * 2 = 84 bytes and one zero character pads the end.
        int strLenEven = ( strLen + 1 ) / 2 * 2;
        int dxOffset = 0;
        int length = 76 + strLenEven * 2;
        // 76 is the byte offset of the string inside the record: the 8-byte prefix plus the 17
        // ints written before it.
        int stringOffset = 76;
        beginRecord( 84, length );
        // The parameters are declared y2 then x2, but drawText passes its x2 and y2 into them. The
        // rectangle therefore reaches the file as the caller's x1, y1, x2, y2.
        writeInt( output, x1 );
        writeInt( output, y1 );
        writeInt( output, y2 );
        writeInt( output, x2 );
        writeInt( output, f );
        // The scales are stored as their IEEE 754 bit patterns so each 32-bit float fits an int
        // field.
        int sx = Float.floatToIntBits( wScale );
        int sy = Float.floatToIntBits( hScale );
        writeInt( output, sx );
        writeInt( output, sy );
        writeInt( output, x );
        writeInt( output, y );
        writeInt( output, strLen );
        writeInt( output, stringOffset );
        writeInt( output, mode );
        writeInt( output, bx );
        writeInt( output, by );
        writeInt( output, tx );
        writeInt( output, ty );
        writeInt( output, dxOffset );
        int different = strLenEven - strLen;
        // пишем строку
        for( int i = 0; i < strLen; i++ )
        {
            char c = str.charAt( i );
            // Each char is one 16-bit unit, so a surrogate pair takes two units and counts twice
            // in strLen.
            writeShort( output, c );
        }
        // пишем выравнивание до четной длины
        for( int i = 0; i < different; i++ )
        {
            writeShort( output, 0 );
        }
        setBackgroundMode( 2 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] finish()
    {
        // A null buffer means finish already ran. The call then warns and returns null instead of
        // bytes.
        if( output == null )
        {
            BaseUtils.warning( "the emf was already encoded" );
            return null;
        }
        // Closing order: object cleanup, the restore that pairs with the constructor's save, then
        // the last record. That last record counts toward recordCount before it is patched.
        releaseObjects();
        restoreDC();
        writePolyPolygon();

        // The total byte length, measured after the last record, becomes the file size field.
        headerOffset = output.getLength();
        // число объектов
        frameCount = getObjectCount();
        output.setInt( headerOffset, 48 ); // размер файла
        output.setInt( recordCount, 52 ); // countofrecordsintheEMF
        output.setShort( frameCount, 56 ); // число объектов
        output.setInt( paletteSize, 68 ); // длина палитры
        // No record may be written after this point, since output becomes null.
        byte[] bytes = output.getBytes();
        output = null;
        return bytes;
    }

    private void writeInt( PdfBuffer stream, int x )
    {
        stream.writeInt( x );
    }

    private void writeShort( PdfBuffer stream, int x )
    {
        stream.writeShort( x );
    }

    // пишем цвет побайтно; при нулевом последнем байте первые три пишутся как 0xFF
    private void writeRect( PdfBuffer stream, int x1, int y1, int x2, int y2 )
    {
        // Callers pass red, green, blue and alpha, so x1, y1 and x2 receive the color channels and
        // y2 the alpha. Each value goes to PdfBuffer.write as one byte.
        if( y2 == 0 )
        {
            x1 = x2 = y1 = -1;
        }
        stream.write( x1 );
        stream.write( y1 );
        stream.write( x2 );
        stream.write( y2 );
    }

    private void writeChars( String str, int len )
    {
        // Writes the first len chars as 16-bit units with no terminator. len must not exceed
        // str.length(), and str may be null only when len is 0.
        for( int i = 0; i < len; i++ )
        {
            char c = str.charAt( i );
            writeShort( output, c );
        }
    }

    private void writePadding( int count )
    {
        // Writes count zero 16-bit units. A count of zero or less writes nothing.
        for( int i = 0; i < count; i++ )
        {
            writeShort( output, 0 );
        }
    }

    /**
     * Layout of the logical font written inside the font record: five ints, eight single bytes and
     * a 32-unit face name, 92 bytes in all. style and size are kept only for matches.
     */
    class LogFontW
    {
        int escapement = 0;
        int orientation = 0;
        int weight = 400; // FW_NORMAL
        int italic;
        int underline;
        int strikeOut;
        int outPrecision = 0; // OUT_DEFAULT_PRECIS
        int clipPrecision;
        int quality;
        int pitchAndFamily;
        int charSet;
        String faceName;
        int size;
        int style;
        int width;
        int height;

        LogFontW( String font, int typeface, int size, int angle, boolean escapementHasOrientation, boolean antialias )
        {
            faceName = font;
            style = typeface;
            this.size = size;
            // Height is stored negative. With antialias the size is divided by 15 and truncated,
            // so size 150 gives -10; otherwise it gives -150.
            if( antialias )
            {
                height = -(int)( this.size / 15d );
            }
            else
            {
                height = -this.size;
            }
            if( ( typeface & Font.BOLD ) != 0 )
            {
                weight = 700; // FW_BOLD
            }
            // Font.ITALIC is 2, so italic holds 0 or 2, underline 0 or 4 and strikeOut 0 or 8.
            // write emits each as one byte.
            italic = typeface & Font.ITALIC;
            underline = typeface & 4;
            strikeOut = typeface & 8;
            // Angles come in whole degrees and are stored in tenths, so 90 becomes 900.
            // orientation stays 0 unless the flag is set.
            escapement = angle * 10;
            if( escapementHasOrientation )
            {
                orientation = escapement;
            }
        }

        /**
         * Может проверить, ту ли надо выбрать фонту.
         * <p>
         * 
         * @param fontName имя файнта (String)
         * @param fontStyle способ исполнения (int)
         * @param fontSize размер (int)
         * @param angle угол (int)
         * @param checkOrientation проверять ли угол (ориентацию)
         * @return верно, если такой шрифт уже выбран.
         */
        boolean matches( String fontName, int fontStyle, int fontSize, int angle, boolean checkOrientation )
        {
            // Face names compare case-insensitively, and the angle is scaled the same way as in
            // the constructor. With checkOrientation, orientation must also equal escapement,
            // which holds when the font was built with the orientation flag or with angle 0.
            boolean result = faceName.equalsIgnoreCase( fontName ) && style == fontStyle && size == fontSize
                && angle * 10 == escapement;
            if( result && checkOrientation )
            {
                result = orientation == escapement;
            }
            return result;
        }

        // пишем шрифт
        void write()
        {
            writeInt( output, height );
            writeInt( output, width );
            writeInt( output, escapement );
            writeInt( output, orientation );
            writeInt( output, weight );
            output.write( italic );
            output.write( underline );
            output.write( strikeOut );
            output.write( outPrecision );
            output.write( clipPrecision );
            output.write( quality );
            output.write( pitchAndFamily );
            output.write( charSet );
            // Names of up to 32 characters fill exactly 64 bytes together with the zero padding.
            int len = faceName != null ? faceName.length() : 0;
            writeChars( faceName, len );
            writePadding( 32 - len );
        }
    }

    // пишем битмап
    private void writeBitmap( Object src, int bpp, int csize, int cf, int sw, int sh, byte[] compressed, int offset,
                              int dx, int dy, int dw, int dh, int clipX, int clipY, int clipWidth, int clipHeight,
                              boolean mapAlpha, Color bKgrnd )
    {
        int paletteOffset = 0;
        int bitmapOffset = 0;
        int widthSrc = 0;
        int heightSrc = 0;
        // Position of the length field: beginRecord writes the type first, so the length sits 4
        // bytes past the current end. It is written as 0 now and patched once the bitmap size is
        // known.
        int offBmiSrc = output.getLength() + 4;
        beginRecord( 81, 0 );
        // Clip and destination origin are divided by 15 and truncated, so 149 becomes 9. dw and dh
        // below are written undivided.
        writeInt( output, (int)( clipX / 15d ) );
        writeInt( output, (int)( clipY / 15d ) );
        writeInt( output, (int)( clipWidth / 15d ) );
        writeInt( output, (int)( clipHeight / 15d ) );
        writeInt( output, (int)( dx / 15d ) );
        writeInt( output, (int)( dy / 15d ) );
        writeInt( output, widthSrc );
        writeInt( output, heightSrc );
        writeInt( output, csize );
        writeInt( output, cf );
        writeInt( output, 0x00000050 );
        // Info size of 40 plus any compressed bytes; with compressed null it is 40.
        int size = 40 + ( compressed != null ? compressed.length : 0 );
        writeInt( output, size );
        writeInt( output, 0x00000078 );
        // Placeholder for the size returned by writeBitmapRecord, patched after the pixel data is
        // written.
        int offBits = output.getLength();
        writeInt( output, 0 );
        writeInt( output, sh );
        writeInt( output, sw );
        writeInt( output, dw );
        writeInt( output, dh );

        // writeBitmapRecord appends the pixel data after the fields above and returns the size
        // that the placeholders need.
        int implsize = WmfWriter.writeBitmapRecord( output, csize, cf, bpp, paletteOffset, bitmapOffset, offset,
                                                    compressed, src, mapAlpha, 0, null );
        // Возвращаемся к полю размера записи.
        output.setInt( implsize, offBits );
        // Record length is implsize + size + 80. For example, implsize 1000 with no compressed
        // data gives 1120.
        output.setInt( implsize + size + 80, offBmiSrc );
        // Bounds use the undivided destination corners.
        updateBounds( dx, dy );
        updateBounds( dx + dw, dy + dh );
    }

    private void writeBitmapWithPalette( Object src, int bpp, int csize, int cf, int sw, int sh, byte[] compressed,
                                         int offset, int dx, int dy, int dw, int dh, int clipX, int clipY,
                                         int clipWidth, int clipHeight, boolean mapAlpha, ColorModel cm,
                                         int paletteOffset, int paletteSize, int bitmapOffset, Color bKgrnd )
    {
        int startX = 0;
        int startY = 0;
        int widthSrc = 0;
        int heightSrc = 0;
        // As in writeBitmap, this is the position of the record's length field, which is patched
        // at the end.
        int size = output.getLength() + 4;
        beginRecord( 114, 0 );
        writeInt( output, (int)( clipX / 15d ) );
        writeInt( output, (int)( clipY / 15d ) );
        writeInt( output, (int)( clipWidth / 15d ) );
        writeInt( output, (int)( clipHeight / 15d ) );
        writeInt( output, (int)( dx / 15d ) );
        writeInt( output, (int)( dy / 15d ) );
        writeInt( output, dw );
        writeInt( output, dh );
        // Four single bytes: two zeros, then paletteSize and bitmapOffset. drawImage passes 255
        // and 1.
        output.write( (int)0 );
        output.write( (int)0 );
        output.write( paletteSize );
        output.write( bitmapOffset );
        writeInt( output, widthSrc );
        writeInt( output, heightSrc );
        // TRANSFORMATION.
        writeInt( output, Float.floatToIntBits( 1 ) ); // M11
        writeInt( output, Float.floatToIntBits( 0 ) );
        writeInt( output, Float.floatToIntBits( 0 ) );
        writeInt( output, Float.floatToIntBits( 1 ) ); // M22
        writeInt( output, Float.floatToIntBits( 0 ) );
        writeInt( output, Float.floatToIntBits( 0 ) );
        output.write( (int)0 );
        output.write( (int)0 );
        output.write( (int)0 );
        output.write( (int)0 );
        writeInt( output, sh );
        writeInt( output, 108 );

        // 40 plus the compressed byte count, written both as a size and, plus 108, as an offset.
        int bmiLength = 40 + ( compressed != null ? compressed.length : 0 );
        writeInt( output, bmiLength );
        writeInt( output, 108 + bmiLength );
        int offBits = output.getLength();
        writeInt( output, 0 );
        writeInt( output, csize );
        writeInt( output, cf );
        // Unlike writeBitmap, this call passes the caller's paletteOffset and color model. It
        // passes 0, 0 where writeBitmap passes its palette and bitmap offsets.
        int implsize = WmfWriter.writeBitmapRecord( output, csize, cf, bpp, startX, startY, offset, compressed, src,
                                                    mapAlpha, paletteOffset, cm );
        // Возвращаемся к полю размера записи.
        output.setInt( implsize, offBits );
        // Record length is implsize + bmiLength + 108. With compressed null and implsize 1000,
        // that is 1148.
        output.setInt( implsize + bmiLength + 108, size );
        updateBounds( dx, dy );
        updateBounds( dx + dw, dy + dh );
    }

    /**
     * Ids 1, 2 and 3 create font, pen and brush objects. Any other id logs a warning and returns
     * null without init, type or handle being set. init copies the current drawing state, so each
     * object describes the state at its creation.
     */
    @Override
    MFObj createObject( int id, int n )
    {
        MFObj mfObj = null;
        switch( id )
        {
            case 1:
                mfObj = new EMFFontObj();
                break;
            case 2:
                mfObj = new EMFPenObj();
                break;
            case 3:
                mfObj = new EMFBrushObj();
                break;
            default:
                BaseUtils.warning( "unknown type of gdi objects " + id );
                return mfObj;
        }
        mfObj.init();
        mfObj.type = id;
        mfObj.handle = n;
        return mfObj;
    }

    @Override
    void selectObject( int index )
    {
        // 12-byte record with the object index as its only parameter. deleteObject uses the same
        // layout with its own type.
        writeRecordWithInt( 37, index );
    }

    @Override
    void deleteObject( int index )
    {
        writeRecordWithInt( 40, index );
    }

    @Override
    void setTextColor( Color color )
    {
        // A fully transparent color is written as 0xFF, 0xFF, 0xFF, 0 whatever its RGB, because
        // writeRect replaces the channels when alpha is zero.
        beginRecord( 24, 12 );
        writeRect( output, color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() );
    }

    @Override
    void drawText( int x1, int y1, int x2, int y2, int textMode, float xscale, float yscale, int x, int y, String text )
    {
        // Bounds take the undivided position, while the record gets it divided by 15 and
        // truncated: x = 150 becomes 10.
        updateBounds( x, y );
        writeExtTextOut( x1, y1, x2, y2, textMode, xscale, yscale, (int)( x / 15d ), (int)( y / 15d ), text );
    }

    @Override
    void drawImage( Object src, int bpp, int csize, int cf, int sw, int sh, byte[] compressed, int offset, int dx,
                    int dy, int dw, int dh, int clipX, int clipY, int clipWidth, int clipHeight, boolean premultiplied,
                    boolean mapAlpha, ColorModel cm, boolean supportsAlpha, Color bKgrnd )
    {
        // cm is dereferenced only when supportsAlpha is true, so it may be null otherwise.
        // Translucent images take the palette variant with palette size 255 and bitmap offset 1.
        if( supportsAlpha && cm.getTransparency() == Transparency.TRANSLUCENT )
        {
            writeBitmapWithPalette( src, bpp, csize, cf, sw, sh, compressed, offset, dx, dy, dw, dh, clipX, clipY,
                                    clipWidth, clipHeight, mapAlpha, cm, 0, 255, 1, bKgrnd );
        }
        else
        {
            writeBitmap( src, bpp, csize, cf, sw, sh, compressed, offset, dx, dy, dw, dh, clipX, clipY, clipWidth,
                         clipHeight, mapAlpha, bKgrnd );
        }
    }

    // записываем запись с одним параметром
    private void writeRecordWithInt( int recordid, int x )
    {
        beginRecord( recordid, 12 );
        writeInt( output, x );
    }

    // записываем запись с двумя параметрами
    private void writeRecordWithPoint( int recordid, int x1, int x2 )
    {
        // 16 bytes: the 8-byte prefix plus two ints.
        beginRecord( recordid, 16 );
        writeInt( output, x1 );
        writeInt( output, x2 );
    }

    // пишем четыре числа
    private void writeRecordWithRect( int x, int y, int w, int h )
    {
        // Writes no prefix. Callers call beginRecord first and count these 16 bytes in its length.
        writeInt( output, x );
        writeInt( output, y );
        writeInt( output, w );
        writeInt( output, h );
    }

    // перемещаем текущую позицию
    @Override
    void moveTo( float x, float y )
    {
        // The cast truncates before multiplying, so x = 2.6 widens the bounds to 30 while the
        // record gets Math.round, which is 3.
        updateBounds( (int)x * (int)15, (int)y * (int)15 );
        writeRecordWithPoint( 27, Math.round( x ), Math.round( y ) );
    }

    // рисуем линию
    @Override
    void lineTo( float x, float y )
    {
        updateBounds( (int)x * (int)15, (int)y * (int)15 );
        // Same split as moveTo: truncated and scaled by 15 for bounds, rounded for the record.
        writeRecordWithPoint( 54, Math.round( x ), Math.round( y ) );
    }

    // кривая Безье
    @Override
    void bezierTo( float x1, float y1, float x2, float y2, float x3, float y3 )
    {
        int[] x = { Math.round( x1 ), Math.round( x2 ), Math.round( x3 ) };
        int[] y = { Math.round( y1 ), Math.round( y2 ), Math.round( y3 ) };
        // Three rounded points give a 28 + 3 * 8 = 52-byte record.
        writePolyRecord( 5, 3, x, y );
    }

    private void writePolyRecord( int recordType, int count, int[] x, int[] y )
    {
        // Sentinels for the bounding-box scan. With count 0, the box is written as 100000, 100000,
        // -100000, -100000.
        int minX = 100000;
        int minY = 100000;
        int maxX = -100000;
        int maxY = -100000;
        for( int j = 0; j < count; j++ )
        {
            if( x[j] > maxX )
            {
                maxX = x[j];
            }
            if( x[j] < minX )
            {
                minX = x[j];
            }
            if( y[j] > maxY )
            {
                maxY = y[j];
            }
            if( y[j] < minY )
            {
                minY = y[j];
            }
        }
        // The box is scaled by 15 into the undivided units before widening the tracked bounds.
        updateBounds( minX * (int)15, minY * (int)15 );
        updateBounds( maxX * (int)15, maxY * (int)15 );
        // The 28 bytes are the prefix, the 16-byte box and the count; each point adds 8.
        int totalSize = 28 + count * 8;
        beginRecord( recordType, totalSize );
        writeRecordWithRect( minX, minY, maxX, maxY );
        // пишем число точек
        writeInt( output, count );
        for( int i = 0; i < count; i++ )
        {
            writeInt( output, x[i] );
            writeInt( output, y[i] );
        }
    }

    /**
     * @return ширина страницы
     */
    public int getPageWidth()
    {
        return pageWidth;
    }

    /**
     * @return высота страницы
     */
    public int getPageHeight()
    {
        return pageHeight;
    }

    @Override
    void strokePath()
    {
        // 24 bytes: the prefix plus a box of four zeros. fillPath writes the same layout with type
        // 62.
        beginRecord( 64, 24 );
        int x = 0;
        int y = x;
        int w = x;
        int h = x;
        writeRecordWithRect( x, y, w, h );
    }

    @Override
    void fillPath()
    {
        beginRecord( 62, 24 );
        writeRecordWithRect( 0, 0, 0, 0 );
    }

    @Override
    void setTextAntialias( boolean state )
    {
        beginRecord( 67, 12 );
        // Value 5 when antialiasing is on, 1 when it is off.
        int value = state ? 0x05 : 0x01;
        writeInt( output, value );
    }

    /**
     * Пишет градиентную заливку по вершинам и индексам.
     * 
     * @param rect область заливки
     * @param vertexCount число вершин
     * @param meshCount число элементов, ожидается meshCount * 3 индексов
     * @param mode режим заливки
     * @param x координаты x вершин
     * @param y координаты y вершин
     * @param colors цвета вершин
     * @param indices индексы вершин
     */
    public void gradientFill( Rectangle rect, int vertexCount, int meshCount, int mode, int[] x, int[] y,
                              Color[] colors, int[] indices )
    {
        // All three arrays must hold vertexCount entries. Otherwise a RuntimeException reports all
        // four lengths and nothing is written.
        if( x.length == vertexCount && y.length == vertexCount && colors.length == vertexCount )
        {
            if( indices.length != meshCount * 3 )
            {
                // The record length below uses indices.length, so if writing continues, the length
                // matches the indices actually given.
                BaseUtils.error( "invalid length of index array = " + indices.length + " erwartet: " + meshCount * 3 );
            }
            // Nine ints of fixed fields, then 16 bytes per vertex and 4 per index. 3 vertices and
            // 1 triangle give (9 + 12 + 3) * 4 = 96 bytes.
            beginRecord( 118, ( 9 + vertexCount * 4 + indices.length ) * 4 );
            writeInt( output, rect.x );
            writeInt( output, rect.y );
            // Right and bottom use three times width and height, so rect (10, 20, 5, 4) is written
            // as 10, 20, 25, 32.
            writeInt( output, rect.x + rect.width * 3 );
            writeInt( output, rect.y + rect.height * 3 );
            writeInt( output, vertexCount );
            writeInt( output, meshCount );
            writeInt( output, mode );
            for( int i = 0; i < vertexCount; i++ )
            {
                writeInt( output, x[i] );
                writeInt( output, y[i] );
                // Each 8-bit channel is shifted into the high byte of a 16-bit value, so 255
                // becomes 0xFF00.
                writeShort( output, colors[i].getRed() << 8 );
                writeShort( output, colors[i].getGreen() << 8 );
                writeShort( output, colors[i].getBlue() << 8 );
                writeShort( output, colors[i].getAlpha() << 8 );
            }
            for( int i = 0; i < indices.length; i++ )
            {
                writeInt( output, indices[i] );
            }
            return;
        }
        throw new RuntimeException( "vertexCount=" + vertexCount + " x.length=" + x.length + " y.length=" + y.length
            + " colors.length=" + colors.length );
    }

    /**
     * Устанавливаем режим заливки полигонов.
     * 
     * @param isAntialias true - значение 2, иначе 1
     */
    public void setMapMode( boolean isAntialias )
    {
        writeRecordWithInt( 19, isAntialias ? 2 : 1 );
    }

    class EMFPenObj
        extends MFObj
    {

        Color color;
        Paint paint;
        int lineWidth;
        int join;
        int penStyle;
        Stroke stroke;
        boolean modified = false;
        int dashCount;
        float[] dashArray = null;

        /**
         * Оживляем перо
         * <p>
         * Протаскиваем значения.
         */
        @Override
        void init()
        {
            color = state.color;
            lineWidth = state.lineWidth;
            penStyle = state.penStyle;
            paint = state.paint;
            stroke = state.stroke;
            // A BasicStroke with a non-empty dash array forces style 7 on both this object and the
            // shared state. Later pens and matches calls therefore see the changed state.penStyle.
            if( stroke != null && stroke instanceof BasicStroke )
            {
                dashArray = ( (BasicStroke)stroke ).getDashArray();
                dashCount = dashArray != null ? dashArray.length : 0;
                if( dashCount > 0 )
                {
                    // пунктирная линия
                    penStyle = 7;
                    state.penStyle |= 7;
                }
            }
        }

        // записываем перо
        @Override
        void write()
        {
            if( !modified )
            {
            }
            // A solid pen still reserves one dash slot, written as 0, so the record is (13 + 1) *
            // 4 = 56 bytes. Two dashes give 60.
            int dashNum = dashCount != 0 ? dashCount : 1;
            beginRecord( 95, ( 13 + dashNum ) * 4 );
            writeInt( output, handle ); // ihPen(8)
            writeInt( output, 0 ); // offBmi(12)
            writeInt( output, 0 ); // cbBmi(16)
            writeInt( output, 0 ); // offBits(20)
            writeInt( output, 0 ); // cbBits(24)
            // The style written comes from the shared state at write time, not from the field
            // captured in init.
            int penStyle = state.penStyle;
            writeInt( output, penStyle ); // pen(28)
            writeInt( output, lineWidth ); // widthPen(32)
            writeInt( output, 0 ); // brushStyle(36)
            writeRect( output, color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() );
            // hatch
            writeInt( output, 0 );
            // dashNumber
            writeInt( output, dashCount );
            // dashNum 0
            if( dashCount == 0 )
            {
                writeInt( output, 0 );
            }
            else
            {
                for( int i = 0; i < dashCount; i++ )
                {
                    // Dash lengths are truncated to int, so 2.5 is written as 2.
                    writeInt( output, (int)dashArray[i] );
                }
            }
        }

        // проверяем необходимость создания нового объекта
        @Override
        boolean matches()
        {
            // Both paint and stroke must match for the existing pen to be reused.
            return isSamePaint( paint, state.paint, color, state.color )
                && isSameStroke( stroke, state.stroke, lineWidth, state.lineWidth, join, state.lineJoin, penStyle,
                                 state.penStyle );
        }
    }

    // пишем текстуру
    private void writeTexturePaint( TexturePaint tp, int handle, int offBits, int bitsCount )
    {
        int infoLength = 40;
        Image image = tp.getImage();
        // The cast requires the texture image to be a BufferedImage.
        BufferedImage bufImage = (BufferedImage)image;
        Rectangle2D rec = tp.getAnchorRect();
        int srcWidth = bufImage.getWidth();
        int srcHeight = bufImage.getHeight();
        int destWidth = (int)rec.getWidth();
        int destHeight = (int)rec.getHeight();
        // When the anchor rectangle differs from the image size, the image is scaled to it. An 8x8
        // image with a 16x16 anchor yields 256 pixels to read.
        if( srcWidth != destWidth || srcHeight != destHeight )
        {
            image = bufImage.getScaledInstance( destWidth, destHeight, Image.SCALE_DEFAULT );
            srcWidth = destWidth;
            srcHeight = destHeight;
        }
        int x = 0;
        int y = 0;
        int area = srcWidth * srcHeight;
        Object[] wrapper = new Object[1];
        // readPixels places the pixel array in wrapper[0] and returns its color model, whose pixel
        // size sets bpp.
        ColorModel innerCM = readPixels( wrapper, area, image, x, y, srcWidth, srcHeight );
        Object src = wrapper[0];
        int bpp = innerCM.getPixelSize();
        // Writes the header size field, the info length 40 and the offset of the pixel bits, then
        // a placeholder for the bits' size.
        writeInt( output, bitsCount );
        writeInt( output, infoLength );
        writeInt( output, infoLength + bitsCount );
        int bmiBitsLength = output.getLength();
        writeInt( output, 0 );
        int implsize = WmfWriter.writeBitmapRecord( output, srcWidth, srcHeight, bpp, 0, 0, 0, null, src, false, 0,
                                                    null );
        // The caller's offBits is the position of the record length, which becomes implsize + 40 +
        // bitsCount.
        output.setInt( implsize, bmiBitsLength );
        output.setInt( implsize + infoLength + bitsCount, offBits );
    }

    class EMFBrushObj
        extends MFObj
    {
        int brushStyle;
        int hatch;
        Color brushColor;
        Paint pattern;

        // протаскиваем значения из странички
        @Override
        void init()
        {
            brushColor = state.color;
            brushStyle = state.brushStyle;
            hatch = state.hatch;
            pattern = state.paint;
        }

        // пишем кисть
        @Override
        void write()
        {
            // A TexturePaint becomes a pattern record whose length is patched by
            // writeTexturePaint. Any other paint is dropped from the shared state, and a solid
            // brush is written from the captured color.
            if( pattern != null )
            {
                if( pattern instanceof TexturePaint )
                {
                    // Position of the length field, passed on as offBits for the final patch.
                    int offset = output.getLength() + 4;
                    beginRecord( 94, 0 );
                    writeInt( output, handle );
                    writeInt( output, 0 );
                    int oS = 32;
                    writeTexturePaint( (TexturePaint)pattern, handle, offset, oS );
                    return;
                }
                else
                {
                    // Clearing state.paint changes what later matches calls compare against.
                    state.paint = null;
                }
            }

            // 24 bytes: prefix, handle, style, four color bytes and hatch.
            beginRecord( 39, 24 );
            writeInt( output, handle );
            writeInt( output, brushStyle );
            writeRect( output, brushColor.getRed(), brushColor.getGreen(), brushColor.getBlue(), brushColor.getAlpha() );
            writeInt( output, hatch );
        }

        // проверяем, нужно ли пилить
        @Override
        boolean matches()
        {
            // Hatch and style must both equal the state before paint and color are compared.
            return hatch != state.hatch || brushStyle != state.brushStyle ? false
                : isSamePaint( pattern, state.paint, brushColor, state.color );
        }
    }

    class EMFFontObj
        extends MFObj
    {
        LogFontW logFont;
        String faceName;
        String fullName;
        int fontHeight;
        int fontWidth;
        int fontEscapement;
        int fontOrientation;

        int fontWeight;
        int fontItalic;
        /**
         * Ten values written as single bytes after the six ints in write.
         */
        int[] panose = new int[] { 1, 1, 1, 1, 1, 1, 0, 0, 0, 0 };
        int fontCharSet = 0;
        Color fontColor;

        @Override
        void init()
        {
            fontColor = state.color;
            String family = state.font.getFamily();
            // The font's family, style and size, plus the state's angle, orientation flag and
            // antialias setting, build the logical font.
            logFont = new LogFontW( family, state.font.getStyle(), state.font.getSize(), state.angle,
                                    state.useOrientation, state.antialias );
        }

        @Override
        void write()
        {
            // 332 bytes in all: 8 prefix, 4 handle, 92 logical font, 128 for the 64-unit face
            // name, 64 for the 32-unit full name, 24 for six ints, 10 panose bytes and one 2-byte
            // pad.
            beginRecord( 82, 320 + 12 );
            writeInt( output, handle );
            logFont.write();
            // A null name writes no characters, so its whole field is zero padding.
            int faceLength = faceName != null ? faceName.length() : 0;
            int fullLength = fullName != null ? fullName.length() : 0;
            writeChars( faceName, faceLength );
            writePadding( 64 - faceLength );
            writeChars( fullName, fullLength );
            writePadding( 32 - fullLength );
            writeInt( output, fontHeight );
            writeInt( output, fontWidth );
            writeInt( output, fontEscapement );
            writeInt( output, fontOrientation );
            writeInt( output, fontWeight );
            writeInt( output, fontItalic );
            for( int i = 0; i < 10; i++ )
            {
                output.write( panose[i] );
            }
            writePadding( 1 );
        }

        @Override
        boolean matches()
        {
            // Orientation is checked only when the state's useOrientation flag is set.
            return logFont.matches( state.font.getFamily(), state.font.getStyle(), state.font.getSize(), state.angle,
                                    state.useOrientation );
        }
    }

    // устанавливаем режим фона
    private void setBackgroundMode( int mode )
    {
        // 12-byte record. writeExtTextOut sets mode 1 before text and mode 2 after it.
        writeRecordWithInt( 18, mode );
    }

    // устанавливаем трансформацию
    @Override
    void setTransform( double[] toTransform )
    {
        // 32 bytes hold the prefix plus exactly six floats, so the array needs six entries for the
        // length to be right.
        beginRecord( 35, 32 );
        for( int i = 0; i < toTransform.length; i++ )
        {
            // Each double is narrowed to float and stored as its bit pattern.
            float progonica = (float)toTransform[i];
            int j = Float.floatToIntBits( progonica );
            writeInt( output, j );
        }
    }

    // записываем трансформацию 1:1
    public void writeIdentityTransform()
    {
        // Elements 0 and 3 are 1 and the rest are 0, giving 1, 0, 0, 1, 0, 0.
        double[] xform = new double[6];
        xform[3] = 1;
        xform[0] = 1;
        xform[5] = 0;
        xform[4] = 0;
        xform[2] = 0;
        xform[1] = 0;
        setTransform( xform );
    }

    private void setWindowOrigin( int x, int y )
    {
        // 16 bytes: the prefix plus x and y.
        beginRecord( 10, 16 );
        writeInt( output, x );
        writeInt( output, y );
    }

    // открываем путь
    // записываем заголовок w_0x3b
    @Override
    void beginPath()
    {
        // Header-only 8-byte record. endPath writes the matching type 60.
        beginRecord( 59, 8 );
    }

    // закрываем путь
    // записываем хвост w_0x3c
    @Override
    void endPath()
    {
        beginRecord( 60, 8 );
    }

    /**
     * Расширяет границы текущего рисунка до заданной точки.
     * 
     * @param x координата x
     * @param y координата y
     */
    private void updateBounds( int x, int y )
    {
        // Each axis is checked on its own, so one point can widen the minimum on one axis and the
        // maximum on the other.
        if( minX > x )
        {
            minX = x;
        }
        if( maxX < x )
        {
            maxX = x;
        }
        if( minY > y )
        {
            minY = y;
        }
        if( maxY < y )
        {
            maxY = y;
        }
    }

}
