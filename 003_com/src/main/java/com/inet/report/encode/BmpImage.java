/*
 * Decodes the BMP held in the inherited buffer, starting at offset, into an AWT Image. decodeImage
 * reads the file and info headers through the shared cursor pos, which readInt, readShort and
 * readRGB24 read little-endian and advance, so the reads must run in header order and pos is reset
 * on every decode. It stores the header resolution for the scale getters, then branches on bit
 * depth to unpack bottom-up rows into pixel arrays with a palette or direct color model. It wraps
 * those arrays in a MemoryImageSource and waits on a MediaTracker until the toolkit has built the
 * image.
 */
package com.inet.report.encode;

import com.inet.report.BaseUtils;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/**
 * This is a plain Image decoder class for the BMP format
 */
public class BmpImage extends ImageDecoder {
    /** the (hoped) unique ID for serialisation */
    private static final long serialVersionUID = -8230871491045063636L;

    /** horizontal resolution of the bitmap */
    float resolutionX = 3780.0F;

    /** vertical resolution of the bitmap */
    float resolutionY = 3780.0F;

    /** current read position in the buffer */
    int pos;

    /**
     * create new image decoder
     */
    public BmpImage() {

    }

    /**
     * create new image decoder
     */
    public BmpImage( byte[] i_buffer, int i_offset, int i_length ) {
        // Decoding once here makes malformed data throw from the constructor and fills resolutionX
        // and resolutionY; the Image built here is dropped, and getImage decodes again later.
        super( i_buffer, i_offset, i_length );

        // try decode this image for fail
        decodeImage( 0, 0 );
    }

    /**
     * Reads this class's own resolution fields, which hide those of ImageDecoder; a header value
     * of 7560 gives 3780 / 7560 = 0.5, and the default 3780 gives 1.0.
     */
    public double getResolutionScaleX() {
        return 3780f / resolutionX;
    }

    public double getResolutionScaleY() {
        return 3780f / resolutionY;
    }

