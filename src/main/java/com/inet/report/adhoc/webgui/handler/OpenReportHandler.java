package com.inet.report.adhoc.webgui.handler;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.webgui.AdHocUserSettings;
import com.inet.report.adhoc.webgui.handler.data.OpenReportRequest;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Notes a report that the client opened in the recent files of the current user's ad hoc settings, which
 * "adhoc.initialize" sends with the user settings.
 */
public class OpenReportHandler extends ServiceMethod<OpenReportRequest, Void> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "adhoc.openreport";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * Puts the report at the top of the user's recent files. Without a logged-in user nothing is stored.
     *
     * @param req the current request
     * @param resp the current response
     * @param param the id and name of the opened report
     * @return null
     * @throws IOException never by this method
     */
    @Override
    public Void invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, OpenReportRequest param ) throws IOException {
        if( param == null || StringFunctions.isEmpty( param.getId() ) ) {
            throw new ClientMessageException( "The id of the report is missing." );
        }
        UserManager um = UserManager.getInstance();
        UserAccount user = um.getCurrentUserAccount();
        if( user == null ) {
            return null;
        }
        AdHocUserSettings stored = user.getValue( AdHocServerPlugin.USERFIELD_ADHOC_SETTINGS );
        // the stored value is not changed, a copy with the new entry replaces it
        AdHocUserSettings settings = stored != null ? stored.createCopy() : new AdHocUserSettings();
        String name = StringFunctions.isEmpty( param.getName() ) ? param.getId() : param.getName();
        settings.addRecentFile( new LocalizedKey( param.getId(), name ) );
        MutableUserData data = new MutableUserData();
        data.put( AdHocServerPlugin.USERFIELD_ADHOC_SETTINGS, settings );
        um.updateUserData( user.getID(), data );
        return null;
    }
}
