package com.inet.report;

import static com.inet.report.BaseUtils.debug;
import static com.inet.report.BaseUtils.debugMemory;
import static com.inet.report.BaseUtils.error;
import static com.inet.report.BaseUtils.info;
import static com.inet.report.BaseUtils.isDebug;
import static com.inet.report.BaseUtils.isInfo;
import static com.inet.report.BaseUtils.isParanoid;
import static com.inet.report.BaseUtils.isWarning;
import static com.inet.report.BaseUtils.paranoid;
import static com.inet.report.BaseUtils.printStackTrace;
import static com.inet.report.BaseUtils.status;
import static com.inet.report.BaseUtils.warning;

import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.lib.util.DotNetUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.cache.CacheUtils;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.DataSourceConfigurationXMLFileStore;
import com.inet.report.config.font.FontPool;
import com.inet.config.ConfigKey;
import com.inet.report.database.coredata.CoreData;
import com.inet.report.database.coredata.CoreUtils;
import com.inet.report.event.ClippingListener;
import com.inet.report.event.EngineFinishEvent;
import com.inet.report.event.EngineFinishListener;
import com.inet.report.event.EngineStartedListener;
import com.inet.report.formula.Evaluable;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.IFormulaEngine;
import com.inet.report.formula.VariableReferences;
import com.inet.report.formula.debug.GenericBreakPointProvider;
import com.inet.report.formula.userfunctions.UserFunctionImpl;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.list.ElementList;
import com.inet.report.list.FieldList;
import com.inet.report.list.PagesList;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ParserXML2;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.XMLTag;
import com.inet.report.permissions.PermissionChecker;
import com.inet.report.permissions.ReportAccessDeniedException;
import com.inet.report.prompt.Prompt;
import com.inet.report.renderer.base.EngineStatisticsImpl;
import com.inet.report.renderer.doc.controller.DocumentWriterFactory;
import com.inet.report.renderer.doc.controller.RendererDocument;
import com.inet.report.renderer.image.RendererImage;
import com.inet.report.rowsource.ArrayRowSource;
import com.inet.report.statistic.Accumulator;
import com.inet.report.translation.Translations;
import com.inet.report.translation.TranslationsFactory;
import com.inet.report.util.Base64;
import com.inet.report.util.LocaleUtils;
import com.inet.report.util.ParserUtils;
import com.inet.report.util.PromptUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.PrintStream;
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
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Main class to load, configure and execute a report.
 */
public class Engine implements Serializable, NodeParser, ReportGenerator
{

    /*
     * NOTICE: this private enum and Map is used to initialize the RDC element attribute type="" tag names and map them
     * to Field types
     */
    private enum TypeNames {
        /**
         * Each constant's name is the exact text of the type="" attribute on a Field element, so
         * renaming a constant also changes which attribute value it accepts.
         */
        FormulaField, RecordSelection, GroupSelection, PromptVarField, SqlExprField, SummaryField, SortField, GroupNameField, UserFunction;

        private static HashMap<String, TypeNames> map;
        static
        {
            map = new HashMap<String, TypeNames>();
            map.put("FormulaField", FormulaField);
            map.put("RecordSelection", RecordSelection);
            map.put("GroupSelection", GroupSelection);
            map.put("PromptVarField", PromptVarField);
            map.put("SqlExprField", SqlExprField);
            map.put("SummaryField", SummaryField);
            map.put("SortField", SortField);
            map.put("GroupNameField", GroupNameField);
            map.put("UserFunction", UserFunction);
        }

        /**
         * Lookup is case sensitive. An unknown or missing type yields null, and parseElement then
         * logs an error and skips the element.
         */
        private static TypeNames getValueOf(String value)
        {
            return map.get(value);
        }
    }

    /**
     * Report header area type.
     */
    public static final String AREA_TYPE_REPORT_HEADER = "RH";

    /**
     * Page header area type.
     */
    public static final String AREA_TYPE_PAGE_HEADER = "PH";

    /**
     * Group header area type prefix.
     */
    public static final String AREA_TYPE_GROUP_HEADER_PREFIX = "GH";

    /**
     * Details area type.
     */
    public static final String AREA_TYPE_DETAIL = "D";

    /**
     * Group footer area type prefix.
     */
    public static final String AREA_TYPE_GROUP_FOOTER_PREFIX = "GF";

    /**
     * Report footer area type.
     */
    public static final String AREA_TYPE_REPORT_FOOTER = "RF";

    /**
     * Page footer area type.
     */
    public static final String AREA_TYPE_PAGE_FOOTER = "PF";

    /**
     * Report header area index for {@link #getArea(int)}.
     */
    public static final int REPORT_HEADER = 0;

    /**
     * Page header area index for {@link #getArea(int)}.
     */
    public static final int PAGE_HEADER = 1;

    /**
     * Details area index for {@link #getArea(int)}.
     */
    public static final int DETAILS = 2;

    /**
     * Report footer area index for {@link #getArea(int)}.
     */
    public static final int REPORT_FOOTER = 3;

    /**
     * Page footer area index for {@link #getArea(int)}.
     */
    public static final int PAGE_FOOTER = 4;

    /**
     * Java report. Generate Dynamic Java Content not a Report Document.
     */
    public static final String NO_EXPORT = "java";

    /**
     * Acrobat PDF report document (<CODE>application/pdf</CODE>).
     */
    public static final String EXPORT_PDF = "pdf";

    /**
     * Rich Text Format (<CODE>application/rtf</CODE>) report document.
     */
    public static final String EXPORT_RTF = "rtf";

    /**
     * Html (<CODE>text/html</CODE>) report document.
     */
    public static final String EXPORT_HTML = "htm";

    /**
     * Html (<CODE>text/html</CODE>) report document in a zip file (<CODE>application/zip</CODE>).
     */
    public static final String EXPORT_HTML_ZIP = "htm.zip";

    /**
     * Excel (<CODE>application/vnd.ms-excel</CODE>) report document.
     */
    public static final String EXPORT_XLS = "xls";

    /**
     * XML (<CODE>text/xml</CODE>) representation of the report document.
     */
    public static final String EXPORT_XML = "xml";

    /**
     * Raw text and numeric data (<CODE>text/plain</CODE>) representation of the report document.
     */
    public static final String EXPORT_TXT = "txt";

    /**
     * Comma Separated Values (<CODE>text/plain</CODE>) representation of the report document.
     */
    public static final String EXPORT_CSV = "csv";

    /**
     * PostScript report document.
     */
    public static final String EXPORT_PS = "ps";

    /**
     * PostScript level 2 report document.
     */
    public static final String EXPORT_PS2 = "ps2";

    /**
     * PostScript level 3 report document.
     */
    public static final String EXPORT_PS3 = "ps3";

    /**
     * Comma Separated Values (<CODE>text/plain</CODE>) representation of the report document, however with separators
     * and decimal point to suit the client's locale.
     */
    public static final String EXPORT_DATA = "data";

    /**
     * Scalable Vector Graphics (<CODE>image/svg+xml</CODE>) report document.
     */
    public static final String EXPORT_SVG = "svg";

    /**
     * Report archive document.
     */
    public static final String EXPORT_JRA = "jra";

    /**
     * Executable Java archive (for off line viewing).
     */
    public static final String EXPORT_JAR = "jar";

    /**
     * PNG report document with one page (<CODE>image/png</CODE>).
     */
    public static final String EXPORT_PNG = "png";

    /**
     * GIF report document with one page (<CODE>image/gif</CODE>).
     */
    public static final String EXPORT_GIF = "gif";

    /**
     * JPEG report document with one page (<CODE>image/jpeg</CODE>).
     */
    public static final String EXPORT_JPG = "jpg";

    /**
     * JPEG report document with one page (<CODE>image/jpeg</CODE>).
     */
    public static final String EXPORT_JPEG = "jpeg";

    /**
     * BMP report document with one page (<CODE>image/bmp</CODE>).
     */
    public static final String EXPORT_BMP = "bmp";

    /**
     * ODS report document (<CODE>application/vnd.oasis.opendocument.spreadsheet</CODE>)
     */
    public static final String EXPORT_ODS = "ods";

    /**
     * Matches names built by createSerializablePrompts, for example "#2#Country": group 1 is the
     * subreport index (2) and group 2 is the prompt name (Country).
     */
    static final String SUBREPORT_PROMPT_PATTERN = "^#(\\d+)#(.*)";

    // --- fields ---//
    private Properties userProps;
    private Hashtable userHash;

    /**
     * Weak keys let an engine that is no longer referenced drop out of the registry on its own.
     * The values are always null, so the map is used only as a set for stopAll.
     */
    private static Map engineList = Collections.synchronizedMap(new WeakHashMap());

    private Properties metaProperties = new Properties();

    private static List fontNamesInstalled;

    /**
     * Dedicated monitor for waiters on the group tree. finish notifies it, and getGroupTree waits
     * on it, separately from the engine's own monitor.
     */
    final Object groupTreeLock = new Integer(0);
    transient ArrayList<Exception> loadExceptions;

    /**
     * -1 means no rows have been counted yet.
     */
    protected int rowCount = -1;

    int documentPageCount;
    transient Throwable threadException;
    private String errorMsg;
    RendererBase renderer;
    PagesList pages;
    boolean isFinish;
    boolean executing;
    private boolean drillEngine;
    transient RDC.MsgListener msgListener;
    final String exportFormat;

    private Trigger trigger;

    /**
     * True only for engines made through the package-private renderer constructor. getStatus
     * relies on it.
     */
    private final boolean isSubreport;
    private final EngineStatisticsImpl statistics;

    /**
     * Every constructor calls this first, so the status object exists before any renderer is
     * created.
     */
    private void initialize()
    {
        Utils.initClearReports();
        this.engineStatus = new EngineStatus();
    }

    /**
     * Shutdown the engine.
     */
    public static synchronized void shutdown()
    {
        Utils.shutdownClearReports();
    }

    /**
     * Constructor
     * 
     * @deprecated use {@link #Engine(String)} instead.
     */
    @Deprecated
    public Engine()
    {
        initialize();
        // Only top-level engines are registered, so stopAll reaches subreports only through their
        // parent's stop.
        engineList.put(this, null);
        renderer = new RendererJava2(this);
        statistics = renderer.getStatistics();
        exportFormat = NO_EXPORT;
        isSubreport = false;
    }

    /**
     * Constructor with out format name. Supported formats are listed with {@link #EXPORT_PDF}...
     * 
     * @param format out format
     * @throws ReportException unsupported format
     */
    public Engine(String format) throws ReportException
    {
        initialize();
        isSubreport = false;
        engineList.put(this, null);
        // A null or empty format means the Java renderer.
        if (format == null || format.length() == 0)
        {
            format = NO_EXPORT;
        }
        String requestedFormat = format;
        // Matching ignores case. requestedFormat keeps the caller's spelling for the HTML suffix
        // and for the error message.
        format = format.toLowerCase();

        switch (format)
        {
            /* Handle Java Output Format */
            case NO_EXPORT:
                renderer = new RendererJava2(this);
                exportFormat = NO_EXPORT;
                break;
            /* Handle Word Processor Output Formats */
            case EXPORT_PDF:
            case EXPORT_RTF:
            case EXPORT_HTML_ZIP:
            case EXPORT_ODS:
            case "xlsx":
            case EXPORT_TXT:
                renderer = new RendererDocument(format);
                renderer.setEngine(this);
                exportFormat = format;
                break;
            /* Handle Postscript Output formats */
            case EXPORT_PS:
            case EXPORT_PS2:
            case EXPORT_PS3:
                renderer = new RendererDocument(format);
                renderer.setEngine(this);
                // All three PostScript levels are recorded as "ps". The renderer still receives
                // the exact level.
                exportFormat = EXPORT_PS;
                break;
            /* Handle CSV Output Formats */
            case EXPORT_CSV:
            // "csv," and "csv;" pick the field separator. The text after "csv" is passed on, so
            // "csv;" gives ";".
            case "csv,":
            case "csv;":
                if (format.length() > 3)
                {
                    String seperator = format.substring("csv".length(), format.length());
                    renderer = new RendererCSV(this, seperator);
                }
                else
                {
                    renderer = new RendererCSV(this);
                }
                // The separator is not part of exportFormat, so checkExportFormat treats every CSV
                // variant alike.
                exportFormat = "csv";
                break;
            /* Handle Excel Output Format */
            case EXPORT_XLS:
                renderer = new RendererXLS(this);
                exportFormat = format;
                break;
            /* Handle XML Output Format */
            case EXPORT_XML:
                renderer = new RendererXML(this);
                exportFormat = format;
                break;
            /* Handle DATA Output Format */
            case EXPORT_DATA:
                renderer = new RendererDATA(this);
                exportFormat = format;
                break;
            case EXPORT_SVG:
                renderer = new RendererSVG(this);
                exportFormat = format;
                break;
            /* Handle Image Output Formats */
            case EXPORT_PNG:
            case EXPORT_GIF:
            case EXPORT_JPG:
            case EXPORT_BMP:
                renderer = new RendererImage(this, format);
                exportFormat = format;
                break;
            case EXPORT_JPEG:
                renderer = new RendererImage(this, format);
                // "jpeg" is normalized to "jpg" so later format checks see a single spelling.
                exportFormat = EXPORT_JPG;
                break;
            /* handle the HTML case */
            default:
                // Any format starting with "htm" that no case above matched, for example "htm"
                // plus a suffix, goes here. The suffix is taken from requestedFormat, so its
                // original case is kept in exportFormat.
                if (format.startsWith(EXPORT_HTML))
                {
                    String seperator = requestedFormat.substring("htm".length());
                    renderer = new RendererDocument(format);
                    renderer.setEngine(this);
                    exportFormat = EXPORT_HTML + seperator;
                    break;
                }
                // a format that a plugin's renderer factory writes with its own document writer
                if (com.inet.report.renderer.api.RendererFactoryManager.getInstance().getDocumentRenderer(format).getDocumentWriter(format) != null)
                {
                    renderer = new RendererDocument(format);
                    renderer.setEngine(this);
                    exportFormat = format;
                    break;
                }
                // creating an exception
                throw ReportExceptionFactory.createReportException(ErrorCode.InvalidOutFmt, requestedFormat);
        }
        statistics = renderer.getStatistics();
    }

    /**
     * Constructor creates an engine, which will write through a {@link DocumentWriterFactory}
     * 
     * @param writerFactory factory
     * @param variableReferences the formulas used in the report. This is used to set some default values to the
     *            {@link DocumentWriterFactory}
     */
    Engine(DocumentWriterFactory writerFactory, VariableReferences variableReferences)
    {
        initialize();
        isSubreport = false;
        engineList.put(this, null);
        renderer = new RendererDocument(writerFactory, variableReferences);
        renderer.setEngine(this);
        exportFormat = writerFactory.getFormat();
        statistics = renderer.getStatistics();
    }

    /**
     * Constructor with a known renderer.
     * <p>
     * This constructor is package-protected so that subreports can create an engine.
     * </p>
     */
    Engine(RendererBase renderer)
    {
        initialize();
        this.renderer = renderer;
        statistics = renderer.getStatistics();
        // A subreport engine inherits the export format of the engine that owns the parent
        // renderer. That parent must already be set on the renderer.
        exportFormat = renderer.getParent().getEngine().exportFormat;
        isSubreport = true;
    }

    /**
     * The number of rows processed.
     * 
     * @return the number of rows processed.
     */
    public int getRecordCount()
    {
        return rowCount;
    }

    /**
     * Sets cached pages. A null value is ignored.
     * 
     * @param pages the pages list.
     */
    @Override
    public void setCachedPages(PagesList pages)
    {
        if (pages != null)
        {
            this.pages = pages;
        }
    }

    /**
     * Sets the document output that receives the rendered pages, for example a DocumentOutputStream that writes the
     * exported document to a stream. A null value is ignored.
     *
     * @param output the document output
     */
    public void setDocumentOutput( com.inet.report.output.DocumentOutput output )
    {
        if( output != null )
        {
            setCachedPages( new com.inet.report.list.DocumentOutputPagesList( output ) );
        }
    }

    /**
     * The validation callback runs only after the whole object graph has been read, so the
     * renderer and its subreports are complete when references are rebuilt.
     */
    private void readObject(final ObjectInputStream s) throws IOException, ClassNotFoundException
    {
        s.registerValidation(new ObjectInputValidation() {
            @Override
            public void validateObject() throws InvalidObjectException
            {
                try
                {
                    // Only the main report (id 0) rebuilds references, which also covers its
                    // subreports. Subreport engines skip this to avoid doing the work twice.
                    if (renderer != null && renderer.id == 0)
                    {
                        // when deserialized initialize the references again
                        setRCStatus(0);
                        initializeReferences();
                    }
                }
                catch (ReportException ex)
                {
                    error(ex);
                }
            }
        }, 0);
        // Must stay after registerValidation: the callback is queued for the end of this read and
        // needs the fields read here.
        s.defaultReadObject();
    }

    /**
     * Throws when the engine is finished and also when there is no renderer. A null renderer is
     * how finish marks completion.
     */
    private void checkReportIsFinish() throws ReportException
    {
        // report generating is finished
        if (renderer != null && !isFinish)
        {
            return;
        }
        // you can not set any properties to a finished engine
        throw ReportExceptionFactory.createReportException(ErrorCode.EngineIsFinished);
    }

    /**
     * Adds two checks to checkReportIsFinish: rendering must not have failed, and a report URL
     * must be set.
     */
    void checkReport() throws ReportException
    {
        checkReportIsFinish();
        // rendering is abort by an exception
        if (threadException != null)
        {
            ReportException ex = ReportExceptionFactory.createReportExceptionWithCause(threadException);
            printStackTrace(ex);
            throw ex;
        }
        // no report is set
        if (renderer.reportUrl == null)
        {
            Object[] parms = {};
            throw ReportExceptionFactory.createReportException(ErrorCode.NoRptFile, parms);
        }
    }

