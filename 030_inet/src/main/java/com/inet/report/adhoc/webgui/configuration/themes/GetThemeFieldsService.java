/*
 * Describes the theme editor for one theme, or for a new theme when no id is given. It builds an
 * ordered list of settings sections: the general section with name and appearance, renderer
 * contributions placed in the header, the fixed groups and summary sections, then renderer
 * contributions for the body and the footer. For a stored theme, its properties are converted into
 * the UI model. The name is blanked when the theme is being duplicated, and the logo is embedded
 * as JSON with a base64 data URL. The response also carries a fixed grouping-heading preview
 * followed by any previews the renderer factories supply.
 */
package com.inet.report.adhoc.webgui.configuration.themes;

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
import com.inet.report.adhoc.server.renderer.RendererMessages;
import com.inet.report.adhoc.server.renderer.pageheader.PageHeaderKeys;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.LogoMetaData;
import com.inet.report.adhoc.server.theming.ThemeStore;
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

import javax.annotation.Nonnull;

public class GetThemeFieldsService extends ServiceMethod<GetThemeFieldsRequest, GetThemeFieldsResponse> {


    /**
     * Get the fields to display for the theme with the requested id.
     *
     * @param httpServletRequest the servlet request.
     * @param httpServletResponse the servlet response.
     * @param body request body.
     * @return the controls, the current properties and the previews
     * @throws IOException if an Exception occurs.
     */
    @Override
    public GetThemeFieldsResponse invoke( @Nonnull HttpServletRequest httpServletRequest, @Nonnull HttpServletResponse httpServletResponse, GetThemeFieldsRequest body ) throws IOException {

        if( !SystemPermissionChecker.checkAccess( Permission.CONFIGURATION ) ) {
            throw new AccessForbiddenException( Permission.CONFIGURATION );
        }

        // A null id means a new theme, which gets default properties and no stored logo.
        final GUID id = body.getThemeId();
        // The duplicate flag only affects the theme name. All other settings and the logo are
        // loaded as stored.
        final boolean duplicate = body.isDuplicate();
        // Sections appear in the response in the order they are added to this list.
        List<ComponentSettings> componentSettings = new ArrayList<>();
        // All renderer factories, which can contribute theme settings
        List<AdHocRendererFactory> facts = ServerPluginManager.getInstance().get( AdHocRendererFactory.class );

        ComponentSettings general = new ComponentSettings( "theme", RendererMessages.MSG.getMsg( "settings.general" ) );
        componentSettings.add( general );

        GroupControl themeSettings = general.addGroup( "Theme", null );
        // The key "theme.name" matches the property set further down, so the text field shows the
        // loaded or blank name.
        themeSettings.add( new TextControl( "theme.name" ) );

        // The alias points at the general section, so the Appearance group lands in the same
        // section as the Theme group.
        ComponentSettings components = general;

        GroupControl generalThemes = components.addGroup( "Appearance", RendererMessages.MSG.getMsg( "appearance" ) );
        // Font family and size are offered only from the ThemeStore lists.
        generalThemes.add( new SelectControl( AdHocTheme.DEFAULT_FONT_FAMILY, ThemeStore.FONT_FAMILIES ) );
        generalThemes.add( new SelectControl( AdHocTheme.DEFAULT_FONT_SIZE, ThemeStore.FONT_SIZES ) );
        generalThemes.add( new ColorControl( AdHocTheme.DEFAULT_FONT_COLOR ) );
        generalThemes.add( new ColorControl( AdHocTheme.BACKGROUND_COLOR, RendererMessages.MSG.getMsg( "background.color" ) ) );

        // Add all settings to the theme-fields, which render the html-header
        facts.stream().map( AdHocRendererFactory::getThemeSettings ).filter( theme -> theme != null && theme.getComponentLocation().equals( ComponentSettings.ComponentLocation.header ) )
                .forEach( componentSettings::add );

        // Now prepare the default ones, which the framework brings along
        ComponentSettings groups = new ComponentSettings( "groups", RendererMessages.MSG.getMsg( "settings.groups" ) );
        // The groups section is added after the header contributions and before summary.
        componentSettings.add( groups );

        GroupControl groupsThemes = groups.addGroup( "Groups", null );
        // Unlike the appearance controls, the group controls pass explicit labels.
        groupsThemes.add( new SelectControl( AdHocTheme.GROUPS_FONT_SIZE, RendererMessages.MSG.getMsg( "font.size" ), ThemeStore.FONT_SIZES ) );
        groupsThemes.add( new ColorControl( AdHocTheme.GROUPS_FONT_COLOR, RendererMessages.MSG.getMsg( "font.color" ) ) );
        groupsThemes.add( new BooleanControl( AdHocTheme.GROUPS_FONT_STYLE_BOLD, RendererMessages.MSG.getMsg( "font.style.bold" ) ) );
        groupsThemes.add( new BooleanControl( AdHocTheme.GROUPS_FONT_STYLE_ITALIC, RendererMessages.MSG.getMsg( "font.style.italic" ) ) );
        groupsThemes.add( new BooleanControl( AdHocTheme.GROUPS_FONT_STYLE_UNDERLINE, RendererMessages.MSG.getMsg( "font.style.underline" ) ) );


        // The summary section follows groups and comes before any body contributions.
        ComponentSettings summary = new ComponentSettings( "summary", RendererMessages.MSG.getMsg( "settings.summary" ) );
        componentSettings.add( summary );

        GroupControl summaryPanel = summary.addGroup( "Summary", null );
        summaryPanel.add( new ColorControl( AdHocTheme.SUMMARY_FONT_COLOR, RendererMessages.MSG.getMsg( "font.color" ) ) );
        summaryPanel.add( new BooleanControl( AdHocTheme.SUMMARY_FONT_STYLE_BOLD, RendererMessages.MSG.getMsg( "font.style.bold" ) ) );
        summaryPanel.add( new BooleanControl( AdHocTheme.SUMMARY_FONT_STYLE_ITALIC, RendererMessages.MSG.getMsg( "font.style.italic" ) ) );
        summaryPanel.add( new BooleanControl( AdHocTheme.SUMMARY_FONT_STYLE_UNDERLINE, RendererMessages.MSG.getMsg( "font.style.underline" ) ) );

        // All renderer add their components
        facts.stream().map( AdHocRendererFactory::getThemeSettings ).filter( theme -> theme != null && theme.getComponentLocation().equals( ComponentSettings.ComponentLocation.body ) )
                .forEach( componentSettings::add );
        // getThemeSettings is called again on every pass, one pass per location. Null results are
        // skipped, and footer sections come last.
        facts.stream().map( AdHocRendererFactory::getThemeSettings ).filter( theme -> theme != null && theme.getComponentLocation().equals( ComponentSettings.ComponentLocation.footer ) )
                .forEach( componentSettings::add );

        // A null value here means that no stored theme was loaded.
        Map<String, String> properties = null;
        if( id != null ) {
            ThemeStore themeStore = ThemeStore.getInstance();
            AdHocTheme theme = themeStore.getTheme( id );
            // An unknown id is detected by comparing against the MISSING_THEME sentinel. It is
            // reported to the client with the id in the message.
            if( theme.equals( ThemeStore.MISSING_THEME ) ) {
                throw new ClientMessageException( RendererMessages.MSG.getMsg( "theme.missing", id ) );
            }

            // The conversion gets a new HashMap filled from the theme's properties, not the
            // theme's own map.
            properties = AdHocRendererFactory.convertThemeSettingsFromServerModelToUiModel( new HashMap<>( theme.getProperties() ) );
            // The name is blanked first and refilled only when not duplicating, so a duplicate of
            // "Blue" starts with an empty name.
            properties.put( "theme.name", "" );
            if( !duplicate ) {
                properties.put( "theme.name", theme.getName() );
            }

            // The logo is added only when metadata exists and the store returns a stream.
            // Try-with-resources closes the stream.
            LogoMetaData metadata = themeStore.getLogoMetaData( id );
            if( metadata != null ) {
                try( InputStream is = themeStore.getLogoStream(id) ) {
                    if( is != null ) {
                        Map<String, String> imageProperties = new HashMap<>();
                        imageProperties.put( "type", metadata.getMimeType() );
                        imageProperties.put( "name", metadata.getName() );
                        imageProperties.put( "width", String.valueOf(metadata.getWidth() ) );
                        imageProperties.put( "height", String.valueOf( metadata.getHeight() ) );
                        byte[] imageData = IOFunctions.readBytes( is );
                        // The image becomes a data URL, so a PNG gives "data:image/png;base64,"
                        // followed by the encoded bytes.
                        imageProperties.put( "data", "data:" + metadata.getMimeType() + ";base64," + Base64.getEncoder().encodeToString( imageData ) );
                        // The five image entries are serialized into one JSON string and stored
                        // under the logo key, because the property map holds only strings.
                        String imageJsonString = new Json().toJson( imageProperties );
                        properties.put( PageHeaderKeys.LOGO.getName(), imageJsonString );
                    }
                }
            }
        }

        // Without a stored theme, the defaults come from converting an empty server model, and the
        // name is blank.
        if( properties == null ) {
            properties = AdHocRendererFactory.convertThemeSettingsFromServerModelToUiModel( Map.of() );
            properties.put( "theme.name", "" );
        }

        // Add a preview of the grouping headers
        List<PreviewData> previews = new ArrayList<>();

        // This fixed preview shows headings h1 to h6, each labeled with the localized grouping
        // text and its level number, for example "… 1" to "… 6".
        PreviewData general1 = new PreviewData( "<h1 class='adhocthemed stickyheader'>" + RendererMessages.MSG.getMsg( "preview.grouping" ) + " 1</h1>"
                        + "<h2 class='adhocthemed stickyheader'>" + RendererMessages.MSG.getMsg( "preview.grouping" ) + " 2</h2>"
                        + "<h3 class='adhocthemed stickyheader'>" + RendererMessages.MSG.getMsg( "preview.grouping" ) + " 3</h3>"
                        + "<h4 class='adhocthemed stickyheader'>" + RendererMessages.MSG.getMsg( "preview.grouping" ) + " 4</h4>"
                        + "<h5 class='adhocthemed stickyheader'>" + RendererMessages.MSG.getMsg( "preview.grouping" ) + " 5</h5>"
                        + "<h6 class='adhocthemed stickyheader'>" + RendererMessages.MSG.getMsg( "preview.grouping" ) + " 6</h6>" );
        previews.add( general1 );

        // Each factory gets the same id, which may be null for a new theme. Null previews are left
        // out, and the fixed preview stays first.
        for( AdHocRendererFactory fact : facts ) {
            PreviewData data = fact.getPreviewData( id );
            if( data != null ) {
                previews.add( data );
            }
        }

        GetThemeFieldsResponse ret = new GetThemeFieldsResponse( componentSettings, properties, previews );

        return ret;
    }

    @Override
    public String getMethodName() {
        return "adhoc.configuration.themes.getfields";
    }

    @Override
    public short getMethodType() {
        return 1;
    }
}
