package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

/**
 * A FieldPanelDefinition for showing the general data like type and name of the
 * {@link StandardUserDefinition} in the {@link StandardGroupDefinition}.
 *
 *
 */
public class GeneralStandardGroupFieldPanelDefinition extends FieldPanelDefinition
{

  /**
   * Key identifying this field panel.
   */
  public static final String FIELD_PANEL_KEY = "group.standard.general";

  /**
   * Initialize this panel.
   */
  public GeneralStandardGroupFieldPanelDefinition()
  {
    // Bound to the standard group type name with priority 100, so it sorts before member panels
    // with higher values.
    super( Type.group, UsersAndGroups.GROUPTYPE_STANDARD.getName(), FIELD_PANEL_KEY, 100 );
  }

  /** {@inheritDoc} */
  @Override
  public String getEmptyHint()
  {
    // Empty hint and name use the standard group general message keys.
    return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.standard.general.emptyHint" );
  }

  /** {@inheritDoc} */
  @Override
  public String getDisplayName()
  {
    return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.standard.general.name" );
  }

  /** {@inheritDoc} */
  @Override
  public String getHelpKey()
  {
    // Help is redirected to the group members document instead of the panel key.
    return MembersFieldPanelDefinition.GROUP_MEMBERS;
  }
}
