/*
 * Keeps one comparison as entries of a persistence folder: the two documents or their URLs,
 * properties entries for meta data, profile, settings, publishing and state, the serialized
 * result, the render cache and JPEG previews. The constructor reads the meta and state entries
 * back, and a document or profile change goes through resetResult, which deletes the result and
 * render cache and sets the state to idle. comparePersistence builds a live ResultModel, feeds
 * every chunk of the CompareRunner into it and into dispatch, and stores the result once it
 * finishes. The future in finished links a running comparison to execute, and every change is
 * announced to the local observers, then to the factory's global observers.
 */
package com.inet.pdfc.server.persistence;

import com.inet.error.ErrorCode;
import com.inet.id.GUID;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.config.DefaultProfile;
import com.inet.pdfc.config.DefaultSetting;
import com.inet.pdfc.config.PdfSource;
import com.inet.pdfc.config.PersistencePdfSource;
import com.inet.pdfc.config.Settings;
import com.inet.pdfc.config.SettingsControl;
import com.inet.pdfc.error.ExceptionData;
import com.inet.pdfc.error.ExceptionDataFactory;
import com.inet.pdfc.generator.message.Chunk;
import com.inet.pdfc.generator.message.ErrorData;
import com.inet.pdfc.generator.message.InfoData;
import com.inet.pdfc.generator.message.PageData;
import com.inet.pdfc.generator.message.PageFilterDone;
import com.inet.pdfc.generator.message.PartialDiffs;
import com.inet.pdfc.generator.message.ProgressState;
import com.inet.pdfc.generator.message.State;
import com.inet.pdfc.generator.model.DiffGroup;
import com.inet.pdfc.generator.model.Modification;
import com.inet.pdfc.generator.rendercache.PageImageCache;
import com.inet.pdfc.generator.rendercache.PdfcRenderCache;
import com.inet.pdfc.pagegraphics.PageGraphicsData;
import com.inet.pdfc.plugin.interfaces.CompareRunner;
import com.inet.pdfc.plugin.persistence.CompareState;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;
import com.inet.pdfc.plugin.persistence.PersistenceObserver.EventType;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.plugin.persistence.UserState;
import com.inet.pdfc.presenter.BasePresenter;
import com.inet.pdfc.results.ResultModel;
import com.inet.pdfc.results.ResultModelData;
import com.inet.pdfc.results.ResultModelUpdater;
import com.inet.pdfc.results.ResultPage;
import com.inet.pdfc.results.filter.ResultFilter;
import com.inet.pdfc.thread.PdfcSession;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.RandomAccessRead;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SuggestedValue;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;

/**
 * A comparison stored in the {@link com.inet.persistence.Persistence} under a folder named by its GUID: the
 * documents ("document1", "document2"), the meta properties ("meta"), the profile ("profile"), the settings
 * ("settings"), the publishing ("publishing"), the state ("state"), the result ("result"), the render cache of its pages
 * ("rendercache") and the previews.
 */
public class FileComparePersistence extends ComparePersistence
{
    /**
     * Each of these names is a child entry of the comparison folder, resolved on every access
     * through folder.resolve.
     */
    private static final String META = "meta";

    private static final String PROFILE = "profile";

    private static final String SETTINGS = "settings";

    private static final String PUBLISHING = "publishing";

    private static final String STATE = "state";

    private static final String RESULT = "result";

    private static final String RENDER_CACHE = "rendercache";

    /**
     * The factory is used for the quota check, the global observers and the text search of this
     * comparison.
     */
    private final FileComparePersistenceFactory factory;

    private final GUID guid;

    /**
     * The root entry of the comparison; all data lives in its children, and getTotalSize sums only
     * these direct children.
     */
    private final PersistenceEntry folder;

    /**
     * The in-memory copy of the "meta" entry; writers lock on it and save the whole set after each
     * change, so the entry always matches the map.
     */
    private final Properties meta = new Properties();

    /**
     * A copy-on-write list lets notifyObservers remove invalid observers while it iterates, and
     * lets events be sent from the comparison threads.
     */
    private final List<PersistenceObserver> observers = new CopyOnWriteArrayList<>();

    /**
     * The sessions looking at this comparison, kept only in memory and updated by
     * notifyUserAccess.
     */
    private final List<UserSession> viewers = new CopyOnWriteArrayList<>();

    /**
     * Index 0 holds the password of the first document, index 1 that of the second. They are never
     * saved, and documentChanged clears the side's entry.
     */
    private final char[][] passwords = new char[2][];

    /**
     * Per side, index 0 first and index 1 second; while a flag is set, getPageImage returns null
     * for that side.
     */
    private final boolean[] renderingBlocked = new boolean[2];

    /**
     * The current state; it is replaced only through setState, which also saves it, except in the
     * constructor.
     */
    private volatile CompareState state = new CompareState( State.IDLE, 0, 0, null );

    /**
     * The loaded or running result, or null; read without a lock and filled lazily by getResult
     * under the lock on this.
     */
    private volatile ResultModel result;

    /**
     * The runner of the comparison in progress; the completion handler in comparePersistence sets
     * it back to null, and cancel needs it.
     */
    private volatile CompareRunner runner;

    /**
     * Guarded by the lock on this. It is completed when a comparison ends and replaced by
     * resetResult only once it is done, so waiting callers keep the future that the next run
     * completes.
     */
    private CompletableFuture<ResultModel> finished;

