package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * A listener for changes of user accounts.
 *
 */
@InternalApi
public interface UserEventListener {

    /**
     * A new user was created.
     *
     * @param userAccount the newly created user account
     */
    public void userAccountCreated( @Nonnull UserAccount userAccount );

    /**
     * A user account was updated like the change of a name, settings, login or permissions.
     *
     * @param userAccountBefore the user account before the changes
     * @param userAccountAfter the user account after the changes
     */
    public void userAccountUpdated( @Nonnull UserAccount userAccountBefore, @Nonnull UserAccount userAccountAfter );

    /**
     * A user was deactivated.
     *
     * @param userAccount the deactivated user account
     */
    public void userAccountDeactivated( @Nonnull UserAccount userAccount );

    /**
     * A previously deactivated user was reactivated.
     *
     * @param userAccount the reactivated user account
     */
    public void userAccountReactivated( @Nonnull UserAccount userAccount );

    /**
     * A user account gets deleted. This is fired before the user account gets really deleted.
     *
     * @param userAccount the user account. Any changes to the account will be ignored.
     */
    public void userAccountBeforeDeleted( @Nonnull UserAccount userAccount );

    /**
     * A user account have been deleted.
     *
     * @param userAccount the user account. Any changes to the account will be ignored.
     */
    public void userAccountDeleted( @Nonnull UserAccount userAccount );

}
