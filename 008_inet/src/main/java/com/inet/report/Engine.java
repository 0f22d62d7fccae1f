package com.inet.report;

import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.lib.util.IOFunctions;
import com.inet.report.cache.CacheConfig;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationFile;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.event.ClippingListener;
import com.inet.report.event.EngineFinishEvent;
import com.inet.report.event.EngineFinishListener;
import com.inet.report.i18n.Msg;
import com.inet.report.list.ByteChunkStore;
import com.inet.report.list.ElementList;
import com.inet.report.list.FieldList;
import com.inet.report.parser.ElementParseException;
import com.inet.report.parser.NodeParser;
import com.inet.report.parser.RFReader;
import com.inet.report.parser.ReportElement;
import com.inet.report.parser.XmlNodeHandler;
import com.inet.report.permissions.PermissionChecker;
import com.inet.report.pool.FontPool;
import com.inet.report.renderer.image.ImageRenderer;
import com.inet.report.rowsource.ArrayRowSource;
import com.inet.report.statistic.UsageStatistics;
import com.inet.report.translation.TranslationFactory;
import com.inet.report.translation.Translations;
import com.inet.report.util.AttributeIds;
import com.inet.report.util.BinaryCodec;
import com.inet.report.util.LocaleUtils;
import com.inet.report.util.ValueFormatter;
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
import java.util.Vector;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * The report engine class.
 */
public class Engine implements Serializable, NodeParser
{

    /**
     * This class holds the parser status objects as a container.
     */
    private class ParserStatus
    {
        /** Helper reference to the current datasource. */
        private Datasource datasource = null;

        private TableSource tableSource = null;

        /** Helper reference to the field that is currently created. */
        public Field field;

        public DataSourceConfiguration configuration;
    }

    /**
     * A transient object to save information during parsing.
     */
    private transient ParserStatus parserStatus = new ParserStatus();

    /** Name of the Report Header area in the <code>getAreas()</code> return vector. */
    public static final String AREA_TYPE_REPORT_HEADER = "RH";

    /** Name of the Page Header area in the <code>getAreas()</code> return vector. */
    public static final String AREA_TYPE_PAGE_HEADER = "PH";

    /** Name prefix of the Group Header areas in the <code>getAreas()</code> return vector. */
    public static final String AREA_TYPE_GROUP_HEADER_PREFIX = "GH";

    /** Name of the Details area in the <code>getAreas()</code> return vector. */
    public static final String AREA_TYPE_DETAIL = "D";

    /** Name prefix of the Group Footer areas in the <code>getAreas()</code> return vector. */
    public static final String AREA_TYPE_GROUP_FOOTER_PREFIX = "GF";

    /** Name of the Report Footer area in the <code>getAreas()</code> return vector. */
    public static final String AREA_TYPE_REPORT_FOOTER = "RF";

    /** Name of the Page Footer area in the <code>getAreas()</code> return vector. */
    public static final String AREA_TYPE_PAGE_FOOTER = "PF";

    int documentPageCount;

    protected int recordCount = -1;

    static Msg sharedMessages;

    Msg msg = sharedMessages;

    transient Throwable lastError;

    private String errorMsg;

    String errorKey;

    private Object[] messageArgs = new Object[3];

    ReportContext2 engineState;

    ByteChunkStore cachedPages;

    boolean finished;

    private final boolean fromParent;

    boolean executing;

    private Properties userProperties;

    boolean hasTypeOverride;

    // working members

    final Object lock = new Integer(0);

    transient ArrayList loadExceptions;

    transient RDC.MsgListener msgListener;

    transient ArrayList timestamps;

    transient StringList eventLabels;

    /** The format name. */
    final String exportFormat;

    /** A No export format is set usually before a report is loaded. */
    public static final String NO_EXPORT = "java";

    /** The portable document format. */
    public static final String EXPORT_PDF = "pdf";

    /** The richt text format. */
    public static final String EXPORT_RTF = "rtf";

    /** The hypertext markup language. */
    public static final String EXPORT_HTML = "htm";

    /** The xls format of MS Excel&#174; 1997 - 2003. */
    public static final String EXPORT_XLS = "xls";

    /** The XML output format. */
    public static final String EXPORT_XML = "xml";

    /** A simple text output without any formating. */
    public static final String EXPORT_TXT = "txt";

    /**
     * A simple comma separated value format. That is equivalent with the {@link Engine#EXPORT_CSV_COM Comma
     * Separated Values}.
     */
    public static final String EXPORT_CSV = "csv";

    /**
     * The comma separated value format. Equivalent to the {@link Engine#EXPORT_CSV CSV} format.
     */
    public static final String EXPORT_CSV_COM = "csv,";

    /**
     * The comma separated value format using the semicolon character.
     */
    public static final String EXPORT_CSV_COL = "csv;";

    /** The PostScript format, level 1. */
    public static final String EXPORT_PS = "ps";

    /** The PostScript format, level 2. */
    public static final String EXPORT_PS2 = "ps2";

    /** The PostScript format, level 3. */
    public static final String EXPORT_PS3 = "ps3";

    /** A generic data format exporting only the raw report data. */
    public static final String EXPORT_DATA = "data";

    /** The image format "Scalable Vector Graphics". */
    public static final String EXPORT_SVG = "svg";

    /** The export format for a report archive. */
    public static final String EXPORT_JRA = "jra";

    /** The java archive format. */
    public static final String EXPORT_JAR = "jar";

    /** Generic String for the PNG image format. */
    public static final String EXPORT_PNG = "png";

    /** Generic String for the GIF image format. */
    public static final String EXPORT_GIF = "gif";

    /** Generic String for the JPG image format. */
    public static final String EXPORT_JPG = "jpg";

    /** Generic String for the JPEG image format. */
    public static final String EXPORT_JPEG = "jpeg";

    /** Generic String for the BMP image format. */
    public static final String EXPORT_BMP = "bmp";

    private Hashtable userData;

    /**
     * Weak keys let stopAll reach every engine without keeping finished engines from being
     * collected.
     */
    private static WeakHashMap instances = new WeakHashMap();

    private static List embeddableFonts;

    /**
     * Creates an engine with the java out format which does not export at all.
     */
    public Engine()
    {
        initialize();
        synchronized( instances )
        {
            instances.put( this, null );
        }
        this.engineState = new ErrorResponse( this );
        exportFormat = NO_EXPORT;
        fromParent = false;
    }

    /**
     * Internal helper Constructor
     * 
     * @param s The parent context
     */
    Engine( ReportContext2 s )
    {
        initialize();
        this.engineState = s;
        String format;
        try
        {
            // A subreport inherits the parent's format. If the parent cannot be reached, the
            // format stays null.
            format = getParent().exportFormat;
        }
        catch( Throwable t )
        {
            format = null;
        }
        exportFormat = format;
        fromParent = true;
    }

    /**
     * Constructor
     * 
     * @param outFmt the name of the export format.
     * @throws ReportException if a mistake with the export format occurs
     */
    public Engine( String outFmt ) throws ReportException
    {
        initialize();
        fromParent = false;
        synchronized( instances )
        {
            instances.put( this, null );
        }
        // Null or empty means no export, like the default constructor.
        if( outFmt == null || outFmt.length() == 0 )
        {
            this.engineState = new ErrorResponse( this );
            exportFormat = NO_EXPORT;
            return;
        }
        String newOutFmt = outFmt.toLowerCase();
        // Which output format?
        if( newOutFmt.equals( NO_EXPORT ) )
        {
            this.engineState = new ErrorResponse( this );
            exportFormat = NO_EXPORT;
        }
        else if( newOutFmt.startsWith( EXPORT_PDF ) )
        {
            this.engineState = new PdfDocument( this );
            exportFormat = EXPORT_PDF;
        }
        else if( newOutFmt.startsWith( EXPORT_PS ) )
        {
            this.engineState = new FontContext( this );
            exportFormat = EXPORT_PS;
            if( newOutFmt.equals( EXPORT_PS ) )
            {
                ( (FontContext)engineState ).psLevel = 1;
            }
            else if( newOutFmt.equals( EXPORT_PS2 ) )
            {
                ( (FontContext)engineState ).psLevel = 2;
            }
            else if( newOutFmt.equals( EXPORT_PS3 ) )
            {
                // PS level 3 falls back to level 2 when it is not enabled in the configuration.
                if( ReportConfig.isPs3Enabled() )
                {
                    ( (FontContext)engineState ).psLevel = 3;
                }
                else
                {
                    ( (FontContext)engineState ).psLevel = 2;
                }
            }
        }
        else if( newOutFmt.startsWith( EXPORT_RTF ) )
        {
            this.engineState = new FontTable( this );
            exportFormat = EXPORT_RTF;
        }
        else if( newOutFmt.startsWith( EXPORT_HTML ) )
        {
            StringBuffer bsettings = new StringBuffer();
            // Settings after "htm" are taken from outFmt in its original case, not from the
            // lower-cased copy.
            bsettings.append( outFmt.substring( 3 ) );
            String settings = bsettings.toString();
            this.engineState = new HtmlFormatHandler( this, settings );
            exportFormat = "htm" + settings;
        }
        else if( newOutFmt.startsWith( EXPORT_CSV ) )
        {
            // "csv;" selects a semicolon separator; "csv" and "csv," use the default handler. Both
            // store EXPORT_CSV.
            if( newOutFmt.length() > 3 && newOutFmt.charAt( 3 ) == ';' )
            {
                this.engineState = new CsvFormatHandler( this, ';' );
                exportFormat = EXPORT_CSV;
            }
            else
            {
                this.engineState = new CsvFormatHandler( this );
                exportFormat = EXPORT_CSV;
            }
        }
        else if( newOutFmt.startsWith( EXPORT_XLS ) )
        {
            this.engineState = new XlsFormatHandler( this );
            exportFormat = EXPORT_XLS;
        }
        else if( newOutFmt.startsWith( EXPORT_XML ) )
        {
            this.engineState = new XmlFormatHandler( this );
            exportFormat = EXPORT_XML;
        }
        else if( newOutFmt.equals( EXPORT_DATA ) )
        {
            this.engineState = new CsvRenderer( this );
            exportFormat = EXPORT_DATA;
        }
        else if( newOutFmt.equals( EXPORT_TXT ) )
        {
            this.engineState = new TxtFormatHandler( this );
            exportFormat = EXPORT_TXT;
        }
        else if( newOutFmt.equals( EXPORT_SVG ) )
        {
            this.engineState = new SvgPageRenderer( this );
            exportFormat = EXPORT_SVG;
        }
        else if( newOutFmt.equals( EXPORT_PNG ) || newOutFmt.equals( EXPORT_GIF ) || newOutFmt.equals( EXPORT_JPG )
            || newOutFmt.equals( EXPORT_JPEG ) || newOutFmt.equals( EXPORT_BMP ) )
        {
            this.engineState = new ImageRenderer( this, newOutFmt );
            // All image formats store EXPORT_PNG as the format name; the actual format goes to the
            // renderer.
            exportFormat = EXPORT_PNG;
        }
        else
        {
            throw EngineReportExceptionFactory.createReportException( this, "InvalidOutFmt", outFmt );
        }
    }

    private void initialize()
    {
        ReportConfig.init();
        if( msg == null )
        {
            msg = sharedMessages;
        }
        status = new EngineStatus();
    }

    /**
     * Shutdowns the engine.
     */
    public static synchronized void shutdown()
    {
        ReportConfig.shutdown();
    }

    /**
     * Returns the numbers of records read.
     * 
     * @return the records read.
     */
    public int getRecordCount()
    {
        return recordCount;
    }

    /**
     * Sets the reference of the CachedPages Container to this instance.
     * 
     * @param pages the CachedPages object on which this engine should work.
     */
    public void setCachedPages( ByteChunkStore pages )
    {
        if( pages != null )
        {
            cachedPages = pages;
        }
    }

    /**
     * Checks if the engine already has been finished.
     * 
     * @throws ReportException
     */
    private void checkNotFinished() throws ReportException
    {
        if(( engineState == null ) || ( finished ))
        {
            throw EngineReportExceptionFactory.createReportException( this, "EngineIsFinished" );
        }
    }

    /**
     * checks if the engine is ready
     * 
     * @throws ReportException
     */
    void checkReady() throws ReportException
    {
        checkNotFinished();
        if( lastError != null )
        {
            ReportException wrap = EngineReportExceptionFactory.createWrapException( this, lastError );
            BaseUtils.warning( wrap );
            throw wrap;
        }
        if( engineState.reportUrl == null )
        {
            throw EngineReportExceptionFactory.createReportException( this, "NoRptFile" );
        }
    }

