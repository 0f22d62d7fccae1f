package com.inet.report.encode;

import com.inet.report.BaseUtils;
import com.inet.report.util.ImageUtils;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/**
 * Decodes an uncompressed Windows BMP (info header of at least 40 bytes) into an AWT image; every
 * constructor or setBuffer call decodes immediately and refreshes the stored resolution.
 */
public class BMPDecoder extends AbstractEncodedPicture {

  /**
   * Resolution is in pixels per metre as stored in the BMP header; 3780 px/m is about 96 dpi and
   * gives a scale of 1.0.
   */
  float resolutionX = 3780; // default horizontal res 96 dpi
  float resolutionY = 3780; // default vertical res 96 dpi
  int idx;

  /**
   * Creates an empty decoder.
   */
  public BMPDecoder() {
  }

  /**
   * Constructs bmp image decoder from a buffer.
   *
   * @param buffer the buffer with the bmp image data
   * @param offset the start offset
   * @param length the data length
   */
  public BMPDecoder( byte[] buffer, int offset, int length ) {
    super( buffer, offset, length );
    decodeImage( 0, 0 );
  }

  /**
   * Prepare the image buffer.
   *
   * @param buffer the buffer with the bmp image data
   * @param offset the start offset
   * @param length the data length
   */
  @Override
  public void setBuffer( byte[] buffer, int offset, int length ) {
    super.setBuffer( buffer, offset, length );

    decodeImage( 0, 0 );
  }

  @Override
  public double getResolutionScaleX() {
    // Example: a 300 dpi file stores 11811 px/m, so the scale is 3780 / 11811, about 0.32.
    return 3780 / resolutionX;
  }

  @Override
  public double getResolutionScaleY() {
    return 3780 / resolutionY;
  }

