/*
 * Creates or replaces a theme from the flat key/value map sent by the editor, after checking
 * configuration rights and that a name is present. A request without an id gets a newly generated
 * id. An optional logo arrives as the JSON produced by GetThemeFieldsMethod, and its data URL is
 * opened as a stream. The stream is handed to ThemeManager.saveTheme together with the converted
 * properties, and the id is returned so the client learns the id of a new theme.
 */
package com.inet.report.adhoc.webgui.configuration.themes;

import com.inet.report.adhoc.server.api.theming.ThemePropertyKey;

import static com.inet.lib.util.StringFunctions.isEmpty;
import static com.inet.report.adhoc.AdHocServerPlugin.CLIENT_MSG;
import static com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory.convertThemeSettingsFromUiModelToServerModel;

import com.inet.authentication.AccessForbiddenException;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.renderer.pageheader.PageHeaderRendererFactory;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.LogoMetaData;
import com.inet.report.adhoc.server.theming.ThemeManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Save a theme.
 * <br>
 */
public class SaveThemeMethod extends ServiceMethod<SaveThemeRequest, SaveThemeResponse> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "adhoc.configuration.themes.save";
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
    @SuppressFBWarnings(value="URLCONNECTION_SSRF_FD", justification="Just reading internal stored images from data-URLs.")
    @Override
    public SaveThemeResponse invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                       SaveThemeRequest requestParam) throws IOException {
        if (!SystemPermissionChecker.checkAccess(Permission.CONFIGURATION)) {
            throw new AccessForbiddenException(Permission.CONFIGURATION);
        }

        Map<String, String> properties = requestParam.getProperties();
        GUID id = requestParam.getThemeId();
        String name = properties.get("theme.name");
        ThemeManager manager = ThemeManager.getInstance();

        // The name is checked before any conversion or logo parsing, so a nameless request fails
        // without touching the manager.
        if( isEmpty( name ) ) {
            throw new ClientMessageException( CLIENT_MSG.getMsg( "adhoc.error.theme.noname" ) );
        }
        // A null id means a new theme; the generated id is used for the theme and returned in the
        // response.
        if( id == null ) {
            id = GUID.generateNew();
        }
        Map<ThemePropertyKey<?>, String> serverPropertiesMap = convertThemeSettingsFromUiModelToServerModel(properties);
        AdHocTheme theme = new AdHocTheme(id, name, serverPropertiesMap);

        // Both stay null when no logo is sent, and saveTheme is then called with a null stream and
        // null metadata.
        InputStream logo = null;
        LogoMetaData metaData = null;
        try {
            String logoDescription = properties.get( PageHeaderRendererFactory.logoKey.getName() );
            if( !isEmpty( logoDescription ) ) {
                Map<String, String> logoData = new Json().fromJson( logoDescription, new JsonParameterizedType( HashMap.class, new Type[]{ String.class, String.class } ) );
                if( logoData != null ) {
                    String url = logoData.get( "data" );
                    // Integer.parseInt throws NumberFormatException when width or height is absent
                    // or not a number, which aborts the save before the manager is called.
                    int width = Integer.parseInt( logoData.get( "width" ) );
                    int height = Integer.parseInt( logoData.get( "height" ) );
                    String fileName = logoData.get( "name" );
                    String type = logoData.get( "type" );
                    metaData = new LogoMetaData( fileName, type, width, height );
                    URL logoUrl = new URL(url);
                    // Only the data protocol is accepted; any other scheme throws
                    // MalformedURLException before a connection is opened.
                    if( !"data".equalsIgnoreCase( logoUrl.getProtocol() ) ) {
                        throw new MalformedURLException( "Unsupported protocol: " + logoUrl.getProtocol() );
                    }
                    logo = logoUrl.openConnection().getInputStream(); //NOSONAR Just reading internal stored images from data-URLs.
                }
            }
            // saveTheme runs inside the try so the logo stream opened above is closed in the
            // finally block whether saving succeeds or throws.
            manager.saveTheme(theme, logo, metaData);
        } finally {
            if( logo != null ){
                logo.close();
            }
        }
        return new SaveThemeResponse(id);
    }

}
