package com.inet.report.renderer.pdf.writers;

import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Png file reader.
 */
public class PngReader extends ImageReaderBase {

    /** The png header bytes. */
    private static final int[] PNG_HEADER = new int[] { 137, 80, 78, 71, 13, 10, 26, 10 };
    /** The png chunks. */
    private static final String[] PNG_CHUNKS = new String[] { "IHDR", "PLTE", "tRNS", "IDAT", "IEND" };

    /** The CRC value size in bytes. */
    private static final int CRC_SIZE = 4;

    /** The png grayscale type. */
    public static final int PNG_GRAYSCALE_TYPE = 0;
    /** The png true color type. */
    public static final int PNG_TRUE_COLOR_TYPE = 2;
    /** The png indexed type. */
    public static final int PNG_INDEXED_TYPE = 3;

    /**
     * The value of the alpha channel if the pixel is fully opaque
     */
    private static final int OPAQUE_ALPHA_VALUE = 255;

    private StringBuilder strBuilder = new StringBuilder();

    /**
     * @param imageData the image data.
     * @param imgWidth The image width.
     * @param imgHeight The image height.
     */
    public PngReader(byte[] imageData, int imgWidth, int imgHeight) {
        super(imageData, imgWidth, imgHeight);
    }

    /**
     * @return The {@link PngData} for the given image or <code>null</code> if an error occurs.
     */
    public PngData getData() {
        InputStream inputStream = getInputStream();
        if (!checkHeader(inputStream)) {
            BaseUtils.error("image file is not a valid png file");
            return null;
        }

        PngData data = new PngData(getImageData(), getImgWidth(), getImgHeight());
        if (parsePNG(inputStream, data)) {
            return data;
        }
        return null;
    }