    /**
     * Create the comparison of a folder; the stored data is read.
     *
     * @param factory the factory that notifies the global observers
     * @param guid the id of the comparison
     * @param folder the folder of the comparison
     */
    FileComparePersistence( @Nonnull FileComparePersistenceFactory factory, @Nonnull GUID guid, @Nonnull PersistenceEntry folder )
    {
        this.factory = factory;
        this.guid = guid;
        this.folder = folder;
        // A missing meta entry leaves meta empty, so every document and tag lookup falls back to
        // its default.
        load( META, meta );
        Properties stateData = new Properties();
        // Without a state entry the initial IDLE state stays.
        if( load( STATE, stateData ) )
        {
            State s = State.valueOf( stateData.getProperty( "state", State.IDLE.name() ) );
            String message = stateData.getProperty( "error" );
            // An error is rebuilt only when an "error" property was stored; setState writes it
            // together with the class and stack.
            ExceptionData error = message == null ? null : new ExceptionData( 0, stateData.getProperty( "errorclass", "" ), message, stateData.getProperty( "stack", "" ) );
            // a comparison that was running when the server stopped can not go on
            if( s != State.FINISHED && s != State.ERROR && s != State.CANCELED )
            {
                s = State.IDLE;
            }
            // Only FINISHED gets a progress of 100; a missing start time reads as 0.
            state = new CompareState( s, s == State.FINISHED ? 100 : 0, Long.parseLong( stateData.getProperty( "start", "0" ) ), error );
        }
        // A comparison loaded as FINISHED, ERROR or CANCELED will not run again, so its future is
        // done at once with null; an idle one stays open until a comparison completes it.
        finished = new CompletableFuture<>();
        if( state.getState() != State.IDLE )
        {
            finished.complete( null );
        }
    }

    /**
     * Reads a properties entry of the folder.
     */
    private boolean load( @Nonnull String name, @Nonnull Properties props )
    {
        // Returns true only when the entry exists and could be parsed; a read error is logged and
        // reported as false, so callers fall back to their defaults.
        PersistenceEntry entry = folder.resolve( name );
        if( !entry.exists() )
        {
            return false;
        }
        try
        {
            props.load( new StringReader( entry.getString() ) );
            return true;
        }
        catch( IOException e )
        {
            PDFCCore.LOGGER_CORE.error( e );
            return false;
        }
    }

    /**
     * Writes a properties entry of the folder.
     */
    private void save( @Nonnull String name, @Nonnull Properties props )
    {
        StringWriter writer = new StringWriter();
        try
        {
            props.store( writer, null );
        }
        catch( IOException e )
        {
            // a StringWriter does not throw
            throw new IllegalStateException( e );
        }
        // The whole entry is replaced with the new text; no merge with the stored properties takes
        // place.
        folder.resolve( name ).setString( writer.toString() );
    }

    /**
     * Notifies the observers and the global observers. Observers that are no longer valid are removed.
     */
    <T> void notifyObservers( @Nonnull EventType<T> type, T data, boolean passive )
    {
        // Iterates over a snapshot of the copy-on-write list, so removing an invalid observer
        // inside the loop is allowed.
        for( PersistenceObserver observer : observers )
        {
            if( !observer.isValid() )
            {
                observers.remove( observer );
                continue;
            }
            // A failing observer is only logged, so one faulty listener cannot stop the others or
            // the global notification.
            try
            {
                observer.changed( type, data, passive );
            }
            catch( Throwable th )
            {
                PDFCCore.LOGGER_CORE.error( th );
            }
        }
        // The global observers get every event after the local ones, passing the GUID so they know
        // which comparison changed.
        factory.notifyGlobalObservers( guid, type, data, passive );
    }

    @Override
    public GUID getGUID()
    {
        return guid;
    }

    @Override
    public DefaultProfile getProfile()
    {
        // Builds a new profile from the stored entry on each call; without the entry the defaults
        // of DefaultProfile stay.
        DefaultProfile profile = new DefaultProfile();
        Properties values = new Properties();
        if( load( PROFILE, values ) )
        {
            profile.putValues( values );
        }
        return profile;
    }

    @Override
    public String getMetaProperty( String key )
    {
        return meta.getProperty( key );
    }

    @Override
    public Properties getMetaData()
    {
        // Returns a copy so callers cannot change the cached meta data without saving it.
        Properties copy = new Properties();
        copy.putAll( meta );
        return copy;
    }

    @Override
    public void setMetaProperty( String key, String value )
    {
        // Changing and saving under one lock keeps concurrent writers from saving a half-changed
        // set.
        synchronized( meta )
        {
            // A null value deletes the key instead of storing it.
            if( value == null )
            {
                meta.remove( key );
            }
            else
            {
                meta.setProperty( key, value );
            }
            save( META, meta );
        }
        // The map may hold a null value for a removed key; the notification runs outside the lock.
        Map<String, Object> changed = new HashMap<>();
        changed.put( key, value );
        notifyObservers( EventType.META_CHANGED, changed, false );
    }

    /**
     * Sets meta properties without notification, e.g. on creation.
     */
    void initMetaData( @Nonnull Map<String, String> values )
    {
        // Used where no observer should see the change; values are merged into the existing keys
        // and saved.
        synchronized( meta )
        {
            meta.putAll( values );
            save( META, meta );
        }
    }

    @Override
    public Object getTagValue( PersistenceFactory.TAG tag )
    {
        // Each tag maps to a meta key or a derived value; SIZE walks the folder, and MODIFIED and
        // DIFFERENCES read 0 when the key was never stored.
        switch( tag )
        {
            case NAME:
                return meta.getProperty( "title" );
            case DOCUMENT_1:
                return meta.getProperty( "first.name" );
            case DOCUMENT_2:
                return meta.getProperty( "second.name" );
            case OWNER:
                return getOwnerID();
            case PUBLIC:
                return getPublicationMode().name();
            case PUBLIC_GROUPS:
                return getPublishingIds( com.inet.usersandgroups.api.ui.Type.group );
            case PUBLIC_USERS:
                return getPublishingIds( com.inet.usersandgroups.api.ui.Type.user );
            case SIZE:
                return Long.valueOf( getTotalSize() );
            case MODIFIED:
                return Long.valueOf( meta.getProperty( "first.lastmodified", "0" ) );
            case DIFFERENCES:
                return Integer.valueOf( meta.getProperty( "differences.count", "0" ) );
            default:
                return null;
        }
    }

