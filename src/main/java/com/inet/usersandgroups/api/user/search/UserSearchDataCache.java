package com.inet.usersandgroups.api.user.search;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.plugin.DynamicExtensionListener;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.Field;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.user.search.SearchTagActive;
import com.inet.usersandgroups.user.search.SearchTagAuthGroupName;
import com.inet.usersandgroups.user.search.SearchTagLastAccess;
import com.inet.usersandgroups.user.search.SearchTagLocked;
import com.inet.usersandgroups.user.search.SearchTagLoginId;
import com.inet.usersandgroups.user.search.SearchTagLoginSettings;
import com.inet.usersandgroups.user.search.SearchTagUserAccountDisplayName;
import com.inet.usersandgroups.user.search.SearchTagUserAccountId;
import com.inet.usersandgroups.user.search.SearchTagUserAccountType;
import com.inet.usersandgroups.user.search.SearchTagUserPermissions;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * This search data cache fills its entries with user accounts.
 *
 */
@InternalApi
public class UserSearchDataCache extends AbstractSearchDataCache<GUID>
{

    private UserPersistence persistence;

    private List<SearchTag> searchTags;
    
    /**
     * Shared by all instances. The listener assigns a new map instead of changing the old one, so
     * readers see either the old or the new set of fields, never a partial one.
     */
    private static Map<String, UserField> userFieldsByKey;
    
    static
    {
        DynamicExtensionManager extManager = DynamicExtensionManager.getInstance();
        DynamicExtensionListener<UserField> userFieldListener = new DynamicExtensionListener<UserField>()
        {
            @Override
            public void valuesChanged( @Nonnull List<UserField> allFields )
            {
                Map<String, UserField> map = new HashMap<>();
                for( UserField f : allFields )
                {
                    // When keys repeat, the last field wins.
                    map.put( f.getKey(), f );
                }
                userFieldsByKey = map;
            }
        };
        extManager.registerListener( UserField.class, userFieldListener );
        // Filled at once so the map exists before any constructor reads it.
        userFieldListener.valuesChanged( extManager.get( UserField.class ) );
    }

    /**
     * Creates a new instance
     *
     * @param persistence persistence to get all entries. Must not be null.
     */
    public UserSearchDataCache( UserPersistence persistence )
    {
        super();
        if( persistence == null )
        {
            throw new IllegalArgumentException( "persistence must not be null" );
        }
        this.persistence = persistence;
        // Field search tags are captured at construction. Later field changes update
        // userFieldsByKey but not this list.
        List<SearchTag> list = userFieldsByKey.values().stream().filter( (f) -> f.getSearchTag() != null )
                .map( Field::getSearchTag ).collect(Collectors.toList());

        list.add( new SearchTagUserAccountId() );
        list.add( new SearchTagActive() );
        list.add( new SearchTagLocked() );
        list.add( new SearchTagLoginSettings() );
        list.add( new SearchTagLoginId() );
        list.add( new SearchTagAuthGroupName() );
        list.add( new SearchTagUserAccountType() );
        list.add( new SearchTagUserPermissions() );
        list.add( new SearchTagLastAccess() );
        list.add( new SearchTagUserAccountDisplayName() );

        this.searchTags = Collections.unmodifiableList( list );
    }

