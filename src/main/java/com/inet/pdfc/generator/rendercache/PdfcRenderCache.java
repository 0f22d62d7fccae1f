package com.inet.pdfc.generator.rendercache;

import com.inet.annotations.InternalApi;
import com.inet.cache.InetSerializable;
import com.inet.cache.MemoryStoreMap;
import com.inet.cache.PersistenceKey;
import com.inet.cache.PersistenceStoreMap;
import com.inet.cache.internal.AbstractMap;
import com.inet.font.truetype.SessionFontFactoryCache;
import com.inet.graphics.buffered.GraphicsFilter;
import com.inet.id.GUID;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.IProfile;
import com.inet.pdfc.error.PdfcErrorCode;
import com.inet.pdfc.error.PdfcException;
import com.inet.pdfc.model.Page;
import com.inet.pdfc.textselection.TextInfoImpl;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.pdfc.util.FilteredGraphics;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.RunnableSession;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Store information related to the rendering of two PDFs with a load/store function to reuse the render engine
 * used
 */
@InternalApi
public class PdfcRenderCache implements HardDiskPageImageCache
{

  @Nonnull
  private final AbstractMap<PersistenceKey, InetSerializable> resultStore;
  @Nonnull
  private final ImageComparisonCache imageComparison;
  @Nonnull
  private DocumentCache firstDocument; //NOSONAR
  @Nonnull
  private DocumentCache secondDocument; //NOSONAR

  /**
   * Null means the document is chosen per call from the current PdfcSession; it is only set by the
   * single-document constructor or carried over by copy.
   */
  private Boolean first;

  /**
   * Only the legacy store-map constructor sets this; putResult and putTextSelectionData then throw
   * IllegalStateException, and copies inherit the flag.
   */
  private boolean readOnly = false;

  /**
   * @return whether this cache is a read only cache
   */
  public boolean isReadOnly()
  {
    return readOnly;
  }

  /**
   * Storage provider for the document cache.
   *
   * @param firstDocumentStorage storage of the first document
   * @param secondDocumentStorage storage of the second document
   * @param resultStorage storage for the results
   */
  public record StorageProviders(@Nonnull DocumentCache.StorageProvider firstDocumentStorage,
                                 @Nonnull DocumentCache.StorageProvider secondDocumentStorage,
                                 @Nonnull DocumentCache.StorageProvider resultStorage) {

    public StorageProviders(boolean inMemory) {
      this(new DocumentCache.TempStorageProvider(inMemory), new DocumentCache.TempStorageProvider(inMemory), new DocumentCache.TempStorageProvider(inMemory));
    }

    public StorageProviders(String rootInPersistence)
    {
      // Each storage gets its own sub-root below the given root, so "cmp" yields "cmp/doc1",
      // "cmp/doc2" and "cmp/result".
      this(new DocumentCache.PersistenceStorageProvider(rootInPersistence + "/doc1"),
              new DocumentCache.PersistenceStorageProvider(rootInPersistence + "/doc2"),
              new DocumentCache.PersistenceStorageProvider(rootInPersistence + "/result"));
    }

    @Nonnull
    public DocumentCache.StorageProvider getFirstDocumentStorage()
    {
      return firstDocumentStorage;
    }

    @Nonnull
    public DocumentCache.StorageProvider getSecondDocumentStorage()
    {
      return secondDocumentStorage;
    }

    @Nonnull
    public DocumentCache.StorageProvider getResultStorage()
    {
      return resultStorage;
    }
  }

  /**
   * Create a temporary cache that is not held in memory only.
   */
  public PdfcRenderCache()
  {
    this(new StorageProviders(false));
  }

  /**
   * Create an in memory or disk cache.
   *
   * @param inMemory true for in memory cache
   */
  public PdfcRenderCache( boolean inMemory )
  {
    this(new StorageProviders(inMemory));
  }

