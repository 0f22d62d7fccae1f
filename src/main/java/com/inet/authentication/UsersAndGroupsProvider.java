package com.inet.authentication;

import java.util.List;

/**
 * Supplies the names of the known users and groups, e.g. as suggestions for the editors of permissions.
 */
public interface UsersAndGroupsProvider {

    /**
     * @return the names of the known users, not null
     */
    List<String> getUsers();

    /**
     * @return the names of the known groups, not null
     */
    List<String> getGroups();
}
