package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.error.BaseErrorCode;
import com.inet.font.FontManager;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.util.ColorUtils;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.certificate.ConfiguredCertificateInfoFactory;
import com.inet.report.database.coredata.CoreData;
import com.inet.report.formula.debug.GenericBreakPointProvider;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.parser.ChartXmlParser;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.ReportWriter;
import com.inet.report.parser.XMLTag;
import com.inet.report.translation.TranslationReader;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.EventListener;
import java.util.List;
import java.util.Properties;

/**
 * The Report Designer Component
 */
@PublicApi
public class RDC implements Serializable {
    /**
     * <code>defaultUrl</code>
     */
    private static final URL defaultUrl;

    static {
        URL url = null;
        try {
            url = new URL("file://");
        } catch (MalformedURLException e) {
            BaseUtils.printStackTrace(e);
        }
        defaultUrl = url;
    }

    /**
     * Array containing the order of the special field kinds to be shown to the user.
     */
    final static int[] specialFieldOrder = {
                                             0, 1, 2, 3, 4, 5, 13, 17, 14, 15, 6, 7, 8, 9, 10, 11, 12, 16, 18, 19,
                                             20, 21, 22, 23, 24, 25, 26
    };

    /**
     * Array containing the kind of each special field, by the index of the special field.
     */
    final static int[] specialFieldKinds = {
                                             0, 1, 2, 3, 4, 5, 10, 11, 12, 13, 14, 15, 16, 6, 8, 9, 17, 7, 18, 19,
                                             20, 21, 22, 23, 24, 25, 26
    };

    /**
     * Prevent class instances
     */
    private RDC() {
    }

