/*
 * Saves the view model sent by the client into the current user's account data, as the handler for
 * the "config_viewconfig" service method. Each call looks up the current user, builds an update
 * holding only the view-config field, and hands it to the user manager.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.plugins.config.server.data.SaveViewConfigRequestData;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Handler to save a view config for the current user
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

  @Override
  public Void invoke(HttpServletRequest request, HttpServletResponse response, SaveViewConfigRequestData jsonServiceMethodData) throws IOException
  {
    UserManager userManager = UserManager.getInstance();
    // The account is needed only for its ID, which is the key used by updateUserData below.
    UserAccount currentUserAccount = userManager.getCurrentUserAccount();
    // The update carries just the view-config entry, so no other user field is set by this
    // request.
    MutableUserData mutableUserData = new MutableUserData();
    mutableUserData.put(UsersAndGroups.USERFIELD_CONFIG_VIEWCONFIG, jsonServiceMethodData.getViewModel());
    userManager.updateUserData(currentUserAccount.getID(), mutableUserData);
    // The Void result type permits only null as a return value.
    return null;
  }
}