    /**
     * create a new image instance
     * 
     * @param maxWidth
     *            the max. width of the image
     * @param maxHeight
     *            the max. hight of the image
     * @return the image
     */
    Image decodeImage( int maxWidth, int maxHeight ) {

        // current read position
        pos = offset;

        // skip to the bitmap data offset
        pos += 10;

        // read bitmap start offset                                                                    
        int baseAddress = readInt();

        // resolve base address
        if (baseAddress != -1) {
            baseAddress += offset;
        }

        // read info header  size                                                                    
        int bmiSize = readInt();

        // check min. bmi size
        if (bmiSize < 40) {
            // The fields read below span the 40 bytes of the basic info header, so a smaller
            // header is rejected.
            throw new RuntimeException( "bmi size < 40 : " + bmiSize );
        }

        // read bitmap information header                                                                
        // read bitmap width                                                                                                     
        int width = readInt();
        // read bitmap height                                                                            
        int height = readInt();

        // Negative sizes are refused, so every depth below reads rows bottom-up for a fixed
        // height.
        if (width < 0 || height < 0) {
            throw new RuntimeException( "invalid image size: " + width + "x" + height );
        }

        // skip planes
        pos += 2;

        // read depth
        int depth = readShort();

        // pad
        int pad = (width / 4) * 4;
        // Rounds width up to a multiple of four, e.g. width 10 gives 8 + 4 = 12; the 8-bit case
        // derives its row padding from this, and the 4-bit case replaces it.
        if ((width % 4) > 0) {
            pad += 4;
        }

        // colors
        IndexColorModel colors = null;

        // read compression
        int compression = readInt();

        // skip unused values
        pos += 4;

        // read horizontal and vetical resolution
        resolutionX = readInt();
        resolutionY = readInt();
        // A zero or negative resolution falls back to 3780, so the scale getters never divide by
        // zero and yield 1.0.
        if (resolutionX < 0.1) {
            resolutionX = 3780;
        }
        if (resolutionY < 0.1) {
            resolutionY = 3780;
        }

        // read colors used count
        int usedColors = readInt();

        // skip important colors
        pos += 4;

        // skip bmi rest
        pos += bmiSize - 40;

        // other
        int bytesPerLine;
        MemoryImageSource mis;

        Image img;

        // Depths 24, 32, 16, 8, 4 and 1 are decoded; any other depth records errorMessage and
        // returns null instead of throwing.
        switch (depth) {

            // 24 BPP                                                                                                                   
            case 24:
                // A row holds 3 * width bytes padded to a multiple of four, and that padding
                // equals width % 4; e.g. width 5 uses 15 bytes plus 1.
                bytesPerLine = width % 4;

                // Check image buffer end
                checkDataLength( width, height, 24 );

                int[] pixRgb = new int[width * height];
                // Rows are stored bottom-up in the file, so the first row read fills the last row
                // of the array.
                for (int i = height - 1; i >= 0; i--) {
                    for (int x = 0; x < width; x++) {
                        pixRgb[i * width + x] = readRGB24();
                    }
                    pos += bytesPerLine;
                }
                mis = new MemoryImageSource( width, height, pixRgb, 0, width, null );
                break;

            // 32 BPP                                                                                                                     
            case 32:
                // Check image buffer end
                checkDataLength( width, height, 32 );

                int[] pixArgb32 = new int[width * height];
                for (int i = height - 1; i >= 0; i--) {
                    for (int x = 0; x < width; x++) {
                        // Pixels are blue, green, red plus a skipped fourth byte, so the result is
                        // opaque; four bytes per pixel need no row padding.
                        pixArgb32[i * width + x] = readRGB24();
                        // skip the fourth byte
                        pos++;
                    }
                }
                mis = new MemoryImageSource( width, height, pixArgb32, 0, width, null );
                break;

            case 16:
                // Two bytes per pixel, so an odd width leaves 2 padding bytes per row and an even
                // width none.
                bytesPerLine = (width % 2) * 2;

                // Check image buffer end
                checkDataLength( width, height, 16 );

                int bitsPerPixel = 16;
                int alpha = 0;
                int red = 0;
                int green = 0;
                int blue = 0;
                switch (compression) {
                    case 0:
                        red = 0x7c00;
                        green = 0x03e0;
                        blue = 0x001f;
                        break;
                    case 3:
                        if (bmiSize > 40) {
                            // The masks follow the 14-byte file header and the first 40 header
                            // bytes; for a longer header the cursor, already past it, jumps back
                            // there.
                            pos = offset + 14 + 40;
                        }
                        red = readInt();
                        green = readInt();
                        blue = readInt();
                        // A header of 56 bytes or more also carries an alpha mask; otherwise alpha
                        // stays 0.
                        if (bmiSize >= 56) {
                            alpha = readInt();
                        }
                        if (bmiSize > 40) {
                            // Returns the cursor to the end of the info header; with a 40-byte
                            // header the masks lie after it, so the cursor stays behind them.
                            pos = bmiSize + 14 + offset;
                        }
                        break;
                    default:
                        BaseUtils.warning( "can not read bmp compression: " + compression );
                        return null;
                }
                DirectColorModel colorModel = new DirectColorModel( bitsPerPixel, red, green, blue, alpha );

                int[] pixels = new int[width * height];

                for (int i = height - 1; i >= 0; i--) {
                    for (int x = 0; x < width; x++) {
                        pixels[i * width + x] = readShort();
                    }
                    pos += bytesPerLine;
                }
                mis = new MemoryImageSource( width, height, colorModel, pixels, 0, width );
                break;

            // 16 Colors IBM                                                                                                                    
            case 4:
                colors = readPalette( 4, usedColors );
                // Padding after the bytes a row consumes; for width 5 the loop advances pos at x =
                // 1 and 3, and pad = (8 - 5 + 1) / 2 = 2 completes 4 bytes.
                pad = (((width + 7) / 8) * 8 - width + 1) / 2;

                // Check image buffer end
                checkDataLength( width, height, 4 );

                byte[] pixImg = new byte[width * height];
                for (int i = height - 1; i >= 0; i--) {
                    for (int x = 0; x < width; x++) {
                        // Even x takes the high nibble and odd x the low one, after which pos
                        // moves on; the mask drops the byte's sign bits.
                        int pixRes4 = buffer[pos];
                        // two pixels per byte, the high nibble first
                        if ((x & 1) == 0) {
                            pixRes4 >>= 4;
                        } else {
                            pos++;
                        }
                        pixImg[i * width + x] = (byte)(pixRes4 & 0x000F);
                    }
                    pos += pad;
                }

                mis = new MemoryImageSource( width, height, colors, pixImg, 0, width );
                break;

            // 256 Colors IBM                                                                                                                     
            case 8:
                colors = readPalette( 8, usedColors );
                // Turns the rounded width into the bytes skipped after a row, e.g. width 10 gives
                // 12 - 10 = 2.
                pad = pad - width;

                // Check image buffer end
                checkDataLength( width, height, 8 );

                pixImg = new byte[width * height];
                for (int i = height - 1; i >= 0; i--) {
                    for (int x = 0; x < width; x++) {
                        int pixRes8 = buffer[pos++];
                        pixImg[i * width + x] = (byte)pixRes8;
                    }
                    pos += pad;
                }

                mis = new MemoryImageSource( width, height, colors, pixImg, 0, width );
                break;

            // 2 Colors IBM                                                                                                                       
            case 1:
                colors = readPalette( 1, usedColors );

                // Check image buffer end
                checkDataLength( width, height, 1 );

                pixImg = new byte[width * height];
                // each line is padded to a multiple of 4 bytes
                int lineBytes = (width + 31) >> 3 & ~3;
                // Each row restarts at lineStart plus lineBytes, so row padding never needs
                // counting; each byte yields eight pixels, most significant bit first, cut at the
                // row width.
                int lineStart = pos;

                for (int i = height - 1; i >= 0; i--) {
                    for (int x = 0; x < width; x += 8) {
                        byte pixRes1 = buffer[pos];
                        for (int bit = 0; bit < 8 && bit < width - x; bit++) {
                            pixImg[i * width + x + bit] = (byte)((pixRes1 >> (7 - bit)) & 0x01);
                        }
                        pos++;
                    }
                    lineStart += lineBytes;
                    pos = lineStart;
                }
                mis = new MemoryImageSource( width, height, colors, pixImg, 0, width );
                break;
            default:
                errorMessage = "Invalid BMP Bpp=" + depth;
                BaseUtils.info( errorMessage );
                return null;
        }
        // MemoryImageSource delivers pixels lazily; MediaTracker blocks until delivery ends, so a
        // complete image, or null on error, is returned.
        img = Toolkit.getDefaultToolkit().createImage( mis );
        MediaTracker mediaTracker = new MediaTracker( ImageFactory.getDefaultComponent() );
        mediaTracker.addImage( img, 0 );
        try {
            mediaTracker.waitForAll();
        } catch (InterruptedException e) {
            // An interrupted wait returns the image without the error check below.
            return img;
        }
        if (mediaTracker.isErrorAny()) {
            BaseUtils.info( "err: " + mediaTracker.statusID( 0, false ) );
            img = null;
        }

        return img;
    }

