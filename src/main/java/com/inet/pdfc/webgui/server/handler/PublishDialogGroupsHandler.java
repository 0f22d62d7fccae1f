/*
 * Builds the users-or-groups selection that the publish dialog of a comparison starts with.
 * getPublishGroups looks up the comparison by the request's ID and derives the selection from its
 * publication mode. persistent_public lists the allowed users and groups with the custom
 * preselection, and persistent_hidden selects one fixed group with the public preselection. A null
 * ID or an unknown comparison returns an empty selection at once; any other mode also ends with an
 * empty list and no preselection.
 */
package com.inet.pdfc.webgui.server.handler;

import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.pdfc.plugin.persistence.ComparePersistence.UserOrGroup;
import com.inet.pdfc.plugin.persistence.PersistenceFactory;
import com.inet.pdfc.webgui.server.model.GetPublishGroupsRequestData;
import com.inet.pdfc.webgui.server.model.GetPublishGroupsResponseData;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection.SelectedMember;
import com.inet.usersandgroups.api.ui.Type;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Gets the groups for pre-selecting them in the publish dialog.
 *
 *
 */
public class PublishDialogGroupsHandler extends ServiceMethod<GetPublishGroupsRequestData, GetPublishGroupsResponseData>
{
    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public String getMethodName()
    {
        return "publishdialog_groups";
    }

    public GetPublishGroupsResponseData getPublishGroups( HttpServletRequest sourceRequest,
                                                          HttpServletResponse httpServletResponse,
                                                          GetPublishGroupsRequestData data ) throws IOException
    {
        GUID id = data.getID();
        if( id == null )
        {
            return new GetPublishGroupsResponseData( new UsersOrGroupsSelection( new ArrayList<>() ) );
        }
        final PersistenceFactory persistenceFactory = ServerPluginManager.getInstance().getSingleInstance(
                PersistenceFactory.class );
        ComparePersistence result = persistenceFactory.getPersistence( id );
        if( result == null )
        {
            return new GetPublishGroupsResponseData( new UsersOrGroupsSelection( new ArrayList<>() ) );
        }
        String preselection = null;
        List<SelectedMember> selectedGroups = new ArrayList<>();
        // custom is preset even when the allowed set is null or empty, so the selection can be
        // custom with no members.
        if( result.getPublicationMode() == ComparePersistence.PUBLICATION_MODE.persistent_public )
        {
            Set<UserOrGroup> allowedUsersOrGroups = result.getAllowedUsersOrGroups();
            if( allowedUsersOrGroups != null && !allowedUsersOrGroups.isEmpty() )
            {
                for( UserOrGroup currentUserOrGroup : allowedUsersOrGroups )
                {
                    // Each allowed entry keeps its type and ID, so users and groups are both
                    // carried over.
                    selectedGroups.add( new SelectedMember( currentUserOrGroup.getType(), currentUserOrGroup.getId() ) );
                }
            }
            preselection = "custom";
        }
        // This is a separate check rather than an else branch; it compares with a different
        // constant, so at most one of the two branches applies to a given mode.
        if( result.getPublicationMode() == ComparePersistence.PUBLICATION_MODE.persistent_hidden )
        {
            // The hidden mode is represented by the single group with this literal GUID.
            selectedGroups.add( new SelectedMember( Type.group, GUID.valueOf( "sys00paaukvarqba17x9hxc09" ) ) );
            preselection = "public";
        }
        UsersOrGroupsSelection selection = new UsersOrGroupsSelection( selectedGroups );
        // Without a matching mode no preselection is set, and the empty member list is returned as
        // is.
        if(preselection != null) {
            selection.setPreselection(preselection);
        }
        return new GetPublishGroupsResponseData( selection );
    }

    @Override
    public GetPublishGroupsResponseData invoke( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, GetPublishGroupsRequestData o )
            throws IOException
    {
        return getPublishGroups( httpServletRequest, httpServletResponse, o );
    }
}