  /**
   * Create an a persistence cache.
   *
   * @param rootInPersistence root in persistence
   */
  public PdfcRenderCache( @Nonnull String rootInPersistence )
  {
    this(new StorageProviders(rootInPersistence));
  }

  /**
   * Create an old cache
   *
   * @param storeMap the persistence store map
   * @deprecated only for backward compatibility
   */
  @SuppressWarnings("javadoc")
  @Deprecated
  public PdfcRenderCache( @Nonnull AbstractMap<PersistenceKey, InetSerializable> storeMap)
  {
    // Both documents and the results share this one map; the legacy key generators keep their
    // entries apart, and everything is set read only.
    resultStore = storeMap;
    imageComparison = new ImageComparisonCache(new MemoryStoreMap<>(0,false));
    this.firstDocument = new DocumentCache(
            DocumentCache.StorageProvider.unmanaged(key -> storeMap),
            true,
            new DocumentCache.LegacyKeyGenerator(true));
    this.secondDocument = new DocumentCache(
            DocumentCache.StorageProvider.unmanaged(key -> storeMap),
            false,
            new DocumentCache.LegacyKeyGenerator(false));
    this.firstDocument.setReadOnly();
    this.secondDocument.setReadOnly();
    this.imageComparison.setReadOnly();
    this.readOnly = true;
  }

  public PdfcRenderCache( @Nonnull StorageProviders storeProvider ) {
    this.firstDocument = new DocumentCache(storeProvider.getFirstDocumentStorage(), true);
    this.secondDocument = new DocumentCache(storeProvider.getSecondDocumentStorage(), false);
    this.resultStore = storeProvider.getResultStorage().createOrGetStoreMap( "result" );
    this.imageComparison = new ImageComparisonCache( storeProvider.getResultStorage().createOrGetStoreMap( "imagecomparison" ) );
  }

  /**
   * Create a cache with a single document cache.
   *
   * @param singleDocument the underline document cache
   * @param first true if this cache is first document
   */
  public PdfcRenderCache( @Nonnull DocumentCache singleDocument, boolean first )
  {
    this.firstDocument = singleDocument;
    // Both slots refer to the same instance, so the aggregate methods compare references to avoid
    // initialising, measuring or finalizing it twice.
    this.secondDocument = singleDocument;
    this.resultStore = new MemoryStoreMap<>(0, false);
    this.imageComparison = new ImageComparisonCache(new MemoryStoreMap<>(0,false));
    this.first = Boolean.valueOf(first);
  }

  private PdfcRenderCache( @Nonnull DocumentCache doc1, @Nonnull DocumentCache doc2, @Nonnull AbstractMap<PersistenceKey, InetSerializable> resultMap,  @Nonnull ImageComparisonCache imageComparison, Boolean first )
  {
    this.firstDocument = doc1;
    this.secondDocument = doc2;
    this.resultStore = resultMap;
    this.imageComparison = imageComparison;
    this.first = first;
  }

  /**
   * Create same cache
   *
   * @return cache
   */
  @Nonnull
  public PdfcRenderCache copy()
  {
    // Shallow copy: the stores and document caches are shared with this instance, so clearing one
    // copy clears the other.
    PdfcRenderCache pdfcRenderCache = new PdfcRenderCache(firstDocument, secondDocument, resultStore, imageComparison, first);
    pdfcRenderCache.readOnly = readOnly;
    return pdfcRenderCache;
  }

  /**
   * Create same cache with a new document
   *
   * @param singleDocument new document
   * @param setAsFirst true if document should be set as first
   * @return new cache
   */
  @Nonnull
  public PdfcRenderCache copy( @Nonnull DocumentCache singleDocument, boolean setAsFirst )
  {
    // Only the side selected by setAsFirst is replaced; the other document and all result stores
    // stay shared.
    DocumentCache doc1 = setAsFirst ? singleDocument : firstDocument;
    DocumentCache doc2 = setAsFirst ? secondDocument : singleDocument;
    PdfcRenderCache pdfcRenderCache = new PdfcRenderCache(doc1, doc2, resultStore, imageComparison, first);
    pdfcRenderCache.readOnly = readOnly;
    return pdfcRenderCache;
  }

