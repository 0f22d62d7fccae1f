package com.inet.report;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigValue;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationChangeEvent;
import com.inet.config.ConfigurationChangeListener;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationUtils;
import com.inet.font.FontUtils;
import com.inet.lib.core.OS;
import com.inet.lib.util.DotNetUtils;
import com.inet.lib.util.Encryption;
import com.inet.lib.util.LocaleUtils;
import com.inet.logging.LogFileArchiver;
import com.inet.logging.LogManager;
import com.inet.logging.LoggingEvent;
import com.inet.logging.SourceFactory;
import com.inet.logging.TraceCounter;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.cache.Cache;
import com.inet.report.cache.CacheSettings;
import com.inet.report.certificate.CertificateInfoFactory;
import com.inet.report.certificate.ConfigurationCertificateFactory;
import com.inet.report.config.LicenseKeyInfo;
import com.inet.config.ConfigKey;
import com.inet.report.formula.FormulaTypes;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.i18n.Msg;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.pool.PoolManager;
import com.inet.report.pool.ReportPool;
import com.inet.report.reader.ReportReaderProcess;
import com.inet.report.renderer.thread.SessionLocator;
import com.inet.report.renderer.thread.ThreadPool;
import com.inet.report.servlets.PropertiesLogger;
import com.inet.report.statistic.Accumulator;
import com.inet.report.translation.Translations;
import com.inet.report.util.CCConstants;
import com.inet.report.util.EngineUtils;
import com.inet.report.util.ImageUtils;
import com.inet.report.util.NativeFileLocator;
import com.inet.report.util.QueryStringBuilder;
import com.inet.report.util.ReportParsingUtils;
import com.inet.report.util.ServerUtils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Initializes the Java Report classes. This class should be invoked as follows:
 * <code>
 * ReportStartup.reinitialize();
 * </code>
 *
 */
public final class ReportStartup extends ReportKeyFactory
{

    private static final ConfigValue<Boolean> useNativeFonts = new ConfigValue<>( ConfigKey.USE_NATIVE_FONTS );

    private static boolean fontAutoScaling;

    private static boolean useSetPageDevice = false;

    private static boolean useImageCompression = false;

    private static boolean groupTreeEnabled = false;

    private static boolean compressedPdf = false;

    private static boolean useClientLocale = true;

    private static boolean compatibilityLevelAtLeast10;

    private static boolean useClientTimezone = false;

    public static final String[] NO_STRINGS = new String[0];

    private static final ConfigValue<String> defaultRenderingFormat = new ConfigValue<>( ConfigKey.DEFAULT_RENDERING_FORMAT );

    /**
     * Each host name will be mapped to its corresponding InetAddress. If we don't do this, the host name will be mapped
     * to the corresponding InetAddress each time
     * {@link ConfigurationManager#getAvailableIPAddresses()} is called and this is
     * time-consuming because this could cause a DNS lookup.
     */
    private static final Hashtable<InetAddress, InetAddress> hostAddressCache = new Hashtable<>();

    /**
     * The current configuration.
     */
    @Deprecated
    public static Configuration configuration;

    private static String languageResource;

    private static HashMap resourceBundles;

    private static String formulaExpanderClass;

    public static PropertiesChecker propertiesChecker;

    /**
     * The java version.
     */
    private static double javaVersion;

    /**
     * If this flag is set, the version has to be reloaded from the config.
     */
    private static boolean needsReload;

    /**
     * The poolmanager instance.
     */
    private static ReportPool poolManager;

