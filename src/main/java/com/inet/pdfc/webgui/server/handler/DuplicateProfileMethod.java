package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.webgui.i18n.ComparisonErrorCode;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.pdfc.webgui.server.events.InitialDataSender;
import com.inet.pdfc.webgui.server.model.DuplicateProfileRequest;
import com.inet.pdfc.webgui.server.model.DuplicateProfileResponse;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The {@link ServiceMethod} handler for duplicating a comparison profile.
 */
public class DuplicateProfileMethod extends ServiceMethod<DuplicateProfileRequest, DuplicateProfileResponse> {

  @Override
  public String getMethodName() {
    return "duplicateconfig";
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  /**
   * Handle a request to duplicate a profile with a new name, or to rename it.
   *
   * @param request The servlet request.
   * @param response The servlet response.
   * @param duplicateRequest The requested {@link DuplicateProfileRequest} with the properties of the new profile.
   * @return The {@link DuplicateProfileResponse} with the GUID of the new profile and a list of all available profiles for the current user.
   * @throws IOException if any error happens on handling a server request.
   */
  public DuplicateProfileResponse duplicateProfile(HttpServletRequest request, HttpServletResponse response,
                                                   DuplicateProfileRequest duplicateRequest) throws IOException {
    ProfilePersistenceManager profilePersistence = PluginManager.getSingleInstance(ProfilePersistenceManager.class);
    GUID currentUser = UserManager.getInstance().getCurrentUserAccountID();
    String guid = null;

    if (duplicateRequest.getGuid() != null) {
      // A rename changes the existing profile in place and keeps its GUID. Only the owner or an
      // administrator may rename it.
      if (duplicateRequest.isRename()) {
        ProfilePersistence profile = profilePersistence.getUserProfile(currentUser, duplicateRequest.getGuid());
        // A missing profile and a lack of permission both produce the same rename error.
        if (profile != null && (currentUser.equals(profile.getOwnerID()) || SystemPermissionChecker.isAdministrator())) {
          profile.getProfile().putValue("PROFIL_NAME", duplicateRequest.getConfigname());
          if (profilePersistence.save(profile, currentUser)) {
            guid = duplicateRequest.getGuid();
          } else {
            throw new ComparisonException(ComparisonErrorCode.cannotRenameProfile);
          }
        } else {
          throw new ComparisonException(ComparisonErrorCode.cannotRenameProfile);
        }
      } else {
        // Duplicating returns the new profile's GUID, or null on failure, which is turned into an
        // error.
        guid = profilePersistence.duplicate(duplicateRequest.getGuid(), currentUser, duplicateRequest.getConfigname());
        if (guid == null) {
          throw new ComparisonException(ComparisonErrorCode.cannotDuplicateProfile);
        }
      }
    }

    // With a null request GUID, nothing changes and the returned GUID is null, but the profile
    // list is still sent back.
    ArrayList compareProfiles =
        InitialDataSender.getCompareProfiles(profilePersistence, currentUser, SystemPermissionChecker.isAdministrator(), request.getLocale());
    return new DuplicateProfileResponse(guid, compareProfiles);
  }

  @Override
  public DuplicateProfileResponse invoke(HttpServletRequest request, HttpServletResponse response, DuplicateProfileRequest data) throws IOException {
    return duplicateProfile(request, response, data);
  }

}
