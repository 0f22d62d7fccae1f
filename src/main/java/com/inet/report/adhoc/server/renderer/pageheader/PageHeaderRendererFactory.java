/*
 * Describes the page header component to the ad-hoc server: the property keys it stores, the UI
 * controls for its settings and theme settings, the conversion of those settings between UI and
 * server maps, the CSS for the header markup and a static preview. Title and logo mode are
 * per-component renderer properties, while header type, title font and logo belong to the theme.
 * createInstanceFrom and createRenderer pass the definition's properties to a new
 * PageHeaderRenderer, which reads titleKey and inlineLogoDataKey from them.
 */
package com.inet.report.adhoc.server.renderer.pageheader;

import com.inet.field.SelectOption;
import com.inet.id.GUID;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.api.renderer.AdHocRenderer;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.renderer.PreviewData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.theming.ThemePropertyKey;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.PageHeaderType;
import com.inet.report.adhoc.server.theming.ThemeManager;
import com.inet.report.adhoc.webgui.controls.BooleanControl;
import com.inet.report.adhoc.webgui.controls.ComponentComplexity;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;
import com.inet.report.adhoc.webgui.controls.ConditionalLocalizedKey;
import com.inet.report.adhoc.webgui.controls.GroupControl;
import com.inet.report.adhoc.webgui.controls.LogoControl;
import com.inet.report.adhoc.webgui.controls.SelectControl;
import com.inet.report.adhoc.webgui.controls.TextControl;
import com.inet.shared.utils.MemoryStream;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for the renderer which draws the ad-hoc page header.
 *
 */
public class PageHeaderRendererFactory extends AdHocRendererFactory<PageHeaderRenderer>
{

    /**
     * PageHeaderRenderer reads this renderer property, and the conversions below move it between
     * the UI and server maps.
     */
    @Nonnull
    public static final RendererPropertyKey<String> titleKey = new RendererPropertyKey<>( "title", String.class );

    /**
     * PageHeaderRenderer parses this renderer property, but it has no UI control or conversion in
     * this class.
     */
    @Nonnull
    public static final RendererPropertyKey<Boolean> inlineLogoDataKey = new RendererPropertyKey<>( "pageheader.logo.inlineData", Boolean.class );

    /**
     * Defaults to NONE, and the title font and logo groups in the theme settings are shown only
     * while the type is not NONE.
     */
    @Nonnull
    public static final ThemePropertyKey<PageHeaderType> pageHeaderTypeKey = new ThemePropertyKey<>( "pageheader.type", PageHeaderType.class,
                                                                                                     PageHeaderType.NONE );

    /**
     * The server stores this in the unit produced by the points-to-twips transfer: at 20 twips per
     * point, the default 480 appears as 24 in the UI, and a UI value of 12 is stored as 240.
     */
    @Nonnull
    public static final ThemePropertyKey<Integer> fontSizeKey = new ThemePropertyKey<>( "pageheader.font.size", Integer.class,
                                                                                        480 );

    @Nonnull
    public static final ThemePropertyKey<Boolean> fontBoldKey = new ThemePropertyKey<>( "pageheader.font.style.bold", Boolean.class, true );

    @Nonnull
    public static final ThemePropertyKey<Boolean> fontItalicKey = new ThemePropertyKey<>( "pageheader.font.style.italic", Boolean.class, false );

    @Nonnull
    public static final ThemePropertyKey<Boolean> fontUnderlineKey = new ThemePropertyKey<>( "pageheader.font.style.underline", Boolean.class, false );

    /**
     * Edited through the LogoControl in the theme settings.
     */
    @Nonnull
    public static final ThemePropertyKey<String> logoKey = new ThemePropertyKey<>( "pageheader.logo", String.class, "" );


    /**
     * Create a new instance
     */
    public PageHeaderRendererFactory()
    {
        // The same "pageheader" name is used for the component settings, the extension name of
        // PageHeaderContent and its CSS class.
        super( "pageheader" );
    }

    @Override
    public void validate( @Nonnull AdHocDefinition definition ) throws ValidationException
    {

    }

