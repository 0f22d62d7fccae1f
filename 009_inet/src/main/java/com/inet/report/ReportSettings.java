package com.inet.report;

import com.inet.adhoc.io.IRequestHandlerFactory;
import com.inet.lib.core.OS;
import com.inet.lib.list.ObjectList;
import com.inet.lib.list.StringList;
import com.inet.lib.util.IOFunctions;
import com.inet.report.cache.Cache;
import com.inet.report.cache.CacheManager;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.certificate.ConfigurationCertificateFactory;
import com.inet.report.config.Configuration;
import com.inet.report.config.ConfigurationChangeEvent;
import com.inet.report.config.ConfigurationChangeListener;
import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.ConfigurationModificationEvent;
import com.inet.report.config.font.FontLoader;
import com.inet.report.config.gui.swing.ConfigurationImportChecker;
import com.inet.report.config.gui.swing.ImportTableModel;
import com.inet.report.formula.FormulaContext;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Messages;
import com.inet.report.logging.LogFileObserver;
import com.inet.report.pool.ConnectionPool;
import com.inet.report.pool.PoolManager;
import com.inet.report.schedule.Scheduler;
import com.inet.report.schedule.server.SchedulerRequestHandler;
import com.inet.report.statistic.Statistics;
import com.inet.report.translation.Translations;
import com.inet.report.util.CCConstants;
import com.inet.report.util.CacheListener;
import com.inet.report.util.HtmlUtils;
import com.inet.report.util.UpdateableClassLoader;
import com.inet.report.util.UrlCoder;

import java.awt.FontMetrics;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.security.AccessControlException;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds the configuration settings and some utility methods for report requests.
 */
public final class ReportSettings extends ReportKeyFactory {

    private static final String FAQ_URL = "http://www.acme.example/documentation/reports/online-help/support/faq/index.html";

    private static boolean onErrorExecuteSqlWithoutSf = true;

    private static boolean fontAutoScaling = false;

    private static boolean useNativeFonts = false; // logical font names,
                                                   // default false

    private static boolean useSetPageDevice = false; // use the postscript
                                                     // setPageDevice (for
                                                     // odd/even printing) or
                                                     // not, default false

    private static boolean useImageCompression = false; // compress the images
                                                        // inside the report,
                                                        // default false

    private static boolean logData = false;

    private static int queryTimeout = 180000;

    private static boolean viewerFlag = false;

    private static boolean hasGroupTreeFlag = false;

    private static boolean compressedPdf = false;

    /**
     * If true the locale will be used for the runtime formatting of each report request coming from the
     * client.
     */
    private static boolean useClientLocale = true;

    /**
     * If true the time zone will be used for the runtime formatting of each report request coming from the
     * client.
     */
    private static boolean useClientTimezone = false;

    private static boolean compatibilityLevelAtLeast10 = false;

    public static final String[] EMPTY_STRINGS = new String[0];

    public static String[] addressFilterIncludes = EMPTY_STRINGS;

    public static String[] addressFilterExcludes = null;

    public static String[][] addressFilterRanges = null;

    // Prompt
    public static final String PROPKEY_PROMPT_BEHAVIOR = "PromptBehavior";

    public static final String PROPVALUE_VALUES_MUST_BE_EXPLICITLY_SET = "VALUES_MUST_BE_EXPLICITLY_SET";

    public static final String PROPVALUE_TAKE_VALUE_FROM_DEFAULT_VALUES = "TAKE_VALUE_FROM_DEFAULT_VALUES";

    public static final String PROPVALUE_NEVER_PROMPT = "NEVER_PROMPT";

    public static final String PROPKEY_CLIENT_ADDRESS = "clientadress";

    public static final String HTTP_METHOD = "http_method";

    public static final String HTTP_URL = "http_url";

    private static boolean schedulerEnabled = false;

    private static ObjectList requestHandlers = new ObjectList( 2 );

    /**
     * The Common configuration.
     */
    public static Configuration configuration;

    private static String languageResource;

    private static HashMap resourceBundleCache;

    private static String formulaExpanderClass;

    static PropertiesChecker propertiesChecker;

    /**
     * Version of the Java Runtime.
     */
    private static double javaVersion;

    private static boolean firstTime;
    // can be null
    /**
     * Resource management for connection pool.
     */
    private static PoolManager poolManager;

    private static LogFileObserver logFileObserver;

    /**
     * The content types of the supported formats.
     */
    public static final String BIN = "application/crystalclear";

    public static final String PDF = "application/pdf";

    public static final String PS = "application/ps";

    public static final String RTF = "application/msword";

    public static final String XLS = "application/vnd.ms-excel";

    public static final String CSV = "text/x-comma-separated-values";

    public static final String XML = "text/xml; charset=UTF-8";

    public static final String TXT = "text/plain";

    public static final String HTM = "text/html; charset=UTF-8";

    public static final String JPEG = "image/jpeg";

    public static final String PNG = "image/png";

    public static final String GIF = "image/gif";

    public static final String JPG = "image/jpeg";

    public static final String BMP = "image/bmp";

    public static final String CSS = "text/css";

    public static final String SVG = "image/svg+xml";

    public static final String JRA = "application/jra";

    public static final String JAR = "application/java-archive";

    /**
     * maps report names to the resolved report URLs
     */
    final static HashMap reportUrlMap = new HashMap();

    /**
     * the list of known file extensions.
     */
    final static HashSet<String> knownFileExtensions = new HashSet<>();
    static {
        // reload the configuration when it changes
        try {
            ConfigurationManager configMgr = ConfigurationManager.getInstance();
            configuration = configMgr.getCurrent();
            configMgr.addConfigurationChangeListener( new ConfigurationChangeListener() {
                @Override
                public void configurationChanged( ConfigurationChangeEvent e ) {
                    if( e.getType() == 0 ) {
                        reloadConfiguration();
                    } else if( e.getType() == 2 ) {
                        for( String key : ( (ConfigurationModificationEvent)e ).getChangedKeys() ) {
                            if( key.equals( LicenseChecker.LICENSEKEY ) ) {
                                String reloadedLicenseKey = configuration.get( LicenseChecker.LICENSEKEY, "" ).trim();
                                LicenseChecker.initLicense( reloadedLicenseKey, configuration.get( "application", "" ) );
                            } else if( key.startsWith( "log." ) ) { // only if logging configuration has changed
                                reinitLogging();
                            }
                        }
                    }
                }
            } );
        } catch( RuntimeException e ) {
            e.printStackTrace();
            throw e;
        }
        BaseUtils.setMessageBundle( MessageBundle.getInstance( "CC" ) );  // load language resource for 'CC'
        // ensure that the configuration is loaded at least once
        firstTime = true;

        try {
            javaVersion = Double.parseDouble( System.getProperty( "java.version" ).substring( 0, 3 ) );
        } catch( Throwable t ) {
            javaVersion = 1.5d; // take save value
            t.printStackTrace();
        }

        knownFileExtensions.add( "pdf" );
        knownFileExtensions.add( "htm" );
        knownFileExtensions.add( "html" );
        knownFileExtensions.add( "rtf" );
        knownFileExtensions.add( "xls" );
        knownFileExtensions.add( "svg" );
        knownFileExtensions.add( "csv" );
        knownFileExtensions.add( "data" );
        knownFileExtensions.add( "txt" );
        knownFileExtensions.add( "ps" );
        knownFileExtensions.add( "ps2" );
        knownFileExtensions.add( "ps3" );
    }

    /**
     * Private constructor so that no instance could be created.
     */
    private ReportSettings() {
        // nothing to do here
    }

    /*
     * utility functions for the time management
     */
    static long getCheckpointDuration( ArrayList<Long> checkpoints, StringList labels ) {
        long start = ( checkpoints.get( 0 ) ).longValue();
        long end = ( checkpoints.get( checkpoints.size() - 1 ) ).longValue();
        if( BaseUtils.isDebug() ) {
            if( checkpoints.size() == labels.size() ) {
                BaseUtils.debug( "Report checkpoints" );
                for( int i = 0; i < checkpoints.size(); i++ ) {
                    long pointTime = ( checkpoints.get( i ) ).longValue();
                    String name = (String)labels.elementAt( i );
                    BaseUtils.debug( "Checkpoint " + name + ": " + ( pointTime - start ) + "ms" );
                }
            }
        }
        return end - start;
    }

    /**
     * Get the Context object for the engine.
     *
     * @param eng the engine
     * @return the Context
     */
    public static ReportContext getCms( final Engine eng ) {
        return eng.reportContext;
    }

    /**
     * Get the FormulaContext object for the engine.
     *
     * @param eng the engine
     * @return the FormulaContext
     */
    public static FormulaContext getFormulaContext( final Engine eng ) {
        return eng.reportContext.getFormulaContext();
    }

