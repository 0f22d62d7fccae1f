package com.inet.report.encode;

import com.inet.classloader.LoaderUtils;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.Report;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.util.ImageUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This factory is used by the reporting engine internally to create the
 * corresponding decoder for a blob of data. The data is stored in binary
 * format in a database table, and it can be a picture or some document.
 * Which kind of blob an input stream is holding can be detected by evaluating
 * the magic number at the beginning of the stream. Derived from the
 * decoder a specialized conversion is done, e.g. from PDF to image.
 * In most cases the application doesn't need to invoke any method of the
 * factory.
 *
 * To add an additional decoder, one has to create a textfile
 * "META-INF/com.inet.report.encode.Decoder"
 * at the root level of the jar file. In this file every line defines one decoder.
 * Empty lines are ignored. Lines starting with # are ignored, too.
 * A line consists of 4 blank separated parts. The order of the parts is:
 * - the name of the class extending AbstractDecoder
 * - the suffix(es), separated by comma. "_" means no suffix.
 * - the magic bytes, separated by comma; a byte can be written as %XX in hex.
 * The first must be found at offset 0, the optional second within the first 1024 bytes,
 * e.g. a PNG image starts with %89PNG
 * - "0" for an image decoder, any other value for a document decoder
 */
public abstract class DecoderFactory {

    /**
     * The kind of data a blob may have.
     */
    public enum DataType {
        /**
         * Image data as PNG or JPG.
         */
        IMAGE,
        /**
         * Data of a document like PDF.
         */
        DOCUMENT;
    }

    /**
     * Registered decoder types in meta file order; getDecoder returns the first type whose magic
     * conditions all match, so an earlier entry wins over a later one with overlapping magic
     * bytes.
     */
    private static List<DecoderType> decoderTypes = new LinkedList<DecoderType>();

    /**
     * One suffix list per DataType, filled once by ensureInitialized; getSupportedSuffixes hands
     * out these lists themselves.
     */
    private static Map<DataType, List<String>> supportedSuffixes = new HashMap<DataType, List<String>>();

    /**
     * Set to true before loading starts, so a failed or partial load is never retried.
     */
    private static boolean initialized = false;

    private Class<? extends AbstractDecoder> decoderClass;

    private DataType dataType;

    private String[] suffixes;

    private MagicCondition[] magicConditions;

    /**
     * Creates a factory that a plugin registers as extension of DecoderFactory for data the meta files do not know.
     * All magic conditions must match the data.
     * @param decoderClass the decoder class that {@link #create()} instantiates, or null if create is overridden
     * @param type whether the decoder gives images or documents
     * @param suffixes the file suffixes of the decoder separated by "|", e.g. "png|gif"
     * @param magicConditions the conditions on the data
     */
    public DecoderFactory( Class<? extends AbstractDecoder> decoderClass, DataType type, String suffixes, MagicCondition[] magicConditions ) {
        this.decoderClass = decoderClass;
        this.dataType = type;
        this.suffixes = suffixes.isEmpty() ? new String[0] : suffixes.split( "\\|" );
        this.magicConditions = magicConditions;
    }

