/*
 * Lays a second cache over an existing document cache: new content is written to its own temporary
 * storage, while pages, page images, page keys and the page mapper come from the wrapped cache.
 * Reads look in both stores, in an order that differs per kind of data. A weak map from image
 * instance to key lets a picture already known to either store be referenced by its existing key
 * instead of being stored again; getImage fills this map for images taken from the wrapped cache,
 * so a later putImage of the same instance reuses the wrapped key. Whether writing is allowed is
 * reported through isReadOnly and set by setWritable.
 */
package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.InternalApi;
import com.inet.cache.InetSerializable;
import com.inet.cache.PersistenceKey;
import com.inet.cache.image.SerializableImage;
import com.inet.graphics.buffered.GraphicsFilter;
import com.inet.pdfc.model.MultiEnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.util.FilteredGraphics;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A special {@link DocumentCache} that delegates to an other document cache.<br>
 * The difference to a simple delegating cache is writing. This cache writes all stored objects to a
 * temporary storage. <br>
 * <b> Goal: reuse all the other caches</b>
 */
@InternalApi
public class DocumentCacheWithImageReuse extends DocumentCache
{

    /**
     * same keys to fetch an image from cache.
     */
    private WeakHashMap<Image, PersistenceKey> imageKeys = new WeakHashMap<>();

    /**
     * the cache to reuse images from
     */
    private DocumentCache delegate;

    /**
     * true if write operations are allowed<br>
     * default <code>false</code>
     */
    private boolean writable = false;

    /**
     * @param toWrap the cache to reuse
     */
    public DocumentCacheWithImageReuse( @Nonnull DocumentCache toWrap )
    {
        // Its own store is backed by a temporary storage provider, so whatever is written through
        // this wrapper lands there rather than in the wrapped cache.
        super( new TempStorageProvider( true ), true, false );
        this.delegate = toWrap;
    }

    /**
     * @param writable true if write operations are allowed
     */
    public void setWritable( boolean writable )
    {
        // isReadOnly reports the negation of this flag, so a new wrapper reads as read-only until
        // this is called with true.
        this.writable = writable;
    }

    @Override
    public boolean isReadOnly()
    {
        return !writable;
    }

    @Override
    public boolean isLegacyFormat()
    {
        return delegate.isLegacyFormat();
    }

    @Override
    public boolean isInMemory( Object key )
    {
        return delegate.isInMemory( key );
    }

    @Override
    public void initFontMap()
    {
        delegate.initFontMap();
    }

    @Override
    public @Nonnull PersistenceKey nextKey( CacheKeyGenerator.CONTENT_TYPE type )
    {
        // Prefixes the key value from the superclass, so a value of "x" becomes "wrappedx".
        return PersistenceKey.create( "wrapped" + super.nextKey( type ).keyValue() );
    }

    @Override
    protected void setLinearOnly()
    {
        // not necessary to set
    }

    /**
     * Page queries, page images, page rendering and page sizes are answered by the wrapped cache
     * alone.
     */
    @Override
    public boolean hasPage( int page )
    {
        return delegate.hasPage( page );
    }

    @Override
    public BufferedImage getPageImage( int pageIndex, double zoom, double dpi )
    {
        return delegate.getPageImage( pageIndex, zoom, dpi );
    }

    @Override
    public BufferedImage getPageImage( int pageIndex, double zoom, double dpi, FilteredGraphics.FILTERTYPES filterType )
    {
        return delegate.getPageImage( pageIndex, zoom, dpi, filterType );
    }

    @Override
    public BufferedImage getPageImage( int pageIndex, double zoom, double dpi, GraphicsFilter graphicsFilter,
                                       boolean isSearchTextSorted )
    {
        return delegate.getPageImage( pageIndex, zoom, dpi, graphicsFilter, isSearchTextSorted );
    }

    @Override
    public void renderPage( int pageIndex, double dpi, Graphics2D g2d )
    {
        delegate.renderPage( pageIndex, dpi, g2d );
    }

    @Override
    public @Nullable RenderCacheBufferedGraphics getPageGraphics( int pageIndex ) throws IOException
    {
        return delegate.getPageGraphics( pageIndex );
    }

    @Override
    public @Nullable Dimension getPageSize( int pageIndex ) throws IOException
    {
        return delegate.getPageSize( pageIndex );
    }

    @Override
    public InetSerializable<?, ?> getCacheContent( com.inet.cache.PersistenceKey key )
    {
        // The own temporary store is asked first; only when it has nothing for the key does the
        // wrapped cache answer, and null from both yields null.
        InetSerializable<?, ?> result = super.getCacheContent( key );
        if( result != null )
        {
            return result;
        }
        return delegate.getCacheContent( key );
    }

    @Override
    public void putPage( Page page )
    {
        new IllegalStateException( "Cannot write to cache in a page render cycle." );
    }

