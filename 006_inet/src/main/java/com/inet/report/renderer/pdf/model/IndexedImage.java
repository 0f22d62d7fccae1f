package com.inet.report.renderer.pdf.model;

import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.report.renderer.pdf.writers.FlateCompressor;
import com.inet.report.renderer.pdf.writers.PngInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

/**
 * Image with an indexed color space.
 */
public class IndexedImage extends DirectImage
{

  /**
   * This field, not the constructor's colorSpace argument, is what colorSpaceName writes.
   */
  private static String BASE_COLOR_SPACE = "DeviceRGB";

  /**
   * The highest index of the lookup table.
   */
  private int maxIndex;

  /**
   * The color lookup table with 3 bytes per entry.
   */
  private byte[] lookupTable;

  /**
   * @param doc the document
   * @param data the image data
   * @param width width of the image
   * @param height height of the image
   * @param colorSpace name of alternative ColorSpace, for example DeviceRGB
   * @param maxIndex the highest index of the lookup table
   * @param lookupTable the color lookup table
   */
  IndexedImage( final PdfDocument doc, byte[] data, int width, int height, final String colorSpace,
                final int maxIndex, final byte[] lookupTable )
  {
    // Color type 3 makes the superclass write no predictor parameters.
    super( doc, data, width, height, 3 );
    this.maxIndex = maxIndex;

    // 3*( hival+1 )
    int expectedLength = maxIndex + 1/*defines the last element count*/;
    // For example, maxIndex 255 needs 256*3 = 768 table bytes.
    expectedLength *= 3/*RGB*/;
    // A shorter table throws; a longer one is cut to the expected length.
    if( lookupTable.length < expectedLength )
    {
      throw new IllegalArgumentException( "number of values in lookup table "
          + lookupTable.length + " must be equal to 3*( hival+1 )= " + expectedLength );
    }
    if( lookupTable.length > expectedLength )
    {
      LogManager.getApplicationLogger().warn( "number of values in lookup table "
          + lookupTable.length + " will be trunkate to 3*( hival+1 )=" + expectedLength );
      this.lookupTable = Arrays.copyOf( lookupTable, expectedLength );
    }
    else
      this.lookupTable = lookupTable;
  }

  /**
   * Repack the image data without the filter type byte of each row and compress it again.
   *
   * @param info the read PNG data, receives the repacked data
   * @throws IOException if the data can not be uncompressed
   */
  static void repackImageData( final PngInfo info ) throws IOException
  {
    final byte[] data = inflateData( info );
    final int width = info.getWidth();
    final int height = info.getHeight();
    final int bpc = info.getBitDepth();
    // Size without row filter bytes; for 8 bits per sample this is width*height.
    final int rowBytes = ( width * bpc + 7 ) / 8;
    final int newDataLength = rowBytes * height;
    byte[] tmp = new byte[newDataLength];

    // Interlaced data is not copied here, so the array stays zero-filled.
    if( info.getInterlace() == 0 )
    {
      int indx = 0;
      int filter = 0;
      for( int i = 0; i < newDataLength; i++/*i counts dest elements*/)
      {
        // Each row starts with one filter type byte that is not copied. For example, width 3 turns "f
        // a b c f d e g" into "a b c d e g".
        if( i % rowBytes == 0 )
        {
          filter = data[indx++];// read the filter type byte of the row
        }
        // The PNG row filter is undone with the byte to the left (a), above (b) and above left (c).
        int x = data[indx++] & 0xFF;
        int a = i % rowBytes > 0 ? tmp[i - 1] & 0xFF : 0;
        int b = i >= rowBytes ? tmp[i - rowBytes] & 0xFF : 0;
        int c = i % rowBytes > 0 && i >= rowBytes ? tmp[i - 1 - rowBytes] & 0xFF : 0;
        switch( filter )
        {
          case 1:
            x += a;
            break;
          case 2:
            x += b;
            break;
          case 3:
            x += ( a + b ) / 2;
            break;
          case 4:
            x += paeth( a, b, c );
            break;
          default:
            break;
        }
        tmp[i] = (byte)x;
      }
    }
    // Recompressed so the stream still matches the /FlateDecode filter.
    info.setData( FlateCompressor.compress( tmp ) );

  }

  /**
   * PNG Paeth predictor.
   */
  private static int paeth( final int a, final int b, final int c )
  {
    int p = a + b - c;
    int pa = Math.abs( p - a );
    int pb = Math.abs( p - b );
    int pc = Math.abs( p - c );
    if( pa <= pb && pa <= pc )
    {
      return a;
    }
    return pb <= pc ? b : c;
  }

  /**
   * Return uncompressed data
   *
   * @return unpacked data
   * @throws IOException if the data can not be uncompressed
   */
  private static byte[] inflateData( final PngInfo info ) throws IOException
  {
    // InflaterInputStream with its default Inflater expects a zlib-wrapped stream.
    InflaterInputStream in = new InflaterInputStream( new ByteArrayInputStream( info.getData() ) );
    byte[] cls = IOFunctions.readBytes( in );
    return cls;
  }

  @Override
  protected String colorSpaceName()
  {
    // Builds, for example, "[/Indexed /DeviceRGB 1 <FF0000 00FF00>]".
    StringBuilder sb = new StringBuilder();
    sb.append( "[/Indexed /" );
    sb.append( BASE_COLOR_SPACE );
    sb.append( ' ' );
    sb.append( maxIndex );
    sb.append( ' ' );
    appendLookupTable( sb, lookupTable );
    return sb.toString();
  }

  private void appendLookupTable( final StringBuilder sb, final byte[] lookupTable )
  {
    sb.append( "<" );
    int indx = 0;
    for( final byte b : lookupTable )
    {
      // A space after every 3 bytes keeps one RGB entry per group.
      if( indx == 3 )
      {
        sb.append( ' ' );
        indx = 0;
      }
      // For a negative byte, %X adds 256, so 0xFF prints as "FF".
      sb.append( String.format( "%02X", b ) );// hex
      indx++;
    }
    sb.append( ">]" );
  }

}
