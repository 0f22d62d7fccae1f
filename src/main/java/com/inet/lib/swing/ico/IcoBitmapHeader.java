package com.inet.lib.swing.ico;

import java.io.IOException;

/**
 * The BIP header information type.
 */
final class IcoBitmapHeader {

  /**
   * Copy constructor: every field, including the private ones, is copied one by one.
   */
  IcoBitmapHeader( final IcoBitmapHeader header ) {
    colorsImportant = header.colorsImportant;
    colorsUsed = header.colorsUsed;
    compression = header.compression;
    height = header.height;
    width = header.width;
    sizeImage = header.sizeImage;
    colorCount = header.colorCount;
    index = header.index;
    xPixelsPerMeter = header.xPixelsPerMeter;
    yPixelsPerMeter = header.yPixelsPerMeter;
    bitCount = header.bitCount;
    planes = header.planes;
  }

  /**
   * The fields are read in the fixed order of the bitmap info header, so the read order must not
   * change.
   */
  IcoBitmapHeader( final LittleEndianInputStream in, final int index ) throws IOException {
    this.index = index;
    width = in.readIntLE();
    height = in.readIntLE();
    planes = in.readShortLE();
    bitCount = in.readShortLE();
    // A bit count of 8 gives 256 and 32 gives 1 << 31, which the double-to-int cast clamps to
    // Integer.MAX_VALUE; a negative count gives 0.
    colorCount = (int)Math.pow( 2, bitCount );
    compression = in.readIntLE();
    sizeImage = in.readIntLE();
    xPixelsPerMeter = in.readIntLE();
    yPixelsPerMeter = in.readIntLE();
    colorsUsed = in.readIntLE();
    colorsImportant = in.readIntLE();
  }

  /**
   * The index given on creation.
   */
  int index;

  /**
   * Icon width in pixels.
   */
  int width;

  /**
   * Icon height in pixels.
   */
  int height;

  /**
   * Icon color count, 2 to the power of the bit count.
   */
  int colorCount;

  /**
   * The number of color planes.
   */
  private short planes;

  /**
   * Bits per pixel of this icon.
   */
  short bitCount;

  /**
   * The type of compression for a compressed bottom-up bitmap
   */
  int compression;

  /**
   * The size, in bytes, of the image. This can be set to 0 for uncompressed
   * RGB bitmaps.
   */
  private int sizeImage;

  /**
   * The horizontal resolution, in pixels-per-meter, of the target device for
   * the bitmap
   */
  private int xPixelsPerMeter;

  /**
   * The vertical resolution, in pixels-per-meter, of the target device for the
   * bitmap.
   */
  private int yPixelsPerMeter;

  /**
   * The number of color indexes in the color table that are actually used by
   * the bitmap. If this value is zero, the bitmap uses the maximum number of
   * colors corresponding to the value of the biBitCount member for the
   * compression mode specified by biCompression.
   */
  private int colorsUsed;

  /**
   * The number of color indexes that are required for displaying the bitmap.
   */
  private int colorsImportant;

}
