/*
 * Keeps every group, deactivated ones included, in an in-memory map keyed by id that init fills
 * from the persistence, and answers all reads from that map. Each change takes writeLock, looks up
 * the existing group, checks the restrictions of its group type, has the persistence write the new
 * state, puts the result into the map and passes the before and after pair to the search data
 * cache. Listeners and the event log are told only after the lock is released. init must run
 * before any change, because the search data cache stays null until then. For groups that are not
 * authentication groups, membership can pass down from parent groups when the group type inherits
 * memberships.
 */
package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.persistence.Persistence;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.UsersAndGroupsEventLog;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociation;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociationMap;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.persistence.UserGroupNodeSynchronizer;
import com.inet.usersandgroups.api.groups.persistence.UserGroupPersistence;
import com.inet.usersandgroups.api.groups.search.UserGroupSearchDataCache;
import com.inet.usersandgroups.api.groups.search.UserGroupSearchEngine;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The default {@link UserGroupManager}: all groups are held in memory, stored in a {@link UserGroupPersistence} and
 * indexed by a {@link UserGroupSearchEngine}. Each change is checked against the restrictions of the group type,
 * written, passed to the index, sent to the {@link UserGroupEventListener}s and logged in the event log.
 * <p>
 * The members of the group of all users are all user accounts. The members of an authentication group are the users
 * whose authorization groups (roles) contain the name of the group.
 */
@InternalApi
public class BaseUserGroupManager extends UserGroupManager
{

    private final UserGroupPersistence                 persistence;

    private final UserGroupSearchEngine                searchEngine;

    private final UserManager                          userManager;

    /** All groups by id, including the deactivated ones; shared with the search data cache and the node sync. */
    private final Map<GUID, UserGroupInfo>             groups     = new ConcurrentHashMap<>();

    /**
     * Filled only in init; getTypeDef throws for any group type missing here.
     */
    private final Map<GroupType, GroupTypeDef>         typeDefs   = new HashMap<>();

    /**
     * A copy-on-write list, so fire can iterate while listeners register or unregister; init adds
     * the node synchronizer to it.
     */
    private final List<UserGroupEventListener>         listeners  = new CopyOnWriteArrayList<>();

    /**
     * Makes each check and its write one step, so two concurrent writers can not both pass a check
     * such as the unique name test before either has written; events and logging run outside it.
     */
    private final Object                               writeLock  = new Object();

    /**
     * Empty until init replaces it with an unmodifiable list of the known group fields.
     */
    private List<UserGroupField<?>>                    fields     = Collections.emptyList();

    /**
     * Null until init, so the methods that change groups fail if called before init.
     */
    private UserGroupSearchDataCache                   searchDataCache;

    /**
     * Volatile so that disableLoggingEvents called on one thread is seen by threads that log.
     */
    private volatile boolean                           logEvents  = true;

    /**
     * Create the manager. Call {@link #init(List, List, List, List)} before use.
     *
     * @param persistence the persistence of the groups
     * @param searchEngine the search engine for the groups
     * @param userManager the manager of the user accounts that are the members
     */
    public BaseUserGroupManager( @Nonnull UserGroupPersistence persistence, @Nonnull UserGroupSearchEngine searchEngine,
                                 @Nonnull UserManager userManager )
    {
        // Only stores the collaborators; nothing is loaded until init.
        this.persistence = persistence;
        this.searchEngine = searchEngine;
        this.userManager = userManager;
    }

