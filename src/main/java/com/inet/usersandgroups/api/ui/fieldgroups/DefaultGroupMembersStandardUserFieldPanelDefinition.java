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
public class DefaultGroupMembersStandardUserFieldPanelDefinition extends FieldPanelDefinition
{

  /**
   * Key identifying this field panel.
   */
  public static final String FIELD_PANEL_KEY = "user.defaultgroupmembers";

  /**
   * Initialize this panel.
   */
  public DefaultGroupMembersStandardUserFieldPanelDefinition()
  {
    // Bound to the Standard account type by enum name; priority 200 places it below panels with
    // lower values.
    super( Type.user, UserAccountType.Standard.name(), FIELD_PANEL_KEY, 200 );
  }

  /** {@inheritDoc} */
  @Override
  public String getEmptyHint()
  {
    // Message keys are shared with the guest and master variants.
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
    // Overrides the default help key, which would otherwise be "user.defaultgroupmembers".
    return MembersFieldPanelDefinition.GROUP_MEMBERS;
  }
}
