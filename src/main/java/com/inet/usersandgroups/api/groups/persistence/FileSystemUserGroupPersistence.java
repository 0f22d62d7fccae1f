/*
 * Stores each user group as one JSON data file inside a per-group node directory under a groups
 * directory, and converts those files back into UserGroupInfo objects. init must run before any
 * other call, because it fills the map from type name to GroupTypeDef and the field association
 * map that every read and update uses. Every update method follows one path: readUnit loads the
 * stored unit, a new UserGroupPersistenceUnit is built with one aspect changed, writeUnit stores
 * it unless maintenance mode is on, and createGroupInfo turns the new unit into the returned
 * UserGroupInfo. load and the iterator use the same read path, but they turn unreadable data or
 * unknown types into null or skip them.
 */
package com.inet.usersandgroups.api.groups.persistence;

import com.inet.annotations.InternalApi;
import com.inet.error.PersistenceException;
import com.inet.id.GUID;
import com.inet.lib.json.EncodedReader;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociationMap;
import com.inet.usersandgroups.api.FileSystemPersistenceDirectoryStructure;
import com.inet.usersandgroups.api.FileSystemPersistenceHelper;
import com.inet.usersandgroups.api.NodeIdIterator;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MemberToTypeCardinality;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupMembership;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Default implementation of {@link UserGroupPersistence}, storing group-related data for interaction with the
 * 'filesystem persistence'.
 * 
 */
@InternalApi
public class FileSystemUserGroupPersistence implements UserGroupPersistence
{
    /**
     * Maps a group ID to its node directory and its JSON data file; every read, write and
     * per-group delete finds its entry through this.
     */
    private final FileSystemPersistenceDirectoryStructure directoryStructure;

    /**
     * Root of all group data; deleteAll removes this whole tree, including the directory itself.
     */
    private final PersistenceEntry groupsDir;

    /**
     * Keyed by group type name. It stays null until init, which also serves as the initialized
     * marker. Any method that looks up a type before init fails with a NullPointerException.
     */
    private Map<String, GroupTypeDef> groupTypeDefs;

    /**
     * Supplies, per group type, the fields used to turn the stored field strings back into group
     * data.
     */
    private FieldAndGroupTypeAssociationMap associationMap;

    /**
     * create a new persistence with the specified directory as base
     * 
     * @param persistence the parent directory of the persistence directory
     */
    public FileSystemUserGroupPersistence( Persistence persistence )
    {
        // Resolves the groups directory as a relative path below the persistence root, then
        // delegates to the entry-based constructor.
        this( persistence.resolve( "usersandgroups/groups" ) );
    }

    /**
     * create a new persistence with the specified directory as base
     * 
     * @param groupsDir the groups directory (see persistence directory structure)
     */
    public FileSystemUserGroupPersistence( PersistenceEntry groupsDir )
    {
        this.groupsDir = groupsDir;
        // The directory structure is derived from the same groupsDir that deleteAll removes, so
        // both operate on one tree.
        directoryStructure = new FileSystemPersistenceDirectoryStructure( groupsDir );
    }

    @Override
    public void init( Set<GroupTypeDef> groupTypes, FieldAndGroupTypeAssociationMap associationMap )
    {
        if( groupTypes == null )
            throw new IllegalArgumentException( "group types must not be null" );
        if( groupTypes.isEmpty() )
            throw new IllegalArgumentException( "there must be at least one group type" );
        if( associationMap == null )
            throw new IllegalArgumentException( "association map must not be null" );
        // The argument checks run before this state check, so bad arguments raise
        // IllegalArgumentException even on an already initialized instance.
        if( this.groupTypeDefs != null )
            throw new IllegalStateException( "persistence is already initialized" );

        groupTypeDefs = new HashMap<>();
        for( GroupTypeDef def : groupTypes )
        {
            // Keyed by the type's name, which is the same string that saveNew looks up and that
            // units store as groupType. If two definitions share a name, the later one in
            // iteration order replaces the earlier.
            groupTypeDefs.put( def.getGroupType().getName(), def );
        }
        this.associationMap = associationMap;
    }

