/*
 * Turns a raster image's pixel data into a PostScript image operator followed by its
 * Flate-compressed RGB samples, for language level 3 only. writeImage writes the placement
 * (translate and scale) and the image dictionary, then picks a converter by color model. Each
 * converter reduces the pixels to three bytes per sample and calls deflate, which leaves the
 * compressed result in the shared compressedBuffer. writeImage then copies that buffer right after
 * the header, resets it, and closes with graphics-state restores before moving the whole block
 * into the caller's stream. Because the buffer is shared, a converter call and its copy-out must
 * follow each other with no other image in between.
 */
package com.inet.report.renderer.postscript;

import com.inet.report.BaseUtils;
import com.inet.report.util.MemoryStream;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/** <code>LargeImageWriter</code>: writes compressed Postscript Code. */

class LargeImageWriter {

    /**
     * Stays null when the constructor gets no writer; level then stays 1, and every write method
     * returns at once.
     */
    private RenderContext documentWriter;

    /** engine level. */
    private int level = 1;

    /**
     * Holds only the output of the latest deflate call until writeImage copies it into its block;
     * deflate resets it before writing, so it never mixes two images.
     */
    private final MemoryStream compressedBuffer;

    LargeImageWriter(RenderContext documentWriter) {
        compressedBuffer = new MemoryStream();
        if (documentWriter == null) {
            return;
        }

        this.documentWriter = documentWriter;
        this.level = documentWriter.getLevel();
    }

    /**
     * The data source is a FlateDecode filter on currentfile, so the compressed bytes must come
     * directly after the closing "} exec" in the stream; writeImage puts them there. The returned
     * string is not used by writeImage.
     */
    private String writeImageDictionary(double imageWidth, double imageHeight, String dictionaryName, MemoryStream s) {
        s.writeString("/" + dictionaryName + " currentfile /FlateDecode filter def" + "\n");

        s.writeString("q\n");
        s.writeString("{  \n");
        s.writeString(" /DeviceRGB setcolorspace\n");
        s.writeString("  << /ImageType 1\n");
        s.writeString("     /Width " + (int) imageWidth + "\n");
        s.writeString("     /Height " + (int) imageHeight + "\n");
        s.writeString("     /BitsPerComponent 8\n");
        s.writeString("     /Decode [0 1 0 1 0 1]\n");
        // Width and Height are cast to int, but the matrix prints the doubles as they are: a
        // 100×50 source gives "[ 100.0 0 0 50.0 0 0 ]", which maps the samples onto the unit
        // square that the earlier scale stretches to the target size.
        s.writeString("     /ImageMatrix [ " + imageWidth + " " + 0 + " " + 0 + " " + imageHeight + " " + 0 + " " + 0 + " ]" + "\n");
        s.writeString("     /DataSource " + dictionaryName + "\n");
        s.writeString("  >> image\n");
        s.writeString("} exec\n");

        return "imageData";
    }

    /**
     * Writes the image as Flate compressed PostScript Level 3 code, translated or not. Rotation is not handled.
     *
     * @param translation int[]
     * @param image Image
     * @param colorModel ColorModel
     * @param sourceWidth int
     * @param sourceHeight int
     * @param width int
     * @param height int
     * @param imgobject Object
     * @param s MemoryStream
     * @param noTranslate boolean
     * @param writecomponentZip boolean
     */

