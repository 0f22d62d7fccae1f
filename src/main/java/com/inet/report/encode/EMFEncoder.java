/*
 * Builds an Enhanced Metafile in an in-memory stream. The constructor writes the header record
 * with placeholder size, record-count and handle-count fields, saves the device context and sets
 * black text color. The base encoder then calls the record* and draw methods, which append
 * records, and createObj, whose nested font, pen and brush classes copy the shared currentState
 * and write their creation records. Every record goes through writeEMF, which counts it. encode()
 * must come last and at most once: it closes the context, writes EOF, patches the header fields at
 * fixed offsets and drops the stream.
 */
package com.inet.report.encode;

import com.inet.report.BaseUtils;
import com.inet.report.util.MemoryStream;
import static com.inet.report.encode.EMFRecordTypes.*;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

/**
 * Reads currentState, matchPaint, matchStroke and the handle bookkeeping from MFEncoder; every
 * record is appended to emfOut in call order, so the order of calls is the drawing order.
 */
public class EMFEncoder extends MFEncoder
{
    /**
     * Background modes; extTextOutW switches to transparent only for its own text record and then
     * back to opaque.
     */
    private static final int BK_MODE_TRANSPARENT = 1;

    private static final int BK_MODE_OPAQUE = 2;

    /**
     * Polygon fill mode codes written by setWinding.
     */
    private static final int ALTERNATE = 1;

    private static final int WINDING = 2;

    /**
     * Character set value copied into every LogFontW.
     */
    private static final int defaultCharSet = 0;

    /**
     * Receives every record; encode sets it to null, and a null stream marks the metafile as
     * already encoded.
     */
    MemoryStream emfOut;

    /**
     * Byte size of the fixed header fields: 8 prefix + 16 bounds + 16 frame + 4 signature + 4
     * version + 4 size + 4 records + 2 + 2 + 12 description and palette fields + 8 device pixels +
     * 8 device mm + 12 pixel format fields + 8 micrometers = 108.
     */
    private static final int HEADER_SIZE = 108;

    /**
     * Byte position of the total-size field: 8 prefix + 16 bounds + 16 frame + 4 signature + 4
     * version = 48. The record count follows at 52 and the handle count at 56.
     */
    private static final int OFFSET_OF_FILESIZE = 48;

    private static final String DESCRIPTION = "i-net Clear Reports ";

    // region type from CombineRgn
    // The new region is the intersection of the two combined regions.
    private static final int RGN_AND = 1;

    // The new region consists of hRgn1. The hRgnSrc parameter is ignored.
    private static final int RGN_COPY = 5;

    /**
     * Standard EMF gradient mode codes for the mode field of the record written by drawGradient.
     */
    public static final int GRADIENT_FILL_RECT_H = 0x00000000;

    public static final int GRADIENT_FILL_RECT_V = 0x00000001;

    public static final int GRADIENT_FILL_TRIANGLE = 0x00000002;

    // bounding rectangle of the drawing in twips
    private int boundLeft_twips;

    /**
     * These four twips bounds start at zero and setBounds_twips only widens them, so left and top
     * stay at most 0 and right and bottom at least 0.
     */
    private int boundRight_twips;

    private int boundTop_twips;

    private int boundBottom_twips;

    // EMR_HEADER
    // bounds:
    private int BoundsLeft;// in pixels

    private int BoundsRight;// in pixels

    private int BoundsTop;// in pixels

    private int BoundsBottom;// in pixels

    // extends
    private int FrameLeft;// in Hundredths of a millimeter

    private int FrameRight;// in Hundredths of a millimeter

    private int FrameTop;// in Hundredths of a millimeter

    private int FrameBottom;// in Hundredths of a millimeter

    // Signature ASCII ' EMF'
    private static final int Signature = 0x464d4520;

    private static final int Version = 0x00010000;

    /**
     * Written as 0 in the header, then patched in encode with the final stream size.
     */
    private int emfSize;

    /**
     * Incremented by writeEMF before the header writes it, so the header first stores 1; encode
     * overwrites it with the final count.
     */
    private int NumOfRecords;

    /**
     * Written as 0 in the header; encode patches it with getMaxHandle().
     */
    private int NumOfHandles;

    private final static int Reserved = 0x0000;

    /**
     * Counted in UTF-16 characters; the header record size doubles it to get bytes, e.g. 20
     * characters add 40 bytes.
     */
    private int SizeOfDescrip = DESCRIPTION.length();

    /**
     * The description starts right after the 108-byte fixed part of the header.
     */
    private int OffsOfDescrip = HEADER_SIZE;

    private int NumPalEntries; //not supported

    /**
     * Reference device size in pixels, paired with WidthDevMM and HeightDevMM to give the
     * mm-per-pixel ratios below.
     */
    private static final int WidthDevPixels = 1024;

    private static final int HeightDevPixels = 768;

    private static final int WidthDevMM = 271; // 'reference' device's horizontal

    // size in millimeters.

    private static final int HeightDevMM = 203; // 'reference' device's vertical

    // size in millimeters.

    private static final int WidthDevMICROM = WidthDevMM * 1000; // 'reference'

    // device's

    // horizontal

    // size in

    // micrometers.

    private static final int HeightDevMICROM = HeightDevMM * 1000; // 'reference'

    // device's

    // vertical

    // size in

    // micrometers.

    private static final double mm2PxlX = WidthDevMM / (double)WidthDevPixels;

    /**
     * Millimetres per pixel: 203 / 768 ≈ 0.264 vertically, and 271 / 1024 ≈ 0.265 horizontally for
     * mm2PxlX.
     */
    private static final double mm2PxlY = HeightDevMM / (double)HeightDevPixels;

    public static final double twips2Pxls = 15.00369094488189;

    /**
     * Divisor that turns twips into the pixel coordinates written to records, e.g. 1500 twips / 15
     * = 100.
     */
    private static final double twips2Pixels = 15d;

    private int PixelFormat;

    private int OffsOfPixelFormat;

    private int bOpenGL;

    // EMR_EOF //
    private int[] palette;

    /* end of clipheader*/
    private int pic_width_twips = 587;

    /**
     * Defaults that the constructor replaces before the header is written.
     */
    private int pic_height_twips = 506;

