package com.inet.report.plugins.datasources.server.data.permissions;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupTreeUtils;
import com.inet.usersandgroups.api.groups.UserGroupTreeUtils.DescendantGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.values.MemberChild;
import com.inet.usersandgroups.api.ui.fields.values.MemberEntry;
import com.inet.usersandgroups.api.ui.fields.values.MemberParent;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Helper methods for the permission part of datasource configurations
 *
 */
public class PermissionUtils {

    /**
     * Transforms the given user and group GUIDs into {@link MemberEntry} objects
     *
     * @param allowedGroupsMap the allowed user and group GUIDs by {@link Type}
     * @return the member entries of the existing users and active groups
     */
    public static List<MemberEntry> toMemberEntries(Map<Type, Set<GUID>> allowedGroupsMap) {
        // Users without an account and groups that are missing or inactive are skipped, so the
        // result may be shorter than the input.
        final List<MemberEntry> entries = new ArrayList<>();
        Set<GUID> allowedUsers = allowedGroupsMap.get(Type.user);
        Set<GUID> allowedGroups = allowedGroupsMap.get(Type.group);

        if (allowedUsers != null) {
            final UserManager kit = UserManager.getInstance();

            for (GUID user : allowedUsers) {
                final UserAccount userAccount = kit.getUserAccount(user);
                if(userAccount == null) {
                    continue;
                }

                final MemberEntry entry = MemberEntry.ofGuid(user, Type.user, userAccount.getAccountType().name(), userAccount.getDisplayName());
                entries.add(entry);

            }
        }
        if (allowedGroups != null) {
            final UserGroupManager kit = UserGroupManager.getInstance();
            // All groups are loaded once and reused in the loop to find the descendants of each
            // allowed group.
            final Set<UserGroupInfo> allGroups = kit.getAllGroups();
            for (GUID group : allowedGroups) {
                final UserGroupInfo userGroupInfo = kit.getGroup(group);
                if (userGroupInfo == null || !userGroupInfo.isActive()) {
                    continue; // deleted/inactive group, don't send to UI
                }

                final MemberEntry entry = MemberEntry.ofGuid(group, Type.group, userGroupInfo.getType().getName(), userGroupInfo.getDisplayName());


                // Parent & child nodes in order to display group tree in UI
                final DescendantGroups descendantGroups = UserGroupTreeUtils.findDescendantGroups(userGroupInfo, allGroups);
                final ArrayList<MemberChild> children = new ArrayList<>();
                // The raw cast is needed because getDescendantGroups is used here as a list of
                // UserGroupInfo.
                for (UserGroupInfo child : (List<UserGroupInfo>) (List) descendantGroups.getDescendantGroups()) {
                    children.add(new MemberChild(child.getID(), child.getDisplayName()));
                }
                entry.setChildren(children);


                final ArrayList<MemberParent> parents = new ArrayList<>();
                // walk up to the root group
                UserGroupInfo parent = userGroupInfo;
                // Parents are listed from the direct parent up to the root. A parent lookup that
                // returns null would fail on the next call.
                while (parent.hasParent()) {
                    parent = kit.getGroup(parent.getParentID());
                    parents.add(new MemberParent(parent.getID(), parent.getDisplayName()));
                }
                entry.setParents(parents);

                entries.add(entry);


            }
        }
        return entries;
    }

    /**
     * Takes the permission json from the UI and transforms it into a set of GUIDs
     *
     * @param rawUserAccounts the JSON set of member entries
     * @return the GUIDs of the member entries
     */
    public static Set<GUID> parseGuids(String rawUserAccounts) {
        // The JSON must be an array of member entries. Duplicate GUIDs collapse into one element,
        // and an empty array gives an empty set.
        return ((HashSet<MemberEntry>) new Json().fromJson(rawUserAccounts, new JsonParameterizedType(HashSet.class, MemberEntry.class)))
                .stream()
                .map(p -> p.getGuid())
                .collect(Collectors.toSet());
    }


}