    /**
     * Checks of the header is a png header.
     * 
     * @param inputStream The input stream.
     * @return <code>true</code> if it is a valid png header.
     */
    private boolean checkHeader(InputStream inputStream) {
        try {
            for (int i = 0; i < PNG_HEADER.length; i++) {
                if (PNG_HEADER[i] != inputStream.read()) {
                    return false;
                }
            }
        } catch (Exception e) {
            BaseUtils.error(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Reads the different chunks from the input stream.
     * 
     * @param inputStream The input stream.
     * @param data The {@link PngData} to store the read information.
     * @return <code>true</code> if the image was read and is supported, <code>false</code> otherwise.
     */
    private boolean parsePNG(InputStream inputStream, PngData data) {
        int chunkLength;
        String chunkType;
        try {
            // The loop ends when no further length can be read, which normally means end of
            // stream, or at IEND.
            while ((chunkLength = readDoubleWord(inputStream, "")) != INVALID_VALUE) {
                chunkType = readChunkType(inputStream);
                // The indices into PNG_CHUNKS must match the chunk each branch handles.
                if (PNG_CHUNKS[0].equals(chunkType)) {
                    readIHDR(inputStream, chunkLength, data);
                } else if (PNG_CHUNKS[1].equals(chunkType)) {
                    readPalette(inputStream, chunkLength, data);
                } else if (PNG_CHUNKS[2].equals(chunkType)) {
                    readTransparence(inputStream, chunkLength, data);
                } else if (PNG_CHUNKS[3].equals(chunkType)) {
                    readImageData(inputStream, chunkLength, data);
                } else if (PNG_CHUNKS[4].equals(chunkType)) {// there can't be any other chunks after IEND
                    break;
                } else {
                    // Unknown chunk types, and a null type from a failed read, are skipped by
                    // their length.
                    inputStream.skip(chunkLength);
                }
                // Every branch must leave the stream at the CRC so that this skip lands on the
                // next chunk's length.
                inputStream.skip(CRC_SIZE);
            }
            // The result is decided only after all chunks are read, because transparency and color
            // type are checked together.
            return checkImplementationState(data);
        } catch (Exception e) {
            BaseUtils.error("read png image failed: " + e.getMessage());
        }
        return false;
    }

    /**
     * Reads and returns the next 4 bytes from the input stream as a chunk type string.
     * 
     * @param inputStream The input stream.
     * @return The chunk type or <code>null</code> if an error occurs.
     */
    private String readChunkType(InputStream inputStream) {
        int b;
        // strBuilder is reused between calls, so it is cleared first.
        strBuilder.setLength(0);
        try {
            for (int i = 0; i < 4; i++) {
                b = inputStream.read();
                if (b == EOF) {
                    BaseUtils.error("invalid chunk type " + strBuilder.toString());
                    return null;
                }
                // Each byte becomes one char, so the 4 type bytes map directly to the four letters
                // compared with PNG_CHUNKS.
                strBuilder.append((char)b);
            }
            return strBuilder.toString();
        } catch (Exception e) {
            BaseUtils.error(e.getMessage());
            return null;
        }
    }

    /**
     * Reads the IHDR information.
     * 
     * @param inputStream The input stream.
     * @param chunkLength The chunk length.
     * @param data The {@link PngData} to store the read information.
     * @throws IOException Thrown if the stream has problems.
     */
    private void readIHDR(InputStream inputStream, int chunkLength, PngData data) throws IOException {
        int width;
        int height;
        // IHDR holds 13 bytes: width (4), height (4), bit depth (1), color type (1), compression
        // (1), filter (1) and interlace (1). All 13 are read here, which keeps the stream aligned
        // for the CRC skip.
        width = readDoubleWord(inputStream, "invalid width of the png image");
        height = readDoubleWord(inputStream, "invalid height of the png image");
        // A size mismatch is only logged. The caller's size is kept.
        if (width != getImgWidth()) {
            BaseUtils.warning("png image width is changed: " + width + "<>" + getImgWidth());
        }
        if (height != getImgHeight()) {
            BaseUtils.warning("png image height is changed: " + height + "<>" + getImgHeight());
        }
        data.setBitDepth(inputStream.read()); // bit depth
        data.setColorTypePNG(inputStream.read());

        int compression = inputStream.read();
        // The methods 0 for compression and filter, and 0 or 1 for interlace, are the only values
        // PNG defines. Other values are logged but still accepted.
        if (compression != 0) {
            if (BaseUtils.isWarning()) {
                BaseUtils.warning("Unexpected value of compression in PNG: " + compression);
            }
        }
        int filter = inputStream.read();
        if (filter != 0) {
            if (BaseUtils.isWarning()) {
                BaseUtils.warning("Unexpected value of filter in PNG: " + filter);
            }
        }
        int interlace = inputStream.read();
        if (interlace != 0 && interlace != 1) {
            if (BaseUtils.isWarning()) {
                BaseUtils.warning("Unexpected value of interlace in PNG: " + interlace);
            }
        }
        // Interlace 1 is stored here but later rejected by checkImplementationState.
        data.setInterlace(interlace);
    }

    /**
     * Reads and writes the pallet values.
     * 
     * @param inputStream The input stream.
     * @param chunkLength The chunk length.
     * @param data The {@link PngData} to store the read information.
     * @throws IOException Thrown if the stream has problems.
     */
    private void readPalette(InputStream inputStream, int chunkLength, PngData data) throws IOException {

        // The color table is read only for indexed images. It must follow IHDR, because the color
        // type is checked here.
        if (data.getColorTypePNG() == PNG_INDEXED_TYPE) {
            // Each palette entry is 3 bytes (red, green, blue). For example, 4 entries give length
            // 12.
            if (chunkLength % 3 != 0) {
                throw new IllegalStateException("corrupt color table length: " + chunkLength);
            }
            // The length is checked before allocating, so a corrupt length cannot create an
            // oversized array.
            checkChunkLength(inputStream, chunkLength);
            byte[] tb = new byte[chunkLength];
            for (int i = 0; i < chunkLength; i++) {
                tb[i] = (byte)inputStream.read();
            }

            data.setColorTableArr(tb);
        } else {
            inputStream.skip(chunkLength);
        }
    }

    /**
     * Reads transparency values.
     * 
     * @param inputStream The input stream.
     * @param chunkLength The chunk length. The needed lenght for a Indexed Type is chunkLength.
     * @param data The {@link PngData} to store the read information.
     * @throws IOException Thrown if the stream has problems.
     */
    private void readTransparence(InputStream inputStream, int chunkLength, PngData data) throws IOException {
        int colorTypePNG = data.getColorTypePNG();
        switch (colorTypePNG) {
            case PNG_GRAYSCALE_TYPE:// Gray scale
                // Grayscale tRNS holds one 2-byte gray value.
                data.setGrayLevelForTransparentVal(readWord(inputStream, "invalid transparent grayscale value"));
                break;
            case PNG_TRUE_COLOR_TYPE: // true color
                // True color tRNS holds three 2-byte values: red, green, blue.
                data.setTransparentColor(readWord(inputStream, "invalid transparent red color component"),
                    readWord(inputStream, "invalid transparent green color component"),
                    readWord(inputStream, "invalid transparent blue color component"));
                break;
            case PNG_INDEXED_TYPE: // Indexed Type

                byte[] transparentColorArr = data.getColorTableArr();
                // If tRNS comes before PLTE, the color table is still null and nothing is read for
                // indexed images.
                if (transparentColorArr != null) {
                    // Read in the Transparency array for each alpha channel value
                    int arrayLength = transparentColorArr.length;
                    if (arrayLength != 0) {
                        // The color table may have more entries than the transparency chunk, the missing
                        // entries are fully opaque
                        int[] transPixelMask = new int[arrayLength];

                        for (int i = 0; i < arrayLength; i++) {
                            if (i < chunkLength) {
                                // Only the first chunkLength positions come from the stream.
                                // Positions past chunkLength are filled with 255, which is fully
                                // opaque.
                                transPixelMask[i] = inputStream.read();
                            } else {
                                transPixelMask[i] = OPAQUE_ALPHA_VALUE;
                            }
                        }

                        data.setImageMask(transPixelMask);

                    }
                }
                break;
            default:
                BaseUtils.error("transparent table is not allowed for the color type " + colorTypePNG);
                break;
        }
    }

    /**
     * Reads the image data.
     * 
     * @param inputStream The input stream.
     * @param chunkLength The chunk length.
     * @param data The {@link PngData} to store the read information.
     * @throws IOException Thrown if the stream has problems.
     */
    private void readImageData(InputStream inputStream, int chunkLength, PngData data) throws IOException {
        checkChunkLength(inputStream, chunkLength);
        // checkChunkLength has guaranteed that at least chunkLength bytes remain, so this one read
        // fills the array from the in-memory stream.
        byte[] readData = new byte[chunkLength];
        inputStream.read(readData);
        byte[] ab = data.getImageData();
        // IDAT chunks together form one compressed stream. They are appended in order so the
        // result can be inflated as a whole.
        if (ab != null && ab.length != 0) {
            byte[] concatedData = new byte[ab.length + readData.length];
            System.arraycopy(ab, 0, concatedData, 0, ab.length);
            System.arraycopy(readData, 0, concatedData, ab.length, readData.length);
            readData = concatedData;
        }
        data.setImageData(readData);
    }

    /**
     * Checks that the chunk length is not negative and does not exceed the remaining bytes of the stream.
     * 
     * @param inputStream The input stream.
     * @param chunkLength The chunk length.
     * @throws IOException Thrown if the stream has problems.
     */
    private static void checkChunkLength(InputStream inputStream, int chunkLength) throws IOException {
        // For the in-memory stream, available() is the number of bytes left, so any length that
        // runs past the end is rejected.
        if (chunkLength < 0 || chunkLength > inputStream.available()) {
            throw new IllegalStateException("corrupt png chunk length: " + chunkLength);
        }
    }

    /**
     * Check the implementation state.
     * 
     * @return <code>true</code> if is implemented.
     */
    private boolean checkImplementationState(PngData data) {
        // Only 8 bits per component, without interlacing, is accepted. A missing IHDR leaves the
        // bit depth at -1 and fails here.
        int i = data.getBitDepth();
        if (i != 8) {
            BaseUtils.warning("PNG image with " + i + " bits per component has not been implemented");
            return false;
        }
        i = data.getInterlace();
        if (i != 0) {
            BaseUtils.warning("PNG image with interlace = " + i + " has not been implemented");
            return false;
        }
        // Any tRNS data and any alpha channel lead to rejection. Other color types, such as -1,
        // pass unchecked.
        switch (data.getColorTypePNG()) {
            case PNG_GRAYSCALE_TYPE: // grayscale
                if (data.getGrayLevelForTransparentVal() != -1) {
                    BaseUtils.warning("Transparent grayscale png has not been implemented");
                    return false;
                }
                break;
            case PNG_TRUE_COLOR_TYPE: // rgb
                if (data.getTransparentColorVal() != null) {
                    BaseUtils.warning("Single transparent color in rgb png has not been implemented");
                    return false;
                }
                break;
            case PNG_INDEXED_TYPE: // indexed
                if (data.getImageMask() != null) {
                    BaseUtils.warning("Transparent mask array color in indesed png has not been implemented");
                    return false;
                }
                break;
            case 4: // grayscale with alpha channel
                BaseUtils.warning("Transparent grayscaled png has not been implemented");
                return false;
            case 6: // rgb with alpha channel
                BaseUtils.warning("Transparent rgb png has not been implemented");
                return false;
            default:
                break;
        }
        return true;
    }
}
