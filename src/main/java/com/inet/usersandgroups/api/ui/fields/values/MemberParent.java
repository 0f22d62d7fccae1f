package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

@JsonData
public class MemberParent
{
  private GUID guid;

  private Type entryType = Type.group;

  private String displayName;

  private MemberParent()
  {

  }

  /**
   * @param guid of the parent
   * @param displayName of the parent
   */
  public MemberParent( GUID guid, String displayName )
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
}