    /**
     * Generate the html representing the error. The html has information about the error and how it was
     * created.
     *
     * @param error the error
     * @param props the request parameters
     * @return the html text
     */
    static byte[] buildErrorPage( Throwable error, final Properties props ) {
        if( error instanceof PromptRequestWarning ) {
            return PromptPage.render( (PromptRequestWarning)error, props );
        }
        if( (error instanceof ReportException ) && ((ReportException)error).messageId == 2500 ) {
            props.put( "adress", "?init=scheduler" );
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                SchedulerRequestHandler.writeErrorPage( os, props, (ReportException)error );
                return os.toByteArray();
            } catch (IOException e) {
                // fall through to error html
            }
        }
        String html;
        try {
            final InputStream input = BaseUtils.resourceClass.getResourceAsStream( "error.html" );
            final byte[] temp = IOFunctions.readBytes( input );
            input.close(); // important not to keep too many open streams around
            final byte[] template = temp;
            html = BaseUtils.bytesToString( template );
            final String[] fields = new String[8];

            String message = error.getMessage();
            if( message == null || message.length() < 20 ) {
                final String clazz = error.getClass().getName();
                String cl = clazz.substring( clazz.lastIndexOf( '.' ) + 1 );
                if( message != null ) {
                    message = cl + ": " + message;
                } else {
                    message = cl;
                }
            }
            fields[0] = HtmlUtils.escapeHtml( message ).replace( "\n", "<BR>" );
            if( error instanceof ReportException ) {
                fields[1] = String.valueOf( ( (ReportException)error ).getErrorCode() );
            } else {
                fields[1] = "";
            }
            fields[2] = HtmlUtils.escapeHtml( props.getProperty( "format", props.getProperty( "init", "" ) ) );
            fields[3] = HtmlUtils.escapeHtml( Engine.getVersion() );

            try {
                fields[4] = HtmlUtils.escapeHtml( java.lang.System.getProperty( "java.version", "" ) + "; "
                        + java.lang.System.getProperty( "java.vm.name", "" ) + "; "
                        + java.lang.System.getProperty( "java.vendor" ) );
            } catch( Throwable t ) {
                fields[4] = "";
            }
            try {
                fields[5] = HtmlUtils.escapeHtml( java.lang.System.getProperty( "os.name", "" ) + " "
                        + java.lang.System.getProperty( "os.version", "" ) );
            } catch( Throwable t ) {
                fields[5] = "";
            }

            fields[6] = String.valueOf( CacheManager.getCacheInfo() );

            StringWriter buffer = new StringWriter();
            error.printStackTrace( new PrintWriter( buffer ) );
            // replace html tags to avoid html in html
            fields[7] = HtmlUtils.escapeHtml( buffer.toString() );
            String text;
            // replace "{" + number + "}" by the error data from fields
            for( int i = 0; i < fields.length; i++ ) {
                int start = 0;
                while( true ) {
                    int idx = html.indexOf( "{" + i + "}", start );
                    if( idx < 0 ) {
                        break;
                    }
                    text = String.valueOf( fields[i] );
                    html = html.substring( 0, idx ) + fields[i] + html.substring( idx + 3 );
                    start = idx + text.length();
                }
            }
        } catch( Throwable e ) {
            BaseUtils.printStackTrace( e );
            html = error.toString();
        }
        if( BaseUtils.isWarningEnabled() ) {
            BaseUtils.warning( "sending HTML error:" + error.toString() );
        }
        return BaseUtils.stringToBytes( html );
    }

    static public void applyProperties( Object setburster, final Engine eng, final Properties props,
                                        final PropertiesChecker checker, final Object reqData, final boolean isSubreport )
            throws ReportException {
        // report required
        if( props.getProperty( "report" ) == null && !isSubreport ) {
            BaseUtils.warning( Messages.getMsg( "NoRptFile" ) );
            return;
        }
        // the user properties
        eng.setUserProperties( props );
        // queryfile (needs basefile for URL resolving, report must be set)
        if( props.getProperty( "queryfile" ) != null ) {
            try {
                String base = props.getProperty( "report" );
                if( base.indexOf( ':' ) < 3 ) {
                    base = "file:" + base;
                }
                URL rbase = new URL( base );
                eng.setQueryFile( new URL( rbase, props.getProperty( "queryfile" ) ), eng.reportContext.id );
            } catch( Throwable e ) {
                throw ReportExceptionFactory.createReportException( ErrorCode.InvalidQryURL );
            }
        }
        // report
        if( !isSubreport ) {
            eng.setReportFile( props.getProperty( "report" ) );
        }
        // SF
        if( props.getProperty( "sf" ) != null ) {
            eng.setSF( props.getProperty( "sf" ) );
        }
        // locale
        String locale = props.getProperty( "locale" );
        if( locale != null && useClientLocale && locale.length() >= 2 ) {
            String lang;
            String country;
            lang = locale.substring( 0, 2 );
            // country of the locale, else country of server
            country = locale.length() >= 5 ? locale.substring( 3, 5 ) : eng.reportContext.serverLocale.getCountry();
            eng.setClientLocale( new Locale( lang, country ) );
        }
        // limit
        if( props.getProperty( "stopafterpage" ) != null ) {
            eng.stopAfterPage( Integer.parseInt( props.getProperty( "stopafterpage", "0" ) ) );
        }

        // get all datasources
        ArrayList<Datasource> dss = collectDatasources( eng );
        // global url
        String url = props.getProperty( "url" );
        if( url != null ) {
            for( int i = 0; i < dss.size(); i++ ) {
                dss.get( i ).setUrl( url );
            }
        }
        // global dll
        String dll = props.getProperty( "dll" );
        if( dll != null ) {
            for( int i = 0; i < dss.size(); i++ ) {
                dss.get( i ).setDll( dll );
            }
        }
        // global datasource
        String datasource = props.getProperty( "datasource" );
        if( datasource != null ) {
            for( int i = 0; i < dss.size(); i++ ) {
                dss.get(i).setDataSourceConfigurationName( datasource );
            }
        }
        // global host
        String host = props.getProperty( "host" );
        if( host != null ) {
            for( int i = 0; i < dss.size(); i++ ) {
                dss.get( i ).setHost( host );
            }
        }

        // global catalog (database is deprecated id)
        String database = props.getProperty( "catalog" );
        if( database == null ) {
            database = props.getProperty( "database" );
        }
        if( database != null ) {
            for( int i = 0; i < dss.size(); i++ ) {
                dss.get( i ).setCatalog( database );
            }
        }
        // global schema
        String schema = props.getProperty( "schema" );
        if( schema != null ) {
            for( int i = 0; i < dss.size(); i++ ) {
                dss.get( i ).setSchema( schema );
            }
        }
        // parse indexed properties
        String tempKey;
        for( Enumeration e = props.propertyNames(); e.hasMoreElements(); ) {
            tempKey = (String)e.nextElement();
            final String key = tempKey.toLowerCase();

            // optimization: is the property name a candidate?
            int no = -1;
            int keyPrefixLength = -1;
            for( CCConstants.IndexedProperty prop : CCConstants.IndexedProperty.values() ) {
                if( key.startsWith( prop.name() ) ) {
                    keyPrefixLength = prop.name().length();
                    no = prop.getType();
                }
            }
            if( no == -1 ) {
                continue;
            }
            // get the property
            final String val = props.getProperty( tempKey );
            if( val == null ) {
                continue;
            }
            // analyze the existing indexed property
            final String idx = tempKey.substring( keyPrefixLength );

            // check if the property is well defined (== Field name)
            // do not make it locale specific, otherwise prompting won't work
            if( eng.reportContext.findField( idx ) != null ) {
                if( no == 6 && idx != null && !idx.equals( "onrefresh" ) && idx.length() > 0 ) {
                    eng.setPrompt( idx, val );
                }
                continue;
            }

            // convert the index into a number
            int index = -1;
            try {
                index = Integer.valueOf( idx );
            } catch( Throwable ex ) {
                continue;
            }

            // these properties are processed for datasources as well as subreports
            switch( no ) {
                case 8: { // the indexed password, encrypted
                    // decrypt the password
                    Datasource ds = null;
                    final String text = BaseUtils.decrypt( val );
                    ds = findDatasource( eng, index );
                    if( ds != null ) {
                        ds.setPassword( text );
                    }
                }
                break;
                case 4: { // the indexed user
                    Datasource ds = null;
                    ds = findDatasource( eng, index );
                    if( ds != null ) {
                        ds.setUsername( val );
                    }
                }
                break;
                case 14: { // the indexed datasource
                    Datasource ds = null;
                    ds = findDatasource( eng, index );
                    if( ds != null ) {
                        ds.setDataSourceConfigurationName( val );
                    }
                }
                break;
                case 10: { // the indexed dll
                    Datasource ds = null;
                    ds = findDatasource( eng, index );
                    if( ds != null ) {
                        ds.setDll( val );
                    }
                }
                break;

                case 9: { // the indexed host
                    Datasource ds = null;
                    ds = findDatasource( eng, index );
                    if( ds != null ) {
                        ds.setHost( val );
                    }
                }
                break;
                case 11: { // the indexed catalog
                    Datasource ds = null;
                    ds = findDatasource( eng, index );
                    if( ds != null ) {
                        ds.setCatalog( val );
                    }
                }
                break;
                case 12: { // the indexed schema
                    Datasource ds = null;
                    ds = findDatasource( eng, index );
                    if( ds != null ) {
                        ds.setSchema( val );
                    }
                }
                break;
                case 13: { // the indexed url
                    Datasource ds = null;
                    ds = findDatasource( eng, index );
                    if( ds != null ) {
                        ds.setUrl( val );
                    }
                }
                break;
                case 5:
                    eng.setSproc( val, index );
                    break;
                case 6:
                    eng.setPrompt( val, index );
                    break;

            }
        }
        // check subreport_ondemand, subreport after subreport setting
        String name = props.getProperty( "subreport_ondemand", null );
        if( name != null ) {
            eng.selectSubreport( decode( name ) );
        }
        name = props.getProperty( "subreport", null );
        if( name != null ) {
            eng.selectSubreport( name );
        }

        // the user name
        String t1 = props.getProperty( "user" );
        if( t1 != null ) {
            for( int i = 0; i < dss.size(); i++ ) {
                dss.get( i ).setUsername( t1 );
            }
        }
        // the password
        t1 = props.getProperty( "password" );
        if( t1 != null ) {
            try {
                t1 = BaseUtils.decrypt( t1 );
            } catch( Throwable e ) {
                // ignore
                BaseUtils.printStackTrace( e );
            }
            for( int i = 0; i < dss.size(); i++ ) {
                dss.get( i ).setPassword( t1 );
            }
        }
        // the dbsql if any
        t1 = props.getProperty( "sql" );
        if( t1 != null ) {
            // only permit select statements
            // check for select
            t1 = t1.toLowerCase().trim();
            // one query or call only: a semicolon may end the statement but no further statement may follow it
            if( !t1.startsWith( "select" ) && !t1.startsWith( "with" ) && !t1.startsWith( "exec" ) &&
                !t1.startsWith( "call" ) && !t1.startsWith( "{call" ) && !t1.startsWith( "{?=call" )
                || t1.indexOf( ';' ) != -1 && t1.substring( t1.indexOf( ';' ) ).replace( ';', ' ' ).trim().length() > 0 ) {
                throw ReportExceptionFactory.createReportException( ErrorCode.SqlNotSelect );
            }
            eng.setSql( props.getProperty( "sql" ) );
        }
        // group sf
        if( props.getProperty( "gf" ) != null ) {
            eng.setGF( props.getProperty( "gf" ) );
        }
        // check the other user properties
        if( checker != null ) {
            try {
                checker.checkProperties( eng, props, reqData );
            } catch( final ReportException e ) {
                throw e;
            } catch( final Throwable e ) {
                BaseUtils.warning( "Could not check properties:" );
                BaseUtils.printStackTrace( e );
            }
        }
        // set options of the ordinary report
        eng.applyReportOptions();
        // set options of the rpts as subReports
        eng.applySubreportOptions();
    }

    private static ArrayList<Datasource> collectDatasources( Engine eng ) throws ReportException {
        ArrayList<Datasource> dss = new ArrayList<>( eng.getDatabaseTables().getTableCount() + ( eng.reportContext.subreports == null ? 0 : eng.reportContext.subreports.size() ) );
        // first of main report
        for( int i = 0; i < eng.getDatabaseTables().getDatasourceCount(); i++ ) {
            dss.add( eng.getDatabaseTables().getDatasource( i ) );
        }
        for( int j = 0; eng.reportContext.subreports != null && j < eng.reportContext.subreports.size(); j++ ) {
            Engine sub = eng.reportContext.subreports.get( j ).getEngine();
            for( int i = 0; i < sub.getDatabaseTables().getDatasourceCount(); i++ ) {
                dss.add( sub.getDatabaseTables().getDatasource( i ) );
            }
        }
        return dss;
    }

    private static Datasource findDatasource( Engine eng, int index ) {
        DatabaseTables dt = eng.reportContext.getDatabaseTables();
        if( index < dt.getDatasourceCount() ) {
            return dt.getDatasource( index );
        }
        index -= dt.getDatasourceCount();
        for( int j = 0; eng.reportContext.subreports != null && j < eng.reportContext.subreports.size(); j++ ) {
            dt = eng.reportContext.subreports.get( j ).getDatabaseTables();
            if( index < dt.getDatasourceCount() ) {
                return dt.getDatasource( index );
            }
            index -= dt.getDatasourceCount();
        }
        return null;
    }

    protected static boolean isDatabaseExportType( int type ) {
        return type == 6 ||
            type == 11 ||
            type == 10 || type == 15 ||
            type == 9 ||
            type == 14 ||
            type == 8 ||
            type == 7;

    }

    /**
     * Takes the report and all parameters from the given string and stores them in the properties.
     * If the first entry of the string is no key=value pair, it is stored as the "report" property.
     *
     * @param url the command string
     * @param props the Properties where the information is stored
     * @param ignoreOverwriting if true a debug message is written if some property gets overwritten
     */
    public static void saveParams( final String url, final Properties props, final boolean ignoreOverwriting ) {
        if( url == null || url.length() == 0 ) {
            return;
        }
        final String test = url.replace( '?', '&' );
        final String rptName;
        if( test.indexOf( '&' ) == -1 ) {
            rptName = test;
        } else {
            rptName = test.substring( 0, test.indexOf( '&' ) );
        }
        if( rptName.indexOf( '=' ) != -1 ) {
            parseParams( test, props, ignoreOverwriting );
        }
        // if no key=value the report was given
        else {
            // report should be the first parameter
            props.put( "report", rptName );
            parseParams( test.substring( test.indexOf( '&' ) + 1 ), props, ignoreOverwriting );
        }
    }

    static String resolveExportFormat( Properties props ) {
        String report = props.getProperty( "report" );
        if( report == null ) {
            report = props.getProperty( "context" );
            if( report == null ) {
                return ""; // no report, cancel here
            }
            if( report.startsWith( "/" ) ) {
                report = report.substring( 1 );
            }
            // overwrite report property with relative context (without leading
            // slash)
            props.put( "report", report );
            props.remove( "context" );
        }
        int epos = report.lastIndexOf( '.' );
        if( epos < 0 ) {
            return "";
        }
        String ext = report.substring( epos + 1 ).toLowerCase();

        if( knownFileExtensions.contains( ext ) ) {
            // export format
            props.put( "init", ext );
            report = report.substring( 0, report.length() - ext.length() ) + "rpt";
            props.put( "report", report );
            ext = "rpt";
        }
        return ext;
    }

    static void parseParams( final String url, final Properties props,
                             final boolean ignoreOverwriting ) {
        int pos;
        int old = 0;
        while( ( pos = url.indexOf( '&', old ) ) != -1 ) {
            final String temp = url.substring( old, pos );
            final int eq = temp.indexOf( '=' );
            if( eq != -1 ) { // found
                String key = temp.substring( 0, eq )
                    .toLowerCase();
                // do not let the value become lowercase
                String val = temp.substring( eq + 1 );
                key = UrlCoder.decode( key );
                val = UrlCoder.decode( val );

                if( props.getProperty( key ) != null && ignoreOverwriting
                    && BaseUtils.isDebug() ) {
                    BaseUtils.debug( "Warning, the following property has been specified at least twice: "
                                     + key );
                }
                props.put( key, val );
            }
            old = pos + 1;
        }
        String temp = url.substring( old );
        int eq = temp.indexOf( '=' );
        if( eq != -1 ) { // found
            String key = temp.substring( 0, eq )
                .toLowerCase();
            // do not let the value become lowercase
            String val = temp.substring( eq + 1 );
            key = UrlCoder.decode( key );
            val = UrlCoder.decode( val );

            if( props.getProperty( key ) != null && ignoreOverwriting
                && BaseUtils.isDebug() ) {
                BaseUtils.debug( "Warning, the following property has been specified at least twice: "
                                 + key );
            }
            props.put( key, val );
        }
    }

    static String getRelevantParams( final Properties p ) {
        return getRelevantParamsNoSort( p );
    }

    /**
     * Truncates a string to the maximum width specified using the metrics
     * contained in the graphics context. This routine is usefull if the String
     * is to be displayed in a predetermined area of the screen or printout.
     *
     * @param str The string to truncate.
     * @param fm The metrics for font rendering.
     * @param maxwidth The maximum width that the font may be rendered.
     * @return The truncated String
     */
    static String truncateToWidth( final String str, final FontMetrics fm, final int maxwidth ) {
        if( str != null ) {
            // truncate at first \n
            final int pos = str.indexOf( "\n" );
            String ret;
            if( pos > 0 ) {
                ret = str.substring( 0, pos );
            } else {
                ret = str; // keep the original
            }
            // cut the text if to wide
            int width = 0;
            for( int j = 0; j < ret.length(); j++ ) {
                final char c = str.charAt( j );
                width += fm.charWidth( c );
                if( width > maxwidth ) {
                    return str.substring( 0, j );
                }
            }
            return ret;
        }
        return str;
    }

    /**
     * Shuts down all resources like pools, caches and the scheduler.
     */
    static synchronized void shutdownAll() {
        // stop statistic out
        Statistics.stop();
        // close all active cached resources
        ConnectionPool.shutdown();
        // needed for closing of still open report contexts
        ReportContext.shutdown();
        // flush all remaining cache entries to disk
        Cache.shutdown();
        // kill pool timer if exist
        if( poolManager != null ) {
            poolManager.shutdown();
        }

        Scheduler.getInstance().stop();

        // stop the database metadata cache thread
        Database.metaDataCache.stop();

        // switch the default 'created by' message
        LicenseChecker.setCreatedByMessage( false );
        // the pool http request handler have to be closed too
        IRequestHandlerFactory.shutDownStaticInstance();
    }

    /**
     * Set resource management.
     *
     * @param m the pool manager
     */
    static synchronized void setPoolManager( PoolManager m ) {
        poolManager = m;
    }

    /**
     * Reloads the settings from the current configuration.
     */
    public static synchronized void reloadConfiguration() {
        if( isCurrentConfiguration() && !firstTime ) {
            return;
        }
        firstTime = false;
        ConfigurationManager configMgr = ConfigurationManager.getInstance();
        configuration = configMgr.getCurrent();
        configMgr.setCurrent( configuration );

        int timeout = 0;
        reinitLogging();
        // get info about the license
        final String licensekey = configuration.get( LicenseChecker.LICENSEKEY, "" ).trim();
        final String app = configuration.get( "application", "" );
        String license = LicenseChecker.initLicense( licensekey, app );

        com.inet.report.util.ConfigurationHelper.apply( configuration );

        logData = !configuration.get( "logData", "false" ).equals( "false" );

        // take away use of physical fonts, default only use logical font names
        useNativeFonts = configuration.get( "useNativeFonts", "false" ).trim().equalsIgnoreCase( "true" ) ||
            configuration.get( "UseNativeFonts", "false" ).trim().equalsIgnoreCase( "true" );
        // use setPageDevice postscript commands
        useSetPageDevice = configuration.get( "useSetPageDevice", "false" ).trim().equalsIgnoreCase( "true" ) ||
            configuration.get( "UseSetPageDevice", "false" ).trim().equalsIgnoreCase( "true" );
        // compress the images inside the report, default false
        useImageCompression = configuration.get( "useImageCompression", "false" ).trim().equalsIgnoreCase( "true" )
            || configuration.get( "UseImageCompression", "false" ).trim().equalsIgnoreCase( "true" );

        int cacheType = 0;

        final int tmpTemp = LicenseChecker.getLicenseMode();
        if( tmpTemp > 0 && tmpTemp < 4 ) {
            cacheType = getIntProperty( "cache.type", 0 );
        }

        // useClientLocale
        useClientLocale = !configuration.get( "useClientLocale", "true" ).trim().equalsIgnoreCase( "false" );
        ReportKeyFactory.addAllowedKeyParameter( "locale", useClientLocale );
        // use client time zone
        useClientTimezone = configuration.get("useClientTimezone", "false").trim().equalsIgnoreCase( "true" );
        ReportKeyFactory.addAllowedKeyParameter( "timezone", useClientTimezone );

        // meta data cache settings
        boolean mdcEnabled = getBooleanProperty( "metaDataCache.enabled", false );
        // deactivate the cache for restricted licenses
        if( LicenseChecker.isRestrictedLicense() ) {
            mdcEnabled = false;
        }
        Database.metaDataCacheEnabled = mdcEnabled;
        // timeout in minutes
        long mdcTimeout = getLongProperty( "metaDataCache.timeout", 10 );
        if( mdcTimeout < 1 ) {
            Database.metaDataCache.setTimeout( -1L );
        } else {
            Database.metaDataCache.setTimeout( mdcTimeout * 60 * 1000 );
        }
        if( mdcEnabled ) {
            Database.metaDataCache.setListener( new CacheListener() {

                @Override
                public void keyAdded( Object key ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[METADATACACHE] added key: " + key.toString() );
                    }
                }

                @Override
                public void keyTimedOut( Object key ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[METADATACACHE] timed out key: " + key.toString() );
                    }
                }

                @Override
                public void keyRemoved( Object key ) {
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "[METADATACACHE] removed key: " + key.toString() );
                    }
                }
            } );
        }

        if( BaseUtils.isInfoEnabled() ) {
            final String nameVersionLicense = LicenseChecker.getProductName();
            // output the version information in the log file
            BaseUtils.info( "\n" + nameVersionLicense + " version:         " + Engine.getVersion() );
            String tmp = licensekey;
            if( tmp.length() > 23 ) {
                tmp = tmp.substring( 0, 23 ) + "...";
            }
            BaseUtils.info( "\n" + nameVersionLicense + " license:         " + LicenseChecker.getLicenseText() + " - "
                                + tmp + "\n" );
            // Log licensee
            final String licensee = LicenseChecker.getLicensee();
            if( licensee != null && licensee.length() > 0 ) {
                BaseUtils.info( "Licensee:                            " + licensee + "\n" );
            }
            boolean configLockCheckState = false;
            try {
                configLockCheckState = LicenseChecker.isLocked( 0 );
            } catch( Throwable t ) {
                // ignore
            }
            if( LicenseChecker.getLicenseType() != -1
                && ( !configLockCheckState
                      || !LicenseChecker.isLockValid( 0 )
                      || configLockCheckState
                          && ( LicenseChecker.getLicenseType() == 3
                               || LicenseChecker.getLicenseType() == 2
                               || LicenseChecker.getLicenseType() == 7
                               || LicenseChecker.getLicenseType() == 15 ) ) ) {
                logInfo( "License Key:                         " + licensekey + "\n" );
            }
            logInfo( license );
            logInfo( "Number of processors available:      " + LicenseChecker.getProcessorCount() );
            logInfo( "Operating system name:               " + safeSystemProperty( "os.name" ) + " "
                     + safeSystemProperty( "os.version" ) + " (" + safeSystemProperty( "os.arch" ) + ")" );
            logInfo( "OS patch:                            " + safeSystemProperty( "sun.os.patch.level" ) );
            logInfo( "CPU:                                 " + safeSystemProperty( "sun.cpu.isalist" ) );
            logInfo( "Java Runtime Environment vendor:     " + safeSystemProperty( "java.vendor" ) );
            logInfo( "Java Runtime Environment version:    " + safeSystemProperty( "java.version" ) );
            logInfo( "Java Virtual Machine name:           " + safeSystemProperty( "java.vm.name" ) );
            logInfo( "Java Virtual Machine version:        " + safeSystemProperty( "java.vm.version" ) );
            logInfo( "Java Virtual Machine info:           " + safeSystemProperty( "java.vm.info" ) );
            logInfo( "Java class format version:           " + safeSystemProperty( "java.class.version" ) );
            logInfo( "Java class path:                     " + safeSystemProperty( "java.class.path" ) );
            logInfo( "Java library path:                   " + safeSystemProperty( "java.library.path" ) );
            logInfo( "Java default temp dir:               " + safeSystemProperty( "java.io.tmpdir" ) );
            logInfo( "Java extension directory:            " + safeSystemProperty( "java.ext.dirs" ) );
            long max = ( Runtime.getRuntime().maxMemory() / 1024 / 1024 );
            logInfo( "Maximum memory:                      " + String.valueOf( max ) + " MB" );
            logInfo( "File encoding:                       " + safeSystemProperty( "file.encoding" ) );
            logInfo( "AWT headless property:               " + safeSystemProperty( "java.awt.headless" ) );
            logInfo( "User's account name:                 " + safeSystemProperty( "user.name" ) );
            logInfo( "User's region:                       " + safeSystemProperty( "user.region" ) );
            logInfo( "User's timezone:                     " + safeSystemProperty( "user.timezone" ) );
            logInfo( "Default locale:                      " + Locale.getDefault().toString() );
            logInfo( "User's home directory:               " + safeSystemProperty( "user.home" ) );
            logInfo( "User's current working directory:    " + safeSystemProperty( "user.dir" ) );
            logInfo( "Current time:                        " + Calendar.getInstance().getTime() );
            // log the scope in use
            try {
                String scopeName = ConfigurationManager.getScopeName( configuration.getScope() );
                StringBuffer logmsg = new StringBuffer( "Current configuration (scope/name):  " );
                logmsg.append( ConfigurationManager.getScopeName( configuration.getScope() ) );
                logmsg.append( "/" );
                logmsg.append( configuration.getName() );
                // if configuration is user specific announce who's configuration
                if( scopeName.equalsIgnoreCase( "user" ) ) {
                    logmsg.append( " (User: " );
                    logmsg.append( System.getProperty( "user.name" ) );
                    logmsg.append( " )" );
                }
                BaseUtils.info( logmsg.toString() );
            } catch( Throwable t ) {
                // ignore
            }
            logInfo( "Cache type:                          " + CacheManager.getCacheTypeName( cacheType ) + "\n" );
            if( BaseUtils.isDebug() ) {
                logProperties( configuration.getProperties(), "global config" );
            }
        }
        BaseUtils.info( "If an error occurs while checking or Acme Reports "
                        + "hangs, then please read the Acme Reports FAQ at: "
                        + FAQ_URL
                        + "guidelines.html#DeployUnix" );

        // check the graphical environment
        Image i = null;
        try {
            i = ImageFactory.createImage( 1, 1 );
        } catch( Throwable e ) {
            BaseUtils.printStackTrace( e );
        }
        if( i == null ) {
            BaseUtils.logImportant( "\nCould not initialize the graphical environment.  Please read the FAQ \"Cannot initialize the graphical environment.\" at: "
                         + FAQ_URL + "errors.html#InitializeGraphicalEnvironment" );
        }
        BaseUtils.info( "... done checking environment.\n" );
        if( BaseUtils.classLoader instanceof UpdateableClassLoader ) {
            BaseUtils.refreshClassLoader();
        }
        releaseLibraryLoader();
        loadLibraries();

        // pdf options
        try {
            if( configuration.get( "hasgrouptree" ) == null
                && configuration.get( "hasGroupTree" ) == null ) {
                hasGroupTreeFlag = true;
            } else {
                hasGroupTreeFlag = configuration.get( "hasgrouptree", "false" ).trim().equalsIgnoreCase( "true" ) ||
                    configuration.get( "hasGroupTree", "false" ).trim().equalsIgnoreCase( "true" );
            }

            if( configuration.get( "compressedpdf" ) == null
                && configuration.get( "compressedPdf" ) == null
                && configuration.get( "CompressedPdf" ) == null
                && configuration.get( "CompressedPDF" ) == null ) {
                compressedPdf = true;
            } else {
                compressedPdf = configuration.get( "compressedpdf", "false" ).trim().equalsIgnoreCase( "true" ) ||
                    configuration.get( "compressedPdf", "false" ).trim().equalsIgnoreCase( "true" ) ||
                    configuration.get( "CompressedPdf", "false" ).trim().equalsIgnoreCase( "true" ) ||
                    configuration.get( "CompressedPDF", "false" ).trim().equalsIgnoreCase( "true" );
            }
            int compatibilityLevel = getIntProperty( "compatibilityLevel", 10 );
            compatibilityLevelAtLeast10 = compatibilityLevel >= 10;
        } catch( Throwable e ) {
            BaseUtils.printStackTrace( e );
        }
        try {
            resourceBundleCache = null;
            languageResource = configuration.get( "LanguageResource" );
            // create the locale cache
            if( languageResource != null && languageResource.length() > 0 ) {
                ResourceBundle b = ResourceBundle.getBundle( languageResource, Locale.getDefault(),
                                                             BaseUtils.classLoader );
                resourceBundleCache = new HashMap();
                resourceBundleCache.put( b, Locale.getDefault() );
            }
        } catch( Throwable e ) {
            BaseUtils.printStackTrace( e );
        }

        int connections = getIntProperty( "MaxConnections", 10 );
        ConnectionPool.getInstance().setMaxConnections( connections );
        timeout = getIntProperty( "ConnectionPoolTimeout", 10 );
        ConnectionPool.getInstance().setTimeout( timeout * 60 );

        timeout = getIntProperty( "LoginTimeout", 10 );
        ConnectionPool.getInstance().setLoginTimeout( timeout );

        // set the query timeout
        queryTimeout = getIntProperty( "QueryTimeout", 0 );

        // maximum nuber of active requests at the same time
        com.inet.report.renderer.thread.RequestLimiter.INSTANCE.setMaxActiveRequests( getIntProperty( "MaxActiveRequests", 5 ) );

        // if an error occurs at all, execute the sql without setting the SF,
        // default on
        try {
            onErrorExecuteSqlWithoutSf = configuration.get( "OnError_ExecuteSQL_WithoutSF", "true" ).equals( "true" );
        } catch( Throwable e ) {
            // nothing to do here as onErrorExecuteSqlWithoutSf is already true
        }
        // if true, scale font as file resolution differs from screen resolution
        fontAutoScaling = configuration.get( "FontAutoScaling", "false" ).equals( "true" );
        formulaExpanderClass = configuration.get( "formulaExpanderClass" );
        try {
            LicenseChecker.applyConfiguration( configuration );
            initRequestHandlers(configuration);
            CacheManager.configure( configuration, cacheType );
        } catch( Throwable e ) {
            BaseUtils.printStackTrace( e );
        }
        Cache.shutdown(); // flush all remaining cache entry to disk
        schedulerEnabled = getBooleanProperty( "scheduler_config.enabled", false );
        if( schedulerEnabled ) {
            parseSchedulerAddressFilter( configuration.get( "scheduler_config.addressfilter" ) );
        }
        Statistics.print(); // print the statistic data
        try {
            FontLoader.loadEmbeddedFonts();
        } catch( Throwable t ){
            BaseUtils.error( "can't load embedded fonts: " + t.getMessage());
        }
        try {
            String mapFonts = configuration.get( "mapToAdobeFonts", "true" );
            if( mapFonts.equals( "false" ) ) {
                FontLoader.mapToAdobeFonts = false;
            } else {
                FontLoader.mapToAdobeFonts = true;
            }
        } catch( Throwable t ) {
            //ignore
        }
        try {
            if( OS.isWindows() && com.inet.report.util.ResourceLocator.isAvailable( 2 ) ) {
                new Thread( new EfClosure4(), "startup report reader" ).start();
            }
        } catch( AccessControlException e ) {
            // ignore
        }

        try {
            initCertificateFactory(configuration);
        } catch (Throwable t) {
            BaseUtils.printStackTrace(t);
        }
    }


  /**
   * Create the logging according to the current configuration.
   */
  private static synchronized void reinitLogging()
  {
    try
    {
      final String logFile = configuration.get("log.file");
      final String dateformat = configuration.get("log.dateformat", null);
      final boolean logDriver = getBooleanProperty("log.driver", false);
      final boolean logEngine = "true".equalsIgnoreCase(configuration.get("log.engine", "true"));
      BaseUtils.setLogLevel(Integer.parseInt(configuration.get("log.level", "3")));
      if (dateformat != null)
      {
        BaseUtils.setLogDateFormat(dateformat);
      }

      if ((logFile != null) && (logFile.length() > 0))
      {
        FileOutputStream fos;
        try
        {
          if ((!logDriver) && (!logEngine)) {
            DriverManager.setLogWriter(null);
            Engine.setLogStream(null);
          }
          else {
            File f = new File(logFile);
            File parent = f.getParentFile();
            if (parent != null) {
              parent.mkdirs();
            }
            fos = new FileOutputStream(logFile, true);
            if (logDriver) {
              DriverManager.setLogWriter(new PrintWriter(fos));
            }
            Engine.setLogStream(logEngine ? new PrintStream(fos) : null);
            setLogFile(f);
          }
        }
        catch (Throwable t) {
          System.err.println("Could not create log stream to file: " + logFile);
          BaseUtils.printStackTrace(t);
        }
      }
      else
      {
        if (logDriver) {
          DriverManager.setLogWriter(new PrintWriter(System.out));
        }
        else {
          DriverManager.setLogWriter(null);
        }
        Engine.setLogStream(logEngine ? System.out : null);
      }
    } catch (Throwable t) {
      BaseUtils.printStackTrace(t);
    }
  }

  static synchronized void setLogFile(File logfile)
  {
    int maxSize = getIntProperty("log.maxsize", 100);
    LogFileObserver currentLog = logFileObserver;
    if (currentLog != null) {
      BaseUtils.getLogger().removeLoggingObserver(currentLog);
    }
    if (maxSize > 0) {
      int maxNumber = getIntProperty("log.maxnumber", 10);
      logFileObserver = new LogFileObserver(logfile, maxSize, maxNumber);
      BaseUtils.getLogger().addLoggingObserver(logFileObserver);
    }
    else {
      logFileObserver = null;
    }
  }

    private static void logInfo( String value ) {
        try {
            BaseUtils.info( value );
        } catch( Throwable t ) {
            // ignore
        }
    }

    /**
     * Use this method to extract properties that might be forbidden.
     *
     * @param key to extract the property
     * @return property value or a warning
     * @see java.lang.System#getProperty(String)
     */
    private static String safeSystemProperty( String key ) {
        try {
            return System.getProperty( key );
        } catch( Throwable t ) {
            // ignore
            return "<Unknown>";
        }
    }

    /**
     * Stops observing the library directory and logs the libraries that were loaded.
     */
    private static void releaseLibraryLoader() {
        if( BaseUtils.classLoader instanceof UpdateableClassLoader) {
            // we no longer observe the library directory for changes
            ((UpdateableClassLoader) BaseUtils.classLoader).removeClassLoaderListener(BaseUtils.classLoaderListener);
        }
        BaseUtils.classLoaderListener = null;
        if( BaseUtils.isDebug() && BaseUtils.loadedLibraries != null ) {
            if( BaseUtils.loadedLibraries.size() > 0 ) {
                BaseUtils.debug( "libraries loaded by Acme Editor :" );
            }
            for( int i = 0; i < BaseUtils.loadedLibraries.size(); i++ ) {
                BaseUtils.debug( "[UpdateableClassLoader] add " + BaseUtils.loadedLibraries.get( i ) );
            }
        }
        BaseUtils.loadedLibraries = null;
    }

    private static void loadLibraries() {
        if( !(BaseUtils.classLoader instanceof UpdateableClassLoader)) {
            return;
        }

        // try to load the libraries from the specified library directory, if
        // one specified
        String dirName = configuration.get( "libDirectory" );
        String s = new File( "lala" ).getAbsoluteFile().getParentFile().getAbsolutePath();

        final String dirs;
        if( dirName == null || dirName.trim().length() == 0 ) {
            dirs = s + "/lib";
        } else {
            // do not forget to add the lib directory as well
            dirName = dirName.replace( '\\', '/' );
            dirs = dirName + "," + s + "/lib";
        }

        // add the additional libraries
        String moreDirs = configuration.get( "designerLibraries" );
        String dirsEntries;
        if( moreDirs != null ) {
            dirsEntries = dirs + "," + moreDirs;
        } else {
            dirsEntries = dirs;
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "libraries loaded from the lib-directory/-ies " + dirsEntries + " :" );
        }
        // add all libraries to the class path
        BaseUtils.addLibraries( dirsEntries );
    }

    private static void initRequestHandlers(Configuration configuration) {
        // add internal handler for scheduling trigger
        requestHandlers.addElement(new SchedulerRequestHandler());

        String classlist = configuration.get("requesthandler");
        if( classlist == null || classlist.length() == 0 ) {
            return;
        }
        StringTokenizer st = new StringTokenizer(classlist, ",", true);
        RequestHandler rqh;
        while( st.hasMoreElements() ) {
            String name = st.nextToken().trim();
            if( name.length() > 1 ) {
                try {
                    rqh = (RequestHandler) BaseUtils.classForName(name).newInstance();
                    requestHandlers.addElement( rqh );
                    if( BaseUtils.isDebug() ) {
                        BaseUtils.debug( "RequestHandler \"" + name + "\" successfully loaded." );
                    }
                } catch( Throwable e ) {
                    BaseUtils.warning( "Loading RequestHandler \"" + name + "\" failed. Reason: " + e );
                }
            }
        }
    }

    private static void parseSchedulerAddressFilter( String value ) {
        if( value == null || value.length() == 0 ) {
            addressFilterIncludes = EMPTY_STRINGS;
            return;
        }
        // skip white space
        value = value.replaceAll( "\\s", "" );
        StringList inns = new StringList();
        StringList exc = new StringList();
        Vector ranges = new Vector();
        StringTokenizer st = new StringTokenizer( value, ",", true );
        String item;
        while( st.hasMoreElements() ) {
            item = st.nextToken().trim();
            if( item.length() > 1 ) {
                if( item.charAt( 0 ) == '-' ) {
                    if( item.length() > 1 ) {
                        exc.addElement( item.substring( 1, item.length() ) );
                    }
                } else {
                    if( item.indexOf( '-' ) != -1 ) {
                        String start = item.substring( 0, item.indexOf( '-' ) );
                        String end = item.substring( item.indexOf( '-' ) + 1, item.length() );
                        if( end.indexOf( '-' ) == -1 ) {
                            ranges.add( new String[] { start, end } );
                        } else {
                            // skip error
                        }
                    } else {
                        inns.addElement( item );
                    }
                }
            }
        }
        addressFilterIncludes = inns.toArray();
        addressFilterExcludes = exc.toArray();
        addressFilterRanges = new String[ranges.size()][2];
        for( int i = 0; i < addressFilterRanges.length; i++ ) {
            addressFilterRanges[i] = (String[])ranges.elementAt( i );
        }
    }

    /**
     * Takes the integer properties from the configuration.
     *
     * @param name the name
     * @param defaultValue the value is returned if there is no value or if the entry is not the correct one
     * @return the integer representing the property value
     * @see #getLongProperty(String, long)
     * @see #getBooleanProperty(String, boolean)
     */
    public static int getIntProperty( final String name, final int defaultValue ) {
        try {
            String temp = configuration.get( name );
            if( temp == null ) {
                return defaultValue;
            }
            temp = temp.trim();
            if( temp.length() == 0 ) {
                return defaultValue;
            }
            return Integer.parseInt( temp );
        } catch( final Throwable e ) {
            BaseUtils.printStackTrace( e );
            return defaultValue;
        }
    }

    /**
     * Takes the long properties from the configuration.
     *
     * @param name the name
     * @param defaultValue the value is returned if there is no value or if the entry is not the correct one
     * @return the long representing the property value
     * @see #getIntProperty(String, int)
     * @see #getBooleanProperty(String, boolean)
     */
    static long getLongProperty( final String name, final long defaultValue ) {
        try {
            String temp = configuration.get( name );
            if( temp == null ) {
                return defaultValue;
            }
            temp = temp.trim();
            if( temp.length() == 0 ) {
                return defaultValue;
            }
            return Long.parseLong( temp );
        } catch( final Throwable e ) {
            BaseUtils.printStackTrace( e );
            return defaultValue;
        }
    }

    /**
     * Takes the boolean properties from the configuration.
     *
     * @param name the name
     * @param defaultValue the value is returned if there is no value or if the entry is not the correct one
     * @return the boolean representing the property value
     * @see #getIntProperty(String, int)
     * @see #getLongProperty(String, long)
     */
    public static boolean getBooleanProperty( final String name, final boolean defaultValue ) {
        try {
            String temp = configuration.get( name );
            if( temp == null ) {
                return defaultValue;
            }
            temp = temp.trim();
            if( temp.length() == 0 ) {
                return defaultValue;
            }
            return Boolean.valueOf( temp ).booleanValue();
        } catch( final Throwable e ) {
            BaseUtils.printStackTrace( e );
            return defaultValue;
        }
    }

    /**
     * Get the message of the throwable, or its string form if it has no message.
     *
     * @param e the throwable
     * @return the message
     * @see Throwable#getMessage()
     */
    static String getThrowableMessage( final Throwable e ) {
        String ret = e.getMessage();
        if( ret == null ) {
            ret = String.valueOf( e );
        }
        return ret;
    }

    /**
     * Get the language specific strings for the given locale from the language resource set in the configuration.
     *
     * @param locale
     *            the locale (<code>null</code> = use default))
     * @return the resources, can be <code>null</code>
     */
    public static final ResourceBundle getResourceBundle(final Locale locale) {
        if (resourceBundleCache == null) {
            return null;
        }
        Locale loc = locale;
        if (loc == null) {
            loc = Locale.getDefault();
        }

        ResourceBundle res = (ResourceBundle)resourceBundleCache.get(loc);
        try {
            if (res == null) {
                res = ResourceBundle.getBundle(languageResource, loc, BaseUtils.classLoader);
                resourceBundleCache.put(loc, res);
            }
        } catch (Throwable e) {
            BaseUtils.printStackTrace(e);
        }

        return res;
    }

    public static final ResourceBundle getResourceBundleFor(ReportContext context) {
        if (!context.isMain()) context = context.getMain();
        // check the resource bundle of the Translations
        Translations t = context.getTranslations();
        return t == null ? getResourceBundle(context.reportLocale) : t.getResourceBundle(context.reportLocale);
    }

    public static final String getMessage(final ResourceBundle locale, final String text)
    {
      try {
        if (text == null)
          return null;
        return locale.getString(text);
      }
      catch (MissingResourceException ex)
      {
      }
      return text;
    }

    /**
     * Initialize the summary fields of the context to fit to their corresponding groups.
     *
     * @param cms the report context that contains the summary fields
     */
    static void initSummaryFields(final ReportContext cms)
    {
      for (int i = 0; i < cms.summaryFields.length; i++) {
        final SummaryField function = cms.summaryFields[i];
        if (function != null) {
          if (function.groupNumber > 0) {
            for (int j = 0; j < cms.getGroups().length; j++) {
              final Group group = cms.getGroups()[j];
              if (group.getField() != null) {
                function.groupNumber -= 1;
                if (function.groupNumber == 0) {
                  function.setGroup(group);
                  break;
                }
              }
            }
          }
          if (function.secondGroupNumber > 0) {
            for (int j = 0; j < cms.getGroups().length; j++) {
              final Group group = cms.getGroups()[j];
              if (group.getField() != null) {
                function.secondGroupNumber -= 1;
                if (function.secondGroupNumber == 0) {
                  function.secondGroup = group;
                  break;
                }
              }
            }
          }
        }
      }
    }

    /**
     * Get the cross tab index position represented by the needed numbers in the cross tab specification. If such field
     * was not used, a new index gets added, else the existing index gets returned.
     *
     * @param cstab the cross tab specification object
     * @param row the row index
     * @param column the column index
     * @return the integer (memory saving)
     */
    static Integer getCrossTabIndex(final CrossTab cstab, final int row, final int column) {
        if( cstab.indexPairs.size() != 0 ) {
            for( int i = 0; i < cstab.indexPairs.size(); i += 2 ) {
                if( (int)cstab.indexPairs.elementAt( i ) == row && (int)cstab.indexPairs.elementAt( i + 1 ) == column ) {
                    return new Integer( i / 2 );
                }
            }
        }
        // not found so add it
        cstab.indexPairs.addElement( row );
        cstab.indexPairs.addElement( column );
        return new Integer( ( cstab.indexPairs.size() / 2 ) - 1 );
    }

    /**
     * Includes a drill down info formula field into region <code>e</code>.
     *
     * @param e the region
     * @param eng the engine
     */
    static void addDrillDownFormula( final Region e, final Engine eng ) {
        if( e.drillDownFormula == null ) {
            return;
        }
        final FormulaField ff = new FormulaField( eng.reportContext );
        ff.setFormulaText( e.drillDownFormula.getFormula() );
        ff.setSyntax( e.drillDownFormula.getSyntax() );
        ff.name = "drilldown";
        ff.evaluateTime = 3;
        e.setSuppressOnDrillDownFormula( ff );
    }

    /**
     * Scrambles the string by chaining each character with XOR.
     *
     * @param value the string, can be null
     * @return the scrambled string or null
     */
    static String scramble( String value ) {
        if( value == null ) {
            return null;
        }
        char[] chars = new char[value.length()];
        char current = 'E';
        for( int i = 0; i < value.length(); i++ ) {
            chars[i] = current ^= value.charAt( i );
        }
        return new String( chars );
    }

    /**
     * Log the property object to the output stream.
     *
     * @param p the properties to write
     * @param text the name of the listing
     */
    static void logProperties( final Properties p, final String text ) {
        final String[] props;
        String val;

        BaseUtils.info( "Listing " + text );

        final List<String> entries = new ArrayList<String>();
        for( Enumeration e = p.propertyNames(); e.hasMoreElements(); ) {
            final String key = (String)e.nextElement();
            if( key.equals( "password" ) ) {
                continue; // do not output password into the log file !
            }
            if( key.equals( LicenseChecker.LICENSEKEY ) ) {
                continue;
            }
            val = p.getProperty( key );
            final StringBuffer buf = new StringBuffer();
            for( int i = 33 - key.length(); i > 0; i-- ) {
                buf.append( " " );
            }
            entries.add( key + buf.toString() + "::= " + val );
        }
        props = new String[entries.size()];
        entries.toArray( props );
        java.util.Arrays.sort( props, new Comparator<String>() {

            @Override
            public int compare( String o1, String o2 ) {
                return o1.compareToIgnoreCase( o2 );
            }
        } );
        for( String temp : props ) {
            BaseUtils.info( temp );
        }
        BaseUtils.info( "End of listing " + text );
    }

    public static boolean isMainEngine( Engine eng ) {
        try {
            if( eng.isSubEngine() ) {
                return isMainEngine( eng.getParent() );
            }
        } catch( ReportException e ) {
            // ignore
        }
        return eng.getSubLevel() == 0;
    }

    public final static String formatNumber( int n, int style ) {
        if( style == 5 ) {
            return n + "";
        }
        String result = "";
        switch( style ) {
            case 6:
                return toRomanNumeral( n );
            case 7:
                return toRomanNumeral( n ).toLowerCase();
            case 8:
                for( ; n > 0; n = ( n - 1 ) / 26 )
                    result = (char)( ( ( n - 1 ) % 26 ) + 'A' ) + result;
                break;
            case 9:
                for( ; n > 0; n = ( n - 1 ) / 26 )
                    result = (char)( ( ( n - 1 ) % 26 ) + 'a' ) + result;
                break;
        }
        return result;
    }

    /** Converts a number from 1 to 4999 to a Roman numeral, otherwise returns "0". */
    final static String toRomanNumeral( int n ) {
        /**
         * These symbols stands for the numerals 1,5,10,50,100,500,1000 since the
         * original Roman numbers were written as I,V,X,L,C,D,M, so is my System.
         * The even positions stands for the powers of ten and the odd positions
         * stands for 5*powers of ten.
         */
        final String symbols = "IVXLCDM";
        String result = "";
        int divisor = 1000;
        if( n < 1 || n > 4999 ) return "0";
        /**
         * Here I test, if the number is greater then 4000. For each thousand
         * a 'M' has to be placed.
         */
        if( n > 3999 ) {
            result += symbols.charAt( symbols.length() - 1 );
            n -= 1000;
        }
        /**
         * Principle:
         * Generate the roman number from the highest to the lowest numeral.<br>
         * try to take as much symbols, perhaps with { 4 | 5 } as possible.<br>
         * cancel this number at all.<br>
         * go to the next numeral position.
         */
        for( int pos = 3; pos >= 0; pos-- ) {
            int addsymbols = n / divisor;
            n = n % divisor;
            switch( addsymbols ) {
                case 0:
                    // nothing to add
                    break;
                case 4:
                    // use the next nummeral as subtractive symbol
                    result += symbols.charAt( 2 * pos );
                    result += symbols.charAt( ( 2 * pos ) + 1 );
                    break;
                case 5:
                    // just use the base nummeral which is 5
                    result += symbols.charAt( ( 2 * pos ) + 1 );
                    break;
                case 9:
                    // use the next next numeral as subtractive symbol
                    result += symbols.charAt( 2 * pos );
                    result += symbols.charAt( ( 2 * pos ) + 2 );
                    break;
                default:
                    // this is the regular case, add one symbol for each number
                    // take a '5' instead of five times '1'
                    if( addsymbols > 5 ) {
                        result += symbols.charAt( ( 2 * pos ) + 1 );
                        addsymbols -= 5;
                    }
                    for( int i = 0; i < addsymbols; i++ )
                        result += symbols.charAt( 2 * pos );
            }
            // next position
            divisor = divisor / 10;
        }
        return result;
    }

    /**
     * Guess the content type string from primarly init property.
     *
     * @param props the properties
     * @return true = getURL command is false: its init=java
     * @throws ReportException if the export format or the viewer is unknown
     */
    public static boolean resolveContentType(Properties props) throws ReportException {
        String format;
        String init = props.getProperty( "init", "" );
        if( init.startsWith( "." ) ) {
            // if a file entry was used, the single point was removed as well
            init = init.substring( 1 );
            props.put( "init", init );
        }
        format = init;
        if( init.length() > 0 ) {
            props.put( "export_fmt", init );
            if( CacheManager.isRefreshMode() ) {
                props.put( "cmd", "rfsh" );
            } else {
                props.put( "cmd", init );
            }
        } else {
            format = props.getProperty( "export_fmt", "" );
        }
        // properties
        format = format.toLowerCase();

        if( format.startsWith( "ps" ) )
            props.put( "content", PS );
        else if( format.startsWith( "pdf" ) )
            props.put( "content", com.inet.report.ReportSettings.PDF );
        else if( format.startsWith( "rtf" ) )
            props.put( "content", RTF );
        else if( format.startsWith( "xls" ) )
            props.put( "content", XLS );
        else if( format.startsWith( "xml" ) )
            props.put( "content", XML );
        else if( format.startsWith( "txt" ) ) {
            final String enc = props.getProperty( "encoding", "" );
            props.put( "content", enc.length() == 0 ? TXT : TXT + "; charset=" + enc );
        } else if( format.startsWith( "csv" ) ) {
            props.put( "content", CSV );
        } else if( format.startsWith( "svg" ) ) {
            props.put( "content", SVG );
        } else if( format.startsWith( "data" ) ) {
            props.put( "content", CSV );
        } else if( format.startsWith( "jra" ) ) {
            // this archive format
            props.put( "content", JRA );
        } else if( format.startsWith( "jar" ) ) {
            // this archive format
            props.put( "content", JAR );
        } else if( format.startsWith( "png" ) ) {
            // this image format
            props.put( "content", PNG );
        }
        else if( format.startsWith( "gif" ) ) {
            // this image format
            props.put( "content", GIF );
        } else if( format.startsWith( "jpg" ) ) {
            // this image format
            props.put( "content", JPEG );
        } else if( format.startsWith( "jpeg" ) ) {
            // this image format
            props.put( "content", JPEG );
        } else if( format.startsWith( "bmp" ) ) {
            // this image format
            props.put( "content", BMP );
        } else if( format.startsWith( "htm" ) ) {
            final String page = props.getProperty( "page", "" );
            if( init.length() > 0 && page.length() == 0 ) {
                props.put( "cmd", init ); // to save default export
            }
            if( page.endsWith( ".png" ) ) {
                props.put( "content", PNG );
            } else {
                props.put( "content", HTM );
            }
        } else {
            props.put( "content", BIN );
            final String viewer = props.getProperty( "viewer", "" );
            if( viewer.length() > 0 ) {
                // special case, java2 viewer
                if( viewer.equals( "java2" ) ) {
                    if( format.length() == 0 ) {
                        props.put( "export_fmt", "java" );
                    } else {
                        if( !format.equals( "font" ) && !format.equals( "java" ) ) {
                            throw ReportExceptionFactory.createReportException( ErrorCode.Unknown_export_format, format );
                        }
                    }
                    return true;
                }
                // it must have been an unknown viewer
                throw ReportExceptionFactory.createReportException( ErrorCode.Unknown_viewer_format, viewer );
            }
            if( format.equals( "java" ) ) {
                return false;
            }
            if( format.length() == 0 ) {
                props.put( "export_fmt", "java" );
                return false;
            }
            throw ReportExceptionFactory.createReportException( ErrorCode.Unknown_export_format, format );
        }
        // props
        return true;
    }

    public static boolean containsReference( final ReferenceHolder obj, final Class clazz,
                                             boolean recursiveSearch ){
        return findReferences(obj, clazz, recursiveSearch).size() > 0;
    }

    public static ArrayList findReferences( ReferenceHolder holder, Class classToLookFor,
                                             boolean recursiveSearch ){
        ArrayList result = new ArrayList();
        if( holder == null ){
            return result;
        }
        collectReferences(result, holder, classToLookFor, recursiveSearch);
        return result;
    }
    
    private static void collectReferences( ArrayList result, ReferenceHolder holder, Class classToLookFor, boolean recursiveSearch ){
        Object[] referencedObjects = holder.getReferencedObjects();
        for( int i = 0; i < referencedObjects.length; i++ ){
            if( referencedObjects[i].getClass() == classToLookFor ){
                result.add( referencedObjects[i] );
                if( recursiveSearch ){
                    return;
                }
            }
            if( referencedObjects[i] instanceof ReferenceHolder ){
                collectReferences(result, (ReferenceHolder)referencedObjects[i], classToLookFor, recursiveSearch);
            }
        }
    }
    
    /**
     * Merge the given properties
     * @param props1 first properties
     * @param props2 second properties
     * @return the merged properties
     */
    static Properties mergeProperties(Properties props1, Properties props2) {
        Properties result = new Properties();
        Enumeration e = props1.keys();
        while (e.hasMoreElements()){
            String key = (String)e.nextElement();
            result.put(key, props1.getProperty(key));
        }
        e = props2.keys();
        while (e.hasMoreElements()){
            String key = (String)e.nextElement();
            result.put(key, props2.getProperty(key));
        }
        return result;
    }

    static boolean checkFontAutoScaling() {
        return fontAutoScaling;
    }

    static boolean isOnErrorExecuteSqlWithoutSf() {
        return onErrorExecuteSqlWithoutSf;
    }

    public static boolean isUseNativeFonts() {
        return useNativeFonts;
    }

    static boolean isUseSetPageDevice() {
        return useSetPageDevice;
    }

    static boolean isUseImageCompression() {
        return useImageCompression;
    }

    private static boolean isCurrentConfiguration() {
    	return ConfigurationManager.getInstance().getCurrent() == configuration;
    }

    static boolean isLogData() {
        return logData;
    }

    static boolean isViewerFlag() {
        return viewerFlag;
    }

    static void setViewerFlag( boolean viewerFlag ) {
        ReportSettings.viewerFlag = viewerFlag;
    }

    public static boolean isUseClientLocale() {
        return useClientLocale;
    }

    public static boolean hasGroupTree() {
        return hasGroupTreeFlag;
    }

    public static boolean isCompressedPdf() {
        return compressedPdf;
    }

    static int getQueryTimeout() {
        return queryTimeout;
    }

    static ObjectList getRequestHandlers() {
        return requestHandlers;
    }

    public static String getFormulaExpanderClass() {
        return formulaExpanderClass;
    }

    public static boolean isSchedulerEnabled() {
        return schedulerEnabled;
    }

    /**
     * Get the version of the Java Runtime as double value (like 1.5, 1.6).
     *
     * @return the version
     */
    public static double getJavaVersion() {
        return javaVersion;
    }

    public static void resolveReportUrl( Properties props ) {
        String name = props.getProperty( "report" );
        if( name == null ) {
            return;
        }
        Object value;
        synchronized( reportUrlMap ) {
            value = reportUrlMap.get( name );
        }
        if( value == null ) {
            String httpProt = props.getProperty( "http_server_port" );
            value = resolveReportURL( name, httpProt );
        }
        if( value == null ) {
            // name is mapped to nothing (nonexisting) main report will complain
            return;
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "Found report URL " + name + " maps to:" + value );
        }
        // remember the map
        synchronized( reportUrlMap ) {
            reportUrlMap.put( name, value );
        }
        props.put( "report", value.toString() );
    }

    /**
     * Resolve a report url against the server or return null if none could be
     * found.
     *
     * @param name report name
     * @param httpProt http protocoll name to resolve server url
     * @return URL with protocoll or null if not found
     */
    static URL resolveReportURL( String name, String httpProt ) {
        // direct try
        URL value = com.inet.report.util.ResourceLocator.getUrl( null, name );
        if( value != null ) {
            return value;
        }

        int at = name.indexOf( ':' );
        // there is a protocoll
        if( at > 1 ) {
            String prot = name.substring( 0, at + 1 );
            String rest = name.substring( at + 1 );
            String result = decodeParameter( rest, null );
            if( !result.equals( rest ) ) {
                value = com.inet.report.util.ResourceLocator.getUrl( null, prot + result );
                if( value != null ) {
                    return value;
                }
            }
            result = decodeParameter( rest, "UTF8" );
            if( !result.equals( rest ) ) {
                value = com.inet.report.util.ResourceLocator.getUrl( null, prot + result );
                if( value != null ) {
                    return value;
                }
            }
        } else {
            // %25 file name...
            value = com.inet.report.util.ResourceLocator.getUrl( "file:", name );
            if( value != null ) {
                return value;
            }
            value = com.inet.report.util.ResourceLocator.getUrl( httpProt, name );
            if( value != null ) {
                return value;
            }
            String result = decodeParameter( name, null );
            if( !name.equals( result ) ) {
                value = com.inet.report.util.ResourceLocator.getUrl( httpProt, result );
                if( value != null ) {
                    return value;
                }
            }
            result = decodeParameter( name, "UTF8" );
            if( !name.equals( result ) ) {
                value = com.inet.report.util.ResourceLocator.getUrl( httpProt, result );
                if( value != null ) {
                    return value;
                }
            }
        }
        String result = name;
        if( result.startsWith( "file:" ) ) {
            result = result.substring( 5 );
        }
        value = com.inet.report.util.ResourceLocator.getUrl( null, "file:/" + System.getProperty( "user.dir" ) + '/' + result );
        return value;
    }

    /**
     * Returns the report engine object of the current report request or
     * null if not currently called inside the main engine.
     */
    public static Engine getMainEngine2() {
        Engine value;
        try {
            value = com.inet.report.renderer.thread.ThreadContext.current().getMainEngine();
        } catch( IllegalStateException ex ) {
            value = null;
        }
        return value;
    }

    /**
     * Imports the configuration from the given location and sets it as the current configuration.
     *
     * @param location the location of the properties file
     */
    public static void importConfiguration( String location ) {
        if( location == null ) {
            return;
        }
        ConfigurationManager configMgr = ConfigurationManager.getInstance();
        URL propUrl = BaseUtils.getURL(location);
        if( propUrl != null ) {
            try {
                BaseUtils.info("manually importing " + location + " and using as configuration...");
                configMgr.importFromStream(4, "<imported config>", propUrl.openStream());
                Configuration temp = configMgr.get(4, "<imported config>");
                checkImportedConfiguration(temp);
                configMgr.setCurrent(temp);
            } catch (IOException e) {
                // do nothing
                BaseUtils.printStackTrace(e);
            } catch (SecurityException e) {
                // do nothing
                BaseUtils.printStackTrace(e);
            }
        } else {
            BaseUtils.warning("could not find properties file at location given: " + location);
        }
    }

    private static void checkImportedConfiguration(Configuration props) {
        ConfigurationImportChecker checker = new ConfigurationImportChecker(true,
                                                                            props.getScope(),
                                                                            props.getName(),
                                                                            props.getDescription());
        checker.checkForDLLs(props);
        ImportTableModel scm = checker.initTableModel();
        scm.setUrlAction( 2 );
        scm.setDatasourceAction( 4 );
        checker.createDataSources();
    }

    /**
     * Returns null or an error message if a 'while printing' formula was found.
     *
     * @param field the formula field to process
     * @param warningkey the place where the formula is used, appended to the message
     * @return null or an error message if a 'while printing' formula was found.
     */
    static String checkEvaluateTime( FormulaField field, String warningkey ) {
        int temp = 2;
        try {
            temp = field.getEvaluateTime();
        } catch( ReportException e ) {
            // ignore
        }
        if( temp == 2 ) {
            // while printing formula
            return "A 'while printing' formula '" + field.getName() + "' can not be used in "
                + warningkey;
        }
        return null;
    }

    private static void initCertificateFactory(Configuration properties) {
      // check certificate
        String path = properties.get("sign.pdf.enabled");
        CertificateInfoFactory factory = RDC.getCertificateFactory();
        if ("true".equals(path)) {
            if (factory == null || factory instanceof ConfigurationCertificateFactory) {
                RDC.setCertificateInfoFactory(new ConfigurationCertificateFactory(properties));
            }
        } else {
            if (factory instanceof ConfigurationCertificateFactory) {
                RDC.setCertificateInfoFactory(null);
            }
        }
    }

    public static boolean isCompatibilityLevelAtLeast10() {
        return compatibilityLevelAtLeast10;
    }

    public static boolean isUseClientTimezone() {
        return useClientTimezone;
    }

    /**
     * Validates current field.
     *
     * @param field the field to validate
     */
    static Validity validateField( Field field ) {
        if( field instanceof Validatable ) {
            Validity valid = ((Validatable)field).validate();
            switch( valid.getState() ) {
                case ERROR:
                    // make a recursive error to depending fields
                    return new Validity( Validity.States.DEPENDING_ERROR, valid.getErrorData() );
                case WARNING:
                    return valid;
                default:
                    break;
            }
        }
        if( field.getType() == 13 ) {
            try {
                if( ((FormulaField)field).getEvaluateTime() == 2 ) {
                    return new Validity( Validity.States.WARNING, Messages.getMsg( ErrorCode.UnsupportedWhilePrinting.name(), field.getName() ) );
                }
            } catch( ReportException e1 ) {
                return new Validity( Validity.States.ERROR, e1 );
            }
        }
        return new Validity( Validity.States.VALID, null );
    }

  /**
   * Sets the query timeout and executes the query of the statement.
   *
   * @param stmt JDBC statement, prepared or not
   * @param sql the query to execute if no parameters are given
   * @param parameters the parameters of the prepared statement, or null
   * @return JDBC ResultSet
   * @throws SQLException on failure
   */
  public static final ResultSet executeQuery2(final Statement stmt, final String sql,
                                              final Database.QueryParameters parameters) throws SQLException {
    ResultSet ret;
    if( sql != null && BaseUtils.isSqlLogEnabled() ) {
        BaseUtils.info(sql); // log the exact query
    }
    if (getQueryTimeout() >= 0) {
      try {
        stmt.setQueryTimeout(getQueryTimeout());
      } catch (final Throwable e) {
        // simply ignore if not supported
      }
    }
    // only with parameters the query statement was prepared at this point.
    if (parameters != null) {
      ret = ((PreparedStatement) stmt).executeQuery();
    } else {
      ret = stmt.executeQuery(sql);
    }
    return ret;
  }

}
