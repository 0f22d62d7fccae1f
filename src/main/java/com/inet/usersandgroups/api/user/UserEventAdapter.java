/*
 * Gives every UserEventListener callback an empty body, so a subclass overrides only the events it
 * needs and the rest are silently ignored. Being abstract, it must be subclassed before
 * registering it as a listener.
 */
package com.inet.usersandgroups.api.user;

import com.inet.annotations.InternalApi;

/**
 * A basic implementation of {@link UserEventListener} for easy overriding.
 *
 */
@InternalApi
public abstract class UserEventAdapter implements UserEventListener {

    @Override
    public void userAccountCreated( UserAccount userAccount ) {
    }

    /**
     * Ignores both snapshots; an override can compare before and after.
     */
    @Override
    public void userAccountUpdated( UserAccount userAccountBefore, UserAccount userAccountAfter ) {
    }

    @Override
    public void userAccountDeactivated( UserAccount userAccount ) {
    }

    @Override
    public void userAccountReactivated( UserAccount userAccount ) {
    }

    @Override
    public void userAccountBeforeDeleted( UserAccount userAccount ) {
    }

    @Override
    public void userAccountDeleted( UserAccount userAccount ) {
    }
}