    private void checkDataLength( int width, int height, int bitsPerPixel ) {
        // Unpadded bytes per row, in long so large sizes cannot overflow int; width 10 at 24 bits
        // gives (240 + 7) / 8 = 30, and 30 * height is compared with the whole buffer length.
        long lineBytes = ((long)width * bitsPerPixel + 7) / 8;
        if (lineBytes * height > buffer.length) {
            throw new RuntimeException( "invalid image data length" );
        }
    }

    /**
     * The top byte is not masked, so the result is negative when its high bit is set.
     */
    private int readInt() {
        int ret = (buffer[pos] & 0xFF) + ((buffer[pos + 1] & 0xFF) << 8) + ((buffer[pos + 2] & 0xFF) << 16)
            + (buffer[pos + 3] << 24);
        pos += 4;
        return ret;
    }

    private int readShort() {
        int ret = (buffer[pos] & 0xFF) + (buffer[pos + 1] << 8);
        pos += 2;
        return ret;
    }

    private int readRGB24() {
        // File order is blue, green, red, packed here as 0xAARRGGBB with alpha fixed at 0xFF.
        int ret = 0xFF000000 | (buffer[pos] & 0xFF) | ((buffer[pos + 1] & 0xFF) << 8) | ((buffer[pos + 2] & 0xFF) << 16);
        pos += 3;
        return ret;
    }

    /**
    * Read the image palette from the bitmap                                                
    */
    private IndexColorModel readPalette( int depth, int used ) {
        if (used == 0) {
            // A count of 0 means the full palette for the depth, e.g. 256 entries at 8 bits.
            used = 1 << depth;
        }
        // Each entry takes 4 bytes, so the count must fit in the bytes left after pos.
        if (used < 0 || used > (buffer.length - pos) / 4) {
            throw new RuntimeException( "invalid palette size: " + used );
        }
        byte[] palette = new byte[used * 4];
        for (int i = 0; i < used; i++) {
            // Read Palette BGR + Dummy
            palette[4 * i + 2] = buffer[pos++];
            palette[4 * i + 1] = buffer[pos++];
            // Entries are stored blue, green, red, reserved; they are reordered to red, green,
            // blue with alpha 255, and the reserved byte is skipped.
            palette[i * 4] = buffer[pos++];
            palette[i * 4 + 3] = (byte)255;
            pos++;
        }
        return new IndexColorModel( depth, used, palette, 0, true );
    }

    private void skipPixels( int bits, int count ) {
        pos += (count * 4);
    }
}