  /**
   * @return an object that contains the image comparison cache.
   */
  @Nonnull
  public ImageComparisonCache getImageComparisonCache()
  {
    return imageComparison;
  }

  /**
   * Get the document cache according to the current session data.
   *
   * @return the document cache
   */
  @Nonnull
  public DocumentCache get()
  {
    Boolean firstDocument = this.first;
    // Without a fixed side the session decides; with no session either, the unboxing on the return
    // line throws a NullPointerException.
    if( firstDocument == null ) {
      PdfcSession session = PdfcSession.getSession();
      if(session != null) {
        return session.getCurrentDocument();
      }
    }
    return firstDocument.booleanValue() ? this.firstDocument : this.secondDocument;
  }

  /**
   * Get wanted documents.
   *
   * @param first true for first document
   * @return the document cache
   */
  @Nonnull
  public DocumentCache get( boolean first )
  {
    return first ? this.firstDocument : this.secondDocument;
  }

  /**
   * Test if entry is inMemory
   *
   * @param key Key of entry.
   * @return true if entity exist and is in memory, false otherwise.
   */
  public boolean isInMemory( Object key )
  {
    return ((AbstractMap)resultStore).getIfInMemeory( key ) != null;
  }

  /**
   * Init font map
   */
  public void initFontMap()
  {
    firstDocument.initFontMap();
    if( secondDocument != firstDocument )
    {
      secondDocument.initFontMap();
    }
  }

  @Override
  public boolean hasPage( boolean first, int pg )
  {
    return get( first ).hasPage( pg );
  }

  @Override
  public BufferedImage getPageImage( boolean first, int n, double resX, double resY )
  {
    return getPageImage( first, n, resX, resY, (GraphicsFilter)null );
  }

  public BufferedImage getPageImage( boolean first, int n, double resX, double resY, FilteredGraphics.FILTERTYPES filterType )
  {
    return getPageImage( first, n, resX, resY, FilteredGraphics.getGraphicsFilterForName( filterType ) );
  }

  public BufferedImage getPageImage( boolean first, int n, double resX, double resY, GraphicsFilter graphicFilter )
  {
    return runInSession( first, () -> get( first ).getPageImage( n, resX, resY, graphicFilter, true ) );
  }

  /**
   * Run the supplier inside a document scope. If the current thread has no PdfcSession, a temporary one is created
   * for this cache and removed afterwards.
   */
  private <T> T runInSession( boolean first, Supplier<T> r)
  {
    RunnableSession newSession = null;
    RunnableSession oldSession = PdfcSession.hasSession() ? PdfcSession.getSession() : null;
    GUID guid = null;
    // A session of another type, or none at all, is replaced for the duration of the call; the
    // prior session is not restored as is, a fresh BaseRunnableSession takes its place.
    if(!(oldSession instanceof PdfcSession))
    {
      oldSession = new BaseRunnableSession();
      newSession = PdfcSession.createSession( this );
      newSession.setThreadLocal();
      // Remembered before the supplier runs so the current user account can be reset in the
      // finally block.
      guid = UserManager.getInstance().getCurrentUserAccountID();
    }
    try( PdfcSession.DocumentScope scope = PdfcSession.getSession().createScope( first ) ){
      return r.get();
    } finally
    {
      // Thread state is only restored when this method installed the session, leaving an existing
      // PdfcSession untouched.
      if ( newSession != null )
      {
        newSession.resetThreadLocal();
        oldSession.setThreadLocal();
        UserManager.getInstance().setCurrentUserAccountID( guid );
      }
    }
  }