    @Override
    public UserGroupInfo saveNew( @Nonnull GUID groupID, @Nullable GUID parentID, String groupName, GroupType groupType,
                                  long lastModified, MutableUserGroupData groupData )
    {
        // The type is validated before anything is serialized, so an unsupported type writes
        // nothing.
        GroupTypeDef groupTypeDef = groupTypeDefs.get( groupType.getName() );
        if( groupTypeDef == null )
            throw new IllegalArgumentException( "unsupported group type: " + groupType.getName() );

        // A new group always starts active, with an empty membership that still carries the type's
        // membership types and cardinality, and with no permissions.
        boolean groupIsActive = true;
        UserGroupMembership membership =
            new UserGroupMembership( groupTypeDef.getMembershipTypes(), groupTypeDef.getMemberToTypeCardinality(),
                                     Collections.emptyMap() );

        // The unit is built by the static helper rather than through writeUnit, but both paths
        // honour maintenance mode.
        byte[] jsonizedUserGroupInfoData =
            UserGroupPersistenceUnit.toJsonizedPersistenceUnit( parentID, groupName, groupType.getName(), lastModified,
                                                                groupIsActive, membership, groupData,
                                                                Collections.emptySet() );

        PersistenceEntry entry = this.directoryStructure.getJsonDataFile( groupID );
        // In maintenance mode nothing reaches disk, yet the method still returns the info below as
        // if it had been stored.
        if( !FileSystemPersistenceHelper.isMaintenanceMode() )
        {
            entry.setBytes( jsonizedUserGroupInfoData );
        }

        // The result is built directly from the arguments rather than read back, so it holds the
        // caller's groupData object itself.
        return UserGroupInfo.create( parentID, groupID, groupName, groupType, lastModified, membership, groupData,
                                     Collections.emptySet(), groupIsActive );
    }

    @Override
    public UserGroupInfo setGroupName( GUID groupID, String newGroupName, long lastModified )
    {
        UserGroupInfo info;
        try
        {
            // Reading first preserves every other stored property. If the stored data is unusable,
            // readUnit's PersistenceException propagates unwrapped, while JSON and I/O errors are
            // wrapped below.
            UserGroupPersistenceUnit persistenceUnit = readUnit( directoryStructure.getJsonDataFile( groupID ) );
            // Resolving the type before writing means a group with an unknown stored type throws
            // IllegalArgumentException and is left unchanged.
            GroupTypeDef groupTypeDef = getGroupTypeDef( groupID, persistenceUnit.getGroupType() );
            UserGroupPersistenceUnit newPersistenceUnit = new UserGroupPersistenceUnit( persistenceUnit.getParentID(),
                                                                                        newGroupName,
                                                                                        persistenceUnit.getGroupType(),
                                                                                        lastModified,
                                                                                        persistenceUnit.isActive(),
                                                                                        persistenceUnit.getMembers(),
                                                                                        persistenceUnit.getFields(),
                                                                                        persistenceUnit.getPermissions() );
            writeUnit( groupID, newPersistenceUnit );
            info = createGroupInfo( groupID, getFieldsFor( groupTypeDef ), newPersistenceUnit );
        }
        catch( JsonException | IOException e )
        {
            throw new PersistenceException( e );
        }
        return info;
    }

    @Override
    public UserGroupInfo updateGroupData( GUID groupID, long lastModified, MutableUserGroupData groupData )
    {
        UserGroupInfo info;
        try
        {
            UserGroupPersistenceUnit persistenceUnit = readUnit( directoryStructure.getJsonDataFile( groupID ) );
            GroupTypeDef groupTypeDef = getGroupTypeDef( groupID, persistenceUnit.getGroupType() );

            // Each included field value is serialized to its own JSON string, matching the
            // per-field string format that the unit stores.
            Map<String, String> newFields = new HashMap<>();
            for( UserGroupField<?> field : groupData.getIncludedFields() )
            {
                Object value = groupData.get( field );
                String jsonizedValue = new Json().toJson( value );
                newFields.put( field.getKey(), jsonizedValue );
            }
            // When no value differs, nothing is written and lastModified stays as stored, so the
            // returned info carries the old timestamp.
            if( UserGroupPersistenceUtils.hasDifferencesBetweenValues( persistenceUnit.getFields(), newFields ) )
            {
                HashMap<String, String> fieldsToSet = new HashMap<>( persistenceUnit.getFields() );
                // Merge over the stored fields so that fields the caller did not include keep
                // their values. For example, stored {a:"1", b:"2"} with a set to 3 gives {a:"3",
                // b:"2"}.
                fieldsToSet.putAll( newFields );

                UserGroupPersistenceUnit newPersistenceUnit =
                    new UserGroupPersistenceUnit( persistenceUnit.getParentID(), persistenceUnit.getGroupName(),
                                                  persistenceUnit.getGroupType(), lastModified,
                                                  persistenceUnit.isActive(), persistenceUnit.getMembers(), fieldsToSet,
                                                  persistenceUnit.getPermissions() );

                writeUnit( groupID, newPersistenceUnit );

                // Reassigning here makes the returned info reflect what was written rather than
                // the stale read.
                persistenceUnit = newPersistenceUnit;
            }
            info = createGroupInfo( groupID, getFieldsFor( groupTypeDef ), persistenceUnit );
        }
        catch( JsonException | IOException e )
        {
            throw new PersistenceException( e );
        }
        return info;
    }