    /**
     * Configures the given engine for mailing labels. The given fields are placed in sections of the details area.
     *
     * @param eng
     *            the engine to configure.
     * @param labelWidth
     *            Width of the label.
     * @param labelHeight
     *            Height of the label.
     * @param labelHorizontalDistance
     *            Horizontal distance between labels.
     * @param labelVerticalDistance
     *            Vertical distance between labels.
     * @param acrossThenDown
     *            TRUE means acrossThenDown else downThenAcross.
     * @param fields
     *            a list of field objects
     * @return the given engine
     * @throws ReportException
     *             in case that the Engine or one of its ReportElements is invalid.
     */
    public static Engine createMailingLabel(Engine eng, int labelWidth, int labelHeight, int labelHorizontalDistance,
            int labelVerticalDistance, boolean acrossThenDown, List<Field> fields) throws ReportException {
        AbstractReportEngine engine = eng.abstractEngine;

        ReportProperties defSection = engine.getReportProperties();
        Section section;
        defSection.acrossThenDown = acrossThenDown;
        defSection.userDefinedLabels = true;
        defSection.paperName = "User-Defined Label";
        defSection.paperType = "User-Defined Label";

        defSection.labelHeight = labelHeight;
        defSection.labelWidth = labelWidth;
        defSection.labelHorizontalDistance = labelHorizontalDistance;
        defSection.labelVerticalDistance = labelVerticalDistance;
        // Expects the details area to already hold a section at index 0.
        Area area = engine.getArea("D");
        FieldElement currentFieldElement = null;
        // With an empty list no section is touched and only the label properties change. The first
        // field reuses section 0 of the details area, and every further field gets a new section.
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            // divide the label height by the number of fields
            int lheight = (labelHeight - labelVerticalDistance / 2) / fields.size();
            if (i == 0) {
                section = area.getSection(0);
                section.addFieldElement(field, 0, 0, labelWidth, lheight);
                section.setWidth(defSection.getPaperWidth());
            } else {
                section = area.addSection();
                section.setWidth(defSection.getPaperWidth());
                section.addFieldElement(field, 0, 0, labelWidth, lheight);
            }
        }
        return eng;

    }

    /**
     * Creates a newly configured engine. The resulting Engine contains all necessary objects for a client program to
     * use, including a simple default report.
     *
     * @return the constructed Engine instance. the function returns null when an error is detected.
     * @deprecated use {@link #createEmptyEngine(String)} or {@link #setEngineParams(Engine, Properties, PropertiesChecker, Object)}
     */
    @Deprecated
    public static Engine createEmptyEngine() {
        LogManager.deprecatedMessage();
        return createEmptyEngine("java");
    }

    /**
     * Creates an AWT font from the specified name, style and size. It is recommended to use this method to retrieve the
     * font, which is compatible with the internal HTML font system.
     *
     * @param name
     *            the family name of the font, or a family name prefixed with the strings "bold" and/or "italic"
     * @param style
     *            the style constant for the <code>Font</code>
     * @param size
     *            the point size of the <code>Font</code>
     * @return font a new <code>Font</code> object from the specified name, style and size, or null if the specified
     *         font cannot be found.
     */
    public static final Font getFont(final String name, final int style, final int size) {
        return FontManager.getFont(name, style, size);
    }

    /**
     * include the default settings (areas and sections) and standard groups (group/detail header/footer and report
     * header/footer)
     *
     * @param engine
     *            the document
     */
    static void initDefaults(Engine engine) {
        AbstractReportEngine engineImpl = engine.abstractEngine;
        // Any Throwable in the setup is printed and swallowed, so the engine can be left partly
        // initialised.
        try {
            // If the configured default paper size cannot be read, the paper size stays as the
            // report properties already had it.
            try {
                int paperWidth = ReportProperties.defaultPaperWidth.get();
                int paperHeight = ReportProperties.defaultPaperHeight.get();
                engineImpl.getReportProperties().setPaperSize(paperWidth, paperHeight);
            } catch (Throwable cce) {
                BaseUtils.info("Could not read default paper size from the i-net Clear Reports configuration.");
            }
            Object obj = null;

            // the creation time
            engineImpl.getSummaryInfo().setCreated(new Date(System.currentTimeMillis()));

            // build the areas
            engineImpl.cachedState = null;
            // Area codes follow the group type: header is type + 1 and footer type + 2 (group 24
            // gives 25/26, detail 27 gives 28/29). The report group 33 only gets a header, the
            // report footer area 34.
            engineImpl.setGroups(new Group[3]);
            Group[] objarr = engine.abstractEngine.getGroups();
            objarr[0] = new Group(engineImpl);
            objarr[0].setType(24); // Group
            objarr[1] = new Group(engineImpl);
            objarr[1].setType(27); // Detail
            objarr[2] = new Group(engineImpl);
            objarr[2].setType(33); // Report
            obj = null;

            // now the areas will be initialised
            engineImpl.groupHeaderArea = new Area(25, engineImpl);
            engineImpl.groupFooterArea = new Area(26, engineImpl);
            engineImpl.detailHeaderArea = new Area(28, engineImpl);
            engineImpl.detailFooterArea = new Area(29, engineImpl);
            engineImpl.reportFooterArea = new Area(34, engineImpl);

            // now the group list will be initialised
            objarr[0].headerArea = engineImpl.groupHeaderArea;
            objarr[0].footerArea = engineImpl.groupFooterArea;
            objarr[1].headerArea = engineImpl.detailHeaderArea;
            objarr[1].footerArea = engineImpl.detailFooterArea;
            objarr[2].headerArea = engineImpl.reportFooterArea;

            // now do the rest
            finishSetup(engine);

            // now add a section to each area and fit it between the margins.
            for (int areaIdx = 0; areaIdx < engine.getAreaCount(); areaIdx++) {
                Area sectarea = engine.getArea(areaIdx);
                // Area indexes without an area are skipped.
                if (sectarea != null) {
                    Section section = sectarea.addSection();
                    section.left = engineImpl.getReportProperties().getMarginLeft();
                    section.width = engineImpl.getReportProperties().getPaperWidth()
                            - engineImpl.getReportProperties().getMarginRight()
                            - engineImpl.getReportProperties().getMarginLeft();
                }
            }
        } catch (Throwable e) {
            BaseUtils.printStackTrace(e);
        }
    }

    /**
     * do the standards groups and three areas (detail header, detail footer, report footer)
     *
     * @param engine
     *            the report
     */
    static void initGroupsAndAreas(Engine engine, AbstractReportEngine engineImpl) {

        try {
            AbstractReportEngine newflds = engine.getAbstractEngine();
            newflds.cachedState = null;
            newflds.setGroups(new Group[2]);
            Group[] newgroup = newflds.getGroups();

            // build the groups
            newgroup[0] = new Group(newflds);
            newgroup[0].setType(27);
            newgroup[1] = new Group(newflds);
            newgroup[1].setType(33);

            newflds.detailHeaderArea = new Area(28, newflds);
            newflds.detailFooterArea = new Area(29, newflds);
            newflds.reportFooterArea = new Area(34, newflds);
            newgroup[0].headerArea = newflds.detailHeaderArea;
            newgroup[0].footerArea = newflds.detailFooterArea;
            newgroup[1].headerArea = newflds.reportFooterArea;

            // now add a section to each area.
            for (int areaidx = 0; areaidx < engine.getAreaCount() + 2; areaidx++) {
                Area sectarea = engine.getArea(areaidx);
                if (sectarea != null) {
                    sectarea.addSection();
                }
            }
            finishSetup(engine);
            if (newflds.sortFields == null) {
                newflds.sortFields = new com.inet.report.SortField[0];
            }
        } catch (Throwable e) {
            BaseUtils.printStackTrace(e);
        }
    }

    /**
     * Finish the report setup
     *
     * @param engine
     *            the report involved
     * @throws Exception
     *             if something goes wrong
     *
     */
    static void finishSetup(Engine engine) throws Exception {
        engine.abstractEngine.getReportProperties().setCreatedMajorVersion(Engine.getMajorVersion());
        engine.abstractEngine.reportUrl = new URL("file://");
        // first, no error
        engine.setErrorMsg(null);

        initSpecialFields(engine);

        // set properties for sorting
        engine.abstractEngine.sortFields = new com.inet.report.SortField[0];
        engine.abstractEngine.getSummaryInfo().setLastSaved(new Date(System.currentTimeMillis()));
        // refreshReport runs last so it sees the version, URL, special fields and sort fields set
        // above.
        engine.refreshReport();
    }

    /**
     * Ensures that the special field array is valid.
     *
     * @param engine
     *            the engine to use
     */
    static void initSpecialFields(Engine engine) {
        AbstractReportEngine engineImpl = engine.abstractEngine;

        // An existing array is kept only when its length matches specialFieldKinds. Otherwise
        // every SpecialField is recreated and any earlier settings are dropped.
        if (engineImpl.specialFields != null && engineImpl.specialFields.length == specialFieldKinds.length) {
            return;
        }

        int i, nSpecialFieldKinds = specialFieldKinds.length;
        engineImpl.specialFields = new SpecialField[nSpecialFieldKinds];
        SpecialField element;
        for (i = 0; i < nSpecialFieldKinds; i++) {
            element = engineImpl.specialFields[i] = new SpecialField(engineImpl);
            element.index = i;
            // The kind is looked up by array position, so index 6 gets kind 10 and index 13 gets
            // kind 6.
            element.kind = specialFieldKinds[i];
            assignValueType(element);
        }
    }

    /**
     * Assigns the right value type to specialfield
     *
     * @param specialField
     *            the field to work with
     */
    static void assignValueType(SpecialField specialField) {
        int type = specialField.kind;
        // Kinds not listed here, such as 21, keep whatever valueType the field already had.
        switch (type) {
        case 0:
        case 2:
        case 4:
        case 16:
            specialField.valueType = 9;
            break;
        case 1:
        case 3:
        case 5:
            specialField.valueType = 10;
            break;
        case 6:
        case 7:
        case 8:
        case 9:
        case 18:
        case 19:
            specialField.valueType = 6;
            break;
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 17:
        case 20:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
            specialField.valueType = 11;
            break;
        default:
            break;
        }
    }

    /**
     * Creates a newly configured engine with the given export format. The resulting Engine contains a simple default
     * report.
     *
     * @param export_fmt
     *            the export format
     * @return the constructed Engine instance or null when an error is detected.
     */
    public static Engine createEmptyEngine(String export_fmt) {
        // Any Exception yields null instead of propagating. Errors inside initDefaults are only
        // logged there and do not reach this catch.
        try {
            Engine engine = new Engine(export_fmt);
            initDefaults(engine);
            // New empty reports start with saveDatasource switched off.
            engine.abstractEngine.getReportProperties().setSaveDatasource(false);
            engine.abstractEngine.getRenderQueue().flush();
            return engine;
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
            return null;
        }
    }

    /**
     * Applies the given properties to the engine.
     *
     * @param engine
     *            the engine
     * @param props
     *            the properties
     * @param checker
     *            the checker for the properties
     * @param req
     *            the request
     * @throws ReportException
     *             if the properties are not usable.
     */
    public static void setEngineParams(Engine engine, Properties props, PropertiesChecker checker, Object req)
            throws ReportException {
        // Delegates with a null first argument and the final flag true, the same way the load
        // methods apply options.
        ReportServerSetup.applyReportProperties(null, engine, props, checker, req, true);
    }

    /**
     * Saves an engine to File zipFile as compressed XML. This overwrites the contents of the file zipFile. If the
     * file is a directory the engine is saved into the directory.
     *
     * @param zipfile
     *            A File instance to save
     * @param engine
     *            An engine, set up with call to createEmptyEngine
     * @throws ReportException
     *             if a serious error has occurred
     */
    public static void saveEngine(File zipfile, Engine engine) throws ReportException {
        try {
            if (zipfile.isDirectory()) {
                ReportWriter.writeToDirectory(engine, zipfile);
            } else {
                ReportWriter.writeToFile(engine, zipfile);
            }
        } catch (IOException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
        // The saved flag and major version are set only after the write succeeded. On IOException
        // they stay unchanged.
        engine.getReportProperties().setSaved(true);
        engine.getReportProperties().setSavedMajorVersion(Engine.getMajorVersion());
    }

    /**
     * Saves an engine to a folder.
     *
     * @param folderName
     *            The folder to save in.
     * @param engine
     *            The engine to save
     * @throws ReportException
     *             if a serious error has occurred
     */
    public static void saveEngineToDir(File folderName, Engine engine) throws ReportException {
        try {
            ReportWriter.writeToDirectory(engine, folderName);
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // produce the access-denied or missing-file error naming the folder.
            throw ReportExceptionFactory.createReportExceptionWithCause(fnfe, BaseErrorCode.AccessDeniedOrFileNotExists,
                    folderName.getName());
        } catch (IOException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
        engine.getReportProperties().setSaved(true);
        engine.getReportProperties().setSavedMajorVersion(Engine.getMajorVersion());
    }

    /**
     * Saves an engine to an OutputStream as compressed XML.
     *
     * @param stream
     *            A OutputStream to save into
     * @param engine
     *            An engine, set up with call to createEmptyEngine
     * @throws ReportException
     *             if a serious error has occurred
     * @throws IOException
     *             duo to IO-error
     */
    public static void saveEngine(OutputStream stream, Engine engine) throws ReportException, IOException {
        // An IOException from the write propagates unwrapped and leaves the saved flag and version
        // untouched.
        ReportWriter.writeToStream(engine, stream, engine.getReportFile());
        engine.getReportProperties().setSaved(true);
        engine.getReportProperties().setSavedMajorVersion(Engine.getMajorVersion());
    }

    /**
     * Creates a new engine and loads the report from the given file or directory.
     *
     * @param file
     *            A File instance for input file or input directory
     * @return A newly initialized Engine with a loaded report from the given File instance.
     * @throws ReportException
     *             if a serious error has occurred
     */
    public static Engine loadEngine(File file) throws ReportException {
        return loadEngineFromFile(file, null, null, null);
    }

    /**
     * This call will make the creation of a new engine setup call to createEmptyEngine and create a new Report based on
     * the contents of the dir parameter.
     *
     * @param dir
     *            A File instance for the input directory
     * @return A newly initialized Engine with a loaded report from the given File instance.
     * @throws IOException
     *             duo to IO-error
     * @throws ReportException
     *             if a serious error has occurred
     * @throws IllegalArgumentException
     *             if the parameter dir is null or doesn't represent a directory file
     */
    private static Engine loadEngineFromDirectory(File dir, Properties options, String export_fmt) throws IOException,
                                                                                                  ReportException,
                                                                                                  IllegalArgumentException {
        Engine engine = createEmptyEngine(export_fmt);
        loadDirectoryInto(engine, dir, options);
        return engine;
    }

    static void loadDirectoryInto(Engine engine, File dir, Properties options) throws IOException,
                                                                               ReportException,
                                                                               IllegalArgumentException {
        // A null or non-directory argument is rejected before any reader is opened.
        if (dir == null || !dir.isDirectory()) {
            throw new IllegalArgumentException("parameter 'dir' is null or not a directory file");
        }
        RFReader reader = null;
        try {
            reader = new RFReader(dir);
        } catch (FileNotFoundException e) {
            // A FileNotFoundException from the reader becomes a FileNotFound report error naming
            // the directory.
            throw ReportExceptionFactory.createReportExceptionWithCause(e, ReportErrorCode.FileNotFound, dir,
                    e.getMessage());
        }

        reader.initSummaryInfo(engine.getSummaryInfo());
        engine.setMetaProperties(reader.readMetaProperties());

        ChartXmlParser parser = ChartXmlParser.create();
        parser.getParameters().put("KEY_RF_READER", reader);
        // The loading flag is cleared in finally, so a parse error still leaves the engine out of
        // loading mode.
        engine.setLoading(true);
        try {
            parser.parseWith(engine, XMLTag.Report, reader.getContent());
        } finally {
            engine.setLoading(false);
        }
        byte[] thumbnailData = reader.getThumbnail();
        if (thumbnailData != null) {
            engine.getSummaryInfo().setThumbnailData(thumbnailData);
        }
        // The report is relocated to the directory only after parsing.
        engine.relocateFile(dir.toURI().toURL());
        engine.abstractEngine.applyRtlLayout(TranslationReader.read(reader));
        GenericBreakPointProvider.checkJson(engine);
        // Options are applied last, after parsing, relocation and the breakpoint check.
        if (options != null) {
            ReportServerSetup.applyReportProperties(null, engine, options, null, null, true);
        }
    }

    /**
     * This call will make the creation of a new engine setup call to createEmptyEngine and create a new Report based on
     * the contents of the document file.
     *
     * @param inputFile
     *            A File instance for input file or input directory
     * @return A newly initialized Engine with a loaded report from the given File instance.
     * @throws ReportException
     *             if a serious error has occurred
     */
    private static Engine loadEngineFromFile(File inputFile, BufferedReader borText, Properties options,
                                             String export_fmt) throws ReportException {
        try {
            if (inputFile != null) {
                if (inputFile.isDirectory()) {
                    return loadEngineFromDirectory(inputFile, options, export_fmt);
                } else {
                    try {
                        URL inputURL = IOFunctions.getFileURL(inputFile);
                        Engine engine = new Engine(export_fmt);
                        engine.setReportFile(inputURL);
                        // The file is only registered as report file here, not parsed. Given
                        // options are applied; otherwise the report is refreshed only while the
                        // engine state is 0.
                        if (options != null) {
                            ReportServerSetup.applyReportProperties(null, engine, options, null, null, true);
                        } else if (engine.getState() == 0) {
                            engine.refreshReport();
                        }
                        return engine;
                    } catch (MalformedURLException e) {
                        // A malformed file URL does not abort the load. It falls through to
                        // ParseContext.parseEngine below.
                        BaseUtils.printStackTrace(e);
                    }
                }
            }
            // Reached for a null inputFile, as from loadEngine(Properties), and after a malformed
            // file URL.
            return ParseContext.parseEngine(inputFile, borText, options, export_fmt);
        } catch (IOException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * This call will make the creation of a new engine setup call to createEmptyEngine and create a new Report based on
     * the contents of the as compressed XML stored report. This method will automatically determine whether the
     * stream-source is a zip representation of a report or not.
     *
     * @param fileURL
     *            the URL of the file-reference
     * @param stream
     *            A InputStream for the report, not null.
     * @param export_fmt
     *            The initial render by the given engine
     * @param props
     *            The optional Properties from the request
     * @return The new compiled engine
     * @throws IllegalArgumentException
     *             if stream is null
     * @throws ReportException
     *             if a serious error has occurred
     * @throws IOException
     *             Throw only if the stream is unusable
     */
    public static Engine loadEngine(URL fileURL, InputStream stream, String export_fmt, Properties props)
            throws ReportException,
            IOException {
        if (fileURL == null) {
            fileURL = defaultUrl;
        }

        if (stream == null) {
            throw new IllegalArgumentException("InputStream is null");
        }

        FastBufferedInputStream bufStream = new FastBufferedInputStream(stream);
        Engine engine;
        if (IOFunctions.isZipFile(bufStream)) {
            RFReader reader = new RFReader(bufStream);
            String mimetype = reader.getMimetype();
            // The stored mimetype is accepted when it is a prefix of the expected one, so
            // "application/crystalclear" passes as well as the full name. A null mimetype is
            // rejected.
            if (mimetype == null || !"application/crystalclear.report".startsWith(mimetype)) {
                throw ReportExceptionFactory.createReportException(ReportErrorCode.InvalidMimeType, mimetype);
            }
            engine = new Engine(export_fmt);
            // The zip branch starts from default groups, areas and special fields before parsing.
            // The clear-text branch below does not call initDefaults.
            initDefaults(engine);
            // Relocated before parsing here, whereas loadDirectoryInto relocates only after
            // parsing.
            engine.relocateFile(fileURL);
            reader.initSummaryInfo(engine.getSummaryInfo());
            engine.setMetaProperties(reader.readMetaProperties());

            ChartXmlParser parser = ChartXmlParser.create();
            parser.getParameters().put("KEY_RF_READER", reader);
            // As in loadDirectoryInto, the loading flag is cleared in finally, so a parse error
            // does not leave the engine in loading mode.
            engine.setLoading(true);
            try {
                parser.parseWith(engine, XMLTag.Report, reader.getContent());
            } finally {
                engine.setLoading(false);
            }
            byte[] thumbnailData = reader.getThumbnail();
            if (thumbnailData != null) {
                engine.getSummaryInfo().setThumbnailData(thumbnailData);
            }
            engine.abstractEngine.applyRtlLayout(TranslationReader.read(reader));
            // State is reset to 0 before refreshReport, and core data is handled only after that
            // refresh.
            engine.setState(0);
            engine.refreshReport();
            if (reader.isContainingCoreData()) {
                CoreData.onLoadingReportWithCoreData(engine, reader, fileURL);
            }
        } else { // clear text format
            // The whole clear-text report is read into memory before loading.
            byte[] fileContent = IOFunctions.readBytes(bufStream);
            engine = new Engine(export_fmt);
            engine.relocateFile(fileURL);
            engine.loadBytes(fileURL, fileContent, false);
        }

        // Applied after either format has loaded. The breakpoint check and render queue flush
        // follow for both.
        if (props != null) {
            ReportServerSetup.applyReportProperties(null, engine, props, null, null, true);
        }
        GenericBreakPointProvider.checkJson(engine);
        engine.abstractEngine.getRenderQueue().flush();
        return engine;
    }

    /**
     * This call will make the creation of a new engine setup call to createEmptyEngine and create a new Report based on
     * the contents of the as compressed XML stored report
     *
     * @param inputFile
     *            A File instance for input file or input directory
     * @param export_fmt
     *            The initial render by the given engine
     * @return The new compiled engine
     * @throws ReportException
     *             corrupt report or unsupported properties
     */
    public static Engine loadEngine(File inputFile, String export_fmt) throws ReportException {
        return loadEngineFromFile(inputFile, null, null, export_fmt);
    }

    /**
     * Create a new engine setup call to createEmptyEngine and create a new Report based on the contents of the as
     * compressed XML stored report
     *
     * @param props
     *            The properties description of the report
     * @return The new compiled engine
     * @throws ReportException
     *             corrupt report or unsupported properties
     */
    public static Engine loadEngine(Properties props) throws ReportException {
        // props must not be null. Its "export_fmt" entry, which may be absent, becomes the export
        // format.
        return loadEngineFromFile(null, null, props, props.getProperty("export_fmt"));
    }

    /**
     * Encrypt a clear text password
     *
     * @param clear
     *            Clear text
     * @return the crypt string
     */
    public static String encrypt(String clear) {
        return Encryption.encrypt(clear);
    }

    /**
     * Callback to ask a question which can be answered with YES, NO or CANCEL.
     */
    public static interface MsgListener {
        final static int CANCEL = 0;
        final static int NO = 1;
        final static int YES = 2;

        /**
         * Query
         *
         * @param msg
         *            the message
         * @return the answer
         */
        int query(String msg);
    }

    /**
     * This class is used to inform about a change in field layout (forms) data. The description contains which field
     * element has changed or was removed. The different messages can be
     * <ul>
     * <li>Field was added
     * <li>Field was deleted
     * <li>Field was updated
     * <li>All fields were updated.
     * </ul>
     *
     * @see FieldsRefreshListener
     */
    public static class FieldsRefreshEvent {
        Field field;
        int cause;
        Engine engine;

        /**
         * Field was added
         */
        public final static int ADD = 0;

        /**
         * Field was deleted
         */
        public final static int DELETE = 1;

        /**
         * Field was updated
         */
        public final static int UPDATE = 2;

        /**
         * All fields were updated.
         */
        public final static int UPDATE_ALL = 3;

        /**
         * Constructor
         *
         * @param aField
         *            the changed field
         * @param cause
         *            the reason for the field change
         * @see #UPDATE_ALL
         * @see #ADD
         * @see #DELETE
         * @see #UPDATE
         */
        FieldsRefreshEvent(Engine engine, Field aField, int cause) {
            this.engine = engine;
            this.cause = cause;
            field = aField;
        }

        private static final String[] shortNames = new String[] { "ADD", "DEL", "UPD", "ALL" };

        public Engine getEngine() {
            return engine;
        }

        /**
         * Return the field, that was changed, added or deleted.
         *
         * @return the changed field
         */
        public Field getField() {
            return field;
        }

        /**
         * Return the reason for the field change. Legal reasons are described by the UPDATE, DELETE, ADD, UPDATE_ALL
         * codes.
         *
         * @return the reason for the field change
         * @see #UPDATE_ALL
         * @see #ADD
         * @see #DELETE
         * @see #UPDATE
         */
        public int getCause() {
            return cause;
        }

        /**
         * Returns the string representation of this event's state. This method is intended to be used only for
         * debugging purposes.
         *
         * @return a string representation of this event's state
         */
        public String paramString() {
            // shortNames is indexed by cause, so a cause outside 0 to 3 throws
            // ArrayIndexOutOfBoundsException.
            return getClass().getName() + "[" + getField() + "," + shortNames[getCause()] + "]";
        }
    }

    /**
     * The listener interested in Fields (forms) layout changes like adding a field, removing a field, and so on.
     *
     * @see FieldsRefreshEvent
     */
    public interface FieldsRefreshListener extends EventListener {
        /**
         * Refresh...
         *
         * @param event
         *            the event
         */
        void refresh(FieldsRefreshEvent event);
    }

    /**
     * Listener that is called when an Element must be removed.
     *
     * @see Element
     */
    public interface ElementRemoveListener {
        /**
         * Remove the given Element
         *
         * @param elt
         *            the element
         */
        void remove(Element elt);
    }

    /**
     * default color aqua constant.
     */
    public static final int COLOR_AQUA = 0x00FFFF00;
    /**
     * default color black constant.
     */
    public static final int COLOR_BLACK = 0x00000000;
    /**
     * default color blue constant.
     */
    public static final int COLOR_BLUE = 0x00FF0000;
    /**
     * default color fuchsia constant.
     */
    public static final int COLOR_FUCHSIA = 0x00FF00FF;

    /**
     * default color gray constant.
     */
    public static final int COLOR_GRAY = 0x00808080;

    /**
     * default color green constant.
     */
    public static final int COLOR_GREEN = 0x00008000;

    /**
     * default color lime constant.
     */
    public static final int COLOR_LIME = 0x0000FF00;

    /**
     * default color maroon constant.
     */
    public static final int COLOR_MAROON = 0x00000080;
    /**
     * default color navy constant.
     */
    public static final int COLOR_NAVY = 0x00800000;
    /**
     * default color no color
     */
    public static final int COLOR_NO_COLOR = -1;
    /**
     * default color olive constant.
     */
    public static final int COLOR_OLIVE = 0x00008080;

    /**
     * default color purple constant.
     */
    public static final int COLOR_PURPLE = 0x00800080;

    /**
     * default color red constant.
     */
    public static final int COLOR_RED = 0x000000FF;

    /**
     * default color silver constant.
     */
    public static final int COLOR_SILVER = 0x00C0C0C0;

    /**
     * default color teal constant.
     */
    public static final int COLOR_TEAL = 0x00808000;

    /**
     * default color white constant.
     */
    public static final int COLOR_WHITE = 0x00FFFFFF;
    /**
     * default color yellow constant.
     */
    public static final int COLOR_YELLOW = 0x0000FFFF;

    /**
     * default color pink constant.
     */
    public static final int COLOR_PINK = 0x00CBC8FF;

    /**
     * default color brown constant.
     */
    public static final int COLOR_BROWN = 0x002A2AA5;

    /**
     * Converts the specified color from the Clear Reports format to a Java color
     *
     * @param bgr
     *            the color in Clear Reports format
     * @return the Java color
     */
    public static Color toJavaColor(int bgr) {
        // Clear Reports colors keep red in the low byte and blue in bits 16 to 23, as COLOR_RED
        // 0x000000FF and COLOR_BLUE 0x00FF0000 show. COLOR_NO_COLOR is -1.
        return ColorUtils.toJavaColor(bgr);
    }

    /**
     * Converts the specified Java color to the format of Clear Reports
     *
     * @param javaColor
     *            the Java color
     * @return the color in the Clear Reports format
     */
    public static int toCcColor(Color javaColor) {
        return ColorUtils.toCcColor(javaColor);
    }

    /**
     * factory for generating certificate info.
     */
    private static CertificateInfoFactory certificateFactory;

    /**
     * Set the certificate factory. This will set the factory globally not only for one report.
     *
     * @param factory
     *            the factory
     *
     * @see CertificateInfoFactory
     */
    public static void setCertificateInfoFactory(CertificateInfoFactory factory) {
        // The factory is a static shared by all reports. signPdfConfig may replace or clear it
        // when the configuration changes.
        certificateFactory = factory;
    }

    /**
     * Get the certificate factory.
     *
     * @return the factory. maybe null.
     * @see CertificateInfoFactory
     */
    public static CertificateInfoFactory getCertificateFactory() {
        return certificateFactory;
    }

    private static final ConfigValue<Boolean> signPdfConfig = new ConfigValue<Boolean>(ConfigKey.SIGN_PDF_ENABLED) {

        @Override
        protected void setValue(String strValue) throws IllegalArgumentException {
            // The value is stored first so that get() below returns the new setting.
            super.setValue(strValue);
            if (get().booleanValue()) {
                // Only an unset factory or one created from configuration is replaced. A factory
                // set through setCertificateInfoFactory therefore survives enabling PDF signing.
                if (certificateFactory == null || certificateFactory instanceof ConfiguredCertificateInfoFactory) {
                    try {
                        certificateFactory = new ConfiguredCertificateInfoFactory(ConfigurationManager.getInstance()
                                .getCurrent());
                    } catch (Throwable th) {
                        // If creating the factory fails, the previous factory stays in place.
                        BaseUtils.printStackTrace(th);
                    }
                }
            } else {
                // Disabling clears only a factory created from configuration. A custom factory
                // stays set.
                if (certificateFactory instanceof ConfiguredCertificateInfoFactory) {
                    certificateFactory = null;
                }
            }
        }

    };
}
