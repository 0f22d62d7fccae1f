/*
 * Manages user accounts on top of a cached persistence and a search index. Each write does its
 * read-modify-write step while holding one shared lock. After the lock is released it usually
 * tells the search data cache, notifies the registered listeners and writes event log entries.
 * Account roles are kept as binary data with one group name per line, and changing them re-syncs
 * the authorization groups. The constructor wires the shared persistence into the cache and the
 * node synchronizer, and init() must run before use.
 */
package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;
import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.permissions.Permission;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.UsersAndGroupsEventLog;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.persistence.UserNodeSynchronizer;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.api.user.persistence.UserPersistenceWithCache;
import com.inet.usersandgroups.api.user.search.UserSearchDataCache;
import com.inet.usersandgroups.api.user.search.UserSearchEngine;
import com.inet.usersandgroups.user.search.SearchTagLoginSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The default {@link UserManager}: the accounts are stored in a {@link UserPersistence} with a cache and indexed by a
 * {@link UserSearchEngine}. Every change is written to the persistence, passed to the search index, sent to the
 * registered {@link UserEventListener}s and logged in the event log.
 */
@InternalApi
public class BaseUserManager extends UserManager
{

    /**
     * The binary data of an account with the names of its authorization groups (roles), one name per line in UTF-8.
     */
    public static final BinaryDataKey             ROLES_KEY      = new BinaryDataKey( "roles", false, false );

    /** The login source whose logins are aliases from the operating system. */
    private static final String                   SYSTEM_SOURCE  = "system";

    /**
     * Always a caching wrapper, and the search data cache and the node synchronizer work on this
     * same instance.
     */
    private final UserPersistenceWithCache        persistence;

    private final UserSearchEngine                searchEngine;

    private final UserSearchDataCache             searchDataCache;

    /**
     * Registered in two places: as the first user event listener in the constructor and as a
     * persistence listener in init().
     */
    private final UserNodeSynchronizer            nodeSynchronizer;

    /**
     * Copy-on-write, so fire() can iterate while other threads register or unregister listeners.
     * Registration order is notification order.
     */
    private final List<UserEventListener>         listeners      = new CopyOnWriteArrayList<>();

    /** Changes of accounts are written serially, so read-modify-write steps do not interleave. */
    private final Object                          writeLock      = new Object();

    /**
     * Volatile, so a call to disableLoggingEvents() on one thread is seen by writers on other
     * threads. Nothing in this class sets it back to true.
     */
    private volatile boolean                      logEvents      = true;

    /**
     * Create the manager. Call {@link #init()} before use.
     *
     * @param persistence the persistence of the accounts
     * @param searchEngine the search engine for the accounts
     */
    public BaseUserManager( @Nonnull UserPersistence persistence, @Nonnull UserSearchEngine searchEngine )
    {
        // A persistence that already has a cache is reused, and any other persistence is wrapped,
        // so caching is never doubled.
        this.persistence = persistence instanceof UserPersistenceWithCache ? (UserPersistenceWithCache)persistence
                        : new UserPersistenceWithCache( persistence );
        this.searchEngine = searchEngine;
        this.searchDataCache = new UserSearchDataCache( this.persistence );
        this.nodeSynchronizer = new UserNodeSynchronizer( this.persistence );
        // Added before any other listener, so the node synchronizer hears of each event first.
        listeners.add( nodeSynchronizer );
    }

    /**
     * Prepare the persistence and build or load the search index.
     *
     * @throws IOException if the search index can not be created
     */
    public void init() throws IOException
    {
        // Order matters: the persistence is prepared before the search engine is initialized from
        // it, and the node synchronizer joins persistence events after both.
        persistence.init();
        searchEngine.init( persistence, searchDataCache );
        Persistence.getInstance().registerListener( nodeSynchronizer );
        // The master account's permissions are indexed only when its data exists, so a store
        // without a master account skips this step.
        if( persistence.hasUserDataFor( MASTER_ACCOUNT_ID ) )
        {
            searchDataCache.indexAllPermissionsForMasterUser();
        }
    }

    /**
     * Do not write entries to the event log, for example in recovery mode.
     */
    public void disableLoggingEvents()
    {
        logEvents = false;
    }