    /**
     * Order matters: the stream must exist before the header, the header must be the first record,
     * and initContext's saveDC must come before any drawing so that encode's restoreDC pairs with
     * it.
     */
    public EMFEncoder(int pic_width_twips, int pic_height_twips, boolean isChartData) {

        this.pic_width_twips = pic_width_twips;
        this.pic_height_twips = pic_height_twips;

        emfOut = new MemoryStream();
        writeEMFHeader();
        initContext();
        super.init();
        super.setIsChartData(isChartData);

    }

    /**
     * Writes the 8-byte type and size prefix of a record. Callers that only know the size later
     * pass 0 and remember emfOut.size() + 4 beforehand, which is the position of this size field,
     * so they can patch it.
     */
    private void writeEMF(int recordType, int recordSize) {

        writeInt(emfOut, recordType);
        writeInt(emfOut, recordSize);

        NumOfRecords++;

    }

    /**
     * Frame example with pic_width_twips 1440: the integer part 1440 * 127 / 72 = 2540, times
     * 15.0037 / 15 gives 2540 hundredths of a mm, i.e. 25.4 mm. The integer division truncates
     * before the double factor is applied.
     */
    private void writeEMFHeader() {
        // EMR_HEADER is valid and must be record 1 in a metafile.
        // the final size is not known yet, it is replaced in encode()
        BoundsLeft = 0;
        BoundsTop = 0;
        BoundsRight = BoundsLeft + (int)(pic_width_twips / twips2Pixels);// in pixels
        BoundsBottom = BoundsTop + (int)(pic_height_twips / twips2Pixels);
        BoundsRight = BoundsBottom = 0;

        FrameLeft = (int)(BoundsLeft * mm2PxlX * 0x64);// in Hundredths of a millimeter
        FrameTop = (int)(BoundsTop * mm2PxlY * 0x64);// in Hundredths of a millimeter
        FrameRight = FrameLeft + (int)(pic_width_twips * 127 / 72 * twips2Pxls / twips2Pixels);// in Hundredths of a millimeter
        FrameBottom = FrameTop + (int)(pic_height_twips * 127 / 72 * twips2Pxls / twips2Pixels);// in Hundredths of a millimeter

        // Record size is the fixed part plus two bytes per description character.
        writeEMF(1, HEADER_SIZE + SizeOfDescrip * 2); //write EMR_HEADER
        writeInt(emfOut, BoundsLeft);
        writeInt(emfOut, BoundsTop);
        writeInt(emfOut, BoundsRight);
        writeInt(emfOut, BoundsBottom);

        writeInt(emfOut, FrameLeft);
        writeInt(emfOut, FrameTop);
        writeInt(emfOut, FrameRight);
        writeInt(emfOut, FrameBottom);

        writeInt(emfOut, Signature);
        writeInt(emfOut, Version);

        // Still 0 here; encode writes the real size at byte 48.
        writeInt(emfOut, emfSize); //final size of emf-stream

        writeInt(emfOut, NumOfRecords);
        writeShort(emfOut, NumOfHandles);
        writeShort(emfOut, Reserved);
        writeInt(emfOut, SizeOfDescrip);
        writeInt(emfOut, OffsOfDescrip);
        writeInt(emfOut, NumPalEntries);

        writeInt(emfOut, WidthDevPixels);
        writeInt(emfOut, HeightDevPixels);
        writeInt(emfOut, WidthDevMM);
        writeInt(emfOut, HeightDevMM);
        writeInt(emfOut, PixelFormat);
        writeInt(emfOut, OffsOfPixelFormat);
        writeInt(emfOut, bOpenGL);

        writeInt(emfOut, WidthDevMICROM);
        writeInt(emfOut, HeightDevMICROM);

        // The description is written without a terminator and fills exactly SizeOfDescrip * 2
        // bytes.
        writeStringUnicode(DESCRIPTION, DESCRIPTION.length());

    }

    /**
     * Writes EMR_EOF, which has to be the last record: 8-byte prefix, entry count, palette offset
     * and trailing size make 20 bytes, plus 4 per palette entry.
     */
    private void writeENDRecord() {
        int headerSize = 20;
        int nPalEntries = palette != null ? palette.length : 0;
        int recordSize = headerSize + 4 * nPalEntries;

        //write EMR_EOF
        writeEMF(14, recordSize);

        // EMR_EOF Record:
        // nPalEntries  nPalEntries * PaletteEntry  offPalEntries  nSizeLast
        writeInt(emfOut, nPalEntries);
        // Offset of the palette entries from the record start: 8 prefix + 4 count + 4 offset = 16.
        writeInt(emfOut, 16);
        for (int i = 0; i < nPalEntries; i++) {
            writeInt(emfOut, palette[i]);
        }
        // The record size is repeated as the last field, e.g. 20 when there is no palette.
        writeInt(emfOut, recordSize);
    }

    /**
     * EMR_SAVEDC has no parameters, so the record is only its 8-byte prefix.
     */
    private void saveDC() {

        writeEMF(33, 8);

    }

    /**
     * EMR_RESTOREDC with -1 restores the most recently saved context, which is the one saved by
     * initContext.
     */
    private void restoreDC() {

        writeEMF(34, 12);
        emfOut.writeInverseInt(-1);

    }

    /**
     * Runs once from the constructor, so every metafile starts with a saved context, window origin
     * 0,0 and black text.
     */
    private void initContext() {

        saveDC();
        setWindowOrgEx(0, 0); // EMR_SETWINDOWORGEX
        recordSetTextColor(Color.black);

    }

