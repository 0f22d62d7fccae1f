package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;

/**
 * The response with all users groups
 */
@JsonData
public class GetPublishGroupsResponseData
{
    /**
     * Stored as given; describes the groups and the current preselection.
     */
    private UsersOrGroupsSelection data;

    /**
     * Create a new instance
     * 
     * @param data model of the groups
     */
    public GetPublishGroupsResponseData( UsersOrGroupsSelection data )
    {
        this.data = data;
    }

    /**
     * @return the data
     */
    public UsersOrGroupsSelection getData()
    {
        return data;
    }
}
