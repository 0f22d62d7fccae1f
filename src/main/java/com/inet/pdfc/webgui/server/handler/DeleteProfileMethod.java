package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.webgui.i18n.ComparisonErrorCode;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.pdfc.webgui.server.events.InitialDataSender;
import com.inet.pdfc.webgui.server.model.DeleteProfileRequest;
import com.inet.pdfc.webgui.server.model.DeleteProfileResponse;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@link ServiceMethod} handler for delete a comparison profile.
 */
public class DeleteProfileMethod extends ServiceMethod<DeleteProfileRequest, DeleteProfileResponse> {

  @Override
  public String getMethodName() {
    return "deleteprofile";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * Handler for deleting a profile.
   *
   * @param request The servlet request.
   * @param response The servlet response.
   * @param deleteRequest Request containing the GUID of the profile to be deleted.
   * @return The result of the request.
   * @throws IOException if any error happens on handling a server request.
   */
  public DeleteProfileResponse deleteProfile(HttpServletRequest request, HttpServletResponse response,
                                             DeleteProfileRequest deleteRequest) throws IOException {
    GUID guid = deleteRequest.getGuid();
    ProfilePersistenceManager profilePersistence = PluginManager.getSingleInstance(ProfilePersistenceManager.class);
    GUID currentUser = UserManager.getInstance().getCurrentUserAccountID();

    if (guid != null) {
      List<ProfilePersistence> profiles = profilePersistence.getAllProfiles(currentUser);
      // Only profiles visible to everyone count toward the last-profile rule, and the user's own
      // profiles do not.
      profiles.removeIf(persistence -> !isProfileVisible(persistence));
      // Refuses to delete the last remaining shared profile, so at least one profile stays
      // available to all users.
      if (profiles.size() == 1 && profiles.get(0).getGUID().equals(guid)) {
        throw new ComparisonException(ComparisonErrorCode.noDefaultProfile);
      }
      if (!profilePersistence.remove(guid, currentUser)) {
        throw new ComparisonException(ComparisonErrorCode.cannotRemoveProfile);
      }
    }
    // The refreshed list is returned even when no GUID was given, so a null GUID simply reloads
    // the list.
    ArrayList compareProfiles =
        InitialDataSender.getCompareProfiles(profilePersistence, currentUser, SystemPermissionChecker.isAdministrator(), request.getLocale());
    return new DeleteProfileResponse(compareProfiles);
  }

  /**
   * Check the visibility of the profile (same logic as InitialDataSender for initial configuration list).
   *
   * @param persistence the persistence of the profile
   * @return true if the profile is a default profile or published to all users
   */
  private boolean isProfileVisible(ProfilePersistence persistence) {
    // USER scope is never shared and DEFAULT is always shared. Any other scope is shared only if
    // it is published to the all-users group.
    switch (persistence.getScope()) {
      case USER:
        return false;
      case DEFAULT:
        return true;
      default:
        return persistence.getPublishing().contains(new ComparePersistence.UserOrGroup(Type.group, UsersAndGroups.GROUPID_ALLUSERS));
    }
  }

  @Override
  public DeleteProfileResponse invoke(HttpServletRequest request, HttpServletResponse response, DeleteProfileRequest data) throws IOException {
    return deleteProfile(request, response, data);
  }
}