    private Set<String> getPublishingIds( @Nonnull com.inet.usersandgroups.api.ui.Type type )
    {
        // Keeps only the entries of the given type and returns their GUIDs as strings, as the
        // search tags expect.
        Set<String> ids = new HashSet<>();
        for( UserOrGroup userOrGroup : getAllowedUsersOrGroups() )
        {
            if( userOrGroup.getType() == type )
            {
                ids.add( userOrGroup.getId().toString() );
            }
        }
        return ids;
    }

    @Override
    public GUID getOwnerID()
    {
        String owner = meta.getProperty( "owner" );
        // The owner is stored as a GUID string in meta; without it the comparison has no owner and
        // null is returned.
        return owner == null ? null : GUID.valueOf( owner );
    }

    @Override
    public PUBLICATION_MODE getPublicationMode()
    {
        // The publishing entry is read again on each call; without it the mode is none.
        Properties publishing = new Properties();
        load( PUBLISHING, publishing );
        return PUBLICATION_MODE.valueOf( publishing.getProperty( "mode", PUBLICATION_MODE.none.name() ) );
    }

    @Override
    public Set<UserOrGroup> getAllowedUsersOrGroups()
    {
        Properties publishing = new Properties();
        load( PUBLISHING, publishing );
        Set<UserOrGroup> result = new LinkedHashSet<>();
        // The stored format is "type:guid" items joined by commas, e.g. "user:A,group:B" gives two
        // entries. An empty value splits to one empty item that has no colon and is skipped, like
        // any item whose colon is missing or first; the LinkedHashSet keeps the stored order and
        // drops duplicates.
        for( String item : publishing.getProperty( "for", "" ).split( "," ) )
        {
            int idx = item.indexOf( ':' );
            if( idx > 0 )
            {
                result.add( new UserOrGroup( com.inet.usersandgroups.api.ui.Type.valueOf( item.substring( 0, idx ) ), GUID.valueOf( item.substring( idx + 1 ) ) ) );
            }
        }
        return result;
    }

    @Override
    public void publish( PUBLICATION_MODE mode, Set<UserOrGroup> usersOrGroups )
    {
        // The whole publishing entry is rewritten; an empty set still stores the mode with an
        // empty "for" list.
        Properties publishing = new Properties();
        publishing.setProperty( "mode", mode.name() );
        StringBuilder builder = new StringBuilder();
        for( UserOrGroup userOrGroup : usersOrGroups )
        {
            if( builder.length() > 0 )
            {
                builder.append( ',' );
            }
            builder.append( userOrGroup.getType().name() ).append( ':' ).append( userOrGroup.getId() );
        }
        publishing.setProperty( "for", builder.toString() );
        save( PUBLISHING, publishing );
        // The event carries only the mode; listeners must read the users and groups themselves.
        notifyObservers( EventType.PUBLISHING_CHANGED, mode, false );
    }

    @Override
    public void unpublish()
    {
        // Deleting the entry makes getPublicationMode fall back to none and the allowed list
        // empty.
        folder.resolve( PUBLISHING ).deleteValue();
        notifyObservers( EventType.PUBLISHING_CHANGED, PUBLICATION_MODE.none, false );
    }

    @Override
    public CompareState getCompareState()
    {
        return state;
    }

    /**
     * Sets and stores the state.
     */
    private void setState( @Nonnull CompareState newState )
    {
        // The field is set first so readers see the new state at once; the entry is what the
        // constructor reads after a restart.
        state = newState;
        Properties stateData = new Properties();
        // Only state, start time and, when present, the error are stored; progress is derived
        // again on load.
        stateData.setProperty( "state", newState.getState().name() );
        stateData.setProperty( "start", Long.toString( newState.getStartTime() ) );
        ExceptionData error = newState.getError();
        if( error != null )
        {
            // String.valueOf stores a missing part as the text "null" instead of failing.
            stateData.setProperty( "error", String.valueOf( error.getMessage() ) );
            stateData.setProperty( "errorclass", String.valueOf( error.getErrorClass() ) );
            stateData.setProperty( "stack", String.valueOf( error.getStack() ) );
        }
        save( STATE, stateData );
    }

    @Override
    public boolean canExecute()
    {
        // True while a comparison is queued, running, paused or being canceled; IDLE, FINISHED,
        // ERROR and CANCELED give false, which tells execute whether to wait for the future.
        switch( state.getState() )
        {
            case QUEUED:
            case START:
            case COMPARING:
            case UPDATE_DOCUMENT:
            case PAUSED:
            case CANCELING:
                return true;
            default:
                return false;
        }
    }

    private static String side( boolean first )
    {
        // The prefix of the meta keys of a side, e.g. "first.name" or "second.url".
        return first ? "first" : "second";
    }

    private PersistenceEntry documentEntry( boolean first )
    {
        // The stored bytes of an uploaded document; a URL document has no such entry.
        return folder.resolve( first ? "document1" : "document2" );
    }

    @Override
    public PdfSource getDocument( boolean first )
    {
        // A side without a stored name has no document, whatever entries exist.
        String name = meta.getProperty( side( first ) + ".name" );
        if( name == null )
        {
            return null;
        }
        PdfSource source;
        String url = meta.getProperty( side( first ) + ".url" );
        // A stored URL wins over a stored entry, since setDocument deletes the entry when it
        // stores the URL.
        if( url != null )
        {
            source = new UrlPdfSource( url, name, Long.parseLong( meta.getProperty( side( first ) + ".lastmodified", "0" ) ) );
        }
        else
        {
            PersistenceEntry entry = documentEntry( first );
            if( !entry.exists() )
            {
                // A name without its stored bytes also counts as no document.
                return null;
            }
            source = new PersistencePdfSource( entry, name );
        }
        // The password is put on each new source, so a source built before setPassword does not
        // carry it.
        char[] password = passwords[first ? 0 : 1];
        if( password != null )
        {
            source.setPassword( new String( password ) );
        }
        return source;
    }

    @Override
    public void saveDocument( String name, long lastModified, InputStream content, boolean first, boolean createPreview ) throws IOException, QuotaExceededException
    {
        // The quota of the owner is checked before any byte is written, so a refused upload leaves
        // the old document in place.
        factory.checkQuota( getOwnerID(), false );
        PersistenceEntry entry = documentEntry( first );
        // The stream is copied into the entry; closing it stays with the caller.
        entry.setInputStream( content );
        documentChanged( first, name, lastModified, null, createPreview );
    }

