package com.inet.usersandgroups.api.ui;

import com.inet.http.ClientMessageException;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Define a user based custom action. This action can be added to the UsersAndGroupsManager as button in the user details list.
 *
 */
public interface CustomUserAction
{

  /**
   * This action is always current user or a user.
   *
   * @return string that defines the action
   */
  public String getActionKey();

  /**
   * This is displayed label of the button to perform the action
   *
   * @return label of the button
   */
  public String getActionLabel();

  /**
   * Check if this action is available.
   *
   * @param user user to perform the action on
   * @return true, if this action is available
   */
  public boolean isAvailable( UserAccount user );

  /**
   * Perform the user based action.
   *
   * @param user user or current user
   * @throws ClientMessageException if action is not suported this must error
   */
  public void performUserAction( UserAccount user ) throws ClientMessageException;
}
