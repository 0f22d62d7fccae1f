/*
 * Builds a report engine from an ad hoc report. Each renderer definition has its data applied
 * either straight to the main engine, when there is exactly one, or to its own borderless
 * subreport in a section of the main engine's area 2. A "paper-" layout sets paper size and
 * margins. The standard header and footer sections are suppressed, and the theme's page header
 * type decides whether a logo-and-title header is placed in the report header or the page header.
 * The class also copies engines through save and load, carries over data source configuration and
 * prompt values, and stores meta data that includes a link built from the gzipped, URL-safe Base64
 * JSON of the report.
 */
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
import com.inet.report.adhoc.server.api.AdHocReportExporter;
import com.inet.report.adhoc.server.api.model.AdHocReport;
import com.inet.report.adhoc.server.api.model.AdHocReportPage;
import com.inet.report.adhoc.server.api.renderer.AdHocDefinition;
import com.inet.report.adhoc.server.renderer.MessageResources;
import com.inet.report.adhoc.server.renderer.pageheader.PageHeaderRendererFactory;
import com.inet.report.adhoc.server.theming.AdHocTheme;
import com.inet.report.adhoc.server.theming.AdHocThemeRegistry;
import com.inet.report.adhoc.server.theming.LogoMetaData;
import com.inet.report.adhoc.server.theming.ThemeFont;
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
 * Creates engines for rendering an ad hoc report.
 */
public class AdHocReportEngines {

    /**
     * Height of the separator sections: 20 pixels converted to twips.
     */
    private static final int sectionHeightTwips = UnitUtils.pixelToTwips(20);