    @Override
    public void setDocument( URL location, boolean first, boolean createPreview ) throws IOException
    {
        String path = location.getPath();
        // The name is the last path segment, e.g. "/docs/a.pdf" gives "a.pdf"; a path ending in
        // "/" gives an empty name, and then the whole URL is used as name.
        String name = path.substring( path.lastIndexOf( '/' ) + 1 );
        // This opens a connection to the location; URLConnection reports 0 when the server sends
        // no date.
        long lastModified = location.openConnection().getLastModified();
        // The stored bytes are dropped so getDocument reads the document from the URL.
        documentEntry( first ).deleteValue();
        documentChanged( first, name.isEmpty() ? location.toString() : name, lastModified, location.toString(), createPreview );
    }

    /**
     * Stores the meta data of a changed document, drops the result and notifies the observers.
     */
    private void documentChanged( boolean first, @Nullable String name, long lastModified, @Nullable String url, boolean createPreview )
    {
        String side = side( first );
        // A password belongs to the former document, so it is dropped for the new one.
        passwords[first ? 0 : 1] = null;
        synchronized( meta )
        {
            // A null name means the side was cleared, so name and date are removed with the URL.
            if( name == null )
            {
                meta.remove( side + ".name" );
                meta.remove( side + ".lastmodified" );
            }
            else
            {
                meta.setProperty( side + ".name", name );
                meta.setProperty( side + ".lastmodified", Long.toString( lastModified ) );
            }
            if( url == null )
            {
                meta.remove( side + ".url" );
            }
            else
            {
                meta.setProperty( side + ".url", url );
            }
            save( META, meta );
        }
        // The previews of this side show the former document and are deleted in all sizes.
        for( PREVIEW_SIZE size : PREVIEW_SIZE.values() )
        {
            previewEntry( first, size ).deleteValue();
        }
        // Any result depends on both documents, so it is dropped and the state goes back to idle.
        resetResult();
        notifyObservers( EventType.DOCUMENT_CHANGED, Boolean.valueOf( first ), false );
        // The size is taken after the previews, result and render cache were deleted.
        notifyObservers( EventType.TOTAL_SIZE_CHANGED, Long.valueOf( getTotalSize() ), false );
        if( createPreview && name != null )
        {
            // Previews are made only on request and only when a document is set; they are rendered
            // in the background.
            createPreviews( first );
        }
    }

    @Override
    public void clearDocument( boolean first )
    {
        documentEntry( first ).deleteValue();
        // Passing a null name removes the meta data of the side, and no preview is created.
        documentChanged( first, null, 0, null, false );
    }

    /**
     * Drops a former result and sets the state to idle.
     */
    private void resetResult()
    {
        // Taken before deleting, so COMPARISON_RESET is sent only when a result was actually
        // dropped.
        boolean hadResult = result != null || folder.resolve( RESULT ).exists();
        result = null;
        folder.resolve( RESULT ).deleteValue();
        // The cached page images belong to the dropped result and are removed as a whole tree.
        folder.resolve( RENDER_CACHE ).deleteTree();
        setState( new CompareState( State.IDLE, 0, 0, null ) );
        synchronized( this )
        {
            // Only a completed future is replaced; an open one may already have callers from
            // execute waiting, and they get the next result.
            if( finished.isDone() )
            {
                finished = new CompletableFuture<>();
            }
        }
        if( hadResult )
        {
            notifyObservers( EventType.COMPARISON_RESET, guid, false );
        }
    }

    @Override
    public boolean setPassword( boolean first, char[] password )
    {
        // The array is cloned so the caller may wipe its own copy; it is set before getDocument so
        // the test source carries it.
        passwords[first ? 0 : 1] = password.clone();
        PdfSource source = getDocument( first );
        if( source == null )
        {
            return false;
        }
        try
        {
            // Opening the document tests the password; it is closed at once.
            com.inet.pdfc.plugin.DocumentReader.getInstance().readDocument( source ).close();
            // Through setMetaProperty this also saves meta and sends META_CHANGED besides the
            // document event.
            setMetaProperty( side( first ) + ".passwordrequired", Boolean.FALSE.toString() );
            notifyObservers( EventType.DOCUMENT_CHANGED, Boolean.valueOf( first ), false );
            return true;
        }
        catch( Exception e )
        {
            // A wrong password is not kept; "passwordrequired" is true only for a
            // PasswordException, any other read error stores false.
            passwords[first ? 0 : 1] = null;
            // the callers wait for this property before they start the comparison
            setMetaProperty( side( first ) + ".passwordrequired", Boolean.toString( e instanceof com.inet.pdfc.plugin.interfaces.DocumentFactory.PasswordException ) );
            return false;
        }
    }

    @Override
    public boolean hasPassword( boolean first )
    {
        // Only the in-memory password counts; after a restart or a document change this is false
        // again.
        return passwords[first ? 0 : 1] != null;
    }

    private PersistenceEntry previewEntry( boolean first, @Nonnull PREVIEW_SIZE size )
    {
        // Entry names follow "preview" + side + "_" + size, e.g. "preview1_XL" for the first
        // document in size XL.
        return folder.resolve( "preview" + ( first ? "1" : "2" ) + "_" + size.name() );
    }

    @Override
    public boolean hasPreviewImage( boolean first )
    {
        // Only the XL preview is checked, as a sign that previews exist.
        return previewEntry( first, PREVIEW_SIZE.XL ).exists();
    }

    @Override
    public InputStream getPreviewImage( boolean first, PREVIEW_SIZE size ) throws IOException
    {
        PersistenceEntry entry = previewEntry( first, size );
        // Null when no preview of that size was written yet, e.g. while createPreviews still runs.
        return entry.exists() ? entry.getInputStream() : null;
    }