    /**
     * Returns an unmodifiable list of the supported search tags
     *
     * @return supported search tags. Is never null;
     */
    List<SearchTag> getSearchTags()
    {
        return searchTags;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getCacheEntry( @Nonnull GUID guid )
    {
        UserAccount userAccount = persistence.load( guid );
        if( userAccount == null )
        {
            return null;
        }
        // Only entries built here include auth group names. Maps sent to listeners are built
        // without persistence and omit them.
        return toMap( userAccount, true );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Iterator<GUID> iterator()
    {
        return persistence.getUserAccountIdIterator();
    }

    /**
     * Should be invoked if a new user gets created.
     *
     * @param userAccount the newly created {@link UserAccount}
     */
    public void userCreated( UserAccount userAccount )
    {
        GUID guid = userAccount.getID();
        Map<String, Object> map = toMap( userAccount, false );

        for( SearchDataCacheChangeListener listener : getListeners() )
        {
            listener.entryAdded( guid, map );
        }

    }

    /**
     * Should be invoked if a user gets deleted.
     *
     * @param userAccount    the {@link UserAccount} of the deleted user.
     * @param authGroupNames the deleted AuthGroupNames of the user.
     */
    public void userDeleted( UserAccount userAccount, Set<String> authGroupNames )
    {
        GUID guid = userAccount.getID();

        Map<String, Object> mapWithoutAuthGroupNames = toMap( userAccount, false );

        for( SearchDataCacheChangeListener listener : getListeners() )
        {
            // Each listener is told twice: once with the account's fields and once with only the
            // auth group names supplied by the caller.
            listener.entryRemoved( guid, mapWithoutAuthGroupNames );
            //we need to send the AuthGroupName, because the mapWithoutAuthGroupNames
            //does not contain the authgroupname.
            Map<String, Object> res = Collections.singletonMap( "authgroupname", authGroupNames );
            listener.entryRemoved( guid, res );
        }
    }

    /**
     * Should be invoked if a user gets modified.
     *
     * @param oldUserAccount the before modified {@link UserAccount}
     * @param newUserAccount the now modified {@link UserAccount}
     */
    public void userUpdated( UserAccount oldUserAccount, UserAccount newUserAccount )
    {
        // The change is reported under the old account's ID.
        GUID guid = oldUserAccount.getID();
        Map<String, Object> oldMap = toMap( oldUserAccount, false );
        Map<String, Object> newMap = toMap( newUserAccount, false );

        for( SearchDataCacheChangeListener listener : getListeners() )
        {
            listener.entryChanged( guid, oldMap, newMap );
        }
    }

    /**
     * Should be invoked if the authGroupNames of a {@link UserAccount} gets updated.
     *
     * @param guid              of the user who was updated
     * @param oldAuthGroupNames old auth group names.
     * @param newAuthGroupNames new auth group names.
     */
    public void userAuthGroupNamesUpdated( GUID guid, Set<String> oldAuthGroupNames, Set<String> newAuthGroupNames )
    {
        // Each map carries only the changed key, so listeners see a change limited to the auth
        // group names.
        Map<String, Object> oldMap = Collections.singletonMap( "authgroupname", oldAuthGroupNames );
        Map<String, Object> newMap = Collections.singletonMap( "authgroupname", newAuthGroupNames );

        for( SearchDataCacheChangeListener listener : getListeners() )
        {
            listener.entryChanged( guid, oldMap, newMap );
        }
    }

    /**
     * Should be invoked if the LAST-ACCESS property of a {@link UserAccount} gets updated.
     *
     * @param guid          of the user who was updated
     * @param oldAccessTime previous last access time of the user.
     * @param newAccessTime new last access time of the user.
     */
    public void userAccountLastAccessUpdated( GUID guid, long oldAccessTime, long newAccessTime )
    {
        Map<String, Object> oldMap = Collections.singletonMap( "lastaccess", oldAccessTime );
        Map<String, Object> newMap = Collections.singletonMap( "lastaccess", newAccessTime );

        for( SearchDataCacheChangeListener listener : getListeners() )
        {
            listener.entryChanged( guid, oldMap, newMap );
        }
    }

    /**
     * Converts a {@code userAccount} to a search index cache entry
     *
     * @param userAccount       contains the data used to generate the map
     * @param loadAuthGroupName if true, the map will contain the authgroupname of the user.
     * @return a search index cache entry with the same data as the {@code userAccount}.
     */
    @Nonnull
    protected Map<String, Object> toMap( UserAccount userAccount, boolean loadAuthGroupName )
    {
        // A null persistence means the map gets no auth group names.
        return new UserSearchDataMap( userAccount, userFieldsByKey, loadAuthGroupName ? persistence : null );
    }

    /**
     * Indexes all permissions for the master account.
     */
    public void indexAllPermissionsForMasterUser()
    {
        Set<Permission> permissionsIDs = new HashSet<>( Arrays.asList( Permission.values() ) );
        // With an empty old map, every permission is reported as added for the master account.
        Map<String, Object> oldMap = Collections.emptyMap();
        Map<String, Object> newMap = Collections.singletonMap( "permissions", permissionsIDs );

        for( SearchDataCacheChangeListener listener : getListeners() )
        {
            listener.entryChanged( UserManager.MASTER_ACCOUNT_ID, oldMap, newMap );
        }
    }

}
