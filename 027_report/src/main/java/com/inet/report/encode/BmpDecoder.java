/*
 * Decodes an uncompressed BMP byte range into an AWT Image. renderImage walks the file header, the
 * info header, an optional palette and the bottom-up pixel rows with one shared cursor, offset.
 * Every read helper advances that cursor, so the order of reads must follow the byte layout
 * exactly. Each supported depth (32, 24, 16, 8, 4 or 1 bits) fills a width×height array, which is
 * wrapped in a MemoryImageSource and waited on with a MediaTracker before returning. The
 * constructor decodes once right away, so the size checks that throw do so during construction.
 */
package com.inet.report.encode;

import com.inet.report.ReportLogger;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/**
 * Decodes a BMP image into a Java image object.
 */
public final class BmpDecoder extends BinaryImage {

    /**
     * Absolute read position in bytes; renderImage resets it to start, and the read helpers move
     * it past each value they consume.
     */
    int offset;

    public BmpDecoder() {
    }

    public BmpDecoder(byte[] bytes, int start, int length) {
        super(bytes, start, length);
        renderImage(0, 0);
    }

    /**
     * {@inheritDoc}
     */
    final Image renderImage(int MW, int MH) {
        offset = start;
        // Skips the 14-byte BMP file header; its pixel-data offset is not read, so pixels are
        // taken to follow the header and palette directly.
        offset += 14;
        // Size of the info header; 40 or more is required, and any bytes beyond 40 are skipped
        // after the color fields.
        int bmiLen = readInt();
        if (bmiLen >= 40) {
            int w = readInt();
            int h = readInt();
            // Skips the 2-byte plane count.
            offset += 2;
            int bpp = readShort();
            // Rejects sizes whose pixel bits exceed all bits in the buffer; the long casts keep
            // w*h*bpp from overflowing, e.g. 100000×100000 at 24 bpp is 2.4e11 bits. Negative
            // heights are rejected here too.
            if (w <= 0 || h <= 0 || (long) w * h * bpp > (long) bytes.length * 8) {
                throw new RuntimeException("invalid image size: " + w + "x" + h);
            }
            // Rounds w up to a multiple of 4, e.g. w=5 gives 8; only the 8-bit case uses it, as
            // the padded row length.
            int scan_width = (w / 4) * 4;
            if ((w % 4) > 0) {
                scan_width += 4;
            }
            Image image = null;

            MemoryImageSource mis;
            int compression = readInt();
            // Skips the image size and the two resolution fields, 4 bytes each.
            offset += 12;
            int used_colors = readInt();
            // Skips the important-colors count, so after the extra header bytes offset rests on
            // the palette or the first pixel.
            offset += 4;
            offset += bmiLen - 40; // skip rest

            switch (bpp) {
                case 32:
                    if ((long) w * h * 4 > bytes.length) {
                        throw new RuntimeException("invalid image data length");
                    }
                    int[] pixels = new int[w * h];
                    // BMP rows are stored bottom-up, so the first row read fills the last image
                    // row.
                    for (int y = h - 1; y >= 0; y--) {
                        for (int x = 0; x < w; x++) {
                            pixels[y * w + x] = readRgbPixel();
                            // Skips the fourth byte of each 32-bit pixel; alpha is forced opaque
                            // by readRgbPixel.
                            offset++;
                        }
                    }
                    mis = new MemoryImageSource(w, h, pixels, 0, w, null);
                    break;
                case 24:
                    // Rows are padded to 4 bytes, and with 3w bytes per row the padding equals
                    // w%4, e.g. w=3: 9 bytes plus 3.
                    int align = (w % 4);
                    if ((long) w * h * 3 > bytes.length) {
                        throw new RuntimeException("invalid image data length");
                    }
                    pixels = new int[w * h];
                    for (int y = h - 1; y >= 0; y--) {
                        for (int x = 0; x < w; x++) {
                            pixels[y * w + x] = readRgbPixel();
                        }
                        offset += align;
                    }
                    mis = new MemoryImageSource(w, h, pixels, 0, w, null);
                    break;
                case 16:
                    // A row of 2w bytes needs 2 padding bytes only when w is odd.
                    align = (w % 2) * 2;
                    // Steps over any declared palette, since 16-bit pixels carry their colors
                    // directly.
                    skipEntries(used_colors);
                    if (compression != 0) {
                        ReportLogger.logError("can not read bmp compression: " + compression);
                        return null;
                    }
                    if ((long) w * h * 2 > bytes.length) {
                        throw new RuntimeException("invalid image data length");
                    }
                    pixels = new int[w * h];
                    for (int y = h - 1; y >= 0; y--) {
                        for (int x = 0; x < w; x++) {
                            pixels[y * w + x] = readRgb555Pixel();
                        }
                        offset += align;
                    }
                    mis = new MemoryImageSource(w, h, pixels, 0, w, null);
                    break;
                case 8:
                    // Reads the palette and leaves offset on the first pixel byte.
                    IndexColorModel icm = ensureImage(bpp, used_colors);
                    // e.g. w=5: scan_width 8, so 3 padding bytes per row.
                    int padding = scan_width - w;
                    if ((long) w * h > bytes.length) {
                        throw new RuntimeException("invalid image data length");
                    }
                    byte pixels1[] = new byte[w * h];
                    for (int y = h - 1; y >= 0; y--) {
                        for (int x = 0; x < w; x++) {
                            pixels1[y * w + x] = bytes[offset++];
                        }
                        offset += padding;
                    }
                    mis = new MemoryImageSource(w, h, icm, pixels1, 0, w);
                    break;
                case 4:
                    icm = ensureImage(bpp, used_colors);
                    // Reuses used_colors as w rounded up to a multiple of 8 pixels. The row loop
                    // advances only after odd x, and align adds the rest, e.g. w=5 reads 2 bytes
                    // plus align 2 = 4, and w=9 reads 4 plus 4 = 8.
                    used_colors = (w + 7) / 8 * 8;
                    align = (used_colors - w + 1) / 2;// skip bytes, per scanline

                    pixels1 = new byte[w * h];
                    for (int y = h - 1; y >= 0; y--) {
                        for (int x = 0; x < w; x++) {
                            int p0 = bytes[offset];
                            // Even x takes the high nibble without advancing; odd x takes the low
                            // nibble and then moves to the next byte.
                            if ((x & 1) == 0) {
                                p0 = p0 >> 4;
                            } else {
                                offset++;
                            }
                            pixels1[y * w + x] = (byte) (p0 & 0xf);
                        }
                        offset += align;
                    }
                    mis = new MemoryImageSource(w, h, icm, pixels1, 0, w);
                    break;
                case 1:
                    icm = ensureImage(bpp, used_colors);

                    pixels1 = new byte[w * h];
                    // Bytes per row rounded up to a multiple of 4, e.g. w=10: (41>>3)&~3 = 4.
                    align = ((w + 31) >> 3) & ~3;

                    // poff keeps the row start, so each row begins exactly align bytes after the
                    // previous one, whatever the inner loop consumed.
                    int poff = offset;
                    for (int y = h - 1; y >= 0; y--) {
                        for (int x = 0; x < w; x += 8) {
                            int v = bytes[offset];
                            for (int z = 0; z < 8 && z < (w - x); z++) {
                                // The most significant bit is the leftmost pixel; the z bound
                                // stops at w inside the last partial byte.
                                pixels1[y * w + x + z] = (byte) ((v >> (7 - z)) & 1);
                            }
                            offset++;
                        }
                        poff += align;
                        offset = poff;
                    }
                    mis = new MemoryImageSource(w, h, icm, pixels1, 0, w);
                    break;
                default:
                    errorMessage = "Invalid BMP Bpp=" + bpp;
                    ReportLogger.logMessage(errorMessage);
                    return null;
            }
            // The MediaTracker blocks until the image has been fully produced from the memory
            // source.
            image = Toolkit.getDefaultToolkit().createImage(mis);
            MediaTracker mt = new MediaTracker(ImageDecoders.getComponent());
            mt.addImage(image, 0);

            try {
                mt.waitForAll();
            } catch (InterruptedException e) {
                // On interrupt the image is returned as it is, possibly not fully loaded.
                return image;
            }
            // A production error logs the tracker status and yields null instead of the image.
            if (mt.isErrorAny()) {
                ReportLogger.logMessage("err: " + mt.statusID(0, false));
                image = null;
            }
            return image;
        } else {
            throw new RuntimeException("bmi size < 40 : " + bmiLen);
        }
    }

