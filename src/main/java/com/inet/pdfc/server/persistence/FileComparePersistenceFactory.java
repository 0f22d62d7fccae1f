/*
 * Keeps each comparison in its own folder below a fixed root of the server persistence and hands
 * out one cached FileComparePersistence per GUID. Every lookup goes through load, which accepts
 * only a folder holding a "meta" entry. The user-facing getters add an ownership, publication and
 * administrator check, while the system-access getter and the quota and listing helpers skip it.
 * Creation and removal update the object cache, the search data behind the lazily built index and
 * the per-comparison text searches together. notifyGlobalObservers forwards events to the global
 * observers and re-indexes a comparison when its content or sharing changes.
 */
package com.inet.pdfc.server.persistence;

import com.inet.id.GUID;
import com.inet.pdfc.PDFCCore;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.plugin.persistence.PersistenceObserver.EventType;
import com.inet.pdfc.plugin.persistence.QuotaExceededException;
import com.inet.pdfc.plugin.persistence.TextSearchHandler;
import com.inet.pdfc.plugin.persistence.UserSession;
import com.inet.pdfc.server.PDFCServerPlugin;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stores the comparisons in the {@link Persistence} under "pdfc/comparisons/&lt;GUID&gt;". Registered with the name
 * "filepersistence".
 */
public class FileComparePersistenceFactory implements PersistenceFactory
{
    /**
     * The name of this extension.
     */
    public static final String EXTENSION_NAME = "filepersistence";

    /**
     * Relative path of the folder whose children are the comparison folders, each named by the
     * string form of its GUID.
     */
    private static final String ROOT = "pdfc/comparisons";

    /**
     * Loaded comparisons by GUID, filled by load and createPersistence and emptied per id by
     * remove.
     */
    private final Map<GUID, FileComparePersistence> comparisons = new ConcurrentHashMap<>();

    /**
     * One text search handler per comparison, created on first use by getTextSearch and cleared
     * and dropped in remove.
     */
    private final Map<GUID, TextSearchHandler> textSearches = new ConcurrentHashMap<>();

    /**
     * Copy-on-write, so an observer can be added while notifyGlobalObservers is iterating without
     * disturbing that loop.
     */
    private final List<GlobalPersistenceObsever> globalObservers = new CopyOnWriteArrayList<>();

    /**
     * Source of the search index: it lists comparisons straight from the folders and pushes add,
     * remove and change events to its listeners.
     */
    private final ComparisonSearchData searchData = new ComparisonSearchData();

    /**
     * Built on the first call to getSearchIndex and only read or written inside that synchronized
     * method.
     */
    private IndexSearchEngine<GUID> searchIndex;

    @Override
    public String getExtensionName()
    {
        return EXTENSION_NAME;
    }

    private static PersistenceEntry root()
    {
        return Persistence.getInstance().resolve( ROOT );
    }

    /**
     * Returns the comparison of a stored folder, cached while the server runs.
     */
    @Nullable
    private FileComparePersistence load( @Nonnull GUID id )
    {
        // When the function returns null, computeIfAbsent stores nothing, so a missing id is
        // looked up on disk again on every call instead of being remembered as missing.
        return comparisons.computeIfAbsent( id, key -> {
            PersistenceEntry folder = root().resolve( key.toString() );
            if( !folder.resolve( "meta" ).exists() )
            {
                return null;
            }
            return new FileComparePersistence( this, key, folder );
        } );
    }

    @Override
    public ComparePersistence getPersistence( GUID id ) throws IOException
    {
        FileComparePersistence persistence = load( id );
        // A missing comparison returns null without any check; only a found one is checked, and a
        // refusal is an exception rather than null.
        if( persistence != null && !hasAccess( persistence ) )
        {
            throw new AccessDeniedException( "No access to the comparison " + id );
        }
        return persistence;
    }

