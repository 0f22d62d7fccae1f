package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializable;
import com.inet.cache.MemorySize;
import com.inet.cache.image.SerializableImage;
import com.inet.graphics.buffered.GraphicsCommand;
import com.inet.graphics.buffered.ResourceId;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.shared.utils.BlendComposite;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * This class wraps a {@link RenderCacheBufferedGraphics} object with its dimensions
 * and provides methods for external (de-)serialization. It also implements the
 * {@link MemorySize} interface to estimate its in-memory size.
 * <p>
 * The size is calculated by iterating through all the commands and parameters
 * within the graphics object to sum up the memory footprint of its components.
 *
 */
@JsonData
@InternalApi
public class RenderCacheBufferedGraphicsWithSize
        implements InetSerializable<RenderCacheBufferedGraphicsWithSize, RenderCacheBufferedGraphicsWithSizeSerializer>, MemorySize, Externalizable {

    /** A cached identity transform to avoid repeated object creation during size calculation. */
    private static final AffineTransform IDENTITY = new AffineTransform();

    /** The singleton serializer instance for this class. */
    private static final RenderCacheBufferedGraphicsWithSizeSerializer SERIALIZER = new RenderCacheBufferedGraphicsWithSizeSerializer();

    @Nonnull
    private RenderCacheBufferedGraphics graphics;

    private int width;

    private int height;

    /**
     * Cache variable to avoid recalculation for the same list of commands.
     */
    private int commandsForSize = 0;

    /**
     * Cached result of the size calculation.
     */
    private long cachedSize;

    /**
     * Default constructor for externalization.
     */
    public RenderCacheBufferedGraphicsWithSize() {
    }

    /**
     * Constructs a new instance with the given graphics object and dimensions.
     *
     * @param graphics  The {@link RenderCacheBufferedGraphics} object.
     * @param width  The width of the graphics.
     * @param height The height of the graphics.
     */
    public RenderCacheBufferedGraphicsWithSize( @Nonnull RenderCacheBufferedGraphics graphics, int width, int height ) {
        this.graphics = graphics;
        this.width = width;
        this.height = height;
    }

    /**
     * Calculates the approximate size of this object in memory. The result is
     * cached until the number of commands in the underlying graphics object
     * changes.
     *
     * @return The estimated size in bytes.
     */
    public long getSizeInMemory() {
        List<GraphicsCommand> commands = graphics.getGraphicsProvider().getCommands();
        // The cached size is reused only while the command count stays the same. If a command is
        // replaced without the count changing, the stale size is returned.
        if( commandsForSize == commands.size() ) {
            return cachedSize;
        }
        // object + command array
        long pdfcGraphicsSize = 24L + (8 + 8 * commands.size());

        for( int i = 0; i < commands.size(); i++ )  {
            GraphicsCommand command = commands.get( i );
            // BufferedGraphicsCommand object
            pdfcGraphicsSize += 16; // size of the object including object-ref

            final Object[] parameters;
            // An exact class match is used, so subclasses of CachedCommand fall to getParameters,
            // which loads from the cache.
            if( command.getClass() == RenderCacheBufferedGraphicsProvider.CachedCommand.class ) {
                // the raw parameters, so that cached images and fonts are not loaded from the cache
                parameters = ((RenderCacheBufferedGraphicsProvider.CachedCommand)command).getRawParameters();
            } else {
                parameters = command.getParams();
            }
            if( parameters == null ) {
                continue;
            }

            for( Object p : parameters ) {
                // Every array slot costs 8 bytes of reference, including null slots.
                pdfcGraphicsSize += 8; // object-ref-size inside the array
                if( p == null ) {
                    continue;
                }
                pdfcGraphicsSize += getSizeOfObject( p );
            }
        }
        commandsForSize = commands.size();
        cachedSize = pdfcGraphicsSize;
        return pdfcGraphicsSize;
    }

    /**
     * Estimates the size of a given object with fixed values for known types
     * and a fallback to {@link MemorySize#getSizeOfObject(Object)}.
     *
     * @param o The object to measure.
     * @return The estimated size in bytes.
     */
    private long getSizeOfObject( Object o ) {
        if( o instanceof Color ) {
            return 24L;
        } else if( o instanceof Rectangle2D.Double ) {
            return 64L;
        } else if( o instanceof Rectangle2D.Float ) {
            return 32L;
        } else if( o instanceof Rectangle ) {
            return 32L;
        } else if( o instanceof AffineTransform ) {
            return 112L;
        } else if( o instanceof ResourceId ) {
            return 8L;
        } else if( o instanceof BlendComposite ) {
            // Both the backdrop and the mask count in full. For a CachedComposite, getMask loads
            // the mask from the cache to measure it.
            long sum = 16L;
            BufferedImage backdrop = ((BlendComposite)o).getBackdrop();
            if( backdrop != null ) {
                sum += getImageSize( backdrop );
            }
            BufferedImage mask = ((BlendComposite)o).getMask();
            if( mask != null ) {
                sum += getImageSize( mask );
            }
            return sum;
        } else if( o instanceof RenderCacheBufferedGraphicsProvider.CachedImage ) {
            // A CachedImage counts at a fixed 60 bytes because it holds only a key and the size,
            // not pixels.
            return 60L;
        } else if( o instanceof RenderCacheBufferedGraphicsProvider.CachedFont ) {
            return 44L;
        } else if( o instanceof Font ) {
            // For example, a font named "Arial" counts 16 + 128 + 5 * 2 = 154 bytes.
            return 16 + 128 + ((Font)o).getName().length() * 2;
        } else if( o instanceof GeneralPath ) {
            float[] floats = new float[6];
            long length = 24L;
            for( PathIterator pathIterator = ((GeneralPath)o).getPathIterator( IDENTITY ); !pathIterator.isDone(); pathIterator.next() ) {
                switch( pathIterator.currentSegment( floats ) ) {
                    case PathIterator.SEG_MOVETO:
                    case PathIterator.SEG_LINETO:
                        // Each segment counts a 1-byte type plus its coordinates as floats: 19 for
                        // one point, 35 for two, 51 for three.
                        length += 19L;
                        break;
                    case PathIterator.SEG_QUADTO:
                        length += 35L;
                        break;
                    case PathIterator.SEG_CUBICTO:
                        length += 51L;
                        break;
                    default:
                        break;
                }
            }
            return length;
        } else if( o.getClass() == BufferedImage.class ) {
            return new SerializableImage( (BufferedImage)o, null ).getSizeInMemory();
        } else if( o.getClass().getName().startsWith( "sun.awt.SunHints" ) ) {
            // rendering hint values
            return 8;
        } else {
            return MemorySize.getSizeOfObject( o );
        }
    }

    /**
     * Estimates the in-memory size of a BufferedImage by wrapping it in a
     * {@link SerializableImage} and calling its {@code getSizeInMemory()} method.
     *
     * @param image The image to measure.
     * @return The estimated size in bytes.
     */
    private long getImageSize( @Nonnull BufferedImage image ) {
        if( image instanceof SerializableImage ) {
            return ((SerializableImage)image).getSizeInMemory();
        }
        return new SerializableImage( image, null ).getSizeInMemory();
    }

    /**
     * @return The underlying {@link RenderCacheBufferedGraphics} object.
     */
    public @Nonnull RenderCacheBufferedGraphics getGraphics() {
        return graphics;
    }

    /**
     * @return The width of the graphics.
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return The height of the graphics.
     */
    public int getHeight() {
        return height;
    }

    @Override
    public RenderCacheBufferedGraphicsWithSizeSerializer getSerializer() {
        return SERIALIZER;
    }

    /**
     * Writes the object's state to a stream.
     */
    @Override
    public void writeExternal( ObjectOutput out ) throws IOException {
        out.writeInt( getWidth() );
        out.writeInt( getHeight() );

        getGraphics().writeTo( out );
        // Width and height come first. readExternal reads them back in the same order before the
        // graphics.
        out.flush();
    }

    /**
     * Reads the object's state from a stream.
     */
    @Override
    public void readExternal( ObjectInput stream ) throws IOException, ClassNotFoundException {
        width = stream.readInt();
        height = stream.readInt();
        // Reading needs a current PdfcSession that has a store map, because fonts, images and
        // masks are resolved by key in that cache.
        final DocumentCache cache = PdfcSession.getSession().getStoreMap().get();
        graphics = new RenderCacheBufferedGraphics( cache );
        graphics.readFrom( stream );
    }

}
