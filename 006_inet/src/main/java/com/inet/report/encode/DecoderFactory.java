package com.inet.report.encode;

import com.inet.annotations.InternalApi;
import com.inet.annotations.PluginApi;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.GroupContainer;
import com.inet.report.ReportException;
import com.inet.report.ReportExceptionFactory;
import com.inet.report.encode.html.HTMLDecoder;
import com.inet.report.i18n.ReportErrorCode;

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
 * A decoder factory is used to create and register {@link AbstractPicture} decoder implementations.
 * <p>
 */
@InternalApi
@PluginApi
// activation as part of the API
public class DecoderFactory
{

    /**
     * An magic condition is used to identify a certain decoder
     */
    @InternalApi
    @PluginApi
    // activation as part of the API
    public static class MagicCondition {
        private int positionFirst, positionLast;
        private byte[] bytes;

        /**
         * Creates a new magic condition.
         * 
         * @param positionFirst The bytes should at least start at this position.
         * @param positionLast The bytes should start not after this position.
         * @param bytes The signature bytes that should be present in the file.
         */
        public MagicCondition( int positionFirst, int positionLast, byte[] bytes ) {
            this.positionFirst = positionFirst;
            this.positionLast = positionLast;
            this.bytes = bytes;
        }

        /**
         * Creates a new magic condition without specified position.
         * 
         * @param bytes The signature bytes that should be present in the start of a file. The bytes are specified as a
         *            string like <code>.NET</code> or with unprintable characters like
         *            <code>%ff%d8</code>.
         */
        public MagicCondition( String bytes ) {
            // Positions 0 and 0 allow exactly one start position, the first byte of the data.
            this( 0, 0, bytes );
        }

        /**
         * Creates a new magic condition.
         * 
         * @param positionFirst The bytes should at least start at this position.
         * @param positionLast The bytes should start not after this position.
         * @param bytes The signature bytes that should be present in the file. The bytes are specified as a
         *            string like <code>.NET</code> or with unprintable characters like
         *            <code>%ff%d8</code>.
         */
        public MagicCondition( int positionFirst, int positionLast, String bytes ) {
            // A malformed escape such as "%zz" makes parseMagic throw NumberFormatException here,
            // at construction time.
            this( positionFirst, positionLast, parseMagic( bytes ) );
        }

        /**
         * Returns if the given buffer matches this conditions.
         * 
         * @param buffer that should be compared
         * @param offset of the buffer
         * @param length of the buffer in bytes
         * @return if the given buffer matches this conditions.
         */
        public boolean match( byte[] buffer, int offset, int length )
        {
            // The last start position is limited both by positionLast and by the room left for the
            // whole signature; positions at or past maxPosition are never tried, so a buffer that
            // holds the signature exactly once at its very end does not match.
            int maxPosition = Math.min( positionLast + 1, length - offset - bytes.length );
            // iterate over all possible positions of the given buffer
            for( int position = positionFirst; position < maxPosition; position++ )
            {
                //compare the bytes
                boolean conditionMatch = true;
                for( int i = 0; i < bytes.length; i++ )
                {
                    // Setting bit 0x20 on both sides makes ASCII letters compare
                    // case-insensitively, so "<HTML" matches "<html"; it also merges other byte
                    // pairs that differ only in that bit.
                    if( (byte)( buffer[i + position + offset] | 0x20 ) != (byte)( bytes[i] | 0x20 ) )
                    {
                        conditionMatch = false;
                        break;
                    }
                }
                if( conditionMatch )
                {
                    return true;
                }
            }
            return false;
        }
    }
    

    /**
     * The data type to specify groups of decoder. Each {@link DecoderFactory} encodes or decodes specific content. As
     * this might act as a binary file an decoder type is specified as groups.
     */
    @InternalApi
    @PluginApi
    // activation as part of the API
    public static enum DataType
    {
        /**
         * The decoder encodes an image by creating an {@link java.awt.Image}.
         */
        IMAGE,
        /**
         * The decoder encodes a document by handling it with an extra {@link Document} instance.
         */
        DOCUMENT
    }

