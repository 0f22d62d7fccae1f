package com.inet.report.encode;

import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

/**
 * Class to create an EMF file (Enhanced Metafile Format) from a Java 2d graphics.
 */
public class LayoutRunner extends MetafileEncoder {

  MemoryStream stream;

  private int minX;
  private int maxX;
  private int minY;
  private int maxY;
  private int boundsLeft; // Bounds rectangle (logical units)
  private int boundsRight;
  private int boundsTop;
  private int boundsBottom;
  private int deviceLeft; // Reference device measurement structure (0.01 mm units)
  private int deviceRight;
  private int deviceTop;
  private int deviceBottom;
  private int fileSize;
  private int recordCount;
  private int handleCount;
  /**
   * Twenty characters, written right after the fixed header at offset 108, with no terminating
   * zero.
   */
  private int descriptionLength = ("Demo Metafile Maker ").length(); // Size of description string in WCHARs, including the
  // null terminating character
  private int headerSize = 108;
  private int pixelFormatSize;
  private int reserved1;
  private int reserved2;
  private int reserved3;
  private int[] handleTable;

  private int pageWidth = 1024 - 420 - 17;
  private int pageHeight = 768 - 245 - 17;

  /**
   * Creates a emf encoder.
   *
   * @param pageWidth page width / 15 is the suggested conversion
   * @param pageHeight page height / 15 is the suggested conversion
   * @param scaleStrokes false to disable stroke width
   */
  public LayoutRunner( int pageWidth, int pageHeight, boolean scaleStrokes ) {
    this.pageWidth = pageWidth;
    this.pageHeight = pageHeight;
    stream = new MemoryStream();
    // The header must be the first bytes in the stream, because encode patches it at fixed
    // offsets.
    writeFileHeader();
    writeInitialState();
    // setColor in writeInitialState has already written a record before super.init runs.
    super.init();
    super.setScaleStrokes( scaleStrokes );
  }

  /**
   * write emf record header
   *
   * @param type type
   * @param size size
   */
  private void writeRecordHeader( int type, int size ) {
    // Every record must be started here so recordCount matches the records in the stream. size is
    // the full record length in bytes, including these 8 header bytes.
    writeInt( stream, type );
    writeInt( stream, size );
    recordCount++;
  }

  /**
   * This text defines an EMR_HEADER record. See MS records documentaion for further details
   */
  private void writeFileHeader() {
    boundsLeft = 0;
    boundsTop = 0;
    boundsRight = boundsLeft + (int)(pageWidth / 15.);
    boundsBottom = boundsTop + (int)(pageHeight / 15.);

    boundsRight = 0;
    boundsBottom = 0;

    // boundsLeft and boundsTop are zero, so deviceLeft and deviceTop are always zero.
    deviceLeft = (int)(boundsLeft * 0.2646484375 * 100);
    deviceTop = (int)(boundsTop * 0.2643229166666667 * 100);
    // pageWidth * 127 / 72 is integer math and truncates before the double factors apply. For
    // pageWidth 9000 it gives 15875, which scales to 15878. A pageWidth above about 16.9 million
    // overflows the product.
    deviceRight = deviceLeft + (int)(pageWidth * 127 / 72 * 15.00369094488189 / 15.);
    deviceBottom = deviceTop + (int)(pageHeight * 127 / 72 * 15.00369094488189 / 15.);

    // 0x6c is the 108-byte fixed header. With 20 description characters at 2 bytes each, the
    // record is 108 + 40 = 148 bytes.
    writeRecordHeader( 0x00000001, 0x0000006c + descriptionLength * 2 );

    writeInt( stream, boundsLeft ); // Bounds rectangle
    writeInt( stream, boundsTop );
    writeInt( stream, boundsRight );
    writeInt( stream, boundsBottom );
    writeInt( stream, deviceLeft ); // Reference device measurement structure (0.01 mm units)
    writeInt( stream, deviceTop );
    writeInt( stream, deviceRight );
    writeInt( stream, deviceBottom );
    writeInt( stream, 0x464d4520 ); // signature: ' EMF'
    writeInt( stream, 0x00010000 ); // nVersion

    // file size, replaced on encode
    writeInt( stream, fileSize );

    // The number of records in the enhanced metafile.
    writeInt( stream, recordCount );

    // The number of handles in the handle table. Handle index zero is reserved
    writeShort( stream, handleCount );

    // reserved
    writeShort( stream, 0 );

    // The size of the array pointed to by the offDescription field.
    // This is counted in WCHAR, so for Unicode enhanced metafiles, nDescription and cchDescription are identical.
    writeInt( stream, descriptionLength );

    // Offset to the array containing an optional null-terminated Unicode string
    // that describes the application that created the enhanced metafile, and
    // the picture it contains.
    writeInt( stream, headerSize );

    // The number of color palette entries.
    writeInt( stream, pixelFormatSize );

    writeInt( stream, 1024 ); // w pixel
    writeInt( stream, 768 ); // h pixel

    writeInt( stream, 0x10f ); // w mm
    writeInt( stream, 0xcb ); // h mm

    // Three zero ints at offsets 88 to 99 keep the micrometer size at offsets 100 and 104 and the
    // description at 108.
    writeInt( stream, reserved1 );

    writeInt( stream, reserved2 );
    writeInt( stream, reserved3 );
    writeInt( stream, 0x10F * 1000 ); // w micrometers
    writeInt( stream, 0xcb * 1000 ); // h micrometers

    writeChars( "Demo Metafile Maker ", "Demo Metafile Maker ".length() );
  }

