package com.inet.report.encode;

import com.inet.lib.list.ObjectList;
import com.inet.report.BaseUtils;
import com.inet.report.util.ImageUtils;
import com.inet.report.util.MemoryStream;

import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;

/**
 * Creates a WMF encoded version of an image.
 * The calls of this class could be a format like this:<br>
 * new WMFEncoder<br>
 * drawImage<br>
 * [drawImage]<br>
 * encode<br>
 * close<br>
 */
public final class WMFEncoder {
    // WMF-DC-Fkt.
    private static final int RESTOREDC = 0x0127; // wParam restoreDC -1 = nDC -1
    private static final int SETSTRETCHBLTMODE = 0x0107; // lParam=Mode a) BLACKONWHITE(1) b)WHITEONBLACK(2)
    private static final int SETWINDOWORG = 0x020B; // lParam:liLeft(low Word),liTop(high)

    private static final int STRETCHDIBITS = 0x0F43; // nur in WFW 3...
    // objects creation
    private static final int CREATEPENINDIRECT = 0x02FA;
    private static final int CREATEFONT = 0x02FB;
    private static final int CREATEBRUSH = 0x02FC;
    private static final int DELETED = -1;
    private static final int DELETEOBJECT = 0x01F0;
    // ****************** Drawing Modes *********************************
    private static final int SRCCOPY = 0x00CC0020; // Copies the source rectangle directly to the destination rectangle.
    private static final int BMPHEADERSIZE = 0x28;
    private MemoryStream wmfOut; // output stream
    /**
     * Starts at 3 and the header adds 9, so the count is 12 words before any record; all record
     * sizes are in 16-bit words, not bytes.
     */
    private int wmfSize = 3; // size of file in Words
    private int maxRecSize = 0; // most largest Record in Words
    private int objNumber = 0; // number of Objects
    private int currObjNumber = 0; // positive number of Existing OBjects
    private ObjectList mfObjects = new ObjectList();
    private int selectedPen_handle = -1;
    private int selectedFont_handle = -1;
    private int selectedBrush_handle = -1;

    // *****************************************************************
    // Methods
    // *****************************************************************

    /**
     * Create a new instance of the encoder.
     */
    public WMFEncoder() {
        wmfOut = new MemoryStream();
        writeWMFHeader();
    }

    private void restoreDC() {
        int recSize = 0x0004;
        wmfOut.writeInverseInt(recSize); // Parameter + Func
        wmfOut.writeInversShort(RESTOREDC);
        wmfOut.writeInversShort(-1);
        setMaxRecSize(recSize);
    }

    private void writeWMFHeader() {
        wmfOut.writeInversShort(0x0001); // Type-> 0= In memory, 1=disk
        wmfOut.writeInversShort(0x0009); // Header Size ()
        wmfOut.writeInversShort(0x0300); // Version
        wmfOut.writeInverseInt(0x0000); // FileSize v[1], v[0] ???
        wmfOut.writeInversShort(0x0000); // NumOfObjects
        wmfOut.writeInverseInt(0x0000); // MaxRecord v[3], v[2] ???
        wmfOut.writeInversShort(0x0000); // Number of Params by typ
        // The header is 9 words (18 bytes); this keeps wmfSize in step with what was written.
        wmfSize = wmfSize + 9;
    }

    /**
     * Return the encoded data.
     *
     * @return The wmf data as byte array.
     */
    public byte[] encode() {
        // Walks handles from last to first so every still-live object gets a DELETEOBJECT record
        // before the closing records; entries already marked DELETED write nothing.
        for (int i = mfObjects.size() - 1; i >= 0; i--) {
            deleteObj(i);
        }
        // Must come after the deletes and before the header patch, because it grows wmfSize and
        // may raise maxRecSize.
        restoreDC();

        // The header fields were written as zero placeholders at construction; they are patched
        // here once all records exist. Offsets 6, 10 and 12 are byte positions in the 18-byte
        // header: type, header size and version take bytes 0 to 5.
        wmfOut.replaceDWord(wmfSize, 6); // FileSize 32bit
        wmfOut.replaceWord(objNumber, 10); // NumOfObjects 16bit
        wmfOut.replaceDWord(maxRecSize, 12); // MaxRecord     dword
        // The end record is written after the header patch and is not added to wmfSize, so the
        // stored file size excludes these 3 words.
        setEndeMark();

        return wmfOut.getBuffer();
    }