    /**
     * Renders the first page of a document as previews in all sizes in the background.
     */
    private void createPreviews( boolean first )
    {
        // The source is built on the calling thread, so it carries the password set at that
        // moment.
        PdfSource source = getDocument( first );
        if( source == null )
        {
            return;
        }
        // The caller returns at once; all failures in the background task are only logged at debug
        // level.
        java.util.concurrent.ForkJoinPool.commonPool().execute( () -> {
            try
            {
                BufferedImage page;
                try( com.inet.pdfc.model.Document document = com.inet.pdfc.plugin.DocumentReader.getInstance().readDocument( source ) )
                {
                    // Reads just the first page, index 0 and count 1.
                    com.inet.pdfc.model.Page firstPage = document.getPages( null, 0, 1 ).nextElement();
                    // Renders at twice the page size, e.g. a 595 x 842 page gives a 1190 x 1684
                    // image, so even the largest preview is scaled down.
                    page = firstPage.getImage( (int)Math.ceil( firstPage.getWidth() * 2 ), (int)Math.ceil( firstPage.getHeight() * 2 ), null, true, true );
                }
                for( PREVIEW_SIZE size : PREVIEW_SIZE.values() )
                {
                    int width = size.getWidth();
                    // Keeps the aspect ratio by integer math, e.g. width 200 from 1190 x 1684
                    // gives 1684 * 200 / 1190 = 283; both Math.max calls keep zero sizes out.
                    int height = Math.max( 1, page.getHeight() * width / Math.max( 1, page.getWidth() ) );
                    BufferedImage scaled = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
                    Graphics2D g = scaled.createGraphics();
                    g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
                    g.drawImage( page, 0, 0, width, height, null );
                    g.dispose();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ImageIO.write( scaled, "jpeg", out );
                    previewEntry( first, size ).setBytes( out.toByteArray() );
                    // A passive event per stored size, so clients can load each preview as soon as
                    // it exists.
                    notifyObservers( EventType.PREVIEW_GENERATED, new PersistenceObserver.PreviewData( first, size ), true );
                }
            }
            catch( Throwable th )
            {
                PDFCCore.LOGGER_CORE.debug( th );
            }
        } );
    }

    @Override
    public void setProfile( GUID profileID ) throws IOException
    {
        ProfilePersistenceManager manager = ServerPluginManager.getInstance().getSingleInstance( ProfilePersistenceManager.class );
        // The profile is looked up among those of the owner; an unknown id is reported as
        // IOException and nothing changes.
        ProfilePersistence profile = manager.getProfile( getOwnerID(), profileID );
        if( profile == null )
        {
            throw new IOException( "Profile not found: " + profileID );
        }
        setProfile( profile.getProfile() );
    }

    @Override
    public void setProfile( DefaultProfile profile )
    {
        // The former result was made with the old profile, so storing a profile always resets it.
        save( PROFILE, profile.getProperties() );
        resetResult();
    }

    @Override
    public Settings getSettings()
    {
        // A loaded result carries the settings in use, and they win over the stored entry.
        ResultModel model = result;
        if( model != null )
        {
            return model.getSettings();
        }
        DefaultSetting settings = new DefaultSetting();
        Properties values = new Properties();
        if( load( SETTINGS, values ) )
        {
            SettingsControl.getRawSettings( settings ).putAll( values );
        }
        return settings;
    }

    @Override
    public void setSettings( Settings settings )
    {
        Properties old = new Properties();
        load( SETTINGS, old );
        // The settings must be a DefaultSetting; the raw properties are stored as they are.
        Properties values = SettingsControl.getRawSettings( (DefaultSetting)settings );
        save( SETTINGS, values );
        // A loaded result gets the new settings too, so presenters use them without a reload.
        ResultModel model = result;
        if( model != null )
        {
            model.setSetting( settings );
        }
        Map<String, String> changed = new HashMap<>();
        // Only keys of the new values with a different value are reported, e.g. old {a=1, b=2} and
        // new {a=1, b=3} give {b=3}; keys that were removed are not reported.
        for( String key : values.stringPropertyNames() )
        {
            if( !values.getProperty( key ).equals( old.getProperty( key ) ) )
            {
                changed.put( key, values.getProperty( key ) );
            }
        }
        // Without a real change no SETTINGS_CHANGED event is sent.
        if( !changed.isEmpty() )
        {
            notifyObservers( EventType.SETTINGS_CHANGED, changed, false );
        }
    }

    @Override
    public ResultModel getResult() throws IOException
    {
        // Fast path on the volatile field, without taking the lock.
        ResultModel model = result;
        if( model != null )
        {
            return model;
        }
        PersistenceEntry entry = folder.resolve( RESULT );
        if( !entry.exists() )
        {
            return null;
        }
        // Checked again under the lock so only one thread deserializes the stored result;
        // storeResult uses the same lock.
        synchronized( this )
        {
            if( result == null )
            {
                try( ObjectInputStream in = new ObjectInputStream( entry.getInputStream() ) )
                {
                    // A class that can no longer be found is reported as IOException like other
                    // read errors.
                    ResultModelData data = (ResultModelData)in.readObject();
                    model = new ResultModel( data );
                    // The loaded model reads its page images from the render cache of this folder,
                    // as during the comparison.
                    new ResultModelUpdater( model ).setImageCache( new PdfcRenderCache( folder.resolve( RENDER_CACHE ).getPath() ) );
                    // The settings are not part of the stored data and are applied from the
                    // settings entry.
                    model.setSetting( getSettings() );
                    result = model;
                }
                catch( ClassNotFoundException e )
                {
                    throw new IOException( e );
                }
            }
            return result;
        }
    }

