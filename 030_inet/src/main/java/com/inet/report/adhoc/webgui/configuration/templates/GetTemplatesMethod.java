/*
 * Lists every stored template for the configuration page. After the configuration permission
 * check, invoke walks all template ids in the store and turns each loadable template into a
 * TemplatePreview. Each preview holds the display name, description, an editable flag (the
 * template is not read-only) and a sharing text built by describeSharing. The previews are sorted
 * before they are returned.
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
import com.inet.report.adhoc.server.dataview.template.TemplateStore;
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

public class GetTemplatesMethod extends ServiceMethod<Void, GetTemplatesResponse> {

    /**
     * Return all templates with their display name, description, sharing information and whether they are editable.
     *
     * @param req the (original) HTTP request, not expected to be used
     * @param res the (original) HTTP response, not expected to be used
     * @param request the method parameter
     * @return the method result
     * @throws IOException if something goes wrong
     */
    @Override
    public GetTemplatesResponse invoke(@Nonnull HttpServletRequest req, @Nonnull HttpServletResponse res, Void request) throws IOException {
        if (!SystemPermissionChecker.checkAccess(Permission.CONFIGURATION)) {
            throw new AccessForbiddenException(Permission.CONFIGURATION);
        }

        final List<TemplatePreview> previews = new ArrayList<>();

        TemplateStore templateStore = TemplateStore.getInstance();

        for (GUID guid : templateStore.getTemplateIds()) {
            TemplateDataViewDefaults defaults = templateStore.getTemplate(guid);
            // Ids whose template can no longer be loaded are skipped, so the result can be shorter
            // than the id set.
            if (defaults != null) {
                String displayName = defaults.getDisplayName();
                String description = defaults.getDescription();
                boolean isEditable = !templateStore.isReadOnly(guid);
                String accessInformation = describeSharing(defaults);

                previews.add(new TemplatePreview(guid, displayName, description, accessInformation, isEditable));
            }
        }

        // editable templates first, then by display name and id
        previews.sort((a, b) -> {
            // Editable previews come first, then case-insensitive display name order, with ties
            // broken by the id string. For example, editable "beta", read-only "Alpha" and
            // editable "alpha" sort as alpha, beta, Alpha.
            if (a.isEditable() != b.isEditable()) {
                return a.isEditable() ? -1 : 1;
            }

            int compare = String.CASE_INSENSITIVE_ORDER.compare(a.getDisplayName(), b.getDisplayName());

            if (compare != 0) {
                return compare;
            } else {
                // Comparing ids on a name tie makes the order the same on every call for the same
                // templates.
                return String.CASE_INSENSITIVE_ORDER.compare(a.getId().toString(), b.getId().toString());
            }
        });

        return new GetTemplatesResponse(previews);
    }

    /**
     * Produces the localized sharing label. An empty access list yields the private text, and a
     * list with no users and only the all-users group yields the public text. Any other list
     * yields a user part followed by a group part, joined with a comma. A single entry is shown by
     * its display name, and several are shown as a count; for example, three users and the group
     * Sales give the three-users text, then ", Sales".
     */
    private String describeSharing(TemplateDataViewDefaults defaults) {
        DataViewAccessList accessList = defaults.getAccessList();
        if (accessList.isEmpty()) {
            return AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.sharing.private");
        }
        Set<GUID> userIDs = accessList.getUserIDs();
        Set<GUID> groupIDs = accessList.getGroupIDs();
        // The size check guarantees that findFirst has a value, so get cannot fail here.
        if (userIDs.isEmpty() && (groupIDs.size() == 1) && UsersAndGroups.GROUPID_ALLUSERS.equals(groupIDs.stream().findFirst().get())) {
             return AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.sharing.public");
        }

        StringBuilder builder = new StringBuilder();
        if (userIDs.size() == 1) {
            UserManager userManager = UserManager.getRecoveryEnabledInstance();
            UserAccount userAccount = userManager.getUserAccount(userIDs.stream().findFirst().get());
            // A user id that no longer resolves falls back to the users count text with 1, so the
            // label is never empty for that part.
            if (userAccount == null) {
                builder.append(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.sharing.users", 1));
            } else {
                builder.append(userAccount.getDisplayName());
            }
        } else if (userIDs.size() > 1) {
            builder.append(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.sharing.users", userIDs.size()));
        }

        if (!groupIDs.isEmpty()) {
            // The comma is added only when a user part was written. With groups only, the label
            // starts directly with the group text.
            if (!builder.isEmpty()) {
                builder.append(", ");
            }

            if (groupIDs.size() == 1) {
                UserGroupManager userGroupManager = UserGroupManager.getRecoveryEnabledInstance();
                UserGroupInfo group = userGroupManager.getGroup(groupIDs.stream().findFirst().get());
                // An unresolvable group falls back to the groups count text with 1, just as a
                // missing user does.
                if (group == null) {
                    builder.append(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.sharing.groups", 1));
                } else {
                    builder.append(group.getDisplayName());
                }
            } else if (groupIDs.size() > 1) {
                builder.append(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.sharing.groups", groupIDs.size()));
            }
        }
        return builder.toString();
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
