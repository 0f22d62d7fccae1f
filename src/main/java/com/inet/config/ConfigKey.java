package com.inet.config;

import java.io.Serializable;
import java.util.HashMap;

import com.inet.annotations.InternalApi;
import com.inet.lib.json.Json;
import com.inet.logging.LogLevelsDefaults;

/**
 * A named configuration property with its string key, its default as a string, and the Java type
 * its value is read as. Each instance made with the three-argument constructor is recorded in a
 * shared registry, which is how valueOf finds keys by name.
 */
@InternalApi
public class ConfigKey implements Serializable
{

    /**
     * This map must stay declared above every ConfigKey constant. Static fields are initialized in
     * the order they appear, and each constant's constructor puts itself into this map.
     */
    private static final HashMap<String, ConfigKey> PROPERTIES = new HashMap<String, ConfigKey>();

    /** The serial key. */
    public static final ConfigKey LICENSEKEY = new ConfigKey("licensekey", "", String.class);

    /** The listener.port. */
    public static final ConfigKey LISTENER_PORT = new ConfigKey("listener.port", "9000", Integer.class);

    /** The remoteInterface.enabled. */
    public static final ConfigKey REMOTEINTERFACE_ENABLED = new ConfigKey("remoteInterface.enabled", "false", Boolean.class);

    /** The startpage.location. */
    public static final ConfigKey STARTPAGE_LOCATION = new ConfigKey("startpage.location", "", String.class);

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

    /** The lib.directory. */
    public static final ConfigKey LIB_DIRECTORY = new ConfigKey("libDirectory", "", String.class);

    /** Changes a formula to eliminate tokens not supported by the data source */
    public static final ConfigKey FORMULA_EXPANDER_CLASS = new ConfigKey("formulaExpanderClass", "", String.class);

    /** A class that verifies the fullname of system property name. The interface is IPropertyChecker. **/
    public static final ConfigKey PROPERTY_CHECKER = new ConfigKey("PropertyChecker", "", String.class);

    /**
     * String-typed with an empty default.
     */
    public static final ConfigKey SERVLET_FILTER = new ConfigKey("servlet.filter", "", String.class);

    /**
     * String-typed with an empty default.
     */
    public static final ConfigKey LANGUAGE_RESOURCE = new ConfigKey("LanguageResource", "", String.class);

    /** The collation.defaultcollation. */
    public static final ConfigKey COLLATION_DEFAULTCOLLATION = new ConfigKey("collation.defaultCollation", "true", Boolean.class);

    /** The collation.locale. */
    public static final ConfigKey COLLATION_LOCALE = new ConfigKey("collation.locale", "en_US", String.class);

    /** The collation.strength. */
    public static final ConfigKey COLLATION_STRENGTH = new ConfigKey("collation.strength", "PRIMARY", String.class);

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

    public static final ConfigKey CACHE_TYPE = new ConfigKey("cache.type", "0", Integer.class);

    public static final ConfigKey ENGINE_CACHE_TIMEOUT = new ConfigKey("EngineCacheTimeout", "15", Integer.class);

    public static final ConfigKey RELOAD_ON_NEW_REQUEST = new ConfigKey("ReloadOnNewRequest", "false", Boolean.class);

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

    /** Activated the usage of a user validation and defines the default policy if datasource user validation is not
     * available. */
    public static final ConfigKey PERMISSION_ALLOW_UNKNOWN_DATASOURCE = new ConfigKey("permission.allowunknowndatasource", "true", Boolean.class);

    /** The selected mode prompt to SchemaElements without default value. */
    public static final ConfigKey PROMPT_BEHAVIOR = new ConfigKey("PromptBehavior", "VALUES_MUST_BE_EXPLICITLY_SET", String.class);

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

    public static final ConfigKey ADHOC_DOWNLOAD_STATE_ENABLED = new ConfigKey("adhoc.download.state.enabled", "false", Boolean.class);

    public static final ConfigKey ADHOC_DOWNLOAD_RPT_ENABLED = new ConfigKey("adhoc.download.rpt.enabled", "false", Boolean.class);