    /**
     * Writes an EMR_EXTTEXTOUTW record with a transparent background.
     */
    private void extTextOutW(int rec_bounds_left, int rec_bounds_top, int rec_bounds_right, int rec_bounds_bottom, int iGraphicsMode, float exScale, float eyScale, int emr_ptReference_x, int emr_ptReference_y, String strText) {

        int Offset;
        int offDx, emr_rclBounds_left, emr_rclBounds_right, emr_rclBounds_top, emr_rclBounds_bottom;

        // Null or empty text returns before any record is written, including the background-mode
        // records.
        int nChars = strText != null ? strText.length() : 0;
        if (nChars == 0) {
            return;
        }

        setBkMode(BK_MODE_TRANSPARENT);

        emr_rclBounds_left = emr_rclBounds_top = 0;
        emr_rclBounds_right = emr_rclBounds_bottom = -1;
        offDx = 0;
        // Rounds the character count up to even so the UTF-16 text ends on a 4-byte boundary: 5
        // characters give 6, and 6 stay 6.
        int n = (nChars + 1) / 2 * 2;
        // 0x4C = 76 bytes of fixed fields: 8 prefix + 16 bounds + 4 mode + 8 scales + 8 reference
        // point + 4 count + 4 string offset + 4 options + 16 rectangle + 4 dx offset. Five
        // characters give 76 + 12 = 88.
        int recordSize = 0x4C + n * 2;
        // The string starts right after the fixed fields.
        Offset = 0x4C;
        writeEMF(84, recordSize);
        //Textrecord in EXTTEXTOUTW:
        writeInt(emfOut, rec_bounds_left);
        writeInt(emfOut, rec_bounds_top);
        writeInt(emfOut, rec_bounds_right);
        writeInt(emfOut, rec_bounds_bottom);
        writeInt(emfOut, iGraphicsMode);
        // The scales are stored as the raw IEEE bits of the floats.
        writeInt(emfOut, Float.floatToIntBits(exScale));
        writeInt(emfOut, Float.floatToIntBits(eyScale));
        writeInt(emfOut, emr_ptReference_x);
        writeInt(emfOut, emr_ptReference_y);

        //EmrText structure:
        writeInt(emfOut, nChars);
        writeInt(emfOut, Offset);
        //emr.emrtext record
        writeInt(emfOut, 0);//fOptions
        //fontRect
        writeInt(emfOut, emr_rclBounds_left);
        writeInt(emfOut, emr_rclBounds_top);
        writeInt(emfOut, emr_rclBounds_right);
        writeInt(emfOut, emr_rclBounds_bottom);
        writeInt(emfOut, offDx);

        // Number of zero padding characters, 0 or 1.
        int diff = n - nChars;

        for (int i = 0; i < nChars; i++) {

            final char c = strText.charAt(i);
            writeShort(emfOut, c);
        }
        for (int i = 0; i < diff; i++) {
            writeShort(emfOut, 0);
        }

        // Restores opaque mode so that later records are not drawn with a transparent background.
        setBkMode(BK_MODE_OPAQUE);

    }

    /**
     * Order matters: the dummy objects and the context restore must precede EOF, and the size is
     * measured only after EOF so that it covers the whole stream. The patched offsets 48, 52, 56
     * and 68 hold size, record count, handle count and palette count.
     */
    public byte[] encode() {
        if (emfOut == null) {
            BaseUtils.warning("the emf was already encoded");
            return null;
        }

        addDummyObjects();

        restoreDC();
        writeENDRecord();

        emfSize = emfOut.size();
        NumOfHandles = getMaxHandle();

        emfOut.replaceDWord(emfSize, OFFSET_OF_FILESIZE);
        emfOut.replaceDWord(NumOfRecords, OFFSET_OF_FILESIZE + 4);
        emfOut.replaceWord(NumOfHandles, OFFSET_OF_FILESIZE + 0x8);
        emfOut.replaceDWord(NumPalEntries, 68);
        byte[] emfB = emfOut.toByteArray();
        // Dropping the stream makes a second call warn and return null instead of patching again.
        emfOut = null;

        return emfB;
    }

    /**
     * EMF stores integers little-endian; every int and short field goes through the stream's
     * inverse writers.
     */
    private void writeInt(MemoryStream out, int i) {

        out.writeInverseInt(i);

    }

    private void writeShort(MemoryStream out, int i) {

        out.writeInversShort(i);

    }

    // red, green, blue, alpha. A fully transparent color is written as white.
    private void setColor(MemoryStream out, int red, int green, int blue, int alpha) {

        // Writing -1 to each channel byte is how a transparent color becomes white.
        if (alpha == 0) {
            red = -1;
            green = -1;
            blue = -1;
        }
        out.write(red);
        out.write(green);
        out.write(blue);
        out.write(alpha);

    }

    /**
     * Writes exactly len UTF-16 units with no terminator; len must not exceed the string length,
     * and len 0 never touches input, so null is accepted then.
     */
    private void writeStringUnicode(String input, int len) {

        for (int i = 0; i < len; i++) {

            final char c = input.charAt(i);
            writeShort(emfOut, c);
        }

    }

    /**
     * Zero or negative counts write nothing.
     */
    private void fillWith0Chars(int count) {

        for (int i = 0; i < count; i++) {
            writeShort(emfOut, 0);
        }

    }

    /**
     * Builds and writes a LOGFONTW of 92 bytes: five ints, eight byte fields and a 32-character
     * face name.
     */
    class LogFontW
    {

        private int height;

        /**
         * Keeps the requested size unconverted so isMatch can compare it directly.
         */
        private int fontSizeValue; // unique

        private int width;

        private int escaped = 0; // values must be multiplied by 0.1

        private int orientation = 0; // values must be multiplied by 0.1

        private int weight = 400;

        private int ital;

        private int underlined;

        private int strikeOut;

        private int charSet = defaultCharSet;

        private int outPrecission;

        private int clipPrecission;

        private int quality;

        private int pitchAndFamily;

        private String faceName;

        private int javaStyle;

        LogFontW(String fontName, int style, int fontsize, int rotation, boolean rotateLetterWithBaseLine, boolean inTwips) {

            this.faceName = fontName;
            this.javaStyle = style;

            this.fontSizeValue = fontsize;

            if (inTwips) {
                // Height starts at 0, so it becomes negative. With twips the size is divided by 15
                // and truncated: 240 gives -16, 250 gives -16.66, stored as -16.
                this.height -= this.fontSizeValue / twips2Pixels;
            } else {
                this.height -= this.fontSizeValue;
            }

            // Style bit 1 selects weight 700; otherwise the weight stays 400.
            if ((style & 1) != 0) {
                this.weight = 700;
            }

            // These keep the masked bit value, e.g. 2 for italic; any nonzero byte counts as set.
            this.ital = this.javaStyle & 2;
            this.underlined = this.javaStyle & 4;
            this.strikeOut = this.javaStyle & 8;

            // Escapement is in tenths of a degree, so rotation 90 is stored as 900.
            this.escaped = rotation * 10;

            if (rotateLetterWithBaseLine) {
                this.orientation = this.escaped;
            }

        }