    /**
     * Write an event log entry for an account.
     */
    private void log( UsersAndGroupsEventLog type, UserAccount account, Object... extraParams )
    {
        // When logging is disabled, entries are dropped without notice, while callers still update
        // the search data and listeners.
        if( logEvents )
        {
            type.log( account.getID(), account.getDisplayName(), extraParams );
        }
    }

    /**
     * Send an event to all listeners.
     */
    private void fire( Consumer<UserEventListener> event )
    {
        // A RuntimeException from one listener is logged and the loop goes on. One failing
        // listener cannot stop the others or undo the write, which is already persisted.
        for( UserEventListener listener : listeners )
        {
            try
            {
                event.accept( listener );
            }
            catch( RuntimeException ex )
            {
                UsersAndGroups.LOGGER.error( ex );
            }
        }
    }

    /**
     * Get an account that must exist.
     */
    @Nonnull
    private UserAccount getExisting( GUID userAccountID )
    {
        // Goes through getUserAccount, so a null id also ends in the IllegalArgumentException
        // below.
        UserAccount account = getUserAccount( userAccountID );
        if( account == null )
        {
            throw new IllegalArgumentException( "User account does not exist: " + userAccountID );
        }
        return account;
    }

    /**
     * Pass a change to the search index and the listeners.
     */
    private void updated( UserAccount before, UserAccount after )
    {
        // The search data cache is told before any listener, and both get the account as it was
        // before and after the write.
        searchDataCache.userUpdated( before, after );
        fire( l -> l.userAccountUpdated( before, after ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserAccount createUserAccount( UserAccountType type, MutableUserData userData )
    {
        Objects.requireNonNull( type, "type" );
        Objects.requireNonNull( userData, "userData" );
        UserAccount account;
        synchronized( writeLock )
        {
            // The id is generated here, so callers cannot choose it. Only this persistence write
            // holds the lock; indexing, events and logging follow outside it.
            account = persistence.saveNew( GUID.generateNew(), type, System.currentTimeMillis(), 0, true, userData );
        }
        searchDataCache.userCreated( account );
        fire( l -> l.userAccountCreated( account ) );
        log( UsersAndGroupsEventLog.UserCreated, account );
        return account;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUserData( GUID userAccountID, MutableUserData user )
    {
        UserAccount before;
        UserAccount after;
        synchronized( writeLock )
        {
            // Reading the old state and writing inside one lock keeps the before snapshot exact,
            // so the diff below matches this write only.
            before = getExisting( userAccountID );
            after = persistence.updateData( userAccountID, System.currentTimeMillis(), user );
        }
        updated( before, after );
        // Only the fields included in the given data are compared, and a field whose value did not
        // change writes no log entry.
        for( UserField<?> field : user.getIncludedFields() )
        {
            Object oldValue = before.getValue( field );
            Object newValue = after.getValue( field );
            if( Objects.equals( oldValue, newValue ) )
            {
                continue;
            }
            if( field == UsersAndGroups.FIELD_USER_LOCKED )
            {
                // A lock value counts as set when it has non-blank text: null, "" or "  " mean
                // unlocked, while "spam" means locked.
                boolean wasLocked = oldValue != null && !oldValue.toString().trim().isEmpty();
                boolean isLocked = newValue != null && !newValue.toString().trim().isEmpty();
                if( wasLocked != isLocked )
                {
                    // Locked or unlocked is logged only on a real change of state. For example,
                    // going from "spam" to "abuse" changes the value but not the state, so only
                    // the notice entry below is written.
                    log( isLocked ? UsersAndGroupsEventLog.UserLocked : UsersAndGroupsEventLog.UserUnlocked, after );
                }
                // Written for any change of the lock value, including when one notice text is
                // replaced by another.
                log( isLocked ? UsersAndGroupsEventLog.UserBlockingNoticeSet : UsersAndGroupsEventLog.UserBlockingNoticeRemoved, after );
            }
            else
            {
                // Other fields log only the field key, not the old or new value.
                log( UsersAndGroupsEventLog.UserDataChanged, after, field.getKey() );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <VALUE> void updateUserData( GUID userAccountID, UserField<VALUE> fieldToUpdate, Function<VALUE, VALUE> updateFunction )
    {
        // The lock is held across read, compute and write, so a concurrent update of the same
        // field cannot be lost. The nested updateUserData takes the same monitor again, which Java
        // allows because monitors are reentrant. Here the nested call's events and logging run
        // while the lock is still held.
        synchronized( writeLock )
        {
            UserAccount account = getExisting( userAccountID );
            MutableUserData data = new MutableUserData();
            // The function receives the current value, which is null when the field has no value.
            data.put( fieldToUpdate, updateFunction.apply( account.getValue( fieldToUpdate ) ) );
            updateUserData( userAccountID, data );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateLoginSettings( GUID userAccountID, List<LoginSettings> add, List<LoginSettings> remove,
                                     boolean allowAliasFromSystemForSystemUsers )
    {
        // Null lists count as empty, so a caller can only add or only remove.
        List<LoginSettings> toAdd = add == null ? Collections.emptyList() : add;
        List<LoginSettings> toRemove = remove == null ? Collections.emptyList() : remove;
        UserAccount before;
        UserAccount after;
        synchronized( writeLock )
        {
            before = getExisting( userAccountID );
            // An account counts as a system user when it already has at least one login from the
            // system source.
            boolean isSystemUser = !before.getLoginSettingsFor( SYSTEM_SOURCE ).isEmpty();
            Set<String> tokens = new HashSet<>();
            for( LoginSettings settings : toAdd )
            {
                LoginSettings.throwIfInvalidLoginSource( settings.getLoginSource() );
                LoginSettings.throwIfInvalidLoginID( settings.getLoginID() );
                String token = SearchTagLoginSettings.settingsAsToken( settings.getLoginSource(), settings.getLoginID() );
                // A login repeated in the add list is rejected before anything is written, for
                // example two entries with the same source and ID.
                if( !tokens.add( token ) )
                {
                    throw new IllegalArgumentException( "The login is given twice: " + token );
                }
                // Unless the flag allows it, a system user may re-add a system login it already
                // has but cannot gain a new one.
                if( !allowAliasFromSystemForSystemUsers && isSystemUser && SYSTEM_SOURCE.equals( settings.getLoginSource() )
                    && !before.getLoginSettings().contains( settings ) )
                {
                    throw new IllegalArgumentException( "A system user can not get another system login: " + token );
                }
                // The index lookup covers all accounts. A match on this account itself is allowed,
                // so re-adding one of its own logins passes.
                for( GUID other : findLoginOwners( settings ) )
                {
                    if( !other.equals( userAccountID ) )
                    {
                        throw new IllegalArgumentException( "The login is used by another user account: " + token );
                    }
                }
            }
            // Each check above throws before this call, so a rejected request writes nothing.
            after = persistence.updateLoginSettings( userAccountID, System.currentTimeMillis(), toAdd, toRemove );
        }
        updated( before, after );
        for( LoginSettings settings : toAdd )
        {
            // Compared with the state before the write, so re-adding an existing login, or
            // removing one the account never had, writes no entry.
            if( !before.getLoginSettings().contains( settings ) )
            {
                log( UsersAndGroupsEventLog.UserLoginAdded, after, settings.getDisplayName() );
            }
        }
        for( LoginSettings settings : toRemove )
        {
            if( before.getLoginSettings().contains( settings ) )
            {
                log( UsersAndGroupsEventLog.UserLoginRemoved, after, settings.getDisplayName() );
            }
        }
    }

    /**
     * Find all accounts, active or not, that have a login.
     */
    @Nonnull
    private Set<GUID> findLoginOwners( LoginSettings settings )
    {
        String token = SearchTagLoginSettings.settingsAsToken( settings.getLoginSource(), settings.getLoginID() );
        return getSearchEngine().simpleSearch( new SearchCommand( SearchTagLoginSettings.KEY, SearchCondition.SearchTermOperator.Equals, token ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUserPermissions( GUID userAccountID, Set<Permission> permissionsAdd, Set<Permission> permissionsRemove )
    {
        // Permissions are reduced to their keys before the lock is taken, and a null set becomes
        // empty.
        Set<String> add = toKeys( permissionsAdd );
        Set<String> remove = toKeys( permissionsRemove );
        UserAccount before;
        UserAccount after;
        synchronized( writeLock )
        {
            before = getExisting( userAccountID );
            after = persistence.updatePermissions( userAccountID, System.currentTimeMillis(), add, remove );
        }
        updated( before, after );
        // Each non-empty direction gets one entry that lists all of its keys.
        if( !add.isEmpty() )
        {
            log( UsersAndGroupsEventLog.UserPermissionsAdded, after, add );
        }
        if( !remove.isEmpty() )
        {
            log( UsersAndGroupsEventLog.UserPermissionsRemoved, after, remove );
        }
    }

    /**
     * @return the keys of the permissions
     */
    @Nonnull
    private static Set<String> toKeys( @Nullable Set<Permission> permissions )
    {
        if( permissions == null )
        {
            return Collections.emptySet();
        }
        // Permissions sharing a key collapse into one element of the set.
        return permissions.stream().map( Permission::getKey ).collect( Collectors.toSet() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteValuesOfRemovedCustomFields( List<UserField<?>> removedCustomFields )
    {
        // Walks every account id but locks per account, so other writes can run between accounts
        // instead of waiting for the whole pass.
        Iterator<GUID> ids = persistence.getUserAccountIdIterator();
        while( ids.hasNext() )
        {
            GUID id = ids.next();
            UserAccount before;
            UserAccount after;
            synchronized( writeLock )
            {
                before = persistence.load( id );
                if( before == null )
                {
                    // An id whose account can no longer be loaded is skipped.
                    continue;
                }
                persistence.removeData( id, removedCustomFields );
                // Reloaded after the removal so the search data gets the new state. Listeners and
                // the event log are not told of this change.
                after = persistence.load( id );
            }
            if( after != null )
            {
                searchDataCache.userUpdated( before, after );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteUserAccount( GUID userAccountID )
    {
        // Deleting an unknown or null id does nothing.
        UserAccount account = getUserAccount( userAccountID );
        if( account == null )
        {
            return;
        }
        // Listeners hear of the deletion while the account still exists, before any data is
        // removed and outside the lock.
        fire( l -> l.userAccountBeforeDeleted( account ) );
        Set<String> authGroups;
        synchronized( writeLock )
        {
            // The roles are read in the same locked step as the delete, so the search data and the
            // group sync below get the groups the account had at deletion.
            authGroups = getAuthGroupsForUser( userAccountID );
            persistence.delete( userAccountID );
        }
        searchDataCache.userDeleted( account, authGroups );
        // Skipped when the account had no roles, so the group manager is only called when group
        // membership actually changes.
        if( !authGroups.isEmpty() )
        {
            AuthGroupManager.getInstance().syncAuthGroups( authGroups, Collections.emptySet() );
        }
        fire( l -> l.userAccountDeleted( account ) );
        log( UsersAndGroupsEventLog.UserDeleted, account );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserAccountActive( GUID userAccountID )
    {
        setActive( userAccountID, true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserAccountInactive( GUID userAccountID )
    {
        setActive( userAccountID, false );
    }

    private void setActive( GUID userAccountID, boolean active )
    {
        UserAccount before;
        UserAccount after;
        synchronized( writeLock )
        {
            before = getExisting( userAccountID );
            // Setting the state the account already has returns early, with no write, no search
            // update, no event and no log entry.
            if( before.isActive() == active )
            {
                return;
            }
            after = persistence.setAccountActive( userAccountID, System.currentTimeMillis(), active );
        }
        // Only the search data cache is told of the plain update; listeners get the specific
        // reactivated or deactivated event below, with the account after the write.
        searchDataCache.userUpdated( before, after );
        if( active )
        {
            fire( l -> l.userAccountReactivated( after ) );
            log( UsersAndGroupsEventLog.UserReactivated, after );
        }
        else
        {
            fire( l -> l.userAccountDeactivated( after ) );
            log( UsersAndGroupsEventLog.UserDeactivated, after );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getBinaryData( GUID userAccountID, BinaryDataKey key )
    {
        // Reads bypass the write lock.
        return persistence.loadBinaryData( userAccountID, key.getKey() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void storeBinaryData( GUID userAccountID, BinaryDataKey key, InputStream stream, int userFileHashcode )
    {
        // The stream is consumed by the persistence inside the lock taken in changeBinaryData, not
        // here.
        changeBinaryData( userAccountID, key, () -> persistence.saveBinaryData( userAccountID, key.getKey(), stream, userFileHashcode ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteBinaryData( GUID userAccountID, BinaryDataKey key )
    {
        changeBinaryData( userAccountID, key, () -> persistence.deleteBinaryData( userAccountID, key.getKey() ) );
    }

    /**
     * Change binary data of an account. A change of the roles updates the authorization groups in the search indexes.
     */
    private void changeBinaryData( GUID userAccountID, BinaryDataKey key, Runnable change )
    {
        // Roles are recognized by the key string alone, so any BinaryDataKey with the same key
        // string as ROLES_KEY counts, whatever its flags.
        boolean roles = ROLES_KEY.getKey().equals( key.getKey() );
        UserAccount before = null;
        UserAccount after = null;
        Set<String> oldGroups = null;
        Set<String> newGroups = null;
        synchronized( writeLock )
        {
            // Only keys that update the last-modified time require the account to exist; for other
            // keys the account is not checked here.
            if( key.shouldUpdateLastModified() )
            {
                before = getExisting( userAccountID );
            }
            if( roles )
            {
                // Groups are read before and after the change while the lock is held, so the
                // difference covers exactly this change.
                oldGroups = getAuthGroupsForUser( userAccountID );
            }
            change.run();
            if( roles )
            {
                newGroups = getAuthGroupsForUser( userAccountID );
            }
            if( before != null )
            {
                // The new last-modified time yields the after state passed to updated(). Keys that
                // do not update it produce no update event.
                after = persistence.setLastModified( userAccountID, System.currentTimeMillis() );
            }
        }
        // Both group sets are always filled when roles is true. Example: roles going from A,B to
        // B,C update the index and sync the groups, while the same names written in another order
        // give equal sets and cause nothing.
        if( roles && !oldGroups.equals( newGroups ) )
        {
            searchDataCache.userAuthGroupNamesUpdated( userAccountID, oldGroups, newGroups );
            AuthGroupManager.getInstance().syncAuthGroups( oldGroups, newGroups );
        }
        if( before != null && after != null )
        {
            updated( before, after );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LoginProcessor getNonSessionLoginProcessor( GUID userAccountID )
    {
        UserAccount account = getUserAccount( userAccountID );
        if( account == null )
        {
            return null;
        }
        // Only the first login of the account is exposed, and an account without logins yields a
        // null source and ID.
        List<LoginSettings> logins = account.getLoginSettings();
        LoginSettings login = logins.isEmpty() ? null : logins.get( 0 );
        // The account and login are captured when this is created, so later changes to them are
        // not seen. isWebUserInRole, however, reads the roles again on each call.
        return new LoginProcessor( null )
        {
            @Override
            public String getLoginSource()
            {
                return login == null ? null : login.getLoginSource();
            }

            @Override
            public String getLoginID()
            {
                return login == null ? null : login.getLoginID();
            }

            @Override
            public boolean isWebUserInRole( String role )
            {
                return getAuthGroupsForUser( userAccountID ).contains( role );
            }

            @Override
            public UserAccountType getUserAccountType()
            {
                return account.getAccountType();
            }

            @Override
            public GUID getUserAccountID()
            {
                return userAccountID;
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserAccount getUserAccount( GUID userAccountID )
    {
        // A null id returns null instead of reaching the persistence.
        if( userAccountID == null )
        {
            return null;
        }
        return persistence.load( userAccountID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<UserAccount> getUserAccounts( List<GUID> idList )
    {
        // Results are mapped back by id to keep the caller's order. For ids [b, a, x] where x is
        // unknown, the list is [account b, account a, null], with one slot per requested id.
        Map<GUID, UserAccount> byId = new HashMap<>();
        for( UserAccount account : persistence.load( idList ) )
        {
            byId.put( account.getID(), account );
        }
        List<UserAccount> result = new ArrayList<>( idList.size() );
        for( GUID id : idList )
        {
            result.add( byId.get( id ) );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<GUID> getIteratorOverUserAccountIDs( BinaryDataKey key )
    {
        // A null key is passed on as a null key string.
        return persistence.getUserAccountIdIterator( key == null ? null : key.getKey() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<Map.Entry<String, InputStream>> getBinaryDataIterator( GUID userAccountID )
    {
        return persistence.getBinaryDataIterator( userAccountID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerListener( UserEventListener listener )
    {
        // Null listeners and listeners already registered (compared by equals) are ignored, so a
        // listener is notified once per event.
        if( listener != null && !listeners.contains( listener ) )
        {
            listeners.add( listener );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterListener( UserEventListener listener )
    {
        listeners.remove( listener );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> UserField<T> getField( String key )
    {
        return UsersAndGroups.getFieldByKey( key );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SearchResult<GUID> search( String command, List<SearchExpression> conditions, List<SearchExpression> orderBy, int limit,
                                      @Nullable SearchID startID )
    {
        // Nulls become an empty command and empty lists, and a negative limit becomes
        // Integer.MAX_VALUE, which means no limit.
        return searchEngine.search( command == null ? "" : command, conditions == null ? new ArrayList<>() : conditions,
                                    orderBy == null ? new ArrayList<>() : orderBy, limit < 0 ? Integer.MAX_VALUE : limit, startID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserAccount findActiveUserAccount( String loginID, String loginSource )
    {
        // Note the argument order: this method takes the ID then the source, while the engine
        // takes the source then the ID.
        SearchResult<GUID> result = searchEngine.findActiveUserAccount( loginSource, loginID );
        for( SearchResultEntry<GUID> entry : result.getEntries() )
        {
            UserAccount account = getUserAccount( entry.getId() );
            // Each hit is reloaded and its active flag checked, and the first active account in
            // result order is returned.
            if( account != null && account.isActive() )
            {
                return account;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexSearchEngine<GUID> getSearchEngine()
    {
        return searchEngine.getSearchEngine();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<LoginSettings> findConflictingLoginSettings( GUID guid )
    {
        UserAccount account = getUserAccount( guid );
        if( account == null )
        {
            return null;
        }
        List<LoginSettings> conflicts = new ArrayList<>();
        Set<String> tokens = new HashSet<>();
        for( LoginSettings settings : account.getLoginSettings() )
        {
            String token = SearchTagLoginSettings.settingsAsToken( settings.getLoginSource(), settings.getLoginID() );
            // A login conflicts if it repeats within this account or another account holds it.
            // Example: with logins L1, L1, L2 where only L2 is also on another account, the second
            // L1 and L2 are returned.
            boolean conflict = !tokens.add( token );
            for( GUID other : findLoginOwners( settings ) )
            {
                conflict |= !other.equals( guid );
            }
            if( conflict )
            {
                conflicts.add( settings );
            }
        }
        // No conflicts give null rather than an empty list, and null is also returned when the
        // account does not exist.
        return conflicts.isEmpty() ? null : conflicts;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getAccountFileSize( GUID accountID )
    {
        return persistence.getAccountFileSize( accountID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<GUID> getAuthGroupMemberIDs( String authGroup )
    {
        return searchEngine.findAuthGroupMembers( authGroup );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getAuthGroupsForUser( GUID userID )
    {
        return loadAuthGroups( persistence, userID );
    }

    /**
     * Read the names of the authorization groups of an account from its {@link #ROLES_KEY roles} data.
     *
     * @param persistence the persistence of the accounts
     * @param userID the account id
     * @return the names, empty if the account has no roles
     */
    @Nonnull
    public static Set<String> loadAuthGroups( @Nonnull UserPersistence persistence, @Nonnull GUID userID )
    {
        InputStream in = persistence.loadBinaryData( userID, ROLES_KEY.getKey() );
        if( in == null )
        {
            // Missing roles data gives an empty set, which cannot be modified.
            return Collections.emptySet();
        }
        Set<String> groups = new HashSet<>();
        try( BufferedReader reader = new BufferedReader( new InputStreamReader( in, StandardCharsets.UTF_8 ) ) )
        {
            String line;
            while( (line = reader.readLine()) != null )
            {
                // Lines are trimmed and blank lines skipped, so " admin " and "admin" are one
                // group, and a trailing newline adds nothing.
                line = line.trim();
                if( !line.isEmpty() )
                {
                    groups.add( line );
                }
            }
        }
        catch( IOException ex )
        {
            // A read error is logged and the groups read so far are returned, so a partly read
            // file yields a partial set.
            UsersAndGroups.LOGGER.error( ex );
        }
        return groups;
    }
}
