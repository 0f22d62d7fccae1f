package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.InternalApi;
import com.inet.cache.PersistenceKey;
import com.inet.cache.image.ImageSerializer;
import com.inet.cache.image.SerializableImage;
import com.inet.graphics.buffered.GraphicsCommand;
import com.inet.graphics.buffered.GraphicsCommandList;
import com.inet.graphics.buffered.ResourceId;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.shared.utils.BlendComposite;
import com.inet.shared.utils.LayerGraphics2D;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.MultiPixelPackedSampleModel;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A {@link BufferedGraphicsProvider} with image and composite serialization
 * capacities.
 * <p>
 * This class extends {@link BufferedGraphicsProvider} to add the ability to
 * serialize its contents, including images and fonts, using the
 * {@link DocumentCache}. Images, fonts and composite masks are stored in the
 * cache and only their keys are kept in the commands.
 *
 */
@InternalApi
public class RenderCacheBufferedGraphicsProvider extends GraphicsCommandList {

    /**
     * The cache used to store document-specific data like images and fonts.
     */
    @Nonnull
    private DocumentCache cache;

    /**
     * Constructs a new RenderCacheBufferedGraphicsProvider.
     *
     * @param map The {@link DocumentCache} to use for caching.
     */
    public RenderCacheBufferedGraphicsProvider( @Nonnull DocumentCache map ) {
        this.cache = map;
    }

    /**
     * Sets the document cache for this provider.
     *
     * @param map The new {@link DocumentCache} to use.
     */
    public void setStoreMap( @Nonnull DocumentCache map ) {
        this.cache = map;
    }

    /**
     * A custom {@link BufferedGraphicsCommand} that can serialize and deserialize
     * itself using the {@link DocumentCache}.
     */
    static class CachedCommand extends GraphicsCommand {

        /** A fallback icon for drawing missing images. */
        private static Icon fallbackIcon;

        /** The cache instance associated with this command for retrieving resources. */
        private DocumentCache cache;

        /**
         * Constructs a CachedCommand.
         *
         * @param index The index of the command.
         * @param methodName The name of the method to execute.
         * @param parameters The parameters for the method.
         * @param cacheMap The cache instance for resource lookups.
         */
        protected CachedCommand( int index, CommandType methodName, Object[] parameters, DocumentCache cacheMap ) {
            super( index, methodName, parameters == null ? null : Arrays.asList( parameters ) );
            this.cache = cacheMap;
        }

        /**
         * {@inheritDoc}
         * <p>
         * Overrides the default image writing to handle {@link CachedImage} and
         * {@link SerializableImage} by writing a unique key or using the ImageSerializer.
         *
         */
        @Override
        protected void writeImage( DataOutput stream, Iterator<Object> images ) throws IOException {
            Image image = (Image)images.next();
            // The int tag picks the reader branch in readImage: 0 is a cache key plus size, 1 is
            // ImageSerializer data, anything else falls to the base format. Both sides must keep
            // these numbers in step.
            if( image instanceof CachedImage ) {
                stream.writeInt( 0 );
                ((CachedImage)image).writeTo( stream );
            } else if( image instanceof SerializableImage ) {
                // An image that already carries a key is written as a key reference, which saves
                // writing its pixels again.
                if( ((SerializableImage)image).getPersistenceKey() != null ) {
                    // ID of this image is a valid cache key, so use this one
                    stream.writeInt( 0 );
                    CachedImage ci = new CachedImage( (SerializableImage)image, cache );
                    ci.writeTo( stream );
                } else {
                    // use ImageSerializer
                    stream.writeInt( 1 );

                    // ObjectOutputStream writes its own stream header before the object. readImage
                    // reads tag 1 through ImageSerializer, so both must agree on the bytes that
                    // follow the tag.
                    ObjectOutputStream oos = new ObjectOutputStream( new DataOutputStreamAdapter( stream ) );
                    oos.writeObject( image );
                }
            } else {
                // tell that the default serialization must be applied
                stream.writeInt( 2 );
                super.writeImage( stream, Collections.singleton( (Object)image ).iterator() );
            }
        }

