/*
 * Saves a theme from the configuration UI, together with an optional logo. invoke passes the
 * request to saveTheme. saveTheme checks the configuration permission, requires a theme name,
 * gives a new theme a fresh ID, converts the UI properties into server settings and hands the
 * theme, logo stream and logo metadata to the theme store. The logo arrives as a JSON string whose
 * "data" entry must be a data-URL, and the stream opened from it is closed after the store call,
 * whether that call succeeds or not.
 */
package com.inet.report.adhoc.webgui.configuration.themes;

import com.inet.authentication.AccessForbiddenException;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.renderer.pageheader.PageHeaderKeys;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.LogoMetaData;
import com.inet.report.adhoc.server.theming.ThemeStore;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Service method which saves a theme together with its optional logo.
 */
public class SaveThemeMethod extends ServiceMethod<SaveThemeRequest, SaveThemeResponse> {

    @SuppressFBWarnings(
        value = "URLCONNECTION_SSRF_FD",
        justification = "Just reading internal stored images from data-URLs.")
    public SaveThemeResponse saveTheme(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                SaveThemeRequest saveThemeRequest ) throws IOException
    {
        // The permission is checked before any request data is read, so a caller without
        // configuration rights gets AccessForbiddenException and nothing is stored.
        if (!SystemPermissionChecker.checkAccess(Permission.CONFIGURATION)) {
            throw new AccessForbiddenException(Permission.CONFIGURATION);
        }

        Map<String, Object> properties = saveThemeRequest.getProperties();
        GUID themeId = saveThemeRequest.getThemeId();
        
        String name = (String)properties.get("theme.name");
        
        //validate
        ThemeStore store = ThemeStore.getInstance();
        // A missing or empty "theme.name" stops the save with a localized client message, before
        // any ID is generated or any settings are converted.
        if (StringFunctions.isEmpty(name)) {
            throw new ClientMessageException(AdHocServerPlugin.CLIENT_MSG.getMsg("adhoc.error.theme.noname"));
        }
        // A null ID marks a new theme, and a given ID is kept as it is.
        if (themeId == null) {
            themeId = GUID.generateNew();
        }

        Map<String, Object> settings = AdHocRendererFactory.convertThemeSettingsFromUiModelToServerModel(properties);
        AdHocTheme newTheme = new AdHocTheme(themeId, name, settings);

        InputStream in = null;
        LogoMetaData logoMetaData = null;
        try {
            // If the logo entry is missing or empty, the logo branch is skipped and the store
            // receives a null stream and null metadata.
            String logoDataJson = (String)properties.get(PageHeaderKeys.LOGO.getName());
            if (!StringFunctions.isEmpty(logoDataJson)) {
                Type type = new JsonParameterizedType(HashMap.class, new Type[] {String.class, String.class});
                Json json = new Json();
                @SuppressWarnings("unchecked")
                HashMap<String, String> logoData = json.fromJson(logoDataJson, type);
                if (logoData != null) {
                    String data = logoData.get("data");
                    // Width and height must be decimal strings; a missing or non-numeric value
                    // throws NumberFormatException, and the theme is not saved.
                    int width = Integer.parseInt(logoData.get("width"));
                    int height = Integer.parseInt(logoData.get("height"));
                    String path = logoData.get("name");
                    String mime = logoData.get("type");
                    logoMetaData = new LogoMetaData(path, mime, width, height);

                    URL logoUrl = new URL(data);
                    // Only the data protocol is accepted; any other scheme ends with an
                    // IOException before a connection is opened.
                    if (!"data".equalsIgnoreCase(logoUrl.getProtocol())) {
                        throw new IOException("Unsupported logo URL protocol: " + logoUrl.getProtocol());
                    }
                    in = logoUrl.openConnection().getInputStream();
                }
            }
            store.save(newTheme, in, logoMetaData);
        } finally {
            // Closing the stream in finally releases it even when store.save throws.
            if (in != null) {
                in.close();
            }
        }
        // Returns the stored ID, which for a new theme is the one generated above, so the caller
        // learns it.
        return new SaveThemeResponse(themeId);
    }

    @Override
    public String getMethodName()
    {
        return "adhoc.configuration.themes.save";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @SuppressFBWarnings(
        value = "URLCONNECTION_SSRF_FD",
        justification = "Just reading internal stored images from data-URLs.")
    @Override
    public SaveThemeResponse invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                         SaveThemeRequest parameter) throws IOException
    {
        return saveTheme(request, response, (SaveThemeRequest)parameter);
    }
}
