package com.inet.usersandgroups.api.groups.persistence;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceListener;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import java.util.Map;

/**
 * Data store to synchronize usergroup data within the cluster. Implements {@link PersistenceListener} to listen to
 * changes from outside of this node and {@link UserGroupEventListener} to listen to internal changes for synchronizing
 * internal data.
 */
public class UserGroupNodeSynchronizer
    implements PersistenceListener<UserGroupNodeSynchronizer.UserGroupNodeEvent>, UserGroupEventListener
{
    private Map<GUID, UserGroupInfo> groupInfoMap;

    private UserGroupPersistence persistence;

    /**
     * Create a {@link UserGroupNodeSynchronizer} to look into the given persistence changes to reload the given
     * usergroup map.
     * 
     * @param persistence to get usergroup data from
     * @param groupInfoMap to share with {@link UserGroupManager}
     */
    public UserGroupNodeSynchronizer( UserGroupPersistence persistence, Map<GUID, UserGroupInfo> groupInfoMap )
    {
        this.persistence = persistence;
        this.groupInfoMap = groupInfoMap;
    }

    @Override
    public void eventReceived( UserGroupNodeEvent event )
    {
        // Reloads from persistence rather than trusting event contents, since the event carries
        // only the id.
        UserGroupInfo userGroupInfo = persistence.load( event.id );
        if( userGroupInfo != null )
        {
            groupInfoMap.put( event.id, userGroupInfo );
        }
        else
        {
            // A null load covers deleted groups as well as unreadable ones, and both drop out of
            // the shared map.
            groupInfoMap.remove( event.id );
        }
    }

    @Override
    public void groupCreated( UserGroupInfo groupInfo )
    {
        publishChange( groupInfo );
    }

    @Override
    public void groupRenamed( String previousGroupName, UserGroupInfo groupInfo )
    {
        publishChange( groupInfo );
    }

    @Override
    public void groupParentChanged( UserGroupInfo groupInfo )
    {
        publishChange( groupInfo );
    }

    @Override
    public void groupDataUpdated( UserGroupInfo groupInfo )
    {
        publishChange( groupInfo );
    }

    @Override
    public void groupMembersUpdated( UserGroupInfo groupInfo )
    {
        publishChange( groupInfo );
    }

    @Override
    public void groupDeleted( UserGroupInfo groupInfo )
    {
        // Deletion is published like any change; receivers then find no loadable group and remove
        // it from their map.
        publishChange( groupInfo );
    }

    @Override
    public void groupDeactivated( UserGroupInfo groupInfo )
    {
        publishChange( groupInfo );
    }

    private void publishChange( UserGroupInfo info )
    {
        GUID id = info.getID();
        // Info without an id cannot be reloaded by receivers, so no event is sent.
        if( id == null )
        {
            return;
        }
        UserGroupNodeEvent event = new UserGroupNodeEvent();
        event.id = id;
        Persistence.getInstance().sendEvent( event );
    }

    @JsonData
    static class UserGroupNodeEvent
    {

        /**
         * Only the id is sent; receivers read the current state from persistence themselves.
         */
        private GUID id;

    }
}
