package com.inet.report.renderer.pdf.writers;

import com.inet.logging.LogManager;
import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

/**
 * PDF image reader for jpeg images.
 */
public class JpegReader extends ImageSource {

    /**
     * The magic word for the JFIF check.
     */
    private static final byte[] JFIF_MAGIC = new byte[]{(byte) 0x4A, (byte) 0x46, (byte) 0x49, (byte) 0x46};//"JFIF"

    /**
     * Markers that are not followed by a length field.
     */
    private static final int[] RST_MARKERS = new int[]{
            0xD0,
            0xD1,
            0xD2,
            0xD3,
            0xD4,
            0xD5,
            0xD6,
            0xD7,
            0xD8,
            0xD9,
            0xDA
    };

    /**
     * if - true, current image file is a JFIF file - the application marker data conforms to JFIF format
     * if - false, any application-specific markers of application data conform to Exif Version 2.1 or higher
     * if no JFIF application marker segments is present, and the JPEG stream uses only markers that are marked as
     * reserved in JFIF, and the JPEG stream does not comply with Exif Version 2.1 or higher. If there is no
     * application-specific markers except JFIF marker, this check shall confirm the file as JFIF file.
     */
    private boolean hasJfif;

    /**
     * @param data   of the image file
     * @param width  of the image
     * @param height of the image
     */
    public JpegReader(byte[] data, int width, int height) {
        super(data, width, height);
    }

    /**
     * Read main information of a image
     *
     * @return parsed jpeg image or null
     */
    @Nullable
    public JpegInfo readInfo() {
        // Starts from the caller's dimensions. The SOF segment may override them.
        JpegInfo imgInfo = new JpegInfo();
        imgInfo.setWidth(getWidth());
        imgInfo.setHeight(getHeight());
        if (readSegments(imgInfo)) {
            return imgInfo;
        }
        return null;
    }

    /**
     * Try to found a marker of a start of frame and read needed infos from this marker segment
     *
     * @return true, if reading data is ok, otherwise false
     */
    private boolean readSegments(JpegInfo imgInfo) {
        InputStream stream = getInputStream();
        int marker1, marker2;
        // Counts bytes consumed. It is 2 only right after a leading 0xFF and its marker byte,
        // which is the SOI position.
        int offset = 0;
        try {
            // Bytes other than 0xFF are passed over one at a time until a marker is found.
            while ((marker1 = stream.read()) != -1) {
                offset++;
                if (marker1 == 0xFF) {
                    marker2 = stream.read();
                    offset++;
                    // if no more data, then jpeg is damaged
                    if (marker2 == -1) {
                        return false;
                    }
                    // if first marker is not a SOI marker,
                    // the jpeg format is damaged or jpeg file is not a JFIF
                    if (offset == 2) {
                        // The stream must open with SOI; any other first marker rejects the image.
                        if (marker2 == 0xD8) {
                            continue;
                        }
                        BaseUtils.warning("JPEG image: not JFIF");
                        return false;
                    }
                    // check any marker for JFIF markers
                    // check marker
                    if (isLengthMarker(marker2)) {
                        // The length counts its own two bytes, which is why segments are skipped
                        // by length - 2. APP0 has also had 4 magic bytes read, so it uses length -
                        // 6; for example, length 16 leaves 10 bytes to skip.
                        int length = readUShort(stream, "invalid length of marker " + marker2);
                        // An unreadable length does not abort; scanning resumes at the next byte.
                        if (length == -1) { // jump and continue
                            continue;
                        }
                        switch (marker2) {
                            // SOF0, SOF1 and SOF2 end the scan with success whether or not an APP0
                            // was seen. Other SOF markers go to the default branch and are
                            // skipped.
                            case 0xC0:
                            case 0xC1:
                            case 0xC2:
                                readSofSegment(stream, imgInfo);
                                return true;
                            case 0xE0: {
                                // application segment marker 0
                                if (checkJfif(stream)) {
                                    hasJfif = true;
                                    // skip a rest data if the image is a JFIF
                                    stream.skip(length - 6);
                                } else {
                                    // this is JPEG-EXIF file
                                    return false;
                                }
                                break;
                            }
                            case 0xE1: // application segment marker 1
                            case 0xE2: { // application segment marker 2
                                // APP1 and APP2 segments are skipped, not rejected.
                                LogManager.getApplicationLogger().debug("Application-specific markers of JPEG-Exif format are ignored ");
                                stream.skip(length - 2);
                                break;
                            }
                            default: {
                                // skip other very long segment data
                                stream.skip(length - 2);
                            }
                        }
                    } else if (marker2 == 0xD9) {
                        // End of image marker,
                        // the file contains only JFIF markers.
                        return hasJfif;
                    }
                }
            }
        } catch (IOException e) {
            BaseUtils.error("read of JPEG segments failed");
            BaseUtils.printStackTrace(e);
            return false;
        }
        // Reaching end of data without a SOF or EOI counts as failure.
        return false;
    }

    /**
     * Skip a recognized JFIF application marker data
     *
     * @param stream a source of the image data
     * @return true, if a check is ok, otherwise false.
     */
    private static boolean checkJfif(InputStream stream) {
        try {
            for (int i = 0; i < JFIF_MAGIC.length; i++) {
                // End of data reads as -1 and so fails the comparison.
                if (stream.read() != JFIF_MAGIC[i]) {
                    BaseUtils.warning("Jpeg image file is not a JFIF");
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            BaseUtils.warning("Check JFIF failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Read a SOF marker segment of a JPEG image
     *
     * @param info object for saving the read image data
     * @return number of read bytes
     */
    private static int readSofSegment(InputStream stream, JpegInfo info) throws IOException {
        // Reads the first 6 payload bytes of the SOF segment: precision, height, width and
        // component count. The return value is that byte count.
        int processedBytes = 0;
        // bit per color
        int precision = stream.read();
        processedBytes++;
        info.setPrecision(precision);
        // image height
        int height = readUShort(stream, "reading SOF component failed: height is invalid");
        processedBytes += 2;
        // The SOF height replaces the preset one only when the preset is non-negative and differs.
        if (info.getHeight() != height && info.getHeight() >= 0) {
            BaseUtils.error("different values for jpeg image height found");
            info.setHeight(height);
        }
        // image width
        int width = readUShort(stream, "reading SOF component failed: width is invalid");
        processedBytes += 2;
        if (info.getWidth() != width && info.getWidth() >= 0) {
            BaseUtils.error("different values for jpeg image width found");
            info.setWidth(width);
        }
        // color components
        int components = stream.read();
        processedBytes++;
        info.setComponents(components);
        return processedBytes;
    }

    /**
     * Check a next segment, that it contains the length marker
     */
    private static boolean isLengthMarker(int marker2) {
        // True means a two-byte length follows the marker.
        for (int i = 0; i < RST_MARKERS.length; i++) {
            if (marker2 == RST_MARKERS[i]) {
                return false;
            }
        }
        return true;
    }

}
