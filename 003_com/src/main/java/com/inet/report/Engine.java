package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.lib.util.DotNetUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.report.cache.CacheConfig;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.PropertyCodec;
import com.inet.report.config.font.FontUtil;
import com.inet.report.event.ClippingListener;
import com.inet.report.event.EngineFinishEvent;
import com.inet.report.event.EngineFinishListener;
import com.inet.report.formula.Formula;
import com.inet.report.formula.FormulaExpression;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.list.ElementList;
import com.inet.report.list.FieldList;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.ReportElementType;
import com.inet.report.parser.ReportXmlHandler;
import com.inet.report.permissions.PermissionChecker;
import com.inet.report.permissions.PermissionException;
import com.inet.report.rowsource.RowCursor;
import com.inet.report.statistic.FetchStatistics;
import com.inet.report.translation.Translations;
import com.inet.report.translation.TranslationsFactory;
import com.inet.report.util.CoreFileWriter;
import com.inet.report.util.LocaleUtils;
import com.inet.report.util.ValueConverter;
import com.inet.viewer.ViewerUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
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

import javax.imageio.ImageIO;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * This is an engine for printing reports.
 * <p>
 * The basic methods used to
 * generate a report and print it are setReportFile(), setData(ResultSet)
 * and execute()
 * </p>
 */
