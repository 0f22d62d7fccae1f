package com.inet.report.renderer.pdf.writers;

import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * PDF image reader for png images.
 * <br>Currently only image with bitDepth = 8 and interlace = 0 is supported.
 */
public class PngReader extends ImageSource {

    /**
     * Compared against read() values, so entries are unsigned byte values.
     */
    private static final int[] PNG_SIGNATURE = new int[]{137, 80, 78, 71, 13, 10, 26, 10};//"\211PNG\r\n\032\n";

    private static final String[] CHUNK_TYPES = new String[]{"IHDR", "PLTE", "tRNS", "IDAT", "IEND"};

    /**
     * A reused buffer, so one reader must not parse from two threads.
     */
    private StringBuilder chunkType = new StringBuilder();

    /**
     * Constructor of png image reader
     *
     * @param data
     * @param width
     * @param height
     */
    public PngReader(byte[] data, int width, int height) {
        super(data, width, height);
    }

    /**
     * Read data of a png image
     *
     * @return the read image information or null if the image can not be used
     */
    public PngInfo readImage() {
        InputStream stream = getInputStream();
        // The 8-byte signature must come first; chunks are read from the position right after it.
        if (!checkSignature(stream)) {
            BaseUtils.error("image file is not a valid png file");
            return null;
        }

        PngInfo imgInfo = new PngInfo(getWidth(), getHeight());
        if (readChunks(stream, imgInfo))
            return imgInfo;

        BaseUtils.error("png image data can not be used direct to build of pdf image");
        return null;
    }

    /**
     * Check signature of the png image file
     */
    private boolean checkSignature(InputStream stream) {
        try {
            for (int i = 0; i < PNG_SIGNATURE.length; i++) {
                if (PNG_SIGNATURE[i] != stream.read())
                    return false;
            }

            return true;
        } catch (Exception ex) {
            BaseUtils.error(ex.getMessage());
        }

        return false;
    }

    /**
     * Read chunks from current position of the stream
     *
     * @param stream a source of image data
     * @param info   a destination of image data
     */
    private boolean readChunks(InputStream stream, PngInfo info) {
        try {
            int chunkLength;
            String chunkType;
            // The loop ends at IEND or when the length cannot be read. Both halves failing at end
            // of data give -1.
            while ((chunkLength = readInt(stream, "")) != -1) {
                // A null type matches none of the names and takes the skip branch.
                chunkType = readChunkType(stream);
                // The CRC after each chunk is skipped unchecked, so every handler must leave the
                // stream at the end of the chunk data.
                if (CHUNK_TYPES[0].equals(chunkType)) { // IHDR
                    readHeader(stream, chunkLength, info);
                } else if (CHUNK_TYPES[1].equals(chunkType)) { // PLTE
                    readPalette(stream, chunkLength, info);
                } else if (CHUNK_TYPES[2].equals(chunkType)) { // tRNS
                    readTransparency(stream, chunkLength, info);
                } else if (CHUNK_TYPES[3].equals(chunkType)) { // IDAT
                    readData(stream, chunkLength, info);
                } else if (CHUNK_TYPES[4].equals(chunkType)) { // IEND
                    break;
                } else { // skip unknown chunks
                    stream.skip(chunkLength);
                }
                // skip CRC
                stream.skip(4);
            }
        } catch (Exception e) {
            BaseUtils.error("read png image failed: " + e.getMessage());
            return false;
        }
        // Reaching IEND or end of data is not enough; bit depth and interlace still decide.
        return isSupported(info);
    }

    /**
     * Read chunk type
     *
     * @param stream a source of image data
     * @return read type of chunk, or null if it could not be read
     */
    private String readChunkType(InputStream stream) {
        // Cleared because the buffer is shared between calls.
        chunkType.setLength(0);
        try {
            for (int i = 0; i < 4; i++) {
                int b = stream.read();
                if (b == -1) {
                    BaseUtils.error("invalid chunk type " + chunkType.toString());
                    return null;
                }
                // Each byte becomes one char; chunk type names are ASCII.
                chunkType.append((char) b);
            }

            return chunkType.toString();
        } catch (Exception e) {
            BaseUtils.error(e.getMessage());
        }

        return null;
    }

    /**
     * Read a IHDR chunk
     *
     * @param stream      a source of image data
     * @param chunkLength length of chunk. Not used but it can be for valid check
     * @param info
     * @throws IOException
     */
    private void readHeader(InputStream stream, int chunkLength, PngInfo info) throws IOException {
        // IHDR holds 13 bytes: width and height as 4 bytes each, then five single bytes.
        int readWidth = readInt(stream, "invalid width of the png image");
        int readHeight = readInt(stream, "invalid height of the png image");

        // A mismatch is only warned about; info keeps the caller's size.
        if (readWidth != getWidth())
            BaseUtils.warning("png image width is changed: " + readWidth + "<>" + getWidth());
        if (readHeight != getHeight())
            BaseUtils.warning("png image height is changed: " + readHeight + "<>" + getHeight());

        // image properties
        // bit depth
        info.setBitDepth(stream.read());
        // color type
        info.setColorType(stream.read());
        // compression, tbd not sure if has to check it
        int compression = stream.read();
        // Compression and filter values other than 0 are warned about, never rejected.
        if (compression != 0) {
            if (BaseUtils.isWarning()) {
                BaseUtils.warning("Unexpected value of compression in PNG: " + compression);
            }
        }
        // filter, tbd not sure if has to check it
        int filter = stream.read();
        if (filter != 0) {
            if (BaseUtils.isWarning()) {
                BaseUtils.warning("Unexpected value of filter in PNG: " + filter);
            }
        }
        int interlace = stream.read();
        // interlace method must be 0 for no interlace and 1 for interlaced
        if (interlace != 0 && interlace != 1) {
            if (BaseUtils.isWarning()) {
                BaseUtils.warning("Unexpected value of interlace in PNG: " + interlace);
            }
        }
        // Stored as read, even when unexpected; the support check rejects anything but 0.
        info.setInterlace(interlace);
    }