    /**
     * @param report     the ad hoc report definition
     * @param exportType the export type
     * @return engine instance of this ad hoc report
     * @throws IOException     if reading the theme logo fails
     * @throws ReportException because creating an empty engine fails
     */
    @Nonnull
    public static Engine buildEngine(@Nonnull AdHocReport report, @Nonnull String exportType) throws IOException, ReportException {
        // Data is applied through whichever AdHocReportExporter the plugin manager supplies as its
        // single instance.
        AdHocReportExporter adHoc = ServerPluginManager.getInstance().getSingleInstance(AdHocReportExporter.class);
        Engine engine = RDC.createEmptyEngine("java");

        boolean multiSectionMode = MessageResources.usesMultipleSections(exportType);
        String layout = report.getLayout();
        // For example, layout "paper-9" gives paper size 9. The first argument is 2 for landscape
        // and 1 otherwise.
        if (layout != null && layout.startsWith("paper-")) {
            try {
                int paperSize = Integer.parseInt(layout.substring("paper-".length()));
                ReportProperties properties = engine.getReportProperties();
                properties.setPaperSize(report.isLandscape() ? 2 : 1, paperSize);

                int width = properties.getPaperWidth();
                int height = properties.getPaperHeight();
                // Margins, in twips, grow with the paper. The default is 425; it becomes 567 when
                // both width and height are at least 7938, and 850 when both are at least 10206.
                // For example, width 11000 and height 15000 give 850 on all four sides.
                int margin = 425;
                if (width >= 7938 && height >= 7938) {
                    margin = 567;
                    if (width >= 10206 && height >= 10206) {
                        margin = 850;
                    }
                }
                properties.setMarginTop(margin);
                properties.setMarginLeft(margin);
                properties.setMarginBottom(margin);
                properties.setMarginRight(margin);
            } catch (Throwable t) {
                AdHocServerPlugin.LOGGER.error(t);
            }
        }


        // Suppresses the first section of report header, report footer, page header and page
        // footer. addPageHeader may later unsuppress RH or PH.
        final String[] unusedSections = {"RH", "RF", "PH", "PF"};
        for (String sectionName : unusedSections) {
            Area area = engine.getArea(sectionName);
            if (area != null) {
                area.getSection(0).setSuppress(true);
            }
        }

        Area contentArea = engine.getArea(2);
        String themeId = report.getTheme();
        AdHocTheme theme = AdHocThemeRegistry.getInstance().getTheme(themeId);

        // The first pass only adds sections, starting from the one existing section. Each
        // definition after the first overall adds a content section. In multi-section mode, each
        // definition after the first on its page also adds a themed separator before it. Example,
        // multi-section mode with pages of 2 and 1 definitions: the sections become content,
        // separator, content, content.
        int definitions = 0;
        for (AdHocReportPage page : report.getPages()) {
            List<AdHocDefinition> rendererDefinitions = page.getDefinitions();
            for (int i = 0; i < rendererDefinitions.size(); i++) {
                if (multiSectionMode && i > 0) {
                    Section sep = contentArea.addSection();
                    MessageResources.applySectionTheme(sep, theme);
                    sep.setHeight(sectionHeightTwips);
                }
                if (definitions > 0) {
                    contentArea.addSection();
                }
                definitions++;
            }
        }

        // With exactly one definition, data goes straight into the main engine, with no subreport
        // and no title.
        boolean singleDef = definitions == 1;
        int sectionIndex = 0;
        @Nonnull Map<String, Integer> extCounter = new HashMap<>();
        for (AdHocReportPage page : report.getPages()) {
            List<AdHocDefinition> definitionList = page.getDefinitions();
            for (int i = 0; i < definitionList.size(); i++) {
                AdHocDefinition definition = definitionList.get(i);
                Engine definitionEngine;
                if (singleDef) {
                    definitionEngine = engine;
                } else {
                    // Walks the layout built above. In multi-section mode, a non-first definition
                    // on a page skips the separator at sectionIndex, uses sectionIndex + 1, and
                    // advances by 2. With the earlier example, the definitions use sections 0, 2
                    // and 3.
                    Section section = contentArea.getSection(multiSectionMode && i > 0 ? sectionIndex + 1 : sectionIndex);
                    if (multiSectionMode && i > 0) {
                        sectionIndex += 2;
                    } else {
                        sectionIndex ++;
                    }
                    if (i == 0) {
                        // new page for each piece that is applied
                        section.setNewPageBefore(true);
                    }
                    // The subreport fills the whole section, and its four border lines are
                    // switched off.
                    final Subreport subreport = section.addSubreport(0, 0, section.getWidth(), section.getHeight());
                    subreport.setLeftLineStyle( 0 );
                    subreport.setRightLineStyle( 0 );
                    subreport.setTopLineStyle( 0 );
                    subreport.setBottomLineStyle( 0 );
                    definitionEngine = subreport.getEngine();
                    String extensionName = definition.getExtensionName();
                    // Counts definitions per extension name so that subreport titles stay unique.
                    // The first keeps the plain message text; the second gets "(2)" appended, the
                    // third "(3)", and so on.
                    int cnt = extCounter.getOrDefault(extensionName, 0);
                    cnt ++;
                    extCounter.put(extensionName, cnt);
                    String name = MessageResources.MSG.getMsg(extensionName);
                    if (cnt > 1) {
                        name = name + "(" + cnt + ")";
                    }
                    definitionEngine.setReportTitle(name);
                }
                adHoc.applyData(definitionEngine, definition, themeId);
            }
        }

        // configure page header area
        switch (theme.getPageHeaderType()) {
            // FIRST_PAGE puts the header into the report header. ALL_PAGES puts it into the page
            // header. Any other type leaves both suppressed, as set above.
            case FIRST_PAGE:
                Area reportHeader = engine.getArea("RH");
                addPageHeader(reportHeader, theme, report.getPageHeader(), multiSectionMode);
                break;
            case ALL_PAGES:
                addPageHeader(engine.getArea("PH"), theme, report.getPageHeader(), multiSectionMode);
                break;
            default:
        }
        return engine;
    }

    /**
     * Builds the engine for the specified ad hoc report and applies the report meta data.
     *
     * @param savedReportTitle  the title of the saved report
     * @param report            the ad hoc report
     * @param exportFormat      the export format
     * @return the java engine
     * @throws IOException     if {@link #encodeReport(AdHocReport, boolean)} fails
     * @throws ReportException if {@link RDC#createEmptyEngine(String)} fails
     */
    @Nonnull
    public static Engine buildEngineWithData(@Nonnull String savedReportTitle,
                                             @Nonnull AdHocReport report,
                                             @Nonnull String exportFormat) throws IOException, ReportException {

        final Engine engine = buildEngine(report, exportFormat);
        // Meta data is applied to the fully built engine, so it is stored on the main engine and
        // not on subreports.
        applyReportMetaData(engine, exportFormat, savedReportTitle, report);
        return engine;
    }

