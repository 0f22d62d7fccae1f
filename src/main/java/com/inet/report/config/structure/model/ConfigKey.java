package com.inet.report.config.structure.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A named configuration property with its string key, its default as a string, and the Java type
 * its value is read as. Each instance made with the three-argument constructor is recorded in a
 * shared registry, which is how valueOf finds keys by name.
 */
public class ConfigKey implements Serializable
{

    /**
     * This map must stay declared above every ConfigKey constant. Static fields are initialized in
     * the order they appear, and each constant's constructor puts itself into this map. If a
     * constant came first, the map would still be null and class initialization would fail.
     */
    private static final HashMap<String, ConfigKey> PROPERTIES = new HashMap<String, ConfigKey>();

    public static final int MAX_KEY_LENGTH = 80;

    /** The serial key. */
    public static final ConfigKey LICENSEKEY = new ConfigKey("licensekey", "", String.class);

    /** The listener.port. */
    public static final ConfigKey LISTENER_PORT = new ConfigKey("listener.port", "9000", Integer.class);

    /** The remoteInterface.enabled. */
    public static final ConfigKey REMOTEINTERFACE_ENABLED = new ConfigKey("remoteInterface.enabled", "false", Boolean.class);

    /** The startpage.location. */
    public static final ConfigKey STARTPAGE_LOCATION = new ConfigKey("startpage.location", "", String.class);


// Data Server
    /** The max. queue length. */
    public static final ConfigKey MAX_CONCURRENT_REQUESTS = new ConfigKey("MaxConcurrentRequests", "500", Integer.class);

    /** The max. number of report generation calls to process at one time. */
    public static final ConfigKey MAX_ACTIVE_REQUESTS = new ConfigKey("MaxActiveRequests", "5", Integer.class);

    /** The max. number of parallel http requests which can use a lot of RAM. */
    public static final ConfigKey MAX_HTTP_REQUESTS = new ConfigKey("MaxHttpRequests", "250", Integer.class);

    /** The max. number of connections. */
    public static final ConfigKey MAX_CONNECTIONS = new ConfigKey("MaxConnections", "5", Integer.class);

    /** The connection pool timeout. */
    public static final ConfigKey CONNECTION_POOL_TIMEOUT = new ConfigKey("ConnectionPoolTimeout", "10", Integer.class);

    /** The login timeout. */
    public static final ConfigKey LOGIN_TIMEOUT = new ConfigKey("LoginTimeout", "30", Integer.class);

    /** The query timeout. */
    public static final ConfigKey QUERY_TIMEOUT = new ConfigKey("QueryTimeout", "300", Integer.class);

    /** The meta data cache enabled */
    public static final ConfigKey METADATACACHE_ENABLED = new ConfigKey("metaDataCache.enabled", "false", Boolean.class);

    /** The meta data cache timeout */
    public static final ConfigKey METADATACACHE_TIMEOUT = new ConfigKey("metaDataCache.timeout", "10", Integer.class);

    /** Stop processing after the n-th page. */
    public static final ConfigKey STOP_AFTER_PAGE = new ConfigKey("stopAfterPage", "0", Integer.class);

    /** Limit the number of rows to fetch. */
    public static final ConfigKey ROW_LIMIT = new ConfigKey("rowLimit", "0", Integer.class);

    /** The maximum number of cells a crosstab may have. */
    public static final ConfigKey CROSSTAB_CELL_LIMIT = new ConfigKey("crosstabCellLimit", "0", Integer.class);


// ReportEngine
    /** The lib.directory. */
    public static final ConfigKey LIB_DIRECTORY = new ConfigKey("libDirectory", "", String.class);

    /** Changes a formula to eliminate tokens not supported by the data source */
    public static final ConfigKey FORMULA_EXPANDER_CLASS = new ConfigKey("formulaExpanderClass", "", String.class);

    /** A class that verifies the fullname of system property name. The interface is IPropertyChecker. **/
    public static final ConfigKey PROPERTY_CHECKER = new ConfigKey("PropertyChecker", "", String.class);

    /** The request handler which will be applied to each request of the server. The class should implement the
     * interface "IRequestHandler" */
    public static final ConfigKey REQUEST_HANDLER = new ConfigKey("requesthandler", "", String.class);

