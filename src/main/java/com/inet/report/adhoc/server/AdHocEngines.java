package com.inet.report.adhoc.server;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Area;
import com.inet.report.Engine;
import com.inet.report.Fields;
import com.inet.report.PromptField;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.ReportProperties;
import com.inet.report.Section;
import com.inet.report.Subreport;
import com.inet.report.Text;
import com.inet.report.TextPart;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.server.api.AdHocRenderService;
import com.inet.report.adhoc.server.api.model.AdHocReport;
import com.inet.report.adhoc.server.api.model.AdHocReportPage;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.renderer.RendererHelper;
import com.inet.report.adhoc.server.renderer.pageheader.PageHeaderRendererFactory;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.LogoMetaData;
import com.inet.report.adhoc.server.theming.ThemeFont;
import com.inet.report.adhoc.server.theming.ThemeManager;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.util.UnitUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A collection of helper methods for report engine creation.
 */
public class AdHocEngines
{
    /**
     * This is a 20-pixel separator height converted to twips.
     */
    private static final int DEFAULT_SECTION_HEIGHT = UnitUtils.pixelToTwips( 20.0 );

    /**
     * Tries to localize the given string.
     *
     * @param key the key to localize
     * @return the localized variant if found, otherwise the given string is returned.
     */
    public static @Nonnull String localize( @Nonnull String key )
    {
        return RendererHelper.messages.getMsg( key );
    }

