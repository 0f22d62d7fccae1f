package com.inet.report.renderer.postscript;

import com.inet.report.BaseUtils;
import com.inet.shared.utils.MemoryStream;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes images as Flate compressed RGB data into a PostScript stream.
 */
class PSImageWriter {

    private PSDocumentWriter document;
    private int level;
    /**
     * Holds the Flate output of the last compress call; writeImage copies it behind the image
     * header and clears it.
     */
    private final MemoryStream compressedBuffer;
    
    /**
     * Creates a new image writer.
     * 
     * @param document
     *            the document.
     */
    PSImageWriter(PSDocumentWriter document) {
        // Without a document the level stays 1, and since every write method returns below level
        // 3, such a writer writes nothing.
        this.level = 1;

        this.compressedBuffer = new MemoryStream();
        
        if (document == null) {
            return;
        }

        this.document = document;
        this.level = document.getLevel();
    }

    /**
     * Writes the header of an image with its dictionary.
     * 
     * @param imageW
     * @param imageH
     * @param type
     *            the name of the data source
     * @param stream
     * @return the image name.
     */
    private String writeImageHeader(
        double imageW,
        double imageH,
        String type,
        MemoryStream stream
    ) {
        // the image header goes in the body
        stream.writeString("/" + type + " currentfile /FlateDecode filter def" + "\n");
        stream.writeString("q\n");
        stream.writeString("{  \n");
        stream.writeString(" /DeviceRGB setcolorspace\n");

        stream.writeString("  << /ImageType 1\n");
        // width and height as integers
        stream.writeString("     /Width " + (int) imageW + "\n");
        stream.writeString("     /Height " + (int) imageH + "\n");
        // Eight bits for each of three RGB components means the data source must deliver 3 bytes
        // per pixel, which is what the color converters produce.
        stream.writeString("     /BitsPerComponent 8" + "\n");
        stream.writeString("     /Decode [0 1 0 1 0 1]" + "\n");
        stream.writeString("     /ImageMatrix [ " + imageW + " 0 0 " + imageH + " 0 0 ]" + "\n");
        stream.writeString("     /DataSource " + type + "\n");
        stream.writeString("  >> image" + "\n");
        stream.writeString("} exec" + "\n");

        return "imageData";
    }

    /**
     * Writes an image with its header and its compressed data. Nothing is written for an unsupported color model.
     * 
     * @param input
     *            the position of the image
     * @param i
     * @param g
     * @param width
     * @param height
     * @param pageW
     *            the horizontal scale
     * @param pageH
     *            the vertical scale
     * @param image
     *            the pixel data
     * @param stream
     * @param isSMASK
     * @param memoryImage
     */
    protected void writeImage(
        int[] input,
        Image i,
        ColorModel g,
        int width,
        int height,
        int pageW,
        int pageH,
        Object image,
        MemoryStream stream,
        boolean isSMASK,
        boolean memoryImage
    ) {

        // Images are written only at language level 3 and above, and only with a target stream and
        // pixel data.
        if (level < 3 || stream == null || image == null) {
            return;
        }

        // The image is built in a temporary stream and copied to the target only at the end, so an
        // unsupported color model leaves the target unchanged.
        MemoryStream tempStream = new MemoryStream();

        // move to the position of the image
        if (!isSMASK) {
            // Soft masks are not moved here; instead they get a second restore at the end.
            tempStream.writeString(input[0] + " " + input[1] + " " + "translate " + "\n");
        }

        // scale
        tempStream.writeString(pageW + " " + pageH + " " + "scale" + "\n");

        writeImageHeader(width, height, "dictionaryNameF", tempStream);

        if (g instanceof ComponentColorModel) {
            int type = ((BufferedImage) i).getType();
            // For a component color model the image must be a BufferedImage, because its type is
            // read through this cast.
            writeComponentColorData(type, (ComponentColorModel) g, image, tempStream, true, 4);
        } else if (g instanceof DirectColorModel) {
            writeDirectColorData(width, height, (DirectColorModel) g, image, tempStream);
        } else if (g instanceof IndexColorModel) {
            writeIndexedColorData(width, height, (IndexColorModel) g, image, tempStream);
        } else {
            return;
        }

        try {
            // The compressed bytes must follow right after the header, because the data source
            // reads them from currentfile through the FlateDecode filter.
            this.compressedBuffer.writeTo(tempStream);
            this.compressedBuffer.reset();
        } catch (Exception e) {
            BaseUtils.error(e.getMessage());
        }

        tempStream.write('\n');
        PSUtils.writeRestore(tempStream);
        
        if (isSMASK) {
            PSUtils.writeRestore(tempStream);
        }
        
        tempStream.writeTo(stream);
        tempStream.reset();

    }

    /**
     * Compresses the RGB values of int pixels.
     * 
     * @param width
     * @param height
     * @param clrmodel
     * @param data
     * @param stream
     */
    private void writeDirectColorData(int width, int height, DirectColorModel clrmodel, Object data, MemoryStream stream) {
        if (level < 3) {
            return;
        }

        int start = 0;

        byte[] temp = null;
        int len = 0;
        int k = 0;

        int amask = clrmodel.getAlphaMask();
        byte[] smaskData = null;
        int index = 0;

        if (data instanceof int[]) {
            int[] intArray = (int[]) data;
            len = intArray.length;
            // Each int pixel becomes 3 bytes R, G, B from bits 23-16, 15-8 and 7-0; the top byte
            // is dropped, e.g. 0x80FF8040 gives FF 80 40. Data that is not int[] compresses
            // nothing.
            temp = new byte[len * 3];
            for (int i = start, l = len; i < l; i++) {
                int val = intArray[i];
                temp[k++] = (byte) (val >> 16);
                temp[k++] = (byte) (val >> 8);
                temp[k++] = (byte) val;
            }

            compress(temp, temp.length);
        }
    }