    /**
     * String-typed with an empty default.
     */
    public static final ConfigKey SERVLET_FILTER = new ConfigKey("servlet.filter", "", String.class);

    /**
     * String-typed with an empty default.
     */
    public static final ConfigKey LANGUAGE_RESOURCE = new ConfigKey("LanguageResource", "", String.class);


// Report Viewer
    /** The collation.defaultcollation. */
    public static final ConfigKey COLLATION_DEFAULTCOLLATION = new ConfigKey("collation.defaultCollation", "true", Boolean.class);

    /** The collation.locale. */
    public static final ConfigKey COLLATION_LOCALE = new ConfigKey("collation.locale", "en_US", String.class);

    /** The collation.strength. */
    public static final ConfigKey COLLATION_STRENGTH = new ConfigKey("collation.strength", "PRIMARY", String.class);


// Logging
    /** Enables the log messages from drivers. */
    public static final ConfigKey LOG_DRIVER = new ConfigKey("log.driver", "false", Boolean.class);

    /** Enables the log messages from the engine project. */
    public static final ConfigKey LOG_ENGINE = new ConfigKey("log.engine", "true", Boolean.class);

    /** Enables the log messages from the server project. */
    public static final ConfigKey LOG_SERVER = new ConfigKey("log.server", "false", Boolean.class);

    /** The log.level.  */
    public static final ConfigKey LOG_LEVEL = new ConfigKey("log.level", "1", Integer.class);

    /** The log.file. */
    public static final ConfigKey LOG_FILE = new ConfigKey("log.file", "", String.class);

    /** The log.dateformat. */
    public static final ConfigKey LOG_DATEFORMAT = new ConfigKey("log.dateformat", "M/d H:mm:ss", String.class);

    /** The log.maxsize. */
    public static final ConfigKey LOG_MAXSIZE = new ConfigKey("log.maxsize", "100", Integer.class);

    /** The log.maxnumber. */
    public static final ConfigKey LOG_MAXNUMBER = new ConfigKey("log.maxnumber", "10", Integer.class);

    /**
     * Boolean switch with default "false".
     */
    public static final ConfigKey LOG_DATA = new ConfigKey("logData", "false", Boolean.class);

    /**
     * String-typed with an empty default.
     */
    public static final ConfigKey CORE_FILE = new ConfigKey("coreFile", "", String.class);


// Cache
    // Cache type: memory=0 (default) , hd=1, dbtable=2
    public static final ConfigKey CACHE_TYPE = new ConfigKey("cache.type", "0", Integer.class);

    //if reloadtimer >0 then set the ui listen and start refresh timer
    public static final ConfigKey ENGINE_CACHE_TIMEOUT = new ConfigKey("EngineCacheTimeout", "15", Integer.class);

    //if set true then reload on download request **from ui**
    public static final ConfigKey RELOAD_ON_NEW_REQUEST = new ConfigKey("ReloadOnNewRequest", "false", Boolean.class);

    //clear cache after report requests
    public static final ConfigKey CACHE_CLEAR_ON_REQUEST = new ConfigKey("cache.clearOnRequest", "false", Boolean.class);

    /** The Cache.DB url. */
    public static final ConfigKey CACHE_DB_URL = new ConfigKey("cache.db.url", "", String.class);

    /** The Cache.DB user name. */
    public static final ConfigKey CACHE_DB_USERNAME = new ConfigKey("cache.db.username", "", String.class);

    /** The Cache.DB password. */
    public static final ConfigKey CACHE_DB_PASSWORD = new ConfigKey("cache.db.password", "", String.class);

    /** The Cache.DB driverclass. */
    public static final ConfigKey CACHE_DB_DRIVERCLASS = new ConfigKey("cache.db.driverclass", "", String.class);

    /** The Cache.HD root directory. */
    public static final ConfigKey CACHE_HD_ROOT_DIRECTORY = new ConfigKey("cache.hd.root_directory", "", String.class);

    /** The Cache.HD sub directory mode. */
    public static final ConfigKey CACHE_HD_SUB_DIRECTORY = new ConfigKey("cache.hd.sub_directory", "0", Integer.class);

    /** Enable or Disable the use of the row source chache*/
    public static final ConfigKey ROWSOURCE_CACHE_ENABLED = new ConfigKey("rowSourceCache.enabled", "true", Boolean.class);

