package com.inet.report.encode;

import com.inet.annotations.InternalApi;
import com.inet.annotations.PluginApi;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.FieldRegistry;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.encode.html.HTMLDecoder;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.util.ImageUtils;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Factory the create a instance of AbstractEncodedPicture.
 */
@InternalApi
@PluginApi
public class DecoderFactory {

  /**
   * A MagicCondition to check if an array of bytes contains a specific set of bytes.
   *
   */
  @InternalApi
  @PluginApi
  public static class MagicCondition {

    private int positionFirst;
    private int positionLast;
    private byte[] bytes;

    /**
     * Constructor.
     * 
     * @param positionFirst the start of the check
     * @param positionLast the end of the check
     * @param bytes the bytes to check for
     */
    public MagicCondition( int positionFirst, int positionLast, byte[] bytes ) {
      this.positionFirst = positionFirst;
      this.positionLast = positionLast;
      this.bytes = bytes;
    }

    /**
     * Constructor.
     * 
     * @param bytes the string of bytes to check for with the format "%xy%xy%xy..."
     */
    public MagicCondition( String bytes ) {
      this( 0, 0, bytes );
    }

    /**
     * Constructor.
     * 
     * @param positionFirst the start of the check
     * @param positionLast the end of the check
     * @param bytes the string of bytes to check for with the format "%xy%xy%xy..."
     */
    public MagicCondition( int positionFirst, int positionLast, String bytes ) {
      this( positionFirst, positionLast, parseEscapedBytes( bytes ) );
    }

