package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.cache.HardDiskStoreMap;
import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;
import com.inet.cache.MemoryStoreMap;
import com.inet.cache.PersistenceKey;
import com.inet.cache.PersistenceStoreMap;
import com.inet.cache.font.SerializableDerivedFont;
import com.inet.cache.font.SerializableDerivedFontData;
import com.inet.cache.font.SerializableGeneralFont;
import com.inet.cache.font.SerializableSystemFont;
import com.inet.cache.font.SystemFontSerializer;
import com.inet.cache.image.SerializableImage;
import com.inet.cache.internal.AbstractMap;
import com.inet.error.ErrorCode;
import com.inet.font.truetype.SessionFontFactoryCache;
import com.inet.graphics.buffered.GraphicsFilter;
import com.inet.lib.json.Bon;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.model.MultiEnumerationProgress;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.FilterUtils;
import com.inet.pdfc.util.FilteredGraphics;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * This cache contains the cached rendered pages. It is a thin wrapper around a map which stores data for the document.
 * Thus the cache keys are independent from the document and unique for one cache instance. This is important in order
 * to offer reliable data transfer between memory or hard disk.
 */
@InternalApi
public class DocumentCache implements SerializableImageCache
{
    /**
     * Key for document metadata.
     */
    @Nonnull
    public static final PersistenceKey KEY_META_DATA = PersistenceKey.create( "metadata" );

    /**
     * A replacement for missing fonts
     */
    public static final Font REPLACEMENT_FOR_MISSING_FONTS = new Font( Font.SANS_SERIF, Font.PLAIN, 12 );

    /**
     * We cannot give a compile time constant here in order to be able to enable the checks at runtime.
     */
    private static boolean duplicateKeyErrors = false;

    static
    {
        enableDuplicateKeyCheck();
    }

    @SuppressFBWarnings(value = "ASE_ASSERTION_WITH_SIDE_EFFECT", justification = "Enables exceptions for duplicate cache keys in developement mode. "
        + "Duplicate keys will by default cause no errors but may increase the size of the comparison.")
    private static void enableDuplicateKeyCheck()
    {
        // Only runs when assertions are enabled (-ea): the assignment is the assert expression, so
        // duplicate keys throw in storeContent during development but are only logged otherwise.
        assert duplicateKeyErrors = true;
    }

    /**
     * internal map
     */
    @Nonnull
    private final AbstractMap<PersistenceKey, InetSerializable> store;

    /**
     * Maps all fonts to their keys in the cache.
     */
    private Map<Font, PersistenceKey> fontKeys = new ConcurrentHashMap<>();

    /**
     * Flag if we need to reinit our font cache.
     */
    private volatile boolean fontMapStale = false;

    /**
     * The key generator to use
     */
    private CacheKeyGenerator keyGenerator;

    /**
     * If true then this cache will not accept any new entries. This exists for compatibility with document caches
     * created by versions before 25.11.
     */
    private boolean readOnly = false;

    /**
     * True if the document can be parsed or compared in a non linear way
     */
    private boolean nonLinearSupported = true;

    /**
     * The current page mapper.
     */
    @Nonnull
    private MultiEnumerationProgress.PageMapper pageMapper = new MultiEnumerationProgress.PageMapper( null );

    /**
     * The storage provider used.
     */
    @Nonnull
    private final StorageProvider storageProvider;

    /**
     * Flag if the session for this cache is already closed. This is updated in the final:
     * {@link #clearForFinalize(boolean)}
     */
    private boolean sessionClosed;

    /**
     * Creates a persistent hard disc cache.
     * 
     * @param first true if this is the first document
     */
    public DocumentCache( boolean first )
    {
        // The default uses one new hard disk map for every name, with no persistence.
        this( ( name ) -> (AbstractMap)new HardDiskStoreMap(), first );
    }

    /**
     * Create a cache with the provided storage.
     * 
     * @param mapProvider storage provider used to create the store map used for this cache.
     * @param first true if this is the first document
     */
    public DocumentCache( @Nonnull StorageProvider mapProvider, boolean first )
    {
        this( mapProvider, first, new KeyGen( first ) );
    }

    /**
     * Create a cache from persistence.
     * 
     * @param mapProvider storage provider used to create the store map used for this cache.
     * @param first true if this is the first document
     * @param keyGen the key generator which should be used by this cache
     */
    public DocumentCache( @Nonnull StorageProvider mapProvider, boolean first, @Nonnull CacheKeyGenerator keyGen )
    {
        this.storageProvider = new CachedStorageProvider( mapProvider );
        this.keyGenerator = keyGen;
        // The first and second documents use separate maps, so their keys never collide even when
        // the generators produce the same names.
        this.store = this.storageProvider.createOrGetStoreMap( "persistence_" + ( first ? "first" : "second" ) );
        if( !store.isEmpty() )
        {
            // we can only get fonts if fonts are in cache.
            fontMapStale = true;
            // initializing key cache
            keyGen.init( store.keySet() );
            // The marker outlives reopening, so a document that once needed linear parsing stays
            // linear.
            nonLinearSupported = !store.containsKey( PersistenceKey.create( "linearOnly" ) );
        }
    }

    /**
     * Create a cache from persistence.
     * 
     * @param mapProvider storage provider used to create the store map used for this cache.
     * @param first true if this is the first document
     * @param initFontMap whether the the font list should be loaded
     */
    public DocumentCache( @Nonnull StorageProvider mapProvider, boolean first, boolean initFontMap )
    {
        this.storageProvider = new CachedStorageProvider( mapProvider );
        this.keyGenerator = new KeyGen( first );
        this.store = this.storageProvider.createOrGetStoreMap( "persistence_" + ( first ? "first" : "second" ) );
        // Unlike the other constructor, the caller decides whether fonts are scanned, even when
        // the store is empty.
        this.fontMapStale = initFontMap;
        if( !store.isEmpty() )
        {
            // initializing key cache
            keyGenerator.init( store.keySet() );
            nonLinearSupported = !store.containsKey( PersistenceKey.create( "linearOnly" ) );
        }
    }

    /**
     * Sets this document cache read only. This is used for document caches created by versions before 25.11.
     */
    public void setReadOnly()
    {
        this.readOnly = true;
    }

    /**
     * Returns whether this document cache is read only. This is used for document caches created by versions before 25.11.
     *
     * @return returns if this cache is read only.
     */
    public boolean isReadOnly()
    {
        return readOnly;
    }

    /**
     * test if the object for given key is still in Memory and not swapped
     * 
     * @param key to test
     * @return true is in memory
     */
    public boolean isInMemory( Object key )
    {
        return ((AbstractMap)store).getIfInMemeory( key ) != null;
    }

    /**
     * Returns whether the document can be parsed or compared in a non linear way.
     *
     * @return true if non linear parsing is supported
     */
    public boolean isNonLinearParsingSupported()
    {
        return nonLinearSupported;
    }

    /**
     * Loads the font map if needed and registers all general fonts as temporary fonts.
     */
    public void initFontMap()
    {
        synchronized( fontKeys )
        {
            // An empty map is also reloaded, because a cache created with initFontMap false still
            // needs its fonts before they are handed on.
            if( fontMapStale || fontKeys.isEmpty() )
            {
                loadFontMapEntries();
            }

            // forward fonts to the global PDFC font cache
            for( Map.Entry<Font, PersistenceKey> mapEntry : fontKeys.entrySet() )
            {
                // General fonts in the map are used as they are; other entries are loaded from the
                // store by key, and only general fonts are registered as temporary fonts.
                InetSerializable font = mapEntry.getKey() instanceof SerializableGeneralFont
                    ? (InetSerializable)mapEntry.getKey()
                    : getCacheContent( mapEntry.getValue() );
                if( font instanceof SerializableGeneralFont )
                {
                    try
                    {
                        SerializableGeneralFont serializableGeneralFont = (SerializableGeneralFont)font;
                        SessionFontFactoryCache.addTempFont( serializableGeneralFont, serializableGeneralFont.getFontData() );
                    }
                    catch( IOException ex )
                    {
                        PDFCCore.LOGGER_CORE.error( PdfcException.create( PdfcErrorCode.errorWhileReadingCache,
                                                                          "Unable to cache font '" + ((Font)font).getName()
                                                                          + "' for export of document '" + getDocumentName() + "': " + ex.getMessage() ) );
                    }
                }
            }
        }
    }

    /**
     * Ensures that the font map is loaded.
     */
    private void ensureFontMapLoaded()
    {
        // Double-checked locking: the volatile flag avoids locking after loading, and the second
        // check under the lock stops a second thread from scanning again.
        if( fontMapStale )
        {
            synchronized( fontKeys )
            {
                if( fontMapStale )
                {
                    loadFontMapEntries();
                }
            }
        }
    }

