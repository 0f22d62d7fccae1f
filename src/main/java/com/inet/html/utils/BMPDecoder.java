package com.inet.html.utils;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.IOException;

/**
 * <p>Stateless inefficient decoder that is currently only
 * needed for display objects. Has no real value in a cached environment.
 * </p><p>
 * This implementation of a {@link BMPDecoder} will decode BMPv3.0 in
 * the following pixel depth:
 * </p>
 * <ul>
 * <li>1 bit</li>
 * <li>4 bit</li>
 * <li>8 bit</li>
 * <li>16 bit</li>
 * <li>24 bit</li>
 * <li>32 bit</li>
 * </ul>
 */
public class BMPDecoder extends AbstractDecoder {

    /**
     * Serial Version UID
     */
    private static final long serialVersionUID = -8230871491045063636L;

    /** {@value #BI_RGB} */
    public static final int BI_RGB = 0;
    
    /** {@value #BI_RLE8} */
    public static final int BI_RLE8 = 1;

    /** {@value #BI_RLE4} */
    public static final int BI_RLE4 = 2;

    /** {@value #BI_BITFIELDS} */
    public static final int BI_BITFIELDS = 3;

    /** {@value #BI_JPEG} */
    public static final int BI_JPEG = 4;

    /** {@value #BI_PNG} */
    public static final int BI_PNG = 5;

    /**
     * Construct a new BMP image object without content
     */
    public BMPDecoder() {
    }