        /**
         * Face names compare case-insensitively. The orientation check runs only when
         * rotateLetterWithBaseLine is true, so a font created with rotated letters also matches a
         * request without them.
         */
        boolean isMatch(String fontName, int style, int fontsize, int rotation, boolean rotateLetterWithBaseLine) {

            boolean res = this.faceName.equalsIgnoreCase(fontName) && this.javaStyle == style && this.fontSizeValue == fontsize && rotation * 10 == this.escaped;
            if (res && rotateLetterWithBaseLine) {
                res = this.orientation == escaped;
            }

            return res;

        }

        void writeContent() {

            writeInt(emfOut, this.height);

            writeInt(emfOut, this.width);

            writeInt(emfOut, this.escaped);
            writeInt(emfOut, this.orientation);
            writeInt(emfOut, this.weight);

            emfOut.write(this.ital);
            emfOut.write(this.underlined);
            emfOut.write(this.strikeOut);
            emfOut.write(this.charSet);
            emfOut.write(this.outPrecission);
            emfOut.write(this.clipPrecission);
            emfOut.write(this.quality);
            emfOut.write(this.pitchAndFamily);

            // At most 32 characters of the name are written; a null name writes none and is fully
            // zero-filled.
            int len = faceName != null ? Math.min(faceName.length(), 32) : 0;
            writeStringUnicode(faceName, len);
            // LOGFONTW face names take 32 UTF-16 chars. A longer name is cut to 32 chars, so
            // the record keeps its fixed size.
            int diff = 32 - len;
            fillWith0Chars(diff);

        }

    }//end of class logfontW

    /**
     * Writes an EMR_STRETCHDIBITS record.
     *
     * @param pix     pixel data of the DIB, may be null
     * @param x1      x-coordinate of the destination in twips
     * @param y1      y-coordinate of the destination in twips
     * @param nWidth  Specifies the width, in logical units, of the destination rectangle.
     * @param nHeight Specifies the height, in logical units, of the destination rectangle.
     */
    private void stretchDIBits(
                               Object imgObj,
                               int bpp, int imgHeight, int imgWidth, int rop,
                               int colorUse, byte[] pix,
                               int ncolorScheme,
                               int x1,
                               int y1,
                               int nWidth, int nHeight,
                               int xImgSrc, int yImgSrc, int xImgSrcExt, int yImgSrcExt, boolean topDown,
                               Color c) {
        // Writes EMR_STRETCHDIBITS with a size of 0 and patches it once the bitmap length is
        // known. The fixed part is 0x50 = 80 bytes, so the header and color table start at offset
        // 80 and the bits right after them.
        int xSrc = 0, ySrc = 0, indexStart, dibHeaderSize, bitmapInfoHeaderSize;

        // Position of the record size field, just after the type field.
        indexStart = emfOut.size() + 0x4;
        writeEMF(81, 0);
        writeInt(emfOut, (int)(xImgSrc / twips2Pixels));//bounds
        writeInt(emfOut, (int)(yImgSrc / twips2Pixels));//bounds
        writeInt(emfOut, (int)(xImgSrcExt / twips2Pixels));//bounds
        writeInt(emfOut, (int)(yImgSrcExt / twips2Pixels));//bounds

        writeInt(emfOut, (int)(x1 / twips2Pixels));
        writeInt(emfOut, (int)(y1 / twips2Pixels));
        writeInt(emfOut, xSrc);
        writeInt(emfOut, ySrc);
        writeInt(emfOut, imgHeight);
        writeInt(emfOut, imgWidth);

        //offset from the start of this record to the bitmap info header
        writeInt(emfOut, 0x50);
        // 40-byte BITMAPINFOHEADER plus the color table bytes in pix.
        dibHeaderSize = 0x28 + (pix != null ? pix.length : 0);
        //size of the bitmap info header and the color table
        writeInt(emfOut, dibHeaderSize);
        // Example: pix of 1024 bytes gives dibHeaderSize 1064 and a bits offset of 1144.
        bitmapInfoHeaderSize = 0x50 + dibHeaderSize;
        writeInt(emfOut, bitmapInfoHeaderSize);//offset from the start of this record to the bitmap bits
        int index = emfOut.size();
        // Placeholder for the size of the bitmap bits, replaced below with the byte count
        // writeBMPEXT returns.
        writeInt(emfOut, 0x00000000);
        //colorUse: A 32-bit signed integer that specifies whether the colors in the DIB, if any, consist of literal RGB values or palette indices.
        writeInt(emfOut, colorUse);

        //raster operation and destination size
        writeInt(emfOut, rop);
        writeInt(emfOut, nWidth);
        writeInt(emfOut, nHeight);
        int formatSize = dibHeaderSize;
        int n = WMFEncoder.writeBMPEXT(emfOut, imgHeight, imgWidth, bpp, xSrc, ySrc, ncolorScheme, pix, imgObj, topDown, 0, null);
        emfOut.replaceDWord(n, index);
        // Total record size = bits + header and color table + 80; with 4000 bytes of bits and the
        // example above, 5144.
        emfOut.replaceDWord(n + formatSize + 0x50, indexStart);

        // Both corners of the destination widen the twips bounds.
        setBounds_twips(x1, y1);
        setBounds_twips(x1 + nWidth, y1 + nHeight);
    }

