package com.inet.usersandgroups.api.groups.search;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Field;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.groups.search.SearchTagGroupName;
import com.inet.usersandgroups.groups.search.SearchTagGroupPermissions;
import com.inet.usersandgroups.groups.search.SearchTagGroupType;
import com.inet.usersandgroups.groups.search.SearchTagMemberId;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * Search data cache for {@link UserGroupInfo}
 *
 */
@InternalApi
public class UserGroupSearchDataCache extends AbstractSearchDataCache<GUID> {

  private Map<GUID, UserGroupInfo> groupInfoCache;

  private List<UserGroupField<Object>> searchableFields;

  private List<SearchTag> searchTags;

  public UserGroupSearchDataCache( //
                                   Map<GUID, UserGroupInfo> groupInfoCache, //
                                   List<UserGroupField<Object>> userGroupFields) {
    super();
    if (groupInfoCache == null) {
      throw new IllegalArgumentException("groupInfoCache must not be null");
    }
    if (userGroupFields == null) {
      throw new IllegalArgumentException("list of fields must not be null");
    }
    this.groupInfoCache = groupInfoCache;
    // Only fields that have a search tag are indexed; the others are left out of both the tags and
    // toMap.
    Stream<UserGroupField<Object>> fields = userGroupFields.stream();
    Predicate<UserGroupField<Object>> filter = f -> f.getSearchTag() != null;
    List<UserGroupField<Object>> searchableFields = fields.filter(filter).collect(Collectors.toList());
    // Both lists are wrapped as unmodifiable so getSearchTags callers cannot change the indexed
    // set.
    this.searchableFields = Collections.unmodifiableList(searchableFields);
    List<SearchTag> searchTags = searchableFields.stream().map(Field::getSearchTag).collect(Collectors.toList());
    // The four built-in tags are added after the field tags; their keys match those written by
    // toMap.
    searchTags.add(new SearchTagGroupName());
    searchTags.add(new SearchTagGroupType());
    searchTags.add(new SearchTagMemberId());
    searchTags.add(new SearchTagGroupPermissions());
    this.searchTags = Collections.unmodifiableList(searchTags);
  }

  List<SearchTag> getSearchTags() {
    return this.searchTags;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, Object> getCacheEntry(@Nonnull GUID groupID) {
    UserGroupInfo userGroupInfo = groupInfoCache.get(groupID);
    if (userGroupInfo == null) {
      return null;
    }
    return toMap(userGroupInfo);
  }

  /**
   * Search for multiple search data cache entries that can be found based on the provided IDs in the provided list by
   * using {@link #getCacheEntry(GUID)}
   * 
   * @param groupIDs the IDs use for searching for cache entries
   * @param limit the maximum number of returned search data cache entries. If the number of search data
   *          cache entries with the provided IDs is higher than the maximum, then the maximum number of provided search
   *          data cache entries is contained in the returned map
   * @return map with provided IDs (if a search data cache entry can be found for an ID) and the matching key-value pairs
   * @see #getCacheEntry(GUID)
   */
  public Map<GUID, Map<String, Object>> getCacheEntries(@Nonnull List<GUID> groupIDs, int limit) {
    Map<GUID, Map<String, Object>> result = new HashMap<>();
    for (GUID key : groupIDs) {
      // The limit is checked before each lookup, so a limit of 0 returns an empty map and IDs
      // without a group do not count.
      if (result.size() == limit) {
        return result;
      }
      UserGroupInfo userGroupInfo = groupInfoCache.get(key);
      if (userGroupInfo != null) {
        // The result is a HashMap, so the order of groupIDs is not kept.
        result.put(userGroupInfo.getID(), toMap(userGroupInfo));
      }
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Iterator<GUID> iterator() {
    // Inactive groups are left out of indexing, although getCacheEntry still returns them.
    return groupInfoCache.keySet().stream().filter(key -> groupInfoCache.get(key).isActive()).iterator();
  }

  /**
   * Notifies this search data cache that a new {@link UserGroupInfo} was created and notifies all
   * {@link SearchDataCacheChangeListener}
   * 
   * @param groupInfo the user group information that was created
   */
  public void groupCreated(UserGroupInfo groupInfo) {
    GUID key = groupInfo.getID();
    Map<String, Object> entry = toMap(groupInfo);
    for (SearchDataCacheChangeListener listener : getListeners()) {
      listener.entryAdded(key, entry);
    }
  }

  /**
   * Notifies this search data cache that a {@link UserGroupInfo} was deleted and notifies all
   * {@link SearchDataCacheChangeListener}
   * 
   * @param groupInfo the user group information that was deleted
   */
  public void groupDeleted(UserGroupInfo groupInfo) {
    GUID key = groupInfo.getID();
    Map<String, Object> entry = toMap(groupInfo);
    for (SearchDataCacheChangeListener listener : getListeners()) {
      listener.entryRemoved(key, entry);
    }
  }

  /**
   * Notifies this search data cache that a {@link UserGroupInfo} was updated and notifies all
   * {@link SearchDataCacheChangeListener}
   * 
   * @param oldGroupInfo the user group information before the update
   * @param newGroupInfo the user group information after the update
   */
  public void groupUpdated(UserGroupInfo oldGroupInfo, UserGroupInfo newGroupInfo) {
    GUID key = oldGroupInfo.getID();
    Map<String, Object> oldEntry = toMap(oldGroupInfo);
    Map<String, Object> newEntry = toMap(newGroupInfo);
    for (SearchDataCacheChangeListener listener : getListeners()) {
      listener.entryChanged(key, oldEntry, newEntry);
    }
  }

  /**
   * Converts a {@link UserGroupInfo} to a map with values that can be used in the index
   */
  protected Map<String, Object> toMap(UserGroupInfo groupInfo) {
    Map<String, Object> entry = new HashMap<>();
    // The group ID, not its name, is indexed under "groupname"; the tag turns it into a display
    // value.
    entry.put("groupname", groupInfo.getID().toString());
    entry.put("grouptype", groupInfo.getType().getName());
    entry.put("memberid", groupInfo.getMemberIDs());
    Set<Permission> permission;
    // The admin group is indexed with every permission, whatever permissions are stored for it.
    if (UsersAndGroups.GROUPID_ADMIN.equals(groupInfo.getID())) {
      permission = new HashSet<>(Arrays.asList(Permission.values()));
    } else {
      // Inactive permissions are included, but permissions whose ancestors are not granted are
      // filtered out.
      permission = Permission.filterOutPermissionsWithoutGrantedAncestorPermissions(groupInfo.getPermissionsIncludingInactive());
    }
    entry.put("permissions", permission);
    for (UserGroupField<Object> field : searchableFields) {
      Object value = groupInfo.getValue(field);
      entry.put(field.getKey(), value);
    }
    return entry;
  }

  /**
   * Indexes all {@link Permission}s for the group {@link UsersAndGroups#GROUPID_ADMIN}.
   */
  public void indexAllPermissionsForGroupAdministrators() {
    // An empty old entry with only "permissions" in the new entry makes listeners update that
    // single field for the admin group.
    Map<String, Object> oldEntry = Collections.emptyMap();
    Map<String, Object> newEntry = Collections.singletonMap("permissions",
                                                           new HashSet<>(Arrays.asList(Permission.values())));
    for (SearchDataCacheChangeListener listener : getListeners()) {
      listener.entryChanged(UsersAndGroups.GROUPID_ADMIN, oldEntry, newEntry);
    }
  }
}
