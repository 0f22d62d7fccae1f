package com.inet.report.renderer.pdf.writers;

import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

/**
 * The class to get information about JPEG image (JFIF)
 * exif is not supported
 */
public class JpegReader extends ImageSource {

    private final static byte[] JFIF_MAGIC        = new byte[] {'J','F','I','F'};

    //-------- JPEG markers ---------
    private final static int[]  NON_SEGMENT_MARKERS = new int[] {0xD0, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0xD9, 0xDA};

    private boolean             jfifFound;

    /**
     * The class reads the SOI, APP0 and first SOF segments and rejects Exif (APP1) and APP2 data.
     */
    public JpegReader(byte[] data, int width, int height) {
        super( data, width, height );
    }

    /**
     * @return jpeg frame info
     */
    @Nullable
    public JpegFrameInfo getJpegInfo() {
        JpegFrameInfo frameInfo = new JpegFrameInfo();
        frameInfo.setWidth( getWidth() );
        frameInfo.setHeight(getHeight());
        // Returns null unless an APP0 JFIF segment came before the first SOF segment.
        return scanSegments(frameInfo) ? frameInfo : null;
    }

    /**
     * Scan JPEG data stream segments (pairs 0xFFxx)
     * @param frameInfo information about jpeg frame
     * @return true if image segments can be read without any errors
     */
    private boolean scanSegments( JpegFrameInfo frameInfo ) {
        InputStream in = getInputStream();
        // pos counts the bytes read by this loop only; segment bytes skipped or read elsewhere are
        // not counted, so pos == 2 matches only the first marker.
        int pos = 0;
        try {
            for(;;) {
                int i = in.read();
                if(i == -1) {
                    break;
                }
                pos ++;
                if(i == 0xff) {
                    int marker = in.read();
                    pos ++;
                    if(marker == -1) {
                        break;
                    }

                    // The first two bytes must be FF D8 (start of image); anything else rejects
                    // the image.
                    if(pos == 2) {
                        if(marker != 0xD8) { //SOI segment
                            BaseUtils.warning("JPEG image: not JFIF");
                            return false;
                        }
                        continue;
                    }

                    //--------- read Marker segment ---------
                    if( !isSegmentMarker( marker ) ) {
                        // D9 ends the image; the result depends only on whether a JFIF header was
                        // seen, even without an SOF.
                        if( marker == 0xD9 ) { //EOI End of Image
                            return jfifFound;
                        }
                        continue;
                    }

                    int length = readUInt16( in, "invalid length of marker " + marker ); //length includes the 2 bytes of the length value
                    // A failed length read only skips the marker, and scanning resumes at the next
                    // byte.
                    if(length == -1) {
                        continue; //error already wrote to output;
                    }

                    switch(marker) {
                        case 0xE0: //APP0 segment
                            boolean jfif = checkJfifHeader( in);
                            if(!jfif) {
                                return false;
                            }
                            jfifFound = true;
                            // The 2 length bytes and the 4 'JFIF' bytes were already consumed, so
                            // only the rest of the segment is skipped.
                            in.skip( length - 6 /*length (2 bytes) and 'JFIF' (4 bytes) already read*/);
                            break;
                        case 0xE1: //APP1 segment
                        case 0xE2: //APP2 segment
                            BaseUtils.warning( "JPEG Exif format not supported" );
                            return false;
                        case 0xC0: //SOF0 baseline
                        case 0xC1: //SOF1 extended sequential
                        case 0xC2: //SOF2 progressive
                            readSofSegment(in, frameInfo);
                            // Scanning stops at the first SOF, so any later segments are never
                            // read.
                            return jfifFound;
                        default:
                            // The length includes its own two bytes, which were already read.
                            in.skip( length - 2 );
                            break;
                    }
                }
            }
        } catch(IOException e) {
            BaseUtils.error( "read of JPEG segments failed" );
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Read JFIF identifier
     * @param in stream
     * @return true if JFIF header at current stream position
     */
    private static boolean checkJfifHeader( InputStream in ) {
        try {
            for(int i = 0; i < JFIF_MAGIC.length; i++) {
                int b = in.read();
                // A read of -1 at end of stream never matches, so a truncated header also fails.
                if(b != JFIF_MAGIC[i]) {
                    BaseUtils.warning("Jpeg image file is not a JFIF");
                    return false;
                }
            }
        } catch(IOException e) {
            BaseUtils.warning( "Check JFIF failed: " + e.getMessage() );
            return false;
        }
        return true;
    }

    /**
     * Read SOF segment data
     * @param in input stream
     * @param frameInfo result image info object
     * @return number of bytes that was read from stream
     * @throws IOException if IO error
     */
    private static int readSofSegment( InputStream in, JpegFrameInfo frameInfo ) throws IOException {
        int readBytes = 0;
        int b = in.read();
        readBytes++;
        frameInfo.setPrecision( b );
        int height = readUInt16( in, "reading SOF component failed: height is invalid" );
        readBytes += 2;
        // The SOF height wins over the caller's value; a mismatch is logged but does not fail the
        // read.
        if( frameInfo.getHeight() != height ) {
            BaseUtils.error( "different values for jpeg image height found" );
            frameInfo.setHeight( height );
        }
        int width = readUInt16( in, "reading SOF component failed: width is invalid" );
        readBytes += 2;
        if( frameInfo.getWidth() != width ) {
            BaseUtils.error( "different values for jpeg image width found" );
            frameInfo.setWidth( width );
        }
        b = in.read();
        readBytes ++;
        frameInfo.setComponents( b );
        return readBytes;
    }

    /**
     * Check marker segments (FF - - -)
     * @param marker marker that need to check
     * @return true if marker is not JPEG Delimiter
     */
    private static boolean isSegmentMarker(int marker) {
        // Markers D0 to DA carry no length field (restart, SOI, EOI, SOS), so no length may be
        // read after them.
        for( int i = 0; i < NON_SEGMENT_MARKERS.length; i++ ) {
            if( marker == NON_SEGMENT_MARKERS[i] ) {
                return false;
            }
        }
        return true;
    }

}
