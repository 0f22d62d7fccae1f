/*
 * Defines the user and group event types and writes each as an entry to the shared event log
 * registered under "usersandgroups". The log method fills a Properties map with the target id and
 * type-specific values taken from extraParams, builds a localized message, and stores both with
 * the id and display name. Group and user ids in extraParams are swapped for display names before
 * the message is built. A group-member event also writes a matching user-side entry through a
 * nested log call.
 */
package com.inet.usersandgroups;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.logging.EventLog;
import com.inet.logging.LogManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Locale;
import java.util.Properties;

/**
 * The used event log types.
 *
 */
public enum UsersAndGroupsEventLog {
    UserCreated, UserDeleted, UserDeactivated, UserReactivated, UserPermissionsAdded, UserPermissionsRemoved, UserLoginAdded, UserLoginRemoved, UserDataChanged, UserDataTakeOut, UserGroupAdded, UserGroupRemoved, UserLocked, UserUnlocked, UserBlockingNoticeSet, UserBlockingNoticeRemoved, GroupCreated, GroupDeactivated, GroupDeleted, GroupMemberAdded, GroupMemberRemoved, GroupPermissionsAdded, GroupPermissionsRemoved, GroupDataChanged, DataRestoredFromBackup;

    /**
     * Registered once when the enum class loads; every constant writes to this one log.
     */
    private static final EventLog<UsersAndGroupsEventLog> eventLog = EventLog.register("usersandgroups");

    /**
     * Add an entry to the {@link EventLog} based on this object and additional parameters.
     *
     * @param id the id of the target
     * @param displayname the display name of the target
     * @param extraParams additional parameters used by the specific entry types
     */
    public void log(GUID id, String displayname, Object... extraParams) {
        Properties properties = new Properties();
        // A null id leaves out the "id" property, but the id is still passed on to the event log
        // below.
        final String guidStr = id == null ? null : id.toString();
        if (guidStr != null) {
            properties.setProperty("id", guidStr);
        }
        switch (this) {
            case UserGroupAdded:
            case UserGroupRemoved:
                // The property keeps the raw group id; only the message argument is replaced with
                // the group's display name.
                properties.setProperty("group", extraParams[0].toString());
                try {
                    // If the id cannot be parsed or the lookup throws, the error goes to the
                    // config logger and the message keeps the raw id. extraParams[0] is written in
                    // place, so an array passed in by the caller is changed.
                    GUID groupID = GUID.valueOf(extraParams[0].toString());
                    UserGroupInfo group = UserGroupManager.getRecoveryEnabledInstance().getGroup(groupID);
                    // replace the group ID with the group name for the message
                    extraParams[0] = (null != group)
                            ? group.getDisplayName()
                            : groupID.toString();
                } catch (Throwable e) {
                    LogManager.getConfigLogger().error(e);
                }
                break;
            case GroupMemberAdded:
            case GroupMemberRemoved:
                properties.setProperty("account", extraParams[0].toString());
                // After the user name is resolved, a UserGroupAdded or UserGroupRemoved entry is
                // written for the member with this group's id as its extra parameter, so the event
                // appears on both the group and the user side.
                try {
                    GUID userID = GUID.valueOf(extraParams[0].toString());
                    UserAccount user = UserManager.getRecoveryEnabledInstance().getUserAccount(userID);
                    // replace the user ID with the user name for the message
                    extraParams[0] = (null != user)
                            ? user.getDisplayName()
                            : userID.toString();
                    (this == GroupMemberAdded ? UserGroupAdded : UserGroupRemoved).log(userID, (String)extraParams[0], guidStr);
                } catch (Throwable e) {
                    LogManager.getConfigLogger().error(e);
                }
                break;
            case GroupCreated:
            case GroupDeactivated:
            case GroupDeleted:
                // Group lifecycle events need at least two extra parameters: name first, then
                // type.
                properties.setProperty("name", extraParams[0].toString());
                properties.setProperty("type", extraParams[1].toString());
                break;
            case UserLoginAdded:
            case UserLoginRemoved:
                properties.setProperty("login", extraParams[0].toString());
                break;
            case UserDataChanged:
            case GroupDataChanged:
                properties.setProperty("field", extraParams[0].toString());
                break;
            case UserPermissionsAdded:
            case UserPermissionsRemoved:
            case GroupPermissionsAdded:
            case GroupPermissionsRemoved:
                properties.setProperty("permissions", extraParams[0].toString());
                break;
            default:
                break;
        }
        Object[] additional;
        // The extra parameters are shifted right by one so that message argument 0 is the target.
        // For example, UserLoginAdded with displayname "Ann" and extraParams ["login1"] gives
        // ["Ann", "login1"].
        if (extraParams == null || extraParams.length == 0) {
            additional = new Object[1];
        } else {
            additional = new Object[extraParams.length + 1];
            System.arraycopy(extraParams, 0, additional, 1, extraParams.length);
        }
        // Without a display name, the GUID itself becomes the first message argument.
        additional[0] = displayname == null ? id : displayname;
        // The message key is "eventlog." plus the constant name, for example
        // "eventlog.UserCreated", resolved in the JVM default locale rather than a client locale.
        String message = UsersAndGroups.MSG.getMsg(Locale.getDefault(), "eventlog." + name(), additional);
        // The collected properties are stored as a JSON string next to the message.
        String propertiesData = new Json().toJson(properties);
        eventLog.log(this, message, propertiesData, id, displayname);
    }
}
