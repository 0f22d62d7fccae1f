package com.inet.pdfc.thread;

import com.inet.annotations.InternalApi;
import com.inet.font.truetype.SessionFontFactoryCache;
import com.inet.id.GUID;
import com.inet.logging.LogID;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.generator.rendercache.DocumentCache;
import com.inet.pdfc.generator.rendercache.DocumentCacheWithImageReuse;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.generator.rendercache.SerializableImageCache;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.RunnableSession;
import com.inet.thread.SessionLocator;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A session for thread that works on PDF files.
 *
 * Threads may expand the session if the session is still the same with {@link RunnableSession#setThreadLocal()}.
 */
@InternalApi
public class PdfcSession extends BaseRunnableSession
{
    /**
     * The key to access the language of PDF "left" or to compare documents.
     */
    public static final String KEY_LANGUAGE_FIRST = "document.first.language";

    /**
     * The key to access the language of PDF "right" in a compare pair.
     */
    public static final String KEY_LANGUAGE_SECOND = "document.second.language";

    /**
     * The key to access the language of PDF "left" for OCR.
     */
    public static final String KEY_LANGUAGE_FIRST_OCR = "document.first.tess";

    /**
     * The key to access the language of PDF "right" for OCR.
     */
    public static final String KEY_LANGUAGE_SECOND_OCR = "document.second.tess";

    /**
     * The key to access the file of PDF "left" or to compare documents.
     */
    public static final String KEY_DOCUMENT_FILE_FIRST = "document.first.file";

    /**
     * The key to access the file of PDF "right" in a compare pair.
     */
    public static final String KEY_DOCUMENT_FILE_SECOND = "document.second.file";

    /**
     * For the key a value {@code true} say that OCR is used for one of the documents.
     */
    public static final String KEY_OCR_IN_USE = "ocr.active";

    static {
        // initiate the font cache
        try {
            new SessionFontFactoryCache();
        } catch (Throwable t) {
            // ignore...
        }
    }

    /**
     * Init this session without documents.
     * 
     * @param storeMapProvider provide the stored render information
     */
    private PdfcSession( @Nonnull Supplier<PdfcRenderCache> storeMapProvider )
    {
        this.storeMapProvider = storeMapProvider;
    }

    /**
     * Init this session with two documents.
     * 
     * @param storeMap the stored render information
     * @return the new session (not installed)
     */
    @Nonnull
    public static PdfcSession createSession( @Nonnull PdfcRenderCache storeMap )
    {
        PdfcSession session = createSession( () -> storeMap );
        // Fonts are registered lazily: the font cache calls registerFonts for this session only
        // when it needs them, so creating a session costs no font work.
        SessionFontFactoryCache.setOnDemandRegistration( session, session::registerFonts );
        return session;
    }

    /**
     * Init this session with a single document.
     * 
     * @param singleDocument the stored render information for one document
     * @return the new session (not installed)
     */
    @Nonnull
    public static PdfcSession createSession( @Nonnull DocumentCache singleDocument )
    {
        // The single document is wrapped in a PdfcRenderCache; getDocumentCache() without
        // arguments then returns it.
        return createSession( new PdfcRenderCache( singleDocument, true ) );
    }

    /**
     * Init this session without documents.
     * 
     * @param storeMapProvider provide the stored render information
     * @return the new session (not installed)
     */
    @Nonnull
    public static PdfcSession createSession( @Nonnull Supplier<PdfcRenderCache> storeMapProvider )
    {
        // When a PdfcSession is already installed in this thread, the new session is created with
        // a reset log ID so it does not inherit the current thread's ID; the previous ID is put
        // back afterwards, or cleared if there was none.
        if( SessionLocator.exists() && SessionLocator.getCurrent() instanceof PdfcSession ) {
            // create only new session object for another thread that works on this SessionLocator.
            // Setting the thread locals does not clear old threadlocals so do it manually
            PDFCCore.LOGGER_CORE.debug( "Created new session object in thread with existing session." );

            String logId = LogID.getID();
            try {
                LogID.reset();
                return new PdfcSession( storeMapProvider );
            } finally {
                if( logId != null ) {
                    LogID.setID( logId );
                } else {
                    LogID.reset();
                }
            }
        } else {
            return new PdfcSession( storeMapProvider );
        }
    }

    /**
     * @return the PdfcSession that is currently installed with {@link RunnableSession#setThreadLocal()}
     */
    @Nonnull
    public static PdfcSession getSession()
    {
        if( hasSession() ) {
            return (PdfcSession)SessionLocator.getCurrent();
        } else {
            throw new IllegalStateException( "Missing session in current thread" );
        }
    }

    @Override
    public void setThreadLocal()
    {
        super.setThreadLocal();
        // Double-checked start of the font cache, so it runs once per session object even when
        // several threads install the same session. The first check reads a non-volatile flag; the
        // second check, under the lock, decides.
        if( !fontsStarted ) {
            synchronized( this ) {
                if( !fontsStarted ) {
                    // Must run after super.setThreadLocal(), because it acts on the session that
                    // is current for this thread.
                    SessionFontFactoryCache.startForCurrentSession();
                    fontsStarted = true;
                }
            }
        }
    }

    /**
     * Check if there is a session that match PDFC
     * 
     * @return if there is a  {@link PdfcSession} in {@link SessionLocator#getCurrent()}
     * @see RunnableSession#setThreadLocal()
     */
    public static boolean hasSession()
    {
        return SessionLocator.exists() && SessionLocator.getCurrent() instanceof PdfcSession;
    }

    /**
     * Access the render cache of this session.
     * 
     * @return the storeMap
     */
    @Nonnull
    public PdfcRenderCache getStoreMap()
    {
        // Double-checked lazy creation; renderCache is volatile, so the supplier is called at most
        // once unless replaceStoreMap sets the cache first.
        if( renderCache == null ) {
            synchronized( this ) {
                if( renderCache == null ) {
                    renderCache = storeMapProvider.get();
                }
            }
        }
        return renderCache;
    }

    /**
     * Convenience method to get the first {@link DocumentCache} if there is only one document.
     * 
     * @return the only {@link DocumentCache}
     * @see #getStoreMap()
     */
    @Nonnull
    public DocumentCache getDocumentCache()
    {
        return getStoreMap().get();
    }

    /**
     * Get the {@link DocumentCache} for the left or right document.
     * 
     * @param left flag for left or right document
     * @return the {@link DocumentCache} for the left or right document
     * @see #getStoreMap()
     */
    @Nonnull
    public DocumentCache getDocumentCache( boolean left )
    {
        return getStoreMap().get( left );
    }

    /**
     * Get the {@link DocumentCache} for the current thread
     * 
     * @return the {@link DocumentCache} for the thread
     */
    @Nonnull
    public DocumentCache getCurrentDocument()
    {
        // documentThreadLocal is only set inside a DocumentScope, so this throws outside of one.
        if( documentThreadLocal == null ) {
            throw new IllegalStateException(
                "The document cache can only be used for threads that are assigned to a single document." );
        }
        DocumentCache documentCache = documentThreadLocal.get();
        if( documentCache == null ) {
            throw new IllegalStateException(
                "The document cache can only be used for threads that are assigned to a single document." );
        }
        return documentCache;
    }

    /**
     * Change the used {@link PdfcRenderCache} during a session.
     * Take care there may be {@link DocumentScope} that present an {@link DocumentCache} from the old cache.
     * 
     * @param storeMap the new cache
     */
    public void replaceStoreMap( @Nonnull PdfcRenderCache storeMap )
    {
        renderCache = storeMap;
        // The fonts of the new cache are not yet known, so the next registerFonts call must run
        // initFontMap again.
        resetFontRegistration();
    }

    /**
     * initialize the fonts of the render cache.
     */
    public void registerFonts()
    {
        if( fontsRegistered ) {
            return;
        }
        synchronized( registerLock ) {
            if( fontsRegistered ) {
                return;
            }
            try {
                // initFontMap runs with this session installed, even when the caller's thread
                // holds another session or none.
                run( () -> {
                    getStoreMap().initFontMap();
                    return null;
                } );
            } catch( RuntimeException e ) {
                // Unchecked exceptions pass through unchanged; a checked one can only come from
                // run, and is wrapped.
                throw e;
            } catch( Exception e ) {
                // should not happen
                throw new IllegalStateException( e );
            }
            // Set only after a successful init, so a failed attempt is retried on the next call.
            fontsRegistered = true;
        }
    }

    /**
     * Force to run {@link #registerFonts()} again
     */
    public void resetFontRegistration()
    {
        fontsRegistered = false;
    }

    @Override
    public String toString()
    {
        return "PDFC Session #" + System.identityHashCode( this );
    }

    /**
     * @return the memory size that all cache elements consume together
     */
    public long memorySize()
    {
        // Reports 0 when the cache was never created, instead of forcing it to be created just to
        // measure it.
        return renderCache != null ? renderCache.getMemorySize() : 0;
    }

    /**
     * @return the disk size that all swapped cache elements consume together
     */
    public long swapSize()
    {
        return renderCache != null ? renderCache.getSwapSize() : 0;
    }

    /**
     * @return the number of cached objects
     */
    public long objectHandles()
    {
        return renderCache != null ? renderCache.size() : 0;
    }

    /**
     * Get system properties of this session.
     * 
     * @return the session properties
     */
    @Nonnull
    public Properties getSessionProperties()
    {
        if( sessionProperties == null ) {
            synchronized( this ) {
                if( sessionProperties == null ) {
                    sessionProperties = new Properties();
                }
            }
        }
        return sessionProperties;
    }

    /**
     * @param sessionProperties the session properties
     */
    public void setSessionProperties( @Nullable Properties sessionProperties )
    {
        this.sessionProperties = sessionProperties != null ? sessionProperties : new Properties();
    }

    /**
     * Implements that fonts in this session are cleared.
     */
    public void cleanUp()
    {
        // When no session exists, a fresh BaseRunnableSession stands in, so the finally block
        // always has something to restore.
        RunnableSession currentSession = SessionLocator.exists() ? SessionLocator.getCurrent() : new BaseRunnableSession();
        if( currentSession != this ) {
            setThreadLocal();
        }
        try {
            // The cleanup acts on the session that is current, so this session is installed first
            // when another one is active.
            SessionFontFactoryCache.cleanupForCurrentSession();
            resetFontRegistration();
        } finally {
            if( currentSession != this ) {
                resetThreadLocal();
                currentSession.setThreadLocal();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Runs on the finalizer thread, so cleanUp temporarily installs this session on that
        // thread.
        cleanUp();
    }

    /**
     * @return the document cache of the current thread or null if the current session is not a PdfcSession
     */
    @Nullable
    public static SerializableImageCache getStoreMapFromSession()
    {
        if( SessionLocator.exists() && SessionLocator.getCurrent() instanceof PdfcSession ) {
            return ((PdfcSession)SessionLocator.getCurrent()).getCurrentDocument();
        } else {
            return null;
        }
    }

    /**
     * Execute this work with the current session of this object using {@link #setThreadLocal()} and {@link #resetThreadLocal()}.
     * 
     * @param work the work to run
     * @return the return value of work
     * @throws Exception any exception in work
     */
    public <T> T run( Callable<T> work ) throws Exception
    {
        RunnableSession currentSession = SessionLocator.exists() ? SessionLocator.getCurrent() : null;
        // When this session is already current, no install or reset is done, so nested calls leave
        // the outer installation in place.
        if( currentSession == this ) {
            return work.call();
        }
        setThreadLocal();
        try {
            return work.call();
        } finally {
            // Restores the caller's previous session. When there was none, the thread is left with
            // no session.
            resetThreadLocal();
            if( currentSession != null ) {
                currentSession.setThreadLocal();
            }
        }
    }

    /**
     * Create a new scope which {@link DocumentCache} belongs to the documents
     * 
     * @param left first (or only) or second document in a compare pair
     * @return the new scope
     */
    public DocumentScope createScope( boolean left )
    {
        return new DocumentScope( this, left, false );
    }

    /**
     * Create a new scope which {@link DocumentCache} belongs to the documents.
     * This cache store entries only temporarily.
     * 
     * @param left first (or only) or second document in a compare pair
     * @return the new scope
     */
    public TempDocumentScope createTempScope( boolean left )
    {
        return new TempDocumentScope( this, left );
    }

    /**
     * A scope which {@link DocumentCache} belongs to the documents
     */
    @InternalApi
    public static class DocumentScope implements AutoCloseable
    {

        private boolean ownsSession;

        private RunnableSession previousSession;

        private DocumentCache previousDocument;

        private PdfcSession session;

        @Nullable
        private GUID userID;

        private DocumentScope( PdfcSession session, boolean left, boolean temp )
        {
            // The previous document is saved so that nested scopes on one thread can be closed in
            // reverse order.
            previousDocument = session.documentThreadLocal.get();
            this.session = session;
            previousSession = SessionLocator.exists() ? SessionLocator.getCurrent() : new BaseRunnableSession();
            // previousSession is a RunnableSession and never this scope, so this branch always
            // runs.
            if( previousSession != this ) {
                // The scope owns the installation only if the thread had no session before, and
                // only then does close clear it again.
                ownsSession = !SessionLocator.exists();
                userID = UserManager.getInstance().getCurrentUserAccountID();
                session.setThreadLocal();
            }
            DocumentCache documentCache = session.getDocumentCache( left );
            if( temp ) {
                // A temporary scope wraps the shared cache, so the entries it adds are kept
                // separately.
                documentCache = new DocumentCacheWithImageReuse( documentCache );
            }
            session.documentThreadLocal.set( documentCache );
        }

        @Override
        public void close()
        {
            session.documentThreadLocal.set( previousDocument );
            // This compares with the session, not with the scope. When the same session was
            // already current, only the document is restored.
            if( previousSession == session ) {
                // no thread change
                return;
            }
            session.resetThreadLocal();
            previousSession.setThreadLocal();
            if( ownsSession ) {
                // Removes the BaseRunnableSession that stood in for "no session"; the user account
                // read on entry is then restored where possible.
                previousSession.resetThreadLocal();
                if( userID != null ) {
                    try {
                        UserManager.getInstance().setCurrentUserAccountID( userID );
                    } catch( IllegalStateException ex ) {
                        // just a try to reset the old user
                    }
                }
            }
        }

        /**
         * @return the cache for this scope
         */
        @Nonnull
        public DocumentCache getCache()
        {
            return session.getCurrentDocument();
        }
    }

    /**
     * Like {@link DocumentScope} with no shared cached objects.
     */
    @InternalApi
    public static class TempDocumentScope extends PdfcSession.DocumentScope
    {

        public TempDocumentScope( PdfcSession session, boolean left )
        {
            super( session, left, true );
        }

        @Override
        public @Nonnull DocumentCacheWithImageReuse getCache()
        {
            // The cast always holds, because the constructor passed temp=true and so the cache was
            // wrapped.
            return (DocumentCacheWithImageReuse)super.getCache();
        }

    }

    private volatile PdfcRenderCache renderCache;

    private volatile Properties sessionProperties;

    private boolean fontsStarted;

    private volatile boolean fontsRegistered;

    private final Object registerLock = new Object();

    @Nonnull
    private Supplier<PdfcRenderCache> storeMapProvider;

    // for the DocumentCache but just one per Thread
    private ThreadLocal<DocumentCache> documentThreadLocal = new ThreadLocal<>();
}