  /**
   * This text defines an EMR_EOF record. See MS records documentaion for further details
   */
  private void writeHandleTable() {
    // pointer to a list of handles
    int handleCount = handleTable != null ? handleTable.length : 0;
    // 8 header bytes plus the count, offset and trailing size ints. With no handle table the
    // record is 20 bytes; with 3 entries it is 32.
    int size = 8 + 12 + handleCount * 4;
    // encode writes this last, and nothing may follow it.
    writeRecordHeader( 14, size );

    writeInt( stream, handleCount );

    // pointer to a list of handles
    writeInt( stream, 0x10 );

    for( int i = 0; i < handleCount; i++ ) {
      writeInt( stream, handleTable[i] );
    }

    // offset to END OF HANDLE TABLE
    writeInt( stream, size );
  }

  /**
   * This text defines an EMR_SAVEDC record. See MS records documentaion for further details
   */
  private void writeSaveDC() {
    // This manager is used to store important
    // information By using the SaveDC method
    // a new underlying device context is
    // created and made current.
    writeRecordHeader( 0x21, 8 ); // Ermrsavedc : Typedef struct { // SaveDC 8 }
  }

  /**
   * This text defines an EMR_RESTOREDC record. See MS records documentaion for further details
   */
  private void writeRestoreDC() {

    // -1 restores the most recently saved state.
    int iReloredDC = -1;
    writeRecordHeader( 0x22, 0xc );
    stream.writeInverseInt( iReloredDC );
  }

  /**
   * Writes the initial state of the device context.
   */
  private void writeInitialState() {
    // Saved here and restored by writeRestoreDC during encode, so the drawing sits inside one save
    // and restore pair.
    writeSaveDC();
    writeWindowOrigin( 0, 0 );
    // not-so-certain state assumptions:
    setColor( Color.black );
  }

  /**
   * This text defines an EMRTEXT.
   * Drawing of the text depends on the iGraphicsMode mode of the enhanced metafile device context in the following ways:
   * <p>
   * If the mode is GM_COMPATIBLE, you can limit the text to the clipping rectangle by setting pEmrText.rcl to a valid
   * rectangle. This is a compatibility mode in which you can limit the text to the clipping rectangle.
   * <p>
   * If the mode is GM_ADVANCED, disregard rcl because the ETO_CLIPPED constant is ignored.
   *
   * @param left clip rectangle
   * @param top clip rectangle
   * @param width clip rectangle
   * @param height clip rectangle
   * @param iCharacters graphics mode
   * @param align1 first scale value
   * @param align2 second scale value
   * @param x reference point
   * @param y reference point
   * @param sLpString the text
   */
  private void drawTextRecord2( int left, int top, int width, int height, int iCharacters, float align1, float align2,
                                int x, int y, String sLpString ) {
    int DX = 0;
    int DY = 0;
    // Null or empty text writes nothing, not even the background mode records.
    int c = sLpString != null ? sLpString.length() : 0;
    if( c == 0 ) {
      return;
    }
    // Text is drawn with background mode 1, and mode 2 is set again afterwards. Each is its own
    // record and counts toward the record total.
    writeBkMode( 1 );
    int s = 0;
    // Rounds the character count up to even, so the string bytes are a multiple of 4. Five
    // characters give 6 slots, 12 bytes and one zero short of padding.
    int iStrLenUnicode = (c + 1) / 2 * 2; // must be even

    // 76 is the fixed part of the record, which is also where the string starts. For 5 characters
    // the record is 76 + 12 = 88 bytes.
    int iLength = 76 + iStrLenUnicode * 2;

    writeRecordHeader( 0x54, iLength );

    writeInt( stream, left ); // rcl (clip rectangle) in logical coordinates
    writeInt( stream, top );
    writeInt( stream, width );
    writeInt( stream, height );

    writeInt( stream, iCharacters );

    // align1 is written first and align2 second, as raw float bits, whatever the local names say.
    int iFloatY = Float.floatToIntBits( align1 );
    int iFloatX = Float.floatToIntBits( align2 );

    // For valid type and size information, see EMRTEXT Object
    writeInt( stream, iFloatY );
    writeInt( stream, iFloatX );

    writeInt( stream, x );
    writeInt( stream, y );

    // The real character count, not the padded one.
    writeInt( stream, c );

    // offset to the string
    int offString = 76;
    writeInt( stream, offString );

    writeInt( stream, DX );
    writeInt( stream, DY );

    // reserved
    writeInt( stream, 0 );
    writeInt( stream, -1 );
    writeInt( stream, -1 );

    // offset to the dx values
    writeInt( stream, s );

    //a pointer to the text to be written.
    for( int i = 0; i < c; i++ ) {
      char ch = sLpString.charAt( i );
      writeShort( stream, ch );
    }
    // padding
    for( int i = 0; i < iStrLenUnicode - c; i++ ) {
      writeShort( stream, 0 );
    }

    writeBkMode( 2 );
  }