    /**
     * Fills the given area with the theme logo and the page header title.
     *
     * @param pageHeader the area to fill
     * @param theme the theme
     * @param definition the page header definition, can be null
     * @param multiSectionMode is it expected that one section is only used for one item
     */
    private static void addPageHeader(@Nonnull Area pageHeader,
                                      @Nonnull AdHocTheme theme,
                                      @Nullable AdHocDefinition definition,
                                      boolean multiSectionMode) throws IOException, ReportException {
        AdHocThemeRegistry registry = AdHocThemeRegistry.getInstance();

        ThemeFont pageHeaderFont = theme.getPageHeader();

        // Only the area's first section receives the logo and title. It is unsuppressed here
        // because buildEngine suppressed it.
        Section section = pageHeader.getSection(0);
        section.setSuppress(false);
        MessageResources.applySectionTheme(section, theme);

        int width = 0;
        int height = 0;
        LogoMetaData logoMetaData = registry.getLogoMetaData(theme.getID());
        // A logo is added only when there is metadata and the stream is non-null. Its pixel size
        // in twips places it against the section's right edge and narrows the title by the same
        // width.
        if (logoMetaData != null) {
            try (InputStream inputStream = registry.getLogo(theme.getID())) {
                if (inputStream != null) {
                    width = UnitUtils.pixelToTwips(logoMetaData.getWidth());
                    height = UnitUtils.pixelToTwips(logoMetaData.getHeight());
                    byte[] logo = IOFunctions.readBytes(inputStream);
                    section.addPicture(section.getWidth() - width, 0, width, height, logo)
                            .setToolTipsText(logoMetaData.getName());
                }
            }
        }

        // The title is read from the definition's properties as a String. A missing definition or
        // an empty title means no text element is added.
        String title = null;
        if (definition != null) {
            title = (String)definition.getProperties().get(PageHeaderRendererFactory.titleKey);
        }
        if (!StringFunctions.isEmpty(title)) {
            int fontHeight = MessageResources.getFontHeight(pageHeaderFont);
            // The text box is as tall as the largest of section height, logo height and font
            // height, and it may grow further.
            int targetHeight = Math.max(Math.max(section.getHeight(), height), fontHeight);

            Text text = section.addText(0, 0, section.getWidth() - width, targetHeight);
            text.setCanGrow(true);
            TextPart textPart = text.addParagraph().addTextPart(title);
            MessageResources.applyFont(textPart, pageHeaderFont);
            textPart.setHeight(fontHeight);
        }

        // The separator is appended at the end of the area. If the area then has more than two
        // sections, the separator is moved to index 1, directly after the header section. With
        // exactly two sections it is already at index 1.
        if (multiSectionMode) {
            Section separator = pageHeader.addSection();
            MessageResources.applySectionTheme(separator, theme);
            separator.setHeight(sectionHeightTwips);
            if (pageHeader.getSectionCount() > 2) {
                pageHeader.moveSection(pageHeader.getSectionCount() - 1, 1);
            }
        }
    }