    /**
     * Scans store map for font keys.
     */
    private void loadFontMapEntries()
    {
        // The flag is cleared before the scan, so a scan that fails partway is not repeated;
        // corrupt entries are logged and skipped.
        fontMapStale = false;
        for( PersistenceKey key : store.keySet() )
        {
            try
            {
                if( !isFontOrCustomKey( key.keyValue() ) )
                    continue; // byPassing huge amount of keys
                InetSerializable serializable = store.get( key );
                if( serializable instanceof Font )
                {
                    // we have to catch fonts here
                    fontKeys.put( (Font)serializable, key );
                }
                else if( serializable instanceof SerializableDerivedFontData )
                {
                    loadDerivedFont( key, (SerializableDerivedFontData)serializable );
                }
            }
            catch( RuntimeException ex )
            {
                PDFCCore.LOGGER_CORE.warn( "Found corrupt cache entry " + key.keyValue() );
                PDFCCore.LOGGER_CORE.debug( ex );
            }
        }
    }

    /**
     * Tests for a proper key for a font or a custom page.
     *
     * @param keyString string to test
     * @return true, if either a font key or custom key
     */
    private boolean isFontOrCustomKey( String keyString )
    {
        // Only font keys, "customfont" keys and all-digit keys can hold fonts; the check avoids
        // loading every page entry from the store, which may be on disk.
        return keyString != null && (keyString.startsWith( CacheKeyGenerator.CONTENT_TYPE.font.name() )
            || keyString.startsWith( "customfont" ) || keyString.matches( "\\d+" ));
    }

    /**
     * Get the next key.
     * 
     * @param type the document content type
     * @return the next key,not null
     */
    @Nonnull
    public PersistenceKey nextKey( @Nonnull CacheKeyGenerator.CONTENT_TYPE type )
    {
        // Font and image keys are sequence numbers, so the same content gets the same key only if
        // the document is parsed in the same order; such documents are marked linear.
        if( type == CacheKeyGenerator.CONTENT_TYPE.font || type == CacheKeyGenerator.CONTENT_TYPE.image )
        {
            setLinearOnly();
        }
        return keyGenerator.nextKey( type );
    }

    /**
     * Set the document to be able to be only parsed linear ({@link #isNonLinearParsingSupported()}.
     */
    protected void setLinearOnly()
    {
        // Runs once: the marker is written only on the first change, so storeContent does not
        // report it as a duplicate.
        if( !nonLinearSupported )
        {
            return;
        }
        if( PDFCCore.LOGGER_CORE.isDebug() )
        {
            String documentName = getDocumentName();
            PDFCCore.LOGGER_CORE.debug( "Document '" + documentName
                + "' can only be parsed linearly. This will notably slow down the re-comparison of this document." );
        }
        putData( PersistenceKey.create( "linearOnly" ), new LinearOnlyMarker() );
        this.nonLinearSupported = false;
    }

    /**
     * Gets the name of the document.
     *
     * @return the document name or &lt;unknown&gt; if it cannot be determined
     */
    @Nonnull
    private String getDocumentName()
    {
        InetSerializable<?, ?> metadataValue = getCacheContent( DocumentCache.KEY_META_DATA );
        String documentName = "<unknown>";
        if( metadataValue instanceof DocumentMetaData && ((DocumentMetaData)metadataValue).getName() != null )
        {
            documentName = ((DocumentMetaData)metadataValue).getName();
        }
        else if( Thread.currentThread().getName().startsWith( "PDF Reader " ) )
        {
            documentName = Thread.currentThread().getName().substring( "PDF Reader ".length() );
        }
        return documentName;
    }

    /**
     * Set a profile for this document. Is a profile set then pages that are hidden by the profile will not be accessible by
     * this document cache.
     * <p>
     * Note that you need to clear the document cache first when calling this method.
     * 
     * @param profile the profile to use
     * @param first true if this is the first document
     */
    public void setPageMapping( @Nullable IProfile profile, boolean first )
    {
        List pageRange = profile != null ? FilterUtils.getPageRange( profile, first ) : null;
        MultiEnumerationProgress.PageMapper newPageMapper = new MultiEnumerationProgress.PageMapper( pageRange );
        // A linear document's cached content depends on which pages were parsed; changing the
        // mapping clears both documents' render data and the image comparison cache, and the
        // marker keeps the document linear.
        if( !nonLinearSupported && !Objects.equals( newPageMapper, pageMapper ) )
        {
            // reset all stored images
            PdfcRenderCache renderCache = PdfcSession.getSession().getStoreMap();
            renderCache.clearDocument( first );
            renderCache.getImageComparisonCache().clear();

            // save that this cannot be reverted to be non linear
            putData( PersistenceKey.create( "linearOnly" ), new LinearOnlyMarker() );
        }
        pageMapper = newPageMapper;
    }

    /**
     * Test if this the cache of this instance contains the page for given profile.
     * 
     * @param documentPageIndex the page index in the document
     * @return true if the page can be added
     */
    public boolean hasPage( int documentPageIndex )
    {
        // The mapper throws IllegalArgumentException for pages outside the profile's range, and
        // this variant passes that on to the caller.
        documentPageIndex = pageMapper.mappedToOriginal( documentPageIndex );
        PersistenceKey pageKey = keyGenerator.getKeyForPage( documentPageIndex );
        return store.containsKey( pageKey );
    }

    /**
     * Test if this the cache of this instance contains the page for given profile.
     * 
     * @param pageIndex the page index
     * @param useMapping if the given index is already mapped to the underlying document
     * @return true if the page can be added
     */
    public boolean hasPage( int pageIndex, boolean useMapping )
    {
        if( useMapping )
        {
            try
            {
                pageIndex = pageMapper.mappedToOriginal( pageIndex );
            }
            catch( IllegalArgumentException e )
            {
                // legacy allowed this, but we should not
                return false;
            }
        }
        PersistenceKey pageKey = keyGenerator.getKeyForPage( pageIndex );
        return store.containsKey( pageKey );
    }

    /**
     * Test if the key bag contains the given key.
     * 
     * @param key the key
     * @return returns if the key is contained
     */
    public boolean hasKey( @Nonnull PersistenceKey key )
    {
        return store.containsKey( key );
    }

    /**
     * Get a page of this cache that is mapped to given profile.
     * 
     * @param documentPageIndex the page index of the page in the document
     * @param scaleX the horizontal scale factor of the image
     * @param scaleY the vertical scale factor of the image
     * @return the page or null
     */
    public BufferedImage getPageImage( int documentPageIndex, double scaleX, double scaleY )
    {
        return getPageImage( documentPageIndex, scaleX, scaleY, (GraphicsFilter)null, true );
    }

    /**
     * Get a page of this cache that is mapped to given profile.
     * 
     * @param documentPageIndex the page index of the page in the document
     * @param scaleX the horizontal scale factor of the image
     * @param scaleY the vertical scale factor of the image
     * @param filterType type of filter to apply or null
     * @return the page or null
     */
    public BufferedImage getPageImage( int documentPageIndex, double scaleX, double scaleY,
                                       FilteredGraphics.@Nullable FILTERTYPES filterType )
    {
        return getPageImage( documentPageIndex, scaleX, scaleY, FilteredGraphics.getGraphicsFilterForName( filterType ), true );
    }

    /**
     * Get a page of this cache that is mapped to given profile.
     * 
     * @param pageIndex the page index
     * @param scaleX the horizontal scale factor of the image
     * @param scaleY the vertical scale factor of the image
     * @param graphicFilter filter to apply or null
     * @param useMapping if the given index is already mapped to the underlying document
     * @return the page or null
     */
    public BufferedImage getPageImage( int pageIndex, double scaleX, double scaleY, @Nullable GraphicsFilter graphicFilter,
                                       boolean useMapping )
    {
        if( useMapping )
        {
            try
            {
                pageIndex = pageMapper.mappedToOriginal( pageIndex );
            }
            catch( IllegalArgumentException e )
            {
                // legacy allowed this, but we should not
                return null;
            }
        }
        PersistenceKey pageKey = keyGenerator.getKeyForPage( pageIndex );
        // Drawing may need a session, so one is created for this cache when the calling thread has
        // none.
        return runWithSession( () -> {
            InetSerializable<?, ?> result = store.get( pageKey );
            if( result instanceof RenderCacheBufferedGraphicsWithSize )
            {
                RenderCacheBufferedGraphicsWithSize rs = (RenderCacheBufferedGraphicsWithSize)result;
                // The image size is rounded up so fractional scaled sizes are not cut off; the
                // white fill sets the background before scaling is applied.
                BufferedImage image = new BufferedImage( (int)Math.ceil( scaleX * rs.getWidth() ),
                                                         (int)Math.ceil( scaleY * rs.getHeight() ), BufferedImage.TYPE_INT_RGB );
                Graphics2D graphics = (Graphics2D)image.getGraphics();
                graphics.clipRect( 0, 0, image.getWidth(), image.getHeight() );
                graphics.setColor( Color.WHITE );
                graphics.fillRect( 0, 0, image.getWidth(), image.getHeight() );
                graphics.scale( scaleX, scaleY );
                graphics.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
                graphics.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
                try
                {
                    RenderCacheBufferedGraphics g = rs.getGraphics();
                    g.setStoreMap( this );
                    // Drawing is done on a copy of the graphics so the state of the page graphics
                    // stays untouched; finally disposes the copy.
                    graphics = (Graphics2D)graphics.create();
                    if( graphicFilter == null )
                    {
                        g.drawTo( graphics );
                    }
                    else
                    {
                        g.drawTo( graphics, graphicFilter );
                    }
                }
                catch( RuntimeException ex )
                {
                    PDFCCore.LOGGER_CORE.error( PdfcException.create( PdfcErrorCode.errorWhileFetchingPage, ex ) );
                    return null;
                }
                finally
                {
                    graphics.dispose();
                }
                return image;
            }
            return null;
        } );
    }