    /** The maximal amount of data in the heap cache of the row source cache in MB. */
    public static final ConfigKey ROWSOURCE_CACHE_HEAP_SIZE = new ConfigKey("rowSourceCache.heapsize", "20", Integer.class);

    /** The maximal amount of data in the disk cache of the row source cache in MB. */
    public static final ConfigKey ROWSOURCE_CACHE_DISK_SIZE = new ConfigKey("rowSourceCache.disksize", "200", Integer.class);

    /** The maximal time in minutes a row source should live in the ehcache. */
    public static final ConfigKey ROWSOURCE_CACHE_TIME_TO_LIVE = new ConfigKey("rowSourceCache.timetolive", "1800", Integer.class);

    /** The maximal time in minutes a row source should stay idledin the ehcache. */
    public static final ConfigKey ROWSOURCE_CACHE_TIME_TO_IDLE = new ConfigKey("rowSourceCache.timetoidle", "600", Integer.class);


// Export
    /** The font.path. */
    public static final ConfigKey FONT_PATH = new ConfigKey("FontPath", "", String.class);

    /** The use.native.fonts. */
    public static final ConfigKey USE_NATIVE_FONTS = new ConfigKey("UseNativeFonts", "true", Boolean.class);

    /**
     * Boolean switch with default "true".
     */
    public static final ConfigKey FONT_AUTO_SCALING = new ConfigKey("FontAutoScaling", "true", Boolean.class);

    /**
     * Boolean switch with default "false".
     */
    public static final ConfigKey COMPRESS_FONT_VIEWER = new ConfigKey("compress.font.viewer", "false", Boolean.class);

    /** The default page orientation. */
    public static final ConfigKey DEFAULT_ORIENTATION = new ConfigKey("default_Orientation", "1", Integer.class);

    /** The default paper size; its default depends on the current country. */
    public static final ConfigKey DEFAULT_PAPERSIZE = new ConfigKey("default_PaperSize", "0", Integer.class);

    /** If the format, pagebreaks, ... of a report can not be correctly applied to the especially created Crystal
     * report, then the ESQL string should be used. */
    public static final ConfigKey ONERROR_EXECUTESQL_WITHOUTSF = new ConfigKey("OnError_ExecuteSQL_WithoutSF", "true", Boolean.class);

    /** This mode determines if the locale information should be taken from the server or if it should be taken from the client (browser)*/
    public static final ConfigKey USE_CLIENT_LOCALE = new ConfigKey("useClientLocale", "true", Boolean.class);

    /**
     * Boolean with default "false", while USE_CLIENT_LOCALE just above defaults to "true".
     */
    public static final ConfigKey USE_CLIENT_TIMEZONE = new ConfigKey("useClientTimezone", "false", Boolean.class);

    /** Determines if a group tree should be used to group a set of exports not allowed to be combined. */
    public static final ConfigKey HAS_GROUP_TREE = new ConfigKey("hasGroupTree", "true", Boolean.class);


// Permission
    /** Activated the usage of a user validation and defines the default policy if datasource user validation is not
     * available. */
    public static final ConfigKey PERMISSION_ALLOW_UNKNOWN_DATASOURCE = new ConfigKey("permission.allowunknowndatasource", "true", Boolean.class);


// Prompting
    /** The selected mode prompt to SchemaElements without default value. */
    public static final ConfigKey PROMPT_BEHAVIOR = new ConfigKey("PromptBehavior", "VALUES_MUST_BE_EXPLICITLY_SET", String.class);


// Compatibility
    /** The compatibility.level. */
    public static final ConfigKey COMPATIBILITY_LEVEL = new ConfigKey("compatibilityLevel", "2147483647", Integer.class);

    /** Activates the report generation tolerance mode. */
    public static final ConfigKey TOLERATE_ERRORS = new ConfigKey("TolerateErrors", "true", Boolean.class);

    /** Threshold of tolerated errors in a report request. These values are only used if toleration mode is active.
     * 0 = no errors allowed. */
    public static final ConfigKey MAXIMUM_ERRORS = new ConfigKey("MaximumErrors", "0", Integer.class);

