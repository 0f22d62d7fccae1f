package com.inet.report.renderer.postscript;

import com.inet.report.BaseUtils;
import com.inet.report.util.MemoryStream;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/*
 * Notes
 * - Flate Encoding is only written for PostScript level 3 and above.
 */
class PSFlateEncoding {
  private PSDocumentWriter writer;
  private int level = 1;
  private final MemoryStream compressedStream = new MemoryStream();

  /**
   * With a null writer the level stays 1, so every write method returns without output.
   */
  PSFlateEncoding( PSDocumentWriter writer ) {
    if( writer == null ) {
      return;
    }

    this.writer = writer;
    level = writer.getPSLevel();
  }

  /*
   * Writes the image dictionary that reads the flate encoded data from the current file.
   */
  private String writeFlateDictionary( double width, double height, String dictionaryName, MemoryStream stream ) {
    // The data source reads from currentfile, so the compressed bytes must follow directly after
    // this dictionary in the stream.
    stream.writeString( "/" + dictionaryName + " currentfile /FlateDecode filter def" + "\n" );
    stream.writeString( "q\n" );
    stream.writeString( "{  \n" );
    stream.writeString( " /DeviceRGB setcolorspace\n" );
    stream.writeString( "  << /ImageType 1\n" );
    stream.writeString( "     /Width " + (int)width + "\n" );
    stream.writeString( "     /Height " + (int)height + "\n" );
    // DeviceRGB with 8 bits per component means the data must be 3 bytes per pixel, width*height*3
    // in total.
    stream.writeString( "     /BitsPerComponent 8\n" );
    stream.writeString( "     /Decode [0 1 0 1 0 1]\n" );
    // The matrix maps the width x height samples onto the unit square, which the preceding scale
    // stretches to clipWidth x clipHeight.
    stream.writeString( "     /ImageMatrix [ " + width + " 0 0 " + height + " 0 0 ]" + "\n" );
    stream.writeString( "     /DataSource " + dictionaryName + "\n" );
    stream.writeString( "  >> image\n" );
    stream.writeString( "} exec\n" );

    return "imageData";

  }

  /*
   * Writes an image as flate encoded RGB data.
   */
  protected void writeFlateEncode( int[] extraTransform, Image jimg, ColorModel colorModel, int imageWidth,
      int imageHeight, int clipWidth, int clipHeight, Object buf, MemoryStream stream,
      boolean transformAlreadyApplied, boolean isMask ) {
    // Flate data is written only at level 3 and above. A null stream or buffer writes nothing.
    if( level < 3 || stream == null || buf == null ) {
      return;
    }

    // Output is assembled in temp, so an unsupported color model returns without touching stream.
    MemoryStream temp = new MemoryStream();

    /*
     * Apply the extra transformation unless the caller has already applied it
     */
    if( !transformAlreadyApplied ) {
      temp.writeString( extraTransform[0] + " " + extraTransform[1] + " translate " + "\n" );
    }

    temp.writeString( clipWidth + " " + clipHeight + " scale" + "\n" );

    writeFlateDictionary( imageWidth, imageHeight, "dictionaryNameF", temp );

    if( colorModel instanceof ComponentColorModel ) {
      BufferedImage bufImg;

      // A ComponentColorModel requires jimg to be a BufferedImage, otherwise the cast throws.
      bufImg = (BufferedImage)jimg;

      int imgType = bufImg.getType();

      writeComponentImageZip( imgType, (ComponentColorModel)colorModel, buf, temp, true, 4 );
    }
    else if( colorModel instanceof DirectColorModel ) {
      writeDirectImageZip( imageWidth, imageHeight, (DirectColorModel)colorModel, buf, temp );
    }
    else if( colorModel instanceof IndexColorModel ) {
      writeIndexImageZip( imageWidth, imageHeight, (IndexColorModel)colorModel, buf, temp );
    } else {
      return;
    }

    try {
      // The helpers above leave their deflated bytes in compressedStream. It is cleared after
      // copying so the next image starts empty.
      compressedStream.writeTo( temp );
      compressedStream.reset();
    } catch( Exception e ) {
      BaseUtils.error( e.getMessage() );
    }

    temp.write( '\n' );

    PSUtils.writeGrestore( temp ); // Scale

    /*
     * If transformation has been applied we must restore it as well with the next grestore
     */
    if( transformAlreadyApplied ) {
      PSUtils.writeGrestore( temp );
    }

    temp.writeTo( stream ); // write to stream
    temp.reset();
  }

  /*
   * writeFlateDirectImage Flate Encoding applied in level 3 and above
   */
  private void writeDirectImageZip( int clipWidth, int clipHeight, DirectColorModel colorModel, Object buf,
      MemoryStream stream ) {
    if( level < 3 ) {
      return;
    }

    int datasize = 0;
    int mask = 0;

    mask = colorModel.getAlphaMask();

    byte[] b1 = null;

    int ind = 0;

    // Only int[] pixels are converted. For other buffers compressedStream stays empty.
    if( buf instanceof int[] ) {
      int[] ind1 = (int[])buf;

      datasize = ind1.length;

      b1 = new byte[datasize * 3];

      int a;

      for( int i = 0; i < datasize; i++ ) {
        a = ind1[i];

        // The alpha byte is dropped. For example, pixel 0x80FF8000 gives the bytes FF 80 00.
        b1[ind++] = (byte)(a >> 16);
        b1[ind++] = (byte)(a >> 8);
        b1[ind++] = (byte)a;
      }

      // For example, 10 pixels give 30 bytes.
      compress( b1, b1.length );
    }
  }