public class Engine
                implements NodeParser, Serializable
{

    /** area type: report header type id */
    public static final String AREA_TYPE_REPORT_HEADER       = "RH"; //$NON-NLS-1$
    /** area type: page header type id */
    public static final String AREA_TYPE_PAGE_HEADER         = "PH"; //$NON-NLS-1$
    /** area type: group header type id prefix */
    public static final String AREA_TYPE_GROUP_HEADER_PREFIX = "GH"; //$NON-NLS-1$
    /** area type: detail area type id */
    public static final String AREA_TYPE_DETAIL              = "D"; //$NON-NLS-1$
    /** area type: group footer type id prefix */
    public static final String AREA_TYPE_GROUP_FOOTER_PREFIX = "GF"; //$NON-NLS-1$
    /** area type: report footer type id */
    public static final String AREA_TYPE_REPORT_FOOTER       = "RF"; //$NON-NLS-1$
    /** area type: page footer type id */
    public static final String AREA_TYPE_PAGE_FOOTER         = "PF"; //$NON-NLS-1$

    /** pattern of prompt names that belong to a subreport: "#index#name" */
    static final String SUBREPORT_PROMPT_PATTERN = "^#(\\d+)#(.*)"; //$NON-NLS-1$

    /**
     * The ParseState is used to hold state between Start- and End-Element calls.
     * This scheme works only if parsing is done on a single thread.
     */
    private class ParseState {

        private Datasource     datasource            = null;

        private Field          field;

        private DataSourceConfiguration configuration;

        private boolean configured;
    }

    /** the current element parse state */
    private transient ParseState parseState = new ParseState();

    int               documentPageCount;
    /**
     * the number of records contained in the report or -1 when unknown or not selected
     */
    protected int     recordCount           = -1;

    transient Throwable lastException;

    private String            errorMsg;

    EngineContext              reportContext;
    com.inet.report.list.ReportPageStore cachedPages;

    /**
     * true if engine is finished
     */
    boolean           finished;
    private final boolean subReport;

    /**
     * true if user already called execute for this report.
     */
    boolean           executing;

    private Properties userProperties;

    /**
     * true if the subreport parameters define a type
     */
    private boolean typeDefined;

    final Object      finishLock            = new Integer(0);

    /* warnings that occurred during parsing */
    transient ArrayList<Exception>     loadExceptions;

    transient RDC.MsgListener msgListener;

    /**
    * time series of each executed engine event
    */
    transient ArrayList<Long>              startTimes;

    /**
     * description series of each executed engine event
     */
    transient StringList              eventLog;

    /**
     * the report engine's export format id, like "pdf" or "rtf"
     */
    final String format;

    /**
     * export format id used when no engine is used (java/awt renderer)
     */
    public static final String NO_EXPORT  = "java";                 //$NON-NLS-1$

    /**
     * export format id used for exporting in PDF format
     */
    public static final String EXPORT_PDF = "pdf";                  //$NON-NLS-1$

    /**
     * export format id used for exporting in Microsoft RTF format
     */
    public static final String EXPORT_RTF = "rtf";                  //$NON-NLS-1$

    /**
     * export format id used for exporting in HTML format
     */
    public static final String EXPORT_HTML = "htm";                 //$NON-NLS-1$

    /**
     * export format id used for exporting in Microsoft Excel format
     */
    public static final String EXPORT_XLS = "xls";                  //$NON-NLS-1$

    /**
     * export format id used for exporting in XML format
     */
    public static final String EXPORT_XML = "xml";                  //$NON-NLS-1$

    /**
     * export format id used for exporting in plain text format
     */
    public static final String EXPORT_TXT = "txt";                  //$NON-NLS-1$

    /**
     * export format id used for exporting in CSV format
     */
    public static final String EXPORT_CSV = "csv";                  //$NON-NLS-1$

    /**
     *  export format id used for exporting in Postscript level 1 format
     */
    public static final String EXPORT_PS = "ps";                    //$NON-NLS-1$

    /**
     * export format id used for exporting in Postscript level 2 format
     */
    public static final String EXPORT_PS2 = "ps2";                  //$NON-NLS-1$

    /**
     * export format id used for exporting in Postscript level 3 format.
     */
    public static final String EXPORT_PS3 = "ps3";                  //$NON-NLS-1$

    /**
     * export format id used for exporting data (only detail lines) to a CSV file, exported by a CSV renderer
     */
    public static final String EXPORT_DATA = "data";                //$NON-NLS-1$

    /**
     * export format id used for exporting in SVG (vector graphic) format.
     */
    public static final String EXPORT_SVG = "svg";

    /**
     * export format id used for Analysis Report Descriptor format.
     */
    public static final String EXPORT_JRA = "jra";

    /**
     * export format id used for exporting as a Java archive.
     */
    public static final String EXPORT_JAR = "jar";

    /** export format id used for exporting in PNG format. */
    public static final String EXPORT_PNG = "png"; //$NON-NLS-1$
    /** export format id used for exporting in GIF format. */
    public static final String EXPORT_GIF = "gif"; //$NON-NLS-1$
    /** export format id used for exporting in JPG format. */
    public static final String EXPORT_JPG = "jpg"; //$NON-NLS-1$
    /** export format id used for exporting in JPEG format. */
    public static final String EXPORT_JPEG = "jpeg"; //$NON-NLS-1$
    /** export format id used for exporting in BMP format. */
    public static final String EXPORT_BMP = "bmp"; //$NON-NLS-1$

    private Hashtable         userData;

    private static WeakHashMap engines              = new WeakHashMap();

    private static List embeddableFontNames;
    private transient ArrayList<EngineFinishListener> finishListeners;

    private Properties metaProperties = new Properties( );

    /**
     * Create a new Engine. The default export format is displaying
     * the document using a renderer available within the java.awt classes.
     */
    public Engine()
    {
        initialize();
        // Every engine is registered in a weak map, so stopAll can reach it without keeping it
        // from being garbage collected.
        synchronized( Engine.class )
        {
            engines.put( this, null );
        }

        reportContext = new JavaFormatContext( this );
        format = Engine.NO_EXPORT;

        subReport = false;
    }

    /**
     * Creates a new Engine with the data access and export initialized for a given <tt>outputFormat</tt>.
     * If you pass in an invalid outputFormat, you will receive a {@link ReportException}.
     *
     * @param outputFormat the export format the engine will use if the execute method is invoked
     *      <ul>
     *          <li>{@link #EXPORT_PDF}</li>
     *          <li>{@link #EXPORT_RTF}</li>
     *          <li>{@link #EXPORT_HTML}</li>
     *          <li>{@link #EXPORT_XLS}</li>
     *          <li>{@link #EXPORT_XML}</li>
     *          <li>{@link #EXPORT_PS}</li>
     *          <li>{@link #EXPORT_PS2}</li>
     *          <li>{@link #EXPORT_PS3}</li>
     *          <li>{@link #EXPORT_TXT}</li>
     *          <li>{@link #EXPORT_CSV}</li>
     *          <li>{@link #EXPORT_DATA}</li>
     *          <li>{@link #EXPORT_SVG}</li>
     *          <li>{@link #NO_EXPORT} (default)</li>
     *          <li>{@link #EXPORT_PNG}</li>
     *          <li>{@link #EXPORT_JPG}</li>
     *          <li>{@link #EXPORT_JPEG}</li>
     *          <li>{@link #EXPORT_GIF}</li>
     *          <li>{@link #EXPORT_BMP}</li>
     *      </ul>
     * @throws ReportException thrown if the report format is invalid.
     */
    public Engine( String outputFormat )
        throws ReportException
    {
        initialize();
        subReport = false;
        synchronized( Engine.class )
        {
            engines.put( this, null );
        }

        if( outputFormat == null || outputFormat.length() == 0 )
        {
            this.reportContext = new JavaFormatContext( this );
            this.format = Engine.NO_EXPORT;
        }
        else
        {
            // Most formats are matched by prefix, so variants such as "pdf..." or "rtf..." select
            // the base format. "data", "txt" and "svg" and the image formats must match exactly.
            String f = outputFormat.toLowerCase();
            if( f.equals( Engine.NO_EXPORT ) )
            {
                this.reportContext = new JavaFormatContext( this );
                this.format = Engine.NO_EXPORT;
            }
            else if( f.startsWith( Engine.EXPORT_PDF ) )
            {
                this.reportContext = new PdfFormatContext( this );
                this.format = Engine.EXPORT_PDF;
            }
            else if( f.startsWith( Engine.EXPORT_PS ) )
            {
                this.reportContext = new PostScriptFormatContext( this );
                this.format = Engine.EXPORT_PS;
                if( f.equals( Engine.EXPORT_PS ) )
                {
                    ( (PostScriptFormatContext)this.reportContext ).level = 1;
                }
                else if( f.equals( Engine.EXPORT_PS2 ) )
                {
                    ( (PostScriptFormatContext)this.reportContext ).level = 2;
                }
                else if( f.equals( Engine.EXPORT_PS3 ) )
                {
                    // Level 3 is used only when the runtime supports it, and level 2 otherwise, so
                    // "ps3" never fails to construct.
                    if( EngineUtils.isPs3Supported() )
                    {
                        ( (PostScriptFormatContext)this.reportContext ).level = 3;
                    }
                    else
                    {
                        ( (PostScriptFormatContext)this.reportContext ).level = 2;
                    }
                }
            }
            else if( f.startsWith( Engine.EXPORT_RTF ) )
            {
                this.reportContext = new RtfFormatContext( this );
                this.format = Engine.EXPORT_RTF;
            }
            else if( f.startsWith( Engine.EXPORT_HTML ) )
            {
                // Everything after the first three characters is passed on as the HTML variant,
                // taken from the original string with its case kept; for "htmfoo" the variant is
                // "foo" and the format id becomes "htmfoo".
                String v = outputFormat.substring( 3 );
                this.reportContext = new HtmlFormatContext( this, v );
                this.format = Engine.EXPORT_HTML + v;
            }
            else if( f.startsWith( Engine.EXPORT_CSV ) )
            {
                // A semicolon right after "csv" selects semicolon-separated output; for example
                // "csv;" gives ';' while "csv" and "csv," use the default separator. The format id
                // is "csv" in both cases.
                if( f.length() > 3 && f.charAt( 3 ) == ';' )
                {
                    this.reportContext = new CsvFormatContext( this, ';' );
                    this.format = Engine.EXPORT_CSV;
                }
                else
                {
                    this.reportContext = new CsvFormatContext( this );
                    this.format = Engine.EXPORT_CSV;
                }
            }
            else if( f.startsWith( Engine.EXPORT_XLS ) )
            {
                this.reportContext = new XlsFormatContext( this );
                this.format = Engine.EXPORT_XLS;
            }
            else if( f.startsWith( Engine.EXPORT_XML ) )
            {
                this.reportContext = new XmlFormatContext( this );
                this.format = Engine.EXPORT_XML;
            }
            else if( f.equals( Engine.EXPORT_DATA ) )
            {
                this.reportContext = new DataFormatContext( this );
                this.format = Engine.EXPORT_DATA;
            }
            else if( f.equals( Engine.EXPORT_TXT ) )
            {
                this.reportContext = new TxtFormatContext( this );
                this.format = Engine.EXPORT_TXT;
            }
            else if( f.equals( Engine.EXPORT_SVG ) )
            {
                this.reportContext = new SvgFormatContext( this );
                this.format = Engine.EXPORT_SVG;
            } else if( f.equals( Engine.EXPORT_PNG ) || f.equals( Engine.EXPORT_GIF ) || f.equals( Engine.EXPORT_JPG ) || f.equals( Engine.EXPORT_JPEG ) || f.equals( Engine.EXPORT_BMP ) )
            {
                // All raster formats share one format id; the requested subtype is passed to the
                // renderer as f.
                this.reportContext = new com.inet.report.renderer.image.ImageRenderer( this, f );
                this.format = Engine.EXPORT_PNG;
            }
            else
            {
                Object[] tokens = new Object[]{ outputFormat };
                throw ReportExceptionFactory.createReportException( ErrorCode.InvalidOutFmt,
                                                                    tokens );
            }
        }
    }

    /**
     * Creates an engine for a subreport.
     *
     * @param contest the report context for which the created engine is used.
     */
    Engine( EngineContext contest )
    {
        initialize();
        this.reportContext = contest;
        String f;
        try
        {
            // A subreport engine takes its export format from its parent. If there is no parent or
            // it is not ready, the format stays null.
            f = getParent().format;
        }
        catch( Throwable tt )
        {
            f = null;
        }
        this.format = f;
        this.subReport = true;
    }

    private void initialize()
    {
        EngineUtils.ensureLoaded();

        status = new EngineStatus();
    }

    /**
     * close of all internal resources of the rpt engine. This method is especially
     * useful for "restarting" of the engine. After shutdown you can create an engine instance again.
     */
    public static synchronized void shutdown()
    {
        EngineUtils.shutdown();
    }

    /**
    * Returns the number of print records of a report.
    * Note: the print record count always counts print records, not database records.
    *
    * @return int the number of records if this data is known or -1 otherwise
    */
    public int getRecordCount()
    {
        return recordCount;
    }

    /**
     * Defines the PageStore-instance that is used for the finished report
     *
     * @param p the page store for the document
     */
    public void setCachedPages( com.inet.report.list.ReportPageStore p )
    {
        if( p != null )
        {
            cachedPages = p;
        }
    }

    /**
     * Checks if reportContext is not null and the engine is not finished. Otherwise an Exception is thrown.
     *
     * @throws ReportException is thrown if reportContext is null
     */
    private void ensureActive()
        throws ReportException
    {
        // A finished engine has a null context, so both conditions report the same "finished"
        // error.
        if( reportContext == null || finished )
        {
            Object[] tokens = new Object[0];
            throw ReportExceptionFactory.createReportException( ErrorCode.EngineIsFinished,
                                                                tokens );
        }
    }

    /**
     * Checks if you can access properties or methods of the engine.
     * This is done by checking if reportContext is null and if datafile is loaded.
     *
     * @throws ReportException is thrown if the report has no data
     */
    void ensureReady()
        throws ReportException
    {
        ensureActive();
        // Once a load or run has failed, every later call that needs a ready engine rethrows that
        // same failure.
        if( lastException != null )
        {
            ReportException re = ReportExceptionFactory.createReportExceptionWithCause( lastException );
            BaseUtils.printStackTrace( re );
            throw re;
        }

        // A report file must have been set; with no URL most accessors would fail later on an
        // empty context.
        if( reportContext.reportUrl == null )
        {
            Object[] tokens = new Object[0];
            throw ReportExceptionFactory.createReportException( ErrorCode.NoRptFile,
                                                                tokens );
        }
    }

    /**
     * Build prompts from the report context. This only works if the report is already loaded.
     *
     * @param root the parent report context
     * @return array of prompts
     */
    final static Prompt[] buildPrompts( EngineContext root )
    {
        ResourceBundle bundle = EngineUtils.getResourceBundle( root );
        ArrayList<EngineContext> allReports = new ArrayList<EngineContext>();
        allReports.add( root );
        if( root.subContexts != null )
        {
            allReports.addAll( root.subContexts );
        }
        // adds subreports to list, the subreports has numbers, so that the
        // parameters can be set.
        ArrayList<Prompt> p = new ArrayList<Prompt>();
        // Index 0 is the main report and indexes from 1 are subreports in subContexts order; a
        // subreport prompt is named "#j#name" to match SUBREPORT_PROMPT_PATTERN, for example
        // "#2#Year".
        for( int j = 0; j < allReports.size(); j++ )
        {
            EngineContext ctxt = allReports.get( j );
            int len = ctxt.getPromptFields().length;

            for( int i = 0; i < len; i++ )
            {
                PromptField prompt = ctxt.getPromptFields()[i];
                // Prompts that carry subreport link values are filled by the engine and are never
                // shown to the user.
                if( prompt.isSubreportLink() )
                {
                    // not common prompt field
                    continue;
                }

                Prompt pt = new Prompt();
                // An unused prompt is still added, with only the notUsed flag set, so the
                // positions in the array stay in step with the prompt fields.
                if( !prompt.isUsed() )
                {
                    pt.notUsed = true; // is true if prompt has no impact.
                }
                else
                {
                    if( j > 0 )
                    {
                        pt.setName( "#" + j + "#" + prompt.name ); //$NON-NLS-1$//$NON-NLS-2$
                        try
                        {
                            pt.setSubreportName( ctxt.getEngine().getReportTitle() );
                        }
                        catch( ReportException e )
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        pt.setName( prompt.name );
                    }

                    if( bundle != null )
                    {
                        pt.setDisplayName( EngineUtils.translate( bundle, prompt.name ) );
                        pt.promptText = EngineUtils.translate( bundle, prompt.promptText );
                    }
                    else
                    {
                        pt.setDisplayName( prompt.name );
                        pt.promptText = prompt.promptText;
                    }
                    DefaultValue[] def = prompt.getDefaultValues();
                    if( def == null )
                    {
                        def = new DefaultValue[0];
                    }
                    Object[] values = new Object[def.length];
                    String[] descs = new String[def.length];
                    for( int ii = 0; ii < def.length; ii++ )
                    {
                        values[ii] = def[ii].getValue();
                        descs[ii] = def[ii].getDescription();
                    }
                    pt.defaultValues = ValueConverter.convertArray( values,
                                                                    prompt.valueType );
                    pt.descs = descs;
                    if( prompt.value != null )
                    {
                        pt.value = ValueConverter.convert( prompt.value,
                                                           prompt.valueType );
                    }
                    if( prompt.minRangeValue != null && prompt.getUseRange() )
                    {
                        pt.minValue = ValueConverter.convert( prompt.minRangeValue,
                                                              prompt.valueType );
                    }
                    if( prompt.maxRangeValue != null && prompt.getUseRange() )
                    {
                        pt.maxValue = ValueConverter.convert( prompt.maxRangeValue,
                                                              prompt.valueType );
                    }
                    pt.valueType = prompt.valueType;
                    // Only the value type modulo 128 is passed on; for example a value type of 139
                    // gives 11.
                    pt.valueTypeNewProt = prompt.valueType % 128;

                    pt.multi = prompt.allowMultipleValues;
                    // Even values of discreteOrRangeType mean discrete values are allowed and any
                    // value above 0 means ranges are allowed; 0 gives discrete only, 1 range only,
                    // 2 both.
                    pt.discrete = prompt.discreteOrRangeType % 2 == 0;
                    pt.range = prompt.discreteOrRangeType > 0;
                    pt.editMask = prompt.isPasswordField() ? "password" : ""; //$NON-NLS-1$//$NON-NLS-2$
                    pt.isEditable = prompt.isEditable();
                    pt.onlyDescs = prompt.isDescriptionOnly();

                    if( prompt.tableSource != null )
                    {
                        Database d = prompt.tableSource.getDatasource().getDatabase();
                        if( d instanceof DatabaseInformix )
                        {
                            pt.informixPrompt = true;
                        }
                    }
                    // The prompt text is translated a second time here, after the first
                    // translation when the prompt was built; descriptions are translated only in
                    // this step.
                    if( bundle != null )
                    {
                        pt.promptText = EngineUtils.translate( bundle, pt.promptText );
                        String[] strs = pt.descs;
                        for( int k = 0; k < strs.length; k++ )
                        {
                            if( strs[k] != null )
                            {
                                strs[k] = EngineUtils.translate( bundle, strs[k] );
                            }
                        }
                    }
                    DynamicValueProvider dv = prompt.getDefaultValueProvider();
                    if( dv instanceof CascadingValueProvider )
                    {
                        pt.setCascadingParent( ( (CascadingValueProvider)dv ).getParent().getName() );
                    }
                }
                p.add( pt );
            }
        }
        // The prompts are copied into an array of exactly the final size.
        Prompt[] array = new Prompt[p.size()];
        for( int l = 0; l < array.length; l++ )
        {
            array[l] = (Prompt)p.get( l );
        }
        return array;
    }

    /**
     * Returns the name of the creator application that has been set by method setCreator.
     * 
     * @return the name of the creator application
     */
    public static String getCreator()
    {
        return ReportCreatorHolder.creator;
    }

    /**
     * Set the name of the creator application that will be stored in the exported document.
     *
     * @param creator the name of the creator
     */
    public static void setCreator( String creator )
    {
        if( creator == null )
        {
            throw new NullPointerException( "The creator specified with setCreator is null." ); //$NON-NLS-1$
        }
        ReportCreatorHolder.creator = creator;
    }

    /**
     * Set the locale for formatting numeric values
     *
     * @param locale - the locale
     * @throws ReportException
     *             the thrown exception has the subtype {@link ReportException}</p>
     *             <ul>
     *             <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *             </ul>
     */
    public void setLocale( Locale locale )
        throws ReportException
    {
        ensureReady();
        if( BaseUtils.isInfo() )
        {
            BaseUtils.info( "Set locale: " + locale );  //$NON-NLS-1$
        }
        if( locale != null && BaseUtils.isWarn() )
        {
            String msg = LocaleUtils.checkLocale( locale );
            if( msg != null )
            {
                BaseUtils.warning( "setLocale: " + msg ); //$NON-NLS-1$
            }
        }
        // For setLocale the engine and client locale are the same value.
        applyLocale( locale, locale );
    }

    /**
     * Set the client locale. The client locale is the target of filter operations.
     * @param locale the client locale
     * @throws ReportException
     *             the thrown exception has the subtype {@link ReportException}</p>
     *             <ul>
     *             <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *             </ul>
     */
    public void setClientLocale( Locale locale )
            throws ReportException
    {
        ensureReady();
        if( BaseUtils.isInfo() )
        {
            BaseUtils.info( "Set client locale: " + locale );  //$NON-NLS-1$
        }
        if( locale != null && BaseUtils.isWarn() )
        {
            String msg = LocaleUtils.checkLocale( locale );
            if( msg != null )
            {
                BaseUtils.warning( "setClientLocale: " + msg ); //$NON-NLS-1$
            }
        }
        // the country of the machine locale is used for the second locale
        Locale engineLocale = new Locale( locale.getLanguage(), reportContext.machineLocale.getCountry(), locale.getVariant() );
        applyLocale( locale, engineLocale );
    }

    /**
     * Sets the locales of this engine and all its subreports.
     *
     * @param engineLocale the engine locale
     * @param clientLocale the client locale
     * @throws ReportException
     *             the thrown exception has the subtype {@link ReportException}</p>
     *
     */
    private void applyLocale( Locale engineLocale, Locale clientLocale )
        throws ReportException
    {
        try
        {
            this.reportContext.locale = engineLocale;
            this.reportContext.clientLocale = clientLocale;
            FetchStatistics.setLocale( clientLocale );

            if( this.reportContext.subContexts != null )
            {
                for( int i = 0; i < this.reportContext.subContexts.size(); i++ )
                {
                    EngineContext ctx = this.reportContext.subContexts.get( i );
                    ctx.locale = engineLocale;
                    ctx.clientLocale = clientLocale;
                }
            }
        }
        catch( Throwable e )
        {
            BaseUtils.info( "Could not set the locale: " + engineLocale ); //$NON-NLS-1$
            BaseUtils.printStackTrace( e );
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Returns the report's locale.
     *
     * @return the locale of this report
     * @throws ReportException
     *             the thrown exception has the subtype {@link ReportException}</p>
     *             <ul>
     *             <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *             </ul>
     */
    public Locale getLocale()
        throws ReportException
    {
        ensureReady();
        return this.reportContext.locale;
    }

    /**
     * Sets the numeral language identifier to be used by the engine for
     * formula evaluation, if formulas are dependent on the current numeral
     * language.
     *
     * @param numeralLanguage the numeral language identifier
     * @throws ReportException
     *             the thrown exception has the subtype {@link ReportException}</p>
     *             <ul>
     *             <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *             </ul>
     */
    public void setNumeralLanguage( int numeralLanguage )
        throws ReportException
    {
        ensureReady();
        reportContext.numeralLanguage = numeralLanguage;
    }

    /**
     * Returns the numeral language identifier to be used by the engine for
     * formula evaluation.
     *
     * @return the numeral language identifier
     * @throws ReportException
     *             the thrown exception has the subtype {@link ReportException}</p>
     *             <ul>
     *             <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *             </ul>
     */
    public int getNumeralLanguage() 
        throws ReportException
    {
        ensureReady();
        return reportContext.numeralLanguage;
    }

    /**
     * Sets the user properties. For subreports the properties of the main report are set.
     * <p>
     * setUserProperties() can be called *before* the report file has been loaded
     * </p>
     * @param props engine user properties
     *
     * @throws ReportException
     *             the thrown exception has the subtype
     *             <ul>
     *             <li>{@link ReportException}: error code 0 occurs when the engine has been already closed</li>
     *             </ul>
     */
    public void setUserProperties( Properties props )
        throws ReportException
    {
        ensureActive();
        // A subreport does not keep its own properties; each call goes up to the main report, so
        // all engines in the tree share one set. The local copy is stored as well.
        if( reportContext != null && reportContext.id != 0 )
        {
            getParent().setUserProperties( props );
        }
        userProperties = props;
    }

    /**
     * Returns the user properties. For subreports the properties of the main report are returned.
     *
     * @return engine user properties
     *
     * @throws ReportException
     *            the thrown exception has the subtype
     *             <ul>
     *             <li>{@link ReportException}: error code 0 occurs when the engine has been already closed</li>
     *             </ul>
     */
    public Properties getUserProperties()
        throws ReportException
    {
        ensureActive();
        if( reportContext != null && reportContext.id != 0 )
        {
            return getParent().getUserProperties();
        }
        return userProperties;
    }

    /**
     * Get the user data. The user data can be set with {@link #setUserData(Hashtable)}.
     * @return the user data of <code>null</code> if setUserData was never called.
     */
    public Hashtable getUserData()
    {
        return userData;
    }

    /**
     * Sets user data.
     *
     * @param data user data
     */
    public void setUserData( Hashtable data )
    {
        this.userData = data;
    }

    /**
     * Get the engine that is the parent of this engine.
     *
     * @return Engine the engine that is the parent of this subreport engine or null
     * @throws ReportException
     *             the thrown exception has the subtype {@link ReportException}</p>
     *             <ul>
     *             <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *             </ul>
     */
    public Engine getParent()
        throws ReportException
    {
        ensureReady();
        // Only the main report has no parent context, and it gets null here.
        return reportContext.getParentContext() == null ? null : reportContext.getParentContext().getEngine();
    }

    void recordEvent( String description )
    {
        if( startTimes == null )
        {
            startTimes = new ArrayList<Long>();
        }
        if( eventLog == null )
        {
            eventLog = new StringList();
        }
        startTimes.add( Long.valueOf( System.currentTimeMillis() ) );
        eventLog.addElement( description );
    }

    /**
     * Execute a report. This method prepares printing of a report.
     * The pages are received with getPageCount(), getPageData(), ...
     * <p>
     * The report and parameters can be set by:
     *
     * <ul>
     *     <li> {@link #setReportFile(String)}</li>
     *     <li> {@link #setData(ResultSet)}</li>
     *     <li> {@link #setData(String[], Object[][])}</li>
     *     <li> {@link #setDataSourceConfigurationName(String)}</li>
     *     <li> {@link #setSproc(String, int)}</li>
     *     <li> {@link #setPrompt(String, int)}</li>
     *     <li> {@link #setPrompts(Vector)}</li>
     *     <li> {@link #setReportTitle(String)}</li>
     * </ul>
     *
     * @throws ReportException if the engine is not loaded, the license is invalid or executing fails
     */
    public void execute()
        throws ReportException
    {
        EngineUtils.ensureLoaded();
        // execute may run only once per engine; a second call fails here, before the license
        // checks or any rendering.
        if( executing )
        {
            Object[] tokens = new Object[0];
            throw ReportExceptionFactory.createReportException( ErrorCode.EngineExecuting,
                                                                tokens );
        }

        // The flag is set before the try block, so it stays true even when execute fails;
        // waitForFinish relies on it to tell a failed run from one that never started.
        executing = true;
        try
        {
            recordEvent( "start execute engine" ); //$NON-NLS-1$

            BaseUtils.info( ConfigurationState.getProductName() + " - " + ConfigurationState.getLicenseText() ); //$NON-NLS-1$

            if( !ConfigurationState.isLicenseValid( 0 ) )
            {
                ConfigurationState.reload( false );
                Object[] tokens = new Object[]{ ConfigurationState.getLicenseText() };
                throw ReportExceptionFactory.createReportException( ErrorCode.LicenseInvalid,
                                                                    tokens );
            }

            if( !ConfigurationState.isVersionValid( 0 ) )
            {
                ConfigurationState.reload( false );
                Object[] tokens = new Object[]{ BaseUtils.getVersion() };
                throw ReportExceptionFactory.createReportException( ErrorCode.LicenseInvalidVersion,
                                                                    tokens );
            }

            if( ConfigurationState.isExpired( (short)0 ) )
            {
                ConfigurationState.reload( false );
                String expired = ConfigurationState.getExpirationDate( false );
                Object[] tokens = new Object[]{ expired };
                throw ReportExceptionFactory.createReportException( ErrorCode.LicenseExpired,
                                                                    tokens );
            }

            if( ConfigurationState.isInvalidIP() )
            {
                ConfigurationState.reload( false );
                Object[] tokens = new Object[0];
                throw ReportExceptionFactory.createReportException( ErrorCode.LicenseInvalidIP,
                                                                    tokens );
            }

            if( !ConfigurationState.isValidCPUCount() )
            {
                ConfigurationState.reload( false );
                Object[] tokens = new Object[]{ Integer.valueOf( ConfigurationState.getCpuCount() ),
                                               Integer.valueOf( ConfigurationState.getLicensedCpuCount() ) };
                throw ReportExceptionFactory.createReportException( ErrorCode.LicenseInvalidCPUcount,
                                                                    tokens );
            }

            // ensureReady runs after the license checks, so a licensing error is reported even
            // before a report file has been set.
            ensureReady();

            if( EngineUtils.isRecordingEnabled() && !reportContext.isOnDemand() )
            {
                CoreFileWriter.writeProperties( userProperties, reportContext );
                CoreFileWriter.writeEngine( this, "" ); //$NON-NLS-1$
            }

            // Reports loaded from the repository protocol skip this check; setReportFile already
            // checked the report location for them.
            if( !"repo".equals( getReportFile().getProtocol() ) )
            {
                PermissionChecker.checkExecuteRight( PermissionChecker.getWebUserInfo(),
                                                     getReportFile() );
            }

            // must be called after reading the report file, because the report
            // file might specify the export format, not the constructor
            checkExportFormat();

            // init jdbc settings
            ReportSetup.initJdbc( reportContext );

            // read data from Database
            ReportSetup.readData( reportContext,
                                  userProperties );

            // The key is the report id of this context, which matches how setQueryFile stores
            // entries; queryFiles may be null at this point.
            if( reportContext.getDatabaseTables().isQueryFileMissing() )
            {
                Object[] tokens = new Object[]{ queryFiles.get( new Integer( reportContext.id ) ) };
                throw ReportExceptionFactory.createReportException( ErrorCode.QueryFileNotFound,
                                                                    tokens );
            }
            // set print date
            if( reportContext.getPrintDate() == null )
                reportContext.setPrintDate( new Date() );

            try
            {
                FetchStatistics.startRendering();
                recordEvent( "finish execute engine" ); //$NON-NLS-1$

                reportContext.render();
            }
            finally
            {
                // The statistics bracket is closed in finally, so a failed render still ends the
                // rendering phase it opened.
                FetchStatistics.finishRendering();
            }
        }
        catch( Throwable t )
        {
            // Only the first failure is kept, so an error recorded earlier during loading or
            // rendering is not replaced by a later follow-on error.
            if( lastException == null )
            {
                lastException = t;
            }
            try
            {
                // Cleanup errors are swallowed so that finish() still runs and releases every
                // waiting thread.
                reportContext.cleanUp();
            }
            catch( Throwable tt )
            {
                // ignore
            }

            // finish() clears reportContext, so the error message has to be taken from
            // lastException, not from the context.
            finish();

            setErrorMsg( EngineUtils.getErrorMessage( lastException ) );

            ReportException re = ReportExceptionFactory.createReportExceptionWithCause( t );

            throw re;
        }
    }

    /**
     * Return the page data. The method can be invoked asynchronous to getPageCount(). If the requested page is
     * not yet available, the method will wait until it is available.
     *
     * @param pageNumber the number of the page to receive
     * @return byte[] page
     * @throws ReportException is thrown if something goes wrong while loading the page with the given number
     */
    public synchronized byte[] getPageData( int pageNumber )
        throws ReportException
    {
        if( pageNumber < 1 )
        {
            throw new IllegalArgumentException( "invalid page number: " + pageNumber ); //$NON-NLS-1$
        }
        // wait for pages
        while( !finished && reportContext != null && ( cachedPages == null || pageNumber >= cachedPages.size() - 1 || reportContext.isRendering() ) )
        {
            waitForFinish();
        }

        if( lastException != null )
        {
            ReportException re = ReportExceptionFactory.createReportExceptionWithCause( lastException );
            BaseUtils.printStackTrace( re );
            throw re;
        }

        // Past the last page the method returns null instead of throwing, so callers can probe for
        // the end of the document by asking for the next page.
        if( pageNumber >= cachedPages.size() )
        {
            return null;
        }
        else
        {
            return cachedPages.getPageData( pageNumber );
        }
    }

    /**
     * Returns the specified font data.
     *
     * @param fontNumber the number of the font to receive
     * @return byte[] font
     */
    public synchronized byte[] getFontData( int fontNumber )
    {
        if( fontNumber < 1 )
        {
            throw new IllegalArgumentException( "invalid font ID: " + fontNumber ); //$NON-NLS-1$
        }

        if( cachedPages == null || cachedPages.getFontCount() == 0 )
        {
            return null;
        }

        if( fontNumber > cachedPages.getFontCount() )
        {
            return cachedPages.getFontData( cachedPages.getFontCount() - 1 );
        }
        else
        {
            return cachedPages.getFontData( fontNumber - 1 );
        }
    }

    /**
     * Returns true if all pages of the document have been processed.
     *
     * @return true if all records have been read and all pages have been created.
     */
    public boolean isFinish()
    {
        return finished;
    }

    /**
     * called by Document when creating of document is finished.
     */
    void finish()
    {
        if( reportContext == null )
            return;

        long durationInMs = EngineUtils.logEvents( startTimes, eventLog );

        URL reportLocation = reportContext.reportUrl;

        if( reportLocation != null )
        {
            BaseUtils.status( "Rendered report " + reportLocation.getFile() + " in " + durationInMs + "ms." );  //$NON-NLS-1$//$NON-NLS-2$
        }

        // Clearing the context is what makes ensureActive fail and ends the waiting loops in
        // getPageCount and getPageData, so it has to happen before the waiters are notified.
        reportContext = null;
        finished = true;
        // Only threads waiting on finishLock, such as getGroupTree, are woken here; threads
        // waiting on the engine monitor in waitForFinish wake on their timeout and then see the
        // finished flag.
        synchronized( finishLock )
        {
            finishLock.notifyAll();
        }

        // Listeners are called after the state changes, so a listener that asks for the page count
        // gets an answer without blocking.
        fireFinish( reportLocation, durationInMs );
    }

    /**
     * wait for engine finishing. The waiting timeout is the idle time of the cache configuration.
     * @throws ReportException is thrown if the engine was not executed or wait is interrupted
     */
    private void waitForFinish()
        throws ReportException
    {
        // Without this check a caller could block forever on an engine that will never render.
        if( !executing )
        {
            throw ReportExceptionFactory.createReportException( ErrorCode.EngineNotExecuted );
        }

        try
        {
            // The wait is bounded by the cache idle time, so a waiter checks the state again at
            // least that often even if no notification arrives. wait() releases the engine
            // monitor, which the synchronized callers hold.
            wait( CacheConfig.getIdleTime() );
            return;
        }
        catch( InterruptedException e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Returns the number of pages of the report. The method waits for engine finishing.
     *
     * @return int number of report's pages
     * @throws ReportException if an error occurred while rendering
     */

    public synchronized int getPageCount()
        throws ReportException
    {
        // We wait for all pages to be finished...
        while( !finished && reportContext != null )
        {
            waitForFinish();
        }

        if( lastException != null )
        {
            ReportException re = ReportExceptionFactory.createReportExceptionWithCause( lastException );
            BaseUtils.printStackTrace( re );
            throw re;
        }

        // returns calculated number of pages, except the "end" page
        return cachedPages == null ? 0 : cachedPages.size() - 1;
    }

    /**
     * Returns the number of document pages of the report. The method waits for engine finishing.
     *
     * @return int number of document pages
     * @throws ReportException if an error occurred while rendering
     */
    public synchronized int getDocumentPageCount()
        throws ReportException
    {
        // We wait for all pages to be finished...
        while( !finished && reportContext != null )
        {
            waitForFinish();
        }

        if( lastException != null )
        {
            ReportException re = ReportExceptionFactory.createReportExceptionWithCause( lastException );
            BaseUtils.printStackTrace( re );
            throw re;
        }

        return documentPageCount;
    }

    /**
     * Applies new database <tt>catalog</tt> to engine. This method is used if a
     * database may include multiple catalogs
     *
     * @param catalog the catalog name used to the engine. "" is same "null"
     * @throws ReportException if some error occurs
     * @see java.sql.Connection#setCatalog(java.lang.String)
     */
    public void setCatalog( String catalog )
        throws ReportException
    {
        ensureReady();
        try
        {
            // An empty string is turned into null, so it selects the database's default catalog,
            // not a catalog whose name is empty.
            if( ( catalog != null ) && ( catalog.length() == 0 ) )
            {
                catalog = null; // allow "Default" catalog
            }
            // Only data source 0 of the main report and of each subreport is changed; any further
            // data sources keep their settings.
            reportContext.getDatabaseTables().getDatasource( 0 ).setCatalog( catalog );

            if( reportContext.subContexts != null )
            {
                for( int i = 0; i < reportContext.subContexts.size(); i++ )
                {
                    reportContext.subContexts.get( i ).getDatabaseTables().getDatasource( 0 ).setCatalog( catalog );
                }
            }
        }
        catch( Throwable e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Applies new <tt>schema</tt>. This method is used if a database may include multiple schemas.
     *
     * @param schema the schema name.  "" is same "null". "" means "Default"
     * @throws ReportException if some error occurs
     */
    public void setSchema( String schema )
        throws ReportException
    {
        ensureReady();
        try
        {
            if( ( schema != null ) && ( schema.length() == 0 ) )
            {
                schema = null; // allow "Default" schema
            }
            reportContext.getDatabaseTables().getDatasource( 0 ).setSchema( schema );

            if( reportContext.subContexts != null )
            {
                for( int i = 0; i < reportContext.subContexts.size(); i++ )
                {
                    reportContext.subContexts.get( i ).getDatabaseTables().getDatasource( 0 ).setSchema( schema );
                }
            }
        }
        catch( Throwable e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Applies crystalclear.properties file to engine.
     *
     * @param protocol Java protocol name (i.e. http, file, etc.)
     * @param host String host name
     * @param dir String report file directory
     * @throws IOException if the path is null
     *
     * @deprecated use setConnection(..) instead
     */
    @Deprecated
    public static void setPath( String protocol, String host, String dir )
        throws IOException
    {
        if( dir != null )
        {
            URL url = new URL( protocol, host, dir + "crystalclear.properties" ); //$NON-NLS-1$
            setPath( url );
        }
        else
        {
            throw new IOException( "File crystalclear.properties not found, Path = null" ); //$NON-NLS-1$
        }
    }

    /**
     * Apply "crystalclear.properties" file location to the engine.
     *
     * @param url the java.net.URL to crystalclear.properties file.
     * @throws IOException if the properties file can not be applied
     *
     * @deprecated use setConnection(..) instead
     */
    @Deprecated
    public static void setPath( URL url )
        throws IOException
    {
        EngineUtils.setPropertiesUrl( url.toString() );
        // force load
        ConfigurationState.reload( false );
    }

    /**
     * Copy data which are placed in given arrays into the engine. Column names without a table
     * prefix are completed with the name of a matching database field.
     *
     * @param columnName String[] contains a list of columns names used in the data array
     * as well as the a list of all possible existing fields in the rpt-file.
     * If columnName contains an unknown column name, a new field is created using this name
     * @param data Object[][] data
     * @param closeOnFinishing currently unused
     *
     * @throws ReportException the thrown exception has the following subtypes:
     * <ul>
     *     <li>{@link ReportException}: <br>
     *          error code 1 is thrown at runtime errors<br>
     *          error code 900: thrown if the reportContext is null, so if this function
     *          is called before the reportContext is initialised</li>
     * </ul>
     */
    public void setData( String[] columnName, Object[][] data, boolean closeOnFinishing )
        throws ReportException
    {
        ensureReady();
        BaseUtils.info( "[Engine.setData] with array and long column name for id: " + reportContext.id ); //$NON-NLS-1$
        if( columnName == null )
        {
            BaseUtils.warning( "[Engine.setData] ReportID: " + reportContext.id + ". Array of columns is null." ); //$NON-NLS-1$ //$NON-NLS-2$
            // With no column names, every database field is listed first and then every SQL
            // expression field, and no data is set.
            columnName = new String[reportContext.getDatabaseFields().size() + reportContext.sqlFields.length];
            int c = 0;
            for( int i = 0; i < reportContext.getDatabaseFields().size(); i++, c++ )
            {
                columnName[c] = reportContext.getDatabaseFields().getField( i ).getName();
            }
            for( int i = 0; i < reportContext.sqlFields.length; i++, c++ )
            {
                columnName[c] = reportContext.sqlFields[i].getName();
            }
            setData( columnName, (Object[][])null );
        }
        else
        {
            for( int i = 0; i < columnName.length; i++ )
            {
                String name = columnName[i];
                // A name without a dot is replaced by the first database field whose full name
                // ends in "." plus that name, so "Name" can match "Customers.Name". The caller's
                // array is changed in place.
                if( name.indexOf( "." ) < 0 ) //$NON-NLS-1$
                {
                    String suffix = "." + name; //$NON-NLS-1$
                    for( int ii = 0; ii < reportContext.getDatabaseFields().size(); ii++ )
                    {
                        String cName = reportContext.getDatabaseFields().getField( ii ).name;
                        if( cName.endsWith( suffix ) )
                        {
                            columnName[i] = cName;
                            break;
                        }
                    }
                }
            }
            setData( columnName,
                     data );
        }
    }

    /**
     * Copy data from an argument into the engine. Important: this method will not run any query and read data from a database
     * but use the provided data.
     *
     * @param columnName Vector contains a list of columns names used in the data array
     * as well as the a list of all possible existing fields in the rpt-file.
     * If columnName contains an unknown column name, a new field is created using this name
     * @param data Vector contains data elements in every row
     * @param closeOnFinishing passed on to {@link #setData(String[], Object[][], boolean)}
     * @exception ReportException thrown if the engine is not yet loaded with a rpt file or some error occurs
     */
    public void setData( Vector columnName, Vector data, boolean closeOnFinishing )
        throws ReportException
    {
        ensureReady();
        BaseUtils.info( "[Engine.setData] with Vector for id: " + reportContext.id ); //$NON-NLS-1$
        if( columnName == null )
        {
            setDataFromFields();
        }
        else
        {
            // allow user to omit data when calling setData() with 0 columns.
            if( data == null )
            {
                BaseUtils.warning( "[Engine.setData] Vector 'data' is null." ); //$NON-NLS-1$
                data = new Vector();
            }
            try
            {
                String[] cname = new String[columnName.size()];
                for( int i = 0; i < cname.length; i++ )
                {
                    cname[i] = String.valueOf( columnName.elementAt( i ) );
                }

                // Rows of any other type than Vector, ObjectList or Object[] are left as null in
                // the copied array.
                Object[][] d = new Object[data.size()][];
                for( int i = 0; i < d.length; i++ )
                {
                    Object o = data.elementAt( i );
                    if( o instanceof Vector )
                    {
                        d[i] = ( (Vector)o ).toArray();
                    }
                    else if( o instanceof ObjectList )
                    {
                        d[i] = ( (ObjectList)o ).toArray();
                    }
                    else if( o instanceof Object[] )
                    {
                        d[i] = (Object[])o;
                    }
                }

                setData( cname,
                         d,
                         closeOnFinishing );
            }
            catch( RuntimeException e )
            {
                BaseUtils.printStackTrace( e );
                throw e;
            }
        }
    }

    /**
     * Copy data which are placed in given arrays into the engine. Important: this method will not run any query and read data from a database, but use the provided data:
     * <pre>
     *      Object[][] myTable = new Object[][]{
     *          new Object[]{"row1Column1", "row1Column2" },
     *          new Object[]{"row2Column1", "row2Column2" },
     *      };
     *      engine.setData(new String[]{"field1","field2"}, myTable );
     *      engine.execute();
     * </pre>
     *
     * @param columnName String[] contains a list of columns names used in the data array
     * as well as the a list of all possible existing fields in the rpt-file.
     * If columnName contains an unknown column name, a new field is created using this name
     * @param data Object[][] data
     *
     * @throws ReportException the thrown exception has the following subtypes:
     * <ul>
     *     <li>{@link ReportException}: <br>
     *          error code 1 is thrown at runtime errors<br>
     *          error code 900: thrown if the reportContext is null, so if this function
     *          is called before the reportContext is initialised</li>
     * </ul>
     */
    public void setData( String[] columnName, Object[][] data )
        throws ReportException
    {
        ensureReady();
        BaseUtils.info( "[Engine.setData] with array for id: " + reportContext.id ); //$NON-NLS-1$
        ReportRowSource cursor = reportContext.getDataCursor();
        // Data from an array is set per instance, so it is read once and not filtered again for
        // each subreport row.
        cursor.setPerInstance( true );
        if( columnName == null )
        {
            setDataFromFields();
        }
        else
        {
            DatabaseTables tables = reportContext.getDatabaseTables();
            FieldList fields = new FieldList();
            // A new field list replaces the current data fields; each column name is matched in
            // order to a full field name, then a short name, then an SQL field ignoring case, and
            // only if all fail a new DatabaseField is made.
            tables.setDataFields( fields );

            for( int i = 0; i < columnName.length; i++ )
            {
                String name = columnName[i];
                int pos = reportContext.getDatabaseFields().indexOf( name );

                if( pos >= 0 )
                {
                    fields.add( reportContext.getDatabaseFields().getField( pos ) );
                    continue;
                }
                // search short name
                pos = reportContext.getDatabaseFields().indexOfShortName( name );
                if( pos >= 0 )
                {
                    fields.add( reportContext.getDatabaseFields().getField( pos ) );
                    continue;
                }
                boolean found = false;
                if( reportContext.sqlFields != null )
                {
                    for( int ii = 0; ii < reportContext.sqlFields.length; ii++ )
                    {
                        if( name.equalsIgnoreCase( reportContext.sqlFields[ii].getName() ) )
                        {
                            fields.add( reportContext.sqlFields[ii] );
                            found = true;
                            break;
                        }
                    }
                    if( found )
                    {
                        continue;
                    }
                }
                DatabaseField newCol = new DatabaseField( reportContext );
                newCol.name = name;
                newCol.shortName = name;
                fields.add( newCol );
            }
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "[Engine.setData] number of Fields: " + columnName.length ); //$NON-NLS-1$
            }
            if( data != null )
            {
                if( BaseUtils.isDebug() )
                {
                    int dataLen = data.length;
                    int colLen = 0;
                    if( dataLen > 0 && data[0] != null )
                    {
                        colLen = data[0].length;
                    }
                    BaseUtils.debug( "[Engine.setData] data array with " + colLen //$NON-NLS-1$
                                     + " columns and " + dataLen + " rows." ); //$NON-NLS-1$ //$NON-NLS-2$
                }

                // On .NET the values are converted in place before the array is cloned, so the
                // caller's row arrays change too.
                if( DotNetUtils.isDotNet() )
                {
                    convertNetToJava( data );
                }
                // clone() copies only the outer array, so the engine shares the row arrays with
                // the caller.
                cursor.setRowSource( new RowCursor( data.clone(),
                                                    cursor ) );
            }
            else
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "[Engine.setData] array 'data' is null" ); //$NON-NLS-1$
                }
                // A null data array yields an empty row source, so the report runs with zero rows
                // instead of failing.
                cursor.setRowSource( new RowCursor( new Object[0][], cursor ) );
            }

            cursor.setCursor( cursor.createCursor() );

            if( EngineUtils.isRecordingEnabled() )
            {
                DatabaseCore.writeData( reportContext );
            }
        }
    }

    /**
     * converts MS CLR types to java types if we are running on .NET
     * using the JDBC-ODBC bridge
     * @param data data to convert
     */
    private void convertNetToJava( Object[][] data )
    {
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "[Engine.setData] converting data from .NET to Java..." ); //$NON-NLS-1$
        }
        // the conversion method is only accessible by reflection
        Class utilsClass;
        try
        {
            // The conversion class is looked up by name at run time; if it cannot be loaded, the
            // data is left as it is.
            utilsClass = Class.forName( "sun.jdbc.odbc.JdbcOdbcUtils" ); //$NON-NLS-1$
        }
        catch( ClassNotFoundException e )
        {
            // not running on or using JDBC-ODBC bridge -> skip conversion of data
            return;
        }
        try
        {
            Method method = utilsClass.getMethod( "convertNet2Java", new Class[]{ Object.class } ); //$NON-NLS-1$
            for( int i = 0; i < data.length; i++ )
            {
                Object[] row = data[i];
                for( int u = 0; u < row.length; u++ )
                {
                    Object old = row[u];
                    try
                    {
                        // A value that cannot be converted keeps its old content and the rest of
                        // the row is still converted.
                        row[u] = method.invoke( null,
                                                new Object[]{ old } );
                    }
                    catch( Exception e1 )
                    {
                        BaseUtils.printStackTrace( e1 );
                    }
                }
            }
        }
        catch( Exception e )
        {
            BaseUtils.printStackTrace( e );
        }

    }

    private void setDataFromFields()
        throws ReportException
    {
        BaseUtils.warning( "[Engine.setData] ReportID: " + reportContext.id + ". Array of columns is null." ); //$NON-NLS-1$ //$NON-NLS-2$
        String[] columnName = new String[reportContext.getDatabaseFields().size() + reportContext.sqlFields.length];
        int c = 0;
        for( int i = 0; i < reportContext.getDatabaseFields().size(); i++, c++ )
        {
            columnName[c] = reportContext.getDatabaseFields().getField( i ).getName();
        }
        for( int i = 0; i < reportContext.sqlFields.length; i++, c++ )
        {
            columnName[c] = reportContext.sqlFields[i].getName();
        }
        setData( columnName, (Object[][])null );
    }

    /**
     * Sets the database connection of the engine.
     *
     * @param connection an open java.sql.connection to a database
     * @throws ReportException
     *             the thrown exception has the subtype
     *             <ul>
     *             <li>{@link ReportException}: error code 0 occurs when the engine has been already closed</li>
     *             <li>{@link ReportException}: error code 1 occurs if an error is raised while reading the meta data of the connection</li>
     *             <li>{@link ReportException}: error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *             </ul>
     */
    public void setConnection( Connection connection )
        throws ReportException
    {
        ensureActive();
        // ensureActive runs first and applyConnection calls ensureReady, so a closed engine
        // reports the finished error before any check for a report file.
        applyConnection( connection,
                         reportContext.getDatabaseTables().getDatasource( 0 ) );
    }

    /**
     * true if the engine should close a database connection after execution, otherwise false
     */
    boolean closeConnectionOnFinishing = true;

    public void setConnectionCloseOnFinishing( boolean b )
    {
        this.closeConnectionOnFinishing = b;
    }

    void applyConnection( Connection connection, Datasource datasource )
        throws ReportException
    {
        BaseUtils.info( "set connection " + connection ); //$NON-NLS-1$
        ensureReady();

        if( connection != null )
        {
            try
            {
                // The metadata is read before the connection is stored, so a connection whose
                // metadata read fails is never used and the SQLException comes back as a
                // ReportException.
                Database.forMetaData( connection.getMetaData(),
                                      false,
                                      true );
            }
            catch( SQLException e )
            {
                throw ReportExceptionFactory.createReportExceptionWithCause( e );
            }
            datasource.setConnection( connection );
        }
        // set "Default" catalog
        datasource.setCatalog( null );
        datasource.setCloseConnection( false );
    }

    /**
     * Breaks engine after the given page
     *
     * @param maxPage value of last page. Values less than or equal to 0 are set to 0.
     */
    public void stopAfterPage( int maxPage )
    {
        EngineContext context = this.reportContext;
        if( context != null )
        {
            // A negative value is raised to 0 here, because -1 is kept for stop(), which means
            // "stop now".
            if( maxPage <= 0 )
            {
                maxPage = 0;
            }
            context.maxPage = maxPage;
        }
    }

    /**
     * Stops the engine. The engine is stopped at the next check, if execute() was called.
     * After stop is called, no further execute() must be done. Also, the Engine is finished, and any caller
     * waiting for pages will get an Exception that indicates that the Engine was stopped. 
     */
    public void stop()
    {
        stop( "API call Engine.stop()" );  //$NON-NLS-1$
    }

    /**
     * Stops the engine. The engine is stopped at the next check, if execute() was called.
     * After stop is called, no further execute() must be done. Also, the Engine is finished, and any caller
     * waiting for pages will get an Exception that indicates that the Engine was stopped. 
     * 
     * @param reason the reason why the stop is called.
     */
    public void stop( String reason )
    {
        try
        {
            EngineContext context = this.reportContext;
            // The fields are copied into locals because another thread may clear them while this
            // method runs.
            com.inet.report.list.ReportPageStore cp = cachedPages;
            if( context != null )
            {
                // perhaps waiting threads should get an interrupted exception
                // at this point, BUT we just finish waiting soon from this point:
                if( cp == null || cp.size() <= 1 )
                {
                    // A failure that is already recorded is kept, so a later stop does not hide
                    // the real cause.
                    if( context.error == null )
                    {
                        Object[] args = new Object[] { reason };
                        context.error = ReportExceptionFactory.createReportException( ErrorCode.stopped, args );
                    }
                }
                context.stopRendering();
            }

            if( cp != null )
            {
                cp.stop();
            }

            // send stop signals to the underlying database connections, if any:
            if( context != null )
            {
                if( BaseUtils.isDebug() )
                {
                    if( reason == null || reason.trim().length() == 0 )
                    {
                        BaseUtils.debug( new Throwable( "stop engine " + this ) ); // print stack trace
                    }
                    else
                    {
                        BaseUtils.debug( "stop engine " + this + " because: " + reason );                
                    }
                }
                // maxPage < 0 means "stop immediately"
                context.maxPage = -1;
                // Statements are cancelled for the main report and every subreport so that
                // database queries still running end as well.
                cancelStatement( context );

                ArrayList aSubHs = context.subContexts;
                if( aSubHs != null )
                {
                    for( int n = 0; n < aSubHs.size(); n++ )
                    {
                        EngineContext subh = (EngineContext)aSubHs.get( n );
                        subh.maxPage = -1;
                        cancelStatement( subh );
                    }
                }
            }
        }
        catch( Throwable t )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( t );
            }
        }
    }

    /**
     * returns true if the maximum page limit for generating the report
     * has been reached - which means that the report is not complete.
     *
     * @return true if the limit for the maximum report size has been reached
     */
    public boolean isPageLimitExceeded()
    {
        return cachedPages != null && cachedPages.isPageLimitExceeded();
    }

    /**
     * Stops all engines.
     */
    public static void stopAll()
    {
        // The weak map can lose entries to garbage collection while the keys are copied, hence the
        // null check.
        ArrayList<Engine> all;
        synchronized( Engine.class )
        {
            all = new ArrayList<Engine>( (Set<Engine>)engines.keySet() );
        }
        for( Engine r : all )
        {
            if( r != null )
            {
                r.stop( "API call Engine.stopAll()" ); //$NON-NLS-1$
            }
        }
    }

    private void cancelStatement( EngineContext context )
    {
        // Cancel statement
        Statement stm = context.statement;
        if( stm != null )
        {
            try
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "cancel " + stm.toString() ); //$NON-NLS-1$
                }
                // The statement is cancelled before it is closed, so a running query is told to
                // stop; errors from either call are only logged.
                stm.cancel();
                stm.close();
            }
            catch( Throwable t )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( t );
                }
            }
        }
    }

    /**
     * Copy data from a ResultSet into the engine. Important, this method will not close the ResultSet.
     * Use this method, if you want the engine to read data using the ResultSet of your own JDBC
     * program.
     * <pre>
     *      Connection conn = DriverManager.getConnection("jdbc:odbc:cc");
     *      Statement s = conn.createStatement();
     *      ResultSet rs = s.executeQuery("select * from Movies");
     *      engine.setData(rs);
     *      engine.execute();
     * </pre>
     *
     * @param resultSet java.sql.ResultSet
     * @throws ReportException
     *             the thrown exception has the subtype {@link ReportException}</p>
     *             <ul>
     *             <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *             </ul>
     * @throws NullPointerException if a required object is null
     * @throws SQLException
     *             the thrown exception has the subtype {@link SQLException}</p>
     *             <ul>
     *             <li>if an SQLException occurs while building a Field</li>
     *             </ul>
     */
    public void setData( ResultSet resultSet )
        throws NullPointerException, SQLException, ReportException
    {
        ensureReady();
        BaseUtils.info( "[Engine.setData] with ResultSet for report id: " + reportContext.id );
        if( resultSet == null )
        {
            BaseUtils.warning( "[Engine.setData] The ResultSet that was specified with setData is null." ); //$NON-NLS-1$
            setDataFromFields();
        }
        else
        {
            Datasource ds = reportContext.getDatabaseTables().getDatasource( 0 );
            Database db = ds.getDatabase( false );
            // Inside a subreport, unless the database callback asks for data per instance, the
            // whole result set is filtered again for each instance of the subreport.
            boolean perRow = !reportContext.isMainReport()
                             && !db.getReportDataPerInstance();
            reportContext.getDataCursor().setPerInstance( perRow );
            if( perRow )
            {
                reportContext.getDatabaseTables().setMultipleFilter( true );
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "We will filter the result-set multiple times.  Please note that this may be inefficient; please consider overriding the database callback getReportDataPerInstance() to return true" );
                }
            }

            db.setData( resultSet,
                        reportContext );
        }
    }

    //-----------------
    // LOG-Handling
    //-----------------

    /**
     * Set the stream to write the log messages to.
     * @param stream the stream to write the log messages to or null.
     */
    public static void setLogStream( PrintStream stream )
    {
        // engine log
        BaseUtils.setLogStream( stream );
        // driver log only if configured
        if( EngineUtils.getBooleanProperty( "log.driver", false ) )
        {
            DriverManager.setLogStream( stream );
        }
        // Viewer log
        BaseUtils.setLogStream( stream );
        try
        {
            ViewerUtils.setLogStream( stream );
        }
        catch( NoClassDefFoundError e )
        {
            BaseUtils.warning2( ReportExceptionFactory.createReportExceptionWithCause( e, ErrorCode.MissingViewer ) );
        }
    }

    public static int LOG_STATUS = 0;
    public static int LOG_ERROR  = 1;
    public static int LOG_WARN   = 2;
    public static int LOG_INFO   = 3;
    public static int LOG_DEBUG  = 4;

    int errorCount;
    int warningCount;

    /**
     *  Set logging to level 0..4
     *   0 - log only log entries marked with BaseUtils.status().
     *   1 - log error messages
     *   2 - log warnings caused by not fatal errors.
     *   3 - log major state changes
     *   4 - debug log
     */
    public static void setLogLevel( int level )
    {
        BaseUtils.setLogLevel( level );
    }


    public static PrintStream getLogStream()
    {
        return  BaseUtils.getLogStream();
    }

    public static int getLogLevel()
    {
        return BaseUtils.getLogLevel();
    }

    /**
     * Set the Formula for group selection (GF).
     *
     * @param formula - String, Crystal Reports formula to be used in the setGF() method
     * @throws ReportException
     *             the thrown exception has the subtype {@link ReportException}</p>
     *             <ul>
     *             <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *             </ul>
     */
    public void setGF( String formula )
        throws ReportException
    {
        ensureReady();
        BaseUtils.info( "Set GF: " + formula ); //$NON-NLS-1$
        // The old formula's references are released before it is replaced, so fields it used no
        // longer count it as a user.
        if( reportContext.getGroupSelection() != null )
        {
            reportContext.getGroupSelection().resetReferences();
        }

        reportContext.setGroupSelection( new FormulaField( reportContext ) );
        // Formula type 2 marks a group selection and type 1 a record selection; parseElement uses
        // the same numbers.
        reportContext.getGroupSelection().formulaType = 2;
        reportContext.getGroupSelection().setFormula( formula );

        if( reportContext.getGroupSelection() != null )
        {
            reportContext.getGroupSelection().setReferences();
        }
    }

    /**
     * Returns the group selection formula (GF).
     *
     * @return String, the CR syntax formula, or null if the report has no GF
     * @throws ReportException
     *             the thrown exception has the subtype {@link ReportException}</p>
     *             <ul>
     *             <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *             </ul>
     */
    public String getGF()
        throws ReportException
    {
        ensureReady();
        if( reportContext.getGroupSelection() == null )
        {
            return null;
        }
        return reportContext.getGroupSelection().getFormula();
    }

    /**
     * Returns the group selection field.
     *
     * @return FormulaField, the group selection field or null
     * @throws ReportException
     *             the thrown exception has the subtype {@link ReportException}</p>
     *             <ul>
     *             <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *             </ul>
     */
    public FormulaField getGFField()
        throws ReportException
    {
        ensureReady();
        return reportContext.getGroupSelection();
    }

    /**
     * Sets record selection formula (SF).
     *
     * @param formula - CR syntax formula to be set
     * @throws ReportException
     *             the thrown exception has the subtype {@link ReportException}</p>
     *             <ul>
     *             <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *             </ul>
     */
    public void setSF( String formula )
        throws ReportException
    {
        ensureReady();
        BaseUtils.info( "Set SF: " + formula ); //$NON-NLS-1$
        if( reportContext.getRecordSelection() != null )
        {
            reportContext.getRecordSelection().resetReferences();
        }

        reportContext.setRecordSelection( new FormulaField( reportContext ) );
        reportContext.getRecordSelection().formulaType = 1;
        reportContext.getRecordSelection().setFormula( formula );
        // Unlike setGF, this method does not resolve references for the new formula here.
        reportContext.getRecordSelection().name = "Record_Selection";
    }

    /**
     * Return engine SF
     *
     * @return SF formula
     * @throws ReportException
     *             the thrown exception has the subtype {@link ReportException}</p>
     *             <ul>
     *             <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *             </ul>
     */
    public String getSF()
        throws ReportException
    {
        ensureReady();
        if( reportContext.getRecordSelection() == null )
        {
            return null;
        }
        return reportContext.getRecordSelection().getFormula();
    }

    /**
     * Return the record selection field.
     *
     * @return The record selection field or null, 
     * if the selection formula was not yet entered
     * @throws ReportException
     *             the thrown exception has the subtype {@link ReportException}</p>
     *             <ul>
     *             <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *             </ul>
     */
    public FormulaField getSFField()
        throws ReportException
    {
        ensureReady();
        return reportContext.getRecordSelection();
    }

    /**
     * Set a value for the <i>parameterIndex</i>'th prompt of the loaded report.
     * Indexes beyond the prompts of the main report address the prompts of the subreports.
     *
     * @param value string contains PromptField's value in CR syntax
     * formula format, for example "5" or "{ClassName.field_name}"
     * If the prompt is of type String, you can use also the following syntax
     * "\"string\"" or "'string'". It says that the string value is literal
     * and not a field name.
     * @param parameterIndex an ordinal parameter index
     * @throws ReportException
     *             the thrown exception has the subtype {@link ReportException}</p>
     *             <ul>
     *             <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *             <li>error code 7 occurs if can not fill prompts</li>
     *             </ul>
     */
    public void setPrompt( String value, int parameterIndex )
        throws ReportException
    {
        ensureReady();
        BaseUtils.info( "Set Prompt[" + parameterIndex + "]: " + value ); //$NON-NLS-1$//$NON-NLS-2$
        if( parameterIndex < 0 )
        {
            BaseUtils.info( "Prompt Index out of range" ); //$NON-NLS-1$
            return;
        }
        EngineContext ctx = this.reportContext;
        int i = 0;
        // An index larger than the main report's prompts is carried over into the subreports in
        // order; for example with 3 main prompts and 2 in the first subreport, index 4 is that
        // subreport's prompt 1.
        while( parameterIndex >= ctx.getPromptFields().length && reportContext.subContexts != null )
        {
            // Subreport
            parameterIndex -= ctx.getPromptFields().length;
            // When the index runs past the last subreport, ctx becomes null and the call is only
            // logged as out of range.
            if( reportContext.subContexts.size() <= i )
            {
                ctx = null;
                break;
            }
            ctx = reportContext.subContexts.get( i++ );
        }
        if( ctx != null && parameterIndex < ctx.getPromptFields().length )
        {
            PromptField field = ctx.getPromptFields()[parameterIndex];
            if( field == null )
            {
                throw new IllegalStateException( "No PromptField for " + value + " at r.prompts[" + parameterIndex + "]" );
            }
            applyPromptValue( field, value );
        }
        else
        {
            BaseUtils.info( "Prompt Index out of range" ); //$NON-NLS-1$
        }
    }

    /**
     * Set a value to a prompt of name <i>name</i>.
     *
     * @param name prompt name
     * @param value string contains PromptField's value in CR syntax
     * formula format, for example "5" or "{ClassName.field_name}"
     * If the prompt is of type String, you can use also the following syntax
     * "\"string\"" or "'string'". It says that the string value is literal
     * and not a field name.
     * @throws ReportException
     *             the thrown exception has the subtype {@link ReportException}</p>
     *             <ul>
     *             <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *             </ul>
     */
    public void setPrompt( String name, String value )
        throws ReportException
    {
        ensureReady();
        EngineContext ctx = this.reportContext;
        if( name == null )
        {
            return;
        }
        BaseUtils.info( "Set Prompt[" + name + "]: " + value ); //$NON-NLS-1$//$NON-NLS-2$

        PromptField field = ctx.getPromptField( name );
        if( field != null )
        {
            applyPromptValue( field, value );
        }
        else
        {
            BaseUtils.warning( "prompt could not be found!" ); //$NON-NLS-1$
        }
    }

    /**
     * Set the prompt value.
     *
     * @param field the prompt field for value setting
     * @param value the prompt value
     * @throws ReportException <ul>
     *     <li>error code 7 the value type not match value</li>
     * </ul>
     */
    void applyPromptValue( PromptField field, String value )
        throws ReportException
    {
        if( value == null )
        {
            value = ""; //$NON-NLS-1$
        }
        String sTrim = value.trim();

        // Some applications wrap string prompt values with quotes -> remove them
        if( sTrim.length() > 1 && ( ( sTrim.charAt( 0 ) == '"' && sTrim.charAt( sTrim.length() - 1 ) == '"' ) ||
            ( sTrim.charAt( 0 ) == '\'' && sTrim.charAt( sTrim.length() - 1 ) == '\'' ) ) )
        {
            value = sTrim.substring( 1, sTrim.length() - 1 );
        }

        try
        {
            int valueType = field.valueType;
            Object oFormulaValue = null;
            boolean fileUpload = false;
            // The "FORMULA:" prefix is checked ignoring case and its 8 characters are cut off; it
            // forces a string prompt to be parsed as a formula.
            if( value.toUpperCase().startsWith( "FORMULA:" ) ) //$NON-NLS-1$
            {
                fileUpload = true;
                value = value.substring( 8 );
            }

            // Value type 14 takes its value Base64-decoded and is never parsed as a formula.
            if( valueType == 14 )
            {
                oFormulaValue = com.inet.report.util.Base64Util.decode( value );
            }
            else if( valueType == 11 && !field.allowMultipleValues && !fileUpload )
            {
                oFormulaValue = value; // a plain string is not parsed as formula
            }
            else
            {
                FormulaExpression tree = this.reportContext.getFormulaContext().createFormula( value, false, 0, 0, null, null );
                tree.setErrorContext( "ProfilePrompt" );
                tree.parse();
                oFormulaValue = tree.evaluate();
            }

            field.setFormulaAst( ( oFormulaValue instanceof Formula ) ? (Formula)oFormulaValue : null );
            field.value = oFormulaValue;

            if( field.getValue() != null )
            {
                // A multi-value prompt always ends up holding an Object[]; a single result is
                // wrapped. The elements are converted in place and each one is type-checked.
                if( field.allowMultipleValues )
                {
                    if( !( field.getValue() instanceof Object[] ) )
                    {
                        field.value = new Object[]{ field.getValue() };
                    }
                    for( int i = 0; i < ( (Object[])field.getValue() ).length; i++ )
                    {
                        Object object = ( (Object[])field.getValue() )[i];

                        // date values of date-time prompts are converted to timestamps
                        if( valueType == 15 && object instanceof java.sql.Date )
                        {
                            java.sql.Date d = (java.sql.Date)object;
                            object = new Timestamp( d.getTime() );
                            ( (Object[])field.getValue() )[i] = object;
                        }

                        if( valueType == 11 )
                        {
                            // Only the local copy is turned into a string for the check; the
                            // stored element keeps its original type.
                            object = String.valueOf( object );
                        }

                        PromptField.checkValueType( object,
                                                    valueType,
                                                    field.name,
                                                    field.getValueTypeName() );
                    }

                }
                else // not multiple
                {
                    // date values of date-time prompts are converted to timestamps
                    if( valueType == 15 && field.getValue() instanceof java.sql.Date )
                    {
                        java.sql.Date d = (java.sql.Date)field.getValue();
                        field.value = new Timestamp( d.getTime() );
                    }

                    if( valueType == 11 )
                    {
                        field.value = String.valueOf( field.getValue() );
                    }

                    PromptField.checkValueType( field.getValue(),
                                                valueType,
                                                field.name,
                                                field.getValueTypeName() );
                }
            }
            field.valueSet = true;
        }
        catch( Throwable e )
        {
            // On any failure the prompt is reset to "not set", so a bad value is never half
            // applied.
            if( field != null )
            {
                field.value = null;
                field.valueSet = false;
            }
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Set prompts from argument. Values should be in a CR syntax formula format (for example,5 or
     * "test" ).
     * @param values which holds the prompt values, values.get(0) is for the first prompt and so on
     * @throws ReportException the thrown exception has the subtype
     *                 <ul>
     *                 <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *                 <li>error code 7 occurs if can not fill prompts</li>
     *                 </ul>
     */
    public void setPrompts( Vector values )
        throws ReportException
    {
        ensureReady();
        BaseUtils.info( "Set Prompts: " + values ); //$NON-NLS-1$
        if( reportContext.getPromptFields() == null )
        {
            reportContext.setPromptFields( new PromptField[0] );
        }
        for( int i = 0; i < reportContext.getPromptFields().length; i++ )
        {
            // Extra values beyond the number of prompts are ignored, and prompts without a value
            // keep their old one; only the main report's prompts are set.
            if( values.size() > i )
            {
                applyPromptValue( reportContext.getPromptFields()[i],
                                  (String)values.elementAt( i ) );
            }
        }
    }

    /**
     * Return prompt content with index <i>parameterIndex</I>.
     *
     * @param parameterIndex prompt index
     * @return the value of the prompt
     * @throws ReportException
     *             the thrown exception has the subtype {@link ReportException}</p>
     *             <ul>
     *             <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *             </ul>
     * @throws IndexOutOfBoundsException if the index is out of range
     */

    public Object getPrompt( int parameterIndex )
        throws ReportException
    {
        ensureReady();
        if( reportContext.getPromptFields() == null || reportContext.getPromptFields().length <= parameterIndex || parameterIndex < 0 )
        {
            throw new IndexOutOfBoundsException();
        }
        return reportContext.getPromptFields()[parameterIndex].getValue();
    }

    /**
     * Return prompt list.
     * @return list of prompt
     * @throws ReportException
     *             the thrown exception has the subtype {@link ReportException}</p>
     *             <ul>
     *             <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *             </ul>
     */

    public Vector getPrompts()
        throws ReportException
    {
        ensureReady();
        if( this.reportContext.getPromptFields() == null )
        {
            return new Vector();
        }

        Vector v = new Vector();
        for( int i = 0; i < this.reportContext.getPromptFields().length; i++ )
        {
            v.addElement( this.reportContext.getPromptFields()[i].getValue() );
        }
        return v;
    }

    /**
     * Sets the value for the specific stored procedure parameter.
     *
     * @param value string contains PromptField's value in CR syntax
     * formula format, for example "5" or "{ClassName.field_name}"
     * @param index the index of the stored procedure parameter
     * @throws ReportException
     *             the thrown exception has the subtype
     *             <ul>
     *             <li>{@link ReportException}: error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *             <li>{@link ReportException}: error code 1 occurs if some error is raised while setting of a value</li>
     *             </ul>
     *@see Datasource
     */
    public void setSproc( String value, int index )
        throws ReportException
    {
        ensureReady();
        try
        {
            BaseUtils.info( "Set Sproc " + index + ':' + value ); //$NON-NLS-1$

            if( index < 0 )
            {
                BaseUtils.info( "Sproc Index out of range" ); //$NON-NLS-1$
                return;
            }

            // create list for InputParameters if it still does not exist
            if( reportContext.getDatabaseTables().getSprocParameters() == null )
            {
                reportContext.getDatabaseTables().setSprocParameters( new StringList() );
            }

            // adjust size
            if( reportContext.getDatabaseTables().getSprocParameters().size() <= index )
            {
                reportContext.getDatabaseTables().getSprocParameters().setSize( index + 1 );
            }
            // store the value
            reportContext.getDatabaseTables().getSprocParameters().setElementAt( value, index );

            // find prompt field
            EngineContext ctx = this.reportContext;
            int cnt = 0;
            // The index counts only prompts bound to a stored procedure parameter, first in the
            // main report and then through the subreports in order, so it differs from the plain
            // prompt index.
            for( int ii = 0; ii < ctx.getPromptFields().length; ii++ )
            {
                if( ctx.getPromptFields()[ii].sprocParameterName == null )
                {
                    continue;
                }
                if( cnt == index )
                {
                    applyPromptValue( ctx.getPromptFields()[ii],
                                      value );
                    return;
                }
                cnt++;
            }

            // Prüfe für Subreports ...
            for( int i = 0; reportContext.subContexts != null && i < reportContext.subContexts.size(); i++ )
            {
                ctx = reportContext.subContexts.get( i );
                for( int ii = 0; ii < ctx.getPromptFields().length; ii++ )
                {
                    if( ctx.getPromptFields()[ii].sprocParameterName != null )
                    {
                        if( cnt == index )
                        {
                            applyPromptValue( ctx.getPromptFields()[ii],
                                              value );
                            return;
                        }
                        cnt++;
                    }
                }
            }
            BaseUtils.info( "Sproc Index out of range" ); //$NON-NLS-1$
        }
        catch( Throwable e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Sets sproc input parameters.
     *
     * @param values each value is a string who contains a single CR syntax
     * formula value. For the first parameter take
     * values[0], for second take the values[1]. See also setSproc().
     * @throws ReportException if the values can not be set
     *
     * @deprecated use setSproc(value, index) instead
     */
    @Deprecated
    public void setSprocs( Vector values )
        throws ReportException
    {
        ensureReady();
        for( int i = 0; i < values.size(); i++ )
        {
            setSproc( String.valueOf( values.elementAt( i ) ),
                      i );
        }
    }

    /**
     * Returns the sproc value of the <i>index</i>'th stored procedure parameter. See setSproc() as well.
     *
     * @param index int (the position of input parameters w/o return value)
     * @return the stored procedure value for the parameter or null if there is no table source
     * @throws ReportException the thrown exception has the following subtypes:
     * <ul>
     *     <li>{@link ReportException}: <br>
     *          error code 900: thrown if the reportContext is null, so if the rpt-File is not loaded yet<br>
     *          error code 1111: thrown if no PromptField references the input parameter</li>
     * </ul>
     *
     * @throws ArrayIndexOutOfBoundsException if TableSource has no input parameters or if index value is out of range
     *
     * @deprecated use setSproc(...)
     */
    @Deprecated
    public String getSproc( int index )
        throws ReportException
    {
        if( index < 0 )
        {
            throw new ArrayIndexOutOfBoundsException( index );
        }
        ensureReady();
        Datasource ds = reportContext.getDatabaseTables().getDatasource( 0 );
        // Only the first table source of data source 0 is looked at.
        if( ds.getTableSourceCount() == 0 )
        {
            return null;
        }
        TableSource table = ds.getTableSource( 0 );
        String[] names = table.getInputParamNames();
        if( names == null )
        {
            throw new ArrayIndexOutOfBoundsException( "there are nor input parameters defined for TablesSource " + table.getAlias() );
        }
        if( names.length > index )
        {
            for( int i = 0; i < reportContext.getPromptFields().length; i++ )
            {
                if( names[index].equals( reportContext.getPromptFields()[i].sprocParameterName ) )
                {
                    // This throws a NullPointerException if the matching prompt has no value yet.
                    return reportContext.getPromptFields()[i].value.toString();
                }
            }
            throw new ReportException( "sproc index matches the input parameter " + names[index] + ". But there is no PromptField referencing on it.", 1111 );
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException( "Set index=" + index + ". TableSource " + table.getAlias() + " has only " + names.length + " input parameter" );
        }
    }

    /**
     * Returns the values of the stored procedure parameters.
     *
     * @return sproc prompt values
     * @throws ReportException if the engine is not yet loaded with a rpt file
     *
     * @deprecated use getPrompt
     * @see #getSproc(int)
     */
    @Deprecated
    public Vector getSprocs()
        throws ReportException

    {
        ensureReady();

        Datasource ds = reportContext.getDatabaseTables().getDatasource( 0 );
        if( ds.getTableSourceCount() == 0 )
        {
            return new Vector();
        }
        TableSource table = ds.getTableSource( 0 );
        if( table.getInputParamNames() == null )
        {
            return new Vector();
        }
        String[] names = table.getInputParamNames();
        Vector v = new Vector();
        for( int i = 0; i < names.length; i++ )
        {
            boolean found = false;
            for( int j = 0; j < reportContext.getPromptFields().length; j++ )
            {
                if( names[i].equals( reportContext.getPromptFields()[j].sprocParameterName ) )
                {
                    v.add( reportContext.getPromptFields()[j].value );
                    found = true;
                    break;
                }
            }
            if( !found )
            {
                v.add( null );
            }
        }
        return v;
    }

    /**
     * Applies SQL expression to the engine and over it retrieves record set
     * (rows) from the database.
     *
     * @param sql String with SQL expression
     * @throws ReportException the thrown exception has the following subtypes:
     * <ul>
     *     <li>{@link ReportException}: <br>
     *          error code 900: thrown if the reportContext is null, so if the rpt-File is not loaded yet</li>
     * </ul>
     */
    public void setSql( String sql )
        throws ReportException
    {
        DatabaseTables dbt = getDatabaseTables();
        dbt.setSql( sql,
                    uniqueQueryName(),
                    dbt.getDatasource( 0 ),
                    true );
    }

    /**
     * applies to the report the new query in form of sql "select" command
     * without reading the meta data.
     *
     * @param sql String with SQL expression
     * @throws ReportException the thrown exception has the following subtypes:
     * <ul>
     *     <li>{@link ReportException}: <br>
     *          error code 900: thrown if the reportContext is null, so if the rpt-File is not loaded yet</li>
     * </ul>
     */
    public void setSqlIgnoreMetaData( String sql )
        throws ReportException
    {
        DatabaseTables dbt = getDatabaseTables();
        dbt.setSql( sql,
                    uniqueQueryName(),
                    dbt.getDatasource( 0 ),
                    false );
    }

    private String uniqueQueryName()
        throws ReportException
    {
        String name = "Query", newName = name;
        int nn = 1;
        boolean found = true;
        DatabaseTables dbt = getDatabaseTables();
        if( dbt != null )
        {
            // Names are tried as Query, Query_1, Query_2, and so on, until none of the table
            // source aliases in any data source matches, ignoring case.
            while( found )
            {
                found = false;
                StringList aliases = new StringList();
                int ds = dbt.getDatasourceCount();
                for( int i = 0; i < ds; i++ )
                {
                    Datasource datasource = dbt.getDatasource( i );
                    for( int n = 0; n < datasource.getTableSourceCount(); n++ )
                    {
                        aliases.addElement( datasource.getTableSource( n ).getAlias() );
                    }
                }
                if( aliases.containsIgnoreCase( newName ) )
                {
                    // a table source with this name already exists,
                    // in this case try to generate new name
                    newName = name + "_" + nn;
                    nn++;
                    found = true;
                }
            }
        }
        return newName;
    }

    /**
     * Applies SQL expression to the engine and over it retrieves record set
     * (rows) from the database.
     *
     * @param sql String with SQL expression
     * @param update currently unused
     * @throws ReportException if the engine is not yet loaded with a rpt file
     */
    public void setSql( String sql,
                        boolean update )
        throws ReportException
    {
        DatabaseTables dbt = getDatabaseTables();
        // This overload always uses the fixed name "Query" even if that alias is already taken,
        // and update has no effect.
        dbt.setSql( sql,
                    "Query",
                    dbt.getDatasource( 0 ),
                    true );
    }

    /**
     * Return default sql expression.
     *
     * @return String - sql query
     * @throws ReportException if the engine is not yet loaded with a rpt file or the sql can not be created
     */
    @Deprecated
    public String getDefaultSql()
        throws ReportException
    {
        DatabaseTables dbt = getDatabaseTables();
        return dbt.createSql( false, // without prompt parameters
                              dbt.getDatasource( 0 ) );
    }

    /**
     * return a array of default sql queries.
     *
     * @param forPrepareStatement with or without prompt parameters
     * @return the sql queries
     * @throws ReportException if the engine is finished or not loaded
     */
    public String[] getDefaultSqlOfAllStatements( boolean forPrepareStatement )
        throws ReportException
    {
        ensureActive();
        DatabaseTables dbt = getDatabaseTables();

        String[] sqls = null;
        try
        {
            sqls = dbt.getSqlStatements();
        }
        catch( ReportException dce )
        {
            BaseUtils.error( "Connection refused." ); //$NON-NLS-1$
            BaseUtils.error( dce );
        }
        // Statements that are already known are returned first; only when there are none, or they
        // could not be read, is SQL created for each data source.
        if( sqls != null && sqls.length > 0 )
        {
            return sqls;
        }

        StringList vSqls = new StringList();
        for( int i = 0; i < dbt.getDatasourceCount(); i++ )
        {
            vSqls.addElement( dbt.createSql( forPrepareStatement,
                                             dbt.getDatasource( i ) ) );
        }
        return vSqls.toArray();
    }

    /**
     * Set the database user name
     *
     * @param userName user name for logon to database
     * @throws ReportException
     *         the thrown exception has the subtype {@link ReportException}</p>
     *
     *         <ul>
     *         <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *         </ul>
     */
    public void setUser( String userName )
        throws ReportException
    {
        ensureReady();
        BaseUtils.info( "Set User: " + userName ); //$NON-NLS-1$

        reportContext.getDatabaseTables().getDatasource( 0 ).setUsername( userName );
        if( reportContext.subContexts != null )
        {
            for( int i = 0; i < reportContext.subContexts.size(); i++ )
            {
                reportContext.subContexts.get( i ).getDatabaseTables().getDatasource( 0 ).setUsername( userName );
            }
        }

    }

    /**
     * Set database user password.
     *
     * @param password password for logon to database
     * @throws ReportException
     *         the thrown exception has the subtype {@link ReportException}</p>
     *         <ul>
     *             <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *         </ul>
     * @see #setConnection(java.sql.Connection)
     */
    public void setPassword( String password )
        throws ReportException
    {
        ensureReady();
        BaseUtils.info( "Set Password: ****" ); //$NON-NLS-1$

        reportContext.getDatabaseTables().getDatasource( 0 ).setPassword( password );
        if( reportContext.subContexts != null )
        {
            int nSubEngines = reportContext.subContexts.size();
            for( int i = 0; i < nSubEngines; i++ )
            {
                reportContext.subContexts.get( i ).getDatabaseTables().getDatasource( 0 ).setPassword( password );
            }
        }
    }

    public void setErrorMsg( String msg )
    {
        this.errorMsg = msg;
    }

    public String getErrorMsg()
    {
        return this.errorMsg;
    }

    /**
     * Returns an object that provide access to collection of fields.
     *
     * @return an object that provide access to collection of fields.
     * @throws ReportException
     *         the thrown exception has the subtype {@link ReportException}</p>
     *         <ul>
     *         <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *         </ul>
     */
    public Fields getFields()
        throws ReportException
    {
        ensureReady();
        return reportContext.getFields();
    }

    public Engine getSubReport( int idx )
        throws ReportException
    {
        try
        {
            if( getSubReportCount() < 1 )
            {
                if( getParent() == null )
                {
                    //Report has no SubReports
                    Object[] tokens = new Object[0];
                    throw ReportExceptionFactory.createReportException( ErrorCode.NoSubReports,
                                                                        tokens );

                }
                else
                {
                    //Subreport has no SubReports
                    Object[] tokens = new Object[0];
                    throw ReportExceptionFactory.createReportException( ErrorCode.SubReport_NoSubReports,
                                                                        tokens );
                }
            }

            // The subreport count was checked first, so subContexts is not null here.
            if( idx < 0 || idx >= reportContext.subContexts.size() )
            {
                //Invalid argument for %1: %2
                Object[] tokens = new Object[]{ "getSubReport", String.valueOf( idx ) }; //$NON-NLS-1$
                throw ReportExceptionFactory.createReportException( ErrorCode.InvalidArgument,
                                                                    tokens );
            }
            return reportContext.subContexts.get( idx ).getEngine();
        }
        catch( Throwable e )
        {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * the subreport element or null
     */
    public Subreport getSubReportElement()
        throws ReportException
    {
        if( getParent() == null )
        {
            return null;
        }
        ArrayList arr = getParent().reportContext.getSections();
        for( int i = 0; i < arr.size(); i++ )
        {
            Section es = (Section)arr.get( i );
            for( int e = 0; e < es.getElementList().size(); e++ )
            {
                // The match is by subreport id, so only elements in the direct parent's sections
                // are found.
                if( es.getElementList().getElement( e ) instanceof Subreport && ( (Subreport)es.getElementList().getElement( e ) ).subreportId == reportContext.id )
                {
                    return (Subreport)es.getElementList().getElement( e );
                }
            }
        }
        return null;
    }

    /**
     * Returns the number of subreports that belongs to a report
     *
     * @return int number of subreports
     * @throws ReportException
     *         the thrown exception has the subtype {@link ReportException}</p>
     *         <ul>
     *         <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *         </ul>
     */
    public int getSubReportCount()
        throws ReportException
    {
        ensureReady();
        return ( reportContext.subContexts != null ) ? reportContext.subContexts.size() : 0;
    }

    /**
     * Set the name of the data source configuration
     *
     * @param dsConf DataSourceConfiguration name
     * @throws ReportException
     *         the thrown exception has the subtype {@link ReportException}</p>
     *         <ul>
     *         <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *         </ul>
     */
    public void setDataSourceConfigurationName( String dsConf )
        throws ReportException
    {
        ensureReady();
        BaseUtils.info( "Set DataSourceConfigurationName:" + dsConf ); //$NON-NLS-1$

        // Null is stored as an empty name; names are stored in lower case, for example "MyDB"
        // becomes "mydb".
        if( dsConf == null )
            dsConf = "";
        dsConf = dsConf.toLowerCase();

        reportContext.getDatabaseTables().getDatasource( 0 ).setDataSourceConfigurationName( dsConf );

        if( reportContext.subContexts != null )
        {
            for( int i = 0; i < reportContext.subContexts.size(); i++ )
            {
                reportContext.subContexts.get( i ).getDatabaseTables().getDatasource( 0 ).setDataSourceConfigurationName( dsConf );
            }
        }
    }

    /**
     * Return the rpt engine's major version number. This method always return 10.
     *
     * @return int major version number
     */
    public static int getMajorVersion()
    {
        return 10;
    }

    /**
     * Return the rpt engine's minor version number. This method always return 2.
     *
     * @return int minor version number
     */
    public static int getMinorVersion()
    {
        return 2;
    }

    /**
     * Returns full version of rpt engine.
     *
     * @return String full version number
     */
    public static String getVersion()
    {
        return BaseUtils.getVersion();
    }

    /**
     * Return the URL of the report file.
     *
     * @return URL (File or http) of the report file
     * @throws ReportException
     *         the thrown exception has the subtype {@link ReportException}</p>
     *         <ul>
     *         <li>error code 0 occurs when the engine has been already closed</li>
     *         </ul>
     */
    public URL getReportFile()
        throws ReportException
    {
        ensureActive();
        return reportContext.reportUrl;
    }

    /**
     * Returns an instance of {@link SummaryInfo}
     *
     * @return {@link SummaryInfo}
     * @throws ReportException
     *         the thrown exception has the subtype {@link ReportException}</p>
     *         <ul>
     *         <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *      </ul>
     *@see SummaryInfo
     */
    public SummaryInfo getSummaryInfo()
        throws ReportException
    {
        ensureReady();
        return reportContext.getSummaryInfo();
    }

    /**
     * Returns an instance of {@link Translations}
     *
     * @return {@link Translations}
     * @throws ReportException
     *         the thrown exception has the subtype {@link ReportException}</p>
     *         <ul>
     *         <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *      </ul>
     *@see Translations
     */
    public Translations getTranslations()
        throws ReportException
    {
        ensureReady();
        Translations trans = reportContext.getTranslations();
        if( trans == null )
        {
            trans = TranslationsFactory.createDefault();
            reportContext.setTranslations( trans );
        }
        return trans;
    }

    /**
     * Return report title from the summary info.
     *
     * @return String report title.
     * @throws ReportException
     *             the thrown exception has the subtype {@link ReportException}</p>
     *             <ul>
     *             <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *             </ul>
     */
    public String getReportTitle()
        throws ReportException
    {
        ensureReady();
        return reportContext.getSummaryInfo().getReportTitle();
    }

    /**
     * Set report title in the summary info.
     *
     * @param reportTitle String report title which will be set.
     * @throws ReportException
     *             the thrown exception has the subtype {@link ReportException}</p>
     *             <ul>
     *             <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *             </ul>
     */
    public void setReportTitle( String reportTitle )
        throws ReportException
    {
        ensureReady();
        reportContext.getSummaryInfo().setReportTitle( reportTitle );
    }

    /**
     * Returns the query file of the current report.
     *
     * @return String - query file or null
     * @throws ReportException
     *             the thrown exception has the subtype {@link ReportException}</p>
     *             <ul>
     *             <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *             </ul>
     */
    public String getQueryFile()
        throws ReportException
    {
        ensureReady();
        Engine parent = getParent();
        // A subreport looks in its parent's map under its own id before its own map, because
        // setQueryFile with an id stores entries there. A missing entry gives the string "null",
        // not null.
        if( parent != null && parent.queryFiles != null )
        {
            return String.valueOf( parent.queryFiles.get( new Integer( reportContext.id ) ) );
        }
        if( queryFiles != null )
        {
            return String.valueOf( queryFiles.get( new Integer( reportContext.id ) ) );
        }
        return null;
    }

    HashMap queryFiles = null;

    long time;

    /**
     * The status of this engine.
     */
    private EngineStatus status;

    public static final int REPORT_HEADER = 0;
    public static final int PAGE_HEADER = 1;
    public static final int DETAILS = 2;
    public static final int REPORT_FOOTER = 3;
    public static final int PAGE_FOOTER = 4;

    /**
     * Sets the query file of a subreport.
     *
     * @param file - query file
     * @param nSubreportId - subreport id number
     * @throws ReportException
     *             the thrown exception has the subtype {@link ReportException}</p>
     *             <ul>
     *             <li>error code 0 occurs when the engine has been already closed</li>
     *             </ul>
     */
    public void setQueryFile( URL file,
                              int nSubreportId )
        throws ReportException
    {
        ensureActive();
        if( queryFiles == null )
        {
            queryFiles = new HashMap();
        }
        queryFiles.put( new Integer( nSubreportId ),
                        file );
    }

    /**
     * Set query-file of the current report.
     *
     * @param file - query file
     * @throws ReportException
     *             the thrown exception has the subtype {@link ReportException}</p>
     *             <ul>
     *             <li>error code 0 occurs when the engine has been already closed</li>
     *             </ul>
     */
    public void setQueryFile( URL file )
        throws ReportException
    {
        ensureActive();
        BaseUtils.info( "setQueryFile: " + file ); //$NON-NLS-1$
        if( queryFiles == null )
        {
            queryFiles = new HashMap();
        }
        queryFiles.put( new Integer( reportContext.id ),
                        file );
    }

    /**
     * Set time of report generation.
     *
     * @param time - time
     */
    public void setTime( long time )
    {
        this.time = time;
    }

    /**
     * Returns time of report generation.
     *
     * @return time - time
     */
    public long getTime()
    {
        return this.time;
    }

    /**
     * Returns the size of all cached pages of this engine
     *
     * @return the size of all cached pages in bytes
     */
    public int getCacheSize()
    {
        if( cachedPages == null )
        {
            return 0;
        }
        int size = 0;
        // Index 0 is skipped when summing; pages are counted from 1.
        for( int i = 1; i < cachedPages.size(); i++ )
        {
            if( cachedPages.getPageData( i ) != null )
                size += cachedPages.getPageData( i ).length;
        }
        return size;
    }

    /**
     * Sets and loads the report file. If the string is no valid URL it is used as file path.
     *
     * @param file String report file URL address or file path
     *
     * @throws ReportException
     *         the thrown exception has the subtype {@link ReportException}</p>
     *         <ul>
     *         <li>error code 0 occurs when the engine has been already closed</li>
     *         <li>error code 23 occurs in case if a report file not found</li>
     *         <li>error code 1 occurs if some runtime error occurs</li>
     *         </ul>
     */
    public void setReportFile( String file )
        throws ReportException
    {
        try
        {
            URL reportFile = null;
            try
            {
                // A string that does not parse as a URL is treated as a file path.
                reportFile = new URL(file);
            }
            catch (java.net.MalformedURLException e)
            {
                reportFile = IOFunctions.getFileURL(file);
            }
            setReportFile(reportFile);
        }
        catch( MalformedURLException e )
        {
            Object[] tokens = new Object[]{ file };
            ReportException re = ReportExceptionFactory.createReportExceptionWithCause( e,
                                                                                        ErrorCode.RptNotFound,
                                                                                        tokens );
            lastException = re;
            throw re;
        }
    }

    public void relocateFile( URL file )
        throws ReportException
    {
        ensureActive();
        reportContext.reportUrl = file;
    }

    /**
     * Sets and loads the report file.
     *
     * @param file a java.net.URL object of the report file
     * @throws ReportException
     *         the thrown exception has the subtype {@link ReportException}</p>
     *         <ul>
     *         <li>error code 0 occurs when the engine has been already closed</li>
     *         <li>error code 23 occurs in case if a report file not found</li>
     *         <li>error code 1 occurs if some runtime error occurs</li>
     *         </ul>
     */
    public void setReportFile( URL file )
        throws ReportException
    {
        ensureActive();
        try
        {
            BaseUtils.info( "setReportFile: " + file ); //$NON-NLS-1$

            // A report file can be set only once for each engine.
            if( reportContext.reportUrl != null )
            {
                Object[] tokens = new Object[0];
                throw ReportExceptionFactory.createReportException( ErrorCode.RptAlreadySet,
                                                                    tokens );
            }

            // The URL is set before the permission checks and the load, because loading, including
            // the data source set-up, already reads it.
            reportContext.reportUrl = file; // has to be set here, since a connection may already need it

            if( "repo".equals( file.getProtocol() ) )
            {
                // access to repository file
                PermissionChecker.checkReportLocation( PermissionChecker.getWebUserInfo(),
                                                       file );
            }
            else
            {
                // Outside the repository, an execute right on the file is accepted when the
                // location check fails; if both fail, the execute check's PermissionException is
                // thrown.
                try
                {
                    PermissionChecker.checkReportLocation( PermissionChecker.getWebUserInfo(),
                                                           file );
                }
                catch( PermissionException pe )
                {
                    PermissionChecker.checkExecuteRight( PermissionChecker.getWebUserInfo(),
                                                         file );
                }
            }

            setErrorMsg( null );
            boolean isDir = IOFunctions.isDirectory( file );
            byte[] data = isDir ? null : IOFunctions.getFileBuffer( file );
            loadReport( file,
                        data,
                        isDir );
        }
        catch( FileNotFoundException e )
        {
            Object[] tokens = new Object[]{ file };
            ReportException re = ReportExceptionFactory.createReportExceptionWithCause( e,
                                                                                        ErrorCode.RptNotFound,
                                                                                        tokens );
            lastException = re;
            throw re;
        }
        catch( Throwable t )
        {
            ReportException re = ReportExceptionFactory.createReportExceptionWithCause( t );
            throw re;
        }
        finally
        {
            BaseUtils.logMemory( "afterSetReportFile" );
        }
    }

    void loadReport( URL file, byte[] sourceBuffer, boolean isDir )
        throws IOException, ReportException, UnsupportedEncodingException
    {
        int type;
        RFReader reader = null;
        if( isDir )
        {
            type = 5;
        }
        else
        {
            ByteArrayInputStream bais = new ByteArrayInputStream( sourceBuffer );
            BufferedInputStream b = new BufferedInputStream( bais );
            // A ZIP file is unpacked and the report XML inside it becomes the source buffer; its
            // MIME type must be a prefix of "application/crystalclear.report".
            if( IOFunctions.isZipFile( b ) )
            {
                reader = new RFReader( b );
                sourceBuffer = reader.getContent();
            }
            if( reader != null )
            {
                if( reader.getMimetype() == null )
                {
                    throw ReportExceptionFactory.createReportException( ErrorCode.InvalidMimeType,
                                                                        "<null>" );
                }
                if( !"application/crystalclear.report".startsWith( reader.getMimetype() ) )
                {
                    throw ReportExceptionFactory.createReportException( ErrorCode.InvalidMimeType,
                                                                        reader.getMimetype() );
                }
                type = 4;
            }
            else
            {
                type = BaseUtils.detectFileType( sourceBuffer );
            }
        }

        // Automatic field updates are turned off while loading and always turned back on in the
        // finally block, because setFieldsAutoUpdate passes the negated flag to Fields.
        setFieldsAutoUpdate( true );
        try
        {
            switch( type )
            {
                case 1 :
                    CompoundDocumentReader exportFile = new CompoundDocumentReader();

                    try
                    {
                        exportFile.read( reportContext,
                                         file,
                                         sourceBuffer );
                    }
                    catch( ReportException e )
                    {
                        throw e;
                    }
                    catch( Throwable e )
                    {
                        BaseUtils.printStackTrace( e );
                        Object[] tokens = new Object[]{ file };
                        ReportException re = ReportExceptionFactory.createReportExceptionWithCause( e,
                                                                                                    ErrorCode.RptNotFound,
                                                                                                    tokens );
                        lastException = re;
                        throw re;
                    }

                    getReportProperties().setCCFormat( false );
                    break;

                case 2 :
                    BufferedReader source;
                    source = new BufferedReader( new InputStreamReader( new ByteArrayInputStream( sourceBuffer ),
                                                                        "UTF8" ) ); //$NON-NLS-1$

                    new AttributeContext().read( source,
                                                 reportContext );
                    getReportProperties().setCCFormat( true );
                    break;

                case 3 :
                    ReportBinaryLoader.load( reportContext,
                                             sourceBuffer,
                                             file );
                    getReportProperties().setCCFormat( true );
                    break;

                case 4 :
                    // The default areas have to exist before the XML parser fills them.
                    RDC.initDefaultAreas( this ); // must be done before loading
                    reportContext.reportUrl = file;

                    if( reader != null )
                    {
                        reader.initSummaryInfo( getSummaryInfo() );
                        // read meta properties
                        setMetaProperties( reader.readMetaProperties() );
                    }

                    ReportXmlHandler handler = ReportXmlHandler.create();
                    handler.getContext().put( "KEY_RF_READER",
                                              reader );

                    // Parser entry point
                    handler.parseWith( this,
                                       ReportElementType.Report,
                                       sourceBuffer );

                    if( reader != null )
                    {
                        byte[] tn = reader.getThumbnail();
                        if( tn != null )
                        {
                            BufferedImage bi = ImageIO.read( new ByteArrayInputStream( tn ) );
                            getSummaryInfo().setThumbnail( bi );
                        }
                    }
                    reportContext.setTranslations( TranslationsFactory.createFromReader( reader ) );

                    setReportPropertiesFlag( true );

                    break;

                case 5 :
                    RDC.initDefaultAreas( this );
                    RDC.loadReportFromDir( this,
                                           IOFunctions.getFile( file ),
                                           null );
                    break;

                default :

                    Object[] args = { file };
                    throw ReportExceptionFactory.createReportException( ErrorCode.InvalidRpt, args );
            }
        }
        finally
        {
            setFieldsAutoUpdate( false );
        }

        // clear some data that is not needed by future engines
        reportContext.getDatabaseTables().setMetaTables( null );
        reportContext.getDatabaseTables().setMetaColumns( null );
        reportContext.getDatabaseTables().setMetaProcedures( null );
        if( reportContext.getDatabaseTables().getMetaCache() != null )
            reportContext.getDatabaseTables().getMetaCache().clear();

        prepareFields();

        // References are resolved from scratch, which is why the state is reset first;
        // initReferences refuses to run when the state is already 2.
        setReferenceState( 0 );
        initReferences();
        FetchStatistics.reportLoaded( file );
        FetchStatistics.formatUsed( format );

    }

    private void checkExportFormat()
        throws ReportException
    {
        String[] exportTypes = getReportProperties().getEnabledFormats();
        // With no list of enabled formats, every format is allowed.
        if( exportTypes == null || exportTypes.length == 0 )
            return;
        String formatName = format;
        // Data export is allowed whenever CSV is allowed, and every PostScript or HTML variant is
        // checked under its base format.
        if( formatName.equals( EXPORT_DATA ) )
            formatName = EXPORT_CSV; // allow exporting to data format
        else if( formatName.startsWith( EXPORT_PS ) )
            formatName = EXPORT_PS; // allow all different Postscript formats
        else if( formatName.startsWith( EXPORT_HTML ) )
            formatName = EXPORT_HTML; // allow all different HTML formats

        boolean found = false;
        for( int i = 0; i < exportTypes.length; i++ )
        {
            if( exportTypes[i].equalsIgnoreCase( formatName ) )
            {
                found = true;
                break;
            }
        }
        if( !found )
        {
            Object[] tokens = new Object[]{ formatName };
            throw ReportExceptionFactory.createReportException( ErrorCode.ExportFormatDisabled, tokens );
        }
    }

    private void prepareFields()
        throws ReportException
    {
        ArrayList sections = reportContext.getSections();
        for( int i = 0; i < sections.size(); i++ )
        {
            Element[] arrE = ( (Section)sections.get( i ) ).getElements();
            for( int e = 0; e < arrE.length; e++ )
            {
                Element element = arrE[e];
                switch( element.type )
                {
                    // Element type 39 is a subreport; its link fields are loaded now, and a link
                    // that fails is only logged.
                    case 39 : // subreport
                        SubreportLink[] arrLs = ( (Subreport)element ).subreportLinks;
                        for( int l = 0; l < arrLs.length; l++ )
                        {
                            // load the linked field
                            SubreportLink link = arrLs[l];
                            try
                            {
                                link.getSubField();
                            }
                            catch( ReportException pe )
                            {
                                BaseUtils.printStackTrace( pe );
                            }
                        }
                        break;
                    default :
                        break;
                }
            }
        }
        getFields().initFields();

        // wiederhole für Subreports ...
        if( reportContext.subContexts != null )
        {
            for( int i = 0; i < reportContext.subContexts.size(); i++ )
            {
                EngineContext sc = reportContext.subContexts.get( i );
                if( sc != null )
                {
                    Fields fields = sc.getFields();
                    if( fields == null )
                    {
                        fields = new Fields( sc );
                    }
                    fields.initFields();
                }
            }
        }
    }

    /**
     * Returns a data representing a group tree. The method waits until the engine is finished.
     *
     * @return byte array with GroupTree or null
     * @throws ReportException in a case of error
     */
    public byte[] getGroupTree()
        throws ReportException
    {
        synchronized( finishLock )
        {
            // This waits on finishLock in steps of 10 seconds, and an interrupt just starts the
            // wait again; it returns only after finish() has run, so it blocks forever on an
            // engine that never finishes.
            while( !finished )
            {
                try
                {
                    finishLock.wait( 10000 );
                }
                catch( InterruptedException e )
                {
                    // try again
                }
            }
        }
        if( cachedPages != null )
        {
            byte[] data = cachedPages.getGroupTree();
            // Group tree data without a valid signature is treated as absent.
            if( data != null && GroupTree.hasValidSignature( data ) )
            {
                return data;
            }
        }
        return null;
    }

    /**
     * Returns a data representing a grouptree.
     *
     * @param nBrowserType currently unused
     * @param nStyle currently unused
     *
     * @return byte array with GroupTree
     * @throws ReportException in a case of error
     * @deprecated use getGroupTree() instead
     */
    @Deprecated
    public byte[] getGroupTree( int nBrowserType,
                                int nStyle )
                    throws ReportException
    {
        return getGroupTree();
    }

    /**
     * Specify how to handle the subreport.
     *
     * @param parameters the subreport parameters, for example with the keys "type", "subreport" and "prompt0..N"
     * @throws ReportException if the parameters are invalid
     */
    void applySubreportParams( String parameters )
        throws ReportException
    {
        if( parameters.length() == 0 )
            return;
        Properties params = new Properties();
        EngineUtils.saveParams( parameters,
                                params,
                                false );

        // A "type" above 0 hands all parameters to the context and does not switch to a subreport.
        int type = Integer.valueOf( params.getProperty( "type",
                                                        "0" ) ).intValue();
        if( type > 0 )
        {
            typeDefined = true;
            reportContext.applyParameters( params );
            return;
        }
        try
        {
            // Otherwise "subreport" is the 0-based index into subContexts; if it is missing or not
            // a number, the catch below turns this into an InvalidArgument error.
            type = Integer.valueOf( params.getProperty( "subreport",
                                                        null ) ).intValue();

            // use the context of the subreport as current context
            EngineContext subEngineContext = reportContext.subContexts.get( type );

            ReportProperties p = subEngineContext.getReportProperties();
            if( p.getPaperOrient() == 0 )
                p.setPaperOrient( reportContext.getReportProperties().getPaperOrient(),
                                  p.getPaperFormat() );

            subEngineContext.setTranslations( reportContext.getTranslations() );

            // search of subreport element
            Subreport se = null;
            ArrayList es = reportContext.getSections();
            search:
            for( int i = es.size() - 1; i >= 0; i-- )
            {
                Element[] e = ( (Section)es.get( i ) ).getElements();
                for( int j = e.length - 1; j >= 0; j-- )
                {
                    if( e[j].type == 39 )
                    {
                        ( (Subreport)e[j] ).getEngine();
                        if( ( (Subreport)e[j] ).ownerEngineHolder == subEngineContext )
                        {
                            // this is really our subreport!
                            se = (Subreport)e[j];
                            break search;
                        }
                    }
                }

            }
            applySubreportSelection( se );
            subEngineContext.reportUrl = reportContext.reportUrl;
            // The engine takes over the subreport's context as its own main report: id 0, on
            // demand, with no subreports. The prompts that follow are therefore applied to the
            // subreport.
            reportContext = subEngineContext;
            reportContext.setEngine( this );
            reportContext.id = 0;
            reportContext.setOnDemand( true );

            reportContext.subContexts = null;

            setErrorMsg( null );

            if( parameters.length() > 0 )
            {

                for( Enumeration names = params.propertyNames(); names.hasMoreElements(); )
                {
                    String name = (String)names.nextElement();
                    int provOffset = -1;
                    // Only keys of the form "prompt" plus a number are used; for example "prompt2"
                    // sets the prompt at index 2. Other keys are ignored.
                    if( name.startsWith( "prompt" ) )
                        provOffset = 6;
                    if( provOffset != -1 )
                    {
                        int index = Integer.valueOf( name.substring( provOffset ) ).intValue();
                        String value = params.getProperty( name,
                                                           null );
                        if( value != null )
                        {
                            setPrompt( value,
                                       index );
                        }
                    }
                    // ignore other parameters
                }
            }
            return;
        }
        catch( Throwable t )
        {
            BaseUtils.printStackTrace( t );
        }
        Object[] token = new Object[]{ "subreport#",
                                      parameters };
        throw ReportExceptionFactory.createReportException( ErrorCode.InvalidArgument,
                                                            token );
    }

    private static StringBuffer appendSubreportLink( StringBuffer changedSF, SubreportLink link )
    {
        // Links without a sub field add nothing; each further link is joined with " AND ".
        if( link.subField != null )
        {
            if( changedSF == null )
            {
                changedSF = new StringBuffer( 100 );
            }
            else
            {
                changedSF.append( " AND " ); //$NON-NLS-1$
            }
            changedSF.append( "{" + link.subField.getRefName() + "}" //$NON-NLS-1$//$NON-NLS-2$
                              + "=" + "{" + link.promptField.getRefName() + "}" ); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "SF=" + changedSF ); //$NON-NLS-1$
            }
        }
        return changedSF;
    }

    /**
     * Adds the subreport links to the record selection formula of the subreport.
     *
     * @param subreport the subreport element
     */
    static void applySubreportSelection( final Subreport subreport )
    {
        // The flag makes the links be added only once per subreport element, so a second call does
        // not repeat the conditions in the formula.
        if( subreport.needsRefresh )
        {
            return;
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "setSubreportLinksToSF(" + subreport + ")" ); //$NON-NLS-1$//$NON-NLS-2$
        }

        subreport.needsRefresh = true;
        EngineContext subReportContext = subreport.getEngine().reportContext;
        StringBuffer changedSF = null; // SF string

        for( int i = 0; i < subreport.subreportLinks.length; i++ )
        {
            SubreportLink link = subreport.subreportLinks[i];

            try
            {
                changedSF = appendSubreportLink( changedSF, link );
            }
            catch( Exception e )
            {
                BaseUtils.printStackTrace( e );
            }
        }

        if( changedSF != null )
        {
            if( subReportContext.getRecordSelection() == null )
            {
                subReportContext.setRecordSelection( new FormulaField( subReportContext ) );
                subReportContext.getRecordSelection().valueType = 8;
                subReportContext.getRecordSelection().formulaType = 1;
                subReportContext.getRecordSelection().name = "Record_Selection";
            }

            String parameters = subReportContext.getRecordSelection() == null ? "" : subReportContext.getRecordSelection().getFormula(); //$NON-NLS-1$
            try
            {
                boolean currentSelectionEmpty = FormulaField.isEmpty( parameters,
                                                                      subReportContext.getRecordSelection().getSyntax() == 1002,
                                                                      subReportContext.getEngine() );
                // An existing formula is kept and joined with the link conditions; each part goes
                // in parentheses and ends with a line break, so a trailing "//" comment in the old
                // formula cannot hide the closing parenthesis.
                if( currentSelectionEmpty )
                {
                    subReportContext.getRecordSelection().setFormula( changedSF.toString() );
                }
                else
                {
                    subReportContext.getRecordSelection().setFormula( "(" + parameters + "\n) AND (" + changedSF + "\n)" );
                }
            }
            catch( Exception pe )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( pe );
                }
            }
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "PATCH SF: " + parameters + " with " + changedSF ); //$NON-NLS-1$//$NON-NLS-2$
            }
        }
    }

    /**
     * Returns all sections of report structure.
     *
     * @return vector which contains sections of report
     * @throws ReportException if the engine has been already closed
     */
    public Vector getSections()
        throws ReportException
    {
        ensureActive();
        Vector sections = new Vector();
        sections.addAll( reportContext.getSections() );
        return sections;
    }

    /**
     * Returns area by index.<br>
     * Indexes of areas follows:
     * <ul>
     *     <li>0 - Report Header area</li>
     *     <li>1 - Page Header area</li>
     *     <li>2 - Detail Area</li>
     *     <li>3 - Report Footer area</li>
     *     <li>4 - Page Footer area</li>
     *     <li>next are ordered both Group Headers and Footers.</li>
     * </ul>
     *
     * @param areaIndex area index as number
     * @return instance of Area
     * @throws ReportException if the engine has been already closed
     */
    public Area getArea( int areaIndex )
        throws ReportException
    {
        ensureActive();
        if( areaIndex < 0 )
        {
            throw new IndexOutOfBoundsException();
        }

        switch( areaIndex )
        {
            case REPORT_HEADER :
                return reportContext.reportHeader;

            case PAGE_HEADER :
                return reportContext.pageHeader;

            case DETAILS :
                return reportContext.detail;

            case REPORT_FOOTER :
                return reportContext.reportFooter;

            case PAGE_FOOTER :
                return reportContext.pageFooter;
        }
        if( reportContext.hasDetailGroup() )
        {
            return getGroupArea( areaIndex,
                                 2 );
        }
        else
        {
            return getGroupArea( areaIndex,
                                 1 );
        }
    }

    private Area getGroupArea( int areaIndex, int shift )
    {
        if( reportContext.getGroups() == null )
        {
            return null;
        }

        // Indexes from 5 on are group areas, a header and footer pair for each group; for example
        // with shift 2, index 7 gives offset 2, group 3, header. Fixed groups at the start and the
        // last entry are never returned.
        areaIndex = areaIndex - 5;
        if( areaIndex < 0 )
        {
            return null;
        }

        int nGroup = ( areaIndex - areaIndex % 2 ) / 2 + shift;
        // Indexes past the last real group return null instead of throwing.
        if( nGroup > reportContext.getGroups().length - 2 )
        {
            return null;
        }

        Group group = reportContext.getGroups()[nGroup];
        if( group == null || group.getAreaType() != 30 )
        {
            return null;
        }

        if( areaIndex % 2 == 0 )
        {
            return group.header;
        }
        else
        {
            return group.footer;
        }
    }

    /**
     * Returns area by type. Allowed types are:
     * <ul>
     *     <li>RH - report header</li>
     *     <li>PH - Page header</li>
     *     <li>D - Detail Area</li>
     *     <li>PF - Page footer</li>
     *     <li>RF - report footer</li>
     *     <li><i>GHx</i> - Group header, where <i>x</i> - index of groups</li>
     *     <li><i>GFx</i> - Group footer, where <i>x</i> - index of groups</li>
     * </ul>
     *
     * @param type type id
     * @return instance of Area
     * @throws ReportException if the engine has been already closed
     *
     * @see #getAreaCount()
     */
    public Area getArea( String type )
        throws ReportException
    {
        ensureActive();
        return reportContext.getArea( type );
    }

    /**
     * Return the number of areas in the report.
     *
     * @return number of areas.
     * @see #getArea(int)
     * @throws ReportException
     *         the thrown exception has the subtype {@link ReportException}</p>
     *         <ul>
     *         <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *         </ul>
     */
    public int getAreaCount()
        throws ReportException
    {
        ensureReady();
        if( reportContext.getGroups() != null )
        {
            // With groups the count is 2n - 1, so 3 groups give 5.
            return reportContext.getGroups().length * 2 - 1;
        }
        else
        {
            return 5;
        }
    }

    /**
     * Returns the DatabaseTables object of the report, which provides access to the
     * tables of the report.
     *
     * @return an instance of DatabaseTables
     * @throws ReportException
     *         the thrown exception has the subtype {@link ReportException}</p>
     *         <ul>
     *         <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *         </ul>
     */
    public DatabaseTables getDatabaseTables()
        throws ReportException
    {
        ensureReady();
        return reportContext.getDatabaseTables();
    }

    /**
     * Adds a group to a report structure. Areas for this new group are also created.
     *
     * @param groupField Field object that will be group field
     * @return Group the group object
     *
     * @throws ReportException
     *         the thrown exception has the subtype {@link ReportException}</p>
     *         <ul>
     *         <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *         </ul>
     */
    public Group addGroup( Field groupField )
        throws ReportException
    {
        Group newGroup = createGroup( groupField );
        newGroup.groupNameField = getFields().addGroupNameField( newGroup );
        return newGroup;
    }

    /**
     * Adds a group to a report structure. Areas for this new group are also created.
     * Caution: no group name field is created for the group while using this method.
     *
     * @param groupField Field object that will be group field
     * @return Group the group object
     *
     * @throws ReportException if the engine has been already closed
     * @see #addGroup(Field)
     */
    Group createGroup( Field groupField )
        throws ReportException
    {
        ensureActive();
        if( reportContext.getGroups() == null )
        {
            throw new IllegalStateException( "The report structure is corrupt. Please report this error." ); //$NON-NLS-1$
        }

        Group newGroup = new Group( groupField, reportContext );
        newGroup.setSortValue( 0 );
        Group[] groups = new Group[reportContext.getGroups().length + 1];
        // The first fixed group, and in the main report the second, stay in front; the new group
        // goes in just before the last one, which always stays at the end.
        groups[0] = reportContext.getGroups()[0]; // always the first
        int newarrayOffset = 1;
        if( reportContext.id == 0 )
        {
            if( reportContext.getGroups().length < 3 )
            {
                throw new IllegalStateException( "The report structure is corrupt. Please report this error." ); //$NON-NLS-1$
            }
            groups[1] = reportContext.getGroups()[1]; // main engine has a second fixed group
            newarrayOffset = 2;
        }
        else
        {
            if( reportContext.getGroups().length < 2 )
            {
                throw new IllegalStateException( "The report structure is corrupt. Please report this error." ); //$NON-NLS-1$
            }
        }

        for( int i = newarrayOffset; i < groups.length - 2; i++ )
        {
            groups[i] = reportContext.getGroups()[i];
        }
        groups[groups.length - 2] = newGroup; // insert new group
        groups[groups.length - 1] = reportContext.getGroups()[reportContext.getGroups().length - 1]; // keep the last group

        reportContext.setGroups( groups );

        newGroup.header = new Area( 31, reportContext );
        Section sec = newGroup.header.addSection();
        sec.x = reportContext.getReportProperties().getMarginLeft();
        sec.width = reportContext.getReportProperties().getPaperWidth()
                    - reportContext.getReportProperties().getMarginRight()
                    - reportContext.getReportProperties().getMarginLeft();

        newGroup.footer = new Area( 32, reportContext );
        sec = newGroup.footer.addSection();
        sec.x = reportContext.getReportProperties().getMarginLeft();
        sec.width = reportContext.getReportProperties().getPaperWidth()
                    - reportContext.getReportProperties().getMarginRight()
                    - reportContext.getReportProperties().getMarginLeft();

        return newGroup;
    }

    /**
     * Returns the number of Groups in a report Structure
     *
     * @return int - number of groups
     * @throws ReportException the thrown exception has the following subtypes:
     * <ul>
     *     <li>{@link ReportException}: <br>
     *          error code 900: thrown if the reportContext is null, so if the rpt-File is not loaded yet</li>
     * </ul>
     */
    public int getGroupCount()
        throws ReportException
    {
        ensureReady();
        return reportContext.getGroupCount();
    }

    /**
     * Removes the given group from the report structure. 
     *  
     * @param group Group that will be removed from report
     * @throws ReportException if the engine has been already closed
     */
    public void removeGroup( Group group )
        throws ReportException
    {
        ensureActive();
        removeGroup( group.indexOf() );
    }

    /**
     * Removes a group from a report structure.
     *
     * @param position Index of Group object that will be removed
     * @throws ReportException if the engine has been already closed or is not loaded
     */
    public void removeGroup( int position )
        throws ReportException
    {
        ensureActive();
        Group group = getGroup( position );
        if( group == null )
            return;

        // remove references of summary fields to the group
        if( reportContext.summaryFields == null )
        {
            reportContext.summaryFields = new SummaryField[0];
        }

        for( int i = 0; i < reportContext.summaryFields.length; i++ )
        {
            boolean referenceFound = false;
            SummaryField summaryField = reportContext.summaryFields[i];
            if( summaryField.getGroup() == group )
            {
                summaryField.setChangeField( null );
                referenceFound = true;
            }
            if( summaryField.resetGroup == group )
            {
                summaryField.setResetField( null );
                referenceFound = true;
            }
            if( referenceFound )
            {
                // The loop index is moved back one step, so the same summary field is checked
                // again on the next pass. With the references cleared it no longer matches, so the
                // loop goes on.
                i--;
                if( summaryField.name.indexOf( group.getField().name ) > 0 )
                {
                    String sh = null;
                    if( summaryField.secondField != null )
                        sh = summaryField.secondField.name;
                    summaryField.name = SummaryField.generateName( summaryField.getField().name,
                                                                   null,
                                                                   summaryField.operation,
                                                                   sh );
                }

            }
        }

        // remove group from referenced fields
        Object[] refList = group.getReferencedObjects();
        for( int i = 0; i < refList.length; i++ )
        {
            if( refList[i] instanceof Field )
            {
                Field field = (Field)refList[i];
                if( group.equals( field.getGroup() ) )
                {
                    field.setGroup( null );
                }
            }
        }

        group.validateAreas();
        group.resetReferences();
        if( group.groupNameField != null )
        {
            group.groupNameField.resetReferences();
        }

        // remove references
        group.parentField = null;
        int index = -1;
        if( group.groupNameField != null )
        {
            index = group.groupNameField.indexOf();
        }
        if( index > -1 )
        {
            getFields().removeGroupNameField( index );
        }

        if( group.groupNameField != null )
        {
            group.groupNameField.setGroup( null );
        }
        group.groupNameField = null;
        group.header.resetReferences();
        group.footer.resetReferences();

        // remove group from group array
        Group[] groups = new Group[reportContext.getGroups().length - 1];
        int newtGroupIndex = 0;
        // In the main report the group array holds one more fixed group in front, so the public
        // position is shifted by one.
        if( reportContext.id == 0 )
            newtGroupIndex = 1;
        for( int i = 0; i < position + newtGroupIndex; i++ )
        {
            groups[i] = reportContext.getGroups()[i];
        }
        for( int i = position + newtGroupIndex + 1; i < groups.length; i++ )
        {
            groups[i - 1] = reportContext.getGroups()[i];
        }
        groups[groups.length - 1] = reportContext.getGroups()[reportContext.getGroups().length - 1]; // keep the last group
        reportContext.setGroups( groups );
    }

    /**
     * Returns a Group with a given <i>groupIndex</i>.
     *
     * @param groupIndex Index of Group object
     * @return Group - an instance of Group
     * @throws ReportException
     *         the thrown exception has the subtype {@link ReportException}</p>
     *         <ul>
     *         <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *         </ul>
     * @see #getGroupCount()
     * @throws IndexOutOfBoundsException if the index is out of range
     */
    public Group getGroup( int groupIndex )
                    throws ReportException, IndexOutOfBoundsException
    {
        ensureReady();
        // Group indexes are 1-based for callers; 1 gives the context's group 0.
        return reportContext.getGroup( groupIndex - 1 );
    }

    /**
     * Returns a Group by given <i>field</i>. If no appropriate group can be found, the result
     * is <code>null</code>
     *
     * @param field database field
     *
     * @return the first group with <i>field</i> as group condition field.
     *
     * @throws ReportException
     *         the thrown exception has the subtype {@link ReportException}</p>
     *         <ul>
     *         <li>error code 0 occurs when the engine has been already closed</li>
     *         </ul>
     */
    public Group getGroupByField( Field field )
        throws ReportException
    {
        ensureActive();
        if( field == null )
        {
            return null;
        }
        for( int i = 0; i < reportContext.getGroups().length; i++ )
        {
            Field groupField = reportContext.getGroups()[i].getField();
            if( groupField != null && groupField.equals( field ) )
            {
                return reportContext.getGroups()[i];
            }
        }
        return null;
    }

    /**
     * Move a group at position <b>from</b> to position <b>to</b>
     * @param fromPosition int
     * @param toPosition int
     *
     * @throws ReportException if <tt>fromPosition</tt> group does not exist.
     */
    public void moveGroup( int fromPosition, int toPosition )
        throws ReportException
    {
        ensureActive();
        if( fromPosition == toPosition )
        {
            return;
        }

        Group selectedGroup = getGroup( fromPosition );
        Group toGroup = getGroup( toPosition );
        int aktPosition = 0, toPositionIndex = 0;

        Group[] newGroups = new Group[reportContext.getGroups().length];
        for( int i = 0; i < reportContext.getGroups().length; i++ )
        {
            if( reportContext.getGroups()[i] == selectedGroup )
            {
                aktPosition = i;
            }
            else if( reportContext.getGroups()[i] == toGroup )
            {
                toPositionIndex = i;
            }
        }

        if( aktPosition > toPositionIndex )
        {
            for( int i = 0; i < toPositionIndex; i++ )
            {
                newGroups[i] = reportContext.getGroups()[i];
            }
            newGroups[toPositionIndex] = reportContext.getGroups()[aktPosition];
            for( int i = toPositionIndex; i < aktPosition; i++ )
            {
                newGroups[i + 1] = reportContext.getGroups()[i];
            }
            for( int i = aktPosition + 1; i < reportContext.getGroups().length; i++ )
            {
                newGroups[i] = reportContext.getGroups()[i];
            }
        }
        else
        {
            for( int i = 0; i < aktPosition; i++ )
            {
                newGroups[i] = reportContext.getGroups()[i];
            }
            newGroups[toPositionIndex] = reportContext.getGroups()[aktPosition];
            for( int i = aktPosition + 1; i < toPositionIndex + 1; i++ )
            {
                newGroups[i - 1] = reportContext.getGroups()[i];
            }
            for( int i = toPositionIndex + 1; i < reportContext.getGroups().length; i++ )
            {
                newGroups[i] = reportContext.getGroups()[i];
            }
        }
        reportContext.setGroups( newGroups );

        reportContext.getEngine().getFields().updateField( selectedGroup.getField(), 3 );
    }

    /**
     * Returns whether the report is in the CC format.
     *
     * @return true if the report is in the CC format or the report properties are not available
     * @deprecated
     */
    @Deprecated
    public boolean isXml()
    {
        try
        {
            return getReportProperties().isCCFormat();
        }
        catch( ReportException ne )
        {
            return true;
        }
    }

    static void resolveSections( Engine engine )
    {
        ArrayList sections = engine.reportContext.getSections();
        for( int i = 0, size = sections.size(); i < size; i++ )
        {
            Section section = (Section)sections.get( i );
            section.sortElementsByType();
        }
    }

    void resolveAllSections()
    {
        resolveSections( this );
        ArrayList subReportList = reportContext.subContexts;
        if( subReportList != null )
        {
            for( int i = 0, size = subReportList.size(); i < size; i++ )
            {
                resolveSections( ( (EngineContext)subReportList.get( i ) ).getEngine() );
            }
        }
    }

    /**
     * Specifies the print date.
     *
     * @param date the print date
     * @throws ReportException
     *         the thrown exception has the subtype {@link ReportException}</p>
     *         <ul>
     *         <li>error code 0 occurs when the engine has been already closed</li>
     *         </ul>
     * @see #getPrintDate
     */
    public void setPrintDate( Date date )
        throws ReportException
    {
        ensureActive();
        reportContext.setPrintDate( date );
    }

    /**
     * Returns the print date.
     *
     * @return Date report print date
     * @throws ReportException
     *         the thrown exception has the subtype {@link ReportException}</p>
     *         <ul>
     *         <li>error code 0 occurs when the engine has been already closed</li>
     *         </ul>
     */
    public Date getPrintDate()
        throws ReportException
    {
        ensureActive();
        return reportContext.getPrintDate();
    }

    /**
     * Returns exceptions occured during
     * parsing of file.
     *
     * @return the exceptions or null if there are none
     */
    public Exception[] getLoadExceptions()
    {
        if( loadExceptions == null || loadExceptions.size() == 0 )
        {
            return null;
        }
        return loadExceptions.toArray( new Exception[loadExceptions.size()] );
    }

    /**
     * Sets the observer who listens for output messages from the engine.
     *
     * @param listener who listens for output messages
     */
    public void setMsgListener( RDC.MsgListener listener )
    {
        msgListener = listener;
    }

    /**
     * Returns the current MsgListener.
     *
     * @return MsgListener
     */
    public RDC.MsgListener getMsgListener()
    {
        return msgListener;
    }

    /**
     * Return true if engine is subengine of a main engine.
     *
     * @return true if engine is subengine of a main engine.
     * @throws ReportException
     *         the thrown exception has the subtype {@link ReportException}</p>
     *         <ul>
     *         <li>error code 900 occurs if the engine is not yet loaded with a rpt file</li>
     *         </ul>
     */
    public boolean isSubEngine()
        throws ReportException
    {
        ensureReady();
        return reportContext.id != 0;
    }

    /**
     * Returns the status of this engine.
     *
     * @return the engine status
     * @throws IllegalStateException if this engine belongs to a subreport
     */
    public EngineStatus getStatus()
    {
        if( subReport )
        {
            throw new IllegalStateException( "EngineStatus is not available for a sub report! Call getStatus() on the main engine instead!" );
        }

        return status;
    }

    /**
     * @return report properties for this engine.
     * @throws ReportException if the engine has been already closed
     */
    public ReportProperties getReportProperties()
        throws ReportException

    {
        ensureActive();
        return reportContext.getReportProperties();
    }

    /**
     * removes all object by which the engine has been resolved
     */
    void resetReferences()
        throws ReportException
    {
        // remove link tree in Tablesources
        TablesourceList v = reportContext.getDatabaseTables().getTablesources();
        for( int i = 0; i < v.size(); i++ )
        {
            v.get( i ).resetReferences();
        }
        // remove references of the joins
        if( reportContext.getDatabaseTables().getJoins() != null )
        {
            for( int i = 0; i < reportContext.getDatabaseTables().getJoins().size(); i++ )
            {
                reportContext.getDatabaseTables().getJoins().getJoin( i ).resetReferences();
            }
        }

        FormulaField sf = getSFField();
        if( sf != null )
            sf.resetReferences();
        FormulaField gf = getGFField();
        if( gf != null )
            gf.resetReferences();

        Fields fields = getFields();
        int ffields = fields.getFormulaFieldsCount();
        for( int i = 0; i < ffields; i++ )
        {
            FormulaField ffield = fields.getFormulaField( i );
            ffield.resetReferences();
        }

        int gfields = fields.getGroupNameFieldsCount();
        for( int i = 0; i < gfields; i++ )
        {
            GroupField gfield = fields.getGroupNameField( i );
            gfield.resetReferences();
        }

        int nSQLFields = fields.getSQLExpressionFieldsCount();
        for( int i = 0; i < nSQLFields; i++ )
        {
            SQLField nSQLField = fields.getSQLExpressionField( i );
            nSQLField.resetReferences();
        }

        // remove summary field references
        int nSummary = fields.getSummaryFieldsCount();
        for( int i = 0; i < nSummary; i++ )
        {
            SummaryField nSummaryField = fields.getSummaryField( i );
            nSummaryField.resetReferences();
        }

        // remove sort field references

        int nSortFields = fields.getSortFieldsCount();
        for( int i = 0; i < nSortFields; i++ )
        {
            SortField sortField = fields.getSortField( i );
            sortField.resetReferences();
        }

        // remove group references
        for( int i = 1; i <= getGroupCount(); i++ )
        {
            Group tgroup = getGroup( i );
            tgroup.resetReferences();
        }
        int aCount = getAreaCount();
        // The area loop ends only after it has found getAreaCount() areas that are not null, so
        // index gaps are skipped.
        for( int i = 0; aCount > 0; i++ )
        {
            if( getArea( i ) != null )
            {
                aCount--;
                getArea( i ).resetReferences();
            }
        }
    }

    /**
     * resolves the name of objects to runtime objects
     */
    void setReferences()
        throws ReportException
    {
        // resolve the Tablesources
        TablesourceList v = reportContext.getDatabaseTables().getTablesources();
        for( int i = 0; i < v.size(); i++ )
        {
            v.get( i ).setReferences();
        }
        // resolve the joins
        if( reportContext.getDatabaseTables().getJoins() != null )
        {
            for( int i = 0; i < reportContext.getDatabaseTables().getJoins().size(); i++ )
            {
                reportContext.getDatabaseTables().getJoins().getJoin( i ).setReferences();
            }
        }

        FormulaField sf = getSFField();
        if( sf != null )
        {
            sf.setReferences();
        }

        FormulaField gf = getGFField();
        if( gf != null )
        {
            gf.setReferences();
        }

        Fields fields = getFields();
        int ffields = fields.getFormulaFieldsCount();
        for( int i = 0; i < ffields; i++ )
        {
            FormulaField ffield = fields.getFormulaField( i );
            ffield.setReferences();
        }

        int nGroupFields = fields.getGroupNameFieldsCount();
        for( int i = 0; i < nGroupFields; i++ )
        {
            GroupField gfield = fields.getGroupNameField( i );
            gfield.setReferences();
        }

        int nSQLFields = fields.getSQLExpressionFieldsCount();
        for( int i = 0; i < nSQLFields; i++ )
        {
            SQLField nSQLField = fields.getSQLExpressionField( i );
            nSQLField.setReferences();
        }

        // resolve summary fields
        int nSummary = fields.getSummaryFieldsCount();
        for( int i = 0; i < nSummary; i++ )
        {
            SummaryField nSummaryField = fields.getSummaryField( i );
            nSummaryField.setReferences();
        }

        // resolve sort fields

        int nSortFields = fields.getSortFieldsCount();
        for( int i = 0; i < nSortFields; i++ )
        {
            SortField sortField = fields.getSortField( i );
            sortField.setReferences();
        }

        // resolve groups
        for( int i = 1; i <= getGroupCount(); i++ )
        {
            Group tgroup = getGroup( i );
            tgroup.setReferences();
        }
        int aCount = getAreaCount();
        for( int i = 0; aCount > 0; i++ )
        {
            if( getArea( i ) != null )
            {
                aCount--;
                getArea( i ).setReferences();
            }
        }
    }

    /** 0 = not resolved, 1 = resolving, 2 = resolved */
    private int referenceState = 0;

    private transient ArrayList clippingListeners;

    /**
     * resets the reference state if the references are resolved
     */
    void clearReferenceState()
    {
        if( getReferenceState() == 2 )
            setReferenceState( 0 );
    }

    /**
     * resolves the references of the engine and its subreports
     */
    void initReferences()
        throws ReportException
    {
        // Resolving twice is refused; clearReferenceState allows it again.
        if( getReferenceState() == 2 )
        {
            throw new IllegalStateException( "references already initialized" );
        }
        setReferenceState( 1 );
        long time = System.currentTimeMillis();
        // All subreports are released before the main report, and resolved again before the main
        // report is resolved.
        for( int i = 0; i < getSubReportCount(); i++ )
        { // remove references
            Engine sub = getSubReport( i );
            sub.resetReferences();
        }
        resetReferences();
        // rebuild references
        for( int i = 0; i < getSubReportCount(); i++ )
        {
            Engine sub = getSubReport( i );
            sub.setReferences();
        }
        setReferences();
        if( reportContext.isMainReport() )
        {
            if( BaseUtils.isDebug() )
            {
                Long elapsed = new Long( System.currentTimeMillis() - time );
                BaseUtils.debug( LocalizedMessages.getMsg( "initRefCounter",
                                                           elapsed ) );
            }
        }
        setReferenceState( 2 );
    }

    /**
     * returns a list of fontnames that are embeddable into a report
     * @return list of Strings
     */
    public static List getEmbeddableFontNames()
    {
        if( embeddableFontNames == null )
        {
            embeddableFontNames = FontUtil.getFontNames( true );
        }
        return embeddableFontNames;
    }

    /**
     * Returns all added listeners.
     *
     * @return an ArrayList with all ClippingListener; can be null
     */
    ArrayList getClippingListeners()
    {
        return clippingListeners;
    }

    /**
     * Adds a listener which is notified if a section's elements are clipped because the section's height is too small.
     *
     * @param listener ClippingListener
     */
    public void addClippingListener( ClippingListener listener )
    {
        if( clippingListeners == null )
        {
            clippingListeners = new ArrayList();
        }
        clippingListeners.add( listener );
    }

    /**
     * Removes a ClippingListener.
     *
     * @param listener - ClippingListener
     */
    public void removeClippingListener( ClippingListener listener )
    {
        if( clippingListeners == null )
        {
            return;
        }
        clippingListeners.remove( listener );
        if( clippingListeners.size() == 0 )
        {
            clippingListeners = null;
        }
    }

    /**
     * add a listener
     * @param listener EngineFinishListener
     */
    public void addFinishListener( EngineFinishListener listener )
    {
        if( finishListeners == null )
        {
            finishListeners = new ArrayList<EngineFinishListener>();
        }
        finishListeners.add( listener );
    }

    public void removeFinishListener( EngineFinishListener listener )
    {
        if( finishListeners == null )
        {
            return;
        }
        finishListeners.remove( listener );
    }

    private void fireFinish( URL url, long durationInMs )
    {
        if( finishListeners == null )
        {
            return;
        }
        EngineFinishEvent evt = new EngineFinishEvent( this, url, durationInMs );
        // Listeners are called from the last to the first, so one may remove itself while the loop
        // runs; an exception from one listener does not stop the others.
        for( int i = finishListeners.size() - 1; i >= 0; i-- )
        {
            try
            {
                finishListeners.get( i ).engineFinish( evt );
            }
            catch( final Throwable t )
            {
                BaseUtils.printStackTrace( t );
            }
        }
    }

    /**
     * Return array of formulas using given variable.
     *
     * @param variable the name of the variable
     * @return array of FormulaFields
     * @throws ReportException if the engine has been already closed
     * @see FormulaField
     */
    public FormulaField[] getVariableReferences( String variable )
        throws ReportException
    {
        ensureActive();
        return reportContext.getFormulaContext().getVariableReferences( variable );
    }

    //-------------------------------------------------- PARSER METHODS

    /**
     * enum determines the Field type within a Field Tag
     */
    enum FieldType
    {
        FormulaField, RecordSelection, GroupSelection, PromptVarField, SqlExprField, SummaryField, SortField, GroupNameField, UserFunction;

        private static HashMap<String, FieldType> fieldTypesByName;
        static
        {
            fieldTypesByName = new HashMap<String, FieldType>();
            fieldTypesByName.put( "FormulaField",
                                  FormulaField );
            fieldTypesByName.put( "RecordSelection",
                                  RecordSelection );
            fieldTypesByName.put( "GroupSelection",
                                  GroupSelection );
            fieldTypesByName.put( "PromptVarField",
                                  PromptVarField );
            fieldTypesByName.put( "SqlExprField",
                                  SqlExprField );
            fieldTypesByName.put( "SummaryField",
                                  SummaryField );
            fieldTypesByName.put( "SortField",
                                  SortField );
            fieldTypesByName.put( "GroupNameField",
                                  GroupNameField );
            fieldTypesByName.put( "UserFunction",
                                  UserFunction );
        }

        /**
         * resolves a fieldType from its name
         * @param name the name of the fieldType
         * @return a fieldType or null if the name could not be resolved
         */
        private static FieldType fromName( String name )
        {
            return fieldTypesByName.get( name );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeParser parseElement( ReportElementType parentType, String tagName, Attributes attributes,
                                    Map<String, Object> ctx )
                    throws FatalParserException
    {
        try
        {
            final ReportElementType type = ReportElementType.fromName( tagName );
            if( type == ReportElementType.Unknown ) // completely unknown tag
                return null; // -> do not try to parse that tag!

            if( type == ReportElementType.Field ) // <Field ...> is handled multiple times
            {
                String fieldTypeAsString = attributes.getValue( "type" ); // get the type of the field that is read
                FieldType fieldType = FieldType.fromName( fieldTypeAsString );

                if( fieldType != null )
                {
                    String sValueType = attributes.getValue( "valueType" ); //$NON-NLS-1$

                    int valueType = -1;
                    if( sValueType != null )
                    {
                        int i = Integer.valueOf( sValueType );
                        // Value types are reduced modulo 128 and only a known set is kept;
                        // anything else, and a missing attribute, becomes -1.
                        switch( i % 128 )
                        {
                            case -10 :
                            case 6 :
                            case 7 :
                            case 8 :
                            case 9 :
                            case 10 :
                            case 11 :
                            case 14 :
                            case 15 :
                            case 1024 :
                                valueType = i % 128;
                                break;
                            default :
                                break;
                        }
                    }

                    switch( fieldType )
                    {
                        case UserFunction :
                            com.inet.report.formula.userfunctions.UserFunctionField userFunction = new com.inet.report.formula.userfunctions.UserFunctionField( reportContext.userFunctions );
                            userFunction.setValueType( valueType );
                            reportContext.userFunctions.add( userFunction );
                            // A user function handles its own child tags, so no current field is
                            // kept for the end tag.
                            parseState.field = null;
                            return userFunction; // this field not handled by children tags
                        case FormulaField :
                            // The field gets a temporary name from the identity hash of the
                            // attribute string; its real name comes from child tags later.
                            FormulaField r1 = getFields().addFormulaField( "temp" + System.identityHashCode( fieldTypeAsString ), "", 0 ); //$NON-NLS-1$ //$NON-NLS-2$
                            r1.setValueType( valueType );
                            parseState.field = r1;
                            return r1;
                        case RecordSelection :
                            r1 = new FormulaField( reportContext );
                            r1.setValueType( valueType );
                            reportContext.setRecordSelection( r1 );
                            parseState.field = reportContext.getRecordSelection();
                            r1.setFormulaType( 1 );
                            return r1;
                        case GroupSelection :
                            r1 = new FormulaField( reportContext ); 
                            r1.setValueType( valueType );
                            parseState.field = reportContext.setGroupSelection( r1 );
                            r1.setFormulaType( 2 );
                            return r1;
                        case PromptVarField :
                            PromptField r3 = getFields().addPromptField( "temp" + System.identityHashCode( fieldTypeAsString ), "", valueType ); //$NON-NLS-1$ //$NON-NLS-2$
                            parseState.field = r3;
                            return r3;
                        case SqlExprField :
                            SQLField r4 = new SQLField( reportContext ); 
                            r4.setValueType( valueType );
                            reportContext.sqlFields = (SQLField[])Fields.append( reportContext.sqlFields,
                                                                                 r4 );
                            parseState.field = r4;
                            return r4;
                        case SummaryField :
                            SummaryField r5 = new SummaryField( reportContext ); 
                            r5.setValueType( valueType );
                            reportContext.summaryFields = (SummaryField[])Fields.append( reportContext.summaryFields,
                                                                                         r5 );
                            parseState.field = r5;
                            return r5;
                        case SortField :
                            SortField r6 = new SortField( reportContext );
                            r6.setValueType( valueType );
                            reportContext.sortFields = (SortField[])Fields.append( reportContext.sortFields,
                                                                                   r6 );
                            parseState.field = r6;
                            return r6;
                        case GroupNameField :
                            GroupField r7 = new GroupField( reportContext );  
                            r7.setValueType( valueType );
                            reportContext.groupNameFields = (GroupField[])Fields.append( reportContext.groupNameFields,
                                                                                         r7 );
                            parseState.field = r7;
                            return r7;
                        default :
                            BaseUtils.error( "unknown Field type: " + fieldType ); //$NON-NLS-1$
                            return null;
                    }

                }
                else
                {
                    BaseUtils.error( "No type given for <Field> Tag! " );
                    return null;
                }
            }
            else
            {
                NodeParser parser = null;
                switch( type )
                {
                    case Report :
                        reportContext.getEngine().getFields().elementList = new ElementList();
                        reportContext.getEngine().getFields().fieldList = new FieldList();

                        String sMajor_version = attributes.getValue( "major_version" ); //$NON-NLS-1$
                        // Both source version attributes are required; a missing one throws
                        // NumberFormatException, which is not caught here.
                        reportContext.getReportProperties().setSourceMajorVersion( Integer.parseInt( sMajor_version ) );

                        sMajor_version = attributes.getValue( "minor_version" ); //$NON-NLS-1$
                        reportContext.getReportProperties().setSourceMinorVersion( Integer.parseInt( sMajor_version ) );

                        String sMajor_xml_version = attributes.getValue( "major_xml_version" ); //$NON-NLS-1$
                        if( sMajor_xml_version != null )
                        {
                            int majorXML = Integer.parseInt( sMajor_xml_version );
                            // A file from a newer XML major version is still loaded; only a
                            // warning is recorded in loadExceptions.
                            if( majorXML > getMajorVersion() )
                            {
                                if( loadExceptions == null )
                                {
                                    loadExceptions = new ArrayList();
                                }
                                loadExceptions.add( ReportExceptionFactory.createReportException( ErrorCode.LoadingNewerVersion,
                                                                                                  sMajor_xml_version ) );

                            }
                            reportContext.getReportProperties().setXMLMajorVersion( majorXML );

                        }

                        sMajor_xml_version = attributes.getValue( "minor_xml_version" ); //$NON-NLS-1$
                        if( sMajor_xml_version != null )
                        {
                            reportContext.getReportProperties().setXMLMinorVersion( Integer.parseInt( sMajor_xml_version ) );
                        }
                        reportContext.getReportProperties().setCCFormat( true );
                        return parser;

                    case Tables : // Datasource Connection dll Type
                        String dll = attributes.getValue( "dll" ); //$NON-NLS-1$
                        String server = attributes.getValue( "host" ); //$NON-NLS-1$
                        String schema = attributes.getValue( "schema" ); //$NON-NLS-1$
                        String catalog = attributes.getValue( "catalog" ); //$NON-NLS-1$
                        String login = attributes.getValue( "user" ); //$NON-NLS-1$
                        String spw = attributes.getValue( "password" ); //$NON-NLS-1$
                        String url = attributes.getValue( "url" ); //$NON-NLS-1$
                        // parse properties
                        String sProperties = attributes.getValue( "properties" ); //$NON-NLS-1$
                        // A password that decrypts to an empty value is dropped, and only a
                        // non-empty password turns on "save password".
                        String entry = BaseUtils.decrypt( spw );
                        if( entry != null && entry.length() > 0 )
                        {
                            getDatabaseTables().setSavePassword( true );
                            spw = entry;
                        }
                        else
                        {
                            spw = null;
                        }

                        Datasource ds;
                        // A Tables tag without a host creates no data source; the table sources
                        // that follow fall back to the one made in the Tablesource branch.
                        if( server != null )
                        {
                            ds = parseState.datasource = new Datasource( dll,
                                                                         server,
                                                                         schema,
                                                                         catalog,
                                                                         login,
                                                                         spw,
                                                                         this );

                            getDatabaseTables().addDatasource( ds );

                            if( url != null && url.length() > 0 )
                            {
                                ds.setUrl( url );
                            }
                            if( sProperties != null )
                                com.inet.report.util.AttributeUtils.applyProperties( sProperties,
                                                                                     ds,
                                                                                     reportContext.reportUrl );

                        }
                        return parser;

                    case DataSourceConfig :
                        String dsName = attributes.getValue( "name" );
                        // A configuration that already exists is used as it is; otherwise one is
                        // built from the properties saved in the report.
                        if( DataSourceConfigurationManager.exists( dsName ) )
                        {
                            // the configuration exists, so use it without
                            // overriding any properties from the saved report
                            parseState.datasource = getDatabaseTables().createDatasource( dsName );
                            parseState.configuration = null;
                        }
                        else
                        {
                            // create a data source and configuration on the fly
                            // so we can use the saved report without the local
                            // configuration
                            ds = new Datasource( dsName,
                                                 this );
                            DataSourceConfiguration ctrl = new DataSourceConfiguration( dsName );
                            parseState.configuration = ctrl;
                            parseState.configured = false;
                            ds.setDataSourceConfiguration( ctrl );
                            // add datasource
                            getDatabaseTables().addDatasource( ds );
                            parseState.datasource = ds;
                        }
                        return parser;

                    case DataSourceProperty :
                        if( parseState.configuration != null )
                        {
                            // property
                            String psName = attributes.getValue( "name" );
                            String psValue = attributes.getValue( "value" );
                            psName = PropertyCodec.decode( psName );
                            psValue = PropertyCodec.decode( psValue );
                            // Only the property named "password" is decrypted after decoding.
                            if( psName.equals( "password" ) ) // decrypt
                                psValue = BaseUtils.decrypt( psValue );
                            parseState.configuration.addProperty( psName, psValue );
                            parseState.configured = true;
                        }
                        return parser;

                    case Tablesource : // Tablesource (name=xyz)
                        String name = attributes.getValue( "alias" ); //$NON-NLS-1$
                        String isQuery = attributes.getValue( "databaseIdentifier" ); //$NON-NLS-1$
                        if( parseState.datasource == null )
                        {
                            // A table source found outside any data source tag gets an empty data
                            // source, so it always has an owner.
                            parseState.datasource = new Datasource( null, null, null, null, null, null, this );
                            getDatabaseTables().addDatasource( parseState.datasource );
                        }
                        return parseState.datasource.createTableSource( isQuery,
                                                                        name );

                    case Join :
                        String from = attributes.getValue( "from" ); //$NON-NLS-1$
                        String to = attributes.getValue( "to" ); //$NON-NLS-1$
                        String types = attributes.getValue( "type" ); //$NON-NLS-1$
                        Join l = new Join( reportContext, DatabaseTables.getJoinType( types ),from, to );
                        getDatabaseTables().getJoins().add( l );
                        return l;

                    case OutPutDevice : // OutPutDevice
                        // The values 1 and 256 are fixed here before the OutPutDevice children are
                        // parsed.
                        getReportProperties().setPaperOrient( 1,
                                                              256 );
                        return reportContext.getReportProperties();

                    case TableName :
                        // Each TableName tag adds one slot at the end; the literal value "null" is
                        // stored as null.
                        if( reportContext.getDatabaseTables().getTableNames() == null )
                        {
                            reportContext.getDatabaseTables().setTableNames( new String[1] );
                        }
                        else
                        {
                            String[] tmp = new String[reportContext.getDatabaseTables().getTableNames().length + 1];
                            System.arraycopy( reportContext.getDatabaseTables().getTableNames(),
                                              0,
                                              tmp,
                                              0,
                                              reportContext.getDatabaseTables().getTableNames().length );
                            reportContext.getDatabaseTables().setTableNames( tmp );
                        }

                        String tName = attributes.getValue( "value" );
                        if( "null".equals( tName ) )
                        {
                            tName = null;
                        }
                        reportContext.getDatabaseTables().getTableNames()[reportContext.getDatabaseTables().getTableNames().length - 1] = tName;
                        return parser;

                    case XMLHandler :
                        if( loadExceptions == null )
                        {
                            loadExceptions = new ArrayList();
                        }
                        return new WarningParser( );

                    case Area : // Area Records
                        int areaType = com.inet.report.util.AttributeUtils.getAreaType( attributes );
                        switch( areaType )
                        {
                            case 24 :
                            case 27 :
                            case 33 :
                                parser = new AreaParser( areaType,
                                                         reportContext );
                                break;
                            case 30 :
                                // read group id
                                int id = Integer.parseInt( attributes.getValue( "id" ) );
                                parser = new AreaParser( areaType,
                                                         reportContext,
                                                         id );
                                break;
                            default :
                                break;
                        }
                        // the mask attribute is evaluated for areas, too
                        //$FALL-THROUGH$
                    case Mask : // Mask in Report
                        String sMask = attributes.getValue( "mask" ); //$NON-NLS-1$
                        if( sMask != null )
                        {
                            int mask = Integer.valueOf( sMask ).intValue();
                            // Each of the low six mask bits sets one table flag; for example mask
                            // 5 sets flags 0 and 2. The table names are cleared whenever a mask is
                            // read.
                            reportContext.getDatabaseTables().getMask()[0] = ( mask & 1 ) > 0;
                            reportContext.getDatabaseTables().getMask()[1] = ( mask & 2 ) > 0;
                            reportContext.getDatabaseTables().getMask()[2] = ( mask & 4 ) > 0;
                            reportContext.getDatabaseTables().getMask()[3] = ( mask & 8 ) > 0;
                            reportContext.getDatabaseTables().getMask()[4] = ( mask & 16 ) > 0;
                            reportContext.getDatabaseTables().getMask()[5] = ( mask & 32 ) > 0;
                            reportContext.getDatabaseTables().setTableNames( (String[])null );

                        }
                        return parser;

                    default :
                        return parser;
                }
            }
        }
        catch( ReportException ee )
        {
            BaseUtils.printStackTrace( ee );
            return null;
        }
    }
    
    private class WarningParser implements NodeParser {
        
        @Override
        public boolean isDOMParser()
        {
            return false;
        }

        @Override
        public void parseDOM(Node domNode, Map<String, Object> ctx) throws FatalParserException {
        }

        @Override
        public NodeParser parseElement(ReportElementType parentType, String tagName, Attributes attributes, Map<String, Object> ctx) throws FatalParserException {
            return null;
        }

        @Override
        public void parseEndElement(ReportElementType parentType, String tagName, Map<String, Object> ctx) throws FatalParserException {
            
        }

        @Override
        public void parseText(String textContent, Map<String, Object> ctx) {
            // Text inside an XMLHandler tag is recorded as a load warning; parseElement has
            // already created the list before this parser is returned.
            loadExceptions.add(ReportExceptionFactory.createReportException(ErrorCode.Parser_Misc_Warning, textContent));
            BaseUtils.warning( textContent );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseText( String textContent, Map<String, Object> ctx )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseEndElement( ReportElementType parentType, String tagName, Map<String, Object> ctx )
                    throws FatalParserException
    {
        try
        {
            final ReportElementType type = ReportElementType.fromName( tagName );
            switch( type )
            {
                case Report :
                    reportContext.getEngine().getFields().finishLoading();
                    break;
                case Tables :
                    parseState.datasource = null;
                    break;
                case DataSourceConfig :
                    // A configuration built on the fly that got no properties is replaced by the
                    // configuration name alone.
                    if( parseState.configuration != null && !parseState.configured )
                    {
                        parseState.datasource.setDataSourceConfigurationName( parseState.configuration.getConfigurationName() );
                    }
                    break;
                case Field :
                    // the field is now completely parsed, resolve its references
                    getFields().updateField( parseState.field,
                                             0 );
                    parseState.field = null;
                    break;
                default :
                    break;
            }
        }
        catch( ReportException ee )
        {
            BaseUtils.printStackTrace( ee );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDOMParser()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void parseDOM( Node domNode, Map<String, Object> ctx ) throws FatalParserException
    {
    }

    /**
     * Set the weak map of engines. It is used to stop all running report engines.
     *
     * @param weakEnginesTable the map which contains running engines.
     */
    static synchronized void setEngines( WeakHashMap weakEnginesTable )
    {
        engines = weakEnginesTable;
    }

    /**
     * Sets the CC format flag of the report properties.
     *
     * @param isCC the new value of the flag
     */
    void setReportPropertiesFlag( boolean isCC )
    {
        try
        {
            getReportProperties().setCCFormat( isCC );
        }
        catch( ReportException re )
        {
            BaseUtils.printStackTrace( re );
        }
    }

    void setReferenceState( int state )
    {
        this.referenceState = state;
    }

    int getReferenceState()
    {
        return referenceState;
    }

    EngineContext getCurrentContext()
    {
        return reportContext;
    }

    /**
     * Returns true if the subreport parameters defined a type.
     *
     * @return true if a type was defined
     */
    boolean isTypeDefined()
    {
        return typeDefined;
    }

    void setFieldsAutoUpdate( boolean flag )
    {
        try{
            // The flag is inverted: true stops automatic updates while loading. If the Fields
            // object is not available, the call is silently skipped.
            getFields().setAutoUpdate( !flag );
        }
        catch( ReportException e )
        {
            if( BaseUtils.isParanoid() )
            {
                BaseUtils.paranoid( "Engine: Could not set auto-update on Fields. The Fields object is currently not available." );
            }
        }
    }

    /**
     * get additional meta properties
     * <p>
     * The properties are not part of the report definition, they are read from the report file's metadata.
     *
     * @return meta properties
     */
    public Properties getMetaProperties()
    {
        return metaProperties;
    }

    /**
     * set additional meta properties
     *
     * @param props the meta properties
     * @throws IllegalArgumentException if props is null
     */
    public void setMetaProperties( Properties props )
    {
        // Null is rejected so getMetaProperties never returns null.
        if( props == null )
            throw new IllegalArgumentException( "null not allowed" );
        this.metaProperties = props;
    }

    public int getReportID()
    {
        return reportContext.id;
    }
}
