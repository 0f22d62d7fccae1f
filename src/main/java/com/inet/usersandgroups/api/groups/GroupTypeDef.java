package com.inet.usersandgroups.api.groups;

import com.inet.annotations.InternalApi;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * This class represents the definition for a group type. It contains the group type,
 * the membership types and the cardinality to link both together and represents the restrictions which can be used when creating the group type.
 */
@InternalApi
public abstract class GroupTypeDef
{

  private final GroupType groupType;

  private final Set<MembershipType> membershipTypes;

  private final MemberToTypeCardinality cardinality;

  private final Set<GroupTypeRestrictions> restrictions;

  private final int priority;

  /**
   * Struct for group type restrictions
   */
  public static enum GroupTypeRestrictions
  {
                   PreventCreation, PreventRenaming, PreventRemoval, PreventDataEditing, PreventMembershipEditing,
                   PreventPermissionEditing, PreventDeactivation;
  }

  /**
   * Constructor for definition of a group type.
   * 
   * @param priority the priority for imports or group type renaming, the most have a greater priority as the subset (e.g. the support have less, as the admin
   *          group)
   * @param groupType The type of the group. Must not be {@code null}.
   * @param restrictions the set of restrictions. Must not be {@code null}.
   */
  public GroupTypeDef( int priority, GroupType groupType, GroupTypeRestrictions... restrictions )
  {
    // A definition without membership types must use Zero, because the main constructor rejects
    // Zero together with a non-empty set.
    this( priority, groupType, Collections.emptySet(), MemberToTypeCardinality.Zero, restrictions );
  }

  /**
   * Constructor for definition of a group type with membership types.
   * 
   * @param priority the priority for imports or group type renaming, the most have a greater priority as the subset (e.g. the support have less, as the admin
   *          group)
   * @param groupType The type of the group. Must not be {@code null}.
   * @param membershipTypes the set of membership types applicable to this group type, may be empty. Must not be {@code null}.
   * @param cardinality defines the minimum and maximum number of membership types each member (account) is allowed to have with this group. Must not be {@code null}.
   * @param restrictions the set of restrictions. Must not be {@code null}.
   */
  public GroupTypeDef( int priority, GroupType groupType, Set<MembershipType> membershipTypes, MemberToTypeCardinality cardinality,
                       GroupTypeRestrictions... restrictions )
  {
    if( groupType == null )
    {
      throw new IllegalArgumentException( "group type must not be null" );
    }
    if( membershipTypes == null )
    {
      throw new IllegalArgumentException( "set of membership types must not be null" );
    }
    // This check must come after the null check, or a null set would throw NullPointerException
    // instead of the intended IllegalArgumentException.
    if( membershipTypes.contains( null ) )
    {
      throw new IllegalArgumentException( "set of membership types must not contain null" );
    }
    if( cardinality == null )
    {
      throw new IllegalArgumentException( "cardinality must not be null" );
    }
    if( restrictions == null )
    {
      throw new IllegalArgumentException( "restrictions must not be null" );
    }
    // Zero allows no membership types per member, so declaring any membership type would be
    // contradictory.
    if( MemberToTypeCardinality.Zero.equals( cardinality ) && !membershipTypes.isEmpty() )
    {
      throw new IllegalArgumentException( String.format( "set of membership types must be empty if cardinality is set to \"Zero\": groupType=\"%s\", membershipTypes=\"%s\"",
                                                         groupType.getName(), membershipTypes ) );
    }

    this.priority = priority;
    this.groupType = groupType;
    // Both sets are copied and wrapped unmodifiable. Later changes to the caller's collections
    // therefore do not affect this definition, and the getters cannot be used to change it.
    this.membershipTypes = Collections.unmodifiableSet( new HashSet<>( membershipTypes ) );
    this.cardinality = cardinality;
    // Duplicate restrictions collapse into one entry. A varargs call with no arguments gives an
    // empty set.
    this.restrictions = Collections.unmodifiableSet( new HashSet<>( Arrays.asList( restrictions ) ) );
  }

  public final GroupType getGroupType()
  {
    return groupType;
  }

  public final Set<MembershipType> getMembershipTypes()
  {
    return membershipTypes;
  }

  public final MemberToTypeCardinality getMemberToTypeCardinality()
  {
    return cardinality;
  }

  public final Set<GroupTypeRestrictions> getRestrictions()
  {
    return restrictions;
  }

  public final boolean isRestrictedBy( GroupTypeRestrictions restriction )
  {
    return restrictions.contains( restriction );
  }

  /**
   * A system group is part of the User and Groups core implementation like Admin or Guests.
   * 
   * @return true is the group type is a system intern group type, false if it is a user defined group type.
   */
  public boolean isSystemGroup()
  {
    return false;
  }

  /**
   * If this returns true it is allowed to create multiple groups with the same name.<br>
   * If this returns false this is usually not allowed unless the user group can be interpreted as a system group. Please see
   * {@link #isSystemGroup()} for more information.
   * 
   * @return true if multiple groups with the same name are allowed
   */
  public boolean allowsNonUniqueNames()
  {
    return false;
  }

  /**
   * @return the priority for imports or group type renaming, the most have a greater priority as the subset (e.g. the support have less, as the admin group)
   */
  public int getPriority()
  {
    return priority;
  }

  /**
   * @return the maximum level of nested groups possible with this type.
   */
  public int getMaxTreeLevel()
  {
    // By default groups of this type cannot be nested below one level.
    return 1;
  }

  /**
   * Implementations have to return true if accounts that are member of groups of this type implicitly are also members of the parent groups (if a parent node
   * exists).
   * 
   * @return true if accounts that are member of groups of this type implicitly are also members of the parent groups (if a parent node exists).
   */
  public boolean inheritsMembershipsFromParent()
  {
    return false;
  }

  /**
   * Get a safe display name which fits as filename
   * 
   * @return a safe display name which fits as filename
   */
  public abstract String getDisplayName();

  /**
   * The necessary translate key for the create button label.
   * 
   * @return the label key, the default is getDisplayName()
   */
  public String getCreateLabel()
  {
    return getDisplayName();
  }

  /**
   * Gets a description to show in UIs. If the description is bound to a translate key, the translation can be made in the implementation.
   * 
   * @return the description of this group type for UI purpose
   */
  public abstract String getDescription();

  /**
   * Gets the url of a icon, it must be a svg and accessible by the Browser. It should point to a location in the plugin or in the server image path. If there is
   * no fitting icon the UI will show a default icon.
   * 
   * @param size the icon size
   * @return Path to the SVG icon relative to the webroot
   */
  @Nullable
  public abstract URL getIconURL( int size );

}