    /** The collection of repository paths. */
    public static final ConfigKey CCREPOSITORY_PATHLIST = new ConfigKey("ccrepository.pathlist", "", String.class);

    public static final ConfigKey USERDIRECTORIES_ENABLED = new ConfigKey("userdirectories.enabled", "true", Boolean.class);

    /**
     * Boolean switch with default "false".
     */
    public static final ConfigKey USERDIRECTORIES_GUEST_ACCOUNT_ENABLED = new ConfigKey("userdirectories.guestAccountEnabled", "false", Boolean.class);

    /**
     * String-typed with an empty default.
     */
    public static final ConfigKey USERDIRECTORIES_PERMISSIONS = new ConfigKey("userdirectories.permissions", "", String.class);

    /**
     * Boolean switch with default "false".
     */
    public static final ConfigKey SCHEDULER_ACTIVATED = new ConfigKey("scheduler_activated", "false", Boolean.class);

    public static final ConfigKey ALLOW_PARAM_DLL = new ConfigKey("allow.param.dll", "", String.class);

    /** The path of the application data folder. Empty means the standard folders. */
    public static final ConfigKey APP_DATA_PATH = new ConfigKey("AppDataPath", "", String.class);

    /** If a login may create a new user account. */
    public static final ConfigKey AUTHENTICATION_ALLOW_NEW_USER = new ConfigKey("authentication.allowNewUser", "false", Boolean.class);

    /**
     * The configured logins as JSON list of entries: "provider" names the authentication provider, the other keys are its
     * settings; "provider":"system" stands for the system login of the type "logintype" (without it the system provider
     * of the highest priority). The default is the system login, the one of the default login type "automatic".
     */
    public static final ConfigKey AUTHENTICATION_SETTINGS = new ConfigKey("authentication.settings", "[{\"provider\":\"system\"}]", String.class);

    /** If a user can stay logged in. */
    public static final ConfigKey AUTHENTICATION_STAY_LOGGED_IN = new ConfigKey("authentication.stayLoggedIn", "true", Boolean.class);

    /** The SameSite value of the login cookie. */
    public static final ConfigKey COOKIE_SAME_SITE = new ConfigKey("cookie.sameSite", "Lax", String.class);

    /** The content of the served crossdomain.xml. */
    public static final ConfigKey CROSSDOMAIN_XML = new ConfigKey("crossdomain.xml", "", String.class);

    /** Additional header fields of HTTPS responses. */
    public static final ConfigKey HTTPS_HEADER_FIELDS = new ConfigKey("https.headerFields", "{}", HashMap.class);

    /** Additional header fields of HTTP responses. */
    public static final ConfigKey HTTP_HEADER_FIELDS = new ConfigKey("http.headerFields", "{}", HashMap.class);

    /** The link text of the imprint. */
    public static final ConfigKey IMPRINT_CONTENT_LINKTEXT = new ConfigKey("imprint.content.linktext", "", String.class);

    /** The URL of the imprint. */
    public static final ConfigKey IMPRINT_CONTENT_URL = new ConfigKey("imprint.content.url", "", String.class);

    /** The URL of a custom logo. Empty means the bundled logo. */
    public static final ConfigKey IMPRINT_LOGO_URL = new ConfigKey("imprint.logo.url", "", String.class);

    /** If the product text is shown next to the logo. */
    public static final ConfigKey IMPRINT_LOGO_WITH_TEXT = new ConfigKey("imprint.logo.withText", "true", Boolean.class);

    /** The timeout of a job in seconds. 0 means no timeout. */
    public static final ConfigKey JOB_TIMEOUT = new ConfigKey("jobTimeout", "0", Integer.class);

    /** The time in seconds after the job timeout until a job is stopped by force. 0 means never. */
    public static final ConfigKey JOB_TIMEOUT_HARDKILL = new ConfigKey("jobTimeout.hardKill", "0", Integer.class);

    /** The license tokens. */
    public static final ConfigKey LICENSETOKEN = new ConfigKey("licensetoken", "", String.class);