    /**
     * Internal helper to draw the given cached page graphics.
     *
     * @param g the cache
     * @param d the graphics to paint in
     */
    private void drawCachedGraphics( @Nonnull RenderCacheBufferedGraphics g, @Nonnull Graphics2D d )
    {
        g.setStoreMap( this );
        g.drawTo( d );
    }

    /**
     * Render the given page from document index to the given graphics.
     * 
     * @param documentPageIndex the page index of the page in the document
     * @param zoomFactor the zoom factor
     * @param graphics the graphics to paint in
     */
    public void renderPage( int documentPageIndex, double zoomFactor, @Nonnull Graphics2D graphics )
    {
        try
        {
            documentPageIndex = pageMapper.mappedToOriginal( documentPageIndex );
        }
        catch( IllegalArgumentException e )
        {
            return;
        }
        graphics.scale( zoomFactor, zoomFactor );
        renderPage( keyGenerator.getKeyForPage( documentPageIndex ), graphics );
    }

    /**
     * Runs the supplier within a session, creating a temporary one for this cache if none exists.
     *
     * @param runnable the code to run
     * @return the result of the supplier
     */
    private <T> @Nullable T runWithSession( @Nonnull Supplier<T> runnable )
    {
        if( PdfcSession.hasSession() )
        {
            return runnable.get();
        }
        // The temporary session and scope are closed when the supplier returns.
        try( PdfcSession.DocumentScope scope = PdfcSession.createSession( this ).createScope( true ) )
        {
            return runnable.get();
        }
    }

    /**
     * Render the page to the given graphics.
     *
     * @param pageKey key to the page
     * @param graphics output
     */
    public void renderPage( PersistenceKey pageKey, @Nonnull Graphics2D graphics )
    {
        runWithSession( () -> {
            InetSerializable<?, ?> result = getCacheContent( pageKey );

            if( result instanceof RenderCacheBufferedGraphicsWithSize )
            {
                try
                {
                    drawCachedGraphics( ((RenderCacheBufferedGraphicsWithSize)result).getGraphics(), graphics );
                }
                catch( RuntimeException ex )
                {
                    PDFCCore.LOGGER_CORE.error( PdfcException.create( PdfcErrorCode.errorWhileFetchingPage, ex ) );
                }
            }
            else
            {
                PDFCCore.LOGGER_CORE.warn( PdfcException.create( PdfcErrorCode.errorWhileReadingCache,
                                                                 "Page '" + pageKey + "' will not be rendered since it is "
                                                                     + result ) );
            }
            return null;
        } );
    }

    /**
     * Clear the cache.
     */
    void clear()
    {
        storageProvider.closeOrClearAllMaps( true, false );
        keyGenerator.reset();
        synchronized( fontKeys )
        {
            fontKeys.clear();
        }
        fontMapStale = false;
    }

    /**
     * Get the current page mapping for this document.
     * 
     * @return the page mapper
     */
    @Nonnull
    public MultiEnumerationProgress.PageMapper getPageMapper()
    {
        return pageMapper;
    }

    /**
     * Get the graphics, only for thumbnail test.
     *
     * @param documentPageIndex the page index of the page in the document
     * @return the buffered graphic or null
     * @throws IOException if swapping sets in an error
     */
    @Nullable
    public RenderCacheBufferedGraphics getPageGraphics( int documentPageIndex ) throws IOException
    {
        try
        {
            documentPageIndex = pageMapper.mappedToOriginal( documentPageIndex );
        }
        catch( IllegalArgumentException e )
        {
            return null;
        }
        InetSerializable<?, ?> result = store.get( keyGenerator.getKeyForPage( documentPageIndex ) );
        if( result instanceof RenderCacheBufferedGraphicsWithSize )
        {
            return ((RenderCacheBufferedGraphicsWithSize)result).getGraphics();
        }
        return null;
    }

    /**
     * Get the page size if it was determined.
     * 
     * @param documentPageIndex the page index of the page in the document
     * @return the size
     * @throws IOException if there is an IO problem
     */
    @Nullable
    public Dimension getPageSize( int documentPageIndex ) throws IOException
    {
        try
        {
            documentPageIndex = pageMapper.mappedToOriginal( documentPageIndex );
        }
        catch( IllegalArgumentException e )
        {
            return null;
        }
        PersistenceKey pageKey = keyGenerator.getKeyForPage( documentPageIndex );
        // A page's size is stored under its page key plus "size", so the size can be read without
        // loading the recorded graphics; the page itself is the fallback.
        PersistenceKey key = PersistenceKey.create( pageKey.keyValue() + "size" );
        InetSerializable<?, ?> result = store.get( key );
        if( result instanceof PageSize )
        {
            return (PageSize)result;
        }
        result = store.get( pageKey );
        if( result instanceof RenderCacheBufferedGraphicsWithSize )
        {
            RenderCacheBufferedGraphicsWithSize rs = (RenderCacheBufferedGraphicsWithSize)result;
            return new Dimension( rs.getWidth(), rs.getHeight() );
        }
        return null;
    }

    /**
     * Get a copy of the key generator used by this instance so another import of the same document can be done on top of
     * this instance without any conflicts.
     * 
     * @return the copied key generator
     */
    @Nonnull
    public CacheKeyGenerator copyKeyGen()
    {
        return keyGenerator.createCopy();
    }

    /**
     * internal access method
     * 
     * @param key the cache key
     * @return the cached value
     */
    @Nullable
    public InetSerializable<?, ?> getCacheContent( PersistenceKey key )
    {
        return store.get( key );
    }

    /**
     * Get content for a filter.
     *
     * @param filterName unique name of the filter store
     * @param key unique key accepted by filter
     * @return content
     */
    @Nullable
    public InetSerializable<?, ?> getFilterContent( @Nonnull String filterName, @Nonnull PersistenceKey key )
    {
        AbstractMap<PersistenceKey, InetSerializable> store = storageProvider.createOrGetStoreMap( filterName );
        return store.get( key );
    }

    /**
     * Set the given filter content into the cache.
     *
     * @param filterName unique name of the filter store
     * @param key unique key accepted by filter
     * @param value to cache
     */
    public void putFilterData( @Nonnull String filterName, @Nonnull PersistenceKey key,
                               @Nonnull InetSerializable<?, ?> value )
    {
        if( readOnly )
        {
            // we cannot add data to this cache as it was created by version before 25.11 and cannot be safely translated
            // anymore.
            throw new IllegalStateException( "Read only document created by version 25.10 or earlier cannot be modified"
                + " by this version. Create a new comparison instead." );
        }
        AbstractMap<PersistenceKey, InetSerializable> store = storageProvider.createOrGetStoreMap( filterName );
        store.put( key, value );
    }

    /**
     * Remove all filter data for a certain filter key.
     * 
     * @param filterName unique name of the filter store
     */
    public void clearFilterData( @Nonnull String filterName )
    {
        if( storageProvider.removeMap( filterName ) )
        {
            if( PDFCCore.LOGGER_CORE.isDebug() )
            {
                String documentName = getDocumentName();
                PDFCCore.LOGGER_CORE.debug( "Cleared filter data of filter '" + filterName + "' of document '"
                    + documentName + "'" );
            }
        }
    }

    /**
     * Internal access method
     * 
     * @param page a page
     */
    public void putPage( @Nonnull Page page )
    {
        putPage( page, true );
    }

    /**
     * Internal access method
     *
     * @param page a page
     * @param useMapping if the given page is already mapped to the underlying document
     */
    public void putPage( @Nonnull Page page, boolean useMapping )
    {
        if( readOnly )
        {
            // we cannot add new pages to this cache as it was created by version before 25.11 and cannot be safely
            // translated
            // anymore.
            throw new IllegalStateException( "Read only document created by version 25.10 or earlier cannot be modified"
                + " by this version. Create a new comparison instead." );
        }
        int pageIndex = page.getPageIndex();
        if( useMapping )
        {
            pageIndex = pageMapper.mappedToOriginal( page.getPageIndex() );
        }
        cachePage( page, keyGenerator.getKeyForPage( pageIndex ) );
    }

