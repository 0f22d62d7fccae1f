package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonData
public class MemberEntry
{
  private GUID guid;

  private String membershipType;

  private String membershipGroupKey;

  private Type entryType;

  private String entryTypeKey;

  private String displayName;

  /**
   * Parents and children start as null rather than empty, and their getters return null in that
   * case.
   */
  private ArrayList<MemberParent> parents = null;

  private ArrayList<MemberChild> children = null;

  private boolean dummy = false;

  private boolean preventEditing = false;

  /**
   * The level is the number of parents, and the sort path lists parent names and then this name,
   * separated by "/". Both are set only through setParents.
   */
  private int level = 0;

  private String sortPath;

  /**
   * @param member the user account to add as a member
   * @param groupType the type of the group
   * @return a new MemberEntry
   */
  public static MemberEntry ofGroupMember( @Nonnull UserAccount member, @Nonnull GroupType groupType )
  {
    return ofGroupMember( member, groupType, null );
  }

  /**
   * @param member the user account to add as a member
   * @param groupType the type of the group
   * @param membershipType the type of membership
   * @return a new MemberEntry
   */
  public static MemberEntry ofGroupMember( @Nonnull UserAccount member, @Nonnull GroupType groupType,
                                           @Nullable MembershipType membershipType )
  {
    // A missing membership type is stored as an empty string, never as null.
    String membership = membershipType == null ? "" : membershipType.getKey();
    // For a user the entry type key is the account type name, and the membership group key is the
    // group type name.
    return new MemberEntry( member.getID(),
                            membership,
                            groupType.getName(),
                            Type.user,
                            member.getAccountType().name(),
                            member.getDisplayName() );
  }

  /**
   * @param group the group to add as a member
   * @return a new MemberEntry
   */
  public static MemberEntry ofUserGroup( @Nonnull UserGroupInfo group )
  {
    return ofUserGroup( group, null );
  }

  /**
   * @param group the group to add as a member
   * @param membershipType the type of membership
   * @return a new MemberEntry
   */
  public static MemberEntry ofUserGroup( @Nonnull UserGroupInfo group, @Nullable MembershipType membershipType )
  {
    String membership = membershipType == null ? "" : membershipType.getKey();
    return new MemberEntry( group.getID(),
                            membership,
                            group.getType().getName(),
                            Type.group,
                            group.getType().getName(),
                            group.getDisplayName() );
  }

  /**
   * The membership type is empty and the membership group key is null, because this entry is not
   * tied to a group.
   */
  public static MemberEntry ofGuid( GUID guid, Type entryType, String entryTypeKey, String displayName )
  {
    return new MemberEntry( guid, "", null, entryType, entryTypeKey, displayName );
  }

  private MemberEntry()
  {

  }

  /**
   * The sort path starts as the display name alone, so an entry without parents sorts by its own
   * name.
   */
  private MemberEntry( GUID guid,
                       String membershipType,
                       String membershipGroupKey,
                       Type entryType,
                       String entryTypeKey,
                       String displayName )
  {
    this.guid = guid;
    this.membershipType = membershipType;
    this.membershipGroupKey = membershipGroupKey;
    this.entryType = entryType;
    this.entryTypeKey = entryTypeKey;
    this.displayName = displayName;
    this.sortPath = displayName;
  }

  /**
   * Set's this entry as dummy entry. These are used for group type entries as an additional information, e.g. the
   * system groups
   *
   * @param dummy the dummy flag
   */
  public void setDummy( boolean dummy )
  {
    this.dummy = dummy;
  }

  /**
   * Get if this is a dummy entry or not. These are used for group type entries as an additional information, e.g. the
   * system groups
   *
   * @return true if dummy entry
   */
  public boolean isDummy()
  {
    return dummy;
  }

  /**
   * Flag if editing of this entry should be prevented.
   *
   * @param preventEditing if editing should be cancelled
   */
  public void setPreventEditing( boolean preventEditing )
  {
    this.preventEditing = preventEditing;
  }

  /**
   * Flag if editing of this entry should be prevented.
   *
   * @return true if editing should be cancelled
   */
  public boolean isPreventEditing()
  {
    return preventEditing;
  }

  /**
   * @return the membershipType
   */
  public String getMembershipType()
  {
    return membershipType;
  }

  /**
   * @return the membershipGroupKey
   */
  public String getMembershipGroupKey()
  {
    return membershipGroupKey;
  }

  /**
   * @return the guid
   */
  public GUID getGuid()
  {
    return guid;
  }

  /**
   * @param parents the parents to set
   */
  public void setParents( ArrayList<MemberParent> parents )
  {
    // An empty list is stored as null, so an empty parent list and a missing one give the same
    // state.
    if( parents != null && parents.isEmpty() )
    {
      parents = null;
    }
    this.parents = parents;
    // When parents are null or empty, the level and sort path keep their earlier values and are
    // not reset. For parents A and B with the name C, the level is 2 and the sort path is "A/B/C".
    if( parents != null )
    {
      this.level = parents.size();
      this.sortPath = this.parents.stream()
                                  .map( MemberParent::getDisplayName )
                                  .collect( Collectors.joining( "/" ) )
                      + "/" + this.displayName;
    }
  }

  /**
   * This method returns a copy of the parents list. It is safe to call methods like {@link List#remove(int)} on the
   * returned list.
   *
   * @return the copy of the parents list
   */
  public List<MemberParent> getParents()
  {
    if( parents == null )
    {
      return null;
    }
    // The copy is shallow, so the MemberParent objects are shared with this entry.
    return new ArrayList<>( parents );
  }

  /**
   * @param children the children to set
   */
  public void setChildren( ArrayList<MemberChild> children )
  {
    // The list is stored as given, without a copy, so later changes by the caller show through
    // here.
    this.children = children;
  }

  /**
   * This method returns a copy of the children list. It is safe to call methods like {@link List#remove(int)} on the
   * returned list.
   *
   * @return the copy of the children list
   */
  public List<MemberChild> getChildren()
  {
    if( children == null )
    {
      return null;
    }
    return new ArrayList<>( children );
  }
}
