/*
 * Stores the client's view options for the current user. The received ViewOptionsData is
 * serialized to JSON and saved as a single string in one user-data field of the current account.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.lib.json.Json;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.pdfc.webgui.server.model.ViewOptionsData;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * The {@link ServiceMethod} handler for saving view options to the user.
 */
public class ViewOptionsMethod extends ServiceMethod<ViewOptionsData, Void> {

  @Override
  public String getMethodName() {
    return "viewoptions";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * The request and response are not used, and null is always returned.
   */
  public Void saveViewOptions(HttpServletRequest request, HttpServletResponse response,
                              ViewOptionsData data) throws IOException {
    UserManager um = UserManager.getInstance();
    UserAccount ua = um.getCurrentUserAccount();
    // A new MutableUserData holding only the view-options field is passed with the current
    // account's ID. The whole options object is stored as one JSON string, not as separate fields.
    MutableUserData userData = new MutableUserData();
    userData.put(PDFCWebGuiServerPlugin.USERFIELD_PDFCWEBGUIVIEWOPTIONS, new Json().toJson(data));
    um.updateUserData(ua.getID(), userData);
    return null;
  }

  @Override
  public Void invoke(HttpServletRequest request, HttpServletResponse response, ViewOptionsData data) throws IOException {
    return saveViewOptions(request, response, data);
  }

}