    /**
     * Innternal access method.
     * 
     * @param totalPages number of pages in the document to compare
     */
    public void putFinsihedMarker( int totalPages )
    {
        if( readOnly )
        {
            // we cannot add new data to this cache as it was created by version before 25.11 and cannot be safely
            // translated anymore.
            throw new IllegalStateException( "Read only document created by version 25.10 or earlier cannot be modified"
                + " by this version. Create a new comparison instead." );
        }
        storeContent( PersistenceKey.create( "documentFinished" ), new FinishedMarker( totalPages ) );
    }

    /**
     * Check if the parsing for the document was finished.
     * 
     * @return true if the document was finished
     */
    public boolean isParsingFinished()
    {
        return store.containsKey( PersistenceKey.create( "documentFinished" ) );
    }

    /**
     * Test if this cache is a document cache created by version 25.10 or earlier.
     * 
     * @return true if this cache is a document cache created by version 25.10 or earlier
     */
    public boolean isLegacyFormat()
    {
        return keyGenerator instanceof LegacyKeyGenerator;
    }

    /**
     * Put a page into the cache.
     * 
     * @param page to be rendered
     * @param key the key to use
     */
    private void cachePage( @Nonnull Page page, @Nonnull PersistenceKey key )
    {
        Rectangle2D bounds = page.getBounds();
        Rectangle rect = new Rectangle( (int)Math.ceil( bounds.getWidth() ), (int)Math.ceil( bounds.getHeight() ) );

        RenderCacheBufferedGraphics g = new RenderCacheBufferedGraphics( this );

        // The page is recorded with rounded-up integer bounds, and resources are released after
        // rendering and before storing.
        page.renderPage( g, rect );
        page.releaseResources();
        // Both the graphics and the separate size entry are stored; getPageSize reads the size
        // entry first.
        storeContent( key, new RenderCacheBufferedGraphicsWithSize( g, rect.width, rect.height ) );
        storeContent( PersistenceKey.create( key.keyValue() + "size" ), new PageSize( rect.width, rect.height ) );
    }

    /**
     * Add an image into the cache.
     *
     * @param img to be stored
     * @return key for cached data
     */
    @Override
    @Nonnull
    public PersistenceKey putImage( @Nonnull SerializableImage img )
    {
        if( readOnly )
        {
            // we cannot add data to this cache as it was created by version before 25.11 and cannot be safely translated
            // anymore.
            throw new IllegalStateException( "Read only document created by version 25.10 or earlier cannot be modified"
                + " by this version. Create a new comparison instead." );
        }
        // Locking on the image keeps two threads from giving one image two keys.
        synchronized( img )
        {
            PersistenceKey key = img.getPersistenceKey();
            // An image that already has a key in this store is not stored again.
            if( key != null && store.containsKey( key ) )
            {
                return key;
            }
            if( key == null )
            {
                key = nextKey( CacheKeyGenerator.CONTENT_TYPE.image );
                setLinearOnly();
            }
            img.setPersistenceKey( key );
            storeContent( key, (InetSerializable<?, ?>)img );
            return key;
        }
    }

    /**
     * Access method for images.
     * 
     * @param key the key
     * @return the image or null
     */
    @Override
    public SerializableImage getImage( PersistenceKey key )
    {
        SerializableImage image = (SerializableImage)store.get( key );
        return image != null ? image.getPaintableInstance() : null;
    }

    /**
     * Tests whether the given font is already known to this cache.
     *
     * @param font the font to test
     * @return true if the font has a key in this cache
     */
    public boolean hasFont( @Nonnull Font font )
    {
        ensureFontMapLoaded();
        synchronized( fontKeys )
        {
            return fontKeys.containsKey( font );
        }
    }

    /**
     * Access method for font.
     * 
     * @param font the font to cache
     * @param optionalKey use a specific key
     * @return the fonts key
     */
    @Nonnull
    public PersistenceKey putFont( @Nonnull Font font, @Nullable PersistenceKey optionalKey )
    {
        if( readOnly )
        {
            // we cannot add data to this cache as it was created by version before 25.11 and cannot be safely translated
            // anymore.
            throw new IllegalStateException( "Read only document created by version 25.10 or earlier cannot be modified"
                + " by this version. Create a new comparison instead." );
        }
        synchronized( fontKeys )
        {
            ensureFontMapLoaded();

            // report a key that is already in use
            if( optionalKey != null && store.containsKey( optionalKey ) )
            {
                PDFCCore.LOGGER_CORE.debug( "Duplicate font " + font.getName() );
            }

            PersistenceKey fontKeyValue = fontKeys.get( font );
            if( fontKeyValue != null )
            {
                return fontKeyValue;
            }
            InetSerializable<?, ?> fontToStore;
            PersistenceKey fontKey;
            if( font instanceof SerializableDerivedFont )
            {
                SerializableDerivedFont derivedFont = (SerializableDerivedFont)font;
                SerializableDerivedFontData derivedFontData = derivedFont.getDerivedFontData();
                PersistenceKey baseKey = derivedFontData.getGeneralFontPersistenceKey();
                // A derived font is stored only as derived data that refers to its base font; the
                // base font is stored first under its own key so it can be loaded later.
                if( baseKey != null && !findLoadedFont( baseKey ).isPresent() )
                {
                    byte[] fontData = derivedFont.getGeneralFontData();
                    if( fontData != null )
                    {
                        try
                        {
                            SerializableGeneralFont general = new SerializableGeneralFont( fontData, baseKey );
                            fontKeys.put( general, baseKey );
                            storeContent( baseKey, general );
                        }
                        catch( FontFormatException | IOException ex )
                        {
                            String errorMessage = "Could not create instance of SerializableGeneralFont for key "
                                + baseKey.keyValue();
                            PDFCCore.LOGGER_CORE.error( PdfcException.create( PdfcErrorCode.errorWhileWritingCache, ex,
                                                                              errorMessage ) );
                        }
                    }
                }
                if( baseKey != null )
                {
                    // The key of a derived font comes from the base key, style, size and
                    // attributes, so it is stable across parse order and does not force linear
                    // parsing.
                    fontKey = PersistenceKey.create(
                                                     fontKeyWithSuffix( derivedFont,
                                                                        derivedFontData.getGeneralFontPersistenceKey().keyValue() ) );
                    optionalKey = fontKey;
                }
                else
                {
                    fontKey = nextKey( CacheKeyGenerator.CONTENT_TYPE.font );
                }
                fontToStore = derivedFontData;
            }
            else if( font instanceof SerializableGeneralFont )
            {
                fontKey = ((SerializableGeneralFont)font).getPersistenceKey();
                if( optionalKey != null && !optionalKey.equals( fontKey ) )
                {
                    PDFCCore.LOGGER_CORE.debug( "Inconsistent font keys for base font '" + font.getName() + "': " + fontKey
                        + " : " + optionalKey + " in document '" + getDocumentName() + "'" );
                }
                fontToStore = (SerializableGeneralFont)font;
            }
            else if( font instanceof SerializableSystemFont )
            {
                // get Key without creating the data
                fontKey = generateFontKey( font );
                optionalKey = fontKey;
                if( getCacheContent( fontKey ) instanceof Font )
                {
                    fontKeys.put( font, fontKey );
                    return fontKey;
                }
                fontToStore = (SerializableSystemFont)font;
            }
            else
            {
                if( font instanceof InetSerializable )
                {
                    // other serializable fonts get a generated key
                    fontKey = nextKey( CacheKeyGenerator.CONTENT_TYPE.font );
                    fontToStore = (InetSerializable<?, ?>)font;
                }
                else
                {
                    // Get Key without creating the data
                    fontKey = generateFontKey( font );
                    optionalKey = fontKey;
                    if( getCacheContent( fontKey ) instanceof Font )
                    {
                        fontKeys.put( font, fontKey );
                        return fontKey;
                    }
                    // being not one of the above...
                    fontToStore = new SerializableSystemFont( font );
                }
            }
            // A null key means a sequence key was used, so the document becomes linear; otherwise
            // the given or derived key wins.
            if( optionalKey == null )
            {
                setLinearOnly();
            }
            else
            {
                fontKey = optionalKey;
            }
            storeContent( fontKey, fontToStore );
            fontKeys.put( font, fontKey );
            return fontKey;
        }
    }

    /**
     * Builds a font key from the given base key, the font style, size and tracking/kerning attributes.
     *
     * @param font the font
     * @param superKey the base key
     * @return the key string
     */
    @Nonnull
    private static String fontKeyWithSuffix( @Nonnull Font font, @Nonnull String superKey )
    {
        // The float bits of the size in base 36 give an exact, compact key part; 12.0f has the
        // bits 0x41400000, so sizes that differ only by rounding still get distinct keys.
        String radix = Integer.toString( Float.floatToIntBits( font.getSize2D() ), 36 );

        StringBuilder keys = new StringBuilder( 100 );
        keys.append( superKey ).append( '_' );
        keys.append( font.getStyle() ).append( '_' );
        keys.append( radix );
        appendKerningAttributes( font, keys );
        return keys.toString();
    }

