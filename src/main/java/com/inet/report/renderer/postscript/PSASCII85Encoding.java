package com.inet.report.renderer.postscript;

import com.inet.report.util.MemoryStream;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;

class PSASCII85Encoding {
  private static final int MAX_CHARS_PER_LINE = 80;
  private static final long A85P1 = 85L;
  private static final long A85P2 = A85P1 * A85P1;
  private static final long A85P3 = A85P2 * A85P1;
  private static final long A85P4 = A85P3 * A85P1;
  private boolean endReached;
  private int charsOnLine; // verbleibende Zeichen in der aktuellen Zeile
  private int[] tupleBytes;
  private int tupleIndex; // Anzahl der im Moment im Puffer abgelegten Zeichen
  private int[] digits;

  PSASCII85Encoding() {
    endReached = false;
    tupleBytes = new int[4];
    digits = new int[5];
  }

  /**
   * Writes the image dictionary that reads its data from the current file through an ASCII85Decode filter.
   * @param width image width in pixels
   * @param height image height in pixels
   * @param dictionaryName name of the data source
   * @param stream the target stream
   * @param a85Gray true for a gray image, false for RGB
   */
  private void drawASCII85Dictionary( double width, double height, String dictionaryName, MemoryStream stream,
                                      boolean a85Gray ) {
    // The filter reads from currentfile, so the encoded bytes must follow "} exec" directly in the
    // stream.
    stream.writeString( "/" + dictionaryName + " currentfile /ASCII85Decode filter def" + "\n" );
    stream.writeString( "q\n" );
    stream.writeString( "{  \n" );
    if( a85Gray ) {
      stream.writeString( " /DeviceGray setcolorspace\n" );
    } else {
      stream.writeString( " /DeviceRGB setcolorspace\n" );
    }
    stream.writeString( "  << /ImageType 1\n" );
    stream.writeString( "     /Width " + (int)width + "\n" );
    stream.writeString( "     /Height " + (int)height + "\n" );
    stream.writeString( "     /BitsPerComponent 8\n" );
    if( a85Gray ) {
      stream.writeString( "     /Decode [0 1]\n" );
    } else {
      stream.writeString( "     /Decode [0 1 0 1 0 1]\n" );
    }
    // This matrix maps the width x height image onto the unit square; the scale written before it
    // stretches that to blobWidth x blobHeight.
    stream.writeString( "     /ImageMatrix [ " + width + " 0 0 " + height + " 0 0 ]" + "\n" );
    stream.writeString( "     /DataSource " + dictionaryName + "\n" );
    stream.writeString( "  >> image\n" );
    stream.writeString( "} exec\n" );
  }

  // Ein ASCII85 Byte rausschreiben
  private void write85( int byteVal, MemoryStream stream ) {
    // Masking maps negative byte values into the range 0..255.
    tupleBytes[tupleIndex] = byteVal & 0xFF;
    tupleIndex++;
    if( tupleIndex >= tupleBytes.length ) {
      writeTuple( stream );
      tupleIndex = 0;
    }
  }

  private void finish85( MemoryStream stream ) {
    if( !endReached ) {
      endReached = true;
    }
    if( tupleIndex > 0 ) {
      writeTuple( stream );
    }
    // Resetting charsOnLine forces the "~>" end marker onto its own line; resetting tupleIndex
    // lets the next image start with an empty tuple.
    charsOnLine = 0;
    tupleIndex = 0;
    writeChar85( '~', stream );
    writeChar85( '>', stream );
    stream.write( '\n' );
  }

  /**
   * Pads a partial tuple with zero bytes and writes tupleIndex + 1 digits; the decoder infers the
   * byte count from the digit count. For example, a single byte 0x41 becomes 0x41000000 =
   * 1090519040, whose first two digits are 20 and 75, so only "5l" is written.
   */
  private void writeTuple( MemoryStream stream ) {
    // The ASCII85 coding takes 4 byte (Base 256) and writes them in a base 85 representation with 5 digits.
    // So if there are less than 4 byte these digits are not correct.

    // Now we have to do some magic:
    // (1) Fill in undefined digits with '0', e.g. with manipulated base 85
    // (2) Calculate base 85 representation of 4 byte tuple
    // (3) Write only leading digits + 1. If only 1 digit was filled you need only one leading digit and so on
    for( int i = tupleIndex; i < tupleBytes.length; i++ ) {
      tupleBytes[i] = 0;
    }

    // The mask keeps the value unsigned, since tupleBytes[0] << 24 is negative as an int when the
    // high bit is set.
    long tmp = (((tupleBytes[0] << 24) | (tupleBytes[1] << 16) | (tupleBytes[2] << 8) | tupleBytes[3]) & 0xFFFFFFFFL);
    digits[0] = (int)(tmp / A85P4) + '!';
    tmp = tmp % A85P4;
    digits[1] = (int)(tmp / A85P3) + '!';
    tmp = tmp % A85P3;
    digits[2] = (int)(tmp / A85P2) + '!';
    tmp = tmp % A85P2;
    digits[3] = (int)(tmp / A85P1) + '!';
    tmp = tmp % A85P1;
    digits[4] = (int)tmp + '!';

    // 'z' is only allowed for a complete tuple of four zero bytes; a partial zero tuple must still
    // be written as digits.
    if( tupleIndex >= tupleBytes.length && digits[0] == '!' && digits[1] == '!' && digits[2] == '!'
        && digits[3] == '!' && digits[4] == '!' ) {
      // we can write a 'z'
      writeChar85( 'z', stream );
    } else {
      for( int i = 0; i < tupleIndex + 1; i++ ) {
        writeChar85( digits[i], stream );
      }
    }
  }

