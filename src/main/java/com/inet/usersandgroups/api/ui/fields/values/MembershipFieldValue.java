/*
 * Holds a membership list field for the UI. The constructor turns the given member entries into
 * JSON text through Json and stores it as the inherited string value. The filter, group type keys,
 * inheritance flag, parent members and the two flags for adding and showing members are kept
 * alongside it.
 */
package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;

import java.util.List;

@JsonData
public class MembershipFieldValue extends FieldValue
{

  /**
   * regular expression for the list, may be empty
   */
  @SuppressWarnings("unused")
  private String filter;

  @SuppressWarnings("unused")
  private List<String> groupTypeKeys;

  @SuppressWarnings("unused")
  private boolean inheritsMembershipsFromParent;

  private List<MemberEntry> parentMember;

  @SuppressWarnings("unused")
  private List<MemberEntry> inheritedValue;

  private boolean onlyAddChildrenWithoutMembers;

  private boolean onlyShowMembers;

  public MembershipFieldValue( List<MemberEntry> value,
                               String filter,
                               List<String> groupTypeKeys,
                               boolean inheritsMembershipsFromParent,
                               boolean onlyAddChildrenWithoutMembers,
                               List<MemberEntry> parentMember )
  {
    // The member list is kept only as its JSON text, so getValue returns that string and not the
    // list.
    super( new Json().toJson( value ) );
    this.onlyAddChildrenWithoutMembers = onlyAddChildrenWithoutMembers;
    // inheritedValue always starts as null, and nothing in this class assigns it later.
    this.inheritedValue = null;
    this.filter = filter;
    this.groupTypeKeys = groupTypeKeys;
    this.inheritsMembershipsFromParent = inheritsMembershipsFromParent;
    this.parentMember = parentMember;
  }

  /**
   * @param onlyShowMembers the onlyShowMembers to set
   */
  public void setOnlyShowMembers( boolean onlyShowMembers )
  {
    this.onlyShowMembers = onlyShowMembers;
  }

}