    /**
     * List of different {@link MagicCondition magic conditions} that represent this encoding.
     */
    private List<MagicCondition[]> magicConditionGroups;
    /**
     * The decoder class that can decode the result file.
     */
    private Class<? extends AbstractPicture> decoderClass;
    /**
     * The used suffix for external files of this encoding. The suffixes are split with |, hence only one decoder is
     * valid for an encoding.
     */
    private String[] suffixes;
    /**
     * The data type to specify groups of decoder.
     */
    private DataType dataType;

    /**
     * Create a new decoder factory to register an new enoding.
     * 
     * @param decoderClass The decoder class that can decode the result file.
     * @param dataType to specify groups of decoder. Each DecoderFactory encodes or decodes specific content. As this
     *            might act as a binary file an decoder type is specified as groups.
     * @param suffixes The used suffix for external files of this encoding. The suffixes are split with |, hence only
     *            one decoder is valid for an encoding.
     * @param magicConditions The conditions to identify an controller.
     * @see #OR
     */
    public DecoderFactory( Class<? extends AbstractPicture> decoderClass, DataType dataType, String suffixes,
                           MagicCondition... magicConditions )
    {
        // A condition list is read as groups separated by OR; a group matches when all of its
        // conditions match, and the factory matches when any group does.
        this.decoderClass = decoderClass;
        this.dataType = dataType;
        magicConditionGroups = new ArrayList<MagicCondition[]>();
        // the or splits the conditions to groups
        for( int start = 0; start < magicConditions.length; start++ )
        {
            // Because OR is null, a null entry marks a group border; a null at the start of a
            // group is copied into that group and would fail with NullPointerException in match.
            int end = start + 1;
            // search for next or condition
            while( end < magicConditions.length && magicConditions[end] != OR )
            {
                ++end;
            }
            magicConditionGroups.add( Arrays.copyOfRange( magicConditions, start, end ) );
            // The loop increment then steps past the OR itself, so "A, OR, B" yields the groups
            // [A] and [B].
            start = end;
        }
        // An empty suffix string gives no suffixes at all; splitting it would give one empty entry
        // and a lone ".".
        if( suffixes.isEmpty() )
        {
            this.suffixes = new String[0];
        }
        else
        {
            this.suffixes = suffixes.split( "\\|" );
            // add dot
            for( int i = 0; i < this.suffixes.length; i++ )
            {
                // Each suffix gets a leading dot, so "png|gif" becomes ".png" and ".gif".
                this.suffixes[i] = "." + this.suffixes[i];
            }
        }
    }

