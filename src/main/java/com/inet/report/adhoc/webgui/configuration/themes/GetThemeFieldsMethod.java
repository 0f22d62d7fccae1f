/*
 * Builds everything the theme editor needs in one response: the list of setting sections with
 * their controls, the current values for those controls, and HTML preview snippets. Sections come
 * from built-in controls and from every AdHocRendererFactory plugin, placed by each plugin's
 * component location. Values are read from the ThemeManager when an id is given, with the logo
 * packed as JSON holding a base64 data URL. That JSON has the same shape SaveThemeMethod parses
 * back, so the two calls round-trip a logo.
 */
package com.inet.report.adhoc.webgui.configuration.themes;

import static com.inet.report.adhoc.server.renderer.RendererHelper.messages;

import com.inet.authentication.AccessForbiddenException;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.renderer.PreviewData;
import com.inet.report.adhoc.server.renderer.pageheader.PageHeaderRendererFactory;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.LogoMetaData;
import com.inet.report.adhoc.server.theming.ThemeManager;
import com.inet.report.adhoc.webgui.controls.BooleanControl;
import com.inet.report.adhoc.webgui.controls.ColorControl;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;
import com.inet.report.adhoc.webgui.controls.GroupControl;
import com.inet.report.adhoc.webgui.controls.SelectControl;
import com.inet.report.adhoc.webgui.controls.TextControl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Gets the setting fields, their values and the preview data of a theme from server.
 * <br>
 */
