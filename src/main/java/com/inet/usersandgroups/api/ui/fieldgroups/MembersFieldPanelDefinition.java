package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.ui.Type;

/**
 * A FieldPanelDefinition for showing the general data like type and name of the
 * {@link UserDefinition} in the {@link StandardUserDefinition}.
 *
 *
 */
public class MembersFieldPanelDefinition extends FieldPanelDefinition
{
  /**
   * Key used for help key.
   */
  static final String GROUP_MEMBERS = "group.members";

  /**
   * Constructor for this group panel.
   * 
   * @param panelKey The panel key indicating this groups panel.
   * @param type The type of group which is represented by this managed group
   *          add panel definition.
   * @param priority priority value to determine in which order the managed
   *          group add panel definitions should be shown. Lower values indicate
   *          a panel will be shown at lower y positions on page.
   */
  public MembersFieldPanelDefinition( String panelKey, GroupType type, int priority )
  {
    // The type key is the group type name, so one definition is made per group type with its own
    // panel key and priority. Lower priorities appear higher on the page.
    super( Type.group, type.getName(), panelKey, priority );
  }

  /** {@inheritDoc} */
  @Override
  public String getEmptyHint()
  {
    // All member panels share the standard group members messages regardless of the group type
    // passed in.
    return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.standard.members.emptyHint" );
  }

  /** {@inheritDoc} */
  @Override
  public String getDisplayName()
  {
    return UsersAndGroups.MSG.getMsg( "usersandgroupsmanager.fieldPanelDefinition.group.standard.members.name" );
  }

  /** {@inheritDoc} */
  @Override
  public String getHelpKey()
  {
    // Package private key shared with other panel definitions so their help points to the same
    // members document.
    return GROUP_MEMBERS;
  }
}