        /**
         * Writes a {@link Font} to the given DataOutput.
         *
         * @param stream The DataOutput to write to.
         * @param font The font to be written.
         */
        protected void writeFont( DataOutput stream, Font font ) throws IOException {
            // A null font has no cache key to write, so the method fails at once rather than
            // writing a stream that would be only partly valid.
            if( font == null ) {
                throw new NullPointerException();
            }

            if( font instanceof CachedFont ) {
                ((CachedFont)font).writeTo( stream );
            } else {
                // A plain font is stored in the cache here and only the key is written, as length
                // then UTF-8 bytes. This is the same layout CachedFont.writeTo uses, so readFont
                // reads both the same way.
                byte[] cacheKeyBytes = cache.putFont( font, null ).keyValue().getBytes( StandardCharsets.UTF_8 );
                stream.writeInt( cacheKeyBytes.length );
                stream.write( cacheKeyBytes );
            }
        }

        @Override
        protected void writeComposite( DataOutput out, Composite cmp ) throws IOException {
            if( cmp instanceof CachedComposite ) {
                // The key is written with toString(), while fonts use keyValue(). readComposite
                // passes these bytes back through PersistenceKey.create, so both must give the
                // same text.
                byte[] cacheKeyBytes = ((CachedComposite)cmp).cacheKey.toString().getBytes( StandardCharsets.UTF_8 );
                // Composite type 2 is the cached-mask form. readComposite sends every type other
                // than 0 and 1 into that branch.
                out.writeByte( 2 );
                // This int fills the alpha-type slot that readComposite always reads before the
                // alpha, whatever the type. It has no meaning for type 2.
                out.writeInt( 0 );

                out.writeFloat( ((CachedComposite)cmp).getAlpha() );
                // The field order is alpha, mode id, key length, key bytes. It must match the else
                // branch of readComposite exactly.
                out.writeByte( ((BlendComposite)cmp).getMode().getId() );
                out.writeInt( cacheKeyBytes.length );
                out.write( cacheKeyBytes );
            } else {
                super.writeComposite( out, cmp );
            }
        }

        /**
         * Loads a fallback icon for cases where an image cannot be drawn.
         *
         * @return The fallback {@link Icon}.
         */
        private static Icon loadFallbackIcon() {
            // The fallback icon is built lazily and kept in a static field. The check is not
            // synchronized, so two threads may both build it, and either result works.
            if( fallbackIcon == null ) {
                try {
                    // This lookup can fail, for example when no look-and-feel is available, or the
                    // cast can throw. In that case a 1x1 transparent icon is used instead.
                    fallbackIcon = (Icon)UIManager.getLookAndFeelDefaults().get( "html.missingImage" );
                } catch( Throwable t ) {
                    fallbackIcon = new ImageIcon( new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB ) );
                }
            }
            return fallbackIcon;
        }

        /**
         * {@inheritDoc}
         * <p>
         * Replaces {@link CachedImage} and {@link CachedFont} instances in the parameters
         * with their actual counterparts from the cache.
         *
         */
        @Override
        public Object[] getParams() {
            // The base array is copied before any change, so the raw parameters stay as
            // CachedImage and CachedFont objects. getRawParameters depends on that.
            Object[] parameters = super.getParams();
            switch( getType() ) {
                case DRAW_IMAGE_WITH_BG:
                case DRAW_IMAGE_WITH_BUFF_IMG:
                case DRAW_IMAGE_WITH_CORNER:
                case DRAW_IMAGE_WITH_CORNER_AND_BG:
                case DRAW_IMAGE_WITH_OBS:
                case DRAW_IMAGE_WITH_SIZE:
                case DRAW_IMAGE_WITH_SIZE_AND_BG:
                case DRAW_IMAGE_WITH_XFORM: {
                    // Only the first parameter is resolved here, because add places the image
                    // there for these draw methods.
                    if( parameters[0] instanceof CachedImage ) {
                        BufferedImage image;
                        try {
                            image = cache.getImage( ((CachedImage)parameters[0]).getPersistenceKey() );
                        } catch( RuntimeException ex ) {
                            PDFCCore.LOGGER_CORE.error( ex );
                            // The width and height here come from fields stored with the key, not
                            // from the lost image. A size of zero or less makes the BufferedImage
                            // constructor throw.
                            image = createPlaceholderImage( ((CachedImage)parameters[0]).getWidth( null ), ((CachedImage)parameters[0]).getHeight( null ) );
                        }
                        // The key is put back on the loaded image so that writing it again stores
                        // a key reference, not the pixels.
                        if( image instanceof SerializableImage ) {
                            ((SerializableImage)image).setPersistenceKey( ((CachedImage)parameters[0]).getPersistenceKey() );
                        }

                        parameters = Arrays.copyOf( parameters, parameters.length );
                        parameters[0] = image;
                    }
                    break;
                }
                case SET_FONT: {
                    if( parameters[0] instanceof CachedFont ) {
                        parameters = Arrays.copyOf( parameters, parameters.length );
                        parameters[0] = cache.getFont( ((CachedFont)parameters[0]).getPersistenceKey() );
                    }
                    break;
                }
            }
            return parameters;
        }

