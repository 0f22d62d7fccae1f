/*
 * Decodes BMP bytes held in the inherited data buffer into an AWT Image. createImage2 moves a
 * single cursor, position, through the file header, the info header, the palette and the bottom-up
 * pixel rows, branching on bits per pixel. The little-endian read helpers advance that cursor.
 * Depths 1, 4 and 8 map palette indices through an IndexColorModel built from the palette. Depths
 * 16, 24 and 32 yield opaque ARGB ints. The header resolutions feed getScaleX and getScaleY. The
 * buffer constructor runs createImage2 at once, so a bad header throws from the constructor.
 */
package com.inet.report.encode;

import com.inet.report.BaseUtils;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

public class BmpImage extends EncodedImage
{
    /**
     * The resolution fields default to 3780 so that both scales are 1 before a header is read. The
     * header overwrites them with its own values.
     */
    float horizontalResolution = 3780;
    float verticalResolution = 3780;
    /**
     * Absolute index into data. It starts at this.offset, so the bitmap may sit inside a larger
     * buffer.
     */
    int position = 0;
    
    public BmpImage()
    {
    }
    
    public BmpImage(byte[] buffer, int offset, int length)
    {
        super(buffer, offset, length);
        createImage2(0, 0);
    }

    @Override
    public double getScaleX()
    {
        // The scale is 3780 divided by the header value, so a header value of 7560 gives 0.5. A
        // value of 0 returns 1, which avoids dividing by zero.
        return horizontalResolution == 0 ? 1 : 3780/horizontalResolution;
    }

    @Override
    public double getScaleY()
    {
        return verticalResolution == 0 ? 1 : 3780/verticalResolution;
    }