    /**
     * Creates a report engine from the specified {@code report}
     * 
     * @param report the report
     * @param format the output format
     * @return engine
     * @throws IOException on io failures
     * @throws ReportException on engine read failures
     */
    public static @Nonnull Engine buildEngine( @Nonnull AdHocReport report, @Nonnull String format )
        throws IOException, ReportException
    {
        AdHocRenderService renderService =
            ServerPluginManager.getInstance().getSingleInstance( AdHocRenderService.class );
        Engine engine = RDC.createEmptyEngine( "java" );

        boolean isNotExcel = RendererHelper.isNotExcelFormat( format );
        String layout = report.getLayout();
        // A layout of the form "paper-<n>" selects paper size n. A non-numeric suffix is logged
        // and leaves the default paper and margins in place.
        if( layout != null && layout.startsWith( "paper-" ) )
        {
            try
            {
                int paperSize = Integer.parseInt( layout.substring( "paper-".length() ) );
                ReportProperties pr = engine.getReportProperties();
                // The first argument chooses the orientation: 2 for landscape, 1 for portrait.
                pr.setPaperSize( report.isLandscape() ? 2 : 1, paperSize );
                int portraitWidth = pr.getPaperWidth();
                int landscapeWidth = pr.getPaperWidth();
                // Margins step with paper width in twips, where 567 twips are 1 cm. Widths of at
                // least 10206 (18 cm) get 850 (1.5 cm), widths of at least 7938 (14 cm) get 567 (1
                // cm), and anything narrower gets 425 (0.75 cm). Both variables hold the same
                // width.
                int defaultMargin = (portraitWidth >= 7938 && landscapeWidth >= 7938)
                    ? ((portraitWidth >= 10206 && landscapeWidth >= 10206) ? 850 : 567) : 425;
                pr.setMarginTop( defaultMargin );
                pr.setMarginLeft( defaultMargin );
                pr.setMarginBottom( defaultMargin );
                pr.setMarginRight( defaultMargin );
            }
            catch( Throwable e )
            {
                AdHocServerPlugin.LOGGER.error( e );
            }
        }
        // The default first sections of the report header, report footer, page header and page
        // footer start suppressed. addPageHeader re-enables the one it fills.
        String[] suppressAreas = { "RH", "RF", "PH", "PF" };
        for( String areaType : suppressAreas )
        {
            Area area = engine.getArea( areaType );
            if( area != null )
            {
                // suppress the first section of the area
                area.getSection( 0 ).setSuppress( true );
            }
        }

        Area rootArea = engine.getArea( 2 );
        String themeName = report.getTheme();
        AdHocTheme theme = ThemeManager.getInstance().getThemeByName( themeName );

        // first set up the sections of the root area: one per definition, plus separator sections if not excel
        int pageCount = 0;
        for( AdHocReportPage page : report.getPages() )
        {
            List<AdHocDefinition> defs = page.getDefinitions();
            for( int i = 0; i < defs.size(); i++ )
            {
                if( isNotExcel && i > 0 )
                {
                    Section separationSection = rootArea.addSection();
                    RendererHelper.applySectionBackground( separationSection, theme );
                    separationSection.setHeight( DEFAULT_SECTION_HEIGHT );
                }
                if( pageCount > 0 )
                {
                    rootArea.addSection();
                }
                pageCount++;
            }
        }

        Engine detailEngine;

        int rootArean = 0;
        // With exactly one definition overall, it is prepared directly into the main engine with
        // no subreport, page break or title.
        boolean singleDef = pageCount == 1;
        Map<String, Integer> usedExt = new HashMap<>();
        for( AdHocReportPage page : report.getPages() )
        {
            List<AdHocDefinition> defs = page.getDefinitions();
            for( int i = 0; i < defs.size(); i++ )
            {
                AdHocDefinition def = defs.get( i );
                if( singleDef )
                {
                    detailEngine = engine;
                }
                else
                {
                    // The index must match the layout from the first loop. It advances by 2 for
                    // a definition that is preceded by a separator and by 1 otherwise, so that
                    // both loops stay aligned; the definition's section is the one before it.
                    if( isNotExcel && i > 0 )
                    {
                        // skip the separator section
                        rootArean += 2;
                    }
                    else
                    {
                        rootArean++;
                    }
                    Section detailSection = rootArea.getSection( rootArean - 1 );
                    // The first definition of each page starts a new page, including the very
                    // first page.
                    if( i == 0 )
                    {
                        // the first element of a page causes a page break
                        detailSection.setNewPageBefore( true );
                    }

                    Subreport subrep =
                        detailSection.addSubreport( 0, 0, detailSection.getWidth(), detailSection.getHeight() );
                    subrep.setLeftLineStyle( 0 );
                    subrep.setRightLineStyle( 0 );
                    subrep.setTopLineStyle( 0 );
                    subrep.setBottomLineStyle( 0 );
                    detailEngine = subrep.getEngine();

                    String extName = def.getExtensionName();
                    // Repeated extensions get numbered titles, for example the second chart
                    // becomes "<localized name>(2)". The first occurrence has no suffix.
                    int index = usedExt.getOrDefault( extName, 0 );
                    index++;
                    usedExt.put( extName, index );
                    String title = localize( extName );
                    if( index > 1 )
                    {
                        title += "(" + index + ")";
                    }
                    detailEngine.setReportTitle( title );
                }
                renderService.prepare( detailEngine, def, themeName );
            }
        }

        // The page header goes into the report header for the first page only, or into the page
        // header for every page. Any other type adds no header.
        switch( theme.getPageHeaderType() )
        {
            case FIRST_PAGE:
            {
                Area headerArea = engine.getArea( "RH" );
                addPageHeader( headerArea, theme, report.getPageHeader(), isNotExcel );
                break;
            }
            case ALL_PAGES:
            {
                Area headerArea = engine.getArea( "PH" );
                addPageHeader( headerArea, theme, report.getPageHeader(), isNotExcel );
                break;
            }
            default:
        }

        return engine;
    }

    /**
     * Creates a report engine for exporting from the specified {@code report}. Meta properties like report name and URL
     * are added to the engine.
     * 
     * @param reportName the report name
     * @param report the report
     * @param format the output format
     * @return engine
     * @throws IOException on io failures
     * @throws ReportException on engine read failures
     */
    public static @Nonnull Engine buildEngineForExport( @Nonnull String reportName, @Nonnull AdHocReport report,
            @Nonnull String format ) throws IOException, ReportException
    {
        Engine engine = AdHocEngines.buildEngine( report, format );
        applyReportMetadata( engine, format, reportName, report );
        return engine;
    }