    @Override
    public ResultFilter getResultFilter( String name ) throws IOException
    {
        // Without a result there is nothing to filter, so null is returned.
        ResultModel model = getResult();
        if( model == null )
        {
            return null;
        }
        ResultModelUpdater updater = new ResultModelUpdater( model );
        // A filter already on the model is returned first, so repeated calls share one instance
        // and its state.
        for( ResultFilter filter : updater.getResultFilters() )
        {
            if( name.equals( filter.getExtensionName() ) )
            {
                return filter;
            }
        }
        // A registered filter of that name is used only as a template: a new instance per model is
        // made through its no-argument constructor and its changes are sent as VISIBILITY_CHANGED.
        for( ResultFilter registered : ServerPluginManager.getInstance().get( ResultFilter.class ) )
        {
            if( name.equals( registered.getExtensionName() ) )
            {
                try
                {
                    ResultFilter filter = registered.getClass().getDeclaredConstructor().newInstance();
                    filter.addChangeListener( changes -> notifyObservers( EventType.VISIBILITY_CHANGED, toVisibilityUpdates( model, changes ), false ) );
                    updater.addResultFilter( filter );
                    return filter;
                }
                catch( ReflectiveOperationException e )
                {
                    throw new IOException( e );
                }
            }
        }
        // The per-modification filter is created directly when no plugin registered one under its
        // name.
        if( com.inet.pdfc.results.filter.PerModificationResultFilter.EXTENSION_NAME.equals( name ) )
        {
            ResultFilter filter = new com.inet.pdfc.results.filter.PerModificationResultFilter();
            filter.addChangeListener( changes -> notifyObservers( EventType.VISIBILITY_CHANGED, toVisibilityUpdates( model, changes ), false ) );
            updater.addResultFilter( filter );
            return filter;
        }
        // Unknown filter names give null.
        return null;
    }

    /**
     * Converts the changes of a result filter to the updates for the clients: every modification of the changed groups
     * with its current visibility.
     */
    private static List<PersistenceObserver.VisiblityUpdate> toVisibilityUpdates( @Nonnull ResultModel model, @Nonnull Map<DiffGroup, Set<Modification>> changes )
    {
        List<PersistenceObserver.VisiblityUpdate> updates = new ArrayList<>();
        // The group index is the position in model.getDifferences( true ); indexOf gives -1 for a
        // group not in that list.
        List<DiffGroup> groups = model.getDifferences( true );
        for( Map.Entry<DiffGroup, Set<Modification>> change : changes.entrySet() )
        {
            int groupIndex = groups.indexOf( change.getKey() );
            List<Modification> modifications = change.getKey().getModifications();
            for( int i = 0; i < modifications.size(); i++ )
            {
                // The flag is true for modifications not in the changed set, e.g. three
                // modifications with the second in the set give true, false, true for indexes 0, 1
                // and 2.
                updates.add( new PersistenceObserver.VisiblityUpdate( groupIndex, i, !change.getValue().contains( modifications.get( i ) ) ) );
            }
        }
        return updates;
    }

    @Override
    public CompletableFuture<ResultModel> comparePersistence( CompareRunner compareRunner ) throws IOException
    {
        PdfSource first = getDocument( true );
        PdfSource second = getDocument( false );
        if( first == null || second == null )
        {
            // Both sides need a document; a side counts as missing when getDocument returns null.
            throw new IOException( "The comparison " + guid + " needs two documents." );
        }
        // Drops any former result and may replace a done future, so the done taken below belongs
        // to this run.
        resetResult();
        long start = System.currentTimeMillis();
        // The start time is kept in every later state of this run.
        setState( new CompareState( State.QUEUED, 0, start, null ) );
        ResultModel model = new ResultModel();
        ResultModelUpdater updater = new ResultModelUpdater( model );
        updater.setComparisonID( guid );
        PdfcRenderCache cache = new PdfcRenderCache( folder.resolve( RENDER_CACHE ).getPath() );
        updater.setImageCache( cache );
        model.setSetting( getSettings() );
        // The live model is set as result at once, so getResult and getPageImage show partial data
        // while the comparison runs.
        result = model;
        this.runner = compareRunner;
        // The runner gets the stored profile; settings go into the model instead.
        compareRunner.setProfile( getProfile() );
        compareRunner.overrideDataGeneratorListener( chunk -> {
            // Each chunk is added to the model before dispatch, so observers that react to an
            // event find the model already updated.
            updater.addData( chunk );
            dispatch( chunk, start );
        } );
        CompletableFuture<ResultModel> done;
        synchronized( this )
        {
            // The future is taken under the lock; the completion handler completes this one, even
            // if a later reset replaces the field.
            done = finished;
        }
        CompletableFuture<ResultModel> comparison;
        try
        {
            // the comparison job takes the session of the thread that starts it, so it fills the cache of the model
            comparison = PdfcSession.createSession( cache ).run( () -> compareRunner.compare( first, second ) );
        }
        catch( Exception e )
        {
            throw ErrorCode.throwAny( e );
        }
        // On an exception the state becomes ERROR with the last progress; a canceled run ends as
        // CANCELED; otherwise the result is stored and set FINISHED unless an interrupting error
        // chunk already set ERROR. The future is completed with the model in every case.
        comparison.whenComplete( ( ignore, error ) -> {
            runner = null;
            if( error != null )
            {
                ErrorData data = new ErrorData( ExceptionDataFactory.createExceptionData( error ), ErrorData.COMPARE, true );
                setState( new CompareState( State.ERROR, state.getProgress(), start, data.getError() ) );
                notifyObservers( EventType.ERROR, data, true );
            }
            else if( state.getState() == State.CANCELING || state.getState() == State.CANCELED )
            {
                setState( new CompareState( State.CANCELED, state.getProgress(), start, null ) );
            }
            else if( state.getState() != State.ERROR )
            {
                // Does nothing if a FINISHED progress chunk already stored the result.
                storeResult( model );
                setState( new CompareState( State.FINISHED, 100, start, null ) );
            }
            done.complete( model );
        } );
        return done;
    }

