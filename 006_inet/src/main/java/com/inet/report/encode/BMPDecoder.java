/*
 * Decodes a Windows bitmap from a byte range of the inherited buffer into an AWT Image, and
 * records the header's horizontal and vertical pixel densities for the resolution scale methods.
 * decodeImage walks the header with one shared read cursor and picks a branch by bit depth. That
 * branch copies each stored row of palette indexes or packed colors into an array and hands the
 * array to a MemoryImageSource. RowCursor picks the destination row for each stored row from the
 * sign of the height field. The buffer constructor and setBuffer both decode once straight away,
 * so the density fields always match the current data.
 */
package com.inet.report.encode;

import com.inet.report.BaseUtils;
import com.inet.report.util.ImageUtils;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/**
 * Decoder for windows bmp pictures.
 */
public class BMPDecoder extends AbstractPicture
{
    /**
     * The number of pixels per meter in the x direction (3780 * 0.0254 = 96dpi)
     */
    float xPixelsPerMeter = 3780; // default = 96 dpi

    /**
     * The number of pixels per meter in the y direction (3780 * 0.0254 = 96dpi)
     */
    float yPixelsPerMeter = 3780; // default = 96 dpi

    /**
     * Absolute index into buffer of the next byte to read; readInt, readUnsignedShort,
     * readRgb24Pixel and createPalette all read here and advance it, so header fields must be read
     * in file order.
     */
    int position;

    /**
     * Create Decoder without a buffer to supply image data (use {@link #setBuffer(byte[], int, int)} to set the data.
     */
    public BMPDecoder()
    {

    }

    /**
     * @param buffer buffer with the image data (>32bit are not supported)
     * @param offset start index of the image data inside the buffer array
     * @param length data length inside the buffer array
     */
    public BMPDecoder( byte[] buffer, int offset, int length )
    {
        super( buffer, offset, length );
        // The returned image is dropped; the call only fills the pixel-density fields from the
        // header.
        decodeImage( 0, 0 ); // to get xPixelsPerMeter
    }

    @Override
    public void setBuffer( byte[] buffer, int offset, int length )
    {
        super.setBuffer( buffer, offset, length );
        // Decoding once refreshes the density fields for the new data, so a header size under 40
        // makes this call throw.
        decodeImage( 0, 0 ); // to get xPixelsPerMeter
    }

    @Override
    public double getResolutionScaleX()
    {
        // Ratio of 96 dpi to the stored density; e.g. 7560 pixels per meter (about 192 dpi) gives
        // 0.5, and the 3780 default gives 1.
        return 3780.0F / xPixelsPerMeter;
    }

    @Override
    public double getResolutionScaleY()
    {
        return 3780.0F / yPixelsPerMeter;
    }