    @Override
    public UserGroupInfo updateMembers( GUID groupID, long lastModified, Map<GUID, Set<MembershipType>> membersToAdd,
                                        Map<GUID, Set<MembershipType>> membersToRemove )
    {
        UserGroupInfo info;
        try
        {
            UserGroupPersistenceUnit persistenceUnit = readUnit( directoryStructure.getJsonDataFile( groupID ) );
            GroupTypeDef groupTypeDef = getGroupTypeDef( groupID, persistenceUnit.getGroupType() );
            MemberToTypeCardinality memberToTypeCardinality = groupTypeDef.getMemberToTypeCardinality();

            // The helper updates this copy. If it rejects the change against the type's
            // cardinality, the exception leaves the stored file untouched.
            HashMap<GUID, Set<String>> members = new HashMap<>( persistenceUnit.getMembers() );
            UserGroupPersistenceUtils.updateMembersMapAndThrowIfInvalid( groupID, members, membersToAdd, membersToRemove,
                                                                         memberToTypeCardinality );

            UserGroupPersistenceUnit newPersistenceUnit =
                new UserGroupPersistenceUnit( persistenceUnit.getParentID(), persistenceUnit.getGroupName(),
                                              persistenceUnit.getGroupType(), lastModified, persistenceUnit.isActive(),
                                              members, persistenceUnit.getFields(), persistenceUnit.getPermissions() );

            writeUnit( groupID, newPersistenceUnit );

            info = createGroupInfo( groupID, getFieldsFor( groupTypeDef ), newPersistenceUnit );
        }
        catch( JsonException | IOException e )
        {
            throw new PersistenceException( e );
        }
        return info;
    }

    @Override
    public UserGroupInfo updatePermissions( GUID groupID, long lastModified, Set<String> permissionsToAdd,
                                            Set<String> permissionsToRemove )
    {
        UserGroupInfo info;
        try
        {
            UserGroupPersistenceUnit persistenceUnit = readUnit( directoryStructure.getJsonDataFile( groupID ) );
            GroupTypeDef groupTypeDef = getGroupTypeDef( groupID, persistenceUnit.getGroupType() );
            Set<String> permissions = new HashSet<>( persistenceUnit.getPermissions() );
            // Additions are applied before removals, so a key that appears in both sets ends up
            // removed. For example, stored {p1}, add {p2,p3} and remove {p3} gives {p1,p2}. A null
            // set throws NullPointerException here.
            permissions.addAll( permissionsToAdd );
            permissions.removeAll( permissionsToRemove );

            UserGroupPersistenceUnit newPersistenceUnit =
                new UserGroupPersistenceUnit( persistenceUnit.getParentID(), persistenceUnit.getGroupName(),
                                              persistenceUnit.getGroupType(), lastModified, persistenceUnit.isActive(),
                                              persistenceUnit.getMembers(), persistenceUnit.getFields(), permissions );

            writeUnit( groupID, newPersistenceUnit );

            info = createGroupInfo( groupID, getFieldsFor( groupTypeDef ), newPersistenceUnit );
        }
        catch( JsonException | IOException e )
        {
            throw new PersistenceException( e );
        }
        return info;
    }

    /**
     * Turns a stored type name into its definition. Update methods use it to reject groups whose
     * type is no longer configured, and the message names both the group and the type.
     */
    private GroupTypeDef getGroupTypeDef( GUID groupID, String groupType )
    {
        GroupTypeDef groupTypeDef = groupTypeDefs.get( groupType );
        if( groupTypeDef == null )
        {
            throw new IllegalArgumentException( String.format( "group with ID %s has unsupported type: %s", groupID,
                                                               groupType ) );
        }
        return groupTypeDef;
    }

