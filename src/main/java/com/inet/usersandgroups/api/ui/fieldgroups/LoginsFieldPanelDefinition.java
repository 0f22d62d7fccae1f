package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.base.LoginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * A panel definition to show all logins/ways to access the system (e.g. if an
 * {@link UserDefinition} is Open ID user or Form User like News Server Users or
 * Email User)
 *
 *
 */
public class LoginsFieldPanelDefinition extends FieldPanelDefinition
{

  /**
   * Key identifying this field panel.
   */
  public static final String FIELD_PANEL_KEY = "logins";

  /**
   * Initialize this panel with standard user type.
   */
  public LoginsFieldPanelDefinition()
  {
    // The no argument form is fixed to the Standard account type.
    this( UserAccountType.Standard );
  }

  /**
   * Initialize this panel.
   * 
   * @param accountType type
   */
  public LoginsFieldPanelDefinition( UserAccountType accountType )
  {
    // Priority 150 places it between master data (100) and sessions (160); it does not require the
    // user manager permission.
    super( Type.user, accountType.name(), FIELD_PANEL_KEY, 150, true, false );
  }

  /** {@inheritDoc} */
  @Override
  public String getEmptyHint()
  {
    return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.logins.emptyHint" );
  }

  /** {@inheritDoc} */
  @Override
  public String getDisplayName()
  {
    return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.logins.name" );
  }

  /** {@inheritDoc} */
  @Override
  public boolean isAvailable()
  {
    // The panel is available if any authentication method other than "guest" exists, compared case
    // insensitively. With none, or only guest, it is hidden.
    for( AuthenticationDescription authDesc : LoginManager.getAllAuthenticationDescriptions() )
    {
      if( "guest".equalsIgnoreCase( authDesc.getName() ) )
      {
        continue;
      }
      return true;
    }
    return false;

  }

}