    /** The connection type of the listener: plain, secure or plain_and_secure. */
    public static final ConfigKey LISTENER_CONNECTION_TYPE = new ConfigKey("listener.connectionType", "plain", String.class);

    /** The certificate file of the secure listener. */
    public static final ConfigKey LISTENER_SSL_CERTIFICATE = new ConfigKey("listener.ssl.certificate", "", String.class);

    /** The port of the secure listener. */
    public static final ConfigKey LISTENER_SSL_PORT = new ConfigKey("listener.ssl.port", "9443", Integer.class);

    /** The private key file of the secure listener. */
    public static final ConfigKey LISTENER_SSL_PRIVATEKEY = new ConfigKey("listener.ssl.privatekey", "", String.class);

    /** The log level per logger as JSON. */
    public static final ConfigKey LOG_LEVELS = new ConfigKey("log.levels", "{}", LogLevelsDefaults.class);

    /** The authentication method of the mail server. 0 means none. */
    public static final ConfigKey MAIL_AUTHENTICATION = new ConfigKey("mail.authentication", "0", Integer.class);

    /** The encryption of the mail connection. */
    public static final ConfigKey MAIL_ENCRYPTION = new ConfigKey("mail.encryption", "", String.class);

    /** The password of the mail account. */
    public static final ConfigKey MAIL_PASSWORD = new ConfigKey("mail.password", "", String.class);

    /** The POP3 host. */
    public static final ConfigKey MAIL_POP3HOST = new ConfigKey("mail.pop3host", "", String.class);

    /** The POP3 port. */
    public static final ConfigKey MAIL_POP3PORT = new ConfigKey("mail.pop3port", "110", Integer.class);

    /** The sender address of mails. */
    public static final ConfigKey MAIL_SENDER = new ConfigKey("mail.sender", "", String.class);

    /** The SMTP host. */
    public static final ConfigKey MAIL_SMTPHOST = new ConfigKey("mail.smtphost", "", String.class);

    /** The SMTP port. */
    public static final ConfigKey MAIL_SMTPPORT = new ConfigKey("mail.smtpport", "25", Integer.class);

    /** The user of the mail account. */
    public static final ConfigKey MAIL_USER = new ConfigKey("mail.user", "", String.class);

    /** The replacement fonts for monospaced fonts in PDF as JSON array. */
    public static final ConfigKey PDF_MONOSPACED_FONT_LIST = new ConfigKey("fontmapping.pdf.monospacedFontList", "[]", String.class);

    /** If fonts that can not be embedded are replaced in PDF. */
    public static final ConfigKey PDF_REPLACE_NOT_EMBEDDED_FONTS = new ConfigKey("pdf.replaceNotEmbeddedFonts", "false", Boolean.class);

    /** The replacement fonts for sans serif fonts in PDF as JSON array. */
    public static final ConfigKey PDF_SANSSERIF_FONT_LIST = new ConfigKey("fontmapping.pdf.sansserifFontList", "[]", String.class);

    /** The replacement fonts for serif fonts in PDF as JSON array. */
    public static final ConfigKey PDF_SERIF_FONT_LIST = new ConfigKey("fontmapping.pdf.serifFontList", "[]", String.class);

    /** The activation state of the plugins as JSON map from plugin id to boolean. */
    public static final ConfigKey PLUGINS_ACTIVATED = new ConfigKey("plugins.activated", "{}", HashMap.class);

    /** The product name shown to users. Empty means the application name. */
    public static final ConfigKey PRODUCT_NAME = new ConfigKey("ProductName", "", String.class);

    /** The content of the served robots.txt. */
    public static final ConfigKey ROBOTS_TXT = new ConfigKey("robots.txt", "", String.class);

    /** The public URL of the server. */
    public static final ConfigKey SERVER_URL = new ConfigKey("serverURL", "", String.class);

    /** The support mail address. */
    public static final ConfigKey SUPPORT_EMAIL = new ConfigKey("supportEmail", "", String.class);

