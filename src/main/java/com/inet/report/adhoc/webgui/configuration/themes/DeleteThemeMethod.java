/*
 * Handles the remote call that removes a stored theme, but only after the caller passes the
 * configuration permission check; it passes the theme id from the request to the shared
 * ThemeManager and returns no payload.
 */
package com.inet.report.adhoc.webgui.configuration.themes;

import com.inet.authentication.AccessForbiddenException;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.theming.ThemeManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Delete a theme.
 * <br>
 */
public class DeleteThemeMethod extends ServiceMethod<DeleteThemeRequest, Void> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "adhoc.configuration.themes.delete";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Void invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                DeleteThemeRequest requestParam ) throws IOException {
        // The permission check runs before the request parameter is read, so a caller without
        // configuration rights gets AccessForbiddenException even when the request carries no id.
        if (!SystemPermissionChecker.checkAccess(Permission.CONFIGURATION)) {
            throw new AccessForbiddenException(Permission.CONFIGURATION);
        }
        GUID themeID = GUID.valueOf( requestParam.getThemeId() );
        // If GUID.valueOf yields null for the supplied id string, nothing is deleted and the call
        // still returns normally with no error to the client.
        if( themeID != null ) {
            ThemeManager.getInstance().deleteTheme(themeID);
        }
        return null;
    }

}