    /**
     * Creates the page header renderer for the given definition.
     * @param properties the definition with the renderer settings
     * @return the new renderer
     */
    @Nonnull
    public PageHeaderRenderer createRenderer( @Nonnull AdHocDefinition properties )
    {
        // Only the property map is passed on, and the renderer reads the title and the inline-logo
        // flag from it once, at construction.
        return new PageHeaderRenderer( properties.getProperties() );
    }

    @Override
    @Nonnull
    public ComponentSettings getComponentSettings( @Nonnull ComponentComplexity complexity )
    {
        ComponentSettings settings = new ComponentSettings( "pageheader", ComponentSettings.ComponentLocation.header );
        // The header output depends on the theme (logo and title font), so a theme change needs a
        // new rendering.
        settings.setThemeChangeRequiredRendering( true );

        GroupControl group = settings.addGroup( "group.title", "" );
        // The title is the only per-component setting edited here, and its control name matches
        // titleKey so the conversions below find the value.
        group.add( new TextControl( titleKey.getName(), RendererHelper.messages.getMsg( "PageHeader.title" ) ) );
        return settings;
    }

    @Override
    @Nonnull
    public ComponentSettings getDefaultSettings()
    {
        return new ComponentSettings( "pageheader" );
    }

    @Override
    @Nullable
    public ComponentSettings getThemeSettings()
    {
        ComponentSettings settings = new ComponentSettings( "pageheader", ComponentSettings.ComponentLocation.header );
        GroupControl group = settings.addGroup( "PageHeader", null );
        // The option values are the enum constant names, which is also the string form that
        // visibleWhen compares against below.
        List<SelectOption> options = new ArrayList<>();
        options.add( new SelectOption( PageHeaderType.NONE.name(), RendererHelper.messages.getMsg( "pageheader.type.none" ) ) );
        options.add( new SelectOption( PageHeaderType.FIRST_PAGE.name(), RendererHelper.messages.getMsg( "pageheader.type.firstpage" ) ) );
        options.add( new SelectOption( PageHeaderType.ALL_PAGES.name(), RendererHelper.messages.getMsg( "pageheader.type.allpages" ) ) );
        group.add( new SelectControl( pageHeaderTypeKey.getName(), options ) );
        group = settings.addGroup( "PageHeader.title" );
        group.add( new SelectControl( fontSizeKey, RendererHelper.messages.getMsg( "font.size" ), ThemeManager.fontSizeOptions ) );
        group.add( new BooleanControl( fontBoldKey, RendererHelper.messages.getMsg( "font.style.bold" ) ) );
        group.add( new BooleanControl( fontItalicKey, RendererHelper.messages.getMsg( "font.style.italic" ) ) );
        group.add( new BooleanControl( fontUnderlineKey, RendererHelper.messages.getMsg( "font.style.underline" ) ) );
        // Hides the title font group while the header type is NONE.
        group.visibleWhen( pageHeaderTypeKey.getName(), ConditionalLocalizedKey.ConditionOperator.NE, PageHeaderType.NONE.name() );

        group = settings.addGroup( "PageHeader.logo" );
        group.add( new LogoControl( logoKey.getName(), RendererHelper.messages.getMsg( "PageHeader.logo.label" ) ) );
        // The logo group uses the same condition, so with type NONE only the type selector is
        // visible.
        group.visibleWhen( pageHeaderTypeKey.getName(), ConditionalLocalizedKey.ConditionOperator.NE, PageHeaderType.NONE.name() );
        return settings;
    }

    @Override
    public void convertUiModeltoServerModel( @Nonnull Map<String, String> uiSettings,
                                             @Nonnull Map<RendererPropertyKey<?>, String> serverSettings )
    {
        // Only the title is copied, and any other UI keys in uiSettings are not taken into the
        // server model.
        transferUiProperty( titleKey, uiSettings, serverSettings );
    }

    @Override
    public void convertServerModeltoUiModel( @Nonnull Map<RendererPropertyKey<?>, String> serverSettings,
                                             @Nonnull Map<String, String> uiSettings )
    {
        transferServerProperty( titleKey, serverSettings, uiSettings );
    }

    @Override
    @Nonnull
    public URL getIconURL()
    {
        return getClass().getResource( "/com/inet/report/adhoc/server/images/pageheader.svg" );
    }

