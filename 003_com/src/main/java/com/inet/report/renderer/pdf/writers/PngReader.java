/*
 * Parses a PNG held in memory into a PngInfo and decides whether PngWriter can embed it. readInfo
 * checks the 8-byte signature, then readChunks walks the chunks in file order. Each chunk is a
 * 4-byte length, a 4-byte type, its data and a 4-byte CRC. IHDR, PLTE, tRNS and IDAT go to reader
 * methods that fill the shared PngInfo, and other chunks are skipped. PLTE and tRNS handling
 * depend on the color type, so they rely on IHDR coming first. After IEND or end of stream,
 * isSupported filters out the variants the writer cannot express.
 */
package com.inet.report.renderer.pdf.writers;

import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.InputStream;

public class PngReader extends ImageReader {

  private static final int[] pngSignature = new int[] {137, 80, 78, 71, 13, 10, 26, 10};

  /**
   * readChunks uses indexes 0 to 4 in this order: header, palette, transparency, data, end.
   */
  private static final String[] chunkTypes = new String[] {"IHDR", "PLTE", "tRNS", "IDAT", "IEND"};

  private static final int CRC_SIZE = 4;

  private static final int PNG_GRAYSCALE_TYPE = 0;

  private static final int PNG_TRUE_COLOR_TYPE = 2;

  private static final int PNG_INDEXED_TYPE = 3;

  private static final int OPAQUE_ALPHA_VALUE = 0xff;

  /**
   * Cleared and refilled each time readChunkType reads a type.
   */
  private StringBuilder chunkTypeBuilder = new StringBuilder();

  public PngReader(byte[] bytes, int width, int height) {
    super( bytes, width, height );
  }

  public PngInfo readInfo() {
    InputStream is = getInputStream();
    if (!checkSignature( is )) {
      BaseUtils.error( "image file is not a valid png file" );
      return null;
    }
    PngInfo pngInfo = new PngInfo( getBytes(), getWidth(), getHeight() );
    if (readChunks( is, pngInfo )) {
      return pngInfo;
    }
    return null;
  }

  private boolean checkSignature(InputStream is) {
    try {
      for (int i=0;i < pngSignature.length; i++) {
        // Compares each stream byte with the fixed PNG signature. A stream that is too short
        // yields -1 and fails the comparison.
        if (pngSignature[i] != is.read()) {
          return false;
        }
      }
      return true;
    } catch (Exception exc) {
      BaseUtils.error( exc.getMessage() );
    }
    return false;
  }

  private boolean readChunks(InputStream is, PngInfo pngInfo) {
    try {
      int chunkSize;
      String chunkType;
      // readUnsignedInt returns -1 at end of stream, which ends the loop. A stream that ends
      // without IEND is still checked by isSupported.
      while ((chunkSize = readUnsignedInt( is, "" )) != EOF) {
        // A null type from a truncated stream matches no entry, so its chunkSize is skipped.
        chunkType = readChunkType( is );
        if (chunkTypes[0].equals( chunkType )) {
          readHeader( is, chunkSize, pngInfo );
        } else if (chunkTypes[1].equals( chunkType )) {
          readPalette( is, chunkSize, pngInfo );
        } else if (chunkTypes[2].equals( chunkType )) {
          readTransparency( is, chunkSize, pngInfo );
        } else if (chunkTypes[3].equals( chunkType )) {
          readData( is, chunkSize, pngInfo );
        } else if (chunkTypes[4].equals( chunkType )) {
          // IEND ends parsing before its CRC is read, and any bytes after it are ignored.
          break;
        } else {
          // Other chunk types are skipped by their declared length.
          is.skip( chunkSize );
        }
        // The CRC is skipped without being checked, which moves the stream on to the next length
        // field.
        is.skip( CRC_SIZE );
      }
      return isSupported( pngInfo );
    } catch (Exception exc) {
      BaseUtils.error( "read png image failed: " + exc.getMessage() );
      return false;
    }
  }

