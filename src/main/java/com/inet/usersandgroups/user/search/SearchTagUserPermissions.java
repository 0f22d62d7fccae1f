package com.inet.usersandgroups.user.search;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.permissions.Permission;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.PermissionsTokenizer;
import com.inet.thread.SessionLocal;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Search tag for the permissions of a {@link com.inet.usersandgroups.api.user.UserAccount}.
 */
public class SearchTagUserPermissions extends SearchTag
{

    /**
     * This information can be used by custom tokenizers or serializers to prevent the inclusion of permissions into the
     * full text search. Data that should not be part of the full text search must be added to a
     * document field that has a prefix of "sys_".
     */
    public static final SessionLocal<Boolean> DO_NOT_INCLUDE_IN_TEXT_SEARCH = new SessionLocal<>();

    /**
     * Read on every isSuggestedTag call, so a config change takes effect without re-creating the
     * tag.
     */
    private static final ConfigValue<Boolean> SYSTEM_PERMISSION_ENABLED =
            new ConfigValue<>( ConfigKey.SYSTEMPERMISSION_ENABLED );

    /**
     * The key for this tag.
     */
    public static final String KEY = "permissions";


    /**
     * Creates a search tag for permissions.
     */
    public SearchTagUserPermissions()
    {
        // Uses PermissionsTokenizer on a StringMap and takes its display name from the shared
        // field names.
        super( KEY, SearchDataType.StringMap, false, new PermissionsTokenizer(), 0, KEY, true );
    }

    @Override
    public String getDisplayName()
    {
        return UsersAndGroups.getFieldDisplayName(KEY);
    }

    @Override
    @Nonnull
    public Map<String, String> getMapData()
    {
        // The suggested values are the permission display names, not the raw stored keys.
        return Permission.getDisplayNameMap();
    }

    @Override
    public boolean isSuggestedTag()
    {
        // With system permissions turned off the tag is never suggested, whatever the session
        // says.
        if( !SYSTEM_PERMISSION_ENABLED.get() )
        {
            return false;
        }
        Boolean doNotIncludeInTextSearch = DO_NOT_INCLUDE_IN_TEXT_SEARCH.get();
        // An unset session value counts as "include", so only an explicit TRUE hides the tag.
        return doNotIncludeInTextSearch == null || !doNotIncludeInTextSearch.booleanValue();
    }
}
