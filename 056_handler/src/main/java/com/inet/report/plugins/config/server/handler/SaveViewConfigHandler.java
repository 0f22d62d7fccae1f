package com.inet.report.plugins.config.server.handler;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.plugins.config.server.data.SaveViewConfigRequestData;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Saves the view configurations to the current user.
 *
 */
public class SaveViewConfigHandler extends ServiceMethod<SaveViewConfigRequestData, Void>
{
  @Override
  public String getMethodName()
  {
    return "config_viewconfig";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  /**
   * Saves the view configurations to the current user.
   *
   * @param request {@link HttpServletRequest}
   * @param response {@link HttpServletResponse}
   * @param viewConfigData {@link SaveViewConfigRequestData}
   * @return {@link Void}
   * @throws IOException
   */
  @Override
  public Void invoke( HttpServletRequest request, HttpServletResponse response,
                      SaveViewConfigRequestData viewConfigData ) throws IOException
  {
    UserManager userManager = UserManager.getInstance();
    // The data goes to whoever is logged in, not to a user named in the request, so one user
    // cannot write another user's view settings.
    UserAccount currentUser = userManager.getCurrentUserAccount();

    MutableUserData mutableUserData = new MutableUserData();
    // Only the view configuration field is put into the update, so other data of the user should
    // stay as it is.
    mutableUserData.put( UsersAndGroups.USERFIELD_CONFIG_VIEWCONFIG, viewConfigData.getViewModel() );
    userManager.updateUserData( currentUser.getID(), mutableUserData );
    return null;
  }
}