    /**
     * Writes an EMR_ALPHABLEND record, which draws a bitmap with alpha-blending (transparency) rather than clipping.
     *
     * @param format              ColorModel of the pixels
     * @param iUsageSrc           color usage passed to the bitmap writer
     * @param sourceConstantAlpha constant alpha of the blend function
     * @param alphaFormat         alpha format of the blend function
     */
    private void execAlphaBlend(
                                Object imgObj,
                                int bpp, int imgHeight,
                                int imgWidth, int rop,
                                int colorUse,
                                byte[] pix,
                                int ncolorScheme,
                                int x1,
                                int y1,
                                int nWidth,
                                int nHeight,
                                int xSrc,
                                int ySrc,
                                int xSrcExt, int yySrcExt,
                                boolean topDown, ColorModel format,
                                int iUsageSrc, int sourceConstantAlpha, int alphaFormat,
                                Color c) {
        /*
         * MS-EMF 2.2.3:
         * BlendFunction:
         * BlendOp (1 byte): A 8-bit unsigned integer define the functions now only 0x00 (AC_SRC_OVER)
         * BlendFlags (1 byte):A 8-bit unsigned integer thad must be 'Zero'
         * SourceConstantAlpha (1 byte): The application can lower this value if needed
         * AlphaFormat (1 byte): A 8-bit unsigned integer the only 0x1 (AC_SRC_ALPHA)
         */

        int indexStart, indexLengthRecord;
        // The fixed part of EMR_ALPHABLEND is 0x6C = 108 bytes: 8 prefix, 16 bounds, 16
        // destination, 4 blend function, 8 source origin, 24 transform, 4 background color, 20
        // usage, offset and size fields, and 8 source extent.
        int xDest = 0, yDest = 0, dibHeaderSize, secondOffBMIPos;

        indexStart = emfOut.size() + 0x4;
        // Record type 114 is EMR_ALPHABLEND; its size is patched at indexStart after the bits are
        // written.
        writeEMF(114, 0);
        writeInt(emfOut, (int)(xSrc / twips2Pixels));//bounds
        writeInt(emfOut, (int)(ySrc / twips2Pixels));//bounds
        writeInt(emfOut, (int)(xSrcExt / twips2Pixels));//bounds
        writeInt(emfOut, (int)(yySrcExt / twips2Pixels));//bounds

        writeInt(emfOut, (int)(x1 / twips2Pixels));
        writeInt(emfOut, (int)(y1 / twips2Pixels));
        writeInt(emfOut, nWidth);
        writeInt(emfOut, nHeight);

        emfOut.write(0x00);//blendOp
        emfOut.write(0x00);//flags
        /*
         * The SourceConstantAlpha value can be set between 0 and 255 to specify transparency.
         * Value 0 results in full transparency, and value 255 results in an opaque image.
         */
        emfOut.write(sourceConstantAlpha);
        emfOut.write(alphaFormat);//AlphaFormat
        int x1_src = 0;
        int y1_src = 0;
        writeInt(emfOut, x1_src);
        writeInt(emfOut, y1_src);

        // Identity source transform: m11 and m22 are 1 and the rest are 0; the int zeros widen to
        // float 0, whose bits are 0.
        float m11 = 1;
        int m12 = 0;
        int m21 = 0;
        float m22 = 1;
        int m31 = 0;
        int m32 = 0;
        writeInt(emfOut, Float.floatToIntBits(m11));//m11
        writeInt(emfOut, Float.floatToIntBits(m12));//m12
        writeInt(emfOut, Float.floatToIntBits(m21));//m21
        writeInt(emfOut, Float.floatToIntBits(m22));//m22
        writeInt(emfOut, Float.floatToIntBits(m31));//m31
        writeInt(emfOut, Float.floatToIntBits(m32));//m32

        // background color of the source
        emfOut.write(0x0);
        emfOut.write(0x0);
        emfOut.write(0x0);
        emfOut.write(0x0);

        //usage of the source colors
        writeInt(emfOut, colorUse);
        writeInt(emfOut, 0x0000006C);//offset from the start of this record to the bitmap info header
        /*
         * size of the bitmap info header and the color table
         */
        dibHeaderSize = 0x28 + (pix != null ? pix.length : 0);

        writeInt(emfOut, dibHeaderSize);
        //offset from the start of this record to the bitmap bits
        secondOffBMIPos = 0x6C + dibHeaderSize;
        writeInt(emfOut, secondOffBMIPos);

        // Remembers where the bits-size field sits so it can be replaced once writeBMPEXT returns
        // the byte count.
        indexLengthRecord = emfOut.size();
        writeInt(emfOut, 0x00000000);//size of the bitmap bits, replaced below
        writeInt(emfOut, imgHeight);
        writeInt(emfOut, imgWidth);

        int n = WMFEncoder.writeBMPEXT(emfOut, imgHeight, imgWidth, bpp, xDest, yDest, ncolorScheme, pix, imgObj, topDown, iUsageSrc, format);
        emfOut.replaceDWord(n, indexLengthRecord);

        // Total record size = bits + header and color table + 108.
        emfOut.replaceDWord(n + dibHeaderSize + 0x6C, indexStart);

        setBounds_twips(x1, y1);
        setBounds_twips(x1 + nWidth, y1 + nHeight);
    }

    /**
     * Pen object: setParams copies the pen fields from currentState, createGdiObject writes
     * EMR_EXTCREATEPEN, and match tells whether the current state can reuse this pen.
     */
    class EMFPenObj extends MFObj
    {

        private Color color;

        private int width;

        private int height;

        private int style;

        private Paint paint; // for equalsMethods

        private Stroke stroke;

        private int dash_length;

        private float[] dash = null;

        void setParams() {

            this.color = currentState.color;
            this.width = currentState.penWidth;
            this.style = currentState.penStyle;
            this.paint = currentState.paint;
            this.stroke = currentState.stroke;

            if (stroke != null) {
                if (stroke instanceof BasicStroke) {
                    dash = ((BasicStroke)stroke).getDashArray();
                    dash_length = (dash != null) ? dash.length : 0;
                    if (dash_length > 0) {
                        style = 7; // PS_USERSTYLE
                        // Also sets the user-style bits in the shared state, because
                        // createGdiObject writes currentState.penStyle rather than this object's
                        // style.
                        currentState.penStyle |= 7;
                    }
                }
            }

        }

        void createGdiObject() {

            // At least one style entry is counted, so the record size always includes one entry
            // slot.
            int nEntries = dash_length != 0 ? dash_length : 1;

            // 52 fixed bytes (8 prefix + handle + four bitmap fields + style + width + brush style
            // + color + hatch + entry count) plus 4 per entry: 56 without dashes, 60 for two
            // dashes.
            writeEMF(95, (12 + 1 + nEntries) * 4);
            writeInt(emfOut, handle);
            writeInt(emfOut, 0);
            writeInt(emfOut, 0);
            writeInt(emfOut, 0);
            writeInt(emfOut, 0);

            writeInt(emfOut, currentState.penStyle);
            writeInt(emfOut, width);
            // Brush style 0, a solid brush, for the pen's color.
            writeInt(emfOut, 0);

            setColor(emfOut, color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
            writeInt(emfOut, 0);
            writeInt(emfOut, dash_length);
            if (dash_length == 0) {
                // With no dash the count field is 0, but one zero entry is written to fill the
                // slot counted in the record size.
                writeInt(emfOut, 0);
            } else {
                for (int i = 0; i < dash_length; i++) {
                    // Dash lengths are truncated to ints, e.g. 2.5 becomes 2.
                    writeInt(emfOut, (int)dash[i]);
                }
            }

        }

        boolean match() {

            // height is never set in this class, so it stays 0 in the stroke comparison.
            return matchPaint(paint, currentState.paint, color, currentState.color) && matchStroke(stroke, currentState.stroke, width, currentState.penWidth, height, currentState.penHeight, style, currentState.penStyle);
        }

    }

