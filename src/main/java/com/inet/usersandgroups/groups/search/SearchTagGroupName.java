package com.inet.usersandgroups.groups.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The search tag for the full group name field.
 *
 *
 */
public class SearchTagGroupName extends SearchTag
{

    /**
     * The key of the tag.
     */
    public static final String KEY = "groupname";

    /**
     * Create the full group name field.
     */
    public SearchTagGroupName()
    {
        // Values are indexed as single untokenized strings with weight 150, so a search has to
        // match the whole value.
        super( KEY, SearchDataType.StringMap, false, ( o, t ) -> Collections.singleton( o.toString() ), 150, "groupname",
               true );
    }

    @Override
    public String getDisplayName()
    {
        return UsersAndGroups.getFieldDisplayName( KEY );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Map<String, String> getMapData()
    {
        // Group display names come from the recovery-enabled manager instance.
        return UserGroupManager.getRecoveryEnabledInstance().getAllGroupDisplayNames();
    }
}
