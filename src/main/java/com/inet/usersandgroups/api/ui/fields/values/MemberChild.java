package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

import java.util.List;

@JsonData
public class MemberChild
{
  /**
   * The entry type always stays group, since no constructor or setter changes it.
   */
  private GUID guid;

  private Type entryType = Type.group;

  private String displayName;

  /**
   * The children and the inherit flag have no getters and are only carried into the JSON output.
   */
  @SuppressWarnings("unused")
  private List<MemberChild> children;

  @SuppressWarnings("unused")
  private boolean hasInheritMembers;

  /**
   * This no-argument constructor is private and is only reachable by reflection, such as a JSON
   * reader.
   */
  private MemberChild()
  {

  }

  /**
   * @param guid of the child
   * @param displayName of the child
   */
  public MemberChild( GUID guid, String displayName )
  {
    this.guid = guid;
    this.displayName = displayName;
  }

  /**
   * @return the guid
   */
  public GUID getGUID()
  {
    return guid;
  }

  /**
   * @return the displayName
   */
  public String getDisplayName()
  {
    return displayName;
  }

  /**
   * Flag for group members. This flag should be set if all members of the group should inherited instead of just the
   * manual members.
   *
   * @param hasInheritMembers if this group supports the inheritance of groups
   */
  public void setInheritMembers( boolean hasInheritMembers )
  {
    this.hasInheritMembers = hasInheritMembers;
  }

  /**
   * Set the children of this child. This is used for groups that will show all their children
   *
   * @param children of this child
   */
  public void setChildren( List<MemberChild> children )
  {
    this.children = children;
  }
}
