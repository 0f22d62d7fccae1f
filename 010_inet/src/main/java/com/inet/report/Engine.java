package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.authentication.base.WebUserInfoFactory;
import com.inet.font.FontManager;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.lib.util.DotNetUtils;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.LocaleUtils;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.cache.CacheSettings;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.DataSourceConfigurationXMLFileStore;
import com.inet.config.ConfigKey;
import com.inet.report.database.coredata.CoreData;
import com.inet.report.database.coredata.CoreDataPaths;
import com.inet.report.event.ClippingListener;
import com.inet.report.event.EngineFinishEvent;
import com.inet.report.event.EngineFinishListener;
import com.inet.report.event.EngineStartedListener;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.debug.GenericBreakPointProvider;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.list.PagesList;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ParserContext;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.XMLTag;
import com.inet.report.permissions.PermissionChecker;
import com.inet.report.permissions.ReportAccessDeniedException;
import com.inet.report.prompt.Prompt;
import com.inet.report.renderer.doc.controller.DocumentRenderer;
import com.inet.report.rowsource.ArrayRowSource;
import com.inet.report.rowsource.RowSource;
import com.inet.report.statistic.Accumulator;
import com.inet.report.translation.TranslationExporter;
import com.inet.report.translation.Translations;
import com.inet.report.util.Base64;
import com.inet.report.util.EngineUtils;
import com.inet.report.util.PromptUtils;
import com.inet.report.util.ReportParsingUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

@PublicApi
public class Engine implements EngineApi, NodeParser, Serializable {

    public static final String AREA_TYPE_REPORT_HEADER = "RH";
    public static final String AREA_TYPE_PAGE_HEADER = "PH";
    public static final String AREA_TYPE_GROUP_HEADER_PREFIX = "GH";
    public static final String AREA_TYPE_DETAIL = "D";
    public static final String AREA_TYPE_GROUP_FOOTER_PREFIX = "GF";
    public static final String AREA_TYPE_REPORT_FOOTER = "RF";
    public static final String AREA_TYPE_PAGE_FOOTER = "PF";

    /**
     * State of the XML parsing of a report file.
     */
    private class ParseState {
        private Datasource datasource = null;
        private Field field;
        private DataSourceConfiguration configuration;
        private boolean hasProperties;
    }

    private transient ParseState parseState = new ParseState();

    /**
     * Number of document pages.
     */
    int documentPageCount;
    protected int recordCount = -1;
    transient Throwable failure;
    private String errorMsg;
    ReportContext renderer;
    PagesList cachedPages;
    /**
     * Flag is true if the engine has finished processing
     */
    boolean finished;
    /**
     * Determine if this engine is a subreport engine(true) or not.
     */
    private final boolean subReport;
    /**
     * A flag to prohibit multiple execution of engines.
     */
    boolean executing;

    /**
     * Allows the user to set properties to be used for prompting.
     */
    private Properties userProperties;

    private boolean drillDown;

    final Object lock = new Integer(0);

    transient ArrayList<Exception> loadExceptions;

    transient RDC.MsgListener msgListener;

    final String format;

    public static final int REPORT_HEADER = 0, PAGE_HEADER = 1, DETAILS = 2, REPORT_FOOTER = 3, PAGE_FOOTER = 4;

    public static final String NO_EXPORT = "java", EXPORT_PDF = "pdf", EXPORT_RTF = "rtf",
            EXPORT_HTML = "htm",
            EXPORT_HTML_ZIP = "htm.zip",
            EXPORT_XLS = "xls",
            EXPORT_XLSX = "xlsx",
            EXPORT_XML = "xml",
            EXPORT_TXT = "txt",
            EXPORT_CSV = "csv",
            EXPORT_PS = "ps",
            EXPORT_PS2 = "ps2",
            EXPORT_PS3 = "ps3",
            EXPORT_DATA = "data", EXPORT_SVG = "svg", EXPORT_JRA = "jra",
            EXPORT_JAR = "jar",

    // image exports
    EXPORT_PNG = "png",
            EXPORT_GIF = "gif",
            EXPORT_JPG = "jpg",
            EXPORT_JPEG = "jpeg",
            EXPORT_BMP = "bmp",

    EXPORT_ODS = "ods";

    /**
     * Holds user specific data, Strings etc.
     */
    private Hashtable userData;

    private static Map<Engine, ?> engineRegistry = Collections.synchronizedMap(new WeakHashMap<Engine, Object>());

    private static List embeddableFontNames;

    private transient ArrayList<EngineFinishListener> finishListeners;

    /**
     * Properties map that is stored together with the report, but is never visible for the user.
     */
    private Properties metaProperties = new Properties();

    private Trigger trigger;

    private final com.inet.report.renderer.base.RenderStatistics statistics;


    @Deprecated
    public Engine() {
        initialize();
        engineRegistry.put(this, null);
        renderer = new DocumentRenderer("java");
        renderer.setEngine(this);
        format = "java";
        statistics = renderer.getRenderStatistics();
        subReport = false;
    }

    /**
     * Creates a new Engine instance for the given export format.
     */
    public Engine(String export_fmt) throws ReportException {
        initialize();
        subReport = false;
        engineRegistry.put(this, null);
        if (export_fmt == null || export_fmt.length() == 0) {
            export_fmt = "java";
        }
        String s = export_fmt.toLowerCase();
        // Export names are matched lower-cased, so "PDF" and "pdf" give the same engine; null or
        // empty selects "java".
        switch (s) {
            case "jpeg":
                // No break here: "jpeg" is normalized to "jpg" and then falls into the shared
                // DocumentRenderer case below.
                s = "jpg";
            case "java":
            case "pdf":
            case "ods":
            case "htm.zip":
            case "rtf":
            case "txt":
            case "xlsx":
            case "png":
            case "gif":
            case "jpg":
            case "bmp":

                renderer = new DocumentRenderer(s);
                renderer.setEngine(this);
                format = s;
                break;
            case "ps":
            case "ps2":
            case "ps3":
                renderer = new DocumentRenderer(s);
                renderer.setEngine(this);
                // All three PostScript variants keep their own renderer format, but the engine
                // format is collapsed to "ps".
                format = "ps";
                break;
            case "csv":
            case "csv,":
            case "csv;":

                // Only "csv," and "csv;" reach this branch with extra text; the characters after
                // "csv" are passed on as the CSV options, e.g. "csv;" gives ";".
                if (s.length() > 3) {
                    String csvOptions = s.substring(3, s.length());
                    renderer = new CsvExport(this, csvOptions);
                } else {
                    renderer = new CsvExport(this);
                }
                format = "csv";
                break;

            case "xls":
                renderer = new XlsRenderer(this);
                format = "xls";
                break;
            case "xml":
                renderer = new XmlRenderer(this);
                format = "xml";
                break;
            case "data":
                renderer = new DataRenderer(this);
                format = "data";
                break;
            case "svg":
                renderer = new SvgRenderer(this);
                format = "svg";
                break;
            default:
                // Any other name that starts with "htm" is accepted as an HTML variant, e.g.
                // "htm.zip" is matched above while "html" lands here.
                if (s.startsWith("htm")) {
                    // The suffix is taken from the caller's string, so its case is kept, while the
                    // renderer gets the lower-cased name.
                    String suffix = export_fmt.substring(3); // as original
                    renderer = new DocumentRenderer(s);      // lower case
                    renderer.setEngine(this);
                    format = "htm" + suffix;
                    break;
                }
                // Every name not handled above is rejected, so the format field is always assigned
                // before the statistics are read.
                throw ReportExceptionFactory.createReportException(ErrorCode.InvalidOutFmt, export_fmt);
        }
        statistics = renderer.getRenderStatistics();
    }

    /**
     * Creates an engine for a specific writer factory.
     */
    Engine(com.inet.report.renderer.doc.controller.WriterFactory writerFactory, com.inet.report.formula.FormulaReferences references) {
        initialize();
        subReport = false;
        engineRegistry.put(this, null);
        renderer = new DocumentRenderer(writerFactory, references);
        renderer.setEngine(this);
        format = writerFactory.getFormat();
        statistics = renderer.getRenderStatistics();
    }

    /**
     * Creates an Engine instance for a subreport.
     */
    Engine(ReportContext renderer) {
        initialize();
        this.renderer = renderer;
        statistics = renderer.getRenderStatistics();
        format = renderer.getParentContext().getEngine().format;
        subReport = true;
    }

    private void initialize() {
        ReportStartup.reinitialize();
        engineStatus = new EngineStatus();
    }

    /**
     * Releases the engine resources.
     */
    public static synchronized void shutdown() {
        ReportStartup.shutdownEngineResources();
    }

    public int getRecordCount() {
        return recordCount;
    }

    @Override
    public void setCachedPages(PagesList pages) {
        if (pages != null) {
            cachedPages = pages;
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The validation runs after the whole object graph is read, so the renderer fields are
        // complete before references are rebuilt; only a main report (id 0) is reinitialized.
        in.registerValidation(new ObjectInputValidation() {
            @Override
            public void validateObject() throws InvalidObjectException {
                try {
                    if (renderer != null && renderer.id == 0) {
                        setInitState(0);
                        initReferences();
                    }
                } catch (ReportException e) {
                    BaseUtils.error(e);
                }
            }
        }, 0);
        in.defaultReadObject();
    }

    /**
     * Checks only that the engine has a renderer and has not finished; unlike ensureReady it does
     * not require a loaded report or the absence of a failure.
     */
    private void ensureRunning() throws ReportException {
        if (renderer == null || finished) {
            throw ReportExceptionFactory.createReportException(ErrorCode.EngineIsFinished);
        }
    }

    /**
     * Besides running, the engine must have no stored failure and must have a report URL, so every
     * caller of this needs setReportFile first.
     */
    void ensureReady() throws ReportException {
        ensureRunning();
        if (failure != null) {
            ReportException e = ReportExceptionFactory.createReportExceptionWithCause(failure);
            BaseUtils.printStackTrace(e);
            throw e;
        }
        if (renderer.reportUrl == null) {
            Object[] args = {};
            throw ReportExceptionFactory.createReportException(ErrorCode.NoRptFile, args);
        }
    }

    /**
     * Creates an array of objects describing the prompt fields of a report.
     *
     * @param renderer the {@link ReportContext} for which prompts will be created.
     * @return An array of {@link Prompt} describing the prompt fields, of length 0 if no prompt fields are defined.
     */
    static final Prompt[] createPrompts(ReportContext renderer) {
        ResourceBundle bundle = ReportStartup.getEngineDefaultBundle(renderer);
        PromptField prompt;

        // The main report comes first in the list, so index 0 gives plain prompt names and index i
        // > 0 marks subreport prompts.
        ArrayList list = new ArrayList();
        list.add(renderer);
        if (renderer.subReports != null) {
            list.addAll(renderer.subReports);
        }
        ArrayList result = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            ReportContext r = (ReportContext) list.get(i);
            int np = r.getPromptFields().length;
            for (int num = 0; num < np; num++) {
                prompt = r.getPromptFields()[num];
                if (prompt.isSubreportLink()) { // hide subreport link field
                    continue;
                }
                Prompt p = new Prompt();
                if (!prompt.isUsed()) {
                    p.setNotUsed(true);
                } else {
                    if (i > 0) {
                        // Subreport prompts are named "#i#name" so that prompts with the same name
                        // in different subreports stay distinct, e.g. "#2#Region".
                        p.setName("#" + i + "#" + prompt.name);
                        try {
                            p.setSubreportName(r.getEngine().getReportTitle());
                        } catch (ReportException e) {
                            BaseUtils.printStackTrace(e);
                        }
                    } else {
                        p.setName(prompt.name);
                    }
                    if (bundle != null) {
                        p.setDisplayName(ReportStartup.lookupString(bundle, prompt.name));
                        p.setPromptText(ReportStartup.lookupString(bundle, prompt.promptText));
                    } else {
                        p.setDisplayName(prompt.name);
                        p.setPromptText(prompt.promptText);
                    }
                    DefaultValue[] defaultValues = prompt.getDefaultValues();
                    if (defaultValues == null) {
                        defaultValues = new DefaultValue[0];
                    }
                    Object[] defaultPrompts = new Object[defaultValues.length];
                    String[] defaultDescs = new String[defaultValues.length];
                    for (int def = 0; def < defaultValues.length; def++) {
                        defaultPrompts[def] = defaultValues[def].getValue();
                        defaultDescs[def] = defaultValues[def].getDescription();
                    }
                    p.setDefaultValues(PromptUtils.defaultPromptValues(defaultPrompts, prompt.valueType));
                    p.setDescs(defaultDescs);
                    if (prompt.value != null) {
                        p.setValue(PromptUtils.defaultPrompt(prompt.value, prompt.valueType));
                    }
                    if (prompt.minRangeValue != null && prompt.getUseRange()) {
                        p.setMinValue(PromptUtils.defaultPrompt(prompt.minRangeValue, prompt.valueType));
                    }
                    if (prompt.maxRangeValue != null && prompt.getUseRange()) {
                        p.setMaxValue(PromptUtils.defaultPrompt(prompt.maxRangeValue, prompt.valueType));
                    }
                    p.setValueType(prompt.valueType);
                    // The value type modulo 128 strips the high flag bits, e.g. 139 gives 11.
                    p.setValueTypeNewProt(prompt.valueType % 128);
                    p.setMulti(prompt.allowMultipleValues);
                    // discreteOrRangeType: an even value means discrete, any value above zero
                    // means range, so 2 is both discrete and range and 1 is range only.
                    p.setDiscrete(prompt.discreteOrRangeType % 2 == 0);
                    p.setRange(prompt.discreteOrRangeType > 0);
                    p.setEditMask(prompt.isPasswordField() ? "password" : "");
                    p.setEditable(prompt.isEditable());
                    p.setOnlyDescs(prompt.isDescriptionOnly());
                    if (prompt.tableSource != null && prompt.tableSource.getDatasource().getDataFactory() instanceof DatabaseInformix) {
                        p.setInformixPrompt(true);
                    }
                    if (bundle != null) {
                        p.setPromptText(ReportStartup.lookupString(bundle, p.getPromptText()));
                        String[] descs = p.getDescs();
                        for (int pos = 0; pos < descs.length; pos++) {
                            if (descs[pos] != null) {
                                descs[pos] = ReportStartup.lookupString(bundle, descs[pos]);
                            }
                        }
                    }
                    DynamicValueProvider defaultValueProvider = prompt.getDefaultValueProvider();
                    if (defaultValueProvider instanceof CascadingValueProvider) {
                        p.setCascadingParent(((CascadingValueProvider) defaultValueProvider).getParent().getName());
                    }
                }
                result.add(p);
            }
        }
        Prompt[] prompts = new Prompt[result.size()];
        for (int i = 0; i < result.size(); i++) {
            prompts[i] = (Prompt) result.get(i);
        }
        return prompts;
    }

