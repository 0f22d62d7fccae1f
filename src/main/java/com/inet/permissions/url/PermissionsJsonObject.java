package com.inet.permissions.url;

import com.inet.annotations.JsonData;

import java.util.HashSet;
import java.util.Set;

/**
 * Internal class - this is the structure the json serialiser/deserialiser
 * will use for the main part of the permissions json file
 *
 */
@JsonData
public class PermissionsJsonObject {

    /**
     * Hash sets hold the entries, so the order of the entries is not kept; duplicates are only
     * merged if the element classes define equality.
     */
    private Set<UsersJsonObject> users = new HashSet<>();
    private Set<GroupsJsonObject> groups = new HashSet<>();


    /**
     * Add a single user to the list of users.
     *
     * @param userJson the user object to add to this permissions list
     */
    public void addUsers( UsersJsonObject userJson )
    {
        getUsers().add(  userJson );
    }

    /**
     * Add a single group to the list of group objects.
     *
     * @param groupJson the group to add to the group object
     */
    public void addGroups( GroupsJsonObject groupJson )
    {
        getGroups().add(  groupJson );
    }

    /**
     * @return the users
     */
    public Set<UsersJsonObject> getUsers()
    {
        return users;
    }

    /**
     * @return the groups
     */
    public Set<GroupsJsonObject> getGroups()
    {
        return groups;
    }

}
