/*
 * Keeps user caches on different nodes consistent. As a UserEventListener it broadcasts an event
 * carrying the account ID through Persistence whenever an account is updated, deactivated,
 * reactivated or deleted. As a PersistenceListener it evicts that ID from the local
 * UserPersistenceWithCache when such an event arrives. Account creation and the before-delete hook
 * send nothing.
 */
package com.inet.usersandgroups.api.user.persistence;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceListener;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventListener;

/**
 * Synchronizes the user cache between nodes by sending and receiving persistence events.
 */
public class UserNodeSynchronizer implements PersistenceListener<UserNodeSynchronizer.UserNodeEvent>,
                                 UserEventListener
{

    /**
     * The cache whose entries are evicted on incoming events; it is set once in the constructor.
     */
    private UserPersistenceWithCache cache;

    /**
     * @param userCache the user cache instance
     */
    public UserNodeSynchronizer( UserPersistenceWithCache userCache )
    {
        cache = userCache;
    }

    @Override
    public void eventReceived( UserNodeEvent userNodeEvent )
    {
        // Only the account ID is carried, so the receiving side drops its cached entry for that ID
        // and nothing else.
        cache.evictFromCache( userNodeEvent.id );
    }

    @Override
    public void userAccountCreated( UserAccount userAccount )
    {
        // creation is no problem, nothing in the cache
    }

    @Override
    public void userAccountUpdated( UserAccount userAccountBefore, UserAccount userAccountAfter )
    {
        // Only the account after the update is used; its ID identifies the cache entry to evict
        // elsewhere.
        sendNodeEvent( userAccountAfter );
    }

    @Override
    public void userAccountDeactivated( UserAccount userAccount )
    {
        sendNodeEvent( userAccount );
    }

    @Override
    public void userAccountReactivated( UserAccount userAccount )
    {
        sendNodeEvent( userAccount );
    }

    @Override
    public void userAccountBeforeDeleted( UserAccount userAccount )
    {
        // no need to remove something that is not existing
    }

    @Override
    public void userAccountDeleted( UserAccount userAccount )
    {
        sendNodeEvent( userAccount );
    }

    private static void sendNodeEvent( UserAccount userAccount )
    {
        final GUID accountId = userAccount.getID();
        if( accountId == null )
        {
            // account does not yet exist
            return;
        }
        UserNodeEvent e = new UserNodeEvent();
        e.id = accountId;
        // Broadcast through the Persistence singleton, which delivers it to registered listeners
        // such as eventReceived.
        Persistence.getInstance().sendEvent( e );
    }

    /**
     * Event payload carrying only the ID of the account to evict.
     */
    @JsonData
    static class UserNodeEvent
    {
        private GUID id;
    }

}
