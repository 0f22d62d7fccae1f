package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Definition for a field panel which can be part of a detail view of a group. A
 * definition can be used to group specific managed group field types in groups
 * Configurationfor a left job can define if the panel is available.
 *
 *
 */
@InternalApi
public abstract class FieldPanelDefinition
{

  private Type panelType;

  private String typeKey;

  private String panelKey;

  private int priority;

  private boolean visibleInPreview;

  private boolean userManagerPermissionRequired;

  /**
   *
   * Initialize the new FieldPanelProperties.
   *
   * @param objectType object type which is handled
   * @param typeKey typeKey which is handled of objectType linked by name of group/userdefinition or UserAccountType in Standard.name(), Administrator.name() or Guest.name()
   * @param panelKey unique key for the panel, this key is used by the
   *          Top-/Leftjob to link requests to panels
   * @param priority of the panel to sort the position of the panel in the view of details
   */
  public FieldPanelDefinition( Type objectType, String typeKey, String panelKey, int priority )
  {
    // Defaults to visible in preview and to requiring the user manager permission.
    this( objectType, typeKey, panelKey, priority, true );
  }

  /**
   *
   * Initialize the new FieldPanelProperties.
   *
   * @param objectType object type which is handled
   * @param typeKey type key which is handled of objectType
   * @param panelKey unique key for the panel, this key is used by the
   *          Top-/Leftjob to link requests to panels
   * @param priority of the panel to sort the position of the panel in the view of details
   * @param visibleInPreview visibility of the panel inside the user/group preview
   */
  public FieldPanelDefinition( Type objectType, String typeKey, String panelKey, int priority,
                               boolean visibleInPreview )
  {
    // Defaults userManagerPermissionRequired to true; subclasses that pass false, like the logins,
    // sessions and master data panels, stay visible without that permission.
    this( objectType, typeKey, panelKey, priority, visibleInPreview, true );
  }

  /**
   *
   * Initialize the new FieldPanelProperties.
   *
   * @param objectType object type which is handled
   * @param typeKey type key which is handled of objectType
   * @param panelKey unique key for the panel, this key is used by the
   *          Top-/Leftjob to link requests to panels
   * @param priority of the panel to sort the position of the panel in the view of details
   * @param visibleInPreview visibility of the panel inside the user/group preview
   * @param userManagerPermissionRequired if the panel is only visible if the user has permission to access the users and groups management
   */
  public FieldPanelDefinition( Type objectType, String typeKey, String panelKey, int priority,
                               boolean visibleInPreview, boolean userManagerPermissionRequired )
  {
    // The type key is compared as a plain string, so it must match the group type name or the
    // UserAccountType enum name exactly, e.g. "Standard". No value is checked for null.
    this.panelType = objectType;
    this.typeKey = typeKey;
    this.panelKey = panelKey;
    this.priority = priority;
    this.visibleInPreview = visibleInPreview;
    this.userManagerPermissionRequired = userManagerPermissionRequired;
  }

  /**
   * Delivered if this panel is available.
   *
   * @return true if this fieldPanel is available
   */
  public boolean isAvailable()
  {
    // Base availability is unconditional; subclasses override this or the user based variant to
    // restrict it.
    return true;
  }

  /**
   * DisplayName of the panel which is shown in the edit mode.
   *
   * @return the display name
   */
  public abstract String getDisplayName();

  /**
   * The text what to display if the field panel contains no values. Can be used
   * to give a little hint to the user, what kind of entries will be shown in
   * this panel.
   *
   * @return The text what to display if the field panel contains no values.
   */
  public abstract String getEmptyHint();

  /**
   * The key used in help system to navigate to the correct document for the
   * panel.
   *
   * @return a key to a document that describes the use and value of the panel
   */
  public String getHelpKey()
  {
    // By default the help document is looked up by panel key; several subclasses redirect to the
    // shared group members key.
    return panelKey;
  }

  /**
   * get object type of this definition
   * 
   * @return type
   */
  public Type getPanelType()
  {
    return panelType;
  }

  /**
   * get name of object type of this definition
   * 
   * @return type
   */
  public String getTypeKey()
  {
    return typeKey;
  }

  /**
   * get unique key for the panel, this key is used by the Top-/Leftjob to link
   * requests to panels
   * 
   * @return key
   */
  public String getPanelKey()
  {
    return panelKey;
  }

  /**
   * get priority of the panel to sort the position of the panel in the view of
   * details
   * 
   * @return priority
   */
  public int getPriority()
  {
    // Lower values are placed higher in the details view, e.g. 100 for master data before 150 for
    // logins and 500 for permissions.
    return priority;
  }

  /**
   * returns visibility of the panel inside the user/group preview
   * 
   * @return visibility
   */
  public boolean isVisibleInPreview()
  {
    return visibleInPreview;
  }

  /**
   * Delivered if this panel is available for the current user.
   *
   * @param requestedUser requested user, if the user is null the definition for
   *          the own user should be returned
   * @return true, if this fieldPanel is available
   */
  public boolean isAvailable( UserAccount requestedUser )
  {
    // Ignores the requested user by default, and a null user means the own account. Subclasses
    // needing per user rules override this overload.
    return isAvailable();
  }

  /**
   * Returns if this panel is only available if the user has permissions to access the users and groups management
   *
   * @return value indicating if the panel requires the management permission
   */
  public boolean isUserManagerPermissionRequired()
  {
    return userManagerPermissionRequired;
  }
}