  /**
   * Reads four bytes as the chunk type; for example, 73 72 68 82 gives IHDR. Returns null if the
   * stream ends first.
   */
  private String readChunkType(InputStream is) {
    chunkTypeBuilder.setLength( 0 );
    try {
      int c;
      for (int i = 0; i < 4; i++) {
        c = is.read();
        if (c == EOF) {
          BaseUtils.error( "invalid chunk type " + chunkTypeBuilder.toString() );
          return null;
        }
        chunkTypeBuilder.append( (char)c );
      }
      return chunkTypeBuilder.toString();
    } catch (Exception exc) {
      BaseUtils.error( exc.getMessage() );
    }
    return null;
  }

  /**
   * IHDR data is 13 bytes: width and height as 4-byte big-endian values, then the bit depth, color
   * type, compression, filter and interlace bytes. All of them are read here, so no skip is
   * needed. A size that differs from the caller's is only logged, and PngInfo keeps the caller's
   * values.
   */
  private void readHeader(InputStream is, int chunkSize, PngInfo pngInfo) throws IOException {
    int width = readUnsignedInt( is, "invalid width of the png image" );
    int height = readUnsignedInt( is, "invalid height of the png image" );
    if (width != getWidth()) {
      BaseUtils.warning( "png image width is changed: " + width + "<>" + getWidth() );
    }
    if (height != getHeight()) {
      BaseUtils.warning( "png image height is changed: " + height + "<>" + getHeight() );
    }
    int bitDepth = is.read();
    pngInfo.setBitDepth( bitDepth );
    int colorType = is.read();
    pngInfo.setColorType( colorType );
    int compression = is.read(); // compression (0 for deflate)
    if (compression != 0) {
      if (BaseUtils.isWarn()) {
        BaseUtils.warning("Unexpected value of compression in PNG: " + compression);
      }
    }
    int filter = is.read(); // filter method (only 0 defined)
    if (filter != 0) {
      if (BaseUtils.isWarn()) {
        BaseUtils.warning("Unexpected value of filter in PNG: " + filter);
      }
    }
    int interlace = is.read(); // interlace method
    if ( interlace != 0 && interlace != 1)
    {
      if (BaseUtils.isWarn()) {
        BaseUtils.warning("Unexpected value of interlace in PNG: " + interlace);
      }
    }
    pngInfo.setInterlace(interlace);
  }

  private void readPalette(InputStream is, int chunkSize, PngInfo pngInfo) throws IOException {
    // PLTE is stored only for indexed images. For other color types it is skipped.
    if (pngInfo.getColorType() == PNG_INDEXED_TYPE) {
      // Each palette entry is three bytes, so 768 bytes mean 256 entries, while a length of 770 is
      // rejected.
      if ((chunkSize % 3) != 0) {
        throw new IllegalStateException( "corrupt color table length: " + chunkSize );
      }
      // This also rejects a length larger than the bytes left in the stream.
      checkChunkSize( is, chunkSize );
      byte[] palette = new byte[chunkSize];
      for (int i=0;i < chunkSize; i++) {
        palette[i] = (byte)is.read();
      }
      pngInfo.setPalette( palette );
    } else {
      is.skip( chunkSize );
    }
  }

  private void readTransparency(InputStream is, int chunkSize, PngInfo pngInfo) throws IOException {
    // The tRNS layout depends on the color type read earlier from IHDR.
    switch (pngInfo.getColorType()) {
      case PNG_GRAYSCALE_TYPE: {
        // Grayscale tRNS is a single 2-byte gray sample that marks the transparent value.
        pngInfo.setTransparentGray( readUnsignedShort( is, "invalid transparent grayscale value" ) );
        break;
      }
      case PNG_TRUE_COLOR_TYPE: {
        // Truecolor tRNS is three 2-byte samples: red, then green, then blue.
        pngInfo.setTransparentColor(
          readUnsignedShort( is, "invalid transparent red color component" ),
          readUnsignedShort( is, "invalid transparent green color component" ), 
          readUnsignedShort( is, "invalid transparent blue color component" ));
        break;
      }
      case PNG_INDEXED_TYPE: {
        if (pngInfo.getPalette() == null) {
          break;
        }
        // count is the palette length in bytes, not in entries. With a 12-byte palette and a
        // 2-byte chunk, mask[0] and mask[1] come from the stream and mask[2] to mask[11] become
        // 255.
        int count = pngInfo.getPalette().length;
        if (count != 0) {
          int[] mask = new int[count];
          for (int i = 0; i < count; i++) {
            if (i < chunkSize) {
              mask[i] = is.read();
            } else {
              mask[i] = OPAQUE_ALPHA_VALUE;
            }
          }
          pngInfo.setTransparencyMask( mask );
        }
        break;
      }
      default: {
        BaseUtils.error( "transparent table is not allowed for the color type " + pngInfo.getColorType() );
      }
    }
  }