    /**
     * Passes a message of the running comparison as event to the observers.
     */
    private void dispatch( @Nonnull Chunk chunk, long start )
    {
        switch( chunk.getType() )
        {
            case progress:
                ProgressState progress = (ProgressState)chunk;
                // The FINISHED progress stores the result before the state says FINISHED, so a
                // client reacting to it finds the result entry.
                if( progress.getId() == State.FINISHED )
                {
                    // finished is set when the result is stored
                    storeResult( result );
                    setState( new CompareState( State.FINISHED, 100, start, null ) );
                }
                else if( state.getState() != State.CANCELING )
                {
                    setState( new CompareState( progress.getId(), progress.calculateProgressValue(), start, null ) );
                }
                // Observers get every progress chunk, even when the state was not changed.
                notifyObservers( EventType.PROGRESS, progress, true );
                break;
            case error:
                ErrorData error = (ErrorData)chunk;
                // Only an interrupting error ends the comparison as ERROR; other errors are only
                // passed on.
                if( error.isInterrupt() )
                {
                    setState( new CompareState( State.ERROR, state.getProgress(), start, error.getError() ) );
                }
                notifyObservers( EventType.ERROR, error, true );
                break;
            case info:
                notifyObservers( EventType.COMPARISON_INFO, (InfoData)chunk, true );
                break;
            case pageParsed:
                notifyObservers( EventType.PAGE_PARSED, (PageData)chunk, true );
                break;
            case textInfoUpdate:
                notifyObservers( EventType.TEXTINFO_UPDATE, (PageData)chunk, true );
                break;
            case pageFiltered:
                notifyObservers( EventType.PAGE_FILTERED, (PageFilterDone)chunk, true );
                break;
            case partialDiffs:
                notifyObservers( EventType.PARTIAL_DIFFS, (PartialDiffs)chunk, true );
                break;
            // Chunk types without an event are ignored; they were already added to the model.
            default:
                break;
        }
    }

    /**
     * Stores the result once and notes the count of the differences.
     */
    private synchronized void storeResult( @Nullable ResultModel model )
    {
        // Stores only once: a null model or an existing result entry returns at once, so the
        // FINISHED chunk and the completion handler can both call it.
        if( model == null || folder.resolve( RESULT ).exists() )
        {
            return;
        }
        try
        {
            // The model data is serialized into memory first and then written as one entry, so a
            // failed serialization leaves no partial entry.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try( ObjectOutputStream out = new ObjectOutputStream( bytes ) )
            {
                out.writeObject( new ResultModelUpdater( model ).getModelData() );
            }
            folder.resolve( RESULT ).setBytes( bytes.toByteArray() );
        }
        catch( IOException e )
        {
            // A failed write is only logged; the difference count and the events still follow.
            PDFCCore.LOGGER_CORE.error( e );
        }
        synchronized( meta )
        {
            // The count is kept in meta so lists and the DIFFERENCES tag need not load the result.
            meta.setProperty( "differences.count", Integer.toString( model.getDifferencesCount( false ) ) );
            save( META, meta );
        }
        Map<String, Object> changed = new HashMap<>();
        // The value is read back from meta after saving.
        changed.put( "differences.count", meta.getProperty( "differences.count" ) );
        notifyObservers( EventType.META_CHANGED, changed, true );
        notifyObservers( EventType.COMPARISON_SERIALIZED, guid, true );
        // The size now includes the stored result.
        notifyObservers( EventType.TOTAL_SIZE_CHANGED, Long.valueOf( getTotalSize() ), true );
    }

    @Override
    public void cancel( UserSession session, boolean passive )
    {
        // Read once into a local, since the completion handler may set the field to null at any
        // time.
        CompareRunner current = runner;
        if( current != null && canExecute() )
        {
            // CANCELING is saved before the runner is told, so progress chunks arriving meanwhile
            // cannot overwrite it; the completion handler later sets CANCELED.
            setState( new CompareState( State.CANCELING, state.getProgress(), state.getStartTime(), null ) );
            current.cancel();
            // Observers get a CANCELED progress at once, while the stored state stays CANCELING
            // until the runner has ended.
            notifyObservers( EventType.PROGRESS, new ProgressState( State.CANCELED, state.getProgress(), state.getStartTime() ), passive );
        }
    }

    @Override
    public void execute( Consumer<ResultModel> action, boolean async ) throws IOException
    {
        CompletableFuture<ResultModel> done;
        synchronized( this )
        {
            // The future is read under the same lock that resetResult uses to replace it.
            done = finished;
        }
        // With an open future but nothing queued or running, e.g. an idle comparison after a
        // reset, no run will complete it, so the action gets the current result at once, which may
        // be null.
        if( !done.isDone() && !canExecute() )
        {
            // nothing runs, the stored result is used
            action.accept( getResult() );
            return;
        }
        // Otherwise the action follows the comparison; for a future that is already done it runs
        // right away.
        CompletableFuture<Void> next = done.thenRun( () -> {
            try
            {
                action.accept( getResult() );
            }
            catch( IOException e )
            {
                // The lambda cannot throw IOException, so it is wrapped here and unwrapped below.
                throw new java.io.UncheckedIOException( e );
            }
        } );
        // For a synchronous call the caller waits; an IOException of the action comes back
        // unchanged, any other cause is wrapped in an IOException.
        if( !async )
        {
            try
            {
                next.join();
            }
            catch( java.util.concurrent.CompletionException e )
            {
                if( e.getCause() instanceof java.io.UncheckedIOException )
                {
                    throw ((java.io.UncheckedIOException)e.getCause()).getCause();
                }
                throw new IOException( e.getCause() );
            }
        }
    }

    @Override
    public void executeImmediatelyPresenters( Settings settings, BasePresenter... presenters ) throws IOException
    {
        ResultModel model = getResult();
        if( model == null )
        {
            // Presenters need a result, so a comparison without one is reported as IOException.
            throw new IOException( "The comparison " + guid + " has no result." );
        }
        if( settings != null )
        {
            // The settings are set on the model itself and stay there for later users of this
            // result.
            model.setSetting( settings );
        }
        for( BasePresenter presenter : presenters )
        {
            try
            {
                // The first failing presenter ends the loop, so the later ones are not executed.
                presenter.executeImmediately( model );
            }
            catch( IOException e )
            {
                // An IOException passes unchanged; other exceptions are wrapped so the method
                // declares only IOException.
                throw e;
            }
            catch( Exception e )
            {
                throw new IOException( e );
            }
        }
    }