    /**
     * Load all groups, create the missing predefined groups and build the search index.
     *
     * @param groupTypeDefs the known group types
     * @param userGroupFields the known group fields
     * @param associations which fields belong to which group type
     * @param predefinedUserGroups the groups that must exist
     * @throws IOException if the search index can not be created
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public void init( @Nonnull List<GroupTypeDef> groupTypeDefs, @Nonnull List userGroupFields,
                      @Nonnull List<FieldAndGroupTypeAssociation> associations, @Nonnull List<PredefinedUserGroup> predefinedUserGroups )
        throws IOException
    {
        // A later definition with the same group type replaces an earlier one.
        for( GroupTypeDef def : groupTypeDefs )
        {
            typeDefs.put( def.getGroupType(), def );
        }
        // The raw List parameter is copied into a typed list, which needs the unchecked and raw
        // type suppression on this method.
        List<UserGroupField<Object>> groupFields = new ArrayList<>( userGroupFields );
        fields = Collections.unmodifiableList( (List)groupFields );
        // The persistence gets the types and the field associations before its groups are read
        // below.
        persistence.init( new HashSet<>( groupTypeDefs ), new FieldAndGroupTypeAssociationMap( groupFields, associations ) );

        // Loads every stored group, active or not, into the map.
        Iterator<UserGroupInfo> iterator = persistence.getUserGroupInfoIterator();
        while( iterator.hasNext() )
        {
            UserGroupInfo group = iterator.next();
            groups.put( group.getID(), group );
        }
        for( PredefinedUserGroup predefined : predefinedUserGroups )
        {
            // A predefined group is created only if no group with its GUID exists and its type is
            // known; a predefined group whose type is not in groupTypeDefs is skipped without
            // error.
            if( !groups.containsKey( predefined.getGuid() ) && typeDefs.containsKey( predefined.getType() ) )
            {
                // Predefined groups are created without a parent, so they are top level groups.
                UserGroupInfo group = persistence.saveNew( predefined.getGuid(), null, predefined.getName(), predefined.getType(),
                                                           System.currentTimeMillis(), predefined.getInitialData() );
                groups.put( group.getID(), group );
            }
        }

        // Built after the predefined groups are added so they are indexed too; the cache gets the
        // same map, so later puts are visible to it.
        searchDataCache = new UserGroupSearchDataCache( groups, groupFields );
        searchEngine.init( searchDataCache );
        searchDataCache.indexAllPermissionsForGroupAdministrators();

        // The synchronizer shares the group map and is registered both as a group listener and as
        // a persistence listener.
        UserGroupNodeSynchronizer nodeSynchronizer = new UserGroupNodeSynchronizer( persistence, groups );
        listeners.add( nodeSynchronizer );
        Persistence.getInstance().registerListener( nodeSynchronizer );
    }

    /**
     * Do not write entries to the event log, for example in recovery mode.
     */
    public void disableLoggingEvents()
    {
        logEvents = false;
    }

    /**
     * Does nothing when logging is disabled; otherwise the entry gets the group id and display
     * name followed by the extra parameters.
     */
    private void log( UsersAndGroupsEventLog type, UserGroupInfo group, Object... extraParams )
    {
        if( logEvents )
        {
            type.log( group.getID(), group.getDisplayName(), extraParams );
        }
    }

    /**
     * A RuntimeException from one listener is logged and the remaining listeners are still called;
     * other throwables propagate.
     */
    private void fire( Consumer<UserGroupEventListener> event )
    {
        for( UserGroupEventListener listener : listeners )
        {
            try
            {
                event.accept( listener );
            }
            catch( RuntimeException ex )
            {
                UsersAndGroups.LOGGER.error( ex );
            }
        }
    }

    /**
     * @return the definition of a known group type
     */
    @Nonnull
    private GroupTypeDef getTypeDef( GroupType type )
    {
        // Throws IllegalArgumentException for a group type that init did not register.
        GroupTypeDef def = typeDefs.get( type );
        if( def == null )
        {
            throw new IllegalArgumentException( "Unknown group type: " + type );
        }
        return def;
    }

    /**
     * @return a group that must exist
     */
    @Nonnull
    private UserGroupInfo getExisting( GUID groupID )
    {
        // A null id is reported like an unknown id rather than reaching the map.
        UserGroupInfo group = groupID == null ? null : groups.get( groupID );
        if( group == null )
        {
            throw new IllegalArgumentException( "Group does not exist: " + groupID );
        }
        return group;
    }

    /**
     * Throws IllegalStateException naming the restriction, the group name and its type.
     */
    private void throwIfRestricted( UserGroupInfo group, GroupTypeDef.GroupTypeRestrictions restriction )
    {
        if( getTypeDef( group.getType() ).isRestrictedBy( restriction ) )
        {
            throw new IllegalStateException( restriction + " for the group " + group.getName() + " of type " + group.getType() );
        }
    }