    /**
     * Creates the {@link Prompt} array from a {@link RendererBase} object.
     * 
     * @param renderer A Report Renderer object.
     * @return The prompt array.
     */
    static final Prompt[] createSerializablePrompts(RendererBase renderer)
    {
        // Builds one flat list of prompts for the main report and then each subreport in order.
        // Prompt names from subreports get the "#index#" prefix so they can be routed back later.
        ResourceBundle languageResourceBundle = Utils.getLanguageResourceBundle(renderer);
        ArrayList<RendererBase> rs = new ArrayList<>();
        rs.add(renderer);
        if (renderer.subReports != null)
        {
            rs.addAll(renderer.subReports);
        }

        ArrayList<Prompt> promptArray = new ArrayList<>();

        // Index 0 is always the main renderer, so i > 0 below means a subreport, and i is its
        // position in subReports plus one.
        for (int i = 0; i < rs.size(); i++)
        {
            RendererBase r = rs.get(i);
            int l = r.getPrompts().length;
            for (int j = 0; j < l; j++)
            {
                PromptField sef = r.getPrompts()[j];

                // skip the prompts that are subreport links
                if (sef.isSubreportLink())
                {
                    continue;
                }

                Prompt p = new Prompt();
                // if prompt is not used mark as notUsed and do nothing
                // else continue defining the prompt
                if (!sef.isUsed())
                {
                    p.setNotUsed(true);
                }
                else
                {
                    // sub reports needs a name prefix that points to the sub report index
                    if (i > 0)
                    {
                        p.setName("#" + i + "#" + sef.name);
                        try
                        {
                            p.setSubreportName(r.getEngine().getReportTitle());
                        }
                        catch (ReportException ex)
                        {
                            printStackTrace(ex);
                        }
                    }
                    else
                    {
                        p.setName(sef.name);
                    }
                    if (languageResourceBundle != null)
                    {
                        p.setDisplayName(Utils.getString(languageResourceBundle, sef.name));
                        p.setPromptText(Utils.getString(languageResourceBundle, sef.promptText));
                    }
                    else
                    {
                        p.setDisplayName(sef.name);
                        p.setPromptText(sef.promptText);
                    }

                    DefaultValue[] defaultValues = sef.getDefaultValues();
                    // A prompt without defaults is treated as having an empty list, so the loops
                    // below never see null.
                    if (defaultValues == null)
                    {
                        defaultValues = new DefaultValue[0];
                    }
                    Object[] values = new Object[defaultValues.length];
                    String[] dsc = new String[defaultValues.length];
                    for (int k = 0; k < defaultValues.length; k++)
                    {
                        values[k] = defaultValues[k].getValue();
                        dsc[k] = defaultValues[k].getDescription();
                    }

                    p.setDefaultValues(PromptUtils.defaultPromptValues(values, sef.valueType));
                    p.setDescs(dsc);

                    if (sef.value != null)
                    {
                        p.setValue(PromptUtils.defaultPrompt(sef.value, sef.valueType));
                    }
                    p.setValueSet(sef.valueSet);
                    // Min and max are sent only when the prompt actually uses a range. Otherwise
                    // any stored bounds are ignored.
                    if (sef.minValue != null && sef.getUseRange())
                    {
                        p.setMinValue(PromptUtils.defaultPrompt(sef.minValue, sef.valueType));
                    }
                    if (sef.maxValue != null && sef.getUseRange())
                    {
                        p.setMaxValue(PromptUtils.defaultPrompt(sef.maxValue, sef.valueType));
                    }
                    p.setValueType(sef.valueType);
                    // The value type reduced modulo 128, for example 139 becomes 11.
                    p.setValueTypeNewProt(sef.valueType % 128);
                    p.setMulti(sef.allowMultipleValues);
                    // discreteAndRangeType: an even value allows discrete values and a value above
                    // 0 allows ranges. So 0 is discrete only, 1 is range only, and 2 is both.
                    p.setDiscrete(sef.discreteAndRangeType % 2 == 0);
                    p.setRange(sef.discreteAndRangeType > 0);
                    p.setEditMask(sef.isPasswordField() ? "password" : "");

                    p.setEditable(sef.isEditable());
                    p.setOnlyDescs(sef.isDescriptionOnly());

                    if (sef.storedProcedure != null
                            && sef.storedProcedure.getDatasource().getDataFactory() instanceof DatabaseInformix)
                    {
                        p.setInformixPrompt(true);
                    }
                    // Prompt text and descriptions are looked up in the bundle a second time here,
                    // applied to the values already stored on the prompt.
                    if (languageResourceBundle != null)
                    {
                        p.setPromptText(Utils.getString(languageResourceBundle, p.getPromptText()));
                        String[] d = p.getDescs();
                        for (int k = 0; k < d.length; k++)
                        {
                            if (d[k] != null)
                            {
                                d[k] = Utils.getString(languageResourceBundle, d[k]);
                            }
                        }
                    }
                    DynamicValueProvider dv = sef.getDefaultValueProvider();
                    if (dv instanceof CascadingValueProvider)
                    {
                        // Only the parent's name is passed on, so the client can order cascading
                        // prompts without holding field objects.
                        p.setCascadingParent(((CascadingValueProvider) dv).getParent().getName());
                    }
                }
                promptArray.add(p);
            }

        }

        Prompt[] prompts = new Prompt[promptArray.size()];
        for (int x = 0; x < promptArray.size(); x++)
        {
            prompts[x] = promptArray.get(x);
        }

        return prompts;
    }

    /**
     * Gets the creator of new report objects.
     * 
     * @return The creator of newly created reports.
     */
    public static String getCreator()
    {
        return Report.creator;
    }

    /**
     * Sets the creator of new report objects.
     * 
     * @param creator The creator of newly created reports.
     * @throws NullPointerException The creator specified is null.
     */
    public static void setCreator(String creator)
    {
        // Null is rejected because the creator is shared by all newly created reports.
        if (creator == null)
        {
            throw new NullPointerException("The creator specified with setCreator is null.");
        }
        Report.creator = creator;
    }

    /**
     * Sets the Engine's locale.
     * 
     * @param locale The locale to switch to. This is used as ressourceLocale and the client locale.
     * @throws ReportException if an error occurs
     */
    public void setLocale(@Nonnull Locale locale) throws ReportException
    {
        checkReport();
        if (isInfo())
        {
            info("Set locale: " + locale);
        }

        if (locale != null)
        {
            // The locale check only produces a warning message, so it is skipped entirely when
            // warnings are not logged.
            if (isWarning())
            {
                String warning = LocaleUtils.validateLocale(locale);
                if (warning != null)
                {
                    warning("setLocale: " + warning);
                }
            }
        }
        // set the default locale and client loacle
        setLocale(locale, locale);
    }

    /**
     * Sets the client's locale.
     * <p>
     * This is used for formatting in the rendered report.
     * </p>
     * <p>
     * You should call {@link #setLocale(Locale)} instead
     * </p>
     * 
     * @param locale the client locale
     * @throws ReportException if an error occurs
     */
    @Override
    public void setClientLocale(@Nonnull Locale locale) throws ReportException
    {
        checkReport();
        if (isInfo())
        {
            info("Set client locale: " + locale);
        }

        if (locale != null)
        {
            if (isWarning())
            {
                String warning = LocaleUtils.validateLocale(locale);
                if (warning != null)
                {
                    warning("setClientLocale: " + warning);
                }
            }
        }
        // The client locale takes its language and variant from the argument but its country from
        // the server locale. For example, de_CH with a server locale of en_US gives de_US.
        setLocale(locale, new Locale(locale.getLanguage(), renderer.serverLocale.getCountry(), locale.getVariant()));
    }

    /**
     * Sets the Engine's locale.
     * 
     * @param ressourceLocale the new ressource locale
     * @param clientLocale the new client locale
     * @throws ReportException if an error occurs
     */
    private void setLocale(@Nonnull Locale ressourceLocale, @Nonnull Locale clientLocale) throws ReportException
    {
        // Both the public setLocale and setClientLocale pass a null argument straight through, so
        // null is rejected here.
        if (ressourceLocale == null || clientLocale == null)
        {
            throw new IllegalArgumentException("locale is null");
        }
        try
        {
            renderer.ressourceLocale = ressourceLocale;
            renderer.clientLocale = clientLocale;
            Accumulator.countClientLanguages(clientLocale);

            // Subreports get the same locales as the main report, so formatting matches across the
            // whole document.
            if (renderer.subReports != null)
            {
                for (int x = 0; x < renderer.subReports.size(); x++)
                {
                    // subreports should get new language file, but locale is from setLocale()
                    RendererBase subReport = renderer.subReports.get(x);
                    subReport.ressourceLocale = ressourceLocale;
                    subReport.clientLocale = clientLocale;
                }
            }
        }
        catch (Throwable t)
        {
            info("Could not set the locale: " + ressourceLocale);
            printStackTrace(t);
            throw ReportExceptionFactory.createReportExceptionWithCause(t);
        }
    }

    /**
     * Return the engine's locale.
     * 
     * @return engine locale
     * @throws ReportException Error occurred while parsing the report.
     */
    public Locale getLocale() throws ReportException
    {
        checkReport();
        return renderer.ressourceLocale;
    }

    /**
     * Sets the language to use for numerals, for example
     * "Two hundred twenty four thousand eight hundred and sixty four Turkish Liras"
     * 
     * @param language one of the NumberToString.XXX language constants
     * @throws ReportException Error occurred while parsing the report.
     */
    public void setNumeralLanguage(int language) throws ReportException
    {
        checkReport();
        renderer.setNumeralLanguage(language);
    }

    /**
     * Gets the language to use for numerals, for example
     * "Two hundred twenty four thousand eight hundred and sixty four Turkish Liras"
     * 
     * @return one of the NumberToString.XXX language constants
     * @throws ReportException Error occurred while parsing the report.
     */
    public int getNumeralLanguage() throws ReportException
    {
        checkReport();
        return renderer.getNumeralLanguage();
    }

    /**
     * Sets additional data about the environment in which the engine runs. For a subreport the properties are also set
     * on the parent engine.
     * 
     * @param prop Additional data for ClearReports.
     * @throws ReportException Error occurred while parsing the report.
     */
    @Override
    public void setUserProperties(Properties prop) throws ReportException
    {
        checkReportIsFinish();
        // On a subreport engine (id other than 0) the properties are also set on the parent.
        // getUserProperties reads them from the parent for the same reason.
        if (renderer != null && renderer.id != 0)
        {
            getParent().setUserProperties(prop);
        }
        this.userProps = prop;

    }

    /**
     * Get the Properties object containing user props.
     * 
     * @return Additional data for ClearReports.
     */
    public Properties getUserProperties()
    {
        // Subreport engines always return the parent's properties, never their own field.
        if (renderer != null && renderer.id != 0)
        {
            return this.renderer.getParent().getEngine().getUserProperties();
        }

        return userProps;
    }

    /**
     * @return the userData.
     */
    public Hashtable getUserData()
    {
        return userHash;
    }

    /**
     * @param userData The userData to set.
     */
    public void setUserData(Hashtable userData)
    {
        this.userHash = userData;
    }

    /**
     * Get the accessor of main engine.
     * 
     * @return main engine for subreports. null for main engine.
     * @throws ReportException reports finished
     */
    public Engine getParent() throws ReportException
    {
        checkReportIsFinish();
        // The main engine has no parent renderer, so it returns null.
        return renderer.getParent() != null ? renderer.getParent().getEngine() : null;
    }

    /**
     * Initiates the execution.
     * 
     * @throws ReportException Error occurred while parsing the report. This usually means the report file was not
     *             found, or that you did not specify all the required parameters (report, prompt etc.)
     * @see #getPageCount()
     * @see #getPageData(int)
     */
    @Override
    public void execute() throws ReportException
    {
        LicenseKeyChecker lc;
        Configuration config;
        String name;
        String product;
        Utils.initClearReports();

        /* check license and template */
        if (executing)
        {
            Object[] parms = {};
            throw ReportExceptionFactory.createReportException(ErrorCode.EngineExecuting, parms);
        }

        executing = true;
        try
        {
            lc = LicenseKeyChecker.getInstance();
            info(lc.getClearReportsName() + " - " + lc.getLicenseText());

            config = ConfigurationManager.getInstance().getCurrent();
            name = ConfigurationManager.getScopeName(config.getScope());
            product = config.getName();

            // The license checks run in a fixed order and only the first failing check is
            // reported.
            if (!lc.isValidLicenseKey(0))
            {
                Object[] parms = {lc.getLicenseText()};
                throw ReportExceptionFactory.createReportException(ErrorCode.LicenseInvalid, parms);
            }
            else if (!lc.isValidVersion(0))
            {
                Object[] parms = {name, product, BaseUtils.getVersion()};
                throw ReportExceptionFactory.createReportException(ErrorCode.LicenseInvalidVersion, parms);
            }
            else if (lc.isLicenseExpired((short) 0))
            {
                Object[] parms = {name, product, lc.getExpirationDate(false)};
                throw ReportExceptionFactory.createReportException(ErrorCode.LicenseExpired, parms);
            }
            else if (lc.isInvalidIP())
            {
                Object[] parms = {name, product};
                throw ReportExceptionFactory.createReportException(ErrorCode.LicenseInvalidIP, parms);
            }
            else if (!lc.isValidCPUCount())
            {
                Object[] parms = {name, product, new Integer(lc.getNumberOfAvailableProcessors()),
                        new Integer(lc.getLicenseKeyCPUCount())};
                throw ReportExceptionFactory.createReportException(ErrorCode.LicenseInvalidCPUcount, parms);
            }

            // check if the report and database is set
            checkReport();
            // check if licensing environment is healthy
            int code = Utils.getLicenseCheckerIntegrityValue();
            // If either of the two low bits of the integrity value is set, execution ends here
            // without rendering and without an error.
            if ((code & 3) != 0)
            {
                return;
            }
            /* Permissions Check */
            PermissionChecker.checkExecuteRight(WebUserInfoFactory.getSessionWebUserInfo(), this.getReportFile());

            // check if out format is enabled
            checkExportFormat();

            // set the value of the prompts in the hash table
            RendererUtils.checkPrompts(renderer, userProps, true);

            // database capture?
            if (CoreUtils.isDebugData())
            {
                DatabaseCore.captureInitialData(this, userProps);
            }

            // check if query file was found
            if (renderer.getDbTables().isQueryFileNotFound())
            {
                Object[] parms = {subQueryFiles.get(new Integer(renderer.id))};
                throw ReportExceptionFactory.createReportException(ErrorCode.QueryFileNotFound, parms);
            }

            // set the current date
            if (renderer.getCurrentDate() == null)
            {
                renderer.setCurrentDate(new Date());
            }

            // open connection?
            try
            {
                setConnections(this);
                for (int x = 0, z = getSubReportCount(); x < z; x++)
                {
                    setConnections(getSubReport(x));
                }
            }
            catch (Exception e)
            {
                printStackTrace(e);
            }

            // start report generation
            try
            {
                Accumulator.incRenderedReports();
                fireStartedEvent(getReportFile());
                renderer.render();
            }
            finally
            {
                Accumulator.decRenderedReports();
            }
            statistics.finishEngineExecute();
        }
        catch (Throwable t)
        {
            // The first failure is kept. A failure that occurs while cleaning up does not
            // overwrite the original cause.
            if (threadException == null)
            {
                threadException = t;
            }
            // executeFinish may fail again during cleanup. It is ignored so that finish and the
            // original exception still go through.
            try
            {
                renderer.executeFinish();
            }
            catch (Throwable e)
            { // ignore
            }
            finish();
            setErrorMsg(Utils.getMessage(threadException));
            throw ReportExceptionFactory.createReportExceptionWithCause(t);
        }
    }

    private void setConnections(Engine engine) throws Exception
    {
        // An engine whose data was set through setData already has a row source and needs no
        // database connection.
        if (engine.renderer.getDataProvider().getOriginalRowSource() != null)
        {
            return;
        }
        DatabaseTables tabs = engine.renderer.getDbTables();
        for (int y = 0, v = tabs.getDatasourceCount(); y < v; y++)
        {
            Datasource ds = tabs.getDatasource(y);
            if (!ds.hasValidConnection())
            {
                PoolManagerJndi.initDatasourceConnection(ds,engine.renderer);
            }
        }
    }

    /**
     * Returns the page image data.
     * 
     * @param index The page number (index) to be returned.
     * @return A byte array that defines the page.
     * @throws ReportException If renderer isn't initalized.
     */
    @Override
    public synchronized byte[] getPageData(int index) throws ReportException
    {
        // Page numbers start at 1.
        if (index < 1)
        {
            throw new IllegalArgumentException("invalid page number: " + index);
        }

        while (!isFinish && renderer != null)
        {
            // A page counts as ready only when a later page already exists (strict less-than).
            // When the report uses total page counts, every call waits until the whole report is
            // finished.
            if (pages != null && index < pages.getPageCount() && !renderer.isUsingTotalPage())
            {
                // page is ready
                break;
            }
            // Runs inside this synchronized method, which waitPage's wait requires.
            waitPage();
        }
        if (threadException != null)
        {
            ReportException ex = ReportExceptionFactory.createReportExceptionWithCause(threadException);
            printStackTrace(ex);
            throw ex;
        }
        // After finishing, a page number past the end gives null rather than an exception.
        if (index > pages.getPageCount())
        {
            return null;
        }
        return pages.getPageData(index);
    }

    /**
     * Delivers the data for a font.
     * 
     * @param fontId the 1 based index
     * @return the data for a font
     */
    public synchronized byte[] getFontData(int fontId)
    {
        if (fontId < 1)
        {
            throw new IllegalArgumentException("invalid font ID: " + fontId);
        }
        if (pages == null || pages.getFontCount() == 0)
        {
            return null;
        }
        // IDs past the end return the last font. For example, with 3 fonts, IDs 3 and 7 both
        // return stored font index 2.
        if (fontId > pages.getFontCount())
        {
            // unknown IDs deliver the last font
            return pages.getFontData(pages.getFontCount() - 1);
        }
        // -1 because IDs starting from 1
        return pages.getFontData(fontId - 1);
    }

    /**
     * Returns the export format of this engine as given on creation, for example "pdf", "xlsx" or "java" (no
     * export).
     *
     * @return the export format
     */
    public String getExportFormat()
    {
        return exportFormat;
    }

    /**
     * Check if report was complete rendered.
     * 
     * @return true if report complete rendered.
     */
    public boolean isFinish()
    {
        return isFinish;
    }