  /*
   * === writeIndexImageZip ==== Flate Encoding done when level is 3 or above. Resolves each palette index to its RGB
   * value and compresses the RGB bytes.
   */
  private void writeIndexImageZip( int clipWidth, int clipHeight, IndexColorModel colorModel, Object buf,
      MemoryStream stream ) {
    if( level < 3 ) {
      return;
    }

    // errors are only logged
    try {
      Object d1;
      int datasize = 0;
      int componentsSize = 1;

      if( buf instanceof int[] ) {
        int[] ind1 = (int[])buf;
        datasize = ind1.length;
        byte[] g1;

        int factor;

        g1 = new byte[datasize * 3];

        int a;

        int ind = 0;

        for( int i = 0; i < datasize; i++ ) {
          factor = ind1[i];

          // Each palette index is resolved to its RGB value, for example index 5 maps to palette
          // entry 5.
          a = colorModel.getRGB( factor );

          g1[ind++] = (byte)(a >> 16);
          g1[ind++] = (byte)(a >> 8);
          g1[ind++] = (byte)a;
        }

        d1 = g1;
      } else {
        // from byte[]
        byte[] ind1 = (byte[])buf;
        datasize = ind1.length;
        int factor;

        byte[] g1 = new byte[datasize * 3];

        int a;

        int ind = 0;
        for( int i = 0; i < ind1.length; i++ ) {
          // The mask keeps indices 128–255 from going negative, for example byte -1 becomes 255.
          factor = ind1[i] & 0xff;

          a = colorModel.getRGB( factor );

          g1[ind++] = (byte)(a >> 16);
          g1[ind++] = (byte)(a >> 8);
          g1[ind++] = (byte)a;
        }

        d1 = g1;
      }

      componentsSize = 3;
      // With 3 bytes per pixel, this size equals g1.length.
      compress( (byte[])d1, datasize * componentsSize );
    } catch( Exception e ) {
      // Errors are only printed, and compressedStream may be left empty.
      BaseUtils.printStackTrace( e );
    }
  }

  /*
   * === writeComponentImageZip ==== Flate Encoding done when level is 3 or above
   */
  private void writeComponentImageZip( int imgType, ComponentColorModel colorModel, Object buf, MemoryStream stream,
      boolean fallBackToImage, int levelStream ) {
    if( level < 3 ) {
      return;
    }

    int grayStream = 1;
    switch( imgType ) {
      case BufferedImage.TYPE_3BYTE_BGR:
        levelStream = 3;
        break;
      case BufferedImage.TYPE_BYTE_GRAY:
        levelStream = 1;
        grayStream = 0;
        break;
      case BufferedImage.TYPE_USHORT_565_RGB:
      case BufferedImage.TYPE_USHORT_555_RGB:
      case BufferedImage.TYPE_USHORT_GRAY:
        grayStream = 0;
        break;
      default:
        break;
    }

    int datasize = 0;
    byte[] b1 = null;
    int ind = 0;

    if( buf instanceof byte[] ) {
      byte[] a0 = (byte[])buf;
      datasize = a0.length;

      // levelStream is the number of source bytes per pixel. For example, 400 bytes at 4 per pixel
      // give 100 pixels and 300 output bytes. Integer division drops a trailing partial pixel.
      b1 = new byte[datasize / levelStream * 3];

      if( fallBackToImage ) {
        if( levelStream == 4 ) {
          // skip the first byte of each pixel and take the other three in reverse order
          for( int i = 0; i < datasize - 3; i += levelStream ) {
            b1[ind++] = a0[i + 3];
            b1[ind++] = a0[i + 2];
            b1[ind++] = a0[i + 1];
          }
        } else {
          // a gray byte (grayStream 0) is taken three times
          for( int i = 0; i < datasize; i += levelStream ) {
            b1[ind++] = a0[i + 2 * grayStream]; // R
            b1[ind++] = a0[i + grayStream]; // G
            b1[ind++] = a0[i]; // B
          }
        }
      }
    } else {
      // b1 stays null here, so compress writes nothing.
      BaseUtils.error( " ComponentImageZip MISSING else  >>>>>> " + imgType );
    }

    compress( b1, b1 == null ? 0 : b1.length );
  }

  /**
   * Compress via java.util.zip.Deflater
   *
   * @param input the uncompressed byte data.
   * @param inputSize the size of input data in bytes.
   */
  private void compress( byte[] input, int inputSize ) {
    if( input == null ) {
      return;
    }

    // The reset makes each image's output replace the previous one.
    compressedStream.reset();
    try {
      Deflater deflater = new Deflater();
      // The level is on the Deflater scale of 0 to 9.
      deflater.setLevel( 8 );
      // write it through an internal buffer of 256 bytes
      DeflaterOutputStream zip = new DeflaterOutputStream( compressedStream, deflater, 256 );
      zip.write( input, 0, inputSize );
      // flush and write the compressed bytes
      zip.close();
      // A Deflater passed in explicitly is not ended by close(), so its native memory is released
      // here.
      deflater.end();
    } catch( Throwable e ) {
      // Any Throwable is only logged, and partial compressed output may remain.
      BaseUtils.error( e.getMessage() );
    }
  }

}
