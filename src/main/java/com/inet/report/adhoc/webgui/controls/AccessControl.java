package com.inet.report.adhoc.webgui.controls;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;
import com.inet.report.adhoc.server.api.dataview.DataViewAccessList;
import com.inet.report.adhoc.server.api.dataview.PersistenceTemplateDataViewDefaults;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A {@link BaseControl} for setting access of something.
 */
@JsonData
public class AccessControl extends BaseControl
{
    /**
     * Create a new {@link AccessControl}.
     * 
     * @param key the key to be used in the model
     */
    public AccessControl( @Nonnull String key )
    {
        super( "access", key );
    }

    /**
     * Converts the generic ui-model into a {@link DataViewAccessList}
     * 
     * @param uiModel the ui-model where the {@link UsersOrGroupsSelection} property is stored
     * @return {@link DataViewAccessList}
     */
    public static DataViewAccessList convertUiModeltoServerModel( @Nonnull Map<String, String> uiModel )
    {
        // A missing or empty entry yields an empty access list with no users and no groups.
        String userorgroupsSelectionJson = uiModel.get( PersistenceTemplateDataViewDefaults.ACCESS_LIST_KEY.getName() );
        Json json = new Json();
        HashSet<GUID> userIds = new HashSet<GUID>();
        Set<GUID> groupIds = new HashSet<GUID>();
        if(!StringFunctions.isEmpty( userorgroupsSelectionJson )) {
            UsersOrGroupsSelection usersOrGroupsSelection = json.fromJson( userorgroupsSelectionJson, UsersOrGroupsSelection.class  );
            // Only "custom" and "public" are handled; any other preselection also yields an empty
            // access list.
            if("custom".equals( usersOrGroupsSelection.getPreselection() )) {
                usersOrGroupsSelection.getSelectedMembers().stream().forEach( sm -> {
                    // Every member that is not a group is counted as a user.
                    if(sm.getType().equals( Type.group )) {
                        groupIds.add( sm.getId() );
                    } else {
                        userIds.add( sm.getId() );
                    }
                } );
            } else if("public".equals( usersOrGroupsSelection.getPreselection() )) {
                // Public access is stored as the single all-users group rather than as a flag.
                groupIds.add( UsersAndGroups.GROUPID_ALLUSERS );
            }
        }
        return new DataViewAccessList( userIds, groupIds );
    }

    /**
     * Converts a {@link DataViewAccessList} into the generic ui-model. Writes the new {@link UsersOrGroupsSelection} into
     * the model
     * 
     * @param accessList the users and groups with access
     * @param uiModel the ui-model into which the {@link UsersOrGroupsSelection} should be stored
     */
    public static void convertServerModeltoUiModel( @Nonnull DataViewAccessList accessList, @Nonnull Map<String, String> uiModel )
    {
        Json json = new Json();
        ArrayList<UsersOrGroupsSelection.SelectedMember> selectedMembersList = new ArrayList<UsersOrGroupsSelection.SelectedMember>();
        // A null list still writes an empty selection, so the key is always present afterwards.
        if(accessList != null) {
            // Groups are added before users, so the UI list keeps that order.
            accessList.getGroupIDs().stream().forEach( id -> {selectedMembersList.add( new UsersOrGroupsSelection.SelectedMember( Type.group, id ) );} );
            accessList.getUserIDs().stream().forEach( id -> {selectedMembersList.add( new UsersOrGroupsSelection.SelectedMember( Type.user, id ) );} );
        }
        String members = json.toJson( new UsersOrGroupsSelection( selectedMembersList ) );
        uiModel.put( PersistenceTemplateDataViewDefaults.ACCESS_LIST_KEY.getName(), members );
    }
}
