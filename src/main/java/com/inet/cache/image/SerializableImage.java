package com.inet.cache.image;

import com.inet.cache.InetSerializable;
import com.inet.cache.MemorySize;
import com.inet.cache.PersistenceKey;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.io.UncheckedIOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * An image that can be written to a cache. It is a {@link BufferedImage} over the pixels of the wrapped image (the pixels
 * are shared, not copied) and keeps the encoded image data if they are known, e.g. the bytes of a JPEG file. The
 * {@link ImageSerializer} writes it with its color model and raster, or with the encoded data if the pixels were only
 * given as data.
 */
public class SerializableImage extends BufferedImage implements InetSerializable<SerializableImage, ImageSerializer>, MemorySize, Serializable {

    private static final long     serialVersionUID = 1L;

    private static final ImageSerializer SERIALIZER = new ImageSerializer();

    /** the image as given, paints without conversion */
    private final transient Image  image;

    /** the encoded image data or null */
    private final transient byte[] data;

    /** true if the pixels came from the encoded data only */
    private final transient boolean fromData;

    private transient PersistenceKey persistenceKey;

    /**
     * Creates a serializable image. At least one of the parameters must not be null.
     *
     * @param image the image, if null then the pixels are decoded from the data
     * @param data the encoded image data, can be null
     * @throws IllegalArgumentException if both are null or the data can't be decoded
     */
    public SerializableImage( @Nullable Image image, @Nullable byte[] data ) {
        this( toBufferedImage( image, data ), image, data );
    }

    /**
     * Creates the image over the pixels of the given image.
     *
     * @param pixels the pixel holder
     * @param image the given image or null
     * @param data the encoded data or null
     */
    private SerializableImage( @Nonnull BufferedImage pixels, @Nullable Image image, @Nullable byte[] data ) {
        super( pixels.getColorModel(), pixels.getRaster(), pixels.isAlphaPremultiplied(), null );
        this.image = image;
        this.data = data;
        this.fromData = image == null;
        if( image instanceof SerializableImage ) {
            this.persistenceKey = ((SerializableImage)image).getPersistenceKey();
        }
    }

    /**
     * Returns a BufferedImage with the pixels of the image or the data.
     *
     * @param image the image or null
     * @param data the encoded data or null
     * @return the pixels
     */
    @Nonnull
    private static BufferedImage toBufferedImage( @Nullable Image image, @Nullable byte[] data ) {
        if( image instanceof BufferedImage ) {
            return (BufferedImage)image;
        }
        if( image != null ) {
            // a toolkit image is loaded completely before its size can be read
            Image loaded = new ImageIcon( image ).getImage();
            int width = loaded.getWidth( null );
            int height = loaded.getHeight( null );
            if( width <= 0 || height <= 0 ) {
                throw new IllegalArgumentException( "Image can't be loaded: " + image );
            }
            BufferedImage buffered = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
            Graphics2D g = buffered.createGraphics();
            try {
                g.drawImage( loaded, 0, 0, null );
            } finally {
                g.dispose();
            }
            return buffered;
        }
        if( data == null ) {
            throw new IllegalArgumentException( "image and data are null" );
        }
        try {
            BufferedImage decoded = ImageIO.read( new ByteArrayInputStream( data ) );
            if( decoded == null ) {
                throw new IllegalArgumentException( "Unknown image format of " + data.length + " bytes" );
            }
            return decoded;
        } catch( IOException ex ) {
            throw new UncheckedIOException( ex );
        }
    }

    /**
     * Returns the image as it was given. This is the image self if it was created from the data only.
     *
     * @return the image
     */
    @Nonnull
    public Image getImage() {
        return image != null ? image : this;
    }

    /**
     * Returns the pixels as BufferedImage.
     *
     * @return this image
     */
    @Nonnull
    public BufferedImage getBufferedImage() {
        return this;
    }

    /**
     * Returns the instance to paint. Because this image holds its pixels directly it is this image.
     *
     * @return the image to paint
     */
    @Nonnull
    public SerializableImage getPaintableInstance() {
        return this;
    }

    /**
     * Tests whether the encoded image data are known.
     *
     * @return true if the image was created with its encoded data
     */
    public boolean hasRawData() {
        return data != null;
    }

    /**
     * Returns the encoded image data, e.g. the bytes of a JPEG file.
     *
     * @return the data, an empty array if they are not known
     */
    @Nonnull
    public byte[] getRawData() {
        return data != null ? data : new byte[0];
    }