    @Override
    public void addObserver( PersistenceObserver observer )
    {
        // Adds an observer only once, going by equals.
        if( !observers.contains( observer ) )
        {
            observers.add( observer );
        }
    }

    @Override
    public void removeObserver( PersistenceObserver observer )
    {
        observers.remove( observer );
    }

    @Override
    public List<PersistenceObserver> getObservers()
    {
        // A copy, so callers cannot change the list that notifyObservers iterates.
        return new ArrayList<>( observers );
    }

    @Override
    public void notifyUserAccess( UserSession session, UserState userState ) throws IOException
    {
        boolean changed;
        UserSession known = null;
        // Sessions are matched by equals; the stored instance is kept because it holds the idle
        // flag and the access time.
        for( UserSession viewer : viewers )
        {
            if( viewer.equals( session ) )
            {
                known = viewer;
            }
        }
        if( userState == UserState.DISCONNECTED )
        {
            // A disconnect counts as a change only if the session was present and got removed.
            changed = known != null && viewers.remove( known );
        }
        else
        {
            if( known == null )
            {
                // A new session always counts as a change.
                known = session;
                viewers.add( session );
                changed = true;
            }
            else
            {
                // A known session counts as a change only when its idle flag flips.
                changed = known.isIdle() != ( userState == UserState.IDLE );
            }
            // Idle flag and access time are updated for new and known sessions alike.
            known.setIdle( userState == UserState.IDLE );
            known.updateAccess();
        }
        if( changed )
        {
            // Observers get a snapshot of the current viewers.
            notifyObservers( EventType.VIEWERS_CHANGED, getViewers(), false );
        }
    }

    @Override
    public List<UserSession> getViewers()
    {
        // An unmodifiable copy, so later changes of viewers do not show through.
        return Collections.unmodifiableList( new ArrayList<>( viewers ) );
    }

    @Override
    public long getTotalSize()
    {
        // Adds the sizes of the direct children of the folder.
        long size = 0;
        for( PersistenceEntry entry : folder.getChildren() )
        {
            size += entry.size();
        }
        return size;
    }

    @Override
    public BufferedImage getPageImage( int pageIndex, boolean first, double scale ) throws IOException
    {
        ResultModel model = getResult();
        // No image without a result or while rendering of that side is blocked.
        if( model == null || renderingBlocked[first ? 0 : 1] )
        {
            return null;
        }
        ResultPage page = model.getPage( pageIndex, first );
        PageImageCache cache = model.getPageImageCache();
        // A page index outside the result or a model without image cache gives null.
        if( page == null || cache == null )
        {
            return null;
        }
        // The same scale is used for both axes.
        return cache.getPageImage( first, pageIndex, scale, scale );
    }

    @Override
    public PageGraphicsData getPageGraphicsData( int pageIndex, boolean first, int scale, boolean annotations ) throws IOException
    {
        // The integer scale is passed on as a double and the image is encoded as PNG.
        BufferedImage image = getPageImage( pageIndex, first, scale );
        if( image == null )
        {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( image, "png", out );
        return new PageGraphicsData( out.toByteArray(), "image/png" );
    }

    @Override
    public void setLocalRenderingBlocked( boolean blocked, boolean first )
    {
        // The flag is read by getPageImage and so also affects getPageGraphicsData.
        renderingBlocked[first ? 0 : 1] = blocked;
    }

    @Override
    public List<SuggestedValue> getSuggestedValues( String text )
    {
        // The factory supplies the text search of this comparison.
        return factory.getTextSearch( this ).getSuggestedValues( text );
    }

    @Override
    public void searchText( String phrase, CompletableFuture<List<SearchResultChunk>> future )
    {
        // The search runs in the common pool; the future is completed from that thread.
        java.util.concurrent.ForkJoinPool.commonPool().execute( () -> {
            try
            {
                List<List<com.inet.pdfc.plugin.persistence.TextSearchHandler.TextID>> matches = factory.getTextSearch( this ).search( phrase );
                // The phrase is split on whitespace to find the length of its last word, e.g. "foo
                // barbaz" gives 6; a blank phrase splits to one empty word, giving 0.
                String[] words = phrase.trim().split( "\\s+" );
                int lastLength = words.length == 0 ? 0 : words[words.length - 1].length();
                List<SearchResultChunk> chunks = new ArrayList<>( matches.size() );
                for( List<com.inet.pdfc.plugin.persistence.TextSearchHandler.TextID> match : matches )
                {
                    // Each match is a list of words; the chunk starts at the first word and spans
                    // as many words as the match has.
                    com.inet.pdfc.plugin.persistence.TextSearchHandler.TextID start = match.get( 0 );
                    chunks.add( new SearchResultChunk( start.getPageIndex(), start.isFirst(), start.getWordIndex(), match.size(), lastLength ) );
                }
                future.complete( chunks );
            }
            catch( Throwable th )
            {
                // Any failure is handed to the waiting caller through the future.
                future.completeExceptionally( th );
            }
        } );
    }

    /**
     * A document that is read from its location when the comparison runs.
     */
    private static class UrlPdfSource extends PdfSource
    {
        private final String url;

        /**
         * The display name stored in meta, not derived from the URL.
         */
        private final String name;

        /**
         * The date read from the connection when the URL was set.
         */
        private final long lastModified;

        UrlPdfSource( @Nonnull String url, @Nonnull String name, long lastModified )
        {
            this.url = url;
            this.name = name;
            this.lastModified = lastModified;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public String getPath()
        {
            // The path of this source is the whole URL text.
            return url;
        }

        @Override
        public long getLastModified()
        {
            return lastModified;
        }

        @Override
        public RandomAccessRead getContent() throws IOException
        {
            // Each call opens the URL again and reads the whole content into memory; the stream is
            // closed before the bytes are returned.
            try( InputStream in = new URL( url ).openStream() )
            {
                return RandomAccessRead.wrap( in.readAllBytes() );
            }
        }
    }
}
