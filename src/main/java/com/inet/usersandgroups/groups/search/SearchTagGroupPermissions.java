package com.inet.usersandgroups.groups.search;

import com.inet.usersandgroups.user.search.SearchTagUserPermissions;

/**
 * Returns the permissions of a group, corresponds with the same search tag for the users.
 *
 */
public class SearchTagGroupPermissions extends SearchTagUserPermissions
{

}