    /**
     * Cleanup for finish.
     */
    void finish()
    {
        // Calling finish a second time does nothing, so error paths may call it safely after a
        // normal finish.
        if (renderer == null)
        {
            // finish was already called
            return;
        }
        // The total system time is kept in nanoseconds. Dividing by 1,000,000 gives milliseconds,
        // so 2,500,000,000 becomes 2500.
        long time = statistics.getTotalSystemTime() / 1000000L;
        URL file = renderer.reportUrl;
        if (file != null)
        {
            status("Rendered report " + file.getFile() + " in " + time + "ms.");
        }
        // null means we are finished and can no longer set attributes
        renderer = null;
        // Both fields are set before waiters are woken, so threads waiting on groupTreeLock see
        // the finished state.
        isFinish = true;

        synchronized (groupTreeLock)
        {
            groupTreeLock.notifyAll();
        }

        // execute registered Listener
        fireFinishEvent(file, time);

        if (isDebug())
        {
            debug(statistics);
        }
    }

    /**
     * Set the current thread into suspended state, waiting for next page create.
     * 
     * @throws ReportException if not executed
     */
    private void waitPage() throws ReportException
    {
        // wait needs the engine's monitor, so this may only be called from the synchronized
        // methods. Each wait is bounded by the pool timeout, and the callers loop to re-check the
        // state.
        if (executing)
        {
            // Without execute the pages would never arrive, so waiting is refused.
            try
            {
                wait(CacheUtils.getEnginePoolTimeout());
            }
            catch (InterruptedException e)
            {
                ReportException ex = ReportExceptionFactory.createReportExceptionWithCause(e);
                throw ex;
            }
        }
        else
        {
            throw ReportExceptionFactory.createReportException(ErrorCode.EngineNotExecuted);
        }
    }

    /**
     * Delivers the page count for the printed page. Threads get suspended until the report was completed.
     * 
     * @return number of pages to be printed.
     * @throws ReportException if no report finished or exception
     * @see #getDocumentPageCount()
     */
    @Override
    public synchronized int getPageCount() throws ReportException
    {
        // Blocks until the whole report is rendered, not just until the first page exists.
        while (!isFinish && renderer != null)
        {
            waitPage();
        }
        if (threadException != null)
        {
            ReportException ex = ReportExceptionFactory.createReportExceptionWithCause(threadException);
            printStackTrace(ex);
            throw ex;
        }
        if (pages == null)
        {
            return 0;
        }
        return pages.getPageCount();
    }

    /**
     * Delivers the number of pages that gets generated for Papers.
     * 
     * @return number of pages to be generated for printer.
     * @throws ReportException if not finished
     * @see #getPageCount()
     */
    public synchronized int getDocumentPageCount() throws ReportException
    {
        while (!isFinish && renderer != null)
        {
            waitPage();
        }
        if (threadException != null)
        {
            ReportException ex = ReportExceptionFactory.createReportExceptionWithCause(threadException);
            printStackTrace(ex);
            throw ex;
        }
        return documentPageCount;
    }

