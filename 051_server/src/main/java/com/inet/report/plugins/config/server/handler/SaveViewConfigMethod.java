/*
 * Stores the view model string sent by the client in the current user's account, under the same
 * field that InitConfigMethod reads back for config_init. invoke passes the request to
 * saveViewConfig, which builds an update holding only this one field and applies it to the current
 * user's ID.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.plugins.config.server.data.SaveViewConfigRequestData;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Saves the view settings in the account of the current user for future use.
 */
public class SaveViewConfigMethod extends ServiceMethod<SaveViewConfigRequestData, Void>
{

    @Override
    public String getMethodName()
    {
        return "config_viewconfig";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    public Void saveViewConfig(HttpServletRequest request, HttpServletResponse response, SaveViewConfigRequestData data ) throws IOException
    {
        UserManager um = UserManager.getInstance();
        UserAccount currentUser = um.getCurrentUserAccount();

        // The update holds only the view configuration field, so nothing else is put into this
        // user-data update.
        MutableUserData mcu = new MutableUserData();
        mcu.put( UsersAndGroups.USERFIELD_CONFIG_VIEWCONFIG, data.getViewModel());
        // The update is keyed by the ID of the account that is current for this request, so each
        // user keeps their own view settings.
        um.updateUserData( currentUser.getID(), mcu );

        return null;
    }

    @Override
    public Void invoke(HttpServletRequest request, HttpServletResponse response, SaveViewConfigRequestData data) throws IOException
    {
        return saveViewConfig( request, response, (SaveViewConfigRequestData)data );
    }

}