    /**
     * Checks that the current user owns the comparison, that it is published for the user or one of the user's groups,
     * or that the user is an administrator.
     */
    private static boolean hasAccess( @Nonnull FileComparePersistence persistence )
    {
        // With no current user account, the owner or an administrator, access is granted at once,
        // so a null user never reaches the group lookup below.
        GUID userID = UserManager.getInstance().getCurrentUserAccountID();
        if( userID == null || userID.equals( persistence.getOwnerID() ) || SystemPermissionChecker.isAdministrator() )
        {
            return true;
        }
        // Mode none overrides the allowed list; the list is consulted only when the comparison is
        // published.
        if( persistence.getPublicationMode() == ComparePersistence.PUBLICATION_MODE.none )
        {
            return false;
        }
        for( ComparePersistence.UserOrGroup userOrGroup : persistence.getAllowedUsersOrGroups() )
        {
            if( userOrGroup.getType() == Type.user && userOrGroup.getId().equals( userID ) )
            {
                return true;
            }
            if( userOrGroup.getType() == Type.group )
            {
                // The all-users group matches any user without fetching the user's groups.
                if( UsersAndGroups.GROUPID_ALLUSERS.equals( userOrGroup.getId() ) )
                {
                    return true;
                }
                // Example: allowed list [user A, group G], current user B is in G; the user entry
                // fails, this loop finds G and access is granted.
                for( UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser( userID ) )
                {
                    if( group.getID().equals( userOrGroup.getId() ) )
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public ComparePersistence getPersistenceSystemAccess( GUID id ) throws IOException
    {
        // Same lookup as getPersistence without the access check, for callers acting as the
        // system.
        return load( id );
    }

    @Override
    public ComparePersistence createPersistence( GUID id, UserSession session, String title, boolean notify ) throws IOException, QuotaExceededException
    {
        // The quota is checked before the persistence object is created or cached and counts this
        // new comparison, so a refusal leaves no cache or index entry.
        checkQuota( session.getUserID(), true );
        PersistenceEntry folder = root().resolve( id.toString() );
        FileComparePersistence persistence = new FileComparePersistence( this, id, folder );
        Map<String, String> meta = new HashMap<>();
        meta.put( "owner", session.getUserID().toString() );
        // Creation time in epoch milliseconds; a title is stored only when one is given.
        meta.put( "created", Long.toString( System.currentTimeMillis() ) );
        if( title != null )
        {
            meta.put( "title", title );
        }
        persistence.initMetaData( meta );
        // Cached before indexing so later loads return this same object; notify set to false
        // suppresses the CREATED event.
        comparisons.put( id, persistence );
        searchData.added( persistence );
        if( notify )
        {
            notifyGlobalObservers( id, EventType.CREATED, id, false );
        }
        return persistence;
    }

    /**
     * Throws if the quota of a user is exceeded: the count of the stored comparisons or their size on the hard disk.
     *
     * @param userID the user
     * @param newComparison true if a comparison is added
     * @throws QuotaExceededException if exceeded
     */
    void checkQuota( @Nullable GUID userID, boolean newComparison ) throws QuotaExceededException
    {
        // Without a user there is no quota to apply.
        if( userID == null )
        {
            return;
        }
        ContingentManager contingents = ServerPluginManager.getInstance().getSingleInstance( ContingentManager.class );
        long maxCount = contingents.getQuotaValue( ContingentManager.QUOTA_TYPE.comparisons, userID );
        long maxMB = contingents.getQuotaValue( ContingentManager.QUOTA_TYPE.hdd, userID );
        // A quota value of zero or below means unlimited for that kind; when both are unlimited,
        // the listing of owned comparisons is skipped.
        if( maxCount <= 0 && maxMB <= 0 )
        {
            return;
        }
        List<FileComparePersistence> owned = getComparisonsOfOwner( userID );
        int count = owned.size();
        long size = 0;
        for( FileComparePersistence persistence : owned )
        {
            size += persistence.getTotalSize();
        }
        // Example: maxCount 5, 5 owned, newComparison true gives 6 > 5 and throws; with
        // newComparison false, 5 passes.
        if( maxCount > 0 && count + (newComparison ? 1 : 0) > maxCount )
        {
            throw new QuotaExceededException( "The number of comparisons is limited to " + maxCount + "." );
        }
        // Compared in bytes, so maxMB 100 allows up to 104,857,600; only the count check looks
        // ahead to the new comparison, while the size uses the current total.
        if( maxMB > 0 && size > maxMB * 1024 * 1024 )
        {
            throw new QuotaExceededException( "The hard disk space of the comparisons is limited to " + maxMB + " MB." );
        }
    }

    /**
     * Returns the stored comparisons of an owner.
     *
     * @param userID the owner, null for the comparisons of all owners
     * @return the comparisons
     */
    @Nonnull
    List<FileComparePersistence> getComparisonsOfOwner( @Nullable GUID userID )
    {
        List<FileComparePersistence> owned = new ArrayList<>();
        // Walks every folder whose name parses as a GUID and loads each one, which fills the cache
        // for all stored comparisons; a null userID keeps them all.
        for( Iterator<GUID> it = searchData.iterator(); it.hasNext(); )
        {
            FileComparePersistence persistence = load( it.next() );
            if( persistence != null && (userID == null || userID.equals( persistence.getOwnerID() )) )
            {
                owned.add( persistence );
            }
        }
        return owned;
    }

    @Override
    public void remove( GUID id, boolean checkAccess ) throws IOException
    {
        FileComparePersistence persistence = load( id );
        if( persistence == null )
        {
            return;
        }
        // Only the owner or an administrator may remove, since publication does not grant removal
        // as it does read access in hasAccess; a null current user passes.
        if( checkAccess )
        {
            GUID userID = UserManager.getInstance().getCurrentUserAccountID();
            if( userID != null && !userID.equals( persistence.getOwnerID() ) && !SystemPermissionChecker.isAdministrator() )
            {
                throw new AccessDeniedException( "No access to the comparison " + id );
            }
        }
        // Running work is cancelled first, and the index removal takes its field values from the
        // still-loaded object before the folder is deleted.
        persistence.cancel( null, true );
        searchData.removed( persistence );
        comparisons.remove( id );
        TextSearchHandler textSearch = textSearches.remove( id );
        if( textSearch != null )
        {
            textSearch.clear();
        }
        // The folder is deleted after the caches are cleared, and the removal event then goes out
        // through the comparison's own observers.
        root().resolve( id.toString() ).deleteTree();
        persistence.notifyObservers( EventType.REMOVED, id, false );
    }

    @Override
    public boolean hasComparison( GUID id )
    {
        return load( id ) != null;
    }

    @Override
    public GUID getOwner( GUID id ) throws IOException
    {
        FileComparePersistence persistence = load( id );
        return persistence == null ? null : persistence.getOwnerID();
    }

    @Override
    public synchronized IndexSearchEngine<GUID> getSearchIndex()
    {
        if( searchIndex == null )
        {
            // Tags are registered on the engine before the data source is set.
            IndexSearchEngine<GUID> engine = new IndexSearchEngine<>( "comparisons", null, false, GUID.class, true );
            try
            {
                for( TAG tag : TAG.values() )
                {
                    engine.addTag( tag.getTag() );
                }
                engine.setData( searchData );
            }
            catch( IOException | IllegalStateException e )
            {
                PDFCCore.LOGGER_CORE.error( e );
            }
            // The engine is kept even when setup threw and was logged, so later calls return it
            // without retrying.
            searchIndex = engine;
        }
        return searchIndex;
    }

    @Override
    public void addGlobalObserver( GlobalPersistenceObsever observer )
    {
        globalObservers.add( observer );
    }

    /**
     * Passes a change of a comparison to the global observers and keeps the search index current.
     */
    <T> void notifyGlobalObservers( @Nonnull GUID id, @Nonnull EventType<T> type, T data, boolean passive )
    {
        // Only these four event types re-index, because creation and removal are indexed through
        // added and removed in createPersistence and remove. comparisons.get is used instead of
        // load, so an uncached id is not loaded just to re-index.
        if( type != EventType.REMOVED && type != EventType.CREATED && ( type == EventType.META_CHANGED || type == EventType.PUBLISHING_CHANGED
            || type == EventType.DOCUMENT_CHANGED || type == EventType.TOTAL_SIZE_CHANGED ) )
        {
            FileComparePersistence persistence = comparisons.get( id );
            if( persistence != null )
            {
                searchData.changed( persistence );
            }
        }
        for( GlobalPersistenceObsever observer : globalObservers )
        {
            // Each observer is isolated: anything it throws is logged and the remaining observers
            // still receive the event.
            try
            {
                observer.changed( id, type, data, passive );
            }
            catch( Throwable th )
            {
                PDFCCore.LOGGER_CORE.error( th );
            }
        }
    }

    /**
     * Returns the text search over the result of a comparison.
     */
    @Nonnull
    TextSearchHandler getTextSearch( @Nonnull FileComparePersistence persistence )
    {
        // Keyed by the comparison's GUID, so the first handler created is reused until remove
        // drops it.
        return textSearches.computeIfAbsent( persistence.getGUID(), key -> new TextSearchHandler( persistence ) );
    }

    /**
     * The search values of the stored comparisons.
     */
    private class ComparisonSearchData extends AbstractSearchDataCache<GUID>
    {
        /**
         * Maps the tag name of every TAG to the comparison's value for it, matching the tags
         * registered in getSearchIndex.
         */
        private Map<String, Object> fields( @Nonnull ComparePersistence persistence )
        {
            Map<String, Object> fields = new HashMap<>();
            for( TAG tag : TAG.values() )
            {
                fields.put( tag.getTag().getTag(), persistence.getTagValue( tag ) );
            }
            return fields;
        }

        @Override
        public Map<String, Object> getCacheEntry( GUID key )
        {
            FileComparePersistence persistence = load( key );
            // Null for ids whose folder lacks a meta entry, since load rejects them.
            return persistence == null ? null : fields( persistence );
        }

        @Override
        public Iterator<GUID> iterator()
        {
            // Child names that are not GUIDs become null and are filtered out; folders without
            // meta still appear here and are filtered later by load.
            return root().getChildren().stream().map( entry -> {
                try
                {
                    return GUID.valueOf( entry.getName() );
                }
                catch( IllegalArgumentException e )
                {
                    return null;
                }
            } ).filter( id -> id != null ).iterator();
        }

        void added( @Nonnull ComparePersistence persistence )
        {
            Map<String, Object> fields = fields( persistence );
            for( com.inet.search.SearchDataCacheChangeListener<GUID> l : getListeners() )
            {
                l.entryAdded( persistence.getGUID(), fields );
            }
        }

        void removed( @Nonnull ComparePersistence persistence )
        {
            Map<String, Object> fields = fields( persistence );
            for( com.inet.search.SearchDataCacheChangeListener<GUID> l : getListeners() )
            {
                l.entryRemoved( persistence.getGUID(), fields );
            }
        }

        void changed( @Nonnull ComparePersistence persistence )
        {
            Map<String, Object> fields = fields( persistence );
            for( com.inet.search.SearchDataCacheChangeListener<GUID> l : getListeners() )
            {
                // The old values are passed as an empty map, so listeners get only the new field
                // values.
                l.entryChanged( persistence.getGUID(), new HashMap<>(), fields );
            }
        }
    }
}
