/*
 * Builds the users-or-groups selection that the publish dialog of a profile starts with.
 * getPublishProfileGroups looks up the current user's profile by the request's ID, copies its
 * publishing entries into the member list and adds the all-users group when a public profile has
 * none. The preselection is then derived from the resulting list, not from the scope alone. A null
 * ID or an unknown profile gives an empty selection.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistence;
import com.inet.pdfc.plugin.persistence.ProfilePersistenceManager;
import com.inet.pdfc.webgui.server.model.GetPublishGroupsRequestData;
import com.inet.pdfc.webgui.server.model.GetPublishGroupsResponseData;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection.SelectedMember;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Gets the groups for pre-selecting them in the publish dialog of a profile.
 *
 *
 */
public class PublishProfileDialogGroupsHandler extends ServiceMethod<GetPublishGroupsRequestData, GetPublishGroupsResponseData>
{
    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public String getMethodName()
    {
        return "publishprofiledialog_groups";
    }


    public GetPublishGroupsResponseData getPublishProfileGroups( HttpServletRequest sourceRequest,
                                                                 HttpServletResponse httpServletResponse,
                                                                 GetPublishGroupsRequestData data ) throws IOException
    {
        GUID id = data.getID();
        if( id == null )
        {
            return new GetPublishGroupsResponseData( new UsersOrGroupsSelection( new ArrayList<>() ) );
        }
        final ProfilePersistenceManager profileManager = ServerPluginManager.getInstance().getSingleInstance(
                ProfilePersistenceManager.class );
        GUID userID = UserManager.getInstance().getCurrentUserAccountID();
        // The lookup is scoped to the current account ID and takes the profile ID in its string
        // form.
        ProfilePersistence profile = profileManager.getUserProfile( userID , id.toString());
        if( profile == null )
        {
            return new GetPublishGroupsResponseData( new UsersOrGroupsSelection( new ArrayList<>() ) );
        }
        List<SelectedMember> selectedGroups = new ArrayList<>();
        final Set<ComparePersistence.UserOrGroup> publishing = profile.getPublishing();

        // Each publishing entry keeps its type and ID; a null or empty set adds nothing.
        if( publishing != null && !publishing.isEmpty() )
        {
            for( ComparePersistence.UserOrGroup currentUserOrGroup : publishing )
            {
                selectedGroups.add( new SelectedMember( currentUserOrGroup.getType(), currentUserOrGroup.getId() ) );
            }
        }
        // A public profile with no explicit entries is shown as published to all users, e.g. scope
        // PUBLIC with an empty set yields a list holding only the all-users group.
        if( profile.getScope() == ProfilePersistence.SCOPE.PUBLIC && selectedGroups.isEmpty() )
        {
            selectedGroups.add( new SelectedMember( Type.group, UsersAndGroups.GROUPID_ALLUSERS ) );
        }
        UsersOrGroupsSelection selection = new UsersOrGroupsSelection( selectedGroups );
        // Worked cases: a single all-users group gives public; two groups, or one user, give
        // custom; an empty list, as for a non-public profile without entries, sets no
        // preselection.
        if( selectedGroups.size() > 0 )
        {
            // The public case needs exactly one member that is a group with the all-users ID; all
            // users plus any other member counts as custom.
            if( selectedGroups.size() == 1 && selectedGroups.get( 0 ).getType() == Type.group
                    && selectedGroups.get( 0 ).getId().equals( UsersAndGroups.GROUPID_ALLUSERS ) )
            {
                selection.setPreselection( "public" );
            }
            else
            {
                selection.setPreselection( "custom" );
            }
        }
        return new GetPublishGroupsResponseData( selection );
    }

    @Override
    public GetPublishGroupsResponseData invoke( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, GetPublishGroupsRequestData o )
            throws IOException
    {
        return getPublishProfileGroups( httpServletRequest, httpServletResponse, o );
    }
}