    /** This format will be used if an invalid format was specified. */
    public static final ConfigKey DEFAULT_RENDERING_FORMAT = new ConfigKey("default.rendering.format", "htm", String.class);


    /** This defines the font encoding to be used for postscript and pdf export of Asian fonts */
    public static final ConfigKey PDF_ASIAN_FONT_ENCODING = new ConfigKey("PdfAsianFontEncoding", "932", Integer.class);

    /** This defines that fonts will be mapped to standard Adobe fonts for PostScript and PDF exports. They will display solely on displays that meet PDF format definitions. */
    public static final ConfigKey MAP_TO_ADOBE_FONTS = new ConfigKey("mapToAdobeFonts", "true", Boolean.class);

    /**
     * Boolean switch with default "false".
     */
    public static final ConfigKey PDF_REPLACE_MISSING_CHAR = new ConfigKey("pdf.replacemissingchar", "false", Boolean.class);

    /**
     * Boolean switch with default "true".
     */
    public static final ConfigKey COMPRESSED_PDF = new ConfigKey("CompressedPDF", "true", Boolean.class);

    /**
     * The signing keys below are read together. The keystore type defaults to "JKS", a standard
     * Java KeyStore type; file, key name and passwords default to empty.
     */
    public static final ConfigKey SIGN_PDF_ENABLED = new ConfigKey("sign.pdf.enabled", "false", Boolean.class);
    public static final ConfigKey SIGN_KEYSTORE_TYPE = new ConfigKey("sign.keystore.type", "JKS", String.class);
    public static final ConfigKey SIGN_KEYSTORE_FILE = new ConfigKey("sign.keystore.file", "", String.class);
    /**
     * Registered like every other key, so it is reachable by name through valueOf.
     */
    public static final ConfigKey SIGN_KEYSTORE_PASSWORD = new ConfigKey("sign.keystore.password", "", String.class);
    public static final ConfigKey SIGN_KEY_NAME = new ConfigKey("sign.key.name", "", String.class);
    /**
     * Registered like every other key, so it is reachable by name through valueOf.
     */
    public static final ConfigKey SIGN_KEY_PASSWORD = new ConfigKey("sign.key.password", "", String.class);

    //Define if the PDF is tagged(to check ADA accessability)
    public static final ConfigKey TAGGED_PDF = new ConfigKey("pdf.tagged", "", Boolean.class);

    /**
     * Define to use setpagedevice for the postscript device
     */
    public static final ConfigKey USE_SET_PAGE_DEVICE = new ConfigKey("UseSetPageDevice", "false", Boolean.class);

    /** if use rtf4j to render images of a rtf report, it can decide if use the compression for these images*/
    public static final ConfigKey USE_IMAGE_COMPRESSION = new ConfigKey("UseImageCompression", "false", Boolean.class);

    /** Mapping class for postscript target. **/
    public static final ConfigKey FONTMAPPING_PS_SERIF = new ConfigKey("fontmapping.ps.serif", "Times New Roman", String.class);
    /**
     * Each target has a serif, sans-serif and monospaced entry with the same defaults. The same
     * pattern repeats below for the RTF and Excel targets.
     */
    public static final ConfigKey FONTMAPPING_PS_SANSSERIF = new ConfigKey("fontmapping.ps.sansserif", "Arial", String.class);
    public static final ConfigKey FONTMAPPING_PS_MONOSPACED = new ConfigKey("fontmapping.ps.monospaced", "Courier New", String.class);

    /**  Mapping class for RTF target. **/
    public static final ConfigKey FONTMAPPING_RTF_SERIF = new ConfigKey("fontmapping.rtf.serif", "Times New Roman", String.class);
    public static final ConfigKey FONTMAPPING_RTF_SANSSERIF = new ConfigKey("fontmapping.rtf.sansserif", "Arial", String.class);
    public static final ConfigKey FONTMAPPING_RTF_MONOSPACED = new ConfigKey("fontmapping.rtf.monospaced", "Courier New", String.class);

    /**  Mapping class for Excel target. **/
    public static final ConfigKey FONTMAPPING_XLS_SERIF = new ConfigKey("fontmapping.xls.serif", "Times New Roman", String.class);
    public static final ConfigKey FONTMAPPING_XLS_SANSSERIF = new ConfigKey("fontmapping.xls.sansserif", "Arial", String.class);
    public static final ConfigKey FONTMAPPING_XLS_MONOSPACED = new ConfigKey("fontmapping.xls.monospaced", "Courier New", String.class);