    /**
     * Returns the current Creator String
     *
     * @return Returns the Creator.
     */
    public static String getCreator() {
        return FieldRegistry.creator;
    }

    /**
     * Sets the Creator String.
     *
     * @param creator The creator to set.
     */
    public static void setCreator(String creator) {
        if (creator == null) {
            throw new NullPointerException("The creator specified with setCreator is null.");
        }
        FieldRegistry.creator = creator;
    }

    /**
     * Sets the Locale object to use for the report and all subreports.
     *
     * @param locale The default locale
     * @throws ReportException if the report could not be loaded
     */
    public void setLocale(@Nonnull Locale locale) throws ReportException {
        ensureReady();
        if (BaseUtils.isInfo()) {
            BaseUtils.info("Set locale: " + locale);
        }
        if (locale != null && BaseUtils.isWarning()) {
            String s = LocaleUtils.checkLocale(locale);
            if (s != null) {
                BaseUtils.warning("setLocale: " + s);
            }
        }
        applyLocale(locale, locale);
    }

    /**
     * Sets the client Locale. The client locale uses the language and variant of the given locale and the country of the
     * license locale.
     *
     * @param locale The client locale
     * @throws ReportException if the report could not be loaded
     */
    @Override
    public void setClientLocale(@Nonnull Locale locale) throws ReportException {
        ensureReady();
        if (BaseUtils.isInfo()) {
            BaseUtils.info("Set client locale: " + locale);
        }
        if (locale != null && BaseUtils.isWarning()) {
            String s = LocaleUtils.checkLocale(locale);
            if (s != null) {
                BaseUtils.warning("setClientLocale: " + s);
            }
        }
        // The client locale keeps language and variant from the argument but takes the country
        // from the license locale.
        applyLocale(locale, new Locale(locale.getLanguage(),
                renderer.licenseLocale.getCountry(),
                locale.getVariant())
        );
    }