  /**
   * Appends this IDAT chunk to the data gathered from earlier IDAT chunks, in file order. For
   * example, 100 stored bytes plus a 50-byte chunk give 150 bytes.
   */
  private void readData(InputStream is, int chunkSize, PngInfo pngInfo) throws IOException {
    checkChunkSize( is, chunkSize );
    byte[] chunkBytes = new byte[chunkSize];
    // The size check guarantees that the in-memory stream has chunkSize bytes left, so this read
    // fills the array.
    is.read( chunkBytes );
    
    byte[] bytes = pngInfo.getBytes();
    if (bytes != null && bytes.length != 0) {
      // join bytes and the chunk bytes
      byte[] joinedBytes = new byte[bytes.length + chunkBytes.length];
      System.arraycopy( bytes, 0, joinedBytes, 0, bytes.length );
      System.arraycopy( chunkBytes, 0, joinedBytes, bytes.length, chunkBytes.length);
      chunkBytes = joinedBytes;
    }
    pngInfo.setBytes( chunkBytes );
  }

  private static void checkChunkSize(InputStream is, int chunkSize) throws IOException {
    // A length of 2^31 or more reads as a negative int and is rejected, as is any length beyond
    // the remaining bytes. Both checks run before an array of that size is allocated.
    if (chunkSize < 0 || chunkSize > is.available()) {
      throw new IllegalStateException( "corrupt chunk length: " + chunkSize );
    }
  }

  /**
   * Accepts only 8-bit, non-interlaced images without transparency in color types 0, 2 and 3.
   * Types 4 and 6 carry alpha and are rejected. Any other color type value falls through the
   * switch and is accepted.
   */
  private boolean isSupported(PngInfo pngInfo) {
    int bitDepth = pngInfo.getBitDepth();
    if (bitDepth != 8) {
      // not implemented yet
      BaseUtils.warning("PNG image with " + bitDepth + " bits per component has not been implemented");
      return false;
    }
    int interlace = pngInfo.getInterlace();
    if (interlace != 0) {
      BaseUtils.warning("PNG image with interlace = " + interlace + " has not been implemented");
      return false;
    }
    switch (pngInfo.getColorType()) {
      case 0 /* PNG_GRAYSCALE_TYPE */: {
        if (pngInfo.getTransparentGray() != -1) {
          BaseUtils.warning("Transparent grayscale png has not been implemented");
          return false;
        }
        break;
      }
      case 2 /* PNG_TRUE_COLOR_TYPE */: {
        if (pngInfo.getTransparentColor() != null) {
          BaseUtils.warning("Single transparent color in rgb png has not been implemented");
          return false;
        }
        break;
      }
      case 3 /* PNG_INDEXED_TYPE */: {
        if (pngInfo.getTransparencyMask() != null) {
          BaseUtils.warning("Transparent mask array color in indesed png has not been implemented");
          return false;
        }
        break;
      }
      case 4 /* grayscale with alpha */: {
        BaseUtils.warning("Transparent grayscaled png has not been implemented");
        return false;
      }
      case 6 /* true color with alpha */: {
        BaseUtils.warning("Transparent rgb png has not been implemented");
        return false;
      }
    }
    return true;
  }

}