    /** Distribute the report objects to cells. The text will be positioned statically in a ROW/COLUMN and the layout will be linear. */
    public static final ConfigKey XLS_CELLDISTRIBUTION = new ConfigKey("xls.celldistribution", "staticlayout", String.class);

    /** Cells should be truncated if they are empty or not left aligned. */
    public static final ConfigKey XLS_CELLTRUNCATE = new ConfigKey("xls.celltruncate", "true", Boolean.class);

    /** Monospaced fonts are preferred for text files. */
    public static final ConfigKey TXT_FONTNAME = new ConfigKey("txt.fontname", "Monospaced", String.class);
    /** The default font size of monospaced fonts in points (10CPI*0,75Y/3). */
    public static final ConfigKey TXT_FONTSIZE = new ConfigKey("txt.fontsize", "13.33", Double.class);


// Authorisation

    /**
     * The logintype:
     * automatic (default)
     * ask: asks user for a new session name for the login
     */
    public static final ConfigKey PERMISSION_LOGINTYPE = new ConfigKey("permission.logintype", "automatic", String.class);

    /** The loginurl. */
    public static final ConfigKey PERMISSION_LOGINURL = new ConfigKey("permission.loginurl", "", String.class);

    /** If a https-connection will be used trust this connection. */
    public static final ConfigKey PERMISSION_LOGINURL_TRUSTALL = new ConfigKey("permission.loginurl.trustall", "false", Boolean.class);

    /** The permission.guest.activated. */
    public static final ConfigKey PERMISSION_GUEST_ACTIVATED = new ConfigKey("permission.guest.activated", "false", Boolean.class);

    /** The permission.guest.username. */
    public static final ConfigKey PERMISSION_GUEST_USERNAME = new ConfigKey("permission.guest.username", "guest", String.class);

    /**
     * Empty by default.
     */
    public static final ConfigKey REMOTE_INTERFACE_IPFILTER = new ConfigKey("remoteInterface.ipfilter", "", String.class);

    /** The systempermission.enabled. */
    public static final ConfigKey SYSTEMPERMISSION_ENABLED = new ConfigKey("systempermission.enabled", "false", Boolean.class);

    /** The systempermissions. */
    public static final ConfigKey SYSTEMPERMISSIONS = new ConfigKey("systempermissions", "", String.class);

    /**
     * Boolean switch with default "false"; the permission data itself is held under the separate
     * "permission" key just below.
     */
    public static final ConfigKey PERMISSION_ENABLED = new ConfigKey("permission.enabled", "false", Boolean.class);
    /** The permission. */
    public static final ConfigKey PERMISSION = new ConfigKey("permission", "", String.class);

    /** The repository.enabled. */
    public static final ConfigKey REPOSITORY_ENABLED = new ConfigKey("repository.enabled", "true", Boolean.class);
    /** The repository. */
    public static final ConfigKey REPOSITORY = new ConfigKey("repository", "", String.class);

    /** The filelocation.enabled. */
    public static final ConfigKey FILELOCATION_ENABLED = new ConfigKey("filelocation.enabled", "true", Boolean.class);
    /** The jndilocation.enabled. */
    public static final ConfigKey JNDILOCATION_ENABLED = new ConfigKey("jndilocation.enabled", "true", Boolean.class);
    /** The repolocation.enabled. */
    public static final ConfigKey REPOLOCATION_ENABLED = new ConfigKey("repolocation.enabled", "true", Boolean.class);
    /** The localhost.enabled. */
    public static final ConfigKey LOCALHOST_ENABLED = new ConfigKey("localhost.enabled", "true", Boolean.class);

    /** The allow.param.datasource.*/
    public static final ConfigKey ALLOW_PARAM_DATASOURCE = new ConfigKey("allow.param.datasource", "false", Boolean.class);

    /** The allow.param.password.*/
    public static final ConfigKey ALLOW_PARAM_PASSWORD = new ConfigKey("allow.param.password", "false", Boolean.class);

