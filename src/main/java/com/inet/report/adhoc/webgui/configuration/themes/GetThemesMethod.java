/*
 * Lists every theme known to the ThemeManager for the configuration screen, after checking the
 * caller has configuration rights. Each theme becomes a ThemePreview of id and name, and the list
 * is sorted by display name before it is returned.
 */
package com.inet.report.adhoc.webgui.configuration.themes;

import static java.lang.String.CASE_INSENSITIVE_ORDER;

import com.inet.authentication.AccessForbiddenException;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.ThemeManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Gets the Ad Hoc themes from server.
 * <br>
 */
public class GetThemesMethod extends ServiceMethod<Void, GetThemesResponse> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "adhoc.configuration.themes.get";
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
    public GetThemesResponse invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void requestParam)
            throws IOException {
        if (!SystemPermissionChecker.checkAccess(Permission.CONFIGURATION)) {
            throw new AccessForbiddenException(Permission.CONFIGURATION);
        }
        // The previews are gathered in a fresh list, so the sort below reorders this list and not
        // the themes held by the manager.
        List<ThemePreview> data = new ArrayList<>();

        ThemeManager manager = ThemeManager.getInstance();
        for( AdHocTheme theme : manager.getThemes() ) {
            GUID themeId = theme.getID();
            String name = theme.getName();
            data.add(new ThemePreview(themeId, name));
        }

        // Names compare case-insensitively, so "alpha" sorts before "Beta"; when names such as
        // "Blue" and "blue" compare equal, the GUID order decides, so such themes keep the same
        // relative order on each call.
        data.sort((theme1, theme2) -> {
            int result = CASE_INSENSITIVE_ORDER.compare(theme1.getDisplayName(), theme2.getDisplayName());
            if (result != 0) {
                return result;
            }
            return theme1.getId().compareTo(theme2.getId()); // stable order for equal names
        });

        return new GetThemesResponse(data);
    }

}
