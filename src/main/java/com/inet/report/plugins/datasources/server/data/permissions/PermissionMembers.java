package com.inet.report.plugins.datasources.server.data.permissions;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupTreeUtils;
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
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Helper class for building and parsing permission members.
 */
public class PermissionMembers {

  /**
   * Builds a list of {@link MemberEntry} objects from the given user and group guids, including the child and parent groups of each group.
   * Skips users that do not exist and groups that do not exist or are inactive.
   *
   * @param ownerGuids guids of users and groups, by type
   * @return list of member entries
   */
  public static List<MemberEntry> buildMemberEntries(Map<Type, Set<GUID>> ownerGuids) {
    List<MemberEntry> memberEntries = new ArrayList<>();

    // A missing key gives null, so either kind may be absent from the map; an empty map yields an
    // empty list.
    Set<GUID> ownerUserGuids = ownerGuids.get(Type.user);
    Set<GUID> ownerGroupGuids = ownerGuids.get(Type.group);
    if (ownerUserGuids != null) {
      UserManager userManager = UserManager.getInstance();
      for (GUID userGuid : ownerUserGuids) {

        UserAccount userAccount = userManager.getUserAccount(userGuid);
        // Unknown user guids are dropped silently, so the result can be shorter than the input.
        if (userAccount == null) {
          continue;
        }

        memberEntries.add(MemberEntry.ofGuid(userGuid, Type.user, userAccount.getAccountType().name(),
                                             userAccount.getDisplayName()));
      }
    }

    if (ownerGroupGuids != null) {
      UserGroupManager userGroupManager = UserGroupManager.getInstance();
      // Fetched once outside the loop, so every group's descendant search works from the same
      // snapshot.
      Set<UserGroupInfo> allGroups = userGroupManager.getAllGroups();
      for (GUID groupGuid : ownerGroupGuids) {
        UserGroupInfo group = userGroupManager.getGroup(groupGuid);
        // Inactive groups are skipped just like unknown ones, together with their children and
        // parents.
        if (group == null || !group.isActive()) {
          continue;
        }

        // basic group information
        MemberEntry groupMemberEntry = MemberEntry.ofGuid(groupGuid, Type.group, group.getType().getName(),
                                                          group.getDisplayName());

        // child groups
        UserGroupTreeUtils.DescendantGroups descendantGroups = UserGroupTreeUtils.findDescendantGroups(group, allGroups);
        // Each descendant, direct or deeper, becomes one flat child entry; tree depth is not kept.
        List<UserGroupInfo> descendantGroupsList = descendantGroups.getDescendantGroups();
        ArrayList<MemberChild> childGroups = new ArrayList<>();
        for (UserGroupInfo childGroup : descendantGroupsList) {
          MemberChild childGroupItem = new MemberChild(childGroup.getID(), childGroup.getDisplayName());
          childGroups.add(childGroupItem);
        }
        groupMemberEntry.setChildren(childGroups);

        // parent groups
        ArrayList<MemberParent> parentGroups = new ArrayList<>();
        UserGroupInfo parentGroup = group;
        // Walks up one level per step, so parents are listed nearest first and the root comes
        // last. If getGroup returns null for a parent id, the next hasParent call throws a
        // NullPointerException.
        while (parentGroup.hasParent()) {
          parentGroup = userGroupManager.getGroup(parentGroup.getParentID());

          MemberParent parentGroupItem = new MemberParent(parentGroup.getID(), parentGroup.getDisplayName());
          parentGroups.add(parentGroupItem);
        }
        groupMemberEntry.setParents(parentGroups);

        memberEntries.add(groupMemberEntry);
      }

    }
    return memberEntries;
  }

  /**
   * Parses the given json string into a set of guids.
   * Deserializes the json string into a set of {@link MemberEntry} objects and returns the guids of the member entries.
   *
   * @param jsonString json string representing a set of member entries
   * @return set of guids
   */
  public static Set<GUID> parseMemberGuids(String jsonString) {
    // The result is typed as a HashSet, so duplicate entries collapse and the order of the input
    // is lost.
    Set<MemberEntry> memberEntries = new Json().fromJson(jsonString, new JsonParameterizedType(HashSet.class, MemberEntry.class));
    // Null input from the parser (for example the json literal null) fails here with a
    // NullPointerException. Entries that share a guid give a single guid.
    return Objects.requireNonNull(memberEntries).stream().map(MemberEntry::getGuid).collect(Collectors.toSet());
  }

}