  /**
   * Finishes the metafile and returns its bytes.
   */
  @Override
  public byte[] encode() {
    // Each instance encodes once. Afterwards the stream is null, a second call warns and returns
    // null, and any further drawing call fails.
    if( stream == null ) {
      BaseUtils.warning( "the emf was already encoded" );
      return null;
    }
    resetState();
    writeRestoreDC();

    writeHandleTable();

    // Read only after the end-of-file record is written, so the size covers every record.
    fileSize = stream.size();
    // Taken after all drawing has finished, so it counts every object handle handed out.
    handleCount = getObjectCount();

    // The offsets follow the header written in writeFileHeader, which starts at byte 0: file size
    // at 0x30, record count at 0x34, the 16-bit handle count at 0x38 and palette entries at 0x44.
    // Adding or reordering header fields moves all of these.
    stream.replaceDWord( fileSize, 0x30 );
    stream.replaceDWord( recordCount, 0x34 );
    stream.replaceWord( handleCount, 0x38 );
    stream.replaceDWord( pixelFormatSize, 0x44 );

    byte[] bytes = stream.toByteArray();
    stream = null;
    return bytes;
  }

  //=========================

  private void writeInt( MemoryStream stream, int int1 ) {
    // All ints and shorts go through these two helpers, so every field uses the same byte order.
    stream.writeInverseInt( int1 );
  }

  private void writeShort( MemoryStream stream, int int1 ) {
    stream.writeInversShort( int1 );
  }

  /**
   * A zero flags byte replaces all three channels with -1. Otherwise the alpha goes unchanged into
   * the fourth byte after red, green and blue.
   */
  private void writeColor( MemoryStream stream, int red, int green, int blue, int flags ) {
    if( flags == 0 ) {
      red = -1;
      green = -1;
      blue = -1;
    }
    stream.write( red );
    stream.write( green );
    stream.write( blue );
    stream.write( flags );
  }

  /**
   * c must not exceed the string length. With c 0, a null string is never read.
   */
  private void writeChars( String chars, int c ) {
    for( int i = 0; i < c; i++ ) {
      char ch = chars.charAt( i );
      writeShort( stream, ch );
    }
  }

  private void writePadding( int padding ) {
    for( int i = 0; i < padding; i++ ) {
      writeShort( stream, 0 );
    }
  }

  /**
   * Font descriptor for emf files.
   */
  class FontDescriptor {

    private int height;
    private int size;
    private int width;
    private int escapement = 0;
    private int orientation = 0;
    private int weight = 400;
    private int italic;
    private int underline;
    private int strikeOut;
    private int codePage = 0;
    private int outPrecision;
    private int clipPrecision;
    private int quality;
    private int pitchAndFamily;
    private String faceName;
    private int styleFlags;

    FontDescriptor( String pFaceName, int pStyleFlags, int pSize, int unit, boolean setOrientation, boolean isPixel ) {
      faceName = pFaceName;
      styleFlags = pStyleFlags;
      size = pSize;

      if( isPixel ) {
        // height starts at 0, so this stores the negated size. In pixel mode, size 150 gives -10.
        height = (int)(height - size / 15.);
      } else {
        height = height - size;
      }
      // FW_NORMAL 400
      // FW_BOLD 700
      if( (styleFlags & 1) != 0 ) {
        weight = 700;
      }
      // These keep the flag bit value, so italic is 0 or 2, underline 0 or 4 and strike-out 0 or
      // 8.
      italic = styleFlags & 2;
      underline = styleFlags & 4;
      strikeOut = styleFlags & 8;
      // Escapement is in tenths of a degree: rotation 90 becomes 900, which matchesFont compares
      // as angle * 10.
      escapement = unit * 10;
      if( setOrientation ) {
        orientation = escapement;
      }
    }

    boolean matchesFont( String sFileName, int styleFlags, int sizeF, int angle, boolean setOrientation ) {
      boolean same = faceName.equalsIgnoreCase( sFileName ) &&
          this.styleFlags == styleFlags &&
          size == sizeF &&
          angle * 10 == escapement;
      if( same && setOrientation ) {
        same = orientation == escapement;
      }
      return same;
    }

    void writeFont() {
      writeInt( stream, height );
      writeInt( stream, width );

      writeInt( stream, escapement );
      writeInt( stream, orientation );
      writeInt( stream, weight );

      stream.write( italic );
      stream.write( underline );
      stream.write( strikeOut );
      stream.write( codePage );

      stream.write( outPrecision );
      stream.write( clipPrecision );
      stream.write( quality );
      stream.write( pitchAndFamily );

      int c = faceName != null ? faceName.length() : 0;
      writeChars( faceName, c );

      // The face name is padded to 32 chars, and a null name writes 32 zero shorts. A name longer
      // than 32 gets no padding and overruns the fixed size.
      writePadding( 32 - c );

    }

  }