  /**
   * Decode a image from buffer to an AWT image.
   *
   * @param width the suggested width, ignored
   * @param height the suggested height, ignored
   * @return the decoded image
   */
  @Override
  Image decodeImage( int width, int height ) {
    //supports Windows BMP (v3-v5)
    idx = offset;
    // Skips the 2-byte signature, the 4-byte file size and the 4 reserved bytes to reach the pixel
    // data offset.
    idx += 10;
    int bfOffBits = readInt();
    // The EMF and WMF readers put 14 blank or foreign bytes in front of a bare bitmap info, so the
    // offset counts only behind a real "BM" file header.
    if( bfOffBits != -1 && buffer[offset] == 'B' && buffer[offset + 1] == 'M' ) {
      bfOffBits += offset;
    } else {
      bfOffBits = -1;
    }

    //bitmap info header
    int bmiSize = readInt();
    // Anything below 40 is an older header layout whose fields would be misread below.
    if( bmiSize < 40 ) {
      throw new RuntimeException( "bmi size < 40 : " + bmiSize );
    }
    int bmiWidth = readInt();
    int bmiHeight = readInt();
    idx += 2; //bmiPlanes
    int bmiBpp = readShort();
    // Row length in bytes for 8 bpp rounded up to a multiple of 4; e.g. width 5 gives 8, width 8
    // gives 8.
    int stride = (bmiWidth / 4) * 4;
    if( (bmiWidth % 4) > 0 ) {
      stride += 4;
    }
    int[] colors = null;
    int bmiCompression = readInt();
    idx += 4; //bmiSizeImage
    // hres
    resolutionX = readInt(); // e.g. 3780 = 96 dpi
    resolutionY = readInt(); // e.g. 3780
    // A zero or missing resolution would divide by zero in the scale getters, so 96 dpi is
    // assumed.
    if( resolutionX < 0.1 ) {
      resolutionX = 3780;
    }
    if( resolutionY < 0.1 ) {
      resolutionY = 3780;
    }
    int bmiClrUsed = readInt();
    idx += 4; // bmiClrImportant

    // skip the rest of the info header
    idx += bmiSize - 40;

    MemoryImageSource source;
    switch( bmiBpp ) {
      case 1: {
        checkDataLength( bmiWidth, bmiHeight, 1 );
        IndexColorModel cm = createColorModel( bmiBpp, bmiClrUsed );
        byte[] pixels = new byte[bmiWidth * bmiHeight];
        // Bytes per 1-bit row padded to 4; e.g. width 10: (41 >> 3) & ~3 = 4.
        int dataWidth = (bmiWidth + 31) >> 3 & ~3; // BMP rounds up so that each scan line starts on a 32-bit boundary.
        if( bfOffBits >= 0 ) {
          idx = bfOffBits;
        }
        int bidx = idx;
        // BMP rows are stored bottom-up, so the first row read is the last image row.
        for( int y = bmiHeight - 1; y >= 0; y-- ) {
          for( int x = 0; x < bmiWidth; x += 8 ) {
            byte bits = buffer[idx];
            // Stops early in the last byte of a row so padding bits are not written into the next
            // row.
            for( int i = 0; i < 8 && i < bmiWidth - x; i++ ) {
              pixels[y * bmiWidth + x + i] = (byte)((bits >> (7 - i)) & 1);
            }
            idx++;
          }
          bidx += dataWidth;
          idx = bidx;
        }
        source = new MemoryImageSource( bmiWidth, bmiHeight, cm, pixels, 0, bmiWidth );
        break;
      }
      case 4: {
        checkDataLength( bmiWidth, bmiHeight, 4 );
        IndexColorModel cm = createColorModel( bmiBpp, bmiClrUsed );
        // Width rounded up to 8 pixels, i.e. to a 4-byte boundary at 4 bits per pixel.
        int wdPad4 = ((bmiWidth + 7) / 8) * 8; // align to next 8
        // Padding bytes after the row; e.g. width 5: wdPad4 = 8, (8 - 5 + 1) / 2 = 2, and the row
        // already advanced 2 bytes, totalling 4.
        int dataInc = (wdPad4 - bmiWidth + 1) / 2;// stride: nibbles 2 byte, size in byte
        if( bmiCompression != 0 ) {
          BaseUtils.warning( "can not read bmp compression: " + bmiCompression );
          return null;
        }
        if( bfOffBits >= 0 ) {
          idx = bfOffBits;
        }
        byte[] pixels = new byte[bmiWidth * bmiHeight];
        for( int y = bmiHeight - 1; y >= 0; y-- ) { // y reversed, start bottom line
          for( int x = 0; x < bmiWidth; x++ ) {
            int p = buffer[idx];
            // Even x takes the high nibble without advancing; odd x takes the low nibble and then
            // moves on.
            if( (x & 1) == 0 ) {
              p >>= 4;
            } else {
              idx++;
            }
            pixels[y * bmiWidth + x] = (byte)(p & 0xf);
          }
          idx += dataInc;
        }
        source = new MemoryImageSource( bmiWidth, bmiHeight, cm, pixels, 0, bmiWidth );
        break;
      }
      case 8: {
        IndexColorModel cm = createColorModel( bmiBpp, bmiClrUsed );

        int dataInc = (stride - bmiWidth);// append in byte
        checkDataLength( bmiWidth, bmiHeight, 8 );
        if( bmiCompression != 0 ) {
          BaseUtils.warning( "can not read bmp compression: " + bmiCompression );
          return null;
        }
        if( bfOffBits >= 0 ) {
          idx = bfOffBits;
        }
        byte[] pixels = new byte[bmiWidth * bmiHeight];
        for( int y = bmiHeight - 1; y >= 0; y-- ) { // y reversed, start bottom line
          for( int x = 0; x < bmiWidth; x++ ) {
            pixels[y * bmiWidth + x] = buffer[idx++];
          }
          idx += dataInc;
        }
        source = new MemoryImageSource( bmiWidth, bmiHeight, cm, pixels, 0, bmiWidth );
        break;
      }
      case 16: {
        int red_mask = 0;
        int green_mask = 0;
        int blue_mask = 0;
        int alpha_mask = 0;
        // Rows of 2-byte pixels need 2 padding bytes only when the width is odd.
        int dataInc = bmiWidth % 2 * 2; // append in byte
        checkDataLength( bmiWidth, bmiHeight, 16 );

        switch( bmiCompression ) {
          case 0:
            // Without BI_BITFIELDS the 16-bit layout is 5-5-5 RGB.
            red_mask = 0x7C00;
            green_mask = 0x03E0;
            blue_mask = 0x001F;
            break;
          case 3:
            // read mask
            if( bmiSize > 40 ) {
              // For headers above 40 bytes the masks sit inside the header at file offset 54, and
              // idx was already moved past them, so it is rewound and then set after the header.
              idx = offset + 54;
            }
            red_mask = readInt();
            green_mask = readInt();
            blue_mask = readInt();
            // Only headers of 56 bytes or more carry an alpha mask.
            if( bmiSize >= 56 ) {
              alpha_mask = readInt();
            }
            if( bmiSize > 40 ) {
              idx = offset + 14 + bmiSize;
            }
            break;
          default:
            BaseUtils.warning( "can not read bmp compression: " + bmiCompression );
            return null;
        }

        DirectColorModel cm = new DirectColorModel( 16, red_mask, green_mask, blue_mask, alpha_mask );
        if( bfOffBits >= 0 ) {
          idx = bfOffBits;
        }
        int[] pixels = new int[bmiWidth * bmiHeight];
        for( int y = bmiHeight - 1; y >= 0; y-- ) { // y reversed, start bottom line
          for( int x = 0; x < bmiWidth; x++ ) {
            pixels[y * bmiWidth + x] = readShort();
          }
          idx += dataInc;
        }
        source = new MemoryImageSource( bmiWidth, bmiHeight, cm, pixels, 0, bmiWidth );
        break;
      }
      case 24: {
        // Three bytes per pixel leaves width * 3 mod 4 bytes of padding, which equals width mod 4.
        int dataInc = bmiWidth % 4; // append in byte
        checkDataLength( bmiWidth, bmiHeight, 24 );
        if( bfOffBits >= 0 ) {
          idx = bfOffBits;
        }
        int[] pixels = new int[bmiWidth * bmiHeight];
        for( int y = bmiHeight - 1; y >= 0; y-- ) { // y reversed, start bottom line
          for( int x = 0; x < bmiWidth; x++ ) {
            pixels[y * bmiWidth + x] = readRGB24();
          }
          idx += dataInc;
        }
        source = new MemoryImageSource( bmiWidth, bmiHeight, pixels, 0, bmiWidth, null );
        break;
      }
      case 32: {
        checkDataLength( bmiWidth, bmiHeight, 32 );
        if( bfOffBits >= 0 ) {
          idx = bfOffBits;
        }
        int[] pixels = new int[bmiWidth * bmiHeight];
        for( int y = bmiHeight - 1; y >= 0; y-- ) { // y reversed, start bottom line
          for( int x = 0; x < bmiWidth; x++ ) {
            pixels[y * bmiWidth + x] = readRGB24();
            // Skips the fourth byte of each pixel; 32-bit rows are always 4-byte aligned so no
            // padding follows.
            idx++;
          }
        }
        source = new MemoryImageSource( bmiWidth, bmiHeight, pixels, 0, bmiWidth, null );
        // Note: the 4th byte (alpha) is skipped
        break;
      }
      default:
        BaseUtils.info( "Invalid BMP Bpp=" + bmiBpp );
        return null;
    }

    // Waits for the image to be produced so callers get a fully loaded image or null.
    Image img = Toolkit.getDefaultToolkit().createImage( source );
    MediaTracker mt = new MediaTracker( ImageUtils.placeholderComponent );
    mt.addImage( img, 0 );
    try {
      mt.waitForAll();
    } catch( InterruptedException e ) {
      // On interrupt the image is returned as is, possibly not fully loaded.
      return img;
    }
    if( mt.isErrorAny() ) {
      BaseUtils.info( "err: " + mt.statusID( 0, false ) );
      img = null;
    }

    return img; // null -> error
  }

