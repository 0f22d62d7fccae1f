package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * A FieldPanelDefinition for showing the general data like type and name of the
 * {@link UserDefinition} in the {@link StandardUserDefinition}.
 *
 *
 */
public class MasterDataUserFieldPanelDefinition extends FieldPanelDefinition
{

  /**
   * Key identifying this field panel.
   */
  public static final String FIELD_PANEL_KEY = "user.masterdata";

  /**
   * Initialize this panel.
   * 
   * @param userAccountType of this master data
   */
  public MasterDataUserFieldPanelDefinition( UserAccountType userAccountType )
  {
    // Does not require the user manager permission, so it shows without management access.
    super( Type.user, userAccountType.name(), FIELD_PANEL_KEY, 100, true, false );
  }

  /** {@inheritDoc} */
  @Override
  public String getEmptyHint()
  {
    return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.user.masterdata.emptyHint" );
  }

  /** {@inheritDoc} */
  @Override
  public String getDisplayName()
  {
    return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.user.masterdata.name" );
  }

  /** {@inheritDoc} */
  @Override
  public boolean isAvailable( UserAccount requestedUser )
  {
    // Administrator accounts other than the master account get no master data panel. A null user,
    // meaning the own account, always gets it.
    if( requestedUser != null && requestedUser.getAccountType() == UserAccountType.Administrator
        && !UserManager.MASTER_ACCOUNT_ID.equals( requestedUser.getID() ) )
    {
      return false;
    }
    // Non administrator accounts and the master account itself always see this panel.
    return true;
  }
}