    /**
     * draw the image at x,y
     *
     * @param image the image to draw
     * @param x the x position
     * @param y the y position
     * @throws Exception if an exception happen.
     */
    public boolean drawImage(Image image, int x, int y) throws Exception {
        return drawImage(image, x, y, false);
    }

    /**
     * draw the image at x,y
     *
     * @param image the image to draw
     * @param x the x position
     * @param y the y position
     * @param useTwips if true the image size is in twips else in pixel
     * @throws Exception if an exception happen.
     */
    public boolean drawImage(Image image, int x, int y, boolean useTwips) throws Exception {
        int width = image.getWidth(ImageUtils.OBSERVER);
        int height = image.getHeight(ImageUtils.OBSERVER);
        // For an int-backed BufferedImage this array is replaced by the raster's own data, so the
        // pixel order follows that raster rather than width times height.
        int pixels[] = new int[width * height];
        byte palette[] = null; // pal[col(blue/red/green/intens)]
        int mapSize = 0;
        int transpIndex = 0; // wg.bmp-struk-festlegung im moment standard
        ColorModel cm;
        if (image instanceof BufferedImage && ((BufferedImage) image).getRaster().getDataBuffer() instanceof DataBufferInt) {
            // read the pixels directly from the java.awt.image.BufferedImage
            BufferedImage bi = (BufferedImage) image;
            cm = bi.getColorModel();
            // Only an int-backed raster is read here; a BufferedImage with a byte or short buffer
            // goes through the PixelGrabber.
            pixels = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
            // Models without alpha leave the high byte zero, which would read as transparent.
            if (!cm.hasAlpha() && !(cm instanceof IndexColorModel)) {
                pixels = pixels.clone();
                for (int i = 0; i < pixels.length; i++) pixels[i] |= 0xFF000000;
            }
        } else {
            // use java.awt.image.PixelGrabber
            PixelGrabber pixelgrabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
            try {
                pixelgrabber.grabPixels();
            } catch (InterruptedException e) {
                BaseUtils.error("interrupted waiting for pixels!");
                return false;
            }
            if ((pixelgrabber.getStatus() & ImageObserver.ABORT) != 0) {
                BaseUtils.error("image fetch aborted or errored");
                return false;
            }
            cm = pixelgrabber.getColorModel();
        }
        int colorFormat = cm.getPixelSize();
        // 32-bit models are written as 24 bits per pixel; the alpha byte is dropped from the
        // bitmap header depth.
        if (colorFormat == 32) {
            // WMF can not handle 32 bit
            colorFormat = 24;
        }
        if (cm instanceof IndexColorModel) {
            IndexColorModel icm = ((IndexColorModel) cm);
            mapSize = icm.getMapSize();
            byte reds[] = new byte[mapSize];
            byte greens[] = new byte[mapSize];
            byte blues[] = new byte[mapSize];

            //Es fehlen verschiedene Transparenz moeglichkeiten
            int palLength = 0;
            if (colorFormat == 1) {
                palLength = 2;
            } else if (colorFormat == 4) {
                palLength = 16;
            } else if (colorFormat == 8) {
                palLength = 256;
            }
            palette = new byte[4 * palLength]; // 4 Bytes pro Farbe wg. RGBQUAD-Struk in BMP
            icm.getReds(reds);
            icm.getGreens(greens);
            icm.getBlues(blues);
            // convert reds,greens,blues bytes into pal Bitarray
            for (int row = 0; row < mapSize; row++) { // Achtung byteArray-short-in-Int Problem!!
                palette[4 * row] = blues[row]; // BGR RGBQUAD-Struk in BMP-Inh-TB (rgbBlue)
                palette[4 * row + 1] = greens[row]; // (rgbGreen)
                palette[4 * row + 2] = reds[row]; // (rgbRed)
                palette[4 * row + 3] = (byte) (0xFF); // Achtung byteArray-short-in-Int Problem (rgbReserved)
            }
        }
        // Negative origin places the image at x,y because the bitmap is always drawn at 0,0; the
        // origin is reset to 0,0 afterwards so later images are not offset.
        setWindowOrg(-x, -y);
        // Mode 4 is set only around the bitmap record, then mode 1 is restored.
        setStretchMode(4);
        stretchDIBits(pixels, colorFormat, height, width, SRCCOPY, transpIndex, palette, mapSize, useTwips);
        setStretchMode(1);
        setWindowOrg(0, 0);
        return true;
    }