  /**
   * This text defines an EMR_STRETCHDIBITS record. See MS records documentaion for further details
   */
  //   This record MUST be an EMR_STRETCHDIBITS structure.
  private void drawBitmap( Object imageObj, int size, int imageWidth, int imageHeight, int usedcolors, int size2,
                           byte[] byteArray, int iUsageSrc, int iDestX, int iDestY, int iWidthDest, int iHeightDest,
                           int left, int top, int width, int height, boolean ispixel, Color currentColor ) {

    int iYSrc = 0;
    int iXSrc = 0;
    // Offset of the size field in the header written next, which starts as 0. It is patched once
    // the image size is known.
    int off = stream.size() + 4;

    // The size will be filled in later
    writeRecordHeader( 0x51, 0 );

    // This is the rectangle for clipping in logical coordinates.
    writeInt( stream, (int)(left / 15.) );
    writeInt( stream, (int)(top / 15.) );
    writeInt( stream, (int)(width / 15.) );
    writeInt( stream, (int)(height / 15.) );

    // The destination origin is divided by 15 and truncated, so 310 becomes 20. The destination
    // size written below stays undivided.
    writeInt( stream, (int)(iDestX / 15.) );
    writeInt( stream, (int)(iDestY / 15.) );

    writeInt( stream, iXSrc );
    writeInt( stream, iYSrc );

    writeInt( stream, imageWidth );
    writeInt( stream, imageHeight );

    // The offset to the bitmap information structure.
    // The bitmap information structure consists of a bitmap information header followed by the palette data.
    writeInt( stream, 0x50 );

    // A 32-bit unsigned integer that specifies the size, in bytes, of the bitmap information structure.
    int offBmiSrc = 0x28 + (byteArray != null ? byteArray.length : 0);
    writeInt( stream, offBmiSrc );

    // Optional.
    // A 32-bit unsigned integer that specifies the offset, in bytes, from the beginning of the EMR_STRETCHDIBITS record to the bitmap buffer.
    writeInt( stream, 0x50 + offBmiSrc );

    int offBitsSrcIndex = stream.size();

    // Optional. A 32-bit unsigned integer that specifies the size, in bytes, of the bitmap buffer.
    // It will be filled in later.
    int bitsSrc = 0;
    writeInt( stream, bitsSrc );

    writeInt( stream, size2 );
    writeInt( stream, usedcolors );
    writeInt( stream, iWidthDest );
    writeInt( stream, iHeightDest );

    // The fixed part of this record is 0x50 (80) bytes. It is followed by the 40-byte info header
    // and palette, then the pixel bits. The total assumes writeDibImage writes the header and
    // palette itself and returns only the pixel byte count.
    int offPicStart = 0x50 + offBmiSrc;
    bitsSrc = ImageEncoder.writeDibImage( stream, imageWidth, imageHeight, size, 0, 0, iUsageSrc, byteArray,
        imageObj, ispixel, 0, null );

    stream.replaceDWord( bitsSrc, offBitsSrcIndex );

    // Record size = 80 + 40 + palette bytes + pixel bytes. A 1024-byte palette with 4000 pixel
    // bytes gives 5144.
    stream.replaceDWord( offPicStart + bitsSrc, off );
    // Bounds are tracked in the caller's undivided units, not the divided values written above.
    expandBounds( iDestX, iDestY );
    expandBounds( iDestX + iWidthDest, iDestY + iHeightDest );
  }

  /**
   * This text defines an EMR_ALPHABLEND record. See MS records documentaion for further details
   */
  private void drawBitmapWithModel( Object imageObj, int size, int imageWidth, int imageHeight, int usedcolors, int size2,
                                    byte[] imageArray, int iUsageSrc, int x0, int y0, int x1, int y1, int left, int top,
                                    int width, int height, boolean ispixel, ColorModel colorModel, int iMonBoValue, int iMonWiValue, int iTrIndexValue, Color currentColor ) {

    int iYSrc = 0; // 0 y coordinate of upper source
    int iXSrc = 0;

    // Offset of the size field, which is patched after the image is written.
    int off = stream.size() + 4;

    // The size will be filled in later
    writeRecordHeader( 0x72, 0 );

    // This is the rectangle for clipping in logical coordinates.
    writeInt( stream, (int)(left / 15.) );
    writeInt( stream, (int)(top / 15.) );
    writeInt( stream, (int)(width / 15.) );
    writeInt( stream, (int)(height / 15.) );

    // The x-coordinate, in logical units, of the upper-left corner of the destination rectangle.
    writeInt( stream, (int)(x0 / 15.) );
    writeInt( stream, (int)(y0 / 15.) );

    // extent of the destination rectangle
    writeInt( stream, x1 );
    writeInt( stream, y1 );

    // blend function
    stream.write( 0 );
    stream.write( 0 );
    // Coming from drawPixels, this byte is 0xff and the next is 1. So the constant alpha is full,
    // and the source's per-pixel alpha is used.
    stream.write( iMonWiValue );
    stream.write( iTrIndexValue );

    writeInt( stream, iXSrc );
    writeInt( stream, iYSrc );

    // source transform (identity)
    writeInt( stream, Float.floatToIntBits( 1f ) );
    writeInt( stream, Float.floatToIntBits( 0f ) );
    writeInt( stream, Float.floatToIntBits( 0f ) );
    writeInt( stream, Float.floatToIntBits( 1f ) );
    writeInt( stream, Float.floatToIntBits( 0f ) );
    writeInt( stream, Float.floatToIntBits( 0f ) );

    // background color of the source
    stream.write( 0 );
    stream.write( 0 );
    stream.write( 0 );
    stream.write( 0 );

    writeInt( stream, size2 );

    // The offset to the bitmap information structure. The bitmap information structure consists of a bitmap information header
    // followed by the palette data.
    writeInt( stream, 0x6c );

    // The size, in bytes, of the bitmap information structure.
    int offBmiSrc = 0x28 + (imageArray != null ? imageArray.length : 0);
    writeInt( stream, offBmiSrc );

    // The offset, in bytes, from the beginning of the record to the bitmap buffer.
    writeInt( stream, 0x6c + offBmiSrc );

    int offBitsSrcIndex = stream.size();

    // The size, in bytes, of the bitmap buffer.
    int bitsDest = 0;
    writeInt( stream, bitsDest );

    writeInt( stream, imageWidth );
    writeInt( stream, imageHeight );

    // The fixed part here is 0x6c (108) bytes. The bits start after it and the info block,
    // matching the offset written above.
    int offPicStart = 0x6c + offBmiSrc;
    bitsDest = ImageEncoder.writeDibImage( stream, imageWidth, imageHeight, size, 0, 0, iUsageSrc, imageArray, imageObj,
        ispixel, iMonBoValue, colorModel );

    stream.replaceDWord( bitsDest, offBitsSrcIndex );
    stream.replaceDWord( offPicStart + bitsDest, off );
    expandBounds( x0, y0 );
    expandBounds( x0 + x1, y0 + y1 );
  }

