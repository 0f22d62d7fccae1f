/*
 * Lists every template known to the template manager as a preview for the configuration UI,
 * guarded by the configuration permission. For each id it reads the defaults, skips ids whose
 * defaults come back null, and records the display name, description, an editable flag and a
 * sharing label that describeSharing builds from the access list. The list is then sorted so that
 * editable templates come first, ordered by name without regard to case, with the id string as the
 * final tie-breaker.
 */
package com.inet.report.adhoc.webgui.configuration.templates;

import com.inet.authentication.AccessForbiddenException;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.dataview.DataViewAccessList;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.dataview.template.TemplateDataViewManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Gets a list of all available AdHoc template as preview.
 */
public class GetTemplatesMethod extends ServiceMethod<Void, GetTemplatesResponse> {

  @Override
  public GetTemplatesResponse invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void object) throws IOException {
    if (!SystemPermissionChecker.checkAccess(Permission.CONFIGURATION)) {
      throw new AccessForbiddenException(Permission.CONFIGURATION);
    }

    // Gather metadata for all available templates
    List<TemplatePreview> templates = new ArrayList<>();
    TemplateDataViewManager manager = TemplateDataViewManager.getInstance();
    for (GUID templateID : manager.getAllIDs()) {
      TemplateDataViewDefaults defaults = manager.getById(templateID);
      if (defaults != null) {
        String name = defaults.getDisplayName();
        String description = defaults.getDescription();
        // Templates for which contains is true are marked read-only; the fields method refuses to
        // load these for editing.
        boolean editable = !manager.contains(templateID);
        String sharing = describeSharing(defaults);
        templates.add(new TemplatePreview(templateID, name, description, sharing, editable));
      }
    }

    // Sort by editable flag, template name and id
    templates.sort((t1, t2) -> {
      // Example: an editable 'beta' and a read-only 'Alpha' sort as beta, Alpha because the
      // editable flag is compared first; two editable templates 'beta' and 'Alpha' sort as Alpha,
      // beta.
      if (t1.isEditable() != t2.isEditable()) {
        return t1.isEditable() ? -1 : 1;
      }
      int cmp = String.CASE_INSENSITIVE_ORDER.compare(t1.getDisplayName(), t2.getDisplayName());
      if (cmp != 0) {
        return cmp;
      }
      // Comparing ids makes the order total, so templates with equal names always appear in the
      // same order across calls.
      return String.CASE_INSENSITIVE_ORDER.compare(t1.getId().toString(), t2.getId().toString());
    });

    return new GetTemplatesResponse(templates);
  }

  /**
   * Analyzes the access list of the template and generates a meaningful label.
   */
  private String describeSharing(TemplateDataViewDefaults templateDataViewDefaults) {
    DataViewAccessList accessList = templateDataViewDefaults.getAccessList();
    // An empty access list yields the private label without any user or group lookups.
    if (accessList.isEmpty()) {
      return AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.sharing.private");
    }

    Set<GUID> userIDs = accessList.getUserIDs();
    Set<GUID> groupIDs = accessList.getGroupIDs();

    // Watch out for any group allusers entry which reaches every user.
    if (userIDs.isEmpty() && groupIDs.size() == 1 && UsersAndGroups.GROUPID_ALLUSERS.equals(groupIDs.stream().findFirst().get())) {
      // Reached only when the all-users group is the sole entry; a user entry next to it, or any
      // further group, falls through to the detailed label.
      return AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.sharing.public");
    }

    StringBuilder sharing = new StringBuilder();
    // The user part is a resolved display name for exactly one user, a counted label for several
    // users, and nothing when there are no users.
    if (userIDs.size() == 1) {
      // Try to resolve the user account to get its name; if that fails, fall back to a generic message.
      UserAccount userAccount = UserManager.getRecoveryEnabledInstance().getUserAccount(userIDs.stream().findFirst().get());
      if (userAccount == null) {
        sharing.append(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.sharing.users", 1));
      } else {
        sharing.append(userAccount.getDisplayName());
      }
    } else if (userIDs.size() > 1) {
      sharing.append(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.sharing.users", userIDs.size()));
    }

    if (!groupIDs.isEmpty()) {
      // The separator is only needed when a user part was written. Example: three users and two
      // groups give the users label with 3, then ", ", then the groups label with 2.
      if (!sharing.isEmpty()) {
        sharing.append(", ");
      }
      if (groupIDs.size() == 1) {
        // Try to resolve the user group to get its name; if that fails, fall back to a generic message.
        UserGroupInfo group = UserGroupManager.getRecoveryEnabledInstance().getGroup(groupIDs.stream().findFirst().get());
        if (group == null) {
          sharing.append(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.sharing.groups", 1));
        } else {
          sharing.append(group.getDisplayName());
        }
      } else if (groupIDs.size() > 1) {
        sharing.append(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.sharing.groups", groupIDs.size()));
      }
    }
    return sharing.toString();
  }

  @Override
  public String getMethodName() {
    return "adhoc.configuration.templates.get";
  }

  @Override
  public short getMethodType() {
    return 1;
  }
}