    /**
     * Store a changed group and pass the change to the search index. The index holds the active groups only.
     */
    private void changed( UserGroupInfo before, UserGroupInfo after )
    {
        // The map is updated first. Then the index gets an update if the group stays active, a
        // delete if it was deactivated, a create if it was reactivated, and nothing if it stays
        // inactive.
        groups.put( after.getID(), after );
        if( before.isActive() && after.isActive() )
        {
            searchDataCache.groupUpdated( before, after );
        }
        else if( before.isActive() )
        {
            searchDataCache.groupDeleted( before );
        }
        else if( after.isActive() )
        {
            searchDataCache.groupCreated( after );
        }
    }

    /**
     * @return the level of a group in the tree, 1 for a top level group
     */
    private int getLevel( @Nullable GUID groupID )
    {
        // Counts the group and each ancestor; the seen set ends the walk if a parent chain loops,
        // and a parent id missing from the map ends it too. Example: top group A with child B
        // gives getLevel(B) = 2.
        int level = 0;
        Set<GUID> seen = new HashSet<>();
        while( groupID != null && seen.add( groupID ) )
        {
            level++;
            UserGroupInfo group = groups.get( groupID );
            groupID = group == null ? null : group.getParentID();
        }
        return level;
    }

    /**
     * Check that a group with the given number of levels fits below a parent.
     */
    private void throwIfTooDeep( GroupTypeDef def, @Nullable GUID parentID, int levels )
    {
        // A group without a parent is never too deep. Example: with a maximum of 3 and a parent at
        // level 2, adding one level gives 3 and passes, adding two gives 4 and throws.
        if( parentID != null && getLevel( parentID ) + levels > def.getMaxTreeLevel() )
        {
            throw new IllegalArgumentException( "Groups of type " + def.getGroupType() + " can be nested only " + def.getMaxTreeLevel()
                                                + " levels deep" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GUID createGroup( String groupName, GroupType type, MutableUserGroupData groupData )
    {
        // A null parent makes the new group a top level group.
        return createGroup( null, groupName, type, groupData );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GUID createGroup( @Nullable GUID parentGUID, String groupName, GroupType type, MutableUserGroupData groupData )
    {
        GroupTypeDef def = getTypeDef( type );
        // This restriction is checked before the name is validated and before the lock is taken.
        if( def.isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventCreation ) )
        {
            throw new IllegalStateException( "Groups of type " + type + " can not be created" );
        }
        UserGroupKey.throwIfGroupNameIsInvalid( groupName );
        UserGroupInfo group;
        synchronized( writeLock )
        {
            // Checked inside the lock so two concurrent creations of the same name can not both
            // pass; getGroup compares names case-sensitively.
            if( !def.allowsNonUniqueNames() && getGroup( groupName, type ) != null )
            {
                throw new IllegalArgumentException( "A group of type " + type + " with the name " + groupName + " exists already" );
            }
            if( parentGUID != null )
            {
                // Called only so that a missing parent throws.
                getExisting( parentGUID );
                throwIfTooDeep( def, parentGUID, 1 );
            }
            // Each new group gets a fresh GUID; null group data is stored as empty data.
            group = persistence.saveNew( GUID.generateNew(), parentGUID, groupName, type, System.currentTimeMillis(),
                                         groupData == null ? new MutableUserGroupData() : groupData );
            groups.put( group.getID(), group );
        }
        // Index, listeners and event log are updated after the lock is released.
        searchDataCache.groupCreated( group );
        fire( l -> l.groupCreated( group ) );
        log( UsersAndGroupsEventLog.GroupCreated, group, group.getName(), group.getType().getName() );
        return group.getID();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setParentGroup( @Nonnull GUID groupID, @Nullable GUID parentGUID )
    {
        UserGroupInfo before;
        UserGroupInfo after;
        synchronized( writeLock )
        {
            before = getExisting( groupID );
            // Setting the current parent again, including null to null, writes nothing and fires
            // no event.
            if( Objects.equals( before.getParentID(), parentGUID ) )
            {
                return;
            }
            if( parentGUID != null )
            {
                // the new parent must not be the group or one of its descendants
                for( GUID id = parentGUID; id != null; id = groups.containsKey( id ) ? groups.get( id ).getParentID() : null )
                {
                    // Example: moving A below its grandchild C walks C, B, A and throws when it
                    // reaches A.
                    if( id.equals( groupID ) )
                    {
                        throw new IllegalArgumentException( "A group can not be moved below itself" );
                    }
                }
                // The parent must exist; this check comes after the descendant walk.
                getExisting( parentGUID );
                // The level count that UserGroupTreeUtils.checkTreeLevel returns for the moved
                // group is what must still fit below the new parent within the type's maximum
                // depth.
                throwIfTooDeep( getTypeDef( before.getType() ), parentGUID,
                                UserGroupTreeUtils.checkTreeLevel( groupID, new HashSet<>( groups.values() ) ) );
            }
            after = persistence.setParentGroup( groupID, parentGUID, System.currentTimeMillis() );
            changed( before, after );
        }
        // A parent change fires groupParentChanged but writes no event log entry.
        fire( l -> l.groupParentChanged( after ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteGroup( GUID groupID )
    {
        UserGroupInfo group;
        List<GUID> children;
        synchronized( writeLock )
        {
            // Only the direct children are collected here, inside the lock; each is then moved by
            // its own setParentGroup call, which takes the lock again and fires its own event.
            group = getExisting( groupID );
            throwIfRestricted( group, GroupTypeDef.GroupTypeRestrictions.PreventRemoval );
            children = groups.values().stream().filter( g -> groupID.equals( g.getParentID() ) ).map( UserGroupInfo::getID )
                             .collect( Collectors.toList() );
        }
        // the subgroups move up to the parent of the removed group
        for( GUID child : children )
        {
            // For a top level group the parent is null, so its children become top level groups.
            setParentGroup( child, group.getParentID() );
        }
        synchronized( writeLock )
        {
            // The group is deleted only after its children were moved off it.
            persistence.delete( groupID );
            groups.remove( groupID );
        }
        // Only active groups are in the index, so only those are removed from it.
        if( group.isActive() )
        {
            searchDataCache.groupDeleted( group );
        }
        fire( l -> l.groupDeleted( group ) );
        log( UsersAndGroupsEventLog.GroupDeleted, group, group.getName(), group.getType().getName() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deactivateGroup( GUID groupID, boolean active )
    {
        UserGroupInfo before;
        UserGroupInfo after;
        synchronized( writeLock )
        {
            before = getExisting( groupID );
            // Requesting the state the group already has is a no-op with no event.
            if( before.isActive() == active )
            {
                return;
            }
            long now = System.currentTimeMillis();
            if( !active )
            {
                throwIfRestricted( before, GroupTypeDef.GroupTypeRestrictions.PreventDeactivation );
                after = persistence.deactivate( groupID, false, now );
            }
            else
            {
                // the persistence stores a new group as active, so the group is written again with all its data
                MutableUserGroupData data = new MutableUserGroupData();
                for( UserGroupField<Object> field : before.getIncludedFields() )
                {
                    data.put( field, before.getValue( field ) );
                }
                // The old record is removed before the same id is saved again as a new, active
                // group.
                persistence.delete( groupID );
                UserGroupInfo saved = persistence.saveNew( groupID, before.getParentID(), before.getName(), before.getType(), now, data );
                Map<GUID, Set<MembershipType>> members = new HashMap<>();
                for( GUID member : before.getMemberIDs() )
                {
                    members.put( member, before.getMembershipTypes( member ) );
                }
                // Members and permissions are written back with separate calls; each returns the
                // newer state, so saved ends up holding the last one.
                if( !members.isEmpty() )
                {
                    saved = persistence.updateMembers( groupID, now, members, Collections.emptyMap() );
                }
                // Inactive permissions are restored as well, so reactivation keeps all permission
                // keys the group had.
                Set<String> permissions = toKeys( before.getPermissionsIncludingInactive() );
                if( !permissions.isEmpty() )
                {
                    saved = persistence.updatePermissions( groupID, now, permissions, Collections.emptySet() );
                }
                after = saved;
            }
            changed( before, after );
        }
        // Reactivation is reported to listeners as a creation and writes no event log entry;
        // deactivation fires groupDeactivated and is logged.
        if( active )
        {
            fire( l -> l.groupCreated( after ) );
        }
        else
        {
            fire( l -> l.groupDeactivated( after ) );
            log( UsersAndGroupsEventLog.GroupDeactivated, after, after.getName(), after.getType().getName() );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void renameGroup( GUID groupID, String displayName )
    {
        // The new name is validated before the lock is taken.
        UserGroupKey.throwIfGroupNameIsInvalid( displayName );
        UserGroupInfo before;
        UserGroupInfo after;
        synchronized( writeLock )
        {
            before = getExisting( groupID );
            // Names are compared exactly, so only an identical name is a no-op; a change in case
            // alone goes on to the restriction check.
            if( before.getName().equals( displayName ) )
            {
                return;
            }
            throwIfRestricted( before, GroupTypeDef.GroupTypeRestrictions.PreventRenaming );
            // Looks for another group of the same type that already has the new name; it blocks
            // the rename only when the type requires unique names.
            UserGroupInfo other = getGroup( displayName, before.getType() );
            if( other != null && !other.getID().equals( groupID ) && !getTypeDef( before.getType() ).allowsNonUniqueNames() )
            {
                throw new IllegalArgumentException( "A group of type " + before.getType() + " with the name " + displayName + " exists already" );
            }
            after = persistence.setGroupName( groupID, displayName, System.currentTimeMillis() );
            changed( before, after );
        }
        String oldName = before.getName();
        // The old name is kept for the listeners because after already holds the new one.
        fire( l -> l.groupRenamed( oldName, after ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addUserToGroup( GUID groupID, GUID userID, MembershipType... types )
    {
        // The given membership types become a set for this single user.
        updateGroupMembers( groupID, Collections.singletonMap( userID, new HashSet<>( Arrays.asList( types ) ) ), Collections.emptyMap() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeUserFromGroup( GUID groupID, GUID userID, MembershipType... types )
    {
        updateGroupMembers( groupID, Collections.emptyMap(), Collections.singletonMap( userID, new HashSet<>( Arrays.asList( types ) ) ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateGroupData( GUID groupID, MutableUserGroupData groupData )
    {
        UserGroupInfo before;
        UserGroupInfo after;
        synchronized( writeLock )
        {
            before = getExisting( groupID );
            // Fails before anything is written if the group type forbids data editing.
            throwIfRestricted( before, GroupTypeDef.GroupTypeRestrictions.PreventDataEditing );
            after = persistence.updateGroupData( groupID, System.currentTimeMillis(), groupData );
            changed( before, after );
        }
        fire( l -> l.groupDataUpdated( after ) );
        // Only fields included in groupData are compared, and a log entry is written only when a
        // field's value differs between before and after.
        for( UserGroupField<Object> field : groupData.getIncludedFields() )
        {
            if( !Objects.equals( before.getValue( field ), after.getValue( field ) ) )
            {
                log( UsersAndGroupsEventLog.GroupDataChanged, after, field.getKey() );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateGroupMembers( GUID groupID, Map<GUID, Set<MembershipType>> addedMembers,
                                    Map<GUID, Set<MembershipType>> removedMembers )
    {
        // Null maps count as empty; when both are empty nothing is written and no event is fired.
        Map<GUID, Set<MembershipType>> add = addedMembers == null ? Collections.emptyMap() : addedMembers;
        Map<GUID, Set<MembershipType>> remove = removedMembers == null ? Collections.emptyMap() : removedMembers;
        if( add.isEmpty() && remove.isEmpty() )
        {
            return;
        }
        UserGroupInfo before;
        UserGroupInfo after;
        synchronized( writeLock )
        {
            before = getExisting( groupID );
            throwIfRestricted( before, GroupTypeDef.GroupTypeRestrictions.PreventMembershipEditing );
            // Only added users must exist as user accounts; ids to remove are passed on unchecked.
            for( GUID userID : add.keySet() )
            {
                if( userManager.getUserAccount( userID ) == null )
                {
                    throw new IllegalArgumentException( "User account does not exist: " + userID );
                }
            }
            after = persistence.updateMembers( groupID, System.currentTimeMillis(), add, remove );
            changed( before, after );
        }
        fire( l -> l.groupMembersUpdated( after ) );
        // The log compares member sets only. Example: a user who was already a member and only
        // gains another membership type gets no added or removed entry.
        for( GUID userID : after.getMemberIDs() )
        {
            if( !before.hasMember( userID ) )
            {
                log( UsersAndGroupsEventLog.GroupMemberAdded, after, userID );
            }
        }
        for( GUID userID : before.getMemberIDs() )
        {
            if( !after.hasMember( userID ) )
            {
                log( UsersAndGroupsEventLog.GroupMemberRemoved, after, userID );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateUserGroupMembership( GUID userID, Map<GUID, Set<MembershipType>> addGroups,
                                           Map<GUID, Set<MembershipType>> removeGroups )
    {
        // Removals run before additions, one group per updateGroupMembers call, each with its own
        // lock, events and log; if one call throws, the earlier calls stay in effect.
        if( removeGroups != null )
        {
            for( Map.Entry<GUID, Set<MembershipType>> entry : removeGroups.entrySet() )
            {
                updateGroupMembers( entry.getKey(), Collections.emptyMap(), Collections.singletonMap( userID, entry.getValue() ) );
            }
        }
        if( addGroups != null )
        {
            for( Map.Entry<GUID, Set<MembershipType>> entry : addGroups.entrySet() )
            {
                updateGroupMembers( entry.getKey(), Collections.singletonMap( userID, entry.getValue() ), Collections.emptyMap() );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateGroupPermissions( GUID groupID, Set<Permission> addedPermissions, Set<Permission> removedPermissions )
    {
        // Null permission sets become empty key sets.
        Set<String> add = toKeys( addedPermissions );
        Set<String> remove = toKeys( removedPermissions );
        UserGroupInfo before;
        UserGroupInfo after;
        synchronized( writeLock )
        {
            before = getExisting( groupID );
            throwIfRestricted( before, GroupTypeDef.GroupTypeRestrictions.PreventPermissionEditing );
            after = persistence.updatePermissions( groupID, System.currentTimeMillis(), add, remove );
            changed( before, after );
        }
        // Permission changes are reported to listeners as a data update.
        fire( l -> l.groupDataUpdated( after ) );
        if( !add.isEmpty() )
        {
            // The logged keys are the requested ones, not the difference between before and after.
            log( UsersAndGroupsEventLog.GroupPermissionsAdded, after, add );
        }
        if( !remove.isEmpty() )
        {
            log( UsersAndGroupsEventLog.GroupPermissionsRemoved, after, remove );
        }
    }

    @Nonnull
    private static Set<String> toKeys( @Nullable Set<Permission> permissions )
    {
        if( permissions == null )
        {
            return Collections.emptySet();
        }
        // Permissions with the same key collapse into one entry.
        return permissions.stream().map( Permission::getKey ).collect( Collectors.toSet() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeUserFromAllGroups( GUID userID )
    {
        // Iterates a snapshot because updateGroupMembers puts new states into the map during the
        // loop; groups whose type forbids membership editing are skipped rather than throwing.
        for( UserGroupInfo group : new ArrayList<>( groups.values() ) )
        {
            if( group.hasMember( userID ) && !getTypeDef( group.getType() ).isRestrictedBy( GroupTypeDef.GroupTypeRestrictions.PreventMembershipEditing ) )
            {
                // Removes every membership type the user has in that group.
                updateGroupMembers( group.getID(), Collections.emptyMap(), Collections.singletonMap( userID, group.getMembershipTypes( userID ) ) );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getAllGroupDisplayNames()
    {
        // Keyed by group key and includes deactivated groups.
        Map<String, String> names = new HashMap<>();
        for( UserGroupInfo group : groups.values() )
        {
            names.put( group.getKey(), getFullDisplayName( group ) );
        }
        return names;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<UserGroupInfo> getAllGroups()
    {
        // Returns a new set of the active groups on each call.
        return groups.values().stream().filter( UserGroupInfo::isActive ).collect( Collectors.toSet() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<UserGroupInfo> getAllGroupsIncludingDeactivated()
    {
        // A copy, so callers can change it without touching the map.
        return new HashSet<>( groups.values() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<UserGroupInfo> getGroups( GroupType type )
    {
        return groups.values().stream().filter( g -> g.isActive() && g.getType().equals( type ) ).collect( Collectors.toSet() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<UserGroupInfo> getGroupsIncludingDeactivated( GroupType type )
    {
        return groups.values().stream().filter( g -> g.getType().equals( type ) ).collect( Collectors.toSet() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<UserGroupInfo> getGroupsForUser( GUID userAccountID, boolean includeDeactivated, boolean includeAccountsFromOtherServer )
    {
        // The user's authorization groups are fetched at most once, only when an authentication
        // group is met, and lowercased with the group name so the match ignores case. Example: an
        // authorization group "Admins" matches a group named "admins".
        Set<String> authGroups = null;
        Set<UserGroupInfo> result = new HashSet<>();
        for( UserGroupInfo group : groups.values() )
        {
            if( !group.isActive() && !includeDeactivated )
            {
                continue;
            }
            if( group.isAuthenticationGroup() )
            {
                if( authGroups == null )
                {
                    authGroups = userManager.getAuthGroupsForUser( userAccountID ).stream().map( String::toLowerCase ).collect( Collectors.toSet() );
                }
                if( authGroups.contains( group.getName().toLowerCase() ) )
                {
                    result.add( group );
                }
            }
            else if( isMember( group, userAccountID ) )
            {
                result.add( group );
            }
        }
        return result;
    }

    /**
     * Check the membership of a user in a group that is no authentication group.
     */
    private boolean isMember( UserGroupInfo group, GUID userAccountID )
    {
        // Walks from the group up through its parents while the type inherits memberships; the
        // group of all users matches any user. Example: a user who is a member of P is a member of
        // P's child C if C's type inherits memberships.
        Set<GUID> seen = new HashSet<>();
        for( UserGroupInfo current = group; current != null && seen.add( current.getID() ); )
        {
            if( UsersAndGroups.GROUPTYPE_ALLUSERS.equals( current.getType() ) || current.hasMember( userAccountID ) )
            {
                return true;
            }
            // An unknown type, a type without inheritance or a top level group ends the walk with
            // false.
            GroupTypeDef def = typeDefs.get( current.getType() );
            if( def == null || !def.inheritsMembershipsFromParent() || current.getParentID() == null )
            {
                return false;
            }
            current = groups.get( current.getParentID() );
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserGroupInfo getGroup( GUID groupID )
    {
        return groupID == null ? null : groups.get( groupID );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserGroupInfo getGroup( String name, GroupType type )
    {
        // Returns the first match in map order; names are compared case-sensitively and
        // deactivated groups are included.
        for( UserGroupInfo group : groups.values() )
        {
            if( group.getType().equals( type ) && group.getName().equals( name ) )
            {
                return group;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerListener( UserGroupEventListener listener )
    {
        // Null and already registered listeners are ignored.
        if( listener != null && !listeners.contains( listener ) )
        {
            listeners.add( listener );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unregisterListener( UserGroupEventListener listener )
    {
        listeners.remove( listener );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<UserGroupField<?>> getAllFields()
    {
        return fields;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings( "unchecked" )
    public <T> UserGroupField<T> getField( String field )
    {
        // Linear search by exact key that returns null if none matches; the cast is unchecked, so
        // T is whatever the caller asks for.
        for( UserGroupField<?> groupField : fields )
        {
            if( groupField.getKey().equals( field ) )
            {
                return (UserGroupField<T>)groupField;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SearchResult<GUID> search( String searchText, List<SearchExpression> filter, List<SearchExpression> sortBy, int maxResults,
                                      SearchID continuationToken )
    {
        // Null text becomes an empty string, null lists become new empty lists, and a maxResults
        // of zero or below becomes Integer.MAX_VALUE, so 0 means no limit.
        return searchEngine.search( searchText == null ? "" : searchText, filter == null ? new ArrayList<>() : filter,
                                    sortBy == null ? new ArrayList<>() : sortBy, maxResults <= 0 ? Integer.MAX_VALUE : maxResults,
                                    continuationToken );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexSearchEngine<GUID> getSearchEngine()
    {
        return searchEngine.getSearchEngine();
    }
}