  @Override
  public void renderPage( boolean first, int n, double resX, Graphics2D g2 )
  {
    PdfcSession session = null;
    DocumentCache documentCache = get(first);
    if(PdfcSession.hasSession()) {
      session = PdfcSession.getSession();
    } else {
      // A session created here is not set as thread-local and is not reset afterwards, unlike in
      // runInSession.
      session = PdfcSession.createSession( documentCache );
    }
    try(PdfcSession.DocumentScope scope = session.createScope( first ))
    {
      documentCache.renderPage( n, resX, g2 );
    }
  }

  /**
   * Remove all Data from the render cache
   */
  @Override
  public void clear()
  {
    resultStore.clear();
    imageComparison.clear();
    firstDocument.clear();
    secondDocument.clear();
    // Font registrations belong to the session, so they are only released when the current session
    // is bound to this cache.
    if(PdfcSession.hasSession() && PdfcSession.getSession().getStoreMap() == this) {
      SessionFontFactoryCache.cleanupForCurrentSession();
      PdfcSession.getSession().resetFontRegistration();
    }
  }

  /**
   * Only results are cleared. The cached images are kept.
   */
  public void clearResult()
  {
    resultStore.clear();
  }

  /**
   * Remove all images that belong to the pdf document of the given version. The results are also removed. Since they might
   * contain references to the cleared document.
   *
   * @param first true for first document
   */
  public void clearDocument( boolean first )
  {
    // Results are dropped together with either document because they may refer to pages of the
    // cleared document.
    resultStore.clear();
    imageComparison.clear();
    if( first)
    {
      firstDocument.clear();
    }
    else
    {
      secondDocument.clear();
    }
    if(PdfcSession.hasSession() && PdfcSession.getSession().getStoreMap() == this) {
      SessionFontFactoryCache.cleanupForCurrentSession();
      PdfcSession.getSession().resetFontRegistration();
    }
  }

  @Override
  public RenderCacheBufferedGraphics getPageGraphics( int n, boolean first ) throws IOException
  {
    return get(first).getPageGraphics( n );
  }

  /**
   * Get internal content
   *
   * @param key used key
   * @return content or null, the class is as in the put method
   */
  @Override
  @SuppressWarnings("unchecked")
  public InetSerializable<?, ?> getResultContent( PersistenceKey key )
  {
    return resultStore.get( key );
  }

  /**
   * Put internal content
   *
   * @param key used key
   * @param content to be put
   */
  public void putResult( @Nonnull PersistenceKey key, @Nonnull InetSerializable<?, ?> content )
  {
    if( readOnly )
    {
      throw new IllegalStateException("Read only document created by version 25.10 or earlier cannot be modifed by this version. Create a new comparison instead.");
    }
    resultStore.put( key, content );
  }

  /**
   * Put a page into the cache of the given document.
   *
   * @param page the page
   * @param first true for the first document
   */
  public void putPage( @Nonnull Page page, boolean first )
  {
    get( first ).putPage( page );
  }

  /**
   * Get a Text Selection of a page.
   *
   * @param firstDocument true for the first document
   * @param page page for the text selection
   * @return when null, the page is not loaded for the textselection
   */
  @Override
  @Nullable
  public List<TextInfoImpl> getTextSelectionData( boolean firstDocument, int page )
  {
    PersistenceKey key = PersistenceKey.create( "textselection" + page + (firstDocument ? "f" : "s") );
    TextSelectionData textSelection = (TextSelectionData)resultStore.get( key );
    // The cast runs before the instanceof check, so an entry of another type throws
    // ClassCastException; the check only turns a missing entry into null.
    return textSelection instanceof TextSelectionData ? textSelection.getData() : null;
  }