    /**
     * Really fast conjunction of magic conditions.
     * 
     * @param buffer that should be compared
     * @param offset of the buffer
     * @param length of the buffer in bytes
     * @return if the given buffer matches this conditions.
     */
    public boolean match( byte[] buffer, int offset, int length )
    {
        // iterate over each group and check all conditions
        for( MagicCondition[] conditions : magicConditionGroups )
        {
            // A group with no conditions stays true and matches every buffer.
            boolean match = true;
            for( MagicCondition condition : conditions )
            {
                if( !condition.match( buffer, offset, length ) )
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
     * Create a new decoder as defined from the decoderClass.
     * 
     * @return a new decoder of a specific content.
     * @throws InstantiationException if creation of the {@link AbstractPicture decoder} failed.
     * @throws IllegalAccessException if creation of the {@link AbstractPicture decoder} failed.
     * @throws ClassNotFoundException if creation of the {@link AbstractPicture decoder} failed.
     */
    public AbstractPicture create() throws InstantiationException, IllegalAccessException, ClassNotFoundException
    {
        // Class.newInstance needs a public no-argument constructor on the decoder class.
        return decoderClass.newInstance();
    }

    /**
     * Returns now the used suffix for external files of this encoding. The suffixes are split with |, hence only one
     * decoder is valid for an encoding.
     * 
     * @return the suffixes is not null but may be empty.
     */
    public String[] getSuffixes()
    {
        // The internal array itself is returned, so changes by the caller are seen by this
        // factory.
        return suffixes;
    }

    /**
     * Get the data type as defined for this decoder.
     * 
     * @return the data type as defined for this decoder.
     */
    public DataType getType()
    {
        return dataType;
    }

    /**
     * Returns an Image decoder for this object.
     * <p>
     * The decoder is chosen by analysing the first bytes of the given blob. This methods should behave the same as a
     * call of: <code>DecoderFactory.getDecoder( (byte[])blob, 0, ((byte[])blob).length )
     * </code>. if the given blob is an byte array.
     *
     * @param blob the image data as bytes or a blob, or an error message as string
     * @return the decoder for this blob
     * @throws ReportException if the type of the given object is not supported
     * @see DecoderFactory#getDecoder(byte[], int, int)
     */
    public static ImageDecoder getDecoder( Object blob ) throws ReportException
    {
        if( blob == null )
        {
            return null;
        }
        if( blob instanceof byte[] )
        {
            return getDecoder( (byte[])blob, 0, ( (byte[])blob ).length );
        }
        if( blob instanceof Blob )
        {
            try
            {
                Blob bBlob = (Blob)blob;
                // Blob positions are 1-based; the length is cast to int, so blobs larger than
                // Integer.MAX_VALUE bytes get a wrong length.
                byte[] bs = bBlob.getBytes( 1L, (int)bBlob.length() );
                return getDecoder( bs, 0, bs.length );
            }
            catch( SQLException e )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( e.getMessage() );
                }
                // A read failure is turned into an error picture with the SQL message instead of
                // being thrown.
                return new ErrDecoder( e.getMessage() );
            }
        }
        if( blob instanceof String )
        {
            // A string stands for an error message that is rendered as an error picture.
            return new ErrDecoder( (String)blob );
        }
        throw ReportExceptionFactory.createReportException( ReportErrorCode.UnknownBlobType, blob.getClass().getName() );
    }

    /**
     * Returns a decoder for the image data of the given byte array. The data is copied into a new buffer.
     * 
     * @param ba data of the picture.
     * @param offset of the picture data with the byte array.
     * @param length of the picture data in bytes.
     * @return a decoder for a specific image.
     */
    @SuppressWarnings( "unchecked" )
    public static ImageDecoder getDecoder( byte[] ba, int offset, int length )
    {
        // Empty data gives null rather than an error decoder, and callers must handle that.
        if( length == 0 )
        {
            return null;
        }

        // The copy decouples the decoder from later changes to the caller's array; every factory
        // then sees the data starting at offset 0.
        byte[] tempimg = new byte[length];
        System.arraycopy( ba, offset, tempimg, 0, length );
        try
        {
            // iterate over the decoders and find one that matches
            for( DecoderFactory factory : (List<DecoderFactory>)ServerPluginManager.getInstance().get(
                    DecoderFactory.class ) )
            {
                // Factories are tried in registration order and the first match wins, so a broad
                // signature registered early hides later ones.
                if( factory.match( tempimg, 0, length ) )
                {
                    AbstractPicture decoder = factory.create();
                    decoder.setBuffer( tempimg, 0, length );
                    return decoder;
                }
            }
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
            // Failures while matching or creating a decoder are reported as an error picture that
            // still carries the data.
            return new ErrDecoder( tempimg, 0, length, e.toString() );
        }
        // there is no decoder that matches at all
        return new ErrDecoder( tempimg, 0, length, ReportErrorCode.UnknownImage );
    }

    public static Image getErrorImage( String msg, int width, int height )
    {
        // A null message is shown as the text "null" instead of failing.
        msg = String.valueOf( msg );
        // calculate call hight and wordwrap error message

        Image img = com.inet.report.util.ImageUtils.createImage( width, height );
        FontMetrics fm = img.getGraphics().getFontMetrics();
        // The text is wrapped with the metrics of this same image so that lines fit the given
        // width.
        msg = GroupContainer.wrapText( msg, fm, width );

        Graphics g = img.getGraphics();
        g.setColor( Color.lightGray );
        // The light gray frame and the two diagonals draw a crossed box behind the message.
        g.drawRect( 0, 0, width - 1, height - 1 );
        g.drawLine( 0, 0, width, height );
        g.drawLine( width, 0, 0, height );

        // write errormessage
        g.setColor( Color.red );
        int lasty = 0;
        // The first baseline sits one ascent below the top, so the first line is not clipped.
        int y = fm.getAscent();
        int offset = msg.indexOf( '\n', lasty );
        while( offset >= 0 )
        {
            g.drawString( msg.substring( lasty, offset ), 1, y );
            y += fm.getHeight();
            lasty = offset + 1;
            offset = msg.indexOf( '\n', lasty );
        }
        // Whatever follows the last newline, or the whole text if there is none, is drawn as the
        // last line.
        g.drawString( msg.substring( lasty ), 1, y );
        return img;
    }

    /**
     * Returns a list of supported suffixes of this data type.
     * 
     * @param dataType to search for.
     * @return the list of suffixes, not null
     */
    @SuppressWarnings( "unchecked" )
    public static List<String> getSupportedSuffixes( DataType dataType )
    {
        ArrayList<String> result = new ArrayList<String>();
        for( DecoderFactory factory : (List<DecoderFactory>)ServerPluginManager.getInstance().get(
                DecoderFactory.class ) )
        {
            if( factory.getType() == dataType )
            {
                for( String suffix : factory.getSuffixes() )
                {
                    result.add( suffix );
                }
            }
        }
        return result;
    }

    /** magic signature part X. It is used to connect MagicCondition. */
    public static final MagicCondition OR = null;

    /**
     * Method to parse a hex encoded magic bytes.
     * 
     * @param magic is the hex encoded magic string
     * @return the decoded byte array
     */
    private static byte[] parseMagic( String magic )
    {

        int len = magic.length();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        for( int i = 0; i < len; i++ )
        {
            char ch = magic.charAt( i );
            // An escape needs two hex digits after '%'; a '%' among the last two characters is
            // kept as a literal character.
            if( ch == '%' && i + 2 < len )
            {
                ++i;
                int value = Integer.parseInt( magic.substring( i, i + 2 ), 16 );
                ++i;
                bout.write( value );
            }
            else
            {
                // Other characters are written as their low 8 bits, so only ISO-8859-1 text keeps
                // its bytes.
                bout.write( ch );
            }
        }

        return bout.toByteArray();
    }

    /**
     * Register the builtin decoders to the server plugin manager.
     * 
     * @param serverPluginManager to register the builtin decoders to.
     */
    public static void registerDefaultDecoders( ServerPluginManager serverPluginManager )
    {
        // PNG, GIF AND JPEG
        serverPluginManager.register( DecoderFactory.class, new DecoderFactory( GifJpegDecoder.class, DataType.IMAGE,
                "png|gif|jpg|jpeg", new MagicCondition( "%89PNG" ), OR, new MagicCondition( "GIF" ), OR,
                new MagicCondition( "%ff%d8" ) ) );

        // BMP
        serverPluginManager.register( DecoderFactory.class, new DecoderFactory( BMPDecoder.class, DataType.IMAGE, "bmp",
                new MagicCondition( "BM" ) ) );

        // OLE
        serverPluginManager.register( DecoderFactory.class, new DecoderFactory( OLEDecoder.class, DataType.IMAGE, "",
                new MagicCondition( "%15%1C" ) ) );

        // WMF
        serverPluginManager.register( DecoderFactory.class, new DecoderFactory( WMFDecoder.class, DataType.IMAGE, "wmf",
                new MagicCondition( "%D7%CD" ) ) );

        // RAW
        serverPluginManager.register( DecoderFactory.class, new DecoderFactory( RawDecoder.class, DataType.IMAGE, "",
                new MagicCondition( "ra" ) ) );

        // HTML
        serverPluginManager.register( DecoderFactory.class, new DecoderFactory( HTMLDecoder.class, DataType.DOCUMENT,
                "htm|html", new MagicCondition( "<" ), // short version of the next part
                new MagicCondition( 0, 1024, "<html" ), OR, // to reject plain text
                new MagicCondition( "%0d<" ), new MagicCondition( 0, 1024, "<html" ), OR,
                new MagicCondition( "%0d%0a<" ), new MagicCondition( 0, 1024, "<html" ), OR,
                new MagicCondition( "%ef%bb%bf" ), new MagicCondition( 0, 1024, "<html" ), OR,
                new MagicCondition( "%fe%ff" ), new MagicCondition( 0, 1024, new byte[] { 0, '<', 0, 'h', 0, 't', 0,
                                                                                         'm', 0, 'l' } ), OR,
                new MagicCondition( "%ff%fe" ), new MagicCondition( 0, 1024, new byte[] { '<', 0, 'h', 0, 't', 0, 'm',
                                                                                         0, 'l', 0 } ) ) );
    }
}
