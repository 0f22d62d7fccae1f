package com.inet.report.encode;

import com.inet.annotations.InternalApi;
import com.inet.annotations.PluginApi;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.FormulaEngines;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.encode.html.HtmlRenderer;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.util.ImageConstants;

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
 * This class encapsulates the creation of decoders for images/ documents. Decoders are registered as plugins of
 * this class. All needed methods must be marked with
 * <pre>{@code
 * @PluginApi
 * }</pre>
 *
 */
@InternalApi
@PluginApi
public class DecoderFactory
{
    /**
     * The type of the data which the decoder can handle.
     *
     */
    @InternalApi
    @PluginApi
    public static enum DataType
    {
        /**
         * The decoder handles images.
         */
        IMAGE,
        /**
         * The decoder handles documents.
         */
        DOCUMENT
    }

    /**
     * The class MagicConditions creates a match condition for a group of bytes at a specific location of the first
     * bytes of the data. The decoder can use the MagicConditions to test if it have to handle this data.
     *
     */
    @InternalApi
    @PluginApi
    public static class MagicCondition
    {

        private int positionFirst;

        private int positionLast;

        private byte[] magicBytes;

        /**
         * Creates a MagicConditions instance. The condition for a match is that the given {@code magicBytes}
         * are anywhere in the given range of the data. The comparison ignores the Bit 0x20 so the match
         * of Group "AB" is valid for "AB", "ab", "aB" and "Ab"
         * 
         * @param positionFirst
         *            The start offset for match of this condition.
         * @param positionLast
         *            The end offset for match of this condition.
         * @param magicBytes
         *            The bytes of the magic string.
         */
        public MagicCondition( int positionFirst, int positionLast, byte[] magicBytes )
        {
            this.positionFirst = positionFirst;
            this.positionLast = positionLast;
            this.magicBytes = magicBytes;
        }

        /**
         * Creates a MagicConditions instance. The condition for a match is that the {@code magicBytes} are at the
         * start of the data. The comparison ignores the Bit 0x20 so the match of Group "AB" is valid for "AB", "ab",
         * "aB" and "Ab".
         * 
         * @param magicBytes
         *            The magic string; a single byte can be written as {@code %HEX}.
         */
        public MagicCondition( String magicBytes )
        {
            this( 0, 0, magicBytes );
        }

        /**
         * Creates a MagicConditions instance. The condition for a match is that the given {@code magicBytes}
         * are anywhere in the given range of the data. The comparison ignores the Bit 0x20 so the match
         * of Group "AB" is valid for "AB", "ab", "aB" and "Ab".
         *
         * @param positionFirst
         *            The start offset for match of this condition.
         * @param positionLast
         *            The end offset for match of this condition.
         * @param magicBytes
         *            The magic string; a single byte can be written as {@code %HEX}.
         */
        public MagicCondition( int positionFirst, int positionLast, String magicBytes )
        {
            this( positionFirst, positionLast, parseMagicString( magicBytes ) );
        }

        /**
         * Test if the condition is fulfilled.
         *
         * @param data
         *            The data array.
         * @param start
         *            The start of the data.
         * @param length
         *            The length of the data.
         * @return If the condition is fulfilled.
         */
        public boolean match( byte[] data, int start, int length )
        {
            int end = Math.min( positionLast + 1, length - start - magicBytes.length );
            OUTER: for( int i = positionFirst; i < end; i++ )
            {
                for( int j = 0; j < magicBytes.length; j++ )
                {
                    if( (byte)(data[start + i + j] | 0x20) != (byte)(magicBytes[j] | 0x20) )
                    {
                        continue OUTER;
                    }
                }
                return true;
            }
            return false;
        }
    }

    /**
     * This instance is used in the constructor to group magic conditions. The magic conditions are connected with an
     * AND by default so every condition must be matched by the data so that the data is handled by this decoder. If an
     * OR condition is needed this instance must be added as an magic condition to the factory. It starts a new group of
     * conditions, so A OR B AND C is understood as A OR ( B AND C ).
     */
    public static final MagicCondition OR = null;

    private List<MagicCondition[]> magicGroups;

    private Class<? extends PictureElement> decoderClass;

    private String[] suffixes;

    private DataType dataType;