    /**
     * Writes the bitmap part of a pattern brush record that the caller has started.
     * apixelDimension is the byte offset of the bitmap header from the record start, and
     * indexOfRecordSize is where the final record size is patched. The image must be a
     * BufferedImage, or the cast fails.
     */
    private void writeDibPattern(TexturePaint p, int handle, int indexOfRecordSize, int apixelDimension) {

        int sizeOfBitMapInfoHeader = 0x28;
        int sizeOfImage, idxN, bPlanes;

        Image image = p.getImage();
        BufferedImage bufimage = (BufferedImage)image;
        Rectangle2D rect2D = p.getAnchorRect();
        int w = bufimage.getWidth();
        int h = bufimage.getHeight();
        int rw = (int)rect2D.getWidth();
        int rh = (int)rect2D.getHeight();

        // When the anchor rectangle differs from the image size, the pattern is scaled to the
        // anchor, e.g. an 8x8 image with a 16x16 anchor becomes 16x16.
        if (w != rw || h != rh) {
            Image img = bufimage.getScaledInstance(rw, rh, Image.SCALE_DEFAULT);
            image = img;
            w = rw;
            h = rh;
        }

        final ColorModel model;
        int xSkip = 0;
        int ySkip = 0;

        int n = w * h;
        final Object[] output_info = new Object[1];
        model = getColorModelNew(output_info, n, image, xSkip, ySkip, w, h);

        Object jPixelBuffer = output_info[0];
        // Models without alpha leave the high byte zero, which would read as transparent.
        if (jPixelBuffer instanceof int[] && !model.hasAlpha()) {
            int[] opaque = ((int[])jPixelBuffer).clone();
            for (int i = 0; i < opaque.length; i++) opaque[i] |= 0xFF000000;
            jPixelBuffer = opaque;
        }

        // Bits per pixel of the color model, used as the bitmap depth.
        bPlanes = model.getPixelSize();

        //offset from the start of the record to the bitmap info header
        writeInt(emfOut, apixelDimension);
        //size of the bitmap info header
        writeInt(emfOut, sizeOfBitMapInfoHeader);
        //offset from the start of the record to the bitmap bits
        writeInt(emfOut, apixelDimension + sizeOfBitMapInfoHeader);
        idxN = emfOut.size();
        writeInt(emfOut, 0x00000000);
        sizeOfImage = WMFEncoder.writeBMPEXT(emfOut, w, h, bPlanes, 0, 0, 0, null, jPixelBuffer, false, 0, null);
        //sizeImage
        emfOut.replaceDWord(sizeOfImage, idxN);
        // Record size = bits + 40-byte header + offset of the header, e.g. 32 for the brush
        // record.
        emfOut.replaceDWord(sizeOfImage + sizeOfBitMapInfoHeader + apixelDimension, indexOfRecordSize);

    }

    /**
     * Brush object: copies the brush fields from currentState and writes either a pattern brush
     * for a TexturePaint or a solid or hatched brush.
     */
    class EMFBrushObj extends MFObj
    {

        int style;

        int hatch;

        Color color;

        Paint paint; // for equalsMethods

        void setParams() {

            this.color = currentState.color;
            this.style = currentState.brushStyle;
            this.hatch = currentState.hatch;
            this.paint = currentState.paint;

        }

        void createGdiObject() {

            if (paint != null) {
                if (paint instanceof TexturePaint) {
                    int recordPos;

                    // Remembers the position of the size field, which writeDibPattern patches once
                    // the bits are written.
                    recordPos = emfOut.size() + 0x4;
                    writeEMF(94, 0);
                    writeInt(emfOut, handle);
                    writeInt(emfOut, 0); //usage
                    // 0x20 = 32 bytes before the bitmap header: 8 prefix, handle, usage and the
                    // four offset and size fields.
                    writeDibPattern((TexturePaint)paint, handle, recordPos, 0x20);
                    return;
                } else {
                    // Any other paint is cleared from the shared state, and this brush is written
                    // as a plain EMR_CREATEBRUSHINDIRECT.
                    currentState.paint = null;
                }
            }
            // 24 bytes: 8 prefix, then handle, style, color and hatch.
            writeEMF(39, 6 * 4);
            writeInt(emfOut, handle);

            writeInt(emfOut, style);
            setColor(emfOut, color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());

            writeInt(emfOut, hatch);

        }

        boolean match() {
            return this.hatch == currentState.hatch && this.style == currentState.brushStyle && matchPaint(paint, currentState.paint, color, currentState.color);
        }

    }

    /**
     * Font object: wraps a LogFontW built from the current font and writes the extended font
     * record.
     */
    class EMFFontObj extends MFObj
    {
        // EXTLOGFONTW

        LogFontW logFont; //LOGFONTW

        String fullName;

        String style;

        int version, style_size, match, reserved, vendorId, culture;

        //emr-font-ext: PANOSE
        int[] panose = { 1, 1, 1, 1, 1, 1, 0, 0, 0, 0 };

        int extraBytes = 0;
        //Color of a font record.
        Color lastTextColor;

        void setParams() {

            lastTextColor = currentState.color;

            /*
             * ExtLogFontW : LogFontW, fullname (64 char), stylename(32 char)
             */
            String fullname = currentState.font.getFamily();
            // Size is converted from twips only when twipsAsUnits is set in the shared state.
            logFont = new LogFontW(fullname, currentState.font.getStyle(), currentState.font.getSize(), currentState.rotation,
                    currentState.rotateLetterWithBaseLine, currentState.twipsAsUnits);

        }