public class GetThemeFieldsMethod extends ServiceMethod<GetThemeFieldsRequest, GetThemeFieldsResponse> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "adhoc.configuration.themes.getfields";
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
    public GetThemeFieldsResponse invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                                 GetThemeFieldsRequest requestParam)
            throws IOException {
        // Nothing about themes or plugins is read until the caller has configuration rights.
        if (!SystemPermissionChecker.checkAccess(Permission.CONFIGURATION)) {
            throw new AccessForbiddenException(Permission.CONFIGURATION);
        }

        GUID id = requestParam.getThemeId();
        boolean isDuplicate = requestParam.isDuplicate();
        List<ComponentSettings> fields = new ArrayList<>();

        // One plugin lookup is reused for the header, body and footer settings and for the preview
        // loop, so all of them see the same set of factories.
        List<AdHocRendererFactory> rendererFactories = ServerPluginManager.getInstance().get(AdHocRendererFactory.class);

        // Sections are appended in a fixed order: general, then plugin header sections, groups,
        // summary, plugin body sections and plugin footer sections; reordering these blocks
        // changes the order of the returned list.
        ComponentSettings settings = new ComponentSettings("theme", messages.getMsg("settings.general"));
        fields.add(settings);
        GroupControl group = settings.addGroup("Theme", null);
        // The key "theme.name" must match the key that SaveThemeMethod reads the name from and the
        // key filled in further down.
        TextControl labelControl = new TextControl("theme.name");
        group.add(labelControl);

        group = settings.addGroup("Appearance", messages.getMsg("appearance"));

        SelectControl fieldControl =
                new SelectControl(AdHocTheme.DEFAULT_FONT_FAMILY, ThemeManager.fontFamilyOptions);
        group.add(fieldControl);

        fieldControl = new SelectControl(AdHocTheme.DEFAULT_FONT_SIZE, ThemeManager.fontSizeOptions);
        group.add(fieldControl);

        ColorControl colorControl = new ColorControl(AdHocTheme.DEFAULT_FONT_COLOR);
        group.add(colorControl);

        colorControl = new ColorControl(AdHocTheme.BACKGROUND_COLOR, messages.getMsg("background.color"));
        group.add(colorControl);

        // Plugins that return null settings are skipped; a plugin section lands here only if its
        // location is header, so a plugin with another location is added in a later block.
        rendererFactories.stream()
                .map(AdHocRendererFactory::getThemeSettings)
                .filter(Objects::nonNull)
                .filter(s -> s.getComponentLocation().equals(ComponentSettings.ComponentLocation.header))
                .forEach(fields::add);

        settings = new ComponentSettings("groups", messages.getMsg("settings.groups"));
        fields.add(settings);

        group = settings.addGroup("Groups", null);

        // Unlike the general font size above, the group controls take an explicit label from the
        // message bundle.
        fieldControl = new SelectControl(AdHocTheme.GROUPS_FONT_SIZE, messages.getMsg("font.size"), ThemeManager.fontSizeOptions);
        group.add(fieldControl);

        colorControl = new ColorControl(AdHocTheme.GROUPS_FONT_COLOR, messages.getMsg("font.color"));
        group.add(colorControl);

        BooleanControl boolControl = new BooleanControl(AdHocTheme.GROUPS_FONT_STYLE_BOLD, messages.getMsg("font.style.bold"));
        group.add(boolControl);
        boolControl = new BooleanControl(AdHocTheme.GROUPS_FONT_STYLE_ITALIC, messages.getMsg("font.style.italic"));
        group.add(boolControl);
        boolControl = new BooleanControl(AdHocTheme.GROUPS_FONT_STYLE_UNDERLINE, messages.getMsg("font.style.underline"));
        group.add(boolControl);

        settings = new ComponentSettings("summary", messages.getMsg("settings.summary"));
        fields.add(settings);

        group = settings.addGroup("Summary", null);
        colorControl = new ColorControl(AdHocTheme.SUMMARY_FONT_COLOR, messages.getMsg("font.color"));
        group.add(colorControl);

        boolControl = new BooleanControl(AdHocTheme.SUMMARY_FONT_STYLE_BOLD, messages.getMsg("font.style.bold"));
        group.add(boolControl);
        boolControl = new BooleanControl(AdHocTheme.SUMMARY_FONT_STYLE_ITALIC, messages.getMsg("font.style.italic"));
        group.add(boolControl);
        boolControl = new BooleanControl(AdHocTheme.SUMMARY_FONT_STYLE_UNDERLINE, messages.getMsg("font.style.underline"));
        group.add(boolControl);

        // Body sections follow the built-in groups and summary sections; the footer block after
        // this adds the rest, so a plugin section appears at most once per location.
        rendererFactories.stream()
              .map(AdHocRendererFactory::getThemeSettings)
              .filter(Objects::nonNull)
              .filter(s -> s.getComponentLocation().equals(ComponentSettings.ComponentLocation.body))
              .forEach(fields::add);

        rendererFactories.stream()
            .map(AdHocRendererFactory::getThemeSettings)
            .filter(Objects::nonNull)
            .filter(s -> s.getComponentLocation().equals(ComponentSettings.ComponentLocation.footer))
            .forEach(fields::add);

        // Remains null when no id is given, which the fallback below uses to fill in defaults for
        // a new theme.
        Map<String, String> fieldValues = null;
        if (id != null) {		
            ThemeManager manager = ThemeManager.getInstance();
            AdHocTheme theme = manager.getTheme(id);
            // A lookup that comes back equal to the default theme is treated as an unknown id and
            // reported to the client with that id in the message, rather than letting the default
            // theme be loaded for editing.
            if( theme.equals(ThemeManager.defaultTheme) ){
                throw new ClientMessageException( messages.getMsg( "theme.missing", id ) );
            }
            // The properties are copied into a new HashMap before conversion, and the converted
            // map is changed afterwards by the put calls below.
            fieldValues = AdHocRendererFactory.convertThemeSettingsFromServerModelToUiModel(new HashMap<>(theme.getProperties()));
            // The name is cleared first and filled in only when not duplicating, so a duplicate
            // request returns every setting of the source theme but an empty name.
            fieldValues.put("theme.name", "");
            if(!isDuplicate) {
                fieldValues.put("theme.name", theme.getName());
            }

            // logo
            LogoMetaData logoMetaData = manager.getLogoMetaData(id);
            // A logo is sent only when both the metadata and a non-null stream exist; if either is
            // missing, the logo key stays unset.
            if( logoMetaData != null ) {
                try( InputStream in = manager.getLogoStream( id ) ) {
                    if( in != null ) {
                        Map<String, String> logoData = new HashMap<>();
                        logoData.put( "type", logoMetaData.getMimeType() );
                        logoData.put( "name", logoMetaData.getName() );
                        logoData.put( "width", String.valueOf( logoMetaData.getWidth() ) );
                        logoData.put( "height", String.valueOf( logoMetaData.getHeight() ) );
                        byte[] bytes = IOFunctions.readBytes( in );
                        // The bytes are wrapped as a data URL, for example mime type image/png
                        // gives "data:image/png;base64," followed by the encoded bytes;
                        // SaveThemeMethod accepts only the data protocol when reading it back.
                        String logoDataBase64 = "data:" + logoMetaData.getMimeType() + ";base64," + Base64.getEncoder().encodeToString(bytes );
                        logoData.put( "data", logoDataBase64 );
                        // The logo travels as a JSON string under the header logo key, with type,
                        // name, width, height and data entries, and width and height are turned
                        // into decimal strings.
                        fieldValues.put( PageHeaderRendererFactory.logoKey.getName(), new Json().toJson( logoData ) );
                    }
                }
            }
        }
        // A new theme gets the values the converter produces from an empty property map, plus an
        // empty name.
        if (fieldValues == null) {
            fieldValues = AdHocRendererFactory.convertThemeSettingsFromServerModelToUiModel(Map.of());
            fieldValues.put("theme.name", "");
        }
        List<PreviewData> previewDataList = new ArrayList<>();
        // The first preview is a fixed set of six heading levels marked with the themed class, one
        // per grouping depth.
        previewDataList.add(new PreviewData(
                "<h1 class='adhocthemed stickyheader'>" + messages.getMsg("preview.grouping") + " 1</h1>"
                        + "<h2 class='adhocthemed stickyheader'>" + messages.getMsg("preview.grouping") + " 2</h2>"
                        + "<h3 class='adhocthemed stickyheader'>" + messages.getMsg("preview.grouping") + " 3</h3>"
                        + "<h4 class='adhocthemed stickyheader'>" + messages.getMsg("preview.grouping") + " 4</h4>"
                        + "<h5 class='adhocthemed stickyheader'>" + messages.getMsg("preview.grouping") + " 5</h5>"
                        + "<h6 class='adhocthemed stickyheader'>" + messages.getMsg("preview.grouping") + " 6</h6>"
        ));
        for (AdHocRendererFactory rendererFactory : rendererFactories) {
            // The id may be null here for a new theme, and factories that return null add no
            // preview.
            PreviewData previewData = rendererFactory.getPreviewData(id);
            if (previewData != null) {
                previewDataList.add(previewData);
            }
        }

        return new GetThemeFieldsResponse(fields, fieldValues, previewDataList);
    }

}
