package com.inet.usersandgroups.api.user.search;

import com.inet.annotations.InternalApi;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.BaseUserManager;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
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

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The search index entry of a user account: the value of each search tag of the user search, keyed by the tag key.
 */
@InternalApi
public class UserSearchDataMap extends HashMap<String, Object>
{

    /**
     * Create the entry of a user account.
     *
     * @param userAccount the account
     * @param userFieldsByKey the registered user fields by key; the values of the fields with a search tag are added
     * @param persistence the persistence to read the authorization groups of the account from, or null if the entry
     *            should not contain them
     */
    public UserSearchDataMap( @Nonnull UserAccount userAccount, @Nonnull Map<String, UserField> userFieldsByKey,
                              @Nullable UserPersistence persistence )
    {
        put( SearchTagUserAccountId.KEY, userAccount.getID() );
        put( SearchTagActive.KEY, SearchTagActive.valueAsInt( userAccount.isActive() ) );
        String blockingNotice = userAccount.getValue( UsersAndGroups.FIELD_USER_LOCKED );
        put( SearchTagLocked.KEY, SearchTagLocked.valueAsInt( blockingNotice != null && !blockingNotice.trim().isEmpty() ) );
        put( SearchTagLoginSettings.KEY, userAccount.getLoginSettings() );
        StringJoiner loginIDs = new StringJoiner( " " );
        for( LoginSettings settings : userAccount.getLoginSettings() )
        {
            loginIDs.add( settings.getLoginID() );
        }
        put( SearchTagLoginId.KEY, loginIDs.toString() );
        if( userAccount.getAccountType() != null )
        {
            put( SearchTagUserAccountType.KEY, userAccount.getAccountType().name() );
        }
        put( SearchTagUserPermissions.KEY,
             Permission.filterOutPermissionsWithoutGrantedAncestorPermissions( userAccount.getPermissionsIncludingInactive() ) );
        put( SearchTagLastAccess.KEY, userAccount.getLastAccess() );
        put( SearchTagUserAccountDisplayName.KEY, userAccount.getDisplayName() );
        if( persistence != null )
        {
            put( SearchTagAuthGroupName.KEY, BaseUserManager.loadAuthGroups( persistence, userAccount.getID() ) );
        }
        for( UserField<?> field : userFieldsByKey.values() )
        {
            if( field.getSearchTag() != null )
            {
                put( field.getKey(), userAccount.getValue( field ) );
            }
        }
    }
}