  /**
   * put textSelectionData
   *
   * @param textSelectionData textSelectionData
   * @param firstDocument true for the first document, false for the second
   * @param page the page index
   */
  public void putTextSelectionData( @Nullable List<TextInfoImpl> textSelectionData, boolean firstDocument, int page )
  {
    if( readOnly )
    {
      throw new IllegalStateException("Read only document created by version 25.10 or earlier cannot be modifed by this version. Create a new comparison instead.");
    }
    PersistenceKey key = PersistenceKey.create( "textselection" + page + (firstDocument ? "f" : "s") );
    // Null is stored as an empty list, so a later read returns an empty list, not null, which
    // marks the page as loaded.
    TextSelectionData textSelection = new TextSelectionData( textSelectionData == null ? new ArrayList<>() : textSelectionData );
    resultStore.put( key, textSelection );
  }

  /**
   * Log that the font is was not found
   *
   * @param key key
   * @param value value
   */
  protected void logFontNotFound( PersistenceKey key, Object value )
  {
    String errorKey = "Illegal cache state, got '" + (value != null ? value.getClass().getName() : "null") + "' instead of java.awt.Font for key " + key.keyValue();
    PDFCCore.LOGGER_CORE.error( PdfcException.create( PdfcErrorCode.errorWhileReadingCache, errorKey ) );
  }

  public long getMemorySize()
  {
    // The second document only counts when it differs from the first, as in the single-document
    // case.
    return resultStore.getMemorySize() + imageComparison.getMemorySize() + firstDocument.getMemorySize() + (firstDocument != secondDocument ? secondDocument.getMemorySize() : 0L);
  }

  public long getSwapSize()
  {
    return resultStore.getSwapSize() + imageComparison.getSwapSize() + firstDocument.getSwapSize() + (firstDocument != secondDocument ? secondDocument.getSwapSize() : 0L);
  }

  public long size()
  {
    return resultStore.size() + imageComparison.size() + firstDocument.size() + (firstDocument != secondDocument ? secondDocument.size() : 0L);
  }

  /**
   * Swap all hold data.
   */
  public void swapAll() throws IOException
  {
    try
    {
      resultStore.swapAll();
      imageComparison.swapAll();
      firstDocument.swapAll();
      secondDocument.swapAll();
    }
    catch(IOException e)
    {
      // IOExceptions pass through unchanged; any other exception from the stores is wrapped so
      // callers only handle IOException.
      throw e;
    }
    catch(Exception e)
    {
      throw new IOException(e);
    }
  }

  /**
   * Clear all held information on a finalize
   *
   * @param clearMemory true only the memory is clean
   */
  public void clearForFinalize( boolean clearMemory )
  {
    // Results are kept when only memory is released, so they remain in the backing store.
    if(!clearMemory)
    {
      resultStore.clear();
    }
    imageComparison.clearForFinalize( clearMemory );
    firstDocument.clearForFinalize( clearMemory );
    if( firstDocument != secondDocument )
    {
      secondDocument.clearForFinalize( clearMemory );
    }
    // Only a persistence-backed result store holds a resource that must be closed here.
    if(resultStore instanceof PersistenceStoreMap) {
      resultStore.close();
    }
  }

  @Override
  public void renderPage( Object key, @Nonnull Graphics2D g2 )
  {
    DocumentCache cache = get();
    if (key instanceof PersistenceKey)
    {
      cache.renderPage( (PersistenceKey)key, g2 );
    }
    else
    {
      throw new IllegalArgumentException( "Not a persistence key: "+key );
    }
  }

  @Override
  public void renderPage( boolean first, Object key, @Nonnull Graphics2D g2 )
  {
    DocumentCache cache = get(first);
    if (key instanceof PersistenceKey)
    {
      cache.renderPage( (PersistenceKey)key, g2 );
    }
    else
    {
      throw new IllegalArgumentException( "Not a persistence key: "+key );
    }
  }

  /**
   * Set page mapping for documents
   *
   * @param profile the compare profile
   */
  public void setPageMapping( IProfile profile )
  {
    firstDocument.setPageMapping( profile, true );
    secondDocument.setPageMapping( profile, false );
  }
}
