/*
 * Deletes one theme by id for a user who holds the configuration permission. The id arrives as
 * text and is parsed into a GUID. When parsing yields null, nothing is deleted, and the call
 * returns null just as it does after a deletion.
 */
package com.inet.report.adhoc.webgui.configuration.themes;

import com.inet.authentication.AccessForbiddenException;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.theming.ThemeStore;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

public class DeleteThemeService extends ServiceMethod<DeleteThemeRequest, Void> {

    /**
     * Delete a theme.
     *
     * @param httpServletRequest the servlet request
     * @param httpServletResponse the servlet response
     * @param body request body
     * @return always null
     * @throws IOException if an Exception occurs
     */
    @Override
    public Void invoke( @Nonnull HttpServletRequest httpServletRequest, @Nonnull HttpServletResponse httpServletResponse, DeleteThemeRequest body ) throws IOException {

        if( !SystemPermissionChecker.checkAccess( Permission.CONFIGURATION ) ) {
            throw new AccessForbiddenException( Permission.CONFIGURATION );
        }

        // The id is parsed from a string here, while GetThemeFieldsRequest already carries a GUID.
        final GUID id = GUID.valueOf( body.getThemeId() );
        // A null id is skipped without an error, so the client cannot tell this case from a real
        // deletion.
        if( id != null ) {
            ThemeStore.getInstance().deleteTheme( id );
        }

        return null;
    }

    @Override
    public String getMethodName() {
        return "adhoc.configuration.themes.delete";
    }

    @Override
    public short getMethodType() {
        return 1;
    }
}
