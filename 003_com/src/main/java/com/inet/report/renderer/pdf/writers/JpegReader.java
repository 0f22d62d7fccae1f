/*
 * Scans a JPEG byte stream marker by marker to check that it is a JFIF image and to read its frame
 * header into a JpegInfo. readInfo seeds the info with the caller's size and calls parseMarkers,
 * which walks the stream shared through ImageReader. When the stream starts with 0xFF,
 * parseMarkers checks that the next byte is SOI. It requires the APP0 JFIF signature, rejects APP1
 * and APP2, skips other length-prefixed segments, and stops at the first SOF0, SOF1 or SOF2 frame
 * header. The image counts as valid only if the JFIF segment came before that header or before
 * EOI.
 */
package com.inet.report.renderer.pdf.writers;

import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.InputStream;

public class JpegReader extends ImageReader {

  private static final int MARKER_HIGH_BYTE = 0xff;

  private static final byte[] jfifSignature = new byte[] {'J', 'F', 'I', 'F'};

  private static final int SOI_TYPE = 0xd8;

  private static final int EOI_TYPE = 0xd9;

  private static final int APP0_TYPE = 0xe0;

  private static final int APP1_TYPE = 0xe1;

  private static final int APP2_TYPE = 0xe2;

  private static final int SOF0_TYPE = 0xc0;

  private static final int SOF2_TYPE = 0xc2;

  private static final int SOS_TYPE = 0xda;

  /**
   * Markers in this list carry no length field. Every other byte after 0xFF is taken as the start
   * of a segment whose two-byte length is read next. SOS is in the list, so after it the scan
   * moves on byte by byte, looking for the next 0xFF.
   */
  private static final int[] standaloneMarkers = new int[] {0xd0, 0xd1, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda};

  /**
   * Set once an APP0 segment with the JFIF signature is read. A frame header or EOI leads to
   * success only if this is true.
   */
  private boolean jfifFound;

  public JpegReader(byte[] bytes, int width, int height) {
    super( bytes, width, height );
  }

  public JpegInfo readInfo() throws IOException {
    JpegInfo jpegInfo = new JpegInfo( getBytes() );
    jpegInfo.setWidth( getWidth() );
    jpegInfo.setHeight( getHeight() );
    if (parseMarkers( jpegInfo )) {
      return jpegInfo;
    }
    // null means the stream is not a supported JFIF image, and a warning has usually been logged
    // already.
    return null;
  }

  private boolean parseMarkers(JpegInfo jpegInfo) throws IOException {
    InputStream is = getInputStream();
    int marker;
    // Counts the bytes consumed so far, so index is 2 exactly when the marker byte is the second
    // byte of the stream.
    int index = 0;
    while ((marker = is.read()) != EOF) {
      index++;
      if (marker == MARKER_HIGH_BYTE) {
        marker = is.read();
        index++;
        if (marker == EOF) {
          return false;
        }

        if (index == 2) {
          if (marker != SOI_TYPE) {
            BaseUtils.warning( "JPEG image: not JFIF" );
            return false;
          }
          continue;
        } else if (isLengthMarker( marker )) {
          // The length counts its own two bytes. A segment of length 16 therefore has 14 bytes
          // left after this read.
          int length = readUnsignedShort( is, "invalid length of marker " + marker );
          if (length == INVALID_VALUE) {
            // At end of stream the length is -1. Continuing lets the outer read see EOF and return
            // false.
            continue;
          }

          switch (marker) {
            case SOF0_TYPE:
            case 0xc1:
            case SOF2_TYPE: {
              readFrameHeader( is, jpegInfo );
              // The frame header ends parsing. The image is accepted only if the JFIF APP0 segment
              // came first.
              return jfifFound;
            }
            case APP0_TYPE: {
              if (checkJfifHeader( is )) {
                jfifFound = true;
              } else {
                return false;
              }
              // skip the rest of the APP0 segment
              is.skip( length - 6 );
              break;
            }
            case APP1_TYPE:
            case APP2_TYPE: {
              BaseUtils.warning( "JPEG Exif format not supported" );
              return false;
            }
            default: {
              // All other segments are skipped whole, using the length read above.
              is.skip( length - 2 );
            }
          } // switch
        }
        else if (marker == EOI_TYPE) {
          // Reaching EOI without a frame header still succeeds if JFIF was found. Depth and
          // components then keep their default values.
          return jfifFound;
        }
      }
    }
    return false;
  }
  
  /**
   * Reads the four bytes after the APP0 length and compares them with the JFIF signature. A
   * mismatch or an I/O error logs a warning and returns false.
   */
  private static boolean checkJfifHeader( InputStream is ) {
    int c;
    try {
      for (int i = 0; i < jfifSignature.length; i++) {
        c = is.read();
        if (c != jfifSignature[i]) {
          BaseUtils.warning( "Jpeg image file is not a JFIF" );
          return false;
        }
      }
    } catch (IOException exc) {
      BaseUtils.warning( "Check JFIF failed: " + exc.getMessage() );
      return false;
    }
    return true;
  }

  /**
   * Reads the SOF fields after the length: a precision byte, a big-endian height, a big-endian
   * width and the component count. The bytes 08 01 E0 02 80 03 give depth 8, height 480, width 640
   * and three components. A size that differs from the caller's is logged and replaced by the
   * file's value. parseMarkers does not use the returned byte count.
   */
  private static int readFrameHeader(InputStream is, JpegInfo jpegInfo) throws IOException {
    int bytesCount = 0;
    // read bits per component
    int bitsPerComponent = is.read();
    bytesCount++;
    jpegInfo.setBitDepth( bitsPerComponent );
    // read image height
    int height = readUnsignedShort( is, "reading SOF component failed: height is invalid" );
    bytesCount += 2;
    if (jpegInfo.getHeight() != height) {
      BaseUtils.error( "different values for jpeg image height found" );
      jpegInfo.setHeight( height );
    }
    // read image width
    int width = readUnsignedShort( is, "reading SOF component failed: width is invalid" );
    bytesCount += 2;
    if (jpegInfo.getWidth() != width) {
      BaseUtils.error( "different values for jpeg image width found" );
      jpegInfo.setWidth( width );
    }
    // read components count
    int components = is.read();
    bytesCount++;
    jpegInfo.setComponents( components );
    return bytesCount;
  }

  private static boolean isLengthMarker(int marker) {
    for (int i = 0; i < standaloneMarkers.length; i++) {
      if (marker == standaloneMarkers[i]) {
        return false;
      }
    }
    return true;
  }

}