    /**
     * Applies the general and the client locale to the report and all subreports.
     *
     * @param locale       the general locale
     * @param clientLocale the client locale
     */
    private void applyLocale(@Nonnull Locale locale, @Nonnull Locale clientLocale) throws ReportException {
        // Checked again here because the annotations are not enforced at runtime.
        if (locale == null || clientLocale == null) {
            throw new IllegalArgumentException("locale is null");
        }
        try {
            renderer.locale = locale;
            renderer.clientLocale = clientLocale;
            // The client language is counted before any subreport is touched, even if a later step
            // fails.
            Accumulator.countClientLanguages(clientLocale);
            if (renderer.subReports != null) {
                for (int i = 0; i < renderer.subReports.size(); i++) {
                    ReportContext subRenderer = renderer.subReports.get(i);
                    subRenderer.locale = locale;
                    subRenderer.clientLocale = clientLocale;
                }
            }
        } catch (Throwable e) {
            BaseUtils.info("Could not set the locale: " + locale);
            BaseUtils.printStackTrace(e);
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Get the Locale object in use.
     *
     * @return locale The default locale.
     * @throws ReportException if the report could not be loaded
     */
    public Locale getLocale() throws ReportException {
        ensureReady();
        return renderer.locale;
    }

    /**
     * Set the language for the digits.
     *
     * @param language the numeral language
     * @throws ReportException if the engine already is finished
     */
    public void setNumeralLanguage(int language) throws ReportException {
        ensureReady();
        renderer.setNumeralLanguage(language);
    }

    /**
     * Get the language for the digits.
     *
     * @return The current numeral language.
     * @throws ReportException if the engine already is finished
     */
    public int getNumeralLanguage() throws ReportException {
        ensureReady();
        return renderer.getNumeralLanguage();
    }

    /**
     * Set the user properties. Allows the user to set properties to be used for prompting. This must be set before {@link #execute()}.
     *
     * @param props the properties
     * @throws ReportException if the engine already is finished
     */
    @Override
    public void setUserProperties(Properties props) throws ReportException {
        ensureRunning();
        // for subreports
        if (renderer != null && renderer.id != 0) {
            getParent().setUserProperties(props);
        }
        userProperties = props;
    }

    /**
     * Returns the user properties.
     *
     * @return the properties
     * @see #setUserProperties(Properties)
     */
    public Properties getUserProperties() {
        // for subreports
        if (renderer != null && renderer.id != 0) {
            return renderer.getParentContext().getEngine().getUserProperties();
        }
        return userProperties;
    }

    /**
     * @return user data
     * @see Engine#setUserData(Hashtable)
     */
    public Hashtable getUserData() {
        return userData;
    }

    /**
     * Set user data. Holds user specific data, Strings etc.
     *
     * @param hash the user data
     */
    public void setUserData(Hashtable hash) {
        this.userData = hash;
    }

    /**
     * Get the parent Engine, if this is no main report.
     *
     * @return the parent if there is one, or null
     * @throws ReportException if the engine already is finished
     */
    public Engine getParent() throws ReportException {
        ensureRunning();
        return renderer.getParentContext() != null ? renderer.getParentContext().getEngine() : null;
    }

    /**
     * Checks if it is running within the designer by looking inside the stacktrace.
     */
    private static boolean isRunningInDesigner() {
        // The stack of the current thread is scanned as text for the designer and viewer packages.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(baos);
        new Throwable().printStackTrace(pw);
        pw.flush();
        String trace = baos.toString();
        int idxDesignerCurrent = trace.indexOf("com.inet.designer");
        int idxViewer = trace.indexOf("com.inet.viewer", idxDesignerCurrent);
        int idxDesignerNext = trace.indexOf("com.inet.designer", idxDesignerCurrent + 1);
        // Designer mode is detected when the designer package appears exactly once and the viewer
        // package appears after it.
        if (idxDesignerCurrent > 0 && idxViewer > 0 && idxDesignerNext < 0) {
            return true;
        }
        return trace.indexOf(" com.inet.report.DatabaseReportData.get") > 0;
    }

    /**
     * Executes the report. The pages are rendered in the selected format.
     *
     * @throws ReportException if a problem occurred during the loading of a report
     */
    @Override
    public void execute() throws ReportException {
        ReportStartup.reinitialize();
        // This flag is set once and not cleared here, so an engine can be executed only one time.
        if (executing) {
            Object[] args = {};
            throw ReportExceptionFactory.createReportException(ErrorCode.EngineExecuting, args);
        }
        executing = true;
        try {
            LicenseKeyInfo licenseKeyInfo = LicenseKeyInfo.getCurrent();
            String licenseText = licenseKeyInfo.getLicenseText();
            // An invalid license is replaced by a designer license text only when both designer
            // checks pass; otherwise execution fails before any report work.
            if (!licenseKeyInfo.isValid()) {
                // an invalid license is only accepted if the engine runs inside the designer
                if (EngineUtils.isDesigner() && isRunningInDesigner()) {
                    licenseText = "i-net Designer License";
                } else {
                    throw ReportExceptionFactory.createReportException(ErrorCode.LicenseInvalid, licenseKeyInfo.getErrorMessage());
                }
            }
            BaseUtils.info(EngineUtils.getClearReportsName(licenseKeyInfo) + " - " + licenseText);
            ensureReady();
            // If either of the two low init-state bits of the startup is set, execution returns
            // without rendering.
            if ((ReportStartup.getInitState() & 3) != 0) {
                return;
            }
            PermissionChecker.checkExecuteRight(WebUserInfoFactory.getSessionWebUserInfo(), getReportFile());
            checkExportFormatEnabled();
            PromptHandler.initPrompts(renderer, userProperties, true);

            if (CoreDataPaths.isCoreDataEnabled()) {
                DatabaseCore.initCoreData(this, userProperties);
            }

            if (renderer.getPrintDate() == null) {
                renderer.setPrintDate(new Date());
            }
            // Connection failures are only logged here, so rendering still starts and the data
            // access reports the actual error.
            try {
                connectDatasources(this);
                for (int i = 0, n = getSubReportCount(); i < n; i++) {
                    connectDatasources(getSubReport(i));
                }
            } catch (Exception e) {
                BaseUtils.printStackTrace(e);
            }
            try {
                Accumulator.incRenderedReports();
                fireEngineStarted(getReportFile());
                // render the document
                renderer.render();
            } finally {
                Accumulator.decRenderedReports();
            }
            statistics.renderingFinished();
        } catch (Throwable e) {
            // The first failure wins; a failure already stored by an earlier step is not replaced.
            if (failure == null) {
                failure = e;
            }
            try {
                // Releasing resources must not hide the original failure, so any error from it is
                // swallowed.
                renderer.releaseResources();
            } catch (Throwable t) {
                // ignore, the original failure is reported
            }
            finish();
            setErrorMsg(ReportStartup.getErrorMessage(failure));
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }


    /**
     * Connect all data sources
     */
    private void connectDatasources(Engine engine) throws Exception {
        // A report that already has a row source from setData needs no database connection.
        if (engine.renderer.getRecordSet().getRowSource() != null) {
            return;
        }
        DatabaseTables tables = engine.renderer.getDatabaseTables();
        int count = tables.getDatasourceCount();
        for (int i = 0; i < count; i++) {
            Datasource datasource = tables.getDatasource(i);
            if (!datasource.hasValidConnection()) {
                DatasourceConnector.connect(datasource, engine.renderer);
            }
        }
    }

    /**
     * Returns page data for a specific page. It waits until the requested page has been rendered or any error occurred.
     *
     * @param page the one relative page number to retrieve, between 1 and {@link #getPageCount()}
     * @return the data of the page, or <code>null</code> if <code>page</code> is greater than the total number of pages
     * @throws ReportException if a problem occurred during the page rendering
     */
    public synchronized byte[] getPageData(int page) throws ReportException {
        if (page < 1) {
            throw new IllegalArgumentException("invalid page number: " + page); //$NON-NLS-1$
        }

        // Waits while the requested page is not yet complete: the page cache must hold more than
        // page pages, or the last page must not be in progress, before returning; the loop also
        // ends when the engine finishes.
        while (!finished && renderer != null && (cachedPages == null || page >= cachedPages.getPageCount() || renderer.isPageInProgress())) {
            waitForPage();
        }
        if (failure != null) {
            ReportException e = ReportExceptionFactory.createReportExceptionWithCause(failure);
            BaseUtils.printStackTrace(e);
            throw e;
        }
        // After the engine has finished, a page beyond the total count gives null instead of an
        // error.
        if (page > cachedPages.getPageCount()) {
            return null;
        }
        return cachedPages.getPageData(page);
    }

    public synchronized byte[] getFontData(int fontID) {
        if (fontID < 1) {
            throw new IllegalArgumentException("invalid font ID: " + fontID); //$NON-NLS-1$
        }
        if (cachedPages == null || cachedPages.getFontCount() == 0) {
            return null;
        }
        // A font ID above the font count returns the last font instead of failing; font IDs are
        // one-based while the cache index is zero-based.
        if (fontID > cachedPages.getFontCount()) {
            return cachedPages.getFontData(cachedPages.getFontCount() - 1);
        } else {
            return cachedPages.getFontData(fontID - 1);
        }
    }

    /**
     * @return true if the engine has finished executing.
     */
    public boolean isFinish() {
        return finished;
    }

    /**
     * called to free resources
     */
    void finish() {
        if (renderer == null) {
            return;
        }
        // The render time is kept in nanoseconds, so dividing by 1000000 gives milliseconds, e.g.
        // 2500000000 gives 2500.
        long elapsedTime = statistics.getTotalSystemTime() / 1000000;
        URL reportURL = renderer.reportUrl;
        if (reportURL != null) {
            BaseUtils.status("Rendered report " + reportURL.getFile() + " in " + elapsedTime + "ms.");
        }
        // Clearing the renderer marks the engine finished for ensureRunning and ends the wait
        // loops of the page getters.
        renderer = null;
        finished = true;
        // Wakes getGroupTree, which waits on this separate lock object rather than on the engine.
        synchronized (lock) {
            lock.notifyAll();
        }
        fireEngineFinish(reportURL, elapsedTime);
        if (BaseUtils.isDebug()) {
            BaseUtils.debug(statistics);
        }
    }

    /**
     * Waits for the next rendered page.
     */
    private void waitForPage() throws ReportException {
        // Without an execute call no page will ever arrive, so waiting would hang.
        if (!executing) {
            throw ReportExceptionFactory.createReportException(ErrorCode.EngineNotExecuted);
        }
        try {
            // Waiting is bounded by the cache timeout, so the callers' loops re-check their
            // condition even without a notification.
            wait(CacheSettings.getWaitTimeout());
        } catch (InterruptedException e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Waits until the engine has finished and returns the page count.
     *
     * @return the page count of the report
     * @throws ReportException if a problem occurred during the page rendering
     */
    public synchronized int getPageCount() throws ReportException {
        while (!finished && renderer != null) {
            waitForPage();
        }
        if (failure != null) {
            ReportException e = ReportExceptionFactory.createReportExceptionWithCause(failure);
            BaseUtils.printStackTrace(e);
            throw e;
        }
        if (cachedPages == null) {
            return 0;
        }
        return cachedPages.getPageCount();
    }

    /**
     * Waits until the engine has finished and returns the number of document pages.
     *
     * @throws ReportException is a problem occurred during the page rendering
     */
    public synchronized int getDocumentPageCount() throws ReportException {
        while (!finished && renderer != null) {
            waitForPage();
        }
        if (failure != null) {
            ReportException e = ReportExceptionFactory.createReportExceptionWithCause(failure);
            BaseUtils.printStackTrace(e);
            throw e;
        }
        return documentPageCount;
    }

    /**
     * Set a JDBC catalog the engine uses when trying to connect to a DB.
     *
     * @param catalog one catalog name
     * @throws ReportException is a problem occurred
     */
    public void setCatalog(String catalog) throws ReportException {
        ensureReady();
        try {
            // An empty catalog is treated as no catalog.
            if (catalog != null && catalog.length() == 0) {
                catalog = null;
            }
            // Only the first datasource of the main report and of each subreport gets the catalog.
            renderer.getDatabaseTables().getDatasource(0).setCatalog(catalog);
            if (renderer.subReports != null) {
                for (int i = 0; i < renderer.subReports.size(); i++) {
                    renderer.subReports.get(i).getDatabaseTables().getDatasource(0).setCatalog(catalog);
                }
            }
        } catch (Throwable e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Set a JDBC schema the engine uses when trying to connect to a DB.
     *
     * @param schema one schema name
     * @throws ReportException is a problem occurred
     */
    public void setSchema(String schema) throws ReportException {
        ensureReady();
        try {
            if (schema != null && schema.length() == 0) {
                schema = null;
            }
            renderer.getDatabaseTables().getDatasource(0).setSchema(schema);
            if (renderer.subReports != null) {
                for (int i = 0; i < renderer.subReports.size(); i++) {
                    renderer.subReports.get(i).getDatabaseTables().getDatasource(0).setSchema(schema);
                }
            }
        } catch (Throwable e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Sets data into the RecordSet. Column names without a table part are completed with the matching database field name.
     *
     * @param columns the column names
     * @param data the rows
     * @param longColumnNames whether the column names are long column names like Table.Column
     * @throws ReportException
     */
    public void setData(String[] columns, Object[][] data, boolean longColumnNames) throws ReportException {
        ensureReady();
        BaseUtils.info("[Engine.setData] with array and long column name for id: " + renderer.id);
        if (columns == null) { // use default column names
            setDataFromDefaultColumns();
        } else {
            String dot = ".";
            for (int i = 0; i < columns.length; i++) {
                String columnName = columns[i];
                // Short column names are replaced by the first database field whose long name ends
                // with "." plus the column, e.g. "Id" may become "Orders.Id"; the caller's array
                // is modified.
                if (columnName.indexOf(dot) < 0) {
                    String concat = "." + columnName;
                    for (int j = 0; j < renderer.getDatabaseFields().size(); j++) {
                        String longColumnName = renderer.getDatabaseFields().getField(j).name;
                        if (longColumnName.endsWith(concat)) {
                            columns[i] = longColumnName;
                            break;
                        }
                    }
                }
            }
            setData(columns, data);
        }
    }

    /**
     * Sets data into the RecordSet.
     *
     * @param columns the column names
     * @param data the rows, each a Vector, ObjectList or Object array
     * @param longColumnNames whether the column names are long column names like Table.Column
     * @throws ReportException
     */
    public void setData(List<String> columns, List<?> data, boolean longColumnNames) throws ReportException {
        ensureReady();
        BaseUtils.info("[Engine.setData] with Vector for id: " + renderer.id);
        if (columns == null) { //use default column names
            setDataFromDefaultColumns();
        } else {
            if (data == null) {
                BaseUtils.warning("[Engine.setData] Vector 'data' is null.");
                data = Collections.emptyList();
            }
            try {
                String[] cNames = new String[columns.size()];
                for (int i = 0; i < cNames.length; i++) {
                    cNames[i] = String.valueOf(columns.get(i));
                }

                Object[][] dataA = new Object[data.size()][];
                // cast the elements in data to array
                for (int i = 0; i < dataA.length; i++) {
                    Object o = data.get(i);
                    // Rows that are not a Vector, ObjectList or Object array stay null.
                    if (o instanceof Vector) {
                        dataA[i] = ((Vector) o).toArray();
                    } else if (o instanceof ObjectList) {
                        dataA[i] = ((ObjectList) o).toArray();
                    } else if (o instanceof Object[]) {
                        dataA[i] = (Object[]) o;
                    }
                }
                setData(cNames, dataA, longColumnNames);
            } catch (RuntimeException e) {
                BaseUtils.printStackTrace(e);
                throw e;
            }
        }
    }

    /**
     * Sets data into the RecordSet.
     *
     * @param columns the column names
     * @param data the rows
     * @throws ReportException
     */
    public void setData(String[] columns, Object[][] data) throws ReportException {
        ensureReady();
        BaseUtils.info("[Engine.setData] with array for id: " + renderer.id);
        RecordSet recordSet = renderer.getRecordSet();
        // Data set through arrays is always filtered by the engine.
        recordSet.setFiltering(true);

        if (columns == null) { //use default column names
            setDataFromDefaultColumns();
        } else {
            // set field names: will be used to map the raw fields to report fields
            renderer.getRecordSet().setFieldNames(columns);

            if (BaseUtils.isDebug()) {
                BaseUtils.debug("[Engine.setData] number of Fields: " + columns.length);
            }

            if (data != null) {
                if (BaseUtils.isDebug()) {
                    int i = data.length, j = 0;
                    if (i > 0 && data[0] != null) {
                        j = data[0].length;
                    }
                    BaseUtils.debug("[Engine.setData] data array with " + j + " columns and " + i + " rows.");
                }

                if (DotNetUtils.isDotNet()) {
                    convertDotNetData(data);
                }
                // The row array is cloned shallowly, so later replacement of rows by the caller
                // does not affect the record set, but changes inside a row do.
                recordSet.setRowSource(new ArrayRowSource(data.clone(), recordSet));
            } else {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("[Engine.setData] array 'data' is null");
                }
                recordSet.setRowSource(new ArrayRowSource());
            }
            // Runs a summary pass over the new row source right after it is set.
            recordSet.runSingleSummary(recordSet.getRowSource());
        }
    }

    /**
     * Converts the values of the data array from .NET objects to Java objects using "sun.jdbc.odbc.JdbcOdbcUtils.convertNet2Java(Object)"
     *
     * @param data the rows to convert in place
     */
    private void convertDotNetData(Object[][] data) {
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("[Engine.setData] converting data from .NET to Java...");
        }
        Class<?> converter;
        // The converter class is looked up at runtime; if it does not exist the data is left
        // unchanged.
        try {
            converter = Class.forName("sun.jdbc.odbc.JdbcOdbcUtils");
        } catch (ClassNotFoundException e) {
            // converter not available, nothing to convert
            return;
        }
        try {
            Method convNet2Java = converter.getMethod("convertNet2Java", new Class[]{Object.class});
            for (int rowIdx = 0; rowIdx < data.length; rowIdx++) {
                Object[] row = data[rowIdx];

                for (int colIdx = 0; colIdx < row.length; colIdx++) {
                    Object value = row[colIdx];
                    try {
                        // A value that fails to convert keeps its old value and the rest of the
                        // row is still converted.
                        row[colIdx] = convNet2Java.invoke(null, new Object[]{value});
                    } catch (Exception e) {
                        BaseUtils.printStackTrace(e);
                    }
                }
            }
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }
    }

    /**
     * Sets empty data with the default column names of the database fields and SQL expression fields.
     *
     * @throws ReportException
     */
    private void setDataFromDefaultColumns() throws ReportException {
        BaseUtils.warning("[Engine.setData] ReportID: " + renderer.id + ". Array of columns is null.");
        // Database fields come first, then the SQL expression fields, in this order.
        int len = renderer.getDatabaseFields().size() + renderer.sqlFields.length;
        String[] cn = new String[len];
        int pos = 0;
        for (int i = 0; i < renderer.getDatabaseFields().size(); i++) {
            cn[pos++] = renderer.getDatabaseFields().getField(i).getName();
        }
        for (int i = 0; i < renderer.sqlFields.length; i++) {
            cn[pos++] = renderer.sqlFields[i].getName(); // SQL exp.
        }
        setData(cn, (Object[][]) null);
    }

    /**
     * Set a connection which will be used for the first datasource of this report.
     *
     * @param con JDBC connection
     * @throws ReportException if the engine could not be loaded
     */
    public void setConnection(Connection con) throws ReportException {
        ensureRunning();
        setConnectionToDatasource(con, renderer.getDatabaseTables().getDatasource(0));
    }

    boolean closeConnectionOnFinishing = true;

    /**
     * Log levels.
     */
    public static final int LOG_STATUS = 0, LOG_ERROR = 1, LOG_WARN = 3, LOG_INFO = 3, LOG_DEBUG = 4;

    int pendingCountA;
    int pendingCountB;
    long time;
    private EngineStatus engineStatus;

    /**
     * @param closeConnectionOnFinishing true to close the connection when the engine finishes
     */
    public void setConnectionCloseOnFinishing(boolean closeConnectionOnFinishing) {
        this.closeConnectionOnFinishing = closeConnectionOnFinishing;
    }

    /**
     * Set a connection which will be used within a datasource.
     *
     * @param con        JDBC connection
     * @param datasource is the datasource, can not be null
     * @throws ReportException if the engine could not be loaded
     */
    void setConnectionToDatasource(Connection con, Datasource datasource) throws ReportException {

        BaseUtils.info("set connection " + con);
        ensureReady();
        // A null connection leaves the current one in place, but the catalog is still reset below.
        if (con != null) {
            try {
                // The metadata of the given connection is checked before it is used.
                Database.checkMetaData(con.getMetaData(), false, true);
            } catch (SQLException emd) {
                throw ReportExceptionFactory.createReportExceptionWithCause(emd);
            }
            datasource.setConnection(con);
        }
        datasource.setCatalog(null); // reset catalog if set from prev. run
        datasource.setCatalogSet(false);

    }

    /**
     * Try to stop the current report generation after the given page is generated.
     *
     * @param maxPageNo the last page to generate
     */
    @Override
    public void stopAfterPage(int maxPageNo) {
        ReportContext r = renderer;
        if (r != null) {
            // Negative limits are clamped to 0; stop() uses -1 to abort.
            if (maxPageNo <= 0) {
                maxPageNo = 0;
            }
            r.lastPage = maxPageNo;
        }
    }

    /**
     * Stop this engine.
     */
    public void stop() {
        stop("API call Engine.stop()");
    }

    /**
     * Stop this engine.
     *
     * @param message an info for stop reason(s)
     */
    @Override
    public void stop(String message) {
        try {
            ReportContext r = renderer;
            PagesList cs = cachedPages;
            if (r != null) {
                // A stop is only recorded as the failure if no page exists yet and no other
                // failure is stored, so reports with output are not turned into errors.
                if ((cs == null || cs.getPageCount() <= 0) && r.failure == null) // no other error so far
                {
                    Object[] args = {message};
                    r.failure = ReportExceptionFactory.createReportException(ErrorCode.stopped, args);
                }
                r.setStopped(true);
            }
            if (cs != null) {
                cs.stop();
            }
            if (r != null) {
                if (BaseUtils.isDebug()) {
                    if (message == null || message.trim().length() == 0) {
                        BaseUtils.debug(new Throwable("stop engine " + this));
                    } else {
                        BaseUtils.debug("stop engine " + this + " because: " + message);
                    }
                }

                // The -1 page limit tells the report and each subreport to abort rather than stop
                // after a page.
                r.lastPage = -1; // signal the report to be aborted
                cancelStatement(r);

                ArrayList rs = r.subReports;
                if (rs != null) {
                    for (int i = 0; i < rs.size(); i++) {
                        ReportContext rn = (ReportContext) rs.get(i);
                        rn.lastPage = -1;
                        cancelStatement(rn);
                    }
                }
            }
        } catch (Throwable e) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug(e);
            }
        }
    }

    /**
     * Checks if the page limit has been reached.
     *
     * @return <code>true</code> if the page limit has been reached
     */
    public boolean isPageLimitExceeded() {
        return cachedPages != null && cachedPages.isPageLimitExceeded();
    }

    /**
     * Stop all engines.
     */
    public static void stopAll() {
        // The registry holds engines weakly, so engines no longer referenced elsewhere drop out
        // and are not stopped.
        List<Engine> engines;
        synchronized (engineRegistry) {
            engines = new ArrayList<Engine>(engineRegistry.keySet());
        }
        for (Engine e : engines) {
            if (e != null) {
                e.stop("API call Engine.stopAll()");
            }
        }
    }

    /**
     * Cancels and closes the running statement and closes the active row source of a report.
     */
    private static void cancelStatement(ReportContext<?> r) {
        Statement st = r.statement;
        if (st != null) {
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("cancel " + st.toString());
            }
            try {
                // Cancel and close are attempted separately, so a failed cancel still closes the
                // statement.
                st.cancel();
            } catch (Throwable e) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug(e);
                }
            }
            try {
                st.close();
            } catch (Throwable e) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug(e);
                }
            }
        }
        RowSource rowSource = r.getRecordSet().getActiveRowSource();
        if (rowSource != null) {
            rowSource.close();
        }
    }

