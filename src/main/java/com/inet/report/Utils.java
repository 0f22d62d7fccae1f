package com.inet.report;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationChangeEvent;
import com.inet.config.ConfigurationChangeListener;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationUtils;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.cache.Cache;
import com.inet.report.config.font.FontUtils;
import com.inet.report.formula.Formula;
import com.inet.report.i18n.ErrorCode;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.report.pool.PoolManager;
import com.inet.report.renderer.thread.ThreadPool;
import com.inet.report.statistic.Accumulator;
import com.inet.report.translation.Translations;
import com.inet.report.util.CCConstants;
import com.inet.report.util.ParserUtils;

import java.awt.Graphics2D;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.BackingStoreException;

/**
 * The static hub of the engine: it initializes and shuts down the engine resources from the configuration, holds the
 * settings read from it, applies request properties to an engine and reaches package internals of report objects for
 * the classes of other packages. Call {@link #initClearReports()} before an engine is used; it does something only if
 * the configuration has changed since the last call.
 */
public final class Utils extends ReportKeyFactory {

    /**
     * The current configuration. Each call is forwarded to the configuration that is current at the time of the call,
     * so a switch of the configuration is seen without refetching this object.
     */
    public static final Configuration PROPERTIES = new CurrentConfiguration();

    /**
     * Report names of requests mapped to the URL they were resolved to, so a name is resolved only once.
     */
    public static final Map<String, URL> REPORT_MAP = new ConcurrentHashMap<>();

    /**
     * The properties checker of the running server, or null. The report servlet falls back to it when no checker is
     * configured.
     */
    public static PropertiesChecker propertiesChecker;

    /**
     * File extensions of a report request that name an export format: "report.pdf" asks for report.rpt as PDF.
     */
    private static final Set<String> EXPORT_EXTENSIONS = new HashSet<>( Arrays.asList( "pdf", "htm", "html", "rtf", "xls",
                    "xlsx", "ods", "svg", "csv", "data", "txt", "ps", "ps2", "ps3", "xml" ) );

    /**
     * Prefixes of request keys with an index or a name, like "prompt0" or "password1", and the function they set.
     */
    private static final String[] INDEXED_KEY_PREFIXES = { "sproc", "prompt", "password", "datasource" };

    private static final int[] INDEXED_KEY_FUNCTIONS = { CCConstants.FUNC_SPROC, CCConstants.FUNC_PROMPT, CCConstants.FUNC_PASSWORD,
                    CCConstants.FUNC_DATASOURCE };

    /**
     * The configuration the settings were read from, to detect a switch of the configuration.
     */
    private static Configuration configuration;

    /**
     * Set if the settings must be read again even though the configuration is unchanged.
     */
    private static boolean needsReload;

    private static boolean fontAutoScaling;

    private static boolean useImageCompression;

    private static boolean groupTreeEnabled = true;

    private static boolean useClientLocale = true;

    private static boolean useClientTimezone;

    private static boolean compatibilityLevelAtLeast10 = true;

    private static String formulaExpanderClass;

    /**
     * The configured language resource, or null if none is configured.
     */
    private static String languageResource;

    /**
     * The loaded bundles of the language resource per locale.
     */
    private static final Map<Locale, ResourceBundle> RESOURCE_BUNDLES = new ConcurrentHashMap<>();

    private static final double JAVA_VERSION = readJavaVersion();

    /**
     * Set by the report servlet when the engine runs inside a servlet container.
     */
    private static boolean servlet;

    static {
        try {
            ConfigurationManager.getInstance().addConfigurationChangeListener( new ReloadListener() );
        } catch( RuntimeException e ) {
            BaseUtils.printStackTrace( e );
            throw e;
        }
        ConfigKey.setCurrentCountry( Locale.getDefault().getCountry() );
        // font settings bound to the configuration values UseNativeFonts and FontPath
        FontUtils.setSettings( new Utils$6() );
        // loads the fonts of the configured font path, as a later change of the font path does
        FontUtils.getSettings().fontPathChanged( ConfigurationManager.getInstance() );
        needsReload = true;
    }

    /**
     * No instances.
     */
    private Utils() {
    }

