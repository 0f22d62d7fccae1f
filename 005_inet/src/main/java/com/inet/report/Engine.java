package com.inet.report;

import com.inet.annotations.PublicApi;
import com.inet.config.ConfigKey;
import com.inet.error.BaseErrorCode;
import com.inet.font.FontPool;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.list.StringList;
import com.inet.lib.util.DotNetUtils;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.LocaleUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.cache.store.CacheStoreSettings;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.DataSourceConfigurationXml;
import com.inet.report.database.coredata.CoreDataSettings;
import com.inet.report.database.coredata.CoreDataUtils;
import com.inet.report.event.ClippingListener;
import com.inet.report.event.EngineFinishEvent;
import com.inet.report.event.EngineFinishListener;
import com.inet.report.event.EngineStartedListener;
import com.inet.report.formula.Expression;
import com.inet.report.formula.FormulaException;
import com.inet.report.formula.FormulaParser;
import com.inet.report.formula.FormulaReferences;
import com.inet.report.formula.debug.GenericBreakPointProvider;
import com.inet.report.formula.userfunctions.DefaultUserFunction;
import com.inet.report.i18n.MessageBundle;
import com.inet.report.i18n.ReportErrorCode;
import com.inet.report.output.DocumentOutput;
import com.inet.report.parser.FatalParserException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.ReportArchive;
import com.inet.report.parser.ReportElementType;
import com.inet.report.parser.ReportXmlParser;
import com.inet.report.permissions.ReportAccessChecker;
import com.inet.report.prompt.Prompt;
import com.inet.report.renderer.base.RenderStatistics;
import com.inet.report.renderer.doc.controller.DocumentController;
import com.inet.report.renderer.doc.controller.DocumentWriterFactory;
import com.inet.report.rowsource.ArrayRowSource;
import com.inet.report.rowsource.RowSource;
import com.inet.report.servlets.ReportUrlResolver;
import com.inet.report.statistic.Accumulator;
import com.inet.report.translation.TranslationReader;
import com.inet.report.translation.Translations;
import com.inet.report.util.EngineUtils;
import com.inet.report.util.ParserUtils;
import com.inet.report.util.ValueFormatter;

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
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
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

/**
 * This class allows access to the engine of a report.
 * <p>
 * Most public methods throw a <code>ReportException</code> if the engine is in the wrong state for the called method, for example if no report was set with
 * {@link #setReportFile(URL)} or if the engine has already finished.
 */
@PublicApi
public class Engine implements ReportGenerator, NodeParser, Serializable {

    /** Report Header section identifier */
    public static final String AREA_TYPE_REPORT_HEADER = "RH";

    /** Page Header section identifier */
    public static final String AREA_TYPE_PAGE_HEADER = "PH";

    /**
     * Group Header section identifier prefix, to be followed by the group number
     */
    public static final String AREA_TYPE_GROUP_HEADER_PREFIX = "GH";

    /** Details section identifier */
    public static final String AREA_TYPE_DETAIL = "D";

    /**
     * Group Footer section identifier prefix, to be followed by the group number
     */
    public static final String AREA_TYPE_GROUP_FOOTER_PREFIX = "GF";

    /** Report Footer section identifier */
    public static final String AREA_TYPE_REPORT_FOOTER = "RF";

    /** Page Footer section identifier */
    public static final String AREA_TYPE_PAGE_FOOTER = "PF";

    /**
     * Instances of this object are used to store intermediate information while parsing.
     */
    private class ParseState {

        private Datasource datasource = null;

        private Field field;

        private DataSourceConfiguration dataSourceConfiguration;

        private boolean configPropertiesSet;
    }

    private transient ParseState parseState = new ParseState();

    int documentPageCount;

    protected int recordCount = -1;

    transient Throwable executionError;

    // the error message
    private String errorMsg;

    // the report context of this engine
    ReportContext2 controller;

    DocumentOutput documentOutput;

    boolean finished;

    // is controller a sub controller
    private final boolean isSubReport;

    boolean executing;

    /**
     * The user properties of this engine. Sub engines delegate to the parent engine.
     */
    private Properties userProperties;

    // true if this engine was opened for a drill down
    private boolean drillDown;

    final Object finishLock = new Integer( 0 );

    transient ArrayList<Exception> loadExceptions;

    transient RDC.MessageListener msgListener;

    final String exportFormat;

    /**
     * The report header section
     */
    public static final int REPORT_HEADER = 0;

    /**
     * The page header section
     */
    public static final int PAGE_HEADER = 1;

    /**
     * The Detail section
     */
    public static final int DETAILS = 2;

    /**
     * The report footer section
     */
    public static final int REPORT_FOOTER = 3;

    /**
     * The page footer section
     */
    public static final int PAGE_FOOTER = 4;

    /**
     * No export
     */
    public static final String NO_EXPORT = "java";

    /**
     * Export to PDF format.
     */
    public static final String EXPORT_PDF = "pdf";

    /**
     * Export to RTF format.
     */
    public static final String EXPORT_RTF = "rtf";

    /**
     * Export to HTML format.
     */
    public static final String EXPORT_HTML = "htm";

    /**
     * Export to HTML format in a ZIP archive.
     */
    public static final String EXPORT_HTML_ZIP = "htm.zip";

    /**
     * Export to XLS format.
     */
    public static final String EXPORT_XLS = "xls";

    /**
     * Export to XLSX format.
     */
    public static final String EXPORT_XLSX = "xlsx";

    /**
     * Export to XML format.
     */
    public static final String EXPORT_XML = "xml";

    /**
     * Export to TXT format.
     */
    public static final String EXPORT_TXT = "txt";

    /**
     * Export to CSV format.
     */
    public static final String EXPORT_CSV = "csv";

    /**
     * Export to Postscript format.
     */
    public static final String EXPORT_PS = "ps";

    /**
     * Export to Postscript level 2 format.
     */
    public static final String EXPORT_PS2 = "ps2";

    /**
     * Export to Postscript level 3 format.
     */
    public static final String EXPORT_PS3 = "ps3";

    /**
     * This parameter is used to export data without formatting.
     */
    public static final String EXPORT_DATA = "data";
    
    /**
     * Export to SVG format.
     */
    public static final String EXPORT_SVG = "svg";

    /**
     * Export to JRA format.
     */
    public static final String EXPORT_JRA = "jra";

    /**
     * Export to JAR format.
     */
    public static final String EXPORT_JAR = "jar";

    /**
     * Export to PNG format.
     */
    public static final String EXPORT_PNG = "png";

    /**
     * Export to GIF format.
     */
    public static final String EXPORT_GIF = "gif";

    /**
     * Export to JPG format.
     */
    public static final String EXPORT_JPG = "jpg";

    /**
     * Export to JPEG format.
     */
    public static final String EXPORT_JPEG = "jpeg";

    /**
     * Export to BMP format.
     */
    public static final String EXPORT_BMP = "bmp";

    /**
     * Export to ODS format.
     */
    public static final String EXPORT_ODS = "ods";

    /**
     * The user data is not used in the engine. The user may set this property with
     * Engine#setUserData and read it again during report rendering. The user data is only
     * bound to the Engine instance.
     */
    private Hashtable userData;

    private static Map<Engine, ?> runningEngines = Collections.synchronizedMap( new WeakHashMap<Engine, Object>() );

    private static List embeddableFontNames = null;

    private transient ArrayList<EngineFinishListener> finishListeners;

    private Properties metaProperties = new Properties();

    private Trigger trigger;

    /**
     * Creates a new <code>Engine</code> instance for the given export format.
     * <p>
     * The export format parameter must be one of the EXPORT_* constant values defined in <code>Engine</code>. You must attach a
     * <code>DocumentOutput</code> to the Engine to capture the reports output, see {@link #setDocumentOutput(DocumentOutput)}.
     *
     * @param export_fmt must be one of the EXPORT_* string fields, or an empty string if
     *            no output will be produced
     * @throws ReportException if the specified format is not valid
     */
    public Engine( String export_fmt ) throws ReportException {
        initialize();
        isSubReport = false;
        if( export_fmt == null || export_fmt.length() == 0 ) {
            export_fmt = NO_EXPORT;
        }
        String exportFormatLowerCase = export_fmt.toLowerCase();

        switch( exportFormatLowerCase ) {
            case EXPORT_JPEG:
                // jpeg is normalized to jpg and then falls through to the document controller
                // cases.
                exportFormatLowerCase = EXPORT_JPG;
                // fall through
            case NO_EXPORT:
            case EXPORT_PDF:
            case EXPORT_ODS:
            case EXPORT_HTML_ZIP:
            case EXPORT_RTF:
            case EXPORT_TXT:
            case EXPORT_XLSX:
            case EXPORT_PNG:
            case EXPORT_GIF:
            case EXPORT_JPG:
            case EXPORT_BMP:
                controller = new DocumentController( exportFormatLowerCase );
                controller.setEngine( this );
                exportFormat = exportFormatLowerCase;
                break;
            case EXPORT_PS:
            case EXPORT_PS2:
            case EXPORT_PS3:
                controller = new DocumentController( exportFormatLowerCase );
                controller.setEngine( this );
                // All Postscript levels keep their own controller format but report EXPORT_PS as
                // their export format.
                exportFormat = EXPORT_PS;
                break;
            case EXPORT_CSV:
            case "csv,":
            case "csv;":
                // the characters after "csv" are the separator
                if( exportFormatLowerCase.length() > 3 ) {
                    String sep = exportFormatLowerCase.substring( 3, exportFormatLowerCase.length() );
                    controller = new CsvController( this, sep );
                } else {
                    controller = new CsvController( this );
                }
                exportFormat = EXPORT_CSV;
                break;

            case EXPORT_XLS:
                controller = new XlsController( this );
                exportFormat = EXPORT_XLS;
                break;

            case EXPORT_XML:
                controller = new XmlController( this );
                exportFormat = EXPORT_XML;
                break;

            case EXPORT_DATA:
                controller = new DataController( this );
                exportFormat = EXPORT_DATA;
                break;
                
            case EXPORT_SVG:
                controller = new SvgController( this );
                exportFormat = EXPORT_SVG;
                break;
                
            case "database_report_data":
                controller = new DatabaseReportFormat.Renderer( this );
                // This internal format is reported as EXPORT_DATA, so format checks treat it like
                // the data export.
                exportFormat = EXPORT_DATA;
                break;

            default:
                // Any other format starting with "htm" is accepted. The suffix is taken from the
                // original, not the lowercased, string, so "HTMabc" gives "htmabc".
                if( exportFormatLowerCase.startsWith( EXPORT_HTML ) ) {
                    String ext = export_fmt.substring( 3 );
                    controller = new DocumentController( exportFormatLowerCase );
                    controller.setEngine( this );
                    exportFormat = EXPORT_HTML + ext;
                } else {
                    throw ReportExceptionFactory.createReportException( ReportErrorCode.InvalidOutFmt, export_fmt );
                }
        }

        // statistics is final and must be assigned in every constructor after the controller
        // exists.
        statistics = controller.getStatistics();
    }

    Engine( @Nonnull DocumentWriterFactory writerFactory, FormulaReferences references ) {
        initialize();
        isSubReport = false;
        controller = new DocumentController( writerFactory, references );
        controller.setEngine( this );
        exportFormat = writerFactory.getFormat();
        statistics = controller.getStatistics();
    }

    /**
     * Internal constructor, used to create the engine of a sub report.
     *
     * @param controller the controller to embed into the engine
     */
    Engine( ReportContext2 controller ) {
        initialize();
        this.controller = controller;
        statistics = controller.getStatistics();
        // A sub engine takes over its parent's export format, so the parent context must already
        // be attached.
        exportFormat = controller.getParentContext().getEngine().exportFormat;
        isSubReport = true;
    }

    private void initialize() {
        EngineSupport.ensureStarted();
        status = new EngineStatus();
    }

    /**
     * Triggers a shutdown of the report engine.
     * <p>
     * Only do this if you are sure that no further report will be executed.
     */
    public static synchronized void shutdown() {
        EngineSupport.shutdown();
    }

    /**
     * Gets the count of rows processed by the engine.
     *
     * @return the count of rows processed by the report
     */
    public int getRecordCount() {
        return recordCount;
    }

    /**
     * Adjusts the DocumentOutput that shall be used for creating the report.
     *
     * @param pages the DocumentOutput instance to use. <b>null</b> is ignored.
     */
    @Override
    public void setDocumentOutput( DocumentOutput pages ) {
        if( pages != null ) {
            documentOutput = pages;
        }
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        // The validation runs after the whole object graph is read. The references are rebuilt
        // only for a main report (id 0), because the transient state is missing after
        // deserialization.
        in.registerValidation( new ObjectInputValidation() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void validateObject() throws InvalidObjectException {
                try {
                    if( controller != null ) {
                        if( controller.reportId == 0 ) {
                            // initialize references
                            setReferencesState( 0 );
                            initReferences();
                        }
                    }
                } catch( ReportException e ) {
                    BaseUtils.error( e );
                }
            }
        }, 0 );

