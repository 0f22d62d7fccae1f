package com.inet.usersandgroups.api.groups.persistence;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociationMap;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This interface represents the persistence of the user group manager. All data to be stored is available as a
 * {@link UserGroupInfo} structure. The persistence implementation is allowed to only store parts of this information
 * (or all). For example, it doesn't necessarily have to store the assigned permissions. Then this structure must be
 * filled with the permissions from another source.<br>
 * A general note on the behavior of the persistence implementation: All code outside the persistence relies on the fact
 * that the persistence implementation uses synchronized objects when changing the data of a group!<br>
 * An example: The persistence stores both the group members and the permissions of the users in a group.<br>
 * Let the group "Father Xmas" be assigned permission 1. User A changes the permissions of group "Father Xmas" from 1 to
 * 2. At the same time, User B changes the assigned members of group "Father Xmas" from X to Y. <br>
 * This can only affect the permissions (so not only the members). Otherwise the system accepts the possibility that the
 * permissions are still set to 1, for example, while the changed members are already set (Y in this example).<br>
 * It may also only be affected by the membership of Y. Otherwise it is possible that the changed members are not set
 * (X instead of Y) and the permissions already set (2 here).
 * 
 * @see UserGroupManager
 * @see UserGroupInfo
 */
@InternalApi
public interface UserGroupPersistence
{

    /**
     * initializes the persistence with relevant information
     * 
     * @param groupTypeDefs the supported group types
     * @param associationMap the association map needed to convert some data into the according user group data (and
     *            vice-versa)
     */
    public void init( Set<GroupTypeDef> groupTypeDefs, FieldAndGroupTypeAssociationMap associationMap );

    /**
     * saves a new {@link UserGroupInfo} element within the {@link GUID} and returns the {@link UserGroupInfo} structure
     * that represents the data now stored in the persistence
     * 
     * @param groupID the ID of the group
     * @param parentGroupID the ID of the parent group or null if this group has no parent
     * @param groupName the name of the new group
     * @param groupType the group type
     * @param lastModified time of last change
     * @param groupData group data
     * @return a {@link UserGroupInfo} structure that represents the data now stored in the persistence. If this
     *         structure does not contain all data that was specified in this method (e.g. it may omit the group
     *         permissions), then this other data must be available through another source (e.g. other persistences).
     */
    public UserGroupInfo saveNew( @Nonnull GUID groupID, @Nullable GUID parentGroupID, String groupName,
                                  GroupType groupType, long lastModified, MutableUserGroupData groupData );

    /**
     * set the group name
     * 
     * @param groupID the ID of the group to update
     * @param name the new name of the group
     * @param lastModified time of last change
     * @return a {@link UserGroupInfo} structure that represents the data now stored in the persistence. If this
     *         structure does not contain all data that was specified in this method (e.g. it may omit the group
     *         permissions), then this other data must be available through another source (e.g. other persistences).
     */
    public UserGroupInfo setGroupName( GUID groupID, String name, long lastModified );

    /**
     * updates the group data.
     * 
     * @param groupID the ID of the group to update
     * @param lastModified time of last change
     * @param data mapping, that contains new values for the fields that should be updated. If a single value is
     *            {@code null}, that corresponding field will be set to its default value. Fields that are not included
     *            will not be changed.
     * @return a {@link UserGroupInfo} structure that represents the data now stored in the persistence. If this
     *         structure does not contain all data that was specified in this method (e.g. it may omit the group
     *         permissions), then this other data must be available through another source (e.g. other persistences).
     */
    public UserGroupInfo updateGroupData( GUID groupID, long lastModified, MutableUserGroupData data );

    /**
     * updates the members.
     * 
     * @param groupID the ID of the group to update
     * @param lastModified time of last change
     * @param membersToAdd member add
     * @param membersToRemove member remove
     * @return a {@link UserGroupInfo} structure that represents the data now stored in the persistence. If this
     *         structure does not contain all data that was specified in this method (e.g. it may omit the group
     *         permissions), then this other data must be available through another source (e.g. other persistences).
     */
    public UserGroupInfo updateMembers( GUID groupID, long lastModified, Map<GUID, Set<MembershipType>> membersToAdd,
                                        Map<GUID, Set<MembershipType>> membersToRemove );

    /**
     * Updates the group permissions specified in this group.
     * 
     * @param groupID the ID of the group to update
     * @param lastModified time of last change
     * @param permissionsToAdd permissons add
     * @param permissionsToRemove permissions remove
     * @return a {@link UserGroupInfo} structure that represents the data now stored in the persistence. If this
     *         structure does not contain all data that was specified in this method (e.g. it may omit the group
     *         permissions), then this other data must be available through another source (e.g. other persistences).
     */
    public UserGroupInfo updatePermissions( GUID groupID, long lastModified, Set<String> permissionsToAdd,
                                            Set<String> permissionsToRemove );

    /**
     * Changes the parental relationship. This group is not modified for the use of relationships. Only the hierarchy
     * structure is affected by this.<br>
     * The calling method ensures, that this will not cause a circular dependency.
     * 
     * @param groupID the ID of this {@link UserGroupInfo} element. This should not be the parent's ID.
     * @param idOfParentGroup the ID of the parent group or null if this group has no parent
     * @param lastModified time of last change
     * @return a {@link UserGroupInfo} structure that represents the data now stored in the persistence. If this
     *         structure does not contain all data that was specified in this method (e.g. it may omit the group
     *         permissions), then this other data must be available through another source (e.g. other persistences).
     */
    public UserGroupInfo setParentGroup( @Nonnull GUID groupID, @Nullable GUID idOfParentGroup, long lastModified );

    /**
     * deletes all data associated with this group.
     * 
     * @param grpID the ID of the group whose data should be deleted
     */
    public void delete( GUID grpID );

    /**
     * deletes all data of all groups.
     */
    public void deleteAll();

    /**
     * deactivates the specified group by removing all associated data from the persistence. However, this data may be
     * needed later (e.g. when {@code deleteAll} is used). This may occur if there is a replica of this persistence in
     * the same cluster.
     * 
     * @param groupID the ID of the group that should be deactivated (and which data should be deleted)
     * @param completely if true, then all membership relations are deleted, too. There is no way to specify that only
     *            specific objects should be deleted!
     * @param lastModified time of last change
     * @return a {@link UserGroupInfo} structure that represents the data now stored in the persistence. If this
     *         structure does not contain all data that was specified in this method (e.g. it may omit the group
     *         permissions), then this other data must be available through another source (e.g. other persistences).
     */
    public UserGroupInfo deactivate( GUID groupID, boolean completely, long lastModified );

    /**
     * Gets an iterator over user group infos.
     * 
     * @return iterator over user group infos
     */
    Iterator<UserGroupInfo> getUserGroupInfoIterator();

    /**
     * load this group complete from persistence
     * 
     * @param grpID the id to use
     * @return depending on the stored values this returns either {@code null}, an InvalidUserGroupInfo or a
     *         UserGroupInfo with the same information as specified in previous method calls after they returned
     *         successfully.
     */
    @Nullable
    UserGroupInfo load( GUID grpID );

}
