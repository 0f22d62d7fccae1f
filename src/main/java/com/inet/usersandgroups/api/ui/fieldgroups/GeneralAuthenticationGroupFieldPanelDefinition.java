package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

/**
 * A FieldPanelDefinition for showing the general data like type and name of the
 * {@link AuthenticationUserDefinition} in the
 * {@link AuthenticationGroupDefinition}.
 *
 *
 */
public class GeneralAuthenticationGroupFieldPanelDefinition extends FieldPanelDefinition
{

  /**
   * Key identifying this field panel.
   */
  public static String FIELD_PANEL_KEY = "group.authentication.general";

  /**
   * Initialize this panel.
   */
  public GeneralAuthenticationGroupFieldPanelDefinition()
  {
    // The type key comes from the authentication group type name, so the panel applies only to
    // groups of that type. Priority 100 puts it first.
    super( Type.group, UsersAndGroups.GROUPTYPE_AUTH.getName(), FIELD_PANEL_KEY, 100 );
  }

  /** {@inheritDoc} */
  @Override
  public String getEmptyHint()
  {
    return UsersAndGroups.MSG
        .getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.authentication.general.emptyHint" );
  }

  /** {@inheritDoc} */
  @Override
  public String getDisplayName()
  {
    // The message call is split across lines; the key is one string.
    return UsersAndGroups.MSG
        .getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.authentication.general.name" );
  }

  /** {@inheritDoc} */
  @Override
  public String getHelpKey()
  {
    // Shares the group members help document rather than using "group.authentication.general".
    return MembersFieldPanelDefinition.GROUP_MEMBERS;
  }
}