    /**
     * Sets the catalog for the main table source. Do not call this method if you set data from ResultSet.
     * 
     * @param catalog the new catalog, an empty string is handled as null
     * @throws ReportException if an error occurs
     */
    public void setCatalog(String catalog) throws ReportException
    {
        checkReport();
        try
        {
            // An empty catalog is stored as null. The same rule applies to the schema below.
            if (catalog != null && catalog.length() == 0)
            {
                catalog = null;
            }
            // Only the first data source of the main report and of each subreport is changed.
            renderer.getDbTables().getDatasource(0).setCatalog(catalog);
            if (renderer.subReports != null)
            {
                for (int i = 0; i < renderer.subReports.size(); i++)
                {
                    RendererBase subReport = renderer.subReports.get(i);
                    subReport.getDbTables().getDatasource(0).setCatalog(catalog);
                }
            }
        }
        catch (Throwable e)
        {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Sets the schema for the main table source. Do not call this method if you set data from ResultSet.
     * 
     * @param schema the new schema, an empty string is handled as null
     * @throws ReportException if an error occurs
     */
    public void setSchema(String schema) throws ReportException
    {
        checkReport();
        try
        {
            if (schema != null && schema.length() == 0)
            {
                schema = null;
            }
            renderer.getDbTables().getDatasource(0).setSchema(schema);
            if (renderer.subReports != null)
            {
                for (int i = 0; i < renderer.subReports.size(); i++)
                {
                    RendererBase subReport = renderer.subReports.get(i);
                    subReport.getDbTables().getDatasource(0).setSchema(schema);
                }
            }
        }
        catch (Throwable e)
        {
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /* Methods that sets the data */

    /**
     * Sets the data for the configured field objects. Column names without a table name are completed with the name of
     * a matching database field.
     * 
     * @param columnName Field names -- these names must be found under the "Fields" tree of the Field Browser
     * @param data the server data
     * @param serverLocale not used
     * @throws ReportException error occurred. The given data array is corrupted.
     */
    public void setData(String[] columnName, Object[][] data, boolean serverLocale) throws ReportException
    {
        checkReport();

        info("[Engine.setData] with array and long column name for id: " + renderer.id);

        if (columnName == null)
        {
            setEmptyData();
        }
        else
        {
            String cn;
            Field f;
            for (int i = 0; i < columnName.length; i++)
            {
                cn = columnName[i];
                // A name without a dot is completed with the first database field whose full name
                // ends in "." plus that name. For example, "Id" becomes "Customers.Id". The
                // caller's array is changed in place.
                if (cn.indexOf(".") < 0)
                {
                    cn = "." + cn;
                    for (int j = 0; j < renderer.getDbFields().size(); j++)
                    {
                        f = renderer.getDbFields().elementAt(j);
                        if (f.name.endsWith(cn))
                        {
                            columnName[i] = f.name;
                            break;
                        }
                    }
                }
            }
            setData(columnName, data);
        }
    }

    /**
     * Sets the data for the configured field objects.
     * 
     * @param columnName Field names -- these names must be found under the "Fields" tree of the Field Browser
     * @param data the server data, each row as Vector, ObjectList or Object array
     * @param serverLocale passed on to {@link #setData(String[], Object[][], boolean)}
     * @throws ReportException error occurred. The given data array is corrupted.
     */
    public void setData(Vector columnName, Vector data, boolean serverLocale) throws ReportException
    {
        checkReport();
        info("[Engine.setData] with Vector for id: " + renderer.id);

        // handle setEmptyData
        if (columnName == null)
        {
            setEmptyData();
            return;
        }
        if (data == null)
        {
            warning("[Engine.setData] Vector 'data' is null.");
            data = new Vector();
        }

        // convert parameters from Vector to Array
        try
        {
            String[] asColumn = new String[columnName.size()];
            for (int i = 0; i < asColumn.length; i++)
            {
                asColumn[i] = String.valueOf(columnName.elementAt(i));
            }

            Object[][] adData = new Object[data.size()][];
            Object o;
            for (int i = 0; i < adData.length; i++)
            {
                o = data.elementAt(i);
                // Rows that are not a Vector, ObjectList or Object[] are left as null entries.
                if (o instanceof Vector)
                {
                    adData[i] = ((Vector) o).toArray();
                }
                else if (o instanceof ObjectList)
                {
                    adData[i] = ((ObjectList) o).toArray();
                }
                else if (o instanceof Object[])
                {
                    adData[i] = (Object[]) o;
                }
            }

            setData(asColumn, adData, serverLocale);

        }
        catch (RuntimeException e)
        {
            printStackTrace(e);
            throw e;
        }
    }

    /**
     * Sets the data for the given columns as the row source of this report.
     * 
     * @param columnName the column names, null sets empty data for all database and SQL expression fields
     * @param data the rows, null for no rows
     * @throws ReportException if no report run
     */
    public void setData(String[] columnName, Object[][] data) throws ReportException
    {
        checkReport();
        info("[Engine.setData] with array for id: " + renderer.id);
        ReportDataHandler dataProvider = renderer.getDataProvider();
        // Filtering is postponed when data is given as an array.
        dataProvider.setFilterLater(true);

        if (columnName == null)
        {
            setEmptyData();
        }
        else
        {
            // set data 1st
            renderer.getDataProvider().setColumns(columnName);

            if (isDebug())
            {
                debug("[Engine.setData] number of Fields: " + columnName.length);
            }

            if (data != null)
            {
                if (isDebug())
                {
                    int l = data.length;
                    int k = 0;
                    if (l > 0 && data[0] != null)
                    {
                        k = data[0].length;
                    }
                    debug("[Engine.setData] data array with " + k + " columns and " + l + " rows.");
                }

                // Array values arrive from .NET as .NET objects and are converted in place before
                // the rows are handed over.
                if (DotNetUtils.isDotNet())
                {
                    convertDataFromDotNet(data);
                }

                // The outer array is cloned, so later changes to its rows by the caller are still
                // visible but replacing whole rows is not.
                dataProvider.setOriginalRowSource(new ArrayRowSource(data.clone(), dataProvider));
            }
            else
            {
                if (isDebug())
                {
                    debug("[Engine.setData] array 'data' is null");
                }
                dataProvider.setOriginalRowSource(new ArrayRowSource(new Object[0][], dataProvider));
            }
            // The working row source starts out as the original one.
            dataProvider.setRowSource(dataProvider.getOriginalRowSource());
        }
    }

    /**
     * Added for .NET support
     * 
     * @param data
     */
    private void convertDataFromDotNet(Object[][] data)
    {
        if (isDebug())
        {
            debug("[Engine.setData] converting data from .NET to Java...");
        }

        Class dotNetUtilsClass;
        try
        {
            // The converter is looked up by reflection. If the class is missing, no conversion is
            // done and the data is used unchanged.
            dotNetUtilsClass = Class.forName("sun.jdbc.odbc.JdbcOdbcUtils");
        }
        catch (ClassNotFoundException e)
        {
            // if the class does not exist no conversion is done
            return;
        }
        try
        {
            final Method convertMethod = dotNetUtilsClass.getMethod("convertNet2Java", Object.class);
            for (int row = 0; row < data.length; row++)
            {
                Object[] values = data[row];
                for (int col = 0; col < values.length; col++)
                {
                    Object original = values[col];
                    try
                    {
                        // The method is static, so null is passed as the target. A value that
                        // fails to convert keeps its original form.
                        Object converted = convertMethod.invoke(null, original);
                        values[col] = converted;
                    }
                    catch (Exception e)
                    {
                        printStackTrace(e);
                    }
                }
            }
        }
        catch (Exception e)
        {
            printStackTrace(e);
        }
    }

    /**
     * Set data to empty.
     * 
     * @throws ReportException if report is missing
     */
    private void setEmptyData() throws ReportException
    {
        warning("[Engine.setData] ReportID: " + renderer.id + ". Array of columns is null.");
        // Columns are listed as all database fields followed by all SQL expression fields, and no
        // rows are given.
        int sqlCount = renderer.sqlFields == null ? 0 : renderer.sqlFields.length;
        int len = renderer.getDbFields().size() + sqlCount;
        String[] flds = new String[len];
        int k = 0;
        for (int i = 0; i < renderer.getDbFields().size(); i++)
        {
            flds[k++] = renderer.getDbFields().elementAt(i).getName();
        }
        for (int i = 0; i < sqlCount; i++)
        {
            flds[k++] = renderer.sqlFields[i].getName();
        }
        setData(flds, (Object[][]) null);
    }

    /* Methods that handles the database */

    /**
     * Sets the connection of the first data source.
     * 
     * @param con the database connection
     * @throws ReportException if no report run
     */
    public void setConnection(Connection con) throws ReportException
    {
        checkReportIsFinish();
        // Only the first data source of this report gets the connection.
        setConnection(con, renderer.getDbTables().getDatasource(0));
    }

    boolean closeUserConnection = true;

    /**
     * Sets whether a user connection is closed when the engine finishes. Default is true.
     * 
     * @param c the new value
     */
    public void setConnectionCloseOnFinishing(boolean c)
    {
        closeUserConnection = c;
    }

    /**
     * Sets the connection of the given data source.
     * 
     * @param con the database connection
     * @throws ReportException If the report string is not set
     */
    void setConnection(Connection con, Datasource ds) throws ReportException
    {
        info("set connection " + con);
        // check if the report is set
        checkReport();

        // set the connection
        if (con != null)
        {
            try
            {
                Database.printMetaInfo(con.getMetaData(), false, true);
            }
            catch (SQLException e)
            {
                throw ReportExceptionFactory.createReportExceptionWithCause(e);
            }

            ds.setConnection(con);
        }
        // set the catalog to null so that the original connection will not change
        ds.setCatalog(null);
        ds.setIsCatalogChange(false);
    }

    /**
     * Stop report generation after the given page.
     * 
     * @param page the page after which the generation stops, values below 1 stop as soon as possible
     */
    @Override
    public void stopAfterPage(int page)
    {
        // The renderer is read into a local once, because finish may set the field to null at any
        // time.
        RendererBase r = renderer;
        if (r != null)
        {
            if (page <= 0)
            {
                // 0 means stop as soon as possible. Negative values are clamped to 0, so -1 is
                // never set here.
                page = 0; // stop asap
            }
            r.stopEngineAt = page;
        }
    }

    /**
     * Stop report generation with default message. Closes open connections.
     */
    public void stop()
    {
        stop("API call Engine.stop()");
    }

    /**
     * Stop report generation with message. Closes open connections.
     * 
     * @param reason Message will be added to the exception that is thrown when engine was stopped.
     */
    @Override
    public void stop(String reason)
    {
        try
        {
            RendererBase r = renderer;
            PagesList p = pages;
            if (r != null)
            {
                // The stop is recorded as a failure only when no page exists yet. Pages already
                // rendered stay readable.
                if (p == null || p.getPageCount() <= 0)
                {
                    if (r.threadException == null)
                    {
                        Object[] parms = {reason};
                        r.threadException = ReportExceptionFactory.createReportException(ErrorCode.stopped, parms);
                    }
                }
                r.finishGroupTree(true);
            }
            if (p != null)
            {
                p.stop();
            }
            if (r != null)
            {
                if (isDebug())
                {
                    if (reason == null || reason.trim().length() == 0)
                    {
                        debug(new Throwable("stop engine " + this));
                    }
                    else
                    {
                        debug("stop engine " + this + " because: " + reason);
                    }
                }
                // -1 is the stop request used by stop, unlike the 0 from stopAfterPage. Each
                // subreport also gets its running statement canceled.
                r.stopEngineAt = -1;
                cancelStatement(r);
                ArrayList<RendererBase> rs = r.subReports;
                if (rs != null)
                {
                    for (int i = 0; i < rs.size(); i++)
                    {
                        RendererBase s = rs.get(i);
                        s.stopEngineAt = -1;
                        cancelStatement(s);
                    }
                }
            }
        }
        catch (Throwable t)
        {
            if (isDebug())
            {
                debug(t);
            }
        }
    }

    /**
     * Check if the maximum cached pages is reached. For example no more pages will be generated.
     * 
     * @return true - limit of pages is reached
     */
    public boolean isPageLimitExceeded()
    {
        return pages != null && pages.isPageLimitExceeded();
    }

    /**
     * Stop all running report generations in this JVM.
     */
    public static void stopAll()
    {
        // The key set is copied while holding the synchronized map's lock.
        List<Engine> all;
        synchronized (engineList)
        {
            all = new ArrayList<Engine>((Set<Engine>) engineList.keySet());
        }
        for (Engine engine : all)
        {
            if (engine != null)
            {
                engine.stop("API call Engine.stopAll()");
            }
        }
    }

    private static void cancelStatement(RendererBase r)
    {
        Statement sta = r.st;
        if (sta != null)
        {
            if (isDebug())
            {
                debug("cancel " + sta.toString());
            }
            // cancel and close are tried separately, so a driver that cannot cancel still has the
            // statement closed.
            try
            {
                sta.cancel();
            }
            catch (Throwable t)
            {
                if (isDebug())
                {
                    debug(t);
                }
            }
            try
            {
                sta.close();
            }
            catch (Throwable t)
            {
                if (isDebug())
                {
                    debug(t);
                }
            }
        }
    }

    /* Database methods */

    /**
     * Sets the data source to be a ResultSet.
     * 
     * @param rs the server ResultSet
     * @throws NullPointerException Occurs <br>
     *             <ul>
     *             <li>when rs.getMetaData returns null
     *             <li>when a field was added to report but not found in rs.
     *             </ul>
     * @throws SQLException if needed
     * @throws ReportException if no report run
     */
    public void setData(ResultSet rs) throws NullPointerException, SQLException, ReportException
    {
        checkReport();
        info("[Engine.setData] with ResultSet for report id: " + renderer.id);

        // handle empty data
        if (rs == null)
        {
            warning("[Engine.setData] The ResultSet that was specified with setData is null.");
            setEmptyData();
            return;
        }

        Database db = renderer.getDbTables().getDatasource(0).getDatabase(false);
        // A subreport whose database does not deliver data per instance reads the full result set
        // and filters it for each instance.
        boolean subreportExecFilter = !renderer.isMain() && !db.getReportDataPerInstance();
        renderer.getDataProvider().setFilterLater(subreportExecFilter);
        if (subreportExecFilter)
        {
            renderer.getDbTables().setWhereExecutedOnDB(true);
            if (isDebug())
            {
                debug("We will filter the result-set multiple times.  Please note that this "
                        + "may be inefficient; please consider overriding the database callback "
                        + "getReportDataPerInstance() to return true");
            }
        }
        db.readSetResultSet(rs, renderer);
    }

    private DatabaseSetData findDatabaseSetData(String table) throws ReportException
    {
        DatabaseTables tabs = renderer.getDbTables();
        for (int i = 0, l = tabs.getDatasourceCount(); i < l; i++)
        {
            Datasource ds = tabs.getDatasource(i);
            TableSource t = ds.getTableSourceIfExist(table);
            if (t != null)
            {
                Database db = ds.getDatabase();
                // The first data source holding the table has its database replaced by a
                // DatabaseSetData, so the table can be fed directly.
                if (!(db instanceof DatabaseSetData))
                { // create new DatabaseSetData
                    db = new DatabaseSetData();
                    ds.setDatabase(db);
                }
                return (DatabaseSetData) db;
            }
        }
        // This throws the usual "table not found" exception for an unknown table. The null after
        // it is reached only if no exception is thrown.
        tabs.getDatasource(0).getTableSource(table);// to generate the exception
        return null;
    }

    /**
     * Sets the table source to be a ResultSet table.
     * 
     * @param table the table name
     * @param rs the ResultSet for the table
     * @throws ReportException if table not found, not viewable or report is omitted
     */
    public void setData(String table, ResultSet rs) throws ReportException
    {
        findDatabaseSetData(table).setData(table, rs);
    }

    /**
     * Sets the table source to be an array table.
     * 
     * @param table the table name
     * @param columnName Field names -- these names must be found under the "Fields" tree of the Field Browser
     * @param data the server data
     * @throws ReportException error occurred. The given data array is corrupted.
     */
    public void setData(String table, String[] columnName, Object[][] data) throws ReportException
    {
        findDatabaseSetData(table).setData(table, columnName, data);
    }

    /**
     * Change the stream to print messages in plain text. See also setLogLevel
     * 
     * @param s the new value
     */
    public static void setLogStream(PrintStream s)
    {
        BaseUtils.setLogStream(s);
        // The JDBC driver log stream is redirected only when driver logging is enabled.
        if (Utils.getBooleanProperty(ConfigKey.LOG_DRIVER.getKey(),
                Boolean.parseBoolean(ConfigKey.LOG_DRIVER.getDefault())))
        {
            DriverManager.setLogStream(s);
        }
        if (BaseUtils.getLogStream() != s)
        {
            BaseUtils.setLogStream(s);
        }
    }

    // --- Loglevel ---
    /**
     * Status constant for {@link #setLogLevel(int)}. Default value is {@value}.
     */
    public static int LOG_STATUS = 0;

    /**
     * Status constant for {@link #setLogLevel(int)}. Default value is {@value}.
     */
    public static int LOG_ERROR = 1;

    /**
     * Status constant for {@link #setLogLevel(int)}. Default value is {@value}.
     */
    public static int LOG_WARN = 2;

    /**
     * Status constant for {@link #setLogLevel(int)}. Default value is {@value}. This status contains important
     * informations such as the FormulaEngine ID.
     */
    public static int LOG_INFO = 3;

    /**
     * Status constant for {@link #setLogLevel(int)}. Default value is {@value}. This status contains all informations
     * available.
     */
    public static int LOG_DEBUG = 4;
    int errorCount;
    int warnCount;

    /**
     * Global define the log system (consol) logging level.
     * 
     * @param logLevel one of the Engine.LOG_ constants
     */
    public static void setLogLevel(int logLevel)
    {
        BaseUtils.setLogLevel(logLevel);
    }

    /**
     * PrintStream where information about loading, processing and viewing is written.
     * 
     * @return PrintStream of log system
     */
    public static PrintStream getLogStream()
    {
        return BaseUtils.getLogStream();
    }

    /**
     * Log level of logging messages.
     * 
     * @return log level
     */
    public static int getLogLevel()
    {
        return BaseUtils.getLogLevel();
    }

    /* Formulas */
    /**
     * Set the global formula (group selection formula). To remove a formula set the syntax "" to the formula.
     * 
     * @param gf the new global formula
     * @throws ReportException if no report run
     */
    public void setGF(String gf) throws ReportException
    {
        checkReport();
        info("Set GF: " + gf);
        // Old references are released before the formula is replaced, so dependencies are not
        // counted twice.
        if (renderer.getGroupSelection() != null)
        {
            renderer.getGroupSelection().resetReferences();
        }
        renderer.setGroupSelection(new FormulaField(renderer));
        renderer.getGroupSelection().formulaType = 2;
        renderer.getGroupSelection().setFormula(gf);
        if (renderer.getGroupSelection() != null)
        {
            renderer.getGroupSelection().setReferences();
        }
    }

    /**
     * Get the more global formula.
     * 
     * @return the more global formula
     * @throws ReportException if no report run
     * @see #getGFField()
     */
    public String getGF() throws ReportException
    {
        checkReport();
        return renderer.getGroupSelection() == null ? null : renderer.getGroupSelection().getFormula();
    }

    /**
     * Get the more global formula field.
     * 
     * @return formula field
     * @throws ReportException if no report run
     * @see #getGF()
     */
    public FormulaField getGFField() throws ReportException
    {
        checkReport();
        return renderer.getGroupSelection();
    }

    /**
     * Set the record selection formula. To remove a formula set the syntax "" to the formula.
     * 
     * @param sf the new record selection formula
     * @throws ReportException if no report run
     */
    public void setSF(String sf) throws ReportException
    {
        checkReport();
        info("Set SF: " + sf);
        if (renderer.getRecordSelectionFormula() != null)
        {
            renderer.getRecordSelectionFormula().resetReferences();
        }
        renderer.setRecordSelectionFormula(new FormulaField(renderer));
        renderer.getRecordSelectionFormula().formulaType = 1;
        renderer.getRecordSelectionFormula().setFormula(sf);
        renderer.getRecordSelectionFormula().name = "Record_Selection";
    }

    /**
     * Get the global record selection formula.
     * 
     * @return record selection formula
     * @throws ReportException if no report run
     */
    public String getSF() throws ReportException
    {
        checkReport();
        return renderer.getRecordSelectionFormula() == null ? null : renderer.getRecordSelectionFormula().getFormula();
    }

    /**
     * Get the global record selection formula field.
     * 
     * @return record selection formula field
     * @throws ReportException if no report run
     */
    public FormulaField getSFField() throws ReportException
    {
        checkReport();
        return renderer.getRecordSelectionFormula();
    }

    /**
     * Sets the prompt with the given index to the given value.
     * 
     * @param prompt the prompt value as string
     * @param promptName the index of the prompt; the prompts of the subreports follow those of the main report
     * @throws ReportException if no report run
     */
    @Override
    public void setPrompt(String prompt, int promptName) throws ReportException
    {
        checkReport();
        info("Set Prompt[" + promptName + "]: " + prompt);
        // A negative index is ignored with only an info message, as is an index past the last
        // prompt.
        if (promptName < 0)
        {
            info("Prompt Index out of range");
            return;
        }
        RendererBase r = renderer;
        int offset = 0;
        // The index runs across the main report's prompts and then each subreport's prompts in
        // turn. For example, with 3 main prompts and 2 in the first subreport, index 4 means
        // prompt 1 of the first subreport.
        while (promptName >= r.getPrompts().length && renderer.subReports != null)
        {
            promptName -= r.getPrompts().length;
            r = null;
            if (renderer.subReports.size() <= offset)
            {
                break;
            }
            r = renderer.subReports.get(offset++);
        }
        if (r == null || promptName >= r.getPrompts().length)
        {
            info("Prompt Index out of range");
        }
        else
        {
            PromptField sef = r.getPrompts()[promptName];
            if (sef == null)
            {
                throw new IllegalStateException("No PromptField for " + prompt + " at r.prompts[" + promptName + "]");
            }
            setPrompt(sef, prompt);
        }
    }

    /**
     * Sets the prompt field with the given name to a new value.
     * 
     * @param promptName the name of the prompt field; nothing is done for null
     * @param prompt The prompt value as string (may be null)
     * @throws ReportException if no report run
     */
    @Override
    public void setPrompt(String promptName, String prompt) throws ReportException
    {
        checkReport();
        RendererBase r = renderer;
        if (promptName == null)
        {
            return;
        }
        info("Set Prompt[" + promptName + "]: " + prompt);
        PromptField sef = r.getPromptByName(promptName);
        if (sef != null)
        {
            setPrompt(sef, prompt);
        }
        else
        {
            warning("prompt could not be found!");
        }
    }

    /**
     * Sets the value of the given prompt field from its string form.
     * 
     * @param sef The prompt field
     * @param val value
     * @throws ReportException if no report run
     */
    void setPrompt(PromptField sef, String val) throws ReportException
    {
        /*
         * A prompt that allows multiple values and is no formula is handled as a list of values.
         */
        if (val == null)
        {
            val = "";
        }
        // Values starting with "FORMULA:", values of single-value prompts and empty values lose
        // one pair of matching outer quotes. For example, "'abc'" becomes "abc".
        String trimmed = val.trim();
        if ((trimmed.toUpperCase().startsWith("FORMULA:")) || sef.allowMultipleValues == false || trimmed.length() <= 0)
        { // remove quotation marks
            if (trimmed.length() > 1 && ((trimmed.charAt(0) == '\"' && trimmed.charAt(trimmed.length() - 1) == '\"')
                    || (trimmed.charAt(0) == '\'' && trimmed.charAt(trimmed.length() - 1) == '\'')))
            {
                val = trimmed.substring(1, trimmed.length() - 1);
            }
        }
        else
        {
            // a value in list brackets is already set as multiple values
            if (!(trimmed.charAt(0) == '[' && trimmed.charAt(trimmed.length() - 1) == ']'))
            { // add quotation marks
                if (sef.valueType == 11)
                {
                    if (trimmed.charAt(0) != '\"' && trimmed.charAt(0) != '\'')
                    {
                        trimmed = '\"' + trimmed + '\"';
                    }
                }
                // prompt values are evaluated later as a formula
                // add list brackets and keep any quotation marks
                // do not add quotation marks for prompts with type different than String
                val = '[' + trimmed + ']';
            }
        }
        try
        {
            int pvt = sef.valueType;
            Object[] value = null;
            int vf = 0;
            // The "FORMULA:" prefix is 8 characters and is removed before the value is parsed.
            if (val.toUpperCase().startsWith("FORMULA:"))
            {
                vf = 1;
                val = val.substring(8);
            }

            Object prompt;
            // 14 is binary and is decoded from Base64. A single-value string with no formula
            // prefix is taken as it is. Everything else is parsed as a prompt formula.
            if (pvt == 14)
            { // binary
                prompt = Base64.decode(val);
            }
            else if (pvt == 11 && !sef.allowMultipleValues && vf == 0)
            { // string
                prompt = val;
            }
            else
            {
                /*
                 * Parse prompt value for formulas
                 */
                IFormulaEngine formulaEngine = renderer.getFormula().createFormulaRunnerRaw(val, false, 0, 0, null,
                        null);
                formulaEngine.setParserProfile("ProfilePrompt");
                try
                {
                    formulaEngine.parse();
                    prompt = formulaEngine.eval();
                }
                catch (FormulaException e)
                {
                    printStackTrace(e);
                    throw ReportExceptionFactory.createReportException(ErrorCode.InvalidPromptValue, val, sef.getName());
                }
            }
            // A parsed formula result is kept as the AST so it can be evaluated again later. Any
            // other value clears the AST.
            sef.setFormulaAst(prompt instanceof Evaluable ? (Evaluable) prompt : null);
            sef.value = prompt;
            if (sef.getValue() != null)
            {
                // check type of prompt
                // a java.sql.Date for a datetime prompt is converted to a Timestamp
                if (sef.allowMultipleValues)
                {
                    // A multi-value prompt always ends up holding an Object[], even for a single
                    // value.
                    if (!(sef.getValue() instanceof Object[]))
                    {
                        value = new Object[1];
                        value[0] = sef.getValue();
                        sef.value = value;
                    }
                    for (int i = 0; i < ((Object[]) sef.getValue()).length; i++)
                    {
                        Object v = ((Object[]) sef.getValue())[i];
                        // type is DATETIME
                        if (pvt == 15)
                        {
                            // For datetime (15), a java.sql.Date is widened to a Timestamp with
                            // the same millisecond value.
                            if (v instanceof java.sql.Date)
                            {
                                v = new Timestamp(((java.sql.Date) v).getTime());
                                ((Object[]) sef.getValue())[i] = v;
                            }
                        }
                        // type is STRING
                        if (pvt == 11)
                        {
                            v = String.valueOf(v);
                        }
                        PromptField.checkPromptDataType(v, pvt, sef.name, sef.getValueTypeString());
                    }
                }
                else
                {
                    // type is DATETIME
                    if (pvt == 15)
                    {
                        if (sef.getValue() instanceof java.sql.Date)
                        {
                            sef.value = new Timestamp(((java.sql.Date) sef.getValue()).getTime());
                        }
                    }
                    // type is STRING
                    if (pvt == 11)
                    {
                        sef.value = String.valueOf(sef.getValue());
                    }
                    PromptField.checkPromptDataType(sef.getValue(), pvt, sef.name, sef.getValueTypeString());
                }
            }
            sef.valueSet = true;
        }
        catch (Throwable e)
        {
            // On any failure the prompt goes back to unset, so a half-applied value is never kept.
            if (sef != null)
            {
                sef.value = null;
                sef.valueSet = false;
            }
            throw ReportExceptionFactory.createReportExceptionWithCause(e);
        }
    }

    /**
     * Set all prompts to given prompts.
     * 
     * @param promptValues Vector of Strings. Strings are in RDC value format unless the prompt is multi value then the
     *            string is c&p in the prompt dialog.
     * @throws ReportException if no report run
     */
    public void setPrompts(Vector promptValues) throws ReportException
    {
        checkReport();
        info("Set Prompts: " + promptValues);
        if (renderer.getPrompts() == null)
        {
            renderer.setPrompts(new PromptField[0]);
        }
        for (int i = 0; i < renderer.getPrompts().length; i++)
        {
            // Only main report prompts are set. Extra values are ignored, and prompts without a
            // value keep their old value.
            if (promptValues.size() > i)
            {
                setPrompt(renderer.getPrompts()[i], (String) promptValues.elementAt(i));
            }
        }
    }

    /**
     * Gets a specific prompt value.
     * 
     * @param promptNumber Prompt index (starting at 0)
     * @return String prompt value
     * @throws ReportException if no report run
     */
    public Object getPrompt(int promptNumber) throws ReportException
    {
        checkReport();
        if (renderer.getPrompts() == null || renderer.getPrompts().length <= promptNumber || promptNumber < 0)
        {
            throw new IndexOutOfBoundsException();
        }
        return renderer.getPrompts()[promptNumber].getValue();
    }

    /**
     * Get the named PromptField.
     * 
     * @param name name
     * @return named PromptField, or null if no such object exists
     * @throws ReportException if no report run
     */
    @Override
    public PromptField getPromptField(String name) throws ReportException
    {
        checkReport();
        return renderer.getPromptByName(name);
    }

    /**
     * Get the prompts values.
     * 
     * @return Vector of the prompt values
     * @throws ReportException if no report run
     */
    public Vector getPrompts() throws ReportException
    {
        checkReport();
        if (renderer.getPrompts() == null)
        {
            return new Vector();
        }
        Vector prompts = new Vector();
        for (int i = 0; i < renderer.getPrompts().length; i++)
        {
            prompts.addElement(renderer.getPrompts()[i].getValue());
        }

        return prompts;
    }

    /**
     * Set a store procedure prompt.
     * 
     * @param value new value as string (RDC format)
     * @param sprocnr nrs starts with zero
     * @throws ReportException if report not exist
     */
    @Override
    public void setSproc(String value, int sprocnr) throws ReportException
    {
        checkReport();
        try
        {
            info("Set Sproc " + sprocnr + ':' + value);
            if (sprocnr < 0)
            {
                info("Sproc Index out of range");
                return;
            }
            // The raw value is also stored by position for drivers that need it. The list is grown
            // so that the given index exists.
            if (renderer.getDbTables().getSpParameterForBuggyJDBCDriver() == null)
            {
                renderer.getDbTables().setSpParameterForBuggyJDBCDriver(new StringList());
            }
            if (renderer.getDbTables().getSpParameterForBuggyJDBCDriver().size() <= sprocnr)
            {
                renderer.getDbTables().getSpParameterForBuggyJDBCDriver().setSize(sprocnr + 1);
            }
            // for buggy JDBC drivers
            renderer.getDbTables().getSpParameterForBuggyJDBCDriver().setElementAt(value, sprocnr);
            RendererBase r = renderer;
            int snr = 0;
            int i;
            // The count runs only over prompts with a stored procedure name, first in the main
            // report and then in each subreport. For example, sprocnr 2 is the third such prompt
            // overall.
            for (i = 0; i < r.getPrompts().length; i++)
            {
                if (r.getPrompts()[i].sprocName != null)
                {
                    if (snr == sprocnr)
                    {
                        setPrompt(r.getPrompts()[i], value);

                        return;
                    }
                    snr++;
                }
            }
            for (i = 0; renderer.subReports != null && i < renderer.subReports.size(); i++)
            {
                r = renderer.subReports.get(i);
                for (int j = 0; j < r.getPrompts().length; j++)
                {
                    if (r.getPrompts()[j].sprocName != null)
                    {
                        if (snr == sprocnr)
                        {
                            setPrompt(r.getPrompts()[j], value);

                            return;
                        }
                        snr++;
                    }
                }
            }
            info("Sproc Index out of range");
        }
        catch (Throwable t)
        {
            throw ReportExceptionFactory.createReportExceptionWithCause(t);
        }
    }

    /**
     * Sets stored procedure prompts.
     * 
     * @param sprocValues Vector of Strings, in RDC format
     * @throws ReportException if no report run
     * @deprecated use set({@link #setSproc(String, int)}
     */
    @Deprecated
    public void setSprocs(Vector sprocValues) throws ReportException
    {
        checkReport();
        for (int i = 0; i < sprocValues.size(); i++)
        {
            setSproc(String.valueOf(sprocValues.elementAt(i)), i);
        }
    }

    /**
     * @param sprocnr 0 based sproc number. Sproc number must be required as you need different names for different
     *            input parameter, even if there are using as one formula at the end.
     * @return retrieve the current stored procedure defined with the prompt
     * @throws ReportException if report not exist or report does not use stored procedure or has no input parameter
     *             defined
     * @throws ArrayIndexOutOfBoundsException if sprocnr is bigger than the number of defined input parameters
     * @deprecated instead use getPrompts()
     */
    @Deprecated
    public String getSproc(int sprocnr) throws ReportException

    {
        // Negative numbers are rejected before the report state is checked.
        if (sprocnr < 0)
        {
            throw new ArrayIndexOutOfBoundsException(sprocnr);
        }
        checkReport();
        Datasource ds = renderer.getDbTables().getDatasource(0);
        if (ds.getTableSourceCount() == 0)
        {
            return null;
        }
        TableSource ts = ds.getTableSource(0);
        // jdbc driver nust set input or in out parameter
        String[] param = ts.getDefinedInputParameter();
        if (param == null)
        {
            throw new ArrayIndexOutOfBoundsException(
                    "there are nor input parameters defined for TablesSource " + ts.getAlias());
        }
        if (param.length <= sprocnr)
        {
            throw new ArrayIndexOutOfBoundsException(
                    "Set index=" + sprocnr + ". TableSource " + ts.getAlias() + " has only " + param.length + " input parameter");
        }
        // search for the prompt name
        for (int i = 0; i < renderer.getPrompts().length; i++)
        {
            // Only the first table source of the first data source is searched, matched by the
            // input parameter name.
            if (param[sprocnr].equals(renderer.getPrompts()[i].sprocName))
            {
                Object o = renderer.getPrompts()[i].value;
                return o.toString();
            }
        }
        throw new ReportException("sproc index matches the input parameter " + param[sprocnr] + ". But there is no "
                + "PromptField referencing on it.", 1111);
    }

    /**
     * @return return the currently set sprocs with the appropriate position as used in setSproc
     * @throws ReportException if report not exist or report does not use stored procedure or has no input parameter
     *             defined at the Datasource
     * @deprecated instead use getPrompts()
     */
    @Deprecated
    public Vector getSprocs() throws ReportException
    {
        checkReport();
        Datasource ds = renderer.getDbTables().getDatasource(0);
        if (ds.getTableSourceCount() == 0)
        {
            return new Vector();
        }
        TableSource ts = ds.getTableSource(0);
        // jdbc driver nust set input or in out parameter
        if (ts.getDefinedInputParameter() == null)
        {
            return new Vector();
        }
        String[] param = ts.getDefinedInputParameter();
        Vector results = new Vector();
        for (int j = 0; j < param.length; j++)
        {
            boolean found = false;
            for (int i = 0; i < renderer.getPrompts().length; i++)
            {
                if (renderer.getPrompts()[i].equals(param[j]))
                {
                    Object o = renderer.getPrompts()[i].value;
                    results.add(o);
                    found = true;

                    break;
                }
            }
            if (!found)
            {
                // A null placeholder keeps each result at the same position as its parameter.
                results.add(null); // could not be found. But maybe the prompt was
                // not used, so we don't throw an exception here
            }
        }

        return results;
    }

    /**
     * Set SQL String to an existing report. Report should already be loaded into the engine before calling this method.
     * <br>
     * The SQL String is saved in the top level where it can be edited using the QueryBrowser.
     * 
     * @param sql SQL statement as a String
     * @throws ReportException Occurrs under many conditions
     */
    public void setSql(String sql) throws ReportException
    {
        DatabaseTables tabs = getDatabaseTables();
        String alias = findUniqueAlias();
        tabs.setSQL(sql, alias, tabs.getDatasource(0), true);
    }

    /**
     * Set SQL String to an existing report. Report should already be loaded into the engine before calling this method.
     * <br>
     * With this method the sql string is set to the top level and no retrieving of all fields, stores procedures
     * involved with the sql.
     * 
     * @param sql SEL statement as a String
     * @throws ReportException Occurs under many conditions
     */
    public void setSqlIgnoreMetaData(String sql) throws ReportException
    {
        DatabaseTables tabs = getDatabaseTables();
        String alias = findUniqueAlias();
        tabs.setSQL(sql, alias, tabs.getDatasource(0), false);
    }

    /**
     * Returns "Query", or if that alias exists (compared case-insensitively), "Query_1", "Query_2"
     * and so on. Aliases of all data sources are collected again in each round.
     */
    private String findUniqueAlias() throws ReportException
    {
        String mainAlias = "Query";
        String alias = mainAlias;
        DatabaseTables tabs;
        Datasource ds;
        int countID = 1;
        boolean isNewAlias;

        tabs = getDatabaseTables();
        if (tabs != null)
        {
            isNewAlias = true;
            while (isNewAlias)
            {
                //////////// generate alias /////
                StringList aliassList = new StringList();
                for (int j = 0, l = tabs.getDatasourceCount(); j < l; j++)
                {
                    ds = tabs.getDatasource(j);
                    for (int k = 0, u = ds.getTableSourceCount(); k < u; k++)
                    {
                        aliassList.addElement(ds.getTableSource(k).getAlias());
                    }
                }

                if (aliassList.containsIgnoreCase(alias))
                {
                    alias = mainAlias + "_" + countID++;
                }
                else
                {
                    isNewAlias = false;
                }
            }
        }

        return alias;
    }

    /**
     * Set SQL String to an existing report. Report should already be loaded into the engine before calling this method.
     * <br>
     * The SQL string is set with the alias "Query".
     * 
     * @param sql SEL statement as a String
     * @param setSpInputParams (not use)
     * @throws ReportException Occurs under many conditions
     */
    public void setSql(String sql, boolean setSpInputParams) throws ReportException
    {
        DatabaseTables tabs = getDatabaseTables();
        // Uses the fixed alias "Query" without checking for duplicates, unlike setSql(String).
        String alias = "Query";
        tabs.setSQL(sql, alias, tabs.getDatasource(0), true);
    }

    /**
     * Return the default SQL for the current report.
     * 
     * @return String returns the SQL statement, or an empty string ("")
     * @throws ReportException if report not set
     * @deprecated use {@link #getDefaultSqlOfAllStatements(boolean)} instead
     */
    @Deprecated
    public String getDefaultSql() throws ReportException
    {
        DatabaseTables tabs = getDatabaseTables();
        // it is only neccessary to return the first datasource
        return tabs.getDefaultSql(false, tabs.getDatasource(0));
    }

    /**
     * Get all SQL statements where GUIs can set a query at the start.
     * <p>
     * Statements for generation are in the following order:
     * <ul>
     * <li>statements defined in the report
     * <li>statements that are reconstructed for every data source
     * </ul>
     * 
     * @param fullSQLStatement in true every Statement will be send and formatted as like as ClearReports for Java would
     *            send it
     * @return String returns the SQL statement, or an empty string ("")
     * @throws ReportException if report not set
     */
    public String[] getDefaultSqlOfAllStatements(boolean fullSQLStatement) throws ReportException
    {
        this.checkReportIsFinish();
        DatabaseTables dbtables = this.getDatabaseTables();

        String[] sql = null;
        try
        {
            // try to get already defined
            sql = dbtables.getSQLStatements();
        }
        catch (ReportException e)
        {
            // A failure to read the existing statements is only logged, and statements are then
            // generated instead.
            error("Connection refused.");
            error(e);
        }

        // if driver throws no exception and no sql is defined
        if (sql != null && sql.length > 0)
        {
            return sql;
        }

        // generate new statement
        StringList stmtList = new StringList();
        for (int i = 0; i < dbtables.getDatasourceCount(); i++)
        {
            stmtList.addElement(dbtables.getDefaultSql(fullSQLStatement, dbtables.getDatasource(i)));
        }
        return stmtList.toArray();
    }

    /**
     * Set the user.
     * 
     * @param user User name in RDC format.
     * @throws ReportException if no report run
     */
    public void setUser(String user) throws ReportException
    {
        checkReport();
        info("Set User: " + user);
        renderer.getDbTables().getDatasource(0).setUsername(user);
        if (renderer.subReports != null)
        {
            for (int i = 0; i < renderer.subReports.size(); i++)
            {
                RendererBase r = renderer.subReports.get(i);
                r.getDbTables().getDatasource(0).setUsername(user);
            }
        }
    }

    /**
     * Set the user's password.
     * <p>
     * Never change the password on a user connection.
     * </p>
     * <p>
     * Null allowed
     * </p>
     * 
     * @param password Password in RDC format.
     * @throws ReportException if no report run
     */
    public void setPassword(String password) throws ReportException
    {
        checkReport();
        info("Set Password: ****");
        renderer.getDbTables().getDatasource(0).setPassword(password);
        if (renderer.subReports != null)
        {
            for (int i = renderer.subReports.size(), j = 0; j < i; j++)
            {
                RendererBase r = renderer.subReports.get(j);
                r.getDbTables().getDatasource(0).setPassword(password);
            }
        }
    }

    public void setErrorMsg(String s)
    {
        errorMsg = s;
    }

    public String getErrorMsg()
    {
        return errorMsg;
    }

    /* Misc Methods */
    /**
     * Get the main fields.
     * 
     * @return Fields (Parent-level fields)
     * @throws ReportException if no report run
     */
    public Fields getFields() throws ReportException
    {
        checkReport();
        return renderer.getFields();
    }

    /**
     * Get a subreport.
     * 
     * @param index the subreport to access.
     * @return the {@link Engine} for subreport.
     * @throws ReportException if no report run
     */
    public Engine getSubReport(int index) throws ReportException
    {
        checkReport();

        return renderer.getSubReport(index).getEngine();
    }

    /**
     * Returns the subreport element for the subreport.
     * 
     * @return The subreport in the parent engine of this subreport. null for top parent or no subreport element was
     *         found.
     * @throws ReportException if no report run
     */
    public Subreport getSubReportElement() throws ReportException
    {
        if (getParent() == null)
        {
            return null;
        }
        ArrayList sections = this.getParent().renderer.getSections();
        for (int i = 0; i < sections.size(); i++)
        {
            Section s = (Section) sections.get(i);
            for (int j = 0; j < s.getElementList().size(); j++)
            {
                if (s.getElementList().elementAt(j) instanceof Subreport)
                {
                    Subreport sub = (Subreport) s.getElementList().elementAt(j);
                    if (sub.rptId == renderer.id)
                    {
                        return sub;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get the subreport count.
     * 
     * @return subreport count
     * @throws ReportException if no report run
     */
    public int getSubReportCount() throws ReportException
    {
        checkReport();
        return renderer.getSubReportCount();
    }

    /**
     * Set the datasource configuration to use (instead of DLL).
     * 
     * @param name name of configuration
     * @throws ReportException if no report run
     */
    public void setDataSourceConfigurationName(String name) throws ReportException
    {
        checkReport();
        info("Set DataSourceConfigurationName:" + name);
        if (name == null)
        {
            // An empty name means no configuration.
            name = ""; // none configured
        }
        renderer.getDbTables().getDatasource(0).setDataSourceConfigurationName(name);
        if (renderer.subReports != null)
        {
            for (int i = 0; i < renderer.subReports.size(); i++)
            {
                RendererBase r = renderer.subReports.get(i);
                r.getDbTables().getDatasource(0).setDataSourceConfigurationName(name);
            }
        }
    }

    /**
     * Get the major version.
     * 
     * @return major version
     */
    public static int getMajorVersion()
    {
        return 14;
    }

    /**
     * Get the minor version.
     * 
     * @return minor version
     */
    public static int getMinorVersion()
    {
        return 1;
    }

    /**
     * Get the combined version string.
     * 
     * @return version string
     */
    public static String getVersion()
    {
        return BaseUtils.getVersion();
    }

    /**
     * Get the engine's report file.
     * 
     * @return report URL
     * @throws ReportException if report file not exist or report not finish
     */
    public URL getReportFile() throws ReportException
    {
        this.checkReportIsFinish();
        return renderer.reportUrl;
    }

    /**
     * Get the summary info of the report.
     * 
     * @return summary info
     * @throws ReportException if no report run
     */
    public SummaryInfo getSummaryInfo() throws ReportException
    {
        checkReport();
        return renderer.getSummaryInfo();
    }

    /**
     * Getter for the Translations.
     * 
     * @return the {@link Translations}
     * @throws ReportException - Error occurred while parsing the report.
     */
    public Translations getTranslations() throws ReportException
    {
        checkReport();
        Translations translations = renderer.getTranslations();
        if (translations == null)
        {
            translations = TranslationsFactory.create();
            renderer.setTranslations(translations);
        }
        return translations;
    }

    /**
     * Get the report title.
     * 
     * @return report title
     * @throws ReportException if no report run
     */
    public String getReportTitle() throws ReportException
    {
        checkReport();
        return renderer.getSummaryInfo().getReportTitle();
    }

    /**
     * Sets report title.
     * 
     * @param title report title
     * @throws ReportException if no report run
     */

    public void setReportTitle(String title) throws ReportException
    {
        checkReport();
        renderer.getSummaryInfo().setReportTitle(title);
    }

    /**
     * Gets the query file URL
     * 
     * @return the URL to the query file.
     * @throws ReportException if report does not exist
     * @deprecated The method <code>{@link #getQueryFile()}</code> is no longer supported.
     */
    @Deprecated
    public String getQueryFile() throws ReportException
    {
        checkReport();
        // For a subreport, the file is looked up in the parent's table by this report's id.
        Engine mainReport = this.getParent();
        if (mainReport != null && mainReport.subQueryFiles != null)
        {
            return String.valueOf(mainReport.subQueryFiles.get(new Integer(renderer.id)));
        }
        if (subQueryFiles != null)
        {
            return String.valueOf(subQueryFiles.get(new Integer(renderer.id)));
        }
        return null;
    }

    /**
     * table for the sub queries files for setQueryFile, keyed by the report id. !!! NOT THREAD SAVE !!!
     */
    @Deprecated
    HashMap subQueryFiles = null;

    /**
     * Set the query URL file.
     * 
     * @param url report URL
     * @param id subreport index
     * @throws ReportException if existing report is not finished
     * @deprecated urls are not used any longer, so there is no way to update them.
     */
    @Deprecated
    public void setQueryFile(URL url, int id) throws ReportException
    {
        checkReportIsFinish();
        if (subQueryFiles == null)
        {
            subQueryFiles = new HashMap();
        }
        subQueryFiles.put(new Integer(id), url);
    }

    /**
     * Sets a query file for the current report id.
     * 
     * @param file the query file
     * @throws ReportException if existing report is not finished
     * @deprecated urls are not used any longer, so there is no way to update them.
     */
    @Deprecated
    public void setQueryFile(URL file) throws ReportException
    {
        checkReportIsFinish();
        info("setQueryFile: " + file);
        if (subQueryFiles == null)
        {
            subQueryFiles = new HashMap();
        }
        subQueryFiles.put(new Integer(renderer.id), file);
    }

    long time;

    /**
     * Sets a timestamp for this engine.
     * 
     * @param timestamp the timestamp
     */
    public void setTime(long timestamp)
    {
        time = timestamp;
    }

    /**
     * Returns the timestamp set with {@link #setTime(long)}.
     * 
     * @return the timestamp
     */
    public long getTime()
    {
        return time;
    }

    /**
     * Returns the size in bytes of the cached pages, fonts and group tree.
     * 
     * @return the current cache size
     */
    public int getCacheSize()
    {
        if (pages == null)
        {
            return 0;
        }

        int size = 0;
        byte[] data;

        // Pages are numbered from 1 and fonts from 0.
        for (int i = 1; i <= pages.getPageCount(); i++)
        {
            data = pages.getPageData(i);
            if (data != null)
            {
                size += data.length;
            }
        }

        for (int i = 0; i < pages.getFontCount(); i++)
        {
            data = pages.getFontData(i);
            if (data != null)
            {
                size += data.length;
            }
        }

        data = pages.getGroupTree();
        if (data != null)
        {
            size += data.length;
        }

        return size;
    }

    /**
     * Sets the file of the report. A string that is no valid URL is handled as a file name.
     * 
     * @param report the report
     * @throws ReportException if the report can not be found or loaded
     */
    public void setReportFile(String report) throws ReportException
    {
        URL url;
        try
        {
            try
            {
                url = new URL(report);
            }
            catch (MalformedURLException mue)
            {
                // A colon at position 0 to 2, as in the drive letter of "C:\r.rpt", still counts
                // as a file name. A colon further in means a malformed URL and is reported as not
                // found.
                if (report.indexOf(':') > 2)
                {
                    throw mue;
                }
                url = IOFunctions.getFileURL(report);
            }
            setReportFile(url);
        }
        catch (MalformedURLException e)
        {
            Object[] parms = {report};
            ReportException rex = ReportExceptionFactory.createReportExceptionWithCause(e, ErrorCode.RptNotFound,
                    parms);
            threadException = rex;
            throw rex;
        }
    }

    /**
     * Changes the report URL without loading the report again.
     * 
     * @param reportUrl the new report URL
     * @throws ReportException if the engine is finished
     */
    public void relocateFile(URL reportUrl) throws ReportException
    {
        this.checkReportIsFinish();
        // Only the URL is replaced. The loaded report stays as it is.
        renderer.reportUrl = reportUrl;
    }

    /**
     * Sets Report URL. With this method an internal parsing of the report is done.
     * 
     * @param reportUrl the Report URL
     * @throws ReportException if url file is not found an report already exist
     */
    public void setReportFile(URL reportUrl) throws ReportException
    {
        checkReportIsFinish();

        try
        {
            info("setReportFile: " + reportUrl);
            // A report can be set only once per engine.
            if (renderer.reportUrl != null)
            {
                throw ReportExceptionFactory.createReportException(ErrorCode.RptAlreadySet);
            }

            renderer.reportUrl = reportUrl;

            /* Permissions Check */
            if ("repo".equals(reportUrl.getProtocol()))
            {
                PermissionChecker.checkReportLocation(WebUserInfoFactory.getSessionWebUserInfo(), reportUrl);
            }
            else
            {
                try
                {
                    PermissionChecker.checkReportLocation(WebUserInfoFactory.getSessionWebUserInfo(), reportUrl);
                }
                catch (ReportAccessDeniedException ex)
                {
                    PermissionChecker.checkExecuteRight(WebUserInfoFactory.getSessionWebUserInfo(), reportUrl);
                }
            }

            setErrorMsg(null);

            boolean fileIsDir = IOFunctions.isDirectory(reportUrl);

            // Directories are parsed from their files, so no buffer is read for them.
            byte[] buffer = fileIsDir ? null : IOFunctions.getFileBuffer(reportUrl);

            parseReport(reportUrl, buffer, fileIsDir);
        }
        catch (FileNotFoundException e)
        {
            Object o = reportUrl;
            if ("file".equals(reportUrl.getProtocol()))
            {
                o = IOFunctions.getFile(reportUrl);
            }

            ReportException rex = ReportExceptionFactory.createReportExceptionWithCause(e, ErrorCode.RptNotFound, o);
            threadException = rex;
            throw rex;
        }
        catch (Throwable t)
        {
            throw ReportExceptionFactory.createReportExceptionWithCause(t);
        }
        finally
        {
            // Runs even on failure. The renderer is still present here, because finish is not
            // called on this path.
            renderer.getStatistics().finishLoading();
            debugMemory("afterSetReportFile");
        }
    }

    void parseReport(URL reportUrl, byte[] buffer, boolean fileIsDir) throws IOException, ReportException,
            UnsupportedEncodingException
    {
        int format;
        RFReader rfr = null;

        if (fileIsDir)
        {
            format = 5; // report directory
        }
        else
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            BufferedInputStream bis = new BufferedInputStream(bais);

            // A zip buffer is an archive. Its report content replaces the buffer before the format
            // is decided.
            if (IOFunctions.isZipFile(bis))
            { // JRA file
                rfr = new RFReader(bis);
                buffer = rfr.getContent();
            }

            if (rfr != null)
            {
                String mimetype = rfr.getMimetype();
                if (mimetype == null)
                {
                    throw ReportExceptionFactory.createReportException(ErrorCode.InvalidMimeType, "<null>");
                }
                // The archive is accepted only when its mimetype is a prefix of
                // "application/crystalclear.report".
                if (!"application/crystalclear.report".startsWith(mimetype))
                {
                    throw ReportExceptionFactory.createReportException(ErrorCode.InvalidMimeType, mimetype);
                }
                format = 4; // report archive
            }
            else
            {
                format = BaseUtils.checkSig(buffer);
            }
        }

        // Automatic formula reference updates stay off during parsing and are switched back on in
        // finally, even if parsing fails.
        setParserRunning(true);
        try
        {
            switch (format)
            {
                case 2:
                    ParserXML parser = new ParserXML();
                    InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(buffer), "UTF8");
                    BufferedReader rd = new BufferedReader(isr);
                    parser.loadRenderer(rd, renderer);
                    getReportProperties().setCCFormat(true);
                    break;
                case 1:
                    ParserOleDoc op = new ParserOleDoc();
                    try
                    {
                        op.parse(renderer, reportUrl, buffer);
                    }
                    catch (ReportException re)
                    {
                        throw re;
                    }
                    catch (Throwable t)
                    { // unknown error
                        printStackTrace(t);
                        ReportException rex = ReportExceptionFactory.createReportExceptionWithCause(t,
                                ErrorCode.InvalidRptRDC, reportUrl);
                        threadException = rex;
                        throw rex;
                    }
                    if (renderer.getAreaPairs() == null)
                    {
                        throw ReportExceptionFactory.createReportException(ErrorCode.InvalidRptRDC, reportUrl);
                    }
                    getReportProperties().setCCFormat(false);
                    break;
                case 4:
                    // start parsing
                    RDC.initEmptyEngine(this);

                    // The URL is set again after initEmptyEngine.
                    renderer.reportUrl = reportUrl;
                    if (rfr != null)
                    {
                        rfr.initSummaryInfo(getSummaryInfo());
                        setMetaProperties(rfr.readMetaProperties());
                    }
                    ParserXML2 parser2 = ParserXML2.getInstance();
                    // The archive reader is passed to nested parsers through the shared parser
                    // map.
                    parser2.getParserMap().put("KEY_RF_READER", rfr);
                    parser2.parse(this, XMLTag.Report, buffer);

                    // add the thumbnail to the summary info
                    if (rfr != null)
                    {
                        byte[] thumbnail = rfr.getThumbnail();
                        if (thumbnail != null)
                        {
                            getSummaryInfo().setThumbnailData(thumbnail);
                        }
                    }

                    renderer.setTranslations(TranslationsFactory.load(rfr));
                    setXml(true);

                    if (rfr != null && rfr.isContainingCoreData())
                    {
                        CoreData.onLoadingReportWithCoreData(renderer.getEngine(), rfr, reportUrl);
                    }

                    GenericBreakPointProvider.checkJson(this);

                    break;
                case 5:
                    RDC.initEmptyEngine(this);
                    // start parsing
                    RDC.loadEngineFromDirInternal(this, IOFunctions.getFile(reportUrl), null);
                    break;
                default:
                    throw ReportExceptionFactory.createReportException(ErrorCode.InvalidRpt, reportUrl);
            }
        }
        finally
        {
            setParserRunning(false);
        }

        // the query variants are not needed any longer after parsing
        renderer.getDbTables().setQueryExpressions(null);
        renderer.getDbTables().setQuerySummaries(null);
        renderer.getDbTables().setQueryMapping(null);
        if (renderer.getDbTables().getQuery() != null)
        {
            renderer.getDbTables().getQuery().mergePrompts();
        }

        removeAllPropertyFormulasFromTheGlobalFieldsArray();

        // References are rebuilt in full for the newly loaded report.
        setRCStatus(0);
        initializeReferences();

        Accumulator.countReportTemplates(reportUrl);
        Accumulator.countReportFormats(exportFormat);
    }

    private void checkExportFormat() throws ReportException
    {
        // A null or empty list of enabled formats allows every format.
        String[] allowedFormats = this.getReportProperties().getEnabledFormats();

        // allow all formats
        if (allowedFormats == null || allowedFormats.length == 0)
        {
            return;
        }

        String expFmt = exportFormat;
        // "data" is checked as "csv", and any "ps..." or "htm..." format is checked under its base
        // name. Case is ignored.
        if (expFmt.equals("data"))
        {
            expFmt = "csv";
        }
        else
        {
            if (expFmt.startsWith("ps"))
            {
                expFmt = "ps";
            }
            else
            {
                if (expFmt.startsWith("htm"))
                {
                    expFmt = "htm";
                }
            }
        }

        for (int i = 0; i < allowedFormats.length; i++)
        {
            if (allowedFormats[i].equalsIgnoreCase(expFmt))
            {
                return;
            }
        }

        Object[] parms = {expFmt};
        throw ReportExceptionFactory.createReportException(ErrorCode.ExportFormatDisabled, parms);
    }

    private void removeAllPropertyFormulasFromTheGlobalFieldsArray() throws ReportException
    {
        ArrayList sections = renderer.getSections();
        Section section;
        Element[] elements;
        Element element;
        for (int i = 0; i < sections.size(); i++)
        {
            section = (Section) sections.get(i);
            elements = section.getElements();
            for (int k = 0; k < elements.length; k++)
            {
                element = elements[k];
                // 39 is a subreport. Each link's field is resolved now, and a failure is only
                // logged.
                switch (element.type)
                {
                    case 39: // subreport
                        Subreport sub = (Subreport) element;
                        for (int j = 0; j < sub.links.length; j++)
                        {
                            SubreportLink subl = sub.links[j];
                            try
                            {
                                // resolve the linked field of the subreport
                                subl.getSubField();
                            }
                            catch (ReportException e)
                            {
                                printStackTrace(e);
                            }
                        }
                        break;
                }
            }
        }

        // remove all property formulas from the main engine
        this.getFields().removeAllPropertyFormulas();

        // remove all property formulas from all subreports
        if (renderer.subReports != null)
        {
            int size = renderer.subReports.size();
            for (int l = 0; l < size; l++)
            {
                RendererBase async = renderer.subReports.get(l);
                if (async != null)
                {
                    // A subreport with no Fields object gets a temporary one so its property
                    // formulas can still be removed.
                    Fields asyncFields = async.getFields();
                    if (asyncFields == null)
                    {
                        asyncFields = new Fields(async);
                    }
                    asyncFields.removeAllPropertyFormulas();
                }
            }
        }
    }

    /**
     * Gets the "group tree" from the parser for this report. Waits until the engine is finished.
     * 
     * @return the "group tree" from the parser for this report.
     * @throws ReportException if not finish
     */
    public byte[] getGroupTree() throws ReportException
    {
        synchronized (groupTreeLock)
        {
            // Waits in 10 second steps until finish notifies. Interrupts are ignored, so this
            // returns only after finish.
            while (!isFinish)
            {
                try
                {
                    groupTreeLock.wait(10 * 1000);
                }
                catch (InterruptedException e)
                {
                    // ignore
                }
            }
        }
        if (pages != null)
        {
            return pages.getGroupTree();
        }
        // empty report?
        return null;
    }

    /**
     * Requests the report to be filtered according to the given drill down parameters, or turns this engine into the
     * engine of the given subreport.
     * 
     * @param params the encoded parameters.
     * @throws ReportException on error
     */
    void onDemand(String params) throws ReportException
    {
        // An empty parameter string changes nothing.
        if (params.length() == 0)
        {
            return;
        }
        Properties p = new Properties();
        Utils.saveParams(params, p, false);

        // parse out parameters
        String t = p.getProperty("type", "0");
        int type = Integer.parseInt(t);
        // A positive type means drill-down, which filters this report. Otherwise the engine is
        // turned into the given subreport.
        if (type > 0)
        {
            drillEngine = true;
            renderer.drillDown(p);
            return;
        }
        try
        {
            int subId;
            RendererBase r;
            String s;

            subId = Integer.parseInt(p.getProperty("subreport", null));
            r = renderer.subReports.get(subId);
            ReportProperties rp = r.getReportProperties();
            // A subreport without its own orientation takes the main report's orientation but
            // keeps its own paper format.
            if (rp.getPaperOrient() == 0)
            {
                // don't copy if there are formats
                rp.setPaperOrient(renderer.getReportProperties().getPaperOrient(), rp.getPaperFormat());
            }
            r.setTranslations(renderer.getTranslations());

            // convert subreport into generic renderer by eliminating subreport object
            Section section;
            Element[] elements;
            Subreport sub = null;
            ArrayList sections = renderer.getSections();
            int u = sections.size();
            // Sections and elements are searched from the end. The element whose subReport is r is
            // kept in sub.
            while (u-- > 0)
            {
                section = (Section) sections.get(u);
                elements = section.getElements();
                for (int j = elements.length; j-- > 0;)
                {
                    if (elements[j].type == 39)
                    {
                        sub = (Subreport) elements[j];
                        sub.getEngine();
                        if (sub.subReport == r)
                        {
                            break;
                        }
                        sub = null;
                    }
                }
                if (sub != null)
                {
                    break;
                }
            }
            // The link conditions are merged into the subreport's record selection before the
            // renderer is switched.
            setSubreportLinksToSF(sub);
            r.reportUrl = renderer.reportUrl; // cache reference
            renderer = r;
            renderer.setEngine(this);

            // From here on the subreport is treated as a main report: id 0 and no subreports of
            // its own.
            renderer.id = 0;
            // force the rendering of the subreport everytime it will
            // be executed.
            renderer.setOnDemand(true);
            renderer.subReports = null;

            setErrorMsg(null);

            // set paramter string
            if (params.length() > 0)
            {
                Enumeration pe = p.propertyNames();
                int promptNr;
                String key;
                while (pe.hasMoreElements())
                {
                    key = (String) pe.nextElement();
                    promptNr = -1;
                    // Keys like "prompt3" set prompt index 3. The number starts after the 6
                    // characters of "prompt".
                    if (key.startsWith("prompt"))
                    {
                        promptNr = 6;
                    }
                    if (promptNr != -1)
                    {
                        promptNr = Integer.valueOf(key.substring(promptNr));
                        s = p.getProperty(key, null);
                        if (s != null)
                        {
                            setPrompt(s, promptNr);
                        }
                    }
                }
            }
        }
        catch (Throwable le)
        {
            printStackTrace(le);
            Object[] parms = {"subreport#", params};
            throw ReportExceptionFactory.createReportException(ErrorCode.InvalidArgument, parms);
        }
    }

    private static StringBuilder appendLink(StringBuilder operator, SubreportLink link)
    {
        // Links without a subreport database field add nothing. The result has the form {A}={B}
        // AND {C}={D}.
        if (link.subreportDBField != null)
        {
            if (operator == null)
            {
                operator = new StringBuilder(100);
            }
            else
            {
                operator.append(" AND ");
            }
            operator.append("{" + link.subreportDBField.getRefName() + "}={" + link.prompt.getRefName() + "}");
            if (isDebug())
            {
                debug("SF=" + operator);
            }
        }
        return operator;
    }

    /**
     * Adds all links in the given subreport to the record selection formula of the subreport. Does nothing if this was
     * already done for the subreport.
     * 
     * @param sub the subreport element.
     */
    static void setSubreportLinksToSF(Subreport sub)
    {
        if (sub.sfIsPatched)
        {
            return;
        }
        if (isDebug())
        {
            debug("setSubreportLinksToSF(" + sub + ")");
        }
        // The flag is set before patching, so even a partly failed patch is never applied twice.
        sub.sfIsPatched = true;

        RendererBase r = sub.getEngine().renderer;
        StringBuilder sf = null;
        for (int j = 0; j < sub.links.length; j++)
        {
            SubreportLink link = sub.links[j];
            try
            {
                sf = appendLink(sf, link);
            }
            catch (Exception le)
            {
                printStackTrace(le);
            }
        }
        if (sf != null)
        {
            if (r.getRecordSelectionFormula() == null)
            {
                r.setRecordSelectionFormula(new FormulaField(r));
                r.getRecordSelectionFormula().valueType = 8;
                r.getRecordSelectionFormula().formulaType = 1;
                r.getRecordSelectionFormula().name = "Record_Selection";
            }
            String sfString = r.getRecordSelectionFormula() == null ? "" : r.getRecordSelectionFormula().getFormula();
            try
            {
                // An empty existing formula is replaced. Otherwise both are joined as (old) AND
                // (links) on separate lines, so an OR in the old formula keeps its meaning.
                if (FormulaField.isEmpty(sfString, r.getRecordSelectionFormula().getSyntax() == 1002,
                        r.getEngine()))
                {
                    r.getRecordSelectionFormula().setFormula(sf.toString());
                }
                else
                {
                    // just concat the formulas with an AND
                    // inside parenthezines so that sub a and b or c
                    // will remain correct.
                    r.getRecordSelectionFormula().setFormula("(" + sfString + '\n' + ") AND (" + sf + '\n' + ')');
                }
            }
            catch (Exception p)
            {
                if (isDebug())
                {
                    debug(p);
                }
            }
            if (isDebug())
            {
                debug("PATCH SF: " + sfString + " with " + sf);
            }
        }
    }

    /**
     * Set of sections of the report
     * 
     * @return Vector of Sections
     * @throws ReportException report not exist or not finish
     * @see com.inet.report.Section
     */
    public Vector getSections() throws ReportException
    {
        checkReportIsFinish();
        Vector sections = new Vector();
        sections.addAll(renderer.getSections());
        return sections;
    }

    /**
     * @return renderer for the engine
     */
    RendererBase getRenderer()
    {
        return renderer;
    }

    /**
     * Returns an area by its index. The indexes 0 to 4 are the standard areas, the following indexes alternate between
     * group header and group footer.
     * 
     * @param detail a area link selected out of {report header, page header, detail, page footer, report footer} or any
     *            group header or group footer
     * @return the area link desired
     * @throws ReportException report not exist or not finish
     */
    public Area getArea(int detail) throws ReportException
    {
        checkReportIsFinish();
        if (detail < 0)
        {
            throw new IndexOutOfBoundsException();
        }
        switch (detail)
        {
            case REPORT_HEADER:
                return renderer.reportHeaderLink;
            case PAGE_HEADER:
                return renderer.pageHeaderLink;
            case DETAILS:
                return renderer.detailLink;
            case REPORT_FOOTER:
                return renderer.reportFooterLink;
            case PAGE_FOOTER:
                return renderer.pageFooterLink;
            default:
                // Indexes above 4 alternate group header and group footer. The offset skips one
                // extra pair when the report has a page area pair.
                if (renderer.getHasPageAreaPair())
                {
                    return getGroupByIdx(detail, 2);
                }

                return getGroupByIdx(detail, 1);
        }
    }

    /**
     * Helper method to read Area
     * 
     * @param detail the detail
     * @param jdx the index
     * @return the area or null
     */
    private Area getGroupByIdx(int detail, int jdx)
    {
        if (renderer.getAreaPairs() == null)
        {
            return null;
        }
        // -- detail is a groupheader/footer --
        detail -= 5;
        if (detail < 0)
        {
            return null;
        }
        int idx = ((detail - detail % 2) / 2) + jdx;
        // The last pair is never returned as a group. Only pairs of type 30 (group) give areas.
        if (idx > renderer.getAreaPairs().length - 2)
        {
            return null;
        }
        Group p = renderer.getAreaPairs()[idx];
        if (p != null && p.getAreaPairType() == 30)
        {
            if (detail % 2 == 0)
            {
                return p.headerLink;
            }
            return p.footerLink;
        }
        return null;
    }

    /**
     * Set of area links, with the desired name.
     * 
     * @param id the ID of the desired area. Header areas have names starting with "GH" so that Group Header 1 is "GH1".
     * @return the area link desired
     * @throws ReportException report not exist or not finish
     * @see #getAreaCount()
     */
    public Area getArea(String id) throws ReportException
    {
        checkReportIsFinish();
        return renderer.getArea(id);
    }

    /**
     * get count of areas.
     * 
     * @return the last area index
     * @throws ReportException report not exist
     */
    public int getAreaCount() throws ReportException
    {
        checkReport();
        int count;
        if (renderer.getAreaPairs() != null)
        {
            // For example, 4 area pairs give 7.
            count = renderer.getAreaPairs().length * 2;
            return count - 1;
        }
        return 5; // standard areas: RH, PH, D, RF, PF
    }

    /**
     * DatabaseTables in Application.
     * 
     * @return DatabaseTables
     * @throws ReportException report not exist
     */
    public DatabaseTables getDatabaseTables() throws ReportException
    {
        checkReport();
        return renderer.getDbTables();
    }

    /**
     * add the group on field.
     * 
     * @param fld group on field
     * @return Group the giving group
     * @throws ReportException report not exist or report already finished
     */
    public Group addGroup(Field fld) throws ReportException
    {
        Group g = createAndAddGroupPair(fld);
        g.groupName = getFields().addGroupField(g);
        return g;
    }

    /**
     * Creates a group on the field and inserts it as the innermost group.
     * 
     * @param fld group on field
     * @return Group the giving group
     * @throws ReportException report not exist or report already finished
     */
    Group createAndAddGroupPair(Field fld) throws ReportException
    {
        checkReportIsFinish();
        if (renderer.getAreaPairs() == null)
        { // should never happen
            throw new IllegalStateException("The report structure is corrupt. Please report this error.");
        }
        // The new group goes just before the last area pair, which makes it the innermost group.
        Group g = new Group(fld, renderer);
        g.setSortIntern(0);
        Group[] newAreaPairs = new Group[renderer.getAreaPairs().length + 1];
        int i, j = 0;
        // The index j is evaluated before j++, and the right side then reads j - 1 after the
        // increment, so element 0 is copied to slot 0. The main report (id 0) also copies element
        // 1 in front.
        newAreaPairs[j++] = renderer.getAreaPairs()[j - 1];
        if (renderer.id == 0)
        {
            if (renderer.getAreaPairs().length < j + 2)
            { // should never happen
                throw new IllegalStateException("The report structure is corrupt. Please report this error.");
            }

            newAreaPairs[j++] = renderer.getAreaPairs()[j - 1];
        }
        else if (renderer.getAreaPairs().length < j + 1)
        { // should never happen
            throw new IllegalStateException("The report structure is corrupt. Please report this error.");
        }
        // The middle pairs shift unchanged. The new group takes the second-to-last slot and the
        // old last pair stays last.
        for (i = j; i < newAreaPairs.length - 2; i++)
        {
            newAreaPairs[i] = renderer.getAreaPairs()[j++];
        }
        newAreaPairs[i++] = g;
        newAreaPairs[i] = renderer.getAreaPairs()[j];

        renderer.setAreaPairs(newAreaPairs);
        g.headerLink = new Area(31, renderer);
        Section s = g.headerLink.addSection();
        // Header and footer sections span the printable width: paper width minus both margins.
        s.x = this.renderer.getReportProperties().getMarginLeft();
        s.width = this.renderer.getReportProperties().getPaperWidth()
                - this.renderer.getReportProperties().getMarginRight()
                - this.renderer.getReportProperties().getMarginLeft();

        g.footerLink = new Area(32, renderer);
        s = g.footerLink.addSection();
        s.x = this.renderer.getReportProperties().getMarginLeft();
        s.width = this.renderer.getReportProperties().getPaperWidth()
                - this.renderer.getReportProperties().getMarginRight()
                - this.renderer.getReportProperties().getMarginLeft();
        return g;
    }

    /**
     * Get count of groups.
     * 
     * @return number of groups
     * @throws ReportException report not exist
     * @see #getGroup(int)
     */
    public int getGroupCount() throws ReportException
    {
        checkReport();
        return renderer.getGroupCount();
    }

    /**
     * Removes a group object.
     * 
     * @param group to be removed
     * @throws ReportException report ready finished for write
     */
    public void removeGroup(Group group) throws ReportException
    {
        checkReportIsFinish();
        removeGroup(group.indexOf());
    }

    /**
     * Removes a group object.
     * 
     * @param gNr index 0 = the outer most group and last = inner most group
     * @throws ReportException report ready finished for write
     */
    public void removeGroup(int gNr) throws ReportException
    {
        checkReportIsFinish();
        Group group = getGroup(gNr);
        if (group == null)
        {
            return;
        }
        if (renderer.summaryFields == null)
        {
            renderer.summaryFields = new SummaryField[0];
        }
        for (int j = 0; j < renderer.summaryFields.length; j++)
        {
            boolean isRemoved = false;

            SummaryField sumField = renderer.summaryFields[j];
            // Summaries bound to this group lose their change or reset field. Their names are
            // regenerated when the name contains the group field's name.
            if (sumField.getGroup() == group)
            {
                sumField.setChangeField(null);
                isRemoved = true;
            }
            if (sumField.resetGroup == group)
            {
                sumField.setResetField(null);
                isRemoved = true;
            }

            if (isRemoved)
            {
                j--; // -- do not increment counter j --

                if (sumField.name.indexOf(group.getField().name) > 0)
                {
                    String field2ndName = null;
                    if (sumField.field2nd != null)
                    {
                        field2ndName = sumField.field2nd.name;
                    }
                    sumField.name = SummaryField.generateName(sumField.getField().name, null, sumField.operation,
                            field2ndName);
                }
            }
        }

        // Fields grouped by this group are detached before the group itself is removed.
        ReferencedObject[] refObjects = group.getReferencedObjects();
        for (int i = 0; i < refObjects.length; i++)
        {
            if (refObjects[i] instanceof Field)
            {
                Field field = (Field) refObjects[i];
                if (group.equals(field.getGroup()))
                {
                    field.setGroup(null);
                }
            }
        }

        group.removeReferencingElements();
        group.resetReferences();
        if (group.groupName != null)
        {
            group.groupName.resetReferences();
        }
        group.parentField = null;

        // again update the attached array
        int grNameIdx = -1;
        if (group.groupName != null)
        {
            grNameIdx = group.groupName.indexOf();
        }
        if (grNameIdx > -1)
        {
            getFields().removeGroupField(grNameIdx);
        }

        if (group.groupName != null)
        {
            group.groupName.setGroup(null);
        }
        group.groupName = null;

        int i;
        Group[] newAreaPairs = new Group[renderer.getAreaPairs().length - 1];
        int startPos = 0;
        // The main report keeps one leading pair ahead of the groups, so its group positions are
        // shifted by 1.
        if (renderer.id == 0)
        {
            startPos = 1;
        }
        for (i = 0; i < gNr + startPos; i++)
        {
            newAreaPairs[i] = renderer.getAreaPairs()[i];
        }
        for (i = gNr + startPos + 1; i < newAreaPairs.length; i++)
        {
            newAreaPairs[i - 1] = renderer.getAreaPairs()[i];
        }
        // The last pair is always kept in the last slot.
        newAreaPairs[newAreaPairs.length - 1] = renderer.getAreaPairs()[renderer.getAreaPairs().length - 1];

        renderer.setAreaPairs(newAreaPairs);
    }

    /**
     * Get group
     * 
     * @param nr idx index 0 = the outer most group and idx=n goes to the inner most group
     * @return the group
     * @throws ReportException report not exist
     * @throws IndexOutOfBoundsException if nr is out of bounds
     * @see #getGroupCount()
     */
    public Group getGroup(int nr) throws ReportException, IndexOutOfBoundsException
    {
        checkReport();
        // Group numbers are converted to the renderer's 0-based index by subtracting 1.
        return renderer.getGroup(nr - 1);
    }

    /**
     * @param fld
     * @return the group with the same group field
     * @throws ReportException report not exist or report not finished
     */
    public Group getGroupByField(Field fld) throws ReportException
    {
        checkReportIsFinish();
        if (fld == null)
        {
            return null;
        }
        for (int i = 0; i < renderer.getAreaPairs().length; i++)
        {
            Field grField = renderer.getAreaPairs()[i].getField();
            if (grField != null && grField.equals(fld))
            {
                return renderer.getAreaPairs()[i];
            }
        }
        return null;
    }

    /**
     * Move the group from position grp to position grp2
     * 
     * @param grp
     * @param grp2 0 = outside + last = not inside
     * @throws ReportException report source not exist or report is finished
     */
    public void moveGroup(int grp, int grp2) throws ReportException
    {
        checkReportIsFinish();
        if (grp == grp2)
        {
            return;
        }
        Group move = getGroup(grp);
        Group move2 = getGroup(grp2);
        int pos = 0;
        int pos2 = 0;
        Group[] newAreaPairs = new Group[renderer.getAreaPairs().length];
        int i;
        for (i = 0; i < renderer.getAreaPairs().length; i++)
        {
            if (renderer.getAreaPairs()[i] == move)
            {
                pos = i;
            }
            else if (renderer.getAreaPairs()[i] == move2)
            {
                pos2 = i;
            }
        }
        // The group at pos is moved to pos2 and the groups between them shift by one. For example,
        // moving from 1 to 3 in [a,b,c,d,e] gives [a,c,d,b,e].
        if (pos > pos2)
        {
            // -- move to left --
            for (i = 0; i < pos2; i++)
            {
                newAreaPairs[i] = renderer.getAreaPairs()[i];
            }
            // --- group at new position ---
            newAreaPairs[pos2] = renderer.getAreaPairs()[pos];
            // --- push groups next to right side ---
            for (i = pos2; i < pos; i++)
            {
                newAreaPairs[i + 1] = renderer.getAreaPairs()[i];
            }
            // --- copy groups behind move group ---
            for (i = pos + 1; i < renderer.getAreaPairs().length; i++)
            {
                newAreaPairs[i] = renderer.getAreaPairs()[i];
            }
        }
        else
        {
            // -- move to right --
            for (i = 0; i < pos; i++)
            {
                newAreaPairs[i] = renderer.getAreaPairs()[i];
            }
            newAreaPairs[pos2] = renderer.getAreaPairs()[pos];
            for (i = pos + 1; i < pos2 + 1; i++)
            {
                newAreaPairs[i - 1] = renderer.getAreaPairs()[i];
            }
            for (i = pos2 + 1; i < renderer.getAreaPairs().length; i++)
            {
                newAreaPairs[i] = renderer.getAreaPairs()[i];
            }
        }

        renderer.setAreaPairs(newAreaPairs);
        // Fields depending on the moved group's field are told about the change.
        renderer.getEngine().getFields().initiateRefreshEvent(move.getField(), 3);
    }

    /**
     * @return true if the report is in the XML based format, also if the report properties are not available
     * @deprecated
     */
    @Deprecated
    public boolean isXml()
    {
        try
        {
            return this.getReportProperties().isCCFormat();
        }
        catch (ReportException e)
        {
        }
        // If the report properties are unavailable, the report counts as XML.
        return true;
    }

    /**
     * Sorts all elements in the renderer so they are z-correct.
     */
    static void sortElements(Engine e)
    {
        ArrayList sections = e.renderer.getSections();
        for (int i = 0, s = sections.size(); i < s; i++)
        {
            ((Section) sections.get(i)).sortElements();
        }
    }

    /**
     * Sorts all elements in the renderer so they are z-correct.
     */
    void sortElements()
    {
        sortElements(this);
        int i, s;
        ArrayList sub = renderer.subReports;
        if (sub != null)
        {
            for (i = 0, s = sub.size(); i < s; i++)
            {
                sortElements(((RendererBase) sub.get(i)).getEngine());
            }
        }
    }

    /**
     * Set the date to be used for the running time fields.
     * 
     * @param date the new print date
     * @throws ReportException if engine is finish
     */
    public void setPrintDate(Date date) throws ReportException
    {
        checkReportIsFinish();
        renderer.setCurrentDate(date);
    }

    /**
     * Get print date for engine.
     * 
     * @return print date
     * @throws ReportException if engine is finish
     */
    public Date getPrintDate() throws ReportException
    {
        checkReportIsFinish();
        return renderer.getCurrentDate();
    }

    /**
     * Obtain all exceptions that occurred while loading the report. Errors that can be ignored are collected during
     * parsing.
     * 
     * @return list of exception while parsing, or null
     */
    public Exception[] getLoadExceptions()
    {
        if (loadExceptions == null || loadExceptions.size() == 0)
        {
            return null;
        }
        return loadExceptions.toArray(new Exception[loadExceptions.size()]);
    }

    /**
     * Instead of Exception trace logger method.
     * 
     * @param listener the new value
     */
    public void setMsgListener(RDC.MsgListener listener)
    {
        msgListener = listener;
    }

    /**
     * Get the message listener for this engine
     * 
     * @return the message listener
     */
    public RDC.MsgListener getMsgListener()
    {
        return msgListener;
    }

    /**
     * @return true if this object is a subreport - this property will never change.
     * @throws ReportException
     */
    public boolean isSubEngine() throws ReportException
    {
        checkReport();
        return renderer.id != 0;
    }

    /**
     * Returns the status of this engine. Only available for the main engine.
     * 
     * @return a status instance to the current engine
     * @throws IllegalStateException if called on a subreport engine
     */
    public EngineStatus getStatus()
    {
        if (this.isSubreport == true)
        {
            throw new IllegalStateException("EngineStatus is not available for a sub report! "
                    + "Call getStatus() on the main engine instead!");
        }
        return engineStatus;
    }

    /**
     * Return the report properties.
     * 
     * @return report properties
     * @throws ReportException if no report run
     */
    public ReportProperties getReportProperties() throws ReportException
    {
        checkReportIsFinish();
        return renderer.getReportProperties();
    }

    /**
     * Resets all references of table sources, joins, fields and groups.
     * 
     * @throws ReportException if error occurr while setting the references
     */
    void resetReferences() throws ReportException
    {
        TablesourceList ts = renderer.getDbTables().getAllTablesources();
        for (int i = 0; i < ts.size(); i++)
        {
            ts.get(i).resetReferences();
        }
        if (renderer.getDbTables().getJoins() != null)
        {
            for (int i = 0; i < renderer.getDbTables().getJoins().size(); i++)
            {
                Join join = renderer.getDbTables().getJoins().elementAt(i);
                join.resetReferences();
            }
        }

        FormulaField formula;
        formula = getSFField();
        if (formula != null)
        {
            formula.resetReferences();
        }
        formula = getGFField();
        if (formula != null)
        {
            formula.resetReferences();
        }
        Fields fields = getFields();
        for (int i = 0, k = fields.getFormulaFieldsCount(); i < k; i++)
        {
            formula = fields.getFormulaField(i);
            formula.resetReferences();
        }
        for (int i = 0, k = fields.getGroupNameFieldsCount(); i < k; i++)
        {
            fields.getGroupNameField(i).resetReferences();
        }
        for (int i = 0, k = fields.getSQLExpressionFieldsCount(); i < k; i++)
        {
            SQLField sql = fields.getSQLExpressionField(i);
            sql.resetReferences();
        }
        for (int i = 0, k = fields.getSummaryFieldsCount(); i < k; i++)
        {
            SummaryField sum = fields.getSummaryField(i);
            sum.resetReferences();
        }
        for (int i = 0, k = fields.getSortFieldsCount(); i < k; i++)
        {
            SortField sort = fields.getSortField(i);
            sort.resetReferences();
        }
        Group[] group = renderer.getAreaPairs();
        for (int i = 0, k = group.length; i < k; i++)
        {
            group[i].resetReferences();
        }
        for (int i = 0, k = fields.getPromptFieldsCount(); i < k; i++)
        {
            PromptField prompt = fields.getPromptField(i);
            prompt.resetReferences();
        }
    }

    /**
     * Sets all references of table sources, joins, fields and groups.
     * 
     * @throws ReportException if error occurr while setting the references
     */
    void setReferences() throws ReportException
    {
        TablesourceList ts = renderer.getDbTables().getAllTablesources();
        for (int i = 0; i < ts.size(); i++)
        {
            ts.get(i).setReferences();
        }
        if (renderer.getDbTables().getJoins() != null)
        {
            for (int i = 0; i < renderer.getDbTables().getJoins().size(); i++)
            {
                Join join = renderer.getDbTables().getJoins().elementAt(i);
                join.setReferences();
            }
        }

        FormulaField formula;
        formula = getSFField();
        if (formula != null)
        {
            formula.setReferences();
        }
        formula = getGFField();
        if (formula != null)
        {
            formula.setReferences();
        }
        Fields fields = getFields();
        for (int i = 0, k = fields.getFormulaFieldsCount(); i < k; i++)
        {
            formula = fields.getFormulaField(i);
            formula.setReferences();
        }
        for (int i = 0, k = fields.getGroupNameFieldsCount(); i < k; i++)
        {
            fields.getGroupNameField(i).setReferences();
        }
        for (int i = 0, k = fields.getSQLExpressionFieldsCount(); i < k; i++)
        {
            SQLField sql = fields.getSQLExpressionField(i);
            sql.setReferences();
        }
        for (int i = 0, k = fields.getSummaryFieldsCount(); i < k; i++)
        {
            SummaryField sum = fields.getSummaryField(i);
            sum.setReferences();
        }
        for (int i = 0, k = fields.getSortFieldsCount(); i < k; i++)
        {
            SortField sort = fields.getSortField(i);
            sort.setReferences();
        }
        for (int i = 0, k = fields.getPromptFieldsCount(); i < k; i++)
        {
            PromptField prompt = fields.getPromptField(i);
            prompt.setReferences();
        }
        Group[] group = renderer.getAreaPairs();
        for (int i = 0, k = group.length; i < k; i++)
        {
            group[i].setReferences();
        }
    }

    private int rc_status = 0;

    /**
     * Reset the init status of a main or sub engine to make a re-initialization of the engine possible.
     */
    void resetInitStatus()
    {
        if (getRCStatus() == 2)
        {
            setRCStatus(0);
        }
    }

    /**
     * Initialize all references afer setting the report.
     * 
     * @throws ReportException a processing error occurs
     */
    void initializeReferences() throws ReportException
    {
        // Status 0 is not initialized, 1 is in progress and 2 is done. Running again requires
        // resetInitStatus or setRCStatus(0) first.
        if (getRCStatus() == 2)
        {
            throw new IllegalStateException("references already initialized");
        }

        setRCStatus(1);
        long start = System.currentTimeMillis();

        int i = 0;
        for (int s = getSubReportCount(); i < s; i++)
        {
            // reset references first, than set the references for all subreports
            // cause subreports can reference to main, and call a reset would clear them.
            getSubReport(i).resetReferences();
        }
        resetReferences();

        i = 0;
        for (int s = getSubReportCount(); i < s; i++)
        {
            getSubReport(i).setReferences();
        }
        setReferences();

        if ((renderer.isMain()) && isDebug())
        {
            Long timeInMillis = new Long(System.currentTimeMillis() - start);
            debug(Msg.getMsg("initRefCounter", timeInMillis));
        }
        setRCStatus(2);
    }

    /*
     * Returns a List of Strings containing the names of the fonts that are currently installed in the computer. Fonts
     * returned may not be embeddable, or TrueType.
     */
    public static List getEmbeddableFontNames()
    {
        // The font list is computed once and shared by all engines.
        if (fontNamesInstalled == null)
        {
            fontNamesInstalled = FontPool.getFontInstalled();
        }
        return fontNamesInstalled;
    }

    // --- events ---//

    private transient ArrayList<ClippingListener> clippingListeners;

    ArrayList getClippingListeners()
    {
        return clippingListeners;
    }

    /**
     * Information about clipped objects. Typically clipped objects are fields.
     * 
     * @param cl the new listener
     */
    public void addClippingListener(ClippingListener cl)
    {
        if (clippingListeners == null)
        {
            clippingListeners = new ArrayList<ClippingListener>();
        }
        clippingListeners.add(cl);
    }

    /**
     * Remove a registered ClippingListener.
     * 
     * @param cl
     * @see #addClippingListener(ClippingListener)
     */
    public void removeClippingListener(ClippingListener cl)
    {
        if (clippingListeners == null)
        {
            return;
        }
        clippingListeners.remove(cl);
        // An empty listener list is set back to null so a check for null means no listeners.
        if (clippingListeners.size() == 0)
        {
            clippingListeners = null;
        }
    }

    private transient ArrayList<EngineFinishListener> finishListener;

    /**
     * Register <code>{@link EngineFinishListener}</code>. After finish the listener will be called.
     * 
     * @param li
     */
    public void addFinishListener(EngineFinishListener li)
    {
        if (finishListener == null)
        {
            finishListener = new ArrayList<EngineFinishListener>();
        }
        finishListener.add(li);
    }

    /**
     * Remove a registered <code>{@link EngineFinishListener}</code>.
     * 
     * @param li
     * @see #addFinishListener(EngineFinishListener)
     */
    public void removeFinishListener(EngineFinishListener li)
    {
        if (finishListener == null)
        {
            return;
        }
        finishListener.remove(li);
    }

    private void fireStartedEvent(URL url)
    {
        // execute global Listener
        List<EngineStartedListener> startedList = ServerPluginManager.getInstance().get(EngineStartedListener.class);
        // A failing global listener is only logged and does not stop the others.
        for (EngineStartedListener l : startedList)
        {
            try
            {
                l.engineStarted(this, url);
            }
            catch (Throwable t)
            {
                // only log error
                error(t);
            }
        }
    }

    private void fireFinishEvent(URL url, long time)
    {
        EngineFinishEvent event = new EngineFinishEvent(this, url, time);
        // execute global Listener
        List<EngineFinishListener> finishList = ServerPluginManager.getInstance().get(EngineFinishListener.class);
        for (EngineFinishListener l : finishList)
        {
            try
            {
                l.engineFinish(event);
            }
            catch (Throwable t)
            {
                // only log error
                error(t);
            }
        }

        if (this.finishListener == null)
        {
            return;
        }
        // Local listeners run in reverse order of registration.
        for (int i = finishListener.size() - 1; i >= 0; i--)
        {
            try
            {
                finishListener.get(i).engineFinish(event);
            }
            catch (Throwable t)
            {
                printStackTrace(t);
            }
        }
    }

    /**
     * Returns the formula fields that reference the given variable.
     * 
     * @param name the variable name
     * @return the referencing formula fields
     * @throws ReportException if the engine is finished
     */
    public FormulaField[] getVariableReferences(String name) throws ReportException
    {
        checkReportIsFinish();
        return renderer.getFormula().getVariableReferences(name);
    }

    void setXml(boolean xml)
    {
        try
        {
            this.getReportProperties().setCCFormat(xml);
        }
        catch (ReportException e)
        {
            printStackTrace(e);
        }
    }

    void setRCStatus(int status)
    {
        rc_status = status;
    }

    int getRCStatus()
    {
        return rc_status;
    }

    private class WarningParser implements NodeParser
    {
        @Override
        public boolean isDOMParser()
        {
            return false;
        }

        @Override
        public void parseDOM(Node node, Map<String, Object> properties) throws FatalParserException
        {

        }

        @Override
        public NodeParser parseElement(XMLTag parent, String localName, Attributes attrs, Map<String, Object> properties)
                throws FatalParserException
        {
            return null;
        }

        @Override
        public void parseEndElement(XMLTag parent, String localName, Map<String, Object> properties)
                throws FatalParserException
        {

        }

        @Override
        public void parseText(String data, Map<String, Object> properties)
        {
            // Warnings in the report file become load exceptions instead of failing the load. The
            // list is created when the Warning tag is read.
            loadExceptions.add(ReportExceptionFactory.createReportException(ErrorCode.Parser_Misc_Warning, data));
            warning(data);
        }
    }

    private EngineStatus engineStatus;

    private class ParserStatus
    {

        private Datasource currentDatasource = null;
        private Field currentField;
        private DataSourceConfiguration currentDatasourceConfiguration;
        private boolean currentDatasourceConfigurationChanged;
    }

    public boolean isDrillDownEngine()
    {
        return drillEngine;
    }

    void setParserRunning(boolean value)
    {
        try
        {
            getFields().setUpdateFormulaReferences(!value);
        }
        catch (ReportException ex)
        {
            if (isParanoid())
            {
                paranoid("Engine: Could not set auto-update on Fields. "
                        + "The Fields object is currently not available.");
            }
        }
    }

    private transient ParserStatus parserStatus = new ParserStatus();

    /**
     * Parses the report level XML elements.
     */
    @Override
    public NodeParser parseElement(XMLTag parent, String name, Attributes attrs, Map<String, Object> properties)
            throws FatalParserException
    {
        try
        {
            // Unknown tags are skipped together with their content.
            XMLTag tag = XMLTag.getValueOf(name);
            if (tag == XMLTag.Unknown)
            {
                return null;
            }

            NodeParser parser = null;
            switch (tag)
            {
                case Report:
                    Fields fields = renderer.getFields();
                    fields.redLines = new ElementList();
                    fields.linkGroupWhenFinish = new FieldList();

                    String majorVersionStr = attrs.getValue("major_version");
                    renderer.getReportProperties().setTemplateMajorVersion(Integer.parseInt(majorVersionStr));
                    String minorVersionStr = attrs.getValue("minor_version");
                    renderer.getReportProperties().setTemplateMinorVersion(Integer.parseInt(minorVersionStr));
                    String majorXmlVersionStr = attrs.getValue("major_xml_version");
                    if (majorXmlVersionStr != null)
                    {
                        int majorVersion = Integer.parseInt(majorXmlVersionStr);
                        // A file from a newer major XML version still loads, but a load exception
                        // is recorded.
                        if (majorVersion > getMajorVersion())
                        { // report from a newer RDC version
                            if (loadExceptions == null)
                            {
                                loadExceptions = new ArrayList<Exception>();
                            }
                            loadExceptions.add(ReportExceptionFactory.createReportException(
                                    ErrorCode.LoadingNewerVersion, majorXmlVersionStr));
                        }
                        renderer.getReportProperties().setMajorXMLVersion(majorVersion);
                    }
                    String minorXmlVersionStr = attrs.getValue("minor_xml_version");
                    if (minorXmlVersionStr != null)
                    {
                        renderer.getReportProperties().setMinorXMLVersion(Integer.parseInt(minorXmlVersionStr));
                    }
                    renderer.getReportProperties().setCCFormat(true);
                    return null;

                case Datasource:
                    String dll = attrs.getValue("dll");
                    String host = attrs.getValue("host");
                    String schema = attrs.getValue("schema");
                    String catalog = attrs.getValue("catalog");
                    String user = attrs.getValue("user");
                    String password = attrs.getValue("password");
                    String url = attrs.getValue("url");
                    String props = attrs.getValue("properties");

                    String decryptedPassword = BaseUtils.decrypt(password);
                    // The password-save flag is set only when a stored password decrypts to text.
                    // An empty result is treated as no password.
                    if (decryptedPassword != null && decryptedPassword.length() > 0)
                    {
                        getDatabaseTables().setSavePassword(true);
                    }
                    else
                    {
                        decryptedPassword = null;
                    }

                    // A data source is created only when a host is given. Otherwise later table
                    // sources fall back to the simulated one below.
                    if (host != null)
                    {
                        parserStatus.currentDatasource = new Datasource(dll, host, schema, catalog, user,
                                decryptedPassword, this);
                        getDatabaseTables().addDatasource(parserStatus.currentDatasource);
                        if (url != null && url.length() > 0)
                        {
                            parserStatus.currentDatasource.setUrl(url);
                        }
                        if (props != null)
                        {
                            ParserUtils.setupDataSourceSpecialCases(props, parserStatus.currentDatasource,
                                    renderer.reportUrl);
                        }
                    }
                    return null;

                case DataSourceConfiguration:
                    String configurationName = attrs.getValue("name");
                    if (DataSourceConfigurationManager.exists(configurationName))
                    {
                        parserStatus.currentDatasource = getDatabaseTables().createDatasource(configurationName);
                        parserStatus.currentDatasourceConfiguration = null;
                    }
                    else
                    {
                        // DataSourceConfiguration doesn't exist in this installation.
                        Datasource ds = new Datasource(configurationName, this);
                        DataSourceConfiguration dsConfig = new DataSourceConfiguration(configurationName);
                        parserStatus.currentDatasourceConfiguration = dsConfig;
                        parserStatus.currentDatasourceConfigurationChanged = false;
                        ds.setDataSourceConfiguration(dsConfig);
                        getDatabaseTables().addDatasource(ds);
                        parserStatus.currentDatasource = ds;
                    }
                    return null;

                case property:
                    if (parserStatus.currentDatasourceConfiguration != null)
                    {
                        String name1 = attrs.getValue("name");
                        String value = attrs.getValue("value");
                        name1 = DataSourceConfigurationXMLFileStore.xmlDecode(name1);
                        value = DataSourceConfigurationXMLFileStore.xmlDecode(value);
                        // Only the property named "password" is stored encrypted in the file.
                        if (name1.equals("password"))
                        {
                            value = BaseUtils.decrypt(value);
                        }
                        parserStatus.currentDatasourceConfiguration.addProperty(name1, value);
                        parserStatus.currentDatasourceConfigurationChanged = true;
                    }
                    return null;

                case Tablesource:
                    String tableAlias = attrs.getValue("alias");
                    String tableName = attrs.getValue("databaseIdentifier");
                    // A table source without an enclosing data source gets an empty data source
                    // made for it.
                    if (parserStatus.currentDatasource == null)
                    { // no data source defined before -- simulate one
                        parserStatus.currentDatasource = new Datasource(null, null, null, null, null, null, this);
                        getDatabaseTables().addDatasource(parserStatus.currentDatasource);
                    }
                    return parserStatus.currentDatasource.createTableSourceWithoutAliasChecking(tableName, tableAlias);

                case Join:
                    String fromStr = attrs.getValue("from");
                    String toStr = attrs.getValue("to");
                    String typeStr = attrs.getValue("type");
                    int joinType = DatabaseTables.getJoinType(typeStr);
                    Join join = new Join(renderer, joinType, fromStr, toStr);
                    getDatabaseTables().getJoins().addElement(join);
                    return join;

                case QueryChange:
                    if (renderer.getDbTables().getQryChangeStrings() == null)
                    {
                        renderer.getDbTables().setQryChangeStrings(new String[1]);
                    }
                    else
                    {
                        // Each QueryChange adds one slot. A literal "null" value is stored as
                        // null.
                        String[] newSa = new String[renderer.getDbTables().getQryChangeStrings().length + 1];
                        System.arraycopy(renderer.getDbTables().getQryChangeStrings(), 0, newSa, 0,
                                renderer.getDbTables().getQryChangeStrings().length);
                        renderer.getDbTables().setQryChangeStrings(newSa);
                    }
                    String queryString = attrs.getValue("value");
                    if ("null".equals(queryString))
                    {
                        queryString = null;
                    }

                    renderer.getDbTables().getQryChangeStrings()[renderer.getDbTables().getQryChangeStrings().length
                            - 1] = queryString;
                    return null;

                case QueryChanges:
                    // the bit mask is evaluated after the switch
                    break;

                case Warning:
                    if (loadExceptions == null)
                    {
                        loadExceptions = new ArrayList<Exception>();
                    }
                    return new WarningParser();

                case ReportProperties:
                    // define the paper orient
                    getReportProperties().setPaperOrient(1, 256);
                    // The orientation is set to a default before the properties element fills in
                    // its values.
                    return this.renderer.getReportProperties();

                case AreaPair:
                    int type = ParserUtils.getType(attrs);
                    switch (type)
                    {
                        case 30: // group
                            int level = Integer.parseInt(attrs.getValue("id"));
                            parser = new AreaPair(type, renderer, level);
                            break;

                        case 24:
                        case 27:
                        case 33:
                            parser = new AreaPair(type, renderer);
                            break;
                    }
                    break;

                case Field:
                    String fieldType = attrs.getValue("type");
                    TypeNames typeName = TypeNames.getValueOf(fieldType);
                    if (typeName == null)
                    {
                        error("No type given for <Field> Tag! ");
                        return null;
                    }

                    String s = attrs.getValue("valueType");
                    int valueType = -1;
                    if (s != null)
                    {
                        // Only the listed types are kept, reduced modulo 128. Java's % keeps the
                        // sign, so -138 gives -10. All other types become -1, which means the type
                        // is not set.
                        valueType = Integer.valueOf(s);

                        switch (valueType % 128)
                        {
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
                                valueType = valueType % 128;
                                break;

                            default:
                                valueType = -1; // don't set anything
                        }
                    }

                    switch (typeName)
                    {
                        case FormulaField:
                            // The temporary name is replaced once the field element has been read.
                            FormulaField newField = getFields().addFormulaField(
                                    "temp" + System.identityHashCode(fieldType), "", 0);
                            newField.setValueType(valueType);
                            parserStatus.currentField = newField;
                            return newField;

                        case SqlExprField:
                            SQLField newSqlField = new SQLField(renderer);
                            newSqlField.setValueType(valueType);
                            renderer.sqlFields = (SQLField[]) Fields.add(renderer.sqlFields, newSqlField);
                            parserStatus.currentField = newSqlField;
                            return newSqlField;

                        case SummaryField:
                            SummaryField sumNewField = new SummaryField(renderer);
                            sumNewField.setValueType(valueType);
                            renderer.summaryFields = (SummaryField[]) Fields.add(renderer.summaryFields, sumNewField);
                            parserStatus.currentField = sumNewField;
                            return sumNewField;

                        case SortField:
                            SortField sortNewField = new SortField(renderer);
                            sortNewField.setValueType(valueType);
                            renderer.sorts = (SortField[]) Fields.add(renderer.sorts, sortNewField);
                            parserStatus.currentField = sortNewField;
                            return sortNewField;

                        case GroupNameField:
                            GroupField groupNewField = new GroupField(renderer);
                            groupNewField.setValueType(valueType);
                            renderer.grFields = (GroupField[]) Fields.add(renderer.grFields, groupNewField);
                            parserStatus.currentField = groupNewField;
                            return groupNewField;

                        // all mapped by a temporary field
                        case PromptVarField:
                            PromptField promptNewField = getFields().addPromptField(
                                    "temp" + System.identityHashCode(fieldType), "", valueType);
                            parserStatus.currentField = promptNewField;
                            return promptNewField;

                        case GroupSelection:
                            FormulaField groupFormulaField = new FormulaField(renderer);
                            groupFormulaField.setValueType(valueType);
                            FormulaField retField = renderer.setGroupSelection(groupFormulaField);
                            parserStatus.currentField = retField;
                            groupFormulaField.setFormulaType(2);
                            return groupFormulaField;

                        case RecordSelection:
                            groupFormulaField = new FormulaField(renderer);
                            groupFormulaField.setValueType(valueType);
                            renderer.setRecordSelectionFormula(groupFormulaField);
                            parserStatus.currentField = renderer.getRecordSelectionFormula();
                            groupFormulaField.setFormulaType(1);
                            return groupFormulaField;

                        case UserFunction:
                            UserFunctionImpl uf = new UserFunctionImpl(this.renderer.userFunctions);
                            uf.setValueType(valueType);
                            renderer.userFunctions.addFunction(uf);
                            parserStatus.currentField = null;
                            return uf;
                    }

                    error("unknown Field type: " + typeName);
                    return null;

                default:
                    return null;
            }

            String mask = attrs.getValue("mask");
            if (mask != null)
            {
                // an old bit mask defines which parts of the query may be changed
                int changesBits = Integer.valueOf(mask);

                renderer.getDbTables().getQryChanges()[0] = (changesBits & 0x01) > 0;
                renderer.getDbTables().getQryChanges()[1] = (changesBits & 0x02) > 0;
                renderer.getDbTables().getQryChanges()[2] = (changesBits & 0x04) > 0;
                renderer.getDbTables().getQryChanges()[3] = (changesBits & 0x08) > 0;
                renderer.getDbTables().getQryChanges()[4] = (changesBits & 0x10) > 0;
                renderer.getDbTables().getQryChanges()[5] = (changesBits & 0x20) > 0;
                // redim here with no queries
                renderer.getDbTables().setQryChangeStrings(null);
            }
            return parser;
        }
        catch (ReportException ex)
        {
            printStackTrace(ex);
            return null;
        }
    }

    @Override
    public void parseText(String data, Map<String, Object> properties)
    {
        // do nothing
    }

    @Override
    public void parseEndElement(XMLTag parent, String name, Map<String, Object> properties)
            throws FatalParserException
    {
        try
        {
            XMLTag tag = XMLTag.getValueOf(name);

            switch (tag)
            {
                case Datasource:
                    parserStatus.currentDatasource = null;
                    break;
                case DataSourceConfiguration:
                    // Unchanged properties mean the installed configuration can be referenced by
                    // name. Otherwise the rebuilt copy is attached.
                    if (parserStatus.currentDatasourceConfiguration != null)
                    {
                        if (parserStatus.currentDatasourceConfigurationChanged)
                        {
                            // if one of the properties has changed
                            parserStatus.currentDatasource
                                    .setDataSourceConfiguration(parserStatus.currentDatasourceConfiguration);
                        }
                        else
                        {
                            // no property has changed, so we can use the configuration name
                            parserStatus.currentDatasource
                                    .setDataSourceConfigurationName(parserStatus.currentDatasourceConfiguration
                                            .getConfigurationName());
                        }
                    }
                    break;

                case Field:
                    getFields().initiateRefreshEvent(parserStatus.currentField, 0);
                    parserStatus.currentField = null;
                    break;

                case Report:
                    // after parsing the report, fields that are linked to groups need reinitialising
                    // so they get added properly - especially running total fields that do not
                    // reset on group.
                    this.renderer.getEngine().getFields().linkWhenFinish();

                    // The parser status is used for a single parse only and is released
                    // afterwards.
                    parserStatus = null;
                    break;
            }

        }
        catch (ReportException e)
        {
            printStackTrace(e);
        }
    }

    @Override
    public boolean isDOMParser()
    {
        return false;
    }

    @Override
    public void parseDOM(Node node, Map<String, Object> properties) throws FatalParserException
    {
        // never parsed
    }

    /**
     * Replaces the map that tracks the created engines.
     * 
     * @param map the new map
     */
    static void setEngineList(WeakHashMap map)
    {
        // The replacement map is wrapped as synchronized, like the default one.
        engineList = Collections.synchronizedMap(map);
    }

    public Properties getMetaProperties()
    {
        return metaProperties;
    }

    /**
     * Sets the meta properties of the report.
     * 
     * @param metaProperties the new meta properties
     * @throws IllegalArgumentException if metaProperties is null
     */
    public void setMetaProperties(Properties metaProperties)
    {
        if (metaProperties == null)
        {
            throw new IllegalArgumentException("null not allowed");
        }
        this.metaProperties = metaProperties;
    }

    public int getReportID()
    {
        return renderer.id;
    }

    /**
     * Returns the trigger of this engine, creates it on first call.
     * 
     * @return the trigger
     */
    public Trigger getTrigger()
    {
        // The trigger is created lazily and passed to the renderer only while the engine is not
        // yet finished.
        if (trigger == null)
        {
            trigger = new Trigger();
            if (renderer != null)
            {
                renderer.setTrigger(trigger);
            }
        }
        return trigger;
    }

    @Override
    @Nonnull
    public EngineStatistics getStatistics()
    {
        return statistics;
    }
}
