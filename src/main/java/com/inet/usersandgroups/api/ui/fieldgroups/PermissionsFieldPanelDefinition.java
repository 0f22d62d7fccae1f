package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

/**
 * A permissions field panel definition, which is only available for users that have Permissions
 *
 */
public class PermissionsFieldPanelDefinition extends FieldPanelDefinition
{
  /**
   * Key identifying this field panel.
   */
  public static final String FIELD_PANEL_KEY = "permissions";

  /**
   * Initialize this panel.
   * @param type type of the panel
   * @param typeKey typeKey which is handled of objectType linked by name of group/userdefinition or UserAccountType in Standard.name(), Administrator.name() or Guest.name()
   */
  public PermissionsFieldPanelDefinition( Type type, String typeKey )
  {
    // Priority 500 places permissions below the other panels; the type and type key are supplied
    // by the caller.
    super( type, typeKey, FIELD_PANEL_KEY, 500 );
  }

  /** {@inheritDoc} */
  @Override
  public String getEmptyHint()
  {
    return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.permissions.emptyHint" );
  }

  /** {@inheritDoc} */
  @Override
  public String getDisplayName()
  {
    return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.permissions.name" );
  }

  /** {@inheritDoc} */
  @Override
  public boolean isAvailable()
  {
    // Availability follows the global system permissions switch, not the requested user; the user
    // based overload is inherited and delegates here.
    return SystemPermissionChecker.isSystemPermissionsEnabled();
  }
}