    @Override
    protected void convertThemeSettingsFromUiModelToServerModel( @Nonnull Map<String, String> uiSettings, @Nonnull Map<ThemePropertyKey<?>, String> serverSettings )
    {
        transferUnconvertedValueOrDefaultToServerModel( pageHeaderTypeKey, uiSettings, serverSettings );
        // The font size is converted from points in the UI to twips on the server, the other
        // values are copied unchanged, and the key's default is used when a value is absent.
        transferConvertedPointsToTwipsOrDefaultToServerModel( fontSizeKey, uiSettings, serverSettings );
        transferUnconvertedValueOrDefaultToServerModel( fontBoldKey, uiSettings, serverSettings );
        transferUnconvertedValueOrDefaultToServerModel( fontItalicKey, uiSettings, serverSettings );
        transferUnconvertedValueOrDefaultToServerModel( fontUnderlineKey, uiSettings, serverSettings );
    }

    @Override
    protected void convertThemeSettingsFromServerModelToUiModel( @Nonnull Map<ThemePropertyKey<?>, String> serverSettings, @Nonnull Map<String, String> uiSettings )
    {
        transferUnconvertedValueOrDefaultToUiModel( pageHeaderTypeKey, serverSettings, uiSettings );
        // This reverses the UI-to-server conversion, turning twips back into points, so 480
        // becomes 24.
        transferConvertedTwipsToPointsOrDefaultToUiModel( fontSizeKey, serverSettings, uiSettings );
        transferUnconvertedValueOrDefaultToUiModel( fontBoldKey, serverSettings, uiSettings );
        transferUnconvertedValueOrDefaultToUiModel( fontItalicKey, serverSettings, uiSettings );
        transferUnconvertedValueOrDefaultToUiModel( fontUnderlineKey, serverSettings, uiSettings );
    }

    @Override
    public void appendCSS( @Nonnull AdHocTheme theme, @Nonnull MemoryStream css )
    {
        // The header is a horizontal flex row with centred items and 15px gaps, and its height is
        // capped at 225px with overflow hidden.
        css.writeASCII( ".adhocthemed.pageheader { display: flex; flex-direction: row; align-items: center; gap: 15px; max-height: 225px; overflow: hidden;}" );
        css.writeASCII( ".adhocthemed.pageheader .pagetitle {" );
        css.writeASCII( "flex-grow: 1;" );
        // The title's font comes from the theme's page header settings and is placed inside the
        // .pagetitle rule.
        AdHocTheme.appendFontFromTheme( css, theme.getPageHeader() );
        css.writeASCII( "}" );
        css.writeASCII( ".adhocthemed.pageheader .pagelogo {" );
        // The logo takes at least a tenth of the width and sits at the right, and both its box and
        // its image are limited to 150px height so that large logos scale down.
        css.writeASCII( "min-width: 10%; flex-grow: 1; max-height: 150px; text-align: right;" );
        css.writeASCII( "}" );
        css.writeASCII( ".adhocthemed.pageheader .pagelogo img {" );
        css.writeASCII( "max-width: 100%; max-height: 150px;" );
        css.writeASCII( "}" );
    }

    @Override
    public @Nullable PreviewData getPreviewData( @Nullable GUID theme )
    {
        // Uses the same class structure as PageHeaderContent's output so the appendCSS rules
        // apply. The logo box is hidden and its img has no source, so only the localized sample
        // title shows.
        return new PreviewData( ComponentSettings.ComponentLocation.header, "<div class='adhocthemed pageheader'>" + //
                                                                            "<div class='pagetitle'>" + RendererHelper.messages.getMsg( "pageheader.preview.title" ) + "</div>" + //
                                                                            "<div class='pagelogo' style='display:none'>" + //
                                                                            "<img>" + //
                                                                            "</div>" + //
                                                                            "</div>" );
    }

    @Override
    @Nonnull
    public AdHocRenderer createInstanceFrom( @Nonnull AdHocDefinition definition )
    {
        // Delegates to createRenderer, so both paths build the renderer the same way.
        return createRenderer( definition );
    }
}
