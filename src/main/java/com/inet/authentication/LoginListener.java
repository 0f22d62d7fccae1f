package com.inet.authentication;

import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Extension that is called after a user has logged in successfully.
 */
@FunctionalInterface
public interface LoginListener
{
    /**
     * A user has logged in.
     *
     * @param account the account of the user
     * @param loginProcessor the processor of the login
     */
    void userLoggedIn( UserAccount account, LoginProcessor loginProcessor );
}
