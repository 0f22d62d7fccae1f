package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * A FieldPanelDefinition for showing the defaultgroup members of the
 * {@link UserDefinition} in the {@link StandardGroupDefinition}.
 *
 *
 */
public class DefaultGroupMembersGuestUserFieldPanelDefinition extends FieldPanelDefinition
{

  /**
   * Key identifying this field panel.
   */
  public static String FIELD_PANEL_KEY = "user.guestsmembers";

  /**
   * Initialize this panel.
   */
  public DefaultGroupMembersGuestUserFieldPanelDefinition()
  {
    // The type key is the enum constant name, so this panel matches only users whose account type
    // is Guest. Priority 200 sorts it after the master data panel (100).
    super( Type.user, UserAccountType.Guest.name(), FIELD_PANEL_KEY, 200 );
  }

  /** {@inheritDoc} */
  @Override
  public String getEmptyHint()
  {
    // Shares its empty hint and name messages with the standard and master variants; only the
    // account type and panel key differ.
    return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.user.defaultgroupmembers.emptyHint" );
  }

  /** {@inheritDoc} */
  @Override
  public String getDisplayName()
  {
    return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.user.defaultgroupmembers.name" );
  }

  /** {@inheritDoc} */
  @Override
  public String getHelpKey()
  {
    // Uses the group members help key rather than its own panel key, which is the default in the
    // base class.
    return MembersFieldPanelDefinition.GROUP_MEMBERS;
  }
}
