package com.inet.usersandgroups.api.ui.fields;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;

/**
 * Change behavior in rendering permissions
 */
@InternalApi
public interface PermissionPatcher
{

  /**
   * Internal method to remove or patch fields or values that must not be shown.<br>
   * ATTENTION: this method can be called more than once. The patcher must make sure that the
   * method results the same result on each call (idempotent).
   *
   * @param descriptions all fields
   * @param values all values
   */
  public void patchGetFields( ArrayList<PermissionDescription> descriptions, ArrayList<String> values);

  /**
   * Internal method for the SaveFields method to remove all fields with no display.
   *
   * @param fields the same list as passed to the SaveFields method
   * @see PermissionPatcher#patchGetFields(ArrayList, ArrayList)
   */
  public void patchSaveFields( ArrayList<String> fields );

  /**
   * Returns the user group to which the changes should be applied (if not the default group)
   *
   * @return null or the name
   */
  public default String getGroupKey()
  {
    // Returning null means the patcher applies to the default group.
    return null;
  }

}
