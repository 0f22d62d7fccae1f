package com.inet.report.renderer.pdf.writers;

import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

/**
 * Scans the marker segments of a JPEG. It accepts the file only if an APP0 "JFIF" segment comes
 * before the first SOF0, SOF1 or SOF2 segment.
 */
public class JpegReader extends ImageReaderBase {

    /** The marker high byte. */
    private static final int MARKER_HIGH_BYTE = 0xFF;
    /** The jfif array. */
    private static final byte[] JFIF = new byte[] {'J', 'F', 'I', 'F' };

    /** The jpeg SOI segment type. */
    private static final int SOI_TYPE = 0xD8;
    /** The jpeg EOI segment type. */
    private static final int EOI_TYPE = 0xD9;
    /** The jpeg APP0 segment type. */
    private static final int APP0_TYPE = 0xE0;
    /** The jpeg APP1 segment type. */
    private static final int APP1_TYPE = 0xE1;
    /** The jpeg APP2 segment type. */
    private static final int APP2_TYPE = 0xE2;
    /** The jpeg SOF0 segment type. */
    private static final int SOF0_TYPE = 0xC0;
    /** The jpeg SOF2 segment type. */
    private static final int SOF2_TYPE = 0xC2;
    /** The jpeg SOS segment type. */
    private static final int SOS_TYPE = 0xDA;
    /** The jpeg segment types without a length entry. */
    private static final int[] D_SEGMENTS = new int[] { 0xd0, 0xd1, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7,
            0xd8, 0xd9, 0xda };

    /** Flag that specifies that the header is read of the type JFIF. */
    private boolean isJFIF;

    /**
     * @param imageData the image data.
     * @param imgWidth The image width.
     * @param imgHeight The image height.
     */
    public JpegReader(byte[] imageData, int imgWidth, int imgHeight) {
        super(imageData, imgWidth, imgHeight);
    }

    /**
     * @return The {@link JpegData} if the image is a JPG file otherwise return <code>null</code>.
     */
    @Nullable
    public JpegData getData() {
        JpegData data = new JpegData();
        data.setImgWidth(getImgWidth());
        data.setImgHeight(getImgHeight());

        if (readSegments(data)) {
            return data;
        } else {
            return null;
        }
    }

    /**
     * @param data the jpeg data.
     * @return <code>true</code> if the input stream is a valid JFIF file.
     */
    private boolean readSegments(JpegData data) {
        final InputStream inputStream = getInputStream();
        int c;
        int segmentType;
        int segmentLength;
        int count = 0;
        try {
            // Bytes that are not 0xFF are skipped one at a time while searching for the next
            // marker.
            while ((c = inputStream.read()) != EOF) {
                // count is the number of bytes consumed so far. It is only used to recognise the
                // very first marker.
                ++count;
                if (c == MARKER_HIGH_BYTE) {
                    segmentType = inputStream.read();
                    ++count;
                    if (segmentType == EOF) {
                        return false;
                    }
                    // count is 2 only when the first two bytes of the data are 0xFF and the type
                    // byte, so the file must start with SOI.
                    if (count == 2) { // must be SOI
                        if (segmentType != SOI_TYPE) {
                            BaseUtils.warning("JPEG image: not JFIF");
                            return false;
                        }
                    } else {
                        if (isSegmentHasLength(segmentType)) {
                            segmentLength = readWord(inputStream, "invalid length of marker " + segmentType);
                            if (segmentLength == INVALID_VALUE) {
                                // If the length cannot be read, the segment is not skipped and
                                // scanning just resumes byte by byte.
                                continue;
                            }
                            switch (segmentType) {
                                case SOF0_TYPE:
                                case SOF0_TYPE + 1:
                                case SOF2_TYPE: {
                                    readSOF(inputStream, data);
                                    // The scan stops at the first SOF. If no APP0 "JFIF" segment
                                    // came before it, the result is false even though data was
                                    // filled.
                                    return isJFIF;
                                }
                                case APP0_TYPE: {
                                    if (!checkJFIF(inputStream)) {
                                        return false;
                                    }
                                    isJFIF = true;
                                    // The length counts its own 2 bytes, and checkJFIF has already
                                    // read 4 bytes. That makes 6 bytes to subtract. For example,
                                    // length 16 skips 10.
                                    inputStream.skip(segmentLength - 6);
                                    continue;
                                }
                                case APP1_TYPE:
                                case APP2_TYPE: {
                                    BaseUtils.warning("JPEG Exif format not supported");
                                    return false;
                                }
                                default:
                                    // The length includes its own 2 bytes, which have already been
                                    // read.
                                    inputStream.skip(segmentLength - 2);
                                    continue;
                            }
                        } else if (segmentType == EOI_TYPE) {
                            // Reaching EOI without a SOF returns true only if APP0 "JFIF" was
                            // seen. In that case width and height keep the caller's values.
                            return isJFIF;
                        }
                    }
                }
            }
        } catch (IOException e) {
            BaseUtils.error("read of JPEG segments failed");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Checks of the input file is a JFIF file.
     * 
     * @param inputStream The input stream.
     * @return <code>true</code> if it is a valid JFIF file.
     */
    private static boolean checkJFIF(InputStream inputStream) {
        try {
            // Reads exactly 4 bytes and compares them with "JFIF". A mismatch or the end of the
            // stream fails.
            for (int i = 0; i < JFIF.length; i++)
                if (inputStream.read() != (int)JFIF[i]) {
                    BaseUtils.warning("Jpeg image file is not a JFIF");
                    return false;
                }
        } catch (IOException e) {
            BaseUtils.warning("Check JFIF failed: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Reads a SOF jpeg segment.
     * 
     * @param inputStream The input stream.
     * @param data The jpeg data to store the read information.
     * @return The number of read bytes.
     */
    private static int readSOF(InputStream inputStream, JpegData data) throws IOException {
        // Reads the SOF fields in their fixed order: sample precision (1 byte), height (2), width
        // (2), component count (1). It returns 6, the number of bytes consumed.
        int count = 0;
        count++;
        data.setBpc(inputStream.read());
        int value = readWord(inputStream, "reading SOF component failed: height is invalid");
        count += 2;
        if (data.getImgHeight() != value) {
            BaseUtils.error("different values for jpeg image height found");
            data.setImgHeight(value);
        }
        value = readWord(inputStream, "reading SOF component failed: width is invalid");
        count += 2;
        if (data.getImgWidth() != value) {
            BaseUtils.error("different values for jpeg image width found");
            data.setImgWidth(value);
        }
        value = inputStream.read();
        count++;
        data.setChannelCount(value);
        return count;
    }

    /**
     * The the segment has an entry "length".
     * 
     * @param segmentType The segment type.
     * @return <code>true</code> if the segment has an entry "length".
     */
    private static boolean isSegmentHasLength(int segmentType) {
        for (int i = 0; i < D_SEGMENTS.length; i++)
            if (segmentType == D_SEGMENTS[i]) {
                // These markers consist only of the 2 marker bytes, with no length word after
                // them.
                return false;
            }

        return true;
    }

}
