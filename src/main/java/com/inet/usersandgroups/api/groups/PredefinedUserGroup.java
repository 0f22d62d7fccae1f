package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;

/**
 * A user group that is predefined by the implementation of the GroupTypeDef.
 */
@InternalApi
public class PredefinedUserGroup
{

  private final String name;

  private final GroupType type;

  private final MutableUserGroupData initialData;

  private final GUID guid;

  /**
   * @param name the name of the user group
   * @param type the group type
   * @param guid the predefined guid
   * @param initialData inital data for the group
   */
  public PredefinedUserGroup( String name, GroupType type, GUID guid, MutableUserGroupData initialData )
  {
    this.name = name;
    this.type = type;
    this.guid = guid;
    // The data is copied on the way in and again in the getter, so neither the caller nor later
    // readers can change this group's initial data.
    this.initialData = initialData.copy();
  }

  /**
   * @param groupKey predefined key with name and type of the group
   * @param guid the predefined guid
   * @param initialData inital data for the group
   */
  public PredefinedUserGroup( UserGroupKey groupKey, GUID guid, MutableUserGroupData initialData )
  {
    this.guid = guid;
    this.name = groupKey.getName();
    this.type = groupKey.getType();
    this.initialData = initialData.copy();
  }

  /**
   * @return The name of the group.
   */
  public String getName()
  {
    return name;
  }

  /**
   * @return Returns the type of the group.
   */
  public GroupType getType()
  {
    return type;
  }

  /**
   * @return Returns the initial data of the group.
   */
  public MutableUserGroupData getInitialData()
  {
    return initialData.copy();
  }

  /**
   * @return the key of the group definition.
   */
  public UserGroupKey getGroupKey()
  {
    return UserGroupKey.of( name, type );
  }

  /**
   * Get the name the application Admin see for this group.
   * 
   * @return the name the application Admin see for this group.
   */
  public String getDisplayName()
  {
    return getName();
  }

  /**
   * @return an unchangable predefined id.
   */
  public GUID getGuid()
  {
    return guid;
  }
}