    @Override
    Image decodeImage( int maxWidth, int maxHeight )
    {
        // The skipped 4 + 2 + 4 bytes below total 10, putting the cursor on the pixel-data offset
        // field of the file header.
        position = offset;

        // the offset of the pixel data is located at position 10 in the header
        position += 4 + 2 + 4;

        // A value of 0xffffffff reads back as -1, because readInt keeps the sign of the top byte.
        int bfOffBits = readInt();
        // The EMF and WMF readers put 14 blank or foreign bytes in front of a bare bitmap info, so
        // the offset counts only behind a real "BM" file header.
        if( bfOffBits != 0xffffffff && buffer[offset] == 'B' && buffer[offset + 1] == 'M' )
        {
            // The file offset counts from the start of the "BM" header, so adding offset makes it
            // an index into buffer.
            bfOffBits += offset;
        }
        else
        {
            // -1 tells each branch to read the pixels right where the info header and palette end.
            bfOffBits = -1;
        }

        // biSize is the info header size; 40 is the basic header, and any bytes beyond it are
        // skipped below.
        int biSize = readInt();
        if( biSize < 40 )
        {
            throw new RuntimeException( "bmi size < 40 : " + biSize );
        }

        int width = readInt();
        int height = readInt();
        RowCursor row;
        // A negative height means the first stored row is the top image row; the height is made
        // positive and rows are filled from image row 0 downward, otherwise the first stored row
        // lands on the last image row.
        if( height < 0 )
        {
            height = -height;
            row = new RowCursor( width, height, true );
        }
        else
        {
            row = new RowCursor( width, height, false );
        }
        position += 2; // planes
        int bitCount = readUnsignedShort();
        // Width rounded up to a multiple of 4, e.g. width 10 gives 8 + 4 = 12; only the 8 bit
        // branch uses it, where one byte per pixel makes it the padded row length.
        int stride = (width / 4) * 4;
        if( width % 4 > 0 )
        {
            stride += 4;
        }

        Image img = null;

        int compression = readInt();
        position += 4; // sizeImage
        // Densities are read as ints into floats; zero or negative values fall back to 3780, so
        // the scale methods always divide by a positive value.
        xPixelsPerMeter = readInt();
        yPixelsPerMeter = readInt();
        if( xPixelsPerMeter < 0.1 )
        {
            xPixelsPerMeter = 3780; // 96dpi default
        }
        if( yPixelsPerMeter < 0.1 )
        {
            yPixelsPerMeter = 3780; // 96dpi default
        }
        // A count of 0 means a full palette for the bit depth, resolved in createPalette.
        int clrUsed = readInt();
        position += 4; // clrImportant
        // Skips the part of a larger info header beyond the first 40 bytes, e.g. 84 bytes for a
        // 124 byte header, leaving the cursor right after the info header.
        position += biSize - 40;

        MemoryImageSource source;

        switch( bitCount )
        {
            // The palette follows the info header directly, so it must be read before the cursor
            // jumps to bfOffBits.
            case 1:
                {
                    // read color map
                    IndexColorModel colorMap = createPalette( bitCount, clrUsed );

                    byte[] imgData = new byte[width * height];
                    // Stored row length in bytes is the bit count rounded up to whole 32 bit
                    // words; e.g. width 10 gives (41 >> 3) & ~3 = 4, width 33 gives 8.
                    int padding = (((width + 31) >> 3) & ~0x3);
                    if( bfOffBits >= 0 )
                    {
                        position = bfOffBits;
                    }
                    // Start of the current stored row, so the cursor can jump over the padding
                    // that follows the last partial byte.
                    int rowStartPos = position;

                    while( row.hasMoreRows() )
                    {
                        int imgRow = row.nextRowOffset();
                        for( int i = 0; i < width; i += 8 )
                        {
                            byte c = buffer[position];
                            // The most significant bit is the leftmost pixel; k stops at the row
                            // end, so with width 10 the second byte fills only 2 pixels.
                            for( int k = 0; k < 8 && k < width - i; k++ )
                            {
                                imgData[imgRow + i + k] = (byte)((c >> (7 - k)) & 1);
                            }
                            position++;
                        }
                        rowStartPos += padding;
                        position = rowStartPos;
                    }

                    source = new MemoryImageSource( width, height, colorMap, imgData, 0, width );
                    break;
                }

            case 4:
                {
                    // read color map
                    IndexColorModel colorMap = createPalette( bitCount, clrUsed );

                    // Bytes to skip after the loop, which advances the cursor only after odd
                    // pixels; for width 3 the loop moves 1 byte and (8 - 3 + 1) / 2 = 3 completes
                    // the 4 byte row, and width 8 moves 4 and adds 0.
                    int padding = (((width + 7) / 8) * 8 - width + 1) / 2;
                    if( compression != 0 )
                    {
                        BaseUtils.warning( "can not read bmp compression: " + compression );
                        return null;
                    }
                    if( bfOffBits >= 0 )
                    {
                        position = bfOffBits;
                    }

                    byte[] imgData = new byte[width * height];
                    // This branch fills image rows from the last row upward without RowCursor,
                    // whatever the sign of the height.
                    for( int h = height - 1; h >= 0; h-- )
                    {
                        for( int w = 0; w < width; w++ )
                        {
                            int c = buffer[position];
                            // Even pixels take the high nibble of the current byte, odd pixels the
                            // low nibble before moving on; the & 0xf below drops the sign bits of
                            // the byte.
                            if( (w & 1) == 0 )
                            {
                                c = c >> 4;
                            }
                            else
                            {
                                position++;
                            }
                            imgData[h * width + w] = (byte)(c & 0xf);
                        }
                        position += padding;
                    }

                    source = new MemoryImageSource( width, height, colorMap, imgData, 0, width );
                    break;
                }

            case 8:
                {
                    // read color map
                    IndexColorModel colorMap = createPalette( bitCount, clrUsed );

                    // E.g. width 10 reads 10 bytes and then skips 2 to reach the 12 byte stride.
                    int padding = stride - width;
                    if( compression != 0 )
                    {
                        BaseUtils.warning( "can not read bmp compression: " + compression );
                        return null;
                    }
                    if( bfOffBits >= 0 )
                    {
                        position = bfOffBits;
                    }
                    if( width * height > buffer.length )
                    {
                        throw new RuntimeException( "invalid image data length" );
                    }
                    byte[] imgData = new byte[width * height];

                    while( row.hasMoreRows() )
                    {
                        int imgRow = row.nextRowOffset();
                        for( int w = 0; w < width; w++ )
                        {
                            imgData[imgRow + w] = buffer[position++];
                        }
                        position += padding;
                    }

                    source = new MemoryImageSource( width, height, colorMap, imgData, 0, width );
                    break;
                }

            case 16:
                {
                    if( width * height * 2 > buffer.length )
                    {
                        throw new RuntimeException( "invalid image data length" );
                    }

                    int redMask;
                    int greenMask;
                    int blueMask;
                    int alphaMask = 0;

                    switch( compression )
                    {
                        // Without compression each 16 bit pixel holds 5 bits per channel, with the
                        // top bit unused.
                        case 0: // RGB
                            redMask = 0x7C00;
                            greenMask = 0x03E0;
                            blueMask = 0x001F;
                            break;

                        // With a 40 byte header the three masks follow it at the current cursor;
                        // with a larger header they sit inside it at byte 54, after the 14
                        // file-header bytes and the first 40 info-header bytes.
                        case 3: // BitField
                            if( biSize > 40 )
                            {
                                // bitfield masks are at position 54
                                position = offset + 54;
                            }
                            redMask = readInt();
                            greenMask = readInt();
                            blueMask = readInt();
                            // Headers of 56 bytes or more also carry an alpha mask; otherwise
                            // alpha stays 0, so the color model has no alpha channel.
                            if( biSize >= 56 )
                            {
                                alphaMask = readInt();
                            }

                            // The cursor moved back into the header to read the masks, so it is
                            // set past the whole info header again.
                            if( biSize > 40 )
                            {
                                // skip color map
                                position = biSize + 14 + offset;
                            }
                            break;

                        default:
                            BaseUtils.warning( "can not read bmp compression: " + compression );
                            return null;
                    }

                    DirectColorModel colorMap = new DirectColorModel( 16, redMask, greenMask, blueMask, alphaMask );

                    // Each pixel takes 2 bytes, so an odd width needs 2 padding bytes, e.g. width
                    // 3 reads 6 bytes and skips 2 to reach 8.
                    int padding = (width % 2) * 2;
                    if( bfOffBits >= 0 )
                    {
                        position = bfOffBits;
                    }
                    int[] imgData = new int[width * height];

                    while( row.hasMoreRows() )
                    {
                        int pos = row.nextRowOffset();
                        for( int w = 0; w < width; w++ )
                        {
                            // Each int holds the raw 16 bit value, which the mask-based color
                            // model splits into channels.
                            imgData[pos + w] = readUnsignedShort();
                        }
                        position += padding;
                    }

                    source = new MemoryImageSource( width, height, colorMap, imgData, 0, width );
                    break;
                }

            case 24:
                {
                    // Three bytes per pixel leave width % 4 padding bytes, e.g. width 5 reads 15
                    // bytes and skips 1 to reach 16.
                    int padding = width % 4;
                    if( bfOffBits >= 0 )
                    {
                        position = bfOffBits;
                    }
                    if( width * height * 3 > buffer.length )
                    {
                        throw new RuntimeException( "invalid image data length" );
                    }
                    int[] imgData = new int[width * height];

                    while( row.hasMoreRows() )
                    {
                        int pos = row.nextRowOffset();
                        for( int x = 0; x < width; x++ )
                        {
                            imgData[pos + x] = readRgb24Pixel();
                        }
                        // skipp padding bytes
                        position += padding;
                    }

                    // Without a color model MemoryImageSource reads each int as default ARGB.
                    source = new MemoryImageSource( width, height, imgData, 0, width, null );
                    break;
                }

            case 32:
                {
                    if( width * height * 4 > buffer.length )
                    {
                        throw new RuntimeException( "invalid image data length" );
                    }
                    if( bfOffBits >= 0 )
                    {
                        position = bfOffBits;
                    }
                    int[] imgData = new int[width * height];

                    while( row.hasMoreRows() )
                    {
                        int pos = row.nextRowOffset();
                        for( int x = 0; x < width; x++ )
                        {
                            // Four-byte pixels keep rows aligned, so no padding is skipped; the
                            // fourth byte is ignored and every pixel comes out opaque.
                            imgData[pos + x] = readRgb24Pixel();
                            // skip alpha byte
                            position++;
                        }
                    }

                    source = new MemoryImageSource( width, height, imgData, 0, width, null );
                    break;
                }

            default:
                BaseUtils.info( "Invalid BMP Bpp=" + bitCount );
                return null;
        }

        // The toolkit image is produced from the source on demand; MediaTracker blocks until
        // production completes or fails.
        img = Toolkit.getDefaultToolkit().createImage( source );
        MediaTracker tracker = new MediaTracker( ImageUtils.mediaComponent );
        tracker.addImage( img, 0 );
        try
        {
            tracker.waitForAll();
        }
        catch( InterruptedException ex )
        {
            // When interrupted, the image is returned without waiting for production to finish.
            return img;
        }
        // A production error is logged with the tracker status and yields null.
        if( tracker.isErrorAny() )
        {
            BaseUtils.info( "err: " + tracker.statusID( 0, false ) );
            img = null;
        }

        return img;
    }