    protected void writeImage(int[] translation, Image image, ColorModel colorModel, int sourceWidth, int sourceHeight, int width, int height, Object imgobject,
            MemoryStream s, boolean noTranslate, boolean writecomponentZip) {
        // Below level 3 nothing is written at all, not even the placement.
        if (level < 3) {
            //do not handle this kind of image (means shapes, ...)
            return;
        }

        // A null target stream or a null pixel object also produces no output.
        if (s != null && imgobject != null) {
            MemoryStream compressedStream = new MemoryStream();

            // With noTranslate the image is placed at the current origin and a second restore is
            // written at the end, so the two modes close a different number of saved states.
            if (!noTranslate) {
                compressedStream.writeString(translation[0] + " " + translation[1] + " translate " + "\n");
            }
            // Maps the image's unit square to width × height in current units, e.g. "200 100
            // scale".
            compressedStream.writeString(width + " " + height + " scale" + "\n");

            writeImageDictionary(sourceWidth, sourceHeight, "dictionaryNameF", compressedStream);

            // The cast to BufferedImage means a component-model image must be passed as a
            // BufferedImage; the converter is always called with compression on and four bytes per
            // pixel.
            if (colorModel instanceof ComponentColorModel && imgobject instanceof byte[]) {
                writeComponentImage(((BufferedImage) image).getType(), (ComponentColorModel) colorModel, imgobject, compressedStream, true, 4);
            } else if (colorModel instanceof DirectColorModel) {
                writeDirectColorImage(sourceWidth, sourceHeight, (DirectColorModel) colorModel, imgobject, compressedStream);
            } else if (colorModel instanceof IndexColorModel) {
                writeIndexedColorImage(sourceWidth, sourceHeight, (IndexColorModel) colorModel, imgobject, compressedStream);
            } else {
                // For any other color model, or component data that is not byte[], the method
                // returns, and the header built so far is discarded without reaching s.
                return;
            }
            // The compressed samples follow the dictionary directly, because the currentfile
            // filter reads them from that spot; resetting frees the shared buffer for the next
            // image.
            try {
                compressedBuffer.writeTo(compressedStream);
                compressedBuffer.reset();
            } catch (Exception e) {
                BaseUtils.error(e.getMessage());
            }
            // Ends the binary data with a newline before the restore operators follow.
            compressedStream.write('\n');

            PsStreamUtil.restoreGraphicsState(compressedStream);
            if (noTranslate) {
                PsStreamUtil.restoreGraphicsState(compressedStream);
            }

            // The block is built in a private stream and reaches s only once it is complete.
            compressedStream.writeTo(s);
            compressedStream.reset();
        }
    }

    /**
     * @param sourceWidth int
     * @param sourceHeight int
     * @param mimage DirectColorModel
     * @param imgobject Object
     * @param s MemoryStream
     */
    private void writeDirectColorImage(int sourceWidth, int sourceHeight, DirectColorModel mimage, Object imgobject, MemoryStream s) {
        if (level < 3) {
            //do not handle this kind of image (means shapes, ...)
            return;
        }

        int count = 0;
        int[] ints = null;
        byte[] bytes = null;
        int samplesLength = 0;
        mimage.getAlphaMask();
        // Only int[] data is handled, each int holding packed RGB: 0x00FF8040 gives the bytes FF,
        // 80, 40 and the top byte is dropped. Any other pixel array leaves nothing compressed.
        if (imgobject instanceof int[]) {
            ints = (int[]) imgobject;
            samplesLength = ints.length;
            //three bytes (rgb) per sample
            bytes = new byte[(samplesLength) * 3];
        }
        if (ints != null) {
            for (int x = 0; x < samplesLength; x++) {
                bytes[count++] = (byte) (ints[x] >> 16 & 0xFF);
                bytes[count++] = (byte) (ints[x] >> 8 & 0xFF);
                bytes[count++] = (byte) (ints[x] & 0xFF);
            }

            // The result goes to compressedBuffer, not to s; this method never writes to s.
            deflate(bytes, bytes.length);
        }

    }

    /**
     * Looks up each pixel's palette entry with getRGB and writes its red, green and blue bytes.
     * int[] data holds one index per int, and anything else is cast to byte[]. A failed cast or a
     * bad index is caught and only logged with its stack trace.
     */
    private void writeIndexedColorImage(int sourceWidth, int sourceHeight, IndexColorModel mimage, Object imgobject, MemoryStream s) {
        if (level < 3) {
            //do not handle this kind of image (means shapes, ...)
            return;
        }
        try {
            int count;
            byte[] bytes;

            int samplesLength = 0;
            byte[] samples = null;
            int[] ints = null;
            count = 0;
            if (imgobject instanceof int[]) {
                ints = (int[]) imgobject;
                samplesLength = ints.length;
                //three bytes (rgb) per sample
                bytes = new byte[(samplesLength) * 3];
            } else {
                samples = (byte[]) imgobject;
                samplesLength = samples.length;
                bytes = new byte[samplesLength * 3];
            }

            if (ints != null) {
                for (int x = 0; x < samplesLength; x++) {
                    int rgb = mimage.getRGB(ints[x]);
                    bytes[count++] = (byte) (rgb >> 16 & 0xFF);
                    bytes[count++] = (byte) (rgb >> 8 & 0xFF);
                    bytes[count++] = (byte) (rgb & 0xFF);
                }
            } else {
                // Masking with 0xFF reads each byte index as unsigned, so the byte -1 picks
                // palette entry 255 instead of a negative index.
                for (int x = 0; x < samplesLength; x++) {

                    //bytes is 3time bigger then samples
                    int rgb = mimage.getRGB(samples[x] & 0xFF);
                    bytes[count++] = (byte) (rgb >> 16 & 0xFF);
                    bytes[count++] = (byte) (rgb >> 8 & 0xFF);
                    bytes[count++] = (byte) (rgb & 0xFF);
                }
            }
            deflate(bytes, bytes.length);
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }
    }

