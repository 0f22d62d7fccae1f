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
public class DefaultGroupMembersMasterUserFieldPanelDefinition extends FieldPanelDefinition
{

  /**
   * Key identifying this field panel.
   */
  public static String FIELD_PANEL_KEY = "user.mastersmembers";

  /**
   * Initialize this panel.
   */
  public DefaultGroupMembersMasterUserFieldPanelDefinition()
  {
    // Bound to the Administrator account type by enum name, with the same priority 200 as the
    // guest and standard variants.
    super( Type.user, UserAccountType.Administrator.name(), FIELD_PANEL_KEY, 200 );
  }

  /** {@inheritDoc} */
  @Override
  public String getEmptyHint()
  {
    // Same message keys as the standard variant, so the three panels show identical text.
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
    // Points help at the group members document instead of the "user.mastersmembers" panel key.
    return MembersFieldPanelDefinition.GROUP_MEMBERS;
  }
}