    /**
     * Adds the page header to the given area.
     * 
     * @param area the area to add the page header to
     * @param theme the theme to use
     * @param definition the page header definition, can be <code>null</code>
     * @param isNotExcel if a separator section should be added
     * @throws IOException on io failures
     * @throws ReportException on engine failures
     */
    private static void addPageHeader( @Nonnull Area area, @Nonnull AdHocTheme theme,
            @Nullable AdHocDefinition definition, boolean isNotExcel ) throws IOException, ReportException
    {
        ThemeManager themeManager = ThemeManager.getInstance();
        ThemeFont font = theme.getPageHeader();

        Section headerSection = area.getSection( 0 );
        headerSection.setSuppress( false );
        RendererHelper.applySectionBackground( headerSection, theme );

        int logoWidth = 0;
        int logoHeight = 0;

        LogoMetaData data = themeManager.getLogoMetaData( theme.getID() );
        if( data != null )
        {
            try( InputStream inputStream = themeManager.getLogoStream( theme.getID() ) )
            {
                if( inputStream != null )
                {
                    logoWidth = UnitUtils.pixelToTwips( data.getWidth() );
                    logoHeight = UnitUtils.pixelToTwips( data.getHeight() );
                    byte[] image = IOFunctions.readBytes( inputStream );
                    // The logo is right-aligned at the top of the header section, at its pixel
                    // size converted to twips.
                    headerSection.addPicture( headerSection.getWidth() - logoWidth, 0, logoWidth,
                        logoHeight, image ).setToolTipsText( data.getName() );
                }
            }
        }

        String title = null;
        if( definition != null )
        {
            title = definition.getProperties().get( PageHeaderRendererFactory.titleKey );
        }
        // The title is read from the header definition's properties. With no definition or an
        // empty title, only the logo and background are added.
        if( !StringFunctions.isEmpty( title ) )
        {
            int labelHeight = RendererHelper.calculateLineHeight( font );
            // The text box is as tall as the largest of one text line, the section height and the
            // logo height.
            int height = Math.max( labelHeight, headerSection.getHeight() );
            height = Math.max( height, logoHeight );
            Text textObject = headerSection.addText( 0, 0, headerSection.getWidth() - logoWidth, height );
            textObject.setCanGrow( true );
            TextPart part = textObject.addParagraph().addTextPart( title );
            RendererHelper.applyFontStyle( part, font );
            part.setHeight( labelHeight );
        }

        if( isNotExcel )
        {
            Section separationSection = area.addSection();
            RendererHelper.applySectionBackground( separationSection, theme );
            separationSection.setHeight( DEFAULT_SECTION_HEIGHT );
            // If the area already had more than the original section, the new separator is moved
            // to index 1, directly after the header section.
            if( area.getSectionCount() > 2 )
            {
                // move to top if content is before
                area.moveSection( area.getSectionCount() - 1, 1 );
            }
        }
    }

    /**
     * Creates a deep clone from the given engine.
     *
     * @param engine the engine to create clone from
     * @param exportFormat the format for export
     * @param reportName the report name
     * @param report the report
     * @return the cloned engine, not null
     * @throws Exception on clone failures
     */
    public static @Nonnull Engine cloneEngine( @Nonnull Engine engine, @Nonnull String exportFormat,
            @Nonnull String reportName, @Nonnull AdHocReport report ) throws Exception
    {
        FastByteArrayOutputStream bout = new FastByteArrayOutputStream();
        // The deep clone is a save-and-reload round trip, loaded in the export format with the
        // current thread's locale and time zone.
        RDC.saveEngine( bout, engine );

        Engine clone =
            RDC.loadEngine( null, new FastByteArrayInputStream( bout.toByteArray() ), exportFormat,
                createClientProperties() );
        applyReportMetadata( clone, exportFormat, reportName, report );
        // Data source configuration and prompt values are copied afterwards. This assumes the
        // reloaded engine has the same subreports and prompt fields at the same indexes.
        copyEngineSettings( engine, clone );
        int subReportCount = engine.getSubReportCount();
        for( int i = 0; i < subReportCount; i++ )
        {
            Engine subReportEngine = engine.getSubReport( i );
            Engine cleanSubReportEngine = clone.getSubReport( i );
            copyEngineSettings( subReportEngine, cleanSubReportEngine );
        }
        return clone;
    }