    /**
     * Close all resources used by the encoder.
     *
     * @throws Exception if an exception happen.
     */
    public void close() throws Exception {
        wmfOut.close();
    }

    /**
     * Every record writer must call this exactly once with its word count, otherwise the patched
     * file size and largest-record fields will be wrong.
     */
    private void setMaxRecSize(int size) {
        if (size > maxRecSize) {
            maxRecSize = size;
        }
        wmfSize = wmfSize + size;
    }

    private void setWindowOrg(int x, int y) { // in Coordinaten y:x !
        int recSize = 0x0005;
        wmfOut.writeInverseInt(recSize); // Parameter + Func
        wmfOut.writeInversShort(SETWINDOWORG);
        wmfOut.writeInversShort(y); // liTop
        wmfOut.writeInversShort(x); // liLeft
        setMaxRecSize(recSize);
    }

    private void setStretchMode(int nStretchType) {
        // lowparam: BlackOnWhite,Delete pixel on compretion Blt
        // WhiteOnBlack, Huge pixel on compretion
        int recSize = 0x0005;
        wmfOut.writeInverseInt(recSize); // Parameter + Func
        wmfOut.writeInversShort(SETSTRETCHBLTMODE);
        wmfOut.writeInverseInt(nStretchType);
        setMaxRecSize(recSize);
    }

    private void stretchDIBits(int[] pixelData, int bits, int height, int width, int alu, int transIndex, byte[] colorTable, int tableSize, boolean useTwips) throws Exception {
        int left = 0x0, top = 0x0;
        int xExt, yExt, xSrc = 0x0, ySrc = 0x0, udCoord = 0; // Achtung NT-WMF hat 32bit-Koord-Angaben !!!
        int oldSize;
        int i = 0;
        oldSize = wmfOut.size();
        // Placeholder for the record size, which is only known after the bitmap is written;
        // oldSize remembers where to patch it.
        wmfOut.writeInverseInt(0); // Record size (Header ist nachtraeglich auf biSize ...
        wmfOut.writeInversShort(STRETCHDIBITS);
        wmfOut.writeInverseInt(alu); // dwRop SRCCOPY Copies the source rectangle directly to the destination rectangle
        wmfOut.writeInversShort(transIndex); // wUsage (colorselect)
        wmfOut.writeInversShort(height); // SrcHeight
        wmfOut.writeInversShort(width); // SrcWidth
        wmfOut.writeInversShort(ySrc); // YSrc
        wmfOut.writeInversShort(xSrc); // XSrc
        if (useTwips) {
            // Twips factor 15 corresponds to 96 pixels per inch; a 100-pixel side becomes an
            // extent of 1500.
            xExt = height * 15;
            yExt = width * 15;

        } else {
            xExt = height;
            yExt = width;
        }
        // The destination extents are filled from height and width in that order, so the same pair
        // is stored in swapped slots.
        wmfOut.writeInversShort(xExt); // xDest Pixels
        wmfOut.writeInversShort(yExt); // yDest Pixels
        wmfOut.writeInversShort(top); // xDest (Place in WMF)
        wmfOut.writeInversShort(left); // yDest
        // 34 words cover the fixed part of this record, while writeBMP returns only the pixel
        // bytes, halved to words. The palette words are added separately.
        udCoord = 34;
        if (colorTable != null) {
            udCoord = udCoord + colorTable.length / 2;
        }
        udCoord = udCoord + writeBMP(wmfOut, width, height, bits, 0, 0, tableSize, colorTable, pixelData) / 2; // StartPos:0,0
        setMaxRecSize(udCoord);
        wmfOut.replaceDWord(udCoord, oldSize); // Header ist nachtraeglich auf biSize ...
    }

