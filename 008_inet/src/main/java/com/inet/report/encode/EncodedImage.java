package com.inet.report.encode;

import com.inet.report.Engine;

import java.awt.Image;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *  Holds encoded image data from which the image is created on demand.
 */
public abstract class EncodedImage implements DecodedImage {

    // encoded image data
    byte[] data;
    // image dimensions
    int width, height;
    // the created image
    private transient Image image;
    // image name
    transient String name;
    // image resolution in x-direction in pixels per meter
    float horizontalResolution = 3779.52F;
    // image resolution in y-direction in pixels per meter
    float verticalResolution = 3779.52F;

    /**
     *  Creates an empty instance. The data must be set later with {@link #setData(byte[])} or {@link #readExternal(ObjectInput)}.
     **/
    public EncodedImage() {
        // The data stays null until setData or readExternal runs; hashCode and equals read
        // data.length and throw on null until then.
        super();
    }

    public EncodedImage setData( byte[] data ) {
        this.data = data;
        return this;
    }

    public final byte[] getData() {
        return data;
    }

    /*
     * Creates an image with the given encoded data and dimensions. No checks are done at all.
     */
    EncodedImage( byte[] data, int width, int height ) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    /*
     * Generate image from data stream and reads the data. If this fails an image with the error message is used.
     */
    private synchronized void loadImage( int width, int height ) {
        // Checked again inside the synchronized method so two threads never both create the image;
        // the first requested size wins and later sizes are ignored.
        if( image == null ) {
            try {
                image = createImage2( width, height );
            } catch( Exception e ) {
                // Any failure, including a null data array, yields an error image instead of an
                // exception, so getImage never returns null from here.
                image = ImageDecoder.createErrorImage( e.getLocalizedMessage(), width, height );
            }
        }
    }

    static void throwMessage( String id ) {
        // The message gets three null arguments, so placeholders in the text are filled with null.
        String text = Engine.getMsgStatic().getMsg( id, new Object[3] );
        throw new RuntimeException( text );
    }

    public double getScaleX() {
        // 3780 pixels per meter are about 96 dpi
        return 3780.0F / horizontalResolution;
    }

    public double getScaleY() {
        // At the default 3779.52 pixels per meter the scale is about 1.0001; doubling the
        // resolution halves the scale.
        return 3780.0F / verticalResolution;
    }

    public Image getImage( int width, int height ) {
        if( image == null ) {
            loadImage( width, height );
        }
        return image;
    }

    public final Image getImage() {
        if( image == null ) {
            // The fixed 100 x 100 size is used only if no image was created yet, because the first
            // load is cached.
            loadImage( 100, 100 ); // default size
        }
        return image;
    }

    abstract Image createImage2( int width, int height ) throws Exception;

    /**
     * Only data and the dimensions are written; name and both resolutions are not, so a read
     * instance keeps the default resolution.
     */
    public final void writeExternal( ObjectOutput out ) throws IOException {
        out.writeObject( data );
        out.writeInt( width );
        out.writeInt( height );
    }

    public final void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        data = (byte[])in.readObject();
        width = in.readInt();
        height = in.readInt();
    }

    int hashCache = 0;

    @Override
    public int hashCode() {
        // A zero result is not cached and is recomputed on every call, for example for an empty
        // array.
        if( hashCache != 0 ) {
            return hashCache;
        }
        for( int i = 0; i < data.length; i++ ) {
            hashCache = hashCache * 31 + data[i];
        }
        return hashCache;
    }

    @Override
    public boolean equals( Object c ) {
        if( c.getClass() != getClass() ) {
            return false;
        }
        EncodedImage i = (EncodedImage)c;
        // Cheap rejection first; equal hashes still need the byte comparison below.
        if( i.hashCode() != hashCode() ) {
            return false;
        }
        if( i.data.length != data.length ) {
            return false;
        }
        for( int j = 0; j < data.length; j++ ) {
            if( i.data[j] != data[j] ) {
                return false;
            }
        }
        return true;
    }
}
