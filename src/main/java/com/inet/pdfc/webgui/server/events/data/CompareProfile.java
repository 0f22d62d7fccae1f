/*
 * Converts a stored ProfilePersistence into the profile record the client gets, for the current
 * user. convert first builds a localized publishing label from the owner and the publishing
 * targets, as seen by the current user. It then picks a numeric scope code (2 for user, 1 for
 * public, 4 for anything else) together with the editable and global flags. An owner viewing their
 * own public profile is reported with the user code.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.webgui.PDFCWebGuiServerPlugin;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Data for one compare profile
 */
@JsonData
public class CompareProfile {

    /**
     * Numeric code set by convert: 2 for user profiles and for public ones owned by the current
     * user, 1 for other public profiles, 4 for any other scope.
     */
    private int scope;
    private String id;
    private String name;
    private String description;
    private GUID userID;
    private boolean editable;
    private boolean global;
    private String publishingLabel;
    private boolean hasProblems;


    public CompareProfile(int scope, String id, String name, String description, GUID userID, boolean editable, boolean global, String publishingLabel, boolean hasProblems) {
        super();
        this.scope = scope;
        this.id = id;
        this.name = name;
        this.description = description;
        this.userID = userID;
        this.editable = editable;
        this.global = global;
        this.publishingLabel = publishingLabel;
        this.hasProblems = hasProblems;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return true if this profile is a global profile
     */
    public boolean isGlobal() {
        return global;
    }

    /**
     * @return the scope
     */
    public int getScope() {
        return scope;
    }

    /**
     * @return the publishing label
     */
    public String getPublishingLabel() {

        return publishingLabel;
    }

    /**
     * convert configurationProfile persistence to compare profile
     * 
     * @param profile configurationProfile
     * @param isAdmin admin user
     * @param locale locale
     * @return compare profile
     */
    public static CompareProfile convert(ProfilePersistence profile, boolean isAdmin, Locale locale) {

        // Set the "Publish as" label
        String publishingLabel = "";
        var msg = PDFCWebGuiServerPlugin.MSG_SERVER;
        ProfilePersistence.SCOPE scope = profile.getScope();
        boolean isOwner = false;
        // Only public profiles get a label; every other scope keeps the empty string.
        if (scope == ProfilePersistence.SCOPE.PUBLIC) {
            UserManager userManager = UserManager.getInstance();
            GUID ownerID = profile.getOwnerID();
            Set<ComparePersistence.UserOrGroup> publishingTargets = profile.getPublishing();

            // ownerID is dereferenced here, so a public profile must have an owner or this throws.
            if (!ownerID.equals(userManager.getCurrentUserAccountID())) { // Not Owner
                // A non-admin, non-owner sees no label when the profile is shared with at most the
                // all-users group. In every other case, such as sharing with a named group or an
                // admin viewing it, the label names the owner, or uses the unknown-owner text if
                // the account no longer resolves.
                if (publishingTargets.size() <= 1 && publishingTargets.contains(new ComparePersistence.UserOrGroup(Type.group, UsersAndGroups.GROUPID_ALLUSERS)) && !isAdmin) {
                    publishingLabel = "";
                } else {
                    UserAccount userAccount = userManager.getUserAccount(ownerID);
                    String displayName = userAccount != null ? userAccount.getDisplayName() : msg.getMsg("pdfc.published.by.unknown");
                    publishingLabel = msg.getMsg("pdfc.published.by", displayName);
                }

            } else {
                // Owner case: the label describes whom the profile was published to; an empty
                // target set leaves it empty.
                isOwner = true;
                Iterator<ComparePersistence.UserOrGroup> iterator = publishingTargets.iterator();
                if (iterator.hasNext()) {
                    // A single target is named directly, with the deleted-user or deleted-group
                    // text used when the account or group no longer resolves.
                    if (publishingTargets.size() == 1) {
                        ComparePersistence.UserOrGroup userOrGroup = publishingTargets.iterator().next();
                        String displayName;
                        if (userOrGroup.getType() == Type.user) {
                            UserAccount userAccount = userManager.getUserAccount(userOrGroup.getId());
                            displayName = userAccount != null ? userAccount.getDisplayName() : msg.getMsg("pdfc.published.custom.deleted.user");
                        } else {
                            UserGroupInfo userGroup = UserGroupManager.getInstance().getGroup(userOrGroup.getId());
                            displayName = userGroup != null ? userGroup.getDisplayName() : msg.getMsg("pdfc.published.custom.deleted.group");
                        }
                        publishingLabel = msg.getMsg("pdfc.published.custom", displayName);
                    } else {
                        int countUser = 0;
                        int countGroup = 0;
                        while (iterator.hasNext()) {
                            if (iterator.next().getType() == Type.group) {
                                countGroup++;
                            } else {
                                countUser++;
                            }
                        }
                        // With several targets the message key encodes each count as none, single
                        // or multi. For example, 2 users and 1 group give the key
                        // pdfc.published.custom.multi.single with the arguments "2" and "1".
                        String userEntry = countUser == 0 ? "none" : countUser == 1 ? "single" : "multi";
                        String groupEntry = countGroup == 0 ? "none" : countGroup == 1 ? "single" : "multi";
                        publishingLabel = msg.getMsg("pdfc.published.custom." + userEntry + "." + groupEntry, Long.toString(countUser), Long.toString(countGroup));
                    }
                }
            }
        }

        final String name = profile.getName(locale);
        final String description = profile.getDescription(locale, true);

        String id = profile.getGUID().toString();
        GUID userID = profile.getOwnerID();
        boolean editable = true;
        boolean global = false;
        boolean problems = profile.hasProblems();
        // Because an owner is switched to USER here, the PUBLIC branch below is never reached with
        // isOwner true, so its editable value comes down to isAdmin.
        if (isOwner) {
            scope = ProfilePersistence.SCOPE.USER;
        }
        switch (scope) {
            case USER:
                return new CompareProfile(2, id, name, description, userID, editable, global, publishingLabel, problems);
            case PUBLIC:
                editable = isAdmin || isOwner;
                global = true;
                return new CompareProfile(1, id, name, description, userID, editable, global, publishingLabel, problems);
            default:
                editable = false;
                global = true;
                // Any other scope is read-only and global, and its label is forced empty whatever
                // was computed above.
                return new CompareProfile(4, id, name, description, userID, editable, global, "", problems);
        }
    }

}