    @Override
    Image createImage2(int width, int height)
    {
        //this is the first header 14 bytes long
        position = this.offset;
        // Skips the fixed 14-byte file header. The cursor then sits on the info header, whose
        // first field is its own size.
        position += 14;

        int biSize = readInt32();

        // Headers larger than 40 bytes are accepted, and their extra bytes are skipped before the
        // palette is read.
        if( biSize < 40 ) {
            throw new RuntimeException( "bmi size < 40 : " + biSize );
        }
        //this is the remaining header (bmi) of your bitmap file    
        int w = readInt32();
        int h = readInt32();
        // A negative height is rejected. Only bottom-up rows are decoded, with the first stored
        // row filling y = h-1.
        if( w < 0 || h < 0 ) {
            throw new RuntimeException( "invalid image size: " + w + "x" + h );
        }
        position += 2;  //short biPlanes;
        int biBitCount = readInt16();
        // Rounds w up to a multiple of 4; for example, w=10 gives 8+4=12. This is the row stride
        // used only for 8-bit rows.
        int alignedWidth = w / 4 * 4;
        if( w % 4 > 0 ) {
            alignedWidth += 4;
        }
        IndexColorModel cm = null;
        int biCompression = readInt32();
        position += 4; //4 -> int biSizeImage;
        // The resolution fields are read as ints and stored as floats for the scale division.
        horizontalResolution = readInt32();
        verticalResolution = readInt32();
        int biClrUsed = readInt32();
        position += 4; //4-> int biClrImportantId;

        // skip the rest header bytes - color palette description
        position += biSize - 40;

        
        // The cursor now points at the palette, past any header bytes beyond 40, so the branches
        // below read the palette first and then the pixel rows.
        MemoryImageSource mis;
        switch( biBitCount ) {
            case 1:
                 cm = loadImage( biBitCount, biClrUsed );
                 // long arithmetic keeps w*h from overflowing. The bound checks against the whole
                 // data array, not the bytes left after the cursor.
                 if( ( (long)w + 7 ) / 8 * h > this.data.length ) {
                     throw new RuntimeException( "invalid image data length" );
                 }
                 byte[] newData = new byte[ w * h ];
                 // Row stride in bytes for 1-bit data, rounded up to a multiple of 4. For w=10,
                 // (10+31)>>3 is 5 and 5&~3 is 4, so 2 data bytes and 2 padding bytes.
                 int alignedWW = ( w + 31 ) >> 3;
                 alignedWW = alignedWW & ~3;

                 int rowStartPos = position;
                 for( int y = h-1; y >= 0; y-- ) {
                    for( int x = 0; x < w; x+=8 ) {
                        byte data2 = data[position];
                        for( int bitIdx=0; bitIdx < 8; bitIdx++ ) {
                            // Bits are taken most significant first. The guard stops a partial
                            // last byte from writing past the row end when w is not a multiple of
                            // 8.
                            if( bitIdx < w - x ) {
                                newData[y*w+x+bitIdx] = (byte)(( data2 >> ( 7-bitIdx ) ) & 0x01);
                            }
                        }
                        ++position;
                    }
                    // Each row restarts from rowStartPos plus the stride rather than from where
                    // the cursor stopped, so the padding bytes are skipped.
                    rowStartPos += alignedWW;
                    position = rowStartPos;
                 }

                 mis = new MemoryImageSource( w, h, cm, newData, 0, w );

                break;
            case 4:
                cm = loadImage( biBitCount, biClrUsed );
                // Bytes of padding left after a 4-bit row. For w=3, (8-3+1)/2 is 3: the cursor has
                // advanced 1 byte, because the last high nibble does not advance it, and 3 more
                // reach the 4-byte row end. For w=10 the cursor advances 5 and skips 3.
                int itemsToSkip = ( ( w + 7 ) / 8 * 8 - w + 1 ) / 2;
                if( ( (long)w + 1 ) / 2 * h > this.data.length ) {
                    throw new RuntimeException( "invalid image data length" );
                }
                newData = new byte[ w * h ];
                for( int y = h-1; y >= 0; y-- ) {
                    for( int x = 0; x < w; x++ ) {
                        int data2 = this.data[position];
                        if( ( x & 1 ) == 0 ) {
                            data2 = data2 >> 4;
                        } else {
                            ++position;
                        }
                        newData[y*w+x] = (byte)( data2 & 0xf );
                    }
                    position+=itemsToSkip;
                }
                mis = new MemoryImageSource( w, h, cm, newData, 0, w );
                break;

            case 8:
                cm = loadImage( biBitCount, biClrUsed );
                // Padding for 8-bit rows; for w=10 that is 12-10=2 bytes.
                int itemsToSkip2 = alignedWidth - w;
                if((long)w*h> this.data.length) {
                    throw new RuntimeException( "invalid image data length" );
                }
                newData = new byte[ w * h ];
            
                for( int y = h-1; y >= 0; y-- ) {
                    for( int x = 0; x < w; x++ ) {
                        newData[y*w+x] = this.data[position++];
                    }
                    position+=itemsToSkip2;
                }
                mis = new MemoryImageSource( w, h, cm, newData, 0, w );
                break;
            case 16:
            {
                // True-color data has no color model, so any palette entries, 4 bytes each, are
                // passed over.
                skipPalette( biBitCount, biClrUsed);
                // 16-bit data with a nonzero compression value is not decoded. It logs a warning
                // and returns null.
                if( biCompression != 0 ) {
                    BaseUtils.warning( "can not read bmp compression: " + biCompression );
                    return null;
                }
                // Each pixel takes 2 bytes, so an odd width leaves a 2-byte row that needs 2
                // padding bytes.
                itemsToSkip = ( w % 2 ) * 2;    // rows are padded to a multiple of 4 bytes

                if((long)w*h*2> this.data.length) {
                    throw new RuntimeException( "invalid image data length" );
                }
                int[] newData16 = new int[ w * h ];

                for( int y = h-1; y >= 0; y-- ) {
                    for( int x = 0; x < w; x++ ) {
                        newData16[y*w+x] = readRgb16();
                    }
                    position += itemsToSkip;
                }

                mis = new MemoryImageSource( w, h, newData16, 0, w, null );
                break;
            }    
            case 24:
                // A row holds 3w bytes, and the padding to the next multiple of 4 equals w%4. For
                // example, w=1 gives 3+1, w=2 gives 6+2 and w=3 gives 9+3.
                itemsToSkip = w % 4;    // bmp images must be mod 4(0, 4, 8, C );
                if((long)w*h*3> this.data.length) {
                    throw new RuntimeException( "invalid image data length" );
                }
                int[] newData24 = new int[ w * h ];

                for( int y = h-1; y >= 0; y-- ) {
                    for( int x = 0; x < w; x++ ) {
                        newData24[y*w+x] = readRgb24();
                    }
                    position += itemsToSkip;
                }
                mis = new MemoryImageSource( w, h, newData24, 0, w, null );
                break;
            case 32:
                if((long)w*h*4> this.data.length) {
                    throw new RuntimeException( "invalid image data length" );
                }
                newData24 = new int[ w * h ];

                for( int y = h-1; y >= 0; y-- ) {
                    for( int x = 0; x < w; x++ ) {
                        newData24[y*w+x] = readRgb24();
                        ++position;
                    }
                }

                mis = new MemoryImageSource( w, h, newData24, 0, w, null );
                break;

            default:
                // Any other depth stores the message in the inherited name field, logs it and
                // returns null.
                name = "Invalid BMP Bpp=" + biBitCount;
                BaseUtils.error( (Object) name );
                return null;
        }
        // The image is produced from the in-memory source. The MediaTracker waits until it has
        // loaded, so errors can be checked before returning.
        Image image = Toolkit.getDefaultToolkit().createImage( mis );
        MediaTracker mediaTracker = new MediaTracker( ImageDecoder.getComponent() );
        mediaTracker.addImage( image, 0 );
        try {
            mediaTracker.waitForAll();
        } catch (InterruptedException e) {
            // On interruption the image is returned without the error check.
            return image;
        }
        if (mediaTracker.isErrorAny()) {
            BaseUtils.error( (Object) ("err: " + mediaTracker.statusID( 0, false )) );
            image = null;
        }
        return image;
    }

