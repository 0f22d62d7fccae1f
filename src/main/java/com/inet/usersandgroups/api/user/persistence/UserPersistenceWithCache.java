/*
 * Wraps another user persistence and keeps loaded user accounts in an expiring in-memory map keyed
 * by account ID, passing every operation on to the wrapped persistence. Writes go to the wrapped
 * persistence first; only then is the cache entry replaced with the returned account or removed. A
 * read/write lock serializes writes against loads, existence checks and binary-data access. Binary
 * data is never cached, but each account/key pair gets its own server lock, shared by load, save
 * and delete. The whole cache is cleared whenever the registered user fields change.
 */
package com.inet.usersandgroups.api.user.persistence;

import com.inet.annotations.InternalApi;
import com.inet.cache.MemoryStoreMap;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.user.persistence.BinaryDataSyncObject;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is a {@link UserPersistence} that caches loaded {@link UserAccount}s.
 *
 */
@InternalApi
public class UserPersistenceWithCache implements UserPersistence
{

    /**
     * Mutating methods take the write lock, so they run alone; loads, existence checks and
     * binary-data calls take the read lock and may run concurrently with each other.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();

    private final Lock readLock = rwLock.readLock();

    private final Lock writeLock = rwLock.writeLock();

    /**
     * Keyed by account ID; entries are dropped after the configured timeout since their last
     * access.
     */
    private final MemoryStoreMap<GUID, UserAccount> cache;

    /**
     * The wrapped persistence that holds the real data; every method here calls it, and it is
     * never another cache instance.
     */
    private final UserPersistence delegate;

    /**
     * Creates a cached {@link UserPersistence} with the one hour default timeout.
     * 
     * @param persistence the real persistence that is used to store the data.
     */
    public UserPersistenceWithCache( UserPersistence persistence )
    {
        this( persistence, 3600 ); // 1 hour
    }

    /**
     * Creates a cached {@link UserPersistence} with the given timeout between the
     * access of a data object and its removal from the cache.
     * 
     * @param persistence   the real persistence that is used to store the data.
     * @param cacheTimeout  timeout between the access of a data object and its removal from the cache
     */
    private UserPersistenceWithCache( UserPersistence persistence, int cacheTimeout )
    {
        if( persistence == null )
        {
            throw new IllegalArgumentException( "persistence must not be null" );
        }
        // Wrapping a cache in a second cache is rejected, so only one cache layer sits in front of
        // the real persistence.
        if( persistence instanceof UserPersistenceWithCache )
        {
            throw new IllegalArgumentException( "duplicate persistence cache" );
        }
        this.delegate = persistence;
        this.cache = new MemoryStoreMap<>();
        cache.setTimeout( cacheTimeout, true );
        //clear cached user data if a user field changes.
        DynamicExtensionManager.getInstance().registerListener( UserField.class, extensions -> hardReset() );
    }

