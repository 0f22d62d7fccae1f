package com.inet.usersandgroups.api.ui;

import com.inet.annotations.InternalApi;

/**
 * This enum is used to hold different type values of possible objects created by the UserManager.
 */
@InternalApi
public enum Type
{
    /**
     * Panel type representing a group
     */
    group,
    /**
     * Panel type representing a user
     */
    user;
}