    private transient Class<?> type;
    private String key;
    private String def;

    /**
     * Create and register a key. A key string that is already registered throws an IllegalStateException.
     *
     * @param key the key string
     * @param def the default value as string
     * @param pClass the type of the value
     */
    public ConfigKey( String key, String def, Class<?> pClass )
    {
        this.key = key;
        this.def = def;
        this.type = pClass;
        synchronized( PROPERTIES )
        {
            if( PROPERTIES.containsKey( key ) )
            {
                throw new IllegalStateException( "A property with the same key '" + key + "' already exists." );
            }
            PROPERTIES.put( key, this );
        }
    }

    /**
     * Creates a generic key dummy of type String with an empty default. It is not registered.
     *
     * @param name the key name
     */
    public ConfigKey( String name )
    {
        this.key = name;
        this.def = "";
        this.type = String.class;
    }

    /**
     * Set the default paper size for the country: "US" or "CA" give "1" (letter), any other value "9" (A4).
     *
     * @param currentCountry the country code, can be null
     */
    public static void setCurrentCountry( String currentCountry )
    {
        DEFAULT_PAPERSIZE.def = "US".equals( currentCountry ) || "CA".equals( currentCountry ) ? "1" : "9";
    }

    /**
     * Find a registered key by its exact key string.
     *
     * @param name the key string
     * @return the key or null if not registered
     */
    public static ConfigKey valueOf( String name )
    {
        synchronized( PROPERTIES )
        {
            return PROPERTIES.get( name );
        }
    }

    /**
     * @return the key string
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the default value as string, callers convert it according to {@link #getType()}
     */
    public String getDefault()
    {
        return def;
    }

    /**
     * Change the default. The change is visible to every user of this key.
     *
     * @param def the new default
     */
    public void setDefault( String def )
    {
        this.def = def;
    }

    /**
     * Convert a string value to the type of this key: String, Boolean, Integer, Long, Double, Float, an enum constant
     * by name, a type with a public constructor taking the string, or any other type from JSON.
     *
     * @param str the string value, not null
     * @param <T> the type of the value
     * @return the converted value
     * @throws IllegalArgumentException if the string is not valid for the type
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public <T> T convert( String str ) throws IllegalArgumentException
    {
        if( type == null || type == String.class )
        {
            return (T)str;
        }
        if( type == Boolean.class )
        {
            return (T)Boolean.valueOf( str.trim() );
        }
        if( type == Integer.class )
        {
            return (T)Integer.valueOf( str.trim() );
        }
        if( type == Long.class )
        {
            return (T)Long.valueOf( str.trim() );
        }
        if( type == Double.class )
        {
            return (T)Double.valueOf( str.trim() );
        }
        if( type == Float.class )
        {
            return (T)Float.valueOf( str.trim() );
        }
        if( type.isEnum() )
        {
            return (T)Enum.valueOf( (Class)type, str.trim() );
        }
        try
        {
            // a type that is built from its text, e.g. a list of numbers in the syntax of its constructor
            return (T)type.getConstructor( String.class ).newInstance( str );
        }
        catch( NoSuchMethodException ex )
        {
            // read from JSON below
        }
        catch( ReflectiveOperationException ex )
        {
            throw new IllegalArgumentException( "Invalid value for '" + key + "': " + str, ex.getCause() != null ? ex.getCause() : ex );
        }
        try
        {
            return (T)new Json().fromJson( str, type );
        }
        catch( RuntimeException ex )
        {
            throw new IllegalArgumentException( "Invalid value for '" + key + "': " + str, ex );
        }
    }

    /**
     * Get the value of this key in the current configuration, converted to the type of the key. Without a value the
     * default is converted.
     *
     * @return the current value
     * @throws IllegalArgumentException if the stored value is not valid for the type
     */
    public Object getCurrent()
    {
        return ConfigurationManager.getInstance().getCurrent().getValue( this );
    }

    /**
     * @return the type of the value, null after deserialization
     */
    public Class<?> getType()
    {
        return type;
    }
}