    private static boolean appendKerningAttributes( @Nonnull Font font, @Nonnull StringBuilder keys )
    {
        boolean modifiedKey = false;
        final Map<TextAttribute, ?> attributes = font.getAttributes();
        // append extended attributes based on changed attributes
        Object tracking = attributes.get( TextAttribute.TRACKING );
        if( tracking instanceof Number )
        {
            modifiedKey = true;
            // The tracking value is appended under "_k_" and kerning under "_t_"; both labels are
            // part of stored keys, so swapping them would break lookups in existing caches.
            keys.append( "_k_" ).append( Integer.toString( Float.floatToIntBits( ((Number)tracking).floatValue() ), 36 ) );
        }
        tracking = attributes.get( TextAttribute.KERNING );
        if( tracking instanceof Number )
        {
            modifiedKey = true;
            keys.append( "_t_" ).append( Integer.toString( Float.floatToIntBits( ((Number)tracking).floatValue() ), 36 ) );
        }
        return modifiedKey;
    }

    /**
     * Access method for font.
     * 
     * @param key of the font
     * @return a Font
     */
    public Font getFont( @Nonnull PersistenceKey key )
    {
        synchronized( fontKeys )
        {
            Optional<Font> font = findLoadedFont( key );
            if( font.isPresent() )
            {
                return font.get();
            }

            Object data = store.get( key );
            if( data instanceof SerializableDerivedFontData )
            {
                return loadDerivedFont( key, (SerializableDerivedFontData)data );
            }
            else if( data instanceof Font )
            {
                // reuse the instance
                fontKeys.put( (Font)data, key );
                return (Font)data;
            }

            logFontNotFound( key, data );
            return REPLACEMENT_FOR_MISSING_FONTS;
        }
    }

    /**
     * Access method for font keys.
     * 
     * @param font to search
     * @return key
     */
    @SuppressFBWarnings(value = "WEAK_MESSAGE_DIGEST_MD5", justification = "Not used for security, just as a cache key")
    @Nullable
    public PersistenceKey getFontKey( @Nonnull Font font )
    {
        // our serialized fonts should know their keys
        if( font instanceof SerializableGeneralFont )
        {
            PersistenceKey generalFontKey = ((SerializableGeneralFont)font).getPersistenceKey();
            if( generalFontKey != null )
            {
                return generalFontKey;
            }
        }

        ensureFontMapLoaded();

        PersistenceKey fontKeyValue = fontKeys.get( font );
        if( fontKeyValue != null )
        {
            return fontKeyValue;
        }

        if( font instanceof SerializableDerivedFont )
        {
            SerializableDerivedFont derivedFont = (SerializableDerivedFont)font;
            SerializableDerivedFontData derivedFontData = derivedFont.getDerivedFontData();
            return PersistenceKey.create( fontKeyWithSuffix( derivedFont,
                                                             derivedFontData.getGeneralFontPersistenceKey().keyValue() ) );
        }
        // Plain AWT fonts are stored on first lookup, so this getter can write to the cache and
        // throws on read-only caches.
        if( font.getClass() == Font.class )
        {
            // plain AWT font: store it and return its key
            return putFont( font, null );
        }

        String fontName = font.getName();
        // check for all fonts with a matching name, size and normalized attributes
        for( Map.Entry<Font, PersistenceKey> mapEntry : fontKeys.entrySet() )
        {
            Font mapedFont = mapEntry.getKey();
            if( fontName.equals( mapedFont.getName() ) && font.getSize() == mapedFont.getSize()
                && normalizeTextAttributes( mapedFont.getAttributes() ).equals( normalizeTextAttributes( font.getAttributes() ) ) )
            {
                return mapEntry.getValue();
            }
        }
        // not added yet
        return null;
    }

    /**
     * Create a key for a font.
     * 
     * @param font the font to create the key for
     * @return key
     */
    @Nonnull
    @SuppressFBWarnings(value = "WEAK_MESSAGE_DIGEST_MD5", justification = "MD5 is only used to create a key hash")
    public static PersistenceKey generateFontKey( @Nonnull Font font )
    {
        Map<TextAttribute, ?> attr = SystemFontSerializer.normalizeTextAttributes( font.getAttributes() );
        // Base64 of the font name, with padding removed, keeps spaces and symbols out of the key;
        // the name uses the platform charset here while the MD5 input below uses UTF-8.
        String superKey = fontKeyWithSuffix( font, Base64.getEncoder()
                                                       .encodeToString( font.getName().getBytes() )
                                                       .replace( "=", "" ) );
        // Without extra attributes the readable key is used as is; otherwise attribute names and
        // values are hashed into a 32 digit hex key.
        if( attr.isEmpty() )
        {
            return PersistenceKey.create( superKey );
        }
        try
        {
            StringBuilder keys = new StringBuilder();
            keys.append( superKey ).append( '_' );
            for( Map.Entry<String, TextAttribute> key : SystemFontSerializer.KEY_MAP.entrySet() )
            {
                Object value = attr.get( key.getValue() );
                if( value == null )
                {
                    continue;
                }
                keys.append( key.getKey() ).append( '_' ).append( value.toString() );
            }

            MessageDigest md = MessageDigest.getInstance( "MD5" );
            byte[] bytes = md.digest( keys.toString().getBytes( "UTF-8" ) );

            StringBuilder hexString = new StringBuilder();
            for( byte b : bytes )
            {
                // Each byte gives two lowercase hex digits, high nibble first; the mask drops the
                // sign bits that the shift carries over from negative bytes.
                hexString.append( Character.forDigit( ( b >> 4 ) & 0xF, 16 ) );
                hexString.append( Character.forDigit( ( b & 0xF ), 16 ) );
            }
            return PersistenceKey.create( hexString.toString() );
        }
        catch( Exception ex )
        {
            // fall back to the plain key
            return PersistenceKey.create( superKey );
        }
    }

    /**
     * Changes the map it is given. Kerning of 1 and tracking of 0 are removed so they match an
     * absent attribute, null values are removed, and size is removed because callers compare it
     * separately.
     */
    private @Nonnull Map<TextAttribute, ?> normalizeTextAttributes( Map<TextAttribute, ?> attr )
    {
        Object attrValue = attr.get( TextAttribute.KERNING );

        // Kerning 1.0 == null
        if( attrValue instanceof Number && Math.abs( ((Number)attrValue).floatValue() - 1f ) < 0.001 )
        {
            attr.remove( TextAttribute.KERNING );
        }
        attrValue = attr.get( TextAttribute.TRACKING );
        // tracking 0.0 == null
        if( attrValue instanceof Number && Math.abs( ((Number)attrValue).floatValue() ) < 0.001 )
        {
            attr.remove( TextAttribute.TRACKING );
        }
        for( Iterator<TextAttribute> iterator = attr.keySet().iterator(); iterator.hasNext(); )
        {
            TextAttribute key = iterator.next();
            if( attr.get( key ) == null )
            {
                iterator.remove();
            }
        }
        // the size is compared separately
        attr.remove( TextAttribute.SIZE );
        return attr;
    }

    /**
     * Access method for font.
     * 
     * @param fontName font name string
     * @return a Font
     */
    public @Nullable Font getFont( String fontName )
    {
        ensureFontMapLoaded();

        for( Map.Entry<Font, PersistenceKey> mapEntry : fontKeys.entrySet() )
        {
            if( fontName.equals( mapEntry.getKey().getFontName() ) )
            {
                return mapEntry.getKey();
            }
        }
        return null;
    }

    /**
     * Create the font not found log message.
     * 
     * @param key the key for which no font was found
     * @param data the serializable value found for the key
     */
    protected void logFontNotFound( PersistenceKey key, Object data )
    {
        String errorMessage = "Illegal cache state, got '" + (data != null ? data.getClass().getName() : "null")
            + "' instead of java.awt.Font for key " + key.keyValue() + " for document '" + getDocumentName() + "'";
        PDFCCore.LOGGER_CORE.error( PdfcException.create( PdfcErrorCode.errorWhileReadingCache, errorMessage ) );
    }