    static
    {
        try
        {
            // The current configuration is captured here before the listener exists. After that,
            // reinitialize() picks up changes.
            ConfigurationManager cm = ConfigurationManager.getInstance();
            configuration = cm.getCurrent();
            cm.addConfigurationChangeListener( new ConfigurationChangeListener()
            {

                @Override
                public void configurationChanged( ConfigurationChangeEvent event )
                {
                    // Only events of type 0 trigger a reload. It runs on a new thread so that the
                    // notifying code is not blocked, and only while the plugin manager is still in
                    // INIT.
                    if( event.getType() == 0 )
                    {
                        new Thread( new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                ServerPluginManager pluginManager = ServerPluginManager.getInstance();
                                if( pluginManager.getState() == ServerPluginManager.ServerPluginManagerState.INIT )
                                {
                                    reinitialize();
                                }
                            }
                        }, "Reinit Clear Reports" ).start();
                    }
                }
            } );
        }
        catch( RuntimeException e )
        {
            BaseUtils.printStackTrace( e );
            throw e;
        }
        ConfigKey.setCurrentCountry( Locale.getDefault().getCountry() );
        initFonts();
        LogManager.setSourceFactory( new SourceFactory()
        {
            @Override
            public Object getSource()
            {
                if( SessionLocator.exists() )
                {
                    return SessionLocator.getCurrent().getEngine();
                }
                return super.getSource();
            }
        } );
        BaseUtils.setErrorListener( new BaseUtils.ErrorListener()
        {
            @Override
            public void error( Object object )
            {
                // Errors raised during rendering are attached to the status of the top-level
                // engine, so a subreport's error shows up on its main report.
                if( object instanceof Throwable && SessionLocator.exists() )
                {
                    Throwable t = (Throwable) object;
                    Engine e0 = SessionLocator.getCurrent().getEngine();

                    ReportContext data = e0.renderer;
                    if( data != null )
                    {
                        try
                        {
                            int threadId = data.id;
                            if( !data.isMainReport() )
                                e0 = e0.getParent();
                            EngineStatus es = e0.getStatus();
                            // At most 10 errors are kept per engine. After that, errors go back to
                            // the default handling when the method returns.
                            if( es.getErrorCount() < 10 )
                                es.addError( new EngineError( t, threadId, t.getMessage() ) );
                            return;
                        }
                        catch( ReportException e )
                        {
                        }
                    }

                }
                return;
            }
        } );

        LogManager.setTraceCounter( new TraceCounter()
        {

            @Override
            public boolean traceLimitExceeded( LoggingEvent event )
            {
                Object source = event.getSource();
                if( source instanceof Engine )
                {
                    Engine engine = (Engine) source;
                    int counts;
                    // Level values above 1 share one counter and lower levels use the other, so
                    // info messages cannot use up the error allowance.
                    if( event.getLevel().getValue() > 1 )
                    { // error, warning
                        counts = engine.pendingCountB++;
                    }
                    else
                    { // info
                        counts = engine.pendingCountA++;
                    }
                    // The first 11 events per counter (0 through 10) fall through to the default
                    // limit. From the 12th on, stack traces are suppressed, and the notice is
                    // logged once, when the counter reaches 11.
                    if( counts > 10 )
                    {
                        if( counts == 11 )
                        {
                            BaseUtils.info( "stack trace disabled for further errors" );
                        }
                        return true;
                    }
                }
                return super.traceLimitExceeded( event );
            }
        } );
        com.inet.logging.LogManager.addLoggingAppender( new LogFileArchiver() );
        BaseUtils.setLogStream( com.inet.logging.LogManager.getLogStream() );
        needsReload = true;
        // The value 3 holds only until the first reinitialize() calls checkLicense(), which
        // replaces it with 4096 or 4097.
        initState = 3;
        try
        {
            // The first three characters of "java.version" are parsed. "1.8.0_x" gives 1.8, but
            // "11.0.2" gives "11." and so 11.0, and "9" on its own throws. Any failure falls back
            // to 1.5.
            javaVersion = Double.parseDouble( System.getProperty( "java.version" ).substring( 0, 3 ) );
        }
        catch( Throwable e )
        {
            // Use the default value if the format of
            // System.getProperty( "java.version" ) is changed.
            javaVersion = 1.5;
            BaseUtils.printStackTrace( e );
        }
    }

    private ReportStartup()
    {
        //this shouldn't be instantiated
    }

    /**
     * @param engine the engine to get the data
     * @return The data of the engine.
     */
    public static ReportContext getEngineData( Engine engine )
    {
        return engine.renderer;
    }

    /**
     * gets the element data, which is the root engine data.
     *
     * @param element the element for which the data shall be get
     * @return returns the root engine data.
     */
    public static ReportContext getElementData( Element element )
    {
        return element.reportData;
    }

    /**
     * @param engine the engine to get the formular fields for
     * @return the formula fields for the specified engine
     */
    public static FormulaTypes getEngineFormulaContext( Engine engine )
    {
        return engine.renderer.getFormulaTypes();
    }

    /**
     * Gets the engine of the data definition.
     *
     * @param field The data definition.
     * @return returns The engine of the data definition.
     */
    public static Engine getFieldEngine( Field field )
    {
        return field.dataDefinition.getEngine();
    }

    public static <T extends  Element> T getUnwrappedElement(T element)
    {
        return (T) element.unwrap();
    }

    public static int getElementIndex(Element element)
    {
        return element.index;
    }
    public static void setElementIndex(Element element, int index)
    {
        element.index = index;
    }

    public static Group getGroupRoot( Group group)
    {
        return group.getRoot();
    }

    /**
     * Applies special Engine properties. Call for topLevelEngine only.
     *
     * @param engine
     * @param properties
     * @throws ReportException
     */
    public static void applyEngineProperties( BaseEngine engine, Properties properties ) throws ReportException
    {
        engine.setUserProperties( properties );

        String locale = properties.getProperty( "locale" );
        // Locale values shorter than two characters are ignored. The check is skipped entirely
        // when the configuration turns off client locales.
        if( locale != null && useClientLocale && locale.length() >= 2 )
        {
            engine.setClientLocale( LocaleUtils.valueOf( locale ) );
        }
        if( properties.getProperty( "stopafterpage" ) != null )
        {
            // A value that is present but not numeric makes Integer.parseInt throw
            // NumberFormatException out of this method.
            engine.stopAfterPage( Integer.parseInt( properties.getProperty( "stopafterpage", "0" ) ) );
        }
        for( Enumeration e = properties.propertyNames(); e.hasMoreElements(); )
        {
            String key = (String) e.nextElement();
            // The prefix is matched on the lower-cased key, but the index is cut from the original
            // key. The same prefix length applies to both because lower-casing keeps the length of
            // ASCII names.
            String lkey = key.toLowerCase();
            int type = -1;
            int prefixLength = -1;

            // determine type and prefixLength
            for( CCConstants.FunctionType functionType : CCConstants.FunctionType.values() )
            {
                if( lkey.startsWith( functionType.name() ) )
                {
                    prefixLength = functionType.name().length();
                    type = functionType.getCode();
                }
            }

            // no special value filtered
            if( type == -1 )
                continue;

            // ignore missing values
            String value = properties.getProperty( key );
            if( value == null )
                continue;

            // get the index
            String indexString = key.substring( prefixLength );
            if( indexString.isEmpty() )
                continue;

            // Type 6 with a suffix that names an existing prompt field is set by name. "onrefresh"
            // is taken off here so that it never becomes a prompt value and never reaches the
            // numeric path.
            if( type == 6 && engine.getPromptField( indexString ) != null ) // prompts can also be
                                                                            // provided by name
            {
                if( !indexString.equals( "onrefresh" ) )
                {
                    engine.setPrompt( indexString, value );
                }
                continue;
            }

            int index = -1;
            try
            {
                // A suffix that is not a number, such as a prompt name with no matching field,
                // makes the key ignored.
                index = Integer.valueOf( indexString );
            }
            catch( Throwable t )
            {
                // not a numeric index
                continue;
            }

            switch( type )
            {
                case 5:
                    engine.setSproc( value, index );
                    break;
                case 6:
                    engine.setPrompt( value, index );
                    break;
                case 8:
                    // Type 8 values are decrypted before the datasource is looked up. An
                    // out-of-range index makes the value ignored without raising an error.
                    String password = Encryption.decrypt( value );
                    Datasource ds = getDatasourceAt( (Engine) engine, index );
                    if( ds != null )
                    {
                        ds.setPassword( password );
                    }
                    break;
                case 14:
                    // This reuses the ds variable declared in case 8. The index follows the same
                    // main-then-subreport numbering as getDatasourceAt.
                    ds = getDatasourceAt( (Engine) engine, index );
                    if( ds != null )
                    {
                        ds.setDataSourceConfigurationName( value );
                    }
                    break;
            }
        }
    }

    /**
     * Applies all special Engine and Subreport Engine properties.
     *
     * @param data top data
     * @param engine
     * @param properties
     * @param checker optional properties checker (implement to filter individual values)
     * @param arg optional additional argument to checker (like security group)
     * @param skipReportFile true => don't set report file.
     * @throws ReportException
     */
    public static void applyReportProperties( Object data, Engine engine, Properties properties, PropertiesChecker checker, Object arg, boolean skipReportFile ) throws ReportException
    {
        // Without a report file the method stops before any other property is applied, unless the
        // caller sets skipReportFile.
        if( properties.getProperty( "report" ) == null && !skipReportFile )
        {
            BaseUtils.warning( Msg.getMsg( "NoRptFile" ) );
            return;
        }

        if( !skipReportFile )
        {
            engine.setReportFile( properties.getProperty( "report" ) );
        }

        if( properties.getProperty( "sf" ) != null )
        {
            engine.setSF( properties.getProperty( "sf" ) );
        }

        // Engine properties are applied before the global password and datasource. As a result,
        // the "datasource" and "password" keys override the indexed type 8 and type 14 values on
        // every datasource.
        applyEngineProperties( engine, properties );

        String password = properties.getProperty( "password" );
        // passwords decrypted as soon as possible
        if( password != null )
        {
            try
            {
                // If decryption fails, the stack trace is logged and the still-encrypted value is
                // what gets set below.
                password = Encryption.decrypt( password );
            }
            catch( Throwable t )
            {
                BaseUtils.printStackTrace( t );
            }
        }
        String datasourcName = properties.getProperty( "datasource" );
        if( datasourcName != null || password != null )
        {
            // This list covers the main report's datasources and then those of each subreport
            // listed in renderer.subReports.
            ArrayList<Datasource> tables = getEngineDatasources( engine );
            for( Datasource ds : tables )
            {
                if( datasourcName != null )
                {
                    ds.setDataSourceConfigurationName( datasourcName );
                }
                if( password != null )
                {
                    ds.setPassword( password );
                }
            }
        }

        String subrpts = properties.getProperty( "subreport_ondemand" );
        if( subrpts != null )
        {
            // apply the subreport properties to the engine and its subreports
            engine.applySubreportProperties( subrpts );
        }

        subrpts = properties.getProperty( "subreport" );
        if( subrpts != null )
        {
            engine.applySubreportProperties( subrpts );
        }

        String gf = properties.getProperty( "gf" );
        if( gf != null )
        {
            engine.setGF( gf );
        }

        String reorder = properties.getProperty( "reorder" );
        if( reorder != null && !reorder.isEmpty() )
        {
            applySortOrder( engine, reorder, 0 );
        }

        // A checker's ReportException stops the method before the references are reset. Any other
        // failure is logged and the remaining steps still run.
        if( checker != null )
        {
            try
            {
                checker.checkProperties( engine, properties, arg );
            }
            catch( ReportException rex )
            {
                // rethrow report exceptions unchanged
                throw rex;
            }
            catch( Throwable t )
            {
                // Some warning but we ignore the fact,
                // that a property checker fails.
                BaseUtils.warning( "Could not check properties:" ); // do not localized
                BaseUtils.printStackTrace( t );
            }
        }
        // References are rebuilt last, after every property that can change formulas, sorting or
        // subreports has been applied.
        engine.resetReferencesState();
        engine.initReferences();
    }

    private static int applySortOrder( Engine engine, String reorder, int i )
        throws ReportException
    {
        reorder = reorder.toLowerCase();
        int gc = engine.getGroupCount();
        // One character of reorder is used per group, in group order starting at 1, and then one
        // per sort field. Any character other than the recognized letters still consumes its
        // position and leaves that entry unchanged. Both the group loop and the field loop stop
        // early once the string runs out.
        for( int j = 1; j <= gc && i < reorder.length(); j++, i++ )
        {
            int val;
            switch( reorder.charAt( i ) )
            {
                case 'a':
                    val = 0;
                    break;
                case 'd':
                    val = 1;
                    break;
                default:
                    continue;
            }
            Group group = engine.getGroup( j );
            group.setSort( val );
            // A direction formula could override the fixed sort set just above, so it is cleared.
            group.setGroupDirectionFormula( null );
        }
        Fields fields = engine.getFields();
        gc = fields.getSortFieldsCount();
        for( int j = 0; j < gc && i < reorder.length(); j++, i++ )
        {
            int val;
            switch( reorder.charAt( i ) )
            {
                case 'a':
                    val = 0;
                    break;
                case 'b':
                    // 'b' and 'e' set bit 16 on top of the ascending (0) and descending (1)
                    // values. They are accepted only for sort fields, not for groups.
                    val = 16;
                    break;
                case 'd':
                    val = 1;
                    break;
                case 'e':
                    val = 17;
                    break;
                default:
                    continue;
            }
            SortField field = fields.getSortField( j );
            field.setSort( val );
            // The sort direction formula is cleared for the same reason as in the group loop, so
            // the explicit direction takes effect.
            field.setSortDirectionFormula( null );
        }
        // The running index i is passed on, so subreports take the characters that follow the main
        // report's groups and sort fields, depth-first in subreport order. The returned i tells
        // the caller where the next report continues.
        int sc = engine.getSubReportCount();
        for( int j = 0; j < sc; j++ )
        {
            i = applySortOrder( engine.getSubReport( j ), reorder, i );
        }
        return i;
    }

    private static ArrayList<Datasource> getEngineDatasources( Engine engine ) throws ReportException
    {
        int capacity = engine.getDatabaseTables().getDatasourceCapacity();
        // The list capacity is the main datasource capacity plus the number of subreports, which
        // is an estimate. The list grows as needed.
        int size = engine.renderer.subReports == null ? 0 : engine.renderer.subReports.size();
        ArrayList<Datasource> tables = new ArrayList<>( capacity + size );
        for( int i = 0; i < engine.getDatabaseTables().getDatasourceCount(); i++ )
        {
            tables.add( engine.getDatabaseTables().getDatasource( i ) );
        }
        for( int i = 0; engine.renderer.subReports != null && i < engine.renderer.subReports.size(); i++ )
        {
            Engine subEngine = engine.renderer.subReports.get( i ).getEngine();
            for( int j = 0; j < subEngine.getDatabaseTables().getDatasourceCount(); j++ )
            {
                tables.add( subEngine.getDatabaseTables().getDatasource( j ) );
            }
        }
        return tables;
    }

    /**
     * Integrates the subreport datasources: the indexes of the subreport datasources continue after the datasources of
     * the main engine. This is required for the indexed passwords and data source configurations.
     *
     * @param engine
     * @param i the index
     * @return corresponding datasource
     */
    private static Datasource getDatasourceAt( Engine engine, int i )
    {
        DatabaseTables dbt = engine.renderer.getDatabaseTables();
        if( i < dbt.getDatasourceCount() )
            return dbt.getDatasource( i );
        else
        {
            // Indexes continue across the main report and then each subreport in list order.
            // Example: with 3 main datasources and subreports holding 2 and 4, index 4 becomes 1
            // after the main report and resolves to the second datasource of the first subreport.
            // Index 9 runs past every table and yields null.
            i -= dbt.getDatasourceCount();
            for( int j = 0; engine.renderer.subReports != null && j < engine.renderer.subReports.size(); j++ )
            {
                dbt = engine.renderer.subReports.get( j ).getDatabaseTables();
                if( i < dbt.getDatasourceCount() )
                    return dbt.getDatasource( i );
                else
                    i -= dbt.getDatasourceCount();
            }
        }
        return null;
    }

    /**
     * Checks for well-known export format IDs.
     *
     * @param id number of export format
     * @return true if found, else false
     */
    protected static boolean isKnownExportId( int id )
    {
        // Only these eight IDs are accepted; every other value returns false.
        if( id != 6 && id != 11 && id != 10 && id != 15 && id != 9 && id != 14 && id != 8 && id != 7 )
            return false;
        return true;
    }

    /**
     * Parse the query string to a property base and throw away the duplicated entries.
     *
     * @param queryString the query string
     * @param properties the property base where the result is transfered to.
     * @param verbose print out the duplicated entries (true => verbose)
     */
    public static void parseQueryString( String queryString, Properties properties, boolean verbose )
    {
        if( queryString == null || queryString.length() == 0 )
            return;

        // Every '?' becomes a delimiter. Example: "rpt.rpt?a=1&b=2" gives the report "rpt.rpt" and
        // the parameters a and b. A literal '?' inside a value must therefore be percent-encoded.
        String paramStr = queryString.replace( '?', '&' ); // '?' is treated as a delimiter too
        String firstToken;
        if( paramStr.indexOf( '&' ) == -1 )
        { // happens if there is only one token at all
            firstToken = paramStr;
        }
        else
        {
            firstToken = paramStr.substring( 0, paramStr.indexOf( '&' ) );
        }
        // The first token counts as a report name only when it has no '='. Example: "x=1" is
        // parsed entirely as parameters and no "report" key is set.
        if( firstToken.indexOf( '=' ) != -1 )
        {   // the first token is already a parameter
            parseParameters( paramStr, properties, verbose );
        }
        else
        { // the first token is the report name
            properties.put( "report", firstToken );
            // When there is no '&', indexOf returns -1, so this takes the whole string again. That
            // string is the '='-less name, and parseParameters then finds nothing in it.
            String tail = paramStr.substring( paramStr.indexOf( '&' ) + 1 );
            parseParameters( tail, properties, verbose );
        }
    }

    public static void parseParameters( String paramStr, Properties properties, boolean verbose )
    {
        int fromIndex = 0;
        int delim;
        while( ( delim = paramStr.indexOf( '&', fromIndex ) ) != -1 )
        {
            String token = paramStr.substring( fromIndex, delim );
            int index = token.indexOf( '=' );
            // Tokens without '=' are dropped, including empty tokens that come from "&&".
            if( index != -1 )
            {
                // Keys are lower-cased before decoding, so an escaped upper-case key keeps its
                // case. Later duplicates overwrite earlier ones, and the only sign of this is a
                // debug message when verbose is set.
                String key = token.substring( 0, index ).toLowerCase();
                String value = token.substring( index + 1 );
                String processedKey = ServerUtils.decode( key );
                String processedValue = ServerUtils.decode( value );
                if( properties.getProperty( processedKey ) != null && verbose )
                {
                    if( BaseUtils.isDebug() )
                    {
                        BaseUtils.debug( "Warning, the following property has been specified at least twice: " + processedKey );
                    }
                }
                properties.put( processedKey, processedValue );
            }
            fromIndex = delim + 1;
        }
        // The last token after the final '&', or the whole string when there is none, is handled
        // the same way as the loop body.
        String token = paramStr.substring( fromIndex );
        int index = token.indexOf( '=' );
        if( index != -1 )
        {
            String key = token.substring( 0, index ).toLowerCase();
            String value = token.substring( index + 1 );
            String processedKey = ServerUtils.decode( key );
            String processedValue = ServerUtils.decode( value );
            if( properties.getProperty( processedKey ) != null && verbose )
            {
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Warning, the following property has been specified at least twice: " + processedKey );
                }
            }
            properties.put( processedKey, processedValue );
        }
    }

    /**
     * Returns the relevant parameters of the given properties.
     *
     * @param props Properties containing an URL
     * @return the relevant parameters
     */
    static String getRelevantParams( Properties props )
    {
        return getRelevantParamsNoSort( props );
    }

    /**
     * Resources are shut down in this order, and needsReload is set so that the next
     * reinitialize() runs fully.
     */
    static void shutdownEngineResources()
    {
        Accumulator.backup();
        PoolManager.getDefault().shutdown();
        ServerPluginManager.getInstance().reset();
        ReportContext.shutdown();
        if( poolManager != null )
        {
            poolManager.shutdown();
        }
        ReportReaderProcess reader = ResourceRegistry.getReportReader();
        if( reader != null )
        {
            reader.stop();
            ResourceRegistry.setReportReader( null );
        }
        Cache.shutdown();
        ConfigurationUtils.stop();
        needsReload = true;
    }

    /**
     * Reinitializes the settings from the current configuration if the configuration has changed or a reload is
     * required.
     */
    public static synchronized void reinitialize()
    {
        // This does nothing while the configuration object is the same one and no reload has been
        // requested. Both the static initializer and shutdownEngineResources() set needsReload,
        // which forces a full pass.
        if( isCurrentConfiguration() && !needsReload )
            return;

        // The flag is cleared at the start, so an exception further down does not cause a retry
        // until the configuration changes.
        needsReload = false;

        configuration = ConfigurationManager.getInstance().getCurrent();
        String licenseKeyInput = configuration.get( ConfigKey.LICENSEKEY.getKey(), "" ).trim();
        useSetPageDevice = configuration.get( ConfigKey.USE_SET_PAGE_DEVICE.getKey(), ConfigKey.USE_SET_PAGE_DEVICE.getDefault() ).trim().equalsIgnoreCase( "true" );
        useImageCompression = configuration.get( ConfigKey.USE_IMAGE_COMPRESSION.getKey(), ConfigKey.USE_IMAGE_COMPRESSION.getDefault() ).trim().equalsIgnoreCase( "true" );

        int cacheType = getIntProperty( ConfigKey.CACHE_TYPE.getKey(), Integer.parseInt( ConfigKey.CACHE_TYPE.getDefault() ) );

        // This is true unless the value is exactly "false" (ignoring case). Any other value,
        // including a typo, keeps client locales on.
        useClientLocale = !configuration.get( ConfigKey.USE_CLIENT_LOCALE.getKey(), ConfigKey.USE_CLIENT_LOCALE.getDefault() ).trim().equalsIgnoreCase( "false" );
        QueryStringBuilder.setReservedParameter( "locale", useClientLocale );

        // This is the opposite default handling to the locale setting: only "true" turns client
        // time zones on.
        useClientTimezone = configuration.get(ConfigKey.USE_CLIENT_TIMEZONE.getKey(),ConfigKey.USE_CLIENT_TIMEZONE.getDefault()).trim().equalsIgnoreCase( "true" );
        QueryStringBuilder.setReservedParameter( "timezone", useClientTimezone );


        if( BaseUtils.isEnvironmentLogging() )
        { // check mode
            logInfo( "Operating system name:               " + getSystemProperty( "os.name" ) + " " + getSystemProperty( "os.version" ) + " (" + getSystemProperty( "os.arch" ) + ")" );
            logInfo( "OS patch:                            " + getSystemProperty( "sun.os.patch.level" ) );
            logInfo( "CPU:                                 " + getSystemProperty( "sun.cpu.isalist" ) );
            logInfo( "Java Runtime Environment vendor:     " + getSystemProperty( "java.vendor" ) );
            logInfo( "Java Runtime Environment version:    " + getSystemProperty( "java.version" ) );
            logInfo( "Java Virtual Machine name:           " + getSystemProperty( "java.vm.name" ) );
            logInfo( "Java Virtual Machine version:        " + getSystemProperty( "java.vm.version" ) );
            logInfo( "Java Virtual Machine info:           " + getSystemProperty( "java.vm.info" ) );
            logInfo( "Java class format version:           " + getSystemProperty( "java.class.version" ) );
            if( DotNetUtils.isDotNet() )
            {
                try
                {
                    Method getVersion = Class.forName( "cli.System.Environment" ).getMethod( "get_Version" );
                    Object version = getVersion.invoke( null );
                    logInfo( ".NET runtime version:                " + version );
                }
                catch( Exception ex )
                {
                    BaseUtils.printStackTrace( ex );
                }
            }
            logInfo( "Java class path:                     " + getSystemProperty( "java.class.path" ) );
            logInfo( "Java library path:                   " + getSystemProperty( "java.library.path" ) );
            logInfo( "Java default temp dir:               " + getSystemProperty( "java.io.tmpdir" ) );
            logInfo( "Java extension directory:            " + getSystemProperty( "java.ext.dirs" ) );

            long maxMemory = Long.valueOf( Runtime.getRuntime().maxMemory() / 1024 / 1024 );
            logInfo( "Maximum memory:                      " + maxMemory + " MB" );

            logInfo( "File encoding:                       " + getSystemProperty( "file.encoding" ) );
            logInfo( "AWT headless property:               " + getSystemProperty( "java.awt.headless" ) );
            logInfo( "User's account name:                 " + getSystemProperty( "user.name" ) );
            logInfo( "User's region:                       " + getSystemProperty( "user.region" ) );
            logInfo( "User's timezone:                     " + getSystemProperty( "user.timezone" ) );
            logInfo( "Default locale:                      " + Locale.getDefault().toString() );

            logInfo( "User's home directory:               " + getSystemProperty( "user.home" ) );
            logInfo( "User's current working directory:    " + getSystemProperty( "user.dir" ) );

            logInfo( "Current time:                        " + Calendar.getInstance().getTime() );

            // log scope of current configuration
            try
            {
                String name = ConfigurationManager.getScopeName( configuration.getScope() );
                StringBuilder sb = new StringBuilder( "Current configuration (scope/name):  " );
                sb.append( ConfigurationManager.getScopeName( configuration.getScope() ) );
                sb.append( "/" );
                sb.append( configuration.getName() );
                if( name.equalsIgnoreCase( "user" ) )
                {
                    sb.append( " (User: " );
                    sb.append( System.getProperty( "user.name" ) );
                    sb.append( " )" );
                }
                BaseUtils.info( sb.toString() );
            }
            catch( Throwable t )
            {
                // ignore
            }

            logInfo( "Cache type:                          " + getCacheTypeName( cacheType ) + "\n" );

            // log config content to be able to analyze server log files
            if( BaseUtils.isDebug() )
            {
                PropertiesLogger.logProperties( configuration.getProperties(), "global config" );
            }
        }

        // check for shutdown mode; should always work unless we are shutting
        // down the VM
        Image testImage = null;
        try
        {
            // Adding a hook and removing it again fails with IllegalStateException once JVM
            // shutdown has begun. Initialization then aborts with an Error instead of starting
            // resources that would leak.
            Thread testThread = new Thread();
            Runtime.getRuntime().addShutdownHook( testThread );
            Runtime.getRuntime().removeShutdownHook( testThread );
        }
        catch( IllegalStateException ise )
        {
            throw new Error( "Init in shutdown thread", ise );
        }
        // check the graphical environment
        try
        {
            // A 1x1 image tests whether AWT can render at all. A failure here is logged as fatal,
            // but initialization still continues.
            testImage = ImageUtils.createBlankImage( 1, 1 );
        }
        catch( Throwable t )
        {
            BaseUtils.printStackTrace( t );
        }
        if( testImage == null )
            BaseUtils.fatal( "Can't initialize the graphical environment." );

        BaseUtils.info( "... done checking environment.\n" );

        //Call init
        try
        {
            ServerPluginManager pluginManager = ServerPluginManager.getInstance();
            // The plugins are initialized only from PRE_INIT or RESET. In any other state they are
            // left alone and the state is only logged.
            switch( pluginManager.getState() )
            {
                case PRE_INIT:
                case RESET:
                    pluginManager.init( 15, ServerPluginDescription.create( new ReportingServerPlugin(), LoaderUtils.getUpdateableClassLoader() ) );
                    break;
                default:
                    BaseUtils.info( "ServerPluginManager state: " + pluginManager.getState() );
                    BaseUtils.info( "ServerPluginManager available plugins: " + Arrays.toString( pluginManager.getAvailablePlugins() ) );
                    BaseUtils.info( "ServerPluginManager loaded plugins: " + Arrays.toString( pluginManager.getLoadedPlugins() ) );
            }

        }
        catch( Exception ex )
        {
            BaseUtils.printStackTrace( ex );
        }

        // checkLicense() must run after plugin initialization, because an odd result calls
        // shutdownEngineResources(), and that resets the plugin manager.
        checkLicense( "CC0000000000000000000000000000000" );

        if( BaseUtils.isEnvironmentLogging() )
        { // server info
            LicenseKeyInfo info = LicenseKeyInfo.getCurrent();
            String reportsName = EngineUtils.getClearReportsName( info );
            BaseUtils.info( "\n" + reportsName + " version:         " + Engine.getVersion() );

            String ln = licenseKeyInput;
            // At most 23 characters of the key are logged, followed by "...", so the full key is
            // never written to the log.
            if( ln.length() > 23 )
            {
                ln = ln.substring( 0, 23 ) + "...";
            }
            BaseUtils.info( "\n" + reportsName + " license:         " + ( info.isValid() ? info.getLicenseText() : info.getErrorMessage() ) + " - " + ln + "\n" );

            String licensee = info.getLicensee();
            if( licensee != null && licensee.length() > 0 )
            {
                BaseUtils.info( "Licensee:                            " + licensee + "\n" );
            }

            if( !info.isValid() || info.hasExpiredDate() )
            {
                // Do not localize; only the shortened key is logged
                logInfo( "License Key:                         " + ln + "\n" );
            }
            //remove full licenseKey string from logging
            logInfo( getHostAddressInfo( ln ) );
            logInfo( "Number of processors available:      " + Runtime.getRuntime().availableProcessors() );
        }

        try
        {
            groupTreeEnabled = configuration.get( ConfigKey.HAS_GROUP_TREE.getKey(), "true" ).trim().equalsIgnoreCase( "true" );

            compressedPdf = configuration.get( ConfigKey.COMPRESSED_PDF.getKey(), "true" ).trim().equalsIgnoreCase( "true" );
            // When the setting is missing or empty, level 15 is assumed, and 15 meets the
            // threshold of 10.
            compatibilityLevelAtLeast10 = getIntProperty( ConfigKey.COMPATIBILITY_LEVEL.getKey(), 15 ) >= 10;

        }
        catch( Throwable t )
        {
            BaseUtils.printStackTrace( t );
        }

        // load the configured language resource
        try
        {
            // The bundles are cleared first. When no resource is configured, getLocaleBundle()
            // then returns null for every locale.
            resourceBundles = null;

            languageResource = configuration.get( ConfigKey.LANGUAGE_RESOURCE.getKey() );
            if( languageResource != null && languageResource.length() > 0 )
            {
                // load the bundle for the default locale
                ResourceBundle rb = LoaderUtils.getBundle( languageResource, Locale.getDefault(), ReportStartup.class );
                resourceBundles = new HashMap();
                resourceBundles.put( Locale.getDefault(), rb );
            }
        }
        catch( Throwable t )
        {
            BaseUtils.printStackTrace( t );
        }

        // The default is parsed from the ConfigKey. A malformed default would throw here, outside
        // any try block.
        ThreadPool.DEFAULT.setMaxMainThreads( getIntProperty( ConfigKey.MAX_ACTIVE_REQUESTS.getKey(), Integer.parseInt( ConfigKey.MAX_ACTIVE_REQUESTS.getDefault() ) ) );

        // get and set the font auto scaling property
        fontAutoScaling = configuration.get( ConfigKey.FONT_AUTO_SCALING.getKey(), ConfigKey.FONT_AUTO_SCALING.getDefault() ).equals( "true" );

        // Get and set the name of the formula expander class
        formulaExpanderClass = configuration.get( ConfigKey.FORMULA_EXPANDER_CLASS.getKey() );

        Accumulator.print();

        try
        {
            // The reader process is started on its own thread so that this synchronized method
            // does not wait on it. Only one reader is registered; a null check on the registry
            // keeps one alive across repeated reinitializations.
            if( OS.isWindows() && ReportParsingUtils.isDotNetVersionInstalled( 2 ) )
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if( ResourceRegistry.getReportReader() == null )
                            {
                                final ReportReaderProcess reader = ResourceRegistry.createReportReader( NativeFileLocator.locate( "reportreaderstart.exe" ) );
                                if( BaseUtils.isDebug() )
                                    BaseUtils.debug( "Starting ReportReaderStart..." );
                                reader.start();
                                // The shutdown hook stops the external process if the JVM exits
                                // without going through shutdownEngineResources().
                                Runtime.getRuntime().addShutdownHook( new Thread()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if( reader != null )
                                        {
                                            reader.stop();
                                        }
                                    }
                                } );
                                ResourceRegistry.setReportReader( reader );
                            }
                        }
                        catch( ReportException rex )
                        {
                            if( BaseUtils.isDebug() )
                                BaseUtils.debug( rex.getMessage() );
                        }
                        catch( Throwable t )
                        {
                            BaseUtils.printStackTrace( t );
                        }
                    }
                }, "startup report reader" ).start();
            }
        }
        catch( AccessControlException e )
        {
            //nothing
        }

        try
        {
            configureCertificates( configuration );
        }
        catch( Throwable t )
        {
            BaseUtils.printStackTrace( t );
        }
        // The log stream is set again because plugin or configuration setup above may have
        // replaced the logging stream.
        BaseUtils.setLogStream( com.inet.logging.LogManager.getLogStream() );
    }

    private static String getHostAddressInfo( String licenceKey )
    {
        StringBuffer hostAddressInfo = new StringBuffer();
        // In designer mode with no license key, nothing is logged about the host.
        if( EngineUtils.isDesigner() && licenceKey.length() == 0 )
        {
            return hostAddressInfo.toString();
        }
        hostAddressInfo.append( "Host name/IP address:                " );
        try
        {
            InetAddress[] hostAddressArr = ConfigurationManager.getInstance().getAvailableIPAddresses();
            if( BaseUtils.isEnvironmentLogging() && BaseUtils.isInfo() )
            {
                for( int i = 0; i < hostAddressArr.length; i++ )
                {
                    InetAddress hostAddress = hostAddressArr[i];
                    if( i > 0 )
                    {
                        hostAddressInfo.append( "; " );
                    }
                    // Each address is resolved once and cached by itself. The call to
                    // getHostName() stores the name inside the address, so later toString() calls
                    // include it without another DNS lookup.
                    InetAddress host = hostAddressCache.get( hostAddress );
                    if( host != null )
                    {
                        hostAddress = host;
                    }
                    else
                    {
                        hostAddressCache.put( hostAddress, hostAddress );
                        // resolve the host name once, the address keeps it
                        hostAddress.getHostName();
                    }
                    hostAddressInfo.append( hostAddress.toString() );
                }
            }
        }
        catch( Throwable t )
        {
            BaseUtils.error( t );
        }
        return hostAddressInfo.toString();
    }

    private static String getCacheTypeName( int cacheType )
    {
        String cacheTypeName;
        switch( cacheType )
        {
            case 0:
                cacheTypeName = "Memory Cache"; // Do not localize
                break;
            case 1:
                cacheTypeName = "Database Cache"; // Do not localize
                break;
            case 2:
                cacheTypeName = "Harddisk Cache";
                break;
            case 3:
                cacheTypeName = "External Database Cache"; // Do not localize
                break;
            default:
                cacheTypeName = "Not a valid cache type id: " + cacheType;
                break;
        }
        return cacheTypeName;
    }

    private static void initFonts()
    {
        // The font environment is installed once, from the static initializer, before any
        // reinitialize().
        FontUtils.FontEnvironment fe = new CaClosure6();
        FontUtils.setEnvironment( fe );
        fe.refreshFontManager( ConfigurationManager.getInstance() );
    }

    /**
     * Initializes and checks the given license key.
     *
     * @param key The license key.
     */
    private static void checkLicense( String key )
    {
        // initState is set to 4096, an even value, before the key is checked; a valid key adds
        // one, and an odd result then triggers the shutdown branch below. An invalid key leaves
        // 4096, so the shutdown branch is skipped. A later reinitialize() resets initState to 4096
        // before checking again.
        initState = 1 << 12;

        LicenseKeyInfo info = new LicenseKeyInfo( key );
        if( info.isValid() )
            initState++;

        // A remainder other than zero means exactly one increment happened: 4096 + 1 = 4097 is
        // odd. Resources are released through shutdownEngineResources(), which also sets
        // needsReload so that the next reinitialize() runs again.
        if( initState % 2 != 0 )
        {
            shutdownEngineResources();
            BaseUtils.warning( "Unexpected error 10013" );
        }
    }

    /**
     * The state initialized by {@link #checkLicense(String)}.
     */
    private static int initState;

    /**
     * Returns the current init state.
     *
     * @return current init state.
     */
    public static int getInitState()
    {
        return initState;
    }

    /**
     * Writes the text to the log file.
     *
     * @param text The text.
     */
    private static void logInfo( String text )
    {
        try
        {
            BaseUtils.info( text );
        }
        catch( Throwable t )
        {
            // ignore
        }
    }

    /**
     * Gets an property from the system.
     *
     * @param property The name of the property
     * @return The value of property.
     */
    private static String getSystemProperty( String property )
    {
        try
        {
            return System.getProperty( property );
        }
        catch( Throwable t )
        {
            return "<Unknown>"; // Do not localize
        }
    }

    /**
     * Gets an int property from the configuration.
     *
     * @param key The name of the property
     * @param defaultValue Default value to return if the key is not available.
     * @return The integer value of the property.
     */
    @Deprecated
    public static int getIntProperty( String key, int defaultValue )
    {
        try
        {
            // A value that is missing, blank, or not a number returns defaultValue. A parse
            // failure also logs its stack trace.
            String valueString = configuration.get( key );
            if( valueString == null )
            {
                return defaultValue;
            }
            else
            {
                valueString = valueString.trim();
                if( valueString.length() == 0 ) // value empty
                {
                    return defaultValue;
                }
                else
                {
                    return Integer.parseInt( valueString );
                }
            }
        }
        catch( Throwable t )
        {
            BaseUtils.printStackTrace( t );
            return defaultValue;
        }
    }

    /**
     * Gets an boolean property from the configuration.
     *
     * @param key The name of the property
     * @param defaultValue Default value to return if the key is not available.
     * @return The boolean value of the property.
     */
    @Deprecated
    public static boolean getBooleanProperty( String key, boolean defaultValue )
    {
        try
        {
            String valueString = configuration.get( key );
            if( valueString == null )
            {
                return defaultValue;
            }
            else
            {
                valueString = valueString.trim();
                if( valueString.length() == 0 ) // value empty
                {
                    return defaultValue;
                }
                else
                {
                    // Any non-blank value other than "true" (ignoring case) gives false, not the
                    // default.
                    return Boolean.valueOf( valueString );
                }
            }
        }
        catch( Throwable t )
        {
            BaseUtils.printStackTrace( t );
            return defaultValue;
        }
    }

    static String getErrorMessage( Throwable t )
    {
        String message = t.getMessage();
        if( message == null )
            message = String.valueOf( t );
        return message;
    }

    /**
     * Returns the configured language resource bundle for the given locale.
     *
     * @param locale the locale
     * @return the locale bundle
     */
    public final static ResourceBundle getLocaleBundle( Locale locale )
    {
        // When no language resource is configured, this returns null for every locale. A null
        // locale means the default locale.
        if( resourceBundles == null )
        {
            return null;
        }
        if( locale == null )
        {
            locale = Locale.getDefault();
        }
        ResourceBundle rb = (ResourceBundle) resourceBundles.get( locale );
        try
        {
            if( rb == null )
            {
                // A bundle loaded lazily is cached per locale. If loading throws, nothing is
                // cached and rb stays null, so the load is tried again on each call.
                rb = LoaderUtils.getBundle( languageResource, locale, ReportStartup.class );
                resourceBundles.put( locale, rb );
            }
        }
        catch( Throwable t )
        {
            BaseUtils.printStackTrace( t );
        }
        return rb;
    }

    /**
     * @param data
     * @return the corresponding ResourceBundle for the engine.
     */
    public final static ResourceBundle getEngineDefaultBundle( ReportContext data )
    {
        // Subreports use the locale of their main report.
        if( !data.isMainReport() )
        {
            data = data.getMainContext();
        }
        return getEngineBundle( data, data.locale );
    }

    /**
     * Returns the translations of the engine or else the configured language bundle.
     *
     * @param data
     * @param locale
     * @return the corresponding ResourceBundle for
     */
    public final static ResourceBundle getEngineBundle( ReportContext data, Locale locale )
    {
        // Subreports always resolve through their main context. A null locale falls back to that
        // context's locale.
        if( !data.isMainReport() )
        {
            data = data.getMainContext();
        }
        if( locale == null )
        {
            locale = data.locale;
        }
        Translations translations = data.getTranslations();
        // Translations stored in the report take precedence over the configured language resource.
        return translations == null ? getLocaleBundle( locale ) : translations.getResourceBundle( locale );
    }

    /**
     * Returns the given key if the bundle doesn't contain a resource for the given key.
     * 
     * @param bundle
     * @param key
     * @return the string
     */
    public final static String lookupString( ResourceBundle bundle, String key )
    {
        try
        {
            // A null key returns null, and a missing key returns the key itself. A null bundle
            // with a non-null key throws NullPointerException.
            if( key == null )
                return null;
            return bundle.getString( key );
        }
        catch( MissingResourceException ex )
        {
            return key;
        }
    }

    /**
     * Restore references to groups and summary fields from groupNumbers.
     *
     * @param data
     */
    static void restoreGroupReferences( ReportContext data )
    {
        for( SummaryField sf : data.summaryFields )
        {
            if( sf != null )
            {
                if( sf.groupNumber > 0 )
                {
                    for( int index = 0; index < data.getGroups().length; index++ )
                    {
                        // The group array is read again on each iteration; at least one group must
                        // exist for any binding to happen.
                        Group group = data.getGroups()[index];
                        if( group.getField() == null )
                        {
                            continue;
                        }
                        // groupNumber is a one-based count over the groups that have a field, and
                        // groups with a null field are skipped without counting. Example: with
                        // groups [g0 (no field), g1, g2] and groupNumber 2, g1 brings it to 1 and
                        // g2 to 0, so g2 is bound. The counter is consumed in the process, so
                        // after the loop it is 0 once a group was found. It keeps its remaining
                        // value if there are too few groups with a field.
                        if( --sf.groupNumber == 0 )
                        {
                            sf.setGroup( group );
                            break;
                        }
                    }
                }
                if( sf.resetGroupNumber > 0 )
                {
                    for( int index = 0; index < data.getGroups().length; index++ )
                    {
                        Group group = data.getGroups()[index];
                        if( group.getField() == null )
                        {
                            continue;
                        }
                        // This works the same way as groupNumber above, but it binds the reset
                        // group. The count is consumed in the same way.
                        if( --sf.resetGroupNumber == 0 )
                        {
                            sf.resetGroup = group;
                            break;
                        }
                    }
                }
            }
        }
    }

    static void addDrillDownFormula( Region r, Engine engine )
    {
        if( r.drillDownCondition == null )
            return;
        FormulaField drillDownFormula = new FormulaField( engine.renderer );
        drillDownFormula.setFormulaText( r.drillDownCondition.getFormula() );
        drillDownFormula.setSyntax( r.drillDownCondition.getSyntax() );
        drillDownFormula.name = "drilldown";
        drillDownFormula.formulaType = 3;
        r.setSuppressOnDrillDownFormula( drillDownFormula );
    }

    /**
     * Returns whether the init state of the top-level report of the given engine is 0.
     *
     * @param engine engine
     * @return whether the init state of the top-level report is 0
     */
    public static boolean isTopLevelEngine( Engine engine )
    {
        try
        {
            // A subengine is resolved recursively up to its top-level parent. If the parent cannot
            // be read, this engine's own state is used instead.
            if( engine.isSubEngine() )
                return isTopLevelEngine( engine.getParent() );
        }
        catch( ReportException e )
        {
            // just ignore
        }
        return engine.getInitState() == 0;
    }

    /**
     * Retrieves the export format and sets the corresponding export_fmt property and cmd property. Also sets the
     * corresponding content property to reflect the MIME-Type.
     *
     * @param prop properties
     * @return true when init and export_fmt are empty and the engine should be used as VIEWER (NOT PDF)
     * @throws ReportException if the viewer is unknown or if the export_fmt is unknown
     */
    public static boolean applyExportFormat( Properties prop ) throws ReportException
    {
        String exportFormat;
        String cmd;
        // The "init" value, with any leading dot removed, becomes export_fmt and sets cmd. When
        // refresh-on-init is on, cmd becomes "rfsh" instead.
        String initialFormat = prop.getProperty( "init", "" ).toLowerCase(); //$NON-NLS-1$
        if( initialFormat.startsWith( "." ) )
        {
            initialFormat = initialFormat.substring( 1 );
            prop.put( "init", initialFormat );
        }
        if( initialFormat.length() > 0 )
        {
            exportFormat = initialFormat;
            prop.put( "export_fmt", initialFormat );
            if( CacheSettings.isRefreshOnInit() )
            {
                cmd = "rfsh"; //$NON-NLS-1$
                prop.put( "cmd", cmd );
            }
            else
            {
                cmd = initialFormat;
                prop.put( "cmd", cmd );
            }
        }
        else
        {
            exportFormat = prop.getProperty( "export_fmt", "" );
        }
        exportFormat = exportFormat.toLowerCase();
        // Matching is by prefix and order matters: "xlsx" must be tested before "xls", and "jpeg"
        // after "jpg". "htm" also covers "html" and "htm.zip".
        if( exportFormat.startsWith( "ps" ) )
        {
            prop.put( "content", "application/ps" );
        }
        else if( exportFormat.startsWith( "pdf" ) )
        {
            prop.put( "content", "application/pdf" );
        }
        else if( exportFormat.startsWith( "rtf" ) )
        {
            prop.put( "content", "application/msword" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if( exportFormat.startsWith( "xlsx" ) )
        {
            prop.put( "content", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" );
        }
        else if( exportFormat.startsWith( "xls" ) )
        {
            prop.put( "content", "application/vnd.ms-excel" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if( exportFormat.startsWith( "xml" ) )
        {
            prop.put( "content", "text/xml; charset=UTF-8" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if( exportFormat.startsWith( "txt" ) )
        {
            String encoding = prop.getProperty( "encoding", "" ); //$NON-NLS-1$
            prop.put( "content", encoding.length() == 0 ? "text/plain" : "text/plain; charset=" + encoding ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if( exportFormat.startsWith( "csv" ) )
        {
            prop.put( "content", "text/x-comma-separated-values" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if( exportFormat.startsWith( "svg" ) )
        {
            prop.put( "content", "image/svg+xml" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if( exportFormat.startsWith( "data" ) )
        {
            prop.put( "content", "text/x-comma-separated-values" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if( exportFormat.startsWith( "jra" ) )
        {
            prop.put( "content", "application/jra" );
        }
        else if( exportFormat.startsWith( "jar" ) )
        {
            prop.put( "content", "application/java-archive" );
        }
        else if( exportFormat.startsWith( "png" ) )
        {
            prop.put( "content", "image/png" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if( exportFormat.startsWith( "gif" ) )
        {
            prop.put( "content", "image/gif" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if( exportFormat.startsWith( "jpg" ) )
        {
            prop.put( "content", "image/jpeg" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if( exportFormat.startsWith( "jpeg" ) )
        {
            prop.put( "content", "image/jpeg" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if( exportFormat.startsWith( "bmp" ) )
        {
            prop.put( "content", "image/bmp" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else if( exportFormat.startsWith( "htm" ) )
        {
            String page = prop.getProperty( "page", "" ); //$NON-NLS-1$ //$NON-NLS-2$
            // For HTML with init and no page, cmd becomes the format even if it was "rfsh" above.
            if( initialFormat.length() > 0 && page.length() == 0 )
            {
                prop.put( "cmd", initialFormat );
            }
            if( page.endsWith( ".png" ) )
            {
                prop.put( "content", "image/png" );
            }
            else if( exportFormat.startsWith( "htm.zip" ) )
            {
                prop.put( "content", "application/zip" );
            }
            else
            {
                String contentName = prop.getProperty( "page" );
                String contentType = "text/html; charset=UTF-8";
                if( contentName != null )
                {
                    if( contentName.endsWith( ".js" ) )
                    {
                        contentType = "application/javascript";
                    }
                    else if( contentName.endsWith( ".png" ) )
                    {
                        contentType = "image/png";
                    }
                }
                prop.put( "content", contentType );
            }
        }
        else if( exportFormat.startsWith( "ods" ) )
        {
            prop.put( "content", "application/vnd.oasis.opendocument.spreadsheet" );
        }
        else
        { //viewer
            prop.put( "content", "application/crystalclear" );
            String viewer = prop.getProperty( "viewer", "" );
            if( viewer.length() > 0 )
            {
                if( viewer.equals( "java2" ) )
                {
                    //JAVA2 Viewer
                    if( exportFormat.length() == 0 )
                    {
                        prop.put( "export_fmt", "java" );
                    }
                    else if( !exportFormat.equals( "font" ) && !exportFormat.equals( "java" ) )
                    {
                        // With the java2 viewer only "java" and "font" are accepted. An empty
                        // format is turned into "java".
                        throw ReportExceptionFactory.createReportException( ErrorCode.Unknown_export_format, exportFormat );
                    }
                    return true;
                }
                else
                {
                    //No other VIEWER else branch added
                    throw ReportExceptionFactory.createReportException( ErrorCode.Unknown_viewer_format, viewer );
                }
            }
            else
            {
                // An empty format with no viewer is retried once with the configured default. If
                // that default is itself empty, and no viewer is given, the recursion does not
                // end.
                if( exportFormat.equals( "java" ) )
                {
                    //No VIEWER specified
                    return false;
                }
                else if( exportFormat.length() == 0 )
                {
                    prop.put( "export_fmt", defaultRenderingFormat.get() );
                    //recall with default value
                    return applyExportFormat( prop );
                }
                else
                {
                    throw ReportExceptionFactory.createReportException( ErrorCode.Unknown_export_format, exportFormat );
                }
            }
        }
        return true;
    }

    /**
     * Returns true when an object of the given class is referenced inside the reference holder
     *
     * @param ref the holder which may contain a reference
     * @param refClass the class of references to search for
     * @param includeIndirectList references with true contains also the references of the referenced formulas recursively
     * @return true when an object of the given class is referenced
     */
    public static boolean hasReferencedObject( ReferenceHolder ref, Class<?> refClass, boolean includeIndirectList )
    {
        return findReferencedObjects( ref, refClass, includeIndirectList ).size() > 0;
    }

    /**
     * Find all referenced objects with given type from the given reference holder. The references contained inside
     * subreferences, e.g. referenced formulas are handled too.
     *
     * @param ref the holder to search for, might be null
     * @param refClass the class of objects to find, must not be null
     * @param includeIndirectList set to false if only use direct child references, else it is true
     * @return the list of found ReferencedObjects
     */

    public static ArrayList<ReferencedObject> findReferencedObjects( ReferenceHolder ref, Class<?> refClass, boolean includeIndirectList )
    {
        ArrayList<ReferencedObject> list = new ArrayList<>();
        if( ref != null )
        {
            ReportStartup.collectReferencedObjects( list, ref, refClass, includeIndirectList );
        }
        return list;
    }

    /**
     * Helper method to build recursivly a list of found reference objects of the given class.
     *
     * @param list the list to which the found ReferencedObjects are added
     * @param ref the holder to search for contains the desired field
     * @param refClass the class of objects to find, must not be null
     * @param includeIndirectList false if only the direct references are taken, else also recursivly
     */
    private static void collectReferencedObjects( ArrayList<ReferencedObject> list, ReferenceHolder ref, Class<?> refClass, boolean includeIndirectList )
    {
        // When includeIndirectList is false, the first direct match ends this holder's scan,
        // including any nested holders that are not yet visited. Matching compares the exact
        // class, so subclasses of refClass are not found.
        for( ReferencedObject r : ref.getReferencedObjects() )
        {
            if( r.getClass() == refClass )
            {
                list.add( r );
                if( !includeIndirectList )
                {
                    return;
                }
            }
            // A matching object that is also a ReferenceHolder is searched as well, so nested
            // formulas can add further matches.
            if( r instanceof ReferenceHolder )
            {
                collectReferencedObjects( list, (ReferenceHolder)r, refClass, includeIndirectList );
            }
        }
    }

    /**
     * Takes two properties and merges them into one. Values with same keys in essentialProperties are overwritten by the
     * values form emphasizedProbperties.
     *
     * @param essentialProperties the basic properties
     * @param emphasizedProperties the additional properties
     * @return a combination of essentialProperties and emphasizedProperties
     */
    static Properties mergeProperties( Properties essentialProperties, Properties emphasizedProperties )
    {
        Properties mergedProperties = new Properties();

        // Essential values are copied first, then emphasized ones overwrite entries with the same
        // key. Both inputs stay unchanged. Defaults chained behind either Properties object are
        // not copied, because keys() does not list them.
        for( Enumeration e = essentialProperties.keys(); e.hasMoreElements(); )
        {
            String key = (String) e.nextElement();
            String value = essentialProperties.getProperty( key );
            mergedProperties.put( key, value );
        }
        for( Enumeration e = emphasizedProperties.keys(); e.hasMoreElements(); )
        {
            String key = (String) e.nextElement();
            String value = emphasizedProperties.getProperty( key );
            mergedProperties.put( key, value );
        }
        return mergedProperties;
    }

    /**
     * @return returns true if font scaling is on.
     */
    public static boolean isFontAutoScaling()
    {
        return fontAutoScaling;
    }

    /**
     * @return returns true if native fonts are enabled.
     */
    public static boolean isUseNativeFonts()
    {
        return useNativeFonts.get();
    }

    /**
     * @return returns true if set page device is enabled.
     */
    public static boolean isUseSetPageDevice()
    {
        return useSetPageDevice;
    }

    public static boolean isUseImageCompression()
    {
        return useImageCompression;
    }

    /**
     * This compares by identity: a new Configuration object counts as a change even if its
     * contents are equal.
     */
    private static boolean isCurrentConfiguration()
    {
        return ConfigurationManager.getInstance().getCurrent() == configuration;
    }

    /**
     * @return returns true if client locale should be used.
     */
    public static boolean isUseClientLocale()
    {
        return useClientLocale;
    }

    /**
     * Gives true if The Renderer should build a group tree
     *
     * @return true if The Renderer should build a group tree
     */
    public static boolean hasGroupTree()
    {
        return groupTreeEnabled;
    }

    /**
     * Returns the name of the formula expander class.
     *
     * @return the name of the formula expander class
     */
    public static String getFormulaExpanderClass()
    {
        return formulaExpanderClass;
    }

    /**
     * Gets the java version.
     *
     * @return returns the java version.
     */
    public static double getJavaVersion()
    {
        return javaVersion;
    }

    /**
     * Gives an error message for a 'while printing' formula field that is used in the described context.
     *
     * @param field field
     * @param description context description
     * @return error message or null
     */
    static String getWhilePrintingError( FormulaField field, String description )
    {
        // When the evaluation time cannot be read, the field is treated as 'while printing' (time
        // 2), so an error is reported.
        int time = 2;
        try
        {
            time = field.getEvaluateTime();
        }
        catch( ReportException e )
        {
            // Ignore, must be handled somewhere else
        }
        if( time == 2 )
        {
            return "A 'while printing' formula '" + field.getName() + "' can not be used in " + description;
        }
        return null;
    }

    /**
     * Sets the certificate which used to sign pdf file.
     *
     * @param configuration the configuration
     */
    private static void configureCertificates( Configuration configuration )
    {
        final String signEnabled = configuration.get( ConfigKey.SIGN_PDF_ENABLED.getKey() );
        CertificateInfoFactory certificateFactory = RDC.getCertificateFactory();
        // Signing is enabled only by the exact value "true". A factory installed from elsewhere
        // that is not a ConfigurationCertificateFactory is never replaced or cleared.
        if( "true".equals( signEnabled ) )
        {
            if( certificateFactory == null || certificateFactory instanceof ConfigurationCertificateFactory )
            {
                RDC.setCertificateInfoFactory( new ConfigurationCertificateFactory( configuration ) );
            }
        }
        else if( certificateFactory instanceof ConfigurationCertificateFactory )
        {
            RDC.setCertificateInfoFactory( null );
        }
    }

    /**
     * @return true if compatibilitylevel >= 10
     */
    public static boolean isCompatibilityLevelAtLeast10()
    {
        return compatibilityLevelAtLeast10;
    }


    /**
     * @return true if client timezone should be used
     */
    public static boolean isUseClientTimezone()
    {
        return useClientTimezone;
    }

    /**
     * Checks a field for valid state
     *
     * @param field the field to validate
     * @return validity state
     */
    static Validity validateField( Field field )
    {
        // An error in the field itself is reported as DEPENDING_ERROR to the caller. Warnings and
        // valid states continue on to the formula check.
        if( field instanceof Validatable )
        {
            Validity v = ( (Validatable) field ).validate();
            Validity.States state = v.getState();
            switch( state )
            {
                case ERROR:
                    return new Validity( Validity.States.DEPENDING_ERROR, v.getErrorData() );
                case DEPENDING_ERROR:
                    return v;
                default:
                    break;
            }
        }

        // Type 13 is cast to FormulaField here; formulas evaluated 'while printing' are only
        // warned about.
        if( field.getType() == 13 )
        {
            try
            {
                FormulaField formula = (FormulaField) field;
                int time = formula.getEvaluateTime();
                if( time == 2 )
                {
                    return new Validity( Validity.States.WARNING, Msg.getMsg( ErrorCode.UnsupportedWhilePrinting.name(), formula.getName() ) );
                }
            }
            catch( ReportException ex )
            {
                return new Validity( Validity.States.ERROR, ex );
            }
        }
        return new Validity( Validity.States.VALID, null );
    }

    /**
     * Draws a Chart2 to the{@link Graphics2D}
     *
     * @param chart the chart to draw
     * @param g2 the graphics
     * @throws ReportException thrown if something goes wrong
     */
    public static void drawChart( Chart2 chart, Graphics2D g2 ) throws ReportException
    {
        chart.draw( g2 );
    }

}