        in.defaultReadObject();
    }

    /**
     * Failure if engine has no controller context or has finished.
     *
     * @throws ReportException if the engine is finished
     */
    private void checkRunning() throws ReportException {
        if( controller == null || finished ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.EngineIsFinished );
        }
    }

    /**
     * Failure if engine is not running, has an execution error or has no report file.
     */
    void checkReady() throws ReportException {
        checkRunning();
        if( executionError != null ) {
            ReportException reportException = ReportExceptionFactory.createReportExceptionWithCause( executionError );
            BaseUtils.printStackTrace( reportException );
            throw reportException;
        }
        if( controller.reportUrl == null ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.NoRptFile );
        }
    }

    static final Prompt[] buildPrompts( ReportContext2 lastContext ) {
        ResourceBundle bundle = EngineSupport.getResourceBundle( lastContext );
        // collect the main context and its sub contexts
        ArrayList list = new ArrayList();
        list.add( lastContext );
        if( lastContext.subContexts != null ) {
            list.addAll( lastContext.subContexts );
        }

        // collect the prompts
        ArrayList promptlist = new ArrayList();
        for( int idx = 0; idx < list.size(); idx++ ) {
            ReportContext2 context = (ReportContext2)list.get( idx );
            int count = context.getPromptFields().length;
            for( int i = 0; i < count; i++ ) {
                PromptField var = context.getPromptFields()[i];
                // Subreport link prompts are left out entirely, so result indexes do not line up
                // with the raw prompt field arrays.
                if( var.isSubreportLink() ) {
                    // skip subreport link fields
                    continue;
                }
                Prompt prompt = new Prompt();
                prompt.setIsValueSet( var.isValueSet() );
                // An unused prompt is still added, with only the not-used flag and the value-set
                // flag, so callers can see it without its metadata.
                if( !var.isUsed() ) {
                    prompt.setNotUsed( true );
                } else {
                    if( idx > 0 ) {
                        // Sub report prompts get the name "#idx#name" (for example "#2#City") so
                        // they stay distinct from main report prompts with the same name; idx is
                        // the position in the combined list.
                        prompt.setName( "#" + idx + "#" + var.name );
                        try {
                            prompt.setSubreportName( context.getEngine().getReportTitle() );
                        } catch( ReportException ex ) {
                            BaseUtils.printStackTrace( ex );
                        }
                    } else {
                        prompt.setName( var.name );
                    }
                    if( bundle != null ) {
                        prompt.setDisplayName( EngineSupport.translate( bundle, var.name ) );
                        prompt.setPromptText( EngineSupport.translate( bundle, var.promptText ) );
                    } else {
                        prompt.setDisplayName( var.name );
                        prompt.setPromptText( var.promptText );
                    }
                    DefaultValue[] defaults = var.getDefaultValues();
                    DefaultValue[] defaultValues = defaults == null ? new DefaultValue[0] : defaults;
                    Object[] tempValues = new Object[defaultValues.length];
                    String[] tempDesc = new String[defaultValues.length];
                    for( int index = 0; index < defaultValues.length; index++ ) {
                        tempValues[index] = defaultValues[index].getValue();
                        tempDesc[index] = defaultValues[index].getDescription();
                    }

                    prompt.setDefaultValues( ValueFormatter.formatArray( tempValues, var.valueType ) );
                    prompt.setDescs( tempDesc );
                    if( var.value != null ) {
                        prompt.setValue( ValueFormatter.formatOrDefault( var.value, var.valueType ) );
                    }
                    if( var.minRangeValue != null && var.getUseRange() ) {
                        prompt.setMinValue( ValueFormatter.formatOrDefault( var.minRangeValue, var.valueType ) );
                    }
                    if( var.maxRangeValue != null && var.getUseRange() ) {
                        prompt.setMaxValue( ValueFormatter.formatOrDefault( var.maxRangeValue, var.valueType ) );
                    }
                    prompt.setValueType( var.valueType );
                    // Only the remainder modulo 128 is passed as the value type here, so a value
                    // of 128 or more loses its high part.
                    prompt.setValueTypeNewProt( var.valueType % 128 );
                    prompt.setMulti( var.allowMultipleValues );
                    // An even discreteOrRangeType counts as discrete and any value above 0 counts
                    // as range, so 0 is discrete only, 1 is range only and 2 is both.
                    prompt.setDiscrete( var.discreteOrRangeType % 2 == 0 );
                    prompt.setRange( var.discreteOrRangeType > 0 );
                    prompt.setEditMask( ( var.isPasswordField() ) ? "password" : "" );
                    prompt.setEditable( var.isEditable() );
                    prompt.setOnlyDescs( var.isDescriptionOnly() );

                    // add a flag for informix
                    if( var.tableSource != null ) {
                        Datasource datasource = var.tableSource.getDatasource();
                        if( datasource.getDataFactory() instanceof InformixDataFactory ) {
                            prompt.setInformixPrompt( true );
                        }
                    }

                    // The prompt text was already translated above when a bundle exists, so it is
                    // translated a second time here; descriptions are translated only here.
                    if( bundle != null ) {
                        prompt.setPromptText( EngineSupport.translate( bundle, prompt.getPromptText() ) );
                        String[] descs = prompt.getDescs();
                        // Null descriptions are skipped; the array from getDescs is changed in
                        // place.
                        for( int index = 0; index < descs.length; index++ ) {
                            if( descs[index] != null ) {
                                descs[index] = EngineSupport.translate( bundle, descs[index] );
                            }
                        }
                    }
                    DynamicValueProvider defaultValueProvider = var.getDefaultValueProvider();
                    if( defaultValueProvider instanceof HasCascadingParent ) {
                        PromptField parent = ( (HasCascadingParent)defaultValueProvider ).getParent();
                        if( parent != null ) {
                            prompt.setCascadingParent( parent.getName() );
                        }
                    }
                }
                promptlist.add( prompt );
            }
        }

        Prompt[] result = new Prompt[promptlist.size()];
        for( int index = 0; index < promptlist.size(); index++ ) {
            result[index] = (Prompt)promptlist.get( index );
        }

        return result;
    }

    /**
     * Gets the application name of the software that was used to create the report file.
     *
     * @return a string containing the creator
     */
    public static String getCreator() {
        return ReportDefaults.creator;
    }

    /**
     * Sets the application name of the software that was used to create the report file.
     *
     * @param creator the creator, must not be <code>null</code>, an empty string is allowed.
     */
    public static void setCreator( String creator ) {
        if( creator == null ) {
            throw new NullPointerException( "The creator specified with setCreator is null." );
        }
        ReportDefaults.creator = creator;
    }

    /**
     * Sets the <code>Locale</code> for the engine execution.
     * <p>
     * The locale is used for NumberFormat and DateFormat objects.
     *
     * @param locale sets the locale to use
     * @throws ReportException if the engine is not ready
     */
    public void setLocale( @Nonnull Locale locale ) throws ReportException {
        checkReady();
        if( BaseUtils.isInfo() ) {
            BaseUtils.info( "Set locale: " + locale );
        }
        if( locale != null && BaseUtils.isWarning() ) {
            String check = LocaleUtils.checkLocale( locale );
            if( check != null ) {
                BaseUtils.warning( "setLocale: " + check );
            }
        }
        controller.setLocale( locale, false );
    }

    /**
     * Sets the client <code>Locale</code> for the engine execution.
     *
     * @param locale sets the locale to use
     * @throws ReportException if the engine is not ready
     */
    @Override
    public void setClientLocale( @Nonnull Locale locale ) throws ReportException {
        checkReady();
        if( BaseUtils.isInfo() ) {
            BaseUtils.info( "Set client locale: " + locale );
        }
        if( locale != null && BaseUtils.isWarning() ) {
            String check = LocaleUtils.checkLocale( locale );
            if( check != null ) {
                BaseUtils.warning( "setClientLocale: " + check );
            }
        }
        controller.setLocale( locale, true );
    }

    /**
     * Gets the current locale.
     *
     * @return the Locale to use for engine execution and formatting of dates and numbers
     * @throws ReportException if the engine is not ready
     */
    public Locale getLocale() throws ReportException {
        checkReady();
        return controller.locale;
    }

    /**
     * Sets the numeral alphabet to use for this report.
     *
     * @param language the new numeral language
     * @throws ReportException if the engine is not ready
     */
    public void setNumeralLanguage( int language ) throws ReportException {
        checkReady();
        controller.setNumeralLanguage( language );
    }

    /**
     * Returns the numeral alphabet which is used for printing numbers in this report.
     *
     * @return the language that is used to print the digits
     * @throws ReportException if the engine is not ready
     */
    public int getNumeralLanguage() throws ReportException {
        checkReady();
        return controller.getNumeralLanguage();
    }

    /**
     * Passes arbitrary information stored in a Properties instance to the report. For a sub engine the properties are also set on the parent engine.
     *
     * @param props the <code>Properties</code> object
     * @throws ReportException if the engine has already finished
     */
    @Override
    public void setUserProperties( Properties props ) throws ReportException {
        checkRunning();
        // sub engines pass the properties to the parent engine
        if( controller != null && controller.reportId != 0 ) {
            getParent().setUserProperties( props );
        }
        this.userProperties = props;
    }

    /**
     * Returns the information that has been set with {@link #setUserProperties(Properties)}. A sub engine returns the properties of the parent engine.
     *
     * @return the <code>Properties</code> instance or <em>null</em>
     */
    public Properties getUserProperties() {
        // sub engines use the properties of the parent engine
        if( controller != null && controller.reportId != 0 ) {
            return controller.getParentContext().getEngine().getUserProperties();
        }
        return userProperties;
    }

    /**
     * Returns the user data associated with the engine.
     *
     * @return the Hashtable data
     */
    public Hashtable getUserData() {
        return userData;
    }

    /**
     * Sets the user data.
     *
     * @param hash the hashtable data
     */
    public void setUserData( Hashtable hash ) {
        userData = hash;
    }

    /**
     * Gets the parent <code>Engine</code> instance of this engine if it is a subreport.
     *
     * @return the parent engine or <code>null</code> if this is not a subreport
     * @throws ReportException if the engine has already finished
     */
    public Engine getParent() throws ReportException {
        checkRunning();
        return controller.getParentContext() != null ? controller.getParentContext().getEngine() : null;
    }

    /* Checks the current stack trace whether the call comes from the designer via the viewer or from the database report data. */
    private static boolean isDesignerContext() {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final PrintWriter out = new PrintWriter( bos );
        new Throwable().printStackTrace( out );
        out.flush();
        final String content = bos.toString();

        int begin = content.indexOf( "com.inet.designer" );
        int inviewer = content.indexOf( "com.inet.viewer", begin );
        int again = content.indexOf( "com.inet.designer", begin + 1 );
        // begin > 0 rather than >= 0 is enough, because the trace text always begins with the
        // Throwable line.
        if( begin > 0 && inviewer > 0 && again < 0 ) {
            return true;
        }
        return content.indexOf( " com.inet.report.DatabaseReportData.get" ) > 0;
    }

    /**
     * Renders the report specified previously by {@link #setReportFile} to the DocumentOutput specified
     * with the {@link #setDocumentOutput(DocumentOutput)} method.
     * <p>
     * The engine can be stopped at any time by calling the {@link #stop} method.
     *
     * @throws ReportException if some exception occurred
     */
    @Override
    public void execute() throws ReportException {
        EngineSupport.ensureStarted();

        // One execute per engine; a second call fails even after the first one has completed,
        // because executing is never reset.
        if( executing ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.EngineExecuting );
        }
        executing = true;
        // Registered in a weak map, so stopAll can reach the engine and an engine that is no
        // longer referenced does not stay in memory.
        runningEngines.put( this, null );
        try {
            LicenseKeyInfo keyInfo = LicenseKeyInfo.getCurrent();
            String printType = keyInfo.getLicenseText();
            if( !keyInfo.isValid() ) {
                // without a valid license only a designer call is allowed
                if( !EngineUtils.isDesigner() || !isDesignerContext() ) {
                    throw ReportExceptionFactory.createReportException( BaseErrorCode.LicenseInvalid, keyInfo.getErrorMessage() );
                } else {
                    printType = "Example Designer License";
                }
            }
            BaseUtils.info( EngineUtils.getClearReportsName( keyInfo ) + " - " + printType );
            checkReady();
            // When the masked product flags are non-zero, execution stops here without rendering
            // and without calling finish.
            if( ( EngineSupport.getProductFlags() & 3 ) != 0 ) {
                return;
            }

            URL reportFile = getReportFile();
            ReportAccessChecker.checkUrlAccess( reportFile );
            checkExportFormatEnabled();

            ReportSettings.apply( controller, userProperties, true );
            if( CoreDataSettings.isEnabled() ) {
                DatabaseCore.initialize( this, userProperties );
            }
            // The print date is set only when none was given, so a date set beforehand via
            // setPrintDate is kept.
            if( controller.getPrintDate() == null ) {
                controller.setPrintDate( new Date() );
            }

            // prepare the connections of the main report and the subreports
            try {
                // Connection preparation failures are only logged; rendering still goes ahead and
                // reports its own error.
                ensureDatasourceConnections( this );

                for( int i = 0, in = getSubReportCount(); i < in; i++ ) {
                    ensureDatasourceConnections( getSubReport( i ) );
                }
            } catch( Exception ex ) {
                BaseUtils.printStackTrace( ex );
            }
            try {
                Accumulator.incRenderedReports();

                notifyEngineStarted( getReportFile() );

                controller.render();
            } finally {
                Accumulator.decRenderedReports();
            }
            statistics.executionFinished();
        } catch( Throwable e ) {
            // The first recorded error is kept, for example the "stopped" error set by stop,
            // rather than a later follow-up error.
            if( executionError == null ) {
                executionError = e;
            }
            // Abort errors are swallowed so that finish and the rethrow below always run.
            try {
                controller.abortRendering();
            } catch( Throwable ex ) {
                // ignore
            }
            finish();
            setErrorMsg( StringFunctions.getUserFriendlyErrorMessage( executionError ) );
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Prepares the connections of all datasources of the given engine which have no valid connection.
     *
     * @param mainEngine the engine
     * @throws Exception if a connection could not be prepared
     */
    private void ensureDatasourceConnections( Engine mainEngine ) throws Exception {
        // data was set directly, no connections needed
        if( mainEngine.controller.getRecordCursor().getRowSource() != null ) {
            return;
        }
        DatabaseTables dt = mainEngine.controller.getDatabaseTables();
        for( int i = 0, in = dt.getDatasourceCount(); i < in; i++ ) {
            Datasource tb = dt.getDatasource( i );
            if( !tb.hasValidConnection() ) {
                DataSourceLookup.prepareConnection( tb, mainEngine.controller );
            }
        }
    }

    /**
     * Gets the binary data of the specified page.
     * <p>
     * Waits if the engine has not yet rendered the requested page.
     *
     * @param page the page to fetch, the first page is 1
     * @return the data of the specified page
     * @throws ReportException if some exception occurred
     */
    @Override
    public synchronized byte[] getPageData( int page ) throws ReportException {
        // Page numbers are 1-based; 0 or a negative number is rejected before any waiting.
        if( page < 1 ) {
            throw new IllegalArgumentException( "invalid page number: " + page );
        }
        // The loop waits while the requested page is not yet complete. Page n counts as ready only
        // when more than n pages exist and no page is being rendered, or when the engine has
        // finished.
        while( !finished && controller != null && ( documentOutput == null || page >= documentOutput.getPageCount() || controller.isRenderingPage() ) ) {
            waitForPage();
        }
        if( executionError != null ) {
            ReportException reportException = ReportExceptionFactory.createReportExceptionWithCause( executionError );
            BaseUtils.printStackTrace( reportException );
            throw reportException;
        }
        // After finishing, a page beyond the last one returns null instead of throwing.
        if( page > documentOutput.getPageCount() ) {
            return null;
        }
        return documentOutput.getPageData( page );
    }

    /**
     * Gets the binary data of the specified font.
     *
     * @param fontID the font ID to fetch, the first ID is 1
     * @return the data of the specified font or null
     */
    public synchronized byte[] getFontData( int fontID ) {
        if( fontID < 1 ) {
            throw new IllegalArgumentException( "invalid font ID: " + fontID );
        }
        if( documentOutput == null || documentOutput.getFontCount() == 0 ) {
            return null;
        }
        // A font ID beyond the count returns the last font; font IDs are 1-based, but the output
        // stores fonts starting at 0.
        if( fontID > documentOutput.getFontCount() ) {
            return documentOutput.getFontData( documentOutput.getFontCount() - 1 );
        }
        return documentOutput.getFontData( fontID - 1 );
    }

    /**
     * Returns the status of the engine job.
     *
     * @return true when engine has finished
     */
    public boolean isFinish() {
        return finished;
    }

    /**
     * Actually finish and cleanup
     */
    void finish() {

        if( controller == null ) {
            // is already finished
            return;
        }

        // The statistics time is in nanoseconds; dividing by 1,000,000 gives milliseconds. For
        // example, 2,500,000,000 ns gives 2500 ms.
        long time = statistics.getTotalSystemTime() / 1000000L;

        URL url = controller.reportUrl;
        if( url != null ) {
            BaseUtils.status( "Rendered report " + url.getFile() + " in " + time + "ms." );
        }

        // Clearing the controller marks the engine as finished; a second call returns at the null
        // check above, so listeners are notified once.
        controller = null;
        finished = true;
        // Free waiting threads
        synchronized( finishLock ) {
            finishLock.notifyAll();
        }
        notifyEngineFinished( url, time );
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( statistics );
        }
        runningEngines.remove( this );
    }

    /**
     * Wait for page rendering.
     *
     * @throws ReportException if the engine is not executed or the wait was interrupted
     */
    private void waitForPage() throws ReportException {
        // Waiting is refused when execute was never called, because nothing would ever finish the
        // engine.
        if( !executing ) {
            throw ReportExceptionFactory.createReportException( ReportErrorCode.EngineNotExecuted );
        }
        try {
            // wait releases this engine's monitor, so the timeout makes the caller check the
            // finished and page conditions again even without a notification.
            wait( CacheStoreSettings.getWaitTime() );
        } catch( InterruptedException e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Gets the count of pages rendered by the report engine.
     * <p>
     * Waits for the engine to finish rendering the report.
     *
     * @return the total number of pages in the document
     * @throws ReportException if some exception occurred
     */
    @Override
    public synchronized int getPageCount() throws ReportException {
        while( !finished && controller != null ) {
            waitForPage();
        }
        if( executionError != null ) {
            ReportException reportException = ReportExceptionFactory.createReportExceptionWithCause( executionError );
            BaseUtils.printStackTrace( reportException );
            throw reportException;
        }
        return documentOutput == null ? 0 : documentOutput.getPageCount();
    }

    /**
     * Gets the count of pages of the document.
     * <p>
     * Waits for the engine to finish rendering the report.
     *
     * @return the total number of pages in the document
     * @throws ReportException if some exception occurred
     */
    public synchronized int getDocumentPageCount() throws ReportException {
        while( !finished && controller != null ) {
            waitForPage();
        }
        if( executionError != null ) {
            ReportException reportException = ReportExceptionFactory.createReportExceptionWithCause( executionError );
            BaseUtils.printStackTrace( reportException );
            throw reportException;
        }
        return documentPageCount;
    }

    /**
     * Sets the catalog of the first datasource of the report and of all subreports.
     *
     * @param catalog the catalog, an empty string is handled as null
     * @throws ReportException if some exception occurred
     */
    public void setCatalog( String catalog ) throws ReportException {
        checkReady();
        try {
            if( catalog != null && catalog.length() == 0 ) {
                catalog = null;
            }
            // Only the first datasource of each report is changed; further datasources keep their
            // catalog.
            controller.getDatabaseTables().getDatasource( 0 ).setCatalog( catalog );
            //Subreport
            if( controller.subContexts != null ) {
                for( int i = 0; i < controller.subContexts.size(); i++ ) {
                    controller.subContexts.get( i ).getDatabaseTables().getDatasource( 0 ).setCatalog( catalog );
                }
            }
        } catch( Throwable ex ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    /**
     * Sets the schema of the first datasource of the report and of all subreports.
     *
     * @param schema the schema, an empty string is handled as null
     * @throws ReportException if some exception occurred
     */
    public void setSchema( String schema ) throws ReportException {
        checkReady();
        try {
            if( schema != null && schema.length() == 0 ) {
                schema = null;
            }
            controller.getDatabaseTables().getDatasource( 0 ).setSchema( schema );
            //Subreport
            if( controller.subContexts != null ) {
                for( int i = 0; i < controller.subContexts.size(); i++ ) {
                    controller.subContexts.get( i ).getDatabaseTables().getDatasource( 0 ).setSchema( schema );
                }
            }
        } catch( Throwable ex ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( ex );
        }
    }

    /**
     * Sets the data of the report. Column names without a table part are completed with a matching database field name.
     *
     * @param columns the column names
     * @param data the row data
     * @param longColumnNames not used
     * @throws ReportException if some exception occurred
     */
    public void setData( String[] columns, Object[][] data, boolean longColumnNames ) throws ReportException {
        checkReady();
        BaseUtils.info( "[Engine.setData] with array and long column name for id: " + controller.reportId );

        if( columns == null ) {
            useAllColumnNames();
        } else {
            String dot = ".";
            for( int i = 0; i < columns.length; i++ ) {
                String col = columns[i];
                // A column without a dot is matched to the first database field whose name ends in
                // ".column". For example, "id" becomes "Orders.id"; columns without a match stay
                // as given.
                if( col.indexOf( dot ) < 0 ) {
                    col = dot + col;
                    for( int j = 0; j < controller.getDatabaseFields().size(); j++ ) {
                        String colIn = controller.getDatabaseFields().getFieldAt( j ).name;
                        if( colIn.endsWith( col ) ) {
                            columns[i] = colIn;
                            break;
                        }
                    }
                }
            }
            setData( columns, data );
        }
    }

    /**
     * Sets the data of the report from lists.
     *
     * @param columns the column names
     * @param data the rows, each a Vector, a List or an Object[]
     * @param longColumnNames passed to {@link #setData(String[], Object[][], boolean)}
     * @throws ReportException if some exception occurred
     */
    public void setData( List<String> columns, List<?> data, boolean longColumnNames ) throws ReportException {
        checkReady();
        BaseUtils.info( "[Engine.setData] with Vector for id: " + controller.reportId );

        if( columns == null ) {
            useAllColumnNames();
        } else {
            if( data == null ) {
                BaseUtils.warning( "[Engine.setData] Vector 'data' is null." );
                data = Collections.emptyList();
            }

            try {
                String[] columnNamesArray = new String[columns.size()];
                for( int i = 0; i < columnNamesArray.length; i++ ) {
                    columnNamesArray[i] = String.valueOf( columns.get( i ) );
                }

                Object[][] dataArray = new Object[data.size()][];
                for( int i = 0; i < dataArray.length; i++ ) {
                    Object entry = data.get( i );
                    // Rows of any other type stay null in the array.
                    if( entry instanceof Vector ) {
                        dataArray[i] = ( (Vector)entry ).toArray();
                    } else if( entry instanceof List ) {
                        dataArray[i] = ( (List)entry ).toArray();
                    } else if( entry instanceof Object[] ) {
                        dataArray[i] = (Object[])entry;
                    }
                }

                setData( columnNamesArray, dataArray, longColumnNames );
            } catch( RuntimeException ex ) {
                BaseUtils.printStackTrace( ex );
                throw ex;
            }
        }
    }

    /**
     * Sets the data of the report.
     *
     * @param columns the column names
     * @param data the row data
     * @throws ReportException if some exception occurred
     */
    public void setData( String[] columns, Object[][] data ) throws ReportException {
        checkReady();
        BaseUtils.info( "[Engine.setData] with array for id: " + controller.reportId );

        RecordCursor cursor = controller.getRecordCursor();
        cursor.setFilterMultiple( true );
        if( columns == null ) {
            useAllColumnNames();
        } else {
            controller.getRecordCursor().setColumnNames( columns );
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "[Engine.setData] number of Fields: " + columns.length );
            }
            if( data != null ) {
                if( BaseUtils.isDebug() ) {
                    int columnCount = 0;
                    int rowCount = data.length;
                    if( rowCount > 0 && data[0] != null ) {
                        columnCount = data[0].length;
                    }
                    BaseUtils.debug( "[Engine.setData] data array with " + columnCount + " columns and " + rowCount + " rows." );
                }
                if( DotNetUtils.isDotNet() ) {
                    convertDotNetData( data );
                }
                // A shallow copy of the outer array is handed over, so replacing rows later does
                // not affect the report, but changing cells inside a row does.
                ArrayRowSource rowSource = new ArrayRowSource( (Object[][])data.clone(), cursor );
                cursor.setRowSource( rowSource );
            } else {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "[Engine.setData] array 'data' is null" );
                }
                cursor.setRowSource( new ArrayRowSource() );
            }
            cursor.applyRowSource( cursor.getRowSource() );
        }
    }

    private void convertDotNetData( Object[][] data ) {
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "[Engine.setData] converting data from .NET to Java..." );
        }
        Class clazz;
        try {
            // When the conversion class is absent, the .NET data is used unchanged.
            clazz = Class.forName( "sun.jdbc.odbc.JdbcOdbcUtils" );
        } catch( ClassNotFoundException e ) {
            return;
        }
        try {
            Method method = clazz.getMethod( "convertNet2Java", new Class[] { Object.class } );
            for( int i = 0; i < data.length; i++ ) {
                Object[] row = data[i];
                for( int j = 0; j < row.length; j++ ) {
                    Object value = row[j];
                    try {
                        value = method.invoke( null, value );
                        row[j] = value;
                    } catch( Exception e ) {
                        BaseUtils.printStackTrace( e );
                    }
                }
            }
        } catch( Exception e ) {
            BaseUtils.printStackTrace( e );
        }
    }

    private void useAllColumnNames() throws ReportException {
        BaseUtils.warning( "[Engine.setData] ReportID: " + controller.reportId + ". Array of columns is null." );
        // The names are database fields followed by SQL expression fields, and this order fixes
        // the column positions.
        String[] columnNames = new String[controller.getDatabaseFields().size() + controller.sqlFields.length];
        int index = 0;
        for( int i = 0; i < controller.getDatabaseFields().size(); i++ ) {
            columnNames[index++] = controller.getDatabaseFields().getFieldAt( i ).getName();
        }
        for( int i = 0; i < controller.sqlFields.length; i++ ) {
            columnNames[index++] = controller.sqlFields[i].getName();
        }
        // The cast selects the array overload; with null data the report gets an empty row source.
        setData( columnNames, (Object[][])null );
    }

    /**
     * Sets the JDBC connection of the first datasource.
     *
     * @param con JDBC <code>Connection</code> object
     * @throws ReportException if some exception occurred
     */
    public void setConnection( Connection con ) throws ReportException {
        checkRunning();
        applyConnection( con, controller.getDatabaseTables().getDatasource( 0 ) );
    }

    /**
     * true if the engine closes the connection when it finishes.
     */
    boolean closeConnectionOnFinishing = true;

    /**
     * Log level for status information.
     */
    public static final int LOG_STATUS = 0;

    /**
     * Log level for error information
     */
    public static final int LOG_ERROR = 1;

    /**
     * Log level for warning information
     */
    public static final int LOG_WARN = 3;

    /**
     * Log level for information messages
     */
    public static final int LOG_INFO = 3;

    /**
     * Log level for debug information
     */
    public static final int LOG_DEBUG = 4;

    int currentPage;

    int currentRecord;

    /**
     * If this is false the engine will not close connections anymore.
     * <p>
     * The engine closes the connection by default.
     *
     * @param closeConnectionOnFinishing false means keep the connection open, true close the
     *            connection
     */
    public void setConnectionCloseOnFinishing( boolean closeConnectionOnFinishing ) {
        this.closeConnectionOnFinishing = closeConnectionOnFinishing;
    }

    /**
     * Associates the specified JDBC <code>Connection</code> with the given datasource.
     *
     * @param con the connection with the database
     * @param datasource the datasource
     * @throws ReportException if some exception occurred
     */
    void applyConnection( Connection con, Datasource datasource ) throws ReportException {

        BaseUtils.info( "set connection " + con );
        checkReady();
        if( con != null ) {
            try {
                Database.checkMetaData( con.getMetaData(), false, true );
            } catch( SQLException e ) {
                throw ReportExceptionFactory.createReportExceptionWithCause( e );
            }
            datasource.setConnection( con );
        }
        // The catalog is cleared and marked unresolved even when con is null, so it is looked up
        // again on next use.
        datasource.setCatalog( null );
        datasource.setCatalogResolved( false );
    }

    /**
     * Limits the report to create only the specified number of pages.
     *
     * @param maxPageNo the maximum allowed page count
     */
    @Override
    public void stopAfterPage( int maxPageNo ) {
        ReportContext2 ctxt = this.controller;
        if( ctxt != null ) {
            // A negative limit is clamped to 0; stop sets -1 directly.
            if( maxPageNo <= 0 ) {
                maxPageNo = 0;
            }
            ctxt.maxPageNo = maxPageNo;
        }
    }

    /**
     * Stops the engine.
     * <p>
     * If the engine is running, it is stopped and the results are incomplete.
     */
    public void stop() {
        stop( "API call Engine.stop()" );
    }

    /**
     * Stops the engine.
     * <p>
     * If the engine is running, it is stopped and the results are incomplete.
     *
     * @param message the reason for the stop
     */
    @Override
    public void stop( String message ) {
        try {
            ReportContext2 ctxt = this.controller;
            DocumentOutput doc = this.documentOutput;
            if( ctxt != null ) {
                // The "stopped" error is recorded only when no page exists yet, so a stop after
                // the first page keeps a partial document without an error.
                if( doc == null || doc.getPageCount() <= 0 ) {
                    if( executionError == null ) {
                        executionError = ReportExceptionFactory.createReportException( ReportErrorCode.stopped, message );
                    }
                }
                ctxt.setStopped( true );
            }
            if( doc != null ) {
                doc.stop( message );
            }
            if( ctxt != null ) {
                if( BaseUtils.isDebug() ) {
                    if( message == null || message.trim().length() == 0 ) {
                        BaseUtils.debug( new Throwable( "stop engine " + this ) );
                    } else {
                        BaseUtils.debug( "stop engine " + this + " because: " + message );
                    }
                }
                // -1 is also applied to every sub context so that all of them stop producing
                // pages.
                ctxt.maxPageNo = -1;
                // cancel statement and close cursor for main context
                cancelStatement( ctxt );
                // cancel statement and close cursor for sub contexts
                ArrayList list = ctxt.subContexts;
                if( list != null ) {
                    for( int i = 0; i < list.size(); i++ ) {
                        ReportContext2 ctx = (ReportContext2)list.get( i );
                        ctx.maxPageNo = -1;
                        cancelStatement( ctx );
                    }
                }
            }
        } catch( Throwable ex ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( ex );
            }
        }
    }

    /**
     * Verifies if the page limit has been reached.
     *
     * @return true if the page limit was reached
     */
    public boolean isPageLimitExceeded() {
        return documentOutput != null && documentOutput.isPageLimitExceeded();
    }

    /**
     * Stops all running engines in the current vm.
     */
    public static void stopAll() {
        Iterator iterator = runningEngines.keySet().iterator();
        while( iterator.hasNext() ) {
            Engine engine = (Engine)iterator.next();
            // The entry is removed before stop so each engine is stopped only once by this call.
            iterator.remove();
            if( engine != null ) {
                engine.stop( "API call Engine.stopAll()" );
            }
        }
    }

    private static void cancelStatement( ReportContext2<?> context ) {
        Statement st = context.statement;
        if( st != null ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "cancel " + st.toString() );
            }
            try {
                // cancel and close are attempted separately, so a failing cancel still lets close
                // run.
                st.cancel();
            } catch( Throwable ex ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( ex );
                }
            }
            try {
                st.close();
            } catch( Throwable ex ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( ex );
                }
            }
        }
        RowSource rowSource = context.getRecordCursor().getCurrentRowSource();
        if( rowSource != null ) {
            rowSource.close();
        }
    }

    /**
     * Sets a JDBC <code>ResultSet</code> as data of the report.
     *
     * @param resultSet a JDBC <code>java.sql.ResultSet</code> object to use
     * @throws NullPointerException if some exception occurred
     * @throws SQLException if a database error occurred
     * @throws ReportException if some exception occurred
     */
    public void setData( ResultSet resultSet ) throws NullPointerException, SQLException, ReportException {
        checkReady();
        BaseUtils.info( "[Engine.setData] with ResultSet for report id: " + controller.reportId );
        if( resultSet == null ) {
            BaseUtils.warning( "[Engine.setData] The ResultSet that was specified with setData is null." );
            useAllColumnNames();
        } else {
            Database db = (Database)controller.getDatabaseTables().getDatasource( 0 ).resolveDataFactory( false );
            // A sub report whose database does not deliver data per instance reuses the one result
            // set and filters it for each instance without caching.
            boolean filtermultiple = !controller.isMainReport() && !db.getReportDataPerInstance();
            controller.getRecordCursor().setFilterMultiple( filtermultiple );
            if( filtermultiple ) {
                controller.getRecordCursor().setCacheResult( false );
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "We will filter the result-set multiple times.  Please note that this may be inefficient; please consider overriding the database callback getReportDataPerInstance() to return true" );
                }
            }
            db.setResultSet( resultSet, controller );
        }
    }

    private ReportTableFactory getDatabaseFactoryFor( String alias ) throws ReportException {
        DatabaseTables dt = controller.getDatabaseTables();
        for( int i = 0, n = dt.getDatasourceCount(); i < n; i++ ) {
            Datasource db = dt.getDatasource( i );
            if( db.getTableSourceIfExist( alias ) != null ) {
                Database df = (Database)db.getDataFactory();
                // A datasource owning the alias gets its factory replaced by a ReportTableFactory
                // when it has another one, so later table data goes there.
                if( false == df instanceof ReportTableFactory ) {
                    df = new ReportTableFactory();
                    db.setDataFactory( df );
                }
                return (ReportTableFactory)df;
            }
        }
        // forces an exception for an unknown alias
        dt.getDatasource( 0 ).getTableSource( alias );
        return null;
    }

    /**
     * Provides the data of a specific table alias from a <code>ResultSet</code>.
     *
     * @param tableAlias The alias of the table.
     * @param rs the result set
     * @throws ReportException if some exception occurred
     * @see #setData(ResultSet)
     * @see #setData(String[], Object[][])
     */
    public void setData( String tableAlias, ResultSet rs ) throws ReportException {
        getDatabaseFactoryFor( tableAlias ).setData( tableAlias, rs );
    }

    /**
     * Provides the data of a specific table alias from an Object[][].
     *
     * @param tableAlias The alias of the table.
     * @param columns The column names.
     * @param rows The row data.
     * @throws ReportException if some exception occurred
     * @see #setData(String[], Object[][])
     * @see #setData(ResultSet)
     */
    public void setData( String tableAlias, String[] columns, Object[][] rows ) throws ReportException {
        getDatabaseFactoryFor( tableAlias ).setData( tableAlias, columns, rows );
    }

    /**
     * Sets the logging stream.
     *
     * @param stream Log stream
     */
    public static void setLogStream( PrintStream stream ) {
        BaseUtils.setLogStream( stream );
        // LOG_DRIVER
        if( ConfigKey.LOG_DRIVER.getCurrent().equals( Boolean.TRUE ) ) {
            DriverManager.setLogStream( stream );
        }
        // Sets the stream again when BaseUtils reports a different one after the driver stream was
        // changed.
        if( BaseUtils.getLogStream() != stream ) {
            BaseUtils.setLogStream( stream );
        }
    }

    /**
     * Sets the logging level.
     *
     * @param level the level of the logger
     */
    public static void setLogLevel( int level ) {
        BaseUtils.setLogLevel( level );
    }

    /**
     * Returns the current logging stream.
     *
     * @return current logging stream
     * @see #setLogStream(PrintStream)
     */
    public static PrintStream getLogStream() {
        return BaseUtils.getLogStream();
    }

    /**
     * Returns the current logging level.
     *
     * @return current logging level
     * @see #setLogLevel(int)
     */
    public static int getLogLevel() {
        return BaseUtils.getLogLevel();
    }

    /**
     * Sets the group selection formula.
     *
     * @param gf the group selection to set
     * @throws ReportException if some exception occurred
     */
    public void setGF( String gf ) throws ReportException {
        checkReady();
        BaseUtils.info( "Set GF: " + gf );
        if( controller.getGroupSelection() != null ) {
            controller.getGroupSelection().resetReferences();
        }
        // The old formula's references are released before it is replaced, so stale references do
        // not remain.
        controller.setGroupSelection( new FormulaField( controller ) );
        controller.getGroupSelection().setFormulaType( 2 );
        controller.getGroupSelection().setFormula( gf );
        if( controller.getGroupSelection() != null ) {
            controller.getGroupSelection().setReferences();
        }
    }

    /**
     * Returns the group selection formula.
     *
     * @return the formula or null
     * @throws ReportException if some exception occurred
     */
    public String getGF() throws ReportException {
        checkReady();
        if( controller.getGroupSelection() == null ) {
            return null;
        }
        return controller.getGroupSelection().getFormula();
    }

    /**
     * Returns the group selection field object associated with the report.
     *
     * @return the group selection field object
     * @throws ReportException if some exception occurred
     */
    public FormulaField getGFField() throws ReportException {
        checkReady();
        return controller.getGroupSelection();
    }

    /**
     * Sets the record selection formula.
     *
     * @param sf the record selection formula
     * @throws ReportException if some exception occurred
     */
    public void setSF( String sf ) throws ReportException {

        checkReady();
        BaseUtils.info( "Set SF: " + sf );
        if( controller.getRecordSelection() != null ) {
            controller.getRecordSelection().resetReferences();
        }

        controller.setRecordSelection( new FormulaField( controller ) );
        controller.getRecordSelection().setFormulaType( 1 );
        controller.getRecordSelection().setFormula( sf );
        controller.getRecordSelection().name = "Record_Selection";
    }

    /**
     * Returns the record selection formula.
     *
     * @return The SF or null
     * @throws ReportException if some exception occurred
     * @see #setSF(String)
     */
    public String getSF() throws ReportException {
        checkReady();
        return controller.getRecordSelection() == null ? null : controller.getRecordSelection().getFormula();
    }

    /**
     * Returns the record selection field object associated with the report.
     *
     * @return the record selection field object
     * @throws ReportException if some exception occurred
     */
    public FormulaField getSFField() throws ReportException {
        checkReady();
        return controller.getRecordSelection();
    }

    /**
     * Sets a report prompt variable. Indexes beyond the prompts of the main report address the prompts of the subreports.
     *
     * @param prompt The value to pass to the specified prompt
     * @param i designates which prompt variable to set
     * @throws ReportException if some exception occurred
     */
    @Override
    public void setPrompt( String prompt, int i ) throws ReportException {
        checkReady();
        BaseUtils.info( "Set Prompt[" + i + "]: " + prompt );
        if( i < 0 ) {
            BaseUtils.info( "Prompt Index out of range" );
            return;
        }

        ReportContext2 ctxt = controller;
        int subIndex = 0;
        // prompts of main or subreports
        while( i >= ctxt.getPromptFields().length && controller.subContexts != null ) {
            i -= ctxt.getPromptFields().length;
            // ctxt is cleared first so that running out of sub contexts leaves it null, and the
            // index is then reported as out of range.
            ctxt = null;
            if( controller.subContexts.size() <= subIndex ) {
                break;
            }
            ctxt = controller.subContexts.get( subIndex++ );
        }

        // This also catches an index that is still too large for the last context reached, or one
        // where there are no sub contexts at all.
        if( ctxt != null && i < ctxt.getPromptFields().length ) {
            PromptField var = ctxt.getPromptFields()[i];
            if( var == null ) {
                throw new IllegalStateException( "No PromptField for " + prompt + " at r.prompts[" + i + "]" );
            }
            applyPromptValue( var, prompt );
        } else {
            BaseUtils.info( "Prompt Index out of range" );
        }
    }

    /**
     * Sets a report prompt variable.
     *
     * @param name the name of the prompt
     * @param prompt The value to pass to the specified prompt
     * @throws ReportException if some exception occurred
     */
    @Override
    public void setPrompt( String name, String prompt ) throws ReportException {
        checkReady();
        ReportContext2 ctxt = controller;
        if( name == null ) {
            return;
        }
        BaseUtils.info( "Set Prompt[" + name + "]: " + prompt );
        PromptField var = ctxt.getPromptField( name );

        if( var != null ) {
            applyPromptValue( var, prompt );
        } else {
            BaseUtils.warning( "prompt could not be found!" );
        }
    }

    /**
     * Parses the given value and sets it to the prompt field.
     *
     * @param var the prompt field
     * @param promptValue the value
     * @throws ReportException if the value is invalid
     */
    void applyPromptValue( PromptField var, String promptValue ) throws ReportException {
        // A null value is treated as an empty string, which the formula parser then evaluates.
        if( promptValue == null ) {
            promptValue = "";
        }
        boolean fStrings = false;
        String trimmed = promptValue.trim();
        // A "FORMULA:" prefix is matched case-insensitively after trimming and turns off all of
        // the wrapping below.
        if( trimmed.toUpperCase().startsWith( "FORMULA:" ) ) {
            // do not change input
        } else if( var.allowMultipleValues && trimmed.length() > 0 ) {
            // Input for a multi-value prompt that is not already bracketed gets wrapped. With type
            // 11 an unquoted value is also quoted first, so abc becomes ["abc"] and 1,2 stays
            // [1,2].
            if( trimmed.charAt( 0 ) != '[' || trimmed.charAt( trimmed.length() - 1 ) != ']' ) {
                if( var.valueType == 11 && trimmed.charAt( 0 ) != '"' && trimmed.charAt( 0 ) != '\'' ) {
                    trimmed = '"' + trimmed + '"';
                }
                promptValue = "[" + trimmed + "]";
            }
        } else if( trimmed.length() > 1 && ( ( trimmed.charAt( 0 ) == '"' && trimmed.charAt( trimmed.length() - 1 ) == '"' ) || ( trimmed.charAt( 0 ) == '\'' && trimmed.charAt( trimmed.length() - 1 ) == '\'' ) ) ) {
            // a quoted value
            fStrings = true;
        }
        try {
            int evalValueType = var.valueType;
            Object value = null;
            boolean fFormula = false;
            if( !fStrings && promptValue.toUpperCase().startsWith( "FORMULA:" ) ) {
                fFormula = true;
                promptValue = promptValue.substring( 8 );
            }
            if( evalValueType == 14 ) {
                value = Base64.getDecoder().decode( promptValue );
            } else if( evalValueType == 11 && !var.allowMultipleValues && !fFormula && !fStrings && var.getDiscreteOrRangeType() == 0 ) {
                // leave this value as String
                value = promptValue;
            } else {
                // Every other input is parsed and evaluated as a formula. For example "[1,2,3]"
                // evaluates to an array, and "'abc'" to the string abc without quotes.
                FormulaParser fp = controller.getFormulaEnvironment().createParser( promptValue, false, 0, 0, null, null );
                fp.setProfileName( "ProfilePrompt" );
                try {
                    fp.parse();
                    value = fp.evaluate();
                } catch( FormulaException e ) {
                    BaseUtils.printStackTrace( e );
                    throw ReportExceptionFactory.createReportExceptionWithCause( e, ReportErrorCode.InvalidPromptValue, promptValue, var.getName() );
                }
            }

            // The expression is kept only when the evaluation returned an Expression object;
            // otherwise any earlier expression is cleared.
            var.setFormulaAst( ( ( value instanceof Expression ) ? (Expression)value : null ) );
            var.value = value;

            if( var.getValue() != null ) {
                // check that value match with prompt type
                if( var.allowMultipleValues ) {
                    // A multi-value prompt always ends up holding an Object[]; a single evaluated
                    // value is wrapped, so 5 becomes [5].
                    if( !( var.getValue() instanceof Object[] ) ) {
                        var.value = new Object[] { var.getValue() };
                    }
                    for( int i = 0; i < ( (Object[])var.getValue() ).length; i++ ) {
                        Object element = ( (Object[])var.getValue() )[i];
                        // A java.sql.Date in a value-type-15 prompt is replaced by a Timestamp
                        // with the same milliseconds, so the type check below sees a Timestamp.
                        if( evalValueType == 15 && element instanceof java.sql.Date ) {
                            element = new Timestamp( ( (java.sql.Date)element ).getTime() );
                            ( (Object[])var.getValue() )[i] = element;
                        }
                        // Only the local copy becomes a String for the check; the stored array
                        // element keeps its evaluated type.
                        if( evalValueType == 11 ) {
                            element = String.valueOf( element );
                        }
                        PromptField.checkValueType( element, evalValueType, var.name, var.getValueCheckMode() );
                    }
                } else {
                    if( evalValueType == 15 && var.getValue() instanceof java.sql.Date ) {
                        value = new Timestamp( ( (java.sql.Date)var.getValue() ).getTime() );
                        var.value = value;
                    }
                    // force string type for a discrete prompt or no range value
                    if( evalValueType == 11 && ( var.getDiscreteOrRangeType() == 0 || !( value instanceof FormulaRange ) ) ) {
                        var.value = String.valueOf( var.getValue() );
                    }
                    PromptField.checkValueType( var.getValue(), evalValueType, var.name, var.getValueCheckMode() );
                }
            }

            // valueSet becomes true only after every type check passed.
            var.valueSet = true;
        } catch( Throwable e ) {
            // On any failure the prompt is reset to "no value" so a half-applied value never
            // remains.
            if( var != null ) {
                var.value = null;
                var.valueSet = false;
            }
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        }
    }

    /**
     * Sets the report's prompt variables.
     *
     * @param prompts a list of prompt values
     * @deprecated use {@link #setPrompt(String, int)}
     * @throws ReportException if some exception occurred
     */
    @Deprecated
    public void setPrompts( Vector prompts ) throws ReportException {
        checkReady();
        BaseUtils.info( "Set Prompts: " + prompts );
        if( controller.getPromptFields() == null ) {
            controller.setPromptFields( new PromptField[0] );
        }
        for( int i = 0; i < controller.getPromptFields().length; i++ ) {
            if( prompts.size() > i ) {
                applyPromptValue( controller.getPromptFields()[i], (String)prompts.elementAt( i ) );
            }
        }
    }

    /**
     * Gives the current value of the prompt with the given index.
     *
     * @param i the index of the prompt
     * @see #getPromptCount()
     * @return the value assigned to the prompt
     * @throws ReportException if some exception occurred
     */
    public Object getPrompt( int i ) throws ReportException {
        checkReady();
        if( controller.getPromptFields() != null && controller.getPromptFields().length > i && i >= 0 ) {
            return controller.getPromptFields()[i].getValue();
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Gets the prompt field with the given name.
     *
     * @param name the name of the prompt
     * @return the prompt field or null
     * @throws ReportException if some exception occurred
     */
    @Override
    public PromptField getPromptField( String name ) throws ReportException {
        checkReady();
        return controller.getPromptField( name );
    }

    /**
     * Gets the number of prompts of the report.
     *
     * @return the number of prompts
     * @see #getPrompt( int )
     */
    public int getPromptCount() {
        return controller.getPromptFields().length;
    }

    /**
     * Sets an SQL statement as table of the first datasource with an alias that does not exist yet.
     *
     * @param statement the SQL query to set
     * @throws ReportException if some exception occurred
     */
    public void setSql( String statement ) throws ReportException {
        DatabaseTables dt = getDatabaseTables();
        dt.setSqlQuery( statement, generateQueryAlias(), dt.getDatasource( 0 ), true );
    }

    /**
     * Like {@link #setSql(String)} but updating the metadata is skipped.
     *
     * @param statement the SQL query to set
     * @throws ReportException if some exception occurred
     */
    public void setSqlIgnoreMetaData( String statement ) throws ReportException {
        DatabaseTables dt = getDatabaseTables();
        dt.setSqlQuery( statement, generateQueryAlias(), dt.getDatasource( 0 ), false );
    }

    private String generateQueryAlias() throws ReportException {
        String temp = "Query";
        String alias = temp;

        // find a not existing alias: Query, Query_1, Query_2, ...
        int num = 1;
        boolean exist = true;
        DatabaseTables dt = getDatabaseTables();
        if( dt != null ) {
            while( exist ) {
                StringList existaliases = new StringList();
                for( int i = 0, m = dt.getDatasourceCount(); i < m; i++ ) {
                    Datasource dsource = dt.getDatasource( i );
                    for( int j = 0; j < dsource.getTableSourceCount(); j++ ) {
                        existaliases.addElement( dsource.getTableSource( j ).getAlias() );
                    }
                }
                if( existaliases.containsIgnoreCase( alias ) ) {
                    alias = temp + "_" + num++;
                } else {
                    exist = false;
                }
            }
        }
        return alias;
    }

    /**
     * Sets an SQL statement with the alias "Query" as table of the first datasource.
     *
     * @param statement the SQL query string to set
     * @param useColumnIndexFromReportDesign not used
     * @throws ReportException if some exception occurred
     */
    public void setSql( String statement, boolean useColumnIndexFromReportDesign ) throws ReportException {
        DatabaseTables dt = getDatabaseTables();
        // This overload always uses the alias "Query", even when that alias already exists.
        dt.setSqlQuery( statement, "Query", dt.getDatasource( 0 ), true );
    }

    /**
     * Returns the default SQL statements of the report.
     *
     * @param leavePrompts whether prompts are left in the statements
     * @return the SQL statements
     * @throws ReportException if some exception occurred
     */
    public String[] getDefaultSqlOfAllStatements( boolean leavePrompts ) throws ReportException {
        checkRunning();
        if( !controller.hasDatabase() ) {
            return new String[] { "" };
        }
        DatabaseTables dt = getDatabaseTables();
        String[] damn = null;
        try {
            damn = dt.getSqlStatements( leavePrompts );
        } catch( ReportException e ) {
            BaseUtils.error( "Connection refused." );
            BaseUtils.error( e );
        }
        // When the statements fail or are empty, one default statement per datasource is built.
        if( damn == null || damn.length <= 0 ) {
            StringList statementList = new StringList();
            for( int i = 0; i < dt.getDatasourceCount(); i++ ) {
                statementList.addElement( dt.getDefaultSql( leavePrompts, dt.getDatasource( i ) ) );
            }
            return statementList.toArray();
        }
        return damn;
    }

    /**
     * Sets the user name for the logon to the database.
     *
     * @param user the user to connect to the database
     * @throws ReportException if some exception occurred
     */
    public void setUser( String user ) throws ReportException {
        checkReady();
        BaseUtils.info( "Set User: " + user );
        controller.getDatabaseTables().getDatasource( 0 ).setUsername( user );
        //Subreport
        if( controller.subContexts != null ) {
            for( int i = 0; i < controller.subContexts.size(); i++ ) {
                controller.subContexts.get( i ).getDatabaseTables().getDatasource( 0 ).setUsername( user );
            }
        }
    }

    /**
     * Sets the password for the logon to the database.
     *
     * @param password the password to connect to the database
     * @throws ReportException if some exception occurred
     */
    public void setPassword( String password ) throws ReportException {
        checkReady();
        BaseUtils.info( "Set Password: ****" );
        controller.getDatabaseTables().getDatasource( 0 ).setPassword( password );
        //Subreport
        if( controller.subContexts != null ) {
            for( int i = 0, n = controller.subContexts.size(); i < n; i++ ) {
                controller.subContexts.get( i ).getDatabaseTables().getDatasource( 0 ).setPassword( password );
            }
        }
    }

    /**
     * Sets the error message.
     *
     * @param msg the error message
     */
    public void setErrorMsg( String msg ) {
        errorMsg = msg;
    }

    /**
     * Returns the most recent error message.
     *
     * @return the error message or null
     * @see #setErrorMsg(String)
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Gets the list of report fields.
     *
     * @return all fields of the report
     * @throws ReportException if some exception occurred
     */
    public Fields getFields() throws ReportException {
        checkReady();
        return controller.getFields();
    }

    /**
     * Gets the engine of the subreport with the given index.
     *
     * @param idx index of the subreport
     * @return the subreport engine
     * @throws ReportException if some exception occurred
     */
    public Engine getSubReport( int idx ) throws ReportException {
        checkReady();
        return controller.getSubContext( idx ).getEngine();
    }

    /**
     * Returns the Subreport element associated with this Engine.
     *
     * @return the Subreport associated with this engine or null if this engine is the main report.
     * @throws ReportException if some exception occurred
     * @see #getParent()
     */
    public Subreport getSubReportElement() throws ReportException {
        if( getParent() == null ) {
            return null;
        }
        ArrayList list = getParent().controller.getSectionList();
        // search in all sections for a subreport with the same id
        for( int i = 0; i < list.size(); i++ ) {
            Section section = (Section)list.get( i );
            for( int j = 0; j < section.getElementList().size(); j++ ) {
                Object element = section.getElementList().get( j );
                if( ( element instanceof Subreport ) && ( ( (Subreport)element ).subreportId == controller.reportId ) ) {
                    return (Subreport)element;
                }
            }
        }
        return null;
    }

    /**
     * Returns the number of sub reports.
     *
     * @return the number of sub-reports
     * @throws ReportException if some exception occurred
     */
    public int getSubReportCount() throws ReportException {
        checkReady();
        return controller.getSubReportCount();
    }

    /**
     * Sets the datasource configuration name of the first datasource of the report and of all subreports.
     *
     * @param datasourceName the name
     * @throws ReportException if some exception occurred
     */
    public void setDataSourceConfigurationName( String datasourceName ) throws ReportException {
        checkReady();
        BaseUtils.info( "Set DataSourceConfigurationName:" + datasourceName );
        if( datasourceName == null ) {
            // null is stored as an empty name.
            datasourceName = "";
        }
        controller.getDatabaseTables().getDatasource( 0 ).setDataSourceConfigurationName( datasourceName );
        //Subreport
        if( controller.subContexts != null ) {
            for( int i = 0; i < controller.subContexts.size(); i++ ) {
                controller.subContexts.get( i ).getDatabaseTables().getDatasource( 0 ).setDataSourceConfigurationName( datasourceName );
            }
        }
    }

    /**
     * Returns the major version of the engine.
     *
     * @return the major version
     */
    public static int getMajorVersion() {
        return 19;
    }

    /**
     * Gets the minor version of this engine.
     *
     * @return the minor version
     */
    public static int getMinorVersion() {
        return 2;
    }

    /**
     * Gets the version of this engine as String.
     *
     * @return the version of this engine as String.
     */
    public static String getVersion() {
        return BaseUtils.getVersion();
    }

    /**
     * Gets the location of the report file.
     *
     * @return the report's URL
     * @throws ReportException if some exception occurred
     */
    public URL getReportFile() throws ReportException {
        checkRunning();
        return controller.getReportFile();
    }

    /**
     * Gets the summary info object.
     *
     * @return The current summary info
     * @throws ReportException if some exception occurred
     */
    public SummaryInfo getSummaryInfo() throws ReportException {
        checkReady();
        return controller.getSummaryInfo();
    }

    /**
     * Gets the translations of the report. Creates them if not present.
     *
     * @return The translations
     * @throws ReportException if some exception occurred
     */
    public Translations getTranslations() throws ReportException {
        checkReady();
        Translations tr = controller.getTranslations();
        if( tr == null ) {
            tr = TranslationReader.createTranslations();
            controller.setTranslations( tr );
        }
        return tr;
    }

    /**
     * Convenience method to get the report title.
     *
     * @return the summary report title
     * @throws ReportException if some exception occurred
     * @see SummaryInfo#getReportTitle()
     */
    public String getReportTitle() throws ReportException {
        checkReady();
        return controller.getSummaryInfo().getReportTitle();
    }

    /**
     * Convenience method to set the report title.
     *
     * @param title the summary report title
     * @throws ReportException if some exception occurred
     * @see SummaryInfo#setReportTitle(String)
     */
    public void setReportTitle( String title ) throws ReportException {
        checkReady();
        controller.getSummaryInfo().setReportTitle( title );
    }

    /**
     * Sets the time it took to render the report.
     *
     * @param time the time in milliseconds
     */
    public void setTime( long time ) {
        elapsedTime = time;
    }

    /**
     * Gets the time it took to render the report.
     *
     * @return the time in milliseconds
     */
    public long getTime() {
        return elapsedTime;
    }

    long elapsedTime;

    /**
     * Returns the size of the page, font and group tree data of the document output.
     *
     * @return the size in bytes
     */
    public int getCacheSize() {
        if( documentOutput == null ) {
            return 0;
        }
        int length = 0;
        // add pages
        for( int i = 1; i <= documentOutput.getPageCount(); i++ ) {
            byte[] data = documentOutput.getPageData( i );
            if( data != null ) {
                length += data.length;
            }
        }
        // add fonts
        for( int i = 0; i < documentOutput.getFontCount(); i++ ) {
            byte[] data = documentOutput.getFontData( i );
            if( data != null ) {
                length += data.length;
            }
        }
        // add groupTree
        byte[] data = documentOutput.getGroupTree();
        if( data != null ) {
            length += data.length;
        }
        return length;
    }

    /**
     * Sets the report file to be processed by the engine and loads it.
     *
     * @param url the name or URL of the report file
     * @throws ReportException if some exception occurred
     */
    public void setReportFile( String url ) throws ReportException {
        try {
            // Resolution order is the resolver first, then a plain URL, then a local file path.
            URL source = ReportUrlResolver.resolve( url );
            if( source == null ) {
                try {
                    source = new URL( url );
                } catch( MalformedURLException e ) {
                    // A colon after the third character means the value looked like a URL scheme,
                    // so the malformed URL error is kept. Something like "C:\x" has its colon at
                    // index 1 and is treated as a file path.
                    if( url.indexOf( ':' ) > 2 ) {
                        throw e;
                    }
                    source = IOFunctions.getFileURL( url );
                }
            }
            setReportFile( source );
        } catch( MalformedURLException mu ) {
            ReportException re = ReportExceptionFactory.createReportExceptionWithCause( mu, ReportErrorCode.RptNotFound, url );
            executionError = re;
            throw re;
        }
    }

    /**
     * Replaces the URL of the report.
     *
     * @param newurl new URL to overwrite
     * @throws ReportException if some exception occurred
     */
    public void relocateFile( URL newurl ) throws ReportException {
        checkRunning();
        controller.reportUrl = newurl;
    }

    /**
     * Loads the report file specified with the URL.
     *
     * @param url URL of the report file
     * @throws ReportException if some exception occurred
     */
    public void setReportFile( URL url ) throws ReportException {
        checkRunning();
        try {
            BaseUtils.info( "setReportFile: " + url );

            // A report can be loaded only once per engine; the URL is stored before loading so
            // later state checks see it.
            if( controller.reportUrl != null ) {
                throw ReportExceptionFactory.createReportException( ReportErrorCode.RptAlreadySet );
            }
            controller.reportUrl = url;

            try {
                ReportAccessChecker.checkReportLocation( url );
            } catch( AccessDeniedException ex ) {
                ReportAccessChecker.checkUrlAccess( url );
            }

            setErrorMsg( null );

            byte[] buf = null;
            boolean dir = IOFunctions.isDirectory( url );
            if( !dir ) {
                buf = IOFunctions.getFileBuffer( url );
            }
            loadReportData( url, buf, dir );
        } catch( FileNotFoundException io ) {
            Object param = url;
            if( "file".equals( url.getProtocol() ) ) {
                param = IOFunctions.getFile( url );
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( ( (File)param ).getAbsolutePath() );
                }
            }
            ReportException re = ReportExceptionFactory.createReportExceptionWithCause( io, ReportErrorCode.RptNotFound, param );
            executionError = re;
            throw re;
        } catch( Throwable e ) {
            throw ReportExceptionFactory.createReportExceptionWithCause( e );
        } finally {
            // Runs even when loading fails, so the loading time is always recorded.
            controller.getStatistics().loadingFinished();
            BaseUtils.debugMemory( "afterSetReportFile" );
        }
    }

    void loadReportData( URL url, byte[] buffer, boolean isDirectory ) throws IOException, ReportException, UnsupportedEncodingException {
        int clFile;
        ReportArchive rf = null;
        if( isDirectory ) {
            clFile = 5;
        } else {
            FastByteArrayInputStream bin = new FastByteArrayInputStream( buffer );
            FastBufferedInputStream in = new FastBufferedInputStream( bin );
            // A zip archive is read through its content XML and must have a mime type that is a
            // prefix of the expected type. An empty mime type therefore passes, while null is
            // rejected.
            if( IOFunctions.isZipFile( in ) ) {
                rf = new ReportArchive( in );
                buffer = rf.getContentXml();
            }

            if( rf != null ) {
                String mimeType = rf.getMimeType();
                if( mimeType == null ) {
                    throw ReportExceptionFactory.createReportException( ReportErrorCode.InvalidMimeType, "<null>" );
                }
                if( !"application/crystalclear.report".startsWith( mimeType ) ) {
                    throw ReportExceptionFactory.createReportException( ReportErrorCode.InvalidMimeType, mimeType );
                }
                clFile = 4;
            } else {
                // no archive, check the signature
                clFile = BaseUtils.checkSig( buffer );
            }
        }

        // Field change events stay suspended while loading and are always re-enabled in the
        // finally block.
        setFieldsAutoUpdate( true );
        try {
            switch( clFile ) {
                case 1: { // RDC
                    RptRdcLoader loader = new RptRdcLoader();
                    try {
                        loader.loadRdc( controller, url, buffer );
                    } catch( ReportException ex ) {
                        throw ex;
                    } catch( Throwable ex ) {
                        BaseUtils.printStackTrace( ex );
                        ReportException re;
                        executionError = re = ReportExceptionFactory.createReportExceptionWithCause( ex, ReportErrorCode.InvalidRptRDC, url );
                        throw re;
                    }
                    if( controller.getGroups() == null ) {
                        throw ReportExceptionFactory.createReportException( ReportErrorCode.InvalidRptRDC, url );
                    }
                    getReportProperties().setCCFormat( false );
                    break;
                }
                case 2: // SMF/CC
                    new FallbackEngineLoader().load( new BufferedReader( new InputStreamReader( new ByteArrayInputStream( buffer ), "UTF8" ) ), controller );
                    getReportProperties().setCCFormat( true ); // CC Format
                    break;
                case 4: // XML
                    RDC.initNewEngineDefaults( this );
                    // The URL is set again after the defaults are initialized, so the parser sees
                    // the report location.
                    controller.reportUrl = url;
                    if( rf != null ) {
                        rf.readSummaryInfo( getSummaryInfo() );
                        setMetaProperties( rf.getMetaProperties() );
                    }
                    ReportXmlParser parser = ReportXmlParser.createParser();
                    parser.getParameters().put( "KEY_RF_READER", rf );
                    parser.parse( this, ReportElementType.Report, buffer );
                    if( rf != null ) {
                        byte[] thumbnail = rf.getThumbnail();
                        if( thumbnail != null ) {
                            getSummaryInfo().setThumbnailData( thumbnail );
                        }
                    }
                    controller.setTranslations( TranslationReader.read( rf ) );
                    setReportAutoUpdate( true );
                    if( rf != null && rf.hasCoreData() ) {
                        CoreDataUtils.applyUserProperties( controller.getEngine(), rf, url );
                    }

                    GenericBreakPointProvider.register( this );
                    break;
                case 5: // directory
                    RDC.initNewEngineDefaults( this );
                    RDC.loadDirectoryInto( this, IOFunctions.getFile( url ), null );
                    break;
                default:
                    throw ReportExceptionFactory.createReportException( ReportErrorCode.InvalidRpt, url );
            }
        } finally {
            setFieldsAutoUpdate( false );
        }
        // References are built only after all fields and links exist, and the state is reset first
        // because initReferences refuses an already initialized state.
        prepareFieldsAndLinks();
        setReferencesState( 0 );
        initReferences();
        Accumulator.countReportTemplates( url );
        Accumulator.countReportFormats( exportFormat );
    }

    private void checkExportFormatEnabled() throws ReportException {
        String[] enabledFormats = getReportProperties().getEnabledFormats();
        // An empty or missing list of enabled formats allows every format.
        if( enabledFormats == null || enabledFormats.length == 0 ) {
            // allow all
            return;
        }
        String checklist = exportFormat;
        // The data format is checked against the csv entry, and all ps or htm variants against
        // their base name. For example, ps3 is allowed when "ps" is enabled.
        if( checklist.equals( EXPORT_DATA ) ) {
            // the data format is checked as csv
            checklist = "csv";
        } else if( checklist.startsWith( "ps" ) ) {
            checklist = "ps";
        } else if( checklist.startsWith( "htm" ) ) {
            checklist = "htm";
        }
        for( int i = 0; i < enabledFormats.length; i++ ) {
            if( enabledFormats[i].equalsIgnoreCase( checklist ) ) {
                return;
            }
        }
        throw ReportExceptionFactory.createReportException( ReportErrorCode.ExportFormatDisabled, checklist, controller.reportUrl );
    }

    private void prepareFieldsAndLinks() throws ReportException {
        ArrayList list = controller.getSectionList();
        for( int idx = 0; idx < list.size(); idx++ ) {
            Section section = (Section)list.get( idx );
            Element[] elems = section.getElements();
            for( int i = 0; i < elems.length; i++ ) {
                Element elem = elems[i];
                switch( elem.type ) {
                    case 39: // subreport
                        SubreportLink[] links = ( (Subreport)elem ).subreportLinks;
                        for( int j = 0; j < links.length; j++ ) {
                            SubreportLink link = links[j];
                            // Called for its side effect of resolving the link's field; failures
                            // are only logged so loading can continue.
                            try {
                                link.getSubField();
                            } catch( ReportException ex ) {
                                BaseUtils.printStackTrace( ex );
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        getFields().initFields();
        if( controller.subContexts != null ) {
            Fields fields;
            for( int i = 0; i < controller.subContexts.size(); i++ ) {
                ReportContext2 sub = controller.subContexts.get( i );
                if( sub != null ) {
                    fields = sub.getFields();
                    // A new Fields instance is created for a sub context that has none, so
                    // initFields always runs.
                    if( fields == null ) {
                        fields = new Fields( sub );
                    }
                    fields.initFields();
                }
            }
        }
    }

    /**
     * Returns the group tree of the report.
     * <p>
     * Waits for the engine to finish.
     *
     * @return the binary group tree or null
     * @throws ReportException if some exception occurred
     */
    public byte[] getGroupTree() throws ReportException {
        synchronized( finishLock ) {
            // Waits in 10 second steps and ignores interrupts, so this returns only after finish
            // has run.
            while( !finished ) {
                try {
                    // wait 10 sec
                    finishLock.wait( 10000 );
                } catch( InterruptedException ex ) {
                    // ignore
                }
            }
        }
        if( documentOutput != null ) {
            return documentOutput.getGroupTree();
        }
        return null;
    }

    /**
     * Opens a drill down or switches this engine to the subreport specified by the parameters.
     *
     * @param s the parameters
     * @throws ReportException if some exception occurred
     */
    void openSubreport( String s ) throws ReportException {
        if( s.length() == 0 ) {
            return;
        }
        Properties p = new Properties();
        EngineSupport.parseProperties( s, p, false );
        // open report
        if( Integer.parseInt( p.getProperty( "type", "0" ) ) > 0 ) {
            drillDown = true;
            controller.openDrillDown( p );
            return;
        }

        // is subreport
        int idx = 0;
        try {
            idx = Integer.parseInt( p.getProperty( "subreport", null ) );
            ReportContext2 subcontext = controller.subContexts.get( idx );
            ReportProperties props = subcontext.getReportProperties();
            // A sub report without its own orientation (0) takes over the main report's
            // orientation.
            if( props.getPaperOrient() == 0 ) {
                props.setPaperOrient( controller.getReportProperties().getPaperOrient(), props.getPaperFormat() );
            }
            subcontext.setTranslations( controller.getTranslations() );

            Subreport s1 = null;
            // find the Subreport element of the sub context, searching backwards
            ArrayList sections = controller.getSectionList();
            // Searches from the last section and last element backwards and stops at the first
            // match; getEngine is called before the comparison.
            search: for( int i = sections.size(); i-- > 0; ) {
                Element[] elements = ( (Section)sections.get( i ) ).getElements();
                for( int j = elements.length; j-- > 0; ) {
                    Element e = elements[j];
                    if( e.type == 39 ) {
                        Subreport subr = (Subreport)e;
                        subr.getEngine();
                        if( subr.subreportEngine == subcontext ) {
                            s1 = subr;
                            break search;
                        }
                    }
                }
            }

            // change SF
            patchSubreportSelection( s1 );
            subcontext.reportUrl = controller.reportUrl;
            // From here on this engine renders the sub report as its own main report, with id 0,
            // on demand and without sub contexts of its own.
            controller = subcontext;
            controller.setEngine( this );
            controller.reportId = 0; // main report
            controller.setOnDemand( true );
            controller.subContexts = null;

            // reset errorMessage
            setErrorMsg( null );

            // set prompts given in the parameters
            if( s.length() > 0 ) {
                Enumeration enu = p.propertyNames();
                while( enu.hasMoreElements() ) {
                    String key = (String)enu.nextElement();
                    int dig = -1;

                    // Keys like "prompt3" set prompt 3; the digits after the 6 characters of
                    // "prompt" are parsed as the index.
                    if( key.startsWith( "prompt" ) ) {
                        dig = 6;
                    }

                    if( dig != -1 ) {
                        int i = Integer.valueOf( key.substring( dig ) );
                        String n = p.getProperty( key, null );
                        if( n != null ) {
                            setPrompt( n, i );
                        }
                    }
                }
            }
        } catch( Throwable e ) {
            BaseUtils.printStackTrace( e );
            Object[] params = new Object[] { "subreport#", s };
            throw ReportExceptionFactory.createReportException( ReportErrorCode.InvalidArgument, params );
        }

    }

    /**
     * Appends the condition of the specified subreport link to the specified string builder or creates a new one if the supplied
     * string builder is <code>null</code>. An existing condition is joined with <code> AND </code>.
     *
     * @param sb the string builder
     * @param o the subreport link object
     * @return the string builder
     */
    private static StringBuilder appendSubreportLink( StringBuilder sb, SubreportLink o ) {
        if( o.subreportField != null ) {
            if( sb == null ) {
                sb = new StringBuilder( 100 );
            } else {
                sb.append( " AND " );
            }
            // Each link contributes "{subField}={mainField}", and links are joined with " AND ".
            // For example, "{A.id}={B.id} AND {A.x}={B.x}".
            sb.append( "{" + o.subreportField.getRefName() + "}" + "=" + "{" + o.mainReportField.getRefName() + "}" );
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "SF=" + sb );
            }
        }
        return sb;
    }

    /**
     * Adds the conditions of the subreport links to the SF of the subreport.
     *
     * @param subreport sub report element
     */
    static void patchSubreportSelection( Subreport subreport ) {

        // copyFlag makes the link conditions get appended only once per Subreport element, even
        // when it is opened repeatedly.
        if( subreport.copyFlag ) {
            return;
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "setSubreportLinksToSF(" + subreport + ")" );
        }

        subreport.copyFlag = true;

        ReportContext2 sub = subreport.getEngine().controller;
        StringBuilder sb = null;
        for( int idx = 0; idx < subreport.subreportLinks.length; idx++ ) {
            SubreportLink link = subreport.subreportLinks[idx];
            try {
                sb = appendSubreportLink( sb, link );
            } catch( Exception e ) {
                BaseUtils.printStackTrace( e );
            }
        }
        if( sb != null ) {
            // create the record selection if not present
            if( sub.getRecordSelection() == null ) {
                sub.setRecordSelection( new FormulaField( sub ) );
                sub.getRecordSelection().valueType = 8;
                sub.getRecordSelection().setFormulaType( 1 );
                sub.getRecordSelection().name = "Record_Selection";
            }
            String srString = ( sub.getRecordSelection() == null ) ? "" : sub.getRecordSelection().getFormula();
            try {
                if( FormulaField.isEmpty( srString, sub.getRecordSelection().getSyntax() == 1002, sub.getEngine() ) ) {
                    sub.getRecordSelection().setFormula( sb.toString() );
                } else {
                    // An existing formula is kept and combined with the link conditions as
                    // "(old\n) AND (links\n)". The newlines keep a trailing comment in the old
                    // formula from swallowing the closing parenthesis.
                    sub.getRecordSelection().setFormula( "(" + srString + "\n) AND (" + sb + "\n)" );
                }
            } catch( Exception e ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( e );
                }
            }
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( "PATCH SF: " + srString + " with " + sb );
            }
        }
    }

    /**
     * Gives the sections of the report.
     *
     * @return Unmodifiable list of <tt>Section</tt> instances
     * @throws ReportException if some exception occurred
     * @see Section
     */
    public List<Section> getSections() throws ReportException {
        checkRunning();
        return Collections.unmodifiableList( controller.getSectionList() );
    }

    /**
     * Gives the area for the given index.
     *
     * <pre>
     * ID       Area
     * 0        ReportHeader
     * 1        PageHeader
     * 2        Detail
     * 3        ReportFooter
     * 4        PageFooter
     * 5        GroupHeader-1
     * 6        GroupFooter-1
     * 7        GroupHeader-2
     * 8        GroupFooter-2
     * ...
     * </pre>
     *
     * @param idx index of area to retrieve
     * @return an area or null
     * @throws ReportException if some exception occurred
     * @see #REPORT_HEADER
     */
    public Area getArea( int idx ) throws ReportException {
        checkRunning();

        if( idx < 0 ) {
            throw new IndexOutOfBoundsException();
        }

        switch( idx ) {
            case REPORT_HEADER:
                return controller.reportHeaderArea;
            case PAGE_HEADER:
                return controller.pageHeaderArea;
            case DETAILS:
                return controller.detailArea;
            case REPORT_FOOTER:
                return controller.reportFooterArea;
            case PAGE_FOOTER:
                return controller.pageFooterArea;
            default:
                // group areas
                if( controller.usesExtendedGroupLayout() ) {
                    return createGroupArea( idx, 2 );
                }
                return createGroupArea( idx, 1 );
        }
    }

    private Area createGroupArea( int index, int firstGroup ) {
        if( controller.getGroups() == null ) {
            return null;
        }
        // Area indexes 0 to 4 are the fixed areas, so group areas start at 5.
        int areaIndex = index - 5;
        if( areaIndex < 0 ) {
            return null;
        }
        // each group has a header and a footer area
        int groupIndex = ( areaIndex - areaIndex % 2 ) / 2 + firstGroup;

        // The last group array entry is never returned as a group area; the shown code keeps it as
        // the closing entry (see createGroup).
        if( groupIndex > controller.getGroups().length - 2 ) {
            return null;
        }
        Group g = controller.getGroups()[groupIndex];
        // Only groups whose area type is 30 supply areas; any other entry at that position yields
        // null.
        if( g != null && g.getAreaType() == 30 ) {
            if( areaIndex % 2 == 0 ) {
                return g.headerArea;
            } else {
                return g.footerArea;
            }
        }
        return null;
    }

    /**
     * Gives the area identified by a string.
     *
     * @param item the name of the area to find
     * @return an area, or null if not found
     * @throws ReportException if some exception occurred
     * @see Area
     */
    public Area getArea( String item ) throws ReportException {
        checkRunning();
        return controller.getArea( item );
    }

    /**
     * Gets the number of areas.
     *
     * @return the count of areas
     * @throws ReportException if some exception occurred
     * @see #getArea(int)
     */
    public int getAreaCount() throws ReportException {
        checkReady();

        if( controller.getGroups() != null ) {
            // With groups present, the count is length * 2 - 1 instead of the fixed 5 areas.
            return controller.getGroups().length * 2 - 1;
        }
        // report header, page header, details, report footer, page footer
        return 5;
    }

    /**
     * Gets the database tables of the report.
     *
     * @return the database tables
     * @throws ReportException if some exception occurred
     */
    public DatabaseTables getDatabaseTables() throws ReportException {
        checkReady();
        return controller.getDatabaseTables();
    }

    /**
     * Adds a group with the given group field.
     *
     * @param groupField the groups field
     * @return the newly added group
     * @throws ReportException if some exception occurred
     */
    public Group addGroup( Field groupField ) throws ReportException {
        Group gr = createGroup( groupField );
        gr.groupNameField = getFields().createGroupNameField( gr );
        return gr;
    }

    /**
     * Creates a new group as last group and its header and footer areas.
     *
     * @param f the groups field
     * @return the new group
     * @throws ReportException if some exception occurred
     */
    Group createGroup( Field f ) throws ReportException {
        checkRunning();
        if( controller.getGroups() == null ) {
            throw new IllegalStateException( "The report structure is corrupt. Please report this error." );
        }

        Group gr = new Group( f, controller );
        gr.setGroupType( 0 );
        // The new group goes into the next-to-last slot. Leading entries (one for sub reports, two
        // for the main report, which has reportId 0) and the final entry keep their positions.
        Group[] newgroups = new Group[controller.getGroups().length + 1];

        newgroups[0] = controller.getGroups()[0];

        int start;
        if( controller.reportId == 0 ) {
            // A main report needs at least the two leading entries plus the trailing one; a sub
            // report needs one leading and one trailing entry.
            if( controller.getGroups().length < 3 ) {
                throw new IllegalStateException( "The report structure is corrupt. Please report this error." );
            }
            newgroups[1] = controller.getGroups()[1];
            start = 2;
        } else {
            if( controller.getGroups().length < 2 ) {
                throw new IllegalStateException( "The report structure is corrupt. Please report this error." );
            }
            start = 1;
        }
        // Copies the existing groups between the fixed leading entries and the trailing entry. For
        // example, a length of 4 with start 2 copies index 2 only.
        for( int i = start; i < newgroups.length - 2; i++ ) {
            newgroups[i] = controller.getGroups()[i];
        }
        newgroups[newgroups.length - 2] = gr;
        newgroups[newgroups.length - 1] = controller.getGroups()[controller.getGroups().length - 1];
        controller.setGroups( newgroups );

        gr.headerArea = new Area( 31, controller );
        Section section = gr.headerArea.addSection();
        section.x = controller.getReportProperties().getMarginLeft();
        // The section width is the printable width: paper width minus both margins. For example,
        // 12000 - 500 - 500 = 11000.
        section.width = ( controller.getReportProperties().getPaperWidth() -
                controller.getReportProperties().getMarginRight() ) - controller.getReportProperties().getMarginLeft();

        gr.footerArea = new Area( 32, controller );
        section = gr.footerArea.addSection();
        section.x = controller.getReportProperties().getMarginLeft();
        section.width = ( controller.getReportProperties().getPaperWidth() -
                controller.getReportProperties().getMarginRight() ) - controller.getReportProperties().getMarginLeft();
        return gr;
    }

    /**
     * Returns the number of groups.
     *
     * @return the number of groups
     * @throws ReportException if some exception occurred
     */
    public int getGroupCount() throws ReportException {
        checkReady();
        return controller.getGroupCount();
    }

    /**
     * Removes the given group.
     *
     * @param group group to remove
     * @throws ReportException if some exception occurred
     */
    public void removeGroup( Group group ) throws ReportException {
        checkRunning();
        removeGroup( group.indexOf() );
    }

    /**
     * Removes the group with the given index.
     *
     * @param grNum the 1-based index of the group to remove
     * @throws ReportException if some exception occurred
     */
    public void removeGroup( int grNum ) throws ReportException {
        checkRunning();
        Group g = getGroup( grNum );
        if( g == null ) {
            return;
        }
        // update the SummaryFields of the group
        if( controller.summaryFields == null ) {
            controller.summaryFields = new SummaryField[0];
        }
        for( int i = 0; i < controller.summaryFields.length; i++ ) {
            boolean update = false;
            SummaryField field = controller.summaryFields[i];
            if( field.getGroup() == g ) {
                field.setChangeField( null );
                update = true;
            }
            if( field.resetGroup == g ) {
                field.setResetField( null );
                update = true;
            }
            if( update ) {
                // i is decremented after a change, so the same summary field is processed again.
                // Its group references are cleared by then, so the second pass makes no change.
                i--;
                // change name
                if( field.name.indexOf( g.getField().name ) > 0 ) {
                    // name without group field
                    String gname = null;
                    if( field.secondField != null ) {
                        gname = field.secondField.name;
                    }
                    field.name = SummaryField.generateName( field.getField().name, null, field.operation, gname );
                }
            }
        }

        // remove group of fields
        ReferencingObject[] rc = g.getReferencedObjects();
        for( int i = 0; i < rc.length; i++ ) {
            if( rc[i] instanceof Field ) {
                Field f = (Field)rc[i];
                if( g.equals( f.getGroup() ) ) {
                    f.setGroup( null );
                }
            }
        }

        // remove group, free objects
        g.dispose();
        g.resetReferences();
        if( g.groupNameField != null ) { // group name field
            g.groupNameField.resetReferences();
        }
        g.groupSource = null;
        int index = -1;
        if( g.groupNameField != null ) {
            index = g.groupNameField.indexOf();
        }
        if( index > -1 ) {
            getFields().removeGroupNameField( index );
        }
        if( g.groupNameField != null ) {
            g.groupNameField.setGroup( null );
        }
        g.groupNameField = null;

        Group[] newgroups = new Group[controller.getGroups().length - 1];
        int base = 0;
        // The main report has one more leading entry than a sub report, so grNum is shifted by
        // base when locating the removed group.
        if( controller.reportId == 0 ) {
            base = 1;
        }
        for( int i = 0; i < grNum + base; i++ ) {
            newgroups[i] = controller.getGroups()[i];
        }
        for( int i = grNum + base + 1; i < newgroups.length; i++ ) {
            newgroups[i - 1] = controller.getGroups()[i];
        }
        // The final entry is always carried over into the last slot of the shorter array.
        newgroups[newgroups.length - 1] = controller.getGroups()[controller.getGroups().length - 1];
        controller.setGroups( newgroups );
    }

    /**
     * Gets the group with the given index.
     *
     * @param grNum the 1-based index of the group
     * @return the group
     *
     * @throws IndexOutOfBoundsException if the specified index is not valid
     * @throws ReportException if some exception occurred
     */
    public Group getGroup( int grNum ) throws ReportException, IndexOutOfBoundsException {
        checkReady();
        return controller.getGroup( grNum - 1 );
    }

    /**
     * Gets a group given a field object.
     *
     * @param field a field that is used as group
     * @return the group if found or <code>null</code> if not found
     * @throws ReportException if some exception occurred
     */
    public Group getGroupByField( Field field ) throws ReportException {
        checkRunning();
        if( field == null ) {
            return null;
        }
        for( int i = 0; i < controller.getGroups().length; i++ ) {
            Field fieldIn = controller.getGroups()[i].getField();
            if( fieldIn != null && fieldIn.equals( field ) ) {
                return controller.getGroups()[i];
            }
        }
        return null;
    }

    /**
     * Moves the first group to the position of the second group.
     *
     * @param source 1 based index position of the group to move
     * @param dest 1 based index position of the destination
     * @throws ReportException if some exception occurred
     */
    public void moveGroup( int source, int dest ) throws ReportException {
        checkRunning();
        if( source == dest ) {
            return;
        }
        Group fg = getGroup( source );
        Group tg = getGroup( dest );
        int from = 0;
        int to = 0;
        Group[] newgroups = new Group[controller.getGroups().length];
        for( int i = 0; i < controller.getGroups().length; i++ ) {
            if( controller.getGroups()[i] == fg ) {
                from = i;
            } else if( controller.getGroups()[i] == tg ) {
                to = i;
            }
        }
        // A group moved upward is placed at the target position and the groups in between shift
        // down by one; in the other branch they shift up by one. For example, with groups A B C D,
        // moving D to B's slot gives A D B C.
        if( from > to ) {
            for( int i = 0; i < to; i++ ) {
                newgroups[i] = controller.getGroups()[i];
            }
            newgroups[to] = controller.getGroups()[from];
            for( int i = to; i < from; i++ ) {
                newgroups[i + 1] = controller.getGroups()[i];
            }
            for( int i = from + 1; i < controller.getGroups().length; i++ ) {
                newgroups[i] = controller.getGroups()[i];
            }
        } else {
            for( int i = 0; i < from; i++ ) {
                newgroups[i] = controller.getGroups()[i];
            }
            newgroups[to] = controller.getGroups()[from];
            for( int i = from + 1; i < to + 1; i++ ) {
                newgroups[i - 1] = controller.getGroups()[i];
            }
            for( int i = to + 1; i < controller.getGroups().length; i++ ) {
                newgroups[i] = controller.getGroups()[i];
            }
        }
        controller.setGroups( newgroups );
        // Listeners are notified of the move through the moved group's field with change code 3.
        controller.getEngine().getFields().fireFieldChanged( fg.getField(), 3 );
    }

    static void initEngineSections( Engine engine ) {
        ArrayList sect = engine.controller.getSectionList();
        int end = sect.size();
        for( int i = 0; i < end; i++ ) {
            ( (Section)sect.get( i ) ).initSection();
        }
    }

    /**
     * Initializes the sections of this engine and of all subreports.
     */
    void initSections() {
        initEngineSections( this );

        ArrayList sub = controller.subContexts;
        if( sub != null ) {
            int end = sub.size();
            for( int i = 0; i < end; i++ ) {
                initEngineSections( ( (ReportContext2)sub.get( i ) ).getEngine() );
            }
        }
    }

    /**
     * Sets the print date of the report.
     *
     * @param date the date to set
     * @throws ReportException if some exception occurred
     */
    public void setPrintDate( Date date ) throws ReportException {
        checkRunning();
        controller.setPrintDate( date );
    }

    /**
     * Gets the print date of the report.
     *
     * @return the print date
     * @throws ReportException if some exception occurred
     */
    public Date getPrintDate() throws ReportException {
        checkRunning();
        return controller.getPrintDate();
    }

    /**
     * Gets the exceptions which occurred while loading.
     *
     * @return the exceptions or <code>null</code> if no exceptions occurred
     */
    public Exception[] getLoadExceptions() {
        if( loadExceptions == null || loadExceptions.size() == 0 ) {
            return null;
        }
        return loadExceptions.toArray( new Exception[loadExceptions.size()] );
    }

    /**
     * Sets the message listener of this engine.
     *
     * @param msgl the listener
     */
    public void setMsgListener( RDC.MessageListener msgl ) {
        this.msgListener = msgl;
    }

    /**
     * Gets the message listener used by this engine.
     *
     * @return the listener or <code>null</code> if no listener is set.
     */
    public RDC.MessageListener getMsgListener() {
        return msgListener;
    }

    /**
     * Gives a boolean indicating whether the engine is a subreport.
     *
     * @return true if engine is a subreport, false otherwise.
     * @throws ReportException if some exception occurred
     */
    public boolean isSubEngine() throws ReportException {
        checkReady();
        return controller.reportId != 0;
    }

    private EngineStatus status;

    /**
     * Returns an EngineStatus object containing information about the status of the execution of this report.
     *
     * @return status object
     */
    public EngineStatus getStatus() {
        // A sub engine has no status of its own; callers must ask the main engine.
        if( isSubReport ) {
            throw new IllegalStateException( "EngineStatus is not available for a sub report! " + "Call getStatus() on the main engine instead!" );
        }
        return status;
    }

    /**
     * Returns the report properties of the current report.
     *
     * @return the report properties
     * @throws ReportException if the engine has already finished
     */
    public ReportProperties getReportProperties() throws ReportException {
        checkRunning();
        return controller.getReportProperties();
    }

    /**
     * Removes all references of all objects in the engine.
     *
     * @throws ReportException if some exception occurred
     */
    void resetReferences() throws ReportException {
        ReferenceList dbTables = controller.getDatabaseTables().getReferenceList();
        for( int i = 0; i < dbTables.size(); i++ ) {
            dbTables.get( i ).resetReferences();
        }
        if( controller.getDatabaseTables().getJoinList() != null ) {
            for( int i = 0; i < controller.getDatabaseTables().getJoinList().size(); i++ ) {
                ( (Join)controller.getDatabaseTables().getJoinList().get( i ) ).resetReferences();
            }
        }
        FormulaField field = getSFField(); // RecordSelection
        if( field != null ) {
            field.resetReferences();
        }
        field = getGFField(); // GroupSelection
        if( field != null ) {
            field.resetReferences();
        }
        Fields fields = getFields(); // FormulaFields
        for( int i = 0; i < fields.getFormulaFieldsCount(); i++ ) {
            fields.getFormulaField( i ).resetReferences();
        }
        for( int i = 0; i < fields.getGroupNameFieldsCount(); i++ ) {
            fields.getGroupNameField( i ).resetReferences();
        }
        for( int i = 0; i < fields.getSQLExpressionFieldsCount(); i++ ) {
            fields.getSQLExpressionField( i ).resetReferences();
        }
        for( int i = 0; i < fields.getSummaryFieldsCount(); i++ ) {
            fields.getSummaryField( i ).resetReferences();
        }
        for( int i = 0; i < fields.getSortFieldsCount(); i++ ) {
            fields.getSortField( i ).resetReferences();
        }
        Group[] groups = controller.getGroups();
        for( int i = 0; i < groups.length; i++ ) {
            groups[i].resetReferences();
        }
        for( int i = 0; i < fields.getPromptFieldsCount(); i++ ) {
            fields.getPromptField( i ).resetReferences();
        }
    }

    /**
     * Builds the references of all objects in the engine.
     */
    void setReferences() throws ReportException {
        ReferenceList dbTables = controller.getDatabaseTables().getReferenceList();
        for( int i = 0; i < dbTables.size(); i++ ) {
            dbTables.get( i ).setReferences();
        }
        if( controller.getDatabaseTables().getJoinList() != null ) {
            for( int i = 0; i < controller.getDatabaseTables().getJoinList().size(); i++ ) {
                ( (Join)controller.getDatabaseTables().getJoinList().get( i ) ).setReferences();
            }
        }
        FormulaField field = getSFField(); // RecordSelection
        if( field != null ) {
            field.setReferences();
        }
        field = getGFField(); // GroupSelection
        if( field != null ) {
            field.setReferences();
        }
        Fields fields = getFields(); // FormulaFields
        for( int i = 0; i < fields.getFormulaFieldsCount(); i++ ) {
            fields.getFormulaField( i ).setReferences();
        }
        for( int i = 0; i < fields.getGroupNameFieldsCount(); i++ ) {
            fields.getGroupNameField( i ).setReferences();
        }
        for( int i = 0; i < fields.getSQLExpressionFieldsCount(); i++ ) {
            fields.getSQLExpressionField( i ).setReferences();
        }
        for( int i = 0; i < fields.getSummaryFieldsCount(); i++ ) {
            fields.getSummaryField( i ).setReferences();
        }
        for( int i = 0; i < fields.getSortFieldsCount(); i++ ) {
            fields.getSortField( i ).setReferences();
        }
        for( int i = 0; i < fields.getPromptFieldsCount(); i++ ) {
            fields.getPromptField( i ).setReferences();
        }
        Group[] groups = controller.getGroups();
        for( int i = 0; i < groups.length; i++ ) {
            groups[i].setReferences();
        }
    }

    /**
     * State of the references: 0 not initialized, 1 initializing, 2 initialized
     */
    private int referencesState = 0;

    /**
     * Marks the references as not initialized if they are initialized.
     */
    void resetIfInitialized() {
        if( getReferencesState() == 2 ) {
            setReferencesState( 0 );
        }
    }

    /**
     * Initializes all references for this engine including subreports.
     *
     * @throws ReportException if some exception occurred
     */
    void initReferences() throws ReportException {
        // State 1 during the build means re-entry is not checked; only a fully built state (2) is
        // rejected.
        if( getReferencesState() == 2 ) {
            throw new IllegalStateException( "references already initialized" );
        }
        setReferencesState( 1 );

        long ti = 0;
        if( controller.isMainReport() ) {
            ti = System.currentTimeMillis();
        }
        // All references of sub reports and main report are reset before any are rebuilt, so
        // rebuilt references do not point to cleared objects.
        for( int i = 0; i < getSubReportCount(); i++ ) {
            getSubReport( i ).resetReferences();
        }
        resetReferences();
        for( int i = 0; i < getSubReportCount(); i++ ) {
            getSubReport( i ).setReferences();
        }
        setReferences();
        // show time
        if( controller.isMainReport() && BaseUtils.isDebug() ) {
            Long val = new Long( System.currentTimeMillis() - ti );
            BaseUtils.debug( MessageBundle.getMsg( "initRefCounter", val ) );
        }

        setReferencesState( 2 );
    }

    /**
     * Returns the names of the installed fonts.
     *
     * @return a list of embeddable font names
     */
    public static List getEmbeddableFontNames() {
        // The installed font list is fetched once and cached for all engines.
        if( embeddableFontNames == null ) {
            embeddableFontNames = FontPool.getFontInstalled();
        }
        return embeddableFontNames;
    }

    private transient ArrayList clippingListeners;

    ArrayList getClippingListeners() {
        return clippingListeners;
    }

    /**
     * Adds a clipping listener.
     *
     * @param listener the listener
     */
    public void addClippingListener( ClippingListener listener ) {
        if( clippingListeners == null ) {
            clippingListeners = new ArrayList();
        }
        clippingListeners.add( listener );
    }

    /**
     * Removes a clipping listener.
     *
     * @param listener the listener to remove
     * @see #addClippingListener(ClippingListener)
     */
    public void removeClippingListener( ClippingListener listener ) {
        if( clippingListeners == null ) {
            return;
        }
        clippingListeners.remove( listener );
        // The list is dropped when it becomes empty, so callers see null for "no listeners".
        if( clippingListeners.size() == 0 ) {
            clippingListeners = null;
        }
    }

    /**
     * Adds a listener which is notified when the engine has finished.
     *
     * @param listener the listener which is called if a report is finished
     */
    public void addFinishListener( EngineFinishListener listener ) {
        if( finishListeners == null ) {
            // The statistics share this list, so listeners added later are visible to it as well.
            finishListeners = new ArrayList<>();
            statistics.setFinishListeners( finishListeners );
        }
        finishListeners.add( listener );
    }

    /**
     * Removes a listener which is notified when the engine has finished.
     *
     * @param listener the listener to remove
     * @see #addFinishListener(EngineFinishListener)
     */
    public void removeFinishListener( EngineFinishListener listener ) {
        if( finishListeners == null ) {
            return;
        }
        finishListeners.remove( listener );
    }

    private void notifyEngineStarted( URL url ) {
        for( EngineStartedListener l: (List<EngineStartedListener>)(List)ServerPluginManager.getInstance().get( EngineStartedListener.class ) ) {
            try {
                l.engineStarted( this, url );
            } catch( Throwable exc ) {
                BaseUtils.error( exc );
            }
        }
    }

    private void notifyEngineFinished( URL url, long time ) {
        EngineFinishEvent event = new EngineFinishEvent( this, url, time );

        for( EngineFinishListener l: (List<EngineFinishListener>)(List)ServerPluginManager.getInstance().get( EngineFinishListener.class ) ) {
            try {
                l.engineFinish( event );
            } catch( Throwable exc ) {
                BaseUtils.error( exc );
            }
        }

        if( finishListeners == null ) {
            return;
        }
        // Listeners are called newest first, and a failing listener does not stop the others.
        for( int i = finishListeners.size() - 1; i >= 0; i-- ) {
            try {
                finishListeners.get( i ).engineFinish( event );
            } catch( Throwable ex ) {
                BaseUtils.printStackTrace( ex );
            }
        }
    }

    /**
     * Gets the FormulaFields that reference the given variable.
     *
     * @param varName the name of the wanted variable
     * @return the matching <tt>FormulaField</tt>s
     * @throws ReportException if the engine has already finished
     */
    public FormulaField[] getVariableReferences( String varName ) throws ReportException {
        checkRunning();
        return controller.getFormulaEnvironment().getVariableReferences( varName );
    }

    /** the field types of the report XML */
    private static enum FieldType {
        FormulaField,
        RecordSelection,
        GroupSelection,
        PromptVarField,
        SqlExprField,
        SummaryField,
        SortField,
        GroupNameField,
        UserFunction;

        private static HashMap<String, FieldType> typeByName;
        static {
            typeByName = new HashMap<>();
            typeByName.put( "FormulaField", FormulaField );
            typeByName.put( "RecordSelection", RecordSelection );
            typeByName.put( "GroupSelection", GroupSelection );
            typeByName.put( "PromptVarField", PromptVarField );
            typeByName.put( "SqlExprField", SqlExprField );
            typeByName.put( "SummaryField", SummaryField );
            typeByName.put( "SortField", SortField );
            typeByName.put( "GroupNameField", GroupNameField );
            typeByName.put( "UserFunction", UserFunction );
        }

        private static FieldType fromName( String name ) {
            return typeByName.get( name );
        }
    }

    @Override
    public NodeParser parseElement( ReportElementType group, String tag, Attributes atts, Map<String, Object> parserMap ) throws FatalParserException {
        try {
            ReportElementType et = ReportElementType.fromName( tag );
            if( et == ReportElementType.Unknown ) {
                return null;
            }
            if( et == ReportElementType.Field ) {
                String type = atts.getValue( "type" );
                FieldType ft = FieldType.fromName( type );
                if( ft != null ) {
                    // extract the value type
                    String vt = atts.getValue( "valueType" );
                    int valueType = -1; // invalid
                    if( vt != null ) {
                        int nr = Integer.valueOf( vt );
                        // Only the listed value types modulo 128 are accepted; any other value, or
                        // a missing attribute, leaves -1. Cases -10 and 1024 can only match
                        // through the modulo result, so 1024 never matches.
                        switch( nr % 128 ) {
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
                                valueType = nr % 128;
                                break;
                            default:
                                break;
                        }
                    }
                    switch( ft ) {
                        case FormulaField: {
                            // Formula and prompt fields get a temporary name until their own
                            // element content sets the real one.
                            FormulaField f = getFields().addFormulaField( "temp" + System.identityHashCode( type ), "", 0 );
                            f.setValueType( valueType );
                            parseState.field = f;
                            return f;
                        }
                        case RecordSelection: {
                            FormulaField f2 = new FormulaField( controller );
                            f2.setValueType( valueType );
                            controller.setRecordSelection( f2 );
                            parseState.field = controller.getRecordSelection();
                            f2.setFormulaType( 1 );
                            return f2;
                        }
                        case GroupSelection: {
                            FormulaField f2 = new FormulaField( controller );
                            f2.setValueType( valueType );
                            parseState.field = controller.setGroupSelection( f2 );
                            f2.setFormulaType( 2 );
                            return f2;
                        }
                        case PromptVarField: {
                            PromptField pf = getFields().addPromptField(
                                    "temp" + System.identityHashCode( type ), "", valueType );
                            parseState.field = pf;
                            return pf;
                        }
                        case SqlExprField: {
                            SQLField queryField = new SQLField( controller );
                            queryField.setValueType( valueType );
                            // Fields are appended in document order, and that order is their
                            // index.
                            controller.sqlFields = (SQLField[])Fields.appendField( controller.sqlFields, queryField );
                            parseState.field = queryField;
                            return queryField;
                        }
                        case SummaryField: {
                            SummaryField summaryField = new SummaryField( controller );
                            summaryField.setValueType( valueType );
                            controller.summaryFields = (SummaryField[])Fields.appendField( controller.summaryFields, summaryField );
                            parseState.field = summaryField;
                            return summaryField;
                        }
                        case SortField: {
                            SortField srr = new SortField( controller );
                            srr.setValueType( valueType );
                            controller.sortFields = (SortField[])Fields.appendField( controller.sortFields, srr );
                            parseState.field = srr;
                            return srr;
                        }
                        case GroupNameField: {
                            GroupField groupField = new GroupField( controller );
                            groupField.setValueType( valueType );
                            controller.groupNameFields = (GroupField[])Fields.appendField( controller.groupNameFields, groupField );
                            parseState.field = groupField;
                            return groupField;
                        }
                        case UserFunction: {
                            DefaultUserFunction uf = new DefaultUserFunction( controller.userFunctions );
                            uf.setValueType( valueType );
                            controller.userFunctions.addUserFunction( uf );
                            // User functions are not fields, so the end tag sends a change event
                            // with a null field.
                            parseState.field = null;
                            return uf;
                        }
                        default:
                            BaseUtils.error( "unknown Field type: " + ft );
                            return null;
                    }
                }
                BaseUtils.error( "No type given for <Field> Tag! " );
                return null;
            }
            NodeParser result = null;
            switch( et ) {
                case Report: {
                    Fields fields = controller.getFields();
                    fields.loadedFields = new ArrayList<>();
                    fields.loadedReferences = new ArrayList<>();

                    // check major/minor version
                    String mav = atts.getValue( "major_version" );
                    // The report's major and minor version are stored in the width and height
                    // properties; both attributes are required, and a missing one ends in a parse
                    // error.
                    controller.getReportProperties().setCcWidth( Integer.parseInt( mav ) );
                    mav = atts.getValue( "minor_version" );
                    controller.getReportProperties().setCcHeight( Integer.parseInt( mav ) );
                    mav = atts.getValue( "major_xml_version" );
                    if( mav != null ) {
                        int version = Integer.parseInt( mav );
                        // A newer XML version is only recorded as a load warning; loading
                        // continues.
                        if( version > getMajorVersion() ) {
                            if( loadExceptions == null ) {
                                loadExceptions = new ArrayList<>();
                            }
                            loadExceptions.add( ReportExceptionFactory.createReportException(
                                    ReportErrorCode.LoadingNewerVersion, mav ) );
                        }
                        controller.getReportProperties().setXMLMajorVersion( version );
                    }
                    mav = atts.getValue( "minor_xml_version" );
                    if( mav != null ) {
                        controller.getReportProperties().setXMLMinorVersion( Integer.parseInt( mav ) );
                    }

                    controller.getReportProperties().setCCFormat( true ); // CC Format
                    return result;
                }
                case Datasource: {
                    String dll = atts.getValue( "dll" );
                    String host = atts.getValue( "host" );
                    String scheme = atts.getValue( "schema" );
                    String catal = atts.getValue( "catalog" );
                    String user = atts.getValue( "user" );
                    String pass = atts.getValue( "password" );
                    String url = atts.getValue( "url" );
                    String properties = atts.getValue( "properties" );

                    // The password is decrypted first, and an empty result counts as no password.
                    pass = Encryption.decrypt( pass );
                    if( pass == null || pass.length() <= 0 ) {
                        pass = null;
                    } else {
                        // there is a password
                        getDatabaseTables().setSavePassword( true );
                    }

                    // A datasource is created only when a host attribute is present; without one,
                    // table sources later get a datasource created on demand.
                    if( host != null ) {
                        Datasource datasource = parseState.datasource = new Datasource( dll, host, scheme, catal, user, pass, this );
                        getDatabaseTables().registerDatasource( datasource );
                        if( url != null && url.length() > 0 ) {
                            datasource.setUrl( url );
                        }
                        if( properties != null ) {
                            ParserUtils.applyDatasourceProperties( properties, datasource, controller.reportUrl );
                        }
                    }
                    return result;
                }
                case DataSourceConfiguration: {
                    final String name = atts.getValue( "name" );
                    // an existing configuration is referenced by name
                    if( DataSourceConfigurationManager.exists( name ) ) {
                        parseState.datasource = getDatabaseTables().createDatasource( name );
                        parseState.dataSourceConfiguration = null;
                        return result;
                    }
                    // configuration does not exist, the properties section defines it
                    Datasource ds = new Datasource( name, this );
                    DataSourceConfiguration dsc = new DataSourceConfiguration( name, 0 );
                    parseState.dataSourceConfiguration = dsc;
                    parseState.configPropertiesSet = false;
                    ds.setDataSourceConfiguration( dsc );
                    getDatabaseTables().registerDatasource( ds );
                    parseState.datasource = ds;
                    return result;
                }
                case property:
                    if( parseState.dataSourceConfiguration != null ) {
                        final String name = atts.getValue( "name" );
                        final String value = atts.getValue( "value" );
                        String encodedName = DataSourceConfigurationXml.unescapeXml( name );
                        String encodedValue = DataSourceConfigurationXml.unescapeXml( value );
                        // Only the property named "password" is stored decrypted.
                        if( encodedName.equals( "password" ) ) {
                            encodedValue = Encryption.decrypt( encodedValue );
                        }
                        parseState.dataSourceConfiguration.addProperty( encodedName, encodedValue );
                        parseState.configPropertiesSet = true;
                    }
                    return result;
                case Tablesource: {
                    String alias = atts.getValue( "alias" );
                    String name = atts.getValue( "databaseIdentifier" );
                    // Table sources without a surrounding datasource get an empty datasource so
                    // they always have an owner.
                    if( parseState.datasource == null ) {
                        parseState.datasource = new Datasource( null, null, null, null, null, null, this );
                        getDatabaseTables().registerDatasource( parseState.datasource );
                    }
                    return parseState.datasource.addTableSource( name, alias );
                }
                case Join: {
                    String lval = atts.getValue( "from" );
                    String rval = atts.getValue( "to" );
                    String type = atts.getValue( "type" );

                    Join join = new Join( controller, DatabaseTables.getJoinType( type ), lval, rval );
                    getDatabaseTables().getJoinList().add( join );
                    return join;
                }
                case ReportProperties:
                    // default is portrait, it is replaced by the real value if available
                    getReportProperties().setPaperOrient( 1, 256 );
                    return controller.getReportProperties();
                case AreaPair: {
                    int place = ParserUtils.getAreaType( atts );
                    switch( place ) {
                        case 24:
                        case 27:
                        case 33:
                            return new GroupAreaComponent( place, controller );
                        case 30: {
                            int gr = Integer.parseInt( atts.getValue( "id" ) );
                            return new GroupAreaComponent( place, controller, gr );
                        }
                        default:
                            return result;
                    }
                }
                case Warning:
                    // The list exists before WarningParser adds to it.
                    if( loadExceptions == null ) {
                        loadExceptions = new ArrayList<>();
                    }
                    return new WarningParser();
                default:
                    return result;
            }
        } catch( ReportException ex ) {
            BaseUtils.printStackTrace( ex );
            return null;
        }
    }

    private class WarningParser implements NodeParser {

        @Override
        public boolean isDOMParser() {
            return false;
        }

        @Override
        public void parseDOM( Node node, Map<String, Object> parserMap ) throws FatalParserException {
            // nothing to do
        }

        @Override
        public NodeParser parseElement( ReportElementType group, String tag, Attributes atts, Map<String, Object> parserMap ) throws FatalParserException {
            // no children
            return null;
        }

        @Override
        public void parseEndElement( ReportElementType group, String tag, Map<String, Object> parserMap ) throws FatalParserException {
        }

        @Override
        public void parseText( String text, Map<String, Object> parserMap ) {
            loadExceptions.add( ReportExceptionFactory.createReportException( ReportErrorCode.Parser_Misc_Warning, text ) );
            BaseUtils.warning( text );
        }

    }

    @Override
    public void parseText( String text, Map<String, Object> parserMap ) {
    }

    @Override
    public void parseEndElement( ReportElementType group, String tag, Map<String, Object> parserMap ) throws FatalParserException {
        try {
            ReportElementType et = ReportElementType.fromName( tag );
            switch( et ) {
                case Report:
                    controller.getEngine().getFields().finishLoading();
                    // parseState is dropped after the report element; any later element that uses
                    // it would fail.
                    parseState = null;
                    break;
                case Datasource:
                    parseState.datasource = null;
                    break;
                case DataSourceConfiguration:
                    if( parseState.dataSourceConfiguration != null ) {
                        // The newly defined configuration is used only when properties were given;
                        // otherwise only its name is stored.
                        if( parseState.configPropertiesSet ) {
                            // use the configuration defined in the properties section
                            parseState.datasource.setDataSourceConfiguration( parseState.dataSourceConfiguration );
                        } else {
                            // only reference the configuration by name
                            parseState.datasource.setDataSourceConfigurationName(
                                    parseState.dataSourceConfiguration.getConfigurationName() );
                        }
                    }
                    break;
                case Field:
                    getFields().fireFieldChanged( parseState.field, 0 );
                    parseState.field = null;
                    break;

                default:
                    // nothing to do for all other elements
                    break;
            }
        } catch( ReportException ex ) {
            BaseUtils.printStackTrace( ex );
        }
    }

    @Override
    public boolean isDOMParser() {
        return false;
    }

    @Override
    public void parseDOM( Node node, Map<String, Object> parserMap ) throws FatalParserException {
    }

    /**
     * Sets the CC format flag of the report properties.
     * 
     * @param mode the flag
     */
    void setReportAutoUpdate( boolean mode ) {
        try {
            getReportProperties().setCCFormat( mode );
        } catch( ReportException ex ) {
            BaseUtils.printStackTrace( ex );
        }
    }

    /**
     * Returns whether this engine was opened for a drill down.
     *
     * @return true for a drill down engine
     */
    public boolean isDrillDownEngine() {
        return drillDown;
    }

    /**
     * Enables or disables the generation of field changes for the Fields class.
     *
     * @param active true disables the auto-update of the Fields while active
     */
    void setFieldsAutoUpdate( boolean active ) {
        try {
            getFields().setUpdateSuspended( active );
        } catch( ReportException ex ) {
            if( BaseUtils.isParanoid() ) {
                BaseUtils.paranoid( "Engine: Could not set auto-update on Fields. " 
                        + "The Fields object is currently not available." );
            }
        }
    }

    void setReferencesState( int state ) {
        referencesState = state;
    }

    int getReferencesState() {
        return referencesState;
    }

    /**
     * Gets the report context of this engine.
     *
     * @return the controller object.
     */
    ReportContext2 getController() {
        return controller;
    }

    /**
     * Gets the meta properties of the report file.
     *
     * @return the meta properties
     */
    public Properties getMetaProperties() {
        return metaProperties;
    }

    /**
     * Sets the meta properties of the report file. <tt>props</tt> must not be <code>null</code>.
     *
     * @param props the meta properties
     */
    public void setMetaProperties( Properties props ) {
        if( props == null ) {
            throw new IllegalArgumentException( "null not allowed" );
        }
        this.metaProperties = props;
    }

    /**
     * Returns the id of the report, 0 for the main report.
     *
     * @return the report id.
     */
    public int getReportID() {
        return controller.reportId;
    }

    /**
     * Gets the trigger of this engine. Creates it if not present.
     *
     * @return The trigger
     */
    public Trigger getTrigger() {
        if( trigger == null ) {
            trigger = new Trigger();
            // A trigger created before a report is loaded, or after finishing, is not passed to
            // any controller.
            if( controller != null ) {
                controller.setTrigger( trigger );
            }
        }
        return trigger;
    }

    private final RenderStatistics statistics;

    /**
     * Get the statistics for this {@link Engine}.
     *
     * @return must not be <code>null</code>
     */
    @Override
    @Nonnull
    public EngineStatistics getStatistics() {
        return statistics;
    }

}
