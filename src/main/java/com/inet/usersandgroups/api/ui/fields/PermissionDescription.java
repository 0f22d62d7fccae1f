package com.inet.usersandgroups.api.ui.fields;

import com.inet.annotations.JsonData;

/**
 * Describes a single permission
 */
@JsonData
public class PermissionDescription
{

  private String categoryKey;

  private String categoryDisplayName;

  private String parentKey;
  /**
   * The array is stored by reference, and changes made by the caller after construction stay
   * visible here.
   */
  private String[] parents;

  private String key;

  private String displayName;

  /**
   * This field is not set by the constructor; it stays null until setGroupName is called, and null
   * means the default group.
   */
  private String groupName;

  /**
   * categorySortId orders categories against each other, while sortId orders permissions within
   * one category.
   */
  private int categorySortId;
  private int sortId;

  /**
   * Creates a new instance of this class
   *
   * @param categoryKey the key of the main category of the permission
   * @param categoryDisplayName the display name of the category
   * @param categorySortId the sort id for the category
   * @param parentKey null or the key of a parent permission
   * @param parents array with the of parent permission keys
   * @param key the key of the permission
   * @param displayName the display name of the permission
   * @param sortId the priority of the permission within the category of other permissions
   */
  public PermissionDescription( String categoryKey, String categoryDisplayName, int categorySortId, String parentKey,
                                String[] parents, String key, String displayName, int sortId )
  {
    this.categoryKey = categoryKey;
    this.categoryDisplayName = categoryDisplayName;
    this.categorySortId = categorySortId;
    this.parentKey = parentKey;
    this.parents = parents;
    this.key = key;
    this.displayName = displayName;
    this.sortId = sortId;
  }

  /**
   * Get the permission key
   *
   * @return the key
   */
  public String getKey()
  {
    return key;
  }

  /**
   * Sets the parent key of this permission.
   *
   * @param parentKey the parent key
   */
  public void setParentKey( String parentKey )
  {
    // This can replace the parent given at construction, but the parents array is not updated to
    // match.
    this.parentKey = parentKey;
  }

  /**
   * Get the parent key. See {@link #setParentKey(String)}
   * for more information.
   *
   * @return the parent key
   */
  public String getParentKey()
  {
    return parentKey;
  }

  /**
   * Name of the usergroup to which this permission description belongs(if <code>null</code> he belongs to the default
   * group), used to show the permissions inside the group page <br>
   * Note: the category of the permission has nothing to do with the user group it only describes the kind of permission
   * like ajax related things or admin related things
   *
   * @return the groupname
   */
  public String getGroupName()
  {
    return groupName;
  }

  /**
   * Name of the usergroup to which this permission description belongs(if <code>null</code> he belongs to the default
   * group), used to show the permissions inside the group page<br>
   * Note: the category of the permission has nothing to do with the user group it only describes the kind of permission
   * like ajax related things or admin related things
   *
   * @param goupName the groupname
   */
  public void setGroupName( String goupName )
  {
    this.groupName = goupName;
  }

  /**
   * How the category within the permissions should be sorted
   *
   * @return the id to sort the permission category
   */
  public int getCategorySortId()
  {
    return categorySortId;
  }

  /**
   * How the category within the permission category should be sorted to order the permission itself
   *
   * @return the id to sort the permission
   */
  public int getSortId()
  {
    return sortId;
  }

}