    private static int encodeIndexColor(MemoryStream out, Object raster, int bitCount, int dataSize, int w, int h, int transparentColor) {
        int x, y;
        int ppb = 8 / bitCount; // = Pixel per byte
        byte[] row = null;
        if (raster instanceof int[]) {
            int[] rawInt = (int[]) raster;
            // Bytes from the end of the real row data up to the row padding; for w=10 at 1 bit
            // that is 4-(17/8) = 4-2 = 2 fill bytes.
            int endLenght = dataSize - ((w * bitCount + 7) / 8); // BMP-Vorgabe: fuellen auf 4erByteGrenze
            for (y = h - 1; y >= 0; y--) {
                for (x = 0; x < w; x = x + ppb) {
                    byte b = 0;
                    for (int p = 0; p < ppb; p++) {
                        // Each pixel of a packed byte reads its own element of row y; positions
                        // past the row end are filled with 0.
                        b = (byte) ((byte) (b << bitCount) | (byte) (x + p < w ? rawInt[y * w + x + p] : 0));
                    }
                    out.write(b);
                }
                for (int awbi = 0; awbi < endLenght; awbi++) { // Fuellbytes bis 4Byte Grenze
                    out.write(0);
                }
            }
            // Returns the padded row size times h, not the number of bytes actually written.
            return dataSize * h;
        } else if (bitCount == 1) {
            // For w=10 this gives 4 bytes, while the data row is 2 bytes, leaving 2 fill bytes.
            int lineLenghtInByte = ((w + 31) / 32) * 4;
            int newDataLenghtInByte = ((w + 7) / 8); // ceil(w / 8)
            int endLenghtInByte = lineLenghtInByte - newDataLenghtInByte;
            row = (byte[]) raster;
            // Rows are written bottom to top because an uncompressed bitmap with positive height
            // is stored upside down.
            for (y = h - 1; y >= 0; y--) { // BMP: Zeilen beginnen unten
                int yrow = y * newDataLenghtInByte;
                for (x = 0; x < newDataLenghtInByte; x++) {
                    byte out1 = row[yrow + x];
                    if (out1 != 0) {
                        out1 = (byte) 1;
                    }
                    out.write(out1);
                }
                for (int awbi = 0; awbi < endLenghtInByte; awbi++) { // Fuellbytes bis 4Byte Grenze
                    out.write(0);
                }
            }
            return dataSize * h;
        } else if (bitCount == 8) {
            // Rounds w up to a multiple of 4: w=10 gives 12 bytes per row and 2 fill bytes.
            int newLenghtInByte = ((w / 4)) * 4;
            if ((w % 4) > 0) {
                newLenghtInByte = newLenghtInByte + 4;
            }
            int endLenghtInByte = newLenghtInByte - w;
            byte[] rawByte = (byte[]) raster;
            for (y = h - 1; y >= 0; y--) { // BMP: Zeilen beginnen unten
                for (x = 0; x < w; x++) {
                    out.write((byte) (rawByte[y * w + x] & 0xFF));
                }
                for (int awbi = 0; awbi < endLenghtInByte; awbi++) { // Fuellbytes bis 4Byte Grenze
                    out.write(0xFF);
                }
            }
            return newLenghtInByte * h;
        } else {
            BaseUtils.error("ERROR in pixel format " + bitCount);
            return 0;
        }
    }

    private static int encodeRGB(MemoryStream out, Object srcRaster, int dataSize, int w, int h, int targetBpp, ColorModel colorModel) {
        return encodeRGB(out, srcRaster, dataSize, w, h, targetBpp, true, targetBpp, 0, colorModel);
    }

