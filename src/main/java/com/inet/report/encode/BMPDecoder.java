package com.inet.report.encode;

import com.inet.report.BaseUtils;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/**
 * Decodes Windows bitmap (BMP) images.
 */
public class BMPDecoder extends AbstractDecoder {

    private static final long serialVersionUID = -8230871491045063636L;

    /**
     * Resolution in pixels per metre. 3780 is the 96 dpi default, and getResolutionScaleX returns
     * 3780/ppmX, e.g. 7560 gives 0.5.
     */
    float ppmX = 3780; // 96 dpi

    float ppmY = 3780;

    /**
     * Read cursor shared by readInt, readShort, readRGB24 and getColorModel. decodeImage resets it
     * to offset on every call.
     */
    int idx;

    /**
     * <code>BMPDecoder</code> constructor, used for externalization.
     */
    public BMPDecoder() {
        // empty
    }

    /**
     * Creates a decoder for the given bitmap data.
     * 
     * @param _picture the byte buffer
     * @param _offset start
     * @param _length length
     */
    public BMPDecoder(byte[] _picture, int _offset, int _length) {
        super(_picture, _offset, _length);
        // Decoding at construction fills ppmX/ppmY from the header. The size arguments are not
        // used by this decoder.
        decodeImage(0, 0);
    }

