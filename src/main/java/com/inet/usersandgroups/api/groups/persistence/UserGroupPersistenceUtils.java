package com.inet.usersandgroups.api.groups.persistence;

import com.inet.error.PersistenceException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MemberToTypeCardinality;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupMembership;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Class with utility methods that are related to persistence layer of user groups
 *
 */
public class UserGroupPersistenceUtils {

  /**
   * Compares values from the currently persisted data with the updated data. Answer <code>true</code> is returned
   * if a value of at least one field differs. If no differences are found only <code>false</code> is returned
   *
   * @param persistedData the field keys with the values from the currently persisted data.
   * @param updatedData the field keys with the updated values
   * 
   * @return true if at least one value differs. If no differences are found false is returned.
   */
  public static boolean hasDifferencesBetweenValues(Map<String, String> persistedData, Map<String, String> updatedData) {
    // Only keys of updatedData are compared, so a key that exists only in persistedData is never
    // reported as a difference.
    for (String key : updatedData.keySet()) {
      // Objects.equals treats two nulls as equal and a null against a value as different, so a key
      // missing from persistedData differs unless its updated value is also null.
      if (!Objects.equals(persistedData.get(key), updatedData.get(key))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Creates a {@link MutableUserGroupData} object with default values for missing fields.
   * <p>
   * The method iterates through the provided list in order to convert every field from string to object value.
   *
   * @param groupID the ID of the user group for which the data is created
   * @param fieldsToInclude the definitions of defined fields.
   * @param actualData the actual persisted data of the current group
   * @return a filled {@link MutableUserGroupData} object
   */
  public static MutableUserGroupData convertToMutableUserGroupData( //
                                                                   GUID groupID, //
                                                                   List<UserGroupField<Object>> fieldsToInclude, //
                                                                   HashMap<String, String> actualData) {
    Map<UserGroupField<Object>, Object> values = new HashMap<>();
    for (UserGroupField<Object> field : fieldsToInclude) {
      String fieldKey = field.getKey();
      // Fields without a persisted value are left out of the map, so createAndFillWithValidValues
      // supplies their values.
      if (actualData.containsKey(fieldKey)) {
        String jsonValue = actualData.get(fieldKey);
        Json json = new Json();
        // A value that cannot be deserialized is logged and skipped, so one bad field does not
        // stop the whole group from loading.
        try {
          Object fieldValue = json.fromJson(jsonValue, field.getGenericType());
          values.put(field, fieldValue);
        } catch (JsonException e) {
          String message = "Could not deserialize value of field \"%s\" defined for group with ID \"%s\". Default value will be used instead.";
          message = String.format(message, fieldKey, groupID);
          UsersAndGroups.LOGGER.warn(message);
          UsersAndGroups.LOGGER.warn(e);
        }
      }
    }
    return MutableUserGroupData.createAndFillWithValidValues(groupID, fieldsToInclude, values);
  }

  /**
   * Converts the provided keys of permission grants to permission objects.
   * <p>
   * The permission keys are used to get the permission grants of a user group. In this method, the permission objects
   * for these keys are created.
   *
   * @param permissionKeys the keys of permissions
   * @return the created permission objects
   */
  public static Set<Permission> convertKeysToPermissions(Set<String> permissionKeys) {
    Set<Permission> permissions = new HashSet<>();
    for (String permissionKey : permissionKeys) {
      // Unknown keys are not rejected; valueOfExistingOrCreate is used so every stored key yields
      // a Permission.
      Permission permission = Permission.valueOfExistingOrCreate(permissionKey);
      permissions.add(permission);
    }
    return permissions;
  }

  /**
   * Converts the maps of user account IDs with membership type keys to a complete {@link UserGroupMembership} object.
   * <p>
   * Mainly, the maps of user account IDs with membership type keys are used to get the member IDs of a user group. In
   * this method, the map of user account IDs with membership type keys is used to create a complete
   * {@link UserGroupMembership} object. Furthermore, it is validated that the provided map of user account IDs with
   * membership type keys is valid (see {@link UserGroupMembership#validate()}).
   *
   * @param groupID the ID of the user group for which the membership data is created
   * @param groupTypeDef the definition of the group type for which the membership data is created
   * @param membersMap the map of user account IDs and membership type keys
   * @return the created {@link UserGroupMembership} object
   * @throws PersistenceException if the provided map does not contain valid membership data
   */
  public static UserGroupMembership convertToUserGroupMembershipOrThrowIfInvalid( //
                                                                                  GUID groupID,//
                                                                                  GroupTypeDef groupTypeDef,//
                                                                                  Map<GUID, Set<String>> membersMap) {

    // Unknown type keys are dropped here with an error log instead of failing, so only the
    // cardinality check below can reject the data.
    Map<GUID, Set<MembershipType>> memberMap = resolveMembershipTypes(groupID, groupTypeDef, membersMap);
    UserGroupMembership membership = new UserGroupMembership( //
                                                             groupTypeDef.getMembershipTypes(), //
                                                             groupTypeDef.getMemberToTypeCardinality(), //
                                                             memberMap);
    Optional<String> error = membership.validate();
    if (error.isPresent()) {
      // The validation message is wrapped in an IllegalStateException so the PersistenceException
      // carries it as its cause.
      Exception ex = new IllegalStateException(error.get());
      throw new PersistenceException(ex);
    }

    return membership;
  }

  /**
   * Resolves the {@link MembershipType} objects of type key that are assigned to a member.
   *
   * @param groupID the ID of the user group for which the membership data has to be resolved
   * @param typeDef the definition of the group type for which the membership data has to be resolved
   * @param membersVsTypeKeys the map of members and type keys that have to be resolved
   * @return the resolve members map with the matching membership type
   */
  private static Map<GUID, Set<MembershipType>> resolveMembershipTypes(GUID groupID, //
                                                                       GroupTypeDef typeDef,//
                                                                       Map<GUID, Set<String>> membersVsTypeKeys) {

    Map<GUID, Set<MembershipType>> result = new HashMap<>();

    Map<String, MembershipType> knownTypes;
    // Collectors.toMap throws IllegalStateException if two membership types share a key.
    knownTypes = typeDef.getMembershipTypes().stream() //
                        .collect(Collectors.toMap(MembershipType::getKey, Function.identity()));

    for (GUID memberId : membersVsTypeKeys.keySet()) {

      Set<String> keysOfMembershipTypes = membersVsTypeKeys.get(memberId);
      // A member with no type keys is kept with an immutable empty set; whether that is allowed is
      // left to UserGroupMembership.validate.
      if (keysOfMembershipTypes.isEmpty()) {
        result.put(memberId, Collections.emptySet());
      } else {
        Set<MembershipType> resolvedMembershipTypes = new HashSet<>();

        for (String keyOfMembershipType : keysOfMembershipTypes) {
          // Stored keys are lower-cased before lookup, so this only matches membership types whose
          // keys are lower case.
          String correctlyCasedKey = keyOfMembershipType.toLowerCase();
          MembershipType type = knownTypes.get(correctlyCasedKey);
          if (type == null) {
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("Found that invalid membership type is assigned to group member: ");
            logMessage.append("UserAccountID=\"").append(memberId).append("\", ");
            logMessage.append("GroupID=\"").append(groupID).append("\", ");
            logMessage.append("KeyOfInvalidMembershipType=\"").append(correctlyCasedKey).append("\", ");
            logMessage.append("KeysOfValidMembershipTypes=\"").append(knownTypes.keySet()).append("\"");
            UsersAndGroups.LOGGER.error(logMessage.toString());
          } else {
            resolvedMembershipTypes.add(type);
          }
        }
        // If every key of a member was unknown, the member is still put with an empty set.
        result.put(memberId, resolvedMembershipTypes);
      }
    }
    return result;
  }

  /**
   * Updates the provided members map with the provided members that have to be added, removed or updated.
   * <p>
   * The provided members map is the current members. The keys of the map are user account IDs and the values are
   * matching membership types per user account ID. The provided members to add are the members that have to be added
   * with the provided matching membership types. If the provided member to add is already a member and the current
   * membership types are different than the provided membership types, new membership types are added. If the provided
   * member is already a member and the same or more membership types are provided in the provided members map to this
   * member, the member remains the same. The provided members to remove are the members that have to be removed with
   * their assigned membership types. If the set of assigned membership types of a provided members is empty (i.e.
   * {@link Set#isEmpty()} returns <code>true</code>), the user is removed from the provided members map. If not, all
   * assigned membership types that are provided for the member of the provided member to remove are removed from the
   * user account ID of the matching member in the provided members map. If no membership type would remain for a member
   * any more and the group type demands more than 0 membership types per member, then the member should be removed
   * completely from the provided members map. At the end of the method it is tested that every edited member that
   * remains in the provided members map has an acceptable number of membership types.
   *
   * @param groupID the ID of the user group for which the provided members map should be updated
   * @param membersMap the map of user account IDs with a set of matching membership type keys
   * @param membersToAdd the map of user account IDs with a set of matching membership types which should be added to
   *          the provided members map or the assigned membership types which are already added.
   * @param membersToRemove the map of user account IDs with a set of matching membership types which should be removed
   *          to the provided members map
   * @param cardinality the definition which makes it possible to validate the provided members map
   * @throws IllegalArgumentException if the membership data that includes the provided members map and the provided
   *           members to add or the provided members to remove is not valid
   */
  public static void updateMembersMapAndThrowIfInvalid( //
                                                        GUID groupID, //
                                                        Map<GUID, Set<String>> membersMap, //
                                                        Map<GUID, Set<MembershipType>> membersToAdd, //
                                                        Map<GUID, Set<MembershipType>> membersToRemove, //
                                                        MemberToTypeCardinality cardinality) {
    // Adding runs before removing, so a type that appears in both maps for the same member ends up
    // removed.
    addMembershipTypes(membersMap, membersToAdd);
    // If zero types are not acceptable, a member left with no types is dropped instead of failing
    // the cardinality check below.
    boolean removeUserCompletely = !cardinality.isAcceptableNumberOfTypes(0);
    removeMembershipTypes(membersMap, membersToRemove, removeUserCompletely);
    // Only members touched by this update are checked; existing invalid members that were not
    // edited pass unchecked.
    Set<GUID> allEditedUserIDs = new HashSet<>(membersToAdd.keySet());
    allEditedUserIDs.addAll(membersToRemove.keySet());
    for (GUID userID : allEditedUserIDs) {
      Set<String> membershipTypes = membersMap.get(userID);
      // A member no longer in the map has been removed and is therefore not counted against the
      // cardinality.
      if ( // report error if user is still member
      membershipTypes != null && //
            // but check if updated set of membership types has an invalid size
            !cardinality.isAcceptableNumberOfTypes(membershipTypes.size())) {
        String messageTemplate = "membership data of group with ID %s can not be edited "
            + "because number of membership types assigned to member with ID %s would be incorrect";
        String message = String.format(messageTemplate, groupID, userID);
        // membersMap has already been changed when this throws; the caller gets no rollback.
        throw new IllegalArgumentException(message);
      }
    }
  }

  /**
   * Adds the provided membership types to to the provided members map.
   * <p>
   * The provided members map is the current members. The keys of the map are user account IDs and the values are
   * matching membership types per user account ID. The provided members to add are the members that have to be added
   * with the provided matching membership types. If the provided member to add is already a member and the current
   * membership types are different than the provided membership types, new membership types are added. If the provided
   * member is already a member and the same or more membership types are provided in the provided members map to this
   * member, the member remains the same.
   *
   * @param membersMap the map of user account IDs with a set of matching membership type keys
   * @param membersToAdd the map of user account IDs with a set of matching membership types which should be added to the
   *          provided members map
   */
  private static void addMembershipTypes( //
                                          Map<GUID, Set<String>> membersMap, //
                                          Map<GUID, Set<MembershipType>> membersToAdd) {
    for (GUID memberId : membersToAdd.keySet()) {
      if (!membersMap.containsKey(memberId)) {
        // The new set must be mutable because types are added to it right after.
        membersMap.put(memberId, new HashSet<>());
      }
      Set<String> currentMembershipTypes = membersMap.get(memberId);
      Set<MembershipType> addedMembershipTypes = membersToAdd.get(memberId);
      // Only type keys are stored, so a type already present is not added twice.
      addedMembershipTypes.forEach(t -> currentMembershipTypes.add(t.getKey()));
    }
  }

  /**
   * Removes the membership types that are assigned to a member from the provided members map.
   * <p>
   * The provided members map is the current members. The keys of the map are user account IDs and the values are
   * matching membership types per user account ID. The provided members to remove are the members that have to be
   * removed with their assigned membership types. If the set of assigned membership types of a provided members is empty
   * (i.e. {@link Set#isEmpty()} returns <code>true</code>), the user is removed from the provided members map. If not,
   * all assigned membership types that are provided for the member of the provided member to remove are removed from the
   * user account ID of the matching member in the provided members map. If no membership type would remain for a member
   * any more and the group type demands more than 0 membership types per member, then the member is removed completely
   * from the provided members map.
   *
   * @param membersMap the map of user account IDs with a set of matching membership type keys
   * @param membersToRemove the map of user account IDs with a set of matching membership types which should be removed
   *          to the provided members map
   * @param removeUserCompletely <code>true</code> if a user should be removed completely from provided members map if
   *          there are no matching assigned membership types. <code>false</code> if an empty set of matching membership
   *          types per user should keep the user as member in the provided members map.
   */
  private static void removeMembershipTypes( //
                                             Map<GUID, Set<String>> membersMap, //
                                             Map<GUID, Set<MembershipType>> membersToRemove, //
                                             boolean removeUserCompletely) {
    for (GUID memberId : membersToRemove.keySet()) {
      // Removing a member that is not in the map is ignored silently.
      if (!membersMap.containsKey(memberId)) {
        continue;
      }
      Set<MembershipType> addedMembershipTypes = membersToRemove.get(memberId);
      // An empty set of types to remove means "remove the member entirely", not "remove nothing".
      if (addedMembershipTypes.isEmpty()) {
        membersMap.remove(memberId);
      } else {
        Set<String> currentMembershipTypes = membersMap.get(memberId);
        // The set in membersMap is changed in place, so it must be mutable.
        addedMembershipTypes.forEach(t -> currentMembershipTypes.remove(t.getKey()));
        if (removeUserCompletely && currentMembershipTypes.isEmpty()) {
          // remove member completely, because no membership types are left for this member and the group type does not accept 0 types
          membersMap.remove(memberId);
        }
      }
    }
  }

}