    /**
     * Copies the settings from a source to a target engine
     *
     * @param source source engine
     * @param target target engine
     * @throws ReportException on engine read failures
     */
    private static void copyEngineSettings( @Nonnull Engine source, @Nonnull Engine target ) throws ReportException
    {
        // Datasource config handling
        DataSourceConfiguration sourceDSConfig =
            source.getDatabaseTables().getDatasource( 0 ).getDataSourceConfiguration();
        if( sourceDSConfig != null )
        {
            target.getDatabaseTables().getDatasource( 0 ).setDataSourceConfiguration( sourceDSConfig );
        }

        // Prompt Fields handling
        Fields sourceFields = source.getFields();
        Fields targetFields = target.getFields();
        int promptFieldsCount = sourceFields.getPromptFieldsCount();
        for( int i = 0; i < promptFieldsCount; i++ )
        {
            PromptField field = sourceFields.getPromptField( i );
            targetFields.getPromptField( i ).setPromptValue( field.getPromptValue() );
        }
    }

    /**
     * Creates client properties in server context
     *
     * @return client properties
     */
    public static @Nonnull Properties createClientProperties()
    {
        Properties properties = new Properties();
        properties.put( "locale", ClientLocale.getThreadLocale().toString() );
        properties.put( "timezone", ClientTimezone.getTimeZone().getID() );
        return properties;
    }

    /**
     * Applies meta and user data to an engine
     * 
     * @param engine engine
     * @param exportFormat the format for export
     * @param reportName report name
     * @param report the report
     * @throws ReportException on engine read failures
     * @throws IOException on io failures
     */
    public static void applyReportMetadata( @Nonnull Engine engine, @Nonnull String exportFormat,
            @Nonnull String reportName, @Nonnull AdHocReport report ) throws ReportException, IOException
    {
        engine.getMetaProperties().put( "adhocReportName", reportName );

        // The URL holds the whole report as compressed, URL-safe Base64 JSON after a fixed
        // "adhoc/report/shared_" prefix.
        String serializedReport = "adhoc/report/shared_" + toSerializedReport( report, true );
        engine.getMetaProperties().put( "adhocReportURL", serializedReport );

        if( exportFormat != null )
        {
            Properties userProperties = engine.getUserProperties();
            if( userProperties == null )
            {
                // A fresh set is created when the engine has none, so the export format is always
                // set afterwards.
                userProperties = new Properties();
            }
            userProperties.put( "export_fmt", exportFormat );
            engine.setUserProperties( userProperties );
        }
    }

    /**
     * Converts the specified {@code report} into a JSON string.
     * 
     * @param report report
     * @param compress if the JSON should be gzip compressed and URL safe Base64 encoded
     * @return JSON string of the report, or its compressed and encoded form
     * @throws IOException on io failures
     */
    public static String toSerializedReport( @Nonnull AdHocReport report, boolean compress ) throws IOException
    {
        String serializedReport = new Json().toJson( report );
        if( compress )
        {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // The gzip stream has to be closed, here through try-with-resources, before the bytes
            // are read. Closing it writes the trailer, and without that the Base64 data would be
            // truncated.
            try( GZIPOutputStream gZipOutputStream = new GZIPOutputStream( outputStream ) )
            {
                // write to gzip output stream
                gZipOutputStream.write( serializedReport.getBytes( StandardCharsets.UTF_8 ) );
            }
            serializedReport = Base64.getUrlEncoder().encodeToString( outputStream.toByteArray() );
        }
        return serializedReport;
    }

}