    /**
     * Creates a derived font with the given font data.
     * 
     * @param key of the font
     * @param data data to create the font
     * @return the font
     */
    private Font loadDerivedFont( PersistenceKey key, SerializableDerivedFontData data )
    {
        PersistenceKey baseKey = data.getGeneralFontPersistenceKey();
        SerializableGeneralFont baseFont;
        Optional<Font> foundFont = findLoadedFont( baseKey );
        if( foundFont.isPresent() && foundFont.get() instanceof SerializableGeneralFont )
        {
            baseFont = ((SerializableGeneralFont)foundFont.get());
        }
        else
        {
            InetSerializable<?, ?> fontValue = store.get( baseKey );
            if( !(fontValue instanceof SerializableGeneralFont) )
            {
                String errorMessage = "Illegal cache state, got '"
                    + (fontValue != null ? fontValue.getClass().getName() : "null")
                    + "' instead of SerializableGeneralFont for key " + baseKey.keyValue() + " for document '"
                    + getDocumentName() + "'";
                PDFCCore.LOGGER_CORE.error( PdfcException.create( PdfcErrorCode.errorWhileReadingCache, errorMessage ) );
                // map the broken base key to the replacement font so the error is not reported again for it
                fontKeys.put( REPLACEMENT_FOR_MISSING_FONTS, baseKey );
                Font derivedFont = REPLACEMENT_FOR_MISSING_FONTS.deriveFont( data.getFontAttributes() );
                fontKeys.put( derivedFont, key );
                return derivedFont;
            }
            baseFont = ((SerializableGeneralFont)fontValue);
            fontKeys.put( baseFont, baseKey );
        }
        SerializableDerivedFont derivedFont = baseFont.deriveSerializableFont( data.getFontAttributes() );
        fontKeys.put( derivedFont, key );
        return derivedFont;
    }

    /**
     * Loads the font from the internal caches.
     *
     * @param baseKey key of the font
     * @return the font
     */
    private Optional<Font> findLoadedFont( PersistenceKey baseKey )
    {
        // This is a linear scan of the font map by value; the first font whose key matches wins.
        return fontKeys.entrySet().stream().filter( e -> baseKey.equals( e.getValue() ) ).findFirst().map( Map.Entry::getKey );
    }

    /**
     * Add a custom page to the cache.
     * 
     * @param page the page
     * @return the key
     */
    public PersistenceKey putCustomPage( @Nonnull Page page )
    {
        if( readOnly )
        {
            // we cannot add data to this cache as it was created by version before 25.11 and cannot be safely translated
            // anymore.
            throw new IllegalStateException( "Read only document created by version 25.10 or earlier cannot be modified"
                + " by this version. Create a new comparison instead." );
        }
        return putCustomPage( page, nextKey( CacheKeyGenerator.CONTENT_TYPE.graphics ) );
    }

    /**
     * Add a custom page to the cache.
     * 
     * @param page the page
     * @param key the key
     * @return the key
     */
    public PersistenceKey putCustomPage( @Nonnull Page page, @Nonnull PersistenceKey key )
    {
        if( readOnly )
        {
            // we cannot add data to this cache as it was created by version before 25.11 and cannot be safely translated
            // anymore.
            throw new IllegalStateException( "Read only document created by version 25.10 or earlier cannot be modified"
                + " by this version. Create a new comparison instead." );
        }
        this.cachePage( page, key );
        return key;
    }

    /**
     * Store any data in the cache if the data implements {@link InetSerializable}.
     * 
     * @param optionalKey if you have already a key, otherwise it will be created for you.
     * @param data to store
     * @return the key used
     */
    public PersistenceKey putData( PersistenceKey optionalKey, @Nonnull InetSerializable<?, ?> data )
    {
        if( readOnly )
        {
            // we cannot add data to this cache as it was created by version before 25.11 and cannot be safely translated
            // anymore.
            throw new IllegalStateException( "Read only document created by version 25.10 or earlier cannot be modified"
                + " by this version. Create a new comparison instead." );
        }
        PersistenceKey key = optionalKey != null ? optionalKey : nextKey( CacheKeyGenerator.CONTENT_TYPE.any );
        storeContent( key, data );
        return key;
    }

    /**
     * Store any data in the cache if the data implements {@link InetSerializable}
     * 
     * @param key for data to store
     * @param data to store
     */
    private void storeContent( @Nonnull PersistenceKey key, @Nonnull InetSerializable<?, ?> data )
    {
        if( store.containsKey( key ) )
        {
            // With assertions on, any second write to a key throws; otherwise it is logged at
            // debug level and the value is replaced.
            if( duplicateKeyErrors )
            {
                throw new IllegalStateException( "Duplicate put for key " + key + " in document '" + getDocumentName()
                    + "'" );
            }
            PDFCCore.LOGGER_CORE.debug( "Duplicate put for key " + key + " in document '" + getDocumentName() + "'" );
        }
        // Writes are dropped silently after clearForFinalize, since the maps may already be
        // closed.
        if( sessionClosed )
        {
            if( PDFCCore.LOGGER_CORE.isDebug() )
            {
                PDFCCore.LOGGER_CORE.debug( "Cannot store " + key + " in document '" + getDocumentName()
                    + "' since the session is closed." );
            }
            return;
        }
        store.put( key, data );
    }

    /**
     * Test if the key is in memory.
     *
     * @param key lookup
     * @return image
     */
    @Override
    public SerializableImage getImageIfInMemory( PersistenceKey key )
    {
        return (SerializableImage)store.getIfInMemeory( key );
    }

    /**
     * internal method to report memory use
     * 
     * @return RAM bytes in use (approx)
     */
    public long getMemorySize()
    {
        return store.getMemorySize();
    }

    /**
     * internal method to report memory use
     * 
     * @return Swap bytes in use
     */
    public long getSwapSize()
    {
        return store.getSwapSize();
    }

    /**
     * get the count of stored object
     * 
     * @return real count
     */
    public long size()
    {
        return store.size();
    }

    /**
     * Get the key of the page with given index. The index is mapped to the document index by the current page
     * mapping. In case the mapping is changed between first and second call, the information in the cache
     * <b>will</b> become broken.
     * 
     * @param first not used
     * @param pageIndex the page index to get the key for
     * @return the key used to store the given page index
     */
    @Nonnull
    public PersistenceKey getKeyForPage( boolean first, int pageIndex )
    {
        // The first parameter is ignored; changing the mapping between storing and reading gives
        // different keys for the same index.
        pageIndex = pageMapper.mappedToOriginal( pageIndex );
        return keyGenerator.getKeyForPage( pageIndex );
    }

    /**
     * Swap all data to disc.
     * 
     * @throws IOException if swapping fails
     */
    public void swapAll() throws IOException
    {
        try
        {
            store.swapAll();
        }
        catch( IOException ex )
        {
            throw ex;
        }
        catch( Exception ex )
        {
            throw new IOException( ex );
        }
    }

    /**
     * Closes all maps and marks the session of this cache as closed.
     * 
     * @param swapFirst if true the cached data is kept, otherwise it is cleared before closing
     */
    void clearForFinalize( boolean swapFirst )
    {
        // swapFirst true keeps the data (no clear) and only closes the maps.
        storageProvider.closeOrClearAllMaps( !swapFirst, true );
        sessionClosed = true;
    }

    /**
     * Marker to indicate that a document was fully enumerated.
     */
    @JsonData
    public static final class FinishedMarker implements InetSerializable<FinishedMarker, FinishedMarkerSerializer>, Serializable
    {
        /**
         * A non-negative integer, the total number of resulting pages computed from the document.
         */
        private int totalPages;

        /**
         * Creates the marker.
         * 
         * @param totalPages number of pages in the document
         */
        public FinishedMarker( int totalPages )
        {
            this.totalPages = totalPages;
        }

        @Override
        public FinishedMarkerSerializer getSerializer()
        {
            return new FinishedMarkerSerializer();
        }
    }

    /**
     * Serializer for {@link FinishedMarker}.
     */
    @JsonData
    public static final class FinishedMarkerSerializer implements InetSerializer<FinishedMarker, FinishedMarkerSerializer>
    {

        @Override
        public void write( OutputStream out, FinishedMarker data ) throws IOException
        {
            ObjectOutputStream oout = new ObjectOutputStream( out );
            // A leading version byte is written before the fields; read skips it without checking.
            oout.writeByte( 1 );
            oout.writeInt( data.totalPages );
            oout.flush();
        }

        @Override
        public FinishedMarker read( InputStream in ) throws IOException
        {
            ObjectInputStream oin = new ObjectInputStream( in );
            oin.readByte(); // ignore
            return new FinishedMarker( oin.readInt() );
        }
    }

    /**
     * Add some document metadata.
     */
    @JsonData
    public static final class DocumentMetaData implements InetSerializable<DocumentMetaData, DocumentMetaDataSerializer>, Serializable
    {
        /** name of the document */
        private String name;

        /** size file in bytes of the document or the stream */
        private long size;

        /** last modified date of the document or the stream */
        private long lastModified;

        /**
         * Creates a new instance.
         *
         * @param name name of the document, e.g. mydocument.pdf
         * @param size file size of the document in bytes
         * @param lastModified timestamp of last modification of the document
         */
        public DocumentMetaData( @Nullable String name, long size, long lastModified )
        {
            this.name = name;
            this.size = size;
            this.lastModified = lastModified;
        }