  /**
   * create a gdi object based on the object type
   *
   * @param objType type
   * @param handle handle
   */
  @Override
  GdiObject createObject(int objType, int handle) {
    GdiObject object = null;
    switch( objType ) {
      case 1:
        object = new FontObject();
        break;
      case 2:
        object = new PenObject();
        break;
      case 3:
        object = new BrushObject();
        break;
      default:
        BaseUtils.warning( "unknown type of gdi objects " + objType );
        return null;
    }
    // setParams snapshots the current state. Unknown types return null and allocate nothing.
    object.setParams();
    object.type = objType;
    object.handle = handle;
    return object;
  }

  /**
   * @param id object handle
   */
  @Override
  void onSelect( int id ) {
    writeSimpleRecord( 0x25, id );
  }

  /**
   * @param objIdx handle/idx
   */
  @Override
  void onDelete( int objIdx ) {
    writeSimpleRecord( 0x28, objIdx );
  }

  /**
   * Set the given color as RGB value
   *
   * @param c the color to set
   */
  @Override
  void setColor( Color c ) {
    // 12 bytes: the header plus one 4-byte color.
    writeRecordHeader( 0x18, 12 );
    // 0x18 : EMR_SETTEXTCOLOR , 0xc : payload
    writeColor( stream, c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha() );
  }

  /**
   * @param left left of the clip rectangle
   */
  @Override
  void drawTextRecord( int left, int top, int width, int height, int textCount, float align1, float align2, int x, int y,
                       String text ) {
    // Bounds use the raw coordinates, while the record gets them divided by 15 and truncated: x
    // 150 becomes 10.
    expandBounds( x, y );
    drawTextRecord2( left, top, width, height, textCount, align1, align2, (int)(x / 15.), (int)(y / 15.), text );
  }

  /**
   * create bitmap to emf record record
   *
   * @param imageObj image or pointer
   * @param size size
   * @param imageWidth image width
   * @param imageHeight image height
   * @param usedcolors count of used colors
   * @param size2 size of byte array
   * @param byteArray image data
   * @param iUsageSrc color table
   * @param iDestX dest x
   * @param iDestY dest y
   * @param iWidthDest dest width
   * @param iHeightDest dest height
   * @param left clip
   * @param top clip
   * @param width clip
   * @param height clip
   * @param ispixel true to set values in pixel
   * @param useModel flag passed to the image encoder
   * @param model image model
   * @param useMB true to write an alpha blend record
   * @param currentColor current color
   */
  @Override
  void drawPixels( Object imageObj, int size, int imageWidth, int imageHeight, int usedcolors, int size2, byte[] byteArray,
                   int iUsageSrc, int iDestX, int iDestY, int iWidthDest, int iHeightDest, int left, int top, int width,
                   int height, boolean ispixel, boolean useModel, ColorModel model, boolean useMB, Color currentColor ) {
    // useMB selects the alpha blend record. useModel is passed on as the image encoder's pixel
    // flag.
    if( useMB ) {
      drawBitmapWithModel( imageObj, size, imageWidth, imageHeight, usedcolors, size2, byteArray, iUsageSrc, iDestX, iDestY,
          iWidthDest, iHeightDest, left, top, width, height, useModel, model, 0, 0xff, 1, currentColor );
    } else {
      drawBitmap( imageObj, size, imageWidth, imageHeight, usedcolors, size2, byteArray, iUsageSrc, iDestX, iDestY, iWidthDest,
          iHeightDest, left, top, width, height, useModel, currentColor );
    }
  }