    private static int encodeRGB(MemoryStream out, Object srcRaster, int dataSize, int w, int h, int targetBpp, boolean force24Bit, int sourceBpp, int sourceOffset, ColorModel colorModel) {
        int alpha = 0;
        boolean transparent = sourceBpp == 32;
        boolean useColorModel = transparent && colorModel != null && colorModel.getTransparency() == Transparency.TRANSLUCENT;
        int blue, green, red;
        if (srcRaster instanceof int[]) {
            // Padding per row is the aligned row size minus 3 or 4 bytes per pixel; w=5 at 24 bits
            // gives a 16-byte row and 1 fill byte.
            int endLenghtInByte = (transparent) ? dataSize - 4 * w : dataSize - 3 * w; // von bmp-eigenschaften abh.
            int[] rawData = (int[]) srcRaster;
            for (int y = h - 1; y >= 0; y--) {
                int yw = y * w;
                for (int x = 0; x < w; x++) {
                    int argb = rawData[yw + x];
                    if (useColorModel) {
                        alpha = colorModel.getAlpha(argb);
                        blue = colorModel.getBlue(argb);
                        green = colorModel.getGreen(argb);
                        red = colorModel.getRed(argb);
                        // Premultiplies each channel by alpha, so a half-transparent white (a=128)
                        // becomes 128 per channel and fades toward black.
                        if (alpha != 0xff) {
                            int a = alpha;
                            int bnew = blue;
                            bnew = (bnew * a) / (0xff);
                            blue = bnew;
                            int gnew = green;
                            gnew = (gnew * a) / (0xff);
                            green = gnew;
                            int rnew = red;
                            rnew = (rnew * a) / (0xff);
                            red = rnew;
                        }
                    } else {
                        blue = argb & 0xFF;
                        green = (argb >> 8) & 0xFF;
                        red = (argb >> 16) & 0xFF;
                        alpha = (argb >> 24) & 0xFF;
                        // A fully transparent black pixel is treated as background and written as
                        // opaque white.
                        if (alpha == 0 && ((argb & 0x00ffffff) == 0)) {
                            // instead of transparent color in the value 0x00000000 (default from writeInstance) uses white color
                            alpha = 0xff;
                            blue = red = green = 0xff;
                        }
                    }
                    out.write((byte) blue);
                    out.write((byte) green);
                    out.write((byte) red);
                    if (transparent) {
                        out.write(alpha);
                    }
                }
                for (int i = 0; i < endLenghtInByte; i++) { // Fuellbytes bis 4Byte Grenze
                    out.write((byte) 0);
                }
            }
            return dataSize * h;
        }

        if (srcRaster instanceof byte[]) {
            byte[] rawData = (byte[]) srcRaster;
            int readLengthInByte = sourceBpp / 8;
            transparent = (targetBpp / 8) - readLengthInByte == 1;
            // Forcing 24 bits from 32-bit bytes reads 3 bytes per pixel starting at offset 1,
            // skipping the first byte of each 4-byte group.
            if (targetBpp == 32 && force24Bit) {
                transparent = true;
                readLengthInByte = 3;
            }

            byte[] color = new byte[targetBpp / 8];
            int offset = 1;
            for (int y = h - 1; y >= 0; y--) {
                int yw = y * w;
                int endLenghtInByte = dataSize - w * readLengthInByte;
                for (int x = 0; x < w; x++) {
                    for (int col = 0; col < color.length; col++) {
                        // Source pixels are read with a stride of color.length, the target byte
                        // depth, not the source depth.
                        color[col] = rawData[(yw + x) * color.length + col];
                    }
                    if (transparent) {
                        if (color[3] == 0 && color[0] == 0 && color[1] == 0 && color[2] == 0) {
                            // instead of transparent color in the value 0x00000000 (default from writeInstance) uses white color
                            color[0] = color[1] = color[2] = (byte) -1;
                        }

                        for (int i = offset; i < readLengthInByte + offset; i++) {
                            out.write(color[i]);
                        }
                    } else {
                        // Without alpha the first byte is moved to the end, rotating each pixel by
                        // one byte.
                        for (int i = 1; i < readLengthInByte; i++) {
                            out.write(color[i]);
                        }
                        out.write(color[0]);
                    }
                }
                for (int i = 0; i < endLenghtInByte; i++) { // Fuellbytes bis 4Byte Grenze
                    out.write((byte) 0);
                }
            }
            return dataSize * h;
        }

        return 0;
    }

    private void setEndeMark() {
        // A 3-word record with function 0 marks the end of the metafile.
        wmfOut.writeInverseInt(3); // Parameter + Func
        wmfOut.writeInversShort(0);
    }

    /**
     * Handles beyond the list are ignored and report false.
     */
    private boolean deleteObj(int handle) {
        if (handle >= mfObjects.size()) {
            return false;
        }
        return deleteObj((MFObject) mfObjects.elementAt(handle));
    }

    private boolean deleteObj(MFObject obj) {
        int type = obj.type;
        int handle = obj.handle;
        if (type == DELETED) {
            return false;
        }
        int recSize = 0x0004;
        wmfOut.writeInverseInt(recSize);
        wmfOut.writeInversShort(DELETEOBJECT);
        wmfOut.writeInversShort((short) handle);
        setMaxRecSize(recSize);
        // Marked DELETED instead of removed so handles stay equal to list indices and a second
        // delete is a no-op.
        obj.type = DELETED;
        currObjNumber--;
        // Returns false when the deleted object was the selected one; the selection is cleared so
        // it is not referenced after deletion.
        switch (type) {
            case CREATEPENINDIRECT:
                if (selectedPen_handle == handle) {
                    selectedPen_handle = -1;
                    return false;
                }
                break;
            case CREATEFONT:
                if (selectedFont_handle == handle) {
                    selectedFont_handle = -1;
                    return false;
                }
                break;
            case CREATEBRUSH:
                if (selectedBrush_handle == handle) {
                    selectedBrush_handle = -1;
                    return false;
                }
                break;
        }
        return true;
    }

