package com.inet.usersandgroups.api.ui.details;

import com.inet.annotations.InternalApi;

/**
 * Additional statistical data can be shown in the details view of the user
 * manager.
 *
 */
@InternalApi
public interface StatisticalUserDetails
{

  /**
   * Get a count that represents the statistical data of this details section.
   * If the <code>getMaximumNumber</code> is bigger than 0 the displayed text is
   * separated by a '/'.
   *
   * @return int that is the count of the statistical data of this right.
   */
  public int getCategoryCount();

  /**
   * The count number of all possible data of this right. If this method returns
   * a number bigger than 0 the displayed text is separated by a '/'.
   *
   * @return number of all available numbers, 0 indicates that only the value
   *         itself will be displayed
   */
  public int getMaxCategoryNumber();

  /**
   * This message is shown in the right section behind the count number. If
   * {@link #getCategoryCount()} returns 0 this is not visible.
   *
   * @return the description of the count number
   */
  public String getAdditionalCategoryTitle();

  /**
   * If this right is activated for this user. The number of total rights used
   * for this user is shown at top of the user details view. If you have
   * different dynamic users e.g. a server user and an email user you can make
   * it visible if they are activated or not.
   *
   * @return true if you wish that this right is shown as one off the rights, in
   *         the card header of the user details view.
   */
  public boolean isActive();

  /**
   * If maximum number of the rights is bigger than 0 a total number is shown in
   * a bar. This will show how much available compared to the maximum for this
   * right that is used.
   *
   * @return the maximum number or 0
   */
  public int getMaximumNumber();

}