  /**
   * Write a record like "INTEGER: 0"
   *
   * @param id number like EMR_SELECTOBJECT
   * @param sData data like id
   */
  private void writeSimpleRecord( int id, int sData ) {
    writeRecordHeader( id, 12 );
    writeInt( stream, sData );
  }

  /**
   * Write a record with two integers
   *
   * @param id number like EMR_SELECTOBJECT
   * @param a first integer
   * @param b second integer
   */
  private void writeTwoIntRecord( int id, int a, int b ) {
    writeRecordHeader( id, 16 );
    writeInt( stream, a );
    writeInt( stream, b );
  }

  /**
   * Write 4 integer for a rectangle
   *
   * @param left left x
   * @param top top y
   * @param right right x
   * @param bottom bottom y
   */
  private void writeRect( int left, int top, int right, int bottom ) {
    writeInt( stream, left );
    writeInt( stream, top );
    writeInt( stream, right );
    writeInt( stream, bottom );
  }

  /**
   * Expand bounds
   */
  private void expandBounds( int x, int y ) {
    if( minX > x ) {
      minX = x;
    }
    if( maxX < x ) {
      maxX = x;
    }
    if( minY > y ) {
      minY = y;
    }
    if( maxY < y ) {
      maxY = y;
    }
  }

  /**
   * Gdi object for pen
   */
  class PenObject extends GdiObject {

    private Color color;
    private int width;
    private int height;
    private int style;
    private Paint paint;
    private Stroke stroke;
    private int dashCount;
    private float[] dashArray = null;

    /**
     * constructor
     */
    PenObject() {
      super();
    }

    @Override
    void setParams() {
      color = state.color;
      width = state.penWidth;
      style = state.penStyle;
      paint = state.paint;
      stroke = state.stroke;
      if( stroke != null && stroke instanceof BasicStroke ) {
        BasicStroke bs = (BasicStroke)stroke;
        dashArray = bs.getDashArray();
        if( dashArray != null ) {
          dashCount = dashArray.length;
        } else {
          dashCount = 0;
        }
        // A dash array forces style 7 here and also ORs 7 into the shared state. Later pens and
        // isInUse comparisons see that state.
        if( dashCount > 0 ) {
          style = 7;
          state.penStyle = state.penStyle | 7;
        }
      }
    }

    /**
     * create the gdi object
     */
    @Override
    void create() {
      int count = dashCount != 0 ? dashCount : 1;
      // 13 ints of fixed fields plus the dash entries. A pen without dashes still writes one zero
      // entry, so it is 56 bytes, while 4 dashes give 68.
      writeRecordHeader( 0x5f, (13 + count) * 4 );
      writeInt( stream, handle );

      writeInt( stream, 0 );
      writeInt( stream, 0 );
      writeInt( stream, 0 );
      writeInt( stream, 0 );

      // The value comes from the shared state at create time, not from the style captured in
      // setParams.
      int penStyle = state.penStyle; // no dash user //PenStyle PEN_STYLE_USERSTYLE
      writeInt( stream, penStyle );
      writeInt( stream, width );
      writeInt( stream, 0 ); // Unused
      writeColor( stream, color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() );

      writeInt( stream, 0 ); // Color Usage ? "currently must be zero"

      writeInt( stream, dashCount );
      // Specifies the line length in device coordinates of a portion of a dash. There are StyleCount
      // number of dash lengths.
      if( dashCount == 0 ) {
        writeInt( stream, 0 );
      } else {
        for( int i = 0; i < dashCount; i++ ) {
          // Dash lengths are truncated to int, so 2.5 becomes 2.
          writeInt( stream, (int)dashArray[i] );
        }
      }
    }

    /**
     * @return true if active
     */
    @Override
    boolean isInUse() {
      return isSamePaint( paint, state.paint, color, state.color ) &&
          isSameStroke( stroke, state.stroke, width, state.penWidth, height, state.penHeight, style, state.penStyle );
    }

  }

  private void writePatternBrush( TexturePaint paint, int id, int infoStart, int dataStart ) {
    Image image = paint.getImage();
    final int headerSize = 40;
    // The paint image must be a BufferedImage, or this cast throws ClassCastException.
    BufferedImage bufferedImage = (BufferedImage)image;
    Rectangle2D rect = paint.getAnchorRect();
    int w = bufferedImage.getWidth();
    int h = bufferedImage.getHeight();
    int destW = (int)rect.getWidth();
    int destH = (int)rect.getHeight();
    // The anchor size is truncated to int. When it differs from the image, the image is rescaled
    // so the pattern matches the anchor.
    if( w != destW || h != destH ) {
      image = bufferedImage.getScaledInstance( destW, destH, Image.SCALE_DEFAULT );
      w = destW;
      h = destH;
    }

    int mx = 0;
    int my = 0;

    int pixelCount = w * h;
    Object[] object = new Object[1];
    ColorModel model = grabImagePixels( object, pixelCount, image, mx, my, w, h );
    Object imageObj = object[0];
    // Models without alpha leave the high byte zero, which would read as transparent.
    if( imageObj instanceof int[] && !model.hasAlpha() ) {
      int[] opaque = ((int[])imageObj).clone();
      for( int i = 0; i < opaque.length; i++ ) opaque[i] |= 0xFF000000;
      imageObj = opaque;
    }
    int pixelSize = model.getPixelSize();

    // dataStart is where the info header begins. With no palette, the bits follow 40 bytes later.
    writeInt( stream, dataStart );
    writeInt( stream, headerSize );
    writeInt( stream, dataStart + headerSize );
    int sizeIndex = stream.size();
    writeInt( stream, 0 );
    int dataSize = ImageEncoder.writeDibImage( stream, w, h, pixelSize, 0, 0, 0, null, imageObj, false, 0, null );
    stream.replaceDWord( dataSize, sizeIndex );
    // Patches the record size: 32 fixed bytes + 40 header bytes + pixel bytes. If writeDibImage
    // returns 64, that is 136.
    stream.replaceDWord( dataSize + headerSize + dataStart, infoStart );
  }