    /**
     * Reads the settings from the current configuration if it has changed or a reload is required, initializes the
     * plugins and sets the license key of the configuration to the license checker.
     */
    public static synchronized void initClearReports() {
        Configuration current = ConfigurationManager.getInstance().getCurrent();
        if( current == configuration && !needsReload ) {
            return;
        }
        // cleared first, so a failure below is not retried until the configuration changes
        needsReload = false;
        configuration = current;

        useImageCompression = getBooleanProperty( ConfigKey.USE_IMAGE_COMPRESSION.getKey(), false );
        useClientLocale = getBooleanProperty( ConfigKey.USE_CLIENT_LOCALE.getKey(), true );
        useClientTimezone = getBooleanProperty( ConfigKey.USE_CLIENT_TIMEZONE.getKey(), false );
        groupTreeEnabled = getBooleanProperty( ConfigKey.HAS_GROUP_TREE.getKey(), true );
        compatibilityLevelAtLeast10 = getIntProperty( ConfigKey.COMPATIBILITY_LEVEL.getKey(), 15 ) >= 10;
        fontAutoScaling = getBooleanProperty( ConfigKey.FONT_AUTO_SCALING.getKey(), true );
        String expander = PROPERTIES.get( ConfigKey.FORMULA_EXPANDER_CLASS.getKey() );
        formulaExpanderClass = expander == null || expander.trim().isEmpty() ? null : expander.trim();

        try {
            ServerPluginManager pluginManager = ServerPluginManager.getInstance();
            switch( pluginManager.getState() ) {
                case PRE_INIT:
                case RESET:
                    pluginManager.init( 15, ServerPluginDescription.create( new ReportingServerPlugin(), LoaderUtils.getUpdateableClassLoader() ) );
                    break;
                default:
                    if( BaseUtils.isInfo() ) {
                        BaseUtils.info( "ServerPluginManager state: " + pluginManager.getState() );
                    }
            }
        } catch( Exception ex ) {
            BaseUtils.printStackTrace( ex );
        }

        // the key is checked by the license checker; an unverified key keeps the engine from running reports
        String licenseKey = PROPERTIES.get( ConfigKey.LICENSEKEY.getKey(), "" ).trim();
        LicenseKeyChecker.getInstance().initLicenseKey( licenseKey, PROPERTIES.get( "application", "" ) );

        // the language resource, loaded for the default locale and further locales on request
        RESOURCE_BUNDLES.clear();
        languageResource = null;
        try {
            String resource = PROPERTIES.get( ConfigKey.LANGUAGE_RESOURCE.getKey() );
            if( resource != null && !resource.trim().isEmpty() ) {
                languageResource = resource.trim();
                RESOURCE_BUNDLES.put( Locale.getDefault(), LoaderUtils.getBundle( languageResource, Locale.getDefault(), Utils.class ) );
            }
        } catch( Throwable t ) {
            BaseUtils.printStackTrace( t );
        }

        try {
            ThreadPool.DEFAULT.setMaxMainThreads( getIntProperty( ConfigKey.MAX_ACTIVE_REQUESTS.getKey(),
                            Integer.parseInt( ConfigKey.MAX_ACTIVE_REQUESTS.getDefault() ) ) );
        } catch( IllegalArgumentException e ) {
            BaseUtils.printStackTrace( e );
        }

        if( BaseUtils.isInfo() ) {
            LicenseKeyChecker checker = LicenseKeyChecker.getInstance();
            BaseUtils.info( checker.getClearReportsName() + " - " + checker.getLicenseText() );
            BaseUtils.info( "Configuration (scope/name):          " + ConfigurationManager.getScopeName( current.getScope() ) + "/"
                            + current.getName() );
            BaseUtils.info( "Java version:                        " + System.getProperty( "java.version" ) );
            BaseUtils.info( "Running as:                          " + ( servlet ? "servlet" : "application" ) );
            BaseUtils.info( "Number of processors available:      " + Runtime.getRuntime().availableProcessors() );
        }
    }

    /**
     * Releases the engine resources: statistics, connection pool, plugins, render threads and cache. The next
     * {@link #initClearReports()} reads the configuration again.
     */
    public static synchronized void shutdownClearReports() {
        Accumulator.backup();
        PoolManager.getDefault().shutdown();
        ServerPluginManager.getInstance().reset();
        RendererBase.shutdown();
        Cache.shutdown();
        ConfigurationUtils.stop();
        needsReload = true;
    }

    /**
     * Marks that the engine runs inside a servlet container.
     * @param isServlet true for a servlet
     */
    public static void setServlet( boolean isServlet ) {
        servlet = isServlet;
    }

    /**
     * Returns a value that tells whether the licensing is intact. The bit 1 is set if the license key of the
     * configuration could not be verified, the bit 2 if the license checker is not the checker of the engine. The
     * engine does not run a report if one of these bits is set.
     * @return the integrity value, 0 if intact
     */
    public static int getLicenseCheckerIntegrityValue() {
        LicenseKeyChecker checker = LicenseKeyChecker.getInstance();
        int value = 0;
        if( !checker.isValidLicenseKey( 0 ) || !checker.isValidVersion( 0 ) || checker.isLicenseExpired( (short)0 ) ) {
            value |= 1;
        }
        if( checker.getClass() != LicenseKeyChecker.class ) {
            value |= 2;
        }
        return value;
    }

    /**
     * Returns the message of a throwable, its string form if it has none.
     * @param th the throwable, can be null
     * @return the message or null if th is null
     */
    public static String getMessage( Throwable th ) {
        if( th == null ) {
            return null;
        }
        String message = th.getMessage();
        return message != null ? message : String.valueOf( th );
    }

    /**
     * Gets an int property from the configuration.
     * @param key the name of the property
     * @param defaultValue returned if the value is missing, empty or not a number
     * @return the value
     */
    public static int getIntProperty( String key, int defaultValue ) {
        String value = PROPERTIES.get( key );
        if( value == null || value.trim().isEmpty() ) {
            return defaultValue;
        }
        try {
            return Integer.parseInt( value.trim() );
        } catch( NumberFormatException e ) {
            BaseUtils.printStackTrace( e );
            return defaultValue;
        }
    }

    /**
     * Gets a boolean property from the configuration.
     * @param key the name of the property
     * @param defaultValue returned if the value is missing or empty
     * @return true if the value is "true" ignoring case
     */
    public static boolean getBooleanProperty( String key, boolean defaultValue ) {
        String value = PROPERTIES.get( key );
        if( value == null || value.trim().isEmpty() ) {
            return defaultValue;
        }
        return Boolean.parseBoolean( value.trim() );
    }

