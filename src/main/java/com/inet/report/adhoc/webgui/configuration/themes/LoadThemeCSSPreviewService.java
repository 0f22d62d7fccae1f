package com.inet.report.adhoc.webgui.configuration.themes;

import com.inet.authentication.AccessForbiddenException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.theming.ThemePropertyKey;
import com.inet.report.adhoc.server.theming.AdHocTheme;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Get the css for the given custom theme settings
 */
public class LoadThemeCSSPreviewService extends ServiceMethod<LoadThemeCSSPreviewRequest, LoadThemeCSSPreviewResponse> {

    /**
     * Get the css for the given custom theme settings
     *
     * @param req request
     * @param resp response
     * @param body containing the settings for the temporary theme
     * @return the css for the built theme
     * @throws IOException if an Exception occurs
     */
    @Override
    public LoadThemeCSSPreviewResponse invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, LoadThemeCSSPreviewRequest body ) throws IOException {

        // Previewing requires the configuration permission, just like saving.
        if( !SystemPermissionChecker.checkAccess( Permission.CONFIGURATION ) ) {
            throw new AccessForbiddenException( Permission.CONFIGURATION );
        }

        Map<String, String> properties = body.getProperties();
        // The settings are converted into the server model so the preview uses the same CSS
        // generation as a stored theme.
        Map<ThemePropertyKey<?>, String> serverModel = AdHocRendererFactory.convertThemeSettingsFromUiModelToServerModel( properties );
        // A temporary theme with no id is never stored. It only renders the CSS.
        AdHocTheme adHocTheme = new AdHocTheme( null, ("preview"), serverModel );

        // The CSS bytes are decoded as UTF-8 for the JSON response.
        return new LoadThemeCSSPreviewResponse( new String( adHocTheme.toCSS(), StandardCharsets.UTF_8 ) );
    }

    @Override
    public String getMethodName() {
        return "adhoc.loadthemecsspreview";
    }

    @Override
    public short getMethodType() {
        return 1;
    }
}