  class BrushObject extends GdiObject {

    int style;
    int rasterOp;
    Color color;
    Paint paint;

    /**
     * constructor
     */
    BrushObject() {
      super();
    }

    @Override
    void setParams() {
      color = state.color;
      style = state.brushStyle;
      rasterOp = state.rasterOp;
      paint = state.paint;
    }

    /**
     * create the gdi object
     */
    @Override
    void create() {
      if( paint != null ) {
        if( paint instanceof TexturePaint ) {
          // Points at the size field, which writePatternBrush patches.
          int infoStart = stream.size() + 4;
          writeRecordHeader( 0x5e, 0 ); // header
          writeInt( stream, handle ); // handle
          writeInt( stream, 0 ); // usage
          // 32 is the fixed part: 8 header bytes plus handle, usage and the four offset and size
          // ints.
          writePatternBrush( (TexturePaint)paint, handle, infoStart, 32 );
          return;
        }
        // Other paint types are dropped from the shared state, so later isInUse checks compare
        // against a null paint.
        state.paint = null;
      }

      // 24 bytes: header, handle, style, color, and rasterOp in the final int.
      writeRecordHeader( 0x27, 24 );
      writeInt( stream, handle );

      writeInt( stream, style );
      writeColor( stream, color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() );
      writeInt( stream, rasterOp );
    }

    /**
     * @return true if active
     */
    @Override
    boolean isInUse() {
      return rasterOp == state.rasterOp && style == state.brushStyle && isSamePaint( paint, state.paint, color, state.color );
    }

  }

  /**
   * Gdi object for fonts
   */
  class FontObject extends GdiObject {

    FontDescriptor font;
    // default strings (maybe no real good idea)
    String fullName;
    String styleName;
    int version;
    int charSetCode;
    int outputPrecision;
    int clipPrecisionCode;
    int qualityCode;
    int pitchCode;
    int[] panose = new int[]{ 1, 1, 1, 1, 1, 1, 0, 0, 0, 0 };
    int reservedFlag = 0;
    Color color;

    /**
     * Constructor
     */
    FontObject() {
      super();
    }

    @Override
    void setParams() {
      color = state.color;
      String uMwName = state.font.getFamily();
      font = new FontDescriptor( uMwName, state.font.getStyle(), state.font.getSize(), state.rotation, state.useOrientation,
          state.pixelUnits );
    }

    /**
     * create the gdi object
     */
    @Override
    void create() {
      // 332 bytes = 12 for header and handle, 92 for the font descriptor, 128 for the 64-char full
      // name, 64 for the 32-char style name, 24 for six ints, 10 panose bytes and 2 bytes of
      // padding.
      writeRecordHeader( 0x52, 332 ); // emrextcreatefontindirectw
      writeInt( stream, handle );

      font.writeFont();

      // description
      int c = fullName != null ? fullName.length() : 0;
      int c2 = styleName != null ? styleName.length() : 0;
      writeChars( fullName, c );

      // A null name writes only padding. A name longer than 64 chars gets no padding and makes the
      // record longer than 332.
      writePadding( 64 - c );

      writeChars( styleName, c2 );
      writePadding( 32 - c2 );

      writeInt( stream, version );
      writeInt( stream, charSetCode );
      writeInt( stream, outputPrecision );
      writeInt( stream, clipPrecisionCode );
      writeInt( stream, qualityCode );
      writeInt( stream, pitchCode );

      for( int i = 0; i < 10; i++ ) {
        stream.write( panose[i] );
      }
      // padding to 0x14c
      writePadding( 1 );
    }

    /**
     * @return true if active
     */
    @Override
    boolean isInUse() {
      return font.matchesFont( state.font.getFamily(), state.font.getStyle(), state.font.getSize(), state.rotation,
          state.useOrientation );
    }

  }

  /**
   * State for the mode to render backgrounds of text glyphs.
   *
   * @param iBkMode the background mode
   */
  private void writeBkMode( int iBkMode ) {
    writeSimpleRecord( 0x12, iBkMode );
  }

  /**
   * Sets the world transformation matrix.
   *
   * @param transform the matrix values
   */
  @Override
  void doSetTransform( double[] transform ) {

    writeRecordHeader( 0x23, 32 );
    // The record size is fixed at 32 bytes, so transform must hold exactly six values.
    for( int i = 0; i < transform.length; i++ ) {
      float f = (float)transform[i];
      writeInt( stream, Float.floatToIntBits( f ) );
    }
  }