        /**
         * Empty constructor for deserialization purposes.
         */
        public DocumentMetaData()
        {
            // this instance is actually filled by deserialization code
        }

        @Override
        public DocumentMetaDataSerializer getSerializer()
        {
            return new DocumentMetaDataSerializer();
        }

        /**
         * @return provided name
         */
        @Nullable
        public String getName()
        {
            return name;
        }

        /**
         * @return provided size in bytes
         */
        public long getSize()
        {
            return size;
        }

        /**
         * @return provided last modified date
         */
        public long getLastModified()
        {
            return lastModified;
        }
    }

    /**
     * Serializer for {@link DocumentMetaData}.
     */
    @JsonData
    public static final class DocumentMetaDataSerializer
        implements InetSerializer<DocumentMetaData, DocumentMetaDataSerializer>
    {

        @Override
        public void write( OutputStream out, DocumentMetaData data ) throws IOException
        {
            // A version byte is written before the data; read skips it with in.read.
            out.write( 1 );
            new Bon().toBinary( data, out );
        }

        @Override
        public DocumentMetaData read( InputStream in ) throws IOException
        {
            in.read(); // ignore
            return new Bon().fromBinary( in, DocumentMetaData.class );
        }
    }

    /**
     * Marker to indicate that a pages size.
     */
    @JsonData
    public static final class PageSize extends Dimension implements InetSerializable<PageSize, PageSizeSerializer>, Serializable
    {
        /**
         * Create instance.
         *
         * @param width of page
         * @param height of page
         */
        public PageSize( int width, int height )
        {
            this.width = width;
            this.height = height;
        }

        @Override
        public PageSizeSerializer getSerializer()
        {
            return new PageSizeSerializer();
        }
    }

    /**
     * Serializer for {@link PageSize}.
     */
    @JsonData
    public static final class PageSizeSerializer implements InetSerializer<PageSize, PageSizeSerializer>
    {

        @Override
        public void write( OutputStream out, PageSize data ) throws IOException
        {
            ObjectOutputStream oout = new ObjectOutputStream( out );
            oout.writeByte( 1 );
            oout.writeInt( data.width );
            oout.writeInt( data.height );
            oout.flush();
        }

        @Override
        public PageSize read( InputStream in ) throws IOException
        {
            ObjectInputStream oin = new ObjectInputStream( in );
            oin.readByte(); // ignore
            int width = oin.readInt();
            int height = oin.readInt();
            return new PageSize( width, height );
        }
    }

    /**
     * This generator generates keys of the form TYPEindex, e.g. font1 for the first font.
     */
    @InternalApi
    public static class KeyGen implements CacheKeyGenerator
    {
        /**
         * The reluctant prefix gives the shortest word part, so "image12" splits into "image" and
         * "12". Keys without a trailing number, such as "metadata", do not match and are skipped.
         */
        private static final Pattern keyPattern = Pattern.compile( "(\\w+?)(\\d+)" );

        private int[] counters = new int[CONTENT_TYPE.values().length];

        /**
         * Whether the comparison is the first document to compare
         */
        private boolean first;

        /**
         * Create a new generator.
         * 
         * @param first whether the comparison is the first document to compare
         */
        public KeyGen( boolean first )
        {
            this.first = first;
        }

        @Override
        public void init( Set<PersistenceKey> keys )
        {
            for( PersistenceKey key : keys )
            {
                Matcher m = keyPattern.matcher( key.keyValue() );
                if( !m.matches() )
                {
                    continue;
                }
                String first = m.group( 1 );
                if( first == null )
                {
                    continue;
                }
                CONTENT_TYPE contentType;
                try
                {
                    contentType = CONTENT_TYPE.valueOf( first );
                }
                catch( IllegalArgumentException ex )
                {
                    // a different counter
                    continue;
                }
                String index = m.group( 2 );
                if( index == null )
                {
                    continue;
                }
                try
                {
                    int count = Integer.parseInt( index );
                    // Math.max keeps the largest index seen per type, so keys from a reopened
                    // store are never handed out again regardless of iteration order.
                    counters[contentType.ordinal()] = Math.max( counters[contentType.ordinal()], count );
                }
                catch( NumberFormatException ex )
                {
                    // checked
                }
            }
        }

        @Override
        public synchronized @Nonnull PersistenceKey nextKey( CONTENT_TYPE type )
        {
            // Pre-increment, so the first key of each type gets index 1 (for example image1); init
            // leaves each counter at the highest index found, so the next key continues after it.
            int count = ++counters[type.ordinal()];
            return PersistenceKey.create( type.name() + String.valueOf( count ), Boolean.valueOf( first ) );
        }

        @Override
        public synchronized @Nonnull PersistenceKey peekKey( CONTENT_TYPE type )
        {
            int count = counters[type.ordinal()] + 1;
            return PersistenceKey.create( type.name() + String.valueOf( count ), Boolean.valueOf( first ) );
        }

        @Override
        public void reset()
        {
            Arrays.fill( counters, 0 );
        }

        @Override
        public boolean isFirst()
        {
            return first;
        }

        @Override
        public @Nonnull CacheKeyGenerator createCopy()
        {
            // The copy starts with zeroed counters; the new cache calls init with its stored keys
            // to resume numbering.
            return new KeyGen( first );
        }
    }

    /**
     * Key generator for document caches created by version 25.10 or earlier. Page keys have the form first{pageIndex}
     * or second{pageIndex}; no new keys can be created, so such caches are read only.
     */
    public static class LegacyKeyGenerator implements CacheKeyGenerator
    {
        /**
         * Whether the comparison is the first document to compare
         */
        private boolean first;

        /**
         * Creates a new generator.
         * 
         * @param first whether the comparison is the first document to compare
         */
        public LegacyKeyGenerator( boolean first )
        {
            this.first = first;
        }

        @Override
        public void init( Set<PersistenceKey> keyset )
        {
            // nothing to do here
        }

        @Override
        public @Nonnull PersistenceKey nextKey( CONTENT_TYPE type )
        {
            throw new IllegalStateException( "Read only document created by version 25.10 or earlier cannot be modified"
                + " by this version. Create a new comparison instead." );
        }

        @Override
        public @Nonnull PersistenceKey peekKey( CONTENT_TYPE type )
        {
            throw new IllegalStateException( "Read only document created by version 25.10 or earlier cannot be modified"
                + " by this version. Create a new comparison instead." );
        }

        @Override
        public void reset()
        {
            // nothing to do here
        }

        @Override
        public boolean isFirst()
        {
            return first;
        }

        @Override
        public @Nonnull PersistenceKey getKeyForPage( int pageIndex )
        {
            // the old key gen first{pageIndex} or second{pageIndex}
            return PersistenceKey.create( (first ? "first" : "second") + pageIndex, Boolean.valueOf( isFirst() ) );
        }

        @Override
        public @Nonnull CacheKeyGenerator createCopy()
        {
            return new LegacyKeyGenerator( first );
        }
    }

    /**
     * Entry to indicate that this document cache has once indicated that this document can only be parsed linear. Even
     * if some falsely indicate now non linear parsing, the cache will treat the document as linear and limit the amount
     * of parsers.
     */
    @JsonData
    public static final class LinearOnlyMarker implements InetSerializable<LinearOnlyMarker, LinearOnlyMarkerSerializer>, Serializable
    {
        public LinearOnlyMarker()
        {
            // nothing to do here
        }

        @Override
        public LinearOnlyMarkerSerializer getSerializer()
        {
            return new LinearOnlyMarkerSerializer();
        }
    }

    /**
     * Serializer for {@link LinearOnlyMarker}.
     */
    @JsonData
    public static final class LinearOnlyMarkerSerializer implements InetSerializer<LinearOnlyMarker, LinearOnlyMarkerSerializer>
    {
        @Override
        public void write( OutputStream out, LinearOnlyMarker data ) throws IOException
        {
            out.write( 1 ); // version byte
        }

        @Override
        public LinearOnlyMarker read( InputStream in ) throws IOException
        {
            in.read(); // ignore
            return new LinearOnlyMarker();
        }
    }

    /**
     * Interface to provide storage maps for the cache.
     */
    @FunctionalInterface
    @InternalApi
    public interface StorageProvider
    {
        /**
         * Create or get a store map for the given name. The name should be identified by the calling implementation.
         *
         * @param name the name of the store
         * @return store map
         */
        @Nonnull
        AbstractMap<PersistenceKey, InetSerializable> createOrGetStoreMap( String name );