    /**
     * @return true if fonts are scaled to fit the width of the element
     */
    public static boolean isFontAutoScaling() {
        return fontAutoScaling;
    }

    /**
     * @return true if the fonts of the operating system are used and not only those of Java
     */
    public static boolean isUseNativeFonts() {
        return FontUtils.getSettings().isUseNativeFonts();
    }

    /**
     * @return true if images are compressed in PostScript output
     */
    public static boolean isUseImageCompression() {
        return useImageCompression;
    }

    /**
     * @return true if the time zone of the client is used
     */
    public static boolean isUseClientTimezone() {
        return useClientTimezone;
    }

    /**
     * @return true if the renderer builds a group tree
     */
    public static boolean hasGroupTree() {
        return groupTreeEnabled;
    }

    /**
     * Borders and drop shadows enlarge the section of their element from the compatibility level 10 on.
     * @return true if a section grows with the borders of its elements
     */
    public static boolean expandSectionWithElementBorders() {
        return compatibilityLevelAtLeast10;
    }

    /**
     * @return the name of the configured formula expander class, or null
     */
    public static String getFormulaExpanderClass() {
        return formulaExpanderClass;
    }

    /**
     * @return the version of the running Java, like 1.8 or 21.0
     */
    public static double getJavaVersion() {
        return JAVA_VERSION;
    }

    private static double readJavaVersion() {
        try {
            String spec = System.getProperty( "java.specification.version" );
            return Double.parseDouble( spec );
        } catch( RuntimeException e ) {
            return Runtime.version().feature();
        }
    }

    /**
     * Returns the configured language resource for the locale.
     * @param locale the locale, null for the default locale
     * @return the bundle, or null if no language resource is configured or it can't be loaded
     */
    public static ResourceBundle getLanguageResourceBundle( Locale locale ) {
        String resource = languageResource;
        if( resource == null ) {
            return null;
        }
        if( locale == null ) {
            locale = Locale.getDefault();
        }
        ResourceBundle bundle = RESOURCE_BUNDLES.get( locale );
        if( bundle == null ) {
            try {
                bundle = LoaderUtils.getBundle( resource, locale, Utils.class );
                RESOURCE_BUNDLES.put( locale, bundle );
            } catch( Throwable t ) {
                BaseUtils.printStackTrace( t );
            }
        }
        return bundle;
    }

    /**
     * Returns the language bundle of a report for the locale of its resources.
     * @param renderer the report
     * @return the bundle or null
     */
    public static ResourceBundle getLanguageResourceBundle( RendererBase<?> renderer ) {
        return getLanguageResourceBundle( renderer, null );
    }

    /**
     * Returns the translations of the main report for the locale, or else the configured language resource.
     * @param renderer the report
     * @param locale the locale, null for the locale of the report resources
     * @return the bundle or null
     */
    public static ResourceBundle getLanguageResourceBundle( RendererBase<?> renderer, Locale locale ) {
        Report main = renderer;
        while( !main.isMain() && main.getParent() != null ) {
            main = main.getParent();
        }
        if( locale == null ) {
            locale = main.ressourceLocale;
        }
        Translations translations = main.getTranslations();
        return translations == null ? getLanguageResourceBundle( locale ) : translations.getResourceBundle( locale );
    }

    /**
     * Looks up a text in a bundle.
     * @param bundle the bundle
     * @param key the key
     * @return the text, the key itself if the bundle has no text for it, null for a null key
     */
    public static String getString( ResourceBundle bundle, String key ) {
        if( key == null ) {
            return null;
        }
        if( bundle == null ) {
            return key;
        }
        try {
            return bundle.getString( key );
        } catch( MissingResourceException e ) {
            return key;
        }
    }

    /**
     * Returns whether a reference holder references an object of the given class.
     * @param holder the holder, can be null
     * @param refClass the exact class of the referenced object
     * @param includeIndirect true to search the references of referenced holders too
     * @return true if found
     */
    public static boolean hasObjectReferencesOfType( ReferenceHolder holder, Class<?> refClass, boolean includeIndirect ) {
        ArrayList<Object> found = new ArrayList<>();
        if( holder != null ) {
            collectReferences( found, holder, refClass, includeIndirect );
        }
        return found.size() > 0;
    }

    /**
     * Adds the objects of the class that the holder references to the list. Without includeIndirect the search of a
     * holder ends at its first match.
     */
    private static void collectReferences( ArrayList<Object> list, ReferenceHolder holder, Class<?> refClass, boolean includeIndirect ) {
        for( Object ref : holder.getReferencedObjects() ) {
            if( ref != null && ref.getClass() == refClass ) {
                list.add( ref );
                if( !includeIndirect ) {
                    return;
                }
            }
            if( ref instanceof ReferenceHolder && ref != holder ) {
                collectReferences( list, (ReferenceHolder)ref, refClass, includeIndirect );
            }
        }
    }

    /**
     * Checks whether a formula can be used where it is evaluated before printing, like in a group or a sort.
     * @param field the formula
     * @param description the place of use for the message, like "group"
     * @return the warning for a 'while printing' formula, else null
     */
    static String isValidEvaluateTime( FormulaField field, String description ) {
        int time = FormulaField.WHILE_PRINTING_RECORDS;
        try {
            time = field.getEvaluateTime();
        } catch( ReportException e ) {
            // an invalid formula is reported elsewhere
        }
        if( time == FormulaField.WHILE_PRINTING_RECORDS ) {
            return "A 'while printing' formula '" + field.getName() + "' can not be used in " + description;
        }
        return null;
    }