    /**
     * sets the buffering
     * 
     * @param buffer the byte buffer
     * @param offset start
     * @param length length
     */
    @Override
    public void setBuffer(byte[] buffer, int offset, int length) {
        super.setBuffer(buffer, offset, length);
        decodeImage(0, 0); // must be set to get the resolution
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getResolutionScaleX() {
        return 3780 / ppmX;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getResolutionScaleY() {
        return 3780 / ppmY;
    }

    /**
     * Decode the specified picture.
     * 
     * @param w width in pixel
     * @param h height in pixel
     * @return the image, or null if the format is not supported or loading failed
     */
    @Override
    Image decodeImage(int w, int h) {
        // Decodes at the bitmap's own size. w and h do not affect the result.
        idx = offset; // indicates where we are in the buffer

        // 1) ==================== Reading File Header ================================
        idx += 2; // skip the file type
        idx += 4; // skip the size of the bitmap
        idx += 2; // skip the reserved bytes
        idx += 2;

        final int bfOffBits = readInt(); // get the starting pos of the image data
        int startImageData = -1;
        // The EMF and WMF readers put 14 blank or foreign bytes in front of a bare bitmap info,
        // so the offset counts only behind a real "BM" file header.
        if (bfOffBits != -1 && buffer[offset] == 'B' && buffer[offset + 1] == 'M') { // -1 if not set
            startImageData = offset + bfOffBits;
        }

        // ========================== Reading Info Header ===============================
        int biSize = readInt(); // get the size of the info header
        // The info header must be at least the 40-byte BITMAPINFOHEADER, so smaller headers are
        // rejected.
        if (biSize < 40) {
            throw new RuntimeException("bmi size < 40 : " + biSize);
        }

        // get the width of the bitmap
        final int bW = readInt();
        int bmpWidth = bW;

        // get the height of the bitmap
        final int bH = readInt();
        int bmpHeight = bH;
        // A negative height (top-down bitmap) is rejected. The long product keeps width*height
        // from overflowing the int used for the pixel array sizes below.
        if (bW < 0 || bH < 0 || (long)bW * bH > Integer.MAX_VALUE) {
            throw new RuntimeException("invalid image size: " + bW + "x" + bH);
        }

        idx += 2; // get the number of bitplanes in the bitmap
        final int bitsPerPixel = readShort();
        // Padded byte count of an 8-bit row, e.g. bW=5 gives 4+4=8, so 3 gap bytes follow each
        // row.
        int bytesLine = bW / 4 * 4; // row length padded to a multiple of 4 bytes
        if ((bW % 4) > 0) {
            bytesLine += 4;
        }

        Object imagePixels = null;
        final int compressed = readInt(); // get the mode of compression used on the bitmap
        idx += 4; // skip over the size of the bitmap

        // Zero or negative resolutions fall back to 96 dpi, so the scale divisions never divide by
        // zero.
        ppmX = readInt(); // get the horizontal resolution of the bitmap
        ppmY = readInt(); // get the vertical resolution of the bitmap
        // fall back to the default resolution if none is set
        if (ppmX < 0.1) {
            ppmX = 3780;
        }
        if (ppmY < 0.1) {
            ppmY = 3780;
        }

        int numberOfColors = readInt(); // get the number of colors used by bitmap
        idx += 4; // skip over the number of colors that are 'important' for displaying the bitmap

        // Skips the rest of larger headers so that the palette or pixel data is read next.
        idx += (biSize - 40); // skip extra header info
        final IndexColorModel cm;

        MemoryImageSource mis;
        switch (bitsPerPixel) {
            case 32: {
                if (startImageData >= 0) {
                    idx = startImageData;
                }
                // The length checks compare against the whole buffer, not the bytes remaining
                // after the header.
                final long totallength = (long)bmpWidth * bmpHeight * 4; // 4 bytes per pixel
                if (totallength > buffer.length) {
                    throw new RuntimeException("invalid image data length");
                }
                int[] rgb = new int[bmpWidth * bmpHeight];
                // BMP rows are stored bottom-up, so the first row read fills the last image row.
                for (int y = bmpHeight - 1; y >= 0; y--) { // image data starts at the bottom of the bitmap
                    for (int x = 0; x < bmpWidth; x++) {
                        rgb[y * bmpWidth + x] = readRGB24();
                        idx++; // skip the fourth byte
                    }
                }
                mis = new MemoryImageSource(bmpWidth, bmpHeight, rgb, 0, bmpWidth, null);
                break;
            }
            case 24: {
                if (startImageData >= 0) {
                    idx = startImageData;
                }
                final int padding = bmpWidth % 4;
                final long totallength = (long)bmpWidth * bmpHeight * 3; // to get 3 bytes per pixel
                if (totallength > buffer.length) {
                    throw new RuntimeException("invalid image data length");
                }
                int[] rgb = new int[bmpWidth * bmpHeight];
                for (int y = bmpHeight - 1; y >= 0; y--) { // image data starts at the bottom of the bitmap
                    for (int x = 0; x < bmpWidth; x++) {
                        rgb[y * bmpWidth + x] = readRGB24();
                    }
                    idx += padding;
                }
                mis = new MemoryImageSource(bmpWidth, bmpHeight, rgb, 0, bmpWidth, null);
                break;
            }
            case 16: {
                // 2 bytes per pixel
                int bytesLineGap = bmpWidth % 2 * 2;
                final long totallength = (long)bmpWidth * bmpHeight * 2;
                if (totallength > buffer.length) {
                    throw new RuntimeException("invalid image data length");
                }
                int bitfieldAlphaMask = 0;
                int bitfieldRedMask;
                int bitfieldGreenMask;
                int bitfieldBlueMask;
                switch (compressed) {
                    case 3: // BI_BITFIELDS: the color table is replaced by the red, green and blue color masks
                        // The masks start right after the 40-byte info header, at file offset 54.
                        final int biBitFieldOffset = 54; // file header (14) + BITMAPINFOHEADER (40)

                        if (biSize > 40) {
                            idx = offset + biBitFieldOffset;
                        }

                        bitfieldRedMask = readInt();
                        bitfieldGreenMask = readInt();
                        bitfieldBlueMask = readInt();
                        if (biSize >= 56) {
                            bitfieldAlphaMask = readInt();
                        }

                        if (biSize > 40) {
                            // With a larger header the masks lie inside it, so the cursor jumps to
                            // the header end before reading pixels.
                            idx = biSize + 14 + offset; // move to the end of the info header
                        }
                        break;
                    case 0: // uncompressed, 5 bits per color in the sequence 0RRRRRGGGGGBBBBB
                        bitfieldRedMask = 0x00007C00;
                        bitfieldGreenMask = 0x000003E0;
                        bitfieldBlueMask = 0x0000001F;
                        break;
                    default:
                        BaseUtils.warning("can not read bmp compression: " + compressed);
                        return null;
                }

                // An alpha mask of 0 makes the model opaque, and only the masked low 16 bits of
                // each value are used.
                final DirectColorModel directColorModel = new DirectColorModel(16,// 16bit used
                        bitfieldRedMask,// red_mask
                        bitfieldGreenMask,// green_mask
                        bitfieldBlueMask,// blue_mask
                        bitfieldAlphaMask); // alpha_mask

                if (startImageData >= 0) {
                    idx = startImageData;
                }
                final int[] rgb = new int[bmpWidth * bmpHeight];
                for (int y = bmpHeight - 1; y >= 0; y--) { // image data starts at the bottom of the bitmap
                    for (int x = 0; x < bmpWidth; x++) {
                        rgb[y * bmpWidth + x] = readShort();
                    }
                    idx += bytesLineGap;
                }

                mis = new MemoryImageSource(bmpWidth, bmpHeight, directColorModel, rgb, 0, bmpWidth);
                break;
            }
            case 8: {
                cm = getColorModel(bitsPerPixel, numberOfColors);
                int bytesLineGap = bytesLine - bmpWidth;
                if (compressed != 0) {
                    BaseUtils.warning("can not read bmp compression: " + compressed);
                    return null;
                }
                if (startImageData >= 0) {
                    idx = startImageData;
                }
                if ((long)bH * bW > buffer.length) {
                    throw new RuntimeException("invalid image data length");
                }
                byte[] rgb = new byte[bmpWidth * bmpHeight];
                for (int y = bmpHeight - 1; y >= 0; y--) { // image data starts at the bottom of the bitmap
                    for (int x = 0; x < bmpWidth; x++) {
                        rgb[y * bmpWidth + x] = buffer[idx++];
                    }
                    idx += bytesLineGap;
                }
                mis = new MemoryImageSource(bmpWidth, bmpHeight, cm, rgb, 0, bmpWidth);
                break;
            }
            case 4: {
                cm = getColorModel(bitsPerPixel, numberOfColors);

                // Skip after each 4-bit row, e.g. bW=5 gives (8-5+1)/2=2. Two bytes are consumed
                // in the loop (the last pixel does not advance), plus 2 gives a 4-byte row.
                final int padding = ((bW + 7) / 8 * 8 - bW + 1) / 2;
                if (compressed != 0) {
                    BaseUtils.warning("can not read bmp compression: " + compressed);
                    return null;
                }
                if (startImageData >= 0) {
                    idx = startImageData;
                }
                if (((long)bmpWidth * bmpHeight + 1) / 2 > buffer.length) {
                    throw new RuntimeException("invalid image data length");
                }
                final byte[] buff = new byte[bmpWidth * bmpHeight];

                // Loop through each line
                for (int y = bmpHeight - 1; y >= 0; y--) {
                    for (int x = 0; x < bmpWidth; x++) {
                        // If an even numbered pixel then shift by 4 bits
                        int value = buffer[idx];
                        // The high nibble is the first pixel. The cursor moves on only after the
                        // second pixel of a byte.
                        if ((x & 1) == 0) {
                            value = value >> 4;
                        } else {
                            idx++;
                        }

                        // AND the value against 0000 1111 to just pull the last 4 bits
                        buff[y * bmpWidth + x] = (byte)(value & 0x0F);
                    }
                    // Move to the next line
                    idx += padding;
                }
                mis = new MemoryImageSource(bmpWidth, bmpHeight, cm, buff, 0, bmpWidth);
                break;
            }
            case 1: {
                // The palette is indexed and 1 bit per pixel
                cm = getColorModel(bitsPerPixel, numberOfColors);

                // Create a buffer for just this image
                if (((long)bmpWidth + 7) / 8 * bmpHeight > buffer.length) {
                    throw new RuntimeException("invalid image data length");
                }
                final byte[] buff = new byte[bmpWidth * bmpHeight];

                // Get the line size
                int lineSize = bmpWidth + 31 >> 3 & ~3;
                // The row start is tracked separately so each row begins at a padded boundary
                // whatever the inner loop consumed.
                if (startImageData >= 0) {
                    idx = startImageData;
                }
                int startData = idx;

                // Loop through each line
                for (int y = bmpHeight - 1; y >= 0; y--) {
                    // Each byte holds 8 pixels
                    for (int x = 0; x < bmpWidth; x += 8) {
                        final byte curByte = buffer[idx];

                        // Set the next 8 pixels
                        for (int b = 0; b < 8 && b < bmpWidth - x; b++) {
                            // Depending on which bit in the current byte add the color of the index value
                            buff[y * bmpWidth + x + b] = (byte)(curByte >> (7 - b) & 0x01);
                        }
                        // Move to the next byte
                        idx++;
                    }
                    // Add the line size to startData and move in-front of this line
                    startData += lineSize;
                    idx = startData;
                }

                mis = new MemoryImageSource(bmpWidth, bmpHeight, cm, buff, 0, bmpWidth);
                break;
            }
            default:
                BaseUtils.info("Invalid BMP Bpp=" + bitsPerPixel);
                return null;
        }
        // MediaTracker blocks until the pixels are produced. If interrupted, the possibly
        // incomplete image is returned.
        Image image = Toolkit.getDefaultToolkit().createImage(mis);

        final MediaTracker imageTracker = new MediaTracker(DecoderFactory.getObserver());
        imageTracker.addImage(image, 0);
        try {
            imageTracker.waitForAll();
        } catch (final InterruptedException e) {
            return image;
        }
        if (imageTracker.isErrorAny()) {
            BaseUtils.info("err: " + imageTracker.statusID(0, false));
            image = null;
        }
        return image;
    }

    /**
     * Reads a little-endian 4-bytes integer and moves the position.
     * 
     * @return the integer value
     */
    private int readInt() {
        // Little-endian, e.g. 01 02 00 00 gives 513. The top byte is not masked, so its sign makes
        // the result negative when bit 7 is set.
        final int v = (buffer[idx] & 0xFF) + ((buffer[idx + 1] & 0xFF) << 8) + ((buffer[idx + 2] & 0xFF) << 16)
                + (buffer[idx + 3] << 24);
        idx += 4;
        return v;
    }

    /**
     * Reads a little-endian 2-bytes integer and moves the position.
     * 
     * @return the integer value
     */
    private int readShort() {
        // Little-endian with the high byte sign-extended, e.g. FF FF gives -1.
        final int v = (buffer[idx] & 0xFF) + (buffer[idx + 1] << 8);
        idx += 2;
        return v;
    }

    /**
     * Pixel bytes are stored as blue, green, red. Packing them low to high yields an opaque
     * 0xAARRGGBB value.
     */
    private int readRGB24() {
        // bAlpha|bRed|bGreen|bBlue
        final int v = 0xFF000000 | (buffer[idx] & 0xFF) | ((buffer[idx + 1] & 0xFF) << 8) | ((buffer[idx + 2] & 0xFF) << 16);
        idx += 3;
        return v;
    }

    /**
     * Palette entries are 4 bytes (blue, green, red, reserved), reordered here to red, green,
     * blue, alpha with full opacity. A count of 0 means 2^bpp entries.
     */
    private IndexColorModel getColorModel(int bpp, int numberOfColors) {
        // Get the number of entries, if numberOfColors is empty then the number is 2^bpp I.E. 1BPP = 2 entries, 2
        // BPP = 4 entries and 8 BPP = 256
        if (numberOfColors == 0) {
            numberOfColors = 1 << bpp;
        }
        // Bounds the palette allocation by the buffer size and rejects negative counts.
        if (numberOfColors < 0 || 4L * numberOfColors > buffer.length) {
            throw new RuntimeException("invalid number of colors: " + numberOfColors);
        }

        // Get the color palette data
        final byte[] r = new byte[4 * numberOfColors]; // RGBA
        for (int x = 0; x < numberOfColors; x++) {
            r[4 * x + 2] = buffer[idx++]; // blue
            r[4 * x + 1] = buffer[idx++]; // green
            r[4 * x] = buffer[idx++]; // red
            r[4 * x + 3] = -1; // alpha
            idx++;
        }

        // Create the color model
        return new IndexColorModel(bpp, numberOfColors, r, 0, true);
    }

    private void skipColorTable(int bpp, int numberOfColors) {
        // The color table is an array of RGB quads, skip it to put
        // us at the beginning of the actual pixel data
        idx += numberOfColors * 4; // 4 bytes per color
    }

}