    /**
     * Copies the given engine and applies the report meta data and the data source and prompt settings to the copy.
     *
     * @param engine the engine to copy
     * @param exportFormat the export format
     * @param newReportTitle the report title
     * @param report the ad hoc report
     * @return the copied engine
     */
    @Nonnull
    public static Engine copyEngine(@Nonnull Engine engine, @Nonnull String exportFormat, @Nonnull String newReportTitle,@Nonnull AdHocReport report)
        throws Exception {
        FastByteArrayOutputStream byteArrayOutputStream = new FastByteArrayOutputStream();
        RDC.saveEngine( byteArrayOutputStream, engine );
        // The copy is a save-and-reload of the engine, loaded with the current client's locale and
        // time zone.
        Engine targetEngine = RDC.loadEngine( null, new FastByteArrayInputStream( byteArrayOutputStream.toByteArray() ), exportFormat, clientProperties() );

        applyReportMetaData(targetEngine, exportFormat, newReportTitle, report);

        // Settings are matched by subreport index and prompt field index. This relies on the
        // reloaded copy listing subreports and prompt fields in the same order as the source.
        copyEngineSettings(engine, targetEngine);
        final int subReportCount = engine.getSubReportCount();
        for (int i = 0; i < subReportCount; i++) {
            copyEngineSettings(engine.getSubReport( i) , targetEngine.getSubReport(i));
        }
        return targetEngine;
    }

    /**
     * @param sourceEngine the engine to copy from
     * @param targetEngine the engine to copy to
     * @throws ReportException
     */
    private static void copyEngineSettings(@Nonnull Engine sourceEngine, @Nonnull Engine targetEngine) throws ReportException {
        // -------- copy data source configuration & prompt values
        DataSourceConfiguration dataSourceConfiguration = sourceEngine.getDatabaseTables().getDatasource( 0 ).getDataSourceConfiguration();
        // Only the first data source is copied. A null configuration leaves the target's
        // configuration as it was loaded.
        if( dataSourceConfiguration != null ) {
            targetEngine.getDatabaseTables().getDatasource( 0 ).setDataSourceConfiguration( dataSourceConfiguration );
        }
        Fields sourceFields = sourceEngine.getFields();
        Fields targetFields = targetEngine.getFields();
        int size = sourceFields.getPromptFieldsCount();
        for( int i = 0; i < size; i++ ) {
            PromptField sourceField = sourceFields.getPromptField( i );
            PromptField targetField = targetFields.getPromptField( i );
            targetField.setPromptValue( sourceField.getPromptValue() );
        }
    }

    /**
     * @return the current clients properties
     */
    @Nonnull
    public static Properties clientProperties() {
        final Properties properties = new Properties();
        // Locale string and time zone id of the current client thread.
        properties.put( "locale", ClientLocale.getThreadLocale().toString() );
        properties.put( "timezone", ClientTimezone.getTimeZone().getID() );
        return properties;
    }

    /**
     * @param engine the engine to apply the meta data to
     * @param exportFormat the export format, can be null
     * @param newReportTitle report title
     * @param report ad hoc report
     */
    public static void applyReportMetaData(@Nonnull Engine engine, @Nullable String exportFormat, @Nonnull String newReportTitle, @Nonnull AdHocReport report) throws ReportException, IOException {
        engine.getMetaProperties().put( "adhocReportName", newReportTitle );
        // The link is the fixed path prefix followed by the compressed encoding of the whole
        // report.
        final String adhocReportURL = "adhoc/report/shared_" + encodeReport( report, true );
        engine.getMetaProperties().put( "adhocReportURL", adhocReportURL );
        if (exportFormat != null) {
            Properties userProperties = engine.getUserProperties();
            // Existing user properties are kept and extended. A new set is created only when the
            // engine has none.
            if (userProperties == null) {
                userProperties = new Properties();
            }
            userProperties.put( "export_fmt", exportFormat );
            engine.setUserProperties( userProperties );
        }
    }

    /**
     * @param report the ad hoc report to be encoded
     * @param compress if true encode gzipped base64
     * @return encoded report
     */
    public static String encodeReport( @Nonnull AdHocReport report, boolean compress) throws IOException {
        // The report is serialized to JSON. With compress, the UTF-8 bytes are gzipped and then
        // URL-safe Base64 encoded so they fit into a URL path. Otherwise the plain JSON is
        // returned.
        String js = new Json().toJson( report );
        if(compress) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Closing the gzip stream in try-with-resources writes its trailer before the bytes
            // are read out below.
            try( GZIPOutputStream f = new GZIPOutputStream(bos) ) {
                f.write( js.getBytes( StandardCharsets.UTF_8 ) );
            }
            return Base64.getUrlEncoder().encodeToString( bos.toByteArray() );
        }
        return js;
    }
}