    private int readInt() {
        // Little-endian 32-bit read; the top byte needs no mask because shifting by 24 pushes its
        // sign bits out.
        int v = (bytes[offset] & 0xFF) + ((bytes[offset + 1] & 0xFF) << 8) + ((bytes[offset + 2] & 0xFF) << 16) + (bytes[offset + 3] << 24);
        offset += 4;
        return v;
    }

    private int readShort() {
        // Little-endian 16-bit read; the high byte is sign-extended, so values from 0x8000 up come
        // back negative.
        int v = (bytes[offset] & 0xFF) + (bytes[offset + 1] << 8);
        offset += 2;
        return v;
    }

    // 24 bit BGR, returned as opaque ARGB
    private int readRgbPixel() {
        // Bytes are in B, G, R order, and alpha 0xFF is ORed in.
        int v = 0xFF000000 | (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8 | (bytes[offset + 2] & 0xFF) << 16;
        offset += 3;
        return v;
    }

    // RGB 555
    private int readRgb555Pixel() {
        int v = readShort();
        // Each 5-bit channel is shifted left 3 into 8 bits, e.g. 0x7FFF becomes 0xFFF8F8F8.
        v = 0xFF000000 | (0x1f & v) << 3 | (0x3e0 & v) >> (5) << (3 + 8) | (0x7c00 & v) >> (5 + 5) << (3 + 16);
        return v;
    }

    private IndexColorModel ensureImage(int bpp, int used_colors) {
        // Zero means a full palette, e.g. 256 entries for 8 bpp.
        if (used_colors == 0) {
            used_colors = 1 << bpp;
        }
        int n = 4 * used_colors;
        byte[] colorModel = new byte[n];

        // Entries are stored as B, G, R, reserved and rearranged into R, G, B, A with alpha 255
        // for the alpha-aware IndexColorModel.
        for (int i = 0; i < used_colors; i++) {
            colorModel[4 * i + 2] = bytes[offset++]; //blue
            colorModel[4 * i + 1] = bytes[offset++]; //green
            colorModel[4 * i] = bytes[offset++]; //red
            colorModel[4 * i + 3] = (byte) 255;
            offset++;
        }
        IndexColorModel icm = new IndexColorModel(bpp, used_colors, colorModel, 0, true);
        return icm;
    }

    private void skipEntries(int used_colors) {
        // Each palette entry is 4 bytes.
        offset += used_colors * 4;
    }

}