    @Override
    public void init()
    {
        try
        {
            writeLock.lock();
            // Runs under the write lock so that no load or update reaches the delegate while it
            // initializes.
            delegate.init();
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public UserAccount saveNew( @Nonnull GUID guid, UserAccountType type, long lastModificationTime, long lastAccessTime,
                                boolean isAccountActive, MutableUserData newUserData )
    {
        try
        {
            writeLock.lock();
            // The delegate call comes before the cache update, so if it throws, the cache keeps
            // its previous state.
            UserAccount userAccount = delegate.saveNew( guid, type, lastModificationTime, lastAccessTime, isAccountActive,
                                                        newUserData );
            // Keyed by the ID of the returned account rather than by the guid argument.
            cache.put( userAccount.getID(), userAccount );
            return userAccount;
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public UserAccount updateData( @Nonnull GUID guid, long lastModificationTime, MutableUserData changedData )
    {
        try
        {
            writeLock.lock();
            UserAccount userAccount = delegate.updateData( guid, lastModificationTime, changedData );
            // Replacing the entry with the delegate's result lets later loads return the updated
            // account without asking the delegate again.
            cache.put( guid, userAccount );
            return userAccount;
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public void removeData( @Nonnull GUID guid, List<UserField<?>> allowedFieldsToBeCleared )
    {
        try
        {
            writeLock.lock();
            delegate.removeData( guid, allowedFieldsToBeCleared );
            // The cached entry is dropped rather than rebuilt, because removeData returns no
            // account; the next load fetches fresh data from the delegate.
            cache.remove( guid );
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public UserAccount updateLoginSettings( @Nonnull GUID guid, long lastModificationTime, List<LoginSettings> addLoginSettings,
                                            List<LoginSettings> removeLoginSettings )
    {
        try
        {
            writeLock.lock();
            UserAccount userAccount = delegate.updateLoginSettings( guid, lastModificationTime, addLoginSettings,
                                                                    removeLoginSettings );
            cache.put( guid, userAccount );
            return userAccount;
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public UserAccount updatePermissions( @Nonnull GUID guid, long lastModificationTime, Set<String> permissionsToAdd,
                                          Set<String> permissionsToRemove )
    {
        try
        {
            writeLock.lock();
            UserAccount userAccount = delegate.updatePermissions( guid, lastModificationTime, permissionsToAdd,
                                                                  permissionsToRemove );
            cache.put( guid, userAccount );
            return userAccount;
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public UserAccount setAccountActive( @Nonnull GUID guid, long lastModificationTime, boolean active )
    {
        try
        {
            writeLock.lock();
            UserAccount userAccount = delegate.setAccountActive( guid, lastModificationTime, active );
            cache.put( guid, userAccount );
            return userAccount;
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public UserAccount setLastModified( @Nonnull GUID guid, long lastModificationTime )
    {
        try
        {
            writeLock.lock();
            UserAccount userAccount = delegate.setLastModified( guid, lastModificationTime );
            cache.put( guid, userAccount );
            return userAccount;
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public UserAccount setLastAccess( @Nonnull GUID guid, long lastAccessTime )
    {
        try
        {
            writeLock.lock();
            UserAccount userAccount = delegate.setLastAccess( guid, lastAccessTime );
            cache.put( guid, userAccount );
            return userAccount;
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public void delete( @Nonnull GUID guid )
    {
        try
        {
            writeLock.lock();
            delegate.delete( guid );
            cache.remove( guid );
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public void deleteAll()
    {
        try
        {
            writeLock.lock();
            delegate.deleteAll();
            // Everything in the delegate is gone, so every cached account is discarded as well.
            cache.clear();
        }
        finally
        {
            writeLock.unlock();
        }
    }

    @Override
    public UserAccount load( @Nonnull GUID guid )
    {
        // Cache hits are served without taking any lock.
        UserAccount account = cache.get( guid );
        if( account != null )
        {
            return account;
        }

        try
        {
            // Several cache misses can load concurrently; only a running write blocks them.
            readLock.lock();

            account = delegate.load( guid );
            // Missing accounts are not cached, so each lookup of an unknown guid reaches the
            // delegate again.
            if( account != null )
            {
                cache.put( guid, account );
            }
            return account;
        }
        finally
        {
            readLock.unlock();
        }
    }

    @Override
    public List<UserAccount> load( List<GUID> guids )
    {
        try
        {
            readLock.lock();

            Map<GUID, UserAccount> accountMap = new HashMap<>();
            List<GUID> guidsToLoad = new ArrayList<>();

            // Splits the input into accounts already cached and guids that still have to be
            // fetched.
            for( int i = 0; i < guids.size(); i++ )
            {
                GUID guid = guids.get( i );
                UserAccount account = cache.get( guid );
                if( account != null )
                {
                    accountMap.put( guid, account );
                }
                else
                {
                    guidsToLoad.add( guid );
                }
            }

            if( !guidsToLoad.isEmpty() )
            {
                // All misses are fetched from the delegate in a single batch call.
                List<UserAccount> userAccounts = delegate.load( guidsToLoad );
                for( UserAccount account : userAccounts )
                {
                    // Keyed by each returned account's own ID, because the delegate's list need
                    // not line up with guidsToLoad.
                    accountMap.put( account.getID(), account );
                    cache.put( account.getID(), account );
                }
            }

            // Hint: we need to map, since some GUIDs may have no accounts.
            List<UserAccount> loadedUsers = new ArrayList<>();
            // Rebuilds the result in input order. For guids [a, b, c] where b has no account, the
            // result is [a, c]; a guid listed twice yields its account twice.
            for( GUID guid : guids )
            {
                UserAccount account = accountMap.get( guid );
                if( account != null )
                { // skip null
                    loadedUsers.add( account );
                }
            }
            return loadedUsers;
        }
        finally
        {
            readLock.unlock();
        }
    }

    @Override
    public List<UserAccount> load( List<GUID> guids, int limit )
    {
        try
        {
            readLock.lock();

            List<UserAccount> accountMap = new ArrayList<>();
            List<GUID> guidsToLoad = new ArrayList<>();

            for( GUID guid : guids )
            {
                // Checked before each guid is examined. With limit 2 and guids [a, b, c] all
                // cached, the loop returns [a, b] when it reaches c.
                if( accountMap.size() == limit )
                {
                    return accountMap;
                }
                UserAccount account = cache.get( guid );
                if( account != null )
                {
                    accountMap.add( account );
                }
                else
                {
                    guidsToLoad.add( guid );
                }
            }

            // Only the remaining quota goes to the delegate. Example: with limit 3 and guids [a,
            // b, c, d] where a and c are cached, accountMap is [a, c] and the delegate is asked
            // for at most 1 of [b, d].
            limit -= accountMap.size();

            // Skips the delegate when nothing is missing or the cached accounts already fill the
            // limit; the cached accounts come first in the result.
            if( !guidsToLoad.isEmpty() && (limit > 0) )
            {
                List<UserAccount> userAccounts = delegate.load( guidsToLoad, limit );
                for( UserAccount account : userAccounts )
                {
                    accountMap.add( account );
                    cache.put( account.getID(), account );
                }
            }
            return accountMap;
        }
        finally
        {
            readLock.unlock();
        }
    }

    @Override
    public Iterator<GUID> getUserAccountIdIterator( @Nullable String sortField )
    {
        // we don't need the cache here
        return delegate.getUserAccountIdIterator( sortField );
    }

    @Override
    public boolean hasUserDataFor( @Nonnull GUID accountId )
    {
        try
        {
            readLock.lock();

            // A cached entry answers true without consulting the delegate; otherwise the delegate
            // decides.
            return cache.containsKey( accountId ) || delegate.hasUserDataFor( accountId );
        }
        finally
        {
            readLock.unlock();
        }
    }

    @Override
    public InputStream loadBinaryData( @Nonnull GUID accountID, @Nonnull String key )
    {
        try
        {
            readLock.lock();

            // Per account and key lock, also taken by saveBinaryData and deleteBinaryData, so
            // loading, writing and deleting the same entry exclude each other.
            ServerLock dataLock = ThreadUtils.getLock( BinaryDataSyncObject.of( accountID, key ) );
            InputStream loadBinaryData;
            try
            {
                // If the delegate throws, the lock is released before the exception is rethrown,
                // because no stream will exist to release it later.
                loadBinaryData = delegate.loadBinaryData( accountID, key );
            }
            catch( Throwable ex )
            {
                dataLock.close();
                throw ex;
            }
            // No data means no stream is returned, so the lock is released right away.
            if( loadBinaryData == null )
            {
                dataLock.close();
                return null;
            }
            // The returned stream keeps dataLock until the caller closes it, while the read lock
            // is already released when this method returns.
            return new FilterInputStream( loadBinaryData )
            {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public void close() throws IOException
                {
                    try
                    {
                        super.close();
                    }
                    finally
                    {
                        // In a finally block so that the per-entry lock is released even if
                        // closing the underlying stream throws.
                        dataLock.close();
                    }
                }
            };
        }
        finally
        {
            readLock.unlock();
        }
    }

    @Override
    public void saveBinaryData( @Nonnull GUID accountID, @Nonnull String key, @Nullable InputStream newBinaryData, int length )
    {
        try
        {
            readLock.lock();

            // Try-with-resources releases the per-entry lock once the delegate has written the
            // data, whether or not it throws.
            try( ServerLock lock = ThreadUtils.getLock( BinaryDataSyncObject.of( accountID, key ) ) )
            {
                delegate.saveBinaryData( accountID, key, newBinaryData, length );
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    @Override
    public void deleteBinaryData( @Nonnull GUID accountID, @Nonnull String key )
    {
        try
        {
            readLock.lock();

            // Uses the same per-entry lock as loadBinaryData, so a delete waits until any open
            // stream for that key has been closed.
            try( ServerLock lock = ThreadUtils.getLock( BinaryDataSyncObject.of( accountID, key ) ) )
            {
                delegate.deleteBinaryData( accountID, key );
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * Removes the cached data for an account.
     *
     * @param guid for an account.
     */
    void evictFromCache( @Nonnull GUID guid )
    {
        // Drops only the cached copy without taking a lock; the delegate is not touched, and the
        // next load fetches the account again.
        cache.remove( guid );
    }

    /**
     * Removes all cached data.
     */
    public void hardReset()
    {
        try
        {
            writeLock.lock();
            // Clears only cached copies; the delegate's data is untouched. The listener registered
            // in the constructor calls this whenever the user fields change.
            cache.clear();
        }
        finally
        {
            writeLock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getAccountFileSize( @Nonnull GUID accountId )
    {
        try
        {
            readLock.lock();
            // Not cached; each call asks the delegate under the read lock, so writes wait until it
            // returns.
            return delegate.getAccountFileSize( accountId );
        }
        finally
        {
            readLock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<Map.Entry<String, InputStream>> getBinaryDataIterator( @Nonnull GUID accountId )
    {
        try
        {
            readLock.lock();
            // Passed straight to the delegate; the read lock covers only the creation of the
            // iterator, not its later use.
            return delegate.getBinaryDataIterator( accountId );
        }
        finally
        {
            readLock.unlock();
        }
    }

}
