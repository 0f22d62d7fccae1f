/*
 * Stores the ad hoc settings sent by the client on the account of the current user. The settings
 * object is placed under the plugin's ad hoc settings user field in a fresh MutableUserData and
 * handed to UserManager.updateUserData for the current account ID. Nothing is returned to the
 * client.
 */
package com.inet.report.adhoc.webgui.handler;

import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.webgui.AdHocUserSettings;
import com.inet.report.adhoc.webgui.handler.data.SaveUserSettingsRequest;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Saves the ad hoc settings of the current user
 *
 */
public class SaveUserSettingsMethod extends ServiceMethod<SaveUserSettingsRequest, Void>
{

	/**
	 * @param req the http-request
	 * @param resp the http-response
	 * @param parameters a SaveUserSettingsRequest object
	 * @return always null
	 */
	public Void saveUserSettings( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
	                              SaveUserSettingsRequest parameters ) throws IOException
	{
		AdHocUserSettings adHocSettings = parameters.getUserSettings();
		UserManager um = UserManager.getInstance();
		// A new MutableUserData holds only this one field, so the update carries nothing but the
		// ad hoc settings.
		MutableUserData mutableUserData = new MutableUserData();
		mutableUserData.put( AdHocServerPlugin.USERFIELD_ADHOC_SETTINGS, adHocSettings );
		um.updateUserData( um.getCurrentUserAccountID(), mutableUserData );
		return null;
	}

	@Override
	public String getMethodName()
	{
		return "adhoc.saveusersettings";
	}

	@Override
	public short getMethodType()
	{
		return 1;
	}

	@Override
	public Void invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
	                    SaveUserSettingsRequest parameters ) throws IOException
	{
		return saveUserSettings( req, resp, parameters );
	}
}