    /**
     * Reads a little-endian 32 bit value; the top byte is not masked, so its sign carries into the
     * result, e.g. FF FF FF FF gives -1.
     */
    private int readInt()
    {
        int i = (buffer[position] & 0xFF) + ((buffer[position + 1] & 0xFF) << 8) + ((buffer[position + 2] & 0xFF) << 16)
            + (buffer[position + 3] << 24);
        position += 4;
        return i;
    }

    /**
     * Combines two bytes low byte first, e.g. 34 12 gives 0x1234.
     */
    private int readUnsignedShort()
    {
        int i = (buffer[position] & 0xFF) + (buffer[position + 1] << 8);
        position += 2;
        return i;
    }

    /**
     * Pixel bytes are stored blue, green, red and become an opaque 0xFFRRGGBB int, e.g. 10 20 30
     * gives 0xFF302010.
     */
    private int readRgb24Pixel()
    {
        int pixel = 0xFF000000 | buffer[position] & 0xFF | ((buffer[position + 1] & 0xFF) << 8)
            | ((buffer[position + 2] & 0xFF) << 16);
        position += 3;
        return pixel;
    }

    /**
     * Reads clrUsed four-byte entries at the cursor, each blue, green, red and one unused byte,
     * and reorders them to red, green, blue and opaque alpha; a count of 0 means 2 to the power
     * bitCount, e.g. 256 entries for 8 bit. The cursor ends just past the palette.
     */
    private IndexColorModel createPalette( int bitCount, int clrUsed )
    {
        // read color map
        if( clrUsed == 0 )
        {
            clrUsed = 1 << bitCount;
        }
        byte[] rgb = new byte[4 * clrUsed];

        for( int i = 0; i < clrUsed; i++ )
        {
            rgb[4 * i + 2] = buffer[position++];
            rgb[4 * i + 1] = buffer[position++];
            rgb[4 * i] = buffer[position++];
            rgb[4 * i + 3] = (byte)0xFF;
            position++;
        }
        return new IndexColorModel( bitCount, clrUsed, rgb, 0, true );
    }

    /**
     * Helper class to manage the row cursor for bottom up and top down files.
     */
    private static class RowCursor
    {
        private int width;

        private int rowCount;

        private boolean bottomUp;

        private int row;

        /**
         * A top-first file starts at row 0 and walks down; otherwise the walk starts at height - 1
         * and goes up.
         */
        RowCursor( int width, int height, boolean bottomUp )
        {
            this.width = width;
            this.rowCount = height;
            this.bottomUp = bottomUp;
            row = bottomUp ? 0 : height - 1;
        }

        /**
         * @return {@code true} if more rows must be read.
         */
        boolean hasMoreRows()
        {
            return bottomUp ? row < rowCount : row >= 0;
        }

        /**
         * Returns the array offset of the current row, then steps to the next; e.g. width 10 and a
         * positive height of 3 yield 20, 10, 0.
         */
        int nextRowOffset()
        {
            int nextRow = row;
            if( bottomUp )
            {
                row++;
            }
            else
            {
                row--;
            }
            return nextRow * width;
        }
    }
}
