/*
 * Registers the page header component. It defines the renderer property keys for the title and the
 * inline logo, and the theme property keys for the header type, font and logo. It builds the
 * editor controls for both and copies values between the UI string model and the server property
 * maps. createRenderer and createInstanceFrom read a definition's properties into a
 * PageHeaderRenderer, and appendCSS supplies styles for the classes that PageHeaderOutput writes.
 * The output depends on the theme, so the component is flagged to re-render when the theme
 * changes.
 */
package com.inet.report.adhoc.server.renderer.pageheader;

import com.inet.field.SelectOption;
import com.inet.id.GUID;
import com.inet.report.adhoc.server.api.common.ValidationException;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.api.renderer.AdHocRendererFactory;
import com.inet.report.adhoc.server.api.renderer.DataViewRenderer;
import com.inet.report.adhoc.server.api.renderer.PreviewData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.theming.ThemePropertyKey;
import com.inet.report.adhoc.server.renderer.MessageResources;
import com.inet.report.adhoc.server.theming.AdHocThemeRegistry;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.PageHeaderType;
import com.inet.report.adhoc.webgui.controls.BooleanControl;
import com.inet.report.adhoc.webgui.controls.Complexity;
import com.inet.report.adhoc.webgui.controls.ComponentSettings;
import com.inet.report.adhoc.webgui.controls.ComponentSettings.ComponentLocation;
import com.inet.report.adhoc.webgui.controls.ConditionalLocalizedkey.ConditionOperator;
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
 * Factory for the page header renderer
 */
public class PageHeaderRendererFactory extends AdHocRendererFactory<PageHeaderRenderer>
{
    /**
     * PageHeaderRenderer reads this key, and it is the only renderer property copied by either
     * model conversion below.
     */
    @Nonnull
    public static final RendererPropertyKey<String> titleKey = new RendererPropertyKey<String>( "title", String.class );

    /**
     * The renderer parses this value as a boolean string; no component control or conversion
     * method here sets it.
     */
    @Nonnull
    public static final RendererPropertyKey<Boolean> inlineDataKey =
        new RendererPropertyKey<Boolean>( "pageheader.logo.inlineData", Boolean.class );

    /**
     * Defaults to NONE, and the title and logo theme groups are visible only while this value
     * differs from NONE.
     */
    @Nonnull
    public static final ThemePropertyKey<PageHeaderType> pageHeaderTypeKey =
        new ThemePropertyKey<PageHeaderType>( "pageheader.type", PageHeaderType.class, PageHeaderType.NONE );

    /**
     * This is the only theme key moved through a unit-converting helper; the type and style keys
     * are copied unchanged.
     */
    @Nonnull
    public static final ThemePropertyKey<Integer> fontSizeKey = new ThemePropertyKey<Integer>( "pageheader.font.size",
                                                                                              Integer.class,
                                                                                              480 );

    @Nonnull
    public static final ThemePropertyKey<Boolean> boldKey =
        new ThemePropertyKey<Boolean>( "pageheader.font.style.bold", Boolean.class, true );

    @Nonnull
    public static final ThemePropertyKey<Boolean> italicKey =
        new ThemePropertyKey<Boolean>( "pageheader.font.style.italic", Boolean.class, false );

    @Nonnull
    public static final ThemePropertyKey<Boolean> underlineKey =
        new ThemePropertyKey<Boolean>( "pageheader.font.style.underline", Boolean.class, false );

    /**
     * Defaults to an empty string; the LogoControl edits it, but it is not among the keys moved by
     * the theme-settings conversions here.
     */
    @Nonnull
    public static final ThemePropertyKey<String> logoKey =
        new ThemePropertyKey<String>( "pageheader.logo", String.class, "" );

