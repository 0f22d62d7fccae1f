package com.inet.usersandgroups.api.ui.fields;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stores all attributes, which were modified when the update of user group properties is required
 */
@InternalApi
public class UserGroupUpdateData {

	private String name;
	private GUID parentID;
	/**
	 * Field values are collected here keyed by the Field objects looked up through the manager,
	 * not by string key.
	 */
	private MutableUserGroupData userGroupData = new MutableUserGroupData();

	private Set<Permission> addedPermissions = new HashSet<>();
	private Set<Permission> removedPermissions = new HashSet<>();
	/**
	 * put replaces any earlier membership set for the same member rather than merging the two
	 * sets.
	 */
	private Map<GUID, Set<MembershipType>> membersToAdd = new HashMap<>();
	private Map<GUID, Set<MembershipType>> membersToRemove = new HashMap<>();
	/**
	 * This flag is tracked apart from parentID, so that a change to a null parent can be told
	 * apart from no change at all.
	 */
	private boolean parentIdChanged = false;

	/**
	 * Sets new name
	 *
	 * @param name new user group's name
	 */
	public void setName( String name )
	{
		this.name = name;
	}

	/**
	 * Returns new user group's name
	 *
	 * @return user group's name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets new user group's parent ID
	 *
	 * @param parentID GUID
	 */
	public void setParentID( GUID parentID )
	{
		this.parentID = parentID;
	}

	/**
	 * Returns new user group's parent ID
	 *
	 * @return GUID
	 */
	public GUID getParentID()
	{
		return parentID;
	}

	/**
	 * Adds changed data to the instance of {@link UserGroupUpdateData} class
	 *
	 * @param fieldKey name of changed user group field
	 * @param value data of the changed field
	 */
	public void addUserGroupData( String fieldKey, Object value )
	{
		// Every call goes through the recovery-enabled manager to look up the field. An unknown
		// key is passed on to put as whatever getField returns.
		UserGroupManager recoveryEnabledInstance = UserGroupManager.getRecoveryEnabledInstance();
		userGroupData.put( recoveryEnabledInstance.getField( fieldKey ), value );
	}

	/**
	 * Adds newly added permission to the instance of {@link UserGroupUpdateData} class
	 *
	 * @param permission the instance of {@link Permission} class
	 */
	public void addAddedPermission( Permission permission )
	{
		addedPermissions.add( permission );
	}

	/**
	 * Adds newly removed permission to the instance of {@link UserGroupUpdateData} class
	 *
	 * @param permission the instance of {@link Permission} class
	 */
	public void addRemovedPermission( Permission permission )
	{
		removedPermissions.add( permission );
	}

	/**
	 * Returns instance of {@link MutableUserGroupData} class which contains basic field's data
	 *
	 * @return instance of {@link MutableUserGroupData}
	 */
	public MutableUserGroupData getUserGroupData()
	{
		return userGroupData;
	}

	/**
	 * Returns set of permissions which were added to the user group
	 *
	 * @return set of instances of {@link Permission} class
	 */
	public Set<Permission> getAddedPermissions()
	{
		// The live set is returned, so callers' changes affect this update object directly.
		return addedPermissions;
	}

	/**
	 * Returns set of permissions which were removed from the user group
	 *
	 * @return set of instances of {@link Permission} class
	 */
	public Set<Permission> getRemovedPermissions()
	{
		return removedPermissions;
	}

	/**
	 * Stores a member and its set of {@link MembershipType}s to be added
	 *
	 * @param key {@link GUID} of the member
	 * @param value Set of {@link MembershipType}s
	 */
	public void putAddedMembers( GUID key, Set<MembershipType> value )
	{
		membersToAdd.put( key, value );
	}

	/**
	 * Stores a member and its set of {@link MembershipType}s to be removed
	 *
	 * @param key {@link GUID} of the member
	 * @param value Set of {@link MembershipType}s
	 */
	public void putRemovedMembers( GUID key, Set<MembershipType> value )
	{
		membersToRemove.put( key, value );
	}

	/**
	 * Returns gathered members which will be added
	 *
	 * @return map of {@link GUID} and set of {@link MembershipType}
	 */
	public Map<GUID, Set<MembershipType>> getMembersToAdd()
	{
		// The internal map is returned without a copy.
		return membersToAdd;
	}

	/**
	 * Returns gathered members which will be removed
	 *
	 * @return map of {@link GUID} and set of {@link MembershipType}
	 */
	public Map<GUID, Set<MembershipType>> getMembersToRemove()
	{
		return membersToRemove;
	}

	/**
	 * Checks if parentID was changed
	 *
	 * @return {@code true} if parentID was changed
	 */
	public boolean isParentIdChanged()
	{
		return parentIdChanged;
	}

	/**
	 * Sets information about change of parentID
	 *
	 * @param parentIdChanged {@code true} if parentID was changed
	 */
	public void setParentIdChanged( boolean parentIdChanged )
	{
		this.parentIdChanged = parentIdChanged;
	}
}