    /**
     * Creates a new factory for a decoder. The factory provides the suffixes and the magic conditions where the
     * decoder is applicable. The conditions are combined with AND; an {@link #OR} starts a new group of conditions.
     * 
     * @param defaultDecoder
     *            the PictureElement class which is used if the conditions are fulfilled.
     * @param type
     *            specifies whether the decoder is responsible for pictures or documents.
     * @param suffixes
     *            The supported suffixes of the decoder separated by "|" like "png|gif|jpg|jpeg" in the case of
     *            RasterDecoder.
     * @param magicBytes
     *            representing MagicConditions. The comparison ignores the 0x20 bit of each byte.
     */
    public DecoderFactory( Class<? extends PictureElement> defaultDecoder, DataType type, String suffixes,
                           MagicCondition... magicBytes )
    {
        this.decoderClass = defaultDecoder;
        this.dataType = type;
        magicGroups = new ArrayList<>();
        for( int start = 0, end, length = magicBytes.length; start < length; start = end, start++ )
        {
            for( end = start + 1; end < length; end++ )
            {
                if( magicBytes[end] == OR )
                {
                    break;
                }
            }
            magicGroups.add( Arrays.copyOfRange( magicBytes, start, end ) );
        }
        if( suffixes.isEmpty() )
        {
            this.suffixes = new String[0];
        }
        else
        {
            this.suffixes = suffixes.split( "\\|" );
            for( int i = 0; i < this.suffixes.length; i++ )
            {
                this.suffixes[i] = '.' + this.suffixes[i];
            }
        }
    }