        /**
         * Returns the raw, unprocessed parameters, which may contain unresolved
         * {@link CachedImage} or {@link CachedFont} instances.
         *
         * @return The raw parameters.
         */
        public Object[] getRawParameters() {
            return super.getParams();
        }

        /**
         * Creates a placeholder image with a border and a "missing image" icon.
         *
         * @param width The width of the placeholder.
         * @param height The height of the placeholder.
         * @return A {@link BufferedImage} object.
         */
        private static BufferedImage createPlaceholderImage( int width, int height ) {
            BufferedImage bi = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
            Graphics2D g2 = (Graphics2D)bi.getGraphics();
            g2.setColor( Color.WHITE );
            g2.fillRect( 0, 0, width, height );
            g2.setColor( Color.GRAY );
            // The border is drawn at width-1 and height-1 so it stays inside the image. For
            // example, a 100x50 image gets a rectangle from 0,0 to 99,49.
            g2.drawRect( 0, 0, width - 1, height - 1 );
            try {
                // Painting the icon is optional. Any failure still leaves the white, bordered
                // placeholder.
                loadFallbackIcon().paintIcon( new JPanel(), g2, 5, 5 );
            } catch( Throwable t ) {
                // ignore
            }

            return bi;
        }

        /**
         * Runs the command, and if the command involves images, it ensures that such
         * resources are flushed from memory if no longer needed.
         *
         */
        @Override
        public void execute( LayerGraphics2D canvas2D, Map<ResourceId, AffineTransform> transforms, Map<Integer, Shape> clipShapes ) {
            // The images are flushed after drawing because each run loads them again from the
            // cache. Keeping them would hold pixel memory on every command.
            super.execute( canvas2D, transforms, clipShapes );

            // in case of images, flush them with each run, since they have been retrieved from the cache
            switch( getType() ) {
                case DRAW_IMAGE_WITH_BG:
                case DRAW_IMAGE_WITH_BUFF_IMG:
                case DRAW_IMAGE_WITH_CORNER:
                case DRAW_IMAGE_WITH_CORNER_AND_BG:
                case DRAW_IMAGE_WITH_OBS:
                case DRAW_IMAGE_WITH_SIZE:
                case DRAW_IMAGE_WITH_SIZE_AND_BG:
                case DRAW_IMAGE_WITH_XFORM: {
                    // getParameters has already swapped a CachedImage for the cached image. The
                    // instanceof check covers the case where that parameter was not a CachedImage.
                    Object param = getParams()[0];
                    if( param instanceof CachedImage ) {
                        // This calls getImage directly, with no catch. If the load fails here,
                        // unlike in getParameters, the exception leaves run.
                        param = cache.getImage( ((CachedImage)param).getPersistenceKey() );
                    }

                    if( param instanceof Image ) {
                        ((Image)param).flush();
                    }
                }
            }
        }
    }

    /**
     * An adapter to use a {@link DataOutput} as an {@link OutputStream}.
     */
    private static class DataOutputStreamAdapter extends OutputStream {

        private DataOutput out;

        public DataOutputStreamAdapter( DataOutput out ) {
            this.out = out;
        }

        @Override
        public void write( int b ) throws IOException {
            // DataOutput.writeByte keeps only the low 8 bits of the int, which matches the
            // OutputStream.write(int) contract.
            out.writeByte( b );
        }

        @Override
        public void write( byte[] b ) throws IOException {
            out.write( b );
        }

        @Override
        public void write( byte[] b, int off, int len ) throws IOException {
            out.write( b, off, len );
        }
    }

    /**
     * A {@link Font} that is backed by a {@link DocumentCache} to prevent
     * re-serialization.
     */
    static class CachedFont extends Font {

        @Nonnull
        private final PersistenceKey persistenceKey;

        /**
         * Constructs a CachedFont.
         *
         * @param font The original font.
         * @param cache The cache to store the font in.
         */
        public CachedFont( @Nonnull Font font, @Nonnull DocumentCache cache ) {
            // The font is rebuilt from its attributes so it has the same name, style and size.
            // Only the key is written when the font is serialized.
            super( font.getAttributes() );

            PersistenceKey key = cache.getFontKey( font );
            if( key == null ) {

                // Cache misses are logged only in debug mode, and not for cache classes whose name
                // contains "WithImageReuse".
                if( PDFCCore.LOGGER_CORE.isDebug() && !cache.getClass().getName().contains( "WithImageReuse" ) ) {
                    PDFCCore.LOGGER_CORE.debug( PdfcSession.getSession() + ": Cache miss for font '" + font.getName() + "'" );
                }

                key = cache.putFont( font, null );
            }
            persistenceKey = key;
        }

        /**
         * Constructs a CachedFont by reading its persistence key from a DataInput stream.
         *
         * @param in The DataInput to read from.
         */
        public CachedFont( @Nonnull DataInput in ) throws IOException {
            super( "Dialog", Font.PLAIN, 12 );
            // The length comes straight from the stream. A negative value makes the array
            // allocation throw.
            int size = in.readInt();
            byte[] data = new byte[size];
            in.readFully( data, 0, size );

            persistenceKey = PersistenceKey.create( new String( data, StandardCharsets.UTF_8 ) );
        }

        public @Nonnull PersistenceKey getPersistenceKey() {
            return persistenceKey;
        }

        private void writeTo( @Nonnull DataOutput out ) throws IOException {
            byte[] cacheKeyBytes = persistenceKey.keyValue().getBytes( StandardCharsets.UTF_8 );
            out.writeInt( cacheKeyBytes.length );
            out.write( cacheKeyBytes );
        }

        @Override
        public boolean equals( Object o ) {
            if( this == o ) {
                return true;
            }
            // Equality needs both equal Font attributes and the same key. So two CachedFonts with
            // the same look but different keys are not equal.
            if( !super.equals( o ) ) {
                return false;
            }
            if( o instanceof CachedFont ) {
                final CachedFont that = (CachedFont)o;
                return Objects.equals( persistenceKey, that.persistenceKey );
            }
            return false;
        }
    }

    /**
     * An {@link Image} implementation that delegates its functionality to a
     * {@link SerializableImage} stored in the {@link DocumentCache}. This class
     * is designed to reduce memory usage by not storing actual image pixel data.
     */
    static class CachedImage extends Image {

        private int imageWidth;

        private int imageHeight;

        @Nonnull
        private PersistenceKey persistenceKey;

        private DocumentCache cache;

        /**
         * Constructs a CachedImage.
         *
         * @param image The image to be cached.
         * @param cache The cache instance to store in.
         */
        public CachedImage( Image image, DocumentCache cache ) {
            this.cache = cache;

            // The size is taken before prepareImage and before the cache store. getWidth and
            // getHeight answer from these fields without loading pixels.
            imageWidth = image.getWidth( null );
            imageHeight = image.getHeight( null );

            image = prepareImage( image );

            // put image in shared store
            if( image instanceof SerializableImage ) {
                PersistenceKey id = ((SerializableImage)image).getPersistenceKey();
                // An image that already has a key is not stored again. Its existing key is reused.
                if( id != null ) {
                    // ID of this image is a valid cache key, so use this one
                    persistenceKey = id;
                } else {
                    persistenceKey = cache.putImage( (SerializableImage)image );
                }
            } else {
                persistenceKey = cache.putImage( new SerializableImage( image, null ) );
            }
        }

        /**
         * Constructs a CachedImage by reading its key and dimensions from a DataInput stream.
         * @param in The DataInput to read from.
         */
        public CachedImage( DataInput in ) throws IOException {
            // This reads the same layout that writeTo writes: key length, key bytes, width,
            // height.
            int size = in.readInt();
            byte[] data = new byte[size];
            in.readFully( data, 0, size );
            persistenceKey = PersistenceKey.create( new String( data, StandardCharsets.UTF_8 ) );
            imageWidth = in.readInt();
            imageHeight = in.readInt();
        }

        /**
         * Writes the cache key and dimensions to a DataOutput stream.
         * @param out The DataOutput to write to.
         * @throws IOException if an I/O error occurs.
         */
        private void writeTo( DataOutput out ) throws IOException {
            byte[] cacheKeyBytes = persistenceKey.toString().getBytes( StandardCharsets.UTF_8 );
            out.writeInt( cacheKeyBytes.length );
            out.write( cacheKeyBytes );
            out.writeInt( imageWidth );
            out.writeInt( imageHeight );
        }

        /**
         * Prepares an image for caching. BufferedImages of custom type with a MultiPixelPackedSampleModel are
         * redrawn into a gray or ARGB image.
         *
         * @param image The image to prepare.
         * @return The prepared image, or the original if no preparation was needed.
         */
        private Image prepareImage( Image image ) {
            if( image instanceof SerializableImage ) {
                return image;
            }
            if( image instanceof BufferedImage ) {
                // Only custom-type packed-pixel images, such as 1-bit bitmaps, are converted.
                // Standard types go to the cache as they are.
                if( ((BufferedImage)image).getSampleModel() instanceof MultiPixelPackedSampleModel
                    && ((BufferedImage)image).getType() == BufferedImage.TYPE_CUSTOM ) {

                // a packed pixel image, convert it to a standard image type
                ColorModel cm = ((BufferedImage)image).getColorModel();
                int colorType = cm.getColorSpace().getType();
                // Gray color spaces become TYPE_BYTE_GRAY. All others become TYPE_INT_ARGB, so
                // alpha is kept.
                int imageType = (colorType == ColorSpace.CS_GRAY || colorType == ColorSpace.TYPE_GRAY) ? BufferedImage.TYPE_BYTE_GRAY
                        : BufferedImage.TYPE_INT_ARGB;
                BufferedImage result = new BufferedImage( image.getWidth( null ), image.getHeight( null ), imageType );
                result.getGraphics().drawImage( image, 0, 0, null );
                image = result;

                }
            }
            return image;
        }

        public @Nonnull PersistenceKey getPersistenceKey() {
            return persistenceKey;
        }

        @Override
        public int getWidth( ImageObserver observer ) {
            return imageWidth;
        }

        @Override
        public int getHeight( ImageObserver observer ) {
            return imageHeight;
        }

        @Override
        public ImageProducer getSource() {
            // Each call to getSource or getGraphics loads the image from the cache again. The
            // result is not held.
            return cache.getImage( persistenceKey ).getImage().getSource();
        }

        @Override
        public Object getProperty( String name, ImageObserver observer ) {
            return null;
        }

        @Override
        public Graphics getGraphics() {
            return cache.getImage( persistenceKey ).getImage().getGraphics();
        }
    }


    /**
     * Adds a command and replaces images, fonts and masked blend composites in the parameters with cached counterparts.
     */
    @Override
    public void addCommand( int id, GraphicsCommand.CommandType methodName, ArrayList<Object> args ) {
        Object[] parameters = args == null ? null : args.toArray();
        // all images will be inserted in cache, so we will replace the image objects into a cached image object
        switch( methodName ) {
            case DRAW_IMAGE_WITH_BG:
            case DRAW_IMAGE_WITH_BUFF_IMG:
            case DRAW_IMAGE_WITH_CORNER:
            case DRAW_IMAGE_WITH_CORNER_AND_BG:
            case DRAW_IMAGE_WITH_OBS:
            case DRAW_IMAGE_WITH_SIZE:
            case DRAW_IMAGE_WITH_SIZE_AND_BG:
            case DRAW_IMAGE_WITH_XFORM: {
                // The caller's array is copied at most once, and only when a parameter is
                // replaced. Callers never see their own array change.
                if( parameters != null && parameters.length > 0 ) {
                    boolean copied = false;
                    for( int i = 0; i < parameters.length; i++ ) {
                        Object o = parameters[i];
                        if( o instanceof Image ) {
                            if( !(o instanceof CachedImage) ) {
                                if( !copied ) {
                                    parameters = Arrays.copyOf( parameters, parameters.length );
                                    copied = true;
                                }
                                // Every Image parameter is swapped for a CachedImage, not only the
                                // first one. This stores its pixels in the cache at once.
                                parameters[i] = new CachedImage( (Image)o, cache );
                            }
                        }
                    }
                }
                break;
            }
            case SET_FONT: {
                if( parameters != null && parameters.length > 0 ) {
                    boolean copied = false;
                    for( int i = 0; i < parameters.length; i++ ) {
                        Object o = parameters[i];
                        if( o instanceof Font ) {
                            if( !(o instanceof CachedFont) ) {
                                if( !copied ) {
                                    parameters = Arrays.copyOf( parameters, parameters.length );
                                    copied = true;
                                }
                                parameters[i] = new CachedFont( (Font)o, cache );
                            }
                        }
                    }
                }
                break;
            }
            case ADDLAYER:
            case SET_COMPOSITE: {
                if( parameters != null && parameters.length > 0 ) {
                    boolean copied = false;
                    for( int i = 0; i < parameters.length; i++ ) {
                        Object o = parameters[i];
                        if( o instanceof BlendComposite ) {
                            BlendComposite blendComposite = (BlendComposite)o;
                            // A masked composite is swapped only when the cache can take new
                            // entries. A cache that is both legacy-format and read-only keeps the
                            // original composite.
                            if( blendComposite.getMask() != null && !(cache.isLegacyFormat() && cache.isReadOnly()) ) {
                                o = null;
                                PersistenceKey key;
                                BufferedImage mask = blendComposite.getMask();
                                if( mask instanceof SerializableImage ) {
                                    SerializableImage si = (SerializableImage)mask;
                                    if( si.getPersistenceKey() == null ) {
                                        // store the mask in the cache and remember its key
                                        Object keyObj = cache.putImage( si );
                                        // The key is set on the mask so that later commands using
                                        // the same mask reuse this cache entry.
                                        if( keyObj instanceof PersistenceKey ) {
                                            si.setPersistenceKey( (PersistenceKey)keyObj );
                                        }
                                    }
                                    key = si.getPersistenceKey();
                                } else {
                                    // The key of this new wrapper is read after putImage. It may
                                    // be null, which leaves the original composite in place.
                                    SerializableImage si = new SerializableImage( mask, null );
                                    cache.putImage( si );
                                    key = si.getPersistenceKey();
                                }
                                // The array is copied even when key is null, so a copy can happen
                                // without any element changing.
                                if( !copied ) {
                                    parameters = Arrays.copyOf( parameters, parameters.length );
                                    copied = true;
                                }
                                if( key != null ) {
                                    parameters[i] = new CachedComposite( blendComposite.getMode(), blendComposite.getAlpha(), key, cache );
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
        getCommands().add( new CachedCommand( id, methodName, parameters, cache ) );
    }

    /**
     * {@inheritDoc}
     * <p>
     * Handles deserialization of {@link CachedImage} and {@link SerializableImage}
     * using custom formats.
     *
     */
    @Override
    @SuppressFBWarnings(value = "OBJECT_DESERIALIZATION", justification = "Images in the internal cache of i-net PDFC have a custom serialization format. So there is actually no Java object deserializaion in use.")
    protected Image readImage( DataInput in ) throws IOException {
        int type = in.readInt();
        switch( type ) {
            // These tags match writeImage: 0 means a CachedImage, 1 means ImageSerializer data,
            // and any other value uses the base reader.
            case 0: { // from cache
                return new CachedImage( in );
            }
            case 1: { // Serializable Image
                // The adapter never returns -1 or a short count. A truncated stream ends with an
                // EOFException from readFully.
                DataInputStream dis = new DataInputStream(new InputStream() {
                    @Override
                    public int read() throws IOException {
                        return in.readUnsignedByte();
                    }

                    @Override
                    public int read( byte[] b ) throws IOException {
                        in.readFully(b);
                        return b.length;
                    }

                    @Override
                    public int read( byte[] b, int off, int len ) throws IOException {
                        in.readFully( b, off, len );
                        return len;
                    }
                });
                return new ImageSerializer().read( dis );
            }
            default: {
                return super.readImage( in );
            }
        }
    }

    protected Composite readComposite( DataInput in ) throws IOException {
        byte type = in.readByte();

        // The alpha type and alpha are read for every composite type, matching the fixed prefix
        // that writeComposite writes.
        int alphaType = in.readInt();
        float alpha = in.readFloat( );
        Composite composite = null;

        if( type == 0 ) {
            composite = AlphaComposite.getInstance( alphaType, alpha );
        } else if( type == 1 ) {
            BlendComposite.BlendingMode mode = BlendComposite.BlendingMode.getBlendingMode( in.readByte() );
            boolean hasMask = in.readBoolean();

            BufferedImage mask = null;
            if( hasMask ) {
                Image image = readImage( in );
                // Mask loading errors are logged, and the composite is then built with no mask
                // instead of failing the read.
                if (image instanceof CachedImage) {
                    try {
                        image = cache.getImage( ((CachedImage)image).getPersistenceKey() );
                    } catch (RuntimeException e) {
                        PDFCCore.LOGGER_CORE.error(e);
                        image = null;
                    }
                }
                // The mask must be TYPE_INT_ARGB. Any other image is redrawn into ARGB at the same
                // size.
                if( image instanceof BufferedImage && ((BufferedImage)image).getType() == BufferedImage.TYPE_INT_ARGB ) {
                    mask = (BufferedImage)image;
                } else if(image != null) {
                    BufferedImage result = new BufferedImage( image.getWidth( null ), image.getHeight( null ), BufferedImage.TYPE_INT_ARGB );
                    result.getGraphics().drawImage( image, 0, 0, null );
                    mask = result;
                }
            }

            composite = new BlendComposite( mode, alpha, mask );

        }else{
            // Types other than 0 and 1 are read as the type-2 cached-mask layout: mode id, key
            // length, key bytes.
            BlendComposite.BlendingMode mode = BlendComposite.BlendingMode.getBlendingMode( in.readByte() );

            int length = in.readInt( );
            byte[] bytes = new byte[length];
            in.readFully( bytes, 0, bytes.length );
            PersistenceKey key = PersistenceKey.create( new String( bytes, StandardCharsets.UTF_8 ) );
            composite = new CachedComposite( mode, alpha, key, cache );
        }
        return composite;

    }

    /**
     * Reads a font from the stream, creating a {@link CachedFont}.
     */
    protected Font readFont( DataInput in ) throws IOException {
        return new CachedFont( in );
    }

    /**
     * A {@link BlendComposite} that retrieves its mask image from the {@link DocumentCache}
     * instead of storing it directly, saving memory.
     */
    private static class CachedComposite extends BlendComposite {

        @Nonnull
        private PersistenceKey cacheKey;

        private DocumentCache cache;

        /**
         * Constructs a CachedComposite.
         *
         * @param mode    The blending mode.
         * @param alpha   The alpha value (from 0.0 to 1.0).
         * @param cacheKey The cache key for the mask image.
         * @param cache   The cache instance for retrieval.
         */
        public CachedComposite( @Nonnull BlendingMode mode, float alpha, @Nonnull PersistenceKey cacheKey, DocumentCache cache ) throws IllegalArgumentException {
            super( mode, alpha, null );
            this.cacheKey = cacheKey;
            this.cache = cache;
        }

        /**
         * {@inheritDoc}
         * <p>
         * Overrides {@link BlendComposite#getMask()} to lazily load the image from the cache.
         *
         */
        @Override
        public BufferedImage getMask() {
            // getMask loads the image again on every call. A null result is logged in debug mode
            // and returned as it is.
            SerializableImage si = cache.getImage( cacheKey );
            if( si == null ) {
                if( PDFCCore.LOGGER_CORE.isDebug() ) {
                    PDFCCore.LOGGER_CORE.debug( "Deserialization of masked image with key '" + cacheKey + "' failed." );
                }
            } else {
                // set the key of this composite on the loaded image
                si.setPersistenceKey( cacheKey );
            }
            return si;
        }
    }
}