    /**
     * Sets the resultset of a query into the Engine.
     *
     * @param resultSet results
     * @throws NullPointerException
     * @throws SQLException
     * @throws ReportException
     */
    public void setData(ResultSet resultSet) throws NullPointerException, SQLException, ReportException {
        ensureReady();
        BaseUtils.info("[Engine.setData] with ResultSet for report id: " + renderer.id);

        if (resultSet == null) {
            BaseUtils.warning("[Engine.setData] The ResultSet that was specified with setData is null.");
            setDataFromDefaultColumns();
        } else {
            Database database = renderer.getDatabaseTables().getDatasource(0).getDatabaseOrConnect(false);
            // Filtering by the engine is only used outside designer mode and when the database
            // does not provide data per instance; then the formula filter is turned off.
            boolean filter = !renderer.isDesignerMode() && !database.getReportDataPerInstance();
            renderer.getRecordSet().setFiltering(filter);
            if (filter) {
                renderer.getRecordSet().setFormulaFilterEnabled(false);
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug("We will filter the result-set multiple times.  Please note that this may be inefficient; please consider overriding the database callback getReportDataPerInstance() to return true");
                }
            }
            database.setResultSet(resultSet, renderer);
        }
    }

    /**
     * @return A DatabaseSetData instance for setData to work with.
     * @throws ReportException
     */
    private DatabaseSetData getDatabaseSetData(String tableAlias) throws ReportException {
        DatabaseTables tables = renderer.getDatabaseTables();
        int count = tables.getDatasourceCount();
        for (int di = 0; di < count; di++) {
            Datasource datasource = tables.getDatasource(di);
            if (datasource.getTableSourceIfExist(tableAlias) != null) {
                Database database = datasource.getDatabase();
                // A datasource with another database type is switched to set-data mode when data
                // is given for one of its tables.
                if (!(database instanceof DatabaseSetData)) {
                    database = new DatabaseSetData();
                    datasource.setDatabase(database);
                }
                return (DatabaseSetData) database;
            }

        }
        // throws an exception because there is no such alias
        tables.getDatasource(0).getTableSource(tableAlias);
        return null;
    }

    /**
     * Sets the resultset for the table source with the given alias.
     *
     * @param tableAlias the alias of the table source
     * @param rs results
     * @throws ReportException
     */
    public void setData(String tableAlias, ResultSet rs) throws ReportException {
        getDatabaseSetData(tableAlias).setData(tableAlias, rs);
    }

    /**
     * Sets the data for the table source with the given alias.
     *
     * @param tableAlias the alias of the table source
     * @param columns The simple column names of the table.
     * @param rows    The values to set.
     * @throws ReportException
     */
    public void setData(String tableAlias, String[] columns, Object[][] rows) throws ReportException {
        getDatabaseSetData(tableAlias).setData(tableAlias, columns, rows);
    }

    /**
     * Specifies the log stream for the i-net Report Engine.
     *
     * @param stream the log stream
     */
    public static void setLogStream(PrintStream stream) {
        BaseUtils.setLogStream(stream);
        // The JDBC driver manager gets the stream only when driver logging is enabled in the
        // configuration.
        if (ReportStartup.getBooleanProperty(ConfigKey.LOG_DRIVER.getKey(), Boolean.parseBoolean(ConfigKey.LOG_DRIVER.getDefault()))) {
            DriverManager.setLogStream(stream);
        }
        // The stream is set again if the driver manager setup replaced it.
        if (BaseUtils.getLogStream() != stream) {
            BaseUtils.setLogStream(stream);
        }
    }

    /**
     * Specifies the log level for the i-net Report Engine.
     *
     * @param level the log level
     */
    public static void setLogLevel(int level) {
        BaseUtils.setLogLevel(level);
    }

    /**
     * Returns the log stream of the i-net Report Engine.
     *
     * @return the stream or null
     */
    public static PrintStream getLogStream() {
        return BaseUtils.getLogStream();
    }

    /**
     * Returns the log level of the i-net Report Engine.
     *
     * @return the current log level
     */
    public static int getLogLevel() {
        return BaseUtils.getLogLevel();
    }

    /**
     * Sets the group selection formula.
     *
     * @throws ReportException if the engine could not be loaded
     */
    public void setGF(String gf) throws ReportException {
        ensureReady();
        BaseUtils.info("Set GF: " + gf);
        if (renderer.getGroupSelectionFormula() != null) {
            renderer.getGroupSelectionFormula().resetReferences();
        }
        // A new formula object is created each time; the old one's references are released first
        // so they are not left registered.
        renderer.setGroupSelectionFormula(new FormulaField(renderer));
        // Formula type 2 marks the group selection formula; the record selection formula uses 1.
        renderer.getGroupSelectionFormula().formulaType = 2;
        renderer.getGroupSelectionFormula().setFormula(gf);
        if (renderer.getGroupSelectionFormula() != null) {
            renderer.getGroupSelectionFormula().setReferences();
        }
    }

    /**
     * @return The group selection formula.
     * @throws ReportException if the engine could not be loaded
     */
    public String getGF() throws ReportException {
        ensureReady();
        if (renderer.getGroupSelectionFormula() == null) {
            return null; // not yet used
        }
        return renderer.getGroupSelectionFormula().getFormula();
    }

    /**
     * Return the group selection formula field.
     *
     * @return the group selection formula field
     * @throws ReportException
     */
    public FormulaField getGFField() throws ReportException {
        ensureReady();
        return renderer.getGroupSelectionFormula();
    }

    /**
     * Sets the record selection formula.
     *
     * @param sf the formula
     * @throws ReportException
     */
    public void setSF(String sf) throws ReportException {
        ensureReady();
        BaseUtils.info("Set SF: " + sf);

        if (renderer.getSelectionFormula() != null) {
            renderer.getSelectionFormula().resetReferences();
        }

        renderer.setSelectionFormula(new FormulaField(renderer));

        renderer.getSelectionFormula().formulaType = 1;
        renderer.getSelectionFormula().setFormula(sf);
        renderer.getSelectionFormula().name = "Record_Selection";
    }

    /**
     * @return The record selection formula.
     * @throws ReportException
     */
    public String getSF() throws ReportException {
        ensureReady();
        if (renderer.getSelectionFormula() == null) {
            return null; // not yet used
        }
        return renderer.getSelectionFormula().getFormula();
    }

    /**
     * @return The record selection formula field.
     * @throws ReportException
     */
    public FormulaField getSFField() throws ReportException {
        ensureReady();
        return renderer.getSelectionFormula();
    }

    /**
     * Sets the value of the prompt with the given index. Indices beyond the main report's prompts continue into the subreports.
     *
     * @param prompt the value
     * @param i the index
     * @throws ReportException
     */
    @Override
    public void setPrompt(String prompt, int i) throws ReportException {
        ensureReady();
        BaseUtils.info("Set Prompt[" + i + "]: " + prompt);
        if (i < 0) {
            BaseUtils.info("Prompt Index out of range");
            return;
        }
        ReportContext r = renderer;
        int sub = 0;
        // Prompt indices continue across reports: with 3 main prompts and 2 in the first
        // subreport, index 4 is the second prompt of the first subreport.
        while (i >= r.getPromptFields().length && renderer.subReports != null) {
            i -= r.getPromptFields().length;
            r = null;
            // An index past all subreports leaves r null and ends in the out-of-range log.
            if (renderer.subReports.size() <= sub) {
                break;
            }
            r = (ReportContext) renderer.subReports.get(sub++);
        }
        if (r != null && i < r.getPromptFields().length) {
            PromptField field = r.getPromptFields()[i];
            if (field == null) {
                throw new IllegalStateException("No PromptField for " + prompt + " at r.prompts[" + i + "]");
            }
            setPromptValue(field, prompt);
        } else {
            BaseUtils.info("Prompt Index out of range");
        }
    }

    /**
     * Set a prompt String to the PromptField using the prompt name.
     *
     * @param name the name of the prompt
     * @param prompt the value
     * @throws ReportException if a problem occurred during prompting
     */
    @Override
    public void setPrompt(String name, String prompt) throws ReportException {
        ensureReady();
        ReportContext r = renderer;
        if (name == null) {
            return;
        }
        BaseUtils.info("Set Prompt[" + name + "]: " + prompt);
        PromptField field = r.getPromptField(name);
        if (field != null) {
            setPromptValue(field, prompt);
        } else {
            BaseUtils.warning("prompt could not be found!");
        }
    }

    /**
     * Sets one prompt's value.
     *
     * @param prompt the prompt field
     * @param value the value as text, optionally prefixed with "FORMULA:"
     */
    void setPromptValue(PromptField prompt, String value) throws ReportException {
        if (value == null) {
            value = "";
        }
        String lcValue = value.trim();
        // Quote stripping applies to formulas, single-value prompts and empty input; multi-value
        // prompts get brackets instead.
        if (lcValue.toUpperCase().startsWith("FORMULA:") || !prompt.allowMultipleValues || lcValue.length() <= 0) {
            // strip enclosing quotes
            if (lcValue.length() > 1 && (lcValue.charAt(0) == '\"' && lcValue.charAt(lcValue.length() - 1) == '\"' || lcValue.charAt(0) == '\'' && lcValue.charAt(lcValue.length() - 1) == '\'')) {
                value = lcValue.substring(1, lcValue.length() - 1);
            }
        } else { // allowMultipleValues
            if (lcValue.charAt(0) != '[' || lcValue.charAt(lcValue.length() - 1) != ']') {
                // add the missing brackets, quote string values
                if (prompt.valueType == 11 && lcValue.charAt(0) != '"' && lcValue.charAt(0) != '\'') {
                    lcValue = '"' + lcValue + '"';
                }
                value = "[" + lcValue + "]";
            }
        }
        try {
            int valueType = prompt.valueType;
            Object prVal = null;
            boolean formulaPrefix = false;
            if (value.toUpperCase().startsWith("FORMULA:")) {
                formulaPrefix = true;
                value = value.substring("FORMULA:".length());
            }
            // Value type 14 values are Base64 text decoded to bytes.
            if (valueType == 14) {
                prVal = Base64.decode(value);
            } else if (valueType == 11 && !prompt.allowMultipleValues && !formulaPrefix) {
                prVal = value;
            } else {
                com.inet.report.formula.FormulaParser parser = renderer.getFormulaEngine().createParser(value, false, 0, 0, null, null);
                parser.setProfileName("ProfilePrompt");
                try {
                    parser.parse();
                    prVal = parser.eval(); // may be array also
                } catch (FormulaException e) {
                    BaseUtils.printStackTrace(e);
                    throw ReportExceptionFactory.createReportException(ErrorCode.InvalidPromptValue, value, prompt.getName());
                }
            }
            prompt.setFormulaAst(prVal instanceof Evaluable ? (Evaluable) prVal : null);
            prompt.value = prVal;

            if (prompt.getValue() != null) {
                if (prompt.allowMultipleValues) {
                    if (!(prompt.getValue() instanceof Object[])) {
                        // A single value for a multi-value prompt is wrapped into a one-element
                        // array.
                        prompt.value = new Object[]{prompt.getValue()};
                    }
                    for (int i = 0; i < ((Object[]) prompt.getValue()).length; i++) {
                        Object val = ((Object[]) prompt.getValue())[i];
                        // Value type 15 stores timestamps, so SQL dates are widened to timestamps
                        // before the type check.
                        if (valueType == 15 && val instanceof java.sql.Date) {
                            val = new java.sql.Timestamp(((java.sql.Date) val).getTime());
                            ((Object[]) prompt.getValue())[i] = val;
                        }
                        if (valueType == 11) {
                            val = String.valueOf(val);
                        }
                        PromptField.checkValueType(val, valueType, prompt.name, prompt.getValueTypeString());
                    }
                } else {
                    // date-time prompt fields only accept timestamps
                    if (valueType == 15 && prompt.getValue() instanceof java.sql.Date) {
                        prompt.value = new Timestamp(((java.sql.Date) prompt.getValue()).getTime());
                    }
                    if (valueType == 11) {
                        prompt.value = String.valueOf(prompt.getValue());
                    }
                    PromptField.checkValueType(prompt.getValue(), valueType, prompt.name, prompt.getValueTypeString());
                }
            }
            prompt.valueSet = true;
        } catch (Throwable e) {
            // On any failure the prompt is reset to unset, so a half-set value is never kept.
            if (prompt != null) {
                prompt.value = null;
                prompt.valueSet = false;
            }
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Sets the prompt values of the main report in index order.
     *
     * @param prompts the values, index starts from 0.
     * @throws ReportException
     */
    public void setPrompts(Vector prompts) throws ReportException {
        ensureReady();
        BaseUtils.info("Set Prompts: " + prompts);
        if (renderer.getPromptFields() == null) {
            renderer.setPromptFields(new PromptField[0]);
        }
        for (int i = 0; i < renderer.getPromptFields().length; i++) {
            // Extra values beyond the prompt count are ignored, and prompts without a value keep
            // their current one.
            if (prompts.size() > i) {
                setPromptValue(renderer.getPromptFields()[i], (String) prompts.elementAt(i));
            }
        }
    }

    /**
     * Get the current value of a prompt.
     *
     * @param i the index of the prompt
     * @return the value
     * @throws ReportException
     */
    public Object getPrompt(int i) throws ReportException {
        ensureReady();
        if (renderer.getPromptFields() == null || renderer.getPromptFields().length <= i || i < 0) {
            throw new IndexOutOfBoundsException();
        }
        return renderer.getPromptFields()[i].getValue();
    }

    /**
     * Gets a {@link PromptField} object by it's name.
     *
     * @param name name of the prompt.
     * @return the {@link PromptField} object or null, if no such object exists.
     */
    @Override
    public PromptField getPromptField(String name) throws ReportException {
        ensureReady();
        return renderer.getPromptField(name);
    }

    /**
     * Get the values of all prompts of the main report.
     *
     * @return the prompt values
     * @throws ReportException
     */
    @Deprecated
    public Vector getPrompts() throws ReportException {
        ensureReady();
        if (renderer.getPromptFields() == null) {
            return new Vector();
        }
        Vector result = new Vector();
        for (int i = 0; i < renderer.getPromptFields().length; i++) {
            result.addElement(renderer.getPromptFields()[i].getValue());
        }
        return result;
    }

    /**
     * Sets the value of the stored procedure parameter with the given index. Indices beyond the main report continue into the subreports.
     *
     * @param sproc the value
     * @param i the index
     * @throws ReportException
     */
    @Override
    @Deprecated
    public void setSproc(String sproc, int i) throws ReportException {
        ensureReady();
        try {
            BaseUtils.info("Set Sproc " + i + ':' + sproc);
            if (i < 0) {
                BaseUtils.info("Sproc Index out of range");
                return;
            }
            ReportContext r = renderer;
            int si = 0; // sproc index
            // Only prompts that are stored procedure parameters are counted, main report first,
            // then subreports in order.
            for (int j = 0; j < r.getPromptFields().length; j++) {
                if (r.getPromptFields()[j].storedProcedureParameterName != null) {
                    if (si == i) {
                        setPromptValue(r.getPromptFields()[j], sproc);
                        return;
                    }
                    si++;
                }
            }
            for (int j = 0; renderer.subReports != null && j < renderer.subReports.size(); j++) {
                r = (ReportContext) renderer.subReports.get(j);
                for (int k = 0; k < r.getPromptFields().length; k++) {
                    if (r.getPromptFields()[k].storedProcedureParameterName != null) {
                        if (si == i) {
                            setPromptValue(r.getPromptFields()[k], sproc);
                            return;
                        }
                        si++;
                    }
                }
            }
            BaseUtils.info("Sproc Index out of range");
        } catch (Throwable e) {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Sets an SQL statement as a new table source of the first datasource.
     *
     * @param statement the sql
     * @throws ReportException
     */
    public void setSql(String statement) throws ReportException {
        DatabaseTables tables = getDatabaseTables();
        tables.addSqlStatement(statement, generateQueryAlias(), tables.getDatasource(0), true);
    }

    /**
     * Sets the given query like setSql does, but without reading the meta data of the statement.
     *
     * @see #setSql(String)
     */
    public void setSqlIgnoreMetaData(String statement) throws ReportException {
        DatabaseTables tables = getDatabaseTables();
        tables.addSqlStatement(statement, generateQueryAlias(), tables.getDatasource(0), false);
    }

    /**
     * Returns "Query" or "Query_n", the first of these that is not already used as a table source alias.
     */
    private String generateQueryAlias() throws ReportException {
        String alias = "Query";
        int count = 1;
        boolean again = true;
        final DatabaseTables tables = getDatabaseTables();
        if (tables != null) {
            while (again) {
                // The alias list is rebuilt on each pass; comparison ignores case, so "query" also
                // blocks "Query".
                StringList allAliases = new StringList();
                for (int i = 0, n = tables.getDatasourceCount(); i < n; i++) {
                    Datasource ds = tables.getDatasource(i);
                    for (int j = 0; j < ds.getTableSourceCount(); j++) {
                        allAliases.addElement(ds.getTableSource(j).getAlias());
                    }
                }
                if (allAliases.containsIgnoreCase(alias)) {
                    alias = "Query_" + (count++);
                } else {
                    again = false;
                }
            }
        }
        return alias;
    }

    /**
     * Sets an SQL statement as table source "Query" of the first datasource.
     *
     * @param statement                      the SQL command
     * @param useColumnIndexFromReportDesign not evaluated
     * @throws ReportException
     */
    public void setSql(String statement, boolean useColumnIndexFromReportDesign) throws ReportException {
        DatabaseTables tables = getDatabaseTables();
        tables.addSqlStatement(statement, "Query", tables.getDatasource(0), true);
    }

    /**
     * Returns the SQL statements of the report.
     */
    public String[] getDefaultSqlOfAllStatements(boolean leavePrompts) throws ReportException {
        ensureRunning();
        DatabaseTables tables = getDatabaseTables();
        String[] statements = null;
        try {
            statements = tables.getSqlStatements(leavePrompts);
        } catch (ReportException e) {
            BaseUtils.error("Connection refused.");
            BaseUtils.error(e);
        }

        // Falls back to building one statement per datasource when the tables give no statements.
        if (statements != null && statements.length > 0) {
            return statements;
        }

        StringList sql = new StringList();
        for (int i = 0; i < tables.getDatasourceCount(); i++) {
            sql.addElement(tables.getSql(leavePrompts, tables.getDatasource(i)));
        }
        return sql.toArray();
    }

    /**
     * Specify a user name which is used to log in.
     *
     * @throws ReportException
     */
    public void setUser(String user) throws ReportException {
        ensureReady();
        BaseUtils.info("Set User: " + user);
        renderer.getDatabaseTables().getDatasource(0).setUsername(user);
        if (renderer.subReports != null) {
            for (int i = 0; i < renderer.subReports.size(); i++) {
                renderer.subReports.get(i).getDatabaseTables().getDatasource(0).setUsername(user);
            }
        }
    }

    /**
     * Specify a password which is used to log in.
     *
     * @param password
     * @throws ReportException
     */
    public void setPassword(String password) throws ReportException {
        ensureReady();
        BaseUtils.info("Set Password: ****");
        renderer.getDatabaseTables().getDatasource(0).setPassword(password);
        if (renderer.subReports != null) {
            for (int i = 0, n = renderer.subReports.size(); i < n; i++) {
                renderer.subReports.get(i).getDatabaseTables().getDatasource(0).setPassword(password);
            }
        }
    }

    /**
     * Sets an error message.
     *
     * @param msg the message
     */
    public void setErrorMsg(String msg) {
        errorMsg = msg;
    }

    /**
     * Returns the error message.
     *
     * @return Error message
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Returns the Fields of this Engine.
     *
     * @return the Fields
     * @throws ReportException
     */
    public Fields getFields() throws ReportException {
        ensureReady();
        return renderer.getFields();
    }

    /**
     * Returns a Subreport Engine object.
     *
     * @param idx subreport index number, starting with 0
     * @throws ReportException
     */
    public Engine getSubReport(int idx) throws ReportException {
        ensureReady();
        return renderer.getSubReportContext(idx).getEngine();
    }

    /**
     * Returns the subreport Element object of this subreport engine.
     *
     * @return Subreport or null
     * @throws ReportException if the elements could not be loaded
     */
    public Subreport getSubReportElement() throws ReportException {
        if (getParent() == null) {
            return null;
        }
        ArrayList sections = getParent().renderer.getSections();
        for (int sect = 0; sect < sections.size(); sect++) {
            Section s = (Section) sections.get(sect);
            for (int i = 0; i < s.getElementList().size(); i++) {
                if (s.getElementList().get(i) instanceof Subreport) {
                    if (((Subreport) s.getElementList().get(i)).subreportId == this.renderer.id) {
                        return (Subreport) s.getElementList().get(i);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the number of subreports.
     *
     * @return subreports count
     * @throws ReportException
     */
    public int getSubReportCount() throws ReportException {
        ensureReady();
        return renderer.getSubReportCount();
    }

    /**
     * Sets the DataSourceConfigurationName for the first datasource of the report and all subreports.
     *
     * @param datasourceName
     * @throws ReportException
     */
    public void setDataSourceConfigurationName(String datasourceName) throws ReportException {
        ensureReady();
        BaseUtils.info("Set DataSourceConfigurationName:" + datasourceName);
        if (datasourceName == null) {
            datasourceName = "";
        }
        renderer.getDatabaseTables().getDatasource(0).setDataSourceConfigurationName(datasourceName);
        if (renderer.subReports != null) {
            for (int i = 0; i < renderer.subReports.size(); i++) {
                renderer.subReports.get(i).getDatabaseTables().getDatasource(0).setDataSourceConfigurationName(datasourceName);
            }
        }
    }

    /**
     * Returns the major version number.
     *
     * @return the major version
     */
    public static int getMajorVersion() {
        return 15;
    }

    /**
     * Returns the minor version number.
     *
     * @return the minor version
     */
    public static int getMinorVersion() {
        return 1;
    }

    /**
     * Get Version String
     *
     * @return The version String.
     */
    public static String getVersion() {
        return BaseUtils.getVersion();
    }

    /**
     * Gets the URL of the report template.
     *
     * @return URL object
     * @throws ReportException if the engine already is finished
     * @see #setReportFile(URL)
     */
    public URL getReportFile() throws ReportException {
        ensureRunning();
        return renderer.getReportFile();
    }

    /**
     * Returns the SummaryInfo of the report.
     *
     * @return SummaryInfo
     */
    public SummaryInfo getSummaryInfo() throws ReportException {
        ensureReady();
        return renderer.getSummaryInfo();
    }

    /**
     * Returns the Translations object. It is created on demand if the report has none.
     *
     * @return {@link Translations} object
     * @throws ReportException if the report is finished
     */
    public Translations getTranslations() throws ReportException {
        ensureReady();
        Translations trans = renderer.getTranslations();
        if (trans == null) {
            trans = TranslationExporter.createTranslations();
            renderer.setTranslations(trans);
        }
        return trans;
    }

    /**
     * Returns the title of the report.
     *
     * @return the title of the report
     * @throws ReportException If the report is not available.
     */
    public String getReportTitle() throws ReportException {
        ensureReady();
        return renderer.getSummaryInfo().getReportTitle();
    }

    /**
     * Sets the title of the report.
     *
     * @param title the title of the report.
     * @throws ReportException If the report is not available.
     */
    public void setReportTitle(String title) throws ReportException {
        ensureReady();
        renderer.getSummaryInfo().setReportTitle(title);
    }

    /**
     * @param time
     */
    public void setTime(long time) {
        this.time = time;
    }

    /**
     * @return the time set with {@link #setTime(long)}
     */
    public long getTime() {
        return time;
    }

    /**
     * @return the size in bytes of the cached pages, fonts and group tree
     */
    public int getCacheSize() {
        if (cachedPages == null) {
            return 0;
        } else {
            int s = 0;
            for (int p = 1; p <= cachedPages.getPageCount(); p++) {
                byte[] pageData = cachedPages.getPageData(p);
                if (pageData != null) {
                    s += pageData.length;
                }
            }
            for (int f = 0; f < cachedPages.getFontCount(); f++) {
                byte[] fontData = cachedPages.getFontData(f);
                if (fontData != null) {
                    s += fontData.length;
                }
            }
            byte[] gt = cachedPages.getGroupTree();
            if (gt != null) {
                s += gt.length;
            }
            return s;
        }
    }

    /**
     * Set the filename or URL for the report template.
     *
     * @param url
     * @throws ReportException if the report could not be loaded
     */
    public void setReportFile(String url) throws ReportException {
        try {
            URL rUrl;
            try {
                rUrl = new URL(url);
            } catch (MalformedURLException mue) {
                // A colon after the third position means a scheme was intended, so the URL error
                // stands; otherwise the text is a file path, which includes Windows drive letters
                // such as "C:".
                if (url.indexOf(':') > 2) {
                    throw mue;
                }
                rUrl = IOFunctions.getFileURL(url);
            }
            setReportFile(rUrl);
        } catch (MalformedURLException me) {
            Object[] args = {url};
            ReportException e = ReportExceptionFactory.createReportExceptionWithCause(me, ErrorCode.RptNotFound, args);
            failure = e;
            throw e;
        }
    }

    public void relocateFile(URL newurl) throws ReportException {
        ensureRunning();
        renderer.reportUrl = newurl;
    }

    /**
     * Set the URL of the report template and loads it.
     *
     * @see #setReportFile(String)
     */
    public void setReportFile(URL url) throws ReportException {
        ensureRunning();
        try {
            BaseUtils.info("setReportFile: " + url);
            // A report file can be set only once per engine.
            if (renderer.reportUrl != null) {
                throw ReportExceptionFactory.createReportException(ErrorCode.RptAlreadySet);
            }
            renderer.reportUrl = url;
            // check for permission to use and to read the report
            if ("repo".equals(url.getProtocol())) {
                PermissionChecker.checkReportLocation(WebUserInfoFactory.getSessionWebUserInfo(), url);
            } else {
                try {
                    PermissionChecker.checkReportLocation(WebUserInfoFactory.getSessionWebUserInfo(), url);
                } catch (ReportAccessDeniedException e2) {
                    PermissionChecker.checkExecuteRight(WebUserInfoFactory.getSessionWebUserInfo(), url);
                }
            }
            setErrorMsg(null);

            boolean directory = IOFunctions.isDirectory(url);
            loadReport(url, directory ? null : IOFunctions.getFileBuffer(url), directory);
        } catch (FileNotFoundException fnfe) {
            Object file;
            if ("file".equals(url.getProtocol())) {
                file = IOFunctions.getFile(url);
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug(((File) file).getAbsolutePath());
                }
            } else {
                file = url;
            }
            ReportException e = ReportExceptionFactory.createReportExceptionWithCause(fnfe, ErrorCode.RptNotFound, file);
            failure = e;
            throw e;
        } catch (Throwable t) {
            throw ReportExceptionFactory.createReportExceptionWithCause(t);
        } finally {
            // Runs in finally, so loading time is recorded even when loading fails.
            renderer.getRenderStatistics().loadingFinished();
            BaseUtils.logCheckpoint("afterSetReportFile");
        }
    }

    /**
     * Parses the report from the given buffer or folder.
     *
     * @param reportFile the URL of the report
     * @param buffer the content of the report file, null for a folder
     * @param folder true if the report is a folder
     */
    void loadReport(URL reportFile, byte[] buffer, boolean folder) throws IOException, ReportException, UnsupportedEncodingException {
        int formatType;
        RFReader reader = null;
        if (folder) {
            formatType = 5;
        } else {
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            BufferedInputStream bis = new BufferedInputStream(bais);
            // A zip file is read as a packaged report; its inner content replaces the buffer.
            if (IOFunctions.isZipFile(bis)) {
                reader = new RFReader(bis);
                buffer = reader.getContent();
            }
            if (reader != null) {
                // check the MIME-type
                if (reader.getMimetype() == null) {
                    throw ReportExceptionFactory.createReportException(ErrorCode.InvalidMimeType, "<null>");
                } else if (!"application/crystalclear.report".startsWith(reader.getMimetype())) {
                    throw ReportExceptionFactory.createReportException(ErrorCode.InvalidMimeType, reader.getMimetype());
                }
                formatType = 4;
            } else {
                formatType = BaseUtils.detectFormat(buffer);
            }
        }
        // Reference updates are disabled while parsing and turned on again in finally, even if
        // parsing fails.
        setFieldsAutoUpdate(true);
        try {
            switch (formatType) {
                case 1: {

                    OleDocumentReader ri = new OleDocumentReader();
                    try {
                        ri.read(renderer, reportFile, buffer);
                    } catch (ReportException re) {
                        throw re;
                    } catch (Throwable t) {
                        BaseUtils.printStackTrace(t);
                        ReportException e = ReportExceptionFactory.createReportExceptionWithCause(t, ErrorCode.InvalidRptRDC, reportFile);
                        failure = e;
                        throw e;
                    }
                    if (renderer.getGroups() == null) {
                        throw ReportExceptionFactory.createReportException(ErrorCode.InvalidRptRDC, reportFile);
                    }
                    getReportProperties().setCCFormat(false);
                }
                break;

                case 2: {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buffer), "UTF8"));
                    ReportXmlParser parser = new ReportXmlParser();
                    parser.parseInto(bufferedReader, renderer);
                    getReportProperties().setCCFormat(true);
                }
                break;

                case 4: {
                    RDC.loadDefaults(this);
                    renderer.reportUrl = reportFile;

                    if (reader != null) {
                        reader.initSummaryInfo(getSummaryInfo());
                        setMetaProperties(reader.readMetaProperties());
                    }

                    ParserContext context = ParserContext.create();
                    context.getValues().put("KEY_RF_READER", reader);
                    context.parse(this, XMLTag.Report, buffer);
                    if (reader != null) {
                        byte[] thumbnail = reader.getThumbnail();
                        if (thumbnail != null) {
                            getSummaryInfo().setThumbnailData(thumbnail);
                        }
                    }
                    renderer.setTranslations(TranslationExporter.readTranslations(reader));
                    setReportPropertiesFlag(true);
                    // check for stored CoreData
                    if (reader != null && reader.isContainingCoreData()) {
                        CoreData.onLoadingReportWithCoreData(renderer.getEngine(), reader, reportFile);
                    }
                    GenericBreakPointProvider.checkJson(this);
                }
                break;

                case 5: {
                    RDC.loadDefaults(this);
                    RDC.loadFolder(this, IOFunctions.getFile(reportFile), null);
                }
                break;

                default:
                    throw ReportExceptionFactory.createReportException(ErrorCode.InvalidRpt, reportFile);
            }
        } finally {
            setFieldsAutoUpdate(false);
        }
        // Fields, the init state and the references are prepared after the content is parsed, in
        // this order.
        prepareFields();
        setInitState(0);
        initReferences();

        Accumulator.countReportTemplates(reportFile);
        Accumulator.countReportFormats(format);
    }

    /**
     * Throws an exception if the export format of this engine is not in the enabled formats of the report.
     */
    private void checkExportFormatEnabled() throws ReportException {
        String[] enabledFormats = getReportProperties().getEnabledFormats();
        // A report without enabled formats allows every export format.
        if (enabledFormats == null || enabledFormats.length == 0) {
            // no restriction, all formats are enabled
            return;
        } else {
            String format = this.format;
            // map grouped formats to their base format
            if (format.equals(EXPORT_DATA)) {
                format = EXPORT_CSV;
            } else if (format.startsWith(EXPORT_PS)) {
                format = EXPORT_PS;
            } else if (format.startsWith(EXPORT_HTML)) {
                format = EXPORT_HTML;
            }
            for (int i = 0; i < enabledFormats.length; i++) {
                if (enabledFormats[i].equalsIgnoreCase(format)) {
                    return;
                }
            }
            throw ReportExceptionFactory.createReportException(ErrorCode.ExportFormatDisabled, format, renderer.reportUrl);
        }
    }

    private void prepareFields() throws ReportException {
        for (int s = 0, sn = renderer.getSections().size(); s < sn; s++) {
            Section sec = (Section) renderer.getSections().get(s);
            Element[] es = sec.getElements();
            for (int e = 0; e < es.length; e++) {
                Element el = es[e];
                switch (el.type) {
                    case 39: { // subreport: initialize the link fields
                        SubreportLink[] links = ((Subreport) el).subreportLinks;
                        for (int sl = 0; sl < links.length; sl++) {
                            SubreportLink link = links[sl];
                            try {
                                link.getSubField();
                            } catch (ReportException ce) {
                                BaseUtils.printStackTrace(ce);
                            }
                        }
                    }
                    break;
                    default:
                }
            }
        }
        getFields().keepPlainFormulas();
        if (renderer.subReports != null) {
            for (int i = 0; i < renderer.subReports.size(); i++) {
                ReportContext rs = (ReportContext) renderer.subReports.get(i);
                if (rs != null) {
                    Fields f = rs.getFields();
                    if (f == null) {
                        f = new Fields(rs);
                    }
                    f.keepPlainFormulas();
                }
            }
        }
    }

    public byte[] getGroupTree() throws ReportException {
        synchronized (lock) {
            // Waits in 10 second steps until finished; an interrupt is ignored and the wait
            // continues.
            while (!finished) {
                try {
                    lock.wait(10000);
                } catch (InterruptedException e) {
                }
            }
        }
        if (cachedPages != null) {
            return cachedPages.getGroupTree();
        } else {
            return null;
        }
    }

    /**
     * Applies a query string. A drill down type sets the drill down properties; otherwise this engine switches to the
     * given subreport and sets the prompts given as "promptN" properties.
     *
     * @param queryString
     * @throws ReportException
     */
    void applySubreportProperties(String queryString) throws ReportException {
        if (queryString.length() != 0) {
            Properties props = new Properties();
            ReportStartup.parseQueryString(queryString, props, false);
            // A positive "type" property means drill down; otherwise the "subreport" property
            // selects a subreport to show on its own.
            int type = Integer.parseInt(props.getProperty("type", "0")); //$NON-NLS-1$ //$NON-NLS-2$
            if (type > 0) {
                drillDown = true;
                renderer.setDrillDownProperties(props);
            } else {
                ReportContext r;
                int sub = 0;
                try {
                    sub = Integer.parseInt(props.getProperty("subreport", null)); //$NON-NLS-1$
                    r = (ReportContext) renderer.subReports.get(sub);
                    ReportProperties subReportProperties = r.getReportProperties();
                    // A subreport without a paper orientation takes the orientation of the main
                    // report.
                    if (subReportProperties.getPaperOrient() == 0) {
                        subReportProperties.setPaperOrient(renderer.getReportProperties().getPaperOrient(), subReportProperties.getPaperFormat());
                    }
                    r.setTranslations(renderer.getTranslations());
                    // find the subreport element in the main report
                    Subreport sr = null;
                    search:
                    for (int sec = renderer.getSections().size(); sec-- > 0; ) {
                        Section s = (Section) renderer.getSections().get(sec);
                        Element[] es = s.getElements();
                        for (int e = es.length; e-- > 0; ) {
                            if (es[e].type == 39) {
                                Subreport candidate = (Subreport) es[e];
                                candidate.getEngine();
                                if (candidate.subreportHost == r) {
                                    sr = candidate;
                                    break search;
                                }
                            }
                        }
                    }
                    applySubreportLinks(sr);
                    r.reportUrl = renderer.reportUrl;
                    // This engine takes over the subreport context and becomes its main report: id
                    // 0 and no subreports of its own.
                    renderer = r; // this engine continues with the subreport
                    renderer.setEngine(this);
                    renderer.id = 0;
                    renderer.setOnDemand(true);
                    renderer.subReports = null;
                    setErrorMsg(null);
                    if (queryString.length() > 0)
                    {
                        Enumeration propertyNames = props.propertyNames();
                        String key;
                        while (propertyNames.hasMoreElements()) {
                            key = (String) propertyNames.nextElement();
                            int index = -1;
                            if (key.startsWith("prompt")) {
                                // Properties "promptN" set prompt N of the new main report, e.g.
                                // "prompt2".
                                index = 6;
                            }
                            if (index != -1) {
                                int i = ((Integer) Integer.valueOf(key.substring(index))).intValue();
                                if ((key = props.getProperty(key, null)) != null) {
                                    setPrompt(key, i);
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    BaseUtils.printStackTrace(e);
                    Object[] args = {"subreport#", queryString};
                    throw ReportExceptionFactory.createReportException(ErrorCode.InvalidArgument, args);
                }
            }
        }
    }

    /**
     * Appends the condition of a subreport link to the selection formula builder.
     *
     * @return the builder, created if it was null and the link has a main report field
     */
    private static StringBuilder appendSubreportLink(StringBuilder sf, SubreportLink link) {
        // Links without a main report field add no condition.
        if (link.mainReportField != null) {
            if (sf == null) {
                sf = new StringBuilder(100);
            } else {
                sf.append(" AND ");
            }
            sf.append("{" + link.mainReportField.getRefName() + "}={" + link.subReportField.getRefName() + "}");
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("SF=" + sf);
            }
        }
        return sf;
    }

    /**
     * Appends the subreport links to the record selection formula of the subreport. Does nothing if already done.
     *
     * @param subreport the subreport element
     */
    static void applySubreportLinks(Subreport subreport) {
        // The flag ensures the link conditions are appended only once.
        if (subreport.spareFlag) {
            return;
        }
        if (BaseUtils.isDebug()) {
            BaseUtils.debug("setSubreportLinksToSF(" + subreport + ")");
        }
        subreport.spareFlag = true;
        ReportContext r = subreport.getEngine().renderer;
        StringBuilder sf = null;
        for (int s = 0; s < subreport.subreportLinks.length; s++) {
            SubreportLink link = subreport.subreportLinks[s];
            try {
                sf = appendSubreportLink(sf, link);
            } catch (Exception alle) {
                BaseUtils.printStackTrace(alle);
            }
        }
        if (sf != null) {
            if (r.getSelectionFormula() == null) {
                r.setSelectionFormula(new FormulaField(r));
                r.getSelectionFormula().valueType = 8;
                r.getSelectionFormula().formulaType = 1;
                r.getSelectionFormula().name = "Record_Selection";
            }
            String sfp = r.getSelectionFormula() == null ? "" : r.getSelectionFormula().getFormula();
            try {
                if (FormulaField.isEmpty(sfp, r.getSelectionFormula().getSyntax() == 1002, r.getEngine())) {
                    r.getSelectionFormula().setFormula(sf.toString());
                } else {
                    // An existing formula is kept and combined with the link condition, e.g.
                    // "(A\n) AND ({x}={y}\n)".
                    r.getSelectionFormula().setFormula("(" + sfp + "\n) AND (" + sf + "\n)"); //$NON-NLS-1$
                }
            } catch (Exception e) {
                if (BaseUtils.isDebug()) {
                    BaseUtils.debug(e);
                }
            }
            if (BaseUtils.isDebug()) {
                BaseUtils.debug("PATCH SF: " + sfp + " with " + sf);
            }
        }
    }

    /**
     * Returns the list of existing {@link Section}s in this Engine.
     */
    public List<Section> getSections() throws ReportException {
        ensureRunning();
        return Collections.unmodifiableList(renderer.getSections());
    }

    /**
     * Gets Area from its index number
     *
     * @param idx {@link #REPORT_HEADER}, {@link #PAGE_HEADER}, {@link #DETAILS}, {@link #REPORT_FOOTER}, {@link #PAGE_FOOTER} or a group area index
     * @return Area or null if there is no such area
     * @throws ReportException
     * @throws IndexOutOfBoundsException if the index is negative
     */
    public Area getArea(int idx) throws ReportException {
        ensureRunning();
        if (idx < 0) {
            throw new IndexOutOfBoundsException();
        }
        switch (idx) {
            case REPORT_HEADER:
                return renderer.reportHeader;
            case PAGE_HEADER:
                return renderer.pageHeader;
            case DETAILS:
                return renderer.details;
            case REPORT_FOOTER:
                return renderer.reportFooter;
            case PAGE_FOOTER:
                return renderer.pageFooter;
            default: {
                // The group offset is 2 when a report header group exists, else 1.
                if (renderer.hasReportHeaderGroup()) {
                    return getGroupArea(idx, 2);
                } else {
                    return getGroupArea(idx, 1);
                }
            }
        }
    }

    /**
     * @param index        the area index
     * @param groupOffset  the index of the first user group in the group array
     * @return null if there is no such area or Area
     */
    private Area getGroupArea(int index, int groupOffset) {
        if (renderer.getGroups() == null) {
            return null;
        }
        // Indices from 5 on are group areas: even gives a header, odd a footer, e.g. index 7 gives
        // the footer of group 1 after the offset.
        index -= 5; // offset of the default areas
        if (index < 0) {
            return null;
        }
        int groupIndex = (index - index % 2) / 2;
        groupIndex += groupOffset;
        // The last group in the array is never returned as a group area.
        if (groupIndex > renderer.getGroups().length - 2) {
            return null;
        }
        Group g = renderer.getGroups()[groupIndex];
        if (g != null && g.getPairType() == 30) {
            if (index % 2 == 0) {
                return g.header;
            } else {
                return g.footer;
            }
        }
        return null;
    }

    /**
     * Returns the area with the given name.
     *
     * @param item the name of the area
     * @return Area null if not found
     * @throws ReportException
     */
    public Area getArea(String item) throws ReportException {
        ensureRunning();
        return renderer.getArea(item);
    }

    /**
     * @return The count of areas
     * @throws ReportException
     */
    public int getAreaCount() throws ReportException {
        ensureReady();
        if (renderer.getGroups() != null) {
            // Two areas per group, less one.
            return renderer.getGroups().length * 2 - 1;
        } else {
            return 5;
        }
    }

    /**
     * Returns the database tables of the report.
     *
     * @throws ReportException
     */
    public DatabaseTables getDatabaseTables() throws ReportException {
        ensureReady();
        return renderer.getDatabaseTables();
    }

    public Group addGroup(Field groupField) throws ReportException {
        Group g = createGroup(groupField);
        g.groupNameField = getFields().addGroupField(g);
        return g;
    }

    /**
     * Creates a new group as the last group before the report footer group.
     *
     * @param field the group field
     * @return the new group
     */
    Group createGroup(Field field) throws ReportException {
        ensureRunning();
        if (renderer.getGroups() == null) {
            throw new IllegalStateException("The report structure is corrupt. Please report this error.");
        } else {
            Group g = new Group(field, renderer);
            g.setSortTypeRaw(0);
            // The new group goes just before the last group; the first group, and for a main
            // report also the second, stay in front.
            Group[] newg = new Group[renderer.getGroups().length + 1];
            newg[0] = renderer.getGroups()[0];
            int pos = 1;
            if (renderer.id == 0) {
                if (renderer.getGroups().length < 3) {
                    throw new IllegalStateException("The report structure is corrupt. Please report this error.");
                } else {
                    newg[1] = renderer.getGroups()[1];
                    pos = 2;
                }
            } else if (renderer.getGroups().length < 2) {
                throw new IllegalStateException("The report structure is corrupt. Please report this error.");
            }
            for (; pos < newg.length - 2; pos++) {
                newg[pos] = renderer.getGroups()[pos];
            }
            newg[newg.length - 2] = g;
            newg[newg.length - 1] = renderer.getGroups()[renderer.getGroups().length - 1];
            renderer.setGroups(newg);
            // header and footer area of the new group
            g.header = new Area(31, renderer);
            Section hs1 = g.header.addSection();
            hs1.x = renderer.getReportProperties().getMarginLeft();
            hs1.width = renderer.getReportProperties().getPaperWidth() - renderer.getReportProperties().getMarginRight()
                    - renderer.getReportProperties().getMarginLeft();
            g.footer = new Area(32, renderer);
            Section fs1 = g.footer.addSection();
            fs1.x = renderer.getReportProperties().getMarginLeft();
            fs1.width = renderer.getReportProperties().getPaperWidth() - renderer.getReportProperties().getMarginRight()
                    - renderer.getReportProperties().getMarginLeft();
            return g;
        }
    }

    /**
     * Returns the number of groups.
     *
     * @return Returns the group count.
     * @throws ReportException
     */
    public int getGroupCount() throws ReportException {
        ensureReady();
        return renderer.getGroupCount();
    }

    /**
     * @see #removeGroup(int)
     */
    public void removeGroup(Group group) throws ReportException {
        ensureRunning();
        removeGroup(group.indexOf());
    }

    /**
     * Removes a group by its index number
     *
     * @param grNum index of the group
     * @throws ReportException
     */
    public void removeGroup(int grNum) throws ReportException {
        ensureRunning();
        Group g = getGroup(grNum);
        if (g == null) {
            return;
        }
        if (renderer.summaryFields == null) {
            renderer.summaryFields = new SummaryField[0];
        }
        // unlink the summary fields from that group
        for (int s = 0; s < renderer.summaryFields.length; s++) {
            boolean modified = false;
            SummaryField ssect = renderer.summaryFields[s];
            if (ssect.getGroup() == g) {
                ssect.setChangeField(null);
                modified = true;
            }
            if (ssect.resetGroup == g) {
                ssect.setResetField(null);
                modified = true;
            }
            // updating the summary field name
            if (modified) {
                // The same summary is visited again after its name is updated.
                s--;
                if (ssect.name.indexOf(g.getField().name) > 0) {
                    String field2name = null;
                    if (ssect.field2nd != null) {
                        field2name = ssect.field2nd.name;
                    }
                    ssect.name = SummaryField.generateName(ssect.getField().name, null, ssect.summaryOperation, field2name);
                }
            }
        }
        // unlink the fields of this group
        ReferencedObject[] referencedObjects = g.getReferencedObjects();
        for (int i = 0; i < referencedObjects.length; i++) {
            if (referencedObjects[i] instanceof Field) {
                Field f = (Field) referencedObjects[i];
                if (g.equals(f.getGroup())) {
                    f.setGroup(null);
                }
            }
        }
        g.prepareAreas();
        g.resetReferences();
        if (g.groupNameField != null) {
            g.groupNameField.resetReferences();
        }
        g.parentField = null;
        int gfIndex = -1;
        if (g.groupNameField != null) {
            gfIndex = g.groupNameField.indexOf();
        }
        if (gfIndex > -1) {
            getFields().removeGroupField(gfIndex);
        }
        if (g.groupNameField != null) {
            g.groupNameField.setGroup(null);
        }
        g.groupNameField = null;
        Group[] newg = new Group[renderer.getGroups().length - 1];
        int pos = 0;
        // Main reports keep one extra group in front, so the index is shifted by one.
        if (renderer.id == 0) {
            pos = 1;
        }
        // copy the groups before the removed one
        for (int i = 0; i < grNum + pos; i++) {
            newg[i] = renderer.getGroups()[i];
        }
        // copy the groups after the removed one
        for (int i = grNum + pos + 1; i < newg.length; i++) {
            newg[i - 1] = renderer.getGroups()[i];
        }
        newg[newg.length - 1] = renderer.getGroups()[renderer.getGroups().length - 1];
        renderer.setGroups(newg);
    }

    /**
     * Returns the Group with the given number.
     *
     * @param grNum index of group (starting with 1)
     * @throws ReportException
     * @throws IndexOutOfBoundsException if <code>grNum</code> is out of range
     */
    public Group getGroup(int grNum) throws ReportException, IndexOutOfBoundsException {
        ensureReady();
        return renderer.getGroup(grNum - 1);
    }

    /**
     * Gets the Group of the given group field.
     *
     * @param field the group field
     * @return a Group or null if there does not exist such a Group for this Field
     * @throws ReportException
     */
    public Group getGroupByField(Field field) throws ReportException {
        ensureRunning();
        if (field == null) {
            return null;
        }
        for (int i = 0; i < renderer.getGroups().length; i++) {
            Field f = renderer.getGroups()[i].getField();
            if (f != null && f.equals(field)) {
                return renderer.getGroups()[i];
            }
        }
        return null;
    }

    /**
     * Moves a group to the position of another group.
     *
     * @param source the group to move
     * @param dest the target position
     * @throws ReportException
     */
    public void moveGroup(int source, int dest) throws ReportException {
        ensureRunning();
        if (source == dest) {
            return;
        }
        Group moved = getGroup(source);
        Group atPos = getGroup(dest);
        int movi = 0;
        int picki = 0;
        Group[] newg = new Group[renderer.getGroups().length];
        for (int i = 0; i < renderer.getGroups().length; i++) {
            if (renderer.getGroups()[i] == moved) {
                movi = i;
            } else if (renderer.getGroups()[i] == atPos) {
                picki = i;
            }
        }

        // Groups between the two positions shift by one to make room for the moved group.
        if (movi > picki) { // moved group lies behind the target position
            for (int i = 0; i < picki; i++) {
                newg[i] = renderer.getGroups()[i];
            }
            newg[picki] = renderer.getGroups()[movi];
            for (int i = picki; i < movi; i++) { // other groups move by 1 position
                newg[i + 1] = renderer.getGroups()[i];
            }
            for (int i = movi + 1; i < renderer.getGroups().length; i++) {
                newg[i] = renderer.getGroups()[i];
            }
        } else { // moved group lies before the target position
            for (int i = 0; i < movi; i++) {
                newg[i] = renderer.getGroups()[i];
            }
            newg[picki] = renderer.getGroups()[movi];
            for (int i = movi + 1; i < picki + 1; i++) { // other groups move by 1 position
                newg[i - 1] = renderer.getGroups()[i];
            }
            for (int i = picki + 1; i < renderer.getGroups().length; i++) {
                newg[i] = renderer.getGroups()[i];
            }
        }
        renderer.setGroups(newg);
        renderer.getEngine().getFields().fireRefresh(moved.getField(), 3);
    }

    /**
     * Refresh all elements in all sections
     */
    static void refreshSections(Engine engine) {
        ArrayList sections = engine.renderer.getSections();
        int size = sections.size();
        for (int i = 0; i < size; i++) {
            ((Section) sections.get(i)).reorderElements();
        }
    }

    /**
     * Refresh all elements in all sections of the report and its subreports
     */
    void refreshAllSections() {
        refreshSections(this);
        ArrayList rn = renderer.subReports;
        if (rn != null) {
            for (int i = 0, n = rn.size(); i < n; i++) {
                Engine en = ((ReportContext) rn.get(i)).getEngine();
                refreshSections(en);
            }
        }
    }

    /**
     * Sets the Date which is used for printing the report.
     *
     * @param date
     * @throws ReportException
     */
    public void setPrintDate(Date date) throws ReportException {
        ensureRunning();
        renderer.setPrintDate(date);
    }

    /**
     * Returns the Date which is used for printing the report.
     *
     * @throws ReportException
     */
    public Date getPrintDate() throws ReportException {
        ensureRunning();
        return renderer.getPrintDate();
    }

    /**
     * @return the exceptions collected while loading the report, or null if there are none
     */
    public Exception[] getLoadExceptions() {
        if (loadExceptions == null || loadExceptions.size() == 0) {
            return null;
        }
        return loadExceptions.toArray(new Exception[loadExceptions.size()]);
    }

    public void setMsgListener(RDC.MsgListener msgl) {
        msgListener = msgl;
    }

    /**
     * Returns the engine messages listener.
     *
     * @return the listener
     */
    public RDC.MsgListener getMsgListener() {
        return msgListener;
    }

    /**
     * Returns true if this engine is a subreport.
     *
     * @return true if this engine is a subreport.
     */
    public boolean isSubEngine() throws ReportException {
        ensureReady();
        return renderer.id != 0;
    }

    /**
     * Returns the EngineStatus-object associated with this Engine.
     *
     * @return EngineStatus-object
     */
    public EngineStatus getStatus() {
        if (subReport) {
            throw new IllegalStateException("EngineStatus is not available for a sub report! Call getStatus() on the main engine instead!");
        }
        return engineStatus;
    }

    /**
     * Returns the properties of the report.
     *
     * @return report properties
     * @throws ReportException
     */
    public ReportProperties getReportProperties() throws ReportException {
        ensureRunning();
        return renderer.getReportProperties();
    }

    void resetReferences() throws ReportException {
        TablesourceList tableSources = renderer.getDatabaseTables().getTableSources();
        for (int i = 0; i < tableSources.size(); i++) {
            tableSources.get(i).resetReferences();
        }

        if (renderer.getDatabaseTables().getJoins() != null) {
            for (int i = 0; i < renderer.getDatabaseTables().getJoins().size(); i++) {
                ((Join) renderer.getDatabaseTables().getJoins().get(i)).resetReferences();
            }
        }
        FormulaField field = getSFField();
        if (field != null) {
            field.resetReferences();
        }
        field = getGFField();
        if (field != null) {
            field.resetReferences();
        }
        Fields fields = getFields();
        for (int i = 0, n = fields.getFormulaFieldsCount(); i < n; i++) {
            fields.getFormulaField(i).resetReferences();
        }
        for (int i = 0, n = fields.getGroupNameFieldsCount(); i < n; i++) {
            fields.getGroupNameField(i).resetReferences();
        }
        for (int i = 0; i < fields.getSQLExpressionFieldsCount(); i++) {
            fields.getSQLExpressionField(i).resetReferences();
        }
        for (int i = 0; i < fields.getSummaryFieldsCount(); i++) {
            fields.getSummaryField(i).resetReferences();
        }
        for (int i = 0; i < fields.getSortFieldsCount(); i++) {
            fields.getSortField(i).resetReferences();
        }

        Group[] groups = renderer.getGroups();
        for (int i = 0; i < groups.length; i++) {
            groups[i].resetReferences();
        }

        for (int i = 0; i < fields.getPromptFieldsCount(); i++) {
            fields.getPromptField(i).resetReferences();
        }
    }

    /**
     * Set (restore) the references for <b>all</b> objects.
     *
     * @throws ReportException
     */
    void setReferences() throws ReportException {
        TablesourceList tables = renderer.getDatabaseTables().getTableSources();
        for (int i = 0; i < tables.size(); i++) {
            tables.get(i).setReferences();
        }
        if (renderer.getDatabaseTables().getJoins() != null) {
            for (int i = 0; i < renderer.getDatabaseTables().getJoins().size(); i++) {
                ((Join) renderer.getDatabaseTables().getJoins().get(i)).setReferences();
            }
        }
        FormulaField field = getSFField();
        if (field != null) {
            field.setReferences();
        }
        field = getGFField();
        if (field != null) {
            field.setReferences();
        }
        Fields fields = getFields();
        for (int i = 0; i < fields.getFormulaFieldsCount(); i++) {
            fields.getFormulaField(i).setReferences();
        }
        for (int i = 0; i < fields.getGroupNameFieldsCount(); i++) {
            fields.getGroupNameField(i).setReferences();
        }
        for (int i = 0; i < fields.getSQLExpressionFieldsCount(); i++) {
            fields.getSQLExpressionField(i).setReferences();
        }
        for (int i = 0; i < fields.getSummaryFieldsCount(); i++) {
            fields.getSummaryField(i).setReferences();
        }
        for (int i = 0; i < fields.getSortFieldsCount(); i++) {
            fields.getSortField(i).setReferences();
        }
        for (int i = 0; i < fields.getPromptFieldsCount(); i++) {
            fields.getPromptField(i).setReferences();
        }
        Group[] groups = renderer.getGroups();
        for (int i = 0; i < groups.length; i++) {
            groups[i].setReferences();
        }
    }

    /** 0 = not initialized, 1 = initializing, 2 = initialized */
    private int initState = 0;

    transient private ArrayList clippingListeners;

    void resetReferencesState() {
        if (getInitState() == 2) {
            setInitState(0);
        }
    }

    /**
     * Initializes all references of the main report and all subreports.
     */
    void initReferences() throws ReportException {
        // References may only be built from states 0 or 1.
        if (getInitState() == 2) {
            throw new IllegalStateException("references already initialized");
        }
        setInitState(1);
        long start = System.currentTimeMillis();
        // All references are reset before any are set, subreports before the main engine.
        for (int i = 0; i < getSubReportCount(); i++) {
            getSubReport(i).resetReferences();
        }
        this.resetReferences(); // main engine
        for (int i = 0; i < getSubReportCount(); i++) {
            getSubReport(i).setReferences();
        }
        this.setReferences(); // main engine
        if (renderer.isDesignerMode() && BaseUtils.isDebug()) {
            Long time = new Long(System.currentTimeMillis() - start);
            BaseUtils.debug(Msg.getMsg("initRefCounter", time));
        }
        setInitState(2);
    }

    public static List getEmbeddableFontNames() {
        if (embeddableFontNames == null) {
            embeddableFontNames = FontManager.getFontFamilies();
        }
        return embeddableFontNames;
    }

    ArrayList getClippingListeners() {
        return clippingListeners;
    }

    public void addClippingListener(ClippingListener listener) {
        if (clippingListeners == null) {
            clippingListeners = new ArrayList();
        }
        clippingListeners.add(listener);
    }

    public void removeClippingListener(ClippingListener listener) {
        if (clippingListeners == null) {
            return;
        }
        clippingListeners.remove(listener);
        if (clippingListeners.size() == 0) {
            clippingListeners = null;
        }
    }

    /**
     * Registers an {@link EngineFinishListener} that will be notified when this Engine has finished.
     *
     * @param listener the finish listener
     */
    public void addFinishListener(EngineFinishListener listener) {
        if (finishListeners == null) {
            finishListeners = new ArrayList<>();
        }
        finishListeners.add(listener);
    }

    /**
     * Removes a finish listener that was possibly registered before.
     *
     * @param listener the finish listener to remove.
     */
    public void removeFinishListener(EngineFinishListener listener) {
        if (finishListeners == null) {
            return;
        }
        finishListeners.remove(listener);
    }

    /**
     * Notifies all registered plug-in {@link EngineStartedListener}s about the engine start.
     *
     * @param report the reportUrl or <code>null</code>
     */
    private void fireEngineStarted(URL report) {
        for (EngineStartedListener es : (List<EngineStartedListener>) (List) ServerPluginManager.getInstance().get(EngineStartedListener.class)) {
            try {
                es.engineStarted(this, report);
            } catch (Throwable t) {
                BaseUtils.error(t);
            }
        }
    }

    /**
     * Notifies all registered plug-in and API {@link EngineFinishListener}s about the engine finish.
     *
     * @param report       the reportUrl or <code>null</code>
     * @param timeInMillis time to fill all pages in milliseconds
     */
    private void fireEngineFinish(URL report, long timeInMillis) {
        EngineFinishEvent ev = new EngineFinishEvent(this, report, timeInMillis);
        // first plug-ins then API listeners
        for (EngineFinishListener efl : (List<EngineFinishListener>) (List) ServerPluginManager.getInstance().get(EngineFinishListener.class)) {
            try {
                efl.engineFinish(ev);
            } catch (Throwable t) {
                BaseUtils.error(t);
            }
        }
        if (finishListeners == null) {
            return;
        }
        // API listeners are called in reverse order of registration, after the plug-in listeners.
        for (int i = finishListeners.size() - 1; i >= 0; i--) {
            try {
                finishListeners.get(i).engineFinish(ev);
            } catch (Throwable t) {
                BaseUtils.printStackTrace(t);
            }
        }
    }

    /**
     * Returns all {@link FormulaField}s that reference a certain variable.
     *
     * @param varName name of variable
     * @return the {@link FormulaField}s
     */
    public FormulaField[] getVariableReferences(String varName) throws ReportException {
        ensureRunning();
        return renderer.getFormulaEngine().getVariableReferences(varName);
    }

    private enum FieldType {
        FormulaField,
        RecordSelection,
        GroupSelection,
        PromptVarField,
        SqlExprField,
        SummaryField,
        SortField,
        GroupNameField,
        UserFunction;

        private static HashMap<String, FieldType> typesByName = new HashMap<String, FieldType>();

        static {
            typesByName.put("FormulaField", FormulaField);
            typesByName.put("RecordSelection", RecordSelection);
            typesByName.put("GroupSelection", GroupSelection);
            typesByName.put("PromptVarField", PromptVarField);
            typesByName.put("SqlExprField", SqlExprField);
            typesByName.put("SummaryField", SummaryField);
            typesByName.put("SortField", SortField);
            typesByName.put("GroupNameField", GroupNameField);
            typesByName.put("UserFunction", UserFunction);
        }

        private static FieldType byName(String attributeName) {
            return typesByName.get(attributeName);
        }
    }

    @Override
    public NodeParser parseElement(XMLTag group, String tag, Attributes atts, Map<String, Object> parserMap) throws FatalParserException {
        NodeParser parser = null;

        try {
            XMLTag xmlTag = XMLTag.getValueOf(tag);
            switch (xmlTag) {
                case Unknown:
                    return parser;
                case Field: {
                    String typeName = atts.getValue("type");
                    FieldType type = FieldType.byName(typeName);
                    if (type == null) {
                        BaseUtils.error("No type given for <Field> Tag! ");
                        return null;
                    } else {
                        String typeValue = atts.getValue("valueType");
                        int vt = -1;
                        if (typeValue != null) {
                            int tvint = Integer.valueOf(typeValue).intValue();
                            // Only known value types, taken modulo 128, are kept; any other gives
                            // -1.
                            switch (tvint % 128) {
                                case -10:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 14:
                                case 15:
                                case 1024:
                                    vt = tvint % 128;
                                    break;
                                default:
                            }
                        }
                        switch (type) {
                            case FormulaField: {
                                // The temporary name is replaced by the parsed field content.
                                FormulaField f = getFields().addFormulaField("temp" + System.identityHashCode(typeName), "", 0);
                                f.setValueType(vt);
                                parseState.field = f;
                                parser = f;
                            }
                            break;
                            case RecordSelection: {
                                FormulaField f = new FormulaField(renderer);
                                f.setValueType(vt);
                                renderer.setSelectionFormula(f);
                                parseState.field = renderer.getSelectionFormula();
                                f.setFormulaType(1);
                                parser = f;
                            }
                            break;
                            case GroupSelection: {
                                FormulaField f = new FormulaField(renderer);
                                f.setValueType(vt);
                                parseState.field = renderer.setGroupSelectionFormula(f);
                                f.setFormulaType(2);
                                parser = f;
                            }
                            break;
                            case PromptVarField: {
                                PromptField f = getFields().addPromptField("temp" + System.identityHashCode(typeName), "", vt);
                                parseState.field = f;
                                parser = f;
                            }
                            break;
                            case SqlExprField: {
                                SQLField f = new SQLField(renderer);
                                f.setValueType(vt);
                                renderer.sqlFields = (SQLField[]) Fields.appendField(renderer.sqlFields, f);
                                parseState.field = f;
                                parser = f;
                            }
                            break;
                            case SummaryField: {
                                SummaryField f = new SummaryField(renderer);
                                f.setValueType(vt);
                                renderer.summaryFields = (SummaryField[]) Fields.appendField(renderer.summaryFields, f);
                                parseState.field = f;
                                parser = f;
                            }
                            break;
                            case SortField: {
                                SortField f = new SortField(renderer);
                                f.setValueType(vt);
                                renderer.sortFields = (SortField[]) Fields.appendField(renderer.sortFields, f);
                                parseState.field = f;
                                parser = f;
                            }
                            break;
                            case GroupNameField: {
                                GroupField gf = new GroupField(renderer);
                                gf.setValueType(vt);
                                renderer.groupNameFields = (GroupField[]) Fields.appendField(renderer.groupNameFields, gf);
                                parseState.field = gf;
                                parser = gf;
                            }
                            break;
                            case UserFunction: {
                                com.inet.report.formula.userfunctions.UserFunctionDefinition f = new com.inet.report.formula.userfunctions.UserFunctionDefinition(renderer.userFunctions);
                                f.setValueType(vt);
                                renderer.userFunctions.add(f);
                                parseState.field = null;
                                parser = f;
                            }
                            break;
                            default:
                                BaseUtils.error("unknown Field type: " + type);
                        }
                    }
                }
                break;
                case Report: {
                    Fields fields = renderer.getFields();
                    fields.lineElements = new ArrayList();
                    fields.groupFields = new ArrayList();
                    String major = atts.getValue("major_version");
                    renderer.getReportProperties().setXmlStyleA(Integer.parseInt(major));
                    String minor = atts.getValue("minor_version");
                    renderer.getReportProperties().setXmlStyleB(Integer.parseInt(minor));

                    String majorXmlVersion = atts.getValue("major_xml_version");
                    if (majorXmlVersion != null) {
                        int ver = Integer.parseInt(majorXmlVersion);
                        // A file from a newer major version is still loaded, with a load warning.
                        if (ver > Engine.getMajorVersion()) {
                            if (loadExceptions == null) {
                                loadExceptions = new ArrayList();
                            }
                            loadExceptions.add(ReportExceptionFactory.createReportException(ErrorCode.LoadingNewerVersion, majorXmlVersion));
                        }
                        renderer.getReportProperties().setXMLMajorVersion(ver);
                    }
                    String minorXmlVersion = atts.getValue("minor_xml_version");
                    if (minorXmlVersion != null) {
                        renderer.getReportProperties().setXMLMinorVersion(Integer.parseInt(minorXmlVersion));
                    }
                    renderer.getReportProperties().setCCFormat(true);
                }
                break;
                case Datasource: {
                    String dll = atts.getValue("dll");
                    String host = atts.getValue("host");
                    String schema = atts.getValue("schema");
                    String catalog = atts.getValue("catalog");
                    String user = atts.getValue("user");
                    String passwordCrypted = atts.getValue("password");
                    String url = atts.getValue("url");
                    String extraProperties = atts.getValue("properties");
                    String password = Encryption.decrypt(passwordCrypted);
                    // An empty decrypted password counts as no password and does not enable saving
                    // passwords.
                    if (password != null && password.length() > 0) {
                        getDatabaseTables().setSavePassword(true);
                    } else {
                        password = null;
                    }

                    // A datasource element without a host creates no datasource.
                    if (host != null) {
                        Datasource ds = new Datasource(dll, host, schema, catalog, user, password, this);
                        parseState.datasource = ds;
                        getDatabaseTables().addDatasource(ds);
                        if (url != null && url.length() > 0) {
                            ds.setUrl(url);
                        }
                        if (extraProperties != null) {
                            ReportParsingUtils.applyDataSourceProperties(extraProperties, ds, renderer.reportUrl);
                        }
                    }
                }
                break;
                case DataSourceConfiguration: {
                    String configurationName = atts.getValue("name");
                    // A known configuration is used by name; otherwise a local configuration is
                    // built from the property subelements.
                    if (DataSourceConfigurationManager.exists(configurationName)) {
                        parseState.datasource = getDatabaseTables().createDatasource(configurationName);
                        parseState.configuration = null;
                    } else {
                        Datasource datasource = new Datasource(configurationName, this);
                        DataSourceConfiguration configuration = new DataSourceConfiguration(configurationName);
                        parseState.configuration = configuration; // is used in subelements of DataSourceConfiguration
                        parseState.hasProperties = false;
                        datasource.setDataSourceConfiguration(configuration);
                        getDatabaseTables().addDatasource(datasource);
                        parseState.datasource = datasource;
                    }
                }
                break;
                case property: {
                    if (parseState.configuration != null) {
                        String sKey = atts.getValue("name");
                        String sValue = atts.getValue("value");
                        String decodeKey = DataSourceConfigurationXMLFileStore.xmlDecode(sKey);
                        String decodeValue = DataSourceConfigurationXMLFileStore.xmlDecode(sValue);
                        if (decodeKey.equals("password")) {
                            decodeValue = Encryption.decrypt(decodeValue);
                        }
                        parseState.configuration.addProperty(decodeKey, decodeValue);
                        parseState.hasProperties = true;
                    }
                }
                break;
                case Tablesource: {
                    String alias = atts.getValue("alias");
                    String databaseIdentifier = atts.getValue("databaseIdentifier");
                    // Table sources without a datasource element get an empty datasource.
                    if (parseState.datasource == null) {
                        parseState.datasource = new Datasource(null, null, null, null, null, null, this);
                        getDatabaseTables().addDatasource(parseState.datasource);
                    }
                    parser = parseState.datasource.getOrCreateTableSource(databaseIdentifier, alias);
                }
                break;
                case Join: {
                    String dbalias1 = atts.getValue("from");
                    String dbalias2 = atts.getValue("to");
                    String jointype = atts.getValue("type");
                    Join join = new Join(renderer, DatabaseTables.parseJoinType(jointype), dbalias1, dbalias2);
                    getDatabaseTables().getJoins().add(join);
                    parser = join;
                }
                break;
                case ReportProperties:
                    // Orientation is reset before the properties element is parsed.
                    getReportProperties().setPaperOrient(1, 256);
                    parser = renderer.getReportProperties();
                    break;
                case AreaPair: {
                    int type = ReportParsingUtils.parseTypeAttribute(atts);
                    switch (type) {
                        case 24:
                        case 27:
                        case 33:
                            parser = new LineOperation(type, renderer);
                            break;
                        case 30:
                            int groupNumber = Integer.parseInt(atts.getValue("id"));
                            parser = new LineOperation(type, renderer, groupNumber);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case Warning:
                    if (loadExceptions == null) {
                        loadExceptions = new ArrayList();
                    }
                    parser = new WarningCollector();
                    break;
                default:
                    break;
            }
        } catch (ReportException e) {
            BaseUtils.printStackTrace(e);
            return null;
        }

        return parser;
    }

    @Override
    public void parseText(String text, Map<String, Object> parserMap) {
    }

    @Override
    public void parseEndElement(XMLTag group, String tag, Map<String, Object> parserMap) throws FatalParserException {
        try {
            XMLTag xmlTag = XMLTag.getValueOf(tag);
            switch (xmlTag) {
                case Report: {
                    renderer.getEngine().getFields().resolveGroupsAndSections();
                    // Parse state is dropped after the report end, so a second parse on this
                    // engine would fail.
                    parseState = null;
                }
                break;
                case Datasource: {
                    parseState.datasource = null;
                    break;
                }
                case DataSourceConfiguration: {
                    if (parseState.configuration != null) {
                        // A configuration with properties is attached as a whole; without
                        // properties only its name is used.
                        if (parseState.hasProperties) {
                            parseState.datasource.setDataSourceConfiguration(parseState.configuration);
                        } else {
                            parseState.datasource.setDataSourceConfigurationName(parseState.configuration.getConfigurationName());
                        }
                    }
                    break;
                }
                case Field: {
                    getFields().fireRefresh(parseState.field, 0);
                    parseState.field = null;
                    break;
                }
                default:
                    break;
            }
        } catch (ReportException e) {
            BaseUtils.printStackTrace(e);
        }
    }

    @Override
    public boolean isDOMParser() {
        return false;
    }

    @Override
    public void parseDOM(Node node, Map<String, Object> parserMap) throws FatalParserException {
    }

    /**
     * Sets the CC format flag of the report properties.
     *
     * @param b the flag
     */
    void setReportPropertiesFlag(boolean b) {
        try {
            getReportProperties().setCCFormat(b);
        } catch (ReportException re) {
            BaseUtils.printStackTrace(re);
        }
    }

    void setInitState(int initState) {
        this.initState = initState;
    }

    int getInitState() {
        return initState;
    }

    ReportContext getRenderer() {
        return renderer;
    }

    /**
     * Collects the warnings of a report file as load exceptions.
     */
    private class WarningCollector implements NodeParser {

        @Override
        public boolean isDOMParser() {
            return false;
        }

        @Override
        public void parseDOM(Node node, Map<String, Object> parserMap) throws FatalParserException {
        }

        @Override
        public NodeParser parseElement(XMLTag group, String tag, Attributes atts, Map<String, Object> parserMap) throws FatalParserException {
            return null;
        }

        @Override
        public void parseEndElement(XMLTag group, String tag, Map<String, Object> parserMap) throws FatalParserException {
        }

        @Override
        public void parseText(String text, Map<String, Object> parserMap) {
            loadExceptions.add(ReportExceptionFactory.createReportException(ErrorCode.Parser_Misc_Warning, text));
            BaseUtils.warning(text);
        }
    }

    /**
     * True if the engine is filled for drill down.
     *
     * @return true for a drill down engine
     */
    public boolean isDrillDownEngine() {
        return drillDown;
    }

    /**
     * Disables the automatic reference update of the Fields while the report file is loading.
     *
     * @param enable true while loading
     */
    void setFieldsAutoUpdate(boolean enable) {
        try {
            // The flag is inverted: reference updates are off while enable is true.
            getFields().setReferenceUpdatesEnabled(!enable);
        } catch (ReportException re) {
            if (BaseUtils.isParanoid()) {
                BaseUtils.paranoid("Engine: Could not set auto-update on Fields. The Fields object is currently not available.");
            }
        }
    }

    /**
     * Return the MetaProperties. The map is stored together with the report and is never visible on the screen.
     *
     * @return the MetaProperties
     */
    public Properties getMetaProperties() {
        return metaProperties;
    }

    /**
     * Set arbitrary MetaProperties. Must not be null.
     *
     * @param props MetaProperties
     */
    public void setMetaProperties(Properties props) {
        if (props == null) {
            throw new IllegalArgumentException("null not allowed");
        } else {
            this.metaProperties = props;
        }
    }


    public int getReportID() {
        return renderer.id;
    }

    /**
     * Returns the trigger object associated with this engine.
     *
     * @return a Trigger object.
     */
    public Trigger getTrigger() {
        // The trigger is created on first use and given to the renderer if one exists.
        if (trigger == null) {
            trigger = new Trigger();
            if (renderer != null) {
                renderer.setTrigger(trigger);
            }
        }
        return trigger;
    }

    @Override
    @Nonnull
    public EngineStatistics getStatistics() {
        return statistics;
    }
}
