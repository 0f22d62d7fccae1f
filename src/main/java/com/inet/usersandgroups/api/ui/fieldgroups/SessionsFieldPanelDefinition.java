package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * A panel definition to show all sessions a user is currently logged in
 *
 *
 */
public class SessionsFieldPanelDefinition extends FieldPanelDefinition
{

  /**
   * Key identifying this field panel.
   */
  public static final String FIELD_PANEL_KEY = "sessions";

  /**
   * Initialize this panel.
   * 
   * @param accountType type
   */
  public SessionsFieldPanelDefinition( UserAccountType accountType )
  {
    // Priority 160 places sessions just after logins (150); it does not require the user manager
    // permission and is always available.
    super( Type.user, accountType.name(), FIELD_PANEL_KEY, 160, true, false );
  }

  /** {@inheritDoc} */
  @Override
  public String getEmptyHint()
  {
    return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.sessions.emptyHint" );
  }

  /** {@inheritDoc} */
  @Override
  public String getDisplayName()
  {
    return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.sessions.name" );
  }
}