    /**
     * Checks a field that another field or a group depends on.
     * @param field the field
     * @return a depending error if the field has errors, a warning for a 'while printing' formula, else valid
     */
    static Validity checkFieldValidity( Field field ) {
        if( field instanceof Validatable ) {
            Validity validity = ( (Validatable)field ).validate();
            switch( validity.getState() ) {
                case ERROR:
                    return new Validity( Validity.States.DEPENDING_ERROR, validity.getErrorData() );
                case DEPENDING_ERROR:
                    return validity;
                default:
            }
        }
        if( field.getType() == Field.FORMULA_FIELD ) {
            FormulaField formula = (FormulaField)field;
            try {
                if( formula.getEvaluateTime() == FormulaField.WHILE_PRINTING_RECORDS ) {
                    return new Validity( Validity.States.WARNING,
                                    ReportExceptionFactory.formatMsg( ErrorCode.UnsupportedWhilePrinting, formula.getName() ) );
                }
            } catch( ReportException e ) {
                return new Validity( Validity.States.ERROR, e );
            }
        }
        return new Validity( Validity.States.VALID, null );
    }

    /**
     * Binds the summary fields read with group numbers to their groups. The numbers count the groups with a field, from
     * 1.
     * @param renderer the report
     */
    static void setSummaryGroups( RendererBase<?> renderer ) {
        if( renderer.summaryFields == null ) {
            return;
        }
        Group[] groups = renderer.getAreaPairs();
        for( SummaryField summary : renderer.summaryFields ) {
            if( summary == null || groups == null ) {
                continue;
            }
            if( summary.groupNumber > 0 ) {
                for( Group group : groups ) {
                    if( group.getField() != null && --summary.groupNumber == 0 ) {
                        summary.setGroup( group );
                        break;
                    }
                }
            }
            if( summary.resetGroupNumber > 0 ) {
                for( Group group : groups ) {
                    if( group.getField() != null && --summary.resetGroupNumber == 0 ) {
                        summary.resetGroup = group;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns whether the references of the main report of an engine are not initialized yet.
     * @param engine the engine
     * @return true if not initialized
     */
    public static boolean referencesNotInitialized( Engine engine ) {
        try {
            if( engine.isSubEngine() ) {
                return referencesNotInitialized( engine.getParent() );
            }
        } catch( ReportException e ) {
            // use the state of this engine
        }
        return engine.getRCStatus() == 0;
    }

    /**
     * Checks a value type of a table column.
     * @param valueType the value type
     * @return true for the simple value types of {@link Field}
     */
    static boolean isValidFieldValueType( int valueType ) {
        switch( valueType ) {
            case Field.NUMBER:
            case Field.CURRENCY:
            case Field.BOOLEAN:
            case Field.DATE:
            case Field.TIME:
            case Field.STRING:
            case Field.BINARY:
            case Field.DATETIME:
                return true;
            default:
                return false;
        }
    }

    /**
     * Draws a chart.
     * @param chart the chart
     * @param g2 the graphics
     * @throws ReportException if the chart can't be drawn
     */
    public static void drawChart( Chart2 chart, Graphics2D g2 ) throws ReportException {
        chart.draw( g2 );
    }

    /**
     * Makes a shallow copy of an element: the copy shares field, formulas and section with the original.
     * @param element the element
     * @return the copy
     */
    public static Element cloneElement( Element element ) {
        return element.cloneElement();
    }

    /**
     * Copies a group without its field.
     * @param group the group
     * @return the copy
     */
    public static Group cloneGroup( Group group ) {
        return group.cloneGroup();
    }

    /**
     * @param engine the engine
     * @return the formula of the report of the engine
     */
    public static Formula getFormula( Engine engine ) {
        return engine.renderer.getFormula();
    }

    /**
     * @param engine the engine
     * @return the prompts of the engine's report and its subreports in a serializable form
     */
    public static com.inet.report.prompt.Prompt[] createSerializablePrompts( Engine engine ) {
        return Engine.createSerializablePrompts( engine.renderer );
    }

    /**
     * @param engine the engine
     * @return the report renderer of the engine
     */
    public static RendererBase getRenderer( Engine engine ) {
        return engine.renderer;
    }

    /**
     * @param component an element of a report
     * @return the report renderer of the element
     */
    public static RendererBase getRenderer( ReportComponent component ) {
        return component.renderer;
    }

    /**
     * @param element the element
     * @return the line width of the element in twips
     */
    public static int getLineWidth( Element element ) {
        return element.lineWidth;
    }

    /**
     * @param element the element
     * @param lineWidth the line width in twips
     */
    public static void setLineWidth( Element element, int lineWidth ) {
        element.lineWidth = lineWidth;
    }

    /**
     * Returns the properties of a report with the values of the second properties added or replaced. Neither is changed.
     * @param reportProperties the properties of the report
     * @param props the properties that take precedence
     * @return the merged properties
     */
    public static Properties copyReportProperties( Properties reportProperties, Properties props ) {
        Properties merged = new Properties();
        if( reportProperties != null ) {
            merged.putAll( reportProperties );
        }
        if( props != null ) {
            merged.putAll( props );
        }
        return merged;
    }

    /**
     * Scrambles a value so that it can't be read but gives the same result for the same value, for the report id.
     * @param value the value, can be null
     * @return the scrambled value or null
     */
    static String encryptOneWay( String value ) {
        if( value == null ) {
            return null;
        }
        char[] chars = new char[value.length()];
        char current = 'E';
        for( int i = 0; i < chars.length; i++ ) {
            current ^= value.charAt( i );
            chars[i] = current;
        }
        return new String( chars );
    }

    /**
     * @param props the request properties
     * @return the parameters as an URL query string, without the parameters that have no effect on the report
     */
    public static String getParams( Properties props ) {
        return getRelevantParamsNoSort( props );
    }

    /**
     * Writes the properties sorted to the log, without password and license key.
     * @param props the properties
     * @param name the name of the listing
     */
    public static void listProperties( Properties props, String name ) {
        if( !BaseUtils.isInfo() ) {
            return;
        }
        ArrayList<String> lines = new ArrayList<>();
        for( String key : props.stringPropertyNames() ) {
            if( key.equalsIgnoreCase( "password" ) || key.equalsIgnoreCase( ConfigKey.LICENSEKEY.getKey() ) ) {
                continue;
            }
            StringBuilder line = new StringBuilder( key );
            for( int i = key.length(); i < 34; i++ ) {
                line.append( ' ' );
            }
            lines.add( line.append( "::= " ).append( props.getProperty( key ) ).toString() );
        }
        lines.sort( String.CASE_INSENSITIVE_ORDER );
        BaseUtils.info( "Listing " + name );
        for( String line : lines ) {
            BaseUtils.info( line );
        }
        BaseUtils.info( "End of listing " + name );
    }

    /**
     * Stores the report and the parameters of a query string in the properties, with decoded keys and values. If the
     * first entry has no '=' it is the report.
     * @param url the query string, like "report.rpt?prompt0=1"
     * @param props the properties to fill
     * @param verbose true to log parameters that are given twice
     */
    public static void saveParams( String url, Properties props, boolean verbose ) {
        parseQuery( url, props, verbose, true );
    }

    /**
     * Stores the report and the parameters of a query string in the properties as they are, not decoded. Keys are
     * lower case.
     * @param url the query string
     * @param props the properties to fill
     * @param verbose true to log parameters that are given twice
     */
    static void saveParamsInternal( String url, Properties props, boolean verbose ) {
        parseQuery( url, props, verbose, false );
    }

    private static void parseQuery( String url, Properties props, boolean verbose, boolean decode ) {
        if( url == null || url.isEmpty() ) {
            return;
        }
        // '?' separates like '&'
        String query = url.replace( '?', '&' );
        int end = query.indexOf( '&' );
        String first = end < 0 ? query : query.substring( 0, end );
        if( first.indexOf( '=' ) < 0 ) {
            props.put( "report", decode ? decode( first ) : first );
            if( end < 0 ) {
                return;
            }
            query = query.substring( end + 1 );
        }
        for( String token : query.split( "&" ) ) {
            int eq = token.indexOf( '=' );
            if( eq < 0 ) {
                continue;
            }
            String key = token.substring( 0, eq ).toLowerCase();
            String value = token.substring( eq + 1 );
            if( decode ) {
                key = decode( key );
                value = decode( value );
            }
            if( verbose && props.getProperty( key ) != null && BaseUtils.isDebug() ) {
                BaseUtils.debug( "Warning, the following property has been specified at least twice: " + key );
            }
            props.put( key, value );
        }
    }

    /**
     * Takes the export format from the extension of the requested report: a request for "report.pdf" becomes report
     * "report.rpt" with init "pdf". Without a report the context is the report.
     * @param props the request properties
     * @return the extension of the report, lower case, "rpt" for an export format, empty if none
     */
    public static String convertExtensionToInit( Properties props ) {
        String report = props.getProperty( "report" );
        if( report == null ) {
            report = props.getProperty( "context" );
            if( report == null ) {
                return "";
            }
            if( report.startsWith( "/" ) ) {
                report = report.substring( 1 );
            }
            props.put( "report", report );
            props.remove( "context" );
        }
        int dot = report.lastIndexOf( '.' );
        if( dot < 0 ) {
            return "";
        }
        String extension = report.substring( dot + 1 ).toLowerCase();
        if( EXPORT_EXTENSIONS.contains( extension ) ) {
            props.put( "init", extension );
            props.put( "report", report.substring( 0, dot + 1 ) + "rpt" );
            extension = "rpt";
        }
        return extension;
    }

    /**
     * Sets the export format, the command and the content type of a request from its "init" or "export_fmt" property.
     * @param props the request properties
     * @return true if the request is answered with the exported report, false if with the HTML page of a viewer
     * @throws ReportException if the export format or the viewer is unknown
     */
    public static boolean decodeContentTypeAndFormat( Properties props ) throws ReportException {
        String init = props.getProperty( "init", "" ).toLowerCase();
        if( init.startsWith( "." ) ) {
            init = init.substring( 1 );
            props.put( "init", init );
        }
        String format;
        if( init.length() > 0 ) {
            format = init;
            props.put( "export_fmt", init );
            props.put( "cmd", init );
        } else {
            format = props.getProperty( "export_fmt", "" ).toLowerCase();
        }
        // prefixes: xlsx before xls, jpeg after jpg
        if( format.startsWith( "ps" ) ) {
            props.put( "content", "application/ps" );
        } else if( format.startsWith( "pdf" ) ) {
            props.put( "content", "application/pdf" );
        } else if( format.startsWith( "rtf" ) ) {
            props.put( "content", "application/msword" );
        } else if( format.startsWith( "xlsx" ) ) {
            props.put( "content", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" );
        } else if( format.startsWith( "xls" ) ) {
            props.put( "content", "application/vnd.ms-excel" );
        } else if( format.startsWith( "ods" ) ) {
            props.put( "content", "application/vnd.oasis.opendocument.spreadsheet" );
        } else if( format.startsWith( "xml" ) ) {
            props.put( "content", "text/xml; charset=UTF-8" );
        } else if( format.startsWith( "txt" ) ) {
            String encoding = props.getProperty( "encoding", "" );
            props.put( "content", encoding.isEmpty() ? "text/plain" : "text/plain; charset=" + encoding );
        } else if( format.startsWith( "csv" ) || format.startsWith( "data" ) ) {
            props.put( "content", "text/x-comma-separated-values" );
        } else if( format.startsWith( "svg" ) ) {
            props.put( "content", "image/svg+xml" );
        } else if( format.startsWith( "jra" ) ) {
            props.put( "content", "application/jra" );
        } else if( format.startsWith( "jar" ) ) {
            props.put( "content", "application/java-archive" );
        } else if( format.startsWith( "png" ) ) {
            props.put( "content", "image/png" );
        } else if( format.startsWith( "gif" ) ) {
            props.put( "content", "image/gif" );
        } else if( format.startsWith( "jpg" ) || format.startsWith( "jpeg" ) ) {
            props.put( "content", "image/jpeg" );
        } else if( format.startsWith( "bmp" ) ) {
            props.put( "content", "image/bmp" );
        } else if( format.startsWith( "htm" ) ) {
            String page = props.getProperty( "page", "" );
            if( init.length() > 0 && page.isEmpty() ) {
                props.put( "cmd", init );
            }
            if( page.endsWith( ".png" ) ) {
                props.put( "content", "image/png" );
            } else if( format.startsWith( "htm.zip" ) ) {
                props.put( "content", "application/zip" );
            } else if( page.endsWith( ".js" ) ) {
                props.put( "content", "application/javascript" );
            } else {
                props.put( "content", "text/html; charset=UTF-8" );
            }
        } else {
            // the data of a viewer
            props.put( "content", "application/crystalclear" );
            String viewer = props.getProperty( "viewer", "" );
            if( viewer.length() > 0 ) {
                if( !viewer.equals( "java2" ) ) {
                    throw ReportExceptionFactory.createReportException( ErrorCode.Unknown_viewer_format, viewer );
                }
                if( format.isEmpty() ) {
                    props.put( "export_fmt", "java" );
                } else if( !format.equals( "font" ) && !format.equals( "java" ) ) {
                    throw ReportExceptionFactory.createReportException( ErrorCode.Unknown_export_format, format );
                }
                return true;
            }
            if( format.equals( "java" ) ) {
                return false;
            }
            if( format.isEmpty() ) {
                String defaultFormat = PROPERTIES.get( ConfigKey.DEFAULT_RENDERING_FORMAT.getKey(), ConfigKey.DEFAULT_RENDERING_FORMAT.getDefault() );
                if( defaultFormat == null || defaultFormat.trim().isEmpty() ) {
                    defaultFormat = "java";
                }
                props.put( "export_fmt", defaultFormat.trim() );
                return decodeContentTypeAndFormat( props );
            }
            throw ReportExceptionFactory.createReportException( ErrorCode.Unknown_export_format, format );
        }
        return true;
    }

    /**
     * Searches the URL of a report: as an URL, as a file, on the server and in the working directory, each also with
     * the name URL decoded.
     * @param name the name of the report
     * @param server the server base, like "http://host:port", or null
     * @return the URL or null if not found
     */
    public static URL findLocalResource( String name, String server ) {
        URL url = ParserUtils.tryResource( null, name );
        if( url != null ) {
            return url;
        }
        int colon = name.indexOf( ':' );
        if( colon > 1 ) {
            // with protocol
            String protocol = name.substring( 0, colon + 1 );
            String rest = name.substring( colon + 1 );
            for( String charset : new String[] { "ISO-8859-1", "UTF-8" } ) {
                String decoded = urlDecode( rest, charset );
                if( !decoded.equals( rest ) && ( url = ParserUtils.tryResource( null, protocol + decoded ) ) != null ) {
                    return url;
                }
            }
        } else {
            if( ( url = ParserUtils.tryResource( "file:", name ) ) != null ) {
                return url;
            }
            if( server != null ) {
                if( ( url = ParserUtils.tryResource( server, name ) ) != null ) {
                    return url;
                }
                for( String charset : new String[] { "ISO-8859-1", "UTF-8" } ) {
                    String decoded = urlDecode( name, charset );
                    if( !decoded.equals( name ) && ( url = ParserUtils.tryResource( server, decoded ) ) != null ) {
                        return url;
                    }
                }
            }
        }
        String path = name.startsWith( "file:" ) ? name.substring( 5 ) : name;
        return ParserUtils.tryResource( null, "file:/" + System.getProperty( "user.dir" ) + '/' + path );
    }

    private static String urlDecode( String value, String charset ) {
        try {
            return URLDecoder.decode( value, charset );
        } catch( UnsupportedEncodingException | IllegalArgumentException e ) {
            return value;
        }
    }

    /**
     * Applies the request properties to an engine and its subreports: report file, record selection, prompts, stored
     * procedure values, passwords and data sources, subreport on demand, group selection and sort order; the checker
     * sees the result. At the end the references of the engine are built again.
     * @param data not used, can be null
     * @param engine the engine
     * @param properties the request properties
     * @param checker optional checker of the properties, can be null
     * @param arg argument passed to the checker, like the session
     * @param skipReportFile true if the engine has its report already and "report" is not to be set
     * @throws ReportException if a value can't be applied or the checker rejects it
     */
    public static void setEngineParams( Object data, Engine engine, Properties properties, PropertiesChecker checker, Object arg,
                                        boolean skipReportFile ) throws ReportException {
        String report = properties.getProperty( "report" );
        if( !skipReportFile ) {
            if( report == null ) {
                BaseUtils.warning( ReportExceptionFactory.formatMsg( ErrorCode.NoRptFile ) );
                return;
            }
            engine.setReportFile( report );
        }
        String sf = properties.getProperty( "sf" );
        if( sf != null ) {
            engine.setSF( sf );
        }
        setReportParams( engine, properties );

        String password = properties.getProperty( "password" );
        if( password != null ) {
            try {
                password = BaseUtils.decrypt( password );
            } catch( Throwable t ) {
                BaseUtils.printStackTrace( t );
            }
        }
        String datasource = properties.getProperty( "datasource" );
        if( datasource != null || password != null ) {
            for( Datasource ds : getDatasources( engine ) ) {
                if( datasource != null ) {
                    ds.setDataSourceConfigurationName( datasource );
                }
                if( password != null ) {
                    ds.setPassword( password );
                }
            }
        }

        String subreport = properties.getProperty( "subreport_ondemand" );
        if( subreport != null ) {
            engine.onDemand( subreport );
        }
        subreport = properties.getProperty( "subreport" );
        if( subreport != null ) {
            engine.onDemand( subreport );
        }
        String gf = properties.getProperty( "gf" );
        if( gf != null ) {
            engine.setGF( gf );
        }
        String reorder = properties.getProperty( "reorder" );
        if( reorder != null && !reorder.isEmpty() ) {
            applySortOrder( engine, reorder.toLowerCase(), 0 );
        }

        if( checker != null ) {
            try {
                checker.checkProperties( engine, properties, arg );
            } catch( ReportException e ) {
                throw e;
            } catch( Throwable t ) {
                BaseUtils.warning( "Could not check properties:" );
                BaseUtils.printStackTrace( t );
                throw ReportExceptionFactory.createReportExceptionWithCause( t );
            }
        }
        engine.resetInitStatus();
        engine.initializeReferences();
    }

    /**
     * Applies the properties of a request that every report generator takes: user properties, client locale, stop
     * after page, and the indexed or named values of prompts, stored procedures, passwords and data sources.
     * @param generator an engine or a bundle of engines
     * @param properties the request properties
     * @throws ReportException if a value can't be applied
     */
    public static void setReportParams( ReportGenerator generator, Properties properties ) throws ReportException {
        generator.setUserProperties( properties );

        String locale = properties.getProperty( "locale" );
        if( locale != null && useClientLocale && locale.length() >= 2 ) {
            generator.setClientLocale( toLocale( locale ) );
        }
        String stop = properties.getProperty( "stopafterpage" );
        if( stop != null ) {
            generator.stopAfterPage( Integer.parseInt( stop.trim() ) );
        }
        for( Enumeration<?> e = properties.propertyNames(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            String lowerKey = key.toLowerCase();
            int function = -1;
            int prefixLength = 0;
            for( int i = 0; i < INDEXED_KEY_PREFIXES.length; i++ ) {
                if( lowerKey.startsWith( INDEXED_KEY_PREFIXES[i] ) ) {
                    function = INDEXED_KEY_FUNCTIONS[i];
                    prefixLength = INDEXED_KEY_PREFIXES[i].length();
                }
            }
            String value = properties.getProperty( key );
            String suffix = key.substring( prefixLength );
            if( function < 0 || value == null || suffix.isEmpty() ) {
                continue;
            }
            // prompts can be given by name too
            if( function == CCConstants.FUNC_PROMPT && generator.getPromptField( suffix ) != null ) {
                if( !suffix.equals( "onrefresh" ) ) {
                    generator.setPrompt( suffix, value );
                }
                continue;
            }
            int index;
            try {
                index = Integer.parseInt( suffix );
            } catch( NumberFormatException ex ) {
                continue;
            }
            Datasource ds;
            switch( function ) {
                case CCConstants.FUNC_SPROC:
                    generator.setSproc( value, index );
                    break;
                case CCConstants.FUNC_PROMPT:
                    generator.setPrompt( value, index );
                    break;
                case CCConstants.FUNC_PASSWORD:
                    ds = generator instanceof Engine ? getDatasourceAt( (Engine)generator, index ) : null;
                    if( ds != null ) {
                        ds.setPassword( BaseUtils.decrypt( value ) );
                    }
                    break;
                case CCConstants.FUNC_DATASOURCE:
                    ds = generator instanceof Engine ? getDatasourceAt( (Engine)generator, index ) : null;
                    if( ds != null ) {
                        ds.setDataSourceConfigurationName( value );
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Converts a locale of a request, like "de_DE" or "de-DE".
     */
    private static Locale toLocale( String locale ) {
        String[] parts = locale.trim().replace( '-', '_' ).split( "_", 3 );
        switch( parts.length ) {
            case 1:
                return new Locale( parts[0] );
            case 2:
                return new Locale( parts[0], parts[1] );
            default:
                return new Locale( parts[0], parts[1], parts[2] );
        }
    }

    /**
     * Sets the sort direction of the groups and then the sort fields of the engine and its subreports, one character
     * each: 'a' ascending, 'd' descending, for sort fields also 'b' and 'e'; other characters keep the direction.
     * @return the index of the next character for the next report
     */
    private static int applySortOrder( Engine engine, String reorder, int i ) throws ReportException {
        int count = engine.getGroupCount();
        for( int j = 1; j <= count && i < reorder.length(); j++, i++ ) {
            int sort;
            switch( reorder.charAt( i ) ) {
                case 'a':
                    sort = 0;
                    break;
                case 'd':
                    sort = 1;
                    break;
                default:
                    continue;
            }
            Group group = engine.getGroup( j );
            group.setSort( sort );
            group.setGroupDirectionFormula( null );
        }
        Fields fields = engine.getFields();
        count = fields.getSortFieldsCount();
        for( int j = 0; j < count && i < reorder.length(); j++, i++ ) {
            int sort;
            switch( reorder.charAt( i ) ) {
                case 'a':
                    sort = 0;
                    break;
                case 'b':
                    sort = 16;
                    break;
                case 'd':
                    sort = 1;
                    break;
                case 'e':
                    sort = 17;
                    break;
                default:
                    continue;
            }
            SortField field = fields.getSortField( j );
            field.setSort( sort );
            field.setSortDirectionFormula( null );
        }
        for( int j = 0, k = engine.getSubReportCount(); j < k; j++ ) {
            i = applySortOrder( engine.getSubReport( j ), reorder, i );
        }
        return i;
    }

    /**
     * @return the data sources of the engine followed by those of its subreports
     */
    private static ArrayList<Datasource> getDatasources( Engine engine ) throws ReportException {
        ArrayList<Datasource> list = new ArrayList<>();
        addDatasources( list, engine.getDatabaseTables() );
        for( int i = 0, k = engine.getSubReportCount(); i < k; i++ ) {
            addDatasources( list, engine.getSubReport( i ).getDatabaseTables() );
        }
        return list;
    }

    private static void addDatasources( ArrayList<Datasource> list, DatabaseTables tables ) {
        for( int i = 0; i < tables.getDatasourceCount(); i++ ) {
            list.add( tables.getDatasource( i ) );
        }
    }

    /**
     * The indexes of the data sources of the subreports continue after those of the main report.
     * @return the data source or null if the index is out of range
     */
    private static Datasource getDatasourceAt( Engine engine, int index ) throws ReportException {
        ArrayList<Datasource> list = getDatasources( engine );
        return index >= 0 && index < list.size() ? list.get( index ) : null;
    }

    /**
     * Reads the settings again when another configuration becomes the current one. It runs on its own thread, so the
     * notifying code is not blocked, and only while the plugins are initialized.
     */
    private static final class ReloadListener implements ConfigurationChangeListener, Runnable {

        @Override
        public void configurationChanged( ConfigurationChangeEvent event ) {
            if( event.getType() == ConfigurationChangeEvent.TYPE_CHANGE ) {
                new Thread( this, "Reinit report engine" ).start();
            }
        }

        @Override
        public void run() {
            if( ServerPluginManager.getInstance().getState() == ServerPluginManager.ServerPluginManagerState.INIT ) {
                initClearReports();
            }
        }
    }

    /**
     * A configuration that forwards each call to the current configuration.
     */
    private static final class CurrentConfiguration implements Configuration {

        private static Configuration current() {
            return ConfigurationManager.getInstance().getCurrent();
        }

        @Override
        public String getName() {
            return current().getName();
        }

        @Override
        public int getScope() {
            return current().getScope();
        }

        @Override
        public String get( String key ) {
            return current().get( key );
        }

        @Override
        public String get( String key, String defaultValue ) {
            return current().get( key, defaultValue );
        }

        @Override
        public void put( String key, String value ) {
            current().put( key, value );
        }

        @Override
        public Properties getProperties() {
            return current().getProperties();
        }

        @Override
        public String toString() {
            return current().toString();
        }

        @Override
        public void putAll( Map props ) {
            current().putAll( props );
        }

        @Override
        @Deprecated
        public void putAll( Map props, boolean clearConfigBeforePut ) {
            current().putAll( props, clearConfigBeforePut );
        }

        @Override
        public String getDescription() {
            return current().getDescription();
        }

        @Override
        public void setDescription( String description ) {
            current().setDescription( description );
        }

        @Override
        public boolean equals( Object obj ) {
            Configuration config = current();
            return obj == this || config.equals( obj instanceof CurrentConfiguration ? config : obj );
        }

        @Override
        public int hashCode() {
            return current().hashCode();
        }

        @Override
        public int compareTo( Object obj ) {
            Configuration config = current();
            return config.compareTo( obj instanceof CurrentConfiguration ? config : obj );
        }

        @Override
        public void clear() {
            current().clear();
        }

        @Override
        public boolean isEmpty() {
            return current().isEmpty();
        }

        @Override
        public void flush() throws BackingStoreException {
            current().flush();
        }
    }
}