    /**
     * Whether the data is for the decoder of this factory.
     * @param buff the data
     * @param offset offset of the data in buff
     * @param length length of the data
     * @return true if all magic conditions match
     */
    public boolean match( byte[] buff, int offset, int length ) {
        for( MagicCondition mc : magicConditions ) {
            if( !mc.match( buff, offset, length ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates a new decoder of this factory.
     * @return the new decoder
     * @throws IllegalAccessException if the class or its constructor is not accessible
     * @throws InstantiationException if an instance cannot be created
     * @throws ClassNotFoundException if the decoder class cannot be found
     */
    public AbstractDecoder create() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        if( decoderClass == null ) {
            throw new ClassNotFoundException( "No decoder class for " + Arrays.asList( suffixes ) );
        }
        return decoderClass.newInstance();
    }

    /**
     * Magic bytes of a plugin decoder, given as text in which "%XX" stands for the byte with hex value XX.
     */
    public static class MagicCondition extends DecoderType.MagicCondition {

        /**
         * The magic text must be at the start of the data.
         * @param magic the magic text
         */
        public MagicCondition( String magic ) {
            this( 0, 0, magic );
        }

        /**
         * The magic text must start at an offset in the given range.
         * @param positionFirst first offset
         * @param positionLast last offset
         * @param magic the magic text
         */
        public MagicCondition( int positionFirst, int positionLast, String magic ) {
            super( positionFirst, positionLast, decodeBinaryString( magic ) );
        }
    }

    /**
     * Specify which document types can be displayed. If there's a corresponding document decoder a document type is
     * supported.
     * @param t DataType requested.
     * @return suffixes of all registered decoder of given type
     */
    public static List<String> getSupportedSuffixes( DataType t ) {
        // Loading happens on first use, so the suffix lists are only complete after this call.
        ensureInitialized();
        List<String> list = new ArrayList<String>( supportedSuffixes.get( t ) );
        for( DecoderFactory factory : ServerPluginManager.getInstance().get( DecoderFactory.class ) ) {
            if( factory.dataType == t ) {
                for( String suf : factory.suffixes ) {
                    if( !list.contains( suf ) ) {
                        list.add( suf );
                    }
                }
            }
        }
        return list;
    }

    /**
     * Loads the meta files once, guarded by the lock on decoderTypes, so concurrent first calls
     * cannot load twice or see a half-set flag.
     */
    private static void ensureInitialized() {
        synchronized( decoderTypes ) {
            if( initialized ) {
                return;
            }
            // Set before any loading so that a nested call while loading returns at once instead
            // of recursing.
            initialized = true;

            // Every DataType gets an empty list up front, so getSupportedSuffixes never returns
            // null even when no decoder of that kind is found.
            for( DataType t : DataType.values() ) {
                supportedSuffixes.put( t, new ArrayList<String>() );
            }

            // Shared between both loaders so a meta file visible to both is parsed only once and
            // its decoders are not added twice.
            HashSet<URL> found = new HashSet<URL>();
            // The factory's own loader goes first, so its decoders come ahead of those from the
            // updateable loader in the match order.
            ensureInitialized( DecoderFactory.class.getClassLoader(), found );
            ensureInitialized( LoaderUtils.getUpdateableClassLoader(), found );
        }
    }

    /**
     * Reads every meta file visible to the given loader and appends its decoders; an IOException
     * is logged and loading goes on with the next file or loader.
     */
    private static void ensureInitialized( ClassLoader loader, HashSet<URL> found ) {
        try {
            Enumeration<URL> enu = loader.getResources( "META-INF/com.inet.report.encode.Decoder" );
            while( enu.hasMoreElements() ) {
                URL url = enu.nextElement();

                // check if meta file already loaded
                if( found.contains( url ) ) {
                    // was loaded once, ignore
                } else {
                    // is loaded first time
                    found.add( url );
                    BaseUtils.info( "Decoder meta file URL: " + url );
                    try {
                        BufferedReader br = new BufferedReader( new InputStreamReader( url.openStream() ) );
                        // The loop ends when ready() reports no more buffered input.
                        while( br.ready() ) {
                            String line = br.readLine().trim();
                            if( !line.isEmpty() && !line.startsWith( "#" ) ) {
                                // Split on a single blank, so two blanks in a row give an empty
                                // part and the line is rejected as not having 4 parts.
                                String[] parts = line.split( " " );
                                if( parts.length != 4 ) {
                                    BaseUtils.error( "DecoderFactory: " + url + " invalid line: " + line );
                                } else {
                                    String clazz = parts[0];
                                    String[] suffix;
                                    if( parts[1].equals( "_" ) ) {
                                        // "_" gives an empty suffix list: the decoder can still be
                                        // chosen by its magic bytes but adds no suffix.
                                        suffix = new String[0];
                                    } else {
                                        suffix = parts[1].split( "," );
                                    }
                                    String[] mns = parts[2].split( "," );
                                    DataType dataType = DataType.IMAGE;
                                    // Only the exact text "0" means image; any other value, even
                                    // "1" or "image", makes it a document decoder.
                                    if( !"0".equals( parts[3] ) ) {
                                        dataType = DataType.DOCUMENT;
                                    }

                                    Collection<DecoderType.MagicCondition> magicConditions = new LinkedList<DecoderType.MagicCondition>();
                                    // The first magic value must start exactly at offset 0 (first
                                    // and last position both 0).
                                    magicConditions.add( new DecoderType.MagicCondition( 0, 0, decodeBinaryString( mns[0] ) ) );
                                    if( mns.length > 1 ) {
                                        // The optional second value may start at any offset from 0
                                        // to 1024; any further comma values are ignored.
                                        magicConditions.add( new DecoderType.MagicCondition( 0, 1024, decodeBinaryString( mns[1] ) ) );
                                    }
                                    // save magic bytes to be compared with image data
                                    decoderTypes.add( new DecoderType( clazz, magicConditions ) );
                                    // add data types, there will be conversions to image data from each of them.
                                    List<String> specificSuffix = supportedSuffixes.get( dataType );
                                    // Cannot be null after the setup in ensureInitialized(); kept
                                    // as a guard if this method runs without that setup.
                                    if( specificSuffix == null ) {
                                        specificSuffix = new LinkedList<String>();
                                        supportedSuffixes.put( dataType, specificSuffix );
                                    }
                                    for( String suf : suffix ) {
                                        // Duplicate suffixes across decoders are kept only once.
                                        if( !specificSuffix.contains( suf ) ) {
                                            specificSuffix.add( suf );
                                        }
                                    }
                                    BaseUtils.info( "Decoder added: " + clazz + " Suffixes: " + Arrays.asList( suffix ) );
                                }
                            }
                        }
                    } catch( IOException e ) {
                        BaseUtils.error( e );
                    }
                }
            }
        } catch( IOException e ) {
            BaseUtils.error( e );
        }
        // Checked after each loader, so with a decoder only in the second loader the first pass
        // still logs this error.
        if( decoderTypes.isEmpty() ) {
            BaseUtils.error( "No decoders founds" );
        }
    }

    /**
     * Turns "%XX" into the byte with hex value XX and keeps other characters as their low byte,
     * e.g. "%89PNG" gives 0x89 'P' 'N' 'G'.
     */
    private static byte[] decodeBinaryString( String s ) {
        int len = s.length();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for( int i = 0; i < len; i++ ) {
            char c = s.charAt( i );
            // detect encoded character
            if( c == '%' && i + 2 < len ) {
                String code = s.substring( i + 1, i + 3 );
                // Bad hex digits throw NumberFormatException, which is not caught during loading.
                buffer.write( Integer.parseInt( code, 16 ) );
                // skip the two hex digits
                i += 2;
            } else {
                buffer.write( c );
            }
        }
        return buffer.toByteArray();
    }

    /**
     * Get a AWT Component to observe the data-streams while decoding images.
     *
     * @return Component
     */
    public static Component getObserver() {
        return ImageUtils.OBSERVER;
    }

    /**
     * Returns a decoder to the passed object which must be an instance of
     * <code>byte[]</code> or <code>java.sql.Blob</code>. Otherwise a
     * {@link com.inet.report.ReportException} is thrown.
     * The result may be the decoder itself or an {@link ErrDecoder}.
     *
     * @param obj              Object data binary data or a object implementing Blob
     * @return Decoder or null if obj is null
     * @throws ReportException if obj isn't of type byte[] or Blob
     */
    public static Decoder getDecoder( Object obj ) throws ReportException {
        if( obj == null ) {
            return null;
        }
        if( obj instanceof byte[] ) {
            return getDecoder( (byte[])obj, 0, ( (byte[])obj ).length );
        }
        if( obj instanceof Blob ) {
            Blob blob = (Blob)obj;
            try {
                // Blob positions start at 1; the length is cast to int, so the whole blob is read
                // into memory.
                byte[] buff = blob.getBytes( 1, (int)blob.length() );
                return getDecoder( buff, 0, buff.length );
            } catch( SQLException ex ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( ex.getMessage() );
                }
                // A read failure becomes an error decoder instead of an exception, so the report
                // can still show an error image.
                return new ErrDecoder( ex.getMessage() );
            }
        }
        throw ReportExceptionFactory.createReportException( ErrorCode.UnknownBlobType, obj.getClass().getName() );
    }

    /**
     * Returns a decoder to the passed buffer with offest and length.
     * The result may be the decoder itself or an {@link ErrDecoder}.
     *
     * @param buff             expects data (picture)
     * @param offset           offset of the image data within buff
     * @param length           length of the image data within buff
     * @return Decoder or null if length is 0
     */
    public static Decoder getDecoder( final byte[] buff, final int offset, final int length ) {
        // An empty range gives null, not an ErrDecoder.
        if( length == 0 ) {
            return null;
        }

        // copy the bytes in case the buffer is reused
        byte[] buff2 = new byte[length];
        System.arraycopy( buff, offset, buff2, 0, length );

        // Done after the copy so the decoder list is loaded before the loop over it.
        ensureInitialized();

        try {
            for( DecoderType t : decoderTypes ) {
                // The copy starts at 0, so offset 0 is passed from here on whatever the caller's
                // offset was.
                if( t.match( buff2, 0, length ) ) {
                    AbstractDecoder dec = t.create();
                    dec.setBuffer( buff2, 0, length );
                    return dec;
                }
            }
            // then the factories that plugins registered
            for( DecoderFactory factory : ServerPluginManager.getInstance().get( DecoderFactory.class ) ) {
                if( factory.match( buff2, 0, length ) ) {
                    AbstractDecoder dec = factory.create();
                    dec.setBuffer( buff2, 0, length );
                    return dec;
                }
            }

        } catch( Exception ex ) {
            BaseUtils.printStackTrace( ex );
            return new ErrDecoder( buff2, 0, length, ex.toString() );
        }
        // No registered magic matched the data.
        return new ErrDecoder( buff2, 0, length, ErrorCode.UnknownImage );
    }

    /**
     * Returns an error image.
     *
     * @param message The error message to be drawn.
     * @return An image as high as the font and as wide as the error message, each plus 2 pixels.
     */
    public static Image getErrorImage( String message ) {
        // A null message is shown as the text "null".
        String msg = String.valueOf( message );
        // A 1x1 image exists only to get font metrics for sizing the real image.
        Image img = ImageUtils.newBufferedImage(1,1 );
        FontMetrics fm = img.getGraphics().getFontMetrics();

        // Width and height get 2 extra pixels, e.g. a text 50 wide and 12 high gives a 52x14
        // image.
        img = ImageUtils.newBufferedImage( fm.stringWidth( msg ) + 2, fm.getHeight() + 2 );
        Graphics g = img.getGraphics();
        g.setColor( Color.red );
        g.drawString( msg, 1, fm.getAscent() );
        return img;
    }

    /**
     * Returns an error image.
     *
     * @param message The error message to be drawn.
     * @param width   The requested width in pixel
     * @param height  The required height in pixel
     * @return An image as high and as wide as requested.
     */
    public static Image getErrorImage( String message, int width, int height ) {
        String msg = String.valueOf( message );
        Image img = ImageUtils.newBufferedImage( width, height );
        FontMetrics fm = img.getGraphics().getFontMetrics();

        // The error message may be too long
        msg = Report.wrappingString( msg, fm, width );

        Graphics g = img.getGraphics();
        g.setColor( Color.lightGray );
        g.drawRect( 0, 0, width - 1, height - 1 );
        // The two diagonals cross out the whole area to mark a missing image.
        g.drawLine( 0, 0, width, height );
        g.drawLine( width, 0, 0, height );
        g.setColor( Color.red );

        // The first baseline is one ascent down so the top line is not cut off; each next line
        // moves down one font height.
        int y = fm.getAscent();
        int lastPos = 0;
        int pos = msg.indexOf( '\n', lastPos );
        while( pos >= 0 ) {
            g.drawString( msg.substring( lastPos, pos ), 1, y );
            y += fm.getHeight();
            lastPos = pos + 1;
            pos = msg.indexOf( '\n', lastPos );
        }
        // Draws the text after the last '\n', or the whole text when it has none.
        g.drawString( msg.substring( lastPos ), 1, y );
        return img;
    }

}
