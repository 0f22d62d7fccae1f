/*
 * Lists every stored theme as an id and name pair for a user who holds the configuration
 * permission. The list is sorted by name without regard to case, and by id when names compare
 * equal.
 */
package com.inet.report.adhoc.webgui.configuration.themes;

import com.inet.authentication.AccessForbiddenException;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.ThemeStore;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class GetThemesService extends ServiceMethod<Void, GetThemesResponse> {

    /**
     * Get a list of preview-objects.
     *
     * @param req request
     * @param resp response.
     * @param body request body.
     * @return the theme previews, sorted by name
     * @throws IOException if an Exception occurs.
     */
    @Override
    public GetThemesResponse invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, Void body ) throws IOException {

        if( !SystemPermissionChecker.checkAccess( Permission.CONFIGURATION ) ) {
            throw new AccessForbiddenException( Permission.CONFIGURATION );
        }

        List<ThemePreview> previewList = new ArrayList<>();
        // One preview is made per stored theme. Only the id and name are taken, not the
        // properties.
        List<AdHocTheme> adHocThemes = ThemeStore.getInstance().getThemes();

        for( AdHocTheme theme : adHocThemes ) {
            GUID id = theme.getID();
            String name = theme.getName();
            ThemePreview preview = new ThemePreview( id, name );
            previewList.add( preview );
        }

        // The sort ignores case, so "alpha" comes before "Beta". Two themes both named "Blue" fall
        // back to GUID order, which keeps the list stable between calls.
        previewList.sort( ( a, b ) -> {
            int displayComparison = String.CASE_INSENSITIVE_ORDER.compare( a.getDisplayName(), b.getDisplayName() );
            if( displayComparison != 0 ) {
                return displayComparison;
            }
            return a.getId().compareTo( b.getId() );
        } );

        return new GetThemesResponse( previewList );
    }

    @Override
    public String getMethodName() {
        return "adhoc.configuration.themes.get";
    }

    @Override
    public short getMethodType() {
        return 1;
    }
}