  /**
   * Schreibt ein Zeichen und beginnt nach MAX_CHARS_PER_LINE Zeichen eine neue Zeile.
   * @param c the character to write
   * @param stream the target stream
   */
  private void writeChar85( int c, MemoryStream stream ) {
    // charsOnLine starts at 0, so a newline comes before the first character and after every 80,
    // keeping each line at 80 characters or fewer.
    if( charsOnLine == 0 ) {
      charsOnLine = MAX_CHARS_PER_LINE;
      stream.write( '\n' );
    }
    charsOnLine--;
    stream.write( c );
  }

  /**
   * Writes the blob as an ASCII85 encoded gray image if all of its pixels are gray.
   * @param coords position of the image, the first two values are used for the translation
   * @param hasSmask
   * @param drawPoly
   * @param dataobject
   * @param colorModel
   * @param width
   * @param height
   * @return true if the blob can be interpreted as gray image blob
   */
  protected boolean isGrayBlob( int[] coords, boolean hasSmask, boolean drawPoly, Object dataobject,
                                ColorModel colorModel, int width, int height, int blobWidth, int blobHeight,
                                MemoryStream ps ) {
    // Only blobs with a soft mask and no polygon take the gray path.
    if( !hasSmask ) {
      return false;
    }
    if( drawPoly ) {
      return false;
    }

    byte pixelData[] = null;

    boolean success = false;

    int destBuf = 0;

    if( colorModel instanceof IndexColorModel ) {
      IndexColorModel cm = (IndexColorModel)colorModel;

      if( dataobject instanceof int[] ) {
        int[] oldData = (int[])dataobject;
        int oldPixels = oldData.length;
        // Three bytes per pixel (R, G, B); alpha is dropped.
        pixelData = new byte[3 * oldPixels];
        for( int i = 0; i < oldPixels; i++ ) {
          int rgbData = cm.getRGB( oldData[i] );
          pixelData[destBuf++] = (byte)(rgbData >> 16);
          pixelData[destBuf++] = (byte)(rgbData >> 8);
          pixelData[destBuf++] = (byte)(rgbData);
        }
      } else {
        byte[] oldData = (byte[])dataobject;
        pixelData = new byte[3 * oldData.length];
        for( int i = 0; i < oldData.length; i++ ) {
          // Masked so that byte indices above 127 stay positive.
          int rgbData = cm.getRGB( (oldData[i]) & 0x000000FF );
          pixelData[destBuf++] = (byte)(rgbData >> 16);
          pixelData[destBuf++] = (byte)(rgbData >> 8);
          pixelData[destBuf++] = (byte)(rgbData);
        }
      }
    } else if( colorModel instanceof DirectColorModel ) {
      if( dataobject instanceof int[] ) {
        int[] oldData = (int[])dataobject;
        int oldPixels = oldData.length;
        pixelData = new byte[3 * oldPixels];
        for( int i = 0; i < oldPixels; i++ ) {
          int rgbData = oldData[i];
          pixelData[destBuf++] = (byte)(rgbData >> 16);
          pixelData[destBuf++] = (byte)(rgbData >> 8);
          pixelData[destBuf++] = (byte)(rgbData);
        }
      }
    }

    if( pixelData == null ) {
      return false;
    }

    // macht nur SINN wenn das komplette bild GRAU ist
    boolean allosgrey = true;
    // pixelData.length is a multiple of 3, so this visits every pixel. Empty data counts as gray
    // and produces only the end marker.
    for( int i = 0; i < pixelData.length - 1; i += 3 ) {
      if( !(pixelData[i] == pixelData[i + 1] && pixelData[i + 1] == pixelData[i + 2]) ) {
        allosgrey = false;
        break;
      }
    }

    if( allosgrey ) {
      // drawPoly is always false here because of the check above, so the gsave always runs and
      // pairs with the grestore below.
      if( !drawPoly ) {
        PSUtils.writeGsave( ps );
        ps.writeString( coords[0] + " " + coords[1] + " translate " + "\n" );
      }

      // first scale, we use ASCII85Decode
      ps.writeString( blobWidth + " " + blobHeight + " scale" + "\n" );
      drawASCII85Dictionary( width, height, "dictionaryName", ps, true );

      // one gray byte per pixel
      for( int i = 0; i < pixelData.length - 1; i += 3 ) {
        // All three channels are equal, so the red byte serves as the gray value.
        write85( pixelData[i + 0] & 0xff, ps );
      }
      finish85( ps );
      PSUtils.writeGrestore( ps );
      success = true;
    }
    return success;
  }
}