        void createGdiObject() {

            // 0x14C = 332 bytes: 8 prefix + 4 handle + 92 LOGFONTW + 128 full name + 64 style name
            // + 24 for six ints + 10 PANOSE + 2 padding.
            int nSize = 0x14C;
            writeEMF(82, nSize);
            writeInt(emfOut, handle);
            logFont.writeContent();
            //Continuation:

            int l = fullName != null ? fullName.length() : 0;
            int l2 = style != null ? style.length() : 0;
            writeStringUnicode(fullName, l);

            // The full name is zero-padded to 64 characters and the style name to 32; null names
            // are written as all zeros.
            int diff = 64 - l;
            fillWith0Chars(diff);
            writeStringUnicode(style, l2);
            diff = 32 - l2;
            fillWith0Chars(diff);

            writeInt(emfOut, version);
            writeInt(emfOut, style_size);
            writeInt(emfOut, match);
            writeInt(emfOut, reserved);
            writeInt(emfOut, vendorId);
            writeInt(emfOut, culture);
            for (int i = 0; i < 10; i++) {
                emfOut.write(this.panose[i]);
            }
            // Two zero bytes align the 10 PANOSE bytes to a 4-byte boundary.
            fillWith0Chars(1);

        }

        boolean match() {

            // Matching is delegated to the LogFontW, so text color and full name play no part in
            // reuse.
            return this.logFont.isMatch(currentState.font.getFamily(), currentState.font.getStyle(), currentState.font
                    .getSize(), currentState.rotation, currentState.rotateLetterWithBaseLine);
        }

    } // end of class EMFFontObj

    /**
     * Type 1 builds a font, 2 a pen and 3 a brush; any other type is logged and gives null. The
     * state is captured before the handle is assigned, and createGdiObject writes that handle, so
     * it must be called only after this returns.
     */
    MFObj createObj(int type, int handle) {
        MFObj gdiObj = null;

        switch (type) {
            case 1:
                gdiObj = new EMFFontObj();
                break;
            case 2:
                gdiObj = new EMFPenObj();
                break;
            case 3:
                gdiObj = new EMFBrushObj();
                break;
            default:
                BaseUtils.warning("unknown type of gdi objects " + type);
                return gdiObj;
        }
        gdiObj.setParams();
        gdiObj.type = type;
        gdiObj.handle = handle;
        return gdiObj;

    }

    /**
     * Selection and deletion records are 12 bytes: prefix plus the handle.
     */
    void recordSelectHandle(int wmfHandle) {
        writeRecord1IntArgs(EMR_SELECTOBJECT, wmfHandle);
    }

    void recordDeleteObj(int wmfHandle) {
        writeRecord1IntArgs(EMR_DELETEOBJECT, wmfHandle);
    }

