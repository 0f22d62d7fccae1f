package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.lib.i18n.DisplayableKey;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Information about a UserGroup in form of an object. Clients of this API that cache this information should
 * remove the object as soon as they receive an {@link UserGroupEventListener} notification about a change.
 */
@InternalApi
public class UserGroupInfo implements DisplayableKey<String>
{

  private final GUID id;

  private final GUID parentID;

  private final String name;

  private final GroupType type;

  private final long lastModified;

  private final boolean active;

  private final UserGroupMembership membership;

  private final MutableUserGroupData groupData;

  private final Set<Permission> permissionsIncludingInactive;

  private final Set<Permission> permissions;

  private static Map<UserGroupKey, PredefinedUserGroup> predefinedGroups;

  public static UserGroupInfo create( @Nullable GUID parentID, @Nonnull GUID groupID, @Nonnull String groupName, @Nonnull GroupType groupType,
                                      long lastModified, @Nonnull UserGroupMembership membership, @Nonnull MutableUserGroupData groupData,
                                      @Nonnull Set<Permission> permissions, boolean active )
  {
    return new UserGroupInfo( parentID, groupID, groupName, groupType, lastModified, membership, groupData, permissions, active );
  }

  /**
   * @param parentID Parent id of the group.
   * @param groupID   Id of the group
   * @param groupName Name of the group.
   * @param groupType Type of group.
   * @param lastModified Time, when the group was modified the last time.
   * @param membership Relationship of this group to UserAccounts (members).
   * @param groupData core field values for this user group
   * @param permissions permissions of this group. Permissions unknown to the server are only included in {@link #getPermissionsIncludingInactive()}.
   * @param active true, if the group is active
   */
  protected UserGroupInfo( GUID parentID, @Nonnull GUID groupID, @Nonnull String groupName, @Nonnull GroupType groupType,
                           long lastModified, @Nonnull UserGroupMembership membership, @Nonnull MutableUserGroupData groupData,
                           @Nonnull Set<Permission> permissions, boolean active )
  {
    this.parentID = parentID;
    this.id = groupID;
    this.name = groupName;
    this.type = groupType;
    this.lastModified = lastModified;
    this.membership = membership;
    // The group data is copied, so later changes to the caller's instance do not reach this info
    // object.
    this.groupData = groupData.copy();
    this.permissionsIncludingInactive = Collections.unmodifiableSet(new HashSet<>(permissions));
    // keep only permissions whose key the server knows
    this.permissions = Collections.unmodifiableSet(permissions.stream().filter(permission -> {
      try {
        Permission.valueOf(permission.getKey());
        return true;
      } catch (IllegalArgumentException e) {
        return false;
      }
    }).collect(Collectors.toSet()));
    this.active = active;
  }

  /**
   * @return Id of the group.
   */
  public GUID getID()
  {
    return id;
  }

  /**
   * @return true, if the group has a parent Group
   */
  public boolean hasParent()
  {
    return getParentID() != null;
  }

  /**
   * @return Id of the parent group
   */
  public GUID getParentID()
  {
    return parentID;
  }

  /**
   * @return the unique key to safe identify the group
   */
  public UserGroupKey getGroupKey()
  {
    return UserGroupKey.of( name, type );
  }

  /**
   * @return Name of the group.
   */
  public String getName()
  {
    return name;
  }

  /**
   * @return Type of group.
   */
  public GroupType getType()
  {
    return type;
  }

  /**
   * @return whether this group type is associated with an authentication method
   */
  public boolean isAuthenticationGroup()
  {
    return UsersAndGroups.GROUPTYPE_AUTH.equals( type );
  }

  /**
   * @return Time, when the group was modified the last time.
   */
  public long getLastModified()
  {
    return lastModified;
  }

  /**
   * @return true, if the group is active
   */
  public boolean isActive()
  {
    return active;
  }

  /**
   * @return All permissions of the group, which the server knows.
   */
  public Set<Permission> getPermissions()
  {
    return permissions;
  }