    /** The allow.param.prompt.*/
    public static final ConfigKey ALLOW_PARAM_PROMPT = new ConfigKey("allow.param.prompt", "true", Boolean.class);
    /** The allow.param.init.*/
    /** Session initialization*/
    public static final ConfigKey ALLOW_PARAM_INIT = new ConfigKey("allow.param.init", "true", Boolean.class);
    /**Stored Procedure*/
    public static final ConfigKey ALLOW_PARAM_SPROC = new ConfigKey("allow.param.sproc", "true", Boolean.class);
    /**Selection Formula*/
    public static final ConfigKey ALLOW_PARAM_SF = new ConfigKey("allow.param.sf", "false", Boolean.class);
    /**Group Formula*/
    public static final ConfigKey ALLOW_PARAM_GF = new ConfigKey("allow.param.gf", "false", Boolean.class);
    /** Query file specification and log options*/
    public static final ConfigKey ALLOW_PARAM_QUERYFILE = new ConfigKey("allow.param.queryfile", "false", Boolean.class);
    /** Stop after page parameter (ESQL and SQS parameter stopAfterPage) should not be used as prompt.*/
    public static final ConfigKey ALLOW_PARAM_STOPAFTERPAGE = new ConfigKey("allow.param.stopAfterPage", "true", Boolean.class);

    /**
     * Boolean switch with default "true".
     */
    public static final ConfigKey ADHOC_ENABLED = new ConfigKey("adhoc.enabled", "true", Boolean.class);

    /**
     * Integer-typed; the default "0" is parsed as an Integer.
     */
    public static final ConfigKey ADHOC_DATALOCATION_TYPE = new ConfigKey("adhoc.dataLocation.type", "0", Integer.class);

    /**
     * String-typed with an empty default.
     */
    public static final ConfigKey ADHOC_DATALOCATION_DIRECTORY = new ConfigKey("adhoc.dataLocation.directory", "", String.class);

    /**
     * Unlike the other adhoc data location keys, this one has a non-empty default, "adhoc_root".
     */
    public static final ConfigKey ADHOC_DATALOCATION_ROOT = new ConfigKey("adhoc.dataLocation.root", "adhoc_root", String.class);

    public static final ConfigKey ADHOC_SAVE_ENABLED = new ConfigKey("adhoc.save.enabled", "false", String.class);

    // Base save directory for saving exported reports and upload files
    public static final ConfigKey ADHOC_SAVE_DIRECTORY = new ConfigKey("adhoc.save.directory", "", String.class);

    /**
     * Boolean switch with default "true".
     */
    public static final ConfigKey ADHOC_UPLOAD_ENABLED = new ConfigKey("adhoc.upload.enabled", "true", Boolean.class);

    /**
     * Integer-typed with default "1024". The unit is not fixed by this class.
     */
    public static final ConfigKey ADHOC_UPLOAD_SIZELIMIT = new ConfigKey("adhoc.upload.sizeLimit", "1024", Integer.class);

    /**
     * Integer-typed with default "100".
     */
    public static final ConfigKey ADHOC_UPLOAD_COLUMNLIMIT = new ConfigKey("adhoc.upload.columnLimit", "100", Integer.class);

    /**
     * Integer-typed with default "1", unlike DEFAULT_RENDERING_FORMAT, which holds a String.
     */
    public static final ConfigKey ADHOC_RENDERING_FORMAT = new ConfigKey("adhoc.rendering.format", "1", Integer.class);

    // If set then download of very big reports should be possible while they are generated
    public static final ConfigKey ADHOC_DOWNLOAD_STATE_ENABLED = new ConfigKey("adhoc.download.state.enabled", "false", Boolean.class);