    @Override
    public PersistenceKey putImage( SerializableImage simg )
    {
        if( !writable )
        {
            new IllegalStateException( "Cannot write to cache in a page render cycle." );
        }
        BufferedImage bufferedImage = simg.getBufferedImage();
        if( bufferedImage != null )
        {
            // The lookup is by image instance. If the same BufferedImage was stored before, or was
            // read from the wrapped cache, its recorded key is set on the image and returned, so
            // the pixels are not stored a second time.
            PersistenceKey pk = imageKeys.get( bufferedImage );
            if( pk != null )
            {
                if( pk instanceof PersistenceKey )
                {
                    simg.setPersistenceKey( pk );
                }
                return pk;
            }
        }
        // A new image goes into the own temporary store and its key is remembered. Images without
        // a BufferedImage are never remembered, so each such put stores again.
        PersistenceKey key = super.putImage( simg );
        if( bufferedImage != null )
        {
            imageKeys.put( bufferedImage, key );
        }
        return key;
    }

    @Override
    public SerializableImage getImage( PersistenceKey key )
    {
        // Unlike getCacheContent, the wrapped cache is asked first here. Its key is recorded only
        // when the instance has none yet, so the first recorded key for an image stays in place.
        SerializableImage img = delegate.getImage( key );
        if( img != null )
        {
            BufferedImage bufferedImage = img.getBufferedImage();
            if( bufferedImage != null && !imageKeys.containsKey( bufferedImage ) )
            {
                imageKeys.put( bufferedImage, key );
            }
        }
        else
        {
            // Only images missing from the wrapped cache are looked up in the own store.
            img = super.getImage( key );
        }
        return img;
    }

    @Override
    public boolean hasFont( Font font )
    {
        return delegate.hasFont( font ) || super.hasFont( font );
    }

    @Override
    public PersistenceKey putFont( Font font, PersistenceKey uniqueKey )
    {
        // A font the wrapped cache already holds is put there again with a null key and the given
        // uniqueKey is not used; only fonts new to the wrapped cache are stored in the own store.
        if( delegate.hasFont( font ) )
        {
            return delegate.putFont( font, null );
        }
        return super.putFont( font, uniqueKey );
    }

    @Override
    public PersistenceKey getFontKey( @Nonnull Font font )
    {
        // The wrapped cache's key is preferred, matching putFont, which leaves fonts known to the
        // wrapped cache there.
        PersistenceKey pk = delegate.getFontKey( font );
        if( pk != null )
        {
            return pk;
        }
        return super.getFontKey( font );
    }

    @Override
    public Font getFont( PersistenceKey uniqueKey )
    {
        // A null result or the missing-font placeholder from the own store sends the lookup on to
        // the wrapped cache, whose answer is then returned as it stands.
        Font f = super.getFont( uniqueKey );
        if( f == null || f == REPLACEMENT_FOR_MISSING_FONTS )
        {
            f = delegate.getFont( uniqueKey );
        }
        return f;
    }

    @Override
    protected void logFontNotFound( PersistenceKey key, Object reason )
    {
        // we do not want any error messages here.
    }

    @Override
    public PersistenceKey putCustomPage( Page page )
    {
        if( !writable )
        {
            new IllegalStateException( "Cannot write to cache in a page render cycle." );
        }
        return super.putCustomPage( page );
    }

    @Override
    public PersistenceKey putData( PersistenceKey key, @Nonnull InetSerializable<?, ?> inetSerializable )
    {
        if( !writable )
        {
            new IllegalStateException( "Cannot write to cache in a page render cycle." );
        }
        return super.putData( key, inetSerializable );
    }

    @Override
    public SerializableImage getImageIfInMemory( com.inet.cache.PersistenceKey key )
    {
        // Only images already in memory are returned: the own store's first, then the wrapped
        // cache's.
        SerializableImage image = super.getImageIfInMemory( key );

        if( image == null )
        {
            image = delegate.getImageIfInMemory( key );
        }
        return image;
    }

    @Override
    public long getMemorySize()
    {
        // Memory, swap and entry counts add up both stores, so they cover the wrapped cache and
        // everything written through this wrapper.
        return delegate.getMemorySize() + super.getMemorySize();
    }

    @Override
    public long getSwapSize()
    {
        return delegate.getSwapSize() + super.getSwapSize();
    }

    @Override
    public long size()
    {
        return delegate.size() + super.size();
    }

    @Override
    public PersistenceKey getKeyForPage( boolean first, int pageIndex )
    {
        // Page keys come from the wrapped cache, so they address the pages it holds.
        return delegate.getKeyForPage( first, pageIndex );
    }

    @Override
    public void swapAll() throws IOException
    {
        // Only the wrapped cache is swapped; the own temporary store is left as it is.
        delegate.swapAll();
    }

    @Override
    public MultiEnumerationProgress.@Nonnull PageMapper getPageMapper()
    {
        return delegate.getPageMapper();
    }

}