    @Override
    public UserGroupInfo setParentGroup( @Nonnull GUID groupID, @Nullable GUID parentID, long lastModified )
    {
        UserGroupInfo info;
        try
        {
            UserGroupPersistenceUnit persistenceUnit = readUnit( directoryStructure.getJsonDataFile( groupID ) );
            GroupTypeDef groupTypeDef = getGroupTypeDef( groupID, persistenceUnit.getGroupType() );
            // A null parentID makes the unit omit the parent property, which getParentID then
            // reads back as null. Cycles are not checked here.
            UserGroupPersistenceUnit newPersistenceUnit = new UserGroupPersistenceUnit( parentID,
                                                                                        persistenceUnit.getGroupName(),
                                                                                        persistenceUnit.getGroupType(),
                                                                                        lastModified,
                                                                                        persistenceUnit.isActive(),
                                                                                        persistenceUnit.getMembers(),
                                                                                        persistenceUnit.getFields(),
                                                                                        persistenceUnit.getPermissions() );
            writeUnit( groupID, newPersistenceUnit );
            info = createGroupInfo( groupID, getFieldsFor( groupTypeDef ), newPersistenceUnit );
        }
        catch( JsonException | IOException e )
        {
            throw new PersistenceException( e );
        }
        return info;
    }

    @Override
    public void delete( GUID groupID )
    {
        // Removes the whole node directory of the group, not only its JSON data file.
        PersistenceEntry dir = this.directoryStructure.getNodeDirectory( groupID );
        dir.deleteTree();
    }

    @Override
    public void deleteAll()
    {
        groupsDir.deleteTree();
    }

    @Override
    public UserGroupInfo deactivate( GUID groupID, boolean removeMembershipData, long lastModified )
    {
        UserGroupInfo info;
        try
        {
            UserGroupPersistenceUnit persistenceUnit = readUnit( directoryStructure.getJsonDataFile( groupID ) );
            GroupTypeDef groupTypeDef = getGroupTypeDef( groupID, persistenceUnit.getGroupType() );

            // When membership data is removed, an empty map replaces the members. Fields and
            // permissions are always kept, so the group can be read but is marked inactive.
            HashMap<GUID, Set<String>> members =
                removeMembershipData ? new HashMap<GUID, Set<String>>() : persistenceUnit.getMembers();
            UserGroupPersistenceUnit newPersistenceUnit =
                new UserGroupPersistenceUnit( persistenceUnit.getParentID(), persistenceUnit.getGroupName(),
                                              persistenceUnit.getGroupType(), lastModified, false, members,
                                              persistenceUnit.getFields(), persistenceUnit.getPermissions() );

            writeUnit( groupID, newPersistenceUnit );

            info = createGroupInfo( groupID, getFieldsFor( groupTypeDef ), newPersistenceUnit );
        }
        catch( JsonException | IOException e )
        {
            throw new PersistenceException( e );
        }
        return info;
    }

    /**
     * @param entry the json entry of this persistence
     * @return the persistence unit
     * @throws IOException if the reading was not successful
     * @throws PersistenceException if data of the user group can not be used because of missing information about name
     *             and/or type
     */
    private UserGroupPersistenceUnit readUnit( PersistenceEntry entry ) throws IOException
    {
        // try-with-resources closes the reader, and with it the entry's stream, on success and on
        // every exception.
        try (Reader reader = new EncodedReader( entry.getInputStream() ))
        {
            UserGroupPersistenceUnit persistenceUnit =
                new Json().fromJson( reader, UserGroupPersistenceUnit.class, new HashMap<>() );
            if( persistenceUnit.getGroupName() == null || persistenceUnit.getGroupType() == null )
            {
                String error =
                    "data of the user group can not be used because of missing information about name and/or type";
                // The path is logged here because the exception message alone does not say which
                // file was bad. load swallows this exception without logging it again.
                UsersAndGroups.LOGGER.error( error + ": file=" + entry.getPath() );
                throw new PersistenceException( error );
            }
            return persistenceUnit;
        }
    }

    /**
     * Every update funnels its write through here, so maintenance mode turns all updates into disk
     * no-ops while the in-memory results still change.
     */
    private void writeUnit( GUID groupID, UserGroupPersistenceUnit unit ) throws IOException
    {
        if( !FileSystemPersistenceHelper.isMaintenanceMode() )
        {
            byte[] data = FileSystemPersistenceHelper.toEncodedJsonized( unit );
            directoryStructure.getJsonDataFile( groupID ).setBytes( data );
        }
    }