    // Defines if the rpt file can downloaded
    public static final ConfigKey ADHOC_DOWNLOAD_RPT_ENABLED = new ConfigKey("adhoc.download.rpt.enabled", "false", Boolean.class);

//Repository
    /** The collection of repository paths. */
    public static final ConfigKey CCREPOSITORY_PATHLIST = new ConfigKey("ccrepository.pathlist", "", String.class);


// Directories
    public static final ConfigKey USERDIRECTORIES_ENABLED = new ConfigKey("userdirectories.enabled", "true", Boolean.class);
    /**
     * Boolean switch with default "false".
     */
    public static final ConfigKey USERDIRECTORIES_GUEST_ACCOUNT_ENABLED = new ConfigKey("userdirectories.guestAccountEnabled", "false", Boolean.class);
    /**
     * String-typed with an empty default.
     */
    public static final ConfigKey USERDIRECTORIES_PERMISSIONS = new ConfigKey("userdirectories.permissions", "", String.class);

// Provider
    /** Default scheduler actions.*/
    public static final String SCHEDULER_ENABLED_ACTIONS_DEFAULT = "com.inet.report.schedule.FileAction,com.inet.report.schedule.EmailAction,com.inet.report.schedule.PrintAction,com.inet.report.schedule.FtpAction";
    /**
     * Built from the String constant just above. That constant is a compile-time literal, so its
     * value is available here regardless of declaration order.
     */
    public static final ConfigKey SCHEDULER_ENABLED_ACTIONS = new ConfigKey("scheduler_enabledActions", SCHEDULER_ENABLED_ACTIONS_DEFAULT, String.class);
    /**
     * String-typed with an empty default.
     */
    public static final ConfigKey SCHEDULER_CUSTOM_ACTION_DEFINITIONS = new ConfigKey("scheduler_customactiondefinitions", "", String.class);
    /**
     * Boolean switch with default "false".
     */
    public static final ConfigKey SCHEDULER_ACTIVATED = new ConfigKey("scheduler_activated", "false", Boolean.class);
    /**
     * String-typed with an empty default.
     */
    public static final ConfigKey SCHEDULER_RUNTIME_OPTIONS = new ConfigKey("scheduler_runtimeOptions", "", String.class);
    /**
     * Deprecated keys are still constructed and registered. Their names stay reserved against
     * duplicates, and valueOf still returns them.
     */
    @Deprecated
    public static final ConfigKey SCHEDULER_CACHEFILTER_ENABLED = new ConfigKey("scheduler_cachefilter.enabled", "false", Boolean.class);

//could not mapp to a subsystem
    @Deprecated
    public static final ConfigKey SCHEDULER_PASSWORD = new ConfigKey("scheduler_password", "", String.class);
    /**
     * Still registered, so this key string cannot be reused by a new constant.
     */
    @Deprecated
    public static final ConfigKey CACHE_CLEARONREQUESTCOPY = new ConfigKey("cache.clearOnRequestCopy", "", String.class);


// This properties are never set but the webconfig can set them
    @Deprecated
    public static final ConfigKey CLUSTER_ENABLED = new ConfigKey("cluster.enabled", "", String.class);
    /**
     * The deprecated keys from here on are all String-typed with an empty default, yet each is
     * registered like any other key.
     */
    @Deprecated
    public static final ConfigKey CLUSTER_PORT = new ConfigKey("cluster.port", "", String.class);
    @Deprecated
    public static final ConfigKey CLUSTER_LOAD_BALANCING_ENABLED = new ConfigKey("cluster.load_balancing_enabled", "", String.class);
    @Deprecated
    public static final ConfigKey CLUSTER_LOAD_REDUCTION = new ConfigKey("cluster.load_reduction", "", String.class);
    @Deprecated
    public static final ConfigKey CLUSTER_SHOWSTATISTIC = new ConfigKey("cluster.showStatistic", "", String.class);
    @Deprecated
    public static final ConfigKey IPADRESSES = new ConfigKey("ipadresses", "", String.class);
    @Deprecated
    public static final ConfigKey SCHEDULER_CONFIG_ENABLED = new ConfigKey("scheduler_config.enabled", "", String.class);
    @Deprecated
    public static final ConfigKey SCHEDULER_CONFIG_ADDRESSFILTER = new ConfigKey("scheduler_config.addressfilter", "", String.class);
    @Deprecated
    public static final ConfigKey ALLOW_PARAM_HOST = new ConfigKey("allow.param.host", "", String.class);
    @Deprecated
    public static final ConfigKey ALLOW_PARAM_CATALOG = new ConfigKey("allow.param.catalog", "", String.class);
    @Deprecated
    public static final ConfigKey ALLOW_PARAM_URL = new ConfigKey("allow.param.url", "", String.class);
    @Deprecated
    public static final ConfigKey ALLOW_PARAM_DATABASE = new ConfigKey("allow.param.database", "", String.class);
    @Deprecated
    public static final ConfigKey ALLOW_PARAM_SCHEMA = new ConfigKey("allow.param.schema", "", String.class);
    @Deprecated
    public static final ConfigKey ALLOW_PARAM_USER = new ConfigKey("allow.param.user", "", String.class);
    @Deprecated
    public static final ConfigKey ALLOW_PARAM_DLL = new ConfigKey("allow.param.dll", "", String.class);
    @Deprecated
    public static final ConfigKey ALLOW_PARAM_SQL = new ConfigKey("allow.param.sql", "", String.class);