  /**
   * Read int.
   *
   * @return int LSB first
   */
  private int readInt() {
    int b0 = buffer[idx] & 0xFF;
    int b1 = (buffer[idx + 1] & 0xFF) << 8;
    int b2 = (buffer[idx + 2] & 0xFF) << 16;
    // The top byte keeps its sign so negative values such as a top-down height come out negative.
    int b3 = buffer[idx + 3] << 24; // signed, negative values
    idx += 4;

    return b3 + b2 + b1 + b0;
  }

  /**
   * Read short.
   *
   * @return short LSB first
   */
  private int readShort() {
    int b0 = buffer[idx] & 0xFF;
    // The high byte keeps its sign; with a 16-bit DirectColorModel only the low 16 bits are used
    // by the masks.
    int b1 = buffer[idx + 1] << 8; // signed, possible negative value
    idx += 2;

    return b1 + b0;
  }

  private int readRGB24() {
    // BMP stores B, G, R; this yields an opaque ARGB int with blue in the lowest byte.
    int pixel = 0xff000000; // always 255 Alpha
    pixel = pixel | (buffer[idx] & 0xFF) | (buffer[idx + 1] & 0xFF) << 8 | (buffer[idx + 2] & 0xFF) << 16;
    idx += 3;
    return pixel;
  }

  /**
   * Checks that the image dimensions fit into the available data.
   *
   * @param width the image width
   * @param height the image height
   * @param bitsPerPixel the bits per pixel
   */
  private void checkDataLength( int width, int height, int bitsPerPixel ) {
    // Rejects negative dimensions (such as top-down bitmaps) and pixel counts the whole buffer
    // could not hold; long math avoids int overflow.
    if( width < 0 || height < 0 || (long)width * height * bitsPerPixel > (long)buffer.length * 8 ) {
      throw new RuntimeException( "invalid image data length" );
    }
  }

  private IndexColorModel createColorModel( int bmiBpp, int bmiClrUsed ) {
    // create ColorModel
    if( bmiClrUsed == 0 ) {
      // A count of zero means the full palette for the bit depth, e.g. 256 for 8 bpp.
      bmiClrUsed = 1 << bmiBpp;
    }
    // Bounds the palette allocation by the buffer size so a huge count fails early.
    if( bmiClrUsed < 0 || (long)bmiClrUsed * 4 > buffer.length ) {
      throw new RuntimeException( "invalid color table size: " + bmiClrUsed );
    }
    byte[] clrs = new byte[bmiClrUsed * 4];
    for( int clr = 0; clr < bmiClrUsed; clr++ ) {
      // Palette entries are stored B, G, R, reserved and are reordered to R, G, B, A for
      // IndexColorModel.
      clrs[clr * 4 + 2] = buffer[idx++]; // B
      clrs[clr * 4 + 1] = buffer[idx++]; // G
      clrs[clr * 4] = buffer[idx++]; // R
      clrs[clr * 4 + 3] = -1; // Alpha, BMP contains dummy value
      idx++; // dummy
    }
    return new IndexColorModel( bmiBpp, bmiClrUsed, clrs, 0, true );
  }

}