  /**
   * Sets the world transformation to the identity matrix.
   */
  public void writeIdentityTransform() {
    double[] transform = new double[6];

    // Identity in the six-value layout: the first and fourth values are 1, the rest 0.
    transform[3] = 1;
    transform[0] = 1;
    transform[5] = 0;
    transform[4] = 0;
    transform[2] = 0;
    transform[1] = 0;
    doSetTransform( transform );
  }

  /**
   * This text defines an EMR_SETWINDOWORGEX record. See MS records documentaion for further details
   *
   * @param ptlOriginY first coordinate
   * @param ptlOriginX second coordinate
   */
  private void writeWindowOrigin( int ptlOriginY, int ptlOriginX ) {
    writeRecordHeader( 0xa, 16 );
    writeInt( stream, ptlOriginY );
    writeInt( stream, ptlOriginX );
  }

  /**
   * This text defines an EMR_BEGINPATH record. See MS records documentaion for further details
   */
  @Override
  void onBeginPath() {
    writeRecordHeader( 0x3b, 8 );
  }

  /**
   * This text defines an EMR_ENDPATH record. See MS records documentaion for further details
   */
  @Override
  void onEndPath() {
    writeRecordHeader( 0x3c, 8 );
  }

  /**
   * This text defines an EMR_MOVETOEX record. See MS records documentaion for further details
   */
  @Override
  void moveToPoint( float x, float y ) {
    // The cast truncates before scaling, while the record rounds: x 2.9 is tracked as 30 but
    // written as 3.
    expandBounds( (int)x * 15, (int)y * 15 );
    writeTwoIntRecord( 27, Math.round( x ), Math.round( y ) );
  }

  /**
   * This text defines an EMR_LINETO record. See MS records documentaion for further details
   */
  @Override
  void lineToPoint( float x, float y ) {
    expandBounds( (int)x * 15, (int)y * 15 );
    writeTwoIntRecord( 54, Math.round( x ), Math.round( y ) );
  }

  /**
   * This text defines an EMR_POLYBEZIERTO record. See MS records documentaion for further details
   */
  @Override
  void curveToPoints( float fifthX, float fifthY, float c1x, float c1y, float c2x, float c2y ) {
    // Points are written in argument order, fifthX first, three per record.
    writePolyPoints( 5, 3, new int[]{ Math.round( fifthX ), Math.round( c1x ), Math.round( c2x ) },
        new int[]{ Math.round( fifthY ), Math.round( c1y ), Math.round( c2y ) } );
  }

  /**
   * Writes a record with a bounds rectangle followed by a list of points.
   */
  private void writePolyPoints( int recordType, int pointCount, int[] xPoints, int[] yPoints ) {
    // Sentinels for the bounding rectangle. Points beyond ±100000 leave a rectangle larger than
    // needed, and with no points left stays above right.
    int left = 100000;
    int top = 100000;
    int right = -100000;
    int bottom = -100000;
    for( int i = 0; i < pointCount; i++ ) {
      if( xPoints[i] > right ) {
        right = xPoints[i];
      }
      if( xPoints[i] < left ) {
        left = xPoints[i];
      }
      if( yPoints[i] > bottom ) {
        bottom = yPoints[i];
      }
      if( yPoints[i] < top ) {
        top = yPoints[i];
      }
    }
    // Bounds are tracked at 15 times the record coordinates.
    expandBounds( left * 15, top * 15 );
    expandBounds( right * 15, bottom * 15 );
    // 28 bytes for header, rectangle and count, then 8 per point, so 3 points give 52.
    writeRecordHeader( recordType, 28 + pointCount * 8 );
    writeRect( left, top, right, bottom );
    writeInt( stream, pointCount );
    for( int i = 0; i < pointCount; i++ ) {
      writeInt( stream, xPoints[i] );
      writeInt( stream, yPoints[i] );
    }
  }

  /**
   * @return the page width
   */
  public int getPageWidth() {
    return pageWidth;
  }

  /**
   * @return the page height
   */
  public int getPageHeight() {
    return pageHeight;
  }

  /**
   * This text defines an EMR_STROKEPATH record. See MS records documentaion for further details
   */
  @Override
  void onStrokePath() {
    // 24 bytes: the header plus an all-zero bounds rectangle.
    writeRecordHeader( 0x40, 24 );
    writeRect( 0, 0, 0, 0 );
  }

  /**
   * This text defines an EMR_FILLPATH record. See MS records documentaion for further details
   */
  @Override
  void onFillPath() {
    writeRecordHeader( 0x3e, 24 );
    writeRect( 0, 0, 0, 0 );
  }

  /**
   * This text defines an EMR_SELECTCLIPPATH record. See MS records documentaion for further details
   */
  @Override
  void doClipPath( boolean intersect ) {
    writeRecordHeader( 0x43, 12 );
    int rgnMode = intersect ? 5 : 1;
    writeInt( stream, rgnMode );
  }

  /**
   * Writes an EMR_SETPOLYFILLMODE record.
   *
   * @param winding true for winding, false for alternate
   */
  public void setPolyFillMode( boolean winding ) {
    int fill = (winding) ? 0x2 : 0x1;
    writeSimpleRecord( 0x13, fill );
  }

}