    /**
     * Test if the data fulfills the conditions that the decoder can handle this data.
     *
     * @param data
     *            the data
     * @param start
     *            the start of the data
     * @param length
     *            the length of the data
     * @return if the data fulfills the conditions
     */
    public boolean match( byte[] data, int start, int length )
    {
        for( MagicCondition[] group : magicGroups )
        {
            boolean match = true;
            for( MagicCondition magicFilter : group )
            {
                if( !magicFilter.match( data, start, length ) )
                {
                    match = false;
                    break;
                }
            }
            if( match )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Create a PictureElement of the decoder.
     *
     * @return the PictureElement of the decoder
     *
     * @throws InstantiationException
     *             if the new instance could not be created
     * @throws IllegalAccessException
     *             if the usage of the new instance is not allowed
     * @throws ClassNotFoundException
     *             the decoder class is not found
     */
    public PictureElement create() throws InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        return decoderClass.newInstance();
    }

    /**
     * Return the supported suffixes of the decoder. All suffixes starts with a point. Examples are ".png" or ".jpg"
     * 
     * @return The supported suffixes of the decoder.
     */
    public String[] getSuffixes()
    {
        return suffixes;
    }

    /**
     * Return the data type of this decoder.
     * 
     * @return The dataType of the decoder.
     */
    public DataType getType()
    {
        return dataType;
    }

    /**
     * search a DecoderFactory for data
     *
     * @param data
     *            the data as byte[], as Blob or as String
     * @return the Decoder for the data, null if the data is null
     * @throws ReportException
     *             if the type of the data is not supported
     */
    public static Decoder getDecoder( Object data ) throws ReportException
    {
        if( data == null )
        {
            return null;
        }
        if( data instanceof byte[] )
        {
            return getDecoder( (byte[])data, 0, ((byte[])data).length );
        }
        else if( data instanceof Blob )
        {
            Blob bl = (Blob)data;
            try
            {
                byte[] cData = bl.getBytes( 1, (int)bl.length() );
                return getDecoder( cData, 0, cData.length );
            }
            catch( SQLException e )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( e.getMessage() );
                }
                return new ErrorDecoder( e.getMessage() );
            }
        }
        else if( data instanceof String )
        {
            // a string is shown as an error message
            return new ErrorDecoder( (String)data );

        }
        throw ReportExceptionFactory.createReportException( ReportErrorCode.UnknownBlobType, data.getClass().getName() );
    }

    /**
     * search a DecoderFactory for data and create an {@code Decoder} for this data.
     * 
     * @param data
     *            the data of the image.
     * @param start
     *            the start of the data in the array
     * @param length
     *            the size of the data
     * @return the Decoder for the data, null if the length is 0
     */
    public static Decoder getDecoder( byte[] data, int start, int length )
    {
        if( length == 0 )
        {
            return null;
        }
        byte[] cData = new byte[length];
        System.arraycopy( data, start, cData, 0, length );
        try
        {
            List<DecoderFactory> decoderList = ServerPluginManager.getInstance().get( DecoderFactory.class );
            for( DecoderFactory decoder : decoderList )
            {
                if( decoder.match( cData, 0, length ) )
                {
                    PictureElement pic = decoder.create();
                    pic.setData( cData, 0, length );
                    return pic;
                }
            }
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
            // decoding failed: return an ErrorDecoder with the exception text
            return new ErrorDecoder( cData, 0, length, e.toString() );
        }
        return new ErrorDecoder( cData, 0, length, ReportErrorCode.UnknownImage );
    }

    /**
     * Renders a error image to the size {@code width x height} with the {@code message} content.
     * 
     * @param message
     *            the message
     * @param width
     *            the width of the image
     * @param height
     *            the height of the image
     * @return error image
     */
    public static Image getErrorImage( String message, int width, int height )
    {
        message = String.valueOf( message );
        Image img = ImageConstants.createImage( width, height );
        FontMetrics fm = img.getGraphics().getFontMetrics();
        message = FormulaEngines.wrapLines( message, fm, width );
        Graphics g = img.getGraphics();
        g.setColor( Color.lightGray );
        g.drawRect( 0, 0, width - 1, height - 1 );
        g.drawLine( 0, 0, width, height );
        g.drawLine( width, 0, 0, height );
        g.setColor( Color.red );
        int y = fm.getAscent();
        int start = 0;
        for( int end = message.indexOf( '\n', start ); end >= 0; end = message.indexOf( '\n', start ) )
        {
            g.drawString( message.substring( start, end ), 1, y );
            y += fm.getHeight();
            start = end + 1;
        }
        g.drawString( message.substring( start ), 1, y );
        return img;
    }

    /**
     * Search in all registered image decoders for the supported suffixes and return a List of all supported suffixes.
     * 
     * @param type
     *            the type of the list of the supported suffixes.
     * @return List of all supported suffixes
     */
    public static List<String> getSupportedSuffixes( DataType type )
    {
        List<String> suffix = new ArrayList<String>();

        List<DecoderFactory> decoderList = ServerPluginManager.getInstance().get( DecoderFactory.class );
        for( DecoderFactory factory : decoderList )
        {
            if( factory.getType() == type )
            {
                for( String s : factory.getSuffixes() )
                {
                    suffix.add( s );
                }
            }
        }
        return suffix;
    }

    /**
     * Converts a String of bytes to bytes. The String can define normal characters or bytes as hexadecimal values. These
     * have the format {@code %HEX} where HEX is a hex number of 2 chars. You can specify for example the following
     * string "{@code GIF%89 %ff%e1%d8}". This results in the byte array "GIF\u0089 \u00FF\u00E1\u00D8" where the single
     * characters represents a byte of the character code of he universal Unicode character set.
     *
     * @param magicString
     *            the magicString to convert.
     * @return the bytes.
     */
    private static byte[] parseMagicString( String magicString )
    {
        int length = magicString.length();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for( int i = 0; i < length; i++ )
        {
            char c = magicString.charAt( i );
            if( c == '%' && i + 2 < length )
            {
                int num = Integer.parseInt( magicString.substring( i + 1, i + 3 ), 16 );
                out.write( num );
                i += 2;
            }
            else
            {
                out.write( c );
            }
        }
        byte[] result = out.toByteArray();
        return result;
    }

    /**
     * Register the default decoders.
     * 
     * @param spm
     *            the plugin manager.
     */
    public static void registerDefaultDecoders( ServerPluginManager spm )
    {
        DecoderFactory factory;
        // PNG, GIF and JPEG
        spm.register( DecoderFactory.class, new DecoderFactory( RasterDecoder.class, DataType.IMAGE, "png|gif|jpg|jpeg",
            new MagicCondition( "%89PNG" ), OR, new MagicCondition( "GIF" ), OR, new MagicCondition( "%ff%d8" ) ) );
        // BMP
        factory = new DecoderFactory( BmpDecoder.class, DataType.IMAGE, "bmp", new MagicCondition( "BM" ) );
        spm.register( DecoderFactory.class, factory );
        factory = new DecoderFactory( ImageDecoder.class, DataType.IMAGE, "", new MagicCondition( "%15%1C" ) );
        spm.register( DecoderFactory.class, factory );
        // WMF
        factory = new DecoderFactory( WmfDecoder.class, DataType.IMAGE, "wmf", new MagicCondition( "%D7%CD" ) );
        spm.register( DecoderFactory.class, factory );

        // raw data
        factory = new DecoderFactory( RawImageDecoder.class, DataType.IMAGE, "", new MagicCondition( "ra" ) );
        spm.register( DecoderFactory.class, factory );

        // HTML
        factory = new DecoderFactory( HtmlRenderer.class, DataType.DOCUMENT, "htm|html", new MagicCondition( "<" ),
            new MagicCondition( 0, 1024, "<html" ), OR, new MagicCondition( "%0d<" ), new MagicCondition( 0, 1024, "<html" ),
            OR, new MagicCondition( "%0d%0a<" ), new MagicCondition( 0, 1024, "<html" ), OR, new MagicCondition( "%ef%bb%bf" ),
            new MagicCondition( 0, 1024, "<html" ), OR, new MagicCondition( "%fe%ff" ),
            // UTF-16 big endian and little endian
            new MagicCondition( 0, 1024, new byte[] { 0, '<', 0, 'h', 0, 't', 0, 'm', 0, 'l', } ), OR,
            new MagicCondition( "%ff%fe" ), new MagicCondition( 0, 1024, new byte[] { '<', 0, 'h', 0, 't', 0, 'm', 0, 'l', 0 } )
        );
        spm.register( DecoderFactory.class, factory );

    }

}