    /**
     * Construct a new BMP image object
     * @param buffer byte array that hold the BMP file content
     * @param offset first pixel of the BMP data
     * @param length array length of the BMP data
     */
    public BMPDecoder( byte[] buffer, int offset, int length ) {
        // Decodes once at construction so malformed data fails early; IOException is rethrown
        // unchecked.
        super(buffer, offset, length );
        // check the image data to read the image size
        try {
            decodeImage( 0, 0 );
        } catch( IOException e ) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the BMP buffer and creates a image object.
     * @return the created image object.
     * @throws IOException if the parser try to read behind the end of the buffer
     */
    @Override
    public Image decodeImage(int width, int height)
            throws IOException {
        int imageWidth, padding, bmiSize, imageHeight, bpp, compression, bmiColorCount, bmiWidth;
        Image result;
        // Reading starts at the given offset, so the buffer may hold more data before the bitmap.
        setIndexTo(getOffset());
        // Without a "BM" file header, as for a bare bitmap info with blank bytes in front, the
        // pixels follow the palette directly.
        boolean fileHeader = readByte() == 'B' & readByte() == 'M';
        skipBytes( 8 ); // file size and reserved bytes
        int pixelStart = getOffset() + readInt(); // start of the pixel data
        if( !fileHeader ) {
            pixelStart = -1;
        }
        bmiSize = readInt();
        // Info headers shorter than 40 bytes are rejected; longer ones are skipped past below.
        if( bmiSize < 40 ) {
            throw new IOException( "bmi size < 40 : " + bmiSize );
        } else {
            imageWidth = readInt();
            imageHeight = readInt();
            skipBytes( 2 ); // biPlanes
            bpp = readShort();
            // Rounds the width up to a multiple of 4, e.g. 5 becomes 8; the 8-bit case reads this
            // as its padded row length in bytes.
            bmiWidth = imageWidth / 4 * 4; // ganze 32 bits
            if( imageWidth % 4 > 0 ) {
                bmiWidth += 4;
            }
            compression = readInt();
            skipBytes( 4 ); // compressed image size
            setPpmx( readInt() ); // Hppm
            setPpmy( readInt() ); // Vppm
            bmiColorCount = readInt(); // number of colors

            skipBytes( 4 ); // Colors Important
        }
        skipBytes( bmiSize - 40 );

        // Negative sizes are rejected, which also refuses negative heights (top-down bitmaps); the
        // long product guards the pixel array size against int overflow.
        if( imageWidth < 0 || imageHeight < 0 || (long)imageWidth * imageHeight > Integer.MAX_VALUE ) {
            throw new IOException( "Invalid BMP size: " + imageWidth + "x" + imageHeight );
        }
        if( compression == BI_RGB && bpp > 0 && getLength() > 0 ) {
            // Row bytes rounded up to 32 bits: width 10 at 24 bpp gives (240 + 31) / 32 * 4 = 32.
            long rowSize = ( (long)imageWidth * bpp + 31 ) / 32 * 4;
            if( rowSize * imageHeight > getLength() ) {
                throw new IOException( "Premature end of image data" );
            }
        }

        MemoryImageSource result_source;

        switch( bpp ) {
            case 1:
                IndexColorModel cm = getColorModel( bpp, bmiColorCount );
                // Rows are stored bottom-up, so the loop fills from the last row upwards.
                byte[] result_pixels = new byte[ imageWidth * imageHeight ];
                seekPixels( pixelStart );

                // row size in bytes, padded to 32 bits
                int bin = imageWidth + 31 >> 3 & ~3;

                for( int v = imageHeight - 1; v >= 0; v-- ) {
                    for( int h = 0; h < imageWidth; h += 8 ) {
                        byte byte1 = readByte();
                        for( int l = 0; l < 8 && l < imageWidth - h; l++ ) {
                            result_pixels[ v * imageWidth + h + l ] = (byte)( byte1 >> 7 - l & 1 );
                        }
                    }
                    // Skips the padding after the packed bits: width 10 uses 2 bytes of a 4-byte
                    // row, leaving 2 to skip.
                    skipBytes( bin - ( imageWidth + 7 ) / 8 );
                }
                result_source = new MemoryImageSource( imageWidth, imageHeight, cm, result_pixels, 0, imageWidth );
                break;
            case 4:
                cm = getColorModel( bpp, bmiColorCount );
                result_pixels = new byte[ imageWidth * imageHeight ];
                if( compression == BI_RLE4 ) {
                    Logger.warning( "can not read bmp compression: " + compression );
                    return null;
                }
                seekPixels( pixelStart );
                for( int v = imageHeight - 1; v >= 0; v-- ) {
                    byte byte1 = 0;
                    for( int h = 0; h < imageWidth; h++ ) {
                        int byte2;
                        if( ( h & 1 ) == 0 ) {
                            byte1 = readByte();
                            // The high nibble is the left pixel; the sign from the shift is
                            // removed by the 0xF mask below.
                            byte2 = byte1 >> 4;
                        } else {
                            byte2 = byte1;
                        }
                        result_pixels[ v * imageWidth + h ] = (byte)( byte2 & 0xF );
                    }
                    skipBytes( ( ( imageWidth + 7 ) >> 3 << 2 ) - ( imageWidth + 1 ) / 2 );
                }
                result_source = new MemoryImageSource( imageWidth, imageHeight, cm, result_pixels, 0, imageWidth );
                break;
            case 8:
                cm = getColorModel( bpp, bmiColorCount );
                if( compression == BI_RLE8 ) {
                    Logger.warning( "can not read bmp compression: " + compression );
                    return null;
                }
                seekPixels( pixelStart );

                padding = bmiWidth - imageWidth;
                result_pixels = new byte[ imageWidth * imageHeight ];
                for( int v = imageHeight - 1; v >= 0; v-- ) {
                    for( int h = 0; h < imageWidth; h++ ) {
                        result_pixels[ v * imageWidth + h ] = readByte();
                    }
                    skipBytes( padding );
                }
                result_source = new MemoryImageSource( imageWidth, imageHeight, cm, result_pixels, 0, imageWidth );
                break;
            case 16:
                skipColorTable( bmiColorCount );
                if( compression != BI_RGB ) {
                    Logger.warning( "can not read bmp compression: " + compression );
                    return null;
                }
                seekPixels( pixelStart );
                // Each pixel uses 2 bytes, so an odd width needs 2 bytes of padding to reach a
                // 4-byte boundary.
                padding = ( 2 - imageWidth % 2 ) % 2 * 2;
                int[] result_pixels_int = new int[ imageWidth * imageHeight ];
                for( int v = imageHeight - 1; v >= 0; v-- ) {
                    for( int h = 0; h < imageWidth; h++ ) {
                        result_pixels_int[ v * imageWidth + h ] = readRGB16();
                    }
                    skipBytes( padding );
                }
                result_source = new MemoryImageSource( imageWidth, imageHeight, result_pixels_int, 0, imageWidth, null );
                break;
            case 24:
                // With 3 bytes per pixel the padding equals width mod 4: width 5 uses 15 bytes and
                // needs 1 more.
                padding = imageWidth % 4;
                result_pixels_int = new int[ imageWidth * imageHeight ];
                seekPixels( pixelStart );
                for( int v = imageHeight - 1; v >= 0; v-- ) {
                    for( int h = 0; h < imageWidth; h++ ) {
                        result_pixels_int[ v * imageWidth + h ] = readRGB24();
                    }
                    skipBytes( padding );
                }
                result_source = new MemoryImageSource( imageWidth, imageHeight, result_pixels_int, 0, imageWidth, null );
                break;
            case 32:
                result_pixels_int = new int[ imageWidth * imageHeight ];
                seekPixels( pixelStart );
                for( int v = imageHeight - 1; v >= 0; v-- ) {
                    for( int h = 0; h < imageWidth; h++ ) {
                        result_pixels_int[ v * imageWidth + h ] = readRGB24();
                        // Four bytes per pixel are already aligned, so no row padding is skipped.
                        skipBytes( 1 ); // omit the alpha channel
                    }
                }
                result_source = new MemoryImageSource( imageWidth, imageHeight, result_pixels_int, 0, imageWidth, null );
                break;
            default:
                Logger.info( "Invalid BMP Bpp=" + bpp );
                return null;
        }

        result = Toolkit.getDefaultToolkit().createImage( result_source );
        return result;
    }
    
    /**
     * Move to the start of the pixel data if the file header gives it.
     * @param pixelStart the start of the pixel data or -1 if unknown
     */
    private void seekPixels( int pixelStart ) {
        if( pixelStart >= 0 ) {
            setIndexTo( pixelStart );
        }
    }

    private IndexColorModel getColorModel( int bpp, int bmiColorCount )
            throws IOException {
        // A zero count means the full palette for the depth, e.g. 256 entries at 8 bpp.
        if( bmiColorCount == 0 ) {
            bmiColorCount = 1 << bpp;
        }
        if( bmiColorCount < 0 || bmiColorCount > 1 << bpp ) {
            throw new IOException( "Invalid BMP color count: " + bmiColorCount );
        }
        byte r[] = new byte[ 4 * bmiColorCount ];
        for( int k = 0; k < bmiColorCount; k++ ) {
            // Palette entries are stored blue, green, red, reserved; they are rearranged into RGBA
            // with opaque alpha.
            r[ k * 4 + 2 ] = readByte();
            r[ k * 4 + 1 ] = readByte();
            r[ k * 4 ] = readByte();
            r[ k * 4 + 3 ] = (byte)0xFF;
            skipBytes( 1 );
        }
        return new IndexColorModel( bpp, bmiColorCount, r, 0, true );
    }

    private void skipColorTable( int bmiColorCount )
            throws IOException {
        // Each palette entry takes 4 bytes.
        bmiColorCount = 4 * bmiColorCount;
        skipBytes( bmiColorCount );
    }
}