    /**
     * Converts Fields (prompts) to PromptDescriptors.
     * 
     * @param r report context
     * @return the PromptDescriptor array
     */
    final static PromptDescriptor[] buildPromptDescriptors( ReportContext2 r )
    {
        ResourceBundle promptText = ReportConfig.getPromptBundle( r.locale );
        ArrayList allPrompts = new ArrayList();
        allPrompts.add( r );
        if( r.subreports != null )
        {
            allPrompts.addAll( r.subreports );
        }
        ArrayList arPrompts = new ArrayList();
        for( int i = 0; i < allPrompts.size(); i++ )
        {
            ReportContext2 s = (ReportContext2)allPrompts.get( i );
            int length = s.getPromptFields().length;
            for( int j = 0; j < length; j++ )
            {
                PromptField field = s.getPromptFields()[j];
                // Subreport link prompts are filled from the main report and are never listed.
                if( !field.isSubreportLink() )
                {
                    PromptDescriptor pD = new PromptDescriptor();
                    // Unused prompts still get a hidden descriptor so positions stay aligned with
                    // the prompt fields.
                    if( !field.isUsed() )
                    {
                        pD.hidden = true;
                    }
                    else
                    {
                        // Prompts of subreport i (i > 0) get the name "#i#name" and the subreport
                        // title, so equal names across subreports stay apart.
                        if( i > 0 )
                        {
                            pD.name = "#" + i + "#" + field.name;
                            try
                            {
                                pD.reportTitle = s.getEngine().getReportTitle();
                            }
                            catch( ReportException e )
                            {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            pD.name = field.name;
                        }
                        if( promptText != null )
                        {
                            pD.setDisplayName( ReportConfig.translate( promptText, field.name ) );
                            pD.promptText = ReportConfig.translate( promptText, field.promptText );
                        }
                        else
                        {
                            pD.setDisplayName( field.name );
                            pD.promptText = field.promptText;
                        }
                        DefaultValue[] values = field.getDefaultValues();
                        // A null default list is treated as empty, so the arrays below always
                        // exist.
                        if( values == null )
                        {
                            values = new DefaultValue[0];
                        }
                        Object[] tmpValues = new Object[values.length];
                        String[] descriptions = new String[values.length];
                        for( int k = 0; k < values.length; k++ )
                        {
                            tmpValues[k] = values[k].getValue();
                            descriptions[k] = values[k].getDescription();
                        }
                        pD.defaultValues = ValueFormatter.toStringArray( tmpValues, field.valueType );
                        pD.descriptions = descriptions;
                        if( field.currentValue != null )
                        {
                            pD.currentValue = ValueFormatter.formatForDisplay( field.currentValue, field.valueType );
                        }
                        if( field.rangeFrom != null && field.getUseRange() )
                        {
                            pD.rangeFrom = ValueFormatter.formatForDisplay( field.rangeFrom, field.valueType );
                        }
                        if( field.rangeTo != null && field.getUseRange() )
                        {
                            pD.rangeTo = ValueFormatter.formatForDisplay( field.rangeTo, field.valueType );
                        }
                        pD.valueType = field.valueType;
                        // The base type drops flag bits above 127. Example: valueType 139 gives
                        // baseType 11.
                        pD.baseType = field.valueType % 128;
                        pD.multipleValues = field.multipleValues;
                        // An even rangeMode marks discrete values, and any rangeMode above 0
                        // allows ranges, so a mode can be both.
                        pD.discrete = field.rangeMode % 2 == 0;
                        pD.ranged = field.rangeMode > 0;
                        pD.inputType = ( field.isPasswordField() ? "password" : "" );
                        pD.editable = field.isEditable();
                        pD.descriptionOnly = field.isDescriptionOnly();
                        if( field.source != null
                            && field.source.getDatasource().getDatabase() instanceof DatabaseInformix )
                        {
                            pD.noTimeRange = true;
                        }
                        if( promptText != null )
                        {
                            pD.promptText = ReportConfig.translate( promptText, pD.promptText );
                            String[] texts = pD.descriptions;
                            for( int k = 0; k < texts.length; k++ )
                            {
                                String desc = texts[k];
                                if( desc != null )
                                {
                                    texts[k] = ReportConfig.translate( promptText, desc );
                                }
                            }
                        }
                        DynamicValueProvider pp = field.getDefaultValueProvider();
                        if( pp instanceof CascadingValueProvider )
                        {
                            pD.setCascadingParent( ( (CascadingValueProvider)pp ).getParent().getName() );
                        }
                    }
                    arPrompts.add( pD );
                }
            }
        }
        PromptDescriptor[] prompts = new PromptDescriptor[arPrompts.size()];
        for( int i = 0; i < arPrompts.size(); i++ )
        {
            prompts[i] = (PromptDescriptor)arPrompts.get( i );
        }
        return prompts;
    }

    /**
     * Retrieves the name of the creator.
     * 
     * @return creator name.
     */
    public static String getCreator()
    {
        return ImageTools.creator;
    }

    /**
     * Sets the name of the creator which will be saved in exported documents.
     * 
     * @param creator Name of the creator. Not null.
     * @throws NullPointerException when <tt>creator</tt> is null
     */
    public static void setCreator( String creator )
    {
        if( creator == null )
        {
            throw new NullPointerException( "The creator specified with setCreator is null." );
        }
        ImageTools.creator = creator;
    }

    /**
     * Sets the locale for the engine.
     * 
     * @param loc A valid locale.
     * @throws ReportException if the locale could not be set.
     */
    public void setLocale( java.util.Locale loc ) throws ReportException
    {
        checkReady();
        if( BaseUtils.isInfo() )
        {
            BaseUtils.info( (Object)( "Set locale: " + loc ) );
        }
        if( loc != null )
        {
            if( BaseUtils.isWarning() )
            {
                String l = LocaleUtils.checkLocale( loc );
                if( l != null )
                {
                    BaseUtils.warning( "setLocale: " + l );
                }
            }
        }
        applyLocale( loc, loc );
    }

    /**
     * Sets the client locale for the engine. The country is taken from the default locale of the report.
     * 
     * @param locale The new locale.
     * @throws ReportException if the locale could not be set.
     */
    public void setClientLocale( java.util.Locale locale ) throws ReportException
    {
        checkReady();
        if( BaseUtils.isInfo() )
        {
            BaseUtils.info( (Object)( "Set client locale: " + locale ) );
        }
        if( locale != null )
        {
            if( BaseUtils.isWarning() )
            {
                String l = LocaleUtils.checkLocale( locale );
                if( l != null )
                {
                    BaseUtils.warning( "setClientLocale: " + l );
                }
            }
        }
        // Language and variant come from the argument, the country from the report's default
        // locale.
        applyLocale( locale, new Locale( locale.getLanguage(), engineState.defaultLocale.getCountry(),
            locale.getVariant() ) );
    }

    private void applyLocale( Locale report, Locale client ) throws ReportException
    {
        try
        {
            engineState.locale = report;
            engineState.clientLocale = client;
            UsageStatistics.recordLanguage( client );
            try
            {
                // If the bundle cannot be loaded, the previous messages stay in use and only a
                // warning is logged.
                msg = (Msg)ResourceBundle.getBundle( "com.inet.report.i18n.Msg", report, BaseUtils.getClassLoader() );
            }
            catch( Throwable t )
            {
                BaseUtils.warning( "Message resources cannot be loaded for locale: " + report );
            }
            // set locale to subreports
            if( engineState.subreports != null )
            {
                for( int i = 0; i < engineState.subreports.size(); i++ )
                {
                    ReportContext2 sub = ( (ReportContext2)engineState.subreports.get( i ) );
                    sub.locale = report;
                    sub.clientLocale = client;
                    sub.getEngine().msg = msg;
                }
            }
        }
        catch( Throwable t )
        {
            BaseUtils.info( (Object)( "Could not set the locale: " + report ) );
            BaseUtils.warning( t );
            throw EngineReportExceptionFactory.createWrapException( this, t );
        }
    }

    /**
     * Returns the currently set Locale for the engine.
     * @return current locale
     * @throws ReportException if an error occurs
     */
    public java.util.Locale getLocale() throws ReportException
    {
        checkReady();
        return engineState.locale;
    }

    /**
     * Sets the language constant for numeral representation of numbers.
     * 
     * @param language the language constant
     * @throws ReportException
     * @see #getNumeralLanguage()
     */
    public void setNumeralLanguage( int language ) throws ReportException
    {
        checkReady();
        engineState.numeralLanguage = language;
    }

    /**
     * Gets the language constant for numeral representation of numbers.
     * 
     * @return the language constant
     * @throws ReportException
     * @see #setNumeralLanguage(int)
     */
    public int getNumeralLanguage() throws ReportException
    {
        checkReady();
        return engineState.numeralLanguage;
    }

    /**
     * Set user Properties to the engine. For a subreport the properties are also set on the parent engine.
     * 
     * @param userProperties the user properties
     */
    public void setUserProperties( Properties userProperties ) throws ReportException
    {
        checkNotFinished();
        // A subreport forwards its properties to the parent and also keeps its own copy; reading
        // them goes to the parent.
        if(( engineState != null ) && ( engineState.reportId != 0 ))
        {
            getParent().setUserProperties( userProperties );
        }
        this.userProperties = userProperties;
    }

    /**
     * Extracts the user Properties from the engine.
     * 
     * @return the user properties
     * @see #setUserProperties(Properties)
     */
    public Properties getUserProperties() throws ReportException
    {
        checkNotFinished();
        if(( engineState != null ) && ( engineState.reportId != 0 ))
        {
            return getParent().getUserProperties();
        }
        return userProperties;
    }

    /**
     * Returns the user data, default: null.
     * 
     * @return Hashtable some user data
     * @see #setUserData(Hashtable)
     */
    public Hashtable getUserData()
    {
        return userData;
    }

    /**
     * Sets user data.
     * 
     * @param userData some user data
     */
    public void setUserData( Hashtable userData )
    {
        this.userData = userData;
    }

    /**
     * Returns the parent engine that associted to this engine.
     * 
     * @return the parent engine
     * @throws ReportException if an error occurs
     */
    public Engine getParent() throws ReportException
    {
        checkReady();
        return engineState.getParentContext() != null ? engineState.getParentContext().getEngine() : null;
    }

    void recordTiming( String name )
    {
        if( timestamps == null )
        {
            timestamps = new ArrayList();
        }
        if( eventLabels == null )
        {
            eventLabels = new StringList();
        }
        timestamps.add( Long.valueOf( System.currentTimeMillis() ) );
        eventLabels.addElement( name );
    }

    /**
     * Forwards the report query to the database. All informations for the query should be set before this method is
     * called.
     * 
     * @throws ReportException if an error occurs.
     */
    public void execute() throws ReportException
    {
        ReportConfig.init();
        // An engine executes only once; a second call fails instead of rendering again.
        if( executing )
        {
            throw EngineReportExceptionFactory.createReportException( this, "EngineExecuting" );
        }
        executing = true;
        try
        {
            recordTiming( "start execute engine" );
            BaseUtils.info( (Object)( ColumnNames.getLicenseInfo() + " - " + ColumnNames.getStatusMessage() ) );
            if( !ColumnNames.isValid( 0 ) )
            {
                ColumnNames.reset( false );
                throw EngineReportExceptionFactory.createReportException( this, ColumnNames.getStatusMessage() );
            }
            if( !ColumnNames.isVersionValid( 0 ) )
            {
                ColumnNames.reset( false );
                throw new ReportException( "License invalid for used Acme Reports version: \""
                    + BaseUtils.getVersion() + "\"", 305 );
            }
            if( ColumnNames.isExpired( (short)0 ) )
            {
                ColumnNames.reset( false );
                throw new ReportException( "This trial license of Acme Reports has expired on \""
                    + ColumnNames.getExpiryDate( false ) + "\". "
                    + "Acme Reports can be licensed at \"http://www.reports.example/store\".", 300 );
            }
            if( ColumnNames.isWrongIp() )
            {
                ColumnNames.reset( false );
                throw new ReportException(
                    "You use a license key for a different IP address. "
                        + "Acme Reports can be licensed at \"http://www.reports.example/store\".", 301 );
            }
            if( !ColumnNames.isProcessorCountValid() )
            {
                ColumnNames.reset( false );
                throw new ReportException( "The number of processors available on this system: "
                    + ColumnNames.getAvailableProcessors() + " is larger than the licensed number of processors: "
                    + ColumnNames.getLicensedProcessors() + ". "
                    + "Acme Reports can be licensed at http://www.reports.example/store.", 304 );
            }
            checkReady();
            checkExportFormat();
            ReportPreparer.prepare( engineState );
            ReportPreparer.applyUserProperties( engineState, userProperties );
            if( engineState.getDatabaseTables().isQueryFileMissing() )
            {
                throw EngineReportExceptionFactory.createReportException( this, "QueryFileNotFound",
                    queryFiles.get( new Integer( engineState.reportId ) ) );
            }
            // A print date set by the caller is kept; otherwise the current time is used.
            if( engineState.getPrintDate() == null )
            {
                engineState.setPrintDate( new Date() );
            }
            // collect usage data
            UsageStatistics.recordRender();
            recordTiming( "finish execute engine" );
            engineState.startRendering();
        }
        catch( Throwable t )
        {
            // The first error is kept; later errors from the cleanup do not replace it.
            if( lastError == null )
            {
                lastError = t;
            }
            try
            {
                engineState.cleanupAfterError();
            }
            catch( Throwable ign )
            {
            }
            // The engine is finished even on failure, so page waiters return and then see
            // lastError.
            finish();
            setErrorMsg( ReportConfig.getErrorMessage( lastError ) );
            errorKey = null;
            throw EngineReportExceptionFactory.createWrapException( this, t );
        }
    }

    /**
     * Gets the data for the rendered page. The method waits until the specified page is available and returns the page
     * data. If the page number is greater than the page count, the method returns null.
     * 
     * @param num Page number, first page is 1.
     * @return page data, null if the page was not rendered.
     * @throws ReportException if an error occurs.
     */
    public synchronized byte[] getPageData( int num ) throws ReportException
    {
        if( num < 1 )
        {
            throw new IllegalArgumentException( "invalid page number: " + num );
        }
        while( !finished && engineState != null
            && ( cachedPages == null || num >= cachedPages.getReadIndex() - 1 || engineState.isRenderingPending() ) )
        {
            waitForPage();
        }
        if( lastError != null )
        {
            ReportException i = EngineReportExceptionFactory.createWrapException( this, lastError );
            BaseUtils.warning( i );
            throw i;
        }
        // The engine has finished here, so any page at or past readIndex was never rendered and
        // the result is null rather than an error.
        if( num >= cachedPages.getReadIndex() )
        {
            return null;
        }
        return cachedPages.getChunk( num );
    }

    /**
     * Used for data access to rendered fonts
     * 
     * @param fontNumber id of font
     * @return byte[] a copy of the rendered data.
     */
    public synchronized byte[] getFontData( int fontNumber )
    {
        if( fontNumber < 1 )
        {
            throw new IllegalArgumentException( "invalid font ID: " + fontNumber );
        }
        if( cachedPages == null || cachedPages.getCount() == 0 )
        {
            return null;
        }
        if( fontNumber > cachedPages.getCount() )
        {
            // A font number past the stored count falls back to the last chunk instead of failing.
            return cachedPages.getChunkCopy( cachedPages.getCount() - 1 );
        }
        return cachedPages.getChunkCopy( fontNumber - 1 );
    }

    /**
     * Returns true if the rendering is finished.
     * 
     * @return true if finished
     */
    public boolean isFinish()
    {
        return finished;
    }

    /**
     * Cleans up the engine.
     */
    void finish()
    {
        if( engineState == null )
        {
            return;
        }
        long duration = ReportConfig.logTimings( timestamps, eventLabels );
        URL file = engineState.reportUrl;
        if( file != null )
        {
            BaseUtils.status( (Object)( "Rendered report " + file.getFile() + " in " + duration + "ms." ) );
        }

        // free up some memory
        engineState = null;
        finished = true;

        // wake up on wait methods
        // to notify engine is finished or stoped
        synchronized( lock )
        {
            lock.notifyAll();
        }
        synchronized( this )
        {
            notifyAll();
        }
        // Runs without holding lock, and after finished is set.
        fireFinishEvent( file, duration );
    }

    private void waitForPage() throws ReportException
    {
        // Waiting is only allowed after execute(); otherwise nothing would ever notify.
        if( executing == false )
        {
            throw EngineReportExceptionFactory.createReportException( "EngineNotExecuted", new Object[0], getMsg() );
        }
        try
        {
            // Waits on this engine's monitor with a timeout; callers loop and test the state again
            // after each wake-up.
            wait( CacheConfig.getEngineCacheTimeout() );
        }
        catch( InterruptedException e )
        {
            throw EngineReportExceptionFactory.createReportExceptionCause( this, "wait interrupted", e );
        }
    }

    /**
     * Returns the number of rendered pages in the engine instance.
     * 
     * @return the number of pages
     * @throws ReportException if an error occurs
     * @see #getDocumentPageCount
     */
    public synchronized int getPageCount() throws ReportException
    {
        while( !finished && engineState != null )
        {
            waitForPage();
        }
        if( lastError != null )
        {
            ReportException i = EngineReportExceptionFactory.createWrapException( this, lastError );
            BaseUtils.warning( i );
            throw i;
        }
        if( cachedPages == null )
        {
            return 0;
        }
        // Chunk indices start at 1, so readIndex - 1 is the number of stored pages.
        return cachedPages.getReadIndex() - 1;
    }

    /**
     * Returns the number of rendered pages in the document.
     * 
     * @return the number of pages
     * @throws ReportException if an error occurs
     * @see #getPageCount
     */
    public synchronized int getDocumentPageCount() throws ReportException
    {
        while( !finished && engineState != null )
        {
            waitForPage();
        }
        if( lastError != null )
        {
            ReportException i = EngineReportExceptionFactory.createWrapException( this, lastError );
            BaseUtils.warning( i );
            throw i;
        }
        return documentPageCount;
    }

    /**
     * Sets the catalog name for the database connection.
     * 
     * @param catalog name of the catalog
     * @throws ReportException if an error occurs
     */
    public void setCatalog( String catalog ) throws ReportException
    {
        checkReady();
        try
        {
            // An empty catalog is stored as null. The same value is applied to the first
            // datasource of every subreport.
            if(( catalog != null ) && ( catalog.length() == 0 ))
            {
                catalog = null;
            }
            engineState.getDatabaseTables().getDatasource( 0 ).setCatalog( catalog );
            // set catalog for subreports
            if( engineState.subreports != null )
            {
                for( int i = 0; i < engineState.subreports.size(); i++ )
                {
                    ( (ReportContext2)engineState.subreports.get( i ) ).getDatabaseTables().getDatasource( 0 )
                        .setCatalog( catalog );
                }
            }
        }
        catch( Throwable t )
        {
            throw EngineReportExceptionFactory.createWrapException( this, t );
        }
    }

    /**
     * Sets the schema name for the database connection.
     * 
     * @param schema name of the schema
     * @throws ReportException if an error occurs
     */
    public void setSchema( String schema ) throws ReportException
    {
        checkReady();
        try
        {
            // An empty schema is stored as null, the same as for the catalog.
            if(( schema != null ) && ( schema.length() == 0 ))
            {
                schema = null;
            }
            engineState.getDatabaseTables().getDatasource( 0 ).setSchema( schema );
            // set schema for subreports
            if( engineState.subreports != null )
            {
                for( int i = 0; i < engineState.subreports.size(); i++ )
                {
                    ( (ReportContext2)engineState.subreports.get( i ) ).getDatabaseTables().getDatasource( 0 )
                        .setSchema( schema );
                }
            }
        }
        catch( Throwable t )
        {
            throw EngineReportExceptionFactory.createWrapException( this, t );
        }
    }

    /**
     * Sets the path to the location of the setting file.
     * 
     * @param protocol name of the protocol
     * @param host name of the host
     * @param filename name of the settings file
     * @exception IOException if the <code>filename</code> is <code>null</code>.
     */
    public static void setPath( String protocol, String host, String filename ) throws IOException
    {
        if( filename != null )
        {
            setPath( new URL( protocol, host, filename + "crystalclear.properties" ) );
        }
        else
        {
            throw new IOException( "File crystalclear.properties not found, Path = null" );
        }
    }

    /**
     * Sets the path to the location of the settings file.
     * 
     * @param path URL to the directory that contains the settings file
     * @throws IOException if an error occurs.
     */
    public static void setPath( URL path ) throws IOException
    {
        ReportConfig.loadConfiguration( path.toString() );
        // Reset ColumnNames
        ColumnNames.reset( false );
    }

    /**
     * Sets the data reported in the report.
     * 
     * @param columnNames A String array with the column names.
     * @param data a two-dimensional Object matrix (rows and columns).
     * @param metaInfo DataMode Information
     * @throws ReportException if an error occurs.
     */
    public void setData( String[] columnNames, Object[][] data, boolean metaInfo ) throws ReportException
    {
        checkReady();
        BaseUtils.info( (Object)( "[Engine.setData] with array and long column name for id: " + engineState.reportId ) );
        if( columnNames == null )
        {
            // Tricky: Use Fieldnames instead, when only "data" is given.
            setDataFromFieldNames();
        }
        else
        {
            for( int i = 0; i < columnNames.length; i++ )
            {
                String name = columnNames[i];
                // A name without a dot takes the full name of the first database field ending in
                // "." + name. Example: "ID" may become "Orders.ID".
                if( name.indexOf( "." ) < 0 )
                {
                    String smallName = "." + name;
                    for( int j = 0; j < engineState.getDatabaseFields().size(); j++ )
                    {
                        String dbName = engineState.getDatabaseFields().get( j ).name;
                        if( dbName.endsWith( smallName ) )
                        {
                            columnNames[i] = dbName;
                            break;
                        }
                    }
                }
            }
            setData( columnNames, data );
        }
    }

    /**
     * Sets the data reported in the Report
     * 
     * @param columnNames A Vector with the column names
     * @param data A Vector with the data, which are Vectors or arrays themselves
     * @param metaInfo DataMode Information
     * @throws ReportException if an error occurs
     */
    public void setData( Vector columnNames, Vector data, boolean metaInfo ) throws ReportException
    {
        checkReady();
        BaseUtils.info( (Object)( "[Engine.setData] with Vector for id: " + engineState.reportId ) );
        if( columnNames == null )
        {
            // Tricky: Use Fieldnames instead, when only "data" is given.
            setDataFromFieldNames();
        }
        else
        {
            if( data == null )
            {
                BaseUtils.warning( "[Engine.setData] Vector 'data' is null." );
                data = new Vector();
            }
            try
            {
                String[] names = new String[columnNames.size()];
                for( int i = 0; i < names.length; i++ )
                {
                    names[i] = String.valueOf( columnNames.elementAt( i ) );
                }
                Object[][] rows = new Object[data.size()][];
                for( int i = 0; i < rows.length; i++ )
                {
                    Object rO = data.elementAt( i );
                    if( rO instanceof Vector )
                    {
                        rows[i] = ( (Vector)rO ).toArray();
                    }
                    else if( rO instanceof ObjectList )
                    {
                        rows[i] = ( (ObjectList)rO ).toArray();
                    }
                    else if( rO instanceof Object[] )
                    {
                        rows[i] = (Object[])rO;
                    }
                }
                setData( names, rows, metaInfo );
            }
            catch( RuntimeException ex )
            {
                BaseUtils.warning( ex );
                throw ex;
            }
        }
    }

    /**
     * Sets the data reported in the report.
     * 
     * @param columnNames A String array with the column names.
     * @param data a two-dimensional Object matrix (rows and columns).
     * @throws ReportException if an error occurs.
     */
    public void setData( String[] columnNames, Object[][] data ) throws ReportException
    {
        checkReady();
        BaseUtils.info( (Object)( "[Engine.setData] with array for id: " + engineState.reportId ) );
        if( columnNames == null )
        {
            // Tricky: Use Fieldnames instead, when only "data" is given.
            setDataFromFieldNames();
        }
        else
        {
            engineState.filterDataMultipleTimes = true;
            engineState.setDataFields( new FieldList() );
            for( int i = 0; i < columnNames.length; i++ )
            {
                String colName = columnNames[i];
                // Lookup order: field name, then alias, then SQL field name ignoring case.
                // Otherwise a new field with that name is created.
                int f = engineState.getDatabaseFields().indexOf( colName );
                if( f >= 0 )
                {
                    engineState.getDataFields().add( engineState.getDatabaseFields().get( f ) );
                    continue;
                }
                // try by alias?
                f = engineState.getDatabaseFields().indexOfAlias( colName );
                if( f >= 0 )
                {
                    engineState.getDataFields().add( engineState.getDatabaseFields().get( f ) );
                    continue;
                }
                // try by name of sql fields
                boolean found = false;
                if( engineState.sqlFields != null )
                {
                    for( int j = 0; j < engineState.sqlFields.length; j++ )
                    {
                        if( colName.equalsIgnoreCase( engineState.sqlFields[j].getName() ) )
                        {
                            engineState.getDataFields().add( engineState.sqlFields[j] );
                            found = true;
                            break;
                        }
                    }
                }
                if( !found )
                {
                    DatabaseField ff = new DatabaseField( engineState );
                    ff.name = colName;
                    ff.shortName = colName;
                    engineState.getDataFields().add( ff );
                }
            }
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( (Object)( "[Engine.setData] number of Fields: " + columnNames.length ) );
            }
            if( data != null )
            {
                if( BaseUtils.isDebug() )
                {
                    int lenX = data.length;
                    int lenY = 0;
                    if( lenX > 0 && data[0] != null )
                    {
                        lenY = data[0].length;
                    }
                    BaseUtils.debug( (Object)( "[Engine.setData] data array with " + lenY + " columns and " + lenX
                        + " rows." ) );
                }
                // Only the outer array is cloned, so rows added or removed later by the caller do
                // not affect the report.
                engineState.rowSource = new ArrayRowSource( data.clone(), engineState, true );
            }
            else
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( (Object)"[Engine.setData] array 'data' is null" );
                }
                // Null data gives an empty row source instead of no row source.
                engineState.rowSource = new ArrayRowSource( new Object[0][], engineState, true );
            }
            engineState.setRowSource( engineState.rowSource );
            if( ReportConfig.isDataCheckEnabled() )
            {
                DatabaseCore.checkData( engineState );
            }
        }
    }

    private void setDataFromFieldNames() throws ReportException
    {
        BaseUtils.warning( "[Engine.setData] ReportID: " + engineState.reportId
            + ". Array of columns is null." );
        // With no column names, every database field and then every SQL field is used, in that
        // order, with no data.
        int sqlCount = engineState.sqlFields == null ? 0 : engineState.sqlFields.length;
        String[] header = new String[engineState.getDatabaseFields().size() + sqlCount];
        int j = 0;
        for( int i = 0; i < engineState.getDatabaseFields().size(); i++, j++ )
        {
            header[j] = engineState.getDatabaseFields().get( i ).getName();
        }
        for( int i = 0; i < sqlCount; i++, j++ )
        {
            header[j] = engineState.sqlFields[i].getName();
        }
        setData( header, (Object[][])null );
    }

    /**
     * Sets the database connection.
     * 
     * @param c the new database connection.
     * @throws ReportException if an error occurs.
     */
    public void setConnection( Connection c ) throws ReportException
    {
        checkNotFinished();
        attachConnection( c, engineState.getDatabaseTables().getDatasource( 0 ) );
    }

    /** Flag whether the connection is closed when the engine finishes. */
    boolean connectionCloseOnFinishing = true;

    public static int LOG_STATUS;

    /**
     * Set in the static initializer, from 0 for status up to 4 for debug.
     */
    public static int LOG_ERROR;

    public static int LOG_WARN;

    public static int LOG_INFO;

    public static int LOG_DEBUG;

    int counter;

    int total;

    /** Collects the default SQL statements while {@link #collectingSql} is set. */
    StringList defaultSqlStatements;

    /**
     * Sets the flag whether the connection is closed when the engine finishes.
     * 
     * @param v flag to set
     */
    public void setConnectionCloseOnFinishing( boolean v )
    {
        connectionCloseOnFinishing = v;
    }

    void attachConnection( Connection c, Datasource d ) throws ReportException
    {
        BaseUtils.info( (Object)( "set connection " + c ) );
        checkReady();
        if( c != null )
        {
            try
            {
                // check meta data
                Database.checkMetaData( c.getMetaData(), false, true );
            }
            catch( SQLException sqlex )
            {
                throw EngineReportExceptionFactory.createWrapException( this, sqlex );
            }
            d.setConnection( c );
        }
        // Whether or not a connection was given, the catalog is cleared and auto connect is turned
        // off.
        d.setCatalog( null );
        d.setAutoConnect( false );
    }

    /**
     * Stops the rendering of the report after the Render Engine created the specified number of pages.
     * 
     * @param pageLimit maximum number of pages created by the render engine. 0 to stop nothing
     */
    public void stopAfterPage( int pageLimit )
    {
        if( engineState != null )
        {
            // Negative limits are treated as 0, meaning no limit.
            if( pageLimit <= 0 )
            {
                pageLimit = 0;
            }
            engineState.pageLimit = pageLimit;
        }
    }

    /**
     * Stops creating the report. This causes the filling and render engine to stop and the engine's
     * {@link #getPageCount()} and {@link #getPageData(int)} methods to become nonblocking.
     */
    public void stop()
    {
        stop( "API call Engine.stop()" );
    }

    /**
     * Stops creating the report.
     * 
     * @param reason the reason for stopping
     * @see #stop()
     */
    public void stop( String reason )
    {
        try
        {
            // Fields are copied to locals because finish() can set engineState to null from
            // another thread.
            ReportContext2 context = this.engineState;
            ByteChunkStore cache = this.cachedPages;

            if( context != null )
            {
                // A stop exception is recorded only if no page was produced yet, so a stop after
                // the first page is not reported as an error.
                if(( cache == null || cache.getReadIndex() <= 1 ) && context.stopException == null )
                {
                    context.stopException = EngineReportExceptionFactory.createReportException( this, "stopped",
                        reason );
                }
                context.stopRendering();
            }

            // finish cache
            if( cache != null )
            {
                cache.flush();
            }

            if( context != null )
            {
                if( BaseUtils.isDebug() )
                {
                    if( reason == null || reason.trim().length() == 0 )
                    {
                        BaseUtils.debug( (Object)new Throwable( "stop engine " + this ) );
                    }
                    else
                    {
                        BaseUtils.debug( (Object)( "stop engine " + this + " because: " + reason ) );
                    }
                }
                // stop the reading
                context.pageLimit = -1;

                // cancel query if supported.
                cancelStatement( context );

                @SuppressWarnings( "unchecked" )
                ArrayList<ReportContext2> subContexts = context.subreports;
                if( subContexts != null )
                {
                    for( int i = 0; i < subContexts.size(); i++ )
                    {
                        ReportContext2 subContext = subContexts.get( i );
                        subContext.pageLimit = -1;
                        cancelStatement( subContext );
                    }
                }
            }
        }
        catch( Throwable t )
        {
            // prevent stop radically
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( (Object)t );
            }
        }
    }

    /**
     * Stops all Engines that were created so far in the current Classloader. This can be useful in application servers
     * like RedHat JBoss.
     */
    public static void stopAll()
    {
        Object[] engines;
        synchronized( instances )
        {
            engines = instances.keySet().toArray();
        }
        for( Object eng : engines )
        {
            if( eng != null )
            {
                ( (Engine)eng ).stop( "API call Engine.stopAll()" );
            }
        }
    }

    /**
     * Cancel the query statement of the report context.
     * 
     * @param context
     */
    private void cancelStatement( ReportContext2 context )
    {
        Statement statement = context.statement;
        if( statement != null )
        {
            try
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( (Object)( "cancel " + statement.toString() ) );
                }
                statement.cancel();
                statement.close();
            }
            catch( Throwable t )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( (Object)t );
                }
            }
        }
    }

    /**
     * Sets a ResultSet as data.
     * 
     * @param resultSet A valid ResultSet.
     * @throws NullPointerException when the ResultSet is null.
     * @throws SQLException when the column information could not be read
     * @throws ReportException for common errors
     */
    public void setData( ResultSet resultSet ) throws NullPointerException, SQLException, ReportException
    {
        checkReady();
        BaseUtils.info( (Object)( "[Engine.setData] with ResultSet for report id: " + engineState.reportId ) );
        if( resultSet == null )
        {
            BaseUtils.warning( "[Engine.setData] The ResultSet that was specified with setData is null." );
            setDataFromFieldNames();
        }
        else
        {

            // get or create Datasource
            Database database = engineState.getDatabaseTables().getDatasource( 0 ).getOrCreateDatabase( false );
            // Check if the datasource is enabled to read all data
            engineState.filterDataMultipleTimes = ( engineState.reportId != 0
                && !database.getReportDataPerInstance() );
            if( engineState.filterDataMultipleTimes )
            {
                engineState.getDatabaseTables().setChained( true );
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( (Object)
                        "We will filter the result-set multiple times.  Please note that this may be inefficient; please consider overriding the database callback getReportDataPerInstance() to return true" );
                }
            }
            // read resultset
            database.readResultSet( resultSet, engineState );
        }
    }

    /**
     * Sets a ResultSet as data.
     * 
     * @param rs A valid ResultSet
     * @param metaInfo not used
     * @throws SQLException when the column information could not be read
     * @throws NullPointerException when the ResultSet is null.
     * @throws ReportException for common errors
     * @deprecated use {@link #setData(ResultSet)} instead
     */
    public void setData( ResultSet rs, boolean metaInfo )
        throws SQLException, NullPointerException, ReportException
    {
        setData( rs );
    }

    /**
     * Defines a stream target for log information.
     * 
     * @param out The stream to which to send log information.
     */
    public static void setLogStream( PrintStream out )
    {
        BaseUtils.setLogStream( out );
        if( ReportConfig.getBoolean( "log.driver", false ) )
        {
            DriverManager.setLogStream( out );
        }
        BaseUtils.setLogStream( out );
        try
        {
            ViewerUtils.setLogStream( out );
        }
        catch( NoClassDefFoundError er )
        {
            BaseUtils.debug( ReportExceptions.create( "MissingViewer", er ) );
        }
    }

    /**
     * Sets the log level. The higher the number the more information is written.
     * 
     * @param level new loglevel
     */
    public static void setLogLevel( int level )
    {
        BaseUtils.setLogLevel( level );
    }

    /**
     * Returns the streams to which log information is sent.
     * 
     * @return the PrintStream to which log information is written
     */
    public static PrintStream getLogStream()
    {
        return BaseUtils.getLogStream();
    }

    /**
     * Gets the Log level.
     */
    public static int getLogLevel()
    {
        return BaseUtils.getLogLevel();
    }

    /**
     * sets the GF field.
     * 
     * @param formula
     * @throws ReportException if an error occurs
     */
    public void setGF( String formula ) throws ReportException
    {
        checkReady();
        BaseUtils.info( (Object)( "Set GF: " + formula ) );
        if( engineState.groupSelection != null )
        {
            engineState.groupSelection.resetReferences();
        }
        engineState.groupSelection = new FormulaField( engineState );
        engineState.groupSelection.formulaType = 2;
        engineState.groupSelection.setFormula( formula );
        if( engineState.groupSelection != null )
        {
            engineState.groupSelection.setReferences();
        }
    }

    /**
     * Returns the formula of the GF field
     * 
     * @return the formula of the GF field.
     * @throws ReportException
     */
    public String getGF() throws ReportException
    {
        checkReady();
        if( engineState.groupSelection == null )
        {
            return null;
        }
        return engineState.groupSelection.getFormula();
    }

    /**
     * Returns the GF field instance
     * 
     * @return the FormulaField (GF)
     * @throws ReportException
     */
    public FormulaField getGFField() throws ReportException
    {
        checkReady();
        return engineState.groupSelection;
    }

    /**
     * sets the SF field.
     * 
     * @param formula
     * @throws ReportException if an error occurs
     */
    public void setSF( String formula ) throws ReportException
    {
        checkReady();
        BaseUtils.info( (Object)( "Set SF: " + formula ) );
        if( engineState.recordSelection != null )
        {
            engineState.recordSelection.resetReferences();
        }
        engineState.recordSelection = new FormulaField( engineState );
        engineState.recordSelection.formulaType = 1;
        engineState.recordSelection.setFormula( formula );
        engineState.recordSelection.name = "Record_Selection";
    }

    /**
     * Returns the formula of the SF field
     * 
     * @return the formula of the SF field
     * @throws ReportException
     */
    public String getSF() throws ReportException
    {
        checkReady();
        if( engineState.recordSelection == null )
        {
            return null;
        }
        return engineState.recordSelection.getFormula();
    }

    /**
     * Returns the SF field instance
     * 
     * @return the FormulaField (SF)
     * @throws ReportException
     */
    public FormulaField getSFField() throws ReportException
    {
        checkReady();
        return engineState.recordSelection;
    }

    /**
     * Sets the prompt value. The index counts the prompts of the main report first, then those of the subreports.
     * 
     * @param promptValue A String representing the values.
     * @param promptIndex the prompt index begin from 0 ... prompt count
     * @throws ReportException
     */
    public void setPrompt( String promptValue, int promptIndex ) throws ReportException
    {
        checkReady();
        BaseUtils.info( (Object)( "Set Prompt[" + promptIndex + "]: " + promptValue ) );
        if( promptIndex < 0 )
        {
            BaseUtils.info( (Object)"Prompt Index out of range" );
            return;
        }
        // The index runs over the main report's prompts first, then each subreport in order.
        // Example: with 2 main prompts and 3 in subreport 0, index 3 selects subreport 0, prompt
        // 1.
        ReportContext2 rofrs = engineState;
        int i = 0;
        while( promptIndex >= rofrs.getPromptFields().length && ( engineState.subreports != null ) )
        {
            promptIndex -= rofrs.getPromptFields().length;
            rofrs = null;
            if( engineState.subreports.size() > ( i++ ) )
            {
                rofrs = (ReportContext2)engineState.subreports.get( i - 1 );
            }
            else
            {
                break;
            }
        }
        // An index beyond all prompts is logged and ignored rather than thrown.
        if(( rofrs == null ) || !( promptIndex < rofrs.getPromptFields().length ))
        {
            BaseUtils.info( (Object)"Prompt Index out of range" );
            return;
        }
        PromptField p = rofrs.getPromptFields()[promptIndex];
        if( p == null )
        {
            throw new InternalError( "No PromptField for " + promptValue + " at r.prompts[" + promptIndex
                + "]" );
        }
        setPromptValue( p, promptValue );
    }

    /**
     * Sets the prompt value by the prompt name.
     * 
     * @param promptName the prompt Name
     * @param str A String representing the values.
     * @throws ReportException
     */
    public void setPrompt( String promptName, String str ) throws ReportException
    {
        checkReady();
        ReportContext2 rofrs = engineState;
        if( promptName == null )
        {
            return;
        }
        BaseUtils.info( (Object)( "Set Prompt[" + promptName + "]: " + str ) );
        PromptField p = rofrs.getPromptField( promptName );
        if( p != null )
        {
            setPromptValue( p, str );
        }
        else
        {
            BaseUtils.warning( "prompt could not be found!" );
        }
    }

    void setPromptValue( PromptField p, String str ) throws ReportException
    {
        if( str == null )
        {
            str = "";
        }
        String trimmed = str.trim();
        // Strips one pair of matching double or single quotes around the trimmed value. Example:
        // "'abc'" becomes "abc". A single quote character alone stays unchanged.
        if( trimmed.length() > 1 && ( ( trimmed.charAt( 0 ) == '"' && trimmed.charAt( trimmed.length() - 1 ) == '"' )
            || ( trimmed.charAt( 0 ) == '\'' && trimmed.charAt( trimmed.length() - 1 ) == '\'' ) ) )
        {
            str = trimmed.substring( 1, trimmed.length() - 1 );
        }
        try
        {
            int valueType = p.valueType;
            Object value = null;
            boolean isFormula = false;
            // formula identifier
            if( str.toUpperCase().startsWith( "FORMULA:" ) )
            {
                isFormula = true;
                str = str.substring( 8 );
            }
            // Only single-valued prompts of type 11 without the formula prefix keep the raw
            // string; all other types go through the formula parser.
            boolean isPlainText = valueType == 11 && !p.multipleValues && !isFormula;
            if( valueType == 14 )
            {
                // Type 14 values are decoded as binary rather than parsed.
                value = BinaryCodec.decode( str );
            }
            else if( isPlainText )
            {
                value = str;
            }
            else
            {
                value = engineState.formulaParser.parseValue( str, false, null, null );
            }
            p.currentValue = value;
            if( p.getValue() != null ) // prevent error
            {
                if( p.multipleValues ) // is multivalue
                {
                    // A single value given for a multi-value prompt is wrapped into a one-element
                    // array, so the loop below always sees Object[].
                    if( !( p.getValue() instanceof Object[] ) )
                    {
                        Object[] a = { p.getValue() };
                        p.currentValue = a;
                    }
                    for( int i = 0; i < ( (Object[])p.getValue() ).length; i++ )
                    {
                        Object entry = ( (Object[])p.getValue() )[i];
                        // convert old DateTime entries (SQLDate)
                        if( valueType == 15 && entry instanceof java.sql.Date )
                        {
                            entry = new Timestamp( ( (java.sql.Date)entry ).getTime() );
                            ( (Object[])p.getValue() )[i] = entry;
                        }
                        if( valueType == 11 ) // number as string
                        {
                            entry = String.valueOf( entry );
                        }
                        checkPromptType( entry, valueType, p.name, p.getTypeName() );
                    }
                }
                else
                {
                    // convert old DateTime entries (SQLDate)
                    if( valueType == 15 && p.getValue() instanceof java.sql.Date )
                    {
                        p.currentValue = new Timestamp( ( (java.sql.Date)p.getValue() ).getTime() );
                    }
                    if( valueType == 11 ) // number as string
                    {
                        p.currentValue = String.valueOf( p.getValue() );
                    }
                    checkPromptType( p.getValue(), valueType, p.name, p.getTypeName() );
                }
            }
            // valueSet becomes true only after every entry passed the type check. On any failure
            // the value is cleared in the catch below.
            p.valueSet = true;
        }
        catch( Throwable t )
        {
            if( p != null )
            {
                p.currentValue = null;
                p.valueSet = false;
            }
            throw EngineReportExceptionFactory.createWrapException( this, t );
        }
    }

    void checkPromptType( Object val, int valueType, String promptName, String promptTypeName )
        throws ReportException
    {
        // A null value passes every type.
        if( val == null )
        {
            return;
        }
        // Only the base type is checked. The value modulo 128 strips the higher flag bits; for
        // example 139 becomes 11.
        valueType = valueType % 128;
        switch( valueType )
        {
            case 6:
            case 7:
                if( val instanceof Number )
                {
                    return;
                }
                else if( val instanceof FormulaRange )
                {
                    if(( ( ( ( (FormulaRange)val ).getFrom() instanceof Number ) || ( (FormulaRange)val ).getFrom() == null )
                        && ( ( (FormulaRange)val ).getTo() instanceof Number ) || ( (FormulaRange)val ).getTo() == null )
                        || ( ( (FormulaRange)val ).getFrom() instanceof String )
                        || ( ( (FormulaRange)val ).getTo() instanceof String )
                        || ( ( (FormulaRange)val ).getFrom() == null )
                        || ( ( (FormulaRange)val ).getTo() == null ) )
                    {
                        return;
                    }
                }
                else if( val instanceof Object[] )
                {
                    // Arrays are checked element by element using the same base type.
                    for( int i = 0; i < ( (Object[])val ).length; i++ )
                    {
                        checkPromptType( ( (Object[])val )[i], valueType, promptName, promptTypeName );
                    }
                    return;
                }
                break;
            case 11:
                if( val instanceof String )
                {
                    return;
                }
                else if( val instanceof FormulaRange )
                {
                    if(( ( ( ( (FormulaRange)val ).getFrom() instanceof String ) || ( (FormulaRange)val ).getFrom() == null )
                        && ( ( (FormulaRange)val ).getTo() instanceof String ) || ( (FormulaRange)val ).getTo() == null ))
                    {
                        return;
                    }
                }
                else if( val instanceof Object[] )
                {
                    for( int i = 0; i < ( (Object[])val ).length; i++ )
                    {
                        checkPromptType( ( (Object[])val )[i], valueType, promptName, promptTypeName );
                    }
                    return;
                }
                break;
            case 15:
                if( val instanceof java.util.Date )
                {
                    return;
                }
                else if( val instanceof FormulaRange )
                {
                    if(( ( ( ( (FormulaRange)val ).getFrom() instanceof java.util.Date ) || ( (FormulaRange)val ).getFrom() == null )
                        && ( ( (FormulaRange)val ).getTo() instanceof java.util.Date ) || ( (FormulaRange)val ).getTo() == null ))
                    {
                        return;
                    }
                }
                else if( val instanceof Object[] )
                {
                    for( int i = 0; i < ( (Object[])val ).length; i++ )
                    {
                        checkPromptType( ( (Object[])val )[i], valueType, promptName, promptTypeName );
                    }
                    return;
                }
                break;
            case 10:
                if( val instanceof java.util.Date )
                {
                    return;
                }
                else if( val instanceof FormulaRange )
                {
                    if(( ( ( ( (FormulaRange)val ).getFrom() instanceof java.util.Date ) || ( (FormulaRange)val ).getFrom() == null )
                        && ( ( (FormulaRange)val ).getTo() instanceof java.util.Date ) || ( (FormulaRange)val ).getTo() == null ))
                    {
                        return;
                    }
                }
                else if( val instanceof Object[] )
                {
                    for( int i = 0; i < ( (Object[])val ).length; i++ )
                    {
                        checkPromptType( ( (Object[])val )[i], valueType, promptName, promptTypeName );
                    }
                    return;
                }
                break;
            case 9:
                if( val instanceof java.util.Date )
                {
                    return;
                }
                else if( val instanceof FormulaRange )
                {
                    if(( ( ( ( (FormulaRange)val ).getFrom() instanceof java.util.Date ) || ( (FormulaRange)val ).getFrom() == null )
                        && ( ( (FormulaRange)val ).getTo() instanceof java.util.Date ) || ( (FormulaRange)val ).getTo() == null ))
                    {
                        return;
                    }
                }
                else if( val instanceof Object[] )
                {
                    for( int i = 0; i < ( (Object[])val ).length; i++ )
                    {
                        checkPromptType( ( (Object[])val )[i], valueType, promptName, promptTypeName );
                    }
                    return;
                }
                break;
            case 8:
                if( val instanceof java.lang.Boolean )
                {
                    return;
                }
                else if( val instanceof FormulaRange )
                {
                    if(( ( ( ( (FormulaRange)val ).getFrom() instanceof java.lang.Boolean ) || ( (FormulaRange)val ).getFrom() == null )
                        && ( ( (FormulaRange)val ).getTo() instanceof java.lang.Boolean ) || ( (FormulaRange)val ).getTo() == null ))
                    {
                        return;
                    }
                }
                else if( val instanceof Object[] )
                {
                    for( int i = 0; i < ( (Object[])val ).length; i++ )
                    {
                        checkPromptType( ( (Object[])val )[i], valueType, promptName, promptTypeName );
                    }
                    return;
                }
                break;
            case 14:
                if( val instanceof byte[] )
                {
                    return;
                }
                break;
            default:
                break;
        }
        // Reached only when no case accepted the value. val is non-null here because null returned
        // earlier.
        throw EngineReportExceptionFactory.createReportException( this, "The prompt \"" + promptName + "\" (value: "
            + String.valueOf( val ) + ", class: " + val.getClass().getName() + ") does not have the type "
            + promptTypeName );
    }

    /**
     * Sets the values of the prompts of the main report in their order.
     * 
     * @param prompts
     * @throws ReportException if an error occurs
     */
    public void setPrompts( Vector prompts ) throws ReportException
    {
        checkReady();
        BaseUtils.info( (Object)( "Set Prompts: " + prompts ) );
        if( engineState.getPromptFields() == null )
        {
            engineState.setPromptFields( new PromptField[0] );
        }
        for( int i = 0; i < engineState.getPromptFields().length; i++ )
        {
            if( prompts.size() > i )
            {
                setPromptValue( engineState.getPromptFields()[i], (String)prompts.elementAt( i ) );
            }
        }
    }

    /**
     * Gets the active prompt value associated with the report.
     * 
     * @param promptNumber
     * @return Object
     * @throws ReportException if an error occurs
     */
    public Object getPrompt( int promptNumber ) throws ReportException
    {
        checkReady();
        if(( engineState.getPromptFields() == null ) || ( engineState.getPromptFields().length <= promptNumber )
            || ( promptNumber < 0 ))
        {
            throw new IndexOutOfBoundsException();
        }
        return engineState.getPromptFields()[promptNumber].getValue();
    }

    /**
     * Gets the (validated) prompts.
     * 
     * @return the values of the prompts
     * @throws ReportException if an error occurs
     */
    public Vector getPrompts() throws ReportException
    {
        checkReady();
        if( engineState.getPromptFields() == null )
        {
            return new Vector();
        }
        Vector vr = new Vector();
        for( int i = 0; i < engineState.getPromptFields().length; i++ )
        {
            vr.addElement( engineState.getPromptFields()[i].getValue() );
        }
        return vr;
    }

    /**
     * Sets the a db stored procedure parameter
     * 
     * @param sprocName the stored procedure parameter value
     * @param sprocNumber the stored procedure parameter index
     * @throws ReportException if an error occurs
     */
    public void setSproc( String sprocName, int sprocNumber ) throws ReportException
    {
        checkReady();
        try
        {
            BaseUtils.info( (Object)( "Set Sproc " + sprocNumber + ':' + sprocName ) );
            if( sprocNumber < 0 )
            {
                BaseUtils.info( (Object)"Sproc Index out of range" );
                return;
            }
            if( engineState.getDatabaseTables().getSprocValues() == null )
            {
                engineState.getDatabaseTables().setSprocValues( new StringList() );
            }
            if( engineState.getDatabaseTables().getSprocValues().size() <= sprocNumber )
            {
                // The sproc list grows so that the given index exists; gaps stay null.
                engineState.getDatabaseTables().getSprocValues().setSize( sprocNumber + 1 );
            }
            engineState.getDatabaseTables().getSprocValues().setElementAt( sprocName, sprocNumber );
            ReportContext2 rofrs = engineState;
            // Only prompts with a parameter name count toward the sproc index, main report first
            // and then subreports in order.
            int paramNo = 0; // count index
            for( int i = 0; i < rofrs.getPromptFields().length; i++ ) // search in root
            {
                if( rofrs.getPromptFields()[i].parameterName != null )
                {
                    if( paramNo == sprocNumber )
                    {
                        setPromptValue( rofrs.getPromptFields()[i], sprocName );
                        return;
                    }
                    paramNo++;
                }
            }
            // search in subreports
            for( int s = 0; ( engineState.subreports != null && s < engineState.subreports.size() ); s++ )
            {
                ReportContext2 r = (ReportContext2)engineState.subreports.get( s );
                for( int i = 0; i < r.getPromptFields().length; i++ )
                {
                    if( r.getPromptFields()[i].parameterName != null )
                    {
                        if( paramNo == sprocNumber )
                        {
                            setPromptValue( r.getPromptFields()[i], sprocName );
                            return;
                        }
                        paramNo++;
                    }
                }
            }
            BaseUtils.info( (Object)"Sproc Index out of range" );
        }
        catch( Throwable t )
        {
            throw EngineReportExceptionFactory.createWrapException( this, t );
        }
    }

    /**
     * Set a vector of db stored procedure parameters.
     * 
     * @param sprocs
     * @throws ReportException
     */
    public void setSprocs( Vector sprocs ) throws ReportException
    {
        checkReady();
        for( int i = 0; i < sprocs.size(); i++ )
        {
            setSproc( String.valueOf( sprocs.elementAt( i ) ), i );
        }
    }

    /**
     * Gets a database stored procedure parameter.
     * 
     * @param num parameter index
     * @return The value or null if there is no table source.
     */
    public String getSproc( int num ) throws ReportException
    {
        if( num < 0 )
        {
            throw new ArrayIndexOutOfBoundsException( num );
        }
        checkReady();
        Datasource ds = engineState.getDatabaseTables().getDatasource( 0 );
        if(( ds.getTableSourceCount() == 0 ))
        {
            return null;
        }
        TableSource tbl = ds.getTableSource( 0 );
        String[] names = tbl.getInputParameterNames();
        if( names == null )
        {
            throw new ArrayIndexOutOfBoundsException( "there are nor input parameters defined for TablesSource "
                + tbl.getAlias() );
        }
        else if( names.length > num )
        {
            for( int i = 0; i < engineState.getPromptFields().length; i++ )
            {
                if( names[num].equals( engineState.getPromptFields()[i].parameterName ) )
                {
                    // Assumes the matching prompt already has a value.
                    return engineState.getPromptFields()[i].currentValue.toString();
                }
            }
            throw( new ReportException( "sproc index matches the input parameter " + names[num]
                + ". But there is no PromptField referencing on it.", 1111 ) );
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException( "Set index=" + num + ". TableSource "
                + tbl.getAlias() + " has only " + names.length + " input parameter" );
        }
    }

    /**
     * Gets the currently set db stored procedure parameters.
     * 
     * @return Array of all sprocs.
     * @throws ReportException if an error occurs
     */
    public Vector getSprocs() throws ReportException
    {
        checkReady();
        Datasource ds = engineState.getDatabaseTables().getDatasource( 0 );
        if(( ds.getTableSourceCount() == 0 ))
        {
            return new Vector();
        }
        TableSource tbl = ds.getTableSource( 0 );
        if( tbl.getInputParameterNames() == null )
        {
            return new Vector();
        }
        String[] names = tbl.getInputParameterNames();
        Vector res = new Vector();
        for( int i = 0; i < names.length; i++ )
        {
            boolean found = false;
            for( int j = 0; j < engineState.getPromptFields().length; j++ )
            {
                if( names[i].equals( engineState.getPromptFields()[j].parameterName ) )
                {
                    // Parameters without a matching prompt give null at their position, so the
                    // list stays aligned with the parameter names.
                    res.add( engineState.getPromptFields()[j].currentValue );
                    found = true;
                    break;
                }
            }
            if( !found )
            {
                res.add( null );
            }
        }
        return res;
    }

    /**
     * Sets the database TableSource select SQL statement.
     * 
     * @param statement A String with a valid SQL statement reading records into the report
     * @throws ReportException
     */
    public void setSql( String statement ) throws ReportException
    {
        DatabaseTables databaseTables = getDatabaseTables();
        databaseTables.setSql( statement, uniqueQueryAlias(), databaseTables.getDatasource( 0 ), true );
    }

    /**
     * Set SQL without checking parameter meta data.
     * 
     * @param statement SQL statement
     * @throws ReportException
     */
    public void setSqlIgnoreMetaData( String statement ) throws ReportException
    {
        DatabaseTables databaseTables = getDatabaseTables();
        databaseTables.setSql( statement, uniqueQueryAlias(), databaseTables.getDatasource( 0 ), false );
    }

    private String uniqueQueryAlias() throws ReportException
    {
        String alias = "Query";
        String aliasNumber = alias;
        boolean unique = true;
        int uniqueCount = 1;

        // make sure alias is unique
        DatabaseTables databaseTables = getDatabaseTables();
        if( databaseTables != null )
        {
            // Produces "Query", then "Query_1", "Query_2" and so on, until no table source alias
            // of any datasource matches, ignoring case.
            while( unique )
            {
                StringList existingAlias = new StringList();
                for( int i = 0, n = databaseTables.getDatasourceCount(); i < n; i++ )
                {
                    Datasource datasource = databaseTables.getDatasource( i );
                    for( int j = 0; j < datasource.getTableSourceCount(); j++ )
                    {
                        existingAlias.addElement( datasource.getTableSource( j ).getAlias() );
                    }
                }

                if( existingAlias.containsIgnoreCase( aliasNumber ) )
                {
                    aliasNumber = alias + "_" + ( uniqueCount++ );
                }
                else
                {
                    unique = false;
                }
            }
        }

        return aliasNumber;
    }

    /**
     * Sets a SQL to read the Database with the alias "Query".
     * 
     * @param statement the select SQL statement
     * @param sprocs not used
     * @throws ReportException if an error occurs
     */
    public void setSql( String statement, boolean sprocs ) throws ReportException
    {
        DatabaseTables databaseTables = getDatabaseTables();
        databaseTables.setSql( statement, "Query", databaseTables.getDatasource( 0 ), true );
    }

    /**
     * Gets the default SQL for this report as string.
     * 
     * @return String, the default SQL
     * @throws ReportException
     */
    public String getDefaultSql() throws ReportException
    {
        return getDefaultSql( false );
    }

    /**
     * Gets the default SQL for this report as string.
     * 
     * @param synch set this property true to synchronize SQL and the result set
     * @return String, the default SQL
     * @throws ReportException if an error occurs
     */
    public String getDefaultSql( boolean synch ) throws ReportException
    {
        checkReady();
        // Query mode 2 stays active only while the SQL is built; the finally block always resets
        // it to 0.
        engineState.setQueryMode( 2 );
        Datasource datasource = getDatabaseTables().getDatasource( 0 );
        // A single table source with its own SQL is returned as given, without building anything.
        if( datasource.getTableSourceCount() == 1 && datasource.getTableSource( 0 ).getSql() != null )
        {
            String tableSql = datasource.getTableSource( 0 ).getSql();
            engineState.setQueryMode( 0 );
            return tableSql;
        }
        try
        {
            try
            {
                if( engineState.getDatabaseFields() == null )
                {
                    return " ";
                }
                Datasource ds = getDatabaseTables().getDatasource( 0 );
                boolean openedConnection = false;
                try
                {
                    // A connection opened here just for building SQL is closed again below; one
                    // that already existed is left open.
                    if( !ds.hasValidConnection() )
                    {
                        engineState.openConnection( ds );
                        openedConnection = true;
                    }
                }
                catch( Exception e )
                {
                }
                FieldList tmpFl = new FieldList();
                String sql;
                boolean chain = engineState.getDatabaseTables().isChained();
                boolean orderBy = engineState.getDatabaseTables().isOrderBy();
                // Building starts with chaining and ORDER BY enabled. The original flags are
                // restored after the SQL is built.
                engineState.getDatabaseTables().setChained( true );
                engineState.getDatabaseTables().setOrderBy( true );

                if( datasource.getTableSourceCount() == 1 && datasource.hasValidConnection()
                    && datasource.getTableSource( 0 ).getType() != 1 )
                {
                    sql = datasource.getTableSource( 0 ).getStatementSql();
                }
                else
                {
                    sql = null;
                    boolean tryNext = false;
                    try
                    {
                        sql = ds.getOrCreateDatabase( false ).createSql( engineState,
                            engineState.getDatabaseTables(), tmpFl, synch );
                    }
                    catch( Throwable err )
                    {
                        // First fallback: retry without ORDER BY.
                        engineState.getDatabaseTables().setOrderBy( false );
                        tryNext = true;
                    }
                    if( tryNext )
                    {
                        tryNext = false;
                        try
                        {
                            sql = ds.getOrCreateDatabase( false ).createSql( engineState,
                                engineState.getDatabaseTables(), tmpFl, synch );
                        }
                        catch( Throwable err )
                        {
                            // Second fallback: turn chaining off. The last attempt also drops
                            // ORDER BY and lets its exception propagate.
                            engineState.getDatabaseTables().setOrderBy( chain );
                            engineState.getDatabaseTables().setChained( false );
                            tryNext = true;
                        }
                    }
                    if( tryNext )
                    {
                        try
                        {
                            sql = ds.getOrCreateDatabase( false ).createSql( engineState,
                                engineState.getDatabaseTables(), tmpFl, synch );
                        }
                        catch( Throwable err )
                        {
                            // Last call to see error in Engine
                            engineState.getDatabaseTables().setOrderBy( false );
                            engineState.getDatabaseTables().setChained( false );
                            sql = ds.getOrCreateDatabase( false ).createSql( engineState,
                                engineState.getDatabaseTables(), tmpFl, synch );
                        }
                    }
                }
                // An empty result becomes a single space, so callers never get null or "".
                if( sql == null || sql.trim().length() == 0 )
                {
                    sql = " ";
                }
                engineState.getDatabaseTables().setChained( chain );
                engineState.getDatabaseTables().setOrderBy( orderBy );
                try
                {
                    if( openedConnection && ds.hasValidConnection() )
                    {
                        ds.getConnection().close();
                    }
                }
                catch( SQLException ex )
                {
                }
                return sql;
            }
            catch( Throwable err )
            {
                BaseUtils.warning( err );
                throw EngineReportExceptionFactory.createWrapException( this, err );
            }
        }
        finally
        {
            engineState.setQueryMode( 0 );
        }
    }

    boolean collectingSql = false;

    /**
     * Gets the default SQL for this report and all subreports. If only tables and one connection are used, only one
     * Query is returned.
     * 
     * @param synch set this property true to synchronize SQL and the result set
     * @return default Queries
     * @throws ReportException
     */
    public String[] getDefaultSqlOfAllStatements( boolean synch ) throws ReportException
    {
        checkNotFinished();
        // With only tables and one connection there is a single statement. Otherwise the SQL is
        // gathered while collectingSql is set during a data read.
        if( engineState.getFields().onlyTablesAndOneConnection() )
        {
            return new String[] { getDefaultSql( synch ) };
        }

        if( defaultSqlStatements == null )
        {
            defaultSqlStatements = new StringList();
        }
        else
        {
            defaultSqlStatements.clear();
        }

        collectingSql = true;
        try
        {
            Datasource rootDatasource = engineState.getDatabaseTables().getDatasource( 0 );
            rootDatasource.getOrCreateDatabase( false ).getReportData( this,
                rootDatasource.getDataSourceConfigurationName() );
        }
        finally
        {
            // Reset in finally so that a failed read does not leave collection mode on.
            collectingSql = false;
        }

        return defaultSqlStatements.toArray();
    }

    /**
     * Sets the SQL user name.
     * 
     * @param name user name
     * @throws ReportException if an error occurs
     */
    public void setUser( String name ) throws ReportException
    {
        checkReady();
        BaseUtils.info( (Object)( "Set User: " + name ) );
        engineState.getDatabaseTables().getDatasource( 0 ).setUsername( name );
        if( engineState.subreports != null )
        {
            for( int i = 0; i < engineState.subreports.size(); i++ )
            {
                ( (ReportContext2)engineState.subreports.get( i ) ).getDatabaseTables().getDatasource( 0 )
                    .setUsername( name );
            }
        }
    }

    /**
     * Sets the password.
     * 
     * @param passwd the password
     * @throws ReportException if an error occurs
     */
    public void setPassword( String passwd ) throws ReportException
    {
        checkReady();
        BaseUtils.info( (Object)"Set Password: ****" );
        engineState.getDatabaseTables().getDatasource( 0 ).setPassword( passwd );
        if( engineState.subreports != null )
        {
            for( int i = 0, n = engineState.subreports.size(); i < n; i++ )
            {
                ( (ReportContext2)engineState.subreports.get( i ) ).getDatabaseTables().getDatasource( 0 )
                    .setPassword( passwd );
            }
        }
    }

    /**
     * Sets the localized error message.
     * 
     * @param msg the message
     */
    public void setErrorMsg( String msg )
    {
        this.errorMsg = msg;
    }

    /**
     * Gets the localized error.
     * 
     * @return the error message
     */
    public String getErrorMsg()
    {
        return errorMsg;
    }

    /**
     * Returns the fields of the report. They are created if not present.
     * 
     * @return the fields
     * @throws ReportException if an error occurs
     */
    public Fields getFields() throws ReportException
    {
        checkReady();
        if( engineState.getFields() == null )
        {
            engineState.setFields( new Fields( engineState ) );
        }
        return engineState.getFields();
    }

    /**
     * Gets the sub report specified by the parameter.
     * 
     * @param pos index of the subreport
     * @return subreport engine
     * @throws ReportException when no subreport
     */
    public Engine getSubReport( int pos ) throws ReportException
    {
        try
        {
            if( getSubReportCount() < 1 )
            {
                if( getParent() == null )
                {
                    throw EngineReportExceptionFactory.createReportException( this, "NoSubReports" );
                }
                else
                {
                    throw EngineReportExceptionFactory.createReportException( this, "SubReport_NoSubReports" );
                }
            }
            if( pos >= 0 && pos < engineState.subreports.size() )
            {
                return ( (ReportContext2)engineState.subreports.get( pos ) ).getEngine();
            }
            else
            {
                throw EngineReportExceptionFactory.createReportException( this, "InvalidArgument",
                    "getSubReport", String.valueOf( pos ) );
            }
        }
        catch( Throwable ex )
        {
            throw EngineReportExceptionFactory.createWrapException( this, ex );
        }
    }

    /**
     * Returns the Subreport Definition Element that is associated to the engine.
     * 
     * @return the subreport element
     * @throws ReportException
     */
    public Subreport getSubReportElement() throws ReportException
    {
        if( getParent() == null )
        {
            return null;
        }
        ArrayList sections = getParent().engineState.getSections();
        for( int i = 0; i < sections.size(); i++ )
        {
            Section section = (Section)sections.get( i );
            for( int j = 0; j < section.getElementList().size(); j++ )
            {
                if( section.getElementList().get( j ) instanceof Subreport )
                {
                    if( ( (Subreport)section.getElementList().get( j ) ).reportId == engineState.reportId )
                    {
                        return (Subreport)section.getElementList().get( j );
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the number of available subreports.
     * 
     * @return number of subreports
     */
    public int getSubReportCount() throws ReportException
    {
        checkReady();
        return engineState.subreports != null ? engineState.subreports.size() : 0;
    }

    /**
     * Sets the name of the DataSourceConfiguration.
     * 
     * @param dataSourceConfigurationName the name of the configuration, it is converted to lower case
     * @throws ReportException if an error occurs
     */
    public void setDataSourceConfigurationName( String dataSourceConfigurationName ) throws ReportException
    {
        checkReady();
        BaseUtils.info( (Object)( "Set DataSourceConfigurationName:" + dataSourceConfigurationName ) );
        if( dataSourceConfigurationName == null )
        {
            dataSourceConfigurationName = "";
        }
        // Names are stored in lower case, and null becomes "".
        dataSourceConfigurationName = dataSourceConfigurationName.toLowerCase(); // remove character case
        engineState.getDatabaseTables().getDatasource( 0 ).setDataSourceConfigurationName( dataSourceConfigurationName );
        if( engineState.subreports != null )
        {
            for( int i = 0, n = engineState.subreports.size(); i < n; i++ )
            {
                ( (ReportContext2)engineState.subreports.get( i ) ).getDatabaseTables().getDatasource( 0 )
                    .setDataSourceConfigurationName( dataSourceConfigurationName );
            }
        }
    }

    /**
     * Returns the major version number.
     * 
     * @return the major version
     */
    public static int getMajorVersion()
    {
        return 9;
    }

    /**
     * Returns the minor version number.
     * 
     * @return sub version
     */
    public static int getMinorVersion()
    {
        return 1;
    }

    /**
     * Returns the full version number.
     * 
     * @return version
     */
    public static String getVersion()
    {
        return BaseUtils.getVersion();
    }

    /**
     * Gets the report file name.
     * 
     * @return the report file name
     * @throws ReportException
     * @see #setReportFile(String)
     */
    public URL getReportFile() throws ReportException
    {
        checkNotFinished();
        return engineState.reportUrl;
    }

    /**
     * Gets the specific properties which the report file contains.
     * 
     * @return the properties
     * @throws ReportException if an error occurs
     */
    public SummaryInfo getSummaryInfo() throws ReportException
    {
        checkReady();
        return engineState.summaryInfo;
    }

    /**
     * Get the Translations for the report
     * 
     * @return the translations
     * @throws ReportException
     */
    public Translations getTranslations() throws ReportException
    {
        checkReady();
        Translations translations = engineState.getTranslations();
        if( translations == null )
        {
            translations = TranslationFactory.createTranslations();
            engineState.setTranslations( translations );
        }
        return translations;
    }

    /**
     * Returns the title of the report.
     * 
     * @return the report title
     * @throws ReportException if an error occurs
     */
    public String getReportTitle() throws ReportException
    {
        checkReady();
        return ( engineState.summaryInfo ).getReportTitle();
    }

    /**
     * Sets the title of the report.
     * 
     * @param reportTitle the new report title
     * @throws ReportException if an error occurs
     * @see #getReportTitle()
     */
    public void setReportTitle( String reportTitle ) throws ReportException
    {
        checkReady();
        ( engineState.summaryInfo ).setReportTitle( reportTitle );
    }

    /**
     * Returns the query file in case of running a query file.
     * 
     * @return the query file
     */
    public String getQueryFile() throws ReportException
    {
        checkReady();
        Engine parent = this.getParent();
        if( parent != null && parent.queryFiles != null )
        {
            return String.valueOf( parent.queryFiles.get( new Integer( engineState.reportId ) ) );
        }
        if( queryFiles != null )
        {
            return String.valueOf( queryFiles.get( new Integer( engineState.reportId ) ) );
        }
        return null;
    }

    /** The query files by report id. */
    HashMap queryFiles = null;

    /** The time stamp the report should use for the output. */
    long time;

    private EngineStatus status;

    public static final int[] pageSizes;

    public static final int DEFAULT_PAPER_ORIENTATION = 0;

    public static final int PORTRAIT = 1;

    public static final int LANDSCAPE = 2;

    public static final int DEFAULT_PAPERSIZE = 0;

    public static final int PAPER_LETTER = 1;

    public static final int PAPER_LETTER_SMALL = 2;

    public static final int PATER_TABLOID = 3;

    public static final int PAPER_LEDGER = 4;

    public static final int PAPER_LEGAL = 5;

    public static final int PAPER_STATEMENT = 6;

    public static final int PAPER_EXECUTIVE = 7;

    public static final int PAPER_A2 = 66;

    public static final int PAPER_A3 = 8;

    public static final int PAPER_A4 = 9;

    public static final int PAPER_A4_SMALL = 10;

    public static final int PAPER_A5 = 11;

    public static final int PAPER_B4 = 12;

    public static final int PAPER_B5 = 13;

    public static final int PAPER_FOLIO = 14;

    public static final int PAPER_QUATRO = 15;

    public static final int PAPER_10_X_14 = 16;

    public static final int PAPER_11_X_17 = 17;

    public static final int PAPER_NOTE = 18;

    public static final int PAPER_ENVELOPE_9 = 19;

    public static final int PAPER_ENVELOPE_10 = 20;

    public static final int PAPER_ENVELOPE_11 = 21;

    public static final int PAPER_ENVELOPE_12 = 22;

    public static final int PAPER_ENVELOPE_14 = 23;

    public static final int PAPER_C_SHEET = 24;

    public static final int PAPER_D_SHEET = 25;

    public static final int PAPER_E_SHEET = 26;

    public static final int PAPER_ENVELOPE_DL = 27;

    public static final int PAPER_ENVELOPE_C5 = 28;

    public static final int PAPER_ENVELOPE_C3 = 29;

    public static final int PAPER_ENVELOPE_C4 = 30;

    public static final int PAPER_ENVELOPE_C6 = 31;

    public static final int PAPER_ENVELOPE_C65 = 32;

    public static final int PAPER_ENVELOPE_B4 = 33;

    public static final int PAPER_ENVELOPE_B5 = 34;

    public static final int PAPER_ENVELOPE_B6 = 35;

    public static final int PAPER_ENVELOPE_ITALY = 36;

    public static final int PAPER_ENVELOPE_MONARCH = 37;

    public static final int PAPER_ENVELOPE_PERSONAL = 38;

    public static final int PAPER_FANFOLD_US = 39;

    public static final int PAPER_FANFOLD_STD_GERMAN = 40;

    public static final int PAPER_FANFOLD_LEGAL_GERMAN = 41;

    public static final int PAPER_B4_ISO = 42;

    public static final int PAPER_JAPANESE_POSTCARD = 43;

    public static final int PAPER_9_X_11 = 44;

    public static final int PAPER_10_X_11 = 45;

    public static final int PAPER_15_X_11 = 46;

    public static final int USERDEFINED_PAPER = 256;

    public static final int REPORT_HEADER = 0;

    public static final int PAGE_HEADER = 1;

    public static final int DETAILS = 2;

    public static final int REPORT_FOOTER = 3;

    public static final int PAGE_FOOTER = 4;

    /**
     * Sets the query file for the report.
     * 
     * @param url the URL of the query file
     * @param id the id of the report
     * @throws ReportException if an error occurs
     */
    public void setQueryFile( URL url, int id ) throws ReportException
    {
        checkNotFinished();
        if( queryFiles == null )
        {
            queryFiles = new HashMap();
        }
        queryFiles.put( new Integer( id ), url );
    }

    /**
     * Sets the query file for the report.
     * 
     * @param url the URL of the query file
     * @throws ReportException if an error occurs
     */
    public void setQueryFile( URL url ) throws ReportException
    {
        checkNotFinished();
        BaseUtils.info( (Object)( "setQueryFile: " + url ) );
        if( queryFiles == null )
        {
            queryFiles = new HashMap();
        }
        queryFiles.put( new Integer( engineState.reportId ), url );
    }

    /**
     * Sets the time the report should use.
     * 
     * @param time the timestamp
     */
    public void setTime( long time )
    {
        this.time = time;
    }

    /**
     * Returns the time for the report.
     * 
     * @return the timestamp
     */
    public long getTime()
    {
        return time;
    }

    /**
     * Returns the overall length of the cached pages in bytes.
     * 
     * @return the overall length of the report.
     */
    public int getCacheSize()
    {
        if( cachedPages == null )
        {
            return 0;
        }
        int cacheSize = 0;
        for( int i = 1; i < cachedPages.getReadIndex(); i++ )
        {
            // Counts only pages that are stored, starting at chunk 1.
            if( cachedPages.getChunk( i ) != null )
            {
                cacheSize += cachedPages.getChunk( i ).length;
            }
        }
        return cacheSize;
    }

    /**
     * Sets the file name of the report to set. The name can be a URL or a file name.
     * 
     * @param filename the name of the report file.
     * @throws ReportException if an error occurs
     * @see #getReportFile()
     */
    public void setReportFile( String filename ) throws ReportException
    {
        try
        {
            URL url;
            try
            {
                url = new URL( filename );
            }
            catch( MalformedURLException e )
            {
                url = IOFunctions.getFileURL( filename );
            }
            setReportFile( url );
        }
        catch( MalformedURLException ex )
        {
            ReportException rptex = EngineReportExceptionFactory.createReportExceptionCause( this, "RptNotFound",
                filename, ex );
            lastError = rptex;
            throw rptex;
        }
    }

    /**
     * Sets a new location of the report file.
     * 
     * @param relocated the new location of the report file.
     * @throws ReportException if an error occurs
     * @see #getReportFile()
     */
    public void relocateFile( URL relocated ) throws ReportException
    {
        checkNotFinished();
        engineState.reportUrl = relocated;
    }

    /**
     * Reads or sets the report to export.
     * 
     * @param rptUrl any valid URL
     * @throws ReportException if an error occurs
     */
    public void setReportFile( URL rptUrl ) throws ReportException
    {
        checkNotFinished();
        try
        {
            BaseUtils.info( (Object)( "setReportFile: " + rptUrl ) );
            // A report file can be set only once per engine.
            if( engineState.reportUrl != null )
            {
                throw EngineReportExceptionFactory.createReportException( this, "RptAlreadySet" );
            }
            engineState.reportUrl = rptUrl;
            // Reports from the "repo" protocol skip the execute permission check.
            if( !"repo".equals( rptUrl.getProtocol() ) )// skip repository;
            {
                PermissionChecker.checkExecuteRight( PermissionChecker.getWebUserInfo( userProperties ), rptUrl );
            }
            setErrorMsg( null );
            byte[] buffer = IOFunctions.getFileBuffer( rptUrl );
            loadReportContent( rptUrl, buffer );
        }
        catch( FileNotFoundException ex )
        {
            ReportException rptex = EngineReportExceptionFactory.createReportExceptionCause( this, "RptNotFound",
                rptUrl, ex );
            lastError = rptex;
            throw rptex;
        }
        catch( Throwable ex2 )
        {
            throw EngineReportExceptionFactory.createWrapException( this, ex2 );
        }
        finally
        {
            BaseUtils.runHook( "afterSetReportFile" );
        }
    }

    void loadReportContent( URL rptUrl, byte[] buffer ) throws IOException, ReportException,
        UnsupportedEncodingException
    {
        // content is zip file?
        ByteArrayInputStream bais = new ByteArrayInputStream( buffer );
        BufferedInputStream bis = new BufferedInputStream( bais );
        RFReader rfReader = null;
        // Zipped content is unpacked first. Its mimetype alone selects the XML node parser
        // (content 4).
        if( IOFunctions.isZipFile( bis ) )
        {
            rfReader = new RFReader( bis );
            buffer = rfReader.getContent();
        }
        int content;
        if( rfReader != null && "application/crystalclear".equals( rfReader.getMimetype() ) )
        {
            content = 4;
        }
        else
        {
            content = BaseUtils.detectReportType( buffer );
        }
        switch( content )
        {
            case 1:
                BinaryReportLoader binaryLoader = new BinaryReportLoader();
                try
                {
                    binaryLoader.load( this.engineState, rptUrl, buffer );
                }
                catch( ReportException re )
                {
                    throw re;
                }
                catch( Throwable th )
                {
                    BaseUtils.warning( th );
                    // When a message number is already known for errorKey the error is wrapped as
                    // is; otherwise it is reported as a missing report.
                    if( Msg.getMsgNumber( errorKey ) != -1 )
                    {
                        throw ReportExceptions.wrap( th );
                    }
                    ReportException rptex = EngineReportExceptionFactory.createReportExceptionCause( this,
                        "RptNotFound", rptUrl, th );
                    lastError = rptex;
                    throw rptex;
                }
                getReportProperties().setCCFormat( false );
                break;
            case 2:
                BufferedReader br = new BufferedReader( new InputStreamReader( new ByteArrayInputStream(
                    buffer ), "UTF8" ) );
                ParseContext parserContext = new ParseContext();
                parserContext.parse( br, this.engineState );
                getReportProperties().setCCFormat( true );
                break;
            case 3:
                LegacyReportLoader.load( this.engineState, buffer, rptUrl );
                getReportProperties().setCCFormat( true );
                break;
            case 4:
                RDC.initEngine( this );
                engineState.reportUrl = rptUrl;
                if( rfReader != null )
                {
                    rfReader.initSummaryInfo( getSummaryInfo() ); // contains metadata
                }
                XmlNodeHandler parser = XmlNodeHandler.create();
                parser.getContextMap().put( "KEY_RF_READER", rfReader );
                parser.parseDocument( this, ReportElement.Report, buffer );
                if( rfReader != null )
                {
                    byte[] thumbnail = rfReader.getThumbnail();
                    if( thumbnail != null )
                    {
                        BufferedImage imgThumbnail = ImageIO.read( new ByteArrayInputStream( thumbnail ) );
                        getSummaryInfo().setThumbnail( imgThumbnail );
                    }
                }
                engineState.setTranslations( TranslationFactory.readTranslations( rfReader ) );
                applyReportPropertiesFlag( true );
                break;
            default:
                throw EngineReportExceptionFactory.createReportException( this, "InvalidRpt", rptUrl );
        }
        // The name maps and the parse cache are cleared after loading, so lookups are rebuilt for
        // the loaded report.
        engineState.getDatabaseTables().setTableNameMap( (HashMap)null );
        engineState.getDatabaseTables().setFieldNameMap( (HashMap)null );
        engineState.getDatabaseTables().setAliasMap( (HashMap)null );
        if( engineState.getDatabaseTables().getParseCache() != null )
        {
            engineState.getDatabaseTables().getParseCache().clear();
        }
        // Subreport fields are resolved before the references are initialized, which depends on
        // them.
        resolveSubreportFields();
        this.setReferenceState( 0 );
        this.initializeReferences();
        // collect usage data
        UsageStatistics.recordTemplate( rptUrl );
        UsageStatistics.recordFormat( this.exportFormat );
    }

    private void checkExportFormat() throws ReportException
    {
        String[] enables = getReportProperties().getEnabledFormats();
        // Without a list of enabled formats every format is allowed.
        if(( enables == null ) || ( enables.length == 0 ))
        {
            return;
        }
        String format = this.exportFormat;
        // Formats are normalised before the check: data counts as csv, every ps level as ps, and
        // htm with settings as htm.
        if( format.equals( EXPORT_DATA ) )
        {
            format = EXPORT_CSV;
        }
        else if( format.startsWith( EXPORT_PS ) )
        {
            format = EXPORT_PS;
        }
        else if( format.startsWith( EXPORT_HTML ) )
        {
            format = EXPORT_HTML;
        }
        for( int i = 0; i < enables.length; i++ )
        {
            if( enables[i].equalsIgnoreCase( format ) )
            {
                return;
            }
        }
        throw EngineReportExceptionFactory.createReportException( this, "ExportFormatDisabled", format );
    }

    private void resolveSubreportFields() throws ReportException
    {
        ArrayList sections = engineState.getSections();
        for( int i = 0; i < sections.size(); i++ )
        {
            Element[] objects = ( (Section)sections.get( i ) ).getElements();
            for( int j = 0; j < objects.length; ++j )
            {
                Element obj = objects[j];
                switch( obj.type )
                {
                    case 39: // subreport
                        Subreport sub = (Subreport)obj;
                        SubreportLink[] slinks = sub.links;
                        for( int ii = 0; ii < slinks.length; ii++ )
                        {
                            SubreportLink link = slinks[ii];
                            try
                            {
                                link.getSubField(); // discard errors
                            }
                            catch( ReportException e )
                            {
                                BaseUtils.warning( e );
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        getFields().validate();
        if( engineState.subreports != null )
        {
            for( int i = 0; i < engineState.subreports.size(); i++ )
            {
                ReportContext2 rofr = (ReportContext2)engineState.subreports.get( i );
                if( rofr != null )
                {
                    Fields fld = rofr.getFields();
                    if( fld == null )
                    {
                        fld = new Fields( rofr );
                    }
                    fld.validate();
                }
            }
        }
    }

    /**
     * Returns an internationalized (localized) message or text.
     * 
     * @param key the message identifier or original string
     * @param arg0 the place holder for the value 0
     * @param arg1 the place holder for the value 1
     * @param arg2 the place holder for the value 2
     * @return the updated message
     */
    public String getMsg( String key, Object arg0, Object arg1, Object arg2 )
    {
        messageArgs[0] = String.valueOf( arg0 );
        messageArgs[1] = String.valueOf( arg1 );
        messageArgs[2] = String.valueOf( arg2 );

        return getMsg( key );
    }

    /**
     * Returns an internationalized (localized) message or text.
     * 
     * @param key the message identifier or original string
     * @param args place holder for the values
     * @return the updated message
     */
    public String getMsg( String key, Object[] args )
    {
        for( int i = 0; i < Math.min( args.length, messageArgs.length ); i++ )
        {
            messageArgs[i] = args[i];
        }

        return getMsg( key );
    }

    /**
     * Returns an internationalized (localized) message or text.
     * 
     * @param key the message identifier or original string
     * @param arg0 the place holder for the value 0
     * @param arg1 the place holder for the value 1
     * @return the updated message
     */
    public String getMsg( String key, Object arg0, Object arg1 )
    {
        messageArgs[0] = String.valueOf( arg0 );
        messageArgs[1] = String.valueOf( arg1 );

        return getMsg( key );
    }

    /**
     * Returns the concret message of the key.
     * 
     * @param key the message key
     * @param arg0 the place holder for the val0
     * @return concret message
     */
    public String getMsg( String key, Object arg0 )
    {
        messageArgs[0] = String.valueOf( arg0 );

        return getMsg( key );
    }

    /**
     * Returns the concret message of the key.
     * 
     * @param key the message key
     * @return concret message
     */
    public String getMsg( String key )
    {
        return msg.getMsg( key, messageArgs );
    }

    /**
     * Returns the localized message object.
     * 
     * @return message object
     */
    public static Msg getMsgStatic()
    {
        return sharedMessages;
    }

    public Msg getMsg()
    {
        return msg;
    }

    /**
     * Returns the raw binary data of the group tree. Waits until the engine is finished.
     * 
     * @return the group tree data, or <code>null</code> if there is no grouptree
     * @throws ReportException
     */
    public byte[] getGroupTree() throws ReportException
    {
        synchronized( lock )
        {
            // Waits on lock in 10 second steps until finished. Interrupts are ignored, so this
            // returns only after finish().
            while( !finished )
            {
                try
                {
                    lock.wait( 10000 );
                }
                catch( InterruptedException e )
                {
                }
            }
        }
        if( cachedPages == null )
        {
            return null;
        }
        byte[] groupTree = cachedPages.toBytes();
        if( groupTree == null || !GroupTreeValidator.isValid( groupTree ) )
        {
            return null;
        }
        return groupTree;
    }

    /**
     * Returns the raw binary data of the group tree.
     * 
     * @param from start page
     * @param to end page
     * @return the group tree data, or <code>null</code> if there is no grouptree
     * @throws ReportException
     */
    public byte[] getGroupTree( int from, int to ) throws ReportException
    {
        return getGroupTree();
    }

    /**
     * Applies a property definition: either export properties or the selection of a subreport with its prompts.
     * 
     * @param definition string definition for format name and parameters
     * @throws ReportException if the subreport definition is invalid
     */
    void applyProperties( String definition ) throws ReportException
    {
        if( definition.length() == 0 )
        {
            return;
        }
        Properties p = new Properties();
        ReportConfig.parseProperties( definition, p, false );
        // A type greater than 0 means export properties. Anything else must name a subreport
        // index, or an InvalidArgument error follows.
        int typeNr = Integer.valueOf( p.getProperty( "type", "0" ) ).intValue();
        if( typeNr > 0 )
        {
            hasTypeOverride = true;
            engineState.setExportProperties( p );
            return;
        }
        try
        {
            int subId = Integer.valueOf( p.getProperty( "subreport", null ) ).intValue();
            ReportContext2 or = (ReportContext2)engineState.subreports.get( subId );
            // fix subreport size
            if( or.getEngine().getReportProperties().getPaperOrient() == 0 )
            {
                or.getEngine().getReportProperties().setPaperOrient(
                    engineState.getEngine().getReportProperties().getPaperOrient(),
                    or.getEngine().getReportProperties().getPaperFormat() );
            }
            // find subreport element to set filters
            Subreport subreport = null;
            ArrayList sa = engineState.getSections();
            search: for( int i = sa.size(); --i >= 0; )
            {
                Section s = (Section)sa.get( i );
                Element[] objects = s.getElements();
                for( int j = objects.length; --j >= 0; )
                {
                    Element obj = objects[j];
                    if( obj.type == 39 )
                    {
                        Subreport sub = (Subreport)obj;
                        sub.getEngine();
                        if( sub.reportContext == or )
                        {
                            subreport = sub;
                            break search; // found
                        }
                    }
                }
            }
            setSubreportLinksToSF( subreport );
            // From here the engine renders the chosen subreport as a main report with id 0 and no
            // subreports. The prompts are applied afterwards to that context.
            this.engineState = or;
            this.engineState.setEngine( this );
            this.engineState.reportId = 0;
            this.engineState.setMainReport( true );
            this.engineState.subreports = null;
            try
            {
                this.engineState.reportUrl = new URL( "file://" );
            }
            catch( Exception reportName )
            {
                BaseUtils.warning( reportName );
            }
            setErrorMsg( null );
            // apply prompts as given via paramter
            if( definition.length() > 0 ) // sets the initial prompts
            {
                for( Enumeration pnames = p.propertyNames(); pnames.hasMoreElements(); )
                {
                    String name = (String)pnames.nextElement();
                    int start = -1;
                    if( name.startsWith( "prompt" ) )
                    {
                        start = "prompt".length();
                    }
                    if( start != -1 )
                    {
                        // Keys "promptN" set prompt N. A non-numeric suffix ends in the
                        // InvalidArgument error.
                        int ix = Integer.valueOf( name.substring( start ) ).intValue();
                        String s = p.getProperty( name, null );
                        if( s != null )
                        {
                            setPrompt( s, ix );
                        }
                    }
                }
            }
        }
        catch( Throwable numberFormatException )
        {
            BaseUtils.warning( numberFormatException );
            throw EngineReportExceptionFactory.createReportException( this, "InvalidArgument",
                "subreport#", definition );
        }

    }

    /**
     * Appends the subreport link into sf.
     * 
     * @param sf the {@link StringBuffer} or null if there is no modifications necessary
     * @param sreng the subengine context
     * @param slink a subreport link object
     * @return the buffer object.
     */
    static StringBuffer appendSubreportLink( StringBuffer sf, final ReportContext2 sreng, SubreportLink slink )
    {
        if( slink.subreportField != null )
        {
            if( sf == null )
            {
                sf = new StringBuffer( 100 );
            }
            else
            {
                sf.append( " AND " );
            }
            // handle subreport link fields
            String leftName = slink.subreportField.getRefName();
            String rightName = slink.mainField.getRefName();
            // Each link adds "{sub}={main}", and links are joined with AND.
            String value = "{" + leftName + "}={" + rightName + "}";
            sf.append( value );
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( (Object)( "SF=" + sf ) );
            }
        }
        return sf;
    }

    static void setSubreportLinksToSF( final Subreport subreport )
    {
        // transientFlag makes this run once per subreport, so the link conditions are not appended
        // twice.
        if( subreport.transientFlag )
        {
            return; // already done
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( (Object)( "setSubreportLinksToSF(" + subreport + ")" ) );
        }
        subreport.transientFlag = true;
        final ReportContext2 sreng = subreport.getEngine().engineState;
        StringBuffer sf = null;
        for( int j = 0; j < subreport.links.length; j++ )
        {
            SubreportLink slink = subreport.links[j];
            try
            {
                sf = appendSubreportLink( sf, sreng, slink );
            }
            catch( Exception e )
            {
                BaseUtils.warning( e );
            }
        }
        if( sf != null )
        {
            if( sreng.recordSelection == null ) // add SF
            {
                sreng.recordSelection = new FormulaField( sreng );
                sreng.recordSelection.valueType = 8;
                sreng.recordSelection.formulaType = 1;
                sreng.recordSelection.name = "Record_Selection";
            }
            String old = ( sreng.recordSelection == null ) ? "" : sreng.recordSelection.getFormula();
            boolean isCCSyntax = true;
            try
            {
                isCCSyntax = ( sreng.recordSelection.getSyntax() == 1002 );
                // An empty existing selection is replaced; otherwise both are combined as "(old)
                // AND (links)".
                if( FormulaField.isEmpty( old, isCCSyntax, sreng.getEngine() ) )
                {
                    sreng.recordSelection.setFormula( sf.toString() );
                }
                else
                {
                    sreng.recordSelection.setFormula( "(" + old + ") AND (" + sf + ")" ); // change
                }
            }
            catch( Exception pe )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( (Object)pe );
                }
            }
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( (Object)( "PATCH SF: " + old + " with " + sf ) );
            }
        }
    }

    public void setPaperOrient( int orient, int format ) throws ReportException
    {
        getReportProperties().setPaperOrient( orient, format );
    }

    public int getPaperOrient() throws ReportException
    {
        return getReportProperties().getPaperOrient();
    }

    /**
     * Gets the page height.
     * 
     * @return int the page height.
     * @throws ReportException
     */
    public int getPaperHeight() throws ReportException
    {
        return getReportProperties().getPaperHeight();
    }

    /**
     * Sets the page height.
     */
    public void setPaperHeight( int height ) throws ReportException
    {
        getReportProperties().setPaperHeight( height );
    }

    /**
     * Gets the page width.
     * 
     * @throws ReportException
     */
    public int getPaperWidth() throws ReportException
    {
        return getReportProperties().getPaperWidth();
    }

    /**
     * Sets the page width.
     */
    public void setPaperWidth( int width ) throws ReportException
    {
        getReportProperties().setPaperWidth( width );
    }

    public int getPaperFormat() throws ReportException
    {
        return getReportProperties().getPaperFormat();
    }

    public int getLabelWidth() throws ReportException
    {
        return getReportProperties().getLabelWidth();
    }

    public void setLabelWidth( int width ) throws ReportException
    {
        getReportProperties().setLabelWidth( width );
    }

    public int getLabelHeight() throws ReportException
    {
        return getReportProperties().getLabelHeight();
    }

    public void setLabelHeight( int height ) throws ReportException
    {
        getReportProperties().setLabelHeight( height );
    }

    public int getHorizontal() throws ReportException
    {
        return getReportProperties().getHorizontal();
    }

    public void setHorizontal( int h ) throws ReportException
    {
        getReportProperties().setHorizontal( h );
    }

    public int getVertical() throws ReportException
    {
        return getReportProperties().getVertical();
    }

    public void setVertical( int v ) throws ReportException
    {
        getReportProperties().setVertical( v );
    }

    public void setLabelName( String name ) throws ReportException
    {
        getReportProperties().setLabelName( name );
    }

    public void setLabelFormat( String format ) throws ReportException
    {
        getReportProperties().setLabelFormat( format );
    }

    public String getLabelName() throws ReportException
    {
        return getReportProperties().getLabelName();
    }

    public String getLabelFormat() throws ReportException
    {
        return getReportProperties().getLabelFormat();
    }

    public boolean getAcrossThenDown() throws ReportException
    {
        return getReportProperties().isAcrossThenDown();
    }

    public void setAcrossThenDown( boolean acrossThenDown ) throws ReportException
    {
        getReportProperties().setAcrossThenDown( acrossThenDown );
    }

    public boolean getFormatGroupsWithMultipleColumn() throws ReportException
    {
        return getReportProperties().isFormatGroupsWithMultipleColumn();
    }

    public void setFormatGroupsWithMultipleColumn( boolean formatGroupsWithMultipleColumn )
        throws ReportException
    {
        getReportProperties().setFormatGroupsWithMultipleColumn( formatGroupsWithMultipleColumn );
    }

    /**
     * Sets the top margin.
     */
    public void setMarginTop( int margin ) throws ReportException
    {
        getReportProperties().setMarginTop( margin );
    }

    /**
     * Gets the current top margin.
     */
    public int getMarginTop() throws ReportException
    {
        return getReportProperties().getMarginTop();
    }

    /**
     * Sets the bottom margin.
     */
    public void setMarginBottom( int margin ) throws ReportException
    {
        getReportProperties().setMarginBottom( margin );
    }

    /**
     * Gets the current bottom margin.
     */
    public int getMarginBottom() throws ReportException
    {
        return getReportProperties().getMarginBottom();
    }

    /**
     * Sets the left margin.
     */
    public void setMarginLeft( int margin ) throws ReportException
    {
        getReportProperties().setMarginLeft( margin );
    }

    /**
     * Gets the current left margin.
     */
    public int getMarginLeft() throws ReportException
    {
        return getReportProperties().getMarginLeft();
    }

    /**
     * Sets the right margin.
     */
    public void setMarginRight( int margin ) throws ReportException
    {
        getReportProperties().setMarginRight( margin );
    }

    /**
     * Gets the current right margin.
     */
    public int getMarginRight() throws ReportException
    {
        return getReportProperties().getMarginRight();
    }

    /**
     * A Vector with all sections of the report.
     * 
     * @return the vector with all sections
     * @throws ReportException
     */
    public Vector getSections() throws ReportException
    {
        checkNotFinished();
        Vector v = new Vector();
        v.addAll( engineState.getSections() );
        return v;
    }

    /**
     * Returns a reference to the area.
     * 
     * @param areaIndex 0 = report header, 1 = page header, 2 = detail, 3 = report footer, 4 = page footer, from 5 on
     *            alternating group header and group footer
     * @return the area instance
     * @throws ReportException if an error occurs
     */
    public Area getArea( int areaIndex ) throws ReportException
    {
        checkNotFinished();
        if( areaIndex < 0 )
        {
            throw new IndexOutOfBoundsException();
        }
        switch( areaIndex )
        {
            case 0:
                return engineState.reportHeader;
            case 1:
                return engineState.pageHeader;
            case 2:
                return engineState.detail;
            case 3:
                return engineState.reportFooter;
            case 4:
                return engineState.pageFooter;
        }
        return engineState.hasPageAreaPair() ? findGroupArea( areaIndex, 2 ) : findGroupArea( areaIndex, 1 );
    }

    private Area findGroupArea( int areaIndex, int gOffset )
    {
        if( engineState.areaPairs == null )
        {
            return null;
        }
        // Indexes 0 to 4 are the fixed areas, so group areas start at 5 and alternate header and
        // footer.
        int g = areaIndex - 5;
        if( g < 0 )
        {
            return null;
        }
        // Two area indexes map to each group pair, shifted past the leading non-group pairs.
        // Example: areaIndex 7 with gOffset 2 gives g 2, ix 1 + 2 = 3, and the even g selects the
        // header.
        int ix = ( g - g % 2 ) / 2 + gOffset;
        // The last entry of areaPairs is never returned as a group.
        if( ix > engineState.areaPairs.length - 2 )
        {
            return null;
        }
        Group aPair = engineState.areaPairs[ix];
        if(( aPair == null ) || !( aPair.getAreaType() == 30 ))
        {
            return null;
        }
        return ( g % 2 == 0 ) ? aPair.headerArea : aPair.footerArea; // even = Group Header
    }

    /**
     * Returns a reference to the area.
     * 
     * @param areaName one of the area name constants RH ... RF
     * @return the area
     * @throws ReportException if an error occurs
     */
    public Area getArea( String areaName ) throws ReportException
    {
        checkNotFinished();
        int gOffset = engineState.hasPageAreaPair() ? 2 : 1;
        if( AREA_TYPE_REPORT_HEADER.equals( areaName ) )
        {
            return engineState.reportHeader;
        }
        else if( AREA_TYPE_PAGE_HEADER.equals( areaName ) )
        {
            return engineState.pageHeader;
        }
        else if( AREA_TYPE_DETAIL.equals( areaName ) )
        {
            return engineState.detail;
        }
        else if( AREA_TYPE_REPORT_FOOTER.equals( areaName ) )
        {
            return engineState.reportFooter;
        }
        else if( AREA_TYPE_PAGE_FOOTER.equals( areaName ) )
        {
            return engineState.pageFooter;
        }
        else if( engineState.areaPairs != null )
        {
            for( int i = gOffset; i < engineState.areaPairs.length; i++ )
            {
                if(( AREA_TYPE_GROUP_HEADER_PREFIX + engineState.areaPairs[i].indexOf() ).equals( areaName ) )
                {
                    return engineState.areaPairs[i].headerArea;
                }
                else if(( AREA_TYPE_GROUP_FOOTER_PREFIX + engineState.areaPairs[i].indexOf() ).equals( areaName ) )
                {
                    return engineState.areaPairs[i].footerArea;
                }
            }
        }
        throw new RuntimeException( "No Area with specified name was found" );

    }

    /**
     * Gets the number of areas in the report.
     * 
     * @return the number of areas in the report
     * @throws ReportException if an error occurs
     */
    public int getAreaCount() throws ReportException
    {
        checkReady();
        if( engineState.areaPairs != null )
        {
            // Each pair contributes a header and a footer area, minus one. Example: 4 pairs give 7
            // areas.
            return engineState.areaPairs.length * 2 - 1;
        }
        else
        {
            return 5;
        }
    }

    /**
     * Gets the database tables of the report.
     * 
     * @return the {@link DatabaseTables} object.
     * @throws ReportException if an error occurs
     */
    public DatabaseTables getDatabaseTables() throws ReportException
    {
        checkReady();
        return engineState.getDatabaseTables();
    }

    /**
     * Creates and adds a new Group field.
     * 
     * @param content the grouping field
     * @return the new group
     * @throws ReportException if an error occurs
     */
    public Group addGroup( Field content ) throws ReportException
    {
        Group newGroup = createGroup( content );
        // create a reference to the new field
        newGroup.groupNameField = getFields().createGroupNameField( newGroup );
        return newGroup;
    }

    /**
     * Adds a new group to the group list.
     * 
     * @param content the data source
     * @return A reference to the new group.
     * @throws ReportException if an error occurs
     */
    Group createGroup( Field content ) throws ReportException
    {
        checkNotFinished();
        if( engineState.areaPairs == null )
        {
            throw EngineReportExceptionFactory.createReportException( this,
                "report structure corrupt. Please report this error." );
        }
        Group newGroup = new Group( content, this );
        newGroup.setSortOrder( 0 );

        // add the new group to the group list
        Group newGroups[] = new Group[engineState.areaPairs.length + 1];

        // Entry 0 always stays first. In the main report entry 1 also stays in place, and the new
        // group is inserted just before the last entry.
        newGroups[0] = engineState.areaPairs[0]; // report header and footer group
        int startIndex = 1;
        if( engineState.reportId == 0 )
        {
            startIndex++;
            if( engineState.areaPairs.length < 3 )
            {
                throw EngineReportExceptionFactory.createReportException( this,
                    "report structure corrupt. Please report this error." );
            }
            newGroups[1] = engineState.areaPairs[1]; // page header and footer group
        }
        else if( engineState.areaPairs.length < 2 )
        {
            throw EngineReportExceptionFactory.createReportException( this,
                "report structure corrupt. Please report this error." );
        }
        // Existing groups keep their positions; only the last entry moves up by one.
        if( startIndex < newGroups.length - 2 )
        {
            for( int i = startIndex; i < newGroups.length - 2; i++ ) // other groups
            {
                newGroups[i] = engineState.areaPairs[i];
            }
        }
        newGroups[newGroups.length - 2] = newGroup; // new last group
        newGroups[newGroups.length - 1] = engineState.areaPairs[engineState.areaPairs.length - 1];

        engineState.areaPairs = newGroups;

        // add the two sections for group header and footer
        newGroup.headerArea = new Area( 31, engineState );
        Section header = newGroup.headerArea.addSection();
        header.x = engineState.reportProperties.getMarginLeft();
        header.width = engineState.reportProperties.getPaperWidth()
            - engineState.reportProperties.getMarginRight() - engineState.reportProperties.getMarginLeft();

        newGroup.footerArea = new Area( 32, engineState );
        Section footer = newGroup.footerArea.addSection();
        footer.x = engineState.reportProperties.getMarginLeft();
        footer.width = engineState.reportProperties.getPaperWidth()
            - engineState.reportProperties.getMarginRight() - engineState.reportProperties.getMarginLeft();
        return newGroup;
    }

    /**
     * Gets the number of groups in the report.
     * 
     * @return the number of groups in the report
     * @throws ReportException if an error occurs
     */
    public int getGroupCount() throws ReportException
    {
        checkNotFinished();
        if( engineState.areaPairs == null )
        {
            throw new InternalError( "renderer.areaPairs==null" );
        }
        // The main report (reportId 0) has an extra page header/footer pair at index 1, so three
        // non-group pairs are subtracted instead of two.
        return engineState.areaPairs.length - ( engineState.reportId == 0 ? 3 : 2 );
    }

    /**
     * Removes a group.
     * 
     * @param gr the group.
     * @throws ReportException if an error occurs
     */
    public void removeGroup( Group gr ) throws ReportException
    {
        checkNotFinished();
        removeGroup( gr.indexOf() );
    }

    /**
     * Removes a group.
     * 
     * @param groupNumber the group number. First group with group number 1.
     * @throws ReportException if an error occurs
     */
    public void removeGroup( int groupNumber ) throws ReportException
    {
        checkNotFinished();
        Group gr = getGroup( groupNumber );
        if( gr == null )
        {
            return; // no group exists
        }
        // correct summary fields
        if( engineState.summaryFields == null )
        {
            engineState.summaryFields = new SummaryField[0];
        }
        for( int i = 0; i < engineState.summaryFields.length; i++ )
        {
            // correct all connected summary fields
            boolean modified = false;
            SummaryField summ = engineState.summaryFields[i];
            if( summ.getGroup() == gr )
            {
                summ.setChangeField( null );
                modified = true;
            }
            if( summ.resetGroup == gr )
            {
                summ.setResetField( null );
                modified = true;
            }
            if( modified ) // update name of summaryfield
            {
                // The same entry is checked again. This relies on the resets above making both
                // group comparisons false, so the loop moves on.
                i--;
                // The name is regenerated only when it contains the group field name past position
                // 0, which marks a group total.
                if( summ.name.indexOf( gr.field.name ) > 0 ) // is group total
                {
                    String secName = null;
                    if( summ.secondField != null )
                    {
                        secName = summ.secondField.name;
                    }
                    summ.name = SummaryField.generateName( summ.getField().name, null, summ.operation, secName );
                }
            }
        }
        Object[] ref = gr.getReferencedObjects();
        for( int i = 0; i < ref.length; i++ )
        {
            if( ref[i] instanceof Field )
            {
                Field fld = (Field)ref[i];
                if( gr.equals( fld.getGroup() ) ) // was used in such a group
                {
                    fld.setGroup( null );
                }
            }
        }
        gr.clearFields();
        gr.resetReferences();
        if( gr.groupNameField != null )
        {
            gr.groupNameField.resetReferences();
        }
        // set all to null
        gr.fieldRef = null;
        gr.field = null;
        gr.settings = null;

        int fieldIndex = -1;
        if( gr.groupNameField != null )
        {
            fieldIndex = gr.groupNameField.indexOf();
        }
        // remove the reference to the group field
        if( gr.groupNameField != null )
        {
            gr.groupNameField.setGroup( null );
        }
        gr.groupNameField = null;

        gr.headerArea.resetReferences();
        gr.footerArea.resetReferences();

        // remove field from fields
        if( fieldIndex > -1 )
        {
            getFields().removeGroupNameField( fieldIndex );
        }

        // remove the reference the groups
        Group[] newGroups = new Group[engineState.areaPairs.length - 1];
        // Same layout as in getGroup: in the main report the page pair adds one to the offset, so
        // the removed index is groupNumber + off.
        int off = 0;
        if( engineState.reportId == 0 )
        {
            off = 1;
        }
        for( int i = 0; i < groupNumber + off; i++ )
        {
            newGroups[i] = engineState.areaPairs[i];
        }
        for( int i = groupNumber + off + 1; i < newGroups.length; i++ )
        {
            newGroups[i - 1] = engineState.areaPairs[i];
        }
        newGroups[newGroups.length - 1] = engineState.areaPairs[engineState.areaPairs.length - 1];
        engineState.areaPairs = newGroups;
    }

    /**
     * Provides access to an existing group.
     * 
     * @param groupNumber the number of the group, first is number 1
     * @return the group.
     * @throws ReportException if an error occurs
     */
    public Group getGroup( int groupNumber ) throws ReportException
    {
        checkNotFinished();
        if( groupNumber < 1 )
        {
            throw EngineReportExceptionFactory.createReportException( this, "grNumLesser1",
                new Integer( groupNumber ) );
        }
        // Group numbers start at 1. In the main report the page pair at index 1 shifts them by one
        // more, so group 1 lives at index 2.
        int groupPos = groupNumber + ( engineState.reportId == 0 ? 1 : 0 );
        // The last entry is not a group, so groupPos must be below length - 1.
        if( engineState.areaPairs.length > groupPos + 1 )
        {
            return engineState.areaPairs[groupPos];
        }
        else
        {
            throw EngineReportExceptionFactory.createReportException( this, "wrongGroupNum", new Integer(
                groupNumber ) );
        }
    }

    /**
     * Provides access to an existing group by it's field.
     * 
     * @param field the field that is grouped by.
     * @return the group.
     * @throws ReportException if an error occurs
     */
    public Group getGroupByField( Field field ) throws ReportException
    {
        checkNotFinished();
        if( field == null )
        {
            return null;
        }
        for( int j = 0; j < engineState.areaPairs.length; j++ )
        {
            Field f = engineState.areaPairs[j].getField();
            if( f != null )
            {
                if( f.equals( field ) )
                {
                    return engineState.areaPairs[j];
                }
            }
        }
        return null;
    }

    /**
     * Moves a group to a new position.
     * 
     * @param gr1 the group number of the group which is to be moved
     * @param gr2 the group number to which the group is to be moved
     * @throws ReportException if an error occurs
     */
    public void moveGroup( int gr1, int gr2 ) throws ReportException
    {
        checkNotFinished();
        if( gr1 == gr2 )
        {
            return;
        }
        Group fr = getGroup( gr1 );
        Group to = getGroup( gr2 );

        int nr1 = 0;
        int nr2 = 0;
        Group[] nG = new Group[engineState.areaPairs.length];
        for( int i = 0; i < engineState.areaPairs.length; i++ )
        {
            if( engineState.areaPairs[i] == fr )
            {
                nr1 = i;
            }
            else if( engineState.areaPairs[i] == to )
            {
                nr2 = i;
            }
        }
        // The moved group is placed at the target index and the groups in between shift by one
        // toward the old slot. Entries outside that range keep their positions.
        if( nr1 > nr2 ) // to before fr
        {
            for( int i = 0; i < nr2; i++ )
            {
                nG[i] = engineState.areaPairs[i];
            }
            nG[nr2] = engineState.areaPairs[nr1];
            for( int i = nr2; i < nr1; i++ )
            {
                nG[i + 1] = engineState.areaPairs[i];
            }
            for( int i = nr1 + 1; i < engineState.areaPairs.length; i++ )
            {
                nG[i] = engineState.areaPairs[i];
            }
        }
        else
        // fr befor to
        {
            for( int i = 0; i < nr1; i++ )
            {
                nG[i] = engineState.areaPairs[i];
            }
            nG[nr2] = engineState.areaPairs[nr1];
            for( int i = nr1 + 1; i < nr2 + 1; i++ )
            {
                nG[i - 1] = engineState.areaPairs[i];
            }
            for( int i = nr2 + 1; i < engineState.areaPairs.length; i++ )
            {
                nG[i] = engineState.areaPairs[i];
            }
        }
        engineState.areaPairs = nG;

        engineState.getEngine().getFields().updateField( fr.field, 3 );
    }

    /**
     * Returns true if the engine is from a XML-File.
     * 
     * @return true if the engine is created from a XML file.
     */
    public boolean isXml()
    {
        try
        {
            return getReportProperties().isCCFormat();
        }
        catch( ReportException e )
        {
        }
        return true;
    }

    /**
     * Updates the area references of all sections of the given engine.
     */
    static void refreshSections( Engine theEngine )
    {
        ArrayList movs = theEngine.engineState.getSections();
        for( int i = 0, n = movs.size(); i < n; i++ )
        {
            ( (Section)movs.get( i ) ).updateArea();
        }
    }

    /**
     * Updates the area references of all sections of this engine and its subreports.
     */
    void refreshAllSections()
    {
        Engine theEngine = this;
        refreshSections( theEngine );
        @SuppressWarnings( "unchecked" )
        ArrayList<ReportContext2> subrCont = theEngine.engineState.subreports;
        if( subrCont != null )
        {
            for( int i = 0, n = subrCont.size(); i < n; i++ )
            {
                refreshSections( subrCont.get( i ).getEngine() );
            }
        }
    }

    /**
     * Sets the print date.
     * 
     * @param pd the new print date.
     * @throws ReportException
     */
    public void setPrintDate( Date pd ) throws ReportException
    {
        checkNotFinished();
        engineState.setPrintDate( pd );
    }

    /**
     * Gets the print date.
     * 
     * @return The print date time.
     * @throws ReportException if an error occurs
     */
    public Date getPrintDate() throws ReportException
    {
        checkNotFinished();
        return engineState.getPrintDate();
    }

    /**
     * Returns warnings occurred during the load process of a report file.
     * 
     * @return an array with Exception objects or null.
     */
    public Exception[] getLoadExceptions()
    {
        if( loadExceptions == null || loadExceptions.size() == 0 )
        {
            return null;
        }
        return (Exception[])loadExceptions.toArray( new Exception[loadExceptions.size()] );
    }

    /**
     * Sets the MsgListener.
     * 
     * @param listener
     * @see com.inet.report.RDC.MsgListener
     */
    public void setMsgListener( RDC.MsgListener listener )
    {
        msgListener = listener;
    }

    /**
     * Gets the MsgListener
     * 
     * @return the listener
     */
    public RDC.MsgListener getMsgListener()
    {
        return msgListener;
    }

    /**
     * Gets the flag "format with multiple columns" of the report properties.
     * 
     * @return the flag
     * @throws ReportException if an error occurs
     */
    public boolean isFormatWithMultipleColumns() throws ReportException
    {
        return getReportProperties().isFormatWithMultipleColumns();
    }

    /**
     * Sets the flag "format with multiple columns" of the report properties.
     * 
     * @param f the flag
     * @throws ReportException
     * @see #isFormatWithMultipleColumns()
     */
    public void setFormatWithMultipleColumns( boolean f ) throws ReportException
    {
        getReportProperties().setFormatWithMultipleColumns( f );
    }

    /**
     * Returns a flag that indicates, if the current engine is a subreport engine.
     * 
     * @return true for a subreport
     * @throws ReportException
     */
    public boolean isSubEngine() throws ReportException
    {
        checkReady();
        return engineState.reportId != 0;
    }

    /**
     * Returns the status of the Main Engine. This method works only for Main Engine (not for subreport engines).
     * 
     * @return an EngineStatus object directly connected to the engine.
     * @see com.inet.report.Engine#isSubEngine()
     * @see com.inet.report.Engine#getParent()
     */
    public EngineStatus getStatus()
    {
        // Subreport engines share the status of the main engine and may not ask for it.
        if( fromParent )
        {
            throw new IllegalStateException(
                "EngineStatus is not available for a sub report! Call getStatus() on the main engine instead!" );
        }
        return status;
    }

    /**
     * Gets the ReportProperties of the report.
     * 
     * @return the ReportProperties
     * @throws ReportException if an error occurs
     */
    public ReportProperties getReportProperties() throws ReportException
    {
        checkNotFinished();
        return engineState.reportProperties;
    }

    void resetAllReferences() throws ReportException
    {
        TablesourceList sources = engineState.getDatabaseTables().getTableSources();
        for( int i = 0; i < sources.size(); i++ )
        {
            sources.elementAt( i ).resetReferences();
        }
        if( engineState.getDatabaseTables().getJoins() != null )
        {
            for( int i = 0; i < engineState.getDatabaseTables().getJoins().size(); i++ )
            {
                engineState.getDatabaseTables().getJoins().get( i ).resetReferences();
            }
        }
        FormulaField sf = getSFField();
        if( sf != null )
        {
            sf.resetReferences();
        }
        FormulaField gf = getGFField();
        if( gf != null )
        {
            gf.resetReferences();
        }

        Fields fields = getFields(); // throws exceptions if no rpt loaded!
        for( int i = 0, n = fields.getFormulaFieldsCount(); i < n; i++ )
        {
            fields.getFormulaField( i ).resetReferences();
        }
        for( int i = 0, n = fields.getGroupNameFieldsCount(); i < n; i++ )
        {
            fields.getGroupNameField( i ).resetReferences();
        }
        for( int i = 0; i < fields.getSQLExpressionFieldsCount(); i++ )
        {
            fields.getSQLExpressionField( i ).resetReferences();
        }
        for( int i = 0; i < fields.getSummaryFieldsCount(); i++ )
        {
            fields.getSummaryField( i ).resetReferences();
        }
        for( int i = 0; i < fields.getSortFieldsCount(); i++ )
        {
            fields.getSortField( i ).resetReferences();
        }
        // reset groups
        for( int i = 1; i <= getGroupCount(); i++ )
        {
            getGroup( i ).resetReferences();
        }
        // reset all areas
        int areaCount = getAreaCount();
        // Area indexes can contain null slots, so the loop runs until the expected number of
        // non-null areas has been handled, not up to a fixed index.
        for( int i = 0; areaCount > 0; i++ )
        {
            if( getArea( i ) != null )
            {
                areaCount--;
                getArea( i ).resetReferences();
            }
        }
    }

    void setAllReferences() throws ReportException
    {
        TablesourceList sources = engineState.getDatabaseTables().getTableSources();
        for( int i = 0; i < sources.size(); i++ )
        {
            sources.elementAt( i ).setReferences();
        }
        if( engineState.getDatabaseTables().getJoins() != null )
        {
            for( int i = 0; i < engineState.getDatabaseTables().getJoins().size(); i++ )
            {
                engineState.getDatabaseTables().getJoins().get( i ).setReferences();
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
        for( int i = 0; i < fields.getFormulaFieldsCount(); i++ )
        {
            fields.getFormulaField( i ).setReferences();
        }
        for( int i = 0; i < fields.getGroupNameFieldsCount(); i++ )
        {
            fields.getGroupNameField( i ).setReferences();
        }
        for( int i = 0; i < fields.getSQLExpressionFieldsCount(); i++ )
        {
            fields.getSQLExpressionField( i ).setReferences();
        }
        for( int i = 0; i < fields.getSummaryFieldsCount(); i++ )
        {
            fields.getSummaryField( i ).setReferences();
        }
        for( int i = 0; i < fields.getSortFieldsCount(); i++ )
        {
            fields.getSortField( i ).setReferences();
        }
        // set references from groups
        for( int i = 1; i <= getGroupCount(); i++ )
        {
            getGroup( i ).setReferences();
        }
        int areaCount = getAreaCount();
        for( int i = 0; areaCount > 0; i++ )
        {
            if( getArea( i ) != null )
            {
                areaCount--;
                getArea( i ).setReferences();
            }
        }
    }

    private int referenceState = 0; // 0 nothing, 1 current initialization, 2 finished

    private transient ArrayList clippingListeners;

    private transient ArrayList finishListeners;

    static
    {
        try
        {
            // If the bundle is missing, sharedMessages stays null and every engine starts without
            // messages.
            sharedMessages = (Msg)ResourceBundle.getBundle( "com.inet.report.i18n.Msg" );
        }
        catch( Throwable t )
        {
            BaseUtils.warning( t );
        }
        LOG_STATUS = 0;
        LOG_ERROR = 1;
        LOG_WARN = 2;
        LOG_INFO = 3;
        LOG_DEBUG = 4;
        pageSizes = ReportProperties.pageSizes;
    }

    void resetReferenceState()
    {
        if( getReferenceState() == 2 ) // reset
        {
            setReferenceState( 0 );
        }
    }

    /**
     * Resets and sets the references of this report and its subreports.
     * 
     * @throws ReportException if the references are already initialized
     */
    public void initializeReferences() throws ReportException
    {
        // References may be initialized only once per load cycle. resetReferenceState must set the
        // state back to 0 before this runs again.
        if( getReferenceState() == 2 )
        {
            throw EngineReportExceptionFactory.createReportException( this, "references already initialized" );
        }
        setReferenceState( 1 ); // started initialization
        long t0 = System.currentTimeMillis();

        // reset references of subreports
        for( int i = 0; i < getSubReportCount(); i++ )
        {
            getSubReport( i ).resetAllReferences();
        }
        resetAllReferences();
        // set all subreport re-references
        for( int i = 0; i < getSubReportCount(); i++ )
        {
            getSubReport( i ).setAllReferences();
        }
        // set main references
        setAllReferences();
        // Elapsed milliseconds, logged only for the main report.
        Long dt = new Long( System.currentTimeMillis() - t0 );
        if( dt == null )
        {
            dt = new Long( 0 );
        }
        if( engineState.reportId == 0 )
        {
            BaseUtils.info( (Object)getMsg( "initRefCounter", dt ) );
        }
        setReferenceState( 2 );
    }

    /**
     * Returns the list of installed fonts that can be embedded into a destination document.
     * 
     * @return the fontNames List<String>
     */
    public static List getEmbeddableFontNames()
    {
        if( embeddableFonts == null )
        {
            embeddableFonts = FontPool.getFamilies( true );
        }
        return embeddableFonts;
    }

    /**
     * Returns the list of added {@link ClippingListener}.
     * 
     * @return the list.
     */
    ArrayList getClippingListenerList()
    {
        return clippingListeners;
    }

    /**
     * Adds a {@link ClippingListener}.
     * 
     * @param l a {@link ClippingListener}
     */
    public void addClippingListener( ClippingListener l )
    {
        if( clippingListeners == null )
        {
            clippingListeners = new ArrayList();
        }
        clippingListeners.add( l );
    }

    /**
     * Removes a {@link ClippingListener}.
     * 
     * @param l a {@link ClippingListener}
     */
    public void removeClippingListener( ClippingListener l )
    {
        if( clippingListeners == null )
        {
            return;
        }
        clippingListeners.remove( l );
        if( clippingListeners.size() == 0 )
        {
            clippingListeners = null;
        }
    }

    /**
     * Adds a {@link EngineFinishListener}.
     * 
     * @param listener the {@link EngineFinishListener}
     */
    public void addFinishListener( EngineFinishListener listener )
    {
        if( finishListeners == null )
        {
            finishListeners = new ArrayList();
        }
        finishListeners.add( listener );
    }

    /**
     * Removes a {@link EngineFinishListener}.
     * 
     * @param listener the {@link EngineFinishListener}
     */
    public void removeFinishListener( EngineFinishListener listener )
    {
        if( finishListeners == null )
        {
            return;
        }
        finishListeners.remove( listener );
    }

    /**
     * Fires a finish event.
     * 
     * @param url the report url
     * @param duration the report renering time
     */
    private void fireFinishEvent( URL url, long duration )
    {
        if( finishListeners == null )
        {
            return;
        }
        EngineFinishEvent event = new EngineFinishEvent( this, url, duration );
        // Listeners are called last-added first. One listener throwing does not stop the others.
        for( int i = finishListeners.size() - 1; i >= 0; i-- )
        {
            try
            {
                ( (EngineFinishListener)finishListeners.get( i ) ).engineFinish( event );
            }
            catch( Throwable t )
            {
                BaseUtils.warning( t );
            }
        }
    }

    /**
     * Returns the list of fields that were used within the specified formula.
     * 
     * @param expr a formula expression
     * @return the field reference
     * @throws ReportException
     * @see Field#getRefName()
     */
    public FormulaField[] getVariableReferences( String expr ) throws ReportException
    {
        checkNotFinished();
        return engineState.formulaParser.getVariableReferences( expr );
    }

    /**
     * The type names of the field tags in the XML report format.
     */
    enum TypeNames
    {
        FormulaField, RecordSelection, GroupSelection, PromptVarField, SqlExprField, SummaryField, SortField, GroupNameField;

        private static HashMap typeMap = new HashMap();
        static
        {
            typeMap.put( FormulaField.toString(), FormulaField );
            typeMap.put( RecordSelection.toString(), RecordSelection );
            typeMap.put( GroupSelection.toString(), GroupSelection );
            typeMap.put( PromptVarField.toString(), PromptVarField );
            typeMap.put( SqlExprField.toString(), SqlExprField );
            typeMap.put( SummaryField.toString(), SummaryField );
            typeMap.put( SortField.toString(), SortField );
            typeMap.put( GroupNameField.toString(), GroupNameField );
        }

        private static TypeNames fromName( String type )
        {
            return (TypeNames)typeMap.get( type );
        }
    }

    /**
     * Called in load methods for Start Tag
     */
    public NodeParser parseElement( ReportElement parent, String qName, Attributes atts, Map context )
        throws ElementParseException
    {
        try
        {
            ReportElement element = ReportElement.fromName( qName );
            if( element == ReportElement.Unknown )
            {
                // here we ignore unsupported tags.
                return null;
            }
            else if( element == ReportElement.Field )
            {
                String aname = atts.getValue( "type" );
                TypeNames types = TypeNames.fromName( aname );
                if( types != null )
                {
                    String sValueType = atts.getValue( "valueType" );
                    int valueType = -1;
                    // Only known base types are kept; any other valueType attribute becomes -1.
                    if( sValueType != null )
                    {
                        int vt = Integer.valueOf( sValueType );
                        switch( vt % 128 )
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
                                valueType = vt % 128;
                                break;
                            default:
                                break;
                        }
                    }
                    switch( types )
                    {
                        case FormulaField:
                            // Created under a temporary name; the real name comes from the nested
                            // content before updateField runs at the end tag.
                            FormulaField ff = (FormulaField)getFields().addFormulaField(
                                "temp" + System.identityHashCode( aname ), "", 0 );
                            ff.setValueType( valueType );
                            parserStatus.field = ff;
                            return ff;
                        case RecordSelection:
                            ff = new FormulaField( engineState );
                            ff.setValueType( valueType );
                            engineState.recordSelection = ff;
                            parserStatus.field = ff;
                            ff.setFormulaType( 1 );
                            return ff;
                        case GroupSelection:
                            ff = new FormulaField( engineState );
                            ff.setValueType( valueType );
                            engineState.groupSelection = ff;
                            parserStatus.field = ff;
                            ff.setFormulaType( 2 );
                            return ff;
                        case PromptVarField:
                            PromptField rp = getFields().addPromptField(
                                "temp" + System.identityHashCode( aname ), "", valueType );
                            parserStatus.field = rp;
                            return rp;
                        case SqlExprField:
                            SQLField sf = new SQLField( engineState );
                            sf.setValueType( valueType );
                            engineState.sqlFields = (SQLField[])Fields.append( engineState.sqlFields, sf );
                            parserStatus.field = sf;
                            return sf;
                        case SummaryField:
                            SummaryField sfp = new SummaryField( engineState );
                            sfp.setValueType( valueType );
                            engineState.summaryFields = (SummaryField[])Fields.append( engineState.summaryFields, sfp );
                            parserStatus.field = sfp;
                            return sfp;
                        case SortField:
                            SortField sp = new SortField( engineState );
                            sp.setValueType( valueType );
                            engineState.sortFields = (SortField[])Fields.append( engineState.sortFields, sp );
                            parserStatus.field = sp;
                            return sp;
                        case GroupNameField:
                            GroupField gp = new GroupField( engineState );
                            gp.setValueType( valueType );
                            engineState.groupFields = (GroupField[])Fields.append( engineState.groupFields, gp );
                            parserStatus.field = gp;
                            return gp;
                        default:
                            BaseUtils.debug( "unknown Field type: " + types );
                            return null;
                    }
                }
                else
                {
                    BaseUtils.debug( "No type given for <Field> Tag! " );
                    return null;
                }
            }
            NodeParser parser = null;
            switch( element )
            {
                case Formats:
                    Fields fields = engineState.getEngine().getFields();
                    fields.elementList = new ElementList();
                    fields.fieldList = new FieldList();
                    String majorRptVersionString = atts.getValue( "major_version" );
                    // major_version and minor_version are required; a missing one fails the parse.
                    int majorRptVersion = Integer.parseInt( majorRptVersionString );
                    engineState.reportProperties.setMajorVersion( majorRptVersion );
                    String minorRptVersionString = atts.getValue( "minor_version" );
                    int minorRptVersion = Integer.parseInt( minorRptVersionString );
                    engineState.reportProperties.setMinorVersion( minorRptVersion );
                    String xmlVersionString = atts.getValue( "major_xml_version" );
                    if( xmlVersionString != null )
                    {
                        int xmlVersion = Integer.parseInt( xmlVersionString );
                        // A newer XML version is only recorded as a load warning, and loading
                        // continues.
                        if( xmlVersion > getMajorVersion() )
                        {
                            if( loadExceptions == null )
                            {
                                loadExceptions = new ArrayList();
                            }
                            loadExceptions.add( ReportExceptions.create( "LoadingNewerVersion",
                                xmlVersionString ) );
                        }
                        engineState.reportProperties.setMajorXmlVersion( xmlVersion );
                    }
                    xmlVersionString = atts.getValue( "minor_xml_version" );
                    if( xmlVersionString != null )
                    {
                        int xmlVersion = Integer.parseInt( xmlVersionString );
                        engineState.reportProperties.setMinorXmlVersion( xmlVersion );
                    }
                    engineState.reportProperties.setCCFormat( true );
                    return parser;
                case Table:
                    String driver = atts.getValue( "dll" );
                    String url = atts.getValue( "host" );
                    String schema = atts.getValue( "schema" );
                    String catalog = atts.getValue( "catalog" );
                    String user = atts.getValue( "user" );
                    String password = atts.getValue( "password" );
                    String jdbcUrl = atts.getValue( "url" );
                    String properties = atts.getValue( "properties" );
                    String code = BaseUtils.decodePassword( password );
                    // A decoded non-empty password marks the tables to save the password; an empty
                    // one is stored as null.
                    if( code != null && code.length() > 0 )
                    {
                        getDatabaseTables().setSavePassword( true );
                    }
                    else
                    {
                        code = (String)null;
                    }
                    if( url != null )
                    {
                        Datasource ds = parserStatus.datasource = new Datasource( driver, url, schema,
                            catalog, user, code, this );
                        getDatabaseTables().addDatasource( ds );
                        if( jdbcUrl != null && jdbcUrl.length() > 0 )
                        {
                            ds.setUrl( jdbcUrl );
                        }
                        if( properties != null )
                        {
                            AttributeIds.applyProperties( properties, ds, engineState.reportUrl );
                        }
                    }
                    return parser;
                case Datasource:
                    String name = atts.getValue( "name" );
                    // An existing configuration is reused by name. Otherwise a new one is created
                    // and filled by the following DatasourceProperty tags.
                    if( DataSourceConfigurationManager.exists( name ) )
                    {
                        // case: there is already a datasource configuration
                        this.parserStatus.datasource = getDatabaseTables().createDatasource( name );
                    }
                    else
                    {
                        Datasource ds = new Datasource( name, this );
                        DataSourceConfiguration dc = new DataSourceConfiguration( name );
                        this.parserStatus.configuration = dc;
                        ds.setDataSourceConfiguration( dc );
                        getDatabaseTables().addDatasource( ds );
                        this.parserStatus.datasource = ds;
                    }
                    return parser;
                case DatasourceProperty:
                    if( this.parserStatus.configuration != null )
                    {
                        String key = atts.getValue( "name" );
                        String value = atts.getValue( "value" );
                        String skey = DataSourceConfigurationFile.unescapeXml( key );
                        String svalue = DataSourceConfigurationFile.unescapeXml( value );
                        if( skey.equals( "password" ) )
                        {
                            svalue = BaseUtils.decodePassword( svalue );
                        }
                        this.parserStatus.configuration.addProperty( skey, svalue );
                    }
                    return parser;
                case TableSource:
                    String aliasName = atts.getValue( "alias" );
                    String databaseIdentifier = atts.getValue( "databaseIdentifier" );
                    // A table source outside any datasource gets an empty datasource created for
                    // it.
                    if( parserStatus.datasource == null )
                    {
                        parserStatus.datasource = new Datasource( (String)null, (String)null,
                            (String)null, (String)null, (String)null, (String)null, this );
                        getDatabaseTables().addDatasource( parserStatus.datasource );
                    }
                    return parserStatus.datasource.createTableSource( databaseIdentifier, aliasName );
                case Join:
                    String r1Name = atts.getValue( "from" );
                    String r2Name = atts.getValue( "to" );
                    String sType = atts.getValue( "type" );
                    Join join = new Join( this.engineState, DatabaseTables.parseJoinType( sType ), r1Name, r2Name );
                    getDatabaseTables().getJoins().add( join );
                    return join;
                case PaperSize:
                    // A PaperSize tag forces orientation 1 with the user-defined paper size (256);
                    // width and height follow from the nested content.
                    getReportProperties().setPaperOrient( 1, 256 );
                    // width and height are set to the ReportProperties
                    return engineState.reportProperties;
                case Parameter:
                    int type = AttributeIds.getElementType( atts );
                    switch( type )
                    {
                        // these Objects can have inner Objects
                        case 24:
                        case 27:
                        case 33:
                            parser = new ElementParser( type, this.engineState );
                            break;
                        case 30:
                            int secNr = Integer.parseInt( atts.getValue( "id" ) );
                            parser = new ElementParser( type, this.engineState, secNr );
                            break;
                        default:
                            break;
                    }
                    break;
                case MasterTableSelect:
                    break;
                case Prompt:
                    // Each Prompt tag appends one parameter value; the literal "null" is stored as
                    // null.
                    if( engineState.getDatabaseTables().getParameterValues() == null )
                    {
                        engineState.getDatabaseTables().setParameterValues( new String[1] );
                    }
                    else // append one entry
                    {
                        String[] oldList = engineState.getDatabaseTables().getParameterValues();
                        String[] newList = new String[engineState.getDatabaseTables().getParameterValues().length + 1];
                        System.arraycopy( oldList, 0, newList, 0, oldList.length );
                        engineState.getDatabaseTables().setParameterValues( newList );
                    }
                    String value = atts.getValue( "value" );
                    if( "null".equals( value ) ) // indicates possible null value for prompt
                    {
                        value = (String)null;
                    }
                    engineState.getDatabaseTables().getParameterValues()[engineState.getDatabaseTables()
                        .getParameterValues().length - 1] = value;
                    return parser;
                case Warning:
                    if( loadExceptions == null )
                    {
                        loadExceptions = new ArrayList();
                    }
                    return new WarningParser();
                default:
                    return parser;
            }
            String mask = atts.getValue( "mask" );
            if( mask != null )
            {
                // Bits 1 to 32 of mask set the six master table flags in order. Example: mask 5
                // sets flags 0 and 2. The parameter values are cleared.
                int nr = Integer.valueOf( mask );
                engineState.getDatabaseTables().getMasterTableFlags()[0] = 0 < ( nr & 1 );
                engineState.getDatabaseTables().getMasterTableFlags()[1] = 0 < ( nr & 2 );
                engineState.getDatabaseTables().getMasterTableFlags()[2] = 0 < ( nr & 4 );
                engineState.getDatabaseTables().getMasterTableFlags()[3] = 0 < ( nr & 8 );
                engineState.getDatabaseTables().getMasterTableFlags()[4] = 0 < ( nr & 16 );
                engineState.getDatabaseTables().getMasterTableFlags()[5] = 0 < ( nr & 32 );
                engineState.getDatabaseTables().setParameterValues( (String[])null );
            }
            return parser;
        }
        catch( ReportException ex )
        {
            BaseUtils.warning( ex );
            return null;
        }
    }

    /**
     * not used
     */
    public void parseText( String str, Map context )
    {
    }

    /**
     * Called in load methods for End Tag
     */
    public void parseEndElement( ReportElement parent, String qName, Map context ) throws ElementParseException
    {
        try
        {
            ReportElement element = ReportElement.fromName( qName );
            switch( element )
            {
                case Formats:
                    engineState.getEngine().getFields().endLoading();
                    break;
                case Table:
                    // Clearing the datasource on the end tag keeps later table sources from
                    // attaching to it.
                    parserStatus.datasource = null;
                    break;
                case TableSource:
                    parserStatus.tableSource = null;
                    break;
                case Field:
                    // The field is finished only after its nested content is parsed.
                    getFields().updateField( parserStatus.field, 0 );
                    parserStatus.field = null;
                    break;
                default:
                    break;
            }
        }
        catch( ReportException ex )
        {
            BaseUtils.warning( ex );
        }
    }

    public boolean isDOMParser()
    {
        return false;
    }

    public void parseDOM( Node node, Map context ) throws ElementParseException
    {
    }

    void applyReportPropertiesFlag( boolean ccFormat )
    {
        try
        {
            getReportProperties().setCCFormat( ccFormat );
        }
        catch( ReportException ex )
        {
            BaseUtils.warning( ex );
        }
    }

    void setReferenceState( int state )
    {
        this.referenceState = state;
    }

    /**
     * Gets the reference state.
     * <ul>
     * <li>0: nothing</li>
     * <li>1: current initialization</li>
     * <li>2: finished</li>
     * </ul>
     * 
     * @return the reference state
     */
    int getReferenceState()
    {
        return referenceState;
    }

    /**
     * Returns the report context of this engine.
     * 
     * @return the report context
     */
    ReportContext2 getEngineState()
    {
        return engineState;
    }

    /**
     * A non public helper class that collects the text of warnings as load exceptions.
     */
    private class WarningParser implements NodeParser
    {

        public boolean isDOMParser()
        {
            return false;
        }

        public void parseDOM( Node node, Map context ) throws ElementParseException
        {
            // nothing to do
        }

        public NodeParser parseElement( ReportElement element, String qName, Attributes atts, Map context )
            throws ElementParseException
        {
            return null;
        }

        public void parseEndElement( ReportElement element, String qName, Map context )
            throws ElementParseException
        {
            // nothing to do
        }

        public void parseText( String str, Map context )
        {
            // Warning text is collected as load exceptions with code 3100. The list is created
            // when the Warning tag starts.
            loadExceptions.add( new ReportException( str, 3100 ) );
            BaseUtils.warning( str );
        }

    }

}