    /**
     * Read a PLTE chunk
     *
     * @param stream      a source of image data
     * @param info
     * @throws IOException
     */
    private void readPalette(InputStream stream, int chunkLength, PngInfo info) throws IOException {
        // The palette is kept only for indexed images, and it depends on IHDR having set the color
        // type first.
        if (info.getColorType() == 3) {
            // For example, 768 bytes give 256 entries, while 770 throws.
            if (chunkLength % 3 != 0)
                throw new IllegalStateException("corrupt color table length: " + chunkLength);
            // Checked before allocating, so the array never exceeds the bytes left in the stream.
            checkChunkLength(stream, chunkLength);

            byte[] tmp = new byte[chunkLength];
            int byteRead;
            for (int i = 0; i < chunkLength; i++) {
                byteRead = stream.read();
                tmp[i] = (byte) byteRead;
            }
            info.setPalette(tmp);
        } else {
            stream.skip(chunkLength);
        }
    }

    /**
     * Read a tRNS chunk
     *
     * @param stream      a source of image data
     * @param info
     * @throws IOException
     */
    private void readTransparency(InputStream stream, int chunkLength, PngInfo info) throws IOException {
        int value;
        switch (info.getColorType()) {
            case 0: { // grayscale image
                // Grayscale tRNS holds one 16-bit value, and RGB holds three.
                value = readUShort(stream, "invalid transparent grayscale value");
                info.setTransparentGray(value);
                break;
            }
            case 2: { // RGB image
                int red = readUShort(stream, "invalid transparent red color component");
                int green = readUShort(stream, "invalid transparent green color component");
                int blue = readUShort(stream, "invalid transparent blue color component");
                info.setTransparentRgb(red, green, blue);
                break;
            }
            case 3: { // indexed image
                // With no palette read yet, indexed transparency is ignored.
                if (info.getPalette() != null) {
                    int paletteSize = info.getPalette().length;
                    if (paletteSize != 0) {
                        int[] tmp = new int[paletteSize];
                        for (int i = 0; i < tmp.length; i++) {
                            // For example, a palette of 4 entries and a 2-byte chunk give [a0, a1,
                            // 255, 255].
                            if (i < chunkLength) {
                                value = stream.read();
                                tmp[i] = value;
                            } else {
                                // empty positions of the alpha channel means no transparency
                                tmp[i] = 255;
                            }
                        }
                        info.setTransparency(tmp);
                    }
                }
                break;
            }
            default: {
                BaseUtils.error("transparent table is not allowed for the color type " + info.getColorType());
            }
        }
    }

    /**
     * Read a IDAT chunk
     *
     * @param stream      a source of image data
     * @param info
     * @throws IOException
     */
    private void readData(InputStream stream, int chunkLength, PngInfo info) throws IOException {
        // Bounds the allocation by the bytes still available.
        checkChunkLength(stream, chunkLength);
        byte[] tmp = new byte[chunkLength];
        stream.read(tmp);
        byte[] data = info.getData();
        // if the data already exists, extend it by new data
        if (data != null && data.length != 0) {
            byte[] extData = new byte[data.length + tmp.length];
            System.arraycopy(data, 0, extData, 0, data.length);
            System.arraycopy(tmp, 0, extData, data.length, tmp.length);
            tmp = extData;
        }
        info.setData(tmp);
    }

    /**
     * Check that a chunk length is not negative and does not exceed the remaining image data.
     *
     * @param stream      a source of image data
     * @param chunkLength length of chunk
     * @throws IOException if the length is invalid
     */
    private static void checkChunkLength(InputStream stream, int chunkLength) throws IOException {
        // Negative lengths come from a length field with its top bit set.
        if (chunkLength < 0 || chunkLength > stream.available()) {
            throw new IOException("invalid chunk length: " + chunkLength);
        }
    }

    /**
     * Check readable properties of the image data if a image pdf will be able to build further.
     */
    private boolean isSupported(PngInfo info) {
        // bit depth
        int bitDepth = info.getBitDepth();
        // Only 8 bits per component and no interlacing are accepted.
        if (bitDepth != 8) {
            BaseUtils.warning("PNG image with " + bitDepth + " bits per component has not been implemented");
            return false;
        }
        int interlace = info.getInterlace();
        if (interlace != 0) {
            BaseUtils.warning("PNG image with interlace = " + interlace + " has not been implemented");
            return false;
        }
        return true;
    }
}