    /**
     * Create a new instance.
     */
    public PageHeaderRendererFactory()
    {
        // The id "pageheader" is the same string used as the output's extension name, as the
        // settings ids and in the CSS class.
        super( "pageheader" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void validate( @Nonnull AdHocDefinition rendererDefinition ) throws ValidationException
    {
        // nothing to do
    }

    /**
     * Create a page header renderer from the properties of the definition.
     * @param rendererDefinition the definition
     * @return the renderer
     */
    public @Nonnull PageHeaderRenderer createRenderer( @Nonnull AdHocDefinition rendererDefinition )
    {
        // Property values arrive as strings keyed by RendererPropertyKey, and the renderer parses
        // them itself.
        Map<RendererPropertyKey<?>, String> properties = rendererDefinition.getProperties();
        return new PageHeaderRenderer( properties );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull ComponentSettings getComponentSettings( @Nonnull Complexity complexity )
    {
        ComponentSettings definition = new ComponentSettings( "pageheader", ComponentLocation.header );
        // The rendered header takes its logo from the theme registry, so a theme change needs a
        // fresh render.
        definition.setThemeChangeRequiredRendering( true );

        // Only the title is editable per component; the type, font and logo belong to the theme
        // settings.
        GroupControl group = definition.addGroup( "group.title", "" );
        group.add( new TextControl( titleKey.getName(),
                                    MessageResources.MSG.getMsg( "PageHeader.title" ) ) );
        return definition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull ComponentSettings getDefaultSettings()
    {
        return new ComponentSettings( "pageheader" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable ComponentSettings getThemeSettings()
    {
        ComponentSettings definition = new ComponentSettings( "pageheader", ComponentLocation.header );
        // This group holds the select offering NONE, FIRST_PAGE and ALL_PAGES, submitted under the
        // type key's name.
        GroupControl profilegroup = definition.addGroup( "PageHeader", null );

        List<SelectOption> options = new ArrayList<SelectOption>();
        options.add( new SelectOption( PageHeaderType.NONE.name(),
                                       MessageResources.MSG.getMsg( "pageheader.type.none" ) ) );
        options.add( new SelectOption( PageHeaderType.FIRST_PAGE.name(),
                                       MessageResources.MSG.getMsg( "pageheader.type.firstpage" ) ) );
        options.add( new SelectOption( PageHeaderType.ALL_PAGES.name(),
                                       MessageResources.MSG.getMsg( "pageheader.type.allpages" ) ) );
        profilegroup.add( new SelectControl( pageHeaderTypeKey.getName(), options ) );

        GroupControl textgroup = definition.addGroup( "PageHeader.title" );
        textgroup.add( new SelectControl( fontSizeKey, MessageResources.MSG.getMsg( "font.size" ),
                                          AdHocThemeRegistry.FONT_SIZES ) );
        textgroup.add( new BooleanControl( boldKey, MessageResources.MSG.getMsg( "font.style.bold" ) ) );
        textgroup.add( new BooleanControl( italicKey, MessageResources.MSG.getMsg( "font.style.italic" ) ) );
        textgroup.add( new BooleanControl( underlineKey, MessageResources.MSG.getMsg( "font.style.underline" ) ) );
        // The logo group below uses the same condition, so choosing NONE hides the font and logo
        // settings together.
        textgroup.visibleWhen( pageHeaderTypeKey.getName(), ConditionOperator.NE,
                               PageHeaderType.NONE.name() );

        GroupControl logogroup = definition.addGroup( "PageHeader.logo" );
        logogroup.add( new LogoControl( logoKey.getName(),
                                        MessageResources.MSG.getMsg( "PageHeader.logo.label" ) ) );
        logogroup.visibleWhen( pageHeaderTypeKey.getName(), ConditionOperator.NE, PageHeaderType.NONE.name() );

        return definition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void convertUiModeltoServerModel( @Nonnull Map<String, String> model,
                                             @Nonnull Map<RendererPropertyKey<?>, String> properties )
    {
        // Only the title moves from the UI model into the properties; any other model entries are
        // not copied.
        transferUiProperty( titleKey, model, properties );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void convertServerModeltoUiModel( @Nonnull Map<RendererPropertyKey<?>, String> properties,
                                             @Nonnull Map<String, String> model )
    {
        transferServerProperty( titleKey, properties, model );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull URL getIconURL()
    {
        return getClass().getResource( "/com/inet/report/adhoc/server/images/pageheader.svg" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void convertThemeSettingsFromUiModelToServerModel( @Nonnull Map<String, String> model,
                                                                 @Nonnull Map<ThemePropertyKey<?>, String> properties )
    {
        // Font size is the only key transferred through a unit conversion here, so the reverse
        // method below must use the matching reverse helper for values to survive a round trip.
        transferUnconvertedValueOrDefaultToServerModel( pageHeaderTypeKey, model, properties );
        transferConvertedPointsToTwipsOrDefaultToServerModel( fontSizeKey, model, properties );
        transferUnconvertedValueOrDefaultToServerModel( boldKey, model, properties );
        transferUnconvertedValueOrDefaultToServerModel( italicKey, model, properties );
        transferUnconvertedValueOrDefaultToServerModel( underlineKey, model, properties );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void convertThemeSettingsFromServerModelToUiModel( @Nonnull Map<ThemePropertyKey<?>, String> properties,
                                                                 @Nonnull Map<String, String> model )
    {
        transferUnconvertedValueOrDefaultToUiModel( pageHeaderTypeKey, properties, model );
        transferConvertedTwipsToPointsOrDefaultToUiModel( fontSizeKey, properties, model );
        transferUnconvertedValueOrDefaultToUiModel( boldKey, properties, model );
        transferUnconvertedValueOrDefaultToUiModel( italicKey, properties, model );
        transferUnconvertedValueOrDefaultToUiModel( underlineKey, properties, model );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void appendCSS( @Nonnull AdHocTheme theme, @Nonnull MemoryStream css )
    {
        // The outer flex row lines up the title and logo side by side and clips content beyond
        // 225px of height; these class names must match those written by PageHeaderOutput.
        css.writeASCII( ".adhocthemed.pageheader { display: flex; flex-direction: row; align-items: center; gap: 15px; max-height: 225px; overflow: hidden;}" );
        css.writeASCII( ".adhocthemed.pageheader .pagetitle {" );
        css.writeASCII( "flex-grow: 1;" );
        // Title font settings come from the theme's page header entry, so title styling follows
        // the theme rather than the component.
        AdHocTheme.appendFontFromTheme( css, theme.getPageHeader() );
        css.writeASCII( "}" );
        css.writeASCII( ".adhocthemed.pageheader .pagelogo {" );
        // Both children grow, while the logo keeps at least 10% of the width, aligns right and is
        // capped at 150px in height like its img.
        css.writeASCII( "min-width: 10%; flex-grow: 1; max-height: 150px; text-align: right;" );
        css.writeASCII( "}" );
        css.writeASCII( ".adhocthemed.pageheader .pagelogo img {" );
        css.writeASCII( "max-width: 100%; max-height: 150px;" );
        css.writeASCII( "}" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable PreviewData getPreviewData( @Nullable GUID themeId )
    {
        // The preview uses a localized sample title and a hidden, empty logo div, so the layout
        // matches the real output without a theme image; themeId is not used.
        return new PreviewData( ComponentLocation.header, "<div class='adhocthemed pageheader'><div class='pagetitle'>"
                              + MessageResources.MSG.getMsg( "pageheader.preview.title" ) +
                "</div><div class='pagelogo' style='display:none'><img></div></div>" );
    }

    @Override
    public @Nonnull DataViewRenderer createInstanceFrom( @Nonnull AdHocDefinition adHocDefinition )
    {
        // Delegates to createRenderer, returning the result under the generic DataViewRenderer
        // type.
        return createRenderer( adHocDefinition );
    }

}