  /**
   * All permissions of the group, including those the server does not know.
   *
   * @return all permissions for this groups. If there are no permissions for a group, return an empty Set.
   */
  public Set<Permission> getPermissionsIncludingInactive()
  {
    return permissionsIncludingInactive;
  }

  /**
   * Relationship of this group to UserAccounts (members).
   *
   * @return all IDs of UserAccounts, which are in this group
   */
  @Nonnull
  public Set<GUID> getMemberIDs()
  {
    return membership.getMemberIDs();
  }

  /**
   * Only returns the members with the given membership type.
   *
   * @param membershipType membership type to get members for
   * @return all IDs of UserAccounts, which are in this group with the given membership type
   */
  public Set<GUID> getMemberIDs( MembershipType membershipType )
  {
    return membership.getMemberIDs( membershipType );
  }

  /**
   * @return true, if it has members
   */
  public boolean hasMembers()
  {
    return !membership.isEmpty();
  }

  /**
   * @param userID id to check
   * @return true, if the user is member of the group.
   */
  public boolean hasMember( GUID userID )
  {
    return membership.contains( userID );
  }

  /**
   * Get a set of all {@link MembershipType} which are used for this group.
   * 
   * @return a set of all {@link MembershipType} which are used for this group.
   */
  public Set<MembershipType> getAllMembershipTypes()
  {
    return membership.getAllMembershipTypes();
  }

  /**
   * Get all {@link MembershipType}s that are associated with the give user
   * 
   * @param userID the user to look up
   * @return all {@link MembershipType}s that are associated with the give user
   */
  public Set<MembershipType> getMembershipTypes( GUID userID )
  {
    return membership.getMembershipTypes( userID );
  }

  /**
   * The membership to type cardinality, to describe how many {@link MembershipType} are allowed for the member account associated to this group.
   * 
   * @return the cardinality
   */
  public MemberToTypeCardinality getMemberToTypeCardinality()
  {
    return membership.getMemberToTypeCardinality();
  }

  /**
   * Retrieves the value for the passed in field. Returns null if no value is associated with the field.
   * Automatically returns a copy to "disconnect" field from the group data.
   *
   * @param field The field for which the value should be returned.
   * @param <VALUE> Type of the value associated with the field.
   * @return Value associated with the field.
   */
  public <VALUE> VALUE getValue( UserGroupField<VALUE> field )
  {
    Object value = groupData.get( field );
    // A copy is returned, so callers cannot change the data held by this info object. A null value
    // is returned as is, without copying.
    return value == null ? null : field.copyValue( (VALUE)value );
  }

  public Set<UserGroupField<Object>> getIncludedFields()
  {
    return groupData.getIncludedFields();
  }

  public UserGroupInfo copyWith( UserGroupMembership membership )
  {
    // The unfiltered permissions are passed on, so the new instance filters them again and keeps
    // the inactive ones.
    return UserGroupInfo.create( parentID, id, name, type, lastModified, membership, groupData, permissionsIncludingInactive, active );
  }

  @Override
  public String getKey()
  {
    return getID().toString();
  }

  @Override
  public String getDisplayName()
  {
    // The predefined groups are loaded once on first use and then cached statically for all
    // instances. Groups registered later are therefore not seen.
    if( predefinedGroups == null )
    {
      HashMap<UserGroupKey, PredefinedUserGroup> predefinedGroups = new HashMap<>();
      ServerPluginManager.getInstance().get( PredefinedUserGroup.class ).forEach( pdg -> predefinedGroups.put( pdg.getGroupKey(), pdg ) );
      // The static field is assigned only after the map is complete, so no caller ever sees a
      // partly filled map.
      UserGroupInfo.predefinedGroups = predefinedGroups;
    }
    // The lookup uses name and type, so a group that matches a predefined key takes that group's
    // display name.
    PredefinedUserGroup predefined = predefinedGroups.get( getGroupKey() );
    if( predefined != null )
    {
      return predefined.getDisplayName();
    }
    return getName();
  }
}