    /**
     * Returns the key with which this image is stored in a cache.
     *
     * @return the key or null if not stored yet
     */
    @Nullable
    public PersistenceKey getPersistenceKey() {
        return persistenceKey;
    }

    /**
     * Sets the key with which this image is stored in a cache.
     *
     * @param persistenceKey the key
     */
    public void setPersistenceKey( @Nullable PersistenceKey persistenceKey ) {
        this.persistenceKey = persistenceKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ImageSerializer getSerializer() {
        return SERIALIZER;
    }

    /**
     * {@inheritDoc} The pixel buffer (the whole buffer also if this image is a part of a larger image) plus the encoded
     * data.
     */
    @Override
    public long getSizeInMemory() {
        DataBuffer buffer = getRaster().getDataBuffer();
        long pixels = (long)buffer.getSize() * buffer.getNumBanks() * DataBuffer.getDataTypeSize( buffer.getDataType() ) / 8;
        return 200 + pixels + (data != null ? data.length : 0);
    }

    /**
     * The object stream writes the serial form instead of this image because a BufferedImage has no state of its own
     * for the object streams.
     *
     * @return the serial form
     * @throws ObjectStreamException never
     */
    private Object writeReplace() throws ObjectStreamException {
        return new SerialForm( this );
    }

    /**
     * The written form of a SerializableImage: the key, the encoded data and the pixels as color model and raster
     * (or as PNG if they are of a kind the serializers don't know).
     */
    private static class SerialForm implements Serializable {

        private static final long serialVersionUID = 1L;

        private static final int  PIXELS_FROM_DATA = 0;

        private static final int  PIXELS_RASTER    = 1;

        private static final int  PIXELS_PNG       = 2;

        private transient SerializableImage image;

        /**
         * Creates the form for writing.
         *
         * @param image the image to write
         */
        SerialForm( SerializableImage image ) {
            this.image = image;
        }

        /**
         * Writes the image.
         *
         * @param out the stream
         * @throws IOException if writing fails
         */
        private void writeObject( ObjectOutputStream out ) throws IOException {
            out.writeObject( image.persistenceKey );
            out.writeObject( image.data );
            if( image.fromData && image.data != null ) {
                out.writeInt( PIXELS_FROM_DATA );
                return;
            }
            ColorModel cm = image.getColorModel();
            WritableRaster raster = image.getRaster();
            if( raster.getParent() != null ) {
                // a sub image shares the buffer of its parent, only its own part is written
                WritableRaster copy = raster.createCompatibleWritableRaster();
                copy.setRect( raster );
                raster = copy;
            }
            if( ColorModelSerializer.canWrite( cm ) && RasterSerializer.canWrite( raster ) ) {
                out.writeInt( PIXELS_RASTER );
                out.writeBoolean( image.isAlphaPremultiplied() );
                ColorModelSerializer.write( cm, out );
                RasterSerializer.write( raster, out );
            } else {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write( image, "png", png );
                out.writeInt( PIXELS_PNG );
                out.writeObject( png.toByteArray() );
            }
        }

        /**
         * Reads the image.
         *
         * @param in the stream
         * @throws IOException if reading fails
         * @throws ClassNotFoundException if a class of the stream is unknown
         */
        private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
            PersistenceKey key = (PersistenceKey)in.readObject();
            byte[] data = (byte[])in.readObject();
            int kind = in.readInt();
            switch( kind ) {
                case PIXELS_FROM_DATA:
                    image = new SerializableImage( null, data );
                    break;
                case PIXELS_RASTER:
                    boolean premultiplied = in.readBoolean();
                    ColorModel cm = ColorModelSerializer.read( in );
                    WritableRaster raster = RasterSerializer.read( in );
                    image = new SerializableImage( new BufferedImage( cm, raster, premultiplied, null ), data );
                    break;
                case PIXELS_PNG:
                    byte[] png = (byte[])in.readObject();
                    image = new SerializableImage( ImageIO.read( new ByteArrayInputStream( png ) ), data );
                    break;
                default:
                    throw new IOException( "Unknown image form: " + kind );
            }
            image.persistenceKey = key;
        }

        /**
         * Returns the read image in place of this form.
         *
         * @return the image
         * @throws ObjectStreamException never
         */
        private Object readResolve() throws ObjectStreamException {
            return image;
        }
    }
}
