/*
 * Changes the publication mode of a stored comparison and sets which users or groups may see it.
 * The mode in the request selects how the audience is built. For persistent_public, user and group
 * managers set the selected members, while other users keep the current audience. For
 * persistent_hidden, the audience is the all-users group, and for any other mode it is an empty
 * set. Access denials while publishing are reported as a publish-denied comparison error.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ComparePersistence.PUBLICATION_MODE;
import com.inet.pdfc.plugin.persistence.ComparePersistence.UserOrGroup;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.webgui.i18n.ComparisonErrorCode;
import com.inet.pdfc.webgui.server.ComparisonException;
import com.inet.pdfc.webgui.server.model.PublishRequest;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Service method to publish a comparison.
 */

public class PublishMethod extends ServiceMethod<PublishRequest, Void> {

    @Override
    public Void invoke( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, PublishRequest publishRequest )
            throws IOException {
        return publish( request, response, publishRequest );
    }

    public Void publish( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, PublishRequest publishRequest )
            throws IOException {
        PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance( PersistenceFactory.class );

        // A missing GUID or unknown comparison is not an error. The call simply returns null
        // without publishing.
        GUID guid = publishRequest.getGuid();
        if( guid == null ) {
            return null;
        }
        ComparePersistence persistence = persistenceFactory.getPersistence( guid );
        if( persistence == null ) {
            return null;
        }
        try {
            PUBLICATION_MODE mode = publishRequest.getMode();
            Set<UserOrGroup> users;
            if( mode == PUBLICATION_MODE.persistent_public ) {
                // Only holders of the users-and-groups manager permission may choose the audience.
                // An empty or absent selection then gives an empty set.
                if( SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) ) {
                    if( publishRequest.getGroups().getSelectedMembers() != null
                            && publishRequest.getGroups().getSelectedMembers().size() > 0 ) {
                        users = publishRequest.getGroups().getSelectedMembers().stream().map(
                                m -> new UserOrGroup( m.getType(), m.getId() ) ).collect( Collectors.toSet() );
                    } else {
                        users = new HashSet<>();
                    }
                } else {
                    // for non admins we only allow to update but not to change the visible groups
                    users = new HashSet<>( persistence.getAllowedUsersOrGroups() );
                }
            } else if( mode == PUBLICATION_MODE.persistent_hidden ) {
                users = new HashSet<>();
                // persistent_hidden is published with the all-users group as its audience, as the
                // code stands.
                users.add( new UserOrGroup( Type.group, UsersAndGroups.GROUPID_ALLUSERS ) );
            } else {
                // Any other mode, including null, is published with an empty audience.
                users = new HashSet<>();
            }
            persistence.publish( mode, users );
            return null;
        } catch( AccessDeniedException e ) {
            // Any AccessDeniedException in the try block is turned into the publish-denied code.
            // Other failures pass through unchanged.
            throw new ComparisonException( ComparisonErrorCode.profilePublishDenied );
        }
    }


    @Override
    public String getMethodName() {
        return "publish";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

}