    private UserGroupInfo createGroupInfo( GUID groupID, List<UserGroupField<Object>> fieldsForGroupType,
                                           UserGroupPersistenceUnit persistenceUnit )
    {
        // The fields the type defines decide how the stored JSON strings become typed values.
        MutableUserGroupData groupData =
            UserGroupPersistenceUtils.convertToMutableUserGroupData( groupID, fieldsForGroupType,
                                                                     persistenceUnit.getFields() );

        // The type is looked up again from the unit. If the stored type is missing from
        // groupTypeDefs, this throws IllegalArgumentException.
        GroupTypeDef groupTypeDef = getGroupTypeDef( groupID, persistenceUnit.getGroupType() );

        // Membership is checked against the type's definition, so stored members that break the
        // type's rules cause an exception rather than a partial info.
        UserGroupMembership membership =
            UserGroupPersistenceUtils.convertToUserGroupMembershipOrThrowIfInvalid( groupID, groupTypeDef,
                                                                                    persistenceUnit.getMembers() );

        Set<String> permissionKeys = persistenceUnit.getPermissions();
        Set permissions = UserGroupPersistenceUtils.convertKeysToPermissions( permissionKeys );

        return UserGroupInfo.create( persistenceUnit.getParentID(), groupID, persistenceUnit.getGroupName(),
                                     groupTypeDef.getGroupType(), persistenceUnit.getLastModified(), membership,
                                     groupData, permissions, persistenceUnit.isActive() );
    }

    @Override
    public Iterator<UserGroupInfo> getUserGroupInfoIterator()
    {
        NodeIdIterator nodeIdIterator = directoryStructure.getNodeIdIterator( null );

        // The iterator is lazy and loads one group ahead. In the pending field, null means not yet
        // looked ahead, an empty Optional means exhausted, and a present value is the next element
        // waiting.
        return new Iterator<UserGroupInfo>()
        {

            private Optional<UserGroupInfo> pending;

            @Override
            public boolean hasNext()
            {
                // Calling hasNext repeatedly is harmless: loadNext returns early while a value is
                // pending.
                loadNext();
                return pending.isPresent();
            }

            @Override
            public UserGroupInfo next()
            {
                loadNext();
                if( !pending.isPresent() )
                {
                    throw new NoSuchElementException();
                }
                UserGroupInfo ret = pending.get();
                // Clearing pending to null forces the next call to advance the node ID iterator
                // instead of returning the same group again.
                pending = null;
                return ret;
            }

            private void loadNext()
            {
                if( pending != null )
                {
                    return;
                }
                while( nodeIdIterator.hasNext() )
                {
                    GUID nodeId = nodeIdIterator.next();
                    UserGroupInfo userGroupInfo = load( nodeId );
                    // IDs whose load returns null are skipped, so corrupt or unknown-type groups
                    // never appear and never end the iteration early.
                    if( userGroupInfo != null )
                    {
                        pending = Optional.of( userGroupInfo );
                        return;
                    }
                }
                // Once exhausted, pending stays empty, and later calls return at once without
                // touching nodeIdIterator.
                pending = Optional.empty();
            }
        };
    }

    /**
     * Unlike the update methods, load reports unreadable data or an unsupported type as null
     * instead of throwing. Exceptions raised inside createGroupInfo are not caught, though.
     */
    @Override
    @Nullable
    public UserGroupInfo load( GUID groupID )
    {
        UserGroupPersistenceUnit persistenceUnit;
        PersistenceEntry dataFile = this.directoryStructure.getJsonDataFile( groupID );
        try
        {
            persistenceUnit = readUnit( dataFile );
        }
        catch( Exception e )
        {
            if( e instanceof JsonException )
            {
                UsersAndGroups.LOGGER.error( "data of the user group can not be deserialized: file=" + dataFile.getPath() );
                UsersAndGroups.LOGGER.error( e );
            }
            return null;
        }

        GroupTypeDef groupTypeDef = groupTypeDefs.get( persistenceUnit.getGroupType() );
        // An unknown type yields null rather than the IllegalArgumentException that
        // getGroupTypeDef would throw, which lets the iterator skip such groups.
        if( groupTypeDef == null )
        {
            return null;
        }

        return createGroupInfo( groupID, getFieldsFor( groupTypeDef ), persistenceUnit );
    }

    @Nonnull
    private List<UserGroupField<Object>> getFieldsFor( GroupTypeDef groupTypeDef )
    {
        // Returns the fields the association map links to this group's type, in the form
        // createGroupInfo expects.
        return this.associationMap.getFieldsFor( groupTypeDef.getGroupType() );
    }
}