    static int writeBMP(MemoryStream wmfOut, int w, int h, int bitCount, int creX, int creY, int calors, byte[] t, int[] pixels) {
        wmfOut.writeInverseInt(BMPHEADERSIZE); // biSize
        wmfOut.writeInverseInt(w); // biWidth
        wmfOut.writeInverseInt(h); // biHeight
        wmfOut.writeInversShort(1); // biPlanes, immer 1
        wmfOut.writeInversShort(bitCount); // biBitCount
        wmfOut.writeInverseInt(0); // biCompression

        // Position of biSizeImage, patched after the pixels are written since their size is only
        // known then.
        int offsetCompressedSize = wmfOut.size();
        wmfOut.writeInverseInt(0); // biSizeImage

        wmfOut.writeInverseInt(creX); // biXPelsPerMeter
        wmfOut.writeInverseInt(creY); // biYPelsPerMeter
        wmfOut.writeInverseInt(calors); // biClrUsed
        wmfOut.writeInverseInt(calors); // biClrImportant
        byte palette[] = t;
        if (palette != null) {
            wmfOut.write(palette);
        }
        // Row size rounded up to a 4-byte boundary: w=5 at 24 bits gives (120+31)>>3 = 18, masked
        // to 16 bytes.
        int dataSize = ((((w * bitCount) + 31) >> 3) & (~3));
        int dataSizePacked = 34;
        int addedSize;
        if (palette != null) {
            dataSizePacked += palette.length / 2;
            addedSize = encodeIndexColor(wmfOut, pixels /*Wird nur zur Uebertragung verwendet*/, bitCount, dataSize, w, h, 0);
        } else {
            addedSize = encodeRGB(wmfOut, pixels, dataSize, w, h, bitCount, null);
        }
        wmfOut.replaceDWord(addedSize, offsetCompressedSize);
        return addedSize;
    }

    // inner class to save the WMF objects
    class MFObject {
        private int type; // obj. type (PEN, FONT, BRUSH)
        private int handle; // object handle
    }

    static int writeBMPEXT(MemoryStream wmfOut, int w, int h, int bitCount, int creX, int creY, int calors, byte[] t,
        Object pixels, boolean force24Bit, int sourceOffset, ColorModel colorModel) {
        // A 32-bit source with force24Bit is declared as 24 bits in the header so the row size
        // matches the 3 bytes written per pixel.
        int encodeBitCount = bitCount == 32 && force24Bit ? 24 : bitCount;
        wmfOut.writeInverseInt(BMPHEADERSIZE); // biSize
        wmfOut.writeInverseInt(w); // biWidth
        wmfOut.writeInverseInt(h); // biHeight
        wmfOut.writeInversShort(1); // biPlanes, immer 1
        wmfOut.writeInversShort(encodeBitCount); // biBitCount
        wmfOut.writeInverseInt(0); // biCompression

        int offsetCompressedSize = wmfOut.size();
        wmfOut.writeInverseInt(0); // biSizeImage

        wmfOut.writeInverseInt(creX); // biXPelsPerMeter
        wmfOut.writeInverseInt(creY); // biYPelsPerMeter
        wmfOut.writeInverseInt(calors); // biClrUsed
        wmfOut.writeInverseInt(calors); // biClrImportant
        byte palette[] = t;
        if (palette != null) {
            wmfOut.write(palette);
        }
        int dataSize = ((((w * encodeBitCount) + 31) >> 3) & (~3));
        int dataSizePacked = 34;
        int addedSize;
        if (palette != null) {
            dataSizePacked += palette.length / 2;
            addedSize = encodeIndexColor(wmfOut, pixels /*Wird nur zur Uebertragung verwendet*/, bitCount, dataSize, w, h, sourceOffset);
        } else {
            addedSize = encodeRGB(wmfOut, pixels, dataSize, w, h, bitCount, force24Bit, encodeBitCount, sourceOffset, colorModel);
        }
        wmfOut.replaceDWord(addedSize, offsetCompressedSize);
        return addedSize;
    }
}