    /**
     * Written only by setCurrentCountry. Within this class it is read only right after being set.
     */
    private static String CURRENTCOUNTRY;
    /**
     * Being transient, type is not serialized. A deserialized instance has key and def but a null
     * type. It is also a separate object from the registered constant and is not itself in the
     * map.
     */
    private transient Class<?> type;
    private String key;
    private String def;

    /**
     * Registers the new key as its last step, so key, def and type are already set when the
     * instance is put into the map. If the key string is already registered, the
     * IllegalStateException aborts construction. For a constant, that surfaces as a failure to
     * initialize the whole class.
     */
    public ConfigKey(String key, String def, Class<?> pClass) {
        this.key = key;
        this.def = def;
        this.type = pClass;
        // Must stay after the field assignments, because registerProperty uses key as the map key.
        registerProperty();
    }

    /**
     * Creates a generic key dummy. It is not registered.
     *
     * @param name the key name
     */
    public ConfigKey(String name) {
        this.key = name;
        this.def = "";
        this.type = String.class;
    }

    /**
     * Leaves key, def and type null and registers nothing.
     */
    private ConfigKey() {
    }

    /**
     * Changes the default of the shared DEFAULT_PAPERSIZE instance, so every later reader of that
     * default sees the new value. Until this is called, the default stays at "0" from its
     * declaration. "US" or "CA" give "1"; any other value gives "9", including null.
     */
    public static void setCurrentCountry( String currentCountry )
    {
        CURRENTCOUNTRY = currentCountry;

        // Calling equals on the literals keeps a null country from throwing.
        if( "US".equals(CURRENTCOUNTRY) || "CA".equals(CURRENTCOUNTRY) )
        {
            DEFAULT_PAPERSIZE.def = "1";
        }
        else
        {
            DEFAULT_PAPERSIZE.def = "9";
        }
    }

    /**
     * A second call on the same instance throws, because its own key is already present. Calling
     * unregisterProperty first makes registering again possible.
     */
    public void registerProperty()
    {
        // All shown reads and writes of the map lock on the map itself. HashMap is not
        // thread-safe, so new accessors need the same lock.
        synchronized( PROPERTIES )
        {
            // Duplicates are detected by key string only, so two different instances with the same
            // key still collide.
            if( PROPERTIES.containsKey( key ) )
            {
                throw new IllegalStateException( "A property with the same key '" + key + "' already exists." );
            }
            PROPERTIES.put( key, this );
        }
    }

    /**
     * Removes by key alone. Whatever instance is stored under that key is dropped, even if it is
     * not this one. Removing a key that is not present does nothing.
     */
    public void unregisterProperty()
    {
        synchronized( PROPERTIES )
        {
            PROPERTIES.remove( key );
        }
    }

    /**
     * Returns null for an unknown name, for an unregistered key, and for null, since HashMap
     * accepts a null lookup. Only the exact string matches, with case preserved; for example
     * "maxconnections" does not find MAX_CONNECTIONS.
     */
    public static ConfigKey valueOf( String name )
    {
        synchronized( PROPERTIES )
        {
            return PROPERTIES.get( name );
        }
    }

    public String getKey() {
        return key;
    }

    /**
     * The default is always a string. Callers convert it according to getType, for example "500"
     * for an Integer key or "true" for a Boolean key.
     */
    public String getDefault() {
        return def;
    }

    /**
     * Not synchronized and mutates a shared instance. A change to a constant's default is visible
     * to every user of that constant.
     */
    public void setDefault( String def ) {
        this.def = def;
    }

    /**
     * Null on an instance that was deserialized, because type is transient.
     */
    public Class<?> getType() {
        return type;
    }
}
