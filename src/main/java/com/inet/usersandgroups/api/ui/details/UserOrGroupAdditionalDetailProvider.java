package com.inet.usersandgroups.api.ui.details;

import com.inet.annotations.InternalApi;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.List;

/**
 *
 * API for calculating additional user/group details, which are listed inside the details card
 *
 */
@InternalApi
public interface UserOrGroupAdditionalDetailProvider
{

  /**
   * @param user to list details for
   * @return list of additional details of the user. Could return an empty list
   */
  public List<UserOrGroupAdditionalDetail> getAdditionalUserDetails( UserAccount user );

  /**
   * @param group to list details for
   * @return list of additional details of the group. Could return an empty list
   */
  public List<UserOrGroupAdditionalDetail> getAdditionalGroupDetails( UserGroupInfo group );
}