    /**
     * Check if a buffer of bytes matches this condition.
     * 
     * @param buffer the buffer to check
     * @param offset offset in buffer to start the check
     * @param length length of the buffer
     * @return true, if the buffer matches this condition
     */
    public boolean match( byte[] buffer, int offset, int length ) {
      // Start positions run from positionFirst up to positionLast, bounded so the pattern fits in
      // the data; with the default 0, 0 only offset 0 is tested.
      int last = Math.min( positionLast + 1, length - offset - bytes.length );
      for( int i = positionFirst; i < last; i++ ) {
        boolean match = true;
        for( int j = 0; j < bytes.length; j++ ) {
          // i already begins at positionFirst.
          if( buffer[i + j + offset] != bytes[j] ) {
            match = false;
            break;
          }
        }
        if( match ) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * The types of data that can be handled.
   */
  @InternalApi
  @PluginApi
  public enum DataType {
    /**
     * An image type.
     */
    IMAGE,

    /**
     * A document type.
     */
    DOCUMENT
  }

  /**
   * An OR condition to allow the use of alternative magic conditions.
   */
  public static final MagicCondition OR = null;

  /**
   * Each array holds conditions that must all match; the groups are alternatives.
   */
  private List<MagicCondition[]> magicConditionGroups;
  private Class<? extends AbstractEncodedPicture> decoderClass;
  private String[] suffixes;
  private DataType dataType;

  /**
   * Constructor.
   * 
   * @param decoderClass the decoder class this factory will create
   * @param dataType the type of data this factory can handle.
   * @param suffixes a list of file suffixes separated by "|"
   * @param magicConditions a list of MagicCondition separated with {@link #OR}
   */
  public DecoderFactory( Class<? extends AbstractEncodedPicture> decoderClass, DataType dataType, String suffixes,
      MagicCondition... magicConditions ) {
    this.decoderClass = decoderClass;
    this.dataType = dataType;
    magicConditionGroups = new ArrayList<MagicCondition[]>();
    // Splits the varargs at every OR (null) into groups; j ends at the next OR, and i resumes just
    // after it.
    for( int i = 0, j; i < magicConditions.length; i = j + 1 ) {
      for( j = i + 1; j < magicConditions.length && magicConditions[j] != OR; j++ ) {
        // loop until the next OR is found.
      }
      magicConditionGroups.add( Arrays.copyOfRange( magicConditions, i, j ) );
    }
    // An empty suffix string registers no suffixes; otherwise each suffix gets a leading dot, e.g.
    // "png|gif" gives ".png", ".gif".
    if( suffixes.isEmpty() ) {
      this.suffixes = new String[0];
    } else {
      this.suffixes = suffixes.split( "\\|" );
      for( int i = 0; i < this.suffixes.length; i++ ) {
        this.suffixes[i] = "." + this.suffixes[i];
      }
    }
  }

  /**
   * Check if a buffer of bytes matches this condition.
   * 
   * @param buffer the buffer to check
   * @param offset offset in buffer to start the check
   * @param length length of the buffer
   * @return true, if the buffer matches one set of conditions linked with {@link #OR}
   */
  public boolean match( byte[] buffer, int offset, int length ) {
    for( MagicCondition[] conditions : magicConditionGroups ) {
      boolean match = true;
      for( MagicCondition condition : conditions ) {
        if( !condition.match( buffer, offset, length ) ) {
          match = false;
          break;
        }
      }
      if( match ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Create the class from this factory.
   * 
   * @return the new instance
   * @throws IllegalAccessException if the class instantiation failed
   * @throws InstantiationException if the class instantiation failed
   * @throws ClassNotFoundException if the class can not be found
   */
  public AbstractEncodedPicture create() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    // Requires an accessible no-argument constructor; setBuffer is called on the instance
    // afterwards.
    return decoderClass.newInstance();
  }

  /**
   * @return the suffixes
   */
  public String[] getSuffixes() {
    return suffixes;
  }

  /**
   * @return the dataType
   */
  public DataType getType() {
    return dataType;
  }

  /**
   * Creates a {@link EncodedPicture} from the given object
   *
   * @param blob an blob is a {@link Blob Sql Blob}, a byte[] or an error message
   * @return the decoder.
   * @throws ReportException if the type of the object is not supported
   */
  public static EncodedPicture getDecoder( Object blob ) throws ReportException {
    if( blob == null ) {
      return null;
    }
    if( blob instanceof byte[] ) {
      return getDecoder( (byte[])blob, 0, ((byte[])blob).length );
    } else if( blob instanceof Blob ) {
      Blob b = (Blob)blob;
      try {
        // Blob positions start at 1; the length is cast to int, so blobs above 2 GB are not
        // supported.
        byte[] buffer = b.getBytes( 1, (int)b.length() );
        return getDecoder( buffer, 0, buffer.length );
      } catch( SQLException e ) {
        if( BaseUtils.isDebug() ) {
          BaseUtils.debug( e.getMessage() );
        }
        return new ErrDecoder( e.getMessage() );
      }
    } else if( blob instanceof String ) {
      // A String is taken as an error message, not as image data.
      return new ErrDecoder( (String)blob );
    } else {
      throw ReportExceptionFactory.createReportException( ErrorCode.UnknownBlobType, blob.getClass().getName() );
    }
  }

  /**
   * Creates a {@link EncodedPicture} from the given byte array
   *
   * @param data the data to use.
   * @param offset the data offset.
   * @param length the data length.
   * @return the decoder.
   */
  public static EncodedPicture getDecoder( byte[] data, int offset, int length ) {
    if( length == 0 ) {
      return null;
    }

    // The decoder gets its own copy, so the caller's array can be reused afterwards.
    byte[] copy = new byte[length];
    System.arraycopy( data, offset, copy, 0, length );

    // start to decode
    try {

      // Factories are tried in registration order and the first match wins, so more specific magic
      // must be registered earlier.
      for( DecoderFactory factory : ServerPluginManager.getInstance().get( DecoderFactory.class ) ) {
        if( factory.match( copy, 0, length ) ) {
          AbstractEncodedPicture decoder = factory.create();
          decoder.setBuffer( copy, 0, length );
          return decoder;
        }
      }

    } catch( Exception e ) {
      BaseUtils.printStackTrace( e );
      return new ErrDecoder( copy, 0, length, e.toString() );
    }
    return new ErrDecoder( copy, 0, length, ErrorCode.UnknownImage );
  }

  /**
   * Creates an Image with an error description in the image.
   *
   * @param msg the error description.
   * @param wd the image width
   * @param ht the image height
   * @return the image with the error description.
   */
  public static Image getErrorImage( String msg, int wd, int ht ) {
    // Turns a null message into the text "null" so the calls below never see null.
    msg = String.valueOf( msg );

    Image image = ImageUtils.createBlankImage( wd, ht );
    FontMetrics fm = image.getGraphics().getFontMetrics();
    msg = FieldRegistry.fitText( msg, fm, wd ); // limit length to size

    Graphics g = image.getGraphics();
    // draw a rect to show the image size
    g.setColor( Color.lightGray );
    g.drawRect( 0, 0, wd - 1, ht - 1 );
    // x-out image area
    g.drawLine( 0, 0, wd, ht );
    g.drawLine( wd, 0, 0, ht );
    // draw text into image
    g.setColor( Color.red );

    int posy = fm.getAscent();
    int linestart = 0;
    int linebreak = msg.indexOf( '\n', linestart );
    // Each line ending in '\n' is drawn and moves down one line height; the remainder is drawn
    // after the loop.
    while( linebreak >= 0 ) {
      g.drawString( msg.substring( linestart, linebreak ), 1, posy );
      posy += fm.getHeight();
      linestart = linebreak + 1;
      linebreak = msg.indexOf( '\n', linestart );
    }
    g.drawString( msg.substring( linestart ), 1, posy );

    return image;
  }

  /**
   * Gets a list of all supported suffixes of the DecoderFactory.
   * 
   * @param type Type of the source data.
   * @return All supported suffixes.
   */
  public static List<String> getSupportedSuffixes( DataType type ) {
    List<String> list = new ArrayList<String>();
    for( DecoderFactory factory : ServerPluginManager.getInstance().get( DecoderFactory.class ) ) {
      if( factory.getType() == type ) {
        for( String s : factory.getSuffixes() ) {
          list.add( s );
        }
      }
    }
    return list;
  }

  private static byte[] parseEscapedBytes( String s ) {
    int len = s.length();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int i = 0;
    while( i < len ) {
      char ch = s.charAt( i );
      // "%" followed by two hex digits gives one byte; other characters are written as their low
      // byte. A "%" with fewer than two characters after it is kept literally.
      if( ch == '%' && i + 2 < len ) {
        out.write( Integer.parseInt( s.substring( i + 1, i + 3 ), 16 ) );
        i += 2;
      } else {
        out.write( ch );
      }
      i++;
    }
    return out.toByteArray();
  }

  /**
   * Registers the DecoderFactory for the build in image and text types.
   * 
   * @param spm spm for the registration
   */
  public static void registerDefaultDecoders( ServerPluginManager spm ) {
    spm.register( DecoderFactory.class, new DecoderFactory( GifJpegDecoder.class, DataType.IMAGE,
        "png|gif|jpg|jpeg", new MagicCondition( "%89PNG" ), OR, new MagicCondition( "GIF" ), OR,
        new MagicCondition( "%ff%d8" ) ) );
    spm.register( DecoderFactory.class, new DecoderFactory( BMPDecoder.class, DataType.IMAGE,
        "bmp", new MagicCondition( "BM" ) ) );
    spm.register( DecoderFactory.class, new DecoderFactory( OLEDecoder.class, DataType.IMAGE,
        "", new MagicCondition( "%15%1C" ) ) );
    spm.register( DecoderFactory.class, new DecoderFactory( WMFDecoder.class, DataType.IMAGE,
        "wmf", new MagicCondition( "%D7%CD" ) ) );
    spm.register( DecoderFactory.class, new DecoderFactory( RawDecoder.class, DataType.IMAGE,
        "", new MagicCondition( "ra" ) ) );
    // HTML needs a leading "<" (optionally after CR, CRLF or a UTF-8 BOM) and "<html" within the
    // first 1024 positions.
    spm.register( DecoderFactory.class, new DecoderFactory( 
        HTMLDecoder.class, DataType.DOCUMENT, "htm|html", 
        new MagicCondition( "<" ), new MagicCondition( 0, 1024, "<html" ), OR,
        new MagicCondition( "%0d<" ), new MagicCondition( 0, 1024, "<html" ), OR,
        new MagicCondition( "%0d%0a<" ), new MagicCondition( 0, 1024, "<html" ), OR,
        new MagicCondition( "%ef%bb%bf" ), new MagicCondition( 0, 1024, "<html" ) ) );
  }
}