    /**
     * EMR_SETTEXTCOLOR, 12 bytes; a fully transparent color is written as white.
     */
    void recordSetTextColor(Color color) {
        writeEMF(24, 12);
        setColor(emfOut, color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
    }

    /**
     * The reference point widens the twips bounds and is then divided by 15 for the record; the
     * bound arguments are passed unchanged.
     */
    void recordTextOut(int boundLeft, int boundTop, int boundRight, int boundBottom, int mode, float scaleX, float scaleY, int x, int y, String text) {

        setBounds_twips(x, y);

        extTextOutW(boundLeft, boundTop, boundRight, boundBottom, mode, scaleX, scaleY, (int)(x / twips2Pixels), (int)(y / twips2Pixels), text);

    }

    void recordDIBits(
                      Object srcImg, int bpp, int srcHeight, int srcWidth, int rop, int colorUse, byte[] bmpi, int ncolorScheme, int x1, int y1, int nWidth,
                      int nHeight,
                      int xSrc, int ySrc, int xSrcExt, int ySrcExt, boolean topDownCanvas, boolean topDown, ColorModel format,

                      boolean isSelfCopy, Color c) {
        // A self copy is drawn through alpha blending with usage 0, constant alpha 255 and alpha
        // format 1; any other bitmap is stretched.
        if (isSelfCopy) {
            execAlphaBlend(srcImg, bpp, srcHeight, srcWidth, rop, colorUse, bmpi, ncolorScheme, x1, y1, nWidth, nHeight, xSrc,
                    ySrc, xSrcExt, ySrcExt, topDown, format, 0, 255, 1, c);
        } else {
            stretchDIBits(
                    srcImg, bpp, srcHeight, srcWidth, rop, colorUse, bmpi, ncolorScheme, x1, y1, nWidth, nHeight, xSrc, ySrc,
                    xSrcExt, ySrcExt, topDown, c);
        }

    }

    private void writeRecord1IntArgs(int operation, int i) {
        writeEMF(operation, 12);
        writeInt(emfOut, i);
    }

    private void writeRecord2IntArgs(int operation, int x, int y) {
        writeEMF(operation, 16);
        writeInt(emfOut, x);
        writeInt(emfOut, y);
    }

    private void writeRect(int x1, int y1, int x2, int y2) {

        writeInt(emfOut, x1);
        writeInt(emfOut, y1);
        writeInt(emfOut, x2);
        writeInt(emfOut, y2);

    }

    /**
     * Grows the twips bounding box to include the point, e.g. (300, -45) from an all-zero box
     * gives right 300 and top -45.
     */
    private void setBounds_twips(int x, int y) {

        if (boundLeft_twips > x) {
            boundLeft_twips = x;
        }
        if (boundRight_twips < x) {
            boundRight_twips = x;
        }
        if (boundTop_twips > y) {
            boundTop_twips = y;
        }
        if (boundBottom_twips < y) {
            boundBottom_twips = y;
        }

    }

    private void setBkMode(int mode) {
        writeRecord1IntArgs(EMR_SETBKMODE, mode);
    }

    void recordSetWorldTransform(double[] matrix) {

        // EMR_SETWORLDTRANSFORM holds six floats after the prefix, so the record is 32 bytes and
        // the matrix must have exactly six entries to match that size.
        writeEMF(35, 32);
        for (int i = 0; i < matrix.length; i++) {
            // Narrowed to float because the record stores single-precision values.
            float tmpF = (float)matrix[i];
            writeInt(emfOut, Float.floatToIntBits(tmpF));
        }

    }

    public void setIdentityTransform() {

        // Entries are m11, m12, m21, m22, dx, dy, so identity is 1, 0, 0, 1, 0, 0.
        double[] matrix = new double[6];
        matrix[0] = matrix[3] = 1;
        matrix[1] = matrix[2] = matrix[4] = matrix[5] = 0;
        recordSetWorldTransform(matrix);

    }

    private void setWindowOrgEx(int x, int y) {

        // EMR_SETWINDOWORGEX, 16 bytes with x and y.
        writeEMF(10, 16);
        writeInt(emfOut, x);
        writeInt(emfOut, y);

    }

    /**
     * EMR_BEGINPATH and EMR_ENDPATH carry no parameters, so each is 8 bytes.
     */
    void recordBeginPath() {
        writeEMF(59, 8);
    }

    void recordEndPath() {
        writeEMF(60, 8);
    }

    void recordMoveTo(float x, float y) {
        // The bounds truncate before multiplying by 15 while the record rounds: x = 10.7 gives 150
        // twips in the bounds but 11 in the record.
        setBounds_twips((int)x * 15, (int)y * 15);
        writeRecord2IntArgs(EMR_MOVETOEX, Math.round(x), Math.round(y));
    }

    void recordLineTo(float x, float y) {
        setBounds_twips((int)x * 15, (int)y * 15);
        writeRecord2IntArgs(EMR_LINETO, Math.round(x), Math.round(y));
    }

    /**
     * Writes one cubic segment from the current position: two control points and the end point,
     * rounded to ints.
     */
    void recordCubicTo(float cx, float cy, float cx2, float cy2, float x2, float y2) {
        setLinePoints(EMR_POLYBEZIERTO, 3,
                new int[] { Math.round(cx), Math.round(cx2), Math.round(x2) },
                new int[] { Math.round(cy), Math.round(cy2), Math.round(y2) });
    }

    /**
     * Computes the bounding rectangle of the first count points, widens the twips bounds with its
     * corners and writes the poly record. The seeds of ±100000 are replaced by the first point's
     * values.
     */
    private void setLinePoints(int operation, int count, int[] xs, int[] ys) {

        int min_x = 100000;
        int min_y = 100000;
        int max_x = -100000;
        int max_y = -100000;

        for (int k = 0; k < count; k++) {
            if (xs[k] > max_x) {
                max_x = xs[k];
            }

            if (xs[k] < min_x) {
                min_x = xs[k];
            }

            if (ys[k] > max_y) {
                max_y = ys[k];
            }

            if (ys[k] < min_y) {
                min_y = ys[k];
            }

        }
        setBounds_twips(min_x * 15, min_y * 15);
        setBounds_twips(max_x * 15, max_y * 15);

        // 28 bytes for prefix, rectangle and count, plus 8 per point; three Bezier points give 52.
        writeEMF(operation, 28 + count * 8);
        writeRect(min_x, min_y, max_x, max_y);
        writeInt(emfOut, count);
        for (int k = 0; k < count; k++) {
            writeInt(emfOut, xs[k]);
            writeInt(emfOut, ys[k]);
        }

    }

    public int getWidthTwips() {
        return pic_width_twips;
    }

    public int getHeightTwips() {
        return pic_height_twips;
    }

    void recordStrokePath() {
        writeEMF(EMR_STROKEPATH, 24);
        // Stroke and fill records are 24 bytes: prefix plus an all-zero bounds rectangle.
        writeRect(0, 0, 0, 0);
    }

    void recordFillPath() {
        writeEMF(EMR_FILLPATH, 24);
        writeRect(0, 0, 0, 0);
    }

    void recordSelectClipPath(boolean c) {
        writeEMF(EMR_SELECTCLIPPATH, 12);
        // True replaces the clip region with the path; false intersects the path with the current
        // clip.
        int value = c ? RGN_COPY : RGN_AND;
        writeInt(emfOut, value);
    }

    /**
     * A gradient fill can be drawn by specifying an array of TRIVERTEX structures, an
     * array of GRADIENT_RECT or GRADIENT_TRIANGLE structures, the number of structures
     * and the value of the Mode field.
     */
    public void drawGradient(Rectangle bounds, int vertexCount, int meshCount, int mode, int[] y1s, int[] y2s, Color[] y1cs, int[] data) {
        // Mismatched vertex arrays throw before anything is written; a wrong index count only logs
        // an error and the record is still written.
        if (y1s.length != vertexCount || y2s.length != vertexCount || y1cs.length != vertexCount) {
            throw new RuntimeException("vertexCount=" + vertexCount + " x.length=" + y1s.length + " y.length=" + y2s.length + " colors.length=" + y1cs.length);
        }

        if (data.length != meshCount * 3)
            BaseUtils.error("invalid length of index array = " + data.length + " erwartet: " + meshCount * 3);
        // Nine ints of prefix and fixed fields, four ints per TRIVERTEX and one per index: 2
        // vertices with 3 indices give (9 + 8 + 3) * 4 = 80 bytes.
        int recordSize = (9 + vertexCount * 4 + data.length) * 4;
        writeEMF(EMR_GRADIENTFILL, recordSize);
        writeInt(emfOut, bounds.x);
        writeInt(emfOut, bounds.y);
        writeInt(emfOut, bounds.x + bounds.width * 3);
        writeInt(emfOut, bounds.y + bounds.height * 3);
        writeInt(emfOut, vertexCount);
        writeInt(emfOut, meshCount);
        writeInt(emfOut, mode);
        for (int i = 0; i < vertexCount; i++) {//TRIVERTEX structure (16 bytes)
            // Each vertex writes y1s[i] and then y2s[i] as its two 32-bit coordinates.
            writeInt(emfOut, y1s[i]);
            writeInt(emfOut, y2s[i]);
            // TRIVERTEX channels are 16-bit, so each 8-bit channel is moved to the high byte: 255
            // becomes 0xFF00.
            writeShort(emfOut, y1cs[i].getRed() << 8);
            writeShort(emfOut, y1cs[i].getGreen() << 8);
            writeShort(emfOut, y1cs[i].getBlue() << 8);
            writeShort(emfOut, y1cs[i].getAlpha() << 8);
        }

        for (int i = 0; i < data.length; i++) {//vertex indices of the meshes
            writeInt(emfOut, data[i]);
        }
    }

    public void setWinding(boolean windingRule) {
        // EMR_SETPOLYFILLMODE with 2 for winding and 1 for alternate.
        writeRecord1IntArgs(EMR_SETPOLYFILLMODE, windingRule ? WINDING : ALTERNATE);
    }

}