    /**
     * PS Level3
     *
     * @param type int
     * @param mimage ComponentColorModel
     * @param imgobject Object
     * @param s MemoryStream
     * @param compress boolean
     * @param components int
     */
    private void writeComponentImage(int type, ComponentColorModel mimage, Object imgobject, MemoryStream s, boolean compress, int components) {
        // Only the four-component branch is reached from writeImage. It reads each pixel as A, B,
        // G, R and copies bytes i+3, i+2, i+1, so the output order is R, G, B and alpha is
        // dropped.
        if (level < 3) {
            //do not handle this kind of image (means shapes, ...)
            return;
        }

        int cspace = 1;
        switch (type) {
        case BufferedImage.TYPE_3BYTE_BGR:
        case BufferedImage.TYPE_USHORT_565_RGB:
        case BufferedImage.TYPE_USHORT_555_RGB:
        case BufferedImage.TYPE_BYTE_GRAY:
        case BufferedImage.TYPE_USHORT_GRAY:
            cspace = 0;
            break;
        default:
            break;
        }
        int pos = 0;
        byte[] dst = null;
        if (imgobject instanceof byte[]) {

            byte[] imageBytes = (byte[]) imgobject;

            int imgobjectLength = imageBytes.length;
            // Sizes the output at three bytes per pixel: 8 input bytes (two ABGR pixels) give 6.
            // The loop then visits i = 0 and 4, and its bound of length - 3 skips a trailing
            // partial pixel.
            int trippleSize = (imgobjectLength / components * 3);

            dst = new byte[trippleSize];

            if (compress) {
                if (components == 4) {
                    //components 4: A B G R
                    for (int i = 0; i < (imgobjectLength - 3); i += components) {
                        int alpha = imageBytes[i] & 0xFF;
                        dst[pos++] = imageBytes[i + 3];
                        dst[pos++] = imageBytes[i + 2];
                        dst[pos++] = imageBytes[i + 1];
                    }
                } else {
                    for (int i = 0; i < imgobjectLength; i += components) {
                        dst[pos++] = imageBytes[i];
                        dst[pos++] = imageBytes[i + 1];
                        dst[pos++] = imageBytes[i + 2];
                    }
                }
            }
        } else {

            // Data that is not byte[] is only logged with the image type; dst stays null and
            // nothing is compressed.
            BaseUtils.error(" ComponentImageZip MISSING else  >>>>>> " + type);
        }

        if (dst != null) {
            deflate(dst, dst.length);
        }

    }

    /**
     * Compresses the first length bytes of b into compressedBuffer at level 8, through a 256-byte
     * output buffer. The reset drops anything left from an earlier image.
     */
    private void deflate(byte[] b, int length) {

        if (b == null) {
            return;
        }

        compressedBuffer.reset();

        try {

            Deflater deflater = new Deflater();
            deflater.setLevel(8);
            DeflaterOutputStream deflaterOutput = new DeflaterOutputStream(compressedBuffer, deflater, 256);

            deflaterOutput.write(b, 0, length);
            // close finishes the Deflate stream and writes its trailer; without it the filter in
            // the PostScript would read truncated data. end then releases the deflater's native
            // memory, which close does not do for a deflater supplied from outside.
            deflaterOutput.close();
            deflater.end();

        } catch (Throwable e) {
            // Any failure, errors included, is only logged, leaving compressedBuffer empty or
            // partly filled.
            BaseUtils.error(e.getMessage());
        }
    }

}