    /**
     * Read a 4 byte int for the imported bmp and increment position.
     */
    private int readInt32() {
        // Little-endian order, with the lowest byte first. For example, bytes 28 00 00 00 read as
        // 40.
        int n1 = (0xff & data[position]);
        int n2 = (0xff & data[position + 1]);
        int n3 = (0xff & data[position + 2]);
        int n4 = (0xff & data[position + 3]);
        int i =  ((n4 << 24) + (n3 << 16) + (n2 << 8) + (n1 << 0));
        position += 4;
        return i;
    }

    /**
     * Read a two byte short int for the imported bmp and increment position.
     */
    private int readInt16() {
        int n1 = (0xFF & data[position] );
        // The high byte is not masked, so a set top bit makes the result negative. readRgb16 keeps
        // only the low 15 bits, so the sign never reaches it.
        int n2 = data[position + 1];
        int i = ((n2 << 8) + ( n1 )); 
        position += 2;
        return i;
    }

    private int readRgb24() {
        int xb = (0xFF & data[position]);
        int xg = (0xFF & data[position + 1]);
        int xr = (0xFF & data[position + 2]);
        // Pixel bytes are stored blue, green, red and are packed as 0xAARRGGBB with alpha fixed at
        // 255.
        int i = ((255 << 24) | xb | (xg << 8) | (xr << 16));
        position += 3;
        return i;
    }

    private int readRgb16() {
        // Reads 5-5-5 layout: blue in bits 0-4, green in bits 5-9 and red in bits 10-14, each
        // shifted left 3 into the 8-bit range. For example, 0x7FFF becomes 0xFFF8F8F8.
        int data16 = readInt16();
        int xb = (0x001F & data16);
        xb = xb <<3;
        int xg = (0x03E0 & data16);
        xg = xg >> 5;
        xg = xg <<3;
        xg = xg << 8;
        int xr = (0x7C00 & data16);
        xr = xr >> 10;
        xr = xr <<3;
        xr = xr << 16;
        return ( 255 << 24 | xb | xg | xr );
    }

    /**
     * Create a color model from the image's palette.
     */
    private IndexColorModel loadImage(int biBitCount, int biClrUsed )
    {
        // A count of 0 means a full palette of 2^biBitCount entries, so 8-bit data gets 256
        // colors.
        if ( biClrUsed == 0 ) biClrUsed = 1 << biBitCount;
        // The palette must fit in the bytes left after the cursor, at 4 bytes per entry.
        if ( biClrUsed < 0 || biClrUsed > ( data.length - position ) / 4 ) {
            throw new RuntimeException( "invalid palette size: " + biClrUsed );
        }
        byte[] cMap = new byte[ 4 * biClrUsed ];
        for ( int i = 0; i < biClrUsed; i++ ) {
            // File entries are ordered blue, green, red, reserved. They are rearranged into red,
            // green, blue, alpha order, with alpha set opaque, as the IndexColorModel constructor
            // with alpha expects. The reserved byte is dropped.
            cMap[ 4*i+2 ] = (byte)data[position++];
            cMap[ 4*i+1 ] = (byte)data[position++];
            cMap[ 4*i ] = (byte)data[position++];
            cMap[ 4*i+3 ] = (byte)255;
            ++position; //skip 4 bytes
        }
        // When the loop ends, the cursor sits at the first pixel row.
        IndexColorModel cm = new IndexColorModel( biBitCount, biClrUsed, cMap, 0, true );
        return cm;
    }

    /**
     * Skip the palette for true color
     */
    private void skipPalette( int biBitCount, int biClrUsed ) {
        // Unlike loadImage, a count of 0 skips nothing.
        position += ( biClrUsed * 4 );
    }
}