    /**
     * Compresses the RGB values of indexed pixels.
     * 
     * @param width
     * @param height
     * @param clrmodel
     * @param data
     * @param stream
     */
    private void writeIndexedColorData(int width, int height, IndexColorModel clrmodel, Object data, MemoryStream stream) {
        if (level < 3) {
            return;
        }

        try {
            byte[] values = null;

            int start = 0;

            byte[] pixelValues = null;
            byte[] temp = null;
            int len = 0;
            int k = 0;

            if (data instanceof int[]) {
                int temp2;
                int i, j;

                int[] input = (int[]) data;
                temp = new byte[input.length * 3];
                for (i = 0, j = 0; i < input.length; i++) {
                    // The palette index is turned into an ARGB value; the alpha byte is dropped.
                    temp2 = clrmodel.getRGB(input[i]);
                    temp[j++] = (byte) (temp2 >> 16);
                    temp[j++] = (byte) (temp2 >> 8);
                    temp[j++] = (byte) temp2;
                }
            } else { // Byte indexed array
                int temp2;
                int j;

                byte[] input = (byte[]) data;
                temp = new byte[input.length * 3];
                int k2;
                for (j = 0, k2 = 0; k2 < input.length; k2++) {
                    // The mask keeps indices 128 to 255 positive, e.g. byte -1 becomes index 255.
                    temp2 = clrmodel.getRGB(input[k2] & 0xff);
                    temp[j++] = (byte) (temp2 >> 16);
                    temp[j++] = (byte) (temp2 >> 8);
                    temp[j++] = (byte) temp2;
                }
            }

            compress(temp, temp.length);

        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }
    }

    /**
     * Compresses the RGB values of byte component pixels.
     * 
     * @param type
     * @param clrmodel
     * @param data
     * @param stream
     * @param memoryImage
     *            only if true the pixels are converted, else the result stays empty
     * @param numColors
     *            the number of bytes per pixel
     */
    private void writeComponentColorData(
        int type,
        ComponentColorModel clrmodel,
        Object data,
        MemoryStream stream,
        boolean memoryImage,
        int numColors
    ) {
        if (level < 3) {
            return;
        }

        int start = 1;
        switch (type) {
            case BufferedImage.TYPE_3BYTE_BGR:
                numColors = 3;
                break;
            case BufferedImage.TYPE_USHORT_565_RGB:
            case BufferedImage.TYPE_USHORT_555_RGB:
            case BufferedImage.TYPE_BYTE_GRAY:
            case BufferedImage.TYPE_USHORT_GRAY:
                start = 0;
                break;
        }

        byte[] smaskData = null;
        int index = 0;

        byte[] input = null;
        byte[] temp = null;
        int len = 0;
        int k = 0;

        if (data instanceof byte[]) {

            input = (byte[]) data;
            len = input.length;
            int colors = 3;

            // Three output bytes for each pixel of numColors bytes, e.g. 400 bytes at 4 per pixel
            // give 300 bytes.
            temp = new byte[len / numColors * colors];

            if (memoryImage) {
                if (numColors == 4) {
                    // With 4 bytes per pixel the first byte is alpha and is skipped; the last
                    // three are written in reverse order as R, G, B. The bound len - 3 keeps i + 3
                    // inside the array.
                    for (int i = 0, l = len - 3; i < l; i += numColors) {
                        byte alpha = input[i];
    
                        temp[k++] = (byte) (input[i + (numColors - 1)]); // R
                        temp[k++] = (byte) (input[i + (numColors - 2)]); // G
                        temp[k++] = (byte) (input[i + (numColors - 3)]); // B
                    }
                } else {
                    for (int i = 0, l = len; i < l ; i += numColors) {
                        temp[k++] = (byte) (input[i + 2]); // R
                        temp[k++] = (byte) (input[i + 1]); // G
                        temp[k++] = (byte) (input[i]); // B
                    }
                }
            }

        } else {
            BaseUtils.error(" ComponentImageZip MISSING else  >>>>>> " + type);
        }
		
		// For data that is not a byte array temp stays null, and compress then returns without
		// touching the buffer.
		compress(temp, temp == null ? 0 : temp.length);
    }
    
	 /**
     *  compress a byte array an store in global variable compressedBuffer
     */
    private void compress(byte data[], int length) {

		if (data == null) {
			return;
		}
        
        // Cleared so the buffer holds only this image's compressed data.
        this.compressedBuffer.reset();

        try {
            final int bufferSize = 256;
            // The deflate level runs from 0 to 9; 256 is the size of the output stream's internal
            // buffer.
            final int compressionLevel = 8;
            Deflater compressedFlate = new Deflater();
            compressedFlate.setLevel(compressionLevel);
            DeflaterOutputStream def = new DeflaterOutputStream(compressedBuffer, compressedFlate, bufferSize);
            def.write(data, 0, length); // write the data, compressed on compressedBuffer
            // Closing finishes the deflate stream so all compressed bytes are written. A Deflater
            // passed in is not ended by the stream, so it is ended here to free its native memory.
            def.close();
            compressedFlate.end();
        } catch (Throwable e) {
            BaseUtils.error(e.getMessage());
        }
    }

}
