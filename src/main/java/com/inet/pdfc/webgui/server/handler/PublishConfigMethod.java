/*
 * Publishes a comparison profile of the current user to a set of users or groups. The request's
 * group preselection decides the audience. "public" means the all-users group, "custom" means the
 * explicitly selected members, and any other value means an empty set. The profile must be visible
 * to the current user, and both a missing profile and a failed publish call end in the same
 * profile publish error.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.PluginManager;
import com.inet.pdfc.plugin.persistence.ComparePersistence.UserOrGroup;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.webgui.i18n.ComparisonErrorCode;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.pdfc.webgui.server.model.PublishRequest;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This method handles the publishconfig service and assigns the respective publishing settings
 * to the profile.
 *
 */
public class PublishConfigMethod extends ServiceMethod<PublishRequest, Void> {

    @Override
    public Void invoke( HttpServletRequest request, HttpServletResponse response, PublishRequest payload ) throws IOException {
        return publishConfig( request, response, payload );
    }

    public Void publishConfig( HttpServletRequest request, HttpServletResponse response, PublishRequest payload ) throws IOException {
        // A null profile GUID makes the call do nothing and return null.
        GUID profileId = payload.getGuid();
        if( profileId != null ) {
            ProfilePersistenceManager profilePersistenceManager = PluginManager.getSingleInstance( ProfilePersistenceManager.class );
            // check if this user can publish
            ProfilePersistence profileToPublish = profilePersistenceManager.getUserProfile( UserManager.getInstance().getCurrentUserAccountID(),
                    profileId.toString() );
            // getUserProfile is looked up with the current user's account ID, so a profile that
            // user cannot reach ends here with a publish error.
            if( profileToPublish == null ) {
                throw new ComparisonException( ComparisonErrorCode.profilePublishError );
            }
            Set<UserOrGroup> users;
            // The preselection string is compared against fixed values, and equals is called on
            // it, so getGroups() and its preselection must be non-null.
            if( payload.getGroups().getPreselection().equals( "public" ) ) {
                users = new HashSet<>();
                // "public" is expressed as the single all-users group rather than a list of every
                // user.
                users.add( new UserOrGroup( Type.group, UsersAndGroups.GROUPID_ALLUSERS ) );
            } else if( payload.getGroups().getPreselection().equals( "custom" ) ) {
                List<UsersOrGroupsSelection.Member> selectedUsersOrGroups = payload.getGroups().getSelectedMembers();
                // A "custom" choice with no members falls back to an empty set, the same outcome
                // as an unrecognized preselection.
                if( selectedUsersOrGroups != null && selectedUsersOrGroups.size() > 0 ) {
                    users = selectedUsersOrGroups.stream().map( m -> new UserOrGroup( m.getType(), m.getId() ) )
                            .collect( Collectors.toSet() );
                } else {
                    users = new HashSet<>();
                }
            } else {
                users = new HashSet<>();
            }
            // The current account is passed together with the audience. A false return is reported
            // as the same publish error as a missing profile.
            boolean success = profilePersistenceManager.publish( profileId, UserManager.getInstance().getCurrentUserAccountID(), users );
            if( !success ) {
                throw new ComparisonException( ComparisonErrorCode.profilePublishError );
            }
        }
        return null;
    }


    @Override
    public String getMethodName() {
        return "publishconfig";
    }

    @Override
    public short getMethodType() {
        // Type 1, like the other handlers that take a request object and return data or nothing.
        return 1;
    }

}