        /**
         * Creates an unmanaged store provider that will retrieve the maps from the original provider.
         * <p>
         * Note: Only maps that are created by the given delegate here are marked unamanged. If the delegate manages maps,
         * it will still manage these! Make sure the delegate is unamanged as well in order to provide calls to
         * {@link #removeMap(String)}, {@link #closeOrClearAllMaps(boolean, boolean)}, to not have any effect.
         *
         * @param delegate the original provider
         * @return an unamanged version of the original provider
         */
        static @Nonnull StorageProvider unmanaged( @Nonnull StorageProvider delegate )
        {
            return new UnmanagedStorageProvider( delegate );
        }

        /**
         * Remove all cached contents from the given map.
         *
         * @param name the maps name
         * @return true, if the map was removed or false, if map was already empty or did not exists
         */
        default boolean removeMap( @Nonnull String name )
        {
            return false;
        }

        /**
         * Clear or close all maps.
         *
         * @param clear if true, all contents will be cleared
         * @param closed if true, all maps will be closed an all references will be removed.
         * @return true, if cleared of closed successfully
         */
        default boolean closeOrClearAllMaps( boolean clear, boolean closed )
        {
            return false;
        }
    }

    /**
     * {@link StorageProvider} implementation that does not close or clear maps. This means closeOrClearAllMaps has no
     * effect and removeMap always returns false.
     */
    private static final class UnmanagedStorageProvider implements StorageProvider
    {
        /**
         * the delegate to retrieve the maps from
         */
        @Nonnull
        private final StorageProvider delegate;

        /**
         * Creates an unmanaged provider
         *
         * @param delegate the original provider
         */
        private UnmanagedStorageProvider( @Nonnull StorageProvider delegate )
        {
            this.delegate = delegate;
        }

        @Override
        public @Nonnull AbstractMap<PersistenceKey, InetSerializable> createOrGetStoreMap( String name )
        {
            return delegate.createOrGetStoreMap( name );
        }

        /**
         * Returns true so a wrapping CachedStorageProvider treats the request as handled and does
         * not close the maps itself.
         */
        @Override
        public boolean closeOrClearAllMaps( boolean clear, boolean closed )
        {
            // do not close or clear our underlying maps
            return true;
        }
    }

    /**
     * {@link StorageProvider} that caches the maps of its delegate by name.
     */
    private static final class CachedStorageProvider implements StorageProvider
    {
        /**
         * the delegate to retrieve the maps from
         */
        @Nonnull
        private final StorageProvider delegate;

        /**
         * list of all maps from the delegate
         */
        private final Map<String, AbstractMap<PersistenceKey, InetSerializable>> cachedMaps = new HashMap<>();

        /**
         * Creates a cached provider
         *
         * @param delegate the original provider
         */
        private CachedStorageProvider( @Nonnull StorageProvider delegate )
        {
            this.delegate = delegate;
        }

        @Override
        public synchronized @Nonnull AbstractMap<PersistenceKey, InetSerializable> createOrGetStoreMap( String name )
        {
            AbstractMap<PersistenceKey, InetSerializable> map = cachedMaps.get( name );
            if( map != null )
            {
                return map;
            }
            map = delegate.createOrGetStoreMap( name );
            cachedMaps.put( name, map );
            return map;
        }

        @Override
        public synchronized boolean removeMap( @Nonnull String name )
        {
            if( delegate.removeMap( name ) )
            {
                cachedMaps.remove( name ); // it might not contain the values
                return true;
            }
            // An unmanaged delegate owns its maps, so the wrapper must not clear them itself.
            if( delegate instanceof UnmanagedStorageProvider )
            {
                return false;
            }
            AbstractMap<PersistenceKey, InetSerializable> map = cachedMaps.remove( name );
            // The same map instance may be cached under another name; it is cleared and closed
            // only when no other name uses it.
            if( map != null && !containsCachedMap( map ) )
            {
                // the map is not used elsewhere, so we can clear it
                map.clear();
                map.close();
                return true;
            }
            return false;
        }

        @Override
        public synchronized boolean closeOrClearAllMaps( boolean clear, boolean closed )
        {
            if( delegate.closeOrClearAllMaps( clear, closed ) )
            {
                if( closed )
                {
                    cachedMaps.clear();
                }
                return true;
            }

            // The identity set stops a map shared under several names from being cleared or closed
            // twice.
            Set<AbstractMap> set = Collections.newSetFromMap( new IdentityHashMap<>() );
            set.addAll( cachedMaps.values() );
            set.forEach( map -> {
                if( clear )
                {
                    map.clear();
                }
                if( closed )
                {
                    map.close();
                }
            } );
            if( closed )
            {
                // by definition this is now useless
                cachedMaps.clear();
            }
            return true;
        }

        /**
         * Returns whether the given map is still used by another name.
         *
         * @param map instance to test
         * @return true if the same instance of the given map is still present.
         */
        private boolean containsCachedMap( @Nonnull AbstractMap<PersistenceKey, InetSerializable> map )
        {
            return cachedMaps.values().stream().anyMatch( exists -> exists == map );
        }
    }

    /**
     * {@link StorageProvider} implementation for all comparisons that do not need persistence.
     */
    @InternalApi
    public static class TempStorageProvider implements StorageProvider
    {
        private boolean inMemory;

        private Map<String, AbstractMap<PersistenceKey, InetSerializable>> storeMaps = new HashMap<>();

        /**
         * @param inMemory true to use only in memory cache, false to also swap stuff to disk
         */
        public TempStorageProvider( boolean inMemory )
        {
            this.inMemory = inMemory;
        }

        @Override
        public synchronized @Nonnull AbstractMap<PersistenceKey, InetSerializable> createOrGetStoreMap( String name )
        {
            AbstractMap<PersistenceKey, InetSerializable> map = storeMaps.get( name );
            if( map != null )
            {
                return map;
            }
            // The in-memory map is given a limit of 0 and the flag true.
            map = inMemory ? new MemoryStoreMap( 0, true ) : (AbstractMap)new HardDiskStoreMap();
            storeMaps.put( name, map );
            return map;
        }

        @Override
        public synchronized boolean removeMap( @Nonnull String name )
        {
            AbstractMap<PersistenceKey, InetSerializable> map = storeMaps.get( name );
            if( map == null )
            {
                return false;
            }
            map.clear();
            map.close();
            return storeMaps.remove( name ) != null;
        }

        @Override
        public synchronized boolean closeOrClearAllMaps( boolean clear, boolean closed )
        {
            storeMaps.values().forEach( map -> {
                if( clear )
                {
                    map.clear();
                }
                if( closed )
                {
                    map.close();
                }
            } );

            if( closed )
            {
                storeMaps.clear();
            }
            return true;
        }
    }

    /**
     * {@link StorageProvider} implementation that uses the {@link Persistence}s to store all maps.
     */
    @InternalApi
    public static class PersistenceStorageProvider implements StorageProvider
    {
        private Map<String, AbstractMap<PersistenceKey, InetSerializable>> storeMaps = new HashMap<>();

        @Nonnull
        private String rootFolder;

        /**
         * @param rootFolder folder where all stores will be created in
         */
        public PersistenceStorageProvider( @Nonnull String rootFolder )
        {
            this.rootFolder = rootFolder;
        }

        @Override
        public synchronized @Nonnull AbstractMap<PersistenceKey, InetSerializable> createOrGetStoreMap( String name )
        {
            AbstractMap<PersistenceKey, InetSerializable> map = storeMaps.get( name );
            if( map != null )
            {
                return map;
            }
            try
            {
                map = new PersistenceStoreMap( rootFolder + "/" + name );
            }
            catch( IOException e )
            {
                // throwAny rethrows the IOException without declaring it; the return exists only
                // to satisfy the compiler.
                ErrorCode.throwAny( e );
                return null;
            }
            storeMaps.put( name, map );
            return map;
        }

        @Override
        public synchronized boolean removeMap( @Nonnull String name )
        {
            AbstractMap<PersistenceKey, InetSerializable> map = storeMaps.get( name );
            if( map == null )
            {
                return false;
            }
            map.clear();
            map.close();
            storeMaps.remove( name );
            PersistenceEntry entry = Persistence.getInstance().resolve( rootFolder + "/" + name );
            if( entry.exists() )
            {
                entry.deleteTree();
            }
            return true;
        }

        @Override
        public synchronized boolean closeOrClearAllMaps( boolean clear, boolean closed )
        {
            if( clear )
            {
                if( closed )
                {
                    storeMaps.values().forEach( map -> {
                        map.close();
                        map.clear();
                    } );
                    storeMaps.clear();

                    // A full clear and close also deletes every child folder under the root,
                    // including stores this provider never opened.
                    List<PersistenceEntry> entries = Persistence.getInstance().resolve( rootFolder ).getChildren();
                    if( entries != null )
                    {
                        entries.forEach( e -> e.deleteTree() );
                    }
                }
                else
                {
                    storeMaps.values().forEach( map -> {
                        map.clear();
                    } );
                }
            }
            else if( closed )
            {
                storeMaps.values().forEach( map -> {

                    map.close();
                } );
                storeMaps.clear();
            }
            return true;
        }
    }
}
