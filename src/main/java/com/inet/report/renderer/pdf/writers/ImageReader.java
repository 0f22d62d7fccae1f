/*
 * Base class of PngReader and JpegReader. It keeps the encoded bytes and the caller's width and
 * height, hands out a single lazily created stream over the bytes, and reads big-endian values
 * from it.
 */
package com.inet.report.renderer.pdf.writers;

import com.inet.report.BaseUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Read image source and extract required information: image size and encoded
 * bytes.
 */
public class ImageReader {

  static final int INVALID_VALUE = -1;

  static final int EOF = -1;

  private byte[] bytes;

  private InputStream inputStream;

  private int width;

  private int height;

  public ImageReader(byte[] bytes, int width, int height) {
    super();
    this.bytes = bytes;
    this.width = width;
    this.height = height;
  }

  /**
   * Created once and then reused, so each parsing step continues where the previous one stopped.
   */
  InputStream getInputStream() {
    if (inputStream == null) {
      inputStream = new ByteArrayInputStream( bytes );
    }
    return inputStream;
  }

  /**
   * Combines two bytes big-endian; for example, 01 E0 gives 480. End of stream or an exception
   * logs errorMessage and returns -1.
   */
  static int readUnsignedShort(InputStream is, String errorMessage) {
    try {
      int c1 = is.read();
      if (c1 != EOF) {
        int c2 = is.read();
        if (c2 != EOF) {
          return c1 << 8 | c2;
        }
      }
    } catch (Exception exc) {
      BaseUtils.error( exc.getMessage());
    }
    BaseUtils.error(errorMessage);
    return INVALID_VALUE;
  }

  /**
   * Reads two unsigned shorts, high one first; for example, 00 00 02 80 gives 640. Values of 2^31
   * or more come out negative. At end of stream both halves are -1, which gives -1.
   */
  static int readUnsignedInt(InputStream is, String errorMessage) {
    int v = readUnsignedShort( is, errorMessage);
    v = (v << 16) | readUnsignedShort( is, errorMessage );
    return v;
  }
  
  int getWidth() {
    return width;
  }

  int getHeight() {
    return height;
  }

  byte[] getBytes() {
    return bytes;
  }

}
